package app.content;

import java.util.HashMap;
import java.util.Map;

/** Keeps the parsed previews of links by their address, so a row bound again needs no new parse. */
public class LinkPreviewParser {
    private static final LinkPreviewParser INSTANCE = new LinkPreviewParser();
    private final Map<String, SourceContent> cache = new HashMap<>();

    public static LinkPreviewParser getInstance() {
        return INSTANCE;
    }

    public synchronized void put(SourceContent content) {
        cache.put(content.getUrl(), content);
    }

    public synchronized SourceContent get(String url) {
        return url == null ? null : cache.get(url);
    }
}

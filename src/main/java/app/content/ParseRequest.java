/*
 * Turns a message's text into a link preview. extractUrl picks the first web address, and execute
 * reports onStart, reads the page on a TaskRunner task and delivers the result through
 * TaskRunner.runOnMain. read fills a SourceContent from the page's meta tags, and an empty final
 * address marks a failed read.
 */
package app.content;

import android.util.Patterns;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import threading.TaskRunner;

/** Reads the page a message links to and takes its preview from the page's meta tags. */
public class ParseRequest {
    /**
     * One client serves every preview, and the whole call, including reading the body, gives up
     * after 15 seconds.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build();
    /**
     * Only tags whose property or name attribute comes before content are caught; group 1 is the
     * key and group 2 the value.
     */
    private static final Pattern META = Pattern.compile(
            "<meta\\s+[^>]*?(?:property|name)\\s*=\\s*[\"']([^\"']+)[\"'][^>]*?content\\s*=\\s*[\"']([^\"']*)[\"']",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>([^<]*)</title>", Pattern.CASE_INSENSITIVE);

    /** The first web address of the text, with a scheme, or null. */
    public static String extractUrl(String text) {
        if (text == null) return null;
        Matcher m = Patterns.WEB_URL.matcher(text);
        if (!m.find()) return null;
        String url = m.group();
        return url.toLowerCase(Locale.ROOT).startsWith("http") ? url : "http://" + url;
    }

    public void execute(LinkPreviewParseListener listener, String text) {
        listener.onStart();
        String url = extractUrl(text);
        TaskRunner.execute(() -> {
            SourceContent content = read(url);
            // read never returns null and sets the final address up front, so this failure check
            // never meets a null.
            TaskRunner.runOnMain(() -> listener.onParsed(content, content.getFinalUrl().isEmpty()));
        });
    }

    /** A content whose final address is empty when the page could not be read. */
    private static SourceContent read(String url) {
        SourceContent content = new SourceContent();
        content.setUrl(url);
        content.setFinalUrl("");
        content.setTitle("");
        content.setDescription("");
        content.setSiteName("");
        if (url == null) return content;
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) return content;
            String html = response.body().string();
            HashMap<String, String> tags = new HashMap<>();
            // Keys are lowercased, so OG:Title matches og:title, and a repeated key keeps its last
            // value.
            Matcher m = META.matcher(html);
            while (m.find()) tags.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2));
            Matcher title = TITLE.matcher(html);
            content.setTitle(first(tags.get("og:title"), title.find() ? title.group(1).trim() : ""));
            content.setDescription(first(tags.get("og:description"), tags.get("description")));
            content.setImages(first(tags.get("og:image"), ""));
            // Without og:site_name, the host of the last request after redirects, such as
            // news.example.com, names the site.
            content.setSiteName(first(tags.get("og:site_name"), response.request().url().host()));
            content.setMetaTags(tags);
            content.setFinalUrl(response.request().url().toString());
            content.setSuccess(true);
        } catch (IOException | IllegalArgumentException e) {
            // Timeouts, I/O errors and addresses the request builder rejects all land here, and
            // the empty final address makes the listener report failure.
            content.setFinalUrl("");
        }
        return content;
    }

    private static String first(String value, String fallback) {
        // A null or empty value takes the fallback, and a null fallback becomes empty, so
        // first("", null) gives "".
        return value != null && !value.isEmpty() ? value : (fallback == null ? "" : fallback);
    }
}

package app.content;

import java.util.regex.Pattern;

/** Markdown in agent messages. */
public class MarkdownUtils {
    private static final Pattern LINK = Pattern.compile("\\[[^\\]]+\\]\\([^)\\s]+\\)");

    /** True when the text holds a link written as [title](url). */
    public static boolean hasMarkdownLink(String text) {
        return text != null && LINK.matcher(text).find();
    }
}

/*
 * Plain text content whose kind is always TEXT; getText returns the string exactly as given.
 * RichContent extends it and so also reports TEXT.
 */
package chat.content;

public class TextContent implements ChatMessageContent {

    private final String text;

    public TextContent(String text) {
        this.text = text;
    }

    @Override
    public Kind getKind() {
        return Kind.TEXT;
    }

    @Override
    public String getText() {
        return text;
    }
}

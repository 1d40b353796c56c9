package chat.content;

/** Structured content; its text is the JSON of the content. */
public class RichContent extends TextContent {

    public RichContent(String json) {
        super(json);
    }
}

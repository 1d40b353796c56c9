package app.content;

/** Gets the result of a link preview parse on the main thread. */
public interface LinkPreviewParseListener {
    void onStart();

    /** failed is true when the page could not be read. */
    void onParsed(SourceContent content, boolean failed);
}

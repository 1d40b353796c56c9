package metadata;

/** What a message row knows of its message besides the text it shows: ids and the raw text. */
public class MessageMetadata {
    private final String eventId;
    private final String dialogId;
    private final String conversationId;
    private final String text;

    public MessageMetadata(String eventId, String dialogId, String conversationId, String text) {
        this.eventId = eventId;
        this.dialogId = dialogId;
        this.conversationId = conversationId;
        this.text = text;
    }

    public String getEventId() { return eventId; }
    public String getDialogId() { return dialogId; }
    public String getConversationId() { return conversationId; }
    public String getText() { return text; }
}

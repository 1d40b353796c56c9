package chat.content;

/** The content of a ContentEvent or RichContentEvent. */
public interface ChatMessageContent {

    enum Kind { TEXT, FILE, FORM_INVITATION, FORM_SUBMISSION }

    Kind getKind();

    String getText();
}

/*
 * Holds a welcome message's text along with its frequency and its two button lists. These start as
 * FIRST_TIME_CONVERSATION and immutable empty lists, and the setters can replace them.
 */
package model;

import java.util.Collections;
import java.util.List;

/** The brand's welcome message: its text, when it shows, and its action and quick-reply buttons. */
public class WelcomeMessage {

    public enum MessageFrequency {
        EVERY_CONVERSATION, FIRST_TIME_CONVERSATION;

        /**
         * Turns a stored ordinal back into a value: 0 gives EVERY_CONVERSATION and 1 gives
         * FIRST_TIME_CONVERSATION. Any other number throws ArrayIndexOutOfBoundsException, and
         * reordering the constants changes what stored ordinals mean.
         */
        public static MessageFrequency fromOrdinal(int ordinal) {
            return values()[ordinal];
        }
    }

    private final String content;
    private MessageFrequency messageFrequency = MessageFrequency.FIRST_TIME_CONVERSATION;
    /**
     * Being immutable, the default list cannot be added to; the setter replaces it.
     */
    private List<ActionItem> actions = Collections.emptyList();
    private List<ActionItem> quickReplies = Collections.emptyList();

    public WelcomeMessage(String content) {
        this.content = content;
    }

    public String getContent() { return content; }
    public MessageFrequency getMessageFrequency() { return messageFrequency; }
    public void setMessageFrequency(MessageFrequency messageFrequency) { this.messageFrequency = messageFrequency; }
    public List<ActionItem> getActions() { return actions; }
    public void setActions(List<ActionItem> actions) { this.actions = actions; }
    public List<ActionItem> getQuickReplies() { return quickReplies; }
    public void setQuickReplies(List<ActionItem> quickReplies) { this.quickReplies = quickReplies; }
}

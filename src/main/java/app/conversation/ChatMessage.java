/*
 * Models one stored chat message and the two enums that classify it. getConsumerType and
 * getAgentType choose a MessageType from an incoming event: they look at the content kind first
 * and use plain text as the fallback. The static predicates group the constants by name prefix or
 * by explicit lists. MessageStatus orders delivery states so that isValidTransition lets a stored
 * status only move forward, except out of ERROR or OFFLINE. Type, originator, content type and
 * encryption version are fixed at construction; every other field has a setter.
 */
package app.conversation;

import app.content.ProtocolVersion;
import app.messaging3.MessageEvent;
import chat.content.ChatMessageContent;
import chat.content.FileContent;
import chat.profile.EventContentType;
import java.util.Locale;
import upload.FileExtensions;
import upload.FileType;

/** A row of the messages table. */
public class ChatMessage {

    /** Stored by ordinal. */
    public enum MessageType {
        CONSUMER, CONSUMER_MASKED, CONSUMER_URL, CONSUMER_URL_MASKED, CONSUMER_IMAGE, CONSUMER_IMAGE_MASKED,
        CONSUMER_VOICE, CONSUMER_DOCUMENT, CONSUMER_FORM,
        AGENT, AGENT_URL, AGENT_MARKDOWN_HYPERLINK, AGENT_STRUCTURED_CONTENT, AGENT_FORM, AGENT_IMAGE,
        CONTROLLER_SYSTEM, SYSTEM_MASKED, BRAND, COBROWSE;

        /**
         * Relies on the constant name prefix, so any new consumer type must start with CONSUMER to
         * be counted; null gives false.
         */
        public static boolean isConsumer(MessageType type) {
            return type != null && type.name().startsWith("CONSUMER");
        }

        /**
         * Matches the six AGENT_ constants by prefix; CONTROLLER_SYSTEM, SYSTEM_MASKED, BRAND and
         * COBROWSE count as neither agent nor consumer.
         */
        public static boolean isAgent(MessageType type) {
            return type != null && type.name().startsWith("AGENT");
        }

        public static boolean isMasked(MessageType type) {
            return type == CONSUMER_MASKED || type == CONSUMER_URL_MASKED || type == CONSUMER_IMAGE_MASKED;
        }

        /** Consumer text the client may mask before it is shown. */
        public static boolean isMaskable(MessageType type) {
            return type == CONSUMER || type == CONSUMER_URL;
        }

        /**
         * The consumer image, voice and document types plus AGENT_IMAGE; the form types are not
         * included.
         */
        public static boolean hasFile(MessageType type) {
            return type == CONSUMER_IMAGE || type == CONSUMER_IMAGE_MASKED || type == CONSUMER_VOICE
                    || type == CONSUMER_DOCUMENT || type == AGENT_IMAGE;
        }

        /**
         * Content kind is checked before the content type: any FILE content becomes AGENT_IMAGE
         * whatever the file is, and FORM_INVITATION becomes AGENT_FORM. Only other events are
         * split by text_structured_content. AGENT_URL and AGENT_MARKDOWN_HYPERLINK are never
         * produced here.
         */
        public static MessageType getAgentType(MessageEvent event, EventContentType contentType) {
            ChatMessageContent content = event.event.content;
            if (content != null && content.getKind() == ChatMessageContent.Kind.FILE) {
                return AGENT_IMAGE;
            }
            if (content != null && content.getKind() == ChatMessageContent.Kind.FORM_INVITATION) {
                return AGENT_FORM;
            }
            return contentType == EventContentType.text_structured_content ? AGENT_STRUCTURED_CONTENT : AGENT;
        }

        public static MessageType getConsumerType(MessageEvent event, EventContentType contentType) {
            ChatMessageContent content = event.event.content;
            if (content != null && content.getKind() == ChatMessageContent.Kind.FILE) {
                // The cast assumes content of kind FILE is a FileContent. AUDIO gives
                // CONSUMER_VOICE, DOCUMENT gives CONSUMER_DOCUMENT, and every other category,
                // NOT_SUPPORTED included, falls through to CONSUMER_IMAGE.
                FileType.FileCategory category = fileCategory(((FileContent) content).getFileType());
                if (category == FileType.FileCategory.AUDIO) {
                    return CONSUMER_VOICE;
                }
                return category == FileType.FileCategory.DOCUMENT ? CONSUMER_DOCUMENT : CONSUMER_IMAGE;
            }
            if (content != null && content.getKind() == ChatMessageContent.Kind.FORM_SUBMISSION) {
                return CONSUMER_FORM;
            }
            // The URL and masked variants are never chosen here.
            return CONSUMER;
        }

        /**
         * The first FileType whose name equals the string, ignoring case, supplies the category.
         * Otherwise the string, lowercased with Locale.ROOT so the device locale cannot change it,
         * is looked up among the audio extensions. A null fileType matches no constant and then
         * fails at toLowerCase.
         */
        private static FileType.FileCategory fileCategory(String fileType) {
            for (FileType type : FileType.values()) {
                if (type.name().equalsIgnoreCase(fileType)) {
                    return type.getCategory();
                }
            }
            // A voice message names its audio extension.
            return FileExtensions.getAudioExtensions().contains(fileType.toLowerCase(Locale.ROOT))
                    ? FileType.FileCategory.AUDIO : FileType.FileCategory.NOT_SUPPORTED;
        }
    }

    /** Stored by ordinal; a stored status only rises, from PENDING up to SUBMITTED. */
    public enum MessageStatus {
        /**
         * Declaration order is the ordinal used for storage and by isValidTransition, so
         * reordering constants changes both stored values and allowed moves.
         */
        PENDING, QUEUED, ERROR, SENT, RECEIVED, READ, VIEWED, SUBMITTED, OFFLINE, EXPIRED;

        /** A failed or offline message may take any status; any other only rises. */
        public static boolean isValidTransition(MessageStatus from, MessageStatus to) {
            // The rise is strict, so repeating a status is refused. Example: SENT (3) to READ (5)
            // passes and READ to SENT fails. QUEUED (1) to ERROR (2) passes, but SENT (3) to ERROR
            // does not. from must not be null.
            return from == ERROR || from == OFFLINE || to.ordinal() > from.ordinal();
        }
    }

    private final String originatorId;
    private String text;
    private long timeStamp;
    private String dialogId;
    private String eventId;
    private final MessageType type;
    private MessageStatus status;
    private int serverSequence;
    private final String contentType;
    private final ProtocolVersion encryptionVersion;
    private String metadata;
    /**
     * -1 until setRowId is called.
     */
    private long rowId = -1;

    public ChatMessage(String originatorId, String text, long timeStamp, String dialogId, String eventId,
                       MessageType type, MessageStatus status, ProtocolVersion encryptionVersion) {
        // Uses serverSequence -1 and content type text/plain.
        this(originatorId, text, timeStamp, dialogId, eventId, type, status, -1, "text/plain", encryptionVersion);
    }

    public ChatMessage(String originatorId, String text, long timeStamp, String dialogId, String eventId,
                       MessageType type, MessageStatus status, int serverSequence, String contentType,
                       ProtocolVersion encryptionVersion) {
        this.originatorId = originatorId;
        this.text = text;
        this.timeStamp = timeStamp;
        this.dialogId = dialogId;
        this.eventId = eventId;
        this.type = type;
        this.status = status;
        this.serverSequence = serverSequence;
        this.contentType = contentType;
        this.encryptionVersion = encryptionVersion;
    }

    public String getOriginatorId() { return originatorId; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public long getTimeStamp() { return timeStamp; }
    public long getTimestamp() { return timeStamp; }
    public void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }
    public String getDialogId() { return dialogId; }
    public void setDialogId(String dialogId) { this.dialogId = dialogId; }
    public String getEventId() { return eventId; }
    public void setEventId(String eventId) { this.eventId = eventId; }
    public MessageType getType() { return type; }
    public MessageStatus getStatus() { return status; }
    public void setStatus(MessageStatus status) { this.status = status; }
    public int getServerSequence() { return serverSequence; }
    public void setServerSequence(int serverSequence) { this.serverSequence = serverSequence; }
    public String getContentType() { return contentType; }
    public ProtocolVersion getEncryptionVersion() { return encryptionVersion; }
    public String getMetadata() { return metadata; }
    public void setMetadata(String metadata) { this.metadata = metadata; }
    public long getRowId() { return rowId; }
    public void setRowId(long rowId) { this.rowId = rowId; }
}

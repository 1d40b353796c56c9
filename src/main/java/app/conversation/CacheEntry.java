/*
 * Builds a screen row for one message, either from a cursor over the messages, users and files
 * join or as a copy of another row. A copy gets its own ChatMessage but shares the nickname, file
 * part and avatar. compareByTimeStamp orders rows by message time.
 */
package app.conversation;

import android.database.Cursor;

import app.content.ProtocolVersion;
import app.conversation.ChatMessage.MessageStatus;
import app.conversation.ChatMessage.MessageType;
import chat.core.VersionedText;

/**
 * A message as the conversation screen shows it: the message, its sender's nickname and avatar,
 * and its file part when it has one. Built from a row of the messages / users / files join.
 */
public class CacheEntry {
    private final ChatMessage message;
    private final String nickname;
    private final FileMessage fileMessage;
    private String avatarUrl;

    public CacheEntry(ChatMessage message, String nickname, FileMessage fileMessage) {
        this.message = message;
        this.nickname = nickname;
        this.fileMessage = fileMessage;
    }

    /** A copy whose message can be changed without touching the original's. */
    public CacheEntry(CacheEntry other) {
        // The file part is the same object as the original's, so only the message is independent.
        this(copy(other.message), other.nickname, other.fileMessage);
        this.avatarUrl = other.avatarUrl;
    }

    public CacheEntry(Cursor cursor) {
        // The message text and the user's nickname and avatar carry separate versions, and each is
        // passed to VersionedText.encodeForVersion with its own row's version.
        ProtocolVersion messageVersion = ProtocolVersion.fromIndex(cursor.getInt(cursor.getColumnIndex("message_encryptVer")));
        ProtocolVersion userVersion = ProtocolVersion.fromIndex(cursor.getInt(cursor.getColumnIndex("user_encryptVer")));
        // Type and status are stored as enum ordinals and mapped back with values()[n]. Reordering
        // either enum would change the meaning of stored rows, and a number past the end throws.
        message = new ChatMessage(cursor.getString(cursor.getColumnIndex("originatorId")),
                VersionedText.encodeForVersion(messageVersion, cursor.getString(cursor.getColumnIndex("text"))),
                cursor.getLong(cursor.getColumnIndex("timeStamp")), cursor.getString(cursor.getColumnIndex("dialogId")),
                cursor.getString(cursor.getColumnIndex("eventId")), MessageType.values()[cursor.getInt(cursor.getColumnIndex("type"))],
                MessageStatus.values()[cursor.getInt(cursor.getColumnIndex("status"))],
                cursor.getInt(cursor.getColumnIndex("serverSequence")), cursor.getString(cursor.getColumnIndex("contentType")),
                messageVersion);
        // The row id is not a constructor argument, so it is set afterwards, before the file part
        // below reads it.
        message.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        nickname = VersionedText.encodeForVersion(userVersion, cursor.getString(cursor.getColumnIndex("nickname")));
        avatarUrl = VersionedText.encodeForVersion(userVersion, cursor.getString(cursor.getColumnIndex("profileImage")));
        int fileRowIndex = cursor.getColumnIndex("file_row_id");
        // The file columns can be absent or null when the message has no file, which leaves
        // fileMessage null.
        if (fileRowIndex >= 0 && !cursor.isNull(fileRowIndex)) {
            fileMessage = new FileMessage(new FileMessage(cursor.getString(cursor.getColumnIndex("preview")),
                    cursor.getString(cursor.getColumnIndex("fileType")), cursor.getString(cursor.getColumnIndex("localUrl")),
                    cursor.getString(cursor.getColumnIndex("swiftPath")), message.getRowId()), cursor.getLong(fileRowIndex));
        } else {
            fileMessage = null;
        }
    }

    private static ChatMessage copy(ChatMessage m) {
        ChatMessage copy = new ChatMessage(m.getOriginatorId(), m.getText(), m.getTimeStamp(), m.getDialogId(), m.getEventId(),
                m.getType(), m.getStatus(), m.getServerSequence(), m.getContentType(), m.getEncryptionVersion());
        copy.setRowId(m.getRowId());
        // Row id and metadata are set separately because the constructor takes neither.
        copy.setMetadata(m.getMetadata());
        return copy;
    }

    public ChatMessage getMessage() { return message; }
    public String getNickname() { return nickname; }
    public FileMessage getFileMessage() { return fileMessage; }
    public String getAvatarUrl() { return avatarUrl; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }

    public static int compareByTimeStamp(CacheEntry a, CacheEntry b) {
        // Long.compare gives ascending time order without the overflow a subtraction could hit:
        // 1000 against 2000 is negative, and equal times give 0.
        return Long.compare(a.message.getTimeStamp(), b.message.getTimeStamp());
    }
}

package holders;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalribex.R;

import actions.MessageActionHandler;
import metadata.MessageMetadata;

/**
 * A row of the conversation list: the message text view, the timestamp view and the message's
 * metadata, with the accessibility hooks each row type fills in.
 */
public abstract class BaseMessageViewHolder extends RecyclerView.ViewHolder {

    protected final View rootView;
    /** The message text view; the three names are one view. */
    protected final TextView messageView;
    protected final TextView messageText;
    protected final TextView messageTextView;
    /** The timestamp view; both names are one view. */
    protected final TextView timestampView;
    protected final TextView timestampTextView;
    /** The shown time of the message; both names hold the same text. */
    protected String timestamp = "";
    protected String timestampText = "";
    protected long messageTime;
    private MessageMetadata metadata;

    public BaseMessageViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        messageView = messageText = messageTextView = itemView.findViewById(R.id.lpui_message_text);
        timestampView = timestampTextView = itemView.findViewById(R.id.lpui_message_timestamp);
    }

    public Context getContext() {
        return itemView.getContext();
    }

    /** Rows on the agent side show received messages. */
    protected boolean isSent() {
        return false;
    }

    public MessageMetadata getMetadata() {
        return metadata;
    }

    public String getMessageText() {
        return messageView == null ? "" : messageView.getText().toString();
    }

    public String getTitle() {
        return "";
    }

    public String getTextToCopy() {
        return getMessageText();
    }

    public boolean hasContent() {
        return !TextUtils.isEmpty(getMessageText());
    }

    public boolean isStatusHidden() {
        return false;
    }

    public void bindText(String message) {
        messageView.setText(message);
    }

    /** Turns web addresses of the text into links, keeping the movement method already set. */
    public void applyLinks() {
        Linkify.addLinks(messageView, Linkify.WEB_URLS);
    }

    public boolean containsLinks(TextView textView) {
        CharSequence text = textView.getText();
        return text instanceof Spannable
                && ((Spannable) text).getSpans(0, text.length(), URLSpan.class).length > 0;
    }

    public void performHaptic() {
        itemView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    public void handleAction(MessageActionHandler.Action action) {
        if (action != null) {
            action.perform();
        }
    }

    public boolean consumeAction(MessageActionHandler.Action action) {
        return action != null && action.perform();
    }

    public void setBubbleClickListener(View.OnClickListener listener) {
        messageView.setOnClickListener(listener);
    }

    public void setBubbleLongClickListener(View.OnLongClickListener listener) {
        messageView.setOnLongClickListener(listener);
    }

    public void setTimestampText(String text) {
        timestamp = timestampText = text == null ? "" : text;
        if (timestampView != null) {
            timestampView.setText(timestamp);
        }
    }

    public boolean isTimestampVisible() {
        return timestampView != null && timestampView.getVisibility() == View.VISIBLE;
    }

    public void setMessageTime(long time) {
        messageTime = time;
    }

    /** Binds the row from the saved state of its message. */
    public void bindState(Bundle state, MessageMetadata metadata) {
        this.metadata = metadata;
    }

    /** Restyles the row when it is bound again. */
    public void onRebind() {
    }

    /** Clears what one message left on the row before it shows another. */
    public void recycle() {
    }

    public void onPause() {
    }

    /** Milliseconds until the shown time needs formatting again; -1 for never. */
    public long getNextRefreshDelay() {
        return -1;
    }

    public void onTimeTick() {
    }

    public boolean shouldShowRelativeTime() {
        return false;
    }

    /** Builds the row's spoken description. */
    public void setAccessibilityDescription() {
    }

    public void setAccessibilityText(String text) {
        itemView.setContentDescription(text);
    }
}

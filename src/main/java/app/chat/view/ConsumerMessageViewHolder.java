/*
 * Renders a chat bubble for a message the consumer sent, plus a delivery-status indicator shown as
 * text, as an icon or not at all. The constructor reads the icon count from Config to pick the
 * display mode and loads the status and accessibility string arrays. It also wires the bubble's
 * click and long-press listeners to an optional MessageActionHandler. setMessageText binds the
 * text, with optional in-app link handling and emoji-based enlargement. updateState sets the
 * indicator, shows a resend error icon on ERROR and rebuilds the spoken description; bindState
 * replays a saved status ordinal through updateState.
 */
package app.chat.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import app.conversation.ChatMessage;

import app.messaging.ui.AccessibilityStringResources;
import app.messaging.ui.BoolResources;
import app.messaging.ui.ColorRes;
import app.messaging.ui.DimenRes;
import app.messaging.ui.DrawableRes;
import app.messaging.ui.IntegerResources;
import app.messaging.ui.LpIds;
import app.messaging.ui.TextResources;

import actions.MessageActionHandler;

import holders.BaseMessageViewHolder;

import config.Config;

import links.HyperlinkMovementMethod;

import messaging.ServiceHolder;

import metadata.MessageMetadata;

import styling.ViewStyler;

import util2.MessageUtils;

/**
 * A message bubble of the consumer's text message containing either plain text or links.
 */
public class ConsumerMessageViewHolder extends BaseMessageViewHolder {

    /**
     * Chosen once in the constructor: NONE when the status is hidden, TEXT when no receipt icons
     * are configured, ICON otherwise.
     */
    private enum StatusDisplayMode {ICON, TEXT, NONE}

    /**
     * Static and shared by all instances, yet overwritten by each constructor from Config;
     * getStatusIconRes compares it against 1, 2 and 3 to pick an icon.
     */
    protected static int receiveIconCount; // icons shown for different delivery states: SENT, RECEIVED, READ.

    /**
     * Both arrays are indexed by status in a fixed order: SENT 0, RECEIVED 1, READ 2, ERROR 3, and
     * QUEUED, PENDING and OFFLINE share 4. Being static, the arrays loaded by the most recently
     * constructed holder serve every instance.
     */
    protected static String[] receiveTexts;
    protected static String[] accessibilityTexts;

    protected ChatMessage.MessageType messageType;
    protected TextView stateText;
    protected ImageView stateIcon;
    protected ImageView errorIcon;
    protected StatusDisplayMode displayMode;
    protected MessageActionHandler actionHandler;

    /**
     * Set by updateState from the accessibility array; it is null until the first update, which
     * getStatusDescription turns into an empty string.
     */
    private String statusDescription;
    /**
     * True only when setMessageText enabled link detection and the text actually contains links;
     * setAccessibilityDescription then adds the link hint to the text view's own description.
     */
    private boolean linkNavigable;


    public ConsumerMessageViewHolder(View itemView, ChatMessage.MessageType messageType) {
        super(itemView);
        this.messageType = messageType;

        this.stateText = (TextView) itemView.findViewById(LpIds.lpui_message_state_text);
        this.stateIcon = (ImageView) itemView.findViewById(LpIds.lpui_message_state_icon);
        this.errorIcon = (ImageView) itemView.findViewById(LpIds.lpui_message_error);

        // Example: a configured count of 0 with the status visible gives TEXT mode, while 2 gives
        // ICON mode, where READ falls back to the received icon.
        this.receiveIconCount = Config.getInt(IntegerResources.message_receive_icons);
        if (isStatusHidden()) {
            this.displayMode = StatusDisplayMode.NONE;
        } else if (this.receiveIconCount == 0) {
            this.displayMode = StatusDisplayMode.TEXT;
        } else {
            displayMode = StatusDisplayMode.ICON;
        }

        // get custom delivery receipt string resources if defined
        final Resources resources = stateText.getContext().getApplicationContext().getResources();
        this.receiveTexts = resources.getStringArray(TextResources.message_receive_text);
        this.accessibilityTexts = resources.getStringArray(TextResources.lp_message_status_accessibility_text);

        // set up actions
        this.bindActions();
    }


    /**
     * Maps a status to its spoken text. An accessibility array too short for the needed index
     * yields an empty string instead of throwing, and statuses not listed also return empty.
     * Example: with a three-entry array, ERROR and the sending states are silent.
     */
    private String getStatusAccessibilityText(ChatMessage.MessageStatus status) {
        String text = "";
        try {
            switch (status) {
                case SENT:
                    text = accessibilityTexts[0];
                    break;
                case RECEIVED:
                    text = accessibilityTexts[1];
                    break;
                case READ:
                    text = accessibilityTexts[2];
                    break;
                case ERROR:
                    text = accessibilityTexts[3];
                    break;
                case QUEUED:
                case PENDING:
                case OFFLINE:
                    text = accessibilityTexts[4];
                    break;
            }

        } catch (IndexOutOfBoundsException e) {
            text = "";
        }
        return text;
    }

    /**
     * Get the icon resource for the status icon.
     *
     * @param status message status
     * @return resource id to be used as the icon for the {@code status}
     */
    private int getStatusIconRes(ChatMessage.MessageStatus status) {
        // Transparent is the fallback, so ERROR, or too few configured icons, gives an invisible
        // icon rather than no resource. With receiveIconCount 2, READ shows the received icon;
        // with 1, every delivered state shows the sent icon.
        int iconResDefault = android.R.color.transparent;
        switch (status) {
            case SENT:
                if (receiveIconCount >= 1) {
                    iconResDefault = DrawableRes.lpmessaging_ui_ic_msg_sent;
                }
                break;

            case RECEIVED:
                if (receiveIconCount >= 2) {
                    iconResDefault = DrawableRes.lpmessaging_ui_ic_msg_received;
                } else if (receiveIconCount == 1) {
                    iconResDefault = DrawableRes.lpmessaging_ui_ic_msg_sent;
                }
                break;

            case READ:
                if (receiveIconCount >= 3) {
                    iconResDefault = DrawableRes.lpmessaging_ui_ic_msg_read;
                } else if (receiveIconCount == 2) {
                    iconResDefault = DrawableRes.lpmessaging_ui_ic_msg_received;
                } else if (receiveIconCount == 1) {
                    iconResDefault = DrawableRes.lpmessaging_ui_ic_msg_sent;
                }
                break;

            case QUEUED:
            case PENDING:
            case OFFLINE:
                if (receiveIconCount >= 1) {
                    iconResDefault = DrawableRes.lpmessaging_ui_ic_state_sending;
                }
                break;
        }


        return iconResDefault;
    }


    /**
     * Uses the same index order as getStatusAccessibilityText; statuses not listed return an empty
     * string.
     */
    private String getStatusText(ChatMessage.MessageStatus status) {
        String text = "";
        switch (status) {
            case SENT:
                text = receiveTexts[0];
                break;
            case RECEIVED:
                text = receiveTexts[1];
                break;
            case READ:
                text = receiveTexts[2];
                break;
            case ERROR:
                text = receiveTexts[3];
                break;
            case QUEUED:
            case PENDING:
            case OFFLINE:
                text = receiveTexts[4];
                break;
        }
        return text;
    }

    private void onPrimaryActionClicked(View view) {
        runClickAction();
    }

    /**
     * Gives haptic feedback before delegating; the returned flag tells Android whether the long
     * press was consumed.
     */
    private boolean onLongClicked(View view) {
        performHaptic();
        return runLongPressAction();
    }

    /**
     * Called from the delayed runnable that updateState posts for QUEUED and PENDING.
     */
    private void restoreStateVisibility() {
        setStateVisibility(View.VISIBLE);
    }

    /**
     * Shows a toast only when resendMessage returns a string resource id; -1 means there is no
     * error to show.
     */
    private void showResendResult(MessageMetadata metaData, ChatMessage.MessageType messageType, View v) {
        int errorMessageResId = resendMessage(metaData, messageType);
        if (errorMessageResId != -1) {
            Toast.makeText(errorIcon.getContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a focus event and moves accessibility focus so a screen reader lands on the error icon
     * once it is visible.
     */
    private void requestErrorFocus() {
        if (errorIcon != null) {
            errorIcon.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            errorIcon.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        }
    }

    /**
     * The listeners call through runClickAction and runLongPressAction, which subclasses may
     * override.
     */
    private void bindActions() {
        if (messageTextView == null) return;
        final ConsumerMessageViewHolder self = this;
        setBubbleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.onPrimaryActionClicked(v);
            }
        });
        setBubbleLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return self.onLongClicked(v);
            }
        });
    }

    /**
     * In NONE mode only the text is hidden and the argument is ignored; updateState hides the icon
     * separately for that mode. TEXT and ICON each change only the view for their mode.
     */
    private void setStateVisibility(int visibility) {
        // change the state icon/text visibility once it has been updated
        switch (displayMode) {
            case NONE:
                stateText.setVisibility(View.GONE);
                break;
            case TEXT:
                stateText.setVisibility(visibility);
                break;
            case ICON:
                stateIcon.setVisibility(visibility);
                break;
        }
    }

    /**
     * Sets the bubble and stroke color by value from UI config
     */
    public void applyBubbleColors() {
        ViewStyler.applyStroke(messageTextView, ColorRes.consumer_bubble_stroke_color, DimenRes.consumer_bubble_stroke_width);
        ViewStyler.applyBackgroundColor(messageTextView, ColorRes.consumer_bubble_background_color);
        ViewStyler.applyTextColor(messageTextView, ColorRes.consumer_bubble_message_text_color);
        ViewStyler.applyLinkTextColor(messageTextView, ColorRes.consumer_bubble_message_link_text_color);

        ViewStyler.applyTextColor(timestampTextView, ColorRes.consumer_bubble_timestamp_text_color);
        ViewStyler.applyTextColor(stateText, ColorRes.consumer_bubble_state_text_color);
    }

    @NonNull
    protected String getStatusDescription() {
        // Never returns null, so callers can concatenate the result directly.
        return statusDescription != null ? statusDescription : "";
    }

    /**
     * Get the string for the accessibility label. Default implementation is to use the message status.
     *
     * @return accessibility text
     */
    @NonNull
    protected String getAccessibilityLabel() {
        // A hidden status contributes nothing to the spoken label, even after updateState has set
        // a description.
        return isStatusHidden() ? "" : getStatusDescription();
    }

    /**
     * Call when the user long presses on a message.
     *
     * @return true if the action was successfully handled.
     */
    public boolean runLongPressAction() {
        // With no handler set, it returns false so the long press is not consumed.
        if (actionHandler == null) return false;
        return consumeAction(actionHandler.createLongPressAction(getMetadata(), this, null));
    }

    /**
     * Call when item should run its default action.
     */
    protected void runClickAction() {
        // Taps do nothing when no handler is set or the handler reports itself as not clickable.
        if (actionHandler == null || !actionHandler.isClickable()) return;
        handleAction(actionHandler.createClickAction(getMetadata(), this, null));
    }

    /**
     * Resend a message (re-publishes the message).
     *
     * @param metaData    message metadata.
     * @param messageType message type.
     * @return resource id of the string with error message otherwise -1
     */
    protected int resendMessage(final MessageMetadata metaData, ChatMessage.MessageType messageType) {
        // Resends by event and dialog id through the shared service; the voice holder overrides
        // this to also pass its file row id.
        return ServiceHolder.getInstance().getService().resendMessageDefault(
                metaData.getEventId(),
                metaData.getDialogId(),
                messageType, false);
    }

    /**
     * Bind the state of the viewholder from saved state. Should only be used when recreated the same view as it was
     * to restore the state such as the view was earlier.
     *
     * @param state    saved state.
     * @param metaData message metadata.
     */
    @Override
    public void bindState(Bundle state, MessageMetadata metaData) {
        super.bindState(state, metaData);
        // -1 is the default when no status was saved, so a fresh bundle skips updateState but
        // still refreshes the accessibility text.
        int stateOrdinal = state.getInt("EXTRA_MESSAGE_STATE", -1);
        if (stateOrdinal > -1) {
            // The saved value is a MessageStatus ordinal, so the enum order must match the order
            // in effect when the state was saved.
            updateState(ChatMessage.MessageStatus.values()[stateOrdinal],
                    ChatMessage.MessageType.values()[messageType.ordinal()],
                    metaData);
        }
        setAccessibilityDescription();
    }

    public void setActionHandler(MessageActionHandler actionHandler) {
        this.actionHandler = actionHandler;
    }

    public void setMessageText(String text, boolean autoDetectLinks) {
        messageTextView.setAutoLinkMask(0); // this will prevent detecting any other links except the URL
        messageTextView.setLinksClickable(autoDetectLinks);

        if (autoDetectLinks) {
            messageTextView.setMovementMethod(new HyperlinkMovementMethod(actionHandler)); // intercept clicks and execute in app
            // The text is bound before applyLinks so link spans are built on the new content.
            bindText(text);
            applyLinks();
            int importance = View.IMPORTANT_FOR_ACCESSIBILITY_YES;
            // containsLinks inspects the view after applyLinks. Only when links are found is the
            // clickable-span accessibility helper enabled and the view kept important for
            // accessibility; otherwise the view is excluded, and the row's combined accessibility
            // text reads the message instead.
            if (containsLinks(messageTextView)) {
                ViewCompat.enableAccessibleClickableSpanSupport(messageTextView);
                linkNavigable = true;
                importance = View.IMPORTANT_FOR_ACCESSIBILITY_YES;
            } else {
                linkNavigable = false;
                importance = View.IMPORTANT_FOR_ACCESSIBILITY_NO;
            }
            messageTextView.setImportantForAccessibility(importance);
        } else {
            // Plain-text path: no link spans, and the view stays out of the accessibility tree.
            messageTextView.setText(text);
            linkNavigable = false;
            messageTextView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }


        // Example: a message counted as one emoji gets the xxxxlarge size, two get xxxlarge, and
        // zero or three or more get the regular size. getDimension returns pixels, so setTextSize
        // is given COMPLEX_UNIT_PX to keep them unscaled.
        if (Config.getBoolean(BoolResources.is_enable_enlarge_emojis)) {
            int emojisCounter = MessageUtils.countEmojis(text);
            int size = 0;
            switch (emojisCounter) {
                case 1:
                    size = (int) messageTextView.getContext().getResources().getDimension(DimenRes.xxxxlarge_text_size);
                    break;
                case 2:
                    size = (int) messageTextView.getContext().getResources().getDimension(DimenRes.xxxlarge_text_size);
                    break;
                default:
                    size = (int) messageTextView.getContext().getResources().getDimension(DimenRes.regular_text_size);
            }
            messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    public void updateState(final ChatMessage.MessageStatus status,
                            final ChatMessage.MessageType type,
                            final MessageMetadata metaData) {

        // QUEUED and PENDING hide the indicator, and a posted runnable makes it visible again
        // after 2000 ms; OFFLINE and every other status show it at once.
        switch (status) {
            case QUEUED:
            case PENDING:
                setStateVisibility(View.GONE);
                // show the state again after 2 seconds
                stateText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ConsumerMessageViewHolder.this.restoreStateVisibility();
                    }
                }, 2000);
                break;

            default:
                setStateVisibility(View.VISIBLE);
                break;
        }


        // Cached here so getAccessibilityLabel can read it when the description is rebuilt at the
        // end.
        statusDescription = getStatusAccessibilityText(status);

        // update status icon
        switch (displayMode) {
            case NONE:
                stateText.setVisibility(View.GONE);
                stateIcon.setVisibility(View.GONE);
                break;
            case TEXT:
                stateText.setText(getStatusText(status));
                break;
            case ICON:
                stateIcon.setImageResource(getStatusIconRes(status));
                stateText.setText(getStatusText(status));
                break;
        }

        // The click listener captures this call's metadata and type, so a later tap resends the
        // message that was bound when the error was shown.
        if (status == ChatMessage.MessageStatus.ERROR) {
            //error handling
            errorIcon.setVisibility(View.VISIBLE);
            errorIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConsumerMessageViewHolder.this.showResendResult(metaData, type, v);
                }
            });
            // set accessibility focus after a short delay
            errorIcon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ConsumerMessageViewHolder.this.requestErrorFocus();
                }
            }, 50);
        } else {
            errorIcon.setVisibility(View.GONE);
        }
        // Runs last so the description includes the status set above.
        setAccessibilityDescription();
    }

    @Override
    public void onRebind() {
        super.onRebind();
        applyBubbleColors();
    }

    @Override
    public void setAccessibilityDescription() {
        Context con = getContext();
        // Returns without changing any description when getContext yields null.
        if (con == null) return;
        String label = con.getResources().getString(AccessibilityStringResources.lp_accessibility_you);
        String contentStatus = getAccessibilityLabel();
        String buttonText = con.getResources().getString(AccessibilityStringResources.lp_accessibility_resend) + " " + con.getResources().getString(AccessibilityStringResources.lp_accessibility_chat_message);
        String readLink = "";

        // Only text that contains links gets its own content description, which joins the message
        // text, the link hint and the timestamp.
        if (linkNavigable) {
            readLink = con.getResources().getString(AccessibilityStringResources.lp_accessibility_link);
            messageTextView.setContentDescription(getMessageText() + ", " + readLink + ",  " + timestamp);
        }
        errorIcon.setContentDescription(buttonText);

        // The row reads the label, the message text, the link hint, the timestamp and then the
        // status; without links the hint is empty but its surrounding commas remain.
        setAccessibilityText(label + ": " + messageTextView.getText().toString() + ", " + readLink + ", " + timestamp + " " + contentStatus);

    }

}

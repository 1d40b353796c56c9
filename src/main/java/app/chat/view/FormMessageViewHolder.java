/*
 * Shows an agent's secure-form invitation in a chat bubble and keeps it in step with the form's
 * state. bindMessage parses the JSON payload into the form id, invitation id and title, then
 * refreshView looks the form up by invitation id in the form store and passes its state to
 * applyFormState. applyFormState sends READY to showReadyState and every other mapped state to
 * showFormState, and both take their text and status icon from stateTextMap. The button starts
 * resendForm, which checks the connection and then either requests a form token or marks the form
 * aborted. Saved or pushed message statuses reach the same display through convertState.
 */
package app.chat.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;

import metadata.MessageMetadata;

import app.conversation.ChatMessage;
import app.conversation.FormMessage;

import app.dialog.AcceptStatus;

import logging.Logger;

import app.messaging.ui.AccessibilityStringResources;
import app.messaging.ui.ColorRes;
import app.messaging.ui.DimenRes;
import app.messaging.ui.DrawableRes;
import app.messaging.ui.ViewIds;

import styling.ViewStyler;

import messaging.MessagingController;
import messaging.ServiceHolder;

import util2.MessageUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FormMessageViewHolder extends AgentBubbleViewHolder {

    private static final String LOG_TAG = FormMessageViewHolder.class.getSimpleName();

    private String title;
    private String formId;
    /**
     * Key for form store lookups in refreshView and resendForm; formId is only passed on to token
     * generation.
     */
    private String invitationId;
    /**
     * Set by bindState or setMessageState and read by setAccessibilityDescription to decide
     * whether to announce the fill-in button; updateState does not change it.
     */
    private ChatMessage.MessageStatus messageState;
    private RelativeLayout wrapperLayout;
    private ImageView progressBar;
    private ImageView iconView;
    private ImageView imageView;
    private Button button;
    private TextView titleView;
    /**
     * Maps a FormState name to its message text and status drawable id; READY's -1 icon is never
     * read, because READY is drawn by showReadyState, which sets no status icon.
     */
    private HashMap<String, Pair<String, Integer>> stateTextMap;

    public FormMessageViewHolder(View rootView, String brandId) {
        super(rootView);
        iconView = rootView.findViewById(ViewIds.lpui_message_form_icon);
        imageView = rootView.findViewById(ViewIds.lpui_message_form_image);
        wrapperLayout = rootView.findViewById(ViewIds.lpui_message_form_wrapper);
        progressBar = rootView.findViewById(ViewIds.lpui_message_form_progressbar);
        titleView = rootView.findViewById(ViewIds.lpui_message_text_title);
        button = rootView.findViewById(ViewIds.lpui_message_form_btn);
        // The brand id is captured here and used for the connection checks and the token request
        // on every tap.
        button.setOnClickListener(v -> {
           onResendClicked(brandId, v);
        });

        // Text and status icon for each form state
        stateTextMap = new HashMap<>();
        stateTextMap.put(FormMessage.FormState.READY.name(), new Pair<String, Integer>(button.getResources().getString(AccessibilityStringResources.lpmessaging_ui_secure_form_to_fill_in_message), -1));
        stateTextMap.put(FormMessage.FormState.ABORTED.name(), new Pair<String, Integer>(button.getResources().getString(AccessibilityStringResources.lpmessaging_ui_secure_form_error_message), DrawableRes.lpmessaging_ui_ic_pci_form_error));
        stateTextMap.put(FormMessage.FormState.ERROR.name(), new Pair<String, Integer>(button.getResources().getString(AccessibilityStringResources.lpmessaging_ui_secure_form_error_message), DrawableRes.lpmessaging_ui_ic_pci_form_error));
        stateTextMap.put(FormMessage.FormState.VIEWED.name(), new Pair<String, Integer>(button.getResources().getString(AccessibilityStringResources.lpmessaging_ui_secure_form_viewed_message), DrawableRes.lpmessaging_ui_ic_pci_form_no_access));
        stateTextMap.put(FormMessage.FormState.EXPIRED.name(), new Pair<String, Integer>(button.getResources().getString(AccessibilityStringResources.lpmessaging_ui_secure_form_expired_message), DrawableRes.lpmessaging_ui_ic_pci_form_no_access));
        stateTextMap.put(FormMessage.FormState.SUBMITTED.name(), new Pair<String, Integer>(button.getResources().getString(AccessibilityStringResources.lpmessaging_ui_secure_form_submitted_message), DrawableRes.lpmessaging_ui_ic_pci_form_submitted));

        // Runs before bindMessage, so invitationId and title are still null here; parseFormData
        // refreshes the view again once they are set.
        refreshView();
    }

    private void abortForm(FormMessage formEntry) {
        applyFormState(FormMessage.FormState.ABORTED);
        ServiceHolder.getInstance().getService().formManager.sendFormStatus(formEntry, AcceptStatus.ABORTED);
    }

    /**
     * Maps a ChatMessage status ordinal to a form state and applies it: PENDING becomes READY,
     * ERROR, EXPIRED, SUBMITTED and VIEWED keep their names, and any other status, such as READ or
     * RECEIVED, falls to ABORTED. localState must be a valid ordinal, or the values() lookup
     * throws.
     */
    private void convertState(int localState) {
        FormMessage.FormState state;
        switch (ChatMessage.MessageStatus.values()[localState]) {
            case PENDING:
                state = FormMessage.FormState.READY;
                break;

            case ERROR:
                state = FormMessage.FormState.ERROR;
                break;

            case EXPIRED:
                state = FormMessage.FormState.EXPIRED;
                break;

            case SUBMITTED:
                state = FormMessage.FormState.SUBMITTED;
                break;

            case VIEWED:
                state = FormMessage.FormState.VIEWED;
                break;

            default:
                state = FormMessage.FormState.ABORTED;
                break;
        }
        Logger.instance.debug(LOG_TAG, "convertState state: " + localState + " formState: " + state.name());
        applyFormState(state);
    }

    private void onResendClicked(String brandId, View v) {
        resendForm(v.getContext(), brandId);
    }

    /**
     * Does nothing but show a no-network toast unless the brand is both connected and reachable.
     * When online it switches to the progress indicator, aborts the form if its dialog is closed,
     * and otherwise asks the controller to generate a token for formId and invitationId.
     */
    private void resendForm(final Context context, final String brandId) {
        // check connectivity and brand
        MessagingController messagingController = ServiceHolder.getInstance().getService();
        if (!messagingController.connectionManager.isConnected(brandId) || !messagingController.connectionManager.isReachable(brandId)) {
            Toast.makeText(context, AccessibilityStringResources.lp_no_network_toast_message, Toast.LENGTH_LONG).show();
        } else {
            // false hides the button and shows the progress drawable while the request runs.
            setLoading(false);
            FormMessage formEntry = messagingController.formManager.formStore.getForm(invitationId);
            if (formEntry == null) {
                Logger.instance.warn(LOG_TAG, "form not found");
                Toast.makeText(context, AccessibilityStringResources.lp_resend_failed_conversation_closed, Toast.LENGTH_LONG).show();
                abortForm(formEntry);
            } else {
                if (messagingController.isDialogClosed(formEntry.getDialogId())) {
                    Toast.makeText(context, AccessibilityStringResources.lp_resend_failed_conversation_closed, Toast.LENGTH_LONG).show();
                    abortForm(formEntry);
                } else {
                    messagingController.generateFormToken(formId, brandId, invitationId);
                }
            }
        }
    }

    /**
     * formId uses optString, so a missing key gives an empty string, while a missing invitationId
     * or title throws JSONException, which bindMessage logs. On a throw the view is not refreshed,
     * yet earlier fields may already be replaced: with title missing, formId and invitationId
     * change but the old title stays.
     */
    private void parseFormData(String json) throws JSONException{
        JSONObject data = new JSONObject(json);
        formId = data.optString("formId");
        invitationId = data.getString("invitationId");
        title = data.getString("title");

        refreshView();
    }

    /**
     * Applies the stored form's state only when the store has an entry for invitationId, otherwise
     * keeps the current display; the title and its accessibility setting are applied either way.
     */
    private void refreshView() {
        MessagingController messagingService = ServiceHolder.getInstance().getService();
        FormMessage formEntry = messagingService.formManager.formStore.getForm(invitationId);
        if (formEntry != null) {
            FormMessage.FormState formState = formEntry.getState();
            applyFormState(formState);
        }
        titleView.setText(title);
        disableAccessibilityFocus(titleView);
        titleView.setOnClickListener(null);
    }

    /**
     * The delegate reports the node as not accessibility-focused each time its node info is built.
     * The parameter shadows the field, so it acts on whatever view is passed, including
     * messageText from showReadyState, and each call replaces that view's earlier delegate.
     */
    private void disableAccessibilityFocus(View titleView) {
        titleView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setAccessibilityFocused(false);
            }
        });
    }

    /**
     * A null state leaves the view unchanged; a state without a stateTextMap entry logs a warning
     * and hides the button area, leaving text and icons as they were.
     */
    private void applyFormState(FormMessage.FormState state) {
        if (state == null) {
            return;
        }

        String stateKey = state.name();
        if (!stateTextMap.containsKey(stateKey)) {
            Logger.instance.warn(LOG_TAG, "No such state!");
            wrapperLayout.setVisibility(View.GONE);
        } else {
            if (state.equals(FormMessage.FormState.READY)) {
                showReadyState();
            } else {
                showFormState(stateKey);
            }
        }
    }

    /**
     * Draws a finished or failed form: the state's text, the generic form image tinted with the
     * invitation icon colour, and the state's status drawable, with the button area hidden.
     * stateKey must be in stateTextMap, which applyFormState checks first.
     */
    private void showFormState(String stateKey) {
        messageText.setText(stateTextMap.get(stateKey).first);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(iconView.getResources(), DrawableRes.lpmessaging_ui_ic_pci_form_form_without_status, iconView.getContext().getTheme()));
        imageView.setColorFilter(ContextCompat.getColor(rootView.getContext(), ColorRes.agent_bubble_pci_form_invitation_icon_tint_color));
        iconView.setImageDrawable(ResourcesCompat.getDrawable(iconView.getResources(), stateTextMap.get(stateKey).second, iconView.getContext().getTheme()));
        iconView.setVisibility(View.VISIBLE);
        wrapperLayout.setVisibility(View.GONE);
    }

    /**
     * Draws the fillable form: READY text, the plain form image, no status icon, and the button
     * shown through setLoading(true).
     */
    private void showReadyState() {
        messageText.setText(stateTextMap.get(FormMessage.FormState.READY.name()).first);
        disableAccessibilityFocus(messageText);
        imageView.setImageDrawable(iconView.getResources().getDrawable(DrawableRes.lpmessaging_ui_ic_pci_form_form));
        imageView.setColorFilter(ContextCompat.getColor(rootView.getContext(), ColorRes.agent_bubble_pci_form_invitation_icon_tint_color));
        iconView.setVisibility(View.GONE);
        setLoading(true);
    }


    /**
     * true shows the button and hides the progress bar; false hides the button, keeping its space,
     * and shows the progress bar with the loading drawable. The wrapper becomes visible in both
     * cases, undoing showFormState's GONE.
     */
    private void setLoading(boolean loading) {
        wrapperLayout.setVisibility(View.VISIBLE);
        button.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        progressBar.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        if (!loading) {
            MessageUtils.setLoadingDrawable(progressBar, DrawableRes.lpmessaging_ui_secure_form_progress_bar);
        }
    }

    @Override
    public void applyBubbleTheme() {
        ViewStyler.applyStroke(messageText, ColorRes.agent_bubble_pci_form_invitation_stroke_color, DimenRes.agent_bubble_stroke_width);
        ViewStyler.applyBackgroundColor(messageText, ColorRes.agent_bubble_pci_form_invitation_background_color);
        ViewStyler.applyBackgroundColor(imageView, ColorRes.agent_bubble_pci_form_invitation_icon_tint_color);
        ViewStyler.applyTextColor(titleView, ColorRes.agent_bubble_pci_form_invitation_title_text_color);
        ViewStyler.applyTextColor(messageText, ColorRes.agent_bubble_pci_form_invitation_description_text_color);
        ViewStyler.applyTextColor(timestampView, ColorRes.agent_bubble_timestamp_text_color);
        ViewStyler.applyTextColor(button, ColorRes.agent_bubble_pci_form_invitation_button_text_color);
        ViewStyler.applyBackgroundColor(button, ColorRes.agent_bubble_pci_form_invitation_background_btn_color);
    }

    @Override
    public void bindMessage(String data, boolean clickable) {
        try {
            parseFormData(data);
        } catch (JSONException e) {
            Logger.instance.logError(LOG_TAG, "cannot parse form data", e);
        }
    }

    @Override
    public void bindState(Bundle savedInstanceState, MessageMetadata messageMetadata) {
        super.bindState(savedInstanceState, messageMetadata);
        if (savedInstanceState != null && savedInstanceState.getSerializable("EXTRA_MESSAGE_STATE") !=null) {
            int localMessageState = (int) savedInstanceState.getSerializable("EXTRA_MESSAGE_STATE");
            if (ChatMessage.MessageStatus.values()[localMessageState] != ChatMessage.MessageStatus.READ) {
                convertState(localMessageState);
                messageState = ChatMessage.MessageStatus.values()[localMessageState];
                setAccessibilityDescription();
            }
        }
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setMessageState(final ChatMessage.MessageStatus messageState) {
        this.messageState = messageState;
    }

    /**
     * READ and RECEIVED show the fillable form directly; other statuses go through convertState by
     * ordinal. messageState is left as is; setMessageState sets it separately.
     */
    public void updateState(ChatMessage.MessageStatus newState) {
        if (newState == ChatMessage.MessageStatus.READ || newState == ChatMessage.MessageStatus.RECEIVED) {
            showReadyState();
        } else {
            convertState(newState.ordinal());
        }
    }

    @Override
    public void setAccessibilityDescription() {
        Context context = rootView.getContext();
        StringBuilder contentDescription = new StringBuilder();
        String agentString = context.getString(AccessibilityStringResources.lp_accessibility_agent);
        String senderName = getAccessibilitySender();

        contentDescription.append(agentString).append(". ").append(agentName != null && !TextUtils.isEmpty(agentName) ? agentName : "").append(". ").append(title).append(". ").append(messageText.getText()).append(". ");

        if (messageState == ChatMessage.MessageStatus.READ || messageState == ChatMessage.MessageStatus.RECEIVED) {
            String formReadyString = context.getString(AccessibilityStringResources.lpmessaging_ui_fill_in_form_text_button);
            String actionString = context.getString(AccessibilityStringResources.lp_accessibility_sc_button);
            contentDescription.append(formReadyString).append(". ").append(actionString).append(". ");
        }

        contentDescription.append(senderName).append(". ").append(timestamp);
        setAccessibilityText(contentDescription.toString());
    }
}

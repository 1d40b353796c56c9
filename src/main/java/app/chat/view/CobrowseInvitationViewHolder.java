/*
 * Renders a voice or video cobrowse invitation as an agent chat bubble with an icon, a text line,
 * and join and reject buttons. bindInvitation colours the cards and picks images and text from
 * whether the dialog is pending or active, then wires the two buttons. Join sends a local
 * broadcast and schedules a switch to the active look one second later. Reject reads the dialog's
 * current state from CobrowseTracker and broadcasts an end or decline request. bindState loads the
 * agent avatar and rebuilds the accessibility text, which reads the invitation text and the name
 * stored by setAgentName.
 */
package app.chat.view;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import app.content.LocalBroadcast;
import app.content.PicassoProvider;
import app.conversation.CobrowseDialog;
import app.messaging.ui.AccessibilityStringResources;
import app.messaging.ui.BoolResources;
import app.messaging.ui.ColorRes;
import app.messaging.ui.DrawableRes;
import app.messaging.ui.IntegerResources;
import app.messaging.ui.LpIds;
import app.upload.CobrowseTracker;

import config.Config;

import avatar.AvatarTransformation;

import metadata.MessageMetadata;

public class CobrowseInvitationViewHolder extends AgentBubbleViewHolder {

    protected ImageView agentAvatar;
    /**
     * Stored by setAgentName and read only when the accessibility text is built; null or empty
     * adds no name.
     */
    protected String agentName2;
    private ImageView joinButton;
    private ImageView rejectButton;
    private CardView rejectContainer;
    private CardView joinContainer;
    private TextView invitationText;
    private ImageView imageIcon;
    private CardView invitationCard;
    /**
     * The delayed switch to the active look posted by a join click; null when nothing is
     * scheduled, and cancelled on every rebind and every later join click.
     */
    private Runnable pendingActiveState;

    public CobrowseInvitationViewHolder(View messageView) {
        super(messageView);

        // The default avatar is shown at once, so the bubble has an image before any URL arrives
        // through bindState.
        agentAvatar = (ImageView) messageView.findViewById(LpIds.lpui_agent_bubbleAvatar);
        agentAvatar.setImageResource(DrawableRes.lp_messaging_ui_ic_agent_avatar);
        joinButton = messageView.findViewById(LpIds.btn_join);
        rejectButton = messageView.findViewById(LpIds.btn_reject);

        rejectContainer = messageView.findViewById(LpIds.btn_reject_container);
        joinContainer = messageView.findViewById(LpIds.btn_join_container);
        invitationText = messageView.findViewById(LpIds.message_text);
        imageIcon = messageView.findViewById(LpIds.image_icon);
        invitationCard = messageView.findViewById(LpIds.cardview);

        // Runs from the constructor and again from onRebind, so theming must be repeatable on an
        // already styled holder.
        applyBubbleTheme();
    }

    /**
     * A non-empty URL replaces the default image through Picasso; an empty or null URL keeps the
     * default image and tints it.
     */
    private void loadAvatar(String avatarUrl) {
        if (!TextUtils.isEmpty(avatarUrl)) {
            // Clear the colour filter left from the default avatar
            agentAvatar.setColorFilter(null);
            // With noPlaceholder Picasso leaves the current drawable in place while loading, so
            // resetting to the default here keeps an avatar left by a recycled binding from
            // showing meanwhile.
            agentAvatar.setImageResource(DrawableRes.lp_messaging_ui_ic_agent_avatar);

            PicassoProvider.getPicasso(agentAvatar.getContext())
                    .load(avatarUrl)
                    .noPlaceholder()
                    .transform(new AvatarTransformation())
                    .into(agentAvatar);
        } else {
            agentAvatar.setImageResource(DrawableRes.lp_messaging_ui_ic_agent_avatar);
            // MULTIPLY multiplies the icon's pixels by the configured colour; this tint is cleared
            // again at the top of the other branch.
            agentAvatar.setColorFilter(ContextCompat.getColor(rootView.getContext(), ColorRes.agent_avatar_icon_color), PorterDuff.Mode.MULTIPLY);
        }
    }


    /*
     * Public methods
     */

    @Override
    public void setAvatarUrl(String avatarUrl) {
        loadAvatar(avatarUrl);
    }

    @Override
    public void setAgentName(String name) {
        this.agentName2 = name;
    }

    @Override
    public void bindState(Bundle state, MessageMetadata messageMetadata) {
        super.bindState(state, messageMetadata);
        // With no "EXTRA_AGENT_AVATAR" key the avatar and the accessibility text are left as they
        // were.
        String avatarUrl = state.getString("EXTRA_AGENT_AVATAR", null);
        if (avatarUrl != null) {
            setAvatarUrl(avatarUrl);
            setAccessibilityDescription();
        }
    }

    public void bindInvitation(final CobrowseDialog cdialog, final String agentId) {
        // Holders are reused for other rows, so a switch still scheduled by an earlier join click
        // is cancelled here; otherwise it could repaint this invitation as active one second
        // later.
        joinButton.removeCallbacks(pendingActiveState);
        pendingActiveState = null;
        joinContainer.setCardBackgroundColor(
                ContextCompat.getColor(rootView.getContext(), ColorRes.lp_voice_video_accept_button_background_color));
        rejectContainer.setCardBackgroundColor(
                ContextCompat.getColor(rootView.getContext(), ColorRes.lp_voice_video_decline_button_background_color));
        invitationCard.setCardBackgroundColor(
                ContextCompat.getColor(rootView.getContext(), ColorRes.lp_voice_video_invitation_bubble_background_color));
        invitationText.setTextColor(ContextCompat.getColor(rootView.getContext(), ColorRes.lp_voice_video_text_color));

        // A dialog that is neither pending nor active keeps whatever button images and text the
        // holder already showed; only the icon, tints and listeners below are refreshed.
        if (cdialog.isPending()) {
            rejectButton.setImageDrawable(rootView.getResources().getDrawable(DrawableRes.lp_voice_video_decline_call_button_image));
            joinButton.setImageDrawable(rootView.getResources().getDrawable(DrawableRes.lp_voice_video_accept_call_button_image));

            final String messageStr = cdialog.isVideo() ?
                    getContext().getResources().getString(AccessibilityStringResources.video_cobrowseInvitationHeading)
                    : getContext().getResources().getString(AccessibilityStringResources.voice_cobrowseInvitationHeading);
            setMessageText(messageStr);
        } else if (cdialog.isActive()) {
            final String messageStr = cdialog.isVideo() ?
                    getContext().getResources().getString(AccessibilityStringResources.video_cobrowseActiveCallTooltip)
                    : getContext().getResources().getString(AccessibilityStringResources.voice_cobrowseActiveCallTooltip);
            setMessageText(messageStr);

            joinButton.setImageDrawable(rootView.getResources().getDrawable(DrawableRes.lp_voice_video_join_call_button_image));
            // The integer resource picks the reject image while a call runs: 0 keeps the decline
            // image, any other value shows the end-call image.
            if (rootView.getResources().getInteger(IntegerResources.lp_voice_video_end_call_button_type) == 0) {
                rejectButton.setImageDrawable(rootView.getResources().getDrawable(DrawableRes.lp_voice_video_decline_call_button_image));
            } else {
                rejectButton.setImageDrawable(rootView.getResources().getDrawable(DrawableRes.lp_voice_video_end_call_button_image));
            }

        }
        imageIcon.setImageDrawable(cdialog.isVideo() ?
                rootView.getResources().getDrawable(DrawableRes.lp_video_call_image_icon)
                : rootView.getResources().getDrawable(DrawableRes.lp_voice_call_image_icon)
        );

        // Each of these three flags, when true, keeps the drawable's own colours; when false, a
        // colour filter with the configured tint is applied.
        if (!Config.getBoolean(BoolResources.lp_voice_video_invite_icon_render_original_image)) {
            imageIcon.setColorFilter(ContextCompat.getColor(rootView.getContext(), ColorRes.lp_voice_video_invite_icon_tint));
        }

        if (!Config.getBoolean(BoolResources.lp_voice_video_accept_button_render_original_image)) {
            joinButton.setColorFilter(ContextCompat.getColor(rootView.getContext(), ColorRes.lp_voice_video_accept_button_tint));
        }

        if (!Config.getBoolean(BoolResources.lp_voice_video_decline_button_render_original_image)) {
            rejectButton.setColorFilter(ContextCompat.getColor(rootView.getContext(), ColorRes.lp_voice_video_decline_button_tint));
        }

        // The lambdas capture this bind's dialog and agent id, so the next bindInvitation call
        // replaces them.
        joinButton.setOnClickListener(view -> joinCobrowse(cdialog, view));
        rejectButton.setOnClickListener(view -> endOrDeclineCall(agentId, cdialog, view));
    }

    /**
     * Handles a click on the join button of the voice/video invitation.
     *
     * @param cobrowsedialog
     * @param view
     */
    private void joinCobrowse(final CobrowseDialog cobrowsedialog, final View view) {
        // Only the latest click's switch stays scheduled; the runnable runs on the UI thread after
        // 1000 ms unless a rebind or another click cancels it, whatever the broadcast's receivers
        // do.
        joinButton.removeCallbacks(pendingActiveState);
        pendingActiveState = () -> showCallActiveState(cobrowsedialog);
        joinButton.postDelayed(pendingActiveState, 1_000);
        Bundle extras = new Bundle();

        extras.putBoolean("is_video", cobrowsedialog.isVideo());
        extras.putString("url", cobrowsedialog.url);
        extras.putString("dialogId", cobrowsedialog.dialogId);
        extras.putBoolean("join", true);
        // Receivers of "BROADCAST_COBROWSE_WEBVIEW" get the video flag, URL and dialog id, with
        // "join" true.
        LocalBroadcast.sendBroadcastWithExtras("BROADCAST_COBROWSE_WEBVIEW", extras);
    }

    /**
     * Handles a click on the reject button: ends or declines the voice/video call.
     *
     * @param agentId
     * @param cobrowseInvitationviewholder
     * @param view
     */
    private static void endOrDeclineCall(final String agentId,
                                         final CobrowseDialog cobrowseInvitationviewholder,
                                         final View view) {
        // "join" is false for both outcomes; "action" tells the receiver which one it is.
        Bundle extras = new Bundle();
        extras.putBoolean("join", false);

        // The dialog is looked up again by agent id and dialog id so isJoined reflects the
        // tracker's current state, not the copy captured at bind time; if the tracker has no such
        // dialog, nothing is broadcast.
        final CobrowseDialog cDialog = CobrowseTracker.instance.getDialog(agentId, cobrowseInvitationviewholder.dialogId);
        if (cDialog != null) {
            extras.putString("url", cDialog.url);
            // A joined dialog sends "endCall", any other one sends "declineCall".
            final String action = cDialog.isJoined() ? "endCall" : "declineCall";
            extras.putString("action", action);
            extras.putString("dialogId", cDialog.dialogId);
            extras.putBoolean("is_video", cDialog.isVideo());
            LocalBroadcast.sendBroadcastWithExtras("BROADCAST_COBROWSE_WEBVIEW", extras);
        }
    }

    private void setMessageText(final String text) {
        invitationText.setText(text);
    }

    /**
     * Repeats the active branch of bindInvitation, except that with end-call type 0 the reject
     * button keeps its current image and tint.
     */
    private void showCallActiveState(final CobrowseDialog cDialog) {
        joinButton.setImageDrawable(rootView.getResources().getDrawable(DrawableRes.lp_voice_video_join_call_button_image));
        if (!Config.getBoolean(BoolResources.lp_voice_video_accept_button_render_original_image)) {
            joinButton.setColorFilter(ContextCompat.getColor(rootView.getContext(), ColorRes.lp_voice_video_accept_button_tint));
        }

        if (rootView.getResources().getInteger(IntegerResources.lp_voice_video_end_call_button_type) != 0) {
            rejectButton.setImageDrawable(rootView.getResources().getDrawable(DrawableRes.lp_voice_video_end_call_button_image));
            if (!Config.getBoolean(BoolResources.lp_voice_video_decline_button_render_original_image)) {
                rejectButton.setColorFilter(ContextCompat.getColor(rootView.getContext(), ColorRes.lp_voice_video_decline_button_tint));
            }
        }

        final String msg = cDialog.isVideo() ? getContext().getResources().getString(AccessibilityStringResources.video_cobrowseActiveCallTooltip)
                : getContext().getResources().getString(AccessibilityStringResources.voice_cobrowseActiveCallTooltip);

        setMessageText(msg);
    }

    /**
     * False sets the row height to 0 while leaving it in the list; true restores WRAP_CONTENT.
     * rootView must already have layout params.
     */
    public void setHeightWrap(boolean shouldWrap) {
        ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
        if (shouldWrap) {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            layoutParams.height = 0;
        }
        rootView.setLayoutParams(layoutParams);
    }

    @Override
    public void onRebind() {
        super.onRebind();
        applyBubbleTheme();
    }

    @Override
    public void applyBubbleTheme() {

    }


    /*
     * Accessibility methods
     */

    @Override
    public void setAccessibilityDescription() {
        final String agentLabel = rootView.getContext().getString(AccessibilityStringResources.lp_accessibility_agent);
        final String sender = getAccessibilitySender();
        // Reads the text currently shown, so it reflects the last bindInvitation or
        // showCallActiveState call.
        final String content = invitationText.getText().toString();
        final String name = !TextUtils.isEmpty(agentName2) ? agentName2 : "";
        setAccessibilityText(agentLabel + " " + name + ": " + content + ", " + sender + " " + timestamp);
    }
}

/*
 * Gathers the string resource ids of the conversation views into one class; each field holds the
 * value of the R.string field of the same name. The fields are ids, not text: a caller turns one
 * into a string with Context.getString, or passes it to a view method that takes a resource id.
 */
package app.messaging.ui;

import com.dalribex.R;

/** Strings of the conversation views (accessibility labels, form and cobrowse texts). */
public final class AccessibilityStringResources {
    /**
     * Ids of the accessibility strings for senders, the back button, message kinds and resend.
     */
    public static final int lp_accessibility_agent = R.string.lp_accessibility_agent;
    public static final int lp_accessibility_back_button = R.string.lp_accessibility_back_button;
    public static final int lp_accessibility_chat_message = R.string.lp_accessibility_chat_message;
    public static final int lp_accessibility_file = R.string.lp_accessibility_file;
    public static final int lp_accessibility_link = R.string.lp_accessibility_link;
    public static final int lp_accessibility_photo = R.string.lp_accessibility_photo;
    public static final int lp_accessibility_received = R.string.lp_accessibility_received;
    public static final int lp_accessibility_resend = R.string.lp_accessibility_resend;
    public static final int lp_accessibility_sc_button = R.string.lp_accessibility_sc_button;
    public static final int lp_accessibility_voice = R.string.lp_accessibility_voice;
    public static final int lp_accessibility_you = R.string.lp_accessibility_you;
    /**
     * Ids of the cobrowse call-control texts: camera off or switched, microphone on or off, end
     * call.
     */
    public static final int lp_cobrowse_camera_off = R.string.lp_cobrowse_camera_off;
    public static final int lp_cobrowse_change_camera = R.string.lp_cobrowse_change_camera;
    public static final int lp_cobrowse_end_call = R.string.lp_cobrowse_end_call;
    public static final int lp_cobrowse_mic_off = R.string.lp_cobrowse_mic_off;
    public static final int lp_cobrowse_mic_on = R.string.lp_cobrowse_mic_on;
    /**
     * Ids of the error texts for no network, a resend on a closed conversation, and structured
     * content that cannot be displayed.
     */
    public static final int lp_no_network_toast_message = R.string.lp_no_network_toast_message;
    public static final int lp_resend_failed_conversation_closed = R.string.lp_resend_failed_conversation_closed;
    public static final int lp_structured_content_display_failed = R.string.lp_structured_content_display_failed;
    /**
     * Title id of the cobrowse screen.
     */
    public static final int lp_title_cobrowse = R.string.lp_title_cobrowse;
    /**
     * Ids of the texts of a secure form through its states (to fill in, viewed, submitted,
     * expired, failed), plus its fill-in button.
     */
    public static final int lpmessaging_ui_fill_in_form_text_button = R.string.lpmessaging_ui_fill_in_form_text_button;
    public static final int lpmessaging_ui_secure_form_consumer_submitted_message = R.string.lpmessaging_ui_secure_form_consumer_submitted_message;
    public static final int lpmessaging_ui_secure_form_error_message = R.string.lpmessaging_ui_secure_form_error_message;
    public static final int lpmessaging_ui_secure_form_expired_message = R.string.lpmessaging_ui_secure_form_expired_message;
    public static final int lpmessaging_ui_secure_form_submitted_message = R.string.lpmessaging_ui_secure_form_submitted_message;
    public static final int lpmessaging_ui_secure_form_to_fill_in_message = R.string.lpmessaging_ui_secure_form_to_fill_in_message;
    public static final int lpmessaging_ui_secure_form_viewed_message = R.string.lpmessaging_ui_secure_form_viewed_message;
    /**
     * Separate tooltip and invitation heading ids for video calls and for voice calls.
     */
    public static final int video_cobrowseActiveCallTooltip = R.string.video_cobrowseActiveCallTooltip;
    public static final int video_cobrowseInvitationHeading = R.string.video_cobrowseInvitationHeading;
    public static final int voice_cobrowseActiveCallTooltip = R.string.voice_cobrowseActiveCallTooltip;
    public static final int voice_cobrowseInvitationHeading = R.string.voice_cobrowseInvitationHeading;
    /**
     * Ids of the appointment error texts: the no-slots case and a general one.
     */
    public static final int lpmessaging_appointment_no_slots_error_message = R.string.lpmessaging_appointment_no_slots_error_message;
    public static final int lpmessaging_general_error_message = R.string.lpmessaging_general_error_message;
    /**
     * Ids of the strings that hold the appointment date and time formats, so the patterns can
     * differ per locale in the resources.
     */
    public static final int lp_appointment_date_format = R.string.lp_appointment_date_format;
    public static final int lp_appointment_time_format = R.string.lp_appointment_time_format;
}

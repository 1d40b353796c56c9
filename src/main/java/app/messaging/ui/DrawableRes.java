/*
 * Gathers the drawable resource ids of the conversation views; every field except
 * lp_progress_bar_image holds the value of the R.drawable field of the same name. A caller loads
 * one with ContextCompat.getDrawable or sets it on an ImageView with setImageResource.
 */
package app.messaging.ui;

import com.dalribex.R;

/** Drawables of the conversation views. */
public final class DrawableRes {
    /**
     * Icons of the cobrowse call controls, matching the cobrowse strings in
     * AccessibilityStringResources.
     */
    public static final int lp_cobrowse_camera_off_icon = R.drawable.lp_cobrowse_camera_off_icon;
    public static final int lp_cobrowse_camera_switch_icon = R.drawable.lp_cobrowse_camera_switch_icon;
    public static final int lp_cobrowse_end_call = R.drawable.lp_cobrowse_end_call;
    public static final int lp_cobrowse_mic_off_icon = R.drawable.lp_cobrowse_mic_off_icon;
    public static final int lp_cobrowse_mic_on_icon = R.drawable.lp_cobrowse_mic_on_icon;
    /**
     * Default avatar of an appointment.
     */
    public static final int lp_default_appointment_avatar = R.drawable.lp_default_appointment_avatar;
    /**
     * Thumbnails of file messages by document type; the pdf, pptx and xlsx ones follow further
     * down.
     */
    public static final int lp_docx_thumbnail = R.drawable.lp_docx_thumbnail;
    /**
     * Brand logo and the agent avatar picture.
     */
    public static final int lp_messaging_ui_brand_logo = R.drawable.lp_messaging_ui_brand_logo;
    public static final int lp_messaging_ui_ic_agent_avatar = R.drawable.lp_messaging_ui_ic_agent_avatar;
    /**
     * Play and pause icons of a voice message.
     */
    public static final int lp_messaging_ui_ic_voice_pause = R.drawable.lp_messaging_ui_ic_voice_pause;
    public static final int lp_messaging_ui_ic_voice_play = R.drawable.lp_messaging_ui_ic_voice_play;
    /**
     * Broken-image icon.
     */
    public static final int lp_messaging_ui_icon_image_broken = R.drawable.lp_messaging_ui_icon_image_broken;
    public static final int lp_pdf_thumbnail = R.drawable.lp_pdf_thumbnail;
    public static final int lp_pptx_thumbnail = R.drawable.lp_pptx_thumbnail;
    /** A host app's own progress drawable; this app has none, so the lookup fails and the default stays. */
    public static final int lp_progress_bar_image = 0;
    /**
     * Icons marking a video call or a voice call.
     */
    public static final int lp_video_call_image_icon = R.drawable.lp_video_call_image_icon;
    public static final int lp_voice_call_image_icon = R.drawable.lp_voice_call_image_icon;
    /**
     * Button images of a voice or video call: accept, decline, end and join.
     */
    public static final int lp_voice_video_accept_call_button_image = R.drawable.lp_voice_video_accept_call_button_image;
    public static final int lp_voice_video_decline_call_button_image = R.drawable.lp_voice_video_decline_call_button_image;
    public static final int lp_voice_video_end_call_button_image = R.drawable.lp_voice_video_end_call_button_image;
    public static final int lp_voice_video_join_call_button_image = R.drawable.lp_voice_video_join_call_button_image;
    public static final int lp_xlsx_thumbnail = R.drawable.lp_xlsx_thumbnail;
    /**
     * Shapes of the message bubble and of the URL bubble's top edge, on the start side.
     */
    public static final int lpinfra_ui_chat_bubble_start = R.drawable.lpinfra_ui_chat_bubble_start;
    public static final int lpinfra_ui_chat_url_bubble_top_start = R.drawable.lpinfra_ui_chat_url_bubble_top_start;
    /**
     * Backgrounds of the consumer bubble and of its URL bubble's button.
     */
    public static final int lpmessaging_ui_consumer_bubble_background = R.drawable.lpmessaging_ui_consumer_bubble_background;
    public static final int lpmessaging_ui_consumer_url_bubble_button_background = R.drawable.lpmessaging_ui_consumer_url_bubble_button_background;
    /**
     * Delivery state icons of a consumer message: read, received, sent; the sending icon is
     * lpmessaging_ui_ic_state_sending below.
     */
    public static final int lpmessaging_ui_ic_msg_read = R.drawable.lpmessaging_ui_ic_msg_read;
    public static final int lpmessaging_ui_ic_msg_received = R.drawable.lpmessaging_ui_ic_msg_received;
    public static final int lpmessaging_ui_ic_msg_sent = R.drawable.lpmessaging_ui_ic_msg_sent;
    /**
     * Icons of the secure form states: error, form with and without status, no access, submitted.
     */
    public static final int lpmessaging_ui_ic_pci_form_error = R.drawable.lpmessaging_ui_ic_pci_form_error;
    public static final int lpmessaging_ui_ic_pci_form_form = R.drawable.lpmessaging_ui_ic_pci_form_form;
    public static final int lpmessaging_ui_ic_pci_form_form_without_status = R.drawable.lpmessaging_ui_ic_pci_form_form_without_status;
    public static final int lpmessaging_ui_ic_pci_form_no_access = R.drawable.lpmessaging_ui_ic_pci_form_no_access;
    public static final int lpmessaging_ui_ic_pci_form_submitted = R.drawable.lpmessaging_ui_ic_pci_form_submitted;
    public static final int lpmessaging_ui_ic_state_sending = R.drawable.lpmessaging_ui_ic_state_sending;
    /**
     * Image download and download-failed icons, and a large light image.
     */
    public static final int lpmessaging_ui_image_download = R.drawable.lpmessaging_ui_image_download;
    public static final int lpmessaging_ui_image_error_download = R.drawable.lpmessaging_ui_image_error_download;
    public static final int lpmessaging_ui_image_light_large = R.drawable.lpmessaging_ui_image_light_large;
    /**
     * Progress bars of the secure form and of voice playback; the voice download icon sits between
     * them.
     */
    public static final int lpmessaging_ui_secure_form_progress_bar = R.drawable.lpmessaging_ui_secure_form_progress_bar;
    public static final int lpmessaging_ui_voice_download = R.drawable.lpmessaging_ui_voice_download;
    public static final int lpmessaging_ui_voice_progress_bar = R.drawable.lpmessaging_ui_voice_progress_bar;
    /**
     * Vertical border line.
     */
    public static final int vertical_border_line = R.drawable.vertical_border_line;
}

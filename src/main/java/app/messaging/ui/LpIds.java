/*
 * Gathers the view ids the conversation views look up, each equal to the R.id field of the same
 * name. findViewById returns null for an id that is not in the inflated layout, so an id from here
 * finds a view only in a layout that declares it.
 */
package app.messaging.ui;

import com.dalribex.R;

/** View ids the conversation views look up. */
public final class LpIds {
    /**
     * Join and reject buttons, each with its own container view.
     */
    public static final int btn_join = R.id.btn_join;
    public static final int btn_join_container = R.id.btn_join_container;
    public static final int btn_reject = R.id.btn_reject;
    public static final int btn_reject_container = R.id.btn_reject_container;
    /**
     * Generic ids; which view they find depends on the layout the lookup runs in.
     */
    public static final int cardview = R.id.cardview;
    public static final int image_icon = R.id.image_icon;
    public static final int lpmessaging_ui_cobrowse_fragment_container = R.id.lpmessaging_ui_cobrowse_fragment_container;
    /**
     * Avatar views of agent and brand bubbles, and the typing indicator.
     */
    public static final int lpui_agent_bubbleAvatar = R.id.lpui_agent_bubbleAvatar;
    public static final int lpui_agent_is_typing_animated_indicator = R.id.lpui_agent_is_typing_animated_indicator;
    public static final int lpui_brand_bubbleAvatar = R.id.lpui_brand_bubbleAvatar;
    public static final int lpui_consumer_view_holder = R.id.lpui_consumer_view_holder;
    /**
     * Separator lines between conversations and between dialogs.
     */
    public static final int lpui_conversation_separator_line = R.id.lpui_conversation_separator_line;
    public static final int lpui_dialog_separator_line = R.id.lpui_dialog_separator_line;
    /**
     * Parts of a message view: image, description, error, site name and title.
     */
    public static final int lpui_image_message_view = R.id.lpui_image_message_view;
    public static final int lpui_message_description = R.id.lpui_message_description;
    public static final int lpui_message_error = R.id.lpui_message_error;
    public static final int lpui_message_image = R.id.lpui_message_image;
    public static final int lpui_message_progress_bar_general = R.id.lpui_message_progress_bar_general;
    public static final int lpui_message_site_name = R.id.lpui_message_site_name;
    /**
     * Delivery state icon and text, and a status image.
     */
    public static final int lpui_message_state_icon = R.id.lpui_message_state_icon;
    public static final int lpui_message_state_text = R.id.lpui_message_state_text;
    public static final int lpui_message_status_image = R.id.lpui_message_status_image;
    public static final int lpui_title_message = R.id.lpui_title_message;
    /**
     * Duration text, play-pause button and progress bar of a voice message.
     */
    public static final int lpui_voice_duration_text_view = R.id.lpui_voice_duration_text_view;
    public static final int lpui_voice_play_pause_button = R.id.lpui_voice_play_pause_button;
    public static final int lpui_voice_play_progress_bar = R.id.lpui_voice_play_progress_bar;
    /**
     * Message text, a progress bar and the toolbar.
     */
    public static final int message_text = R.id.message_text;
    public static final int progressBar = R.id.progressBar;
    public static final int toolbar = R.id.toolbar;
}

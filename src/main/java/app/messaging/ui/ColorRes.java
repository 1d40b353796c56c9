/*
 * Gathers the colour resource ids of the conversation views; each field holds the value of the
 * R.color field of the same name. They are ids, not ARGB values: a caller resolves one with
 * ContextCompat.getColor or Resources.getColor before painting. An id passed where a colour is
 * expected still draws, just in a wrong colour, with no error.
 */
package app.messaging.ui;

import com.dalribex.R;

/** Colours of the conversation views. */
public final class ColorRes {
    /**
     * Agent messages: avatar icon tint and bubble fill.
     */
    public static final int agent_avatar_icon_color = R.color.agent_avatar_icon_color;
    public static final int agent_bubble_background_color = R.color.agent_bubble_background_color;
    /**
     * Link preview card inside an agent bubble: background, its stroke, title and description.
     */
    public static final int agent_bubble_link_preview_background_color = R.color.agent_bubble_link_preview_background_color;
    public static final int agent_bubble_link_preview_background_stroke_color = R.color.agent_bubble_link_preview_background_stroke_color;
    public static final int agent_bubble_link_preview_description_text_color = R.color.agent_bubble_link_preview_description_text_color;
    public static final int agent_bubble_link_preview_title_text_color = R.color.agent_bubble_link_preview_title_text_color;
    /**
     * Plain links and markdown links in agent text each have their own colour.
     */
    public static final int agent_bubble_message_link_text_color = R.color.agent_bubble_message_link_text_color;
    /**
     * MarkdownRenderer.buildSpannable puts its linkColor int straight into a ForegroundColorSpan,
     * so this id must be resolved to a colour before being passed as linkColor.
     */
    public static final int agent_bubble_message_markdown_hyperlink_text_color = R.color.agent_bubble_message_markdown_hyperlink_text_color;
    public static final int agent_bubble_message_text_color = R.color.agent_bubble_message_text_color;
    /**
     * The secure form invitation inside an agent bubble: background, button, texts, icon tint and
     * stroke.
     */
    public static final int agent_bubble_pci_form_invitation_background_btn_color = R.color.agent_bubble_pci_form_invitation_background_btn_color;
    public static final int agent_bubble_pci_form_invitation_background_color = R.color.agent_bubble_pci_form_invitation_background_color;
    public static final int agent_bubble_pci_form_invitation_button_text_color = R.color.agent_bubble_pci_form_invitation_button_text_color;
    public static final int agent_bubble_pci_form_invitation_description_text_color = R.color.agent_bubble_pci_form_invitation_description_text_color;
    public static final int agent_bubble_pci_form_invitation_icon_tint_color = R.color.agent_bubble_pci_form_invitation_icon_tint_color;
    public static final int agent_bubble_pci_form_invitation_stroke_color = R.color.agent_bubble_pci_form_invitation_stroke_color;
    public static final int agent_bubble_pci_form_invitation_title_text_color = R.color.agent_bubble_pci_form_invitation_title_text_color;
    /**
     * Agent bubble outline and timestamp; the outline's width is
     * DimenRes.agent_bubble_stroke_width.
     */
    public static final int agent_bubble_stroke_color = R.color.agent_bubble_stroke_color;
    public static final int agent_bubble_timestamp_text_color = R.color.agent_bubble_timestamp_text_color;
    /**
     * Brand messages have their own bubble, link, text, stroke and timestamp colours, apart from
     * the agent's.
     */
    public static final int brand_bubble_background_color = R.color.brand_bubble_background_color;
    public static final int brand_bubble_message_link_text_color = R.color.brand_bubble_message_link_text_color;
    public static final int brand_bubble_message_text_color = R.color.brand_bubble_message_text_color;
    public static final int brand_bubble_stroke_color = R.color.brand_bubble_stroke_color;
    public static final int brand_bubble_timestamp_text_color = R.color.brand_bubble_timestamp_text_color;
    /**
     * Consumer messages: bubble fill and the link preview card, matching the agent set.
     */
    public static final int consumer_bubble_background_color = R.color.consumer_bubble_background_color;
    public static final int consumer_bubble_link_preview_background_color = R.color.consumer_bubble_link_preview_background_color;
    public static final int consumer_bubble_link_preview_background_stroke_color = R.color.consumer_bubble_link_preview_background_stroke_color;
    public static final int consumer_bubble_link_preview_description_text_color = R.color.consumer_bubble_link_preview_description_text_color;
    public static final int consumer_bubble_link_preview_title_text_color = R.color.consumer_bubble_link_preview_title_text_color;
    public static final int consumer_bubble_message_link_text_color = R.color.consumer_bubble_message_link_text_color;
    public static final int consumer_bubble_message_text_color = R.color.consumer_bubble_message_text_color;
    /**
     * Delivery state text under a consumer message.
     */
    public static final int consumer_bubble_state_text_color = R.color.consumer_bubble_state_text_color;
    public static final int consumer_bubble_stroke_color = R.color.consumer_bubble_stroke_color;
    public static final int consumer_bubble_timestamp_text_color = R.color.consumer_bubble_timestamp_text_color;
    /**
     * Markdown link colour in controller messages; like the agent one, it must be resolved before
     * use as linkColor.
     */
    public static final int controller_message_markdown_hyperlink_text_color = R.color.controller_message_markdown_hyperlink_text_color;
    public static final int conversation_controller_message_text_color = R.color.conversation_controller_message_text_color;
    /**
     * Text of the separator shown between conversations.
     */
    public static final int conversation_separator_text_color = R.color.conversation_separator_text_color;
    /**
     * Voice and video invitation: backgrounds and tints of the accept and decline buttons, the
     * bubble, the invite icon and the text.
     */
    public static final int lp_voice_video_accept_button_background_color = R.color.lp_voice_video_accept_button_background_color;
    public static final int lp_voice_video_accept_button_tint = R.color.lp_voice_video_accept_button_tint;
    public static final int lp_voice_video_decline_button_background_color = R.color.lp_voice_video_decline_button_background_color;
    public static final int lp_voice_video_decline_button_tint = R.color.lp_voice_video_decline_button_tint;
    public static final int lp_voice_video_invitation_bubble_background_color = R.color.lp_voice_video_invitation_bubble_background_color;
    public static final int lp_voice_video_invite_icon_tint = R.color.lp_voice_video_invite_icon_tint;
    public static final int lp_voice_video_text_color = R.color.lp_voice_video_text_color;
    /**
     * Text colour of system messages.
     */
    public static final int system_bubble_text_color = R.color.system_bubble_text_color;
    /**
     * Unread-messages indicator: bubble fill and its text.
     */
    public static final int unread_indicator_bubble_background_color = R.color.unread_indicator_bubble_background_color;
    public static final int unread_indicator_bubble_text_color = R.color.unread_indicator_bubble_text_color;
}

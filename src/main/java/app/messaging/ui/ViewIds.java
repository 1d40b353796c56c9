/*
 * Mirrors nine generated R.id values as fields of this package: the message form's button, icon,
 * image, progress bar and wrapper, the title text, the structured-content container and frame, and
 * the agent-typing indicator. Each field holds the same id as the R.id entry of the same name.
 */
package app.messaging.ui;

import com.dalribex.R;

/** View ids the form, structured-content and typing views look up. */
public final class ViewIds {
    public static final int lpui_agent_is_typing_animated_indicator = R.id.lpui_agent_is_typing_animated_indicator;
    public static final int lpui_agent_structured_content_container = R.id.lpui_agent_structured_content_container;
    public static final int lpui_message_form_btn = R.id.lpui_message_form_btn;
    public static final int lpui_message_form_icon = R.id.lpui_message_form_icon;
    public static final int lpui_message_form_image = R.id.lpui_message_form_image;
    public static final int lpui_message_form_progressbar = R.id.lpui_message_form_progressbar;
    public static final int lpui_message_form_wrapper = R.id.lpui_message_form_wrapper;
    public static final int lpui_message_text_title = R.id.lpui_message_text_title;
    public static final int lpui_structure_content_frame = R.id.lpui_structure_content_frame;
}

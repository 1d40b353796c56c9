/*
 * Gathers the layout resource ids of the conversation views, each equal to the R.layout field of
 * the same name, for LayoutInflater.inflate or setContentView.
 */
package app.messaging.ui;

import com.dalribex.R;

/** Layouts of the conversation views. */
public final class LayoutIds {
    public static final int lpmessaging_ui_activity_cobrowse = R.layout.lpmessaging_ui_activity_cobrowse;
    public static final int lpmessaging_ui_chat_bubble_agent_is_typing = R.layout.lpmessaging_ui_chat_bubble_agent_is_typing;
    public static final int lpmessaging_ui_chat_bubble_sc_element_text_view = R.layout.lpmessaging_ui_chat_bubble_sc_element_text_view;
}

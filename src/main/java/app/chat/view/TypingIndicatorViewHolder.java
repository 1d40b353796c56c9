/*
 * Shows the agent-is-typing animation in an agent bubble; showTypingIndicator starts it, while
 * binding a real message or recycling hides and stops it. The indicator's drawable must be an
 * AnimationDrawable, since every path casts it.
 */
package app.chat.view;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import app.messaging.ui.ViewIds;

public class TypingIndicatorViewHolder extends AgentBubbleViewHolder {

    protected ImageView typingIndicator;

    /**
     * Starts with indicator, message text and timestamp hidden, so nothing shows until a message
     * is bound or typing is shown.
     */
    public TypingIndicatorViewHolder(View rootView) {
        super(rootView);
        typingIndicator = rootView.findViewById(ViewIds.lpui_agent_is_typing_animated_indicator);
        typingIndicator.setVisibility(View.GONE);
        messageText.setVisibility(View.GONE);
        timestampView.setVisibility(View.GONE);

    }

    @Override
    public void bindMessage(String text, boolean hasLinks) {
        super.bindMessage(text, hasLinks);
        typingIndicator.setVisibility(View.GONE);
        ((AnimationDrawable) typingIndicator.getDrawable()).stop();
    }

    public void showTypingIndicator() {
        timestampView.setVisibility(View.GONE);
        typingIndicator.setVisibility(View.VISIBLE);
        ((AnimationDrawable) typingIndicator.getDrawable()).start();
    }

    @Override
    public void recycle() {
        super.recycle();
        typingIndicator.setVisibility(View.GONE);
        ((AnimationDrawable) typingIndicator.getDrawable()).stop();
    }
}

package app.messaging.ui;

import com.dalribex.R;

/** Animations of the conversation views. */
public final class AnimRes {
    public static final int lpmessaging_ui__voice_right_left_bounce = R.anim.lpmessaging_ui__voice_right_left_bounce;
}

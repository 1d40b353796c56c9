package audio;

import com.dalribex.R;

/** Spoken labels of the voice message play button. */
public final class AudioAccessibilityStrings {
    public static final int lp_accessibility_audio_pause_button = R.string.lp_accessibility_audio_pause_button;
    public static final int lp_accessibility_audio_play_button = R.string.lp_accessibility_audio_play_button;
}

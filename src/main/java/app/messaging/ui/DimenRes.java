/*
 * Gathers the dimension resource ids of the conversation views, each equal to the R.dimen field of
 * the same name; Resources.getDimension or getDimensionPixelSize turns one into a size for the
 * current screen density.
 */
package app.messaging.ui;

import com.dalribex.R;

/** Dimensions of the conversation views. */
public final class DimenRes {
    public static final int agent_bubble_link_preview_background_stroke_width = R.dimen.agent_bubble_link_preview_background_stroke_width;
    public static final int agent_bubble_stroke_width = R.dimen.agent_bubble_stroke_width;
    public static final int brand_bubble_stroke_width = R.dimen.brand_bubble_stroke_width;
    public static final int consumer_bubble_link_preview_background_stroke_width = R.dimen.consumer_bubble_link_preview_background_stroke_width;
    public static final int consumer_bubble_stroke_width = R.dimen.consumer_bubble_stroke_width;
    /**
     * Ids of three text sizes, from regular up to the largest.
     */
    public static final int regular_text_size = R.dimen.regular_text_size;
    public static final int xxxlarge_text_size = R.dimen.xxxlarge_text_size;
    public static final int xxxxlarge_text_size = R.dimen.xxxxlarge_text_size;
}

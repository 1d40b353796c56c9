package app.views;

import android.widget.ImageView;

/** What the row showing structured content does for the renderer. */
public interface ContentCallback {
    void loadImage(ImageView imageView, String imageUrl);

    void hideContent();

    void onPause();

    void onPageScrolled(int firstVisibleItem, float offset, int lastVisibleItem);

    /** Called once the content is added to its container. */
    default void onLoaded() {
    }
}

/*
 * Picasso callback that shows the holder's link preview image on success and removes it from
 * layout on error, so a failed image leaves no empty box.
 */
package app.chat.view;

import android.view.View;

import com.squareup.picasso.Callback;

class ImagePreviewCallback implements Callback {
    final UrlMessageViewHolder holder;

    ImagePreviewCallback(UrlMessageViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onError(Exception e) {
        holder.previewImage.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess() {
        holder.previewImage.setVisibility(View.VISIBLE);
    }
}

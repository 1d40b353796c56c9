package app.chat.view;

import android.view.View;

import qe.b_2;

/**
 * Toggles holder.previewImage: a hides it, onSuccess shows it.
 */
class ImagePreviewCallback implements b_2 {
    final UrlMessageViewHolder holder;

    ImagePreviewCallback(UrlMessageViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void a(Exception e) {
        holder.previewImage.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess() {
        holder.previewImage.setVisibility(View.VISIBLE);
    }
}

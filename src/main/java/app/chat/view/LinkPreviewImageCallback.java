/*
 * Picasso callback for a link preview holder: it shows the holder's image view when the image
 * loads and hides it when loading fails.
 */
package app.chat.view;

import android.view.View;

import com.squareup.picasso.Callback;

class LinkPreviewImageCallback implements Callback {
    final AgentLinkPreviewViewHolder viewHolder;

    LinkPreviewImageCallback(AgentLinkPreviewViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public void onSuccess() {
        viewHolder.image.setVisibility(View.VISIBLE);
    }

    @Override
    public void onError(Exception e) {
        viewHolder.image.setVisibility(View.GONE);
    }
}

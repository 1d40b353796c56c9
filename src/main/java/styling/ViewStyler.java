/*
 * Resolves colour and dimension resources against each view's context and applies them to the
 * view. They become text colours, a background tint, or the colour and stroke of a per-view
 * GradientDrawable background. Every method ignores a null view.
 */
package styling;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

/** Applies the bubble colours and strokes of the resources to the views of a message row. */
public final class ViewStyler {

    private ViewStyler() {
    }

    /** A shape background of its own, so styling one row leaves the shared drawable as it is. */
    private static GradientDrawable shapeOf(View view) {
        Drawable background = view.getBackground();
        if (background instanceof GradientDrawable) {
            // mutate gives this view its own drawable state, so the colour does not leak to other
            // views that share the resource. Later calls get back the same shape, so a stroke and
            // a colour set in turn both stay.
            GradientDrawable shape = (GradientDrawable) background.mutate();
            view.setBackground(shape);
            return shape;
        }
        // Any other background, such as an image, is replaced by a blank shape and lost.
        GradientDrawable shape = new GradientDrawable();
        view.setBackground(shape);
        return shape;
    }

    public static void applyStroke(View view, int colorRes, int widthRes) {
        if (view == null) return;
        int width = view.getResources().getDimensionPixelSize(widthRes);
        shapeOf(view).setStroke(width, ContextCompat.getColor(view.getContext(), colorRes));
    }

    public static void applyBackgroundColor(View view, int colorRes) {
        if (view == null) return;
        shapeOf(view).setColor(ContextCompat.getColor(view.getContext(), colorRes));
    }

    public static void applyBackgroundTint(View view, int colorRes) {
        if (view == null) return;
        // A tint list colours the existing background without replacing it, unlike
        // applyBackgroundColor.
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(ContextCompat.getColor(view.getContext(), colorRes)));
    }

    public static void applyTextColor(TextView view, int colorRes) {
        if (view == null) return;
        view.setTextColor(ContextCompat.getColor(view.getContext(), colorRes));
    }

    public static void applyLinkTextColor(TextView view, int colorRes) {
        if (view == null) return;
        view.setLinkTextColor(ContextCompat.getColor(view.getContext(), colorRes));
    }
}

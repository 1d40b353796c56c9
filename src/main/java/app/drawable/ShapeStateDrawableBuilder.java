/*
 * Builds shape drawables from parsed JSON settings and layers them into a checked/unchecked state
 * list. `fromJson` reads one shape's type, aspect ratio, scale, border and fill color into a
 * builder. `createDrawable` turns those settings into a `GradientDrawable` wrapped in `r_2`.
 * `createStateListDrawable` stacks several builders' drawables, plus an optional icon on top, into
 * one layer per state.
 */
package app.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import androidx.annotation.NonNull;

import com.urbanairship.android.layout.widget.r_2;
import com.urbanairship.json.JsonException;

import json.JsonDictionary;

import model.Border;
import model.ColorSpec;
import model.Image;

import util.ResourceUtils;

import java.util.List;

public class ShapeStateDrawableBuilder {

    private static final int[] CHECKED_STATE = { android.R.attr.state_checked };
    /**
     * `StateSet.NOTHING` matches any state set, so it acts as the fallback entry.
     */
    private static final int[] EMPTY_STATE = StateSet.NOTHING;

    private final ShapeType shape;
    private final float aspectRatio;
    private final float scale;
    private final Border border;
    private final ColorSpec fillColor;

    /**
     * Creates a new ShapeStateDrawableBuilder.
     */
    public ShapeStateDrawableBuilder(@NonNull ShapeType shape, float aspectRatio, float scale, Border border, ColorSpec fillColor) {
        this.shape = shape;
        this.aspectRatio = aspectRatio;
        this.scale = scale;
        this.border = border;
        this.fillColor = fillColor;
    }

    @NonNull
    public static StateListDrawable createStateListDrawable(@NonNull Context context, @NonNull List<ShapeStateDrawableBuilder> checkedBuilders, @NonNull List<ShapeStateDrawableBuilder> emptyBuilders, Image.Icon checkedDrawable, Image.Icon emptyDrawable) {
        // Adds one slot for the icon when present. For example, two builders plus an icon give
        // size 3: the shapes fill indexes 0 and 1, and the icon takes index 2, the top layer.
        int stateCheckedDrawableSize = checkedBuilders.size() + (checkedDrawable != null ? 1 : 0);
        Drawable[] stateCheckedArray = new Drawable[stateCheckedDrawableSize];
        for (int i = 0; i < checkedBuilders.size(); i++) {
            stateCheckedArray[i] = checkedBuilders.get(i).createDrawable(context);
        }
        if (checkedDrawable != null) {
            stateCheckedArray[stateCheckedDrawableSize - 1] = checkedDrawable.getDrawable(context);
        }
        LayerDrawable stateCheckedLayerDrawable = new LayerDrawable(stateCheckedArray);

        // Built the same way as the checked layers, but from the unchecked builders and icon. With
        // no builders and no icon this array is empty.
        int stateEmptyDrawableSize = emptyBuilders.size() + (emptyDrawable != null ? 1 : 0);
        Drawable[] stateEmptyArray = new Drawable[stateEmptyDrawableSize];
        for (int i = 0; i < emptyBuilders.size(); i++) {
            stateEmptyArray[i] = emptyBuilders.get(i).createDrawable(context);
        }
        if (emptyDrawable != null) {
            stateEmptyArray[stateEmptyDrawableSize - 1] = emptyDrawable.getDrawable(context);
        }
        LayerDrawable stateEmptyLayerDrawable = new LayerDrawable(stateEmptyArray);

        StateListDrawable stateListDrawable = new StateListDrawable();
        // Order matters because a `StateListDrawable` uses the first entry whose state matches.
        // The catch-all empty state must come after the checked entry, or checked views would show
        // the unchecked layers.
        stateListDrawable.addState(CHECKED_STATE, stateCheckedLayerDrawable);
        stateListDrawable.addState(EMPTY_STATE, stateEmptyLayerDrawable);
        return stateListDrawable;
    }

    @NonNull
    public static ShapeStateDrawableBuilder fromJson(@NonNull JsonDictionary json) throws JsonException {
        ShapeType shapeType = ShapeType.from(json.get("type").optString());
        // Both aspect ratio and scale default to 1 when the key is absent.
        float aspectRatio = json.get("aspect_ratio").getFloat(1f);
        float scale = json.get("scale").getFloat(1f);
        Border border = Border.fromJson(json.get("border").optMap());
        ColorSpec fillColor = ColorSpec.fromJson(json, "color");

        return new ShapeStateDrawableBuilder(shapeType, aspectRatio, scale, border, fillColor);
    }

    @NonNull
    public Drawable createDrawable(@NonNull Context context) {
        // Border width, color and radius stay 0 unless the border and its matching value are
        // present. Width and radius are converted from dp to pixels.
        int borderWidth = 0;
        if (border != null && border.getStrokeWidth() != null) {
            borderWidth = (int) ResourceUtils.dpToPixels(context, border.getStrokeWidth());
        }

        int borderColor = 0;
        if (border != null && border.getStrokeColor() != null) {
            borderColor = border.getStrokeColor().resolve(context);
        }

        float borderRadius = 0f;
        if (border != null && border.getRadius() != null) {
            borderRadius = ResourceUtils.dpToPixels(context, border.getRadius());
        }

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape.getDrawableShape());
        // A missing fill color gives 0, which is fully transparent.
        drawable.setColor(fillColor != null ? fillColor.resolve(context) : 0);
        drawable.setStroke(borderWidth, borderColor);
        drawable.setCornerRadius(borderRadius);

        // The plain shape is wrapped in `r_2` together with this builder's aspect ratio and scale.
        return new r_2(drawable, aspectRatio, scale);
    }
}

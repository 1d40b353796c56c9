package util2;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.ImageView;

/** Small helpers of the message rows: emoji count, links, loading drawables. */
public final class MessageUtils {

    private MessageUtils() {
    }

    /** The number of emoji in the text; 0 when it holds anything else but spaces. */
    public static int countEmojis(String text) {
        if (TextUtils.isEmpty(text)) return 0;
        int count = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            int type = Character.getType(cp);
            if (Character.isWhitespace(cp) || cp == 0x200D || cp == 0xFE0F || (cp >= 0x1F3FB && cp <= 0x1F3FF)) {
                continue;
            }
            if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {
                count++;
            } else {
                return 0;
            }
        }
        return count;
    }

    public static boolean containsUrl(String text) {
        return text != null && Patterns.WEB_URL.matcher(text).find();
    }

    /** Shows an animated drawable in the view and starts it. */
    public static void setLoadingDrawable(ImageView view, int drawableRes) {
        view.setImageResource(drawableRes);
        if (view.getDrawable() instanceof Animatable) {
            ((Animatable) view.getDrawable()).start();
        }
    }

    /** An image address of a page made absolute against the page's address. */
    public static String resolveImageUrl(String pageUrl, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl) || TextUtils.isEmpty(pageUrl) || Uri.parse(imageUrl).isAbsolute()) {
            return imageUrl == null ? "" : imageUrl;
        }
        try {
            return new java.net.URL(new java.net.URL(pageUrl), imageUrl).toString();
        } catch (java.net.MalformedURLException e) {
            return imageUrl;
        }
    }
}

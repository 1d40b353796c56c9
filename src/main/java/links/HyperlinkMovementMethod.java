/*
 * Intercepts the finger-up of a touch on a message's text, finds the link under the touch point
 * and opens it itself, instead of letting the base class dispatch the span's click. Any other
 * touch, or a finger-up outside every link, goes to LinkMovementMethod unchanged. With a handler,
 * the URL goes to the handler's link opener. Without one, a view intent is started in a new task,
 * and if no activity can handle it the touch is reported as unhandled.
 */
package links;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import actions.MessageActionHandler;

/**
 * Opens a tapped link of a message through the action handler's link opener, or with a view
 * intent when there is no handler.
 */
public class HyperlinkMovementMethod extends LinkMovementMethod {

    private final MessageActionHandler handler;

    public HyperlinkMovementMethod(MessageActionHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event);
        }
        // Turns view coordinates into text-layout coordinates. For example, a touch at x=50 with
        // 16 padding and no scroll lands at layout x=34.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        if (layout == null) {
            return super.onTouchEvent(widget, buffer, event);
        }
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
        if (links.length == 0) {
            return super.onTouchEvent(widget, buffer, event);
        }
        String url = links[0].getURL();
        if (handler != null) {
            handler.getLinkOpener().openUrl(url, false, null);
        } else {
            try {
                widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }
        return true;
    }
}

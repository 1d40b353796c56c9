/*
 * Wraps an AppCompat AlertDialog that is built from a fluent Builder. The Builder gathers a title,
 * a message, cancelability, an optional inflated layout and up to three buttons, each with its own
 * callback, plus one callback for any press. createDialog() copies these settings into an
 * AlertDialog.Builder, inflates the layout if one was set, and attaches a click listener only to
 * the buttons whose text was set. The listeners reach the finished Dialog2 through a one-slot
 * array that is filled after the AlertDialog is created, so callbacks receive the wrapper instead
 * of the raw dialog.
 */
package dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

/** An alert dialog with a title, a text or a custom view, and up to three buttons. */
public class Dialog2 {

    /** Told which button of which dialog was pressed. */
    public interface ActionCallback {
        void onClick(Dialog2 dialog, JsResultCallback action);
    }

    private final AlertDialog dialog;
    /**
     * Holds the inflated layout, not the ScrollView that may wrap it, so callers can find their
     * own views in it; null when no layout was set.
     */
    private final View customView;

    Dialog2(AlertDialog dialog, View customView) {
        this.dialog = dialog;
        this.customView = customView;
    }

    public View getCustomView() {
        return customView;
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private boolean cancelable = true;
        private CharSequence positiveText, negativeText, neutralText;
        private ActionCallback onPositive, onNegative, onNeutral, onAny;
        /**
         * Zero means no custom view; createDialog() checks for zero before inflating.
         */
        private int layoutRes;
        private boolean wrapInScrollView;

        public Builder(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        public Builder title(int resId) {
            title = context.getText(resId);
            return this;
        }

        public Builder setTitle(int resId) {
            return title(resId);
        }

        public Builder content(CharSequence text) {
            content = text;
            return this;
        }

        public Builder content(int resId) {
            return content(context.getText(resId));
        }

        /**
         * Unlike content(int), formats the string with args before using it as the message.
         */
        public Builder setMessage(int resId, Object... args) {
            return content(context.getString(resId, args));
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            return cancelable(cancelable);
        }

        public Builder positiveText(int resId) {
            positiveText = context.getText(resId);
            return this;
        }

        public Builder setPositiveButton(int resId) {
            return positiveText(resId);
        }

        public Builder negativeText(int resId) {
            negativeText = context.getText(resId);
            return this;
        }

        public Builder neutralText(int resId) {
            neutralText = context.getText(resId);
            return this;
        }

        public Builder onPositive(ActionCallback callback) {
            onPositive = callback;
            return this;
        }

        public Builder onNegative(ActionCallback callback) {
            onNegative = callback;
            return this;
        }

        public Builder onNeutral(ActionCallback callback) {
            onNeutral = callback;
            return this;
        }

        /** Told of every button press. */
        public Builder setOnActionListener(ActionCallback callback) {
            onAny = callback;
            return this;
        }

        public Builder setLayout(int layoutRes, boolean wrapInScrollView) {
            this.layoutRes = layoutRes;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        /**
         * build() and createDialog() do the same thing, and each call makes a new AlertDialog.
         */
        public Dialog2 build() {
            return createDialog();
        }

        public Dialog2 show() {
            Dialog2 dialog = build();
            dialog.show();
            return dialog;
        }

        public Dialog2 createDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title).setMessage(content).setCancelable(cancelable);
            View view = null;
            if (layoutRes != 0) {
                // With a null parent, the layout_ attributes of the layout's root are dropped,
                // since there is no container to build layout parameters from.
                view = LayoutInflater.from(context).inflate(layoutRes, null);
                if (wrapInScrollView) {
                    ScrollView scroll = new ScrollView(context);
                    scroll.addView(view);
                    builder.setView(scroll);
                } else {
                    builder.setView(view);
                }
            }
            // The listeners are made before the Dialog2 exists, so they read it from this array
            // when clicked. A click can only come after the dialog is shown, and by then slot 0 is
            // filled.
            final Dialog2[] result = new Dialog2[1];
            // A button appears only when its text was set; a callback set without text is never
            // called.
            if (positiveText != null) builder.setPositiveButton(positiveText, listener(result, onPositive, JsResultCallback.POSITIVE));
            if (negativeText != null) builder.setNegativeButton(negativeText, listener(result, onNegative, JsResultCallback.NEGATIVE));
            if (neutralText != null) builder.setNeutralButton(neutralText, listener(result, onNeutral, JsResultCallback.NEUTRAL));
            result[0] = new Dialog2(builder.create(), view);
            return result[0];
        }

        /**
         * The button's own callback runs before onAny; either may be null and is then skipped.
         */
        private DialogInterface.OnClickListener listener(Dialog2[] dialog, ActionCallback callback, JsResultCallback action) {
            return (d, which) -> {
                if (callback != null) callback.onClick(dialog[0], action);
                if (onAny != null) onAny.onClick(dialog[0], action);
            };
        }
    }
}

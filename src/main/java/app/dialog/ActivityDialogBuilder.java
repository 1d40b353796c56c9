package app.dialog;

import android.app.Activity;

import dialogs.Dialog2;

public final class ActivityDialogBuilder extends Dialog2.Builder {
    private final Activity activity;

    public ActivityDialogBuilder(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * @return this builder
     */
    public ActivityDialogBuilder configure() {
        return this;
    }

    /**
     * Builds the current builder into a dialog; uses the fallback dialog while the activity is
     * missing or finishing.
     * @return new dialog
     */
    @Override
    public Dialog2 build() {
        // Only a live, non-finishing activity gets the normal build; otherwise the builder's
        // createDialog result is returned.
        if (activity != null && !activity.isFinishing()) {
            return super.build();
        } else {
            return createDialog();
        }
    }
}

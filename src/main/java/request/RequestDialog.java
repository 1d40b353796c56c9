/*
 * Chooses and opens the fingerprint login UI for the API level it is given. show takes the handler
 * path when sdkInt is 28 or higher and the dialog-fragment path otherwise. Both paths receive the
 * same argument bundle.
 */
package request;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import app.session.AppPreferences;
import app.session.AuthFacade;
import com.dalribex.login.PinLoginPresenter;
import com.dalribex.login.fingerprintlogin.FingerprintLoginHandler;
import com.dalribex.login.fingerprintlogin.FingerprintReprintLoginDialogFragment;

/**
 * Opens touch (fingerprint) login: the system biometric prompt from API 28 on, the older sensor's
 * dialog before it. The arguments carry KEY_REQUEST_CODE, KEY_INITIAL_LAYOUT_STATE and
 * KEY_CURRENT_WEBVIEW_URL.
 */
public final class RequestDialog {
    private static final String TAG = "TAG_LOGIN_DIALOG_FRAGMENT";

    /**
     * Taken from the caller rather than read from Build, so the branch in show follows the value
     * passed in.
     */
    private final int sdkInt;
    private final Bundle args;
    private final FragmentManager fragmentManager;
    private final Context context;
    private final AppPreferences preferences;
    public PinLoginPresenter presenter;

    public RequestDialog(int sdkInt, Bundle args, FragmentManager fragmentManager, Context context, AppPreferences preferences) {
        this.sdkInt = sdkInt;
        this.args = args;
        this.fragmentManager = fragmentManager;
        this.context = context;
        this.preferences = preferences;
    }

    public void show(AuthFacade analytics) {
        // For example, sdkInt 28 starts FingerprintLoginHandler.authenticate with args, while 27
        // shows FingerprintReprintLoginDialogFragment under TAG.
        if (sdkInt >= Build.VERSION_CODES.P) {
            new FingerprintLoginHandler(context, preferences, fragmentManager, analytics).authenticate(args);
        } else {
            FingerprintReprintLoginDialogFragment.newInstance(args).show(fragmentManager, TAG);
        }
    }
}

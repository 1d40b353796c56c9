/*
 * Drives MainActivity's PIN and fingerprint login dialogs under Robolectric, with the site API's
 * base URL pointed at PinServer so the login calls reach it. Before each test, startMain gives the
 * active network internet capability and stores the jurisdiction and update-config URLs. It then
 * runs StartupActivity, builds MainActivity from the intent that activity starts, and records the
 * WebView's first loaded URL as page. Tests start a login, feed input through type() or the
 * biometric shadow, and poll results with waitFor, which idles the main looper between reads.
 * After each test both servers close and AppState's user data is emptied, so the next test starts
 * from none.
 */
package com.dalribex.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dalribex.R;
import com.dalribex.refactor.update.UpdateChecker;
import com.dalribex.ui.MainActivity;
import com.dalribex.ui.StartupActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.session.AppPreferences;
import push.LoginManager;
import state.AppState;
import stubs.PinServer;
import stubs.SiteStandIn;

/**
 * The login dialogs as MainActivity opens them, against the PIN server stand-in: PIN setup and
 * login, fingerprint setup and login through the system prompt, and routing by login type.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Both servers start when the instance is built, and JUnit builds one instance per test
     * method, so each test gets its own pair; stop() closes them.
     */
    private final SiteStandIn site = new SiteStandIn().start();
    private final PinServer pinServer = new PinServer().start();
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * URL the wrapper's WebView loaded first; it is the login target passed to the dialogs and the
     * key for cookie lookups.
     */
    private String page;

    @Before
    public void startMain() {
        // Gives the active network NET_CAPABILITY_INTERNET before StartupActivity runs.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Writes the default preferences file (package name plus "_preferences"); commit() is
        // synchronous, so the URLs are stored before startup reads them.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString(LoginManager.PREF_JURISDICTION_URL, site.url("/jurisdiction"))
                .putString(UpdateChecker.PREF_UPDATE_CONFIG_URL, site.url("/update/config.json"))
                .commit();
        // Places the loopback caller in IT before startup runs.
        site.locate("127.0.0.1", "IT");
        Robolectric.buildActivity(StartupActivity.class).setup();
        // StartupActivity hands off asynchronously, so its started intent is polled for and reused
        // to build MainActivity with the same extras.
        Intent started = waitFor(() -> shadowOf(app).getNextStartedActivity());
        main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // Waiting for the first loaded URL fixes page before the API base is repointed below.
        page = waitFor(() -> shadowOf(main.wrapperFragment.getWebView()).getLastLoadedUrl());
        // The site's API (the PIN login) is the stand-in PIN server.
        main.webHelper.setBaseUrl(Uri.parse(pinServer.url()), null);
        // Each test begins with a logged-in user; the login halves switch to user(false) first.
        user(true);
    }

    @After
    public void stop() {
        site.close();
        pinServer.shutdown();
        // Empties the user data AppState holds, so flags from this test do not reach the next.
        AppState.applyUserData(new HashMap<>());
    }

    @Test
    public void pinSetupThenLoginWithRightAndWrongPin() {
        main.startPinLogin(3, 10, null);
        // Setup takes the PIN twice; a different second entry shows the mismatch details, and the
        // flow then needs both entries again, hence the two 2580 entries that follow.
        type("2580");
        type("1111");
        assertEquals(main.getString(R.string.login_pin_input_code_mismatch_details), text(R.id.text_pin_login_error_details));
        type("2580");
        type("2580");
        // Activation goes through PinServer, so the title is polled; the ternary turns false into
        // null so waitFor keeps trying.
        waitFor(() -> main.getString(R.string.login_pin_activated_title).equals(text(R.id.text_dialog_title)) ? true : null);
        assertEquals("pin", prefs().getActiveLoginType());
        dialog().dismiss();

        user(false);
        main.startPinLogin(1, 20, page);
        type("1111");
        // A wrong PIN shows the incorrect-PIN details and must set no cookie for page.
        waitFor(() -> main.getString(R.string.login_pin_incorrect_error).equals(text(R.id.text_pin_login_error_details)) ? true : null);
        assertNull(CookieManager.getInstance().getCookie(page));

        type("2580");
        // dialog() returns null once the fragment is gone or being removed, so this waits for the
        // dismissal after the right PIN.
        waitFor(() -> dialog() == null ? true : null);
        // Success leaves an ssoid cookie on page and reloads page, the third argument given to
        // startPinLogin.
        assertTrue(CookieManager.getInstance().getCookie(page).startsWith("ssoid="));
        assertEquals(page, shadowOf(main.wrapperFragment.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void fingerprintSetupThenLoginWithTheStoredPin() {
        // The pin is made of ASCII digits whatever the default locale's digits (here Arabic-Indic).
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG-u-nu-arab"));
        // The finally block restores the default locale even if the wait times out, so other tests
        // keep theirs.
        try {
            main.startTouchLogin(3, 30, null);
            waitFor(() -> "fingerprint".equals(prefs().getActiveLoginType()) ? true : null);
        } finally {
            Locale.setDefault(locale);
        }
        String pin = prefs().getPin();
        // The PIN made during fingerprint setup must be six ASCII digits; passing it as the
        // message shows the value on failure.
        assertTrue(pin, pin.matches("[0-9]{6}"));
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TAG_FINGERPRINT_LOGIN_DIALOG_FRAGMENT")).dismiss();

        user(false);
        main.startTouchLogin(1, 40, page);
        idle();
        // A cancelled prompt must close the fingerprint dialog without logging in.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("TAG_FINGERPRINT_LOGIN_DIALOG_FRAGMENT"));

        main.startTouchLogin(1, 40, page);
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // waitFor returns once a cookie exists for page.
        waitFor(() -> CookieManager.getInstance().getCookie(page));
        assertTrue(CookieManager.getInstance().getCookie(page).startsWith("ssoid="));
        assertEquals(page, shadowOf(main.wrapperFragment.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void routesByTheActiveLoginType() {
        prefs().setActiveLoginType("pin");
        ((WrapperActivity) main).appNavigator.startLogin(page);
        idle();
        // A PIN user gets the login dialog opened with initial layout state 20.
        assertEquals(20, dialog().getArguments().getInt("KEY_INITIAL_LAYOUT_STATE"));
        dialog().dismiss();

        prefs().setActiveLoginType("ssoPage");
        ((WrapperActivity) main).appNavigator.startLogin(page);
        idle();
        // An ssoPage user gets no login dialog.
        assertNull(dialog());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        prefs().setActiveLoginType("fingerprint");
        ((WrapperActivity) main).appNavigator.startLogin(page);
        idle();
        // With a fingerprint sensor, the system biometric prompt is shown.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());

        // Without the sensor, a fingerprint user's PIN is checked silently and the login page returns.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, false);
        ((WrapperActivity) main).appNavigator.startLogin(page);
        waitFor(() -> "ssoPage".equals(prefs().getActiveLoginType()) ? true : null);
    }

    private void user(boolean loggedIn) {
        // Replaces AppState's user data as a whole: a fixed device id plus the logged-in flag.
        Map<String, Object> data = new HashMap<>();
        data.put("deviceId", "device-1");
        data.put("isLoggedIn", loggedIn);
        AppState.applyUserData(data);
    }

    private AppPreferences prefs() {
        return main.getSettingsStore();
    }

    private DialogFragment dialog() {
        idle();
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("TAG_LOGIN_DIALOG_FRAGMENT");
        // isRemoving is checked because a dismissed fragment can still be found by its tag.
        return dialog != null && !dialog.isRemoving() ? (DialogFragment) dialog : null;
    }

    private String text(int id) {
        // Reads from the dialog's window; if no login dialog is shown, dialog() is null and this
        // throws.
        return String.valueOf(((TextView) dialog().requireDialog().findViewById(id)).getText());
    }

    /** Types the PIN and waits out the dialog's short pause before it acts on it. */
    private void type(String pin) {
        idle();
        ((TextView) dialog().requireDialog().findViewById(R.id.edit_text_pin_login)).setText(pin);
        // Advances the paused looper's clock by 200 ms, so the dialog's delayed handling of the
        // text runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T> T waitFor(Supplier<T> read) {
        // Real-time deadline of 15 s, polling every 20 ms, so work done off the main thread can
        // post back between idles.
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            T value = read.get();
            if (value != null) return value;
            // An interrupt becomes an AssertionError, so the test fails instead of going on.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("timed out");
    }
}

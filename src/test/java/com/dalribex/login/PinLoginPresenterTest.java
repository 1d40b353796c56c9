/*
 * Runs PinLoginPresenter against a local PinServer with Retrofit configured as the app configures
 * it, and records each PinLoginView callback as a string on a queue. The test reads that queue in
 * order: PIN setup, then a login with the right PIN and one with a wrong PIN. After each test the
 * server shuts down and AppState's user data is emptied.
 */
package com.dalribex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Retrofit;
import state.AppState;
import retrofit2.converter.moshi.MoshiConverterFactory;
import stubs.PinServer;

/** PIN setup, then PIN login with the right and a wrong PIN, against the stand-in PIN server. */
@RunWith(RobolectricTestRunner.class)
public class PinLoginPresenterTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets its own started
     * PinServer.
     */
    private final PinServer server = new PinServer().start();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @After
    public void stop() throws Exception {
        server.shutdown();
        // Empties the user data so the deviceId set in the test does not carry over to other
        // tests.
        AppState.applyUserData(Collections.emptyMap());
    }

    @Test
    public void setupThenLoginWithRightAndWrongPin() throws Exception {
        // Built as the dependency graph builds it: a client that does not follow redirects.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(server.url())
                .client(new OkHttpClient.Builder().followRedirects(false).build())
                .addConverterFactory(MoshiConverterFactory.create(new Moshi.Builder().add(new KotlinJsonAdapterFactory()).build()))
                .build();
        // The generated factory and members injector build the presenter as injection would, with
        // user name user-1.
        PinLoginPresenter presenter = PinLoginPresenter_Factory.create(retrofit);
        PinLoginPresenter_MembersInjector.injectUserName(presenter, "user-1");
        presenter.attachView(new RecordingView());
        String page = server.url() + "account";
        AppState.applyUserData(Collections.singletonMap("deviceId", "device-1"));

        // Setting PIN 2580 must end in onLoginSuccess; its event has to be read before the next
        // call so the queue stays in step.
        presenter.authenticate("2580");
        assertEquals("success", next());

        presenter.loginWithPin("2580", page);
        // A correct PIN ends in onRedirect to the given page, recorded as "redirect <page>
        // ssoid=..." with the cookies comma-joined.
        String redirect = next();
        assertTrue(redirect, redirect.startsWith("redirect " + page + " ssoid="));

        presenter.loginWithPin("1111", page);
        // A wrong PIN reaches onLoginError with INCORRECT_PIN rather than a redirect.
        assertEquals("error INCORRECT_PIN", next());
    }

    private String next() throws InterruptedException {
        // Waits up to 10 seconds and returns null if nothing arrived, so a missing callback fails
        // the assertion instead of blocking.
        return events.poll(10, TimeUnit.SECONDS);
    }

    private class RecordingView implements PinLoginView {
        /**
         * Each callback adds one string tagged with its outcome, so assertions compare plain
         * strings.
         */
        @Override public void showError(String htmlMessage) { events.add("ok " + htmlMessage); }
        @Override public void onGenericError() { events.add("failed"); }
        @Override public void onRedirect(String url, List<String> cookieList) { events.add("redirect " + url + " " + String.join(",", cookieList)); }
        @Override public void onLoginSuccess() { events.add("success"); }
        @Override public void onFallback() { events.add("fallback"); }
        @Override public void onLoginError(String errorType) { events.add("error " + errorType); }
    }
}

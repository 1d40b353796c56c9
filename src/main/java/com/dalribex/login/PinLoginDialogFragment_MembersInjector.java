/*
 * Field-injection helpers that put an AuthFacade into the fragment's analytics field and
 * AppPreferences into its session field.
 */
package com.dalribex.login;

import app.session.AppPreferences;
import app.session.AuthFacade;

public final class PinLoginDialogFragment_MembersInjector {

    public static void injectListener(PinLoginDialogFragment instance, AuthFacade listener) {
        instance.analytics = listener;
    }

    public static void injectCallback(PinLoginDialogFragment instance, AppPreferences appPreferences) {
        instance.session = appPreferences;
    }
}

/*
 * Sets the presenter's session store and the user name it sends as the session token.
 */
package com.dalribex.login;

import app.web.SessionStore;

public final class PinLoginPresenter_MembersInjector {

    public static void injectSession(PinLoginPresenter instance, SessionStore session) {
        instance.session = session;
    }

    public static void injectUserName(PinLoginPresenter instance, String userName) {
        instance.userName = userName;
    }
}

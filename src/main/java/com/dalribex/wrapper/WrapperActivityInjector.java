/*
 * Static setters that assign each dependency field of WrapperActivity from outside the class. The
 * fields are package-private, which is why this class sits in the same package. Nothing here
 * checks for null or for order, so every setter must run before the activity's callbacks use the
 * field it assigns. The Lazy values are only resolved when the activity first calls get() on them.
 */
package com.dalribex.wrapper;

import push.LoginManager;
import push.PushIntentHandler;
import push.UpdateProvider;
import push.WebResourceLoader;
import app.session.AuthFacade;
import app.web.SessionStore;
import app.web.WebViewTracker;
import app.auth.EvdeDexSession;
import app.login.LoginFlowPresenter;
import dagger.Lazy;

public final class WrapperActivityInjector {

    /**
     * tracker is passed on to the wrapper fragment in attachWrapperFragment, so it must be set
     * before that call.
     */
    public static void setTracker(WrapperActivity injectedTarget, AuthFacade injectedValue) {
        injectedTarget.tracker = injectedValue;
    }

    public static void setWebViewProvider(WrapperActivity injectedTarget, Lazy<WebViewTracker> injectedValue) {
        injectedTarget.webViewProvider = injectedValue;
    }

    public static void setInterceptorProvider(WrapperActivity injectedTarget, Lazy<WebResourceLoader> injectedValue) {
        injectedTarget.interceptorProvider = injectedValue;
    }

    public static void setLoginProvider(WrapperActivity injectedTarget, Lazy<LoginManager> injectedValue) {
        injectedTarget.loginProvider = injectedValue;
    }

    public static void setWebHelper(WrapperActivity injectedTarget, SessionStore injectedValue) {
        injectedTarget.webHelper = injectedValue;
    }

    public static void setGeoComplyProvider(WrapperActivity injectedTarget, Lazy<EvdeDexSession> injectedValue) {
        injectedTarget.geoComplyProvider = injectedValue;
    }

    public static void setAppNavigator(WrapperActivity injectedTarget, LoginFlowPresenter injectedValue) {
        injectedTarget.appNavigator = injectedValue;
    }

    public static void setUpdateProvider(WrapperActivity injectedTarget, Lazy<UpdateProvider> injectedValue) {
        injectedTarget.updateProvider = injectedValue;
    }

    public static void setPushHelper(WrapperActivity injectedTarget, PushIntentHandler injectedValue) {
        injectedTarget.pushHelper = injectedValue;
    }
}

/*
 * Builds the application's dependency graph from memoizing providers and hands out injectors that
 * set those dependencies on screens. The constructor wires every app-wide provider once. Fragment
 * and activity injectors are inner classes that add their own providers on top and read the outer
 * ones, so each injector shares the component's single instances while keeping its own network
 * clients. Creation starts with the Builder, which needs an ApplicationModule. DoubleCheck
 * providers are lazy, so no object is built until a get() call reaches it.
 */
package di;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.auth.CccAuthClient;
import auth.CccAuthClientFactory;
import app.auth.EvdeDexSession;
import auth.EvdeDexSessionFactory;
import app.di.ActivityFactory;
import app.di.ActivityModule;
import app.di.ApiConfigFactory;
import app.di.ApiRetrofitFactory;
import app.di.ApplicationInstanceFactory;
import app.di.ApplicationModule;
import app.di.CacheFactory;
import app.di.CachedHttpClientFactory;
import app.di.ClientWithPinningFactory;
import app.di.ContextFactory;
import app.di.DefaultListFactory;
import app.di.FragmentModule;
import app.di.InstallationIdFactory;
import app.di.PinnedHttpClientFactory;
import app.di.SessionManagerFactory;
import app.di.SettingsFactory;
import app.di.SharedPreferencesFactory;
import app.di.WebClientFactory;
import app.di.WebRetrofitFactory;
import app.login.LoginFlowPresenter;
import app.login.LoginPresenterFactory;
import app.session.AppPreferences;
import app.session.AppPreferencesFactory;
import app.session.AuthFacade;
import app.session.AuthFacadeFactory;
import app.web.PushEventsWrapper;
import app.web.SessionStore;
import app.web.WebViewTracker;

import analytics.AppsFlyerTracker;
import analytics.AppsFlyerTrackerFactory;
import analytics.FacebookEventLogger;
import analytics.FacebookEventLoggerFactory;
import analytics.FirebaseEventLogger;
import analytics.FirebaseEventLoggerFactory;

import com.dalribex.login.PinLoginDialogFragment;
import com.dalribex.login.PinLoginDialogFragment_MembersInjector;
import com.dalribex.login.PinLoginPresenter;
import com.dalribex.login.PinLoginPresenter_Factory;
import com.dalribex.login.PinLoginPresenter_MembersInjector;
import com.dalribex.login.fingerprintlogin.FingerprintLoginHandler;
import com.dalribex.login.fingerprintlogin.FingerprintNativeImplLoginDialogFragment;
import com.dalribex.login.fingerprintlogin.FingerprintNativeImplLoginDialogFragmentInjector;
import com.dalribex.login.fingerprintlogin.FingerprintReprintLoginDialogFragment;
import com.dalribex.login.fingerprintlogin.FingerprintReprintLoginDialogFragmentInjector;
import com.dalribex.refactor.update.ForceUpdateFragment;
import com.dalribex.refactor.update.ForceUpdateFragmentInjector;
import com.dalribex.ui.MainActivity;
import com.dalribex.ui.base.BaseActivityInjector;
import com.dalribex.wrapper.WrapperActivityInjector;

import push.LoginManager;
import push.LoginManagerFactory;
import push.PushIntentHandler;
import push.PushIntentHandlerFactory;
import push.PushIntentHandlerInjector;
import push.UpdateProvider;
import push.UpdateProviderFactory;
import push.WebResourceLoader;
import push.WebResourceLoaderFactory;

import dialog.LoginDialogInjector;
import request.RequestDialog;

import java.util.List;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import retrofit2.Retrofit;

public final class AppComponentImpl implements AppComponent {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every provider below is wrapped by DoubleCheck.provider, which caches the first value it
     * creates. Two get() calls on any of them return one object for the life of this component.
     */
    private Provider<Context> contextProvider;
    private Provider<SharedPreferences> sharedPreferencesProvider;
    private Provider<AppPreferences> appPreferencesProvider;
    private Provider<AppsFlyerTracker> appsFlyerTrackerProvider;
    private Provider<FacebookEventLogger> facebookEventLoggerProvider;
    private Provider<FirebaseEventLogger> firebaseEventLoggerProvider;
    private Provider<AuthFacade> authFacadeProvider;
    private Provider<PushEventsWrapper> pushEventsWrapperProvider;
    private Provider<SessionStore> sessionStoreProvider;
    private Provider<WebViewTracker> webViewTrackerProvider;
    private Provider<Application> applicationProvider;
    private Provider<Cache> cacheProvider;
    private Provider<OkHttpClient> okHttpClientProvider;
    private Provider<List<String>> defaultListProvider;
    /**
     * Built from shared preferences by InstallationIdFactory and injected into each
     * PinLoginPresenter as its user name.
     */
    private Provider<String> provideUserNameProvider;

    /**
     * Order matters here because each factory receives the field values as they stand at that
     * call, so a provider must be assigned before any line that passes it on. For example,
     * appPreferencesProvider takes contextProvider and sharedPreferencesProvider, and both are set
     * just above it.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationModule applicationModule) {
        this.contextProvider = DoubleCheck.provider(ContextFactory.create(applicationModule));

        // Held in a local as well as in the field. Later lines here use the local, which is the
        // same wrapped provider.
        Provider<SharedPreferences> sharedPreferencesProvider =
                DoubleCheck.provider(SharedPreferencesFactory.create(contextProvider));
        this.sharedPreferencesProvider = sharedPreferencesProvider;

        this.appPreferencesProvider =
                DoubleCheck.provider(AppPreferencesFactory.create(contextProvider, sharedPreferencesProvider));

        this.appsFlyerTrackerProvider =
                DoubleCheck.provider(AppsFlyerTrackerFactory.create(contextProvider));
        this.facebookEventLoggerProvider =
                DoubleCheck.provider(FacebookEventLoggerFactory.create(contextProvider));
        Provider<FirebaseEventLogger> firebaseEventLoggerProvider =
                DoubleCheck.provider(FirebaseEventLoggerFactory.create(contextProvider, appPreferencesProvider));
        this.firebaseEventLoggerProvider = firebaseEventLoggerProvider;

        // AuthFacade depends on preferences and on the three event logger providers, so it is
        // wired after all of them.
        this.authFacadeProvider =
                DoubleCheck.provider(AuthFacadeFactory.create(appPreferencesProvider,
                        appsFlyerTrackerProvider,
                        facebookEventLoggerProvider,
                        firebaseEventLoggerProvider));

        // This line and the next two take no other provider, so their place in the order is free.
        this.pushEventsWrapperProvider = DoubleCheck.provider(SettingsFactory.getInstance());

        this.sessionStoreProvider = DoubleCheck.provider(ApiConfigFactory.getInstance());

        this.webViewTrackerProvider = DoubleCheck.provider(SessionManagerFactory.getInstance());

        // This is a second chain from the module: the application, then an HTTP cache built from
        // it, then the shared OkHttpClient that uses that cache. The fragment and activity clients
        // below are all derived from okHttpClientProvider.
        this.applicationProvider =
                DoubleCheck.provider(ApplicationInstanceFactory.create(applicationModule));

        this.cacheProvider =
                DoubleCheck.provider(CacheFactory.create(applicationProvider));

        this.okHttpClientProvider =
                DoubleCheck.provider(CachedHttpClientFactory.create(cacheProvider));

        this.defaultListProvider = DoubleCheck.provider(DefaultListFactory.getInstance());

        this.provideUserNameProvider =
                DoubleCheck.provider(InstallationIdFactory.create(sharedPreferencesProvider));
    }

    /**
     * Accessors like this one return the cached instance, so repeated calls and injected screens
     * see the same object.
     */
    @Override
    public AppPreferences getAppSession() {
        return appPreferencesProvider.get();
    }

    @Override
    public PushEventsWrapper getNavigation() {
        return pushEventsWrapperProvider.get();
    }

    @Override
    public FragmentInjector fragmentInjector(FragmentModule appFragmentModule) {
        // Throws NullPointerException on a null module before any injector is built.
        Preconditions.checkNotNull(appFragmentModule);
        // Each call creates a new FragmentInjectorImpl, so each caller gets its own web client and
        // Retrofit instances while sharing the component-wide ones.
        return new FragmentInjectorImpl(appFragmentModule);
    }

    @Override
    public AuthFacade getAuthService() {
        return authFacadeProvider.get();
    }

    @Override
    public WebViewTracker getAccountService() {
        return webViewTrackerProvider.get();
    }

    @Override
    public MainActivityInjector createActivityInjector(ActivityModule activityModule) {
        Preconditions.checkNotNull(activityModule);
        // Each call likewise creates a new ActivityInjectorImpl. Its activity provider caches the
        // activity from this module, so every MainActivity it injects receives objects built
        // around that one cached activity.
        return new ActivityInjectorImpl(activityModule);
    }

    /**
     * Private, so instances come only from Builder.build.
     */
    private AppComponentImpl(ApplicationModule applicationModule) {
        initialize(applicationModule);
    }

    /**
     * Fragment-level injector whose two providers are cached per instance. It reads the outer
     * component's provider fields directly, and those are all set in the outer constructor before
     * any injector can be requested.
     */
    private final class FragmentInjectorImpl implements FragmentInjector {
        private Provider<OkHttpClient> webClientProvider;
        private Provider<Retrofit> webRetrofitProvider;

        private FragmentInjectorImpl(FragmentModule appFragmentModule) {
            initialize(appFragmentModule);
        }

        @SuppressWarnings("unchecked")
        private void initialize(FragmentModule appFragmentModule) {
            // The web client derives from the shared cached OkHttpClient and the context. Retrofit
            // then uses this client and the session store, so the client must be assigned first.
            this.webClientProvider =
                    DoubleCheck.provider(WebClientFactory.create(okHttpClientProvider, contextProvider));

            this.webRetrofitProvider =
                    DoubleCheck.provider(WebRetrofitFactory.create(webClientProvider, sessionStoreProvider));
        }

        /**
         * Each inject overload only forwards to the matching private method, which sets the fields
         * and returns the same instance.
         */
        @Override
        public void inject(RequestDialog requestDialog) {
            injectRequestDialog(requestDialog);
        }

        @Override
        public void inject(ForceUpdateFragment forceUpdateFragment) {
            injectForceUpdateFragment(forceUpdateFragment);
        }

        @Override
        public void inject(FingerprintLoginHandler fingerprintLoginHandler) {
            injectFingerprintLoginHandler(fingerprintLoginHandler);
        }

        @Override
        public void inject(FingerprintReprintLoginDialogFragment fingerprintReprintLoginImplDialogFragment) {
            injectFingerprintReprintLoginDialogFragment(fingerprintReprintLoginImplDialogFragment);
        }

        @Override
        public void inject(PinLoginDialogFragment pinLoginDialogFragment) {
            injectPinLoginDialogFragment(pinLoginDialogFragment);
        }

        @Override
        public void inject(FingerprintNativeImplLoginDialogFragment fingerprintNativeImplLoginDialogFragment) {
            injectFingerprintNativeImplLoginDialogFragment(fingerprintNativeImplLoginDialogFragment);
        }

        /**
         * Builds a fresh PinLoginPresenter on every call, with no caching. The Retrofit passed in
         * is this injector's single instance, and the user name and session store are set on it
         * afterwards. Every login screen below therefore gets its own presenter.
         */
        private PinLoginPresenter createPresenter() {
            return injectPinLoginPresenter(
                    PinLoginPresenter_Factory.create(webRetrofitProvider.get()));
        }

        private RequestDialog injectRequestDialog(RequestDialog requestDialog) {
            // Login screens get their presenter through LoginDialogInjector.setPresenter, and
            // RequestDialog gets nothing else.
            LoginDialogInjector.setPresenter(requestDialog, createPresenter());
            return requestDialog;
        }

        private FingerprintNativeImplLoginDialogFragment injectFingerprintNativeImplLoginDialogFragment(
                FingerprintNativeImplLoginDialogFragment fingerprintNativeImplLoginDialogFragment) {
            LoginDialogInjector.setPresenter(fingerprintNativeImplLoginDialogFragment, createPresenter());
            // The analytics value here is the component's AuthFacade, the same object given to
            // every other screen.
            FingerprintNativeImplLoginDialogFragmentInjector.setAnalytics(fingerprintNativeImplLoginDialogFragment, authFacadeProvider.get());
            return fingerprintNativeImplLoginDialogFragment;
        }

        private FingerprintLoginHandler injectFingerprintLoginHandler(
                FingerprintLoginHandler fingerprintLoginHandler) {
            LoginDialogInjector.setPresenter(fingerprintLoginHandler, createPresenter());
            return fingerprintLoginHandler;
        }

        private FingerprintReprintLoginDialogFragment injectFingerprintReprintLoginDialogFragment(
                FingerprintReprintLoginDialogFragment fingerprintReprintLoginDialogFragment) {
            LoginDialogInjector.setPresenter(fingerprintReprintLoginDialogFragment, createPresenter());
            FingerprintReprintLoginDialogFragmentInjector.setAnalytics(fingerprintReprintLoginDialogFragment, authFacadeProvider.get());
            return fingerprintReprintLoginDialogFragment;
        }

        private ForceUpdateFragment injectForceUpdateFragment(
                ForceUpdateFragment forceUpdateFragment) {
            // ForceUpdateFragment gets analytics only and no presenter, so injecting it does not
            // make webRetrofitProvider build its Retrofit.
            ForceUpdateFragmentInjector.setAnalytics(forceUpdateFragment, authFacadeProvider.get());
            return forceUpdateFragment;
        }

        private PinLoginPresenter injectPinLoginPresenter(PinLoginPresenter pinLoginPresenter) {
            // Both values are cached, so every presenter gets the same installation-based user
            // name and the same session store.
            PinLoginPresenter_MembersInjector.injectUserName(pinLoginPresenter, provideUserNameProvider.get());
            PinLoginPresenter_MembersInjector.injectSession(pinLoginPresenter, sessionStoreProvider.get());
            return pinLoginPresenter;
        }

        private PinLoginDialogFragment injectPinLoginDialogFragment(PinLoginDialogFragment pinLoginDialogFragment) {
            // Sets three fields: a new presenter, then the shared AuthFacade as listener and
            // AppPreferences as callback.
            LoginDialogInjector.setPresenter(pinLoginDialogFragment, createPresenter());
            PinLoginDialogFragment_MembersInjector.injectListener(pinLoginDialogFragment, authFacadeProvider.get());
            PinLoginDialogFragment_MembersInjector.injectCallback(pinLoginDialogFragment, appPreferencesProvider.get());
            return pinLoginDialogFragment;
        }
    }

    /**
     * Activity-level injector whose providers are cached per instance and sit on top of the outer
     * component's providers.
     */
    private final class ActivityInjectorImpl implements MainActivityInjector {
        private Provider<Activity> activityProvider;
        private Provider<OkHttpClient> apiClientProvider;
        private Provider<LoginManager> loginManagerProvider;
        private Provider<WebResourceLoader> webResourceLoaderProvider;
        private Provider<LoginFlowPresenter> loginFlowPresenterProvider;
        private Provider<OkHttpClient> pinnedClientProvider;
        private Provider<Retrofit> apiRetrofitProvider;
        private Provider<CccAuthClient> cccAuthClientProvider;
        private Provider<EvdeDexSession> evdeDexSessionProvider;
        private Provider<UpdateProvider> updateProvider;

        private ActivityInjectorImpl(ActivityModule activityModule) {
            initialize(activityModule);
        }

        /**
         * The same ordering rule applies as in the outer initialize. activityProvider comes first
         * because the login manager, resource loader and login flow presenter take it.
         * pinnedClientProvider precedes apiRetrofitProvider, both precede cccAuthClientProvider,
         * and that in turn precedes evdeDexSessionProvider.
         */
        @SuppressWarnings("unchecked")
        private void initialize(ActivityModule activityModule) {
            this.activityProvider =
                    DoubleCheck.provider(ActivityFactory.create(activityModule));

            // Two clients are derived from the shared OkHttpClient here. This one is built with
            // the context and used by LoginManager, while pinnedClientProvider is built with the
            // session store and used for the API Retrofit. WebResourceLoader takes the shared
            // client unchanged.
            this.apiClientProvider =
                    DoubleCheck.provider(PinnedHttpClientFactory.create(okHttpClientProvider, contextProvider));

            this.loginManagerProvider =
                    DoubleCheck.provider(LoginManagerFactory.create(activityProvider, apiClientProvider));

            this.webResourceLoaderProvider =
                    DoubleCheck.provider(WebResourceLoaderFactory.create(activityProvider, okHttpClientProvider));

            this.loginFlowPresenterProvider =
                    DoubleCheck.provider(LoginPresenterFactory.create(activityProvider, authFacadeProvider, appPreferencesProvider));

            this.pinnedClientProvider = DoubleCheck.provider(ClientWithPinningFactory.create(okHttpClientProvider, sessionStoreProvider));
            this.apiRetrofitProvider =
                    DoubleCheck.provider(ApiRetrofitFactory.create(pinnedClientProvider, sessionStoreProvider));

            // This is the chain for the two session objects: the API Retrofit feeds CccAuthClient,
            // which together with preferences and the login flow presenter feeds EvdeDexSession.
            this.cccAuthClientProvider =
                    DoubleCheck.provider(CccAuthClientFactory.create(apiRetrofitProvider, appPreferencesProvider, sessionStoreProvider));

            this.evdeDexSessionProvider =
                    DoubleCheck.provider(EvdeDexSessionFactory.create(appPreferencesProvider, loginFlowPresenterProvider, cccAuthClientProvider));

            this.updateProvider =
                    DoubleCheck.provider(UpdateProviderFactory.create(defaultListProvider));
        }

        @Override
        public void inject(MainActivity mainActivity) {
            injectMainActivity(mainActivity);
        }

        /**
         * Builds a new handler per call around the cached activity and then gives it the shared
         * push events wrapper. injectMainActivity calls it once per activity injected.
         */
        private PushIntentHandler createPushIntentHandler() {
            return injectPushIntentHandler(PushIntentHandlerFactory.create(activityProvider.get()));
        }

        private MainActivity injectMainActivity(MainActivity mainActivity) {
            // Calls that use get() build their object now, during injection.
            // authFacadeProvider.get() appears three times here and each call returns the same
            // AuthFacade, so connection state, tracker and logger all point at one instance.
            BaseActivityInjector.setSettingsStore(mainActivity, appPreferencesProvider.get());
            BaseActivityInjector.setConnectionState(mainActivity, authFacadeProvider.get());
            // These five receive DoubleCheck.lazy applied to the provider instead of a value from get().
            // Keep the setter parameter types in step with that.
            WrapperActivityInjector.setLoginProvider(mainActivity, DoubleCheck.lazy(loginManagerProvider));
            WrapperActivityInjector.setInterceptorProvider(mainActivity, DoubleCheck.lazy(webResourceLoaderProvider));
            WrapperActivityInjector.setGeoComplyProvider(mainActivity, DoubleCheck.lazy(evdeDexSessionProvider));
            WrapperActivityInjector.setUpdateProvider(mainActivity, DoubleCheck.lazy(updateProvider));
            // webViewTrackerProvider is component-wide, so this Lazy yields the same tracker that
            // getAccountService returns.
            WrapperActivityInjector.setWebViewProvider(mainActivity, DoubleCheck.lazy(webViewTrackerProvider));
            // This get() is eager: building the login flow presenter also builds the cached
            // activity, AuthFacade and AppPreferences if they do not exist yet.
            WrapperActivityInjector.setAppNavigator(mainActivity, loginFlowPresenterProvider.get());
            WrapperActivityInjector.setTracker(mainActivity, authFacadeProvider.get());
            WrapperActivityInjector.setPushHelper(mainActivity, createPushIntentHandler());
            // This is the component's one cached session store, the same one given to every
            // PinLoginPresenter.
            WrapperActivityInjector.setWebHelper(mainActivity, sessionStoreProvider.get());
            com.dalribex.ui.MainActivityInjector.setLogger(mainActivity, authFacadeProvider.get());
            return mainActivity;
        }

        private PushIntentHandler injectPushIntentHandler(
                PushIntentHandler pushIntentHandler) {
            PushIntentHandlerInjector.setEventsWrapper(pushIntentHandler, pushEventsWrapperProvider.get());
            return pushIntentHandler;
        }
    }

    /**
     * The only way to create the component, and applicationModule must be set before build.
     */
    public static final class Builder {
        private ApplicationModule applicationModule;

        private Builder() {
        }

        public Builder applicationModule(ApplicationModule applicationModule) {
            // Rejects null right away with NullPointerException rather than waiting until build
            // time.
            this.applicationModule = Preconditions.checkNotNull(applicationModule);
            return this;
        }

        public AppComponent build() {
            // Throws IllegalStateException when applicationModule was never set.
            Preconditions.checkBuilderRequirement(applicationModule, ApplicationModule.class);
            // Every build call creates a separate component with its own cached instances.
            return new AppComponentImpl(applicationModule);
        }
    }
}

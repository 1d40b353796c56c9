package com.dalribex;

import android.app.Application;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.urbanairship.UAirship;

import java.util.Map;

import app.di.ApplicationModule;
import di.AppComponent;
import di.AppComponentImpl;

/**
 * The app's Application: builds the dependency graph and starts the push, attribution and app
 * event SDKs that the screens and services use.
 */
public class MainApplication extends Application {

    private AppComponent component;

    public AppComponent getComponent() {
        return component;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        component = AppComponentImpl.builder().applicationModule(new ApplicationModule(this)).build();

        UAirship.takeOff(this);
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        FacebookSdk.setClientToken(getString(R.string.facebook_client_token));
        FacebookSdk.sdkInitialize(this);

        // Conversion data carries the tracking values (media_source, rfr, bid, sid, promotionCode)
        // that WebViewTracker writes into the page's cookies.
        AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_dev_key), new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> data) {
                component.getAccountService().setParams(data);
            }

            @Override
            public void onConversionDataFail(String error) {
            }

            @Override
            public void onAppOpenAttribution(@NonNull Map<String, String> data) {
            }

            @Override
            public void onAttributionFailure(String error) {
            }
        }, this);
        AppsFlyerLib.getInstance().start(this);
    }
}

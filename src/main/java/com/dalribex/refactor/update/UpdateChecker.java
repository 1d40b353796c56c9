package com.dalribex.refactor.update;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.dalribex.R;
import com.dalribex.refactor.update.model.Config;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;

import logging.Logger;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import util.DeepLinkUtils;

/**
 * Asks the update configuration (the preference PREF_UPDATE_CONFIG_URL, else the string resource
 * update_config_url) which app flavors must update at this version. When this app is one, the
 * forced-update screen is shown; otherwise, and when the check fails, the listener goes on with
 * the page.
 */
public final class UpdateChecker {

    public interface Listener {
        void reloadWrapper();

        void navigateBack();
    }

    public static final String PREF_UPDATE_CONFIG_URL = "PREF_UPDATE_CONFIG_URL";
    private static final JsonAdapter<Config> ADAPTER = new Moshi.Builder().build().adapter(Config.class);

    private final FragmentActivity activity;

    private UpdateChecker(FragmentActivity activity) {
        this.activity = activity;
    }

    public static UpdateChecker from(Activity activity) {
        return new UpdateChecker((FragmentActivity) activity);
    }

    public void checkForUpdate(Listener listener) {
        String url = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString(PREF_UPDATE_CONFIG_URL, activity.getString(R.string.update_config_url));
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            listener.reloadWrapper();
            return;
        }
        Request request = new Request.Builder()
                .url(httpUrl.newBuilder().addQueryParameter("versionCode", String.valueOf(versionCode())).build())
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                boolean mustUpdate = false;
                try (Response r = response) {
                    Config config = r.isSuccessful() && r.body() != null ? ADAPTER.fromJson(r.body().source()) : null;
                    mustUpdate = config != null && config.findFlavorMatchingApplicationId() != null;
                } catch (IOException | RuntimeException e) {
                    Logger.logError(e);
                }
                final boolean update = mustUpdate;
                activity.runOnUiThread(() -> finish(listener, update));
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Logger.logError(e);
                activity.runOnUiThread(() -> finish(listener, false));
            }
        });
    }

    private void finish(Listener listener, boolean mustUpdate) {
        if (!mustUpdate) {
            listener.reloadWrapper();
            return;
        }
        if (activity.isFinishing() || activity.getSupportFragmentManager().isStateSaved()) return;
        ForceUpdateFragment fragment = ForceUpdateFragment.newInstance(
                () -> activity.startActivity(DeepLinkUtils.getAppStoreIntent(activity)));
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.layout_content, fragment, "TAG_UPDATE_FRAGMENT")
                .commit();
    }

    private long versionCode() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}

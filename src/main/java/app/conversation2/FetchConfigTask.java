/*
 * Downloads the remote configuration for the brand, stores the photo-sharing switch and the
 * minimum SDK version, and fails the task only when the SDK version is not supported or the server
 * certificate could not be verified. execute builds a ConfigurationRequest from the brand's CDN
 * domain and domain list, and its callback decides the outcome. Request errors other than
 * certificate failures, empty responses and responses that cannot be parsed all end in success, so
 * the flow goes on without the configuration.
 */
package app.conversation2;

import android.text.TextUtils;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import app.conversation.MessageListener;
import app.consumer.PreferenceStore;
import app.content.VersionChecker;
import app.request2.ConfigurationRequest;
import messaging.ConnectionError;
import messaging.ConnectionEvent;
import logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import session.AccountResolver;
import core.Callback2;
import settings.BrandSettings;

/**
 * This class checks the current sdk version against the minimal version from lp-cdn.
 * It will download the JSON file containing the correct build of the sdk and compare with its values.
 */
public class FetchConfigTask extends BaseTask {

    private final AccountResolver dataStore;

    /**
     * Creates {@link FetchConfigTask} object.
     *
     * @param dataStore {@link AccountResolver} interface to get data.
     */
    public FetchConfigTask(AccountResolver dataStore) {
        this.dataStore = dataStore;
    }


    /**
     * Parse configuration from response JSON and save value to Preferences.
     *
     * @param jsonObject {@link JSONObject}
     */
    private void savePhotoSharingSetting(JSONObject jsonObject) {
        // Defaults to enabled, so a response without enablePhotoSharing still stores true.
        boolean isPhotoSharingEnabled = true;
        try {
            isPhotoSharingEnabled = jsonObject.getBoolean("enablePhotoSharing");
            Logger.INSTANCE.debug("ConfigurationFetcherTask", "onSuccess: configuration enablePhotoSharing is: " + isPhotoSharingEnabled);
        } catch (JSONException e) {
            Logger.INSTANCE.warn("ConfigurationFetcherTask", "getPhotoSharingEnabledConfiguration: photo sharing enabled parameter does not exist in configuration json", e);
        }

        PreferenceStore.getInstance().putBoolean("kill_switch_photo_sharing_enabled_preference_key", "appLevelPreferences", isPhotoSharingEnabled);
    }

    /**
     * Executes Fetch configuration task.
     */
    @Override
    public void execute() {
        Logger.INSTANCE.debug("ConfigurationFetcherTask", "Running configuration check task...");
        MessageListener.onFetchConfigStarted();
        List<String> domains = dataStore.getDomains(brandId);
        String cdnDomain = dataStore.getString(brandId, "leCdnDomain");
        ConfigurationRequest request = new ConfigurationRequest(cdnDomain, domains, new Callback2<String, Exception>() {
            @Override
            public void onError(final Exception reason) {
                // Only a certificate failure stops the flow; any other request error is treated as
                // success.
                if (reason instanceof SSLPeerUnverifiedException) {
                    listener.onError(ConnectionEvent.INVALID_CERTIFICATE, ConnectionError.INVALID_CERTIFICATE, reason);
                } else {
                    listener.onSuccess();
                }
            }

            @Override
            public void onSuccess(final String response) {
                try {
                    // A null or empty response skips parsing and counts as success.
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject result = new JSONObject(response);
                        savePhotoSharingSetting(result);
                        // A missing android_SDK_min_version key throws JSONException, which the
                        // catch below turns into success; the photo-sharing value has already been
                        // stored by then.
                        String minSdkVersionCode = result.getString("android_SDK_min_version");
                        Logger.INSTANCE.debug("ConfigurationFetcherTask", "onSuccess: Checking SDK version against version from lp-cdn");
                        // The minimum version is saved on the brand settings, when they exist,
                        // before the check and whatever its result.
                        BrandSettings brandSettings = dataStore.getBrandSettings(brandId);
                        if (brandSettings != null) {
                            brandSettings.setMinSdkVersion(minSdkVersionCode);
                        }

                        if (VersionChecker.isSupportedVersion(minSdkVersionCode)) {
                            Logger.INSTANCE.debug("ConfigurationFetcherTask", "Build version is OK");
                            MessageListener.onFetchConfigFinished();
                            listener.onSuccess();
                        } else {
                            String failedVersionCode = "Current SDK version is smaller than the one from the server (" + minSdkVersionCode + "). SDK will not connect. Please upgrade SDK. ";
                            listener.onError(ConnectionEvent.VERSION, ConnectionError.INVALID_SDK_VERSION, new Exception(failedVersionCode));
                        }
                    } else {
                        listener.onSuccess();
                    }
                } catch (NullPointerException | JSONException ex) {
                    listener.onSuccess();
                }
            }

        });
        request.execute();
    }

    @Override
    public String getTaskName() {
        return "ConfigurationFetcherTask";
    }

}

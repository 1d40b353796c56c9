package app.conversation;

import app.consumer.PreferenceStore;
import auth.AuthMode;
import auth.AuthParams;
import core.AppContext;
import model.Consumer;

/**
 * The brand's record of this device: whether a conversation keeps it active, the step-up flags the
 * conversation-field task sets, and the signed-in consumer's token and auth params (read from the
 * consumer manager, which keeps them).
 */
public class DeviceRecord {
    private volatile boolean active;
    private String deviceId;
    private String deviceToken;
    private Boolean stepUpEnabled;
    private volatile boolean stepUpPending;

    public void markActive() {
        active = true;
    }

    public void markInactive() {
        active = false;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    /** True when the signed-in consumer came from an unauthenticated sign-in. */
    public boolean isUnauthorized() {
        AuthParams params = getAuthInfo();
        return params != null && params.getAuthMode() == AuthMode.UN_AUTH;
    }

    public AuthParams getAuthInfo() {
        Consumer consumer = consumer();
        return consumer == null ? null : consumer.getAuthParams();
    }

    /** The consumer's JWT, or null before the IDP step signed one in. */
    public String getAccessToken() {
        Consumer consumer = consumer();
        return consumer == null ? null : consumer.getToken();
    }

    /** Null while no consumer is signed in. */
    public Boolean getAuthEnabled() {
        AuthParams params = getAuthInfo();
        return params == null ? null : params.getAuthMode() == AuthMode.AUTH;
    }

    public Boolean isStepUpEnabled() {
        return stepUpEnabled;
    }

    public boolean isStepUpPending() {
        return stepUpPending;
    }

    public void setStepUpPending(boolean pending) {
        stepUpPending = pending;
    }

    public boolean isRealTimeEnabled() {
        return PreferenceStore.getInstance().getInt("SITE_SETTING_DATA_MASKING_PREFERENCE_KEY", "appLevelPreferences", -1) > 0;
    }

    private static Consumer consumer() {
        return AppContext.instance.getConsumerManager() == null ? null : AppContext.instance.getConsumerManager().getConsumer();
    }
}

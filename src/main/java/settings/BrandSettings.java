package settings;

/**
 * Per-brand values the connection tasks learn: the minimal SDK version and the auto-messages
 * feature.
 */
public class BrandSettings {
    private volatile String minSdkVersion;
    private volatile boolean autoMessagesFeature;

    public void setMinSdkVersion(String minSdkVersion) {
        this.minSdkVersion = minSdkVersion;
    }

    public String getMinSdkVersion() {
        return minSdkVersion;
    }

    public void setAutoMessagesFeature(boolean enabled) {
        autoMessagesFeature = enabled;
    }

    public boolean isAutoMessagesFeature() {
        return autoMessagesFeature;
    }
}

package session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import android.text.TextUtils;

import app.consumer.PreferenceStore;
import app.conversation.DeviceRecord;
import auth.AuthParams;
import settings.BrandSettings;

/**
 * Per-brand account data: the CSDS service hosts, auth params, the device record and the brand
 * settings the connection tasks fill in. The socket URL is built from the "asyncMessagingEnt"
 * host: wss://{host}/ws/account/{brandId}/consumer.
 */
public class AccountResolver {
    private final NavigationHandler appConfig;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();

    public AccountResolver(NavigationHandler appConfig) {
        this.appConfig = appConfig;
    }

    public void addBrand(String brandId) {
        accounts.computeIfAbsent(brandId, k -> new Account());
    }

    public boolean hasAccount(String brandId) {
        return brandId != null && accounts.containsKey(brandId);
    }

    public void clearAccounts() {
        accounts.clear();
    }

    public void setAuthParams(String brandId, AuthParams params) {
        Account account = get(brandId);
        if (account != null) {
            account.authParams = params;
        }
    }

    public AuthParams getAuthParams(String brandId) {
        Account account = get(brandId);
        return account == null ? null : account.authParams;
    }

    /**
     * Stores the CSDS hosts, also in PreferenceStore under the service name (monitoring and the trace
     * export read them there). Returns true when a host that was already known changed.
     */
    public boolean updateCsdsValues(String brandId, HashMap<String, String> values) {
        addBrand(brandId);
        Account account = get(brandId);
        boolean changed = false;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String old = account.settings.put(entry.getKey(), entry.getValue());
            PreferenceStore.getInstance().putString(entry.getKey(), brandId, entry.getValue());
            if (old != null && !old.equals(entry.getValue())) {
                changed = true;
            }
        }
        return changed;
    }

    public String getString(String brandId, String key) {
        Account account = get(brandId);
        return account == null ? null : account.settings.get(key);
    }

    public String getSetting(String brandId, String key) {
        return getString(brandId, key);
    }

    public String getConfig(String brandId, String key) {
        return getString(brandId, key);
    }

    public String getSocketUrl(String brandId) {
        String host = getString(brandId, "asyncMessagingEnt");
        return TextUtils.isEmpty(host) ? null : "wss://" + host + "/ws/account/" + brandId + "/consumer";
    }

    public String getConnectionUrl(String brandId) {
        return getSocketUrl(brandId);
    }

    public String resolve(String brandId) {
        return getSocketUrl(brandId);
    }

    /**
     * Host of the secure-forms service ("pciForms" in CSDS).
     */
    public String getServiceUrl(String brandId) {
        return getString(brandId, "pciForms");
    }

    /**
     * Certificate pins of the brand's hosts ("pattern;pin"); none are configured.
     */
    public List<String> getDomains(String brandId) {
        Account account = get(brandId);
        return account == null ? new ArrayList<>() : account.pins;
    }

    public List<String> getTags(String brandId) {
        return getDomains(brandId);
    }

    public BrandSettings getBrandSettings(String brandId) {
        Account account = get(brandId);
        return account == null ? null : account.brandSettings;
    }

    public DeviceRecord getDeviceRecord(String brandId) {
        Account account = get(brandId);
        return account == null ? null : account.deviceRecord;
    }

    /**
     * The consumer JWT the IDP step stored in the device record.
     */
    public String getAuthToken(String brandId) {
        DeviceRecord record = getDeviceRecord(brandId);
        return record == null ? null : record.getAccessToken();
    }

    public NavigationHandler getAppConfig() {
        return appConfig;
    }

    public boolean isMaskingEnabled(String brandId) {
        return PreferenceStore.getInstance().getInt("SITE_SETTING_DATA_MASKING_PREFERENCE_KEY", "appLevelPreferences", -1) > 0;
    }

    private Account get(String brandId) {
        return brandId == null ? null : accounts.get(brandId);
    }

    private static class Account {
        final Map<String, String> settings = new ConcurrentHashMap<>();
        final List<String> pins = new ArrayList<>();
        final BrandSettings brandSettings = new BrandSettings();
        final DeviceRecord deviceRecord = new DeviceRecord();
        volatile AuthParams authParams;
    }
}

/*
 * Supplies a device id by asking DeviceUtils with the given Context on first use and reusing that
 * answer afterwards.
 */
package app.device;

import android.content.Context;

import app.util.DeviceUtils;

public class DeviceIdProvider implements DeviceIdSource {

    /**
     * False until the first lookup and never reset, so a fresh instance is needed to look the id
     * up again.
     */
    private boolean initialized = false;
    private String deviceId;
    private final Context context;

    public DeviceIdProvider(Context context) {
        this.context = context;

    }

    @Override
    public String getDeviceId() {
        // looked up once and cached, also when the lookup gives null
        if (!initialized) {
            deviceId = DeviceUtils.getDeviceId(context);
            initialized = true;
        }

        if (deviceId != null) {
            return deviceId;
        }

        return null;
    }
}

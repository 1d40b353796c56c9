package com.github.ajalt.reprint.core;

import android.content.Context;

/**
 * Stand-in for the fingerprint library the login dialog was written against; that library is not
 * served by the package registries reached here. It has the members the app calls. It reports
 * that the device has no sensor unless a sensor is set (by a test).
 */
public final class Reprint {

    /** A fingerprint reader. */
    public interface Sensor {
        void authenticate(AuthenticationListener listener);

        void cancel();
    }

    private static Context context;
    private static Sensor sensor;

    private Reprint() {
    }

    public static void initialize(Context context) {
        Reprint.context = context.getApplicationContext();
    }

    public static void setSensor(Sensor sensor) {
        Reprint.sensor = sensor;
    }

    public static void authenticate(AuthenticationListener listener) {
        if (context == null || sensor == null) {
            listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true, "No fingerprint sensor", 0, 0);
        } else {
            sensor.authenticate(listener);
        }
    }

    public static void cancelAuthentication() {
        if (sensor != null) {
            sensor.cancel();
        }
    }
}

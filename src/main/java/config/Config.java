package config;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import core.AppContext;

/**
 * Reads the engine's settings from the app's resources (R.bool, R.integer, R.dimen, R.string), so
 * an app changes a setting by overriding the resource.
 */
public final class Config {

    private Config() {
    }

    private static Resources resources() {
        return AppContext.instance.getContext().getResources();
    }

    public static boolean getBoolean(int id) {
        return resources().getBoolean(id);
    }

    public static int getInt(int id) {
        return resources().getInteger(id);
    }

    public static long getLong(int id) {
        return resources().getInteger(id);
    }

    public static float getDimension(int id) {
        return resources().getDimension(id);
    }

    public static String getString(int id) {
        return resources().getString(id);
    }

    /**
     * Maps each static int field of an id class (such as R.bool) to its name.
     */
    public static HashMap<Integer, String> getConfigMap(Class<?> ids) {
        HashMap<Integer, String> map = new HashMap<>();
        for (Field field : ids.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                try {
                    map.put(field.getInt(null), field.getName());
                } catch (IllegalAccessException ignored) {
                    // Not readable: left out of the map.
                }
            }
        }
        return map;
    }
}

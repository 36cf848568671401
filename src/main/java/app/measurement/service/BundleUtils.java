package app.measurement.service;

import android.os.Bundle;

public abstract class BundleUtils {

    /**
     * A missing key or null value yields defaultValue. A value of an incompatible type throws
     * IllegalStateException instead of being converted.
     */
    public static Object getBundleValue(Bundle bundle, String key, Class type, Object defaultValue) {

        Object value = bundle.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (!type.isAssignableFrom(value.getClass())) {
            throw new IllegalStateException(String.format("Invalid conditional user property field type. '%s' expected [%s] but was [%s]", key, type.getCanonicalName(), value.getClass().getCanonicalName()));
        }
        return value;
    }

    /**
     * Always writes under the key "value". Anything other than Double or Long is stored via
     * toString, so a null value throws NullPointerException.
     */
    public static void putBundleValue(Bundle bundle, Object value) {
        if (value instanceof Double) {
            bundle.putDouble("value", ((Double) value).doubleValue());
        } else if (value instanceof Long) {
            bundle.putLong("value", ((Long) value).longValue());
        } else {
            bundle.putString("value", value.toString());
        }
    }
}

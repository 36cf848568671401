package app.measurement.service;

import android.os.Bundle;

public abstract class BundleUtils {

    /**
     * A missing key or null value yields defaultValue. A value of an incompatible type throws
     * IllegalStateException instead of being converted.
     */
    public static Object getBundleValue(Bundle bundle, String str, Class cls, Object defaultValue) {

        Object obj = bundle.get(str);
        if (obj == null) {
            return defaultValue;
        }
        if (!cls.isAssignableFrom(obj.getClass())) {
            String formattedMessage = String.format("Invalid conditional user property field type. '%s' expected [%s] but was [%s]", str, cls.getCanonicalName(), obj.getClass().getCanonicalName());
            throw new IllegalStateException(formattedMessage);
        }
        return obj;
    }

    /**
     * Always writes under the key "value". Anything other than Double or Long is stored via
     * toString, so a null obj throws NullPointerException.
     */
    public static void putBundleValue(Bundle bundle, Object obj) {
        if (obj instanceof Double) {
            bundle.putDouble("value", ((Double) obj).doubleValue());
        } else if (obj instanceof Long) {
            bundle.putLong("value", ((Long) obj).longValue());
        } else {
            bundle.putString("value", obj.toString());
        }
    }
}

package app.measurement.service;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

public abstract class StringUtils {

    /**
     * Returns the values entry at the first index where keys matches key, and null matches
     * null. Only indexes present in both arrays are searched. Example: "b", {"a","b"}, {"x"} gives
     * null.
     */
    public static String getMatchingValue(String key, String[] keys, String[] values) {
        java.util.Objects.requireNonNull(keys);
        java.util.Objects.requireNonNull(values);
        int min = Math.min(keys.length, values.length);
        for (int i = 0; i < min; i++) {
            String candidate = keys[i];
            if ((key == null && candidate == null) || (key != null && key.equals(candidate))) {
                return values[i];
            }
        }
        return null;
    }

    /**
     * A null or empty packageName falls back to the resource package name. Returns null when
     * google_app_id is absent.
     */
    public static String getGoogleAppId(Context context, String name, String packageName) {

        java.util.Objects.requireNonNull(context);
        Resources resources = context.getResources();
        if (TextUtils.isEmpty(packageName)) {
            packageName = ResourceUtils.getResourcePackageName(context);
        }
        return ResourceUtils.getStringResource("google_app_id", resources, packageName);
    }
}

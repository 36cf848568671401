package app.measurement.service;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

public abstract class StringUtils {

    /**
     * Returns the strArr2 entry at the first index where strArr matches str, and null matches
     * null. Only indexes present in both arrays are searched. Example: "b", {"a","b"}, {"x"} gives
     * null.
     */
    public static String getMatchingValue(String str, String[] strArr, String[] strArr2) {
        java.util.Objects.requireNonNull(strArr);
        java.util.Objects.requireNonNull(strArr2);
        int min = Math.min(strArr.length, strArr2.length);
        for (int i = 0; i < min; i++) {
            String str2 = strArr[i];
            if ((str == null && str2 == null) || (str != null && str.equals(str2))) {
                return strArr2[i];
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
            packageName = ResourceUtils.getResourcePackageName2(context);
        }
        return ResourceUtils.getStringResource("google_app_id", resources, packageName);
    }
}

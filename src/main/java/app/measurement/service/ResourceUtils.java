/*
 * Looks up string resources by name and reports a missing one as null rather than throwing. The
 * package is taken from where a Play services string resource lives, falling back to the app's own
 * package name.
 */
package app.measurement.service;

import android.content.Context;
import android.content.res.Resources;

public abstract class ResourceUtils {

    public static String getResourcePackageName(Context context) {
        try {
            return context.getResources().getResourcePackageName(com.google.android.gms.common.R.string.common_google_play_services_unknown_issue);
        } catch (Resources.NotFoundException unused) {
            return context.getPackageName();
        }
    }

    public static final String getStringResource(String name, Resources resources, String packageName) {
        int identifier = resources.getIdentifier(name, "string", packageName);
        // getIdentifier returns 0 for an unknown name, so getString is never called with an
        // invalid id.
        if (identifier == 0) {
            return null;
        }
        try {
            return resources.getString(identifier);
        } catch (Resources.NotFoundException unused) {
            return null;
        }
    }
}

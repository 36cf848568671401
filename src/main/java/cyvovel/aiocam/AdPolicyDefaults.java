/*
 * Supplies default ad policy hooks: the ad unit and banner pass through unchanged, ads are never
 * hidden, the menu is untouched and no menu item is handled.
 */
package cyvovel.aiocam;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.AdView;

abstract class AdPolicyDefaults {
    static String resolveAdUnit(Context ctx, String adUnitId) { return adUnitId; }

    static boolean shouldHideAds(Context ctx) { return false; }

    static void configureMenu(Context ctx, Menu menu) {
    }

    static boolean handleMenuItem(Activity activity, MenuItem item) { return false; }

    static AdView prepareBanner(Context ctx, AdView adView) { return adView; }
}

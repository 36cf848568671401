/*
 * Checks the Play Store for a newer app version, at most once every 12 hours unless forced. The
 * result is cached in the default SharedPreferences. isUpdateAvailable reports from that cache
 * only. A cached version code of 123 or lower counts as stale and is reset before each check and
 * each read. A shared AtomicBoolean allows only one query at a time. The completion listener
 * releases it, so a failed query releases it too. openStorePage opens the Play Store app and falls
 * back to the web page.
 */
package cyvovel.aiocam;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.concurrent.atomic.AtomicBoolean;

abstract class PlayStoreUpdateChecker {
	/**
	 * 12 h × 60 min × 60 s × 1000 ms = 43,200,000 ms.
	 */
	private static final long UPDATE_CHECK_INTERVAL_MS = 12L * 60L * 60L * 1000L;
	private static final AtomicBoolean checkInProgress = new AtomicBoolean(false);

	static void check(Context context, boolean force) {
		Context appContext = context.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		clearStaleUpdateInfo(prefs);
		long lastCheck = prefs.getLong("playStoreLastUpdateCheck", 0L);
		// With no stored time, lastCheck is 0, so the first call always counts as due. A failed
		// query writes no timestamp, so the next call tries again.
		boolean recentlyChecked = System.currentTimeMillis() - lastCheck < UPDATE_CHECK_INTERVAL_MS;
		boolean shouldCheck  = force || !recentlyChecked;
		// compareAndSet lets only one caller start a query. A call made while one is pending
		// returns at once and is not queued.
		if (!shouldCheck || !checkInProgress.compareAndSet(false, true)) {
			return;
		}
		AppUpdateManagerFactory.create(appContext).getAppUpdateInfo()
			.addOnSuccessListener(result -> saveUpdateResult(prefs, result))
			.addOnFailureListener(exception -> { })
			.addOnCompleteListener(task -> checkInProgress.set(false));
	}

	private static void clearStaleUpdateInfo(SharedPreferences prefs) {
		int cachedVersion = prefs.getInt("playStoreAvailableVersionCode", 0);
		// Rewrites only when something other than the defaults is cached, which avoids a write on
		// every call.
		if (cachedVersion <= 123) {
			boolean cachedAvailable = prefs.getBoolean("playStoreUpdateAvailable", false);
			if (cachedAvailable || cachedVersion != 0) {
				prefs.edit()
					.putBoolean("playStoreUpdateAvailable", false)
					.putInt("playStoreAvailableVersionCode", 0)
					.apply();
			}
		}
	}

	static boolean isUpdateAvailable(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		clearStaleUpdateInfo(prefs);
		int cachedVersion = prefs.getInt("playStoreAvailableVersionCode", 0);
		return prefs.getBoolean("playStoreUpdateAvailable", false)
			&& cachedVersion > 123;
	}

	/**
	 * Matches exactly the three keys that saveUpdateResult writes.
	 */
	static boolean isUpdateKey(String key) {
		return "playStoreUpdateAvailable".equals(key)
			|| "playStoreAvailableVersionCode".equals(key)
			|| "playStoreLastUpdateCheck".equals(key);
	}

	static void openStorePage(Activity activity) {
		String packageName = activity.getPackageName();
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		// Pinned to the Play Store package. If no app handles it, the browser URL is tried, and if
		// that fails too the request is dropped.
		marketIntent.setPackage("com.android.vending");
		try {
			activity.startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			Intent webIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			try {
				activity.startActivity(webIntent);
			} catch (ActivityNotFoundException ignored) {
				// No store app is available on this device.
			}
		}
	}

	private static void saveUpdateResult(SharedPreferences prefs, AppUpdateInfo info) {
		boolean updateAvailable = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE;
		int availableVersion = updateAvailable ? info.availableVersionCode() : 0;
		// An offered version of 123 or lower is saved as no update. The check time is saved in
		// every case, which restarts the 12-hour interval.
		boolean actuallyAvailable = updateAvailable && availableVersion > 123;
		prefs.edit()
			.putBoolean("playStoreUpdateAvailable", actuallyAvailable)
			.putInt("playStoreAvailableVersionCode", actuallyAvailable ? availableVersion : 0)
			.putLong("playStoreLastUpdateCheck", System.currentTimeMillis())
			.apply();
	}
}

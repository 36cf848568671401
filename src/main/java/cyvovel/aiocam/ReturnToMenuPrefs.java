/*
 * Keeps a one-shot preference flag. setReturnToMainMenu stores true. consumeReturnToMainMenu
 * returns true once and removes the flag, so later calls return false until it is set again.
 */
package cyvovel.aiocam;

import android.content.SharedPreferences;

abstract class ReturnToMenuPrefs {
	// No stored key is shown to need migrating: nothing to do yet.
	static void migrate(SharedPreferences prefs) {
	}

	static void setReturnToMainMenu(SharedPreferences prefs) {
		prefs.edit().putBoolean("spReturnToMainMenuAfterNotificationStop", true).apply();
	}

	static boolean consumeReturnToMainMenu(SharedPreferences prefs) {
		if (!prefs.getBoolean("spReturnToMainMenuAfterNotificationStop", false)) {
			return false;
		}
		clearReturnToMainMenu(prefs);
		return true;
	}

	static void clearReturnToMainMenu(SharedPreferences prefs) {
		prefs.edit().remove("spReturnToMainMenuAfterNotificationStop").apply();
	}
}

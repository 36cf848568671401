/*
 * Extends the AppCompat alert dialog builder so that giving a title, by resource id or by text,
 * also sets a fixed icon.
 */
package cyvovel.aiocam;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Both title setters call setIcon with ResourceIdsSecondary.launcherIcon before setting the title.
 */
public final class ThemedAlertBuilder extends AlertDialog.Builder {
    public ThemedAlertBuilder(Context context) {
        super(context);
    }

    /**
     * Returning this subclass type keeps chained builder calls typed as ThemedAlertBuilder.
     */
    @Override
    public ThemedAlertBuilder setTitle(int titleRes) {
        super.setIcon(ResourceIdsSecondary.launcherIcon);
        super.setTitle(titleRes);
        return this;
    }

    @Override
    public ThemedAlertBuilder setTitle(CharSequence title) {
        super.setIcon(ResourceIdsSecondary.launcherIcon);
        super.setTitle(title);
        return this;
    }
}

package cyvovel.aiocam;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Both title setters call d with ResourceIdsSecondary.secondaryTitle before setting the title.
 */
public final class ThemedAlertBuilder extends AlertDialog.Builder {
    public ThemedAlertBuilder(Context context) {
        super(context);
    }

    @Override
    public ThemedAlertBuilder k(int titleRes) {
        super.d(ResourceIdsSecondary.secondaryTitle);
        super.k(titleRes);
        return this;
    }

    @Override
    public ThemedAlertBuilder setTitle(CharSequence title) {
        super.d(ResourceIdsSecondary.secondaryTitle);
        super.setTitle(title);
        return this;
    }
}

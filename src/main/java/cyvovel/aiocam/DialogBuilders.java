/*
 * Builds AppCompat alert dialogs whose message sits in a capped, scrollable ContentScrollView, and
 * joins notice strings from resources with blank lines between them.
 */
package cyvovel.aiocam;

import android.content.Context;

abstract class DialogBuilders {

    static androidx.appcompat.app.AlertDialog.Builder createDialog(Context context,
                                              int titleResId,
                                              CharSequence message) {
        // The message view is built from builder.getContext(), the dialog's themed context, so the
        // text appearance follows the dialog theme.
        androidx.appcompat.app.AlertDialog.Builder builder = new ThemedAlertBuilder(context).setTitle(titleResId);
        return builder.setView(ContentScrollView.createMessageView(
            builder.getContext(), message));
    }

    static androidx.appcompat.app.AlertDialog.Builder createConfirmDialog(Context context) {
        // The message is the intro, then the notice text. The dialog has one OK button with no
        // listener, which just dismisses it.
        androidx.appcompat.app.AlertDialog.Builder builder = createDialog(context, ResourceIds.noticeTitle,
                context.getString(ResourceIds.openSourceNoticeIntro) + "\n\n"
                        + context.getString(ResourceIds.noticeMessage));
        return builder.setPositiveButton(ResourceIds.ok, null);
    }

    /**
     * Order: notice text, then the intro only when deleteAfterExport is true, then the footer.
     */
    static String buildMessage(Context context, boolean deleteAfterExport) {
        String message = context.getString(ResourceIds.noticeMessage);
        if (deleteAfterExport) {
            message += "\n\n" + context.getString(ResourceIds.openSourceNoticeIntro);
        }
        return message + "\n\n"
                + context.getString(ResourceIds.noticeFooter);
    }
}

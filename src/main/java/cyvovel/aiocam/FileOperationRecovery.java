/*
 * Keeps at most one pending file-operation target in private preferences, either a content URI or
 * an absolute file path, and cleans it up on a later recovery pass. markPendingUri and
 * markPendingFile overwrite the single kind/value pair with a synchronous commit.
 * recoverPendingFiles reads the pair back and tries to delete the target. It clears the record
 * only when there was nothing pending or the delete went through, then sweeps leftover
 * ".import-*.part" files from every pictures directory. clearPendingIfMatches lets a caller drop
 * the record only while it still names that caller's value.
 */
package cyvovel.aiocam;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;

abstract class FileOperationRecovery {
    private static final String PREFS = "gallery_file_operation_recovery";
    private static final String KEY_KIND = "pending_kind";
    private static final String KEY_VALUE = "pending_value";
    private static final String KIND_URI = "uri";
    private static final String KIND_PATH = "path";

    static void markPendingUri(Context appContext, Uri uri) {
        savePending(appContext, KIND_URI, uri.toString());
    }

    static void markPendingFile(Context appContext, File file) {
        savePending(appContext, KIND_PATH, file.getAbsolutePath());
    }

    static void recoverPendingFiles(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = getPreferences(app);
        String kind = prefs.getString(KEY_KIND, "");
        String value = prefs.getString(KEY_VALUE, "");

        // An empty value means nothing is pending, so the record is cleared. A non-empty value
        // with an unrecognised kind is left in place.
        boolean pendingCleared = value.isEmpty();
        if (!value.isEmpty()) {
            try {
                if (KIND_URI.equals(kind)) {
                    ContentResolver resolver = app.getContentResolver();
                    // The returned row count is not checked, so the entry counts as cleared
                    // whenever the delete call does not throw.
                    resolver.delete(Uri.parse(value), null, null);
                    pendingCleared = true;
                } else if (KIND_PATH.equals(kind)) {
                    File pending = new File(value);
                    // A file that is already gone counts as cleared. A failed delete keeps the
                    // entry so the next recovery retries it.
                    if (!pending.exists() || pending.delete()) {
                        pendingCleared = true;
                    }
                }
            } catch (RuntimeException ignored) {
                // Best-effort cleanup only; the pending entry is kept for a later retry.
            }
        }

        if (pendingCleared) {
            clearPending(app);
        }

        // Remove leftover partial import files.
        for (File picturesDir : StorageUtils.getPicturesDirs(app)) {
            File[] parts = picturesDir.listFiles((dir, name) ->
                    name.startsWith(".import-") && name.endsWith(".part"));
            // listFiles returns null when the directory cannot be listed, so that directory is
            // skipped.
            if (parts == null) {
                continue;
            }
            for (File part : parts) {
                if (part != null && part.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    part.delete();
                }
            }
        }
    }

    /**
     * Wipes the whole preferences file, not only the two keys, and does so without comparing the
     * stored value.
     */
    static boolean clearPending(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.edit()
                .clear()
                .commit();
    }

    /**
     * Synchronized on the class so the comparison and the clear happen together. It returns false
     * when a different value has replaced the entry since the caller saved it. A null
     * expectedValue throws NullPointerException.
     */
    static synchronized boolean clearPendingIfMatches(Context context, String expectedValue) {
        SharedPreferences prefs = getPreferences(context);
        String current = prefs.getString(KEY_VALUE, "");
        if (!expectedValue.equals(current)) {
            return false;
        }
        return prefs.edit()
                .clear()
                .commit();
    }

    /**
     * Both keys go into one commit, which replaces any earlier entry. The commit result is not
     * returned.
     */
    private static void savePending(Context context, String kind, String value) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit()
                .putString(KEY_KIND, kind)
                .putString(KEY_VALUE, value)
                .commit();
    }

    /**
     * Always resolves through the application context, so every caller reaches the same preference
     * file whatever Context it passes.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

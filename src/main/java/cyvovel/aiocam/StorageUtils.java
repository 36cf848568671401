/*
 * Locates the app's picture folders on primary shared storage and on removable volumes, and
 * reports free space for the one in use. A default-preferences flag, spUseSdStorage, decides
 * whether the removable volume is used; getPreferredDir resolves the folder from it and
 * getStorageStats measures that folder with StatFs. ensureDir is the common gate: a folder is
 * returned only if it exists or could be created, and is a readable directory that is also
 * writable where that is required.
 */
package cyvovel.aiocam;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

abstract class StorageUtils {

    static int percentAvailable(long availableBytes, long totalBytes) {
        // Negative free space or a zero or negative total gives 0; otherwise 25 of 200 bytes is
        // 12.5, which rounds to 13, and a free count above the total is capped at 100.
        if (availableBytes < 0 || totalBytes <= 0) return 0;
        return clampPercent((int) Math.round((availableBytes * 100d) / totalBytes), 0, 100);
    }

    private static int clampPercent(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Nullable
    static File getPicturesDir(Context context, boolean createIfNeeded) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return ensureDir(dir, createIfNeeded, true);
    }

    @NonNull
    static List<File> getPicturesDirs(Context context) {
        List<File> dirs = new ArrayList<>(2);

        File primary = getPicturesDir(context, true);
        if (primary != null) dirs.add(primary);

        // The removable folder is added only when the SD flag is set and it differs from the
        // primary one; it may be read-only here.
        if (usesSdStorage(context)) {
            File secondary = findRemovableSecondaryDir(context);
            if (secondary != null && (primary == null || !secondary.equals(primary))) {
                dirs.add(secondary);
            }
        }

        return Collections.unmodifiableList(dirs);
    }

    @Nullable
    private static File findRemovableSecondaryDir(Context context) {
        File[] dirs = context.getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
        if (dirs == null || dirs.length < 2) return null;

        // Index 0 of getExternalFilesDirs is primary shared storage, so only later entries are
        // considered.
        for (int i = 1; i < dirs.length; i++) {
            File dir = dirs[i];
            if (!isUsableStorage(dir, false)) continue;
            // A read-write mount may be created and must be writable; a read-only mount is
            // accepted only if the folder already exists and can be read.
            boolean canCreate = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir));
            File ensured = ensureDir(dir, canCreate, canCreate);
            if (ensured != null) return ensured;
        }
        return null;
    }

    @Nullable
    static File findSecondaryDir(Context context, boolean createIfNeeded) {
        File[] dirs = context.getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
        if (dirs == null || dirs.length < 2) return null;

        for (int i = 1; i < dirs.length; i++) {
            File dir = dirs[i];
            if (!isUsableStorage(dir, true)) continue;
            File ensured = ensureDir(dir, createIfNeeded, true);
            if (ensured != null) return ensured;
        }
        return null;
    }

    @Nullable
    static File getPreferredDir(Context context) {
        // With the flag set there is no fallback to primary storage: no writable removable folder
        // yields null, and getStorageStats then reports empty stats.
        if (usesSdStorage(context)) return findSecondaryDir(context, true);
        return getPicturesDir(context, true);
    }

    // Only removable volumes count; read-only mounts are accepted unless writability is required.
    private static boolean isUsableStorage(@Nullable File dir, boolean requireWritable) {
        if (dir == null) return false;
        String state = Environment.getExternalStorageState(dir);
        boolean writable = Environment.MEDIA_MOUNTED.equals(state);
        boolean readable = !requireWritable && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        if (!writable && !readable) return false;
        try {
            return Environment.isExternalStorageRemovable(dir);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static boolean usesSdStorage(Context context) {
        // Defaults to false, so primary storage is used until setUseSdStorage stores true.
        return getPrefs(context).getBoolean("spUseSdStorage", false);
    }

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    @NonNull
    static StorageStats statsFor(@Nullable File dir) {
        if (dir == null) return StorageStats.empty();
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            long available = statFs.getAvailableBytes();
            long total = statFs.getTotalBytes();
            // empty() has a total of zero, so hasTotal() lets callers tell missing or failed
            // storage from real figures.
            if (available < 0 || total <= 0) return StorageStats.empty();
            int percent = percentAvailable(available, total);
            return new StorageStats(available, total, percent);
        } catch (RuntimeException ignored) {
            return StorageStats.empty();
        }
    }

    @NonNull
    static StorageStats getStorageStats(Context context) {
        return statsFor(getPreferredDir(context));
    }

    static void setUseSdStorage(Context context, boolean useSdCard) {
        getPrefs(context).edit()
                .putBoolean("spUseSdStorage", useSdCard)
                .apply();
    }

    private static File ensureDir(@Nullable File dir, boolean createIfNeeded, boolean requireWritable) {
        if (dir == null) return null;
        // A failed mkdirs is tolerated when the folder exists afterwards, such as when it was
        // created in between.
        if (!dir.exists() && createIfNeeded && !dir.mkdirs() && !dir.exists()) return null;
        if (!dir.exists() || !dir.isDirectory() || !dir.canRead() || (requireWritable && !dir.canWrite())) return null;
        return dir;
    }

    /**
     * Immutable snapshot of free and total bytes plus the percent from percentAvailable.
     */
    static final class StorageStats {
        private final long availableBytes;
        private final long totalBytes;
        private final int percent;

        private StorageStats(long availableBytes, long totalBytes, int percent) {
            this.availableBytes = availableBytes;
            this.totalBytes = totalBytes;
            this.percent = percent;
        }

        @NonNull
        static StorageStats empty() {
            return new StorageStats(0L, 0L, 0);
        }

        long getAvailable() {
            return availableBytes;
        }

        int getPercent() {
            return percent;
        }

        long getTotal() {
            return totalBytes;
        }

        long getUsedBytes() {
            // Total minus free, which is 0 for empty stats.
            return totalBytes - availableBytes;
        }

        boolean hasTotal() {
            return totalBytes > 0L;
        }
    }
}

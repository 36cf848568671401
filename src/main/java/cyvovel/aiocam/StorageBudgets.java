package cyvovel.aiocam;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.File;
import java.util.Collections;
import java.util.List;

abstract class StorageBudgets {
    /** Free-space answer: negative means "couldn't be read". */
    static long availableSpace(File anchor) {
        // StatFs needs a path that exists, so a destination that is not created yet is measured on
        // its closest existing ancestor.
        File probe = nearestExisting(anchor);
        if (probe == null) return -1;
        try {
            return new StatFs(probe.getAbsolutePath()).getAvailableBytes();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Turns a source size into a size budget: the sources plus a margin of 2% of them,
     * kept between 1 MiB and 64 MiB.
     */
    static long cacheBudget(long sourceBytes) {
        long size = Math.max(0, sourceBytes);
        // The margin is 2% of the sources, clamped to 1–64 MiB. For example, 10 MiB of sources
        // gets a 1 MiB margin because 200 KiB is below the floor. 1 GiB gets about 20.5 MiB. 10
        // GiB gets 64 MiB because 204.8 MiB is above the cap.
        return saturatingAdd(size, Math.max(1024 * 1024, Math.min(64 * 1024 * 1024, size / 50)));
    }

    /** Total budget for a set of files: measured sources + {@link #cacheBudget}, against
     *  the app's external storage directory. */
    static SpaceBudget budgetForFile(Context context, File file) {
        return budgetForFiles(context, Collections.singletonList(file));
    }

    static SpaceBudget budgetForFiles(Context context, List<File> files) {
        long sourceBytes = 0;
        for (File f : files) {
            if (f == null || !f.isFile()) continue;
            sourceBytes = saturatingAdd(sourceBytes, Math.max(0, f.length()));
        }
        return checkSpace(externalStorageDir(context), cacheBudget(sourceBytes));
    }

    /** Estimate the decoded bitmap size in bytes, at least 16 MiB; -1 for invalid dimensions. */
    static long estimateBitmapBytes(int width, int height, int sampleSize, boolean usesRgba) {
        if (width <= 0 || height <= 0 || sampleSize <= 0) return -1;
        long sampledPixels = saturatingMultiply(width, height);
        // A sample size of n decodes every n-th pixel in each direction.
        sampledPixels = sampledPixels / sampleSize;
        sampledPixels = sampledPixels / sampleSize;
        long bytesPerPixel = usesRgba ? 4 : 2;
        // Each multiply saturates, so huge dimensions cannot wrap negative. For example, 4000 x
        // 3000 RGBA at sample 1 is 48,000,000 bytes, and at sample 2 12,000,000 bytes. 1000 x 1000
        // at 2 bytes is 2,000,000 bytes, which is raised to the 16 MiB floor.
        return Math.max(16L * 1024 * 1024, saturatingMultiply(sampledPixels, bytesPerPixel));
    }

    /**
     * Sum the provider-reported source sizes. Any unknown size makes the whole budget unavailable,
     * so callers never treat an unknown length as fitting.
     */
    static SpaceBudget budgetForUris(Context context, List<Uri> uris, File destinationAnchor) {
        long sourceBytes = 0;
        for (Uri uri : uris) {
            long size = querySize(context.getContentResolver(), uri);
            // A single unknown size stops the loop, and no free-space lookup is made.
            if (size < 0) return unavailable();
            sourceBytes = saturatingAdd(sourceBytes, size);
        }
        return checkSpace(destinationAnchor, cacheBudget(sourceBytes));
    }

    /** Estimate the space for decoding an image, checked against the image's directory. */
    static SpaceBudget budgetForImage(File image, int sampleSize) {
        // Only sample sizes 1 and 2 are budgeted; any other value is unavailable.
        if (sampleSize != 1 && sampleSize != 2) return unavailable();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the header is read. On failure the method leaves outWidth and outHeight at -1,
        // which the next check rejects.
        BitmapFactory.decodeFile(image.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return unavailable();
        long bitmapBytes = estimateBitmapBytes(
            bounds.outWidth,
            bounds.outHeight,
            sampleSize,
            isPng(image));
        // A missing parent makes availableSpace return -1, so the result is unavailable.
        return checkSpace(image.getParentFile(), bitmapBytes);
    }

    static SpaceBudget budgetForSampledImage(File image) {
        return budgetForImage(image, 1);
    }

    /** Budget for copying a file, checked against the file's own directory. */
    static SpaceBudget budgetForDownload(File file) {
        // The length of the given File is the source size, and its parent is the volume checked. A
        // missing file has length 0, so only the fixed 64 MiB margin is required.
        return checkSpace(file.getParentFile(), estimateCopyBytes(Math.max(0, file.length())));
    }

    /** Source size plus half of it plus a fixed 64 MiB margin. */
    static long estimateCopyBytes(long sourceBytes) {
        long size = Math.max(0, sourceBytes);
        // For example, 100 MiB of source needs 100 + 50 + 64 = 214 MiB.
        return saturatingAdd(saturatingAdd(size, size / 2), 64L * 1024 * 1024);
    }

    private static SpaceBudget checkSpace(File anchor, long requiredBytes) {
        return createBudget(requiredBytes, availableSpace(anchor));
    }

    /**
     * Single evaluation primitive for required/available byte counts. A negative value deliberately
     * means “this number could not be read”, so the result is invalid rather than treated as huge.
     */
    static SpaceBudget createBudget(long requiredBytes, long availableBytes) {
        if (requiredBytes < 0 || availableBytes < 0) return unavailable();
        return new SpaceBudget(requiredBytes, availableBytes, true);
    }

    private static boolean isPng(File image) {
        // Locale.US keeps the lower-casing independent of the device locale.
        return image.getName().toLowerCase(java.util.Locale.US).endsWith(".png");
    }

    private static File nearestExisting(File anchor) {
        File probe = anchor;
        while (probe != null && !probe.exists()) probe = probe.getParentFile();
        return probe;
    }

    private static File externalStorageDir(Context ctx) {
        File dir = ctx.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available; the root external
        // directory is used in its place.
        return dir != null ? dir : android.os.Environment.getExternalStorageDirectory();
    }

    /**
     * Best-effort source size without reading the stream: the _size column, then the asset
     * descriptor length, then the descriptor's stat size. Returns -1 when none of them is known.
     */
    private static long querySize(ContentResolver cr, Uri uri) {
        try (Cursor c = cr.query(uri, new String[] { "_size" }, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex("_size");
                if (idx >= 0 && !c.isNull(idx)) {
                    long size = c.getLong(idx);
                    // A negative _size is treated as unknown and falls through to the descriptor
                    // checks.
                    if (size >= 0) return size;
                }
            }
        } catch (RuntimeException ignored) {
        }
        // Fall back to the asset descriptor's length.
        try (AssetFileDescriptor afd = cr.openAssetFileDescriptor(uri, "r")) {
            // getLength is -1 (UNKNOWN_LENGTH) when the provider does not report a length.
            if (afd != null && afd.getLength() >= 0) return afd.getLength();
        } catch (Exception ignored) {
        }
        // Last fallback: the parcel descriptor's stat size.
        try (ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r")) {
            // getStatSize is -1 when the descriptor has no known size.
            if (pfd != null && pfd.getStatSize() >= 0) return pfd.getStatSize();
        } catch (Exception ignored) {
        }
        return -1;
    }

    private static long saturatingAdd(long a, long b) {
        // Clamps at Long.MAX_VALUE instead of wrapping negative. Every caller here passes
        // non-negative operands.
        return a >= Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b;
    }

    private static long saturatingMultiply(long a, long b) {
        // A non-positive factor yields 0, so the 16 MiB floor in estimateBitmapBytes still
        // applies.
        if (a <= 0 || b <= 0) return 0;
        return a > Long.MAX_VALUE / b ? Long.MAX_VALUE : a * b;
    }

    /**
     * Chỉ hiện khi thật sự thiếu chỗ theo {@link SpaceBudget}. Budget không đọc được không phải thiếu
     * chỗ nên không hiện. Trả về true khi đã hiện.
     */
    static boolean showSpaceWarning(Context context, SpaceBudget budget, int messageRes) {
        // An unavailable budget is never insufficient, so an unreadable size never raises the
        // warning.
        if (!budget.isInsufficient()) return false;
        String required = Formatter.formatFileSize(context, budget.requiredBytes);
        String available = Formatter.formatFileSize(context, budget.availableBytes);
        String message = context.getString(messageRes, required)
            + " " + context.getString(R.string.storage_space_detail, available, required);
        androidx.appcompat.app.AlertDialog dialog = new ThemedAlertBuilder(context)
            .setTitle(R.string.storage_space_title)
            .setMessage(message)
            .setPositiveButton(R.string.dialog_ok, null)
            .create();
        // Dialog buttons exist only after the dialog is created, so the OK colour is applied when
        // it is shown.
        dialog.setOnShowListener(d -> {
            android.widget.TextView ok = dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE);
            if (ok != null) ok.setTextColor(0xFF000000);
        });
        dialog.show();
        return true;
    }

    private static SpaceBudget unavailable() {
        return new SpaceBudget(-1, -1, false);
    }

    /** Immutable byte budget; impossible to interpret a failed size read as a known amount. */
    static final class SpaceBudget {
        final long requiredBytes;
        final long availableBytes;
        final boolean valid;

        private SpaceBudget(long requiredBytes, long availableBytes, boolean valid) {
            this.requiredBytes = requiredBytes;
            this.availableBytes = availableBytes;
            this.valid = valid;
        }

        boolean isInsufficient() {
            // Requires a valid budget; exact equality of available and required counts as enough.
            return valid && availableBytes < requiredBytes;
        }
    }
}

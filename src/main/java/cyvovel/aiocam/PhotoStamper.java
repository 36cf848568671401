/*
 * Burns a capture-time stamp into a JPEG or PNG photo and saves the result as a new file beside
 * the source, which is only read. processPhoto runs the stages in order: a header-only size and
 * heap check, the capture time from EXIF or the file time, a full decode with EXIF orientation
 * applied, text drawing, a free-space check, a write to a hidden rendering file, a rename to a
 * unique timestamped name, and a copy of some EXIF tags. Between stages it checks the shared
 * cancel flag and reports progress. Every failure surfaces as a ProcessingException carrying a
 * ProcessingError, with partial output files removed.
 */
package cyvovel.aiocam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class PhotoStamper {

    /**
     * Leftover files with this prefix and a .rendering suffix are the ones deleteStaleRenderings
     * removes once they are a day old.
     */
    private static final String TEMPORARY_PREFIX = ".ncam_photo_timestamp_";
    /**
     * Extra 8 MiB added to the heap estimate in checkMemory, on top of the two ARGB copies.
     */
    private static final long OUTPUT_MEMORY_RESERVE_BYTES = 8L * 1024L * 1024L;

    /**
     * Failure categories that callers read through ProcessingException.getError; CANCELLED comes
     * only from checkCancelled.
     */
    enum ProcessingError {
        CANCELLED,
        UNSUPPORTED_FORMAT,
        INVALID_IMAGE,
        RESOURCE_LIMIT,
        STORAGE_SHORTAGE,
        PROCESSING_FAILED
    }

    /**
     * Receives 10, 45, 70, 95 and 100 from processPhoto, in that order, called directly on the
     * processing thread.
     */
    interface ProgressListener {
        void onProgress(int progress);
    }

    /**
     * Checked exception pairing a ProcessingError with an optional cause, such as the
     * OutOfMemoryError behind RESOURCE_LIMIT.
     */
    static final class ProcessingException extends Exception {
        private final ProcessingError error;

        ProcessingException(ProcessingError error) {
            this(error, null);
        }

        ProcessingException(ProcessingError error, Throwable cause) {
            super(cause);
            this.error = error;
        }

        ProcessingError getError() {
            return error;
        }
    }

    /**
     * Bounds read from the image header before any pixels are decoded.
     */
    private static final class ImageSize {
        final int width;
        final int height;

        ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Judges support only by a case-insensitive .jpg, .jpeg or .png ending, and decoding verifies
     * the content later. Null, missing paths and directories return false.
     */
    static boolean isSupportedImage(File file) {
        if (file == null || !file.isFile()) return false;
        String name = file.getName().toLowerCase(Locale.US);
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
    }

    /**
     * Returns the new stamped file. Out-of-memory becomes RESOURCE_LIMIT, I/O and runtime errors
     * become PROCESSING_FAILED, and ProcessingExceptions pass through unchanged.
     */
    static File processPhoto(
            final File src,
            final AtomicBoolean cancelRequested,
            final ProgressListener progress
    ) throws ProcessingException {
        if (!isSupportedImage(src)) {
            throw new ProcessingException(ProcessingError.UNSUPPORTED_FORMAT);
        }

        Bitmap bitmap = null;
        File dst = null;
        File temporary = null;
        try {
            // Size and heap are checked from the header first, so an oversized image is rejected
            // before its pixels are allocated.
            ImageSize size = readImageSize(src);
            checkMemory(size.width, size.height);
            checkCancelled(cancelRequested);
            progress.onProgress(10);

            long captureTime = photoTimestamp(src);
            // Zero means neither EXIF nor the file system supplied a usable capture time.
            if (captureTime <= 0L) {
                throw new ProcessingException(ProcessingError.INVALID_IMAGE);
            }
            bitmap = decodeBitmap(src);
            if (bitmap == null) {
                throw new ProcessingException(ProcessingError.INVALID_IMAGE);
            }

            checkCancelled(cancelRequested);
            progress.onProgress(45);
            drawTimestamp(bitmap, captureTime);

            checkCancelled(cancelRequested);
            progress.onProgress(70);

            // The output is written beside the source, so a source without a usable parent
            // directory cannot be processed.
            File parent = src.getParentFile();
            if (parent == null || !parent.isDirectory()) {
                throw new ProcessingException(ProcessingError.STORAGE_SHORTAGE);
            }
            // Uses the decoded bitmap's size, which after a quarter-turn orientation has width and
            // height swapped relative to the header.
            checkStorage(parent, bitmap.getWidth(), bitmap.getHeight(), isPng(src));
            deleteStaleRenderings(parent);

            dst = nextTimestampedFile(src);
            // Writing to a separate rendering file and then renaming it keeps a half-written image
            // from appearing under the final name.
            temporary = renderingFile(parent, dst);
            saveBitmap(bitmap, temporary, isPng(src));

            checkCancelled(cancelRequested);
            progress.onProgress(95);
            if (!temporary.renameTo(dst)) {
                throw new ProcessingException(ProcessingError.STORAGE_SHORTAGE);
            }
            // Cleared so the catch blocks do not try to remove a file that now exists only as dst.
            temporary = null;

            // A cancel that arrives here still deletes the finished dst through the catch block
            // below.
            checkCancelled(cancelRequested);
            copyExifTags(src, dst);
            progress.onProgress(100);
            return dst;
        } catch (OutOfMemoryError error) {
            deleteQuietly(temporary);
            deleteQuietly(dst);
            throw new ProcessingException(ProcessingError.RESOURCE_LIMIT, error);
        } catch (ProcessingException error) {
            deleteQuietly(temporary);
            deleteQuietly(dst);
            throw error;
        } catch (IOException | RuntimeException error) {
            deleteQuietly(temporary);
            deleteQuietly(dst);
            throw new ProcessingException(ProcessingError.PROCESSING_FAILED, error);
        } finally {
            // Runs on success and failure alike, freeing pixel memory because the bitmap is never
            // handed to the caller.
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }
    }

    private static void checkCancelled(AtomicBoolean cancelRequested) throws ProcessingException {
        // isInterrupted leaves the thread's interrupt flag set, so callers further up still see
        // it.
        if (cancelRequested.get() || Thread.currentThread().isInterrupted()) {
            throw new ProcessingException(ProcessingError.CANCELLED);
        }
    }

    private static boolean isPng(File file) {
        return file.getName().toLowerCase(Locale.US).endsWith(".png");
    }

    /**
     * Example: source IMG_1.jpeg yields IMG_1_timestamp_ plus the current time formatted as
     * yyyyMMdd_HHmmss_SSS plus .jpg. If that name exists, the time is advanced one millisecond and
     * formatted again until a free name is found. A name whose only dot is at position 0 keeps the
     * whole name as its base.
     */
    private static File nextTimestampedFile(File source) {
        File parent = source.getParentFile();
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = isPng(source) ? ".png" : ".jpg";
        long now = System.currentTimeMillis();
        while (true) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);
            File candidate = new File(parent, base + "_timestamp_" + format.format(new Date(now)) + extension);
            if (!candidate.exists()) return candidate;
            now++;
        }
    }

    private static File renderingFile(File parent, File destination) {
        // For output X.jpg the first choice is the prefix plus X.jpg.rendering, then the prefix
        // plus 1_X.jpg.rendering, 2_X.jpg.rendering and so on.
        File temporary = new File(parent, TEMPORARY_PREFIX + destination.getName() + ".rendering");
        int attempt = 1;
        while (temporary.exists()) {
            temporary = new File(parent, TEMPORARY_PREFIX + attempt + "_" + destination.getName() + ".rendering");
            attempt++;
        }
        return temporary;
    }

    private static void deleteStaleRenderings(File directory) {
        File[] renderings = directory.listFiles((dir, name) ->
                name.startsWith(TEMPORARY_PREFIX) && name.endsWith(".rendering"));
        if (renderings == null) return;
        // Renderings older than 24 hours count as abandoned; a lastModified of 0 means the time is
        // unknown, so such files are kept.
        long staleBefore = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
        for (File rendering : renderings) {
            if (rendering.lastModified() > 0L && rendering.lastModified() < staleBefore) {
                deleteQuietly(rendering);
            }
        }
    }

    private static ImageSize readImageSize(File file) throws ProcessingException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the header, filling outWidth and outHeight without allocating pixels; an
        // unreadable file leaves them non-positive.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new ProcessingException(ProcessingError.INVALID_IMAGE);
        }
        return new ImageSize(options.outWidth, options.outHeight);
    }

    /**
     * Rejects more than 48 million pixels or either side above 12000, then estimates two ARGB_8888
     * copies at 4 bytes per pixel plus the reserve. Example: 4000x3000 is 12,000,000 pixels,
     * needing 96,000,000 + 8,388,608 = 104,388,608 bytes. Only 78% of the remaining heap may be
     * claimed, so about 133.8 million bytes must remain.
     */
    private static void checkMemory(int width, int height) throws ProcessingException {
        long pixels = (long) width * height;
        if (pixels <= 0L || pixels > 48_000_000L || width > 12_000 || height > 12_000) {
            throw new ProcessingException(ProcessingError.RESOURCE_LIMIT);
        }
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        // Remaining heap counts both free space in the current heap and the room it may still grow
        // into.
        long remaining = Math.max(0L, runtime.maxMemory() - used);
        long requiredHeap = pixels * 4L * 2L + OUTPUT_MEMORY_RESERVE_BYTES;
        if (requiredHeap > (long) (remaining * 0.78d)) {
            throw new ProcessingException(ProcessingError.RESOURCE_LIMIT);
        }
    }

    private static void checkStorage(File directory, int width, int height, boolean png) throws ProcessingException {
        long required = StorageBudgets.estimateBitmapBytes(width, height, 1, png);
        // Runtime failures while estimating or querying space are reported as STORAGE_SHORTAGE
        // rather than PROCESSING_FAILED.
        try {
            if (StorageBudgets.availableSpace(directory) < required) {
                throw new ProcessingException(ProcessingError.STORAGE_SHORTAGE);
            }
        } catch (RuntimeException error) {
            throw new ProcessingException(ProcessingError.STORAGE_SHORTAGE, error);
        }
    }

    private static long photoTimestamp(File file) {
        // PNG files skip EXIF and use the file's modification time. JPEGs prefer DateTimeOriginal,
        // then DateTime, then the file time, and the method returns 0 when the file time is
        // unavailable.
        if (!isPng(file)) {
            try {
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                String captured = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                if (captured == null) captured = exif.getAttribute(ExifInterface.TAG_DATETIME);
                Date parsed = parseExifDate(captured);
                if (parsed != null) return parsed.getTime();
            } catch (IOException | RuntimeException ignored) {
                // Unreadable EXIF data falls back to the file time.
            }
        }
        return Math.max(0L, file.lastModified());
    }

    private static Date parseExifDate(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        // Strict parsing must consume the whole string. A value with milliseconds fails the first
        // pattern because parsing stops before the fraction, so the third pattern accepts it.
        String[] patterns = {"yyyy:MM:dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy:MM:dd HH:mm:ss.SSS"};
        String trimmed = value.trim();
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            // EXIF times carry no zone here, so they are read as local time, matching the zone
            // drawTimestamp formats them in.
            format.setTimeZone(TimeZone.getDefault());
            ParsePosition position = new ParsePosition(0);
            Date parsed = format.parse(trimmed, position);
            if (parsed != null && position.getIndex() == trimmed.length()) return parsed;
        }
        return null;
    }

    private static Bitmap decodeBitmap(File file) throws ProcessingException, IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Mutable ARGB_8888 is requested so the text can be drawn in place; if the decoder or the
        // rotation returns an immutable bitmap, it is copied below.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) throw new ProcessingException(ProcessingError.INVALID_IMAGE);

        int orientation = ExifInterface.ORIENTATION_NORMAL;
        if (!isPng(file)) {
            // Pixels are rotated here to match the JPEG's EXIF orientation, and copyExifTags later
            // resets the tag to normal so the output is not turned twice.
            orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );
        }
        Matrix matrix = orientationMatrix(orientation);
        if (matrix != null) {
            Bitmap rotated;
            try {
                rotated = Bitmap.createBitmap(
                        bitmap,
                        0,
                        0,
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        matrix,
                        true
                );
            } catch (RuntimeException error) {
                bitmap.recycle();
                throw new ProcessingException(ProcessingError.INVALID_IMAGE, error);
            }
            // createBitmap may return the same object when the matrix changes nothing, so the
            // original is recycled only when a new bitmap was produced.
            if (rotated != bitmap) bitmap.recycle();
            bitmap = rotated;
        }
        if (!bitmap.isMutable()) {
            Bitmap mutable = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (mutable == null) {
                if (!bitmap.isRecycled()) bitmap.recycle();
                throw new ProcessingException(ProcessingError.RESOURCE_LIMIT);
            }
            if (mutable != bitmap && !bitmap.isRecycled()) bitmap.recycle();
            bitmap = mutable;
        }
        return bitmap;
    }

    /**
     * Returns null for normal, undefined or unknown orientations, meaning no transform. Transpose
     * and transverse combine a quarter turn with a horizontal mirror.
     */
    private static Matrix orientationMatrix(int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                return matrix;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                return matrix;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                return matrix;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1f, 1f);
                return matrix;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1f, -1f);
                return matrix;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1f, 1f);
                return matrix;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1f, 1f);
                return matrix;
            default:
                return null;
        }
    }

    private static void drawTimestamp(Bitmap bitmap, long captureTime) {
        SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy EEE HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        String text = format.format(new Date(captureTime));

        // Text height is 3.7% of the shorter side, clamped to 26 through 100 pixels. Example:
        // 4000x3000 gives 111, clamped to 100, with shadow offset 4.5, blur radius 9, and margin
        // and top both 120. 640x480 gives 17.76, raised to 26.
        float textSize = Math.max(26f, Math.min(100f, Math.min(bitmap.getWidth(), bitmap.getHeight()) * 0.037f));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        float shadow = Math.max(1.5f, textSize * 0.045f);
        paint.setShadowLayer(Math.max(2f, textSize * 0.09f), shadow, shadow, Color.BLACK);

        float margin = Math.max(textSize * 0.30f, bitmap.getWidth() * 0.03f);
        float top = Math.max(textSize * 0.30f, bitmap.getHeight() * 0.04f);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        Canvas canvas = new Canvas(bitmap);
        // Ascent is negative, so subtracting it moves the baseline down until the top of the text
        // sits at the top offset.
        canvas.drawText(text, margin, top - metrics.ascent, paint);
    }

    private static void saveBitmap(Bitmap bitmap, File file, boolean png) throws ProcessingException, IOException {
        Bitmap.CompressFormat format = png
                ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG;
        // PNG is lossless and ignores the quality value, while JPEG uses 95.
        int quality = png
                ? 100
                : 95;
        try (FileOutputStream output = new FileOutputStream(file)) {
            // A false return from compress is reported as a storage shortage.
            if (!bitmap.compress(format, quality, output)) {
                throw new ProcessingException(ProcessingError.STORAGE_SHORTAGE);
            }
            output.flush();
            // Syncing forces the bytes to storage before processPhoto renames the file to its
            // final name.
            output.getFD().sync();
        }
    }

    /**
     * Copies capture times, make and model to the stamped JPEG and marks orientation normal,
     * because the pixels were already rotated. Any failure is swallowed, so the saved image is
     * still returned.
     */
    private static void copyExifTags(File source, File destination) {
        if (isPng(source) || isPng(destination)) {
            return;
        }
        try {
            ExifInterface input = new ExifInterface(source.getAbsolutePath());
            ExifInterface output = new ExifInterface(destination.getAbsolutePath());
            copyExifAttribute(input, output, ExifInterface.TAG_DATETIME_ORIGINAL);
            copyExifAttribute(input, output, ExifInterface.TAG_DATETIME);
            copyExifAttribute(input, output, ExifInterface.TAG_MAKE);
            copyExifAttribute(input, output, ExifInterface.TAG_MODEL);
            output.setAttribute(
                    ExifInterface.TAG_ORIENTATION,
                    String.valueOf(ExifInterface.ORIENTATION_NORMAL)
            );
            output.saveAttributes();
        } catch (IOException | RuntimeException ignored) {
            // The image was processed successfully; optional EXIF metadata is not required.
        }
    }

    private static void copyExifAttribute(
            ExifInterface input,
            ExifInterface output,
            String tag
    ) {
        // Missing tags are skipped instead of being written as null.
        String value = input.getAttribute(tag);
        if (value != null) {
            output.setAttribute(tag, value);
        }
    }

    /**
     * Ignores null and absent files and the result of delete, so cleanup never replaces the error
     * being thrown.
     */
    private static void deleteQuietly(File file) {
        if (file != null && file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }
}

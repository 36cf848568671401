/*
 * Burns a running date-and-time caption into a copy of an MP4 video with the Media3 Transformer
 * and writes the result beside the source. Callers first take a VideoMetadata snapshot with
 * readVideoMetadata, then pass it to startTimestampRendering, which checks that the file is
 * unchanged and that there is enough space, builds a text overlay effect, and exports into a
 * hidden temporary file. The Transformer listener and the RenderHandle share one AtomicBoolean, so
 * the first of completion, error or cancel decides the outcome and the later ones do nothing. On
 * success the temporary file is renamed to a new timestamp-suffixed MP4, which is handed to the
 * callback.
 */
package cyvovel.aiocam;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import androidx.media3.common.MediaItem;
import androidx.media3.common.OverlaySettings;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.StaticOverlaySettings;
import androidx.media3.effect.TextOverlay;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import com.google.common.collect.ImmutableList;


import java.io.File;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class TimestampVideoRenderer {

    /**
     * Holds a source video's size, start time and duration, together with the path, length and
     * modification time that later show whether the file was replaced or edited before rendering.
     */
    static final class VideoMetadata {
        final int width;
        final int height;
        final long timestampMillis;
        final long durationMillis;
        final int durationTier;
        private final String path;
        private final long sourceLength;
        private final long sourceLastModified;

        VideoMetadata(int width, int height, long timestampMillis, long durationMillis,
                      String path, long sourceLength, long sourceLastModified) {
            this.width = width;
            this.height = height;
            this.timestampMillis = timestampMillis;
            this.durationMillis = durationMillis;
            // The tier is computed once, from the duration, by
            // AlbumCreditStore.creditsForDuration. It is not recomputed if the file changes later.
            this.durationTier = AlbumCreditStore.creditsForDuration(durationMillis);
            this.path = path;
            this.sourceLength = sourceLength;
            this.sourceLastModified = sourceLastModified;
        }

        /**
         * Returns false for null, a missing file or a directory. A matching path is not enough:
         * the length and the modification time must both equal the values captured when the
         * metadata was read.
         */
        boolean matchesFile(File file) {
            return file != null
                    && file.isFile()
                    && path.equals(file.getAbsolutePath())
                    && sourceLength == file.length()
                    && sourceLastModified == file.lastModified();
        }

        // One hour or longer.
        boolean isLongVideo() {
            return durationMillis >= 3600000L;
        }
    }

    /**
     * Lets a caller poll progress or cancel a running export. The flag is the same object the
     * export listener checks, so cancel and the listener's outcome handling exclude each other.
     */
    static final class RenderHandle {
        private final Transformer transformer;
        private final File outputFile;
        private final AtomicBoolean cancelled;

        RenderHandle(Transformer transformer, File outputFile,
                     AtomicBoolean cancelled) {
            this.transformer = transformer;
            this.outputFile = outputFile;
            this.cancelled = cancelled;
        }

        void cancel() {
            // Only the first caller to flip the flag goes on. After completion, after an error or
            // after an earlier cancel, this returns without touching the transformer or the file.
            // Cancel itself never calls the RenderCallback.
            if (!cancelled.compareAndSet(false, true)) {
                return;
            }
            transformer.cancel();
            // The handle is built with the temporary rendering file, so a cancelled export leaves
            // no partial output behind.
            deleteFile(outputFile);
        }

        int getProgress() {
            ProgressHolder progressHolder = new ProgressHolder();
            // Any result code other than PROGRESS_STATE_AVAILABLE yields -1, so callers must handle
            // -1 as well as real progress values.
            if (transformer.getProgress(progressHolder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                return progressHolder.progress;
            }
            return -1;
        }
    }

    interface RenderCallback {
        void onSuccess(File file);
        void onFailure(Exception exception);
    }

    /**
     * A file that exists but cannot be removed now is scheduled for deletion at process exit. A
     * missing file is ignored.
     */
    private static void deleteFile(File file) {
        if (file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }

    /**
     * Removes hidden temporary rendering files that an earlier export left behind without reaching
     * its own cleanup.
     */
    private static void deleteStaleRenderings(File directory) {
        File[] staleFiles = directory.listFiles((dir, name) ->
                name.startsWith(".ncam_timestamp_") && name.endsWith(".rendering"));
        // listFiles returns null on an I/O error or when the path is not a directory.
        if (staleFiles == null) return;
        // The cutoff is 24 hours before now. Only files older than that are removed, so a
        // rendering younger than a day is left alone.
        long staleBefore = System.currentTimeMillis() - 24L * 60L * 60L * 1_000L;
        for (File staleFile : staleFiles) {
            // A lastModified of 0 means the time is unknown or the file is gone, so such files are
            // skipped.
            if (staleFile.lastModified() > 0L && staleFile.lastModified() < staleBefore) {
                deleteFile(staleFile);
            }
        }
    }

    /**
     * Compares the free space in the source's folder with the StorageBudgets copy estimate for the
     * source's size. A missing folder or any runtime error gives false instead of an exception.
     */
    static boolean hasEnoughSpace(File sourceFile) {
        File directory = sourceFile.getParentFile();
        if (directory == null || !directory.isDirectory()) return false;
        try {
            return StorageBudgets.availableSpace(directory)
                    >= StorageBudgets.estimateCopyBytes(Math.max(0L, sourceFile.length()));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The extension check ignores case, so "clip.MP4" passes. Locale.US avoids locale-specific
     * lowercasing rules.
     */
    static boolean isMp4File(File file) {
        return file != null && file.isFile()
                && file.getName().toLowerCase(Locale.US).endsWith(".mp4");
    }

    /**
     * Length and modification time are read before the retriever opens the file, so the
     * matchesFile check at the end catches any change made during extraction.
     */
    static VideoMetadata readVideoMetadata(File sourceFile) throws IOException {
        long sourceLength = sourceFile.length();
        long sourceLastModified = sourceFile.lastModified();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(sourceFile.getAbsolutePath());
            // parseIntOrDefault turns a missing or non-numeric value into -1, which the next check
            // rejects along with 0.
            int rawWidth = parseIntOrDefault(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int rawHeight = parseIntOrDefault(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if (rawWidth <= 0 || rawHeight <= 0) {
                throw new IOException("Video dimensions are unavailable");
            }
            // Unlike width and height, a missing or non-numeric duration throws a
            // NumberFormatException here, and the catch below wraps it in an IOException.
            long durationMillis = Long.parseLong(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION));
            if (durationMillis <= 0L) {
                throw new IOException("Video duration is unavailable");
            }
            Date creationDate = parseTimestamp(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DATE));
            // Without a parsable container date after 1970, the file's modification time is used.
            // A zero creation time reads as 1904. The file time is 0 if the file is gone, which
            // the next check rejects.
            long timestampMillis = creationDate != null && creationDate.getTime() > 0L
                    ? creationDate.getTime()
                    : sourceFile.lastModified();
            if (timestampMillis <= 0L) {
                throw new IOException("Video timestamp is unavailable");
            }
            VideoMetadata metadata = new VideoMetadata(
                    rawWidth,
                    rawHeight,
                    timestampMillis,
                    durationMillis,
                    sourceFile.getAbsolutePath(),
                    sourceLength,
                    sourceLastModified);
            if (!metadata.matchesFile(sourceFile)) {
                throw new IOException("Source video changed while reading metadata");
            }
            return metadata;
        } catch (RuntimeException exception) {
            throw new IOException("Unable to read video metadata", exception);
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // Metadata extraction has already finished.
            }
        }
    }

    /**
     * Returns as soon as the export has started; its result comes later through the callback, at
     * most once. The metadata must come from readVideoMetadata on this same file, or the
     * matchesFile check rejects it.
     */
    static RenderHandle startTimestampRendering(Context context, File sourceFile,
                                                VideoMetadata metadata, RenderCallback callback)
            throws IOException {
        if (!isMp4File(sourceFile)) {
            throw new IOException("Unsupported or missing source video");
        }
        if (!hasEnoughSpace(sourceFile)) {
            throw new IOException("Insufficient private-album storage");
        }
        if (!metadata.matchesFile(sourceFile)) {
            throw new IOException("Source video changed after confirmation");
        }
        int outputWidth = metadata.width;
        int outputHeight = metadata.height;
        float shortEdge = Math.min(outputWidth, outputHeight);
        // The text size is 3.7% of the short edge, kept between 26 and 100. A short edge of 1080
        // gives 39.96, rounded to 40; a short edge of 480 gives 17.76, raised to 26.
        int textSize = Math.round(Math.max(26f, Math.min(100f, shortEdge * 0.037f)));
        // The output name is only reserved here; the file appears when the temporary file in the
        // same directory is renamed on success.
        File outputFile = createOutputFile(sourceFile);
        File temporaryFile = createTempRenderingFile(outputFile.getParentFile());
        AtomicBoolean completed = new AtomicBoolean(false);

        // Pins the overlay's top-left corner to a point just inside the video's top-left corner.
        // Coordinates are normalized, with -1 at the left edge and 1 at the top edge.
        StaticOverlaySettings overlaySettings = new StaticOverlaySettings.Builder()
                .setOverlayFrameAnchor(-1f, 1f)
                .setBackgroundFrameAnchor(-0.94f, 0.92f)
                .build();
        TimestampOverlay overlay = new TimestampOverlay(
                metadata.timestampMillis,
                textSize,
                0xffffffff,
                overlaySettings);
        OverlayEffect videoEffect =
                new OverlayEffect(
                        ImmutableList.of(overlay));
        // No audio effects are applied; the timestamp overlay is the only video effect.
        Effects effects =
                new Effects(
                        Collections.emptyList(),
                        Collections.singletonList(videoEffect));
        EditedMediaItem mediaItem =
                new EditedMediaItem.Builder(MediaItem.fromUri(
                        Uri.fromFile(sourceFile)))
                        .setEffects(effects)
                        .build();
        Transformer transformer =
                new Transformer.Builder(context.getApplicationContext())
                        .addListener(
                                new Transformer.Listener() {
                                    @Override
                                    public void onError(
                                            Composition composition,
                                            ExportResult exportResult,
                                            ExportException exception) {
                                        // If cancel or completion has already set the shared flag,
                                        // this error is dropped.
                                        if (!completed.compareAndSet(false, true)) return;
                                        deleteFile(temporaryFile);
                                        callback.onFailure(exception);
                                    }

                                    @Override
                                    public void onCompleted(
                                            Composition composition, ExportResult exportResult) {
                                        if (!completed.compareAndSet(false, true)) return;
                                        // A missing or empty temporary file counts as failure even
                                        // though the Transformer reported completion.
                                        if (temporaryFile.isFile() && temporaryFile.length() > 0L) {
                                            // The rename stays within one directory. If it fails,
                                            // the output name is never created and the temporary
                                            // file is removed.
                                            if (!temporaryFile.renameTo(outputFile)) {
                                                deleteFile(temporaryFile);
                                                callback.onFailure(new IOException(
                                                        "Timestamp output could not be finalized"));
                                                return;
                                            }
                                            callback.onSuccess(outputFile);
                                            return;
                                        }
                                        deleteFile(temporaryFile);
                                        callback.onFailure(new IOException(
                                                "Timestamp output was not created"));
                                    }
                                })
                        .build();
        // The handle is built before start so that the one flag covers completion, error and
        // cancel alike.
        RenderHandle handle = new RenderHandle(transformer, temporaryFile, completed);
        try {
            transformer.start(mediaItem, temporaryFile.getAbsolutePath());
        } catch (RuntimeException exception) {
            // Setting the flag stops any late listener call from reporting on an export whose
            // start failed with the exception below.
            completed.set(true);
            deleteFile(temporaryFile);
            throw new IOException("Unable to start timestamp rendering", exception);
        }
        return handle;
    }

    private static File createOutputFile(File sourceFile) throws IOException {
        File directory = sourceFile.getParentFile();
        if (directory == null || !directory.isDirectory()) {
            throw new IOException("Private-album directory is unavailable");
        }
        // Stale temporary files are cleaned up each time a new output name is chosen.
        deleteStaleRenderings(directory);
        String sourceName = sourceFile.getName();
        int extensionIndex = sourceName.lastIndexOf('.');
        // A name such as ".mp4" has its dot at index 0, so the whole name is kept as the base.
        String baseName = extensionIndex > 0
                ? sourceName.substring(0, extensionIndex)
                : sourceName;
        // Uses the current time, not the video's timestamp. A name already taken gets _1, then _2
        // and so on, for example "clip_timestamp_<yyyyMMdd_HHmmss>_1.mp4".
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File outputFile = new File(directory, baseName + "_timestamp_" + timestamp + ".mp4");
        int attempt = 1;
        while (outputFile.exists()) {
            outputFile = new File(directory,
                    baseName + "_timestamp_" + timestamp + "_" + attempt + ".mp4");
            attempt++;
        }
        return outputFile;
    }

    /**
     * The prefix and suffix match what deleteStaleRenderings looks for. A taken name is retried
     * with the current milliseconds and an attempt counter.
     */
    private static File createTempRenderingFile(File directory) throws IOException {
        if (directory == null || !directory.isDirectory()) {
            throw new IOException("Private-album directory is unavailable");
        }
        File renderingFile = new File(directory,
                ".ncam_timestamp_" + System.currentTimeMillis() + ".rendering");
        int attempt = 1;
        while (renderingFile.exists()) {
            renderingFile = new File(directory,
                    ".ncam_timestamp_" + System.currentTimeMillis() + "_" + attempt + ".rendering");
            attempt++;
        }
        return renderingFile;
    }

    /**
     * Returns null for blank or unparsable input, and readVideoMetadata then falls back to the
     * file time.
     */
    private static Date parseTimestamp(String rawValue) {
        if (rawValue == null || rawValue.trim().isEmpty()) return null;
        String[] patterns = {
                "yyyyMMdd'T'HHmmss.SSSZ",
                "yyyyMMdd'T'HHmmssZ",
                "yyyyMMdd'T'HHmmss.SSS",
                "yyyyMMdd'T'HHmmss",
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd'T'HH:mm:ss"
        };
        String value = rawValue.trim();
        // SimpleDateFormat's Z expects a +hhmm offset, so a trailing Z becomes +0000 and an offset
        // such as +05:30 loses its colon to become +0530.
        if (value.endsWith("Z")) {
            value = value.substring(0, value.length() - 1) + "+0000";
        } else if (value.matches(".*[+-]\\d{2}:\\d{2}$")) {
            int zoneIndex = value.length() - 3;
            value = value.substring(0, zoneIndex) + value.substring(zoneIndex + 1);
        }
        // Patterns are tried from most to least specific. A pattern counts only if it consumes the
        // whole string, so a shorter pattern cannot accept a prefix and silently drop the
        // milliseconds or the zone.
        for (String pattern : patterns) {
            SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
            formatter.setLenient(false);
            // Values without a zone are read as UTC.
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date parsed = formatter.parse(value, position);
            if (parsed != null && position.getIndex() == value.length()) return parsed;
        }
        return null;
    }

    private static int parseIntOrDefault(String value) {
        if (value == null) return -1;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Shows the start time plus the whole seconds elapsed in the video, formatted in the device's
     * default time zone.
     */
    private static final class TimestampOverlay extends TextOverlay {
        private final long startTimeMillis;
        private final int textSize;
        private final int textColor;
        private final StaticOverlaySettings overlaySettings;
        private final SimpleDateFormat dateFormat;
        private SpannableString cachedText;
        /**
         * Long.MIN_VALUE never equals a real second, which forces the first build together with
         * the null check.
         */
        private long cachedSecond = Long.MIN_VALUE;

        TimestampOverlay(long startTimeMillis, int textSize, int textColor,
                         StaticOverlaySettings overlaySettings) {
            this.startTimeMillis = startTimeMillis;
            this.textSize = textSize;
            this.textColor = textColor;
            this.overlaySettings = overlaySettings;
            dateFormat = new SimpleDateFormat("MM-dd-yyyy EEE HH:mm:ss", Locale.US);
            dateFormat.setTimeZone(TimeZone.getDefault());
        }

        @Override
        public OverlaySettings getOverlaySettings(long presentationTimeUs) {
            return overlaySettings;
        }

        @Override
        public synchronized SpannableString getText(long presentationTimeUs) {
            long second = Math.max(0L, presentationTimeUs / 1_000_000L);
            if (cachedText == null || cachedSecond != second) {
                String text = dateFormat.format(new Date(startTimeMillis + second * 1_000L));
                cachedText = new SpannableString(text);
                cachedText.setSpan(new ForegroundColorSpan(textColor),
                        0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Draws an opaque black box behind the text.
                cachedText.setSpan(new BackgroundColorSpan(0xff000000),
                        0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // false makes the size a pixel count rather than dp.
                cachedText.setSpan(new AbsoluteSizeSpan(textSize, false),
                        0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                cachedSecond = second;
            }
            return cachedText;
        }
    }
}

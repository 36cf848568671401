/*
 * Runs at most one media import, export or delete batch at a time on a background thread and
 * reports to one weakly held listener on the main thread. Each async entry point copies the
 * caller's list, claims the run through begin(), then queues the matching *FilesSync loop wrapped
 * in runSafely. The loops poll the shared cancelled flag between items, and between buffers while
 * importing, and publish Progress snapshots that are either throttled or forced. A run ends with
 * reportFinished and then deliverResult, which clears the active state and keeps the Result until
 * takeResult reads it. Exports go through MediaExporter with a callback, and deletes call
 * File.delete directly.
 */
package cyvovel.aiocam;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton owner for long-running media file transfers.
 *
 * <p>Filesystem work runs on a single background thread, while imported files
 * are copied to a temporary file and renamed to the final gallery name only
 * after the entire copy succeeds. Progress and results are delivered to a
 * listener held through a {@link WeakReference}.</p>
 */
final class MediaTransferManager {

    /**
     * Smallest gap between two unforced progress posts; a forced post bypasses it and restarts the
     * window.
     */
    private static final long PROGRESS_NOTIFY_INTERVAL_MS = 200L;
    /**
     * Read size for import copies: 131072 bytes per read, and each read may post a throttled
     * progress update.
     */
    private static final int COPY_BUFFER_SIZE = 128 * 1024;

    /**
     * Kind of batch a run performs; it is carried unchanged into every Progress and Result of that
     * run.
     */
    enum Operation {
        IMPORT,
        EXPORT,
        DELETE
    }

    /**
     * Phase shown in progress. Imports use COPYING, exports add VERIFYING and DELETING from
     * MediaExporter callbacks, and deletes use DELETING; once cancel() is called, every snapshot
     * reports CANCELLING instead.
     */
    enum Stage {
        PREPARING,
        COPYING,
        VERIFYING,
        DELETING,
        FINALIZING,
        CANCELLING
    }

    /**
     * Receives callbacks only on the main looper, because every dispatch goes through mainHandler.
     */
    interface Listener {
        void onProgress(Progress progress);
        void onFinished(Result result);
    }

    /**
     * Immutable snapshot of a running batch; a new instance is built for every update, so a
     * listener can keep one without it changing later.
     */
    static final class Progress {
        final Operation operation;
        final Stage stage;
        final int totalFiles;
        /**
         * One-based position of the file being handled, or 0 before the first file starts.
         */
        final int currentIndex;
        /**
         * Files finished so far, counting both successes and failures; during a byte-level import
         * update it equals the files finished before the current one.
         */
        final int doneCount;
        final int successCount;
        final int failureCount;
        final String fileName;
        final long bytesDone;
        /**
         * -1 means the total is unknown, as in the PREPARING snapshot, in deletes, or in imports
         * where any item's size could not be queried.
         */
        final long bytesTotal;
        /**
         * True once cancel() has set the shared flag, even if the worker has not yet reached a
         * check point.
         */
        final boolean cancelling;

        Progress(Operation operation,
                 Stage stage,
                 int totalFiles,
                 int currentIndex,
                 int doneCount,
                 int successCount,
                 int failureCount,
                 String fileName,
                 long bytesDone,
                 long bytesTotal,
                 boolean cancelling) {
            this.operation = operation;
            this.stage = stage;
            this.totalFiles = totalFiles;
            this.currentIndex = currentIndex;
            this.doneCount = doneCount;
            this.successCount = successCount;
            this.failureCount = failureCount;
            // Null names become empty so listeners can show fileName without a null check.
            this.fileName = fileName == null ? "" : fileName;
            // Negative byte counts are clamped to 0, but bytesTotal is left as is so that -1 can
            // still mean unknown.
            this.bytesDone = Math.max(0L, bytesDone);
            this.bytesTotal = bytesTotal;
            this.cancelling = cancelling;
        }
    }

    /**
     * Final summary of a run, kept in the result field after completion until takeResult clears
     * it.
     */
    static final class Result {
        final Operation operation;
        final int totalFiles;
        final int succeededCount;
        final int failedCount;
        final boolean wasCancelled;
        /**
         * Set when at least one audio file was exported, as judged by MediaFileUtils.isAudioFile.
         */
        final boolean musicExported;
        /**
         * Set when at least one exported file was not judged audio.
         */
        final boolean dcimExported;
        final boolean wasMoved;
        /**
         * Completed moves where MediaExporter reported SOURCE_DELETED.
         */
        final int deletedSources;
        /**
         * Completed exports in move mode whose result was not SOURCE_DELETED.
         */
        final int skippedCount;

        /**
         * Shorter form for imports, deletes and crash results; it fills wasMoved false and both
         * move counters with 0.
         */
        Result(Operation operation,
               int totalFiles,
               int succeededCount,
               int failedCount,
               boolean wasCancelled,
               boolean musicExported,
               boolean dcimExported) {
            this(operation, totalFiles, succeededCount, failedCount, wasCancelled, musicExported, dcimExported,
                    false, 0, 0);
        }

        Result(Operation operation,
               int totalFiles,
               int succeededCount,
               int failedCount,
               boolean wasCancelled,
               boolean musicExported,
               boolean dcimExported,
               boolean wasMoved,
               int deletedSources,
               int skippedCount) {
            this.operation = operation;
            this.totalFiles = totalFiles;
            this.succeededCount = succeededCount;
            this.failedCount = failedCount;
            this.wasCancelled = wasCancelled;
            this.musicExported = musicExported;
            this.dcimExported = dcimExported;
            this.wasMoved = wasMoved;
            this.deletedSources = deletedSources;
            this.skippedCount = skippedCount;
        }
    }

    /**
     * Volatile so the double-checked lock in getInstance never hands out a reference that another
     * thread has not finished publishing.
     */
    private static volatile MediaTransferManager instance;

    /**
     * Holds the application context, so the singleton does not keep the caller's Activity alive.
     */
    private final Context context;
    /**
     * Only one queued task runs at a time, and begin() refuses a new run while one is active, so
     * the *FilesSync loops never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared between the caller thread that calls cancel() and the worker that polls it; begin()
     * and deliverResult reset it to false.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Weak, so a listener that is never removed can still be garbage collected; every dispatch
     * re-reads it and skips a cleared reference.
     */
    private WeakReference<Listener> listener = new WeakReference<>(null);
    /**
     * Latest snapshot, updated even when a post is throttled away, so getProgress and a newly set
     * listener see current numbers; null between runs.
     */
    private volatile Progress progress;
    /**
     * Outcome of the last finished run, kept for a listener that was absent when onFinished was
     * posted.
     */
    private volatile Result result;
    private volatile boolean active;
    /**
     * elapsedRealtime of the last progress post; reset to 0 by begin() so the first update of a
     * run is never throttled.
     */
    private volatile long lastNotifyTime;

    private MediaTransferManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Lazily creates the shared instance under a class lock; the context passed on later calls is
     * ignored.
     */
    static MediaTransferManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MediaTransferManager.class) {
                if (instance == null) {
                    instance = new MediaTransferManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns false without queuing work when another run is active or the list is empty;
     * otherwise the import runs later on the worker.
     */
    boolean importAsync(List<Uri> uris, File targetDir) {
        // The copy keeps the worker from seeing changes the caller makes to its list after this
        // returns.
        List<Uri> snapshot = new ArrayList<>(uris);
        // begin() runs on the caller's thread, so a second call made right after this one is
        // rejected at once, before the worker has started.
        if (!begin(Operation.IMPORT, snapshot.size())) {
            return false;
        }
        worker.execute(() -> runSafely(Operation.IMPORT, snapshot.size(),
                () -> importFilesSync(snapshot, targetDir)));
        return true;
    }

    /**
     * With move set, MediaExporter may remove each source after copying; the result then reports
     * deletions and skipped moves separately.
     */
    boolean exportAsync(List<File> files, boolean move) {
        List<File> snapshot = new ArrayList<>(files);
        if (!begin(Operation.EXPORT, snapshot.size())) {
            return false;
        }
        worker.execute(() -> runSafely(Operation.EXPORT, snapshot.size(),
                () -> exportFilesSync(snapshot, move)));
        return true;
    }

    /**
     * Same claim-then-queue pattern as importAsync, with plain file deletion as the work.
     */
    boolean deleteAsync(List<File> files) {
        List<File> snapshot = new ArrayList<>(files);
        if (!begin(Operation.DELETE, snapshot.size())) {
            return false;
        }
        worker.execute(() -> runSafely(Operation.DELETE, snapshot.size(),
                () -> deleteFilesSync(snapshot)));
        return true;
    }

    /**
     * Replaces any earlier listener and, if a run is in progress, posts the current snapshot so a
     * re-created screen can redraw at once.
     */
    synchronized void setListener(Listener newListener) {
        listener = new WeakReference<>(newListener);
        Progress current = progress;
        if (newListener != null && active && current != null) {
            // Posted through dispatchProgressTo so the replay is dropped if yet another listener
            // replaced this one before the post ran.
            mainHandler.post(() -> dispatchProgressTo(newListener, current));
        }
    }

    /**
     * Detaches only when the given listener is still the registered one, so a stale component
     * tearing down cannot detach its newer replacement.
     */
    synchronized void removeListener(Listener target) {
        Listener current = listener.get();
        if (current == target) {
            listener.clear();
        }
    }

    Progress getProgress() {
        return progress;
    }

    boolean isActive() {
        return active;
    }

    /**
     * Requests cancellation only; the worker stops at its next check, between files or between
     * import buffers. Returns false when nothing is running or cancel was already requested.
     */
    synchronized boolean cancel() {
        if (!active || cancelled.get()) {
            return false;
        }
        cancelled.set(true);
        Progress current = progress;
        if (current != null) {
            // Copies the latest counts into a forced CANCELLING snapshot so the UI reacts before
            // the worker notices the flag.
            Progress cancelledProgress = new Progress(current.operation, Stage.CANCELLING,
                    current.totalFiles, current.currentIndex, current.doneCount, current.successCount,
                    current.failureCount, current.fileName, current.bytesDone, current.bytesTotal, true);
            publishProgress(cancelledProgress, true);
        }
        return true;
    }

    /**
     * Hands out the stored result once; a second call returns null until another run finishes.
     */
    synchronized Result takeResult() {
        Result current = result;
        result = null;
        return current;
    }

    /**
     * Claims the manager for a new run: resets the cancel flag and throttle clock, drops any old
     * result, and posts a forced PREPARING snapshot with an unknown byte total.
     */
    private synchronized boolean begin(Operation operation, int totalFiles) {
        if (active || totalFiles <= 0) {
            return false;
        }
        cancelled.set(false);
        active = true;
        result = null;
        lastNotifyTime = 0L;
        Progress initial = new Progress(operation, Stage.PREPARING, totalFiles, 0, 0, 0, 0,
                "", 0L, -1L, false);
        publishProgress(initial, true);
        return true;
    }

    /**
     * Looks up name, MIME type and size for each Uri before any copying, so an overall byte total
     * can be shown from the start.
     */
    private List<FileItem> queryItems(List<Uri> uris) {
        List<FileItem> items = new ArrayList<>(uris.size());
        ContentResolver resolver = context.getContentResolver();
        for (Uri uri : uris) {
            String displayName = queryDisplayName(resolver, uri);
            String mime = resolver.getType(uri);
            long size = querySize(resolver, uri);
            // An item passes if either its MIME type or its display name is accepted; unsupported
            // items are later counted as failures without being opened.
            boolean supported = MediaFileUtils.isSupportedMimeType(mime)
                    || MediaFileUtils.isImageOrMediaName(displayName);
            items.add(new FileItem(uri, displayName, size, supported));
        }
        return items;
    }

    /**
     * Sums item sizes, giving up at the first unknown one: sizes 100 and -1 give -1, so progress
     * is shown without a byte total.
     */
    private long totalSize(List<FileItem> items) {
        long total = 0L;
        for (FileItem item : items) {
            if (item.size < 0L) {
                return -1L;
            }
            total += item.size;
        }
        return total;
    }

    /**
     * Decides how far bytesDone moves after one import item. With known sizes it adds the expected
     * size even if the copy stopped early, so it lands on the planned total; for example, a
     * 400-byte item that failed after 380 bytes still adds 400. With an unknown size or total, it
     * adds what was actually copied, 380 in that case.
     */
    private long addBytes(long done, long expected, long actual, long total) {
        if (total < 0L || expected < 0L) {
            return done + Math.max(0L, actual);
        }
        return done + expected;
    }

    private void reportProgress(Operation operation,
                                Stage stage,
                                int totalFiles,
                                int currentIndex,
                                int doneCount,
                                int successCount,
                                int failureCount,
                                String fileName,
                                long bytesDone,
                                long bytesTotal,
                                boolean force) {
        // The cancel flag overrides the stage and is read at build time, so snapshots built after
        // cancel() report CANCELLING.
        Stage effectiveStage = cancelled.get() ? Stage.CANCELLING : stage;
        publishProgress(new Progress(operation, effectiveStage, totalFiles, currentIndex,
                doneCount, successCount, failureCount, fileName, bytesDone, bytesTotal,
                cancelled.get()), force);
    }

    /**
     * Posts the last progress of a run with currentIndex and doneCount both set to the processed
     * count and no file name, always forced.
     */
    private void reportFinished(Operation operation,
                                int totalFiles,
                                int processed,
                                int succeeded,
                                int failed,
                                long bytesDone,
                                long bytesTotal,
                                boolean cancelledResult) {
        Stage finalStage = cancelledResult ? Stage.CANCELLING : Stage.FINALIZING;
        Progress finalProgress = new Progress(operation, finalStage, totalFiles, processed,
                processed, succeeded, failed, "", bytesDone, bytesTotal, cancelledResult);
        publishProgress(finalProgress, true);
    }

    /**
     * Throttles unforced updates: with the last post at 1000 ms, an update at 1150 ms is only
     * stored, and one at 1210 ms is posted. Forced updates, such as file completions, stage
     * changes and cancellation, are always posted.
     */
    private void publishProgress(Progress snapshot, boolean force) {
        progress = snapshot;
        long now = SystemClock.elapsedRealtime();
        if (!force && now - lastNotifyTime < PROGRESS_NOTIFY_INTERVAL_MS) {
            return;
        }
        lastNotifyTime = now;
        // The snapshot captured here is delivered even if newer ones replace it in progress before
        // the main thread runs.
        mainHandler.post(() -> dispatchProgress(snapshot));
    }

    private void dispatchProgress(Progress snapshot) {
        Listener current = listener.get();
        if (current != null) {
            current.onProgress(snapshot);
        }
    }

    /**
     * Delivers only if target is still the registered listener when the post runs.
     */
    private void dispatchProgressTo(Listener target, Progress snapshot) {
        Listener current = listener.get();
        if (current == target) {
            current.onProgress(snapshot);
        }
    }

    /**
     * Ends a run. Clearing active and progress before the post means onFinished already sees
     * isActive() false, and the stored result lets takeResult recover it.
     */
    private synchronized void deliverResult(Result outcome) {
        active = false;
        progress = null;
        result = outcome;
        // Reset here so a cancel requested at the very end does not leak into the next run.
        cancelled.set(false);
        mainHandler.post(() -> dispatchResult(outcome));
    }

    private void dispatchResult(Result outcome) {
        Listener current = listener.get();
        if (current != null) {
            current.onFinished(outcome);
        }
    }

    /**
     * Last guard for a run: if a RuntimeException escapes the work, pending files are passed to
     * FileOperationRecovery, and a result reporting every file as failed is delivered.
     */
    private void runSafely(Operation operation, int totalFiles, Runnable work) {
        try {
            work.run();
        } catch (RuntimeException ignored) {
            FileOperationRecovery.recoverPendingFiles(context);
            // Skipped when the work had already reached deliverResult before throwing, so a second
            // result is never posted.
            if (active) {
                deliverResult(new Result(operation, totalFiles, 0, totalFiles, false, false, false));
            }
        }
    }

    /**
     * Imports each Uri in order, updating done, success, failed and bytesDone, then posts a final
     * progress and a result; a cancel stops the loop without counting the interrupted item.
     */
    private void importFilesSync(List<Uri> uris, File targetDir) {
        List<FileItem> items = queryItems(uris);
        long totalBytes = totalSize(items);
        boolean cancelledResult = false;
        long bytesDone = 0L;
        int done = 0;
        int success = 0;
        int failed = 0;

        for (int i = 0; i < items.size(); i++) {
            try {
                // Checked before each item, so a cancel between files stops before the next file
                // is opened.
                if (cancelled.get()) {
                    cancelledResult = true;
                    break;
                }
                FileItem item = items.get(i);
                // Unsupported items are skipped but still advance the byte count by their known
                // size, so the bar stays consistent with the total.
                if (!item.supported) {
                    failed++;
                    done++;
                    if (totalBytes >= 0L && item.size >= 0L) {
                        bytesDone += item.size;
                    }
                    reportProgress(Operation.IMPORT, Stage.COPYING, items.size(), i + 1,
                            done, success, failed, item.displayName, bytesDone, totalBytes, true);
                    continue;
                }

                File tempTarget = null;
                File target = null;
                long[] copiedBytes = {0L};
                try {
                    // The temporary file sits in the target directory itself, which lets renameTo
                    // move it into place without copying again.
                    tempTarget = File.createTempFile(".import-", ".part", targetDir);
                    FileOperationRecovery.markPendingFile(context, tempTarget);
                    // The final name is chosen after the temporary file is created and is only
                    // used when the copy completes.
                    target = uniqueTargetFile(targetDir, item.displayName, i);
                    copyUriToFile(item, tempTarget, target, i, items.size(), bytesDone,
                            totalBytes, success, failed, item.displayName, copiedBytes);
                    success++;
                } catch (CancelledException ignored) {
                    cancelledResult = true;
                } catch (IOException | RuntimeException ignored) {
                    failed++;
                } finally {
                    // After a successful rename the temporary path no longer exists, so this
                    // deletes only leftovers from failed or cancelled copies.
                    if (tempTarget != null && tempTarget.exists()) {
                        tempTarget.delete();
                    }
                    // Runs on every path, including success, so no pending mark outlives the item.
                    FileOperationRecovery.clearPending(context);
                }
                // A cancelled item is neither counted as done nor added to bytesDone.
                if (cancelledResult) {
                    break;
                }
                done++;
                // copiedBytes holds the partial count even when the copy threw, which addBytes
                // uses when sizes are unknown.
                bytesDone = addBytes(bytesDone, item.size, copiedBytes[0], totalBytes);
                reportProgress(Operation.IMPORT, Stage.COPYING, items.size(), i + 1,
                        done, success, failed, item.displayName, bytesDone, totalBytes, true);
            } catch (RuntimeException unexpected) {
                // An unexpected failure stops the run; items not yet processed count as failed.
                failed += Math.max(0, items.size() - done);
                // For example, with 5 items and 2 done, 3 more are added to failed before
                // stopping.
                break;
            }
        }
        reportFinished(Operation.IMPORT, items.size(), done, success, failed, bytesDone, totalBytes, cancelledResult);
        deliverResult(new Result(Operation.IMPORT, items.size(), success, failed,
                cancelledResult, false, false));
    }

    /**
     * Streams one Uri into tempTarget, posting throttled byte progress, and renames it to target
     * only after the streams are closed and no cancel was seen. Partial byte counts are returned
     * through copiedBytes[0], because the method may exit by throwing.
     */
    private void copyUriToFile(FileItem item,
                               File tempTarget,
                               File target,
                               int index,
                               int totalFiles,
                               long bytesDone,
                               long totalBytes,
                               int success,
                               int failed,
                               String fileName,
                               long[] copiedBytes) throws IOException, CancelledException {
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        try (InputStream input = context.getContentResolver().openInputStream(item.uri);
             OutputStream output = new FileOutputStream(tempTarget)) {
            // openInputStream may return null for some providers; that is reported as an I/O
            // failure of this item.
            if (input == null) {
                throw new IOException("Unable to open import source");
            }
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked after each read and before writing, so a cancel stops within one 128 KiB
                // buffer.
                if (cancelled.get()) {
                    throw new CancelledException();
                }
                output.write(buffer, 0, read);
                copiedBytes[0] += read;
                // doneCount is index, the files finished before this one, since the current file
                // is not done yet.
                reportProgress(Operation.IMPORT, Stage.COPYING, totalFiles, index + 1,
                        index, success, failed, fileName, bytesDone + copiedBytes[0], totalBytes, false);
            }
            output.flush();
        }
        // Catches a cancel that arrived during the last read, before the file gets its final name.
        if (cancelled.get()) {
            throw new CancelledException();
        }
        // renameTo reports failure by returning false, which is turned into an IOException so the
        // item counts as failed and the temporary file is deleted.
        if (!tempTarget.renameTo(target)) {
            throw new IOException("Unable to finalize imported media file");
        }
        FileOperationRecovery.clearPending(context);
        // The gallery count is raised only after the file is in its final place.
        new RecordingSettings(context).incrementGalleryCount();
    }

    /**
     * Exports each file through MediaExporter, adding to bytesDone with sizes read before each
     * export, then posts final progress and a result that includes move statistics.
     */
    private void exportFilesSync(List<File> files, boolean move) {
        boolean cancelledResult = false;
        boolean musicExported = false;
        boolean dcimExported = false;
        long bytesDone = 0L;
        long bytesTotal = 0L;
        // The byte total is fixed up front from files that exist; null entries and non-files add
        // 0.
        for (File file : files) {
            if (file != null && file.isFile()) {
                bytesTotal += Math.max(0L, file.length());
            }
        }
        final long totalBytes = bytesTotal;
        int done = 0;
        int success = 0;
        int failed = 0;
        int deletedSources = 0;
        int skippedCount = 0;
        for (int i = 0; i < files.size(); i++) {
            if (cancelled.get()) {
                cancelledResult = true;
                break;
            }
            File file = files.get(i);
            String fileName = file == null ? "" : file.getName();
            // Length is read before exporting because after a move deletes the source,
            // File.length() returns 0.
            long fileSize = file == null ? 0L : Math.max(0L, file.length());
            long[] copiedBytes = new long[] {0L};
            // Frozen copies of the loop state, because the anonymous callback can capture only
            // effectively final locals.
            final int operationIndex = i;
            final int doneBeforeFile = done;
            final int successBeforeFile = success;
            final int failedBeforeFile = failed;
            final long bytesDoneBeforeFile = bytesDone;
            final String currentFileName = fileName;
            // Decided before the export, while a moved source still exists.
            boolean isAudio = MediaFileUtils.isAudioFile(file);
            MediaExporter.ExportResult exportResult;
            // Missing or non-regular entries fail without calling MediaExporter.
            if (file == null || !file.isFile()) {
                exportResult = MediaExporter.ExportResult.FAILED;
            } else {
                exportResult = MediaExporter.exportFile(context, file, move,
                        new MediaExporter.ExportCallback() {
                    @Override
                    public void onProgress(long delta) {
                        // Negative deltas are ignored so the byte count never goes backwards.
                        copiedBytes[0] += Math.max(0L, delta);
                        reportProgress(Operation.EXPORT, Stage.COPYING, files.size(),
                                operationIndex + 1, doneBeforeFile, successBeforeFile,
                                failedBeforeFile, currentFileName,
                                bytesDoneBeforeFile + copiedBytes[0], totalBytes, false);
                    }

                    @Override
                    public void onVerifying() {
                        reportProgress(Operation.EXPORT, Stage.VERIFYING, files.size(),
                                operationIndex + 1, doneBeforeFile, successBeforeFile,
                                failedBeforeFile, currentFileName,
                                bytesDoneBeforeFile + copiedBytes[0], totalBytes, true);
                    }

                    @Override
                    public boolean isCancelled() {
                        return cancelled.get();
                    }

                    @Override
                    public void onFinishing() {
                        reportProgress(Operation.EXPORT, Stage.DELETING, files.size(),
                                operationIndex + 1, doneBeforeFile, successBeforeFile,
                                failedBeforeFile, currentFileName,
                                bytesDoneBeforeFile + copiedBytes[0], totalBytes, true);
                    }
                });
            }
            if (exportResult == MediaExporter.ExportResult.CANCELLED) {
                cancelledResult = true;
                break;
            }
            // Any completed result counts as a success; the branches below only sort completed
            // moves into deleted or skipped.
            if (exportResult.isCompleted()) {
                success++;
                if (exportResult == MediaExporter.ExportResult.SOURCE_DELETED) {
                    deletedSources++;
                    // Each removed source lowers the gallery count by one.
                    new RecordingSettings(context).decrementGalleryCount(1);
                } else if (move) {
                    skippedCount++;
                }
                // Only successful exports set a flag; a file counts as music if audio, and as DCIM
                // otherwise.
                if (isAudio) {
                    musicExported = true;
                } else {
                    dcimExported = true;
                }
            } else {
                failed++;
            }
            done++;
            // Adds the size measured before export, so bytesDone ends at bytesTotal when every
            // file is processed.
            bytesDone += fileSize;
            reportProgress(Operation.EXPORT, Stage.COPYING, files.size(), operationIndex + 1,
                    done, success, failed, fileName, bytesDone, bytesTotal, true);
        }
        reportFinished(Operation.EXPORT, files.size(), done, success, failed, bytesDone, bytesTotal, cancelledResult);
        // Also marks the run cancelled when cancel() came in after the last file's check.
        deliverResult(new Result(Operation.EXPORT, files.size(), success, failed,
                cancelledResult || cancelled.get(), musicExported, dcimExported, move, deletedSources, skippedCount));
    }

    /**
     * Deletes files one by one without byte tracking, reporting 0 of an unknown total.
     */
    private void deleteFilesSync(List<File> files) {
        boolean cancelledResult = false;
        int done = 0;
        int success = 0;
        int failed = 0;
        for (int i = 0; i < files.size(); i++) {
            if (cancelled.get()) {
                cancelledResult = true;
                break;
            }
            File file = files.get(i);
            String fileName = file == null ? "" : file.getName();
            boolean deleted;
            try {
                // A file that no longer exists counts as deleted; a null entry counts as a
                // failure.
                deleted = file != null && (!file.exists() || file.delete());
            } catch (RuntimeException ignored) {
                deleted = false;
            }
            if (deleted) {
                success++;
                // The gallery count drops once per successful entry, including files that were
                // already gone.
                new RecordingSettings(context).decrementGalleryCount(1);
            } else {
                failed++;
            }
            done++;
            reportProgress(Operation.DELETE, Stage.DELETING, files.size(), i + 1,
                    done, success, failed, fileName, 0L, -1L, true);
        }
        reportFinished(Operation.DELETE, files.size(), done, success, failed, 0L, -1L, cancelledResult);
        deliverResult(new Result(Operation.DELETE, files.size(), success, failed,
                cancelledResult, false, false));
    }

    /**
     * Builds a name from SC, a millisecond timestamp, the item index and the original extension;
     * for clip.mp4 at index 2, SC<stamp>_2.mp4, then SC<stamp>_2_1.mp4, SC<stamp>_2_2.mp4 while
     * earlier names exist.
     */
    private File uniqueTargetFile(File targetDir, String displayName, int index) {
        int dot = displayName.lastIndexOf('.');
        // dot > 0 excludes names whose only dot is the first character, so such a name gets no
        // extension.
        String extension = dot > 0 ? displayName.substring(dot) : "";
        String stamp = new SimpleDateFormat("yyMMdd_HHmmssSSS", Locale.US).format(new Date());
        File target = new File(targetDir, "SC" + stamp + "_" + index + extension);
        int suffix = 1;
        while (target.exists()) {
            target = new File(targetDir, "SC" + stamp + "_" + index + "_" + suffix + extension);
            suffix++;
        }
        return target;
    }

    /**
     * Prefers the provider's non-blank DISPLAY_NAME; if the query fails or gives none, falls back
     * to imported plus an extension from the MIME type, if one is known.
     */
    private String queryDisplayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String name = cursor.getString(idx);
                    if (name != null && !name.trim().isEmpty()) {
                        return name;
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        String mime = resolver.getType(uri);
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        return extension == null ? "imported" : "imported." + extension;
    }

    /**
     * Returns the provider's SIZE clamped to at least 0, or -1 when the column is missing, null or
     * the query fails; callers treat -1 as unknown.
     */
    private long querySize(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (index >= 0 && !cursor.isNull(index)) {
                    return Math.max(0L, cursor.getLong(index));
                }
            }
        } catch (RuntimeException ignored) {
        }
        return -1L;
    }

    /**
     * Result of the metadata query for one import source; size -1 means unknown.
     */
    private static final class FileItem {
        final Uri uri;
        final String displayName;
        final long size;
        final boolean supported;

        FileItem(Uri uri, String displayName, long size, boolean supported) {
            this.uri = uri;
            this.displayName = displayName;
            this.size = size;
            this.supported = supported;
        }
    }

    /**
     * Checked exception that lets copyUriToFile unwind to importFilesSync, where it is told apart
     * from I/O failures so the run ends as cancelled.
     */
    private static final class CancelledException extends Exception {
    }
}

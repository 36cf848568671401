/*
 * Robolectric tests for the gallery transfer layer: MediaTransferManager jobs, FileExporter's
 * copy-then-verify step, FileOperationRecovery's pending marks and StorageBudgets' margin
 * arithmetic. One fake ContentProvider, Store, serves as both the MediaStore and a document
 * picker, mapping URIs to real files on the Robolectric disk. setUp clears the manager singleton,
 * runs AsyncTasks inline, reports ample free space and registers Store under the "media"
 * authority. Each test queues a job, calls finish() to drain the worker and the main looper, then
 * checks takeResult(), listener calls, files and the gallery count. tearDown stops the worker and
 * clears the singleton again, so no test inherits a queue.
 */
package cyvovel.aiocam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** The transfer rules under the gallery jobs: move with verification, import, delete progress, cancel, recovery. */
@RunWith(RobolectricTestRunner.class)
public class MediaTransferTest {
    /**
     * Authority of the picker-side Store; offer() builds its URIs under it and the import test
     * registers a second Store instance with it.
     */
    static final String PICKER = "picker.test";

    /** A small MediaStore (insert places a row's file under its RELATIVE_PATH) and system picker in one. */
    public static class Store extends ContentProvider {
        /**
         * URI-to-file map for both roles; its size also supplies the next id in offer() and
         * insert().
         */
        final Map<Uri, File> files = new LinkedHashMap<>();
        /**
         * Only offer() fills this, so rows made by insert() have no type and getType returns null
         * for them.
         */
        final Map<Uri, String> types = new HashMap<>();

        Uri offer(File file, String type) {
            Uri uri = Uri.parse("content://" + PICKER + "/" + files.size());
            files.put(uri, file);
            types.put(uri, type);
            return uri;
        }

        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // Places the row the way MediaStore would: RELATIVE_PATH "DCIM/4OP" and DISPLAY_NAME
            // "half.jpg" give <external>/DCIM/4OP/half.jpg, the same file album(DIRECTORY_DCIM)
            // later points at.
            File file = new File(Environment.getExternalStoragePublicDirectory(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                    values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // Creates the album folder so the exporter can open the new row for writing.
            file.getParentFile().mkdirs();
            // Row ids start at 1; the first insert into an empty store returns
            // EXTERNAL_CONTENT_URI with /1 appended.
            Uri row = ContentUris.withAppendedId(uri, files.size() + 1);
            files.put(row, file);
            return row;
        }

        /**
         * Unknown URIs throw, which is how an import or export sees a row that is gone.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = files.get(uri);
            if (file == null) throw new FileNotFoundException(uri.toString());
            // The stream over the descriptor closes it; a second close would reach Robolectric's descriptor
            // hook, which needs java.io opened to reflection (refused on Java 17 without --add-opens).
            return new ParcelFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))) {
                @Override public void close() { }
            };
        }

        /**
         * Answers with the two OpenableColumns a picker reports, name and byte length; an unknown
         * URI yields a null cursor.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = files.get(uri);
            if (file == null) return null;
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }

        @Override public String getType(Uri uri) { return types.get(uri); }

        /**
         * Changes nothing; it only reports one row updated for a known URI and zero otherwise.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return files.containsKey(uri) ? 1 : 0;
        }

        /**
         * Removing the row also deletes its file, so recovery that deletes a pending row removes
         * the half-written file too.
         */
        @Override public int delete(Uri uri, String selection, String[] args) {
            File file = files.remove(uri);
            if (file == null) return 0;
            file.delete();
            return 1;
        }
    }

    /** Storage both test classes start from: plenty of free space, a MediaStore, no intro, a fresh transfer manager. */
    static Store setUpStorage(Context context) {
        // getInstance builds a new manager, with its own worker, only once this field is null.
        ReflectionHelpers.setStaticField(MediaTransferManager.class, "instance", null);
        // AsyncTask bodies run on the calling thread instead of a background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // StatFs for "/" reports a million blocks total, free and available, so no free-space
        // check refuses a job.
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000);
        // commit() writes synchronously, so the flag is stored before any screen or job reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("spGalleryIntroSeen", true).commit();
        // MediaStore URIs use the "media" authority, so the manager's inserts, opens and deletes
        // land in this Store.
        return Robolectric.setupContentProvider(Store.class, "media");
    }

    /** Waits (bounded) until the single transfer thread has run what was queued, then delivers its posts. */
    static void finish(MediaTransferManager manager) throws Exception {
        // The manager's private executor, read by reflection.
        ExecutorService worker = ReflectionHelpers.getField(manager, "worker");
        // The worker runs tasks in submission order, so this empty task finishes only after every
        // job queued before it; a hung job fails the test after 10 seconds with a
        // TimeoutException.
        worker.submit(() -> { }).get(10, TimeUnit.SECONDS);
        // Delivers the progress and result posts the job left on the main thread.
        ShadowLooper.idleMainLooper();
    }

    static File write(File dir, String name, byte[] bytes) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        // Byte i is i*31+seed truncated to a byte, so files with different seeds differ and a
        // swapped or shifted copy fails assertArrayEquals.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + seed);
        return data;
    }

    static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * The 4OP album under a public folder, created if missing; exports are expected here.
     */
    static File album(String publicDir) {
        File album = new File(Environment.getExternalStoragePublicDirectory(publicDir), "4OP");
        album.mkdirs();
        return album;
    }

    private Context context;
    private Store store;
    private File dir;
    private MediaTransferManager manager;
    private RecordingSettings settings;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        store = setUpStorage(context);
        // The app's own picture folder, the source of exports and the target of imports.
        dir = StorageUtils.getPicturesDir(context, true);
        manager = MediaTransferManager.getInstance(context);
        settings = new RecordingSettings(context);
    }

    @After
    public void tearDown() {
        ((ExecutorService) ReflectionHelpers.getField(manager, "worker")).shutdownNow();
        ReflectionHelpers.setStaticField(MediaTransferManager.class, "instance", null);
    }

    @Test
    public void moveCopiesAudioToMusicAndImagesToDcimThenDeletesVerifiedOriginals() throws Exception {
        byte[] photoBytes = bytes(300_000, 1), songBytes = bytes(5_000, 2);
        File photo = write(dir, "a.jpg", photoBytes);
        File song = write(dir, "b.m4a", songBytes);
        // Two files, two counts: the move must bring the gallery count back to 0.
        for (int i = 0; i < 2; i++) settings.incrementGalleryCount();

        // The true flag requests a move, so sources are deleted after their copies verify.
        assertTrue(manager.exportAsync(Arrays.asList(photo, song), true));
        finish(manager);

        // takeResult hands over the finished job's result once; a second call returns null, as the
        // cancel test shows.
        MediaTransferManager.Result result = manager.takeResult();
        assertEquals(2, result.succeededCount);
        assertEquals(2, result.deletedSources);
        assertTrue(result.wasMoved && result.dcimExported && result.musicExported);
        // Images go to DCIM/4OP and audio to Music/4OP, byte for byte.
        assertArrayEquals(photoBytes, read(new File(album(Environment.DIRECTORY_DCIM), "a.jpg")));
        assertArrayEquals(songBytes, read(new File(album(Environment.DIRECTORY_MUSIC), "b.m4a")));
        assertFalse(photo.exists() || song.exists());
        assertEquals(0, settings.getGalleryCount());
    }

    /** An in-memory export target; readBack replaces what verification reads back. */
    static class Target implements FileExporter.ExportTarget {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * Null means verification reads back exactly what was written to out.
         */
        byte[] readBack;
        /**
         * The answer shouldDeleteSource gives; false keeps the source even on a verified move.
         */
        boolean mayDelete = true;
        /**
         * Set only by abort(), so the tests can tell an aborted export from a merely retained one.
         */
        boolean aborted;

        @Override public OutputStream openDestination() { return out; }
        @Override public boolean shouldDeleteSource() { return mayDelete; }
        @Override public void commit() { }
        @Override public InputStream openDestinationForReading() {
            return new ByteArrayInputStream(readBack != null ? readBack : out.toByteArray());
        }
        @Override public void abort() { aborted = true; }
    }

    @Test
    public void moveDeletesTheSourceOnlyAfterTheCopyHashesTheSame() throws Exception {
        byte[] data = bytes(200_000, 3);
        File source = write(dir, "c.mp4", data);

        // Same length, one bit flipped at offset 150,000: only the content hash can catch it, and
        // the result is FAILED with the target aborted and the source kept.
        Target corrupt = new Target();
        corrupt.readBack = data.clone();
        corrupt.readBack[150_000] ^= 1;
        assertEquals(FileExporter.ExportResult.FAILED, FileExporter.export(source, corrupt, true, null));
        assertTrue(corrupt.aborted && source.exists());

        Target truncated = new Target();
        // One byte short: a truncated copy also fails and aborts.
        truncated.readBack = Arrays.copyOf(data, data.length - 1);
        assertEquals(FileExporter.ExportResult.FAILED, FileExporter.export(source, truncated, true, null));
        assertTrue(truncated.aborted && source.exists());

        Target notMarked = new Target();
        // The copy verifies but the target refuses deletion, giving SOURCE_RETAINED with no abort.
        notMarked.mayDelete = false;
        assertEquals(FileExporter.ExportResult.SOURCE_RETAINED, FileExporter.export(source, notMarked, true, null));
        assertFalse(notMarked.aborted);
        assertTrue(source.exists());

        Target copy = new Target();
        // An empty read-back would fail verification, yet a plain copy (false) still returns
        // SUCCESS, so copy-only exports do not depend on the read-back.
        copy.readBack = new byte[0];
        assertEquals(FileExporter.ExportResult.SUCCESS, FileExporter.export(source, copy, false, null));
        assertArrayEquals(data, copy.out.toByteArray());
        assertTrue(source.exists());

        Target good = new Target();
        // Read-back equals what was written, so the move deletes the source.
        assertEquals(FileExporter.ExportResult.SOURCE_DELETED, FileExporter.export(source, good, true, null));
        assertArrayEquals(data, good.out.toByteArray());
        assertFalse(source.exists());
        // The source was deleted just above, so exporting it again fails.
        assertEquals(FileExporter.ExportResult.FAILED, FileExporter.export(source, new Target(), true, null));
    }

    @Test
    public void deleteProgressCountsFilesNotBytes() throws Exception {
        List<File> files = new ArrayList<>();
        for (int i = 0; i < 3; i++) files.add(write(dir, "d" + i + ".jpg", bytes(1000, i)));
        // Never written: a file already missing still counts as deleted (four successes).
        files.add(new File(dir, "already-gone.jpg"));
        for (int i = 0; i < 4; i++) settings.incrementGalleryCount();
        List<MediaTransferManager.Progress> seen = new ArrayList<>();
        List<MediaTransferManager.Result> results = new ArrayList<>();
        MediaTransferManager.Listener listener = new MediaTransferManager.Listener() {
            @Override public void onProgress(MediaTransferManager.Progress progress) { seen.add(progress); }
            @Override public void onFinished(MediaTransferManager.Result result) { results.add(result); }
        };
        manager.setListener(listener);

        assertTrue(manager.deleteAsync(files));
        finish(manager);

        // Four files give six events with doneCount 0,1,2,3,4,4: one before any file, one per file
        // and a final one.
        assertEquals(6, seen.size());
        for (int i = 0; i < seen.size(); i++) {
            MediaTransferManager.Progress progress = seen.get(i);
            // A negative bytesTotal with bytesDone 0 marks the byte figures as unknown; delete
            // reports files, not bytes.
            assertTrue(progress.bytesTotal < 0 && progress.bytesDone == 0);
            assertEquals(4, progress.totalFiles);
            assertEquals(Math.min(i, 4), progress.doneCount);
        }
        assertEquals(4, seen.get(5).successCount);
        assertEquals(4, results.get(0).succeededCount);
        for (File file : files) assertFalse(file.exists());
        assertEquals(0, settings.getGalleryCount());
    }

    @Test
    public void oneTransferAtATimeAndCancelStopsBeforeTheNextFile() throws Exception {
        File keep = write(dir, "e.jpg", bytes(10, 4));
        // An empty list is refused rather than started.
        assertFalse(manager.deleteAsync(new ArrayList<>()));
        // Nothing runs yet, so there is nothing to cancel.
        assertFalse(manager.cancel());
        // The gate blocks the single worker, so the next job stays queued and can be cancelled
        // before it touches any file.
        CountDownLatch gate = new CountDownLatch(1);
        ExecutorService worker = ReflectionHelpers.getField(manager, "worker");
        worker.execute(() -> {
            try {
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });

        assertTrue(manager.deleteAsync(Arrays.asList(keep)));
        assertTrue(manager.isActive());
        // Only one transfer at a time: a second job is refused while the first is active.
        assertFalse(manager.exportAsync(Arrays.asList(keep), false));
        assertTrue(manager.cancel());
        // A cancel already requested is not requested again.
        assertFalse(manager.cancel());
        // Frees the worker; the cancelled delete then stops before its first file, so keep
        // survives.
        gate.countDown();
        finish(manager);

        MediaTransferManager.Result result = manager.takeResult();
        assertTrue(result.wasCancelled);
        assertEquals(0, result.succeededCount);
        assertTrue(keep.exists());
        // The result was already taken.
        assertEquals(null, manager.takeResult());
        // After the cancelled job, a new one is accepted and runs to the end.
        assertTrue(manager.deleteAsync(Arrays.asList(keep)));
        finish(manager);
        assertFalse(keep.exists());
    }

    @Test
    public void importRenamesOnlyCompleteCopiesAndLeavesNoPartFiles() throws Exception {
        // Picked files live outside the album, in the cache folder.
        File outside = new File(context.getCacheDir(), "picked");
        outside.mkdirs();
        byte[] good = bytes(70_000, 5);
        Store picker = Robolectric.setupContentProvider(Store.class, PICKER);
        Uri photo = picker.offer(write(outside, "good.jpg", good), "image/jpeg");
        // A text type is not imported and counts as a failure.
        Uri text = picker.offer(write(outside, "notes.txt", bytes(10, 6)), "text/plain");
        Uri broken = picker.offer(write(outside, "broken.mp4", bytes(300_000, 7)), "video/mp4");
        // Replaces the stream for the video: 200,000 bytes of 1 and then an IOException, a copy
        // that breaks midway.
        org.robolectric.Shadows.shadowOf(context.getContentResolver()).registerInputStream(broken, new InputStream() {
            int left = 200_000;
            @Override public int read() throws IOException {
                if (left-- <= 0) throw new IOException("source went away");
                return 1;
            }
        });

        // Only the jpeg arrives: the text is refused, the video's partial copy is removed, and no
        // .part file stays behind.
        assertTrue(manager.importAsync(Arrays.asList(photo, text, broken), dir));
        finish(manager);

        MediaTransferManager.Result result = manager.takeResult();
        assertEquals(1, result.succeededCount);
        assertEquals(2, result.failedCount);
        File[] left = dir.listFiles();
        assertEquals(1, left.length);
        // The imported photo gets a generated name in this pattern, not its picked name good.jpg.
        assertTrue(left[0].getName().matches("SC\\d{6}_\\d{9}_0\\.jpg"));
        assertArrayEquals(good, read(left[0]));
        // Only the successful import adds to the gallery count.
        assertEquals(1, settings.getGalleryCount());
        // An empty recovery store means every pending mark was cleared after the job.
        assertTrue(context.getSharedPreferences("gallery_file_operation_recovery", 0).getAll().isEmpty());
    }

    @Test
    public void recoveryRemovesHalfDoneWorkAndKeepsWhatItCannotDelete() throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/4OP");
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "half.jpg");
        // Creates a DCIM row in the fake MediaStore, as an export in progress would.
        Uri row = store.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Writes the file that row points at, the half-done export.
        File half = write(album(Environment.DIRECTORY_DCIM), "half.jpg", bytes(10, 8));
        // A leftover .part file from a broken import in the picture folder.
        File part = write(dir, ".import-123.part", bytes(10, 9));
        File photo = write(dir, "f.jpg", bytes(10, 10));
        // Marks the row pending, as a job would before it starts writing.
        FileOperationRecovery.markPendingUri(context, row);

        // Recovery deletes the pending row with its file and the .part file, but leaves finished
        // media alone.
        FileOperationRecovery.recoverPendingFiles(context);
        assertFalse(half.exists() || part.exists());
        assertTrue(photo.exists());
        // False here shows the row's mark was cleared once the row was gone.
        assertFalse(FileOperationRecovery.clearPendingIfMatches(context, row.toString()));

        // A folder with a file in it, which a single File.delete cannot remove.
        File busy = new File(dir, "busy");
        busy.mkdirs();
        write(busy, "inside", bytes(1, 1));
        FileOperationRecovery.markPendingFile(context, busy);
        // Recovery cannot delete the busy folder, so it keeps both the folder and its mark.
        FileOperationRecovery.recoverPendingFiles(context);
        assertTrue(busy.exists());
        // A path that does not match leaves the mark in place; the matching path clears it.
        assertFalse(FileOperationRecovery.clearPendingIfMatches(context, "/other"));
        assertTrue(FileOperationRecovery.clearPendingIfMatches(context, busy.getAbsolutePath()));
    }

    @Test
    public void spaceBudgetAddsAClampedMarginAndOnlyAKnownShortfallCounts() {
        // 1024*1024 is computed in int, well within range, then widened to long.
        long mib = 1024 * 1024;
        // The margin has a floor: 0 bytes still budgets 1 MiB.
        assertEquals(mib, StorageBudgets.cacheBudget(0));
        // 2% of 10 MiB is 0.2 MiB, below the floor, so the margin is 1 MiB.
        assertEquals(10 * mib + mib, StorageBudgets.cacheBudget(10 * mib));
        // At 1024 MiB the margin is 2%, 1024 MiB / 50, about 20.5 MiB.
        assertEquals(1024 * mib + 1024 * mib / 50, StorageBudgets.cacheBudget(1024 * mib));
        // 2% of 10240 MiB would be 204.8 MiB, but the margin is capped at 64 MiB.
        assertEquals(10240 * mib + 64 * mib, StorageBudgets.cacheBudget(10240 * mib));
        // Insufficient only when the first figure exceeds the second; equal passes, and a -1 in
        // either place means unknown and never counts as a shortfall.
        assertTrue(StorageBudgets.createBudget(100, 99).isInsufficient());
        assertFalse(StorageBudgets.createBudget(100, 100).isInsufficient());
        assertFalse(StorageBudgets.createBudget(100, -1).isInsufficient());
        assertFalse(StorageBudgets.createBudget(-1, 0).isInsufficient());
    }
}

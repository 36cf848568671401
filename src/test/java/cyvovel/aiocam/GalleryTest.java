/*
 * Drives the gallery screens end to end in Robolectric over real files in the app's pictures
 * directory: listing, first-visit intro, permission handling, select-and-delete, export, import
 * and its refusals, the full-screen viewer, option settings, ads and recovery. Tests act through
 * views, popup menus and dialogs. They then drain the main looper, and for background work they
 * wait on the transfer manager's or gallery's executor. RecordingSettings is shared with the app,
 * so tests set the gallery count to match the files they create. The MediaTransferManager
 * singleton is shut down and cleared after every test so its worker thread does not carry over.
 */
package cyvovel.aiocam;

import static cyvovel.aiocam.MediaTransferTest.album;
import static cyvovel.aiocam.MediaTransferTest.bytes;
import static cyvovel.aiocam.MediaTransferTest.read;
import static cyvovel.aiocam.MediaTransferTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.ui.PlayerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.request.target.DrawableImageViewTarget;

import common.GalleryPagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** The gallery's jobs, each through GalleryMain / GalleryViewer on media files written into the app's storage. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private Context context;
    private File dir;
    private RecordingSettings settings;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        MediaTransferTest.setUpStorage(context);
        // Fills the field with StorageUtils' pictures directory, the directory the gallery lists
        // and that import writes into.
        dir = StorageUtils.getPicturesDir(context, true);
        settings = new RecordingSettings(context);
    }

    @After
    public void tearDown() {
        ((ExecutorService) ReflectionHelpers.getField(manager(), "worker")).shutdownNow();
        ReflectionHelpers.setStaticField(MediaTransferManager.class, "instance", null);
    }

    private MediaTransferManager manager() {
        return MediaTransferManager.getInstance(context);
    }

    private File media(String name, int minutesAgo) throws IOException {
        // The size argument depends on the name, so photo.jpg gives 2009, which helps keep files
        // with different names apart.
        File file = write(dir, name, bytes(2000 + name.length(), name.charAt(0)));
        // Modification times set the gallery's newest-first order: a file written 1 minute ago
        // sorts before one written 3 minutes ago.
        file.setLastModified(System.currentTimeMillis() - minutesAgo * 60_000L);
        return file;
    }

    private static GalleryMain launch() {
        GalleryMain gallery = Robolectric.buildActivity(GalleryMain.class).setup().get();
        // Runs the tasks the activity posted while starting, such as the scan result, so the grid
        // is filled when this returns.
        ShadowLooper.idleMainLooper();
        return gallery;
    }

    private static void menu(Activity activity, int menuButton, int item) {
        activity.findViewById(menuButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the menu item, the same path a tap on that item
        // would take.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        ShadowLooper.idleMainLooper();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void proceed() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Every text the latest dialog shows. */
    private static String shown() {
        StringBuilder out = new StringBuilder();
        // Walks the dialog's whole view tree depth first, so texts from both custom layouts and
        // standard titles are collected, one per line.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private String str(int id, Object... args) {
        return context.getString(id, args);
    }

    @Test
    public void listsPhotosVideosAndAudioNewestFirstWithThumbnails() throws Exception {
        File photo = media("photo.jpg", 3);
        File song = media("song.m4a", 2);
        File clip = media("clip.mp4", 1);
        media("notes.txt", 0);

        GalleryMain gallery = launch();
        GridView grid = gallery.findViewById(R.id.gallery_grid);

        assertEquals(View.GONE, gallery.findViewById(R.id.scan_progress).getVisibility());
        // notes.txt is not listed. The other three come newest first, by the minutes-ago values 1,
        // 2 and 3.
        assertEquals(Arrays.asList(clip, song, photo), FileSelection.getInstance().getItems());
        assertEquals(3, grid.getAdapter().getCount());
        ImageView photoThumb = grid.getChildAt(2).findViewById(R.id.mediaThumbnail);
        // The photo's thumbnail is loaded by Glide; the request attached to its ImageView is
        // checked for the file name.
        assertTrue(String.valueOf(new DrawableImageViewTarget(photoThumb).getRequest()).contains("photo.jpg"));
        ImageView songThumb = grid.getChildAt(1).findViewById(R.id.mediaThumbnail);
        // Audio has no picture, so its cell shows the fixed audioThumbnail resource instead.
        assertEquals(ViewIds.audioThumbnail, shadowOf(songThumb.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.mediaTypeIcon).getVisibility());
        // The type icon is shown on the video cell and hidden on the photo cell, while still
        // taking up its space.
        assertEquals(View.INVISIBLE, grid.getChildAt(2).findViewById(R.id.mediaTypeIcon).getVisibility());

        // The viewer's page for the song shows the same audio thumbnail.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        GalleryViewer viewer = Robolectric.buildActivity(GalleryViewer.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        int audioPages = 0;
        // The pager may hold more than one page at a time, so all its children are scanned and
        // exactly one must carry the audio image.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page instanceof ImageView && ((ImageView) page).getDrawable() != null
                    && shadowOf(((ImageView) page).getDrawable()).getCreatedFromResId() == ViewIds.audioThumbnail) audioPages++;
        }
        assertEquals(1, audioPages);
    }

    @Test
    public void introOnFirstVisitOnlyAndPermissionDialogWhenStorageIsDenied() throws Exception {
        // Marks the intro as unseen, so the first launch below shows it.
        settings.setFirstGalleryVisit(true);
        launch();
        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(shown().contains(str(R.string.gallery_intro_title)));
        assertTrue(shown().contains("open the menu, choose Export or Delete, then tap the files"));
        media("p.jpg", 1);
        GalleryMain gallery = launch();
        // The second launch shows no new dialog: the first launch must have stored the intro as
        // seen.
        assertSame(intro, ShadowDialog.getLatestDialog());

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field that outlives this test, so it is restored in finally. At P
        // the export asks for WRITE_EXTERNAL_STORAGE.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            menu(gallery, R.id.menu_button, R.id.export);
            click(gallery, R.id.btn_select_first);
            click(gallery, R.id.btn_export);
            ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
            assertEquals(GalleryMain.PERMISSION_REQUEST_CODE_EXPORT_DELETE, request.requestCode);
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
            // A permission request opens no dialog of its own, so the intro is still the latest
            // one.
            assertSame(intro, ShadowDialog.getLatestDialog());

            gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            ShadowLooper.idleMainLooper();
            assertTrue(shown().contains(str(R.string.storage_permission_message)));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void selectAndDeleteShowsFileCountsThenTheResult() throws Exception {
        File a = media("a.jpg", 3), b = media("b.jpg", 2), c = media("c.jpg", 1);
        // The stored count must match the three files, so the result can be checked after two
        // deletions.
        for (int i = 0; i < 3; i++) settings.incrementGalleryCount();
        GalleryMain gallery = launch();
        menu(gallery, R.id.menu_button, R.id.delete);
        GridView grid = gallery.findViewById(R.id.gallery_grid);
        // Positions 0 and 2 are c and a, the newest and oldest; b in the middle must survive.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        click(gallery, R.id.btn_delete);
        assertTrue(shown().contains(str(R.string.title_deleting)));

        // The transfer thread waits behind a gate, so every progress post can be watched.
        CountDownLatch gate = new CountDownLatch(1);
        ((ExecutorService) ReflectionHelpers.getField(manager(), "worker")).execute(() -> {
            try {
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        proceed();
        Dialog progress = ShadowDialog.getLatestDialog();
        TextView size = progress.findViewById(R.id.size_text);
        ProgressBar bar = progress.findViewById(R.id.progress_bar);
        gate.countDown();
        ((ExecutorService) ReflectionHelpers.getField(manager(), "worker")).submit(() -> { }).get(10, TimeUnit.SECONDS);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        int percent = 0;
        // Runs the posted tasks one at a time, checking each step while the dialog is open: the
        // size text is never visible, and the highest progress seen is kept.
        while (!main.isIdle()) {
            main.runOneTask();
            if (progress.isShowing()) {
                assertNotEquals(View.VISIBLE, size.getVisibility());
                percent = Math.max(percent, bar.getProgress());
            }
        }
        assertEquals(100, percent);
        assertFalse(progress.isShowing());

        assertTrue(shown().contains(str(R.string.delete_complete)));
        assertFalse(a.exists() || c.exists());
        assertTrue(b.exists());
        // The count drops from 3 to 1, and the grid shrinks to the one remaining file.
        assertEquals(1, settings.getGalleryCount());
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void exportCopiesImagesAndVideoToDcimAndAudioToMusic() throws Exception {
        File photo = media("photo.jpg", 3), song = media("song.m4a", 2), clip = media("clip.mp4", 1);
        GalleryMain gallery = launch();
        menu(gallery, R.id.menu_button, R.id.export);
        click(gallery, R.id.btn_select_first);
        click(gallery, R.id.btn_export);
        proceed();
        // The shared helper waits for the export to finish and shows its result.
        MediaTransferTest.finish(manager());
        // The export's progress dialog showed its image.
        ImageView icon = null;
        // The latest dialog is the result dialog, so the shown dialogs are searched for the
        // progress dialog's icon view.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.icon) != null) icon = dialog.findViewById(R.id.icon);
        }
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(R.drawable.image_placeholder, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // One location string names both albums, because images and video went to DCIM and audio
        // went to Music.
        assertTrue(shown().contains(str(R.string.export_complete_location, "DCIM/4OP · Music/4OP")));
        assertArrayEquals(read(photo), read(new File(album(Environment.DIRECTORY_DCIM), "photo.jpg")));
        assertArrayEquals(read(clip), read(new File(album(Environment.DIRECTORY_DCIM), "clip.mp4")));
        assertArrayEquals(read(song), read(new File(album(Environment.DIRECTORY_MUSIC), "song.m4a")));
        // With delete after export off by default, export copies files and leaves the originals in
        // place.
        assertTrue(photo.exists() && song.exists() && clip.exists());
    }

    private Uri[] picked() throws IOException {
        File outside = new File(context.getCacheDir(), "picked");
        outside.mkdirs();
        // A test content provider serves files from the cache directory as content URIs with their
        // MIME types, as a picker app would return them.
        MediaTransferTest.Store picker = Robolectric.setupContentProvider(MediaTransferTest.Store.class, MediaTransferTest.PICKER);
        return new Uri[]{picker.offer(write(outside, "p.jpg", bytes(4000, 1)), "image/jpeg"),
                picker.offer(write(outside, "v.mp4", bytes(9000, 2)), "video/mp4")};
    }

    /** Picks the uris in the system picker the gallery opened and waits (bounded) for its space check. */
    private static void pick(GalleryMain gallery, Uri... uris) throws Exception {
        menu(gallery, R.id.menu_button, R.id.importImages);
        ShadowActivity.IntentForResult request = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        // Every picked URI goes into one ClipData, the way a multi-select picker returns them.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(gallery).receiveResult(request.intent, Activity.RESULT_OK, data);
        ((ExecutorService) ReflectionHelpers.getField(gallery, "executor")).submit(() -> { }).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void importFromThePickerAddsTheFilesToTheGallery() throws Exception {
        GalleryMain gallery = launch();
        pick(gallery, picked());
        assertTrue(shown().contains(str(R.string.title_importing)));
        proceed();
        MediaTransferTest.finish(manager());

        assertTrue(shown().contains(str(R.string.import_complete)));
        assertEquals(2, dir.listFiles().length);
        // The count goes from 0 to 2, one for each imported file, and the grid lists both.
        assertEquals(2, settings.getGalleryCount());
        assertEquals(2, ((GridView) gallery.findViewById(R.id.gallery_grid)).getAdapter().getCount());
    }

    @Test
    public void importIsRefusedPastTheMediaLimitAndWhenSpaceIsShort() throws Exception {
        Uri[] uris = picked();
        // 99 stored plus 2 picked is 101, over the limit of 100, so import is refused with a toast
        // and no dialog.
        for (int i = 0; i < 99; i++) settings.incrementGalleryCount();
        GalleryMain gallery = launch();
        pick(gallery, uris);
        assertEquals(str(R.string.media_limit_reached), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // 98 plus 2 is exactly 100, which passes the limit. The stats registered next report no
        // free blocks, so the space check shows its dialog.
        settings.decrementGalleryCount(1);
        ShadowStatFs.registerStats(dir, 100, 0, 0);
        pick(gallery, uris);
        assertTrue(shown().contains(str(R.string.storage_space_title)));
        proceed();
        assertFalse(manager().isActive());
        // Pressing the positive button still starts no transfer and leaves the directory empty.
        assertEquals(0, dir.listFiles().length);
    }

    /** Two fingers either side of the focus spread from 200 to 300 px, which starts the scale, then to 600 px. */
    private static void pinch(View view, float focusX, float focusY) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
        }
        // Each row gives the action, the finger separation and the pointer count. The second
        // finger's down and up carry pointer index 1 in the action bits.
        int[][] steps = {{MotionEvent.ACTION_DOWN, 200, 1}, {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 2},
                {MotionEvent.ACTION_MOVE, 300, 2}, {MotionEvent.ACTION_MOVE, 600, 2}, {MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 600, 2}};
        for (int[] step : steps) {
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                at[i] = new MotionEvent.PointerCoords();
                // The two fingers sit half the separation to the left and right of the focus, so
                // the focus stays at their midpoint.
                at[i].x = focusX + (i == 0 ? -step[1] : step[1]) / 2f;
                at[i].y = focusY;
            }
            now += 20;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], step[2], ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // A final one-pointer ACTION_UP ends the gesture, so the next pinch starts fresh.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, focusX - 300, focusY, 0));
    }

    /** A JPEG holding only an EXIF DateTime. */
    private static byte[] jpegWithDate(String date) {
        // Exactly 60 bytes: the fixed parts take 40, and a 19-character date plus its terminator
        // takes 20. A longer date would overflow the buffer.
        ByteBuffer jpeg = ByteBuffer.allocate(60);
        jpeg.putShort((short) 0xFFD8).putShort((short) 0xFFE1).putShort((short) 54);
        jpeg.put("Exif\0\0MM\0*".getBytes(StandardCharsets.US_ASCII)).putInt(8);
        jpeg.putShort((short) 1).putShort((short) 0x0132).putShort((short) 2).putInt(20).putInt(26).putInt(0);
        jpeg.put((date + "\0").getBytes(StandardCharsets.US_ASCII)).putShort((short) 0xFFD9);
        return jpeg.array();
    }

    @Test
    public void viewerSwipesPlaysVideoShowsDatesDeletesAndGoesBack() throws Exception {
        // The photo is 10 minutes old and the clip 1 minute, so the clip is at position 0 and the
        // photo at position 1.
        File photo = write(dir, "photo.jpg", jpegWithDate("2024:05:06 07:08:09"));
        photo.setLastModified(System.currentTimeMillis() - 600_000L);
        File clip = media("clip.mp4", 1);
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DATE, "20240506T120000.000Z");
        for (int i = 0; i < 2; i++) settings.incrementGalleryCount();
        GalleryMain gallery = launch();
        GridView grid = gallery.findViewById(R.id.gallery_grid);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent open = shadowOf(gallery).getNextStartedActivity();
        // Opening the viewer finishes the gallery activity.
        assertTrue(gallery.isFinishing());

        GalleryViewer viewer = Robolectric.buildActivity(GalleryViewer.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        GalleryPagerAdapter pages = (GalleryPagerAdapter) pager.getAdapter();
        TextView date = viewer.findViewById(R.id.dateText);
        assertEquals(1, pager.getCurrentItem());
        // For a photo, the EXIF date is shown exactly as stored.
        assertEquals("2024:05:06 07:08:09", date.getText().toString());

        pager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        PlayerView video = pages.getPlayerView(0);
        assertEquals(Uri.fromFile(clip), video.getPlayer().getCurrentMediaItem().localConfiguration.uri);
        // For a video, the retriever's UTC date is converted to the system zone and formatted; at
        // UTC the result is 2024-05-06 12:00:00.
        assertEquals(ZonedDateTime.of(2024, 5, 6, 12, 0, 0, 0, ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), date.getText().toString());
        // Two pinches about one point keep it under the fingers: 2x then 4x.
        View texture = video.getVideoSurfaceView();
        float focusX = texture.getWidth() / 4f, focusY = texture.getHeight() / 2f;
        pinch(video, focusX, focusY);
        pinch(video, focusX, focusY);
        // Each pinch scales from a 300 to a 600 px spread, a factor of 2, so two pinches give 4.
        assertEquals(4f, texture.getScaleX(), 0.01f);
        // Keeping the focus still with scale s needs a shift of -(s-1) times its distance from the
        // centre. At s = 4, with focusX at a quarter of the width, a width of 400 gives 300.
        assertEquals(-3 * (focusX - texture.getWidth() / 2f), texture.getTranslationX(), 1f);
        // A video the retriever cannot read shows no date.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(clip.getAbsolutePath()), new IllegalArgumentException());
        // Moving away and back makes the viewer read the clip's date again, this time hitting the
        // registered exception.
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals("", date.getText().toString());

        menu(viewer, R.id.menuButton, R.id.deleteItem);
        proceed();
        assertFalse(clip.exists());
        assertEquals(1, pages.getCount());
        assertEquals(str(R.string.fileDeleted), ShadowToast.getTextOfLatestToast());
        // Deleting from the viewer lowers the stored count from 2 to 1, and the pager moves to the
        // photo and shows its date.
        assertEquals(1, settings.getGalleryCount());
        assertEquals("2024:05:06 07:08:09", date.getText().toString());

        click(viewer, R.id.backButton);
        Intent back = shadowOf(viewer).getNextStartedActivity();
        assertEquals(GalleryMain.class.getName(), back.getComponent().getClassName());
        assertTrue(viewer.isFinishing());
    }

    /** OptionMenu's gallery settings: the viewer leaves the date out, and an export moves the originals. */
    @Test
    public void optionMenuHidesTheViewerDateAndExportsMove() throws Exception {
        OptionMenu options = Robolectric.buildActivity(OptionMenu.class).setup().get();
        // The first option, default on, hides the date; the second, default off, deletes originals
        // after export. Both are stored in the preferences this test reads.
        options.findViewById(R.id.opt_show_date).performClick();
        options.findViewById(R.id.opt_delete_after_export).performClick();
        File photo = write(dir, "photo.jpg", jpegWithDate("2024:05:06 07:08:09"));
        settings.incrementGalleryCount();
        GalleryMain gallery = launch();
        GridView grid = gallery.findViewById(R.id.gallery_grid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        GalleryViewer viewer = Robolectric.buildActivity(GalleryViewer.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("", ((TextView) viewer.findViewById(R.id.dateText)).getText().toString());

        // A new gallery is launched, because the first one finished when the viewer opened.
        gallery = launch();
        menu(gallery, R.id.menu_button, R.id.export);
        click(gallery, R.id.btn_select_first);
        click(gallery, R.id.btn_export);
        proceed();
        MediaTransferTest.finish(manager());
        assertTrue(shown().contains(str(R.string.originals_removed_summary, 1, 0)));
        assertFalse(photo.exists());
        assertTrue(new File(album(Environment.DIRECTORY_DCIM), "photo.jpg").exists());
        // The single original is moved rather than copied, so the count drops from 1 to 0.
        assertEquals(0, settings.getGalleryCount());
    }

    @Test
    public void bannerAndExitInterstitialRunOnTheStandInThatNeverLoads() {
        GalleryMain gallery = launch();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.mAdView).getVisibility());
        gallery.getOnBackPressedDispatcher().onBackPressed();
        Intent next = shadowOf(gallery).getNextStartedActivity();
        // Back goes to MainMenu with FLAG_ACTIVITY_CLEAR_TOP and finishes the gallery.
        assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(gallery.isFinishing());

        settings.unlockNoAds();
        // With no-ads unlocked, the ad view is missing from the layout, not just hidden.
        assertNull(launch().findViewById(R.id.mAdView));
    }

    @Test
    public void aHalfDoneOperationIsRecoveredAtTheNextStart() throws Exception {
        File half = write(album(Environment.DIRECTORY_DCIM), "half.mp4", bytes(10, 1));
        // A file marked pending and a part file in the gallery directory are both expected to be
        // removed by the next gallery start, before listing.
        FileOperationRecovery.markPendingFile(context, half);
        File part = write(dir, ".import-9.part", bytes(10, 2));
        media("photo.jpg", 1);

        GalleryMain gallery = launch();

        assertFalse(half.exists() || part.exists());
        assertEquals(1, ((GridView) gallery.findViewById(R.id.gallery_grid)).getAdapter().getCount());
    }
}

/*
 * Shows the files held by the FileSelection singleton as swipeable pages, opening at the index
 * passed in the "file-position" extra. One ExoPlayer is created per activity and handed to the
 * adapter; the page-change listener moves it onto the selected page's PlayerView when that file
 * ends in .mp4, and stops it otherwise. The same listener refreshes the capture-date label and
 * runs the interstitial draw, so every page switch goes through it, including the posted first one
 * and the one forced after a deletion. Deletion runs from the popup menu through a confirm dialog,
 * and leaving the screen returns to GalleryMain with the activities above it cleared.
 */
package cyvovel.aiocam;

import androidx.media3.common.MediaItem;

import common.GalleryPagerAdapter;
import common.Ids;
import common.Layouts;
import common.Menus;
import common.Strings;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class GalleryViewer extends AppCompatActivity {
    private HackeyViewpager pager;
    private GalleryPagerAdapter adapter;
    /**
     * Raw list taken from FileSelection and given to the adapter, which removes entries from it on
     * deletion.
     */
    private List imageList;
    private int startPosition;
    private RecordingSettings settings;

    /**
     * Matched in onActivityResult; results carrying any other request code are passed over.
     */
    final int requestCode = 114;
    boolean returnedFromSettings = false;
    boolean paused = false;
    private TextView dateText; // holds capture date overlay
    private AdView adView;
    private ImageView backButton;
    Button menuButton;
    private InterstitialAd interstitialAd;
    /**
     * Set together with interstitialAd when a load succeeds, and cleared together when a load
     * fails, the ad is dismissed or it fails to show; showInterstitialIfReady decides by this
     * field.
     */
    private InterstitialAd pendingInterstitial;
    /**
     * Static, so the count of page selections survives across viewer instances for the life of the
     * process.
     */
    static int adCounter;
    private ExoPlayer player;

    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Index of the page whose PlayerView currently holds the player, so onPageSelected can detach
     * it before attaching to the new page.
     */
    private int currentPosition = 0;

    static public String formatExifDate(String exifDate) {
        // A missing date yields an empty label rather than an exception.
        if (exifDate == null) return "";

        DateFormat exifFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        // The input is read as UTC and then shown in the device zone, so the displayed clock time
        // is shifted by the local offset.
        exifFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            // Parse the string into a Date
            Date date = exifFormat.parse(exifDate);

            // Format the date into a human-readable format
            DateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            displayFormat.setTimeZone(TimeZone.getDefault()); // Adjust to device's local timezone
            return displayFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            // Unparseable text is shown as stored instead of leaving the label blank.
            return exifDate; // Return raw string on error
        }
    }

    /**
     * Needed because onCreate turns off decorFitsSystemWindows, which would otherwise let content
     * draw under the system bars.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        androidx.core.graphics.Insets bars =
                insets.getInsets(WindowInsetsCompat.Type.systemBars());

        v.setPadding(
                bars.left,
                bars.top,
                bars.right,
                bars.bottom
        );

        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }

    private void selectCurrentPage() {
        // The listener is attached after setCurrentItem, so it never heard about the starting
        // page; this replays that selection so the first page gets its player, date and ad count.
        pageChangeListener.onPageSelected(startPosition);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The flag is set whatever the result code, as long as the request code matches.
        if (requestCode == this.requestCode) {
            if (resultCode == RESULT_OK) {
                returnedFromSettings = true;
              } else {
                returnedFromSettings = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity; the intent with FLAG_ACTIVITY_CLEAR_TOP then brings back
        // an existing GalleryMain and drops anything above it, the same as the back button does.
        super.onBackPressed();
        Intent intent = new Intent(getApplicationContext(), GalleryMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void deleteCurrentFile(DialogInterface dialog, int which) {
        int curPos = pager.getCurrentItem();
        // Taken before removal so the check below can tell whether the last page was the one
        // deleted.
        int count = adapter.getCount();
        File curFile = adapter.getFile(curPos);
        if (curFile != null && curFile.exists()) {
            // If the delete fails, nothing changes and no message is shown.
            if (curFile.delete()) {
                adapter.removeFile(curPos);
                adapter.notifyDataSetChanged();
                android.widget.Toast.makeText(this, Strings.fileDeleted, android.widget.Toast.LENGTH_SHORT).show();
                settings.addDeletedFiles(1);
                if( adapter.getCount() == 0 ) {
                    // With no files left, the viewer leaves to GalleryMain.
                    onBackPressed();
                } else {
                    // Deleting the final page moves the pager back one: with 5 files and position
                    // 4 deleted, the pager goes to 3. For any earlier position the index stays and
                    // now shows the file that followed.
                    if( curPos == (count - 1) ) {
                        pager.setCurrentItem(curPos - 1);
                    }
                }
                // Called directly because the selected index may not change, for instance deleting
                // position 2 of 5 keeps index 2, and ViewPager would then report no selection,
                // leaving the player and date on the removed file.
                pageChangeListener.onPageSelected(pager.getCurrentItem());
            }
        }
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout draw edge to edge; applyWindowInsets then pads the root so the controls
        // clear the bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(Layouts.galleryViewer);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller != null) {
            controller.hide(WindowInsetsCompat.Type.statusBars());
            // The hidden status bar reappears for a while on a swipe from the edge.
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }

        LinearLayout rootLayout = findViewById(Ids.rootLayout);
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> applyWindowInsets(v, insets));

        settings = new RecordingSettings(this);
        startPosition = getIntent().getIntExtra("file-position", 0);
        currentPosition = startPosition;
        // The list comes from the shared FileSelection instance rather than the intent, so the
        // caller must fill it before starting this activity.
        imageList = FileSelection.getInstance().getItems();
        pager = findViewById(Ids.viewPager);
        dateText = findViewById(Ids.dateText);
        backButton = findViewById(Ids.backButton);
        menuButton = findViewById(Ids.menuButton);

        // Built before the adapter because the adapter receives it; it is released in onDestroy.
        player = new ExoPlayer.Builder(this).build();
        adapter = new GalleryPagerAdapter(this, imageList, player);
        pager.setAdapter(adapter);
        pager.setCurrentItem(startPosition);
        // Keeps one page on each side alive, so adjacent PlayerViews can exist while not selected.
        pager.setOffscreenPageLimit(1);

        if(settings.isShowDateEnabled()) {
            updateDateText();
        }

        adView = findViewById(Ids.adView);
        if(settings.isBannerAdDisabled()) {
            adView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        // Started up front so an ad may be ready by the time a draw first succeeds.
        loadInterstitial();

        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int position) {
                // Clear the player from the old view
                PlayerView oldView = adapter.getPlayerView(currentPosition);
                // Detaching first keeps the single shared player bound to one view at a time.
                if (oldView != null) {
                    oldView.setPlayer(null);
                }

                // See if we can load video for the new page
                PlayerView newView = adapter.getPlayerView(position);
                File file = adapter.getFile(position);
                // Videos are recognized only by a case-insensitive .mp4 name ending, and the page
                // must already have a PlayerView; otherwise the page is treated like a still
                // image.
                if (file != null && file.getName().toLowerCase().endsWith(".mp4") && newView != null) {
                    newView.setPlayer(player);
                    MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(file));
                    player.setMediaItem(mediaItem);
                    player.prepare();
                    // Prepared but not started, so playback waits for the user.
                    player.setPlayWhenReady(false);
                } else {
                    // Stop any playing video for other media types
                    player.stop();
                    // Stopping halts any earlier video, and clearing leaves nothing queued until
                    // the next .mp4 page sets its own item.
                    player.clearMediaItems();
                }

                // Updated only after the old view was detached, so the next selection detaches
                // from this page.
                currentPosition = position;

                // Update the floating date label when the page changes
                if (settings.isShowDateEnabled()) {
                    updateDateText();
                }

                // Now and then show an interstitial, more likely the more pages were viewed
                if( !settings.isInterstitialAdDisabled() ) {
                    adCounter++;
                    // adCounter is static, so it keeps counting across viewer instances. The draw
                    // runs only at counts 1, 6, 11, and so on. At count 6 it succeeds with a
                    // 6-in-50 chance, and from 51 on it always succeeds. The count resets only
                    // when an interstitial is held; without one, a new load is started.
                    if ((adCounter % 5) == 1) {
                        // nextInt(50) gives 0 to 49, so at count 1 the chance is 1 in 50.
                        if (new Random().nextInt(50) < adCounter) {
                            // Checks interstitialAd while showInterstitialIfReady checks
                            // pendingInterstitial; the load and content callbacks set and clear
                            // both together.
                            if (interstitialAd != null) {
                                adCounter = 0;
                            }
                            showInterstitialIfReady();
                        }
                    }
                }
            }
        };
        pager.addOnPageChangeListener(pageChangeListener);
        // Posted rather than called so it runs after onCreate returns and the pager has had a turn
        // to build the page views that getPlayerView looks up.
        pager.post(() -> selectCurrentPage());

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), GalleryMain.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(getApplicationContext(), v);
                //Inflating the Popup using xml file
                getMenuInflater().inflate(Menus.galleryViewerMenu, popupMenu.getMenu());

                //registering popup with OnMenuItemClickListener
                popupMenu.setOnMenuItemClickListener(
                        new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                // Delete is the only item handled; any other item does nothing.
                                if( item.getItemId() == (Ids.deleteItem) ) {
                                    showDeleteConfirm();
                                }
                                return false;
                            }
                        }
                );
                popupMenu.show();
            }
        });
    }

    private void updateDateText() {
        // Reads the pager's current item, so the pager must already show the page whose date is
        // wanted.
        File file = adapter.getFile(pager.getCurrentItem());
        if (file == null) return;

        String path = file.getAbsolutePath();
        String dateStr = null;
        try {
            // Videos are told apart by a case-insensitive .mp4 ending on the full path.
            if (path.toLowerCase().endsWith(".mp4")) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(path);
                    dateStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                } finally {
                    // Released in finally so the retriever is freed even when setDataSource
                    // throws.
                    mmr.release();
                }
                // Video dates go through formatExifDate; image dates from EXIF are shown exactly
                // as stored.
                dateStr = formatExifDate(dateStr);
            } else {
                ExifInterface exif = new ExifInterface(path);
                dateStr = exif.getAttribute(ExifInterface.TAG_DATETIME);
            }
        } catch (IOException | RuntimeException e) {
            // An unreadable video makes the retriever throw a RuntimeException.
            e.printStackTrace();
            // Any read failure blanks the label instead of keeping the previous page's date.
            dateStr = null;
        }

        // Null becomes an empty string, so a file without a date clears the previous page's label.
        dateText.setText(dateStr == null ? "" : dateStr);
    }

    private void showDeleteConfirm()
    {
        // Deletion runs only from the positive button; cancel just dismisses the dialog.
        new AlertDialog.Builder(this).setMessage(Strings.deleteConfirmation)
                .setPositiveButton(Strings.confirmLabel, (dialog, which) -> deleteCurrentFile(dialog, which))
                .setNegativeButton(Strings.cancelLabel, null)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            // Nulled after release so a repeated pass skips the release.
            player = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void showInterstitialIfReady()
    {
        if( pendingInterstitial != null ) {
            // Showing does not clear the fields; the content callback clears them on dismissal or
            // failure to show.
            pendingInterstitial.show(this);
        } else if( pendingInterstitial == null ) {
            // With no ad ready, a new load starts; that ad is not shown now, only at a later
            // successful draw.
            loadInterstitial();
        }
    }

    public void loadInterstitial() {
        // Each call starts a fresh request; the result arrives later through these callbacks,
        // which replace whatever ad was held.
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(),
            new InterstitialAdLoadCallback() {
              @Override
              public void onAdFailedToLoad(LoadAdError loadAdError) {
                    pendingInterstitial = null;
                    GalleryViewer.this.interstitialAd = null;
              }

              @Override
              public void onAdLoaded(InterstitialAd interstitialAd) {
                  pendingInterstitial = interstitialAd;
                  GalleryViewer.this.interstitialAd = interstitialAd;
                  // The content callback is attached at load time, before any show call.
                  interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                      @Override
                      public void onAdDismissedFullScreenContent() {
                          // After dismissal both fields are empty and no reload starts here; the
                          // next successful draw calls loadInterstitial through
                          // showInterstitialIfReady.
                          GalleryViewer.this.interstitialAd = null;
                          GalleryViewer.this.pendingInterstitial = null;
                      }

                      @Override
                      public void onAdFailedToShowFullScreenContent(AdError adError) {
                          pendingInterstitial = null;
                          GalleryViewer.this.interstitialAd = null;
                      }

                      @Override
                      public void onAdShowedFullScreenContent() {
                      }
                  });
              }
          });

    }
}

/*
 * Main menu activity: it sends the user to the camera, recorder, gallery, shop, options and help
 * screens, shows a tappable usage dashboard (storage, album credit, camera time), and runs a
 * Google Play Billing flow that unlocks features and feeds a subscription paywall. Billing work is
 * asynchronous. Each connection attempt and each purchase query gets an id from billingRequestId
 * or queryRequestId, has a 15-second timeout on postHandler, and returns to the main thread
 * through runOnMainThread, where the is*Current checks drop any callback whose id is no longer
 * current. A purchase query runs in two chained steps: one-time (inapp) products first, then
 * subscriptions. Its success can set reviewPending, which maybeShowReviewPrompt turns into a
 * rating dialog once the window has focus. onDestroy bumps both ids, so callbacks still in flight
 * are ignored.
 */
package cyvovel.aiocam;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdView;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class MainMenu extends AppCompatActivity {
    /**
     * Lower-case suffixes matched by countMedia against file names that it lower-cases with
     * Locale.US, so "CLIP.MP4" and "clip.mp4" both count.
     */
    private static final String[] mediaExtensions = new String[]{".jpg", ".jpeg", ".png", ".gif", ".mp4", ".m4a", ".mp3", ".aac"};
    Intent launchIntent;
    SharedPreferences prefs;
    /**
     * Read from "spCamMode" with default 3. It picks what the camera button does: 0 and 3 start
     * the FloatingCam service, 1 opens CamOff and 2 opens CamStandard. Any other value makes the
     * button do nothing.
     */
    int camMode;
    /**
     * onCreate first reads the stored value, then refreshGalleryCount replaces it with a fresh
     * count capped at 9999 before the review check compares it with 100.
     */
    int galleryCount;
    RecordingSettings userState;
    ProSubscriptionStore purchaseHelper;
    AlbumCreditStore recordingCalc;
    TimeQuotaStore timeCalc;
    /**
     * Cycled by onDashboardClicked, saved by name in onSaveInstanceState and parsed back in
     * initViews, so the chosen card survives recreation.
     */
    MathFormat.DisplayMode dashboardMode = MathFormat.DisplayMode.SUMMARY;
    /**
     * Time of the last back press that showed the exit toast. A second press within 1500 ms of it
     * closes the task.
     */
    long lastBackPressTime;
    private AdView adView;
    private BillingClient billingClient;
    /**
     * Whether the last billing setup, product-details or purchase query succeeded. It is passed to
     * AccountPlan so the paywall can tell verified state from cached state.
     */
    private boolean purchaseVerified;
    /**
     * True only while a startConnection attempt is outstanding. Together with billingRequestId it
     * decides whether a setup callback or timeout still applies.
     */
    private boolean billingConnecting;
    /**
     * Incremented for each connection attempt, by resetBillingClient and by onDestroy, so
     * callbacks carrying an older id fail the equality checks and are ignored.
     */
    private int billingRequestId;
    /**
     * True from the start of the two-step purchase query until clearQueryRequest. While it is set,
     * a second queryInAppPurchases call does not start another query.
     */
    private boolean inAppQueryPending;
    private int queryRequestId;
    /**
     * Records a restore (toast-showing) query that was requested while the client was not ready.
     * startBillingConnection or onSetupFinished replays it once the connection is up.
     */
    private boolean purchaseRestorePending;
    /**
     * Whether the current purchase query should end with a result toast. finishInAppQuery reads it
     * before clearQueryRequest resets it.
     */
    private boolean restoreRequested;
    /**
     * Formatted prices from findOfferToken for the two subscription products. queryProductDetails
     * nulls them before each fetch, and selectOfferToken picks one for the paywall.
     */
    private String monthlyOfferToken;
    private String vipOfferToken;
    /**
     * True between onResume and onPause. reviewPending and maybeShowReviewPrompt both require it.
     */
    private boolean resumed;
    /**
     * Set after a fully successful purchase query that found a pro subscription, and consumed by
     * maybeShowReviewPrompt. onPause and every new query clear it.
     */
    private boolean reviewPending;
    /**
     * Set once the first-level rating dialog has been shown, and nothing here resets it, so
     * showReviewPrompt shows that dialog at most once per activity instance.
     */
    private boolean reviewPromptShowing;
    /**
     * Pending timeout runnables, kept so clearQueryRequest and clearBillingRequest can remove them
     * from postHandler.
     */
    private Runnable queryTimeoutTask;
    private Runnable billingTimeoutTask;
    /**
     * Most recently shown review dialog. onReviewDialogDismissed clears it, onDestroy dismisses
     * it, and while it is showing the prompt entry points return early.
     */
    private AlertDialog activeDialog;
    /**
     * Non-null while the subscription paywall is open. It blocks a second showPaywall and blocks
     * the review prompt.
     */
    private SubscriptionDialog paywallDialog;
    /**
     * Whether the banner was visible when showPaywall hid it, so onPaywallDismissed knows whether
     * to show it again.
     */
    private boolean adWasVisible;
    /**
     * Both handlers run on the main looper. postHandler carries billing callbacks and timeouts;
     * handler carries only floatingCamWatcher, which onDestroy removes by name.
     */
    private final Handler postHandler = new Handler(Looper.getMainLooper());
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Polls every 100 ms while FloatingCam reports it is running. Once the service stops, it stops
     * the service intent, clears both the local and the stored active flag, and refreshes the UI.
     * Clearing floatingCamActive or finishing the activity ends the polling at the next tick.
     */
    private final Runnable floatingCamWatcher = new Runnable() {
        @Override
        public void run() {
            if (!floatingCamActive || isFinishing() || isDestroyed()) {
                return;
            }
            if (FloatingCam.isRunning()) {
                handler.postDelayed(this, 100L);
                return;
            }
            floatingCamActive = false;
            stopService(new Intent(MainMenu.this, FloatingCam.class));
            if (userState != null) {
                userState.setFloatingCamActive(false);
                refreshUi(false);
            }
        }
    };
    LinearLayout cameraButton;
    LinearLayout recorderButton;
    LinearLayout galleryButton;
    LinearLayout optionsButton;
    LinearLayout shopButton;
    LinearLayout faqButton;
    ProgressBar storageProgress;
    ProgressBar albumProgress;
    ProgressBar camTimeProgress;
    TextView galleryCountText;
    TextView motionText;
    TextView proBadge;
    private View upgradeButton;
    View statsCard;
    View summaryPanel;
    View detailPanel;
    View detailRow;
    TextView titleText;
    TextView valueText;
    TextView infoText;
    TextView detailText;
    DashboardGaugeView gauge;
    /**
     * Snapshot built by buildUsageStats from storageStats and the quota stores. updateDashboard
     * and onDashboardClicked do nothing while it is null.
     */
    MathFormat.UsageSnapshot usageStats;
    /**
     * Cached device storage figures. refreshUi re-reads them only on a resume or when nothing has
     * been cached yet.
     */
    StorageUtils.StorageStats storageStats;
    private int uiVisibility;
    private View decorView;
    /**
     * True while floatingCamWatcher should keep polling. Only syncFloatingCamState sets it to
     * true.
     */
    private boolean floatingCamActive = false;

    /**
     * Counts only the direct entries of dir whose names end with one of mediaExtensions;
     * subfolders are not searched. A missing path, a non-directory or a null listFiles result
     * gives 0.
     */
    private int countMedia(File dir) {
        if (!dir.exists() || !dir.isDirectory()) {
            return 0;
        }
        File[] files = dir.listFiles((file, name) -> {
            String lower = name.toLowerCase(Locale.US);
            for (String extension : mediaExtensions) {
                if (lower.endsWith(extension)) {
                    return true;
                }
            }
            return false;
        });
        return files == null ? 0 : files.length;
    }

    /**
     * Returns true as soon as any product id in the raw list is a pro product per
     * ProSubscriptionStore. An empty list gives false.
     */
    private static boolean hasProPurchase(List purchases) {
        for (String productId : (List<String>) purchases) {
            if (ProSubscriptionStore.isProProduct(productId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every back press goes through handleBackPress, which enforces the double-press-to-exit
        // rule.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPress();
            }
        });

        setContentView(R.layout.layout_main_menu);
        // With decor fitting disabled, the layout draws under the system bars. The insets listener
        // below pads linearMain by the bar sizes so no content sits beneath them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        cameraButton = findViewById(R.id.btnLaunchCam);
        recorderButton = this.findViewById(R.id.btnRecorderCam);
        galleryButton = this.findViewById(R.id.btnGalleryPic);
        optionsButton = this.findViewById(R.id.btnOptionCam);
        shopButton = this.findViewById(R.id.btnGetShopCam);
        faqButton = this.findViewById(R.id.btnAboutCam);
        albumProgress = this.findViewById(R.id.progAlbum);
        storageProgress = this.findViewById(R.id.progPerm);
        camTimeProgress = this.findViewById(R.id.progCamTime);
        galleryCountText = this.findViewById(R.id.textGalleryCam);
        motionText = this.findViewById(R.id.motionDetectBtn);
        proBadge = findViewById(R.id.proBadge);
        upgradeButton = findViewById(R.id.upgradeButton);
        // initViews runs before prefs is assigned, and it only reads the saved dashboard mode from
        // the Bundle.
        initViews(savedInstanceState);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller != null) {
            // The status bar is hidden; a swipe brings the bars back for a moment.
            controller.hide(WindowInsetsCompat.Type.statusBars());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.linearMain), (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });

        // prefs is assigned inside the migrate argument, so the migration runs on the same
        // instance before any of the reads below.
        ReturnToMenuPrefs.migrate(prefs = PreferenceManager.getDefaultSharedPreferences(this));
        camMode = prefs.getInt("spCamMode", 3);
        galleryCount = prefs.getInt("spGalleryCount", 0);
        userState = new RecordingSettings(this);
        purchaseHelper = new ProSubscriptionStore(this);
        recordingCalc = new AlbumCreditStore(this);
        timeCalc = new TimeQuotaStore(this);
        timeCalc.refreshState(userState.isPremium(), isVipMode());

        userState.initialize();
        // This only creates the client and begins connecting. Product details and purchases are
        // queried later, in onSetupFinished.
        startBillingClient();

        adView = findViewById(R.id.myAdView);
        // loadBanner returns the view to keep in adView. Its last argument is true only when the
        // user is not ad-free.
        adView = AdManager.loadBanner(this, adView, !userState.isAdFree());
        upgradeButton.setOnClickListener(this::onUpgradeClicked);

        // Refreshing the count here means the galleryCount > 100 review check below uses the
        // current disk count rather than the stored one.
        refreshGalleryCount();

        boolean needsReview = false;

        // The notice shows until the user presses its OK button, which is the only place
        // alertNotice is written.
        if ((prefs.getBoolean("spNeedMigration", false)) && (!prefs.getBoolean("alertNotice", false))) {
            showMigrationNotice();
        }

        // The pending flag is cleared right after the warning is shown, so it appears only once.
        if (userState.isLimitWarningPending()) {
            showStorageWarning();
            userState.setLimitWarningPending(false);
        }

        // Started from the launcher, the menu forwards straight to the recorder and finishes. The
        // rest of onCreate still runs, and showReviewPrompt returns early because isFinishing is
        // true. A menu that the recorder or a service brings back stays up.
        if (userState.opensRecorderOnStart() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            launchIntent = new Intent(getApplicationContext(), CameraRecorder.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launchIntent);
            finish();
        }

        // The prompt is tried only if no review is recorded and fewer than 3 prompts have been
        // counted. Any one of the listed conditions is enough; for example, 150 gallery files with
        // no other flag still calls showReviewPrompt(false).
        if ((prefs.getBoolean("spIsDoneReview", false) == false)
                && ((prefs.getInt("spReviewCount", 0) < 3))) {
            if ((userState.hasLongRecording() == true)
                    || (userState.hasFakePin() == true)
                    || (userState.has4kVideo() == true)
                    || (userState.isPremium() == true)
                    || (galleryCount > 100)) {
                needsReview = true;
            }
            if (needsReview == true) {
                showReviewPrompt(false);
            }
        }

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (camMode) {
                    case 0:
                    case 3:
                        // For modes 0 and 3 the menu stays open and the guard's result decides the
                        // follow-up. A result not checked below leads to no further action here.
                        ForegroundStartGuard.StartResult result = ForegroundStartGuard.startForegroundService(MainMenu.this, FloatingCam.class, false);
                        // Overlay permission is requested first. The break skips the
                        // permission-guide and failure branches for this tap.
                        if (result == ForegroundStartGuard.StartResult.OVERLAY_PERMISSION_REQUIRED) {
                            requestOverlayPermission();
                            break;
                        }
                        if (result == ForegroundStartGuard.StartResult.CAMERA_PERMISSION_REQUIRED
                                || result == ForegroundStartGuard.StartResult.MICROPHONE_PERMISSION_REQUIRED) {
                            Intent intent = new Intent(MainMenu.this, PermissionGuide.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else if (result == ForegroundStartGuard.StartResult.START_FAILED) {
                            Toast.makeText(MainMenu.this, R.string.camRunFail, Toast.LENGTH_LONG).show();
                        }
                        break;
                    // Modes 1 and 2 open a full-screen camera activity and finish the menu, as the
                    // other navigation buttons do.
                    case 1:
                        launchIntent = new Intent(getApplicationContext(), CamOff.class);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);
                        finish();
                        break;
                    case 2:
                        launchIntent = new Intent(getApplicationContext(), CamStandard.class);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);
                        finish();
                        break;
                }
            }
        });
        recorderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each navigation button starts its target with CLEAR_TOP and then finishes the
                // menu, so the menu does not stay in the back stack under it.
                launchIntent = new Intent(getApplicationContext(), CameraRecorder.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
                finish();
            }
        });
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchIntent = new Intent(getApplicationContext(), GalleryMain.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
                finish();
            }
        });
        shopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchIntent = new Intent(getApplicationContext(), InAppShop.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
                finish();
            }
        });
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchIntent = new Intent(getApplicationContext(), OptionMenu.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
                finish();
            }
        });
        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchIntent = new Intent(getApplicationContext(), faqGuide.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
                finish();
            }
        });

        PlayStoreUpdateChecker.check(this, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check if this is the result from the overlay permission screen
        if (requestCode == 9990) {
            if (Settings.canDrawOverlays(this)) {
                Toast.makeText(this, R.string.overlPerGRan, Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("spPermissionOverlay", true);
                editor.apply();
            } else {
                // Permission was denied or not granted by the user
                Toast.makeText(this, R.string.overlPerDeny, Toast.LENGTH_LONG).show();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("spPermissionOverlay", false);
                editor.apply();

                // Launch the MainMenu activity to reset the UI
                Intent mainMenuIntent = new Intent(MainMenu.this, MainMenu.class);
                mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainMenuIntent);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before anything else so that maybeShowReviewPrompt, reached from later callbacks,
        // sees the activity as resumed.
        resumed = true;
        if (adView != null) {
            adView.resume();
        }
        // Missing camera, microphone or notification permission sends the user to PermissionGuide
        // and skips the UI refresh and billing work. The isFinishing check avoids a second
        // redirect when onCreate already forwarded to the recorder.
        if (!isFinishing() && !PermissionChecks.hasCameraMicAndNotificationPermission(this)) {
            Intent intent = new Intent(this, PermissionGuide.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        // true forces storage stats to be re-read, since files may have changed while the menu was
        // in the background.
        refreshUi(true);

        // A ready client re-queries purchases without a toast and reloads prices. Otherwise a new
        // connection is started, and onSetupFinished performs both queries once it succeeds.
        if (billingClient != null && billingClient.isReady()) {
            queryInAppPurchases(false);
            queryProductDetails();
        } else {
            startBillingConnection();
        }
    }

    @Override
    protected void onPause() {
        // reviewPending is dropped on pause, so a prompt is only shown after a query that
        // completes while the menu is resumed.
        resumed = false;
        reviewPending = false;
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The mode is stored by enum name, and initViews turns it back into a mode through
        // DisplayMode.parse.
        outState.putString("stateDashboard", dashboardMode.name());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag stops floatingCamWatcher at its next tick even before removeCallbacks
        // runs.
        floatingCamActive = false;
        reviewPending = false;
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
        handler.removeCallbacks(floatingCamWatcher);
        // The pre-increment makes the id current for clearBillingRequest, which removes the
        // timeout and clears billingConnecting. The new id also makes every callback from earlier
        // attempts fail its check.
        clearBillingRequest(++billingRequestId);
        // Same pattern for the purchase query: pending state and timeout are cleared, and late
        // query results are ignored.
        clearQueryRequest(++queryRequestId);
        dismissPaywall();
        // adView is nulled before the banner is destroyed, so any later code that checks adView
        // for null no longer touches the destroyed view.
        AdView oldAdView = adView;
        adView = null;
        AdManager.destroyBanner(oldAdView);
        if (billingClient != null) {
            billingClient.endConnection();
        }
        // A running floating camera is asked to stop itself. If the flag is stale, the service
        // intent is stopped and the flag cleared directly.
        if (userState.isFloatingCamActive()) {
            if (FloatingCam.isRunning()) {
                FloatingCam.requestStop();
            } else {
                stopService(new Intent(this, FloatingCam.class));
                userState.setFloatingCamActive(false);
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When the stored state says the floating camera is active, syncFloatingCamState asks it
        // to stop and starts watching until it does.
        if (userState.isFloatingCamActive()) {
            syncFloatingCamState();
        }
        decorView = getWindow().getDecorView();
        uiVisibility = getWindow().getDecorView().getSystemUiVisibility();
        // The legacy fullscreen and sticky-immersive flags are added to the current decor flags
        // instead of replacing them.
        uiVisibility = uiVisibility | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiVisibility);
    }

    private void handleBackPress() {
        // A first press, or one more than 1500 ms after the last stored press, records the time
        // and shows the exit toast. For example, presses at 10000 ms and 11200 ms exit, while a
        // press at 12000 ms after one at 10000 ms only shows the toast again.
        if (System.currentTimeMillis() > lastBackPressTime + 1500) {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(MainMenu.this, R.string.exitTouch, Toast.LENGTH_SHORT).show();
            return;
        }
        finishAndRemoveTask();
    }

    /**
     * Locale.US keeps number formatting the same on every device, whatever the device locale.
     */
    private String formatString(int resId, Object... args) {
        return String.format(Locale.US, getString(resId), args);
    }

    /**
     * One day uses its own singular string; any other value, including 0, goes through the plural
     * format string with the number.
     */
    private String getResetDaysLabel(int days) {
        if (days == 1) {
            return getString(R.string.picCounterOne);
        }
        return formatString(R.string.picCounterMul, days);
    }

    /**
     * Fills the shared detail views for the album-credit card. Value, gauge and accessibility text
     * all use the count fraction, and the reset-day row is shown.
     */
    private void updateAlbumCard(MathFormat.UsageSnapshot stats, boolean animated) {
        titleText.setText(R.string.albumChartTitle);
        valueText.setText(MathFormat.formatPercent(stats.getCountFraction()));
        infoText.setText(formatString(R.string.albumReadable, stats.getCount(), stats.getMaxCount()));
        showDetailText(stats.getResetDays());
        gauge.setProgress(stats.getCountFraction(), animated);
        statsCard.setContentDescription(formatString(R.string.albumStatus, stats.getCount(), stats.getMaxCount(), getResetDaysLabel(stats.getResetDays())));
    }

    /**
     * Camera-time card: used and full quota are formatted as durations, and the gauge follows the
     * secondary fraction.
     */
    private void updateCamTimeCard(MathFormat.UsageSnapshot stats, boolean animated) {
        String elapsedTime = MathFormat.formatDuration(stats.getSecondaryUsed());
        String totalTime = MathFormat.formatDuration(stats.getSecondaryCapacity());
        titleText.setText(R.string.camTlRemainHt);
        valueText.setText(MathFormat.formatPercent(stats.getSecondaryFraction()));
        infoText.setText(formatString(R.string.camTlElapsed, elapsedTime, totalTime));
        showDetailText(stats.getResetDays());
        gauge.setProgress(stats.getSecondaryFraction(), animated);
        statsCard.setContentDescription(formatString(R.string.camTlStatus, elapsedTime, totalTime, getResetDaysLabel(stats.getResetDays())));
    }

    /**
     * Each bar is set to a 0–100 scale, with MathFormat.toPercent converting the snapshot's
     * fractions.
     */
    private void updateProgressBars(MathFormat.UsageSnapshot stats) {
        storageProgress.setMax(100);
        storageProgress.setProgress(MathFormat.toPercent(stats.getUsedFraction()));
        albumProgress.setMax(100);
        albumProgress.setProgress(MathFormat.toPercent(stats.getCountFraction()));
        camTimeProgress.setMax(100);
        camTimeProgress.setProgress(MathFormat.toPercent(stats.getSecondaryFraction()));
    }

    /**
     * Labels and gallery count are updated first. Storage stats are re-read only on a resume or
     * when none are cached; then a new snapshot drives the bars and a non-animated dashboard
     * update.
     */
    private void refreshUi(boolean resumeEvent) {
        updateMotionLabel();
        updateProBadge();
        refreshGalleryCount();
        if (resumeEvent || storageStats == null) {
            storageStats = StorageUtils.getStorageStats(this);
        }
        usageStats = buildUsageStats();
        updateProgressBars(usageStats);
        updateDashboard(false);
    }

    /**
     * Premium and VIP state decide which limits the album and time stores report. Storage stays at
     * 0 of 0 bytes unless the stats have a total, and days to reset are computed from today's date
     * and the subscription start day.
     */
    private MathFormat.UsageSnapshot buildUsageStats() {
        boolean isPremium = userState.isPremium();
        boolean isVipMode = isVipMode();
        long usedBytes = 0, totalBytes = 0;
        if (storageStats != null && storageStats.hasTotal()) {
            usedBytes = storageStats.getUsedBytes();
            totalBytes = storageStats.getTotal();
        }
        int remainRecords = recordingCalc.getRemaining(isPremium, isVipMode);
        int totalRecords = recordingCalc.limitFor(isPremium, isVipMode);
        long elapsedTime = timeCalc.getUsedTime(isPremium, isVipMode);
        long totalTime = timeCalc.fullQuota(isPremium, isVipMode);
        return new MathFormat.UsageSnapshot(usedBytes, totalBytes, remainRecords, totalRecords, elapsedTime, totalTime, BillingCycles.daysUntilReset(java.time.LocalDate.now(), isVipMode, purchaseHelper.getStartDayOfMonth()));
    }

    /**
     * SUMMARY shows the summary panel, zeroes the gauge without animation and uses a fixed
     * accessibility text. Every other mode shows the detail panel and fills it from the matching
     * card method. INVISIBLE keeps both panels' layout space.
     */
    private void updateDashboard(boolean animated) {
        MathFormat.UsageSnapshot stats = usageStats;
        if (stats == null) {
            return;
        }
        if (dashboardMode == MathFormat.DisplayMode.SUMMARY) {
            summaryPanel.setVisibility(View.VISIBLE);
            detailPanel.setVisibility(View.INVISIBLE);
            gauge.setProgress(0.0F, false);
            statsCard.setContentDescription(getString(R.string.dashOuroOnly));
            return;
        }
        summaryPanel.setVisibility(View.INVISIBLE);
        detailPanel.setVisibility(View.VISIBLE);
        switch (dashboardMode) {
            case STORAGE:
                updateStorageCard(stats, animated);
                break;
            case CAM_TIME:
                updateCamTimeCard(stats, animated);
                break;
            case ALBUM_CREDIT:
                updateAlbumCard(stats, animated);
                break;
        }
    }

    /**
     * Binds the dashboard views and restores the saved mode, then routes taps on the card and on
     * both panels to the same toggle.
     */
    private void initViews(Bundle savedInstanceState) {
        statsCard = findViewById(R.id.statsCard);
        summaryPanel = findViewById(R.id.summaryPanel);
        detailPanel = findViewById(R.id.detailPanel);
        detailRow = findViewById(R.id.detailRow);
        titleText = findViewById(R.id.titleT);
        valueText = findViewById(R.id.valueT);
        infoText = findViewById(R.id.infoT);
        detailText = findViewById(R.id.detailT);
        gauge = findViewById(R.id.gauge);
        // On a fresh start, null is passed to parse.
        dashboardMode = MathFormat.DisplayMode.parse(savedInstanceState == null ? null : savedInstanceState.getString("stateDashboard"));

        View.OnClickListener toggleDashboard = view -> onDashboardClicked(view);
        statsCard.setOnClickListener(toggleDashboard);
        summaryPanel.setOnClickListener(toggleDashboard);
        detailPanel.setOnClickListener(toggleDashboard);
    }

    /**
     * Taps are ignored until the first snapshot exists. Otherwise the mode moves to next() and the
     * card redraws with animation.
     */
    private void onDashboardClicked(View view) {
        if (usageStats == null) {
            return;
        }
        dashboardMode = dashboardMode.next();
        updateDashboard(true);
    }

    private void showDetailText(int days) {
        detailRow.setVisibility(View.VISIBLE);
        detailText.setText(getResetDaysLabel(days));
    }

    /**
     * Storage card: percent text comes from the used and capacity byte counts, and the reset-day
     * row is hidden because storage has no reset cycle.
     */
    private void updateStorageCard(MathFormat.UsageSnapshot stats, boolean animated) {
        String usedPercent = MathFormat.formatFraction(stats.getUsed(), stats.getCapacity());
        long usedGb = MathFormat.bytesToGigabytes(stats.getUsed());
        long totalGb = MathFormat.bytesToGigabytes(stats.getCapacity());
        titleText.setText(R.string.storageTitle);
        valueText.setText(usedPercent);
        infoText.setText(formatString(R.string.storageReadable, usedGb, totalGb));
        detailRow.setVisibility(View.INVISIBLE);
        gauge.setProgress(stats.getUsedFraction(), animated);
        statsCard.setContentDescription(formatString(R.string.storageStatus, usedGb, totalGb, usedPercent));
    }

    /**
     * Returns early when prefs or the label view is not yet set.
     */
    private void updateMotionLabel() {
        if (prefs == null || motionText == null) {
            return;
        }
        boolean motionDetectionOn = prefs.getBoolean("spMotionDetection", false);
        motionText.setText(motionDetectionOn ? R.string.motionDetectOnShrt : R.string.motionDetectOffShrt);
    }

    /**
     * Only the OK button writes alertNotice. It then opens faqGuide in a new task and finishes the
     * menu, so dismissing the dialog any other way shows it again on the next onCreate.
     */
    private void showMigrationNotice() {
        AlertDialog.Builder alert = new ThemedAlertBuilder(MainMenu.this);
        alert.setTitle(R.string.alertPermiT);
        alert.setIcon(ResourceIdsSecondary.launcherIcon);
        alert.setMessage(R.string.alertPermiB);
        alert.setPositiveButton(R.string.aOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("alertNotice", true);
                editor.apply();
                Intent intent = new Intent(getApplicationContext(), faqGuide.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        alert.show();
    }

    /**
     * The OK button's listener is empty, so the button only closes the dialog.
     */
    private void showStorageWarning() {
        AlertDialog.Builder alert = new ThemedAlertBuilder(MainMenu.this);
        alert.setTitle(R.string.warnLimitTt);
        alert.setIcon(ResourceIdsSecondary.launcherIcon);
        alert.setMessage(R.string.warnLimitAl);
        alert.setPositiveButton(R.string.aOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.show();
    }

    /**
     * Returns early if a prompt was already shown, the activity is going away, another review
     * dialog is up, a review is recorded, the pro prompt was already shown, or the user is a
     * monthly subscriber who has been prompted before. Accepting leads to a store-rating dialog;
     * declining leads to a feedback dialog.
     */
    private void showReviewPrompt(boolean monthly) {
        if (reviewPromptShowing || isFinishing() || isDestroyed()
                || (activeDialog != null && activeDialog.isShowing())
                || prefs.getBoolean("spIsDoneReview", false)
                || prefs.getBoolean("spProReviewPromptShown", false)
                || (isMonthlySubscriber() && prefs.getInt("spReviewCount", 0) > 0)) {
            return;
        }
        AlertDialog.Builder alert = new ThemedAlertBuilder(MainMenu.this);
        alert.setTitle(R.string.txtRatingT);
        alert.setIcon(DrawableRes.ratingIcon);
        alert.setMessage(R.string.txtRatingA);
        // Accepting opens a second dialog. Its rate button opens the store listing and records the
        // review; its other button writes spIsDoneReview as false.
        alert.setPositiveButton(R.string.txtRatingB, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ThemedAlertBuilder alertB = new ThemedAlertBuilder(MainMenu.this);
                alertB.setTitle(R.string.txtRatingT);
                alertB.setIcon(DrawableRes.ratingIcon);
                alertB.setMessage(R.string.txtRatingC);
                alertB.setPositiveButton(R.string.txtRatingD, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=cyvovel.aiocam"));
                        startActivity(intent);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("spIsDoneReview", true);
                        edit.apply();
                        userState.doneReview = true;
                    }
                });
                alertB.setNegativeButton(R.string.txtRatingE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("spIsDoneReview", false);
                        edit.apply();
                        userState.doneReview = false;
                    }
                });
            // Shown through showReviewDialog so the follow-up dialog becomes activeDialog and
            // blocks further prompts.
            showReviewDialog(alertB);
            }
        });
        // Declining opens a feedback dialog whose positive button offers an email app, falling
        // back to a toast when no app can handle the intent.
        alert.setNegativeButton(R.string.txtRatingF, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ThemedAlertBuilder alertB = new ThemedAlertBuilder(MainMenu.this);
                alertB.setTitle(R.string.txtRatingT);
                alertB.setIcon(DrawableRes.ratingIcon);
                alertB.setMessage(R.string.txtRatingI);
                alertB.setPositiveButton(R.string.txtRatingJ, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String subject = "subject text here";
                        String body = "body text here";
                        Uri uri = Uri.parse("mailto:support@mail.example?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body));
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(uri);
                        if (intent.resolveActivity(getPackageManager()) != null)
                            startActivity(Intent.createChooser(intent, "Send email"));
                        else
                            Toast.makeText(MainMenu.this, "there is no email app in your device.", Toast.LENGTH_SHORT).show();
                    }
                });
                alertB.setNegativeButton(R.string.txtRatingK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            showReviewDialog(alertB);
            // The review is recorded as done as soon as the feedback dialog appears, whichever
            // button is pressed afterwards.
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("spIsDoneReview", true);
            edit.apply();
            userState.doneReview = true;
            }
        });
        // The prompt counter is raised only when the dialog actually showed. The monthly flag is
        // also set when called from maybeShowReviewPrompt or for a monthly subscriber, which
        // blocks further prompts for that group.
        if (showReviewDialog(alert)) {
            reviewPromptShowing = true;
            SharedPreferences.Editor editor = prefs.edit()
                    .putInt("spReviewCount", prefs.getInt("spReviewCount", 0) + 1);
            if (monthly || isMonthlySubscriber()) {
                editor.putBoolean("spProReviewPromptShown", true);
            }
            editor.apply();
        }
    }

    /**
     * Returns true only when the dialog was shown. A finishing activity, or a BadTokenException
     * because the host window is gone, returns false without touching activeDialog.
     */
    private boolean showReviewDialog(AlertDialog.Builder builder) {
        if (isFinishing() || isDestroyed()) {
            return false;
        }
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(dialogInterface -> onReviewDialogDismissed(dialog, dialogInterface));
        try {
            dialog.show();
            activeDialog = dialog;
            return true;
        } catch (android.view.WindowManager.BadTokenException e) {
            Log.w("MainMenu", "Review prompt host window is unavailable");
        }
        return false;
    }

    /**
     * Compares the dialog by identity, so dismissing an older dialog does not clear a newer one
     * that has already replaced it in activeDialog.
     */
    private void onReviewDialogDismissed(AlertDialog dialog, DialogInterface dialogInterface) {
        if (activeDialog == dialog) {
            activeDialog = null;
        }
    }

    /**
     * Runs only when a successful query set reviewPending and the menu is resumed, focused, has no
     * paywall or dialog open, and does not open the recorder on start. reviewPending is consumed
     * before the subscription rule runs, so each successful query gets one check.
     */
    private void maybeShowReviewPrompt() {
        if (!reviewPending || !resumed || !hasWindowFocus() || isFinishing() || isDestroyed()
                || userState == null || userState.opensRecorderOnStart() || paywallDialog != null
                || (activeDialog != null && activeDialog.isShowing())) {
            return;
        }
        reviewPending = false;
        if (purchaseHelper == null || !ProSubscriptionRules.isLongRunningSubscription(System.currentTimeMillis(), purchaseHelper.getFirstStartedAt(), purchaseHelper.getFirstProductId(),
                purchaseHelper.getStartedAt(), purchaseHelper.getProductId(), purchaseHelper.isActive(), purchaseHelper.getAutoRenewing(),
                userState.isPremium(), prefs.getBoolean("spIsDoneReview", false), prefs.getInt("spReviewCount", 0),
                prefs.getBoolean("spProReviewPromptShown", false))) {
            return;
        }
        showReviewPrompt(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog or system window closes, gives a pending
        // prompt another chance.
        if (hasFocus) {
            maybeShowReviewPrompt();
        }
    }

    private void startBillingClient() {
        billingClient = createBillingClient();
        startBillingConnection();
    }

    /**
     * No new attempt is made when there is no client, the client is ready, or a connection is
     * already in progress. If the client is ready and a restore is waiting, the restore query runs
     * now. Otherwise a new id and a 15-second timeout are set before startConnection, whose
     * callbacks return to the main thread carrying that id.
     */
    private void startBillingConnection() {
        if (billingClient == null || billingClient.isReady() || billingConnecting) {
            if (billingClient != null && billingClient.isReady() && purchaseRestorePending) {
                purchaseRestorePending = false;
                queryInAppPurchases(true);
            }
            return;
        }
        billingConnecting = true;
        final int requestId = ++billingRequestId;
        scheduleBillingTimeout(requestId);
        try {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    runOnMainThread(() -> onSetupFinished(requestId, billingResult));
                }

                @Override
                public void onBillingServiceDisconnected() {
                    runOnMainThread(() -> onServiceDisconnected(requestId));
                }
            });
        } catch (RuntimeException e) {
            Log.w("MainMenu", "Unable to start Billing connection", e);
            failBillingRequest(requestId,"Unable to start Billing connection");
        }
    }

    /**
     * Stale ids are ignored. On response code 0 prices are fetched and the purchase query runs,
     * consuming any pending restore so it shows its toast. Any other code fails the request:
     * clearBillingRequest leaves the id unchanged, so failBillingRequest still accepts it.
     */
    private void onSetupFinished(int requestId, BillingResult billingResult) {
        if (!isBillingRequestCurrent(requestId)) {
            return;
        }
        clearBillingRequest(requestId);
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (billingResult.getResponseCode() == 0) {
            purchaseVerified = true;
            queryProductDetails();
            boolean restore = purchaseRestorePending;
            purchaseRestorePending = false;
            queryInAppPurchases(restore);
        } else {
            failBillingRequest(requestId, "Billing setup failed: " + billingResult.getResponseCode());
        }
    }

    /**
     * Only the id is checked, not billingConnecting, so a disconnect after a finished setup is
     * still handled while no newer attempt exists. A pending purchase query is failed, which shows
     * its own toast; otherwise the paywall refreshes and a waiting restore reports failure.
     */
    private void onServiceDisconnected(int requestId) {
        if (billingRequestId != requestId) {
            return;
        }
        clearBillingRequest(requestId);
        purchaseVerified = false;
        boolean restore = purchaseRestorePending;
        purchaseRestorePending = false;
        if (inAppQueryPending) {
            failInAppQuery(queryRequestId, "Billing service disconnected during purchase query");
            return;
        }
        refreshPaywall();
        if (restore) {
            Toast.makeText(this, R.string.prchsQueryFail, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Logs, clears the attempt, marks billing unverified and refreshes the paywall, showing a
     * toast if a restore was waiting. It then replaces the client, so the next
     * startBillingConnection connects a fresh one.
     */
    private void failBillingRequest(int requestId, String message) {
        if (billingRequestId != requestId) {
            return;
        }
        Log.w("MainMenu", message);
        boolean restore = purchaseRestorePending;
        purchaseRestorePending = false;
        clearBillingRequest(requestId);
        purchaseVerified = false;
        refreshPaywall();
        if (restore) {
            Toast.makeText(this, R.string.prchsQueryFail, Toast.LENGTH_LONG).show();
        }
        resetBillingClient();
    }

    /**
     * Acts only for the current id. It removes the pending timeout and ends the connecting state,
     * so a later startBillingConnection may start a new attempt.
     */
    private void clearBillingRequest(int requestId) {
        if (billingRequestId != requestId) {
            return;
        }
        if (billingTimeoutTask != null) {
            postHandler.removeCallbacks(billingTimeoutTask);
            billingTimeoutTask = null;
        }
        billingConnecting = false;
    }

    /**
     * If the floating camera is running, the toast appears only when it was not already being
     * tracked. The service is asked to stop and the watcher is restarted; removing it first keeps
     * a single polling chain. If it is not running, all local and stored state is cleared at once.
     */
    private void syncFloatingCamState() {
        if (FloatingCam.isRunning()) {
            if (!floatingCamActive) {
                Toast.makeText(this, R.string.camRunning, Toast.LENGTH_SHORT).show();
            }
            floatingCamActive = true;
            FloatingCam.requestStop();
            handler.removeCallbacks(floatingCamWatcher);
            handler.post(floatingCamWatcher);
        } else {
            floatingCamActive = false;
            handler.removeCallbacks(floatingCamWatcher);
            stopService(new Intent(this, FloatingCam.class));
            userState.setFloatingCamActive(false);
            refreshUi(false);
        }
    }

    /**
     * Prices are set only on response code 0. queryProductDetails nulled them beforehand, so a
     * failed fetch leaves both null. The paywall is refreshed either way.
     */
    private void handleProductDetails(BillingResult billingResult,
                                      QueryProductDetailsResult productDetailsResult) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (billingResult.getResponseCode() == 0) {
            monthlyOfferToken = findOfferToken(productDetailsResult.getProductDetailsList(), "pro_subscription_month");
            vipOfferToken = findOfferToken(productDetailsResult.getProductDetailsList(), "pro_subscription_month_vip");
            purchaseVerified = true;
        }
        refreshPaywall();
    }

    /**
     * Called after the paywall opens. A ready client reloads prices and purchases without a toast;
     * otherwise a connection starts and the paywall shows its busy state.
     */
    private void onBillingReady() {
        if (billingClient != null && billingClient.isReady()) {
            queryProductDetails();
            restorePurchases();
        } else {
            startBillingConnection();
            refreshPaywall();
        }
    }

    private void restorePurchases() {
        queryInAppPurchases(false);
    }

    /**
     * With no ready client, the restore wish is remembered, a connection starts and the paywall is
     * refreshed. While a query is pending, a restore request only marks the running query for a
     * toast. Otherwise a new id with a 15-second timeout covers both the inapp and the subs step.
     */
    private void queryInAppPurchases(boolean showToastIfPending) {
        if (billingClient == null || !billingClient.isReady()) {
            purchaseRestorePending = purchaseRestorePending || showToastIfPending;
            startBillingConnection();
            refreshPaywall();
            return;
        }
        if (inAppQueryPending) {
            if (showToastIfPending) {
                restoreRequested = true;
                Toast.makeText(this, R.string.prchsStatusCheck, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        reviewPending = false;
        inAppQueryPending = true;
        restoreRequested = showToastIfPending;
        final int requestId = ++queryRequestId;
        scheduleQueryTimeout(requestId);
        refreshPaywall();
        try {
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType("inapp")
                            .build(),
                    (billingResult, purchaseList) -> postSubsQuery(requestId, billingResult, purchaseList)
            );
        } catch (RuntimeException e) {
            Log.w("MainMenu", "Unable to start INAPP purchase query", e);
            failInAppQuery(requestId, "Unable to start INAPP query");
        }
    }

    /**
     * Returns the inapp result to the main thread before the subscription step runs.
     */
    private void postSubsQuery(int requestId, BillingResult inAppResult,
                               List inAppPurchaseList) {
        runOnMainThread(() -> querySubsPurchases(requestId, inAppResult, inAppPurchaseList));
    }

    /**
     * Second step. One-time purchases are applied on response code 0 even if the subscription step
     * then fails. The same request id and the inapp result are carried into the subs query.
     */
    private void querySubsPurchases(final int requestId, final BillingResult inAppResult,
                                    final List inAppPurchaseList) {
        if (!isInAppQueryCurrent(requestId)) {
            return;
        }
        if (isFinishing() || isDestroyed()) {
            clearQueryRequest(requestId);
            return;
        }
        if (inAppResult.getResponseCode() == 0) {
            for (Object object : inAppPurchaseList) {
                handlePurchase((Purchase) object);
            }
        }
        if (billingClient == null || !billingClient.isReady()) {
            failInAppQuery(requestId, "Billing disconnected before SUBS query");
            return;
        }
        try {
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType("subs")
                            .build(),
                    (billingResult, purchaseList) -> postInAppQueryResult(requestId, inAppResult, billingResult, purchaseList)
            );
        } catch (RuntimeException e) {
            Log.w("MainMenu", "Unable to start SUBS purchase query", e);
            failInAppQuery(requestId, "Unable to start SUBS query");
        }
    }

    private void postInAppQueryResult(int requestId, BillingResult inAppResult,
                                      BillingResult subsResult, List purchaseList) {
        runOnMainThread(() -> handleInAppQueryResult(requestId, subsResult, purchaseList, inAppResult));
    }

    // purchaseList holds the subscription purchases; inAppResult is the earlier one-time product query
    private void handleInAppQueryResult(final int requestId, final BillingResult subsResult,
                                        final List purchaseList, final BillingResult inAppResult) {
        if (!isInAppQueryCurrent(requestId)) {
            return;
        }
        if (isFinishing() || isDestroyed()) {
            clearQueryRequest(requestId);
            return;
        }
        boolean subsVerified = subsResult.getResponseCode() == 0;
        boolean hasPurchases = false;
        if (subsVerified) {
            for (Object object : purchaseList) {
                Purchase purchase = (Purchase) object;
                // A purchase counts only if its getPurchaseState() is 1 and it lists a subscription product.
                // Others are skipped and do not set hasPurchases.
                if (purchase.getPurchaseState() != 1 || !hasProPurchase(purchase.getProducts())) {
                    continue;
                }
                handlePurchase(purchase);
                hasPurchases = true;
            }
            if (!hasPurchases && purchaseHelper != null) {
                purchaseHelper.clear();
                if (userState != null) {
                    userState.clearProState();
                }
            }
        }
        finishInAppQuery(requestId, subsVerified, hasPurchases);
        reviewPending = resumed && subsVerified && hasPurchases && inAppResult.getResponseCode() == 0;
        maybeShowReviewPrompt();
    }

    // Ignores callbacks that belong to a superseded query
    private boolean isInAppQueryCurrent(int requestId) {
        return inAppQueryPending && queryRequestId == requestId;
    }

    /**
     * restoreRequested is read before clearQueryRequest resets it. The toast reports failure, a
     * restored subscription, or no active one, checked in that order.
     */
    private void finishInAppQuery(int requestId, boolean success, boolean hasActivePro) {
        if (!isInAppQueryCurrent(requestId)) {
            return;
        }
        boolean shouldToast = restoreRequested;
        clearQueryRequest(requestId);
        purchaseVerified = success;
        refreshUi(false);
        refreshPaywall();
        if (shouldToast) {
            Toast.makeText(this, !success ? R.string.prchsQueryFail
                    : hasActivePro ? R.string.prchsRestored : R.string.prchsRestoreNoActive, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stale ids are ignored. Otherwise the failure is logged and the query ends as unsuccessful
     * with no active pro.
     */
    private void failInAppQuery(int requestId, String message) {
        if (!isInAppQueryCurrent(requestId)) {
            return;
        }
        Log.w("MainMenu", message);
        finishInAppQuery(requestId, false, false);
    }

    /**
     * Acts only for the current id: it removes the timeout and ends the pending and toast state,
     * so the next queryInAppPurchases can start a new query.
     */
    private void clearQueryRequest(int requestId) {
        if (queryRequestId != requestId) {
            return;
        }
        if (queryTimeoutTask != null) {
            postHandler.removeCallbacks(queryTimeoutTask);
            queryTimeoutTask = null;
        }
        inAppQueryPending = false;
        restoreRequested = false;
    }

    /**
     * A subscription is synced through SubscriptionSync for the first subscription product found only.
     * One-time product ids unlock features directly. vip_package also unlocks no-ads and hides the
     * banner unless AdPolicyDefaults still requires ads. When isAcknowledged() is false an acknowledgement is sent, and
     * on the zero branch of its reply onAcknowledged repeats the same unlocks.
     */
    private void handlePurchase(Purchase purchase) {
        // Purchases in any state other than 1 are ignored entirely, including for acknowledgement.
        if (purchase.getPurchaseState() == 1) {
            List purchaseList = purchase.getProducts();
            if (purchaseHelper != null) {
                // The break means only the first pro product in the list is synced, even if a
                // purchase lists several.
                for (Object object : purchaseList) {
                    String productId = (String) object;
                    if (ProSubscriptionStore.isProProduct(productId)) {
                        SubscriptionSync.applyPurchase(this, userState != null && userState.isPremium(),
                                purchaseHelper, purchase, productId);
                        break;
                    }
                }
            }
            if (purchaseList.contains("recording_time_1_hour") && userState != null) {
                userState.unlockRecordingHour();
            }
            if (purchaseList.contains("icon_disguise_fake_pin") && userState != null) {
                userState.unlockIconDisguise();
            }
            if (purchaseList.contains("no_advertisement") && userState != null) {
                userState.unlockNoAds();
            }
            if (purchaseList.contains("vip_package") && userState != null) {
                userState.unlockVipPackage();
                userState.unlockNoAds();
                if (adView != null && !AdPolicyDefaults.shouldHideAds(this)) {
                    adView.setVisibility(View.GONE);
                }
            }
            if (purchaseList.contains("record_video_4k") && userState != null) {
                userState.unlock4kVideo();
            }
            // Unacknowledged purchases are acknowledged, and the reply is handled on the main
            // thread by onAcknowledged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        runOnMainThread(() -> onAcknowledged(billingResult, purchase));
                    }
                });
            }
        }
    }

    /**
     * On response code 0 the same one-time unlocks as in handlePurchase are applied again, without
     * the subscription sync. Any other code changes nothing.
     */
    private void onAcknowledged(BillingResult billingResult, Purchase purchase) {
        if (billingResult.getResponseCode() == 0) {
            List purchaseList = purchase.getProducts();
            if (purchaseList.contains("icon_disguise_fake_pin") && userState != null) {
                userState.unlockIconDisguise();
            }
            if (purchaseList.contains("no_advertisement") && userState != null) {
                userState.unlockNoAds();
            }
            if (purchaseList.contains("recording_time_1_hour") && userState != null) {
                userState.unlockRecordingHour();
            }
            if (purchaseList.contains("vip_package") && userState != null) {
                userState.unlockVipPackage();
                userState.unlockNoAds();
                if (adView != null && !AdPolicyDefaults.shouldHideAds(this)) {
                    adView.setVisibility(View.GONE);
                }
            }
            if (purchaseList.contains("record_video_4k") && userState != null) {
                userState.unlock4kVideo();
            }
        }
    }

    /**
     * Does nothing without a ready client. Both cached prices are cleared first, so a failed or
     * pending fetch never shows old prices; the two monthly subscription products are requested
     * together.
     */
    private void queryProductDetails() {
        if (billingClient == null || !billingClient.isReady()) {
            return;
        }
        monthlyOfferToken = null;
        vipOfferToken = null;
        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("pro_subscription_month")
                                .setProductType("subs")
                                .build(),
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("pro_subscription_month_vip")
                                .setProductType("subs")
                                .build()
                ))
                .build();
        billingClient.queryProductDetailsAsync(queryParams, (billingResult, productDetailsResult) ->
                postProductDetails(billingResult, productDetailsResult));
    }

    private void postProductDetails(BillingResult billingResult,
                                    QueryProductDetailsResult productDetailsResult) {
        runOnMainThread(() -> handleProductDetails(billingResult, productDetailsResult));
    }

    /**
     * Uses the first product whose id matches, and returns null if it has no subscription offers.
     * Offers are checked in order, and each offer's phases from last to first; the first phase
     * with a positive price, a P1M billing period and recurrence mode 1 gives the formatted price
     * that is returned. For example, phases [0 micros, 4990000 micros P1M mode 1] return the
     * second phase's formatted price.
     */
    private static String findOfferToken(List productDetailsList, String productId) {
        for (Object object : productDetailsList) {
            ProductDetails productDetails = (ProductDetails) object;
            if (!productId.equals(productDetails.getProductId())) {
                continue;
            }
            List offers = productDetails.getSubscriptionOfferDetails();
            if (offers == null) {
                return null;
            }
            for (Object offerObject : offers) {
                ProductDetails.SubscriptionOfferDetails offer = (ProductDetails.SubscriptionOfferDetails) offerObject;
                List phases = offer.getPricingPhases().getPricingPhaseList();
                for (int i = phases.size() - 1; i >= 0; i--) {
                    ProductDetails.PricingPhase phase =
                            (ProductDetails.PricingPhase) phases.get(i);
                    if (phase.getPriceAmountMicros() > 0 && "P1M".equals(phase.getBillingPeriod())
                            && phase.getRecurrenceMode() == 1) {
                        return phase.getFormattedPrice();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Pending purchases are enabled for one-time products. Purchase updates from the listener go
     * through postPurchasesUpdated to the main thread.
     */
    private BillingClient createBillingClient() {
        return BillingClient.newBuilder(MainMenu.this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener((billingResult, purchaseList) -> postPurchasesUpdated(billingResult, purchaseList))
                .build();
    }

    private void postPurchasesUpdated(BillingResult billingResult, List purchaseList) {
        runOnMainThread(() -> handlePurchasesUpdated(billingResult, purchaseList));
    }

    /**
     * Runs the task inline on the main thread, otherwise posts it to postHandler, so all billing
     * state changes happen on the main thread.
     */
    private void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            postHandler.post(task);
        }
    }

    /**
     * Purchases delivered by the listener are applied only on response code 0 with a non-null
     * list. No UI refresh happens here.
     */
    private void handlePurchasesUpdated(BillingResult billingResult, List purchaseList) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (billingResult.getResponseCode() == 0 && purchaseList != null) {
            for (Object object : purchaseList) {
                Purchase purchase = (Purchase) object;
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Bumping the id invalidates the old client's pending callbacks and timeout. A failing
     * endConnection is only logged, and the replacement client is created unconnected, and only
     * while the activity is alive.
     */
    private void resetBillingClient() {
        BillingClient old = billingClient;
        billingRequestId++;
        if (old != null) {
            try {
                old.endConnection();
            } catch (RuntimeException e) {
                Log.w("MainMenu", "Unable to close failed BillingClient", e);
            }
        }
        if (!isFinishing() && !isDestroyed()) {
            billingClient = createBillingClient();
        }
    }

    /**
     * Any earlier billing timeout is removed before the new one is posted 15000 ms out, so at most
     * one is pending.
     */
    private void scheduleBillingTimeout(int requestId) {
        if (billingTimeoutTask != null) {
            postHandler.removeCallbacks(billingTimeoutTask);
        }
        billingTimeoutTask = () -> onBillingTimeout(requestId);
        postHandler.postDelayed(billingTimeoutTask, 15000L);
    }

    // Ignores callbacks that belong to a superseded connection attempt
    private boolean isBillingRequestCurrent(int requestId) {
        return billingConnecting && billingRequestId == requestId;
    }

    /**
     * Fires only if the attempt it was scheduled for is still connecting.
     */
    private void onBillingTimeout(int requestId) {
        if (!isBillingRequestCurrent(requestId)) {
            return;
        }
        failBillingRequest(requestId, "Billing connection timed out");
    }

    /**
     * One 15000 ms timer covers both the inapp and the subs step of a query, since both share the
     * request id.
     */
    private void scheduleQueryTimeout(int requestId) {
        if (queryTimeoutTask != null) {
            postHandler.removeCallbacks(queryTimeoutTask);
        }
        queryTimeoutTask = () -> onQueryTimeout(requestId);
        postHandler.postDelayed(queryTimeoutTask, 15000L);
    }

    /**
     * Fires only if its query is still pending.
     */
    private void onQueryTimeout(int requestId) {
        if (!isInAppQueryCurrent(requestId)) {
            return;
        }
        failInAppQuery(requestId, "Purchase query timed out");
    }

    /**
     * Uses the same quota stores as buildUsageStats. The busy flag is true while a query, a
     * connection or a waiting restore is in progress.
     */
    private AccountPlan buildPaywallState() {
        boolean isPremium = userState != null && userState.isPremium();
        boolean isVipMode = isVipMode();
        long totalTime = timeCalc.fullQuota(isPremium, isVipMode);
        long elapsedTime = timeCalc.getUsedTime(isPremium, isVipMode);
        int totalRecords = recordingCalc.limitFor(isPremium, isVipMode);
        int remainRecords = recordingCalc.getRemaining(isPremium, isVipMode);
        return AccountPlan.create(
                isPremium,
                isVipMode,
                selectOfferToken(),
                elapsedTime,
                totalTime,
                remainRecords,
                totalRecords,
                purchaseHelper.getStartDayOfMonth(),
                purchaseHelper.getAutoRenewing(),
                purchaseHelper.getExpiryDate(),
                inAppQueryPending || billingConnecting || purchaseRestorePending,
                purchaseVerified);
    }

    /**
     * Does nothing unless the paywall is open and showing. Callers invoke it after every billing
     * state change.
     */
    private void refreshPaywall() {
        SubscriptionDialog dialog = paywallDialog;
        if (dialog == null || !dialog.isShowing() || isFinishing() || isDestroyed()) {
            return;
        }
        dialog.bindState(buildPaywallState());
    }

    /**
     * An active subscription uses its own product id; otherwise ProSubscriptionStore chooses one
     * from the premium flag. The VIP id gets the VIP price; anything else gets the monthly price.
     */
    private String selectOfferToken() {
        String productId;
        if (purchaseHelper != null && purchaseHelper.isActive()) {
            productId = purchaseHelper.getProductId();
        } else {
            productId = ProSubscriptionStore.productIdFor(userState != null && userState.isPremium());
        }
        if ("pro_subscription_month_vip".equals(productId)) {
            return vipOfferToken;
        }
        return monthlyOfferToken;
    }

    /**
     * VIP mode is exactly having an active subscription in ProSubscriptionStore.
     */
    private boolean isVipMode() {
        return purchaseHelper != null && purchaseHelper.isActive();
    }

    /**
     * True only for an active subscription to the plain monthly product by a user who is not
     * premium.
     */
    private boolean isMonthlySubscriber() {
        return purchaseHelper != null && purchaseHelper.isActive()
                && !userState.isPremium()
                && "pro_subscription_month".equals(purchaseHelper.getProductId());
    }

    private void onUpgradeClicked(View view) {
        showPaywall();
    }

    /**
     * The banner returns only if it was visible before the paywall opened and ads are still
     * wanted; the flag is reset either way.
     */
    private void onPaywallDismissed() {
        paywallDialog = null;
        if (adWasVisible && adView != null && !isFinishing() && !isDestroyed()
                && userState != null && AdManager.shouldLoadAds(this, !userState.isAdFree())) {
            adView.setVisibility(View.VISIBLE);
        }
        adWasVisible = false;
    }

    /**
     * paywallDialog is not nulled here; only onPaywallDismissed sets it to null.
     */
    private void dismissPaywall() {
        SubscriptionDialog dialog = paywallDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * A missing email app is reported with a toast instead of an exception.
     */
    private void openSupportEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", getString(R.string.supportEmailAddress), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.supportEmailSubject));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.emailAppMissing, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only one paywall at a time. A visible banner is made INVISIBLE while it is open, and
     * onBillingReady then refreshes prices and purchases for it.
     */
    private void showPaywall() {
        if (isFinishing() || isDestroyed() || paywallDialog != null) {
            return;
        }
        adWasVisible = adView != null && adView.getVisibility() == View.VISIBLE;
        if (adWasVisible) {
            adView.setVisibility(View.INVISIBLE);
        }
        paywallDialog = SubscriptionDialog.createAndShow(
                this,
                buildPaywallState(),
                new SubscriptionDialog.PlanListener() {
                    @Override
                    public void onExternalLinkClicked() {
                        openUri(Uri.parse(getString(R.string.paywallLinkUrl)));
                    }

                    @Override
                    public void onTermsClicked() {
                        startActivity(new Intent(MainMenu.this, TermsOfService.class));
                    }

                    @Override
                    public void onRestore() {
                        queryInAppPurchases(true);
                    }

                    @Override
                    public void onLearnMore() {
                        openSupportEmail();
                    }

                    @Override
                    public void onPlanSelected(AccountPlan.PlanTier planTier) {
                        // The PRO tier asks for confirmation and then opens subscription
                        // management; any other tier closes the paywall and leaves for the in-app
                        // shop.
                        if (planTier == AccountPlan.PlanTier.PRO) {
                            SubscriptionDialog.showConfirmation(
                                    MainMenu.this,
                                    MainMenu.this::openSubscriptionManagement);
                        } else {
                            dismissPaywall();
                            openInAppShop();
                        }
                    }

                    @Override
                    public void onLinkClicked() {
                        openSubscriptionManagement();
                    }
                },
                this::onPaywallDismissed);
        onBillingReady();
    }

    /**
     * The sku parameter is the stored product id, or the monthly id when there is no subscription
     * store; the package parameter is this app's package name.
     */
    private void openSubscriptionManagement() {
        Uri uri = new Uri.Builder()
                .scheme("https")
                .authority("play.google.com")
                .path("store/account/subscriptions")
                .appendQueryParameter("sku",
                        purchaseHelper == null ? "pro_subscription_month" : purchaseHelper.getProductId())
                .appendQueryParameter("package", getPackageName())
                .build();
        openUri(uri);
    }

    private void openInAppShop() {
        Intent shopIntent = new Intent(getApplicationContext(), InAppShop.class);
        shopIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(shopIntent);
        finish();
    }

    /**
     * A device with no app for the URI gets a toast instead of a crash.
     */
    private void openUri(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.storeAppMissing, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * VIP takes precedence over premium for the badge text and background; neither state hides the
     * badge.
     */
    private void updateProBadge() {
        if (userState == null || proBadge == null) {
            return;
        }
        if (isVipMode()) {
            proBadge.setText(R.string.vipBadgeLabel);
            proBadge.setBackgroundResource(DrawableRes.vipBadgeBackground);
            proBadge.setVisibility(View.VISIBLE);
        } else if (userState.isPremium()) {
            proBadge.setText(R.string.proBadgeLabel);
            proBadge.setBackgroundResource(DrawableRes.proBadgeBackground);
            proBadge.setVisibility(View.VISIBLE);
        } else {
            proBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Sums the media counts of every pictures directory. Above 9999 the count is capped and a
     * toast shown; for example, 12000 files display 9999. The result is stored and written to the
     * label.
     */
    public void refreshGalleryCount() {
        int count = 0;
        for (File dir : (List<File>) StorageUtils.getPicturesDirs(MainMenu.this)) {
            count += countMedia(dir);
        }
        galleryCount = count;
        if (galleryCount > 9999) {
            galleryCount = 9999;
            Toast.makeText(MainMenu.this, R.string.prchsAlbumInst, Toast.LENGTH_SHORT).show();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("spGalleryCount", galleryCount);
        editor.apply();
        galleryCountText.setText(String.valueOf(galleryCount));
    }

    /**
     * On M and later, a missing grant opens the overlay settings screen for this package with
     * request code 9990, handled in onActivityResult. If already granted, or below M, the flag is
     * simply stored as true.
     */
    public void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 9990);
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("spPermissionOverlay", true);
                editor.apply();
            }
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("spPermissionOverlay", true);
            editor.apply();
        }
    }
}

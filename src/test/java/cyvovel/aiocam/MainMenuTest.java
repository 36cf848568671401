/*
 * Exercises MainMenu under Robolectric, one test per job: navigation buttons, the floating
 * camera's overlay flow, the dashboard cycle, startup dialogs, double back, billing state, the
 * plan sheet and the review prompt. Default SharedPreferences and the shown-dialog list persist
 * across several start() calls within one test, so tests seed preferences before starting and
 * count dialogs cumulatively. Private members are reached by reflection: handlePurchase is called
 * directly, and billingClient is replaced by FakeStore after start, so store answers only show on
 * a later resume or restore.
 */
package cyvovel.aiocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** MainMenu's jobs as the program runs them: buttons, dashboard, notices, back, billing and the paywall. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * One day in milliseconds, 86,400,000; used to backdate purchase times, for example 39 versus
     * 41 days.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantPermissions() {
        // Grants these for every test so MainMenu does not divert to PermissionGuide; single tests
        // revoke them afterwards where they need a denial.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * setup runs the lifecycle through resume; idling the looper then lets posted work such as
     * startup dialogs run before assertions.
     */
    private ActivityController<MainMenu> start() {
        ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Each call removes one intent from the started-activity queue. It returns the class name for
     * explicit intents, the data string (a URL or URI) otherwise, and null when nothing was
     * started.
     */
    private static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
    }

    private String text(int resId) {
        return app.getString(resId);
    }

    /**
     * Reads the standard message view, so it works only on dialogs that use android.R.id.message.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A store purchase as Play returns it: JSON plus signature. State 0 is purchased, 4 is pending. */
    private static Purchase purchase(long time, int state, boolean autoRenewing, String... products) throws Exception {
        // Joins the ids as quoted, comma-separated JSON strings; for "a","b" it yields "a","b"
        // without a leading comma.
        StringBuilder ids = new StringBuilder();
        for (String product : products) {
            ids.append(ids.length() == 0 ? "" : ",").append('"').append(product).append('"');
        }
        // The purchase token is built from the time, so two purchases with different times carry
        // different tokens.
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"cyvovel.aiocam\",\"productIds\":[" + ids
                + "],\"purchaseTime\":" + time + ",\"purchaseState\":" + state + ",\"purchaseToken\":\"token" + time
                + "\",\"autoRenewing\":" + autoRenewing + ",\"acknowledged\":true}", "signature");
    }

    private static void handlePurchase(MainMenu menu, Purchase purchase) throws Exception {
        // Invoked by reflection; any exception thrown inside handlePurchase arrives wrapped in
        // InvocationTargetException.
        Method handler = MainMenu.class.getDeclaredMethod("handlePurchase", Purchase.class);
        handler.setAccessible(true);
        handler.invoke(menu, purchase);
    }

    /** Puts a connected store behind the menu's billing client; its own code then runs the queries. */
    private static FakeStore connectStore(MainMenu menu) throws Exception {
        FakeStore store = new FakeStore();
        // Overwrites the menu's client after start, so queries made during start never reached
        // this store.
        Field client = MainMenu.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        client.set(menu, store);
        return store;
    }

    @Test
    public void menuButtonsOpenTheirScreensAndFinish() {
        // Parallel arrays: index i pairs a button with the activity it must open. Each round
        // starts a fresh menu, because the previous one finishes.
        int[] buttons = {R.id.btnRecorderCam, R.id.btnGalleryPic, R.id.btnGetShopCam, R.id.btnOptionCam, R.id.btnAboutCam};
        Class<?>[] targets = {CameraRecorder.class, GalleryMain.class, InAppShop.class, OptionMenu.class, faqGuide.class};
        for (int i = 0; i < buttons.length; i++) {
            MainMenu menu = start().get();
            menu.findViewById(buttons[i]).performClick();
            assertEquals(targets[i].getName(), nextStarted(menu));
            assertTrue(menu.isFinishing());
        }
        // Camera mode 2 opens the standard camera (mode 1 and the floating camera: NewScreensTest).
        prefs().edit().putInt("spCamMode", 2).commit();
        // The mode is committed before start so the menu reads it when it is created.
        MainMenu menu = start().get();
        menu.cameraButton.performClick();
        assertEquals(CamStandard.class.getName(), nextStarted(menu));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void floatingCameraModeChecksOverlayThenCamera() {
        // No overlay grant: the overlay settings screen opens for result and nothing starts.
        ShadowSettings.setCanDrawOverlays(false);
        MainMenu menu = start().get();
        menu.cameraButton.performClick();
        // This pops the for-result record; the same start also sits in the plain queue, which is
        // drained just below.
        ShadowActivity.IntentForResult toSettings = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, toSettings.intent.getAction());
        assertEquals(Uri.parse("package:cyvovel.aiocam"), toSettings.intent.getData());
        assertNull(shadowOf(app).getNextStartedService());
        // Coming back still without it: a toast and a fresh menu.
        shadowOf(menu).getNextStartedActivity();
        // After the plain queue is drained, nextStarted below sees only the relaunched MainMenu.
        shadowOf(menu).receiveResult(toSettings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(text(R.string.overlPerDeny), ShadowToast.getTextOfLatestToast());
        assertEquals(MainMenu.class.getName(), nextStarted(menu));
        assertTrue(menu.isFinishing());

        // Granted in settings: the result stores the grant.
        menu = start().get();
        menu.cameraButton.performClick();
        toSettings = shadowOf(menu).getNextStartedActivityForResult();
        shadowOf(menu).getNextStartedActivity();
        // The overlay is granted before the result arrives, so the check made while handling it
        // sees the grant.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(menu).receiveResult(toSettings.intent, Activity.RESULT_OK, null);
        assertEquals(text(R.string.overlPerGRan), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("spPermissionOverlay", false));
        // Overlay granted but the camera not: PermissionGuide instead of the service.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // The same menu is reused; the overlay grant is now stored, so only the camera check
        // fails.
        menu.cameraButton.performClick();
        assertEquals(PermissionGuide.class.getName(), nextStarted(menu));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void dashboardTapCyclesSummaryStorageAlbumAndTime() {
        ActivityController<MainMenu> controller = start();
        MainMenu menu = controller.get();
        assertEquals(View.VISIBLE, menu.summaryPanel.getVisibility());
        assertEquals(View.INVISIBLE, menu.detailPanel.getVisibility());
        // The whole card cycles: summary panel, card and detail panel share the listener.
        View[] taps = {menu.summaryPanel, menu.statsCard, menu.detailPanel};
        int[] titles = {R.string.storageTitle, R.string.albumChartTitle, R.string.camTlRemainHt};
        // The detail row is hidden only on the storage card.
        int[] detailRow = {View.INVISIBLE, View.VISIBLE, View.VISIBLE};
        for (int i = 0; i < taps.length; i++) {
            taps[i].performClick();
            assertEquals(text(titles[i]), menu.titleText.getText().toString());
            assertEquals(View.INVISIBLE, menu.summaryPanel.getVisibility());
            assertEquals(View.VISIBLE, menu.detailPanel.getVisibility());
            assertEquals(detailRow[i], menu.detailRow.getVisibility());
        }
        // The fourth tap returns to the summary, so the cycle has four states.
        menu.statsCard.performClick();
        assertEquals(View.VISIBLE, menu.summaryPanel.getVisibility());
        assertEquals(View.INVISIBLE, menu.detailPanel.getVisibility());
        // The chosen card survives recreation.
        menu.statsCard.performClick();
        // recreate builds a new instance, so the title is read through controller.get() and not
        // through the old menu.
        controller.recreate();
        assertEquals(text(R.string.storageTitle), controller.get().titleText.getText().toString());
    }

    @Test
    public void migrationNoticeAndLimitWarningShowOnce() {
        prefs().edit().putBoolean("spNeedMigration", true).putBoolean("spLimitWarningPending", true).commit();
        MainMenu menu = start().get();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Order of display: the migration notice first, then the limit warning.
        assertEquals(2, shown.size());
        assertEquals(text(R.string.alertPermiB), message(shown.get(0)));
        assertEquals(text(R.string.warnLimitAl), message(shown.get(1)));
        // The warning flag is already cleared once the dialog shows, before any button is pressed.
        assertFalse(new RecordingSettings(app).isLimitWarningPending());
        // OK on the notice stores it and opens the FAQ.
        ((AlertDialog) shown.get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog button handling is posted, so the looper must run before the stored flag and the
        // started activity are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(prefs().getBoolean("alertNotice", false));
        assertEquals(faqGuide.class.getName(), nextStarted(menu));
        assertTrue(menu.isFinishing());
        // The next start shows neither.
        start();
        // The shown-dialog list keeps both dialogs from the first start; a count still at 2 means
        // this start showed none.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backTwiceWithinOneAndAHalfSecondsExits() {
        MainMenu menu = start().get();
        // The first press only shows the warning toast.
        menu.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(text(R.string.exitTouch), ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());
        // A press more than 1.5 s after the last one only warns again.
        menu.lastBackPressTime -= 1600L;
        // The last press was moved 1600 ms back, past the 1500 ms window, so this press counts as
        // a first press again.
        menu.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(menu.isFinishing());
        // Made right after the previous press, inside the window, so the menu finishes.
        menu.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void withNoStoreTheMenuStaysUsableAndUnpaid() {
        // A cached update notice at or below this build is stale and is dropped by the check.
        prefs().edit().putBoolean("playStoreUpdateAvailable", true).putInt("playStoreAvailableVersionCode", 100).commit();
        MainMenu menu = start().get();
        // Advances 16 s of simulated time so delayed work posted at start has run before the
        // checks.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        assertFalse(menu.isFinishing());
        assertFalse(prefs().getBoolean("playStoreUpdateAvailable", true));
        // Without a store no check time is recorded.
        assertFalse(prefs().contains("playStoreLastUpdateCheck"));
        assertEquals(View.GONE, menu.proBadge.getVisibility());
        assertFalse(menu.userState.isPremium());
        assertFalse(menu.userState.isAdFree());
        assertFalse(menu.purchaseHelper.isActive());
        menu.findViewById(R.id.btnGalleryPic).performClick();
        assertEquals(GalleryMain.class.getName(), nextStarted(menu));
    }

    @Test
    public void purchasesUnlockOneTimeItemsAndProFollowsTheSubscriptionQuery() throws Exception {
        ActivityController<MainMenu> controller = start();
        MainMenu menu = controller.get();
        // A pending purchase (state 4) unlocks nothing; state 0 with four products unlocks each
        // matching feature.
        FakeStore store = connectStore(menu);
        // A pending purchase unlocks nothing.
        handlePurchase(menu, purchase(1000L, 4, false, "vip_package"));
        assertFalse(menu.userState.isPremium());
        handlePurchase(menu, purchase(1000L, 0, false, "vip_package", "record_video_4k", "recording_time_1_hour", "icon_disguise_fake_pin"));
        assertTrue(menu.userState.isPremium());
        assertTrue(menu.userState.isAdFree());
        assertTrue(menu.userState.has4kVideo());
        assertTrue(menu.userState.hasLongRecording());
        assertTrue(menu.userState.hasFakePin());

        // An active subscription found on resume makes PRO.
        store.subs.add(purchase(System.currentTimeMillis() - DAY, 0, true, "pro_subscription_month"));
        // Pause and resume make the menu query again: FakeStore answers INAPP with nothing, then
        // SUBS with a renewing subscription bought a day ago.
        controller.pause().resume();
        assertTrue(menu.purchaseHelper.isActive());
        assertEquals(text(R.string.vipBadgeLabel), menu.proBadge.getText().toString());
        // A failed subscription query changes nothing.
        store.subs.clear();
        // Only the SUBS answer carries the error; INAPP still returns OK.
        store.subsCode = BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
        controller.pause().resume();
        assertTrue(menu.purchaseHelper.isActive());
        // A successful one with no subscription clears PRO; the one-time unlocks stay.
        store.subsCode = BillingClient.BillingResponseCode.OK;
        // OK with an empty list counts as a definite answer that no subscription exists.
        controller.pause().resume();
        assertFalse(menu.purchaseHelper.isActive());
        assertTrue(menu.userState.isPremium());
        assertTrue(menu.userState.has4kVideo());
        // Once PRO is gone, the badge falls back to the PRO label while the one-time premium
        // unlocks stay.
        assertEquals(text(R.string.proBadgeLabel), menu.proBadge.getText().toString());
    }

    @Test
    public void upgradeButtonOpensThePlanSheet() throws Exception {
        MainMenu menu = start().get();
        menu.findViewById(R.id.upgradeButton).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // Restore with no store behind it reports the failure.
        sheet.findViewById(R.id.restore_button).performClick();
        // With no store behind the menu, the failure toast shows only after simulated time passes.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        assertEquals(text(R.string.prchsQueryFail), ShadowToast.getTextOfLatestToast());
        // A free plan that no store confirmed reads true whatever the plan.
        assertEquals("Expiry date unknown", ((TextView) sheet.findViewById(R.id.status_text)).getText().toString());
        // With a store that holds nothing, restore says so.
        connectStore(menu);
        // With FakeStore connected both queries return empty, so restore reports that nothing is
        // active.
        sheet.findViewById(R.id.restore_button).performClick();
        assertEquals(text(R.string.prchsRestoreNoActive), ShadowToast.getTextOfLatestToast());
        // The sheet's links: close opens TermsOfService, cancel opens the paywall URL and
        // upgrade_link opens subscription management for the monthly product.
        sheet.findViewById(R.id.close_button).performClick();
        assertEquals(TermsOfService.class.getName(), nextStarted(menu));
        sheet.findViewById(R.id.cancel_button).performClick();
        assertEquals(text(R.string.paywallLinkUrl), nextStarted(menu));
        sheet.findViewById(R.id.upgrade_link).performClick();
        assertEquals("https://play.google.com/store/account/subscriptions?sku=pro_subscription_month&package=cyvovel.aiocam",
                nextStarted(menu));
        // The free plan's button leads to the shop.
        sheet.findViewById(R.id.purchase_button).performClick();
        assertFalse(sheet.isShowing());
        assertEquals(InAppShop.class.getName(), nextStarted(menu));
        assertTrue(menu.isFinishing());

        // On PRO the same button asks first, then opens subscription management.
        new ProSubscriptionStore(app).activate(System.currentTimeMillis(), "pro_subscription_month_vip", true, "token");
        // A fresh start reads the PRO state stored just above.
        menu = start().get();
        menu.findViewById(R.id.upgradeButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.purchase_button).performClick();
        // purchase_button opened a confirmation dialog; confirm_button belongs to it, and the menu
        // stays open afterwards.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        assertEquals("https://play.google.com/store/account/subscriptions?sku=pro_subscription_month_vip&package=cyvovel.aiocam",
                nextStarted(menu));
        assertFalse(menu.isFinishing());
    }

    @Test
    public void reviewPromptFollowsItsRules() throws Exception {
        // Owning a feature prompts on start, and each prompt is counted.
        new RecordingSettings(app).unlockRecordingHour();
        // An unlocked recording hour counts as owning a feature, which triggers the prompt on
        // start.
        start();
        assertEquals(text(R.string.txtRatingA), message(ShadowDialog.getLatestDialog()));
        assertEquals(1, prefs().getInt("spReviewCount", 0));
        // After three prompts, or once reviewed, none comes.
        prefs().edit().putInt("spReviewCount", 3).commit();
        // A count of 3 blocks the prompt, and so does the done flag on the next start.
        start();
        prefs().edit().putInt("spReviewCount", 0).putBoolean("spIsDoneReview", true).commit();
        start();
        // Across these three starts the shown-dialog count stayed at 1.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Without features, a monthly plan renewing for 40 days or more prompts after the purchase query.
        prefs().edit().clear().commit();
        ActivityController<MainMenu> controller = start();
        FakeStore store = connectStore(controller.get());
        store.subs.add(purchase(System.currentTimeMillis() - 39 * DAY, 0, true, "pro_subscription_month"));
        // The prompt check runs after the purchase queries answer and the window gains focus.
        controller.pause().resume().windowFocusChanged(true);
        // A 39-day-old monthly plan is under the 40-day threshold, so no new dialog appears.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Clears the stored subscription state so the next query records the replacement purchase
        // from nothing.
        app.getSharedPreferences("pro_subscription_state", 0).edit().clear().commit();
        store.subs.set(0, purchase(System.currentTimeMillis() - 41 * DAY, 0, true, "pro_subscription_month"));
        controller.pause().resume().windowFocusChanged(true);
        // At 41 days the prompt appears and is marked as shown.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(prefs().getBoolean("spProReviewPromptShown", false));
        // It is not asked again.
        ShadowDialog.getLatestDialog().dismiss();
        // With the flag set, a further resume and focus show nothing.
        controller.pause().resume().windowFocusChanged(true);
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // "Yes" asks for a rating: "Rate now" opens the store, "Later" leaves later prompts possible.
        prefs().edit().clear().commit();
        // Both stores are cleared so only the feature unlock drives this prompt.
        app.getSharedPreferences("pro_subscription_state", 0).edit().clear().commit();
        new RecordingSettings(app).unlockRecordingHour();
        MainMenu menu = start().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Not really", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted click so the follow-up dialog is shown.
        ShadowLooper.idleMainLooper();
        AlertDialog followUp = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Would you rate it in the store?", message(followUp));
        assertEquals("Later", followUp.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        followUp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The label is read after the click on the same follow-up dialog.
        assertEquals("Rate now", followUp.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("market://details?id=cyvovel.aiocam", nextStarted(menu));
        assertTrue(prefs().getBoolean("spIsDoneReview", false));
    }

    /** A connected store: purchase queries answer at once, INAPP first and SUBS second, as MainMenu asks them. */
    static final class FakeStore extends BillingClient {
        /**
         * Handed out as a copy on each SUBS query, so later test edits never change an answer
         * already given.
         */
        final List<Purchase> subs = new ArrayList<>();
        /**
         * Applies only to SUBS queries; INAPP queries always answer OK.
         */
        int subsCode = BillingClient.BillingResponseCode.OK;
        /**
         * Counts queries; odd counts (1, 3, …) are treated as SUBS. This holds only while the menu
         * asks INAPP then SUBS in pairs; an unpaired query would swap them.
         */
        private int queries;

        /**
         * Reporting ready and connected lets the menu go straight to its queries without a
         * connection callback.
         */
        @Override public boolean isReady() { return true; }
        @Override public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            boolean subsQuery = queries++ % 2 == 1;
            int code = subsQuery ? subsCode : BillingClient.BillingResponseCode.OK;
            listener.onQueryPurchasesResponse(BillingResult.newBuilder().setResponseCode(code).build(),
                    subsQuery ? new ArrayList<>(subs) : new ArrayList<>());
        }
        /**
         * None of these call their listener, so product details, acknowledgements, consumption and
         * connection callbacks never answer.
         */
        @Override public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) { }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) { }
        @Override public void startConnection(BillingClientStateListener listener) { }
        @Override public void endConnection() { }
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        /**
         * These return null and never a BillingResult.
         */
        @Override public BillingResult isFeatureSupported(String feature) { return null; }
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { return null; }
        @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { return null; }
        @Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { return null; }
        @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return null; }
        @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) { }
        @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { }
        @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { }
        @Override public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener l) { }
        @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { }
        @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { }
    }
}

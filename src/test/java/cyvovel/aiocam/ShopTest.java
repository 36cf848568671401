/*
 * Robolectric tests of the InAppShop activity, its PurchaseDialog paywall and the helpers
 * SubscriptionPicker and ProductFilter, run with the real billing library but no store, so
 * loading, buying and restoring end in their unavailable paths. Purchases are fed in by calling
 * the private processPurchase through reflection with a Purchase parsed from JSON, and the private
 * paywall field is read the same way. Outcomes are checked through what the shop persists, via
 * fresh RecordingSettings and ProSubscriptionStore instances, and through the latest toast, dialog
 * or started activity Robolectric records. The main looper is idled after actions whose results
 * are posted.
 */
package cyvovel.aiocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The shop with the real billing library and no store behind it: every flow ends in its unavailable path. Purchases reach
 * the shop only through its own handler, called here with a Purchase built from JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * Product ids of the monthly and VIP monthly subscriptions; pickPlans and filterOwnedSkus tell
     * the two plans apart by these ids.
     */
    private static final String MONTH = "pro_subscription_month";
    private static final String VIP_MONTH = "pro_subscription_month_vip";

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Runs create, start and resume, then idles the main looper so work the shop posts while
     * starting has finished before the test looks.
     */
    private static InAppShop launch() {
        InAppShop shop = Robolectric.buildActivity(InAppShop.class).setup().get();
        ShadowLooper.idleMainLooper();
        return shop;
    }

    /**
     * Builds a Purchase from the JSON the billing library parses: one product id, a purchase time
     * one second ago, the given token and state, auto-renewing and not yet acknowledged. State 0
     * is read as purchased and 4 as pending; the signature is a fixed string.
     */
    private static Purchase purchase(String product, String token, int jsonState) throws Exception {
        return new Purchase("{\"productIds\":[\"" + product + "\"],\"purchaseTime\":" + (System.currentTimeMillis() - 1000L)
                + ",\"purchaseToken\":\"" + token + "\",\"purchaseState\":" + jsonState
                + ",\"autoRenewing\":true,\"acknowledged\":false}", "sig");
    }

    /** The shop's own purchase handler, as the billing listener calls it. */
    private static void deliver(InAppShop shop, Purchase purchase) throws Exception {
        // Looked up by its exact private signature, so renaming processPurchase or changing its
        // parameters fails here with NoSuchMethodException; the boolean is always passed as true.
        Method m = InAppShop.class.getDeclaredMethod("processPurchase", Purchase.class, boolean.class);
        m.setAccessible(true);
        m.invoke(shop, purchase, true);
        // Idling lets toasts and dialogs the handler posts appear before the asserts run.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the shop's private paywall field; it is null while no paywall is open and after one is
     * dismissed.
     */
    private static PurchaseDialog paywall(InAppShop shop) throws Exception {
        Field f = InAppShop.class.getDeclaredField("paywall");
        f.setAccessible(true);
        return (PurchaseDialog) f.get(shop);
    }

    /**
     * Casts to TextView, so an id that names another kind of view, or none, fails with an
     * exception rather than an assert.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Asserts the dialog is still showing, then reads the platform message view AlertDialog uses
     * for its text.
     */
    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * A new instance per call, so values come from what was persisted, not from any object the
     * shop holds.
     */
    private RecordingSettings settings() {
        return new RecordingSettings(ctx);
    }

    /**
     * Price is in micros, so 5_000_000 is 5.00; the token is derived from the price text, giving
     * sku(MONTH, 5_000_000L, "$5.00") the token "token-$5.00" and keeping tokens non-blank.
     */
    private static SubscriptionPicker.SkuProduct sku(String id, long micros, String price) {
        return new SubscriptionPicker.SkuProduct(id, micros, price, "token-" + price);
    }

    /** Job: the product list opens with placeholder prices while no store answers, and nothing owned. */
    @Test
    public void productListShowsPlaceholdersWithoutStore() {
        InAppShop shop = launch();
        View root = shop.getWindow().getDecorView();
        assertEquals(ctx.getString(StringRes.subscriptionTitle), text(root, R.id.subscriptionTitle));
        assertEquals(ctx.getString(StringRes.subscribeButton), text(root, R.id.subscriptionButton));
        // With no store prices the subscription shows the placeholder and hides the struck-out
        // original price, while the VIP package price stays empty.
        assertEquals(ctx.getString(StringRes.priceUnavailable), text(root, R.id.subscriptionPrice));
        assertEquals(View.GONE, root.findViewById(R.id.subscriptionOriginalPrice).getVisibility());
        assertEquals("", text(root, R.id.vipPackagePrice));
        // Each product shows its name, with its price inside the item that opens it; the card holds the subscription.
        int[][] items = {{R.id.disguiseItem, StringRes.disguiseName, R.id.disguisePrice}, {R.id.noAdsItem, StringRes.noAdsName, R.id.noAdsPrice},
                {R.id.recordingTimeItem, StringRes.recordingTimeName, R.id.recordingTimePrice}, {R.id.rewardItem, R.string.rewardDialogTitle, 0},
                {R.id.video4kItem, StringRes.video4kName, R.id.video4kPrice}, {R.id.vipPackageItem, StringRes.vipPackageName, R.id.vipPackagePrice}};
        // Each row is item id, expected name and price view id; 0 marks the reward item, which has
        // no price view. The name must be the group's first child.
        for (int[] item : items) {
            ViewGroup group = root.findViewById(item[0]);
            assertTrue(group.isShown());
            assertEquals(ctx.getString(item[1]), ((TextView) group.getChildAt(0)).getText().toString());
            assertTrue(item[2] == 0 || group.findViewById(item[2]) != null);
        }
        assertNotNull(root.findViewById(R.id.subscriptionCard).findViewById(R.id.subscriptionButton));
        RecordingSettings s = settings();
        // Launching alone grants nothing and leaves the subscription inactive.
        assertFalse(s.isVipMode() || s.isNoAds() || s.isPurchase4K() || s.isRecord1Hour() || s.isDisguiseEnabled());
        assertFalse(new ProSubscriptionStore(ctx).isActive());
    }

    /** Job: a product's dialog shows its texts and placeholder price; its buy button reports billing unavailable. */
    @Test
    public void productDialogBuyReportsBillingUnavailable() {
        InAppShop shop = launch();
        // Opens the product dialog; getLatestDialog returns it because it is the newest dialog
        // shown.
        shop.findViewById(R.id.vipPackageItem).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View content = dialog.getWindow().getDecorView();
        assertEquals(ctx.getString(StringRes.vipPackageName), text(content, R.id.productDialogTitle));
        // The description joins the main and extra texts with a blank line.
        assertEquals(ctx.getString(StringRes.vipPackageDescription) + "\n\n" + ctx.getString(StringRes.vipPackageDescriptionExtra),
                text(content, R.id.productDialogDescription));
        // With no store price, the buy button's label is the placeholder itself.
        assertEquals(ctx.getString(StringRes.priceUnavailable), text(content, R.id.productDialogBuy));

        // Buying with no billing connection shows the unavailable toast, closes the dialog and
        // grants nothing.
        content.findViewById(R.id.productDialogBuy).performClick();
        assertEquals(ctx.getString(StringRes.billingUnavailableMessage), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertFalse(settings().isVipMode());
    }

    /** Rules of the buy button: owned, included in VIP, unsupported 4K and included in the subscription are refused. */
    @Test
    public void buyButtonRefusesOwnedAndIncludedProducts() throws Exception {
        InAppShop shop = launch();
        // Owning the VIP package is what makes the three refusals below apply.
        deliver(shop, purchase("vip_package", "tok-vip", 0));
        int[][] cases = {
                {R.id.noAdsItem, StringRes.alreadyOwnedMessage},             // VIP grants no-ads: owned
                {R.id.recordingTimeItem, StringRes.includedInVipMessage},    // a reward product comes with VIP
                {R.id.video4kItem, StringRes.video4kUnsupportedMessage},     // the device records no 4K
        };
        // Each pass opens a new dialog for the item and presses its buy button; the toast names
        // the reason and the dialog closes without starting a purchase.
        for (int[] c : cases) {
            shop.findViewById(c[0]).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.productDialogBuy).performClick();
            assertEquals(ctx.getString(c[1]), ShadowToast.getTextOfLatestToast());
            assertFalse(dialog.isShowing());
        }
        // A monthly subscription makes the disguise item count as included, so its buy is refused
        // and the flag stays off.
        deliver(shop, purchase(MONTH, "tok-sub", 0));
        shop.findViewById(R.id.disguiseItem).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.productDialogBuy).performClick();
        assertEquals(ctx.getString(StringRes.includedInSubscriptionMessage), ShadowToast.getTextOfLatestToast());
        assertFalse(settings().isDisguiseEnabled());
    }

    /** Job: the paywall opens, ends unavailable with no store, and its links open terms, the offer page and support mail. */
    @Test
    public void paywallEndsUnavailableAndLinksOpen() throws Exception {
        InAppShop shop = launch();
        // Clicking the card while no subscription is stored opens the paywall and keeps it in the
        // paywall field.
        shop.findViewById(R.id.subscriptionCard).performClick();
        PurchaseDialog paywall = paywall(shop);
        assertTrue(paywall.isShowing());
        // Idling lets the failed plan load finish; before that the sheet is still loading.
        ShadowLooper.idleMainLooper();
        assertEquals(PurchaseDialog.DialogState.UNAVAILABLE, paywall.getState());
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(ctx.getString(R.string.unavailable_action), text(sheet, R.id.action_button));
        sheet.findViewById(R.id.action_button).performClick(); // retry: loads again and fails again
        assertEquals(PurchaseDialog.DialogState.UNAVAILABLE, paywall.getState());

        // The links read what they do.
        assertEquals("Terms", text(sheet, R.id.terms));
        assertEquals("Contact support", text(sheet, R.id.manage));
        assertEquals("Restore", text(sheet, R.id.close));
        // Each link starts an activity; getNextStartedActivity removes the intent it returns, so
        // clicks and reads must stay paired in this order.
        sheet.findViewById(R.id.terms).performClick();
        assertEquals(TermsOfService.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
        sheet.findViewById(R.id.subscribe).performClick();
        assertEquals(Uri.parse(ctx.getString(StringRes.paywallLinkUrl)), shadowOf(shop).getNextStartedActivity().getData());
        sheet.findViewById(R.id.manage).performClick();
        // ACTION_SENDTO with a mailto URI, whose scheme-specific part is the support address.
        Intent mail = shadowOf(shop).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(ctx.getString(StringRes.supportEmail), mail.getData().getSchemeSpecificPart());

        // Tapping the scrim dismisses the sheet; idling runs the dismissal, which sets the state
        // to DISMISSED and clears the shop's field.
        sheet.findViewById(R.id.scrim).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(paywall.isShowing());
        assertEquals(PurchaseDialog.DialogState.DISMISSED, paywall.getState());
        assertNull(paywall(shop));
        assertFalse(settings().isVipMode());
        assertFalse(new ProSubscriptionStore(ctx).isActive());
    }

    /** Job: the paywall shows the plans SubscriptionPicker chose; its buy button reports continue, then waits disabled. */
    @Test
    public void paywallShowsPickedPlansAndBuyContinues() {
        // A bare Activity hosts the dialog, so only the callbacks below see its actions; each
        // records its name in order.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        PurchaseDialog.DialogCallbacks callbacks = new PurchaseDialog.DialogCallbacks() {
            public void onContinue() { calls.add("continue"); }
            public void onRetry() { calls.add("retry"); }
            public void onTerms() { calls.add("terms"); }
            public void onSubscribe() { calls.add("subscribe"); }
            public void onManage() { calls.add("manage"); }
            public void onSkip() { calls.add("skip"); }
        };
        // The VIP offer is 20% below the monthly price (4.00 against 5.00), inside the 18-22% band
        // pickPlans accepts.
        List<SubscriptionPicker.SkuProduct> offers = Arrays.asList(sku(MONTH, 5_000_000L, "$5.00"), sku(VIP_MONTH, 4_000_000L, "$4.00"));

        // A new dialog starts in LOADING with its action button disabled until plans arrive.
        PurchaseDialog vip = PurchaseDialog.showDialog(activity, PurchaseDialog.PlanType.VIP, callbacks, () -> calls.add("dismissed"));
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(PurchaseDialog.DialogState.LOADING, vip.getState());
        assertFalse(sheet.findViewById(R.id.action_button).isEnabled());
        // Loading shows the status section alone; the plans replace it.
        assertEquals(ctx.getString(R.string.loading_title), text(sheet, R.id.status_title));
        assertTrue(sheet.findViewById(R.id.status_title).isShown());
        assertFalse(sheet.findViewById(R.id.title_view).isShown());
        // The VIP pair replaces the status section with the plan views.
        vip.showAvailable(SubscriptionPicker.pickPlans(offers, true));
        assertEquals(PurchaseDialog.DialogState.AVAILABLE_VIP, vip.getState());
        assertFalse(sheet.findViewById(R.id.status_title).isShown());
        assertTrue(sheet.findViewById(R.id.title_view).isShown());
        assertTrue(sheet.findViewById(R.id.usage_detail).isShown());
        // For a VIP user the monthly price is shown struck through as the old price and the VIP
        // price as the offer.
        TextView oldPrice = sheet.findViewById(R.id.offer_price);
        assertEquals("$5.00", oldPrice.getText().toString());
        assertEquals(View.VISIBLE, oldPrice.getVisibility());
        assertTrue((oldPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("$4.00", text(sheet, R.id.offer_detail));
        sheet.findViewById(R.id.action_button).performClick();
        assertEquals(Collections.singletonList("continue"), calls);
        // showLaunching disables the button and relabels it while the purchase flow starts.
        vip.showLaunching();
        assertFalse(sheet.findViewById(R.id.action_button).isEnabled());
        assertEquals(ctx.getString(R.string.launching_action), text(sheet, R.id.action_button));
        // markPurchased closes the dialog; after idling, the dismiss callback has run once, after
        // continue.
        vip.markPurchased();
        ShadowLooper.idleMainLooper();
        assertEquals(PurchaseDialog.DialogState.PURCHASED, vip.getState());
        assertEquals(Arrays.asList("continue", "dismissed"), calls);

        PurchaseDialog free = PurchaseDialog.showDialog(activity, PurchaseDialog.PlanType.FREE, callbacks, () -> { });
        sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // For a free user pickPlans keeps only the monthly plan, so no old price is shown and the
        // offer is $5.00.
        free.showAvailable(SubscriptionPicker.pickPlans(offers, false));
        assertEquals(PurchaseDialog.DialogState.AVAILABLE_FREE, free.getState());
        assertEquals(View.GONE, sheet.findViewById(R.id.offer_price).getVisibility());
        assertEquals("$5.00", text(sheet, R.id.offer_detail));
        free.showPending(); // a pending purchase leaves no button to press
        assertFalse(sheet.findViewById(R.id.action_button).isEnabled());
        // The list stays at two entries: a press in the pending state calls nothing.
        sheet.findViewById(R.id.action_button).performClick();
        assertEquals(2, calls.size());
        free.showUnavailable(); // the failure state's button asks for a retry, under the VIP figures
        assertTrue(sheet.findViewById(R.id.plan_value).isShown());
        assertFalse(sheet.findViewById(R.id.usage_detail).isShown());
        // In the unavailable state the button calls onRetry, recorded as the third entry.
        sheet.findViewById(R.id.action_button).performClick();
        assertEquals("retry", calls.get(2));
    }

    /** Job: processPurchase grants exactly the purchased product (acknowledge fails with no store); pending grants nothing. */
    @Test
    public void processPurchaseGrantsOnlyWhatWasBought() throws Exception {
        InAppShop shop = launch();
        // State 4 is pending: nothing is granted and no toast is shown.
        deliver(shop, purchase("record_video_4k", "tok-pending", 4));
        assertFalse(settings().isPurchase4K());
        assertNull(ShadowToast.getLatestToast());

        // A completed one-hour purchase grants only its own flag, even though acknowledging it
        // cannot reach a store.
        deliver(shop, purchase("recording_time_1_hour", "tok-hour", 0));
        RecordingSettings s = settings();
        assertTrue(s.isRecord1Hour());
        assertFalse(s.isVipMode() || s.isNoAds() || s.isPurchase4K() || s.isDisguiseEnabled());
        assertEquals(ctx.getString(StringRes.purchaseCompleteMessage), ShadowToast.getTextOfLatestToast());

        // The same token delivered again (as restore does) is not thanked twice; the pending one completes later.
        deliver(shop, purchase("recording_time_1_hour", "tok-hour", 0));
        assertEquals(1, ShadowToast.shownToastCount());
        // The token first seen as pending is processed when it arrives completed, so a pending
        // delivery is not recorded as handled.
        deliver(shop, purchase("record_video_4k", "tok-pending", 0));
        assertTrue(settings().isPurchase4K());
        assertFalse(settings().isVipMode());
    }

    /** Job: a subscription purchase closes the paywall and thanks the user; the card then opens subscription management. */
    @Test
    public void subscriptionPurchaseThenCardOpensManagement() throws Exception {
        InAppShop shop = launch();
        shop.findViewById(R.id.subscriptionCard).performClick();
        PurchaseDialog paywall = paywall(shop);
        // Delivered while the paywall is open: it is marked purchased and closed, the thanks
        // dialog shows and an active subscription is stored without turning on VIP.
        deliver(shop, purchase(MONTH, "tok-month", 0));
        assertEquals(PurchaseDialog.DialogState.PURCHASED, paywall.getState());
        assertFalse(paywall.isShowing());
        assertEquals(ctx.getString(StringRes.subscriptionThanksMessage), latestDialogMessage());
        assertTrue(new ProSubscriptionStore(ctx).isActive());
        assertFalse(settings().isVipMode());

        InAppShop reopened = launch(); // the stored subscription, not this session's purchase, decides
        // With an active stored subscription the card opens no paywall but the store's
        // subscription management page for the stored product id and this package.
        reopened.findViewById(R.id.subscriptionCard).performClick();
        assertNull(paywall(reopened));
        Uri uri = shadowOf(reopened).getNextStartedActivity().getData();
        assertEquals("play.google.com", uri.getAuthority());
        assertEquals("/store/account/subscriptions", uri.getPath());
        assertEquals(MONTH, uri.getQueryParameter("sku"));
        assertEquals(ctx.getPackageName(), uri.getQueryParameter("package"));
    }

    /** Job: restore from the paywall's close link ends in the failure dialog with no store, and leaves the paywall usable. */
    @Test
    public void restoreWithoutStoreShowsFailureDialog() throws Exception {
        InAppShop shop = launch();
        shop.findViewById(R.id.subscriptionCard).performClick();
        PurchaseDialog paywall = paywall(shop);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The close link, labelled Restore, queries owned purchases; with no store it ends in the
        // failure dialog.
        sheet.findViewById(R.id.close).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ctx.getString(StringRes.restoreFailedMessage), latestDialogMessage());
        // The paywall stays open and its restore link is enabled again, so the user can retry.
        assertTrue(paywall.isShowing());
        assertTrue(sheet.findViewById(R.id.close).isEnabled());
        assertFalse(settings().isVipMode());
    }

    /** Job: the silent restore on resume shows nothing with no store and keeps a stored subscription. */
    @Test
    public void resumeRestoresSilentlyAndKeepsSubscription() throws Exception {
        // The controller is kept so the same activity can be paused and resumed.
        ActivityController<InAppShop> controller = Robolectric.buildActivity(InAppShop.class).setup();
        ShadowLooper.idleMainLooper();
        deliver(controller.get(), purchase(MONTH, "tok-keep", 0));
        Dialog thanks = ShadowDialog.getLatestDialog();
        // Dismissing the thanks dialog leaves it as the latest one; any dialog the resume restore
        // showed would replace it.
        thanks.dismiss();
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        // Still the same dialog, and the stored subscription survives a restore that found
        // nothing.
        assertSame(thanks, ShadowDialog.getLatestDialog());
        assertTrue(new ProSubscriptionStore(ctx).isActive());
    }

    /** Job: the rewarded prize needs the licence, stops at the daily limit, and the ad stand-in never rewards. */
    @Test
    public void rewardItemFollowsLicenceAndDailyLimit() {
        InAppShop shop = launch();
        View reward = shop.findViewById(R.id.rewardItem);
        reward.performClick();
        // Without the licence flag the reward item only shows the unavailable toast.
        assertEquals(ctx.getString(StringRes.rewardsUnavailableMessage), ShadowToast.getTextOfLatestToast());

        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putBoolean("spLicensed", true).commit();
        // With the licence flag stored the click starts loading an ad.
        reward.performClick();
        assertEquals(ctx.getString(StringRes.adLoadingMessage), ShadowToast.getTextOfLatestToast());
        // After idling no dialog has appeared and nothing is granted, so the load earns no reward.
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        RecordingSettings s = settings();
        assertFalse(s.isVipMode() || s.isRecord1Hour() || s.isDisguiseEnabled());

        Calendar now = Calendar.getInstance();
        // The day key is year times 1000 plus day of year, so day 45 gives year*1000+45; it must
        // match how the shop stores spDailyRewardedDay for today.
        int today = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
        // A stored count of 10 for today reaches the limit, so the click shows the limit dialog.
        prefs.edit().putInt("spDailyRewardedDay", today).putInt("spDailyRewardedCount", 10).commit();
        reward.performClick();
        assertEquals(ctx.getString(StringRes.dailyRewardLimitMessage), latestDialogMessage());
    }

    /** Rule: the daily reward count starts again on a new day; a count above the limit is clamped to it. */
    @Test
    public void dailyRewardCountResetsOnNewDay() {
        InAppShop shop = launch();
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
        // Yesterday's day key with a full count: the click must start a new day. On the first day
        // of a year today - 1 gives year*1000, which still differs from today's key.
        prefs.edit().putBoolean("spLicensed", true).putInt("spDailyRewardedDay", today - 1).putInt("spDailyRewardedCount", 10).commit();
        shop.findViewById(R.id.rewardItem).performClick();
        assertEquals(ctx.getString(StringRes.adLoadingMessage), ShadowToast.getTextOfLatestToast());
        // The day is rewritten to today and the count reset to 0; the click itself adds nothing to
        // it.
        assertEquals(today, prefs.getInt("spDailyRewardedDay", 0));
        assertEquals(0, prefs.getInt("spDailyRewardedCount", -1));

        // A count above the limit for today shows the limit dialog and is written back as 10.
        prefs.edit().putInt("spDailyRewardedCount", 25).commit();
        shop.findViewById(R.id.rewardItem).performClick();
        assertEquals(ctx.getString(StringRes.dailyRewardLimitMessage), latestDialogMessage());
        assertEquals(10, prefs.getInt("spDailyRewardedCount", -1));
    }

    /** Job: the back button and the back gesture both return to MainMenu and close the shop. */
    @Test
    public void backReturnsToMainMenu() {
        InAppShop shop = launch();
        // The back button starts MainMenu with FLAG_ACTIVITY_CLEAR_TOP and finishes the shop.
        shop.findViewById(R.id.backButton).performClick();
        Intent intent = shadowOf(shop).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(shop.isFinishing());

        InAppShop other = launch();
        // The back gesture reaches the shop through its OnBackPressedDispatcher and takes the same
        // path.
        other.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(MainMenu.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        assertTrue(other.isFinishing());
    }

    /** Rules of SubscriptionPicker: a valid monthly plan is required; VIP needs an 18-22% cheaper plan; bad entries skipped. */
    @Test
    public void pickPlansRules() {
        // A 10.00 monthly plan and an 8.00 VIP plan, 20% cheaper.
        SubscriptionPicker.SkuProduct month = sku(MONTH, 10_000_000L, "$10");
        SubscriptionPicker.SkuProduct vip = sku(VIP_MONTH, 8_000_000L, "$8");
        // A VIP plan alone gives null: the monthly plan is required.
        assertNull(SubscriptionPicker.pickPlans(Collections.singletonList(vip), true));

        // For a free user the monthly plan is preferred and no VIP plan is picked; for a VIP user
        // the VIP plan is preferred and the monthly plan kept beside it.
        SubscriptionPicker.PlanPair free = SubscriptionPicker.pickPlans(Arrays.asList(month, vip), false);
        assertSame(month, free.getPreferredPlan());
        assertNull(free.getVipPlan());
        SubscriptionPicker.PlanPair paid = SubscriptionPicker.pickPlans(Arrays.asList(month, vip), true);
        assertSame(vip, paid.getPreferredPlan());
        assertSame(month, paid.getMonthlyPlan());

        // Discount bounds: 18% and 22% pass, 17% and 23% do not; no VIP plan gives nothing for a VIP user.
        assertNotNull(SubscriptionPicker.pickPlans(Arrays.asList(month, sku(VIP_MONTH, 8_200_000L, "a")), true));
        assertNotNull(SubscriptionPicker.pickPlans(Arrays.asList(month, sku(VIP_MONTH, 7_800_000L, "a")), true));
        assertNull(SubscriptionPicker.pickPlans(Arrays.asList(month, sku(VIP_MONTH, 8_300_000L, "a")), true));
        assertNull(SubscriptionPicker.pickPlans(Arrays.asList(month, sku(VIP_MONTH, 7_700_000L, "a")), true));
        assertNull(SubscriptionPicker.pickPlans(Collections.singletonList(month), true));

        // Duplicates: the dearest monthly and the cheapest VIP entry win; zero price, blank title or token are skipped.
        SubscriptionPicker.SkuProduct dearMonth = sku(MONTH, 10_000_000L, "$10b");
        // Monthly entries at 9.00, 10.00 and 20.00 with an empty token; the 20.00 one is skipped,
        // so dearMonth, the dearest valid one, wins. VIP entries at 0, 7.90 with blank price text,
        // 8.10 and 8.00: the first two are skipped and vip, the cheaper of the others, wins; both
        // are within the discount band.
        List<SubscriptionPicker.SkuProduct> mixed = Arrays.asList(sku(MONTH, 9_000_000L, "$9"), dearMonth,
                sku(VIP_MONTH, 0L, "$0"), new SubscriptionPicker.SkuProduct(VIP_MONTH, 7_900_000L, " ", "t"),
                new SubscriptionPicker.SkuProduct(MONTH, 20_000_000L, "$20", ""), sku(VIP_MONTH, 8_100_000L, "$8.1"), vip);
        SubscriptionPicker.PlanPair picked = SubscriptionPicker.pickPlans(mixed, true);
        assertSame(dearMonth, picked.getMonthlyPlan());
        assertSame(vip, picked.getVipPlan());
    }

    /** Rules of ProductFilter (restore result list): one subscription, VIP month first, then products in fixed order. */
    @Test
    public void restoreListFilterRules() {
        // An empty owned set gives an empty list.
        assertEquals(Collections.emptyList(), ProductFilter.filterOwnedSkus(new HashSet<>()));
        // With both subscriptions owned only the VIP month is kept, first; the unknown id is
        // dropped and the products follow in a fixed order regardless of the set's iteration
        // order.
        assertEquals(Arrays.asList(VIP_MONTH, "vip_package", "record_video_4k", "recording_time_1_hour",
                        "icon_disguise_fake_pin", "no_advertisement"),
                ProductFilter.filterOwnedSkus(new HashSet<>(Arrays.asList("no_advertisement", "icon_disguise_fake_pin", MONTH,
                        "recording_time_1_hour", "unknown_sku", "record_video_4k", VIP_MONTH, "vip_package"))));
        // With only the monthly subscription owned it is kept, ahead of the products.
        assertEquals(Arrays.asList(MONTH, "no_advertisement"),
                ProductFilter.filterOwnedSkus(new HashSet<>(Arrays.asList("no_advertisement", MONTH))));
    }
}

/*
 * Runs the in-app shop screen: it shows one-time products and a monthly subscription card priced
 * from Play Billing, opens product and paywall dialogs, grants bought items, and offers a rewarded
 * ad that rolls a random prize capped per day. Billing replies arrive asynchronously, so each is
 * handed to the UI thread and checked against a counter (purchaseAttempt, restoreAttempt or
 * queryGeneration); a reply for an older request or a closing activity is then ignored. A purchase
 * launches at once or waits in pendingProduct until restorePurchases has refreshed ownership.
 * processPurchase is the one place where owned IDs, entitlements, acknowledgement and thank-you
 * messages change.
 */
package cyvovel.aiocam;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.NestedScrollView;

import com.android.billingclient.api.Purchase;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class InAppShop extends androidx.appcompat.app.AppCompatActivity {
    private static final String TAG = "InAppShop";
    /**
     * Product dialog width in dp; showProductDialog caps it at the screen width minus twice
     * DIALOG_MARGIN_DP.
     */
    private static final int DIALOG_WIDTH_DP = 328;
    private static final int DIALOG_MARGIN_DP = 16;
    private static final int OVERLAY_SIZE_DP = 96;
    /**
     * Hold time of the reward overlay between its fade in and fade out; playOverlayAnimation takes
     * the FULL value when a prize image is shown and the LOW value otherwise.
     */
    private static final long DIALOG_DELAY_FULL_MS = 450L;
    private static final long DIALOG_DELAY_LOW_MS = 450L;
    /**
     * The five one-time product IDs. queryProductDetails requests them, isOwned and
     * processPurchase map each to an entitlement, and the first three form the set checked by
     * isRewardSku.
     */
    private static final String IAP_REWARD_4500 = "recording_time_1_hour";
    private static final String IAP_REWARD_1000 = "icon_disguise_fake_pin";
    private static final String IAP_REWARD_500 = "no_advertisement";
    private static final String IAP_2500 = "vip_package";
    private static final String IAP_10000 = "record_video_4k";
    /**
     * Both timeouts are in seconds and are multiplied by 1000L before posting, so 10 becomes 10000
     * ms.
     */
    private static final int REWARD_TIMEOUT_SECONDS = 10;
    private static final int SUBS_TIMEOUT_SECONDS = 10;
    /**
     * Cap on earned rewards per calendar day. getDailyRewardCount and incrementDailyReward enforce
     * it, and it is checked before an ad is loaded or shown.
     */
    private static final int MAX_DAILY_REWARDS = 10;

    /**
     * Tier thresholds copied from POINT_1..POINT_4 and POINT_0. rollRewardTierValue returns one of
     * these values, and onUserEarnedReward compares the result against them by value.
     */
    final int rollOneValue;
    final int rollFiveValue;
    final int rollFifteenValue;
    final int rollFiftyValue;
    final int rollNoneValue;

    RecordingSettings entitlements;
    private com.android.billingclient.api.BillingClient billingClient;
    ProSubscriptionStore productConfig;
    /**
     * One-time ProductDetails from the last successful queryProductDetails. It stays null until
     * then, so findProductBySku returns null and prices show as unavailable.
     */
    private List productDetails;
    /**
     * Product IDs seen in the purchased state. The subscription IDs and IAP_2500 are removed
     * before each fresh query, so they remain only while Play still reports them.
     */
    private final Set purchasedSkus = new HashSet();
    /**
     * IDs whose payment is pending. Purchases of these IDs are blocked until processPurchase sees
     * them move to the purchased state.
     */
    private final Set pendingSkus = new HashSet();
    /**
     * Receives each purchased token through tryRegister. The result decides whether the completion
     * toast or the subscription thanks dialog appears.
     */
    private final UniqueTokenRegistry rewardGrant = new UniqueTokenRegistry();
    /**
     * Tokens with an acknowledge call in flight. Set.add returns false for a token already
     * present, so the same token is never sent twice at once.
     */
    private final Set acknowledgingTokens = new HashSet();
    /**
     * Subscription ProductDetails from the current paywall attempt, keyed by product ID. It is
     * cleared on every new attempt, so a chosen plan is never paired with details from an older
     * query.
     */
    private final Map detailsBySku = new HashMap();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TextView titleView;
    private TextView priceView;
    private TextView originalPriceView;
    private TextView actionButtonView;
    private View subscribeView;
    private TextView vipPackageView;
    private TextView video4kView;
    private TextView recordingTimeView;
    private TextView disguiseView;
    private TextView noAdView;
    private SharedPreferences prefs;
    private PurchaseDialog paywall;
    private RewardedAd rewardedAd;
    /**
     * Ad state flags. showing covers the time between show and dismissal; pending marks that this
     * ad's reward was already handled; loading stops a second load from starting.
     */
    private boolean rewardedAdShowing;
    private boolean rewardRequestPending;
    private boolean rewardedAdLoading;
    /**
     * The product dialog currently open. At most one is tracked, and showProductDialog closes the
     * previous one first.
     */
    private Dialog pendingDialog;
    private FrameLayout overlayLayout;
    private AnimatorSet overlayAnimator;
    /**
     * The post-reward dialog waits in pendingAction until actionReady is set by the ad's
     * dismissal. actionRunning then stops it from running a second time for the same ad.
     */
    private Runnable pendingAction;
    private boolean actionReady;
    private boolean actionRunning;

    /**
     * Purchase state. purchaseInFlight lasts from launchPurchaseFlow until clearPendingPurchase.
     * purchaseLaunched becomes true only after Play accepted the flow. pendingSku is the ID being
     * bought.
     */
    private boolean purchaseInFlight;
    private boolean purchaseLaunched;
    private String pendingSku;
    /**
     * subsQueryRunning guards restorePurchases against overlap. restoreDone becomes true after one
     * fully successful restore pass, which lets purchases launch directly. connectInFlight stops
     * overlapping startConnection calls.
     */
    private boolean subsQueryRunning;
    private boolean restoreDone;
    private boolean connectInFlight;

    /**
     * pendingOffer holds the plans shown in the paywall for the current attempt. standardOffer and
     * vipOffer feed the shop's subscription card.
     */
    private SubscriptionPicker.PlanPair pendingOffer;
    private SubscriptionPicker.PlanPair standardOffer;
    private SubscriptionPicker.PlanPair vipOffer;
    /**
     * Paywall attempt counter. Replies and timeouts carry the number they were started with and
     * are dropped once it changes.
     */
    private int purchaseAttempt;
    private Runnable shortTimeoutTask;
    /**
     * State of the user-started restore run from the paywall, with its own attempt counter and
     * timeout task.
     */
    private boolean restoreInFlight;
    private int restoreAttempt;
    private Runnable restoreTimeoutTask;
    /**
     * Value of rollRewardTier when a restore began. handleRestoreResult closes the paywall when
     * IAP_2500 turns out to be owned and this was false.
     */
    private boolean wasVip;
    private boolean restoreQueried;
    /**
     * Product and offer token waiting for restorePurchases to finish before processPendingPurchase
     * launches them.
     */
    private com.android.billingclient.api.ProductDetails pendingProduct;
    private String pendingOfferToken;
    /**
     * Incremented on every refreshSubscriptions call and in onDestroy. Only the reply whose
     * generation matches the current value is applied.
     */
    private int queryGeneration;

    public InAppShop() {
        this.rollOneValue = POINT_1;
        this.rollFiveValue = POINT_2;
        this.rollFifteenValue = POINT_3;
        this.rollFiftyValue = POINT_4;
        this.rollNoneValue = POINT_0;
    }

    /**
     * Keeps at most one ad load running. It skips when an ad is cached, showing or loading, when
     * the activity is closing, or when today's cap is reached. Without a license from entitlements
     * it drops any cached ad instead of loading.
     */
    private void loadRewardedAd() {
        if (!hasEntitlementsLoaded()) {
            rewardedAd = null;
            return;
        }
        if (rewardedAd != null || rewardedAdShowing || rewardedAdLoading || !canShowDialogs() || isDailyLimitReached()) {
            return;
        }
        rewardedAdLoading = true;
        RewardedAd.load(this, "ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        rewardedAdLoading = false;
                        rewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        rewardedAdLoading = false;
                        // The load can finish after the activity closed or the license changed, so
                        // the ad is discarded instead of cached.
                        if (!canShowDialogs() || !hasEntitlementsLoaded()) {
                            rewardedAd = null;
                            return;
                        }
                        rewardedAd = ad;
                    }
                });
    }

    /**
     * Reads today's reward count. When no day is stored or a later day has begun, it resets the
     * count to 0. A stored day later than today, as after the clock was set back, keeps the old
     * count. The count is clamped to 0..MAX_DAILY_REWARDS and written back when out of range: a
     * stored 14 becomes 10 and a stored -2 becomes 0.
     */
    private int getDailyRewardCount() {
        if (prefs == null) {
            return 0;
        }
        int today = todayKey();
        int storedDay = prefs.getInt("spDailyRewardedDay", 0);
        int count = prefs.getInt("spDailyRewardedCount", 0);
        // A storedDay of 0 means the count was never saved. Writing today here makes the next
        // comparison use it.
        if (storedDay == 0 || today > storedDay) {
            prefs.edit()
                    .putInt("spDailyRewardedDay", today)
                    .putInt("spDailyRewardedCount", 0)
                    .apply();
            return 0;
        }
        int safeCount = Math.max(0, Math.min(count, MAX_DAILY_REWARDS));
        if (safeCount != count) {
            prefs.edit().putInt("spDailyRewardedCount", safeCount).apply();
        }
        return safeCount;
    }

    // Encodes the current date as year * 1000 + day of year.
    private int todayKey() {
        Calendar calendar = Calendar.getInstance();
        // Day of year never exceeds 366, so the key rises with the date, and the first day of a
        // year compares greater than the last day of the previous year.
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }

    private boolean isDailyLimitReached() {
        return getDailyRewardCount() >= MAX_DAILY_REWARDS;
    }

    /**
     * Reads the count through getDailyRewardCount first, so a new day resets to 0 before adding.
     * It stops at the cap, so the stored value never rises above 10.
     */
    private void incrementDailyReward() {
        if (prefs == null) {
            return;
        }
        int count = getDailyRewardCount();
        if (count >= MAX_DAILY_REWARDS) {
            return;
        }
        prefs.edit().putInt("spDailyRewardedCount", count + 1).apply();
    }

    /**
     * Every reward feature needs both a RecordingSettings instance and isLicensed true. Before
     * onCreate creates it, this is always false.
     */
    private boolean hasEntitlementsLoaded() {
        return entitlements != null && entitlements.isLicensed();
    }

    private void clearRewardAdIfUnavailable() {
        if (!hasEntitlementsLoaded()) {
            rewardedAd = null;
        }
    }

    /**
     * Checked before every dialog and in async callbacks, because showing a dialog on a finishing
     * or destroyed activity is not allowed.
     */
    private boolean canShowDialogs() {
        return !isFinishing() && !isDestroyed();
    }

    private void showRewardLimitDialog() {
        if (!canShowDialogs()) {
            return;
        }
        new ThemedAlertBuilder(this)
                .setTitle(StringRes.rewardDialogTitle)
                .setIcon(DrawableRes.rewardIcon)
                .setMessage(StringRes.dailyRewardLimitMessage)
                .setPositiveButton(StringRes.ok, null)
                .show();
    }

    /**
     * CLEAR_TOP brings an existing MainMenu to the front and drops activities above it; finish
     * then closes this shop.
     */
    private void openMainMenu() {
        Intent intent = new Intent(getApplicationContext(), MainMenu.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the cached ad once. The field is cleared before show, so a second tap cannot reuse the
     * same ad. resetRewardState cancels any overlay or queued dialog left from the previous ad.
     * The reward is rolled in onUserEarnedReward, but its dialog waits until the ad is dismissed.
     */
    private void startRewardedFlow() {
        if (!hasEntitlementsLoaded()) {
            rewardedAd = null;
            return;
        }
        if (isDailyLimitReached()) {
            showRewardLimitDialog();
            return;
        }
        if (rewardedAd == null || rewardedAdShowing || !canShowDialogs()) {
            return;
        }

        resetRewardState();

        rewardedAdShowing = true;
        // Cleared for each new ad so this ad's reward callback is handled exactly once.
        rewardRequestPending = false;
        RewardedAd ad = rewardedAd;
        rewardedAd = null;

        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Dismissal is the point where the queued reward dialog may run. When no reward
                // was earned, pendingAction is null and nothing is shown. The next ad load starts
                // afterwards.
                rewardedAdShowing = false;
                actionReady = true;

                if (canShowDialogs()) {
                    runPendingAction();
                    loadRewardedAd();
                } else {
                    // The activity is closing, so the queued overlay is dropped rather than run.
                    clearOverlayState();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                rewardedAdShowing = false;
                // No reward can follow a failed show, so the queued state is cleared. A new load
                // is tried when the activity is still alive.
                clearOverlayState();
                if (canShowDialogs()) {
                    loadRewardedAd();
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
            }
        });
        ad.show(this, new OnUserEarnedRewardListener() {
            private void showMessage(int resId) {
                showMessageDialog(resId);
            }

            @Override
            public void onUserEarnedReward(RewardItem reward) {
                // Guards against a repeated reward callback rolling a second prize for the same
                // ad.
                if (rewardRequestPending) {
                    return;
                }

                rewardRequestPending = true;
                // The count is increased before the roll. Every earned reward uses up one of the
                // day's 10, even when the prize is then skipped because it is already owned.
                incrementDailyReward();

                // Example: an internal roll of 0 gives 1, 3 gives 5, 12 gives 15, 40 gives 50, and
                // 700 gives 0.
                int roll = rollRewardTierValue();
                if (roll == rollOneValue) {
                    // Tier 1 leads to showVipDialog, whose OK button runs unlockAll. When
                    // isPremium is already true nothing is shown and the reward is spent.
                    if (entitlements.isPremium()) {
                        return;
                    }
                    // true selects the prize image and a 0.84 start scale for the overlay.
                    runAfterOverlay(true, () -> showVipDialog());
                    return;
                }

                if (roll == rollFiveValue) {
                    if (entitlements.hasFullAccess()) {
                        return;
                    }
                    runAfterOverlay(true, () -> showRecordingDialog());
                    return;
                }

                if (roll == rollFifteenValue) {
                    if (entitlements.isDisguiseActive()) {
                        return;
                    }
                    runAfterOverlay(true, () -> showDisguiseDialog());
                    return;
                }

                if (roll == rollFiftyValue) {
                    if (entitlements.isPremium()) {
                        return;
                    }
                    runAfterOverlay(true, () -> showPurchaseRetryDialog());
                    return;
                } else {
                    // claimReward10's return picks between the first-time and the repeat thank-you
                    // message. The overlay uses the plain image because false is passed.
                    boolean firstTime = entitlements.claimReward10();
                    int thankYouMessage = firstTime ? StringRes.rewardDefaultMessageFirst : StringRes.rewardDefaultMessage;
                    runAfterOverlay(false, () -> showMessage(thankYouMessage));
                }
            }
        });
    }

    /**
     * Its OK button calls onRetryConfirm. The bonus message appears only when claimReward50
     * returns true.
     */
    private void showPurchaseRetryDialog() {
        if (!canShowDialogs()) return;
        new ThemedAlertBuilder(this)
                .setTitle(StringRes.rewardDialogTitle)
                .setIcon(DrawableRes.rewardIcon)
                .setMessage(StringRes.rewardWonMessage)
                .setPositiveButton(StringRes.ok, (dialog, which) -> onRetryConfirm(dialog, which))
                .show();
    }

    private void onRetryConfirm(DialogInterface dialog, int which) {
        if (entitlements.claimReward50()) {
            showMessageDialog(StringRes.rewardBonusMessage);
        }
    }

    /**
     * Always shows the reward-won text first. The grant action runs only from the OK button, after
     * the message naming the won item is shown.
     */
    private void showActionDialog(int messageResId, Runnable action) {
        if (!canShowDialogs()) return;
        new ThemedAlertBuilder(this)
                .setTitle(StringRes.rewardDialogTitle)
                .setIcon(DrawableRes.rewardIcon)
                .setMessage(StringRes.rewardWonMessage)
                .setPositiveButton(StringRes.ok, (dialog, which) -> confirmDialogAction(messageResId, action, dialog, which))
                .show();
    }

    private void showMessageDialog(int messageResId) {
        if (!canShowDialogs()) return;
        new ThemedAlertBuilder(this)
                .setTitle(StringRes.rewardDialogTitle)
                .setIcon(DrawableRes.rewardIcon)
                .setMessage(messageResId)
                .setPositiveButton(StringRes.ok, null)
                .show();
    }

    /**
     * The item message is shown before the grant runs.
     */
    private void confirmDialogAction(int messageResId, Runnable action, DialogInterface dialog, int which) {
        showMessageDialog(messageResId);
        action.run();
    }

    /**
     * Used for restore results and errors, titled with the restore dialog title.
     */
    private void showInfoDialog(String message) {
        if (!canShowDialogs()) return;
        new ThemedAlertBuilder(this)
                .setTitle(StringRes.restoreDialogTitle)
                .setMessage(message)
                .setPositiveButton(StringRes.ok, null)
                .show();
    }

    private void showRecordingDialog() {
        showActionDialog(StringRes.recordingTimeName, entitlements::enableRecord1Hour);
    }

    private void showDisguiseDialog() {
        showActionDialog(StringRes.disguiseName, entitlements::enableDisguise);
    }

    /**
     * When no app on the device handles the view intent, a toast is shown instead of crashing.
     */
    private void openUri(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, StringRes.noBrowserMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the store's subscription management page for this package and product. When
     * productConfig is null it falls back to the monthly product ID.
     */
    private void openSubscriptionManagement() {
        String sku = productConfig != null ? productConfig.getProductId() : "pro_subscription_month";
        openUri(new Uri.Builder()
                .scheme("https")
                .authority("play.google.com")
                .path("store/account/subscriptions")
                .appendQueryParameter("sku", sku)
                .appendQueryParameter("package", getPackageName())
                .build());
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the handlers to email apps. The address and subject
     * come from string resources.
     */
    private void sendFeedbackEmail() {
        Intent intent = new Intent(
                Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", getString(StringRes.supportEmail), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(StringRes.supportEmailSubject));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, StringRes.noEmailAppMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void showSubscriptionThanks() {
        if (!canShowDialogs()) return;
        new ThemedAlertBuilder(this)
                .setTitle(StringRes.subscriptionThanksTitle)
                .setMessage(StringRes.subscriptionThanksMessage)
                .setPositiveButton(StringRes.ok, null)
                .show();
    }

    private void showVipDialog() {
        showActionDialog(StringRes.vipPackageName, entitlements::unlockAll);
    }

    /**
     * 0 as the extra description resource means no second paragraph.
     */
    private void onNoAdClick(View view) {
        showProductDialog(IAP_REWARD_500, StringRes.noAdsName, StringRes.noAdsDescription, 0, DrawableRes.noAdsImage);
    }

    private void onSubscribeClick(View view) {
        openPaywall();
    }

    /**
     * Opens the subscription paywall, or management when a subscription is already active. Only
     * one paywall is shown at a time. The tier comes from rollRewardTier. The callbacks wire Skip
     * to the restore flow (onRewardRequest), Continue to buying (tryRewardedPurchase), Retry to a
     * fresh plan query, and dismissal to clearPaywall.
     */
    private void openPaywall() {
        if (!canShowDialogs()) return;
        if (hasSubscription()) {
            openSubscriptionManagement();
            return;
        }
        if (paywall != null && paywall.isShowing()) return;
        PurchaseDialog.PlanType type = rollRewardTier()
                ? PurchaseDialog.PlanType.VIP
                : PurchaseDialog.PlanType.FREE;
        paywall = PurchaseDialog.showDialog(this, type, new PurchaseDialog.DialogCallbacks() {
            @Override
            public void onSubscribe() {
                openUri(Uri.parse(getString(StringRes.paywallLinkUrl)));
            }

            @Override
            public void onTerms() {
                startActivity(new Intent(InAppShop.this, TermsOfService.class));
            }

            @Override
            public void onSkip() {
                onRewardRequest();
            }

            @Override
            public void onManage() {
                sendFeedbackEmail();
            }

            @Override
            public void onRetry() {
                startPurchaseAttempt();
            }

            @Override
            public void onContinue() {
                tryRewardedPurchase();
            }
        }, InAppShop.this::clearPaywall);
        // isReady needs paywall to be assigned and showing, so plan loading starts only after
        // showDialog returned.
        startPurchaseAttempt();
    }

    /**
     * advancePurchaseAttempt invalidates the old attempt and its timeout, then a new number is
     * taken. Starting from 3, the advance makes 4 and the new attempt is 5, so replies tagged 3 or
     * 4 are ignored. The timeout is armed before the query so a query that never answers still
     * ends in the unavailable state. When billing is not connected, connectBilling's setup
     * callback queries with purchaseAttempt.
     */
    private void startPurchaseAttempt() {
        if (!isReady()) return;
        advancePurchaseAttempt();
        final int attempt = ++purchaseAttempt;
        pendingOffer = null;
        detailsBySku.clear();
        paywall.showLoading();
        scheduleShortTimeout(attempt);
        if (billingClient != null && billingClient.isReady()) {
            querySubscriptions(attempt);
        } else {
            connectBilling();
        }
    }

    private void scheduleShortTimeout(int attempt) {
        cancelShortTimeout();
        shortTimeoutTask = () -> onShortTimeout(attempt);
        mainHandler.postDelayed(shortTimeoutTask, SUBS_TIMEOUT_SECONDS * 1000L);
    }

    /**
     * Also requires the paywall to be showing, so replies arriving after it closed do nothing.
     */
    private boolean isCurrentPurchaseAttempt(int attempt) {
        return attempt == purchaseAttempt && isReady();
    }

    /**
     * Asks Play for both monthly subscription products. The reply is tagged with the attempt
     * number it was started for.
     */
    private void querySubscriptions(final int attempt) {
        if (!isCurrentPurchaseAttempt(attempt)) return;
        if (billingClient == null || !billingClient.isReady()) return;

        ImmutableList subsList = ImmutableList.of(
            com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder().setProductId("pro_subscription_month")
                    .setProductType("subs")
                    .build(),
            com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder().setProductId("pro_subscription_month_vip")
                    .setProductType("subs")
                    .build()
        );

        com.android.billingclient.api.QueryProductDetailsParams params = com.android.billingclient.api.QueryProductDetailsParams.newBuilder()
                .setProductList(subsList)
                .build();

        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsResult) ->
                postSubsDetailsResult(attempt, billingResult, productDetailsResult));
    }

    /**
     * Moves the reply to the UI thread, where all the shared state of this activity is read and
     * written.
     */
    private void postSubsDetailsResult(final int attempt,
                                       final com.android.billingclient.api.BillingResult billingResult,
                                       final com.android.billingclient.api.QueryProductDetailsResult productDetailsResult) {
        runOnUiThread(() -> onSubsDetailsReceived(attempt, billingResult, productDetailsResult));
    }

    /**
     * A non-zero response code is shown as unavailable. Otherwise only pro products are kept in
     * detailsBySku, and their base plans are reduced to the pair for the current tier.
     */
    private void onSubsDetailsReceived(int attempt,
                                       com.android.billingclient.api.BillingResult billingResult,
                                       com.android.billingclient.api.QueryProductDetailsResult productDetailsResult) {
        if (!isCurrentPurchaseAttempt(attempt)) return;
        if (billingResult.getResponseCode() != 0) {
            applyPendingOffer(attempt, null);
            return;
        }

        List details = productDetailsResult.getProductDetailsList();
        detailsBySku.clear();
        for (com.android.billingclient.api.ProductDetails product : (List<com.android.billingclient.api.ProductDetails>) details) {
            if (ProSubscriptionStore.isProProduct(product.getProductId())) {
                detailsBySku.put(product.getProductId(), product);
            }
        }

        applyPendingOffer(attempt, SubscriptionPicker.pickPlans(buildOffers(details), rollRewardTier()));
    }

    /**
     * For each pro product it looks only at base plans, whose offerId is null. Within each plan it
     * keeps the last pricing phase that is paid, billed every month (P1M) and recurring without
     * end (recurrence mode 1); plans without such a phase are skipped. A plan made of a free
     * weekly trial followed by a 4990000-micros monthly phase yields one SkuProduct priced 4990000
     * micros, with the plan's offer token.
     */
    private List buildOffers(List details) {
        List out = new ArrayList<>();
        for (com.android.billingclient.api.ProductDetails detail : (List<com.android.billingclient.api.ProductDetails>) details) {
            if (!ProSubscriptionStore.isProProduct(detail.getProductId())) continue;
            List offers = detail.getSubscriptionOfferDetails();
            if (offers == null) continue;
            for (com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails offer : (List<com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails>) offers) {
                if (offer.getOfferId() != null) continue;
                final String offerToken = offer.getOfferToken();
                com.android.billingclient.api.ProductDetails.PricingPhase monthlyPhase = null;
                for (com.android.billingclient.api.ProductDetails.PricingPhase phase
                        : (List<com.android.billingclient.api.ProductDetails.PricingPhase>) offer.getPricingPhases().getPricingPhaseList()) {
                    if (phase.getPriceAmountMicros() > 0L && "P1M".equals(phase.getBillingPeriod()) && phase.getRecurrenceMode() == 1) {
                        monthlyPhase = phase;
                    }
                }
                if (monthlyPhase == null) continue;
                out.add(new SubscriptionPicker.SkuProduct(
                        detail.getProductId(), monthlyPhase.getPriceAmountMicros(), monthlyPhase.getFormattedPrice(), offerToken));
            }
        }
        return out;
    }

    /**
     * A timeout is treated like a failed query. After a real answer arrives, applyPendingOffer has
     * removed this task, so it no longer fires.
     */
    private void onShortTimeout(final int attempt) {
        applyPendingOffer(attempt, null);
    }

    /**
     * Cancels the timeout first, so a late timeout cannot replace a successful result with
     * unavailable.
     */
    private void applyPendingOffer(int attempt, SubscriptionPicker.PlanPair offer) {
        if (!isCurrentPurchaseAttempt(attempt)) return;
        cancelShortTimeout();
        pendingOffer = offer;
        if (offer == null) {
            paywall.showUnavailable();
        } else {
            paywall.showAvailable(offer);
        }
    }

    /**
     * Puts the paywall back to its available view after a purchase was blocked, cancelled or
     * failed. It does nothing while no plans are loaded.
     */
    private void showPendingOffer() {
        if (isReady() && pendingOffer != null) {
            paywall.showAvailable(pendingOffer);
        }
    }

    /**
     * Runs only from an available paywall state, so repeated taps during loading or launching are
     * ignored. It re-queries when no plans are loaded, when the tier changed since loading, or
     * when details or billing are missing. For example, plans loaded for the standard tier go
     * stale after IAP_2500 is bought: productIdFor(true) then differs from the preferred plan's
     * ID, and a new attempt starts.
     */
    private void tryRewardedPurchase() {
        if (!isReady() || purchaseInFlight) return;
        PurchaseDialog.DialogState state = paywall.getState();
        if (state != PurchaseDialog.DialogState.AVAILABLE_FREE && state != PurchaseDialog.DialogState.AVAILABLE_VIP) return;

        if (hasSubscription()) {
            closePaywall();
            openSubscriptionManagement();
            return;
        }
        if (pendingOffer == null) {
            startPurchaseAttempt();
            return;
        }

        SubscriptionPicker.SkuProduct offer = pendingOffer.getPreferredPlan();
        String productId = ProSubscriptionStore.productIdFor(rollRewardTier());
        if (!productId.equals(offer.getProductId())) {
            startPurchaseAttempt();
            return;
        }

        com.android.billingclient.api.ProductDetails productDetails = (com.android.billingclient.api.ProductDetails) detailsBySku.get(productId);
        if (productDetails == null || billingClient == null || !billingClient.isReady()) {
            startPurchaseAttempt();
            return;
        }

        paywall.showLaunching();
        launchPurchaseFlow(productDetails, offer.getOfferToken());
    }

    /**
     * Asks the dialog to close through markDismissed. The paywall field itself is cleared later by
     * the dismissal callback, clearPaywall.
     */
    private void closePaywall() {
        if (paywall != null) {
            paywall.markDismissed();
        }
    }

    /**
     * Starts a restore of owned purchases from the paywall; only one runs at a time. It records
     * the tier in wasVip, takes a new restoreAttempt number, shows the paywall as busy and arms a
     * 10-second timeout. When billing is not connected, connectBilling's setup callback continues
     * with queryInAppPurchases(restoreAttempt).
     */
    private void onRewardRequest() {
        if (!isReady()) return;
        if (restoreInFlight) {
            showInfoDialog(getString(StringRes.restoreInProgressMessage));
            return;
        }

        restoreInFlight = true;
        restoreQueried = false;
        wasVip = rollRewardTier();
        final int attempt = ++restoreAttempt;
        paywall.setBusy(true);
        scheduleTimeout(attempt);

        if (billingClient != null && billingClient.isReady()) {
            queryInAppPurchases(attempt);
        } else {
            connectBilling();
        }
    }

    /**
     * restoreQueried lets only one query chain run per attempt, since both this path and
     * connectBilling can call it. The owned and pending sets gather results across the one-time
     * phase and the subscription phase.
     */
    private void queryInAppPurchases(final int attempt) {
        if (!isCurrentRestore(attempt) || restoreQueried) return;
        if (billingClient == null || !billingClient.isReady()) return;

        restoreQueried = true;
        final Set owned = new HashSet<>();
        final Set pending = new HashSet<>();

        // A synchronous failure ends the restore at once as failed, instead of waiting for the
        // timeout.
        try {
            billingClient.queryPurchasesAsync(
                    com.android.billingclient.api.QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                    (iapResult, iapPurchases) ->
                            postInAppRestoreQuery(attempt, owned, pending, iapResult, iapPurchases)
            );
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to query one-time purchases for restore", e);
            handleRestoreResult(attempt, false, owned, pending);
        }
    }

    private void postInAppRestoreQuery(int attempt,
                                       Set owned,
                                       Set pending,
                                       final com.android.billingclient.api.BillingResult iapResult,
                                       final List iapPurchases) {
        runOnUiThread(() -> onInAppRestoreResult(attempt, iapResult, owned, pending, iapPurchases));
    }

    private void onInAppRestoreResult(int attempt,
                                      com.android.billingclient.api.BillingResult iapResult,
                                      Set owned,
                                      Set pending,
                                      final List iapPurchases) {
        if (!isCurrentRestore(attempt)) return;
        if (iapResult.getResponseCode() != 0) {
            handleRestoreResult(attempt, false, owned, pending);
            return;
        }

        // IAP_2500 is removed before processing, so it stays owned only when this query still
        // returns it.
        purchasedSkus.remove(IAP_2500);
        processPurchases(iapPurchases, owned, pending, false);

        // Subscriptions are queried only after one-time products succeed, and they add to the same
        // owned and pending sets.
        querySubscriptionsForRestore(attempt, owned, pending);
    }

    private void querySubscriptionsForRestore(final int attempt, final Set owned, final Set pending) {
        if (billingClient == null || !billingClient.isReady()) {
            handleRestoreResult(attempt, false, owned, pending);
            return;
        }
        try {
            billingClient.queryPurchasesAsync(
                    com.android.billingclient.api.QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                    (subssResult, subscriptionPurchases) ->
                            postSubsRestoreQuery(attempt, owned, pending, subssResult, subscriptionPurchases)
            );
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to query subscriptions for restore", e);
            handleRestoreResult(attempt, false, owned, pending);
        }
    }

    private void postSubsRestoreQuery(int attempt,
                                      Set owned,
                                      Set pending,
                                      final com.android.billingclient.api.BillingResult subssResult,
                                      final List subscriptionPurchases) {
        runOnUiThread(() -> onSubsRestoreResult(attempt, subssResult, owned, pending, subscriptionPurchases));
    }

    private void onSubsRestoreResult(int attempt,
                                     com.android.billingclient.api.BillingResult subssResult,
                                     Set owned,
                                     Set pending,
                                     final List subscriptionPurchases) {
        if (!isCurrentRestore(attempt)) return;
        if (subssResult.getResponseCode() != 0) {
            handleRestoreResult(attempt, false, owned, pending);
            return;
        }
        // The subscription IDs are removed before processing. processPurchases then reports
        // whether any pro subscription is active; when none is, the stored subscription and its
        // features are cleared.
        purchasedSkus.remove("pro_subscription_month");
        purchasedSkus.remove("pro_subscription_month_vip");
        boolean hasSubscription = processPurchases(subscriptionPurchases, owned, pending, true);
        if (!hasSubscription && productConfig != null) {
            productConfig.clear();
            if (entitlements != null) entitlements.resetSubscriptionFeatures();
        }
        // Marks that a full restore succeeded, so later purchases can launch without waiting for
        // restorePurchases.
        restoreDone = true;
        refreshOnMainThread();
        handleRestoreResult(attempt, true, owned, pending);
    }

    /**
     * Every end of a restore, whether success, failure or timeout, comes through here. The first
     * to arrive wins: it clears restoreInFlight, so a timeout firing after a success fails
     * isCurrentRestore and does nothing.
     */
    private void handleRestoreResult(int attempt, boolean success, Set owned, Set pending) {
        if (!isCurrentRestore(attempt)) return;
        cancelTimeout();
        restoreInFlight = false;
        restoreQueried = false;

        if (paywall != null && paywall.isShowing()) {
            paywall.setBusy(false);
        }

        if (!success) {
            showInfoDialog(getString(StringRes.restoreFailedMessage));
            return;
        }

        List ownedVisible = ProductFilter.filterOwnedSkus(owned);
        List pendingVisible = ProductFilter.filterOwnedSkus(pending);
        String message;
        // With owned {A} and pending {B}, the dialog shows the owned message listing "• A", a
        // blank line, then the pending message listing "• B". With both sets empty after filtering
        // it shows the nothing-found message.
        if (!ownedVisible.isEmpty()) {
            message = getString(StringRes.restoreOwnedMessage, buildSkuBulletList(ownedVisible));
            if (!pendingVisible.isEmpty()) {
                message += "\n\n" + getString(StringRes.restorePendingMessage, buildSkuBulletList(pendingVisible));
            }
        } else if (!pendingVisible.isEmpty()) {
            message = getString(StringRes.restorePendingMessage, buildSkuBulletList(pendingVisible));
        } else {
            message = getString(StringRes.restoreNothingMessage);
        }

        // When the VIP package turns out to be owned and the restore started outside VIP, the
        // paywall's tier is out of date, so it is closed.
        if (!wasVip && owned.contains(IAP_2500) && isReady()) {
            closePaywall();
        }

        showInfoDialog(message);
    }

    /**
     * A timeout reports failure with empty sets; it only takes effect while the attempt is still
     * current.
     */
    private void onRewardTimeout(int attempt) {
        handleRestoreResult(attempt, false, new HashSet(), new HashSet());
    }

    private void clearRewardState() {
        restoreInFlight = false;
        restoreQueried = false;
    }

    private void scheduleTimeout(int attempt) {
        cancelTimeout();
        restoreTimeoutTask = () -> onRewardTimeout(attempt);
        mainHandler.postDelayed(restoreTimeoutTask, REWARD_TIMEOUT_SECONDS * 1000L);
    }

    /**
     * Requires a restore to be running, the same attempt number, and a live activity.
     */
    private boolean isCurrentRestore(int attempt) {
        return restoreInFlight && attempt == restoreAttempt && !isFinishing() && !isDestroyed();
    }

    /**
     * Used on destroy: the bumped counter makes any reply still in flight stale.
     */
    private void advanceRestoreAttempt() {
        restoreAttempt++;
        cancelTimeout();
        clearRewardState();
    }

    private void cancelTimeout() {
        if (restoreTimeoutTask != null) {
            mainHandler.removeCallbacks(restoreTimeoutTask);
            restoreTimeoutTask = null;
        }
    }

    /**
     * Invalidates the current paywall attempt and drops its plans and timeout;
     * startPurchaseAttempt and clearPaywall depend on this.
     */
    private void advancePurchaseAttempt() {
        purchaseAttempt++;
        cancelShortTimeout();
        pendingOffer = null;
        detailsBySku.clear();
    }

    private void cancelShortTimeout() {
        if (shortTimeoutTask != null) {
            mainHandler.removeCallbacks(shortTimeoutTask);
            shortTimeoutTask = null;
        }
    }

    /**
     * Dismissal callback of the paywall. Nulling it makes isReady false, and bumping the counter
     * makes every reply for the closed paywall stale.
     */
    private void clearPaywall() {
        paywall = null;
        advancePurchaseAttempt();
    }

    /**
     * Appends the per-month suffix resource to the store's formatted price.
     */
    private String formatOfferLabel(SubscriptionPicker.SkuProduct offer) {
        return offer.getFormattedPrice() + getString(StringRes.perMonthSuffix);
    }

    /**
     * Returns true when IAP_2500 is in purchasedSkus or entitlements report VIP mode. This boolean
     * picks the VIP plans, the VIP product ID and the paywall type throughout.
     */
    private boolean rollRewardTier() {
        return purchasedSkus.contains(IAP_2500)
                || (entitlements != null && entitlements.isVipMode());
    }

    /**
     * Gate for every paywall update: the activity is alive and the paywall exists and is showing.
     */
    private boolean isReady() {
        return !isFinishing() && !isDestroyed() && paywall != null && paywall.isShowing();
    }

    private boolean isRewardSku(String sku) {
        return IAP_REWARD_4500.equals(sku)
                || IAP_REWARD_1000.equals(sku)
                || IAP_REWARD_500.equals(sku);
    }

    /**
     * Returns true, with a toast, when a subscription is active, and every caller treats true as a
     * reason to stop. Pro products get the already-owned toast; anything else gets the
     * included-in-subscription toast. With no subscription it returns false silently.
     */
    private boolean canPurchase(String sku) {
        if (!hasSubscription()) return false;
        if (ProSubscriptionStore.isProProduct(sku)) {
            Toast.makeText(this, StringRes.alreadyOwnedMessage, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, StringRes.includedInSubscriptionMessage, Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Checks are made in order: active subscription, already owned, reward item covered by VIP
     * mode, then 4K item on a device without 4K support. Each blocking check shows its own toast.
     * Passing all of them, the product is allowed only when it is not pending and no purchase is
     * in flight.
     */
    private boolean canPurchaseSku(String sku) {
        if (canPurchase(sku)) return false;
        if (isOwned(sku)) {
            Toast.makeText(this, StringRes.alreadyOwnedMessage, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (entitlements != null && entitlements.isVipMode() && isRewardSku(sku)) {
            Toast.makeText(this, StringRes.includedInVipMessage, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (IAP_10000.equals(sku) && entitlements != null && !entitlements.detect4kSupport()) {
            Toast.makeText(this, StringRes.video4kUnsupportedMessage, Toast.LENGTH_LONG).show();
            return false;
        }
        IAP_2500.equals(sku);
        return !pendingSkus.contains(sku) && !purchaseInFlight;
    }

    /**
     * Active when either monthly ID was seen purchased in this session, or productConfig reports
     * an active stored subscription.
     */
    private boolean hasSubscription() {
        return purchasedSkus.contains("pro_subscription_month")
                || purchasedSkus.contains("pro_subscription_month_vip")
                || (productConfig != null && productConfig.isActive());
    }

    /**
     * Returns the first pro subscription ID in a purchase's product list, or null for a purchase
     * of one-time products only.
     */
    private static String findFirstValidSku(List skus) {
        for (Object rawSku : skus) {
            String sku = (String) rawSku;
            if (ProSubscriptionStore.isProProduct(sku)) {
                return sku;
            }
        }
        return null;
    }

    /**
     * Rounds to the nearest pixel, so 328 dp at density 2.0 gives 656 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Checks three sources in turn: an active subscription for pro products, IDs seen purchased,
     * and the matching entitlement flag for each one-time product. Unknown IDs are not owned.
     */
    private boolean isOwned(String sku) {
        if (ProSubscriptionStore.isProProduct(sku) && hasSubscription()) {
            return true;
        }
        if (purchasedSkus.contains(sku)) {
            return true;
        }
        if (entitlements == null) {
            return false;
        }

        switch (sku) {
            case IAP_REWARD_4500:
                return entitlements.isRecord1Hour();
            case IAP_REWARD_1000:
                return entitlements.isDisguiseEnabled();
            case IAP_REWARD_500:
                return entitlements.isNoAds();
            case IAP_2500:
                return entitlements.isVipMode();
            case IAP_10000:
                return entitlements.isPurchase4K();
            default:
                return false;
        }
    }

    /**
     * Applies the same checks as processPendingPurchase. On any block, showPendingOffer restores
     * the paywall's available view. When no restore has completed yet, or one is running, the
     * product waits in pendingProduct while restorePurchases refreshes ownership.
     * processPendingPurchase then checks again before launching.
     */
    private void launchPurchaseFlow(com.android.billingclient.api.ProductDetails product, String token) {
        if (product == null || billingClient == null || !billingClient.isReady()) {
            Toast.makeText(getApplicationContext(), "Check your Google Play Billing Connection", Toast.LENGTH_LONG).show();
            showPendingOffer();
            return;
        }

        String sku = product.getProductId();
        if (canPurchase(sku)) {
            showPendingOffer();
            return;
        }
        if (isOwned(sku)) {
            Toast.makeText(this, StringRes.alreadyOwnedMessage, Toast.LENGTH_SHORT).show();
            showPendingOffer();
            return;
        }
        if (pendingSkus.contains(sku)) {
            showPendingOffer();
            return;
        }
        // Only one purchase runs at a time, so a second request returns without touching the first
        // one's state.
        if (purchaseInFlight) return;

        purchaseInFlight = true;
        purchaseLaunched = false;
        pendingSku = sku;

        if (restoreDone && !subsQueryRunning) {
            launchBillingFlow(product, token);
        } else {
            pendingProduct = product;
            pendingOfferToken = token;
            restorePurchases();
        }
    }

    /**
     * Sorts purchases into the active or pending set for the restore message and passes each to
     * handlePurchase. For subscriptions (includeValidSku true), only purchases that contain a pro
     * product count, and only that one ID is recorded. For one-time products every ID is recorded.
     * Returns true when any pro subscription is in the purchased state.
     */
    private boolean processPurchases(List purchases, Set active, Set pending, boolean includeValidSku) {
        boolean foundValidSku = false;

        for (Object rawPurchase : purchases) {
            Purchase purchase = (Purchase) rawPurchase;
            List skus = purchase.getProducts();
            String validSku = findFirstValidSku(skus);
            if (includeValidSku && validSku == null) continue;

            // Purchase state 1 is purchased, 2 is pending.
            if (purchase.getPurchaseState() == 1) {
                if (includeValidSku) {
                    active.add(validSku);
                    foundValidSku = true;
                } else {
                    active.addAll(skus);
                }
            } else if (purchase.getPurchaseState() == 2) {
                if (includeValidSku) {
                    pending.add(validSku);
                } else {
                    pending.addAll(skus);
                }
            }

            handlePurchase(purchase);
        }

        return foundValidSku;
    }

    /**
     * Purchases found by a query pass allowGrant false; only the purchase listener passes true.
     */
    private void handlePurchase(Purchase purchase) {
        processPurchase(purchase, false);
    }

    /**
     * Applies one purchase. A purchased one updates owned IDs, the stored subscription,
     * entitlements, grant messages and acknowledgement. A pending one is recorded and, if it is
     * the one being bought, shown as pending. Any other state ends a purchase in flight.
     */
    private void processPurchase(Purchase purchase, boolean allowGrant) {
        if (purchase.getPurchaseState() == 1) {
            List skus = purchase.getProducts();
            purchasedSkus.addAll(skus);

            String validSku = findFirstValidSku(skus);
            // A purchase containing a pro subscription is stored through SubscriptionSync with the
            // VIP mode from before this purchase, and the paywall is marked purchased.
            if (validSku != null && productConfig != null) {
                boolean wasVip = entitlements != null && entitlements.isVipMode();
                SubscriptionSync.applyPurchase(this, wasVip, productConfig, purchase, validSku);
                dismissBanner();
            }

            pendingSkus.removeAll(skus);
            refreshOnMainThread();

            // Entitlements are granted here, before acknowledgement, and applied again after a
            // successful acknowledge.
            if (skus.contains(IAP_REWARD_4500) && entitlements != null) entitlements.enableRecord1Hour();
            if (skus.contains(IAP_REWARD_1000) && entitlements != null) entitlements.enableDisguise();
            if (skus.contains(IAP_REWARD_500) && entitlements != null) entitlements.enableNoAds();
            if (skus.contains(IAP_2500) && entitlements != null) entitlements.unlockAll();
            if (skus.contains(IAP_10000) && entitlements != null) entitlements.setPurchase4K();
            clearRewardAdIfUnavailable();

            // Purchases from the listener always count. A queried purchase counts only when a flow
            // was launched and it contains pendingSku. For example, after launching
            // no_advertisement, a restore query that returns that purchase still completes the
            // pending purchase.
            boolean shouldGrant = allowGrant;
            if (!allowGrant && purchaseLaunched && pendingSku != null) {
                shouldGrant = skus.contains(pendingSku);
            }
            boolean granted = rewardGrant.tryRegister(shouldGrant, purchase.getPurchaseToken());
            boolean tierMatchingGrant = granted && validSku != null;

            // One-time products get a toast, and subscriptions get the thanks dialog; both appear
            // only when tryRegister returned true.
            if (granted && validSku == null) {
                Toast.makeText(this, StringRes.purchaseCompleteMessage, Toast.LENGTH_SHORT).show();
            }

            if (shouldGrant) {
                clearPendingPurchase();
            }
            if (tierMatchingGrant) {
                postSubscriptionThanks();
            }

            // An unacknowledged purchase is acknowledged once per token. acknowledgingTokens skips
            // a second request while the first is still running.
            if (!purchase.isAcknowledged()) {
                String token = purchase.getPurchaseToken();
                if (acknowledgingTokens.add(token)) {
                    com.android.billingclient.api.AcknowledgePurchaseParams ackParams = com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(token)
                            .build();
                    billingClient.acknowledgePurchase(
                            ackParams,
                            billingResult -> {
                                // The token is removed whatever the outcome, so a later query can
                                // try again after a failure.
                                acknowledgingTokens.remove(token);
                                if (billingResult.getResponseCode() == 0) {
                                    List ackSkus = purchase.getProducts();
                                    if (ackSkus.contains(IAP_REWARD_1000) && entitlements != null) entitlements.enableDisguise();
                                    if (ackSkus.contains(IAP_REWARD_500) && entitlements != null) entitlements.enableNoAds();
                                    if (ackSkus.contains(IAP_REWARD_4500) && entitlements != null) entitlements.enableRecord1Hour();
                                    if (ackSkus.contains(IAP_2500) && entitlements != null) entitlements.unlockAll();
                                    if (ackSkus.contains(IAP_10000) && entitlements != null) entitlements.setPurchase4K();
                                }
                            }
                    );
                }
            }
        } else if (purchase.getPurchaseState() == 2) {
            // A pending purchase is recorded so it cannot be bought again. When it is the one
            // being bought, the in-flight state ends and the paywall shows the pending view.
            List skus = purchase.getProducts();
            pendingSkus.addAll(skus);

            if (pendingSku != null && skus.contains(pendingSku)) {
                clearPendingPurchase();
                if (paywall != null && paywall.isShowing()) {
                    paywall.showPending();
                }
            }
        } else if (purchaseInFlight) {
            // Any other state during a purchase ends it and restores the offer view.
            clearPendingPurchase();
            showPendingOffer();
        }
    }

    /**
     * Sets the listener on the view and all its descendants, so a tap on any child view of a card
     * triggers the same handler.
     */
    private void setClickableWithListener(View view, View.OnClickListener listener) {
        view.setEnabled(true);
        view.setClickable(true);
        view.setOnClickListener(listener);
        setClickListenerRecursive(view, listener);
    }

    private void setClickListenerRecursive(View view, View.OnClickListener listener) {
        // A NestedScrollView stops the walk: only its single child gets the listener, and that
        // child's descendants are not visited.
        if (view instanceof NestedScrollView) {
            NestedScrollView scrollView = (NestedScrollView) view;
            if (scrollView.getChildCount() > 0) {
                View child = scrollView.getChildAt(0);
                child.setEnabled(true);
                child.setClickable(true);
                child.setOnClickListener(listener);
            }
            return;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setClickListenerRecursive(group.getChildAt(i), listener);
            }
        }
    }

    /**
     * Silent refresh of ownership, with no dialogs. One-time purchases are queried first, then
     * subscriptions inside the first callback. subsQueryRunning prevents overlapping runs and is
     * cleared only in the second callback. The run counts as successful only when both queries
     * return OK; then a waiting purchase proceeds, otherwise it is abandoned and the offer view
     * restored.
     */
    private void restorePurchases() {
        if (billingClient == null || !billingClient.isReady()) return;
        if (subsQueryRunning) return;

        subsQueryRunning = true;
        billingClient.queryPurchasesAsync(
                com.android.billingclient.api.QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                new com.android.billingclient.api.PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult result, List purchases) {
                        boolean queriesOk = (result.getResponseCode() == 0 && purchases != null);
                        if (queriesOk) {
                            // IAP_2500 is removed first, so it stays only when this query still
                            // returns it.
                            purchasedSkus.remove(IAP_2500);
                            for (Object rawPurchase : purchases) {
                                handlePurchase((Purchase) rawPurchase);
                            }
                        }

                        final boolean queriesOk2 = queriesOk;
                        billingClient.queryPurchasesAsync(
                                com.android.billingclient.api.QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                                new com.android.billingclient.api.PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult result, List purchases) {
                                        subsQueryRunning = false;

                                        if (result.getResponseCode() == 0 && purchases != null) {
                                            purchasedSkus.remove("pro_subscription_month");
                                            purchasedSkus.remove("pro_subscription_month_vip");

                                            boolean foundValidSub = false;
                                            for (Object rawPurchase : purchases) {
                                                Purchase purchase = (Purchase) rawPurchase;
                                                // Only subscriptions that contain a pro product are
                                                // applied; other subscription products are ignored
                                                // here.
                                                if (findFirstValidSku(purchase.getProducts()) != null) {
                                                    if (purchase.getPurchaseState() == 1) foundValidSub = true;
                                                    handlePurchase(purchase);
                                                }
                                            }

                                            // No active pro subscription was returned, so the
                                            // stored subscription and its features are cleared.
                                            if (!foundValidSub && productConfig != null) {
                                                productConfig.clear();
                                                if (entitlements != null) entitlements.resetSubscriptionFeatures();
                                            }
                                        }

                                        refreshOnMainThread();
                                        boolean ok = queriesOk2 && result.getResponseCode() == 0;
                                        if (ok) {
                                            restoreDone = true;
                                            processPendingPurchase();
                                        } else {
                                            if (pendingProduct != null) {
                                                pendingProduct = null;
                                                clearPendingPurchase();
                                                showPendingOffer();
                                            }
                                        }
                                    }
                                }
                        );
                    }
                }
        );
    }

    /**
     * Takes and clears the waiting product first, so it cannot launch twice. It then repeats the
     * checks of launchPurchaseFlow, because ownership may have changed during the restore that ran
     * meanwhile.
     */
    private void processPendingPurchase() {
        com.android.billingclient.api.ProductDetails productDetails = pendingProduct;
        String offerToken = pendingOfferToken;
        pendingProduct = null;
        pendingOfferToken = null;

        if (productDetails == null) return;
        if (isFinishing() || isDestroyed()) {
            clearPendingPurchase();
            return;
        }

        String sku = productDetails.getProductId();
        // A subscription that no longer matches the user's current tier needs fresh plans.
        if (ProSubscriptionStore.isProProduct(sku) && !ProSubscriptionStore.productIdFor(rollRewardTier()).equals(sku)) {
            clearPendingPurchase();
            if (isReady()) {
                startPurchaseAttempt();
            }
            return;
        }
        if (canPurchase(sku)) {
            clearPendingPurchase();
            return;
        }
        if (isOwned(sku)) {
            clearPendingPurchase();
            Toast.makeText(this, StringRes.alreadyOwnedMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        if (pendingSkus.contains(sku)) {
            clearPendingPurchase();
            return;
        }

        launchBillingFlow(productDetails, offerToken);
    }

    /**
     * Connects only when a client exists, is not ready, and no connection attempt is running. On
     * success it loads one-time details and subscription card prices, runs the silent restore,
     * then resumes a paywall query or user restore that was waiting. On failure or disconnect it
     * fails whatever was waiting, so the paywall does not stay loading or busy until the timeout.
     */
    private void connectBilling() {
        if (billingClient != null && !billingClient.isReady() && !connectInFlight) {
            connectInFlight = true;
            try {
                billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
                        connectInFlight = false;
                        if (isFinishing() || isDestroyed()) return;
                        boolean connected = result.getResponseCode() == 0;
                        if (connected) {
                            queryProductDetails();
                            refreshSubscriptions();
                            restorePurchases();
                            if (isReady() && pendingOffer == null) {
                                querySubscriptions(purchaseAttempt);
                            }
                            if (restoreInFlight) queryInAppPurchases(restoreAttempt);
                        } else if (isReady() && pendingOffer == null) {
                            applyPendingOffer(purchaseAttempt, null);
                        }
                        // A failed setup fails a running user restore right away with empty sets.
                        if (!connected && restoreInFlight) handleRestoreResult(restoreAttempt, false, new HashSet(), new HashSet());
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        connectInFlight = false;
                        if (isReady() && pendingOffer == null) applyPendingOffer(purchaseAttempt, null);
                        if (restoreInFlight) handleRestoreResult(restoreAttempt, false, new HashSet(), new HashSet());
                    }
                });
            } catch (RuntimeException e) {
                connectInFlight = false;
                if (isReady() && pendingOffer == null) applyPendingOffer(purchaseAttempt, null);
                if (restoreInFlight) handleRestoreResult(restoreAttempt, false, new HashSet(), new HashSet());
            }
            return;
        }
        // Already connected: continue a paywall attempt that has no plans yet, and a user restore
        // that is waiting, without reconnecting.
        if (billingClient != null && billingClient.isReady() && isReady() && pendingOffer == null) {
            querySubscriptions(purchaseAttempt);
        }
        if (billingClient != null && billingClient.isReady() && restoreInFlight) {
            queryInAppPurchases(restoreAttempt);
        }
    }

    /**
     * Marks the paywall purchased, when one exists, after a subscription was applied.
     */
    private void dismissBanner() {
        if (paywall != null) {
            paywall.markPurchased();
        }
    }

    /**
     * Posted to the main handler so the dialog opens after the current billing callback has
     * finished.
     */
    private void postSubscriptionThanks() {
        mainHandler.post(this::showSubscriptionThanks);
    }

    /**
     * Requests details for the five one-time products. On success the cached list's contents are
     * replaced and the price labels are updated on the UI thread. An error or an empty list keeps
     * the previous list and only logs.
     */
    private void queryProductDetails() {
        ImmutableList products = ImmutableList.of(
                com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(IAP_REWARD_1000)
                        .setProductType("inapp")
                        .build(),
                com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(IAP_REWARD_500)
                        .setProductType("inapp")
                        .build(),
                com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(IAP_REWARD_4500)
                        .setProductType("inapp")
                        .build(),
                com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(IAP_2500)
                        .setProductType("inapp")
                        .build(),
                com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(IAP_10000)
                        .setProductType("inapp")
                        .build()
        );

        com.android.billingclient.api.QueryProductDetailsParams params = com.android.billingclient.api.QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        billingClient.queryProductDetailsAsync(params, new com.android.billingclient.api.ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(com.android.billingclient.api.BillingResult result, com.android.billingclient.api.QueryProductDetailsResult products) {
                List details = products.getProductDetailsList();
                if (result.getResponseCode() == 0 && !details.isEmpty()) {
                    if (productDetails == null) productDetails = new ArrayList();
                    productDetails.clear();
                    productDetails.addAll(details);
                    postProductLabels(details);
                } else {
                    Log.e("Billing_v7", "onProductDetailsResponse error: " + result.getDebugMessage());
                }
            }
        });
    }

    private void postProductLabels(List productDetails) {
        runOnUiThread(() -> applyPriceLabels(productDetails));
    }

    /**
     * Sets each one-time product's formatted price on its tile. Products without one-time offer
     * details, or with IDs not in the switch, are skipped. The local priceView hides the
     * subscription priceView field inside this loop.
     */
    private void applyPriceLabels(List productDetails) {
        for (Object value : productDetails) {
            com.android.billingclient.api.ProductDetails product = (com.android.billingclient.api.ProductDetails) value;
            com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails offer = product.getOneTimePurchaseOfferDetails();
            if (offer == null) continue;

            String sku = product.getProductId();
            TextView priceView = null;
            switch (sku) {
                case IAP_REWARD_4500:
                    priceView = recordingTimeView;
                    break;
                case IAP_REWARD_1000:
                    priceView = disguiseView;
                    break;
                case IAP_REWARD_500:
                    priceView = noAdView;
                    break;
                case IAP_2500:
                    priceView = vipPackageView;
                    break;
                case IAP_10000:
                    priceView = video4kView;
                    break;
            }
            if (priceView != null) {
                priceView.setText(offer.getFormattedPrice());
            }
        }
    }

    /**
     * Sets the offer token only when it is non-blank; one-time products pass null from
     * purchaseWithoutOffer. On OK the flow is shown and its outcome arrives in the
     * PurchasesUpdatedListener. Code 7 (item already owned) resets the purchase and runs
     * restorePurchases to record ownership. Any other code just resets.
     */
    private void launchBillingFlow(com.android.billingclient.api.ProductDetails productDetails, String offerToken) {
        if (isFinishing() || isDestroyed() || billingClient == null || !billingClient.isReady()) {
            clearPendingPurchase();
            showPendingOffer();
            return;
        }

        com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.Builder paramsBuilder =
                com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails);
        if (offerToken != null && !offerToken.trim().isEmpty()) {
            paramsBuilder.setOfferToken(offerToken);
        }

        ImmutableList productDetailsParams =
                ImmutableList.of(paramsBuilder.build());

        com.android.billingclient.api.BillingFlowParams billingFlowParams =
                com.android.billingclient.api.BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParams)
                        .build();

        com.android.billingclient.api.BillingResult result =
                billingClient.launchBillingFlow(
                        this,
                        billingFlowParams
                );

        if (result.getResponseCode() == 0) {
            purchaseLaunched = true;
            if (paywall != null && paywall.isShowing()) {
                paywall.showLaunching();
            }
        } else if (result.getResponseCode() == 7) {
            clearPendingPurchase();
            showPendingOffer();
            Toast.makeText(this, StringRes.alreadyOwnedMessage, Toast.LENGTH_SHORT).show();
            restorePurchases();
        } else {
            clearPendingPurchase();
            showPendingOffer();
        }
    }

    /**
     * Ends any purchase state and drops a waiting product. It is called on every path that stops,
     * finishes or blocks a purchase.
     */
    private void clearPendingPurchase() {
        purchaseInFlight = false;
        purchaseLaunched = false;
        pendingSku = null;
        pendingProduct = null;
        pendingOfferToken = null;
    }

    /**
     * The field is cleared before dismiss, so onDialogDismissed finds it already null.
     */
    private void dismissPendingDialog() {
        Dialog dialog = pendingDialog;
        pendingDialog = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Loads subscription plans for the shop's card, apart from the paywall. Each call gets a new
     * generation, so only the newest reply is applied.
     */
    private void refreshSubscriptions() {
        if (billingClient == null || !billingClient.isReady()) return;
        final int generation = ++queryGeneration;

        ImmutableList subsList = ImmutableList.of(
            com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder().setProductId("pro_subscription_month")
                    .setProductType("subs")
                    .build(),
            com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder().setProductId("pro_subscription_month_vip")
                    .setProductType("subs")
                    .build()
        );

        com.android.billingclient.api.QueryProductDetailsParams params = com.android.billingclient.api.QueryProductDetailsParams.newBuilder()
                .setProductList(subsList)
                .build();

        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsResult) ->
                postSubsUpdateResult(generation, billingResult, productDetailsResult));
    }

    private void postSubsUpdateResult(final int generation,
                                      final com.android.billingclient.api.BillingResult billingResult,
                                      final com.android.billingclient.api.QueryProductDetailsResult productDetailsResult) {
        runOnUiThread(() -> onSubsQueryResult(generation, billingResult, productDetailsResult));
    }

    /**
     * Builds both the standard and the VIP plan pair from the same offers, then refreshes the
     * card. On an error the previous plans stay and the card is only redrawn.
     */
    private void onSubsQueryResult(int generation,
                                   com.android.billingclient.api.BillingResult billingResult,
                                   com.android.billingclient.api.QueryProductDetailsResult productDetailsResult) {
        if (isFinishing() || isDestroyed() || generation != queryGeneration) return;
        if (billingResult.getResponseCode() != 0) {
            refreshOnMainThread();
            return;
        }

        List offers = buildOffers(productDetailsResult.getProductDetailsList());
        standardOffer = SubscriptionPicker.pickPlans(offers, false);
        vipOffer = SubscriptionPicker.pickPlans(offers, true);
        refreshOnMainThread();
    }

    private void refreshOnMainThread() {
        runOnUiThread(this::updatePriceViews);
    }

    /**
     * Does nothing until all five card views exist. rollRewardTier selects the VIP or standard
     * title, button style and plan pair.
     */
    private void updatePriceViews() {
        if (subscribeView == null || titleView == null || originalPriceView == null
                || priceView == null || actionButtonView == null) {
            return;
        }

        final boolean isVip = rollRewardTier();
        SubscriptionPicker.PlanPair offers = isVip ? vipOffer : standardOffer;

        if (isVip) {
            titleView.setText(StringRes.vipSubscriptionTitle);
            actionButtonView.setText(StringRes.vipSubscribeButton);
            actionButtonView.setBackgroundResource(DrawableRes.vipButtonBackground);
            actionButtonView.setTextColor(Color.WHITE);
        } else {
            titleView.setText(StringRes.subscriptionTitle);
            actionButtonView.setText(StringRes.subscribeButton);
            actionButtonView.setBackgroundResource(DrawableRes.subscribeButtonBackground);
            actionButtonView.setTextColor(Color.parseColor("#D81B60"));
        }

        applyOfferPrices(isVip, offers);
    }

    private void applyOfferPrices(boolean isVip, SubscriptionPicker.PlanPair offers) {
        // The strike-through and visibility are reset first, because the same views are reused
        // across refreshes and the tier can change.
        originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        originalPriceView.setVisibility(View.GONE);

        // No plans yet, or a failed query, shows the price-unavailable text in both views.
        if (offers == null) {
            String loadingPrice = getString(StringRes.priceUnavailable);
            originalPriceView.setText(loadingPrice);
            priceView.setText(loadingPrice);
            return;
        }

        SubscriptionPicker.SkuProduct standardMonthly = offers.getMonthlyPlan();
        // The VIP card shows the standard monthly price struck through and the VIP price with the
        // per-month suffix. When no VIP plan exists it falls back to the unavailable text.
        if (isVip) {
            SubscriptionPicker.SkuProduct vipMonthly = offers.getVipPlan();
            if (vipMonthly == null) {
                String loadingPrice = getString(StringRes.priceUnavailable);
                originalPriceView.setText(loadingPrice);
                priceView.setText(loadingPrice);
                return;
            }

            originalPriceView.setText(standardMonthly.getFormattedPrice());
            originalPriceView.setPaintFlags(
                    originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
            );
            originalPriceView.setVisibility(View.VISIBLE);
            priceView.setText(formatOfferLabel(vipMonthly));
        } else {
            priceView.setText(formatOfferLabel(standardMonthly));
        }
    }

    /**
     * Joins titles with line breaks, so IDs a and b give "• title of a", a newline, then "• title
     * of b".
     */
    private String buildSkuBulletList(List skus) {
        StringBuilder out = new StringBuilder();
        for (Object rawSku : skus) {
            String sku = (String) rawSku;
            if (out.length() > 0) out.append('\n');
            out.append("• ").append(getSkuTitle(sku));
        }
        return out.toString();
    }

    /**
     * Pro subscriptions share one title. Unknown IDs are shown as their raw ID.
     */
    private String getSkuTitle(String sku) {
        if (ProSubscriptionStore.isProProduct(sku)) {
            return getString(StringRes.proSubscriptionName);
        }
        switch (sku) {
            case IAP_REWARD_4500:
                return getString(StringRes.recordingTimeName);
            case IAP_REWARD_1000:
                return getString(StringRes.disguiseName);
            case IAP_REWARD_500:
                return getString(StringRes.noAdsName);
            case IAP_2500:
                return getString(StringRes.vipPackageName);
            case IAP_10000:
                return getString(StringRes.video4kName);
            default:
                return sku;
        }
    }

    private void onVipClick(View view) {
        showProductDialog(IAP_2500, StringRes.vipPackageName, StringRes.vipPackageDescription, StringRes.vipPackageDescriptionExtra, DrawableRes.vipPackageImage);
    }

    private void onVideo4kClick(View view) {
        showProductDialog(IAP_10000, StringRes.video4kName, StringRes.video4kDescription, StringRes.video4kDescriptionExtra, DrawableRes.video4kImage);
    }

    private void onRecordingClick(View view) {
        showProductDialog(IAP_REWARD_4500, StringRes.recordingTimeName, StringRes.recordingTimeDescription, 0, DrawableRes.recordingTimeImage);
    }

    private void onDisguiseClick(View view) {
        showProductDialog(IAP_REWARD_1000, StringRes.disguiseName, StringRes.disguiseDescription, StringRes.disguiseDescriptionExtra, DrawableRes.disguiseImage);
    }

    /**
     * Opens a product dialog after closing any previous one. The price comes from the cached
     * details or falls back to the unavailable text. An extra description resource of 0 adds no
     * second paragraph.
     */
    private void showProductDialog(String sku, int titleResId, int descriptionResId, int descriptionExtraResId, int imageResId) {
        if (isFinishing() || isDestroyed()) return;
        dismissPendingDialog();
        com.android.billingclient.api.ProductDetails product = findProductBySku(sku);
        String price = getProductPrice(product);

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutRes.productDialog);
        dialog.setCanceledOnTouchOutside(true);

        ImageView imageView = dialog.findViewById(IdRes.productDialogImage);
        TextView subscribeLabel = dialog.findViewById(IdRes.productDialogLabel);
        TextView titleTextView = dialog.findViewById(IdRes.productDialogTitle);
        TextView descriptionTextView = dialog.findViewById(IdRes.productDialogDescription);
        TextView closeButton = dialog.findViewById(IdRes.productDialogClose);
        TextView purchaseButton = dialog.findViewById(IdRes.productDialogBuy);

        imageView.setImageResource(imageResId);
        imageView.setVisibility(View.VISIBLE);
        subscribeLabel.setVisibility(View.GONE);
        titleTextView.setText(titleResId);

        String description = getString(descriptionResId);
        if (descriptionExtraResId != 0) description += "\n\n" + getString(descriptionExtraResId);
        descriptionTextView.setText(description);

        purchaseButton.setText(price);
        purchaseButton.setContentDescription(getString(StringRes.buyButtonDescription, price));

        closeButton.setOnClickListener(v -> dialog.dismiss());
        purchaseButton.setOnClickListener(v -> onPurchaseButton(sku, dialog, v));
        // The dismiss listener clears pendingDialog only when it still refers to this dialog.
        dialog.setOnDismissListener(dismissedDialog -> onDialogDismissed(dialog, dismissedDialog));
        pendingDialog = dialog;
        dialog.show();

        // The window is shaped after show. A 600 px wide screen at density 2 has a 64 px total
        // margin, so 536 px are available; 328 dp is 656 px, so the width becomes 536 px.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            WindowManager.LayoutParams params = window.getAttributes();
            int margin = dpToPx(DIALOG_MARGIN_DP * 2);
            // Math.max keeps the width at least 1 px even on a screen narrower than the margins.
            int availableWidth = Math.max(1, getResources().getDisplayMetrics().widthPixels - margin);
            int width = Math.min(dpToPx(DIALOG_WIDTH_DP), availableWidth);

            params.width = width;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.dimAmount = 0.45f;
            window.setAttributes(params);
        }
    }

    /**
     * A blocked product just closes the dialog; canPurchaseSku has already shown the reason.
     * Missing details or no connection show a billing toast instead.
     */
    private void onPurchaseButton(String sku, Dialog dialog, View v) {
        if (!canPurchaseSku(sku)) {
            dialog.dismiss();
            return;
        }

        com.android.billingclient.api.ProductDetails product = findProductBySku(sku);
        if (product == null || billingClient == null || !billingClient.isReady()) {
            Toast.makeText(this, StringRes.billingUnavailableMessage, Toast.LENGTH_LONG).show();
            dialog.dismiss();
            return;
        }

        dialog.dismiss();
        purchaseWithoutOffer(product);
    }

    private void purchaseWithoutOffer(com.android.billingclient.api.ProductDetails product) {
        launchPurchaseFlow(product, null);
    }

    /**
     * Only clears the reference when the dismissed dialog is still the current one, so closing an
     * older dialog does not lose a newer one.
     */
    private void onDialogDismissed(Dialog sourceDialog, DialogInterface dismissedDialog) {
        if (pendingDialog == sourceDialog) {
            pendingDialog = null;
        }
    }

    /**
     * Linear search of the cached one-time details; null until queryProductDetails has succeeded.
     */
    private com.android.billingclient.api.ProductDetails findProductBySku(String sku) {
        if (productDetails == null) return null;
        for (Object rawProduct : productDetails) {
            com.android.billingclient.api.ProductDetails product = (com.android.billingclient.api.ProductDetails) rawProduct;
            if (sku.equals(product.getProductId())) return product;
        }
        return null;
    }

    private String getProductPrice(com.android.billingclient.api.ProductDetails product) {
        if (product != null) {
            com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails offer = product.getOneTimePurchaseOfferDetails();
            if (offer != null) return offer.getFormattedPrice();
        }
        return getString(StringRes.priceUnavailable);
    }

    private void playOverlayForAction(boolean fullAdWatched, Runnable dialogAction) {
        playOverlayAnimation(fullAdWatched, dialogAction);
    }

    /**
     * Runs the action at once when there is no content root, or when system animations are off, a
     * check only possible from API 26. The overlay is black at alpha 153 of 255 and clickable, so
     * it blocks touches beneath. The sequence is 280 ms in, a 450 ms hold and 180 ms out, about
     * 910 ms in total, and the action runs after it ends.
     */
    private void playOverlayAnimation(boolean fullAdWatched, Runnable onDone) {
        if (isFinishing() || isDestroyed()) return;

        ViewGroup root = findViewById(android.R.id.content);
        boolean animationsEnabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled();
        if (root == null || !animationsEnabled) {
            onDone.run();
            return;
        }

        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(Color.argb(153, 0, 0, 0));
        overlay.setClickable(true);
        overlay.setFocusable(true);
        overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        ImageView logo = new ImageView(this);
        logo.setImageResource(fullAdWatched ? DrawableRes.rewardOverlayPrizeImage : DrawableRes.rewardOverlayImage);
        logo.setContentDescription(null);

        int size = Math.round(OVERLAY_SIZE_DP * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(size, size);
        logoParams.gravity = Gravity.CENTER;
        overlay.addView(logo, logoParams);

        root.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        overlayLayout = overlay;

        overlay.setAlpha(0f);
        logo.setAlpha(0f);
        float startScale = fullAdWatched ? 0.84f : 0.92f;
        logo.setScaleX(startScale);
        logo.setScaleY(startScale);

        AnimatorSet enter = new AnimatorSet();
        enter.playTogether(
                ObjectAnimator.ofFloat(overlay, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(logo, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(logo, View.SCALE_X, startScale, 1f),
                ObjectAnimator.ofFloat(logo, View.SCALE_Y, startScale, 1f)
        );
        enter.setDuration(280);

        ValueAnimator hold = ValueAnimator.ofFloat(0f, 1f);
        hold.setDuration(fullAdWatched ? DIALOG_DELAY_FULL_MS : DIALOG_DELAY_LOW_MS);

        AnimatorSet exit = new AnimatorSet();
        exit.playTogether(
                ObjectAnimator.ofFloat(overlay, View.ALPHA, 1f, 0f),
                ObjectAnimator.ofFloat(logo, View.ALPHA, 1f, 0f),
                ObjectAnimator.ofFloat(logo, View.SCALE_X, 1f, 0.98f),
                ObjectAnimator.ofFloat(logo, View.SCALE_Y, 1f, 0.98f)
        );
        exit.setDuration(180);

        AnimatorSet sequence = new AnimatorSet();
        sequence.playSequentially(enter, hold, exit);
        sequence.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // An animation that was replaced or cleared no longer matches overlayAnimator, so
                // its end does nothing.
                if (overlayAnimator != sequence) return;

                overlayAnimator = null;
                removeOverlay();
                // A cancelled run removes the overlay but skips the dialog.
                if (!cancelled && !isFinishing() && !isDestroyed()) {
                    onDone.run();
                }
            }
        });
        overlayAnimator = sequence;
        sequence.start();
    }

    /**
     * Moves to the UI thread before touching the overlay and queue fields.
     */
    private void runAfterOverlay(boolean fullAdWatched, Runnable dialogAction) {
        runOnUiThread(() -> queueOverlayAction(fullAdWatched, dialogAction));
    }

    // The overlay is queued until the rewarded ad has been dismissed.
    private void queueOverlayAction(boolean fullAdWatched, Runnable dialogAction) {
        // Replaces any earlier queued action. runPendingAction then runs it immediately if the ad
        // was already dismissed; otherwise it waits for onAdDismissedFullScreenContent.
        if (isFinishing() || isDestroyed()) return;
        pendingAction = () -> playOverlayForAction(fullAdWatched, dialogAction);
        runPendingAction();
    }

    /**
     * actionRunning stays true until resetRewardState or clearOverlayState, so at most one queued
     * action runs per ad.
     */
    private void runPendingAction() {
        if (!actionReady || actionRunning || pendingAction == null || isFinishing() || isDestroyed()) return;
        actionRunning = true;
        Runnable action = pendingAction;
        pendingAction = null;
        action.run();
    }

    private void resetRewardState() {
        clearOverlayState();
        actionReady = false;
        actionRunning = false;
    }

    private void removeOverlay() {
        FrameLayout overlay = overlayLayout;
        overlayLayout = null;
        if (overlay == null) return;

        ViewGroup parent = (ViewGroup) overlay.getParent();
        if (parent != null) {
            parent.removeView(overlay);
        }
    }

    /**
     * overlayAnimator is cleared before cancel, so the end listener sees a mismatch and neither
     * runs the action nor touches a newer overlay.
     */
    private void clearOverlayState() {
        pendingAction = null;
        actionReady = false;
        actionRunning = false;

        AnimatorSet animator = overlayAnimator;
        overlayAnimator = null;
        if (animator != null) {
            animator.cancel();
        }
        removeOverlay();
    }

    // Picks a reward tier out of 1000 rolls: 1, 5, 15 or 50, otherwise 0.
    private int rollRewardTierValue() {
        // nextInt(1000) gives 0..999, so tier 1 has 1 chance in 1000, tier 5 has 4, tier 15 has
        // 10, tier 50 has 35, and 0 has the remaining 950.
        int roll = new Random().nextInt(THOUSAND);
        if (roll < rollOneValue) return rollOneValue;
        if (roll < rollFiveValue) return rollFiveValue;
        if (roll < rollFifteenValue) return rollFifteenValue;
        if (roll < rollFiftyValue) return rollFiftyValue;
        return rollNoneValue;
    }

    private static final int THOUSAND = 1000;

    private static final int POINT_0 = 0;
    private static final int POINT_1 = 1;
    private static final int POINT_2 = 5;
    private static final int POINT_3 = 15;
    private static final int POINT_4 = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The back gesture goes to the main menu. The window is laid out edge to edge with the
        // status bar hidden until swiped in. The views, prefs, entitlements and productConfig are
        // set up before refreshOnMainThread and loadRewardedAd, because both read them. The
        // billing client is built with its purchase listener before connectBilling.
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                openMainMenu();
            }
        });
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(LayoutRes.activityInAppShop);
        WindowInsetsControllerCompat insetsController = androidx.core.view.WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (insetsController != null) {
            insetsController.hide(androidx.core.view.WindowInsetsCompat.Type.statusBars());
            insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
        // With decor fitting turned off, the root is padded by the system bar insets so content
        // stays clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(IdRes.shopRoot), (rootView, insets) -> {
            androidx.core.graphics.Insets bars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars());
            rootView.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        LinearLayout noAdsItem = findViewById(IdRes.noAdsItem);
        LinearLayout disguiseItem = findViewById(IdRes.disguiseItem);
        LinearLayout rewardItem = findViewById(IdRes.rewardItem);
        LinearLayout recordingTimeItem = findViewById(IdRes.recordingTimeItem);
        LinearLayout vipPackageItem = findViewById(IdRes.vipPackageItem);
        LinearLayout video4kItem = findViewById(IdRes.video4kItem);
        subscribeView = findViewById(IdRes.subscriptionCard);
        titleView = findViewById(IdRes.subscriptionTitle);
        originalPriceView = findViewById(IdRes.subscriptionOriginalPrice);
        priceView = findViewById(IdRes.subscriptionPrice);
        actionButtonView = findViewById(IdRes.subscriptionButton);
        vipPackageView = findViewById(IdRes.vipPackagePrice);
        video4kView = findViewById(IdRes.video4kPrice);
        recordingTimeView = findViewById(IdRes.recordingTimePrice);
        disguiseView = findViewById(IdRes.disguisePrice);
        noAdView = findViewById(IdRes.noAdsPrice);
        ImageView backButton = findViewById(IdRes.backButton);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        entitlements = new RecordingSettings(this);
        productConfig = new ProSubscriptionStore(this);
        refreshOnMainThread();
        loadRewardedAd();
        billingClient = com.android.billingclient.api.BillingClient.newBuilder(this)
                .enablePendingPurchases(com.android.billingclient.api.PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(new com.android.billingclient.api.PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List purchases) {
                        // Purchases from the listener are applied with allowGrant true. An OK
                        // result with an empty list ends the purchase and restores the offer view.
                        if (result.getResponseCode() == 0 && purchases != null) {
                            for (Object rawPurchase : purchases) {
                                processPurchase((Purchase) rawPurchase, true);
                            }
                            if (purchases.isEmpty()) {
                                clearPendingPurchase();
                                showPendingOffer();
                            }
                            return;
                        }
                        // Code 1 means the user cancelled the flow, so the purchase ends without a
                        // message.
                        if (result.getResponseCode() == 1) {
                            clearPendingPurchase();
                            showPendingOffer();
                            return;
                        }
                        // Code 7 means the item is already owned, so ownership is refreshed
                        // through restorePurchases.
                        if (result.getResponseCode() == 7) {
                            clearPendingPurchase();
                            showPendingOffer();
                            Toast.makeText(InAppShop.this, StringRes.alreadyOwnedMessage, Toast.LENGTH_SHORT).show();
                            restorePurchases();
                            return;
                        }
                        clearPendingPurchase();
                        showPendingOffer();
                    }
                })
                .build();
        connectBilling();
        // The reward tile checks the license, the daily cap, and whether an ad is already showing.
        // With a cached ad it shows it; otherwise it starts a load and asks the user to wait, so a
        // second tap is needed once the ad has loaded.
        rewardItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!hasEntitlementsLoaded()) {
                    Toast.makeText(InAppShop.this, StringRes.rewardsUnavailableMessage, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isDailyLimitReached()) {
                    showRewardLimitDialog();
                    return;
                }
                if (rewardedAdShowing) {
                    return;
                }
                if (rewardedAd != null) {
                    startRewardedFlow();
                    return;
                }
                loadRewardedAd();
                Toast.makeText(InAppShop.this, StringRes.adLoadingMessage, Toast.LENGTH_SHORT).show();
            }
        });
        setClickableWithListener(subscribeView, this::onSubscribeClick);
        setClickableWithListener(vipPackageItem, this::onVipClick);
        setClickableWithListener(video4kItem, this::onVideo4kClick);
        setClickableWithListener(recordingTimeItem, this::onRecordingClick);
        setClickableWithListener(disguiseItem, this::onDisguiseClick);
        setClickableWithListener(noAdsItem, this::onNoAdClick);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MainMenu.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Bumping the counters makes every billing reply still in flight stale before the activity
        // goes away. The paywall, dialogs, overlay and ad state are cleared. The billing
        // connection is closed last.
        queryGeneration++;
        dismissPendingDialog();
        closePaywall();
        advancePurchaseAttempt();
        advanceRestoreAttempt();
        clearPendingPurchase();
        clearOverlayState();
        rewardedAdShowing = false;
        rewardRequestPending = false;
        rewardedAdLoading = false;
        rewardedAd = null;
        super.onDestroy();
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    @Override
    protected void onResume() {
        // When already connected, resuming refreshes ownership and card prices directly. Otherwise
        // connectBilling does both after a successful setup.
        super.onResume();
        if (billingClient != null && billingClient.isReady()) {
            restorePurchases();
            refreshSubscriptions();
            return;
        }
        connectBilling();
    }
}

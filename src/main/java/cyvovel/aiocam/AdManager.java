/*
 * Gates banner and interstitial ads on a policy flag and on heap headroom, keeping process-wide
 * static state across activities. Interstitials pass through the shared InterstitialSlot:
 * loadInterstitial reserves a request id, the load callback completes or fails it, and
 * showInterstitial takes the cached ad and marks the slot in use until ShowCallback.finish
 * releases it. Only the latest banner is tracked, weakly, and loading a different banner destroys
 * the earlier one. destroyBanner records each destroyed banner so it is never destroyed or loaded
 * again.
 */
package cyvovel.aiocam;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.android.gms.ads.AdView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

abstract class AdManager {
    /**
     * Weakly holds the last banner loadBanner prepared, so a newer banner can destroy it without
     * this class keeping the view alive.
     */
    private static WeakReference bannerRef = new WeakReference(null);
    /**
     * Used as a set of banners already destroyed; weak keys let those views be collected, and
     * destroyBanner and loadBanner check membership.
     */
    private static final WeakHashMap destroyedBanners = new WeakHashMap();
    private static final InterstitialSlot interstitialGate = new InterstitialSlot();
    /**
     * Callback of the interstitial currently on screen, or null; ShowCallback.finish clears it
     * only while it still points at that callback.
     */
    private static ShowCallback activeShow;

    static InterstitialSlot getInterstitialGate() { return interstitialGate; }

    static ShowCallback getActiveShow() { return activeShow; }

    static void setActiveShow(ShowCallback show) { activeShow = show; }

    static void logEvent(String message) { logDebug(message); }

    static boolean canLoadAds(Context ctx) { return isMemoryAvailable(ctx); }

    private static void logDebug(String message) {
    }

    static void destroyBanner(AdView adView) {
        if (adView == null) return;
        // put returns the previous value, so a non-null result means this banner was already
        // destroyed and repeated calls do nothing.
        if (destroyedBanners.put(adView, Boolean.TRUE) != null) return;
        // The cached reference is dropped only when it points at this banner.
        if (bannerRef.get() == adView) bannerRef.clear();
        // Removing the view from its parent before destroy keeps the layout from holding a
        // destroyed ad view.
        ViewParent parent = adView.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(adView);
        adView.setAdListener(null);
        adView.destroy();
    }

    private static boolean isMemoryAvailable(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // If the service is missing, mi keeps its default lowMemory of false and only the heap
        // figures decide.
        if (am != null) am.getMemoryInfo(mi);
        Runtime runtime = Runtime.getRuntime();
        return InterstitialSlot.hasEnoughMemory(
                runtime.maxMemory(), runtime.totalMemory(), runtime.freeMemory(), mi.lowMemory);
    }

    /**
     * Loading proceeds when the caller's flag is set or AdPolicyDefaults.shouldHideAds returns
     * true; with the defaults shown this reduces to showAds.
     */
    static boolean shouldLoadAds(Context ctx, boolean showAds) {
        return showAds || AdPolicyDefaults.shouldHideAds(ctx);
    }

    static boolean isAdReady(Context ctx, boolean showAds) {
        // A refused policy or low memory also drops any cached interstitial, so a later show
        // cannot use an ad kept while conditions were bad.
        if (!shouldLoadAds(ctx, showAds) || !isMemoryAvailable(ctx.getApplicationContext())) {
            interstitialGate.clearReady();
            return false;
        }
        return interstitialGate.isReady(SystemClock.elapsedRealtime());
    }

    static AdView loadBanner(Context ctx, AdView adView, boolean showAds) {
        boolean canLoadAds = shouldLoadAds(ctx, showAds);
        AdView loadedBanner = (AdView) bannerRef.get();
        // Only one banner is tracked, so passing a different view destroys the previously loaded
        // one first.
        if (loadedBanner != null && loadedBanner != adView) destroyBanner(loadedBanner);
        // A banner that destroyBanner has handled is never loaded again.
        if (adView == null || destroyedBanners.containsKey(adView)) return null;
        if (!canLoadAds || !isMemoryAvailable(ctx.getApplicationContext())) {
            logDebug("banner load deferred");
            // The cached interstitial is dropped only when the deferral came from low memory, not
            // from the policy flag.
            if (canLoadAds) interstitialGate.clearReady();
            // The deferred banner is destroyed and null returned, so the caller must not reuse
            // that view.
            destroyBanner(adView);
            return null;
        }
        AdView preparedBanner = AdPolicyDefaults.prepareBanner(ctx, adView);
        if (preparedBanner == null) return null;
        // The prepared banner may differ from adView; remembering it lets the next call destroy
        // it.
        bannerRef = new WeakReference(preparedBanner);
        preparedBanner.setVisibility(View.VISIBLE);
        logDebug("banner load");
        preparedBanner.loadAd(new AdRequest.Builder().build());
        return preparedBanner;
    }

    static void loadInterstitial(Context ctx, boolean showAds) {
        Context appContext = ctx.getApplicationContext();
        if (!shouldLoadAds(appContext, showAds) || !isMemoryAvailable(appContext)) {
            interstitialGate.clearReady();
            logDebug("interstitial preload deferred");
            return;
        }
        // reserve returns 0 while a load is pending, an ad is cached or on screen, or the retry
        // backoff is running; then no request is sent.
        long requestId = interstitialGate.reserve(SystemClock.elapsedRealtime());
        if (requestId == 0L) return;
        try {
            logDebug("interstitial load " + requestId);
            InterstitialAd
                    .load(appContext,
                            AdPolicyDefaults.resolveAdUnit(appContext, "ca-app-pub-0000000000000000/0000000000"),
                            new AdRequest.Builder().build(),
                            new InterstitialLoadCallback(appContext, requestId));
        } catch (RuntimeException e) {
            // A synchronous failure is handled like a load error: the pending id is freed and
            // later reserves wait 30 seconds.
            interstitialGate.fail(requestId, SystemClock.elapsedRealtime(), 30_000L);
        }
    }

    /**
     * Clears the weak references of the current show when it belongs to this activity, so finish
     * later calls nothing on it; the slot stays in use until finish runs.
     */
    static void releaseActivity(Activity activity) {
        if (activeShow != null && ShowCallback.getActivityRef(activeShow).get() == activity) {
            ShowCallback.getActivityRef(activeShow).clear();
            ShowCallback.getListenerRef(activeShow).clear();
        }
    }

    static boolean showInterstitial(Activity activity, boolean showAds, OnClosedListener listener) {
        if (activity.isFinishing() || activity.isDestroyed() || !isAdReady(activity, showAds)) return false;
        // take marks the slot in use, blocking new loads and shows until finish releases it.
        InterstitialAd interstitialAd = (InterstitialAd) interstitialGate.take(SystemClock.elapsedRealtime());
        if (interstitialAd == null) return false;
        ShowCallback fullScreenCallback = new ShowCallback(activity, listener);
        // Stored before show so releaseActivity can reach the callback while the ad is displayed.
        activeShow = fullScreenCallback;
        interstitialAd.setFullScreenContentCallback(fullScreenCallback);
        try {
            logDebug("interstitial show");
            interstitialAd.show(activity);
            return true;
        } catch (RuntimeException e) {
            interstitialAd.setFullScreenContentCallback(null);
            // finish(false) releases the slot and clears activeShow without calling the listener,
            // since the ad never appeared.
            fullScreenCallback.finish(false);
            return false;
        }
    }

    interface OnClosedListener {
        void onInterstitialClosed();
    }

    /**
     * Carries the id from reserve so the slot can ignore results that belong to an older or
     * cancelled request.
     */
    private static final class InterstitialLoadCallback extends InterstitialAdLoadCallback {
        InterstitialLoadCallback(Context ctx, long requestId) {
            this.ctx = ctx;
            this.requestId = requestId;
        }

        private final Context ctx;
        private final long requestId;

        @Override
        public void onAdFailedToLoad(LoadAdError err) {
            getInterstitialGate().fail(this.requestId, SystemClock.elapsedRealtime(), 30_000L);
        }

        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            cacheLoadedAd(interstitialAd);
        }

        public void cacheLoadedAd(InterstitialAd interstitialAd) {
            // Any callback on the fresh ad is removed; showInterstitial sets its own ShowCallback
            // before showing.
            interstitialAd.setFullScreenContentCallback(null);
            // If memory dropped during the load, clearReady disarms the slot, so complete frees
            // the pending id but discards this ad.
            if (!AdManager.canLoadAds(ctx)) {
                getInterstitialGate().clearReady();
            }
            // The cached ad lives 45 minutes (2,700,000 ms) before isReady treats it as stale.
            long expirationInterval = 2_700_000L;
            boolean cached =
                    getInterstitialGate().complete(requestId, interstitialAd, SystemClock.elapsedRealtime(), expirationInterval);
            AdManager.logEvent(cached ? "interstitial cached" : "interstitial result discarded");
        }
    }

    /**
     * Weak references let the activity and listener be collected during a long show; the finished
     * flag makes finish run its work once even if several paths call it.
     */
    private static final class ShowCallback extends FullScreenContentCallback {
        ShowCallback(Activity activity, OnClosedListener listener) {
            activityRef = new WeakReference(activity);
            listenerRef = new WeakReference(listener);
        }

        private final WeakReference activityRef;
        private final WeakReference listenerRef;
        private boolean finished;

        static WeakReference getListenerRef(ShowCallback show) {
            return show.listenerRef;
        }

        static WeakReference getActivityRef(ShowCallback show) {
            return show.activityRef;
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            finish(true);
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError err) {
            finish(true);
        }

        /**
         * Both dismissal and failure to show arrive here with dispatch on, while a thrown show
         * call passes false; the listener runs only when the activity is still alive and not
         * finishing.
         */
        void finish(boolean dispatchClosed) {
            if (finished) return;
            finished = true;
            AdManager.logEvent("interstitial finished");
            getInterstitialGate().release();
            if (AdManager.getActiveShow() == this) AdManager.setActiveShow(null);
            Activity activity = (Activity) activityRef.get();
            OnClosedListener listener = (OnClosedListener) listenerRef.get();
            activityRef.clear();
            listenerRef.clear();
            if (!dispatchClosed || activity == null
                    || activity.isFinishing()
                    || activity.isDestroyed()
                    || listener == null) return;
            listener.onInterstitialClosed();
        }
    }
}

/*
 * Synchronizes the pro subscription state with Play Billing at startup. runStartupSync applies the
 * locally stored state, opens one BillingClient and queries subscription purchases. The purchases
 * are reduced through findLatestPurchase and findValidProductId and passed to SubscriptionSync;
 * stored state is cleared when no valid purchase exists. A shared lock guards the static client
 * and the syncRunning flag, so only one startup sync runs at a time. Every exit of the connection
 * releases the client, which resets the flag.
 */
package cyvovel.aiocam;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

abstract class ProStartupSync {
    private static final String TAG = "ProStartupSync";
    /**
     * Guards billingClient and syncRunning, which are touched both by the caller's thread and by
     * billing callbacks.
     */
    private static final Object lock = new Object();

    private static BillingClient billingClient;

    private static boolean syncRunning;

    private static void applyPurchaseState(final Context context, boolean boosterPackSupport,
                                           List<Purchase> purchases) {
        final ProSubscriptionStore proSubscriptionStore = new ProSubscriptionStore(context);

        // With no purchased pro entry, the subscription counts as ended: stored data is cleared,
        // covert mode is switched off and the inactive state is applied.
        final Purchase activePurchase = findLatestPurchase(purchases);
        if (activePurchase == null) {
            proSubscriptionStore.clear();
            new RecordingSettings(context).disableCovertMode();
            SubscriptionSync.applyState(context, boosterPackSupport, false);
            return;
        }

        final String productId = findValidProductId(activePurchase.getProducts());
        // findLatestPurchase already required a pro product, so this only returns without changes
        // as a fallback.
        if (productId == null) return;

        SubscriptionSync.applyPurchase(context, boosterPackSupport, proSubscriptionStore,
                activePurchase, productId);
    }

    /**
     * Only entries whose state is PURCHASED and that carry a pro product count. The greatest time
     * wins, ties keep the earlier entry, and a null list gives null.
     */
    private static Purchase findLatestPurchase(List<Purchase> purchases) {
        if (purchases == null) return null;

        Purchase latestPurchase = null;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            if (findValidProductId(purchase.getProducts()) == null) continue;
            if (latestPurchase == null || purchase.getPurchaseTime() > latestPurchase.getPurchaseTime()) {
                latestPurchase = purchase;
            }
        }
        return latestPurchase;
    }

    private static String findValidProductId(List<String> productIds) {
        // The first pro product in list order wins when a purchase carries several products.
        for (String productId : productIds) {
            if (ProSubscriptionStore.isProProduct(productId)) return productId;
        }
        return null;
    }

    static void applyPurchases(Context context, boolean boosterPackSupport,
                               List<Purchase> purchases) {
        applyPurchaseState(context, boosterPackSupport, purchases);
    }

    static void releaseClient(BillingClient client) {
        closeAndClear(client);
    }

    private static void closeAndClear(BillingClient client) {
        try {
            // A failure in endConnection is logged, not thrown, so the shared state below is still
            // reset.
            client.endConnection();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to close startup BillingClient", e);
        }
        synchronized (lock) {
            // Clears only if this client is still current, so a late callback from an old client
            // cannot reset the state of a newer sync.
            if (billingClient == client) {
                billingClient = null;
                syncRunning = false;
            }
        }
    }

    static void runStartupSync(Context context, boolean boosterPackSupport) {
        final Context appContext = context.getApplicationContext();
        // The stored state is applied synchronously before any billing work, so the app has a
        // state even if billing never connects.
        SubscriptionSync.applyState(appContext, boosterPackSupport,
                new ProSubscriptionStore(appContext).isActive());
        synchronized (lock) {
            // A second call while a sync is in flight only reapplies the stored state.
            if (syncRunning) return;
            syncRunning = true;
        }
        final BillingClient client = BillingClient.newBuilder(appContext)
                .setListener((billingResult, purchases) -> {
                    // Purchases pushed through this listener are applied only when getResponseCode() is 0.
                    if (billingResult.getResponseCode() == 0) {
                        applyPurchaseState(appContext, boosterPackSupport, purchases);
                    }
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        synchronized (lock) {
            billingClient = client;
        }

        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult setupResult) {
                // Zero is BillingResponseCode.OK; a setup failure releases the client so that a
                // later call can start a new sync.
                if (setupResult.getResponseCode() != 0) {
                    releaseClient(client);
                    return;
                }
                // Only subs purchases are queried. The client is released whether or not the query
                // succeeds, and a failed query leaves the state applied at startup.
                client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), (queryResult, purchases) -> {
                    if (queryResult.getResponseCode() == 0) {
                        applyPurchases(appContext, boosterPackSupport, purchases);
                    }
                    releaseClient(client);
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection also ends the sync, with no reconnect attempt.
                releaseClient(client);
            }
        });
    }
}

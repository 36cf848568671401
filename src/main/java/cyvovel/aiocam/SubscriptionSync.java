package cyvovel.aiocam;

import android.content.Context;

import com.android.billingclient.api.Purchase;

abstract class SubscriptionSync {
    /**
     * When activate reports that this purchase replaces the stored one, the quota and album credit
     * start a fresh cycle. Otherwise both are refreshed, always publishing.
     */
    static void applyPurchase(Context ctx, boolean notifySettings, ProSubscriptionStore sub, Purchase purchase, String productId) {
        boolean fridayOverride = sub.activate(purchase.getPurchaseTime(), productId, purchase.isAutoRenewing(), purchase.getPurchaseToken());
        TimeQuotaStore quota = new TimeQuotaStore(ctx);
        AlbumCreditStore albumCredit = new AlbumCreditStore(ctx);
        if (fridayOverride) {
            quota.resetCycle();
            albumCredit.grantProCycle();
        } else {
            quota.refreshState(notifySettings, true);
            albumCredit.refresh(notifySettings, true);
        }
    }

    static void applyState(Context ctx, boolean notifySettings, boolean publishToFirebase) {
        new TimeQuotaStore(ctx).refreshState(notifySettings, publishToFirebase);
        new AlbumCreditStore(ctx).refresh(notifySettings, publishToFirebase);
    }
}

package cyvovel.aiocam;

import android.content.Context;

import com.android.billingclient.api.Purchase;

abstract class SubscriptionSync {
    /**
     * When activate reports that this purchase replaces the stored one, the quota and album credit
     * start a fresh cycle. Otherwise both are refreshed, always as pro.
     */
    static void applyPurchase(Context ctx, boolean premium, ProSubscriptionStore sub, Purchase purchase, String productId) {
        boolean replacesActive = sub.activate(purchase.getPurchaseTime(), productId, purchase.isAutoRenewing(), purchase.getPurchaseToken());
        TimeQuotaStore quota = new TimeQuotaStore(ctx);
        AlbumCreditStore albumCredit = new AlbumCreditStore(ctx);
        if (replacesActive) {
            quota.resetCycle();
            albumCredit.grantProCycle();
        } else {
            quota.refreshState(premium, true);
            albumCredit.refresh(premium, true);
        }
    }

    static void applyState(Context ctx, boolean premium, boolean pro) {
        new TimeQuotaStore(ctx).refreshState(premium, pro);
        new AlbumCreditStore(ctx).refresh(premium, pro);
    }
}

/*
 * Decides whether a monthly pro subscription has kept renewing on its own for long enough. Any
 * state that is not active, auto-renewing, unreplaced, unforgiven, with payment state 0, outside a
 * grace period, monthly for both product ids and activated exactly at the stored start time is
 * rejected first.
 */
package cyvovel.aiocam;

abstract class ProSubscriptionRules {
    private static final long minimumAutoContinuedMillis = 40L * 24L * 60L * 60L * 1000L;

    static boolean isLongRunningSubscription(
            long purchaseTimeMillis,
            long activationTimeMillis,
            String activationProductId,
            long subscriptionStartedAtMillis,
            String productId,
            boolean active,
            Boolean autoRenewing,
            boolean replaced,
            boolean forgiven,
            int paymentState,
            boolean inGracePeriod) {
        if (!active
                || !Boolean.TRUE.equals(autoRenewing)
                || replaced
                || forgiven
                || paymentState != 0
                || inGracePeriod
                || !ProSubscriptionStore.productMONTH.equals(activationProductId)
                || !ProSubscriptionStore.productMONTH.equals(productId)
                || activationTimeMillis <= 0L
                || activationTimeMillis != subscriptionStartedAtMillis) {
            return false;
        }

        // Example: activation on day 0 and a purchase time on day 41 passes, day 30 fails; the
        // first check also keeps the difference from going negative.
        return purchaseTimeMillis >= activationTimeMillis
                && purchaseTimeMillis - activationTimeMillis >= minimumAutoContinuedMillis;
    }
}

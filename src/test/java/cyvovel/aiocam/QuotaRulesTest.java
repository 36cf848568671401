/*
 * Exercises the plan quotas through their stores under Robolectric. Each test builds fresh
 * AlbumCreditStore, TimeQuotaStore and ProSubscriptionStore objects on the application context, so
 * the state they share lives in SharedPreferences files, which the cycle test also writes directly
 * by file name and key. SubscriptionSync.applyPurchase feeds a billing Purchase into
 * ProSubscriptionStore, whose isActive then serves as the pro flag. The quota stores take the vip
 * and pro flags on every call and refill themselves when the tier or the billing cycle changes.
 * TimeQuotaStore charges time only inside a session, so tests call startSession before tryConsume
 * or consumeTime. The pure helpers in BillingCycles, ProSubscriptionRules, PlanLimits and
 * AccountPlan are checked with fixed dates and numbers.
 */
package cyvovel.aiocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.Purchase;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Album-credit and recording-time quotas per plan and cycle, and the stored PRO subscription. */
@RunWith(RobolectricTestRunner.class)
public class QuotaRulesTest {
    /**
     * One hour in milliseconds (3,600,000); hour quotas are compared as multiples, e.g. 15 * HOUR
     * = 54,000,000 ms.
     */
    private static final long HOUR = 60L * 60L * 1000L;
    private static final String MONTH = ProSubscriptionStore.productMONTH;
    private static final String VIP = ProSubscriptionStore.productVIP;

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Builds a Purchase from hand-written JSON that the billing library parses: a single product
     * id, the purchase time in milliseconds, the token, and fixed state, auto-renew and
     * acknowledged fields, with a dummy signature.
     */
    private static Purchase purchase(String product, long time, String token) throws Exception {
        return new Purchase("{\"productIds\":[\"" + product + "\"],\"purchaseTime\":" + time + ",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":0,\"autoRenewing\":true,\"acknowledged\":true}", "sig");
    }

    /** Job: a PRO purchase (buy or restore, as MainMenu and InAppShop apply it) is stored and grants the PRO quotas; clear drops it. */
    @Test
    public void proPurchaseStoredAndCleared() throws Exception {
        // The same start value is expected back later from getStartedAt and, after clear, from
        // getFirstStartedAt.
        long time = System.currentTimeMillis() - 1000L;
        ProSubscriptionStore store = new ProSubscriptionStore(ctx);
        SubscriptionSync.applyPurchase(ctx, false, store, purchase(MONTH, time, "tokA"), MONTH);
        assertTrue(store.isActive());
        assertEquals(MONTH, store.getProductId());
        assertEquals(Boolean.TRUE, store.getAutoRenewing());
        assertEquals(time, store.getStartedAt());
        assertNotNull(store.getExpiryDate());
        // The pro flag is taken from store.isActive(), so these figures follow the stored
        // subscription: 1000 credits and 300 hours instead of FREE's 20 and 15.
        assertEquals(1000, new AlbumCreditStore(ctx).getRemaining(false, store.isActive()));
        assertEquals(300 * HOUR, new TimeQuotaStore(ctx).remainingMillis(false, store.isActive()));
        // Only a fingerprint of the token is kept.
        SharedPreferences raw = ctx.getSharedPreferences("pro_subscription_state", Context.MODE_PRIVATE);
        // The preferences file is read raw: it must hold the SHA-256 hex of the token, and no
        // stored value may equal the token itself.
        assertEquals(ProSubscriptionStore.sha256Hex("tokA"), raw.getString("purchase_token_fingerprint", null));
        assertFalse(raw.getAll().containsValue("tokA"));

        // A restore that finds no subscription clears it; the quotas fall back to FREE.
        store.clear();
        assertFalse(store.isActive());
        assertNull(store.getAutoRenewing());
        assertEquals(0L, store.getStartedAt());
        assertNull(store.getExpiryDate());
        // clear() resets the current subscription fields but keeps the first start and the first
        // product id.
        assertEquals(time, store.getFirstStartedAt());
        assertEquals(MONTH, store.getFirstProductId());
        // Losing PRO is a tier change, so both stores refill to the full FREE limits rather than
        // keeping a PRO balance.
        assertEquals(20, new AlbumCreditStore(ctx).getRemaining(false, store.isActive()));
        assertEquals(15 * HOUR, new TimeQuotaStore(ctx).remainingMillis(false, store.isActive()));
    }

    /** Re-applying the same purchase keeps what was spent; a renewal (newer purchase) refills both quotas. */
    @Test
    public void renewalRefillsQuotasButReapplyDoesNot() throws Exception {
        // Two seconds in the past, so the renewal at time + 500 ms is still before now.
        long time = System.currentTimeMillis() - 2000L;
        ProSubscriptionStore store = new ProSubscriptionStore(ctx);
        Purchase first = purchase(MONTH, time, "tokA");
        SubscriptionSync.applyPurchase(ctx, false, store, first, MONTH);
        AlbumCreditStore credits = new AlbumCreditStore(ctx);
        TimeQuotaStore quota = new TimeQuotaStore(ctx);
        // Spends 5 credits and 60 s of time; consumeTime also ends the session started just before
        // it.
        assertTrue(credits.spend(5, false, true));
        assertTrue(quota.startSession(false, true));
        quota.consumeTime(60_000L, false, true);

        // Same purchase time and token: the apply must leave both balances as they are, 995
        // credits and 300 h minus 60,000 ms.
        SubscriptionSync.applyPurchase(ctx, false, store, first, MONTH);
        assertEquals(995, credits.getRemaining(false, true));
        assertEquals(300 * HOUR - 60_000L, quota.remainingMillis(false, true));

        // A later purchase time with a new token counts as a renewal: both balances return to
        // full, the current start moves forward, the first start stays.
        SubscriptionSync.applyPurchase(ctx, false, store, purchase(MONTH, time + 500L, "tokB"), MONTH);
        assertEquals(1000, credits.getRemaining(false, true));
        assertEquals(300 * HOUR, quota.remainingMillis(false, true));
        assertEquals(time + 500L, store.getStartedAt());
        assertEquals(time, store.getFirstStartedAt());
    }

    @Test
    public void limitsPerTier() {
        AlbumCreditStore credits = new AlbumCreditStore(ctx);
        TimeQuotaStore quota = new TimeQuotaStore(ctx);
        // (vip, pro): PRO outranks VIP.
        boolean[][] flags = {{false, false}, {true, false}, {false, true}, {true, true}};
        int[] creditLimits = {20, 60, 1000, 1000};
        long[] hours = {15, 40, 300, 300};
        for (int i = 0; i < flags.length; i++) {
            // A fresh store has spent nothing, so the remaining balance equals the tier limit in
            // every row.
            assertEquals(creditLimits[i], credits.limitFor(flags[i][0], flags[i][1]));
            assertEquals(creditLimits[i], credits.getRemaining(flags[i][0], flags[i][1]));
            assertEquals(hours[i] * HOUR, quota.fullQuota(flags[i][0], flags[i][1]));
            assertEquals(hours[i] * HOUR, quota.remainingMillis(flags[i][0], flags[i][1]));
        }
    }

    @Test
    public void spendingAndRemaining() {
        AlbumCreditStore credits = new AlbumCreditStore(ctx);
        // The step from 5 to 10 credits falls exactly at 3,720,000 ms, i.e. 62 minutes; a zero
        // duration is rejected with an exception.
        assertEquals(5, AlbumCreditStore.creditsForDuration(3_719_999L));
        assertEquals(10, AlbumCreditStore.creditsForDuration(3_720_000L));
        assertThrows(IllegalArgumentException.class, () -> AlbumCreditStore.creditsForDuration(0L));
        // Of FREE's 20 credits, 10 go; then 11 exceeds the 10 left and 0 is refused, and neither
        // failed spend changes the balance.
        assertTrue(credits.spend(10, false, false));
        assertFalse(credits.spend(11, false, false));
        assertFalse(credits.spend(0, false, false));
        assertEquals(10, credits.getRemaining(false, false));
        assertTrue(credits.spend(10, false, false));
        assertFalse(credits.spend(5, false, false));
        assertEquals(0, credits.getRemaining(false, false));

        TimeQuotaStore quota = new TimeQuotaStore(ctx);
        long free = 15 * HOUR;
        // Nothing is charged without a session.
        assertFalse(quota.tryConsume(1000L, false, false));
        assertEquals(free, quota.remainingMillis(false, false));
        assertTrue(quota.startSession(false, false));
        assertTrue(quota.tryConsume(60_000L, false, false));
        // getUsedTime reports the 60,000 ms charged so far in this cycle.
        assertEquals(60_000L, quota.getUsedTime(false, false));
        // consumeTime charges and ends the session.
        quota.consumeTime(1000L, false, false);
        // The session ended with consumeTime, so this charge is refused; remaining is free minus
        // 61,000 ms.
        assertFalse(quota.tryConsume(1000L, false, false));
        assertEquals(free - 61_000L, quota.remainingMillis(false, false));
        assertTrue(quota.startSession(false, false));
        // Asking for more than is left fails but still drains the balance to zero, after which no
        // new session can start.
        assertFalse(quota.tryConsume(free, false, false));
        assertEquals(0L, quota.remainingMillis(false, false));
        assertFalse(quota.startSession(false, false));

        // The recorder's per-day figures.
        assertEquals(0L, TimeQuotaStore.remainingAfter(100L, 100L));
        assertEquals(100L, TimeQuotaStore.remainingAfter(100L, -5L));
        assertEquals(0L, TimeQuotaStore.remainingAfter(0L, 0L));
        // availability compares its first argument with the second: 0 is UNAVAILABLE, 59 of 60 is
        // PARTIAL, 60 of 60 is FULL.
        assertEquals(TimeQuotaStore.Availability.UNAVAILABLE, TimeQuotaStore.availability(0L, 60L));
        assertEquals(TimeQuotaStore.Availability.PARTIAL, TimeQuotaStore.availability(59L, 60L));
        assertEquals(TimeQuotaStore.Availability.FULL, TimeQuotaStore.availability(60L, 60L));
    }

    /** Any tier change, up or down, refills both stores to the new tier's full limit. */
    @Test
    public void tierChangeRefillsToFullLimit() {
        AlbumCreditStore credits = new AlbumCreditStore(ctx);
        TimeQuotaStore quota = new TimeQuotaStore(ctx);
        // The path FREE, VIP, FREE, PRO, VIP moves both up and down; each step must find full
        // limits even though the step before spent some.
        boolean[][] path = {{false, false}, {true, false}, {false, false}, {false, true}, {true, false}};
        for (boolean[] tier : path) {
            assertEquals(credits.limitFor(tier[0], tier[1]), credits.getRemaining(tier[0], tier[1]));
            assertEquals(quota.fullQuota(tier[0], tier[1]), quota.remainingMillis(tier[0], tier[1]));
            assertTrue(credits.spend(5, tier[0], tier[1]));
            assertTrue(quota.startSession(tier[0], tier[1]));
            // consumeTime ends the session, so the next step's startSession can succeed.
            quota.consumeTime(1000L, tier[0], tier[1]);
            assertEquals(credits.limitFor(tier[0], tier[1]) - 5, credits.getRemaining(tier[0], tier[1]));
            assertEquals(quota.fullQuota(tier[0], tier[1]) - 1000L, quota.remainingMillis(tier[0], tier[1]));
        }
    }

    @Test
    public void cycleBoundaryResets() {
        // Without PRO the cycle is the calendar month; with PRO it starts on the subscription's day.
        assertEquals(2024 * 12 + 2, BillingCycles.monthIndex(LocalDate.of(2024, 3, 10), false, 15));
        assertEquals(2024 * 12 + 1, BillingCycles.monthIndex(LocalDate.of(2024, 3, 14), true, 15));
        assertEquals(2024 * 12 + 2, BillingCycles.monthIndex(LocalDate.of(2024, 3, 15), true, 15));
        // FREE resets on the 1st: 10 March to 1 April is 22 days and 31 January to 1 February is
        // 1; with PRO and day 15, 10 March is 5 days from 15 March, and on 15 March itself the
        // next reset is 15 April, 31 days on.
        assertEquals(22, BillingCycles.daysUntilReset(LocalDate.of(2024, 3, 10), false, 15));
        assertEquals(1, BillingCycles.daysUntilReset(LocalDate.of(2024, 1, 31), false, 1));
        assertEquals(5, BillingCycles.daysUntilReset(LocalDate.of(2024, 3, 10), true, 15));
        assertEquals(31, BillingCycles.daysUntilReset(LocalDate.of(2024, 3, 15), true, 15));
        // A reset day past the month's end falls on its last day.
        assertEquals(LocalDate.of(2023, 2, 28), BillingCycles.nextResetDate(LocalDate.of(2023, 2, 10), true, 31));
        // On 28 February 2023 the day-31 cycle has already turned, so the index is February's,
        // 2023 * 12 + 1.
        assertEquals(2023 * 12 + 1, BillingCycles.monthIndex(LocalDate.of(2023, 2, 28), true, 31));

        // The stored cycle ids below are set relative to the real clock's current cycle, so the
        // test holds whatever today's date is.
        int current = BillingCycles.monthIndex(LocalDate.now(), false, 1);
        // The file names and the keys cycle_id, tier, remaining, remaining_millis and
        // session_active are written directly; renaming them in the stores breaks this test.
        SharedPreferences creditPrefs = ctx.getSharedPreferences("album_credit_state", Context.MODE_PRIVATE);
        SharedPreferences timePrefs = ctx.getSharedPreferences("home_cam_time_state", Context.MODE_PRIVATE);
        AlbumCreditStore credits = new AlbumCreditStore(ctx);
        TimeQuotaStore quota = new TimeQuotaStore(ctx);
        // A stored later cycle (clock moved back) keeps its balance.
        creditPrefs.edit().putInt("cycle_id", current + 1).putString("tier", "FREE").putInt("remaining", 3).commit();
        assertEquals(3, credits.getRemaining(false, false));
        // The same cycle keeps a balance but within the tier limit.
        creditPrefs.edit().putInt("cycle_id", current).putString("tier", "VIP").putInt("remaining", 75).commit();
        // Stored 75 under VIP in the current cycle is capped to VIP's limit of 60.
        assertEquals(60, credits.getRemaining(true, false));
        // The previous cycle refills and moves to the current one.
        creditPrefs.edit().putInt("cycle_id", current - 1).putString("tier", "FREE").putInt("remaining", 3).commit();
        // A past cycle refills to the FREE limit of 20 and rewrites cycle_id to the current cycle.
        assertEquals(20, credits.getRemaining(false, false));
        assertEquals(current, creditPrefs.getInt("cycle_id", 0));
        timePrefs.edit().putInt("cycle_id", current - 1).putString("tier", "FREE").putLong("remaining_millis", 5L)
                .putBoolean("session_active", true).commit();
        assertEquals(15 * HOUR, quota.remainingMillis(false, false));
        // The running session carries over into the new cycle.
        assertTrue(quota.tryConsume(1000L, false, false));
        assertEquals(15 * HOUR - 1000L, quota.remainingMillis(false, false));
    }

    @Test
    public void subscriptionStateStoredAndCleared() {
        ProSubscriptionStore store = new ProSubscriptionStore(ctx);
        // Noon local time on 20 March 2024, so the start's day of month is 20 in the system zone.
        long start = LocalDate.of(2024, 3, 20).atStartOfDay(ZoneId.systemDefault()).plusHours(12).toInstant().toEpochMilli();
        // An unknown product id is refused: nothing is stored and the start day falls back to 1.
        assertFalse(store.activate(start, "vip_package", true, "x"));
        assertFalse(store.isActive());
        assertEquals(1, store.getStartDayOfMonth());

        assertTrue(store.activate(start, VIP, false, "a"));
        assertEquals(VIP, store.getProductId());
        assertEquals(Boolean.FALSE, store.getAutoRenewing());
        // No expiry is stored for this VIP purchase made without auto-renew.
        assertNull(store.getExpiryDate());
        assertEquals(20, store.getStartDayOfMonth());
        // The same purchase again, also without a token, is no replacement.
        assertFalse(store.activate(start, VIP, false, "a"));
        assertFalse(store.activate(start, VIP, false, ""));
        // An older purchase with another token replaces it but does not move the start back.
        assertTrue(store.activate(start - 1000L, MONTH, true, "b"));
        assertEquals(start, store.getStartedAt());
        assertEquals(MONTH, store.getProductId());
        // A newer purchase with an empty token moves the start but leaves the stored fingerprint
        // at that of "b".
        assertTrue(store.activate(start + 1000L, MONTH, true, ""));
        assertEquals(start + 1000L, store.getStartedAt());
        assertEquals(ProSubscriptionStore.sha256Hex("b"), ctx.getSharedPreferences("pro_subscription_state", Context.MODE_PRIVATE)
                .getString("purchase_token_fingerprint", null));
        assertEquals(start, store.getFirstStartedAt());
        // The first start and first product stay those of the VIP purchase through every
        // replacement.
        assertEquals(VIP, store.getFirstProductId());

        store.clear();
        assertFalse(store.isActive());
        // clear() keeps the product id while dropping activity, auto-renew and the start day.
        assertEquals(MONTH, store.getProductId());
        assertNull(store.getAutoRenewing());
        assertEquals(1, store.getStartDayOfMonth());
        assertEquals(start, store.getFirstStartedAt());
        // After clear, even an older start with the known token "b" activates again.
        assertTrue(store.activate(start - 5000L, MONTH, true, "b"));

        LocalDate today = LocalDate.of(2024, 3, 10);
        // With both flags set and renewal on, the expiry is the next reset day, 15 March from 10
        // March; a null renewal flag, a false second argument or a zero third argument gives no
        // expiry.
        assertEquals(LocalDate.of(2024, 3, 15), ProSubscriptionStore.computeExpiry(today, true, 1L, 15, Boolean.TRUE));
        assertNull(ProSubscriptionStore.computeExpiry(today, true, 1L, 15, null));
        assertNull(ProSubscriptionStore.computeExpiry(today, false, 1L, 15, Boolean.TRUE));
        assertNull(ProSubscriptionStore.computeExpiry(today, true, 0L, 15, Boolean.TRUE));
    }

    @Test
    public void longRunningSubscriptionRule() {
        long start = 1_000_000L;
        // Forty days in milliseconds, 3,456,000,000; the first case is the only one expected to
        // pass, and each later case changes one argument from it.
        long forty = 40L * 24L * HOUR;
        assertTrue(ProSubscriptionRules.isLongRunningSubscription(start + forty, start, MONTH, start, MONTH, true, true, false, false, 0, false));
        // One millisecond short of forty days is not enough.
        assertFalse(ProSubscriptionRules.isLongRunningSubscription(start + forty - 1, start, MONTH, start, MONTH, true, true, false, false, 0, false));
        assertFalse(ProSubscriptionRules.isLongRunningSubscription(start + forty, start, MONTH, start, MONTH, false, true, false, false, 0, false));
        assertFalse(ProSubscriptionRules.isLongRunningSubscription(start + forty, start, MONTH, start, MONTH, true, null, false, false, 0, false));
        assertFalse(ProSubscriptionRules.isLongRunningSubscription(start + forty, start, MONTH, start, MONTH, true, true, true, false, 0, false));
        assertFalse(ProSubscriptionRules.isLongRunningSubscription(start + forty, start, MONTH, start, MONTH, true, true, false, true, 0, false));
        assertFalse(ProSubscriptionRules.isLongRunningSubscription(start + forty, start, MONTH, start, MONTH, true, true, false, false, 1, false));
        assertFalse(ProSubscriptionRules.isLongRunningSubscription(start + forty, start, MONTH, start, MONTH, true, true, false, false, 0, true));
        assertFalse(ProSubscriptionRules.isLongRunningSubscription(start + forty, start, VIP, start, MONTH, true, true, false, false, 0, false));
        assertFalse(ProSubscriptionRules.isLongRunningSubscription(start + forty, start, MONTH, start, VIP, true, true, false, false, 0, false));
        assertFalse(ProSubscriptionRules.isLongRunningSubscription(start + forty, start, MONTH, start + 1, MONTH, true, true, false, false, 0, false));
        // A start of 0 yields false even with forty days elapsed.
        assertFalse(ProSubscriptionRules.isLongRunningSubscription(forty, 0L, MONTH, 0L, MONTH, true, true, false, false, 0, false));
    }

    @Test
    public void planFeaturesAndLimitsPerTier() {
        PlanLimits.PlanTier[] tiers = {PlanLimits.PlanTier.FREE, PlanLimits.PlanTier.VIP, PlanLimits.PlanTier.PRO};
        assertEquals(tiers[0], PlanLimits.tierFor(false, false));
        assertEquals(tiers[1], PlanLimits.tierFor(true, false));
        assertEquals(tiers[2], PlanLimits.tierFor(true, true));
        // Per-tier maxima for FREE, VIP and PRO; withinLimit accepts the maximum itself and
        // rejects one more and any negative count.
        int[] cameras = {2, 3, 5};
        int[] streams = {1, 2, 5};
        for (int i = 0; i < tiers.length; i++) {
            assertEquals(cameras[i], PlanLimits.maxCamerasForTier(tiers[i]));
            assertTrue(PlanLimits.withinLimit(tiers[i], cameras[i]));
            assertFalse(PlanLimits.withinLimit(tiers[i], cameras[i] + 1));
            assertFalse(PlanLimits.withinLimit(tiers[i], -1));
            assertEquals(streams[i], PlanLimits.maxStreamsForTier(tiers[i]));
            assertFalse(PlanLimits.withinTierLimit(tiers[i], streams[i] + 1));
            assertEquals(i > 0, PlanLimits.isPaid(tiers[i]));
            for (PlanLimits.PremiumFeature feature : PlanLimits.PremiumFeature.values()) {
                // These four features are PRO-only; every other feature must be available on all
                // three tiers.
                boolean proOnly = feature == PlanLimits.PremiumFeature.VIEWFINDER || feature == PlanLimits.PremiumFeature.VIDEO_STABILIZATION
                        || feature == PlanLimits.PremiumFeature.OPTICAL_ZOOM || feature == PlanLimits.PremiumFeature.HIGH_RESOLUTION_4K_RECORDING;
                assertEquals(feature + " " + tiers[i], !proOnly || i == 2, PlanLimits.hasFeature(tiers[i], feature));
            }
        }
        assertTrue(PlanLimits.withinFlagLimit(true, 3));
        assertFalse(PlanLimits.withinFlagLimit(false, 3));
        // canUseFeature is expected true for PRO whatever the flags, and for the other tiers only
        // when both flags are set.
        assertTrue(PlanLimits.canUseFeature(tiers[2], false, false));
        assertFalse(PlanLimits.canUseFeature(tiers[0], false, true));
        assertTrue(PlanLimits.canUseFeature(tiers[0], true, true));
        assertFalse(PlanLimits.canUseFeature(tiers[1], true, false));
        assertTrue(PlanLimits.allows4kRecording(tiers[0], true));
        assertFalse(PlanLimits.allows4kRecording(tiers[1], false));
    }

    /** The paywall snapshot: tier precedence, PRO-only renewal data, clamped figures. */
    @Test
    public void accountPlanSnapshotRules() {
        LocalDate expiry = LocalDate.of(2024, 4, 15);
        // Ratios are clamped to 0..1: 150 against 100 gives 1.0 and -3 against 5 gives 0.0. A FREE
        // plan reports billing day 1 and drops the auto-renew flag and expiry it was given.
        AccountPlan free = AccountPlan.create(false, false, "t", 150L, 100L, -3, 5, 9, true, expiry, false, false);
        assertEquals(AccountPlan.PlanTier.FREE, free.getTier());
        assertEquals(1, free.getBillingDay());
        assertNull(free.getAutoRenew());
        assertNull(free.getExpiryDate());
        assertEquals(1.0f, free.getUsageRatio(), 0f);
        assertEquals(0.0f, free.getCountRatio(), 0f);
        assertEquals(AccountPlan.PlanTier.VIP, AccountPlan.create(true, false, "t", 0L, 0L, 0, 0, 9, null, null, false, false).getTier());
        // PRO keeps its renewal data, caps billing day 40 at 31, and clamps 7 against -5 to 0.0
        // and 7 against 4 to 1.0.
        AccountPlan pro = AccountPlan.create(true, true, "t", 7L, -5L, 7, 4, 40, true, expiry, true, false);
        assertTrue(pro.isPro());
        assertEquals(31, pro.getBillingDay());
        assertEquals(Boolean.TRUE, pro.getAutoRenew());
        assertEquals(expiry, pro.getExpiryDate());
        assertEquals(0.0f, pro.getUsageRatio(), 0f);
        assertEquals(1.0f, pro.getCountRatio(), 0f);
    }
}

/*
 * Keeps a per-billing-cycle balance of album credits in private SharedPreferences, sized by tier:
 * FREE 20, VIP 60, PRO 1000. Every public read or spend first reconciles the stored state against
 * the current cycle from BillingCycles.monthIndex and the tier from the vip and pro flags,
 * refilling on a new cycle or a tier change, and saves only if the state changed. spend deducts
 * from the reconciled balance and grantProCycle writes a full PRO balance; all of these run under
 * one static lock shared by every instance, so their load, change and save steps do not
 * interleave.
 */
package cyvovel.aiocam;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.time.LocalDate;

final class AlbumCreditStore {

    enum CreditTier {
        FREE(20),
        VIP(60),
        PRO(1000);

        private final int limit;

        CreditTier(int limit) { this.limit = limit; }

        int getLimit() { return limit; }
    }

    static final class CreditState {
        private final int cycleId;
        private final CreditTier tier;
        private final int remaining;

        CreditState(int cycleId, CreditTier tier, int remaining) {
            this.cycleId = cycleId;
            this.tier = tier;
            this.remaining = remaining;
        }

        int getCycleId() { return cycleId; }

        int getRemaining() { return remaining; }

        CreditTier getTier() { return tier; }
    }

    /**
     * Static, so the lock covers every AlbumCreditStore instance in the process, all of which use
     * the same preference file.
     */
    private static final Object LOCK = new Object();

    private final SharedPreferences prefs;
    private final ProSubscriptionStore subscriptionStore;

    AlbumCreditStore(@NonNull Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences("album_credit_state", Context.MODE_PRIVATE);
        subscriptionStore = new ProSubscriptionStore(context);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Nullable
    static CreditState consume(@NonNull CreditState state, int cost) {
        // A non-positive cost or a balance below the cost yields null and leaves the state
        // unchanged; for example 7 remaining with cost 10 fails, while cost 5 gives 2.
        if (cost <= 0 || state.getRemaining() < cost) return null;
        return new CreditState(
                state.getCycleId(),
                state.getTier(),
                state.getRemaining() - cost
        );
    }

    private int currentCycle(boolean pro) {
        return BillingCycles.monthIndex(
                LocalDate.now(),
                pro,
                subscriptionStore.getStartDayOfMonth()
        );
    }

    @NonNull
    private CreditState reconcile(boolean vip, boolean pro) {
        CreditTier tier = tierFor(vip, pro);
        int currentCycle = currentCycle(pro);
        CreditState current = loadState();
        CreditState next = nextState(current, currentCycle, tier);
        if (!sameState(current, next)) saveState(next);
        return next;
    }

    @Nullable
    private CreditState loadState() {
        // All three keys must be present; a partial record, or a tier name that is not an enum
        // constant, is treated as no state, which nextState turns into a full balance.
        if (!prefs.contains("cycle_id") || !prefs.contains("tier")
                || !prefs.contains("remaining")) {
            return null;
        }

        CreditTier tier;
        try {
            tier = CreditTier.valueOf(prefs.getString("tier", ""));
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return null;
        }
        return new CreditState(
                prefs.getInt("cycle_id", 0),
                tier,
                prefs.getInt("remaining", tier.getLimit())
        );
    }

    // A new cycle or a tier change refills the credits; otherwise the stored balance is kept within the tier limit.
    @NonNull
    static CreditState nextState(@Nullable CreditState current, int currentCycle,
                                 @NonNull CreditTier tier) {
        // Missing state or a cycle id of zero or below starts a fresh full balance at the current
        // cycle.
        if (current == null || current.getCycleId() <= 0) {
            return new CreditState(currentCycle, tier, tier.getLimit());
        }

        // Only a later cycle counts as a change: stored cycle 5 with current cycle 4 keeps cycle 5
        // and its balance. Stored (3, FREE, 7) becomes (4, FREE, 20) in cycle 4, or (3, VIP, 60)
        // on upgrading within cycle 3.
        boolean cycleChanged = currentCycle > current.getCycleId();
        boolean tierChanged = tier != current.getTier();
        if (!cycleChanged && !tierChanged) {
            return new CreditState(
                    current.getCycleId(),
                    tier,
                    clamp(current.getRemaining(), 0, tier.getLimit())
            );
        }

        return new CreditState(
                Math.max(currentCycle, current.getCycleId()),
                tier,
                tier.getLimit()
        );
    }

    @NonNull
    static CreditState newCycleState(@Nullable CreditState previous, int targetCycle,
                                     @NonNull CreditTier tier) {
        // The cycle id never moves backwards, and the balance is refilled even when the cycle is
        // unchanged.
        int cycleId = previous == null
                ? targetCycle
                : Math.max(targetCycle, previous.getCycleId());
        return new CreditState(
                cycleId,
                tier,
                tier.getLimit()
        );
    }

    @NonNull
    static CreditTier tierFor(boolean vip, boolean pro) {
        return pro
                ? CreditTier.PRO
                : vip ? CreditTier.VIP : CreditTier.FREE;
    }

    private static boolean sameState(@Nullable CreditState first, @NonNull CreditState second) {
        return first != null
                && first.getCycleId() == second.getCycleId()
                && first.getTier() == second.getTier()
                && first.getRemaining() == second.getRemaining();
    }

    static int creditsForDuration(long durationMs) {
        if (durationMs <= 0L) {
            throw new IllegalArgumentException("Video duration is unavailable");
        }
        // 3,720,000 ms is 62 minutes: a video of at least that length costs 10 credits, anything
        // shorter costs 5.
        return durationMs >= 3720000L
                ? 10
                : 5;
    }

    private void saveState(@NonNull CreditState state) {
        prefs.edit()
                .putInt("cycle_id", state.getCycleId())
                .putString("tier", state.getTier().name())
                .putInt("remaining", state.getRemaining())
                .apply();
    }

    int limitFor(boolean vip, boolean pro) {
        return tierFor(vip, pro).getLimit();
    }

    int getRemaining(boolean vip, boolean pro) {
        synchronized (LOCK) {
            return reconcile(vip, pro).getRemaining();
        }
    }

    void grantProCycle() {
        synchronized (LOCK) {
            saveState(newCycleState(
                    loadState(),
                    currentCycle(true),
                    CreditTier.PRO
            ));
        }
    }

    void refresh(boolean vip, boolean pro) {
        synchronized (LOCK) { reconcile(vip, pro); }
    }

    boolean spend(int cost, boolean vip, boolean pro) {
        if (cost <= 0) return false;
        synchronized (LOCK) {
            // reconcile may already have saved a refill; if the charge then fails, that refill
            // stays saved and false is returned.
            CreditState state = consume(reconcile(vip, pro), cost);
            if (state == null) return false;
            saveState(state);
            return true;
        }
    }
}

/*
 * Tracks how much usage time is left in the current billing cycle for the user's tier and stores
 * it in SharedPreferences. Each public method holds one static lock while it loads the stored
 * state, reconciles it with today's cycle id and the tier derived from the premium and pro flags,
 * and then applies a pure static transition. The result is written back only when it differs from
 * what was loaded. A cycle change or a tier change refills the quota, and time is deducted only
 * while a session is marked active.
 */
package cyvovel.aiocam;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;

final class TimeQuotaStore {
    /**
     * The lock is static, so every instance in the process takes the same lock; all of them read
     * and write the same preferences file.
     */
    private static final Object LOCK = new Object();
    private final SharedPreferences prefs;
    private final ProSubscriptionStore subscriptionStore;

    TimeQuotaStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("home_cam_time_state", Context.MODE_PRIVATE);
        subscriptionStore = new ProSubscriptionStore(context);
    }

    static Tier tierFor(boolean premium, boolean pro) {
        // pro wins over premium: (true, true) gives PRO, (true, false) gives VIP and (false,
        // false) gives FREE.
        return pro ? Tier.PRO : premium ? Tier.VIP : Tier.FREE;
    }

    enum Tier {
        /**
         * The quotas are 15, 40 and 300 hours in milliseconds, for example 15 x 60 x 60 x 1000 =
         * 54,000,000 ms for FREE.
         */
        FREE(15L * 60L * 60L * 1000L),
        VIP(40L * 60L * 60L * 1000L),
        PRO(300L * 60L * 60L * 1000L);

        private final long quotaMillis;

        Tier(long quotaMillis) {
            this.quotaMillis = quotaMillis;
        }

        long getQuotaMillis() {
            return quotaMillis;
        }
    }

    enum Availability {
        UNAVAILABLE,
        PARTIAL,
        FULL
    }

    static final class CycleState {
        private final int cycleId;
        private final Tier tier;
        private final long remainingMillis;
        private final boolean sessionActive;

        CycleState(int cycleId, Tier tier, long remainingMillis, boolean sessionActive) {
            this.cycleId = cycleId;
            this.tier = tier;
            this.remainingMillis = remainingMillis;
            this.sessionActive = sessionActive;
        }

        int getCycleId() {
            return cycleId;
        }

        Tier getTier() {
            return tier;
        }

        long getRemainingMillis() {
            return remainingMillis;
        }

        boolean isSessionActive() {
            return sessionActive;
        }
    }

    static CycleState reconcile(CycleState current, int currentCycleId, Tier currentTier) {
        // With no usable stored state, a cycle starts with the full quota and no active session.
        if (current == null || current.getCycleId() <= 0) {
            return new CycleState(currentCycleId, currentTier, currentTier.getQuotaMillis(), false);
        }

        boolean cycleAdvanced = currentCycleId > current.getCycleId();
        boolean tierChanged = currentTier != current.getTier();
        if (cycleAdvanced || tierChanged) {
            // The cycle id takes the max of the two values, so it never moves backward. Example:
            // stored cycle 5 FREE with 1h left becomes cycle 6 FREE with 15h when the month
            // advances, and the session flag is carried over.
            return new CycleState(
                Math.max(currentCycleId, current.getCycleId()),
                currentTier,
                currentTier.getQuotaMillis(),
                current.isSessionActive());
        }

        // If nothing changed, the stored value is kept but clamped to the tier's quota; for
        // example, a stored 50h under VIP becomes 40h.
        long clampedRemaining = clamp(current.getRemainingMillis(), 0L, currentTier.getQuotaMillis());
        return new CycleState(current.getCycleId(), currentTier, clampedRemaining, current.isSessionActive());
    }

    /**
     * Unlike reconcile, this refills the quota unconditionally. It still keeps the higher cycle id
     * and the session flag.
     */
    static CycleState startNewCycle(CycleState current, int currentCycleId, Tier currentTier) {
        return new CycleState(
            current != null ? Math.max(currentCycleId, current.getCycleId()) : currentCycleId,
            currentTier,
            currentTier.getQuotaMillis(),
            current != null && current.isSessionActive());
    }

    static CycleState consume(CycleState current, long elapsedMillis, boolean endSession) {
        long remaining = current.getRemainingMillis();
        // Time counts only during an active session and only for a positive elapsed value; for
        // example, 10,000 ms left minus 15,000 elapsed gives 0, never a negative value.
        if (current.isSessionActive() && elapsedMillis > 0) remaining = Math.max(0L, remaining - elapsedMillis);
        return new CycleState(
            current.getCycleId(),
            current.getTier(),
            remaining,
            endSession ? false : current.isSessionActive());
    }

    static CycleState ensureSessionActive(CycleState current) {
        // A session can't be active with no time left; in that case the flag is forced off even if
        // it was set.
        if (current.getRemainingMillis() <= 0L) return withSession(current, false);
        if (current.isSessionActive()) return current;
        return withSession(current, true);
    }

    static long remainingAfter(long quotaMillis, long consumedMillis) {
        if (quotaMillis <= 0L) return 0L;
        long consumed = Math.max(0L, consumedMillis);
        // Example: quota 100 with 100 consumed gives 0, and a negative consumed value counts as 0.
        if (consumed >= quotaMillis) return 0L;  // boundary == exhausted
        return quotaMillis - consumed;
    }

    static Availability availability(long totalQuotaMillis, long consumedMillis) {
        if (totalQuotaMillis <= 0L) return Availability.UNAVAILABLE;
        if (consumedMillis > totalQuotaMillis) return Availability.PARTIAL;
        return Availability.FULL;
    }

    private static long clamp(long value, long lower, long upper) {
        return Math.max(lower, Math.min(upper, value));
    }

    private int computeCycleId(boolean pro) {
        return BillingCycles.monthIndex(LocalDate.now(), pro, subscriptionStore.getStartDayOfMonth());
    }

    private static CycleState withSession(CycleState current, boolean sessionActive) {
        return new CycleState(
            current.getCycleId(),
            current.getTier(),
            current.getRemainingMillis(),
            sessionActive);
    }

    private CycleState loadState() {
        // All three keys must be present; a partial record is treated as absent, so reconcile
        // starts a fresh full cycle.
        if (!prefs.contains("cycle_id")
            || !prefs.contains("tier")
            || !prefs.contains("remaining_millis")) {
            return null;
        }

        Tier tier;
        try {
            // The "" default and any unknown name make valueOf throw, so the method returns null
            // and reconcile starts a new cycle.
            tier = Tier.valueOf(prefs.getString("tier", ""));
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }

        return new CycleState(
            prefs.getInt("cycle_id", 0),
            tier,
            prefs.getLong("remaining_millis", tier.getQuotaMillis()),
            prefs.getBoolean("session_active", false));
    }

    private CycleState loadCurrent(boolean premium, boolean pro) {
        Tier tier = tierFor(premium, pro);
        int currentCycleId = computeCycleId(pro);
        CycleState current = loadState();
        CycleState reconciled = reconcile(current, currentCycleId, tier);
        // sameState is false when nothing was stored, so the first load always persists the new
        // state.
        if (!sameState(current, reconciled)) saveState(reconciled);
        return reconciled;
    }

    private static boolean sameState(CycleState left, CycleState right) {
        return left != null
            && left.getCycleId() == right.getCycleId()
            && left.getTier() == right.getTier()
            && left.getRemainingMillis() == right.getRemainingMillis()
            && left.isSessionActive() == right.isSessionActive();
    }

    private void saveState(CycleState state) {
        prefs.edit()
            .putInt("cycle_id", state.getCycleId())
            .putString("tier", state.getTier().name())
            .putLong("remaining_millis", state.getRemainingMillis())
            .putBoolean("session_active", state.isSessionActive())
            .apply();
    }

    void resetCycle() {
        synchronized (LOCK) {
            CycleState previous = loadState();
            // The cycle id is computed as for pro and the tier is always PRO, whatever flags other
            // callers pass.
            CycleState reset = startNewCycle(previous, computeCycleId(true), Tier.PRO);
            saveState(reset);
        }
    }

    void refreshState(boolean premium, boolean pro) {
        // Chỉ reconcile cycle + tier hiện tại và lưu lại nếu trạng thái thay đổi.
        synchronized (LOCK) {
            loadCurrent(premium, pro);
        }
    }

    boolean startSession(boolean premium, boolean pro) {
        synchronized (LOCK) {
            CycleState current = loadCurrent(premium, pro);
            CycleState next = ensureSessionActive(current);
            if (!sameState(current, next)) saveState(next);
            return next.isSessionActive();
        }
    }

    boolean tryConsume(long elapsedMillis, boolean premium, boolean pro) {
        synchronized (LOCK) {
            CycleState current = loadCurrent(premium, pro);
            CycleState next = consume(current, elapsedMillis, false);
            if (!sameState(current, next)) saveState(next);
            // Returns true only while the session is still running and time is left, so a caller
            // can stop once this becomes false.
            return next.isSessionActive() && next.getRemainingMillis() > 0L;
        }
    }

    void consumeTime(long elapsedMillis, boolean premium, boolean pro) {
        synchronized (LOCK) {
            CycleState current = loadCurrent(premium, pro);
            // Deducts the elapsed time and marks the session ended in one write.
            CycleState next = consume(current, elapsedMillis, true);
            if (!sameState(current, next)) saveState(next);
        }
    }

    void endSession(boolean premium, boolean pro) {
        synchronized (LOCK) {
            CycleState current = loadCurrent(premium, pro);
            if (!current.isSessionActive()) return;
            saveState(withSession(current, false));
        }
    }

    long remainingMillis(boolean premium, boolean pro) {
        synchronized (LOCK) {
            return loadCurrent(premium, pro).getRemainingMillis();
        }
    }

    long fullQuota(boolean premium, boolean pro) {
        return tierFor(premium, pro).getQuotaMillis();
    }

    long getUsedTime(boolean premium, boolean pro) {
        // Example: FREE with 5h remaining reports 15h - 5h = 10h, which is 36,000,000 ms.
        return fullQuota(premium, pro) - remainingMillis(premium, pro);
    }
}

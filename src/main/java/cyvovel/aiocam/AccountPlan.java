/*
 * Immutable snapshot of an account's plan: a tier, time used against a time allowance, a count
 * used against a count limit, and billing details. create picks the tier and keeps billing fields
 * only for pro plans. The private constructor clamps both usage pairs so neither value is negative
 * and the used value never exceeds its total, and it passes the billing day through
 * BillingCycles.clampResetDay. The ratio getters turn the clamped pairs into display fractions,
 * and describeUsage formats the time pair as text.
 */
package cyvovel.aiocam;

import java.time.LocalDate;

final class AccountPlan {
    private final PlanTier tier;
    private final String label;
    private final long totalMillis;
    private final long usedMillis;
    private final int usedCount;
    private final int limitCount;
    private final int billingDay;
    private final Boolean autoRenew;
    private final LocalDate expiryDate;
    private final boolean active;
    private final boolean trial;

    static AccountPlan create(boolean vipBadge, boolean proPlan, String label, long usedMillis, long totalMillis, int usedCount, int limitCount, int billingDay, Boolean autoRenew, LocalDate expiryDate, boolean active, boolean trial) {
        // proPlan takes precedence even when vipBadge is also true, so VIP is chosen only for a
        // non-pro plan with the badge, and FREE when neither flag is set.
        PlanTier tier = proPlan ? PlanTier.PRO : vipBadge ? PlanTier.VIP : PlanTier.FREE;
        // Non-pro plans get billing day 1 and null autoRenew and expiryDate, whatever the caller
        // passed.
        return new AccountPlan(tier, label, usedMillis, totalMillis, usedCount, limitCount, proPlan ? billingDay : 1, proPlan ? autoRenew : null, proPlan ? expiryDate : null, active, trial);
    }

    String describeUsage() {
        return MathFormat.formatDuration(this.usedMillis) + " / " + MathFormat.formatDuration(this.totalMillis);
    }

    /**
     * Example: 3 used of a limit of 4 gives 0.75.
     */
    float getCountRatio() {
        return ratio(this.usedCount, this.limitCount);
    }

    int getLimitCount() {
        return this.limitCount;
    }

    int getUsedCount() {
        return this.usedCount;
    }

    Boolean getAutoRenew() {
        return this.autoRenew;
    }

    LocalDate getExpiryDate() {
        return this.expiryDate;
    }

    String getLabel() {
        return this.label;
    }

    /**
     * The pair was clamped at construction, so this result never goes above 1 even if the caller
     * passed more used time than total time.
     */
    float getUsageRatio() {
        return ratio(this.usedMillis, this.totalMillis);
    }

    int getBillingDay() {
        return this.billingDay;
    }

    PlanTier getTier() {
        return this.tier;
    }

    boolean isActive() {
        return this.active;
    }

    boolean isPro() {
        return this.tier == PlanTier.PRO;
    }

    boolean isTrial() {
        return this.trial;
    }

    enum PlanTier {
        PRO,
        VIP,
        FREE;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static long clampLong(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    // Fraction of total in [0, 1]; 0 when there is no total.
    private static float ratio(long value, long total) {
        if (total <= 0L) {
            return 0.0f;
        }
        // value is cast to float before the division so it is not integer division; for example, 1
        // of 3 gives about 0.333 rather than 0.
        return Math.max(0.0f, Math.min(1.0f, (float) value / total));
    }

    private AccountPlan(PlanTier tier, String label, long usedMillis, long totalMillis, int usedCount, int limitCount, int billingDay, Boolean autoRenew, LocalDate expiryDate, boolean active, boolean trial) {
        this.label = label;
        // The total is set first because the used value is clamped against it; a negative total
        // becomes 0, which then forces used to 0 (used 5000 with total -10 gives 0 and 0).
        this.totalMillis = Math.max(0L, totalMillis);
        this.usedMillis = clampLong(usedMillis, 0L, this.totalMillis);
        // Same order for counts: limit -3 becomes 0, so used 7 becomes 0; limit 5 with used 7
        // gives 5.
        this.limitCount = Math.max(0, limitCount);
        this.usedCount = clamp(usedCount, 0, this.limitCount);
        // The billing day follows the range enforced by BillingCycles.clampResetDay, not the raw argument.
        this.billingDay = BillingCycles.clampResetDay(billingDay);
        this.autoRenew = autoRenew;
        this.expiryDate = expiryDate;
        this.active = active;
        this.trial = trial;
        this.tier = tier;
    }
}

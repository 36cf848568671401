/*
 * Maps a calendar day to a billing month and finds the next reset date. Without a custom reset,
 * cycles follow calendar months. With it, a cycle starts on a configured day of the month, limited
 * to 1..31 and to the month's length. monthIndex and nextResetDate both use resetDayOfMonth for
 * that limit.
 */
package cyvovel.aiocam;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;

abstract class BillingCycles {
    static int monthIndex(LocalDate day, boolean allResetEnabled, int resetDayOfMonth) {
        YearMonth month = YearMonth.from(day);
        // Days before the reset day belong to the previous cycle, e.g. reset day 15 puts 10 March
        // into February's cycle.
        if (allResetEnabled && day.getDayOfMonth() < BillingCycles.resetDayOfMonth(month, resetDayOfMonth)) {
            month = month.minusMonths(1);
        }
        // Counts months from year 0, e.g. March 2024 gives 2024*12 + 3 - 1 = 24290, so consecutive
        // cycles differ by one.
        return month.getYear() * 12 + month.getMonthValue() - 1;
    }

    static int daysUntilReset(LocalDate day, boolean allResetEnabled, int resetDayOfMonth) {
        // Returns at least 1, so a caller dividing by the result never sees zero.
        return Math.max(1, (int)ChronoUnit.DAYS.between(day, nextResetDate(day, allResetEnabled, resetDayOfMonth)));
    }

    private static int resetDayOfMonth(YearMonth month, int resetDayOfMonth) {
        // E.g. reset day 31 in April gives 30, and in a 28-day February gives 28.
        return Math.min(BillingCycles.clampResetDay(resetDayOfMonth), month.lengthOfMonth());
    }

    static LocalDate nextResetDate(LocalDate day, boolean allResetEnabled, int resetDayOfMonth) {
        if (!allResetEnabled) {
            return day.withDayOfMonth(1).plusMonths(1);
        }
        YearMonth currentMonth = YearMonth.from(day);
        LocalDate currentReset = currentMonth.atDay(BillingCycles.resetDayOfMonth(currentMonth, resetDayOfMonth));
        if (currentReset.isAfter(day)) {
            return currentReset;
        }
        YearMonth nextMonth = currentMonth.plusMonths(1);
        return nextMonth.atDay(BillingCycles.resetDayOfMonth(nextMonth, resetDayOfMonth));
    }

    static int clampResetDay(int resetDayOfMonth) {
        return Math.max(1, Math.min(31, resetDayOfMonth));
    }
}

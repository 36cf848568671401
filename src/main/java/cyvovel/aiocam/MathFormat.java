/*
 * Clamps, converts and formats usage numbers for display. Each clamp helper applies min against
 * the upper bound and then max against the lower bound. fractionOf and toPercent turn a used and
 * capacity pair into a fraction from 0 to 1 and a whole percent from 0 to 100. UsageSnapshot
 * stores clamped counters whose fraction getters go through fractionOf. DisplayMode names four
 * views and steps through them in a fixed cycle.
 */
package cyvovel.aiocam;

import java.util.Locale;

abstract class MathFormat {
    static long clampLong(long value, long min, long max) {
        return clampLongLimit(value, min, max);
    }

    static int clampInt(int value, int min, int max) {
        return clampIntLimit(value, min, max);
    }

    static String formatDuration(long millis) {
        // Rounds up to whole minutes.
        long totalMinutes = Math.max(0L, millis + 59_999L) / 60_000L;
        long hours = totalMinutes / 60L;
        long minutes = totalMinutes % 60L;
        // Hours are not capped at a day, so 1,500 minutes prints "25H 00M".
        return String.format(Locale.US, "%dH %02dM", hours, minutes);
    }

    /**
     * Rounds to the nearest gigabyte: 1,500,000,000 bytes gives 2, 499,999,999 bytes gives 0.
     */
    static long bytesToGigabytes(long bytes) {
        if (bytes <= 0L) return 0L;
        return Math.round(bytes / 1_000_000_000d);
    }

    static String formatPercent(float fraction) {
        // Example: 0.456 becomes 45.6 and rounds to "46%". 1.3 clamps to "100%". NaN survives the
        // float clamp but Math.round turns it into "0%".
        return String.format(Locale.US, "%d%%", toPercent(fraction));
    }

    static String formatFraction(long used, long capacity) {
        // Example: 3 of 4 gives "75%". A zero or negative capacity gives "0%".
        return formatPercent(fractionOf(used, capacity));
    }

    /**
     * Every field is clamped at construction, so getters never return negatives, used never
     * exceeds capacity and resetDays is at least 1.
     */
    static final class UsageSnapshot {
        private final long used;
        private final long capacity;
        private final int count;
        private final int maxCount;
        private final long secondaryUsed;
        private final long secondaryCapacity;
        private final int resetDays;

        UsageSnapshot(long used, long capacity, int count, int maxCount, long secondaryUsed,
                      long secondaryCapacity, int resetDays) {
            // Each capacity is clamped before its used value because the used value is bounded by
            // the clamped capacity. Example: used 120 with capacity -5 stores capacity 0 and used
            // 0.
            this.capacity = Math.max(0L, capacity);
            this.used = clampLong(used, 0L, this.capacity);
            this.maxCount = Math.max(0, maxCount);
            this.count = clampInt(count, 0, this.maxCount);
            this.secondaryCapacity = Math.max(0L, secondaryCapacity);
            this.secondaryUsed = clampLong(secondaryUsed, 0L, this.secondaryCapacity);
            this.resetDays = Math.max(1, resetDays);
        }

        long getUsed() {
            return used;
        }

        long getCapacity() {
            return capacity;
        }

        float getUsedFraction() {
            return fractionOf(used, capacity);
        }

        int getCount() {
            return count;
        }

        int getMaxCount() {
            return maxCount;
        }

        float getCountFraction() {
            return fractionOf(count, maxCount);
        }

        long getSecondaryUsed() {
            return secondaryUsed;
        }

        long getSecondaryCapacity() {
            return secondaryCapacity;
        }

        float getSecondaryFraction() {
            return fractionOf(secondaryUsed, secondaryCapacity);
        }

        int getResetDays() {
            return resetDays;
        }
    }

    private static long clampLongLimit(long value, long min, long max) {
        // When min is above max the outer max wins, so clampLongLimit(5, 10, 0) returns 10.
        return Math.max(min, Math.min(max, value));
    }

    private static int clampIntLimit(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clampFloatLimit(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    static float fractionOf(long value, long base) {
        // Returning 0 for a base of zero or less avoids dividing by zero. Otherwise 5 of 4 clamps
        // from 1.25 to 1, and -3 of 4 clamps to 0.
        if (base <= 0L) return 0f;
        return clampFloatLimit(value / (float) base, 0f, 1f);
    }

    static int toPercent(float fraction) {
        return clampIntLimit(Math.round(clampFloatLimit(fraction, 0f, 1f) * 100f), 0, 100);
    }

    enum DisplayMode {
        SUMMARY,
        STORAGE,
        ALBUM_CREDIT,
        CAM_TIME;

        static DisplayMode parse(String value) {
            if (value == null) return SUMMARY;
            try {
                // valueOf needs the exact constant name, so lowercase "storage" falls back to
                // SUMMARY, just as null does.
                return DisplayMode.valueOf(value);
            } catch (IllegalArgumentException ignored) {
                return SUMMARY;
            }
        }

        DisplayMode next() {
            // Cycles SUMMARY, STORAGE, ALBUM_CREDIT, CAM_TIME and back to SUMMARY. The default
            // label shares CAM_TIME's branch.
            switch (this) {
                case SUMMARY:
                    return STORAGE;
                case STORAGE:
                    return ALBUM_CREDIT;
                case ALBUM_CREDIT:
                    return CAM_TIME;
                case CAM_TIME:
                default:
                    return SUMMARY;
            }
        }
    }
}

package cyvovel.aiocam;

import android.content.SharedPreferences;
import android.media.CamcorderProfile;

/**
 * Reads and validates the motion monitoring settings.
 */
abstract class CameraSettings {
    /**
     * getStoredSensitivity accepts 0..3 and a higher value means more sensitive, which
     * getClampedSensitivity relies on when it takes the minimum.
     */
    static final int MOTION_SENSITIVITY_HIGH = 3;
    static final int MOTION_SENSITIVITY_MEDIUM_HIGH = 2;
    static final int MOTION_SENSITIVITY_LOW = 0;

    /**
     * Array positions serve as UI indexes and as plan-limit indexes, so entries must stay in
     * ascending order.
     */
    private static final int[] MOTION_RECORD_DURATIONS_SECONDS = {
            10, 60, 300, 900, 1_800, 3_600
    };
    private static final String KEY_MOTION_RECORD_DURATION = "spMotionRecordDurationSeconds";
    private static final String KEY_MOTION_MONITORING_DURATION = "spMotionMonitoringDurationMinutes";
    private static final int[] MOTION_DURATIONS_MINUTES = {
            15, 30, 60, 360, 720, 1_440
    };

    // Fallback for unreadable duration values, in seconds or minutes.
    private static final int DEFAULT_DURATION = 60;
    private static final String KEY_MOTION_QUALITY = "spMotionQuality";
    private static final String KEY_MOTION_SENSITIVITY = "spMotionSensitivity";
    private static final String KEY_MOTION_SCREEN_BRIGHTNESS_LEVEL = "spMotionScreenBrightnessLevel";
    private static final String KEY_MOTION_SCREEN_BRIGHTNESS_PERCENT_OLD = "spMotionScreenBrightnessPercent";

    // Quality levels: SD, HD, FHD and 4K.
    private static final int QUALITY_LOW_SD = 0;
    /**
     * Levels rise with resolution; Math.min caps and findBestQuality's downward loop depend on
     * that order.
     */
    private static final int QUALITY_HD_720P = 1;
    private static final int QUALITY_FHD_1080P = 2;
    private static final int QUALITY_UHD_4K = 3;

    /**
     * A level maps to BRIGHTNESS_LEVEL_PERCENTS[level - 1], so level 1 means 0 percent.
     */
    private static final int MOTION_BRIGHTNESS_LEVEL_MIN = 1;
    private static final int MOTION_BRIGHTNESS_LEVEL_MAX = 5;
    private static final int MOTION_BRIGHTNESS_LEVEL_DEFAULT = 3;
    private static final int MOTION_BRIGHTNESS_PERCENT_MIN = 0;
    private static final int MOTION_BRIGHTNESS_PERCENT_MAX = 100;
    private static final int MOTION_BRIGHTNESS_PERCENT_DEFAULT = 30;

    // Screen brightness percent for each brightness level 1..5.
    private static final int[] BRIGHTNESS_LEVEL_PERCENTS = {
            0, 15, 30, 45, 60
    };

    /**
     * Unknown levels map to -1, and callers check for -1 before asking CamcorderProfile.
     */
    private static int qualityLevelToProfile(int quality) {
        switch (quality) {
            case QUALITY_LOW_SD:
                return CamcorderProfile.QUALITY_480P;
            case QUALITY_HD_720P:
                return CamcorderProfile.QUALITY_720P;
            case QUALITY_FHD_1080P:
                return CamcorderProfile.QUALITY_1080P;
            case QUALITY_UHD_4K:
                return CamcorderProfile.QUALITY_2160P;
            default:
                return -1;
        }
    }

    /**
     * Returns the display label of a quality level.
     */
    static String qualityLabel(int quality) {
        // Any unknown value is labeled FHD, matching the default quality level 2.
        switch (quality) {
            case QUALITY_LOW_SD:
                return "SD";
            case QUALITY_HD_720P:
                return "HD";
            case QUALITY_UHD_4K:
                return "4K";
            default:
                return "FHD";
        }
    }

    /**
     * Maps a quality level to its position in the quality option list.
     */
    static int qualityOptionPosition(int quality) {
        // List order is FHD, HD, SD, 4K, not level order. For example, SD (level 0) is at position
        // 2.
        switch (quality) {
            case QUALITY_LOW_SD:
                return 2;
            case QUALITY_HD_720P:
                return 1;
            case QUALITY_UHD_4K:
                return 3;
            default:
                return 0;
        }
    }

    private static boolean contains(int[] array, int value) {
        return array[indexOf(array, value)] == value;
    }

    /**
     * Returns the index of the stored monitoring duration.
     */
    static int getMotionDurationIndex(SharedPreferences sp) {
        return indexOf(MOTION_DURATIONS_MINUTES, getStoredDurationMinutes(sp));
    }

    /**
     * Monitoring duration index limited by the plan tier.
     */
    static int getClampedDurationIndex(SharedPreferences sp, PlanLimits.PlanTier tier) {
        int index = getMotionDurationIndex(sp);
        // The tier value caps the index; getDurationMinutes indexes the array with the result, so
        // it must not be negative. Example: 720 minutes (index 4) with a limit of 2 gives 60
        // minutes.
        int limit = PlanLimits.maxCamerasForTier(tier);
        return Math.min(index, limit);
    }

    /**
     * Monitoring duration for the plan tier, in milliseconds.
     */
    static long getDurationMillis(SharedPreferences sp, PlanLimits.PlanTier tier) {
        // Example: 60 minutes gives 3,600,000 ms.
        return (long) getDurationMinutes(sp, tier) * 60_000L;
    }

    static int getStoredQuality(SharedPreferences sp) {
        // Both a missing and an out-of-range value give FHD (2).
        int quality = sp.getInt(KEY_MOTION_QUALITY, QUALITY_FHD_1080P);
        return clampOrDefault(quality, QUALITY_LOW_SD, QUALITY_UHD_4K, QUALITY_FHD_1080P);
    }

    /**
     * Stored sensitivity limited by the plan tier.
     */
    static int getClampedSensitivity(SharedPreferences sp, PlanLimits.PlanTier tier) {
        int stored = getStoredSensitivity(sp);
        // Example: HIGH (3) with a limit of 2 gives MEDIUM_HIGH (2).
        int limit = PlanLimits.fixedLimit(tier);
        return Math.min(stored, limit);
    }

    /**
     * Returns the stored monitoring duration in minutes.
     */
    static int getStoredDurationMinutes(SharedPreferences sp) {
        int minutes = sp.getInt(KEY_MOTION_MONITORING_DURATION, DEFAULT_DURATION);
        return contains(MOTION_DURATIONS_MINUTES, minutes)
                ? minutes
                : DEFAULT_DURATION;
    }

    /**
     * Returns the monitoring duration in minutes for the plan tier.
     */
    static int getDurationMinutes(SharedPreferences sp, PlanLimits.PlanTier tier) {
        int index = getClampedDurationIndex(sp, tier);
        return MOTION_DURATIONS_MINUTES[index];
    }

    /**
     * Returns the monitoring duration in minutes for a UI index.
     */
    static int durationMinutesForIndex(int index) {
        // An out-of-range index gives 60 minutes.
        return getOrDefault(MOTION_DURATIONS_MINUTES, index, DEFAULT_DURATION);
    }

    /**
     * Stored quality limited by the given flag.
     */
    static int getClampedQuality(SharedPreferences sp, boolean hdReady) {
        // Because levels rise with resolution, the minimum is the lower of the stored quality and
        // the flag limit.
        int clamped = Math.min(getStoredQuality(sp), PlanLimits.limitForFlag(hdReady));
        return clamped;
    }

    /**
     * Returns the index of the stored recording duration.
     */
    static int getRecordDurationIndex(SharedPreferences sp) {
        return indexOf(MOTION_RECORD_DURATIONS_SECONDS, getStoredRecordDurationSeconds(sp));
    }

    /**
     * Recording duration index limited by the plan tier.
     */
    static int getClampedRecordIndex(SharedPreferences sp, PlanLimits.PlanTier tier) {
        int index = getRecordDurationIndex(sp);
        // Example: 900 seconds (index 3) with a limit of 1 gives 60 seconds.
        int limit = PlanLimits.maxStreamsForTier(tier);
        return Math.min(index, limit);
    }

    /**
     * Recording duration for the plan tier, in milliseconds.
     */
    static long getRecordDurationMillis(SharedPreferences sp, PlanLimits.PlanTier tier) {
        int seconds = getRecordDurationSeconds(sp, tier);
        // Example: 60 seconds gives 60,000 ms.
        return (long) seconds * 1_000L;
    }

    /**
     * Returns the stored recording duration in seconds.
     */
    static int getStoredRecordDurationSeconds(SharedPreferences sp) {
        int seconds = sp.getInt(KEY_MOTION_RECORD_DURATION, DEFAULT_DURATION);
        return contains(MOTION_RECORD_DURATIONS_SECONDS, seconds)
                ? seconds
                : DEFAULT_DURATION;
    }

    /**
     * Returns the recording duration in seconds for the plan tier.
     */
    static int getRecordDurationSeconds(SharedPreferences sp, PlanLimits.PlanTier tier) {
        int index = getClampedRecordIndex(sp, tier);
        return MOTION_RECORD_DURATIONS_SECONDS[index];
    }

    /**
     * Returns the recording duration in seconds for a UI index.
     */
    static int recordSecondsForIndex(int index) {
        // An out-of-range index gives 60 seconds.
        return getOrDefault(MOTION_RECORD_DURATIONS_SECONDS, index, DEFAULT_DURATION);
    }

    /**
     * Returns the stored screen brightness level, falling back to the legacy percent value.
     */
    static int getBrightnessLevel(SharedPreferences sp) {
        // A stored level always takes precedence. The legacy percent is read only when no level
        // exists, and it is not written back.
        if (sp.contains(KEY_MOTION_SCREEN_BRIGHTNESS_LEVEL)) {
            int level = sp.getInt(KEY_MOTION_SCREEN_BRIGHTNESS_LEVEL,
                    MOTION_BRIGHTNESS_LEVEL_DEFAULT);
            // An out-of-range level becomes 3; it is not clamped to the nearest bound.
            return clampOrDefault(level,
                    MOTION_BRIGHTNESS_LEVEL_MIN,
                    MOTION_BRIGHTNESS_LEVEL_MAX,
                    MOTION_BRIGHTNESS_LEVEL_DEFAULT);
        }
        if (!sp.contains(KEY_MOTION_SCREEN_BRIGHTNESS_PERCENT_OLD)) {
            // Neither a level nor a legacy percent is stored.
            return MOTION_BRIGHTNESS_LEVEL_DEFAULT;
        }
        int legacyPercent = clampOrDefault(
                sp.getInt(KEY_MOTION_SCREEN_BRIGHTNESS_PERCENT_OLD, CameraSettings.MOTION_BRIGHTNESS_PERCENT_DEFAULT),
                CameraSettings.MOTION_BRIGHTNESS_PERCENT_MIN,
                CameraSettings.MOTION_BRIGHTNESS_PERCENT_MAX,
                CameraSettings.MOTION_BRIGHTNESS_PERCENT_DEFAULT);
        // Example: a legacy 40% is 5 from 45 and 10 from 30, so it gives level 4.
        return brightnessPercentToLevel(legacyPercent);
    }

    /**
     * Maps a brightness level (1..5) to its screen brightness percent.
     * Values outside the range fall back to the default level.
     */
    static int brightnessPercentForLevel(int level) {
        int clamped = clampOrDefault(level,
                CameraSettings.MOTION_BRIGHTNESS_LEVEL_MIN,
                CameraSettings.MOTION_BRIGHTNESS_LEVEL_MAX,
                CameraSettings.MOTION_BRIGHTNESS_LEVEL_DEFAULT);
        // Example: level 3 reads index 2, giving 30 percent.
        return BRIGHTNESS_LEVEL_PERCENTS[clamped - CameraSettings.MOTION_BRIGHTNESS_LEVEL_MIN];
    }

    /**
     * Returns the stored sensitivity, or the default when out of range.
     */
    static int getStoredSensitivity(SharedPreferences sp) {
        // Both a missing and an out-of-range value give MEDIUM_HIGH (2).
        int stored = sp.getInt(KEY_MOTION_SENSITIVITY, MOTION_SENSITIVITY_MEDIUM_HIGH);
        return clampOrDefault(stored, MOTION_SENSITIVITY_LOW, MOTION_SENSITIVITY_HIGH, MOTION_SENSITIVITY_MEDIUM_HIGH);
    }

    /**
     * Sensitivity to use for the plan tier.
     */
    static int getSensitivity(SharedPreferences sp, PlanLimits.PlanTier tier) {
        return getClampedSensitivity(sp, tier);
    }

    /**
     * Returns the CamcorderProfile for the best supported quality at or below the
     * stored one, else the device's low profile, else null.
     */
    static CamcorderProfile getCamcorderProfile(int cameraId, int storedQuality) {
        // findBestQuality returns SD even when SD is unsupported; the QUALITY_LOW fallback below
        // covers that case.
        int bestQuality = findBestQuality(cameraId, storedQuality);
        int camcorderQuality = qualityLevelToProfile(bestQuality);

        try {
            // A RuntimeException from CamcorderProfile also ends in null, so callers must handle
            // null.
            if (camcorderQuality != -1 && CamcorderProfile.hasProfile(cameraId, camcorderQuality)) {
                return CamcorderProfile.get(cameraId, camcorderQuality);
            }
            // Fall back to the lowest profile the device offers.
            if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_LOW)) {
                return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /**
     * Finds the index within an array, or 0 when absent.
     */
    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) return i;
        }
        return 0;
    }

    /**
     * Returns true if the device has a camcorder profile for the quality level.
     */
    static boolean hasProfile(int cameraId, int quality) {
        int camcorderQuality = qualityLevelToProfile(quality);
        // The -1 check short-circuits, so CamcorderProfile never receives an unknown quality.
        return camcorderQuality != -1 && CamcorderProfile.hasProfile(cameraId, camcorderQuality);
    }

    /**
     * Finds the best quality level this phone supports at or below the stored value.
     * Falls back down to lower qualities if the stored one is too high.
     */
    static int findBestQuality(int cameraId, int storedQuality) {
        // An out-of-range stored value starts the search at FHD.
        int clamped = clampOrDefault(storedQuality, QUALITY_LOW_SD, QUALITY_UHD_4K, QUALITY_FHD_1080P);
        for (int level = clamped; level >= QUALITY_LOW_SD; level--) {
            if (hasProfile(cameraId, level)) {
                return level;
            }
        }
        return QUALITY_LOW_SD;
    }

    /**
     * Converts the legacy brightness percentage into the nearest brightness level.
     */
    static int brightnessPercentToLevel(int percent) {
        // With steps of 15, no integer percent lies exactly between two levels. Example: 100 gives
        // level 5 (60 percent).
        int clamped = clampOrDefault(percent, MOTION_BRIGHTNESS_PERCENT_MIN, MOTION_BRIGHTNESS_PERCENT_MAX, MOTION_BRIGHTNESS_PERCENT_DEFAULT);
        int bestLevel = MOTION_BRIGHTNESS_LEVEL_MIN;
        int bestDelta = Integer.MAX_VALUE;
        for (int level = MOTION_BRIGHTNESS_LEVEL_MIN; level <= MOTION_BRIGHTNESS_LEVEL_MAX; level++) {
            int delta = Math.abs(clamped - brightnessPercentForLevel(level));
            if (delta < bestDelta) {
                bestDelta = delta;
                bestLevel = level;
            }
        }
        return bestLevel;
    }

    /**
     * Returns the stored value if valid, otherwise the default.
     */
    private static int clampOrDefault(int value, int min, int max, int defaultValue) {
        // This replaces rather than clamps. Example: a level of 9 becomes 3, not 5.
        return value >= min && value <= max ? value : defaultValue;
    }

    /**
     * Returns values[index], or the default when the index is out of range.
     */
    private static int getOrDefault(int[] values, int index, int defaultValue) {
        return index >= 0 && index < values.length ? values[index] : defaultValue;
    }

}

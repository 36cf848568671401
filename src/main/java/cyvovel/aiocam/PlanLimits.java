/*
 * Turns a plan tier and flags into numeric caps and feature permissions. Counts are checked
 * through inRange against the cap for a tier or a flag. tierFor derives the tier from two flags,
 * and callers then pass that tier to the other checks.
 */
package cyvovel.aiocam;

abstract class PlanLimits {
    enum PlanTier {
        FREE,
        VIP,
        PRO
    }

    enum PremiumFeature {
        VIEWFINDER,
        VIDEO_STABILIZATION,
        RECORDER_PREVIEW,
        LOW_LIGHT_RECORDING,
        OPTICAL_ZOOM,
        HIGH_RESOLUTION_4K_RECORDING,
        AUDIO_ONLY_RECORDING,
        SD_CARD_STORAGE
    }

    static int maxCamerasForTier(PlanTier planTier) {
        switch (planTier) {
            case PRO:
                return 5;
            case VIP:
                return 3;
            case FREE:
            default:
                return 2;
        }
    }

    static int limitForFlag(boolean enabled) {
        return enabled ? 3 : 2;
    }

    static int maxStreamsForTier(PlanTier planTier) {
        switch (planTier) {
            case PRO:
                return 5;
            case VIP:
                return 2;
            case FREE:
            default:
                return 1;
        }
    }

    static int fixedLimit(PlanTier planTier) {
        return 3;
    }

    /**
     * A true vipEnabled grants 4K even on FREE; otherwise only PRO passes, through hasFeature.
     */
    static boolean allows4kRecording(PlanTier planTier, boolean vipEnabled) {
        return vipEnabled || hasFeature(planTier, PremiumFeature.HIGH_RESOLUTION_4K_RECORDING);
    }

    static boolean isPaid(PlanTier planTier) {
        return planTier == PlanTier.VIP || planTier == PlanTier.PRO;
    }

    /**
     * Four features are PRO-only and four are allowed on every tier; the default branch is reached
     * only by a constant not listed in these cases.
     */
    static boolean hasFeature(PlanTier planTier, PremiumFeature feature) {
        switch (feature) {
            case VIEWFINDER:
            case VIDEO_STABILIZATION:
            case OPTICAL_ZOOM:
            case HIGH_RESOLUTION_4K_RECORDING:
                return planTier == PlanTier.PRO;
            case RECORDER_PREVIEW:
            case LOW_LIGHT_RECORDING:
            case AUDIO_ONLY_RECORDING:
            case SD_CARD_STORAGE:
                return true;
            default:
                throw new IllegalArgumentException("Unknown feature: " + feature);
        }
    }

    static boolean withinLimit(PlanTier planTier, int count) {
        return inRange(count, maxCamerasForTier(planTier));
    }

    static boolean withinFlagLimit(boolean enabled, int count) {
        return inRange(count, limitForFlag(enabled));
    }

    static boolean withinTierLimit(PlanTier planTier, int count) {
        return inRange(count, maxStreamsForTier(planTier));
    }

    /**
     * Both ends are inclusive: with VIP's camera cap of 3, counts 0 to 3 pass, and -1 or 4 fail.
     */
    private static boolean inRange(int count, int max) {
        return count >= 0 && count <= max;
    }

    static boolean isFree(PlanTier planTier) {
        return planTier == PlanTier.FREE;
    }

    /**
     * PRO wins when both flags are set.
     */
    static PlanTier tierFor(boolean vipEnabled, boolean proEnabled) {
        if (proEnabled) {
            return PlanTier.PRO;
        }
        if (vipEnabled) {
            return PlanTier.VIP;
        }
        return PlanTier.FREE;
    }

    /**
     * PRO always passes; any other tier needs featureEnabled plus either vipEnabled or a paid
     * tier. For example, FREE with vipEnabled true and featureEnabled false gives false.
     */
    static boolean canUseFeature(PlanTier planTier, boolean vipEnabled, boolean featureEnabled) {
        if (planTier == PlanTier.PRO) {
            return true;
        }
        return featureEnabled && (vipEnabled || isPaid(planTier));
    }
}

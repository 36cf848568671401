/*
 * Robolectric tests for motion mode's rules: MotionDetector's warm-up, consecutive-hit runs and
 * per-level thresholds, CameraSettings' reads of motion preferences clamped by plan tier or the 4K
 * flag, and RecordingSessionTracker's session ids. frame() builds grey ARGB bitmaps with a run of
 * brighter leading pixels; keepsDetecting and warmedUp feed such frames to fresh detectors. The
 * settings test writes raw preference values and checks what each getter returns for each tier.
 * The session test drives the tracker's static calls in order, so each step depends on the one
 * before.
 */
package cyvovel.aiocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules motion mode rests on: detector thresholds, tier-limited settings, recorder sessions. */
@RunWith(RobolectricTestRunner.class)
public class MotionRulesTest {
    /**
     * Grey level of an unchanged pixel; the largest step used, 100, lifts it to 200, still within
     * 0..255.
     */
    private static final int BASE = 100;

    /** Baseline frame, five warm-up comparisons, then the level's run of consecutive hits. */
    @Test
    public void detectorWaitsForWarmupAndConsecutiveHits() {
        // The first frame is the baseline and the next five are warm-up: the 0/50 alternation
        // reports nothing even though it changes half the frame.
        MotionDetector detector = new MotionDetector(CameraSettings.MOTION_SENSITIVITY_MEDIUM_HIGH);
        for (int i = 0; i < 6; i++) {
            assertFalse("frame " + i, detector.detectMotion(frame(10, 10, i % 2 == 0 ? 0 : 50, 100)));
        }
        // From here on, MEDIUM_HIGH reports on every second frame that differs from the one before
        // it, and a report starts the count again.
        assertFalse(detector.detectMotion(frame(10, 10, 0, 0)));
        assertTrue(detector.detectMotion(frame(10, 10, 50, 100)));
        assertFalse(detector.detectMotion(frame(10, 10, 0, 0)));
        assertTrue(detector.detectMotion(frame(10, 10, 50, 100)));
        // Identical to the previous frame, so there is nothing to count.
        assertFalse(detector.detectMotion(frame(10, 10, 50, 100)));

        // LOW needs a longer run: two changing frames are not enough, the third reports.
        MotionDetector low = warmedUp(CameraSettings.MOTION_SENSITIVITY_LOW);
        assertFalse(low.detectMotion(frame(10, 10, 50, 100)));
        assertFalse(low.detectMotion(frame(10, 10, 0, 0)));
        assertTrue(low.detectMotion(frame(10, 10, 50, 100)));

        // A new frame size or a reset starts over from a fresh baseline and warm-up.
        MotionDetector resized = warmedUp(CameraSettings.MOTION_SENSITIVITY_HIGH);
        // Frames of a new size pass seven times without a report, just as for a new detector.
        for (int i = 0; i < 7; i++) {
            assertFalse(resized.detectMotion(frame(20, 10, i % 2 == 0 ? 0 : 50, 100)));
        }
        assertTrue(resized.detectMotion(frame(20, 10, 50, 100)));
        MotionDetector reset = warmedUp(CameraSettings.MOTION_SENSITIVITY_HIGH);
        reset.reset();
        for (int i = 0; i < 7; i++) {
            assertFalse(reset.detectMotion(frame(10, 10, i % 2 == 0 ? 0 : 50, 100)));
        }
        // A null frame is not motion.
        assertFalse(reset.detectMotion(null));
    }

    /**
     * Each level's changed-pixel share and luma step, on 100-pixel frames where the mean shift of
     * the frame is taken off every pixel: {level, pixels that must change, luma step that counts,
     * step just short}.
     */
    @Test
    public void detectorThresholdsPerSensitivity() {
        // Level 1 has no named constant and is used as the number itself.
        int[][] levels = {
                {CameraSettings.MOTION_SENSITIVITY_HIGH, 3, 12, 11},
                {CameraSettings.MOTION_SENSITIVITY_MEDIUM_HIGH, 5, 19, 18},
                {1, 9, 26, 25},
                {CameraSettings.MOTION_SENSITIVITY_LOW, 15, 35, 34}};
        for (int[] level : levels) {
            String name = "level " + level[0];
            // Exactly the required share of changed pixels at a large step (100) reports; one
            // pixel fewer never does.
            assertTrue(name, keepsDetecting(level[0], level[1], 100));
            assertFalse(name + " share", keepsDetecting(level[0], level[1] - 1, 100));
            // At the required share, the named luma step reports and one less does not; for HIGH,
            // 12 counts and 11 does not.
            assertTrue(name, keepsDetecting(level[0], level[1], level[2]));
            assertFalse(name + " step", keepsDetecting(level[0], level[1], level[3]));
        }
        // A whole frame getting brighter is exposure, not motion.
        assertFalse(keepsDetecting(CameraSettings.MOTION_SENSITIVITY_HIGH, 100, 60));
    }

    /** Motion settings read back from preferences, each clamped by the plan tier or the 4K flag. */
    @Test
    public void motionSettingsClampedByTier() {
        // Preferences start empty here, so the first three reads give the defaults.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        PlanLimits.PlanTier free = PlanLimits.PlanTier.FREE;
        PlanLimits.PlanTier vip = PlanLimits.PlanTier.VIP;
        PlanLimits.PlanTier pro = PlanLimits.PlanTier.PRO;
        assertEquals(60_000L, CameraSettings.getRecordDurationMillis(prefs, free));
        assertEquals(60L * 60_000L, CameraSettings.getDurationMillis(prefs, free));
        assertEquals(CameraSettings.MOTION_SENSITIVITY_MEDIUM_HIGH, CameraSettings.getClampedSensitivity(prefs, free));

        // Values at the top of each list: one hour per clip, a day of monitoring, quality 3,
        // sensitivity 3.
        prefs.edit().putInt("spMotionRecordDurationSeconds", 3_600).putInt("spMotionMonitoringDurationMinutes", 1_440)
                .putInt("spMotionQuality", 3).putInt("spMotionSensitivity", 3).apply();
        // Clip length is capped per tier: FREE 60 s, VIP 300 s, PRO the full 3600 s.
        assertEquals(60_000L, CameraSettings.getRecordDurationMillis(prefs, free));
        assertEquals(300_000L, CameraSettings.getRecordDurationMillis(prefs, vip));
        assertEquals(3_600_000L, CameraSettings.getRecordDurationMillis(prefs, pro));
        // Monitoring time is capped too: FREE 60 min, VIP 360 min, PRO 1440 min.
        assertEquals(60L * 60_000L, CameraSettings.getDurationMillis(prefs, free));
        assertEquals(360L * 60_000L, CameraSettings.getDurationMillis(prefs, vip));
        assertEquals(1_440L * 60_000L, CameraSettings.getDurationMillis(prefs, pro));
        // Quality 3 needs the 4K flag; without it, it drops to 2.
        assertEquals(2, CameraSettings.getClampedQuality(prefs, false));
        assertEquals(3, CameraSettings.getClampedQuality(prefs, true));
        assertEquals(CameraSettings.MOTION_SENSITIVITY_HIGH, CameraSettings.getClampedSensitivity(prefs, free));

        // Values the lists do not hold fall back to the defaults.
        prefs.edit().putInt("spMotionRecordDurationSeconds", 45).putInt("spMotionMonitoringDurationMinutes", 7)
                .putInt("spMotionQuality", 9).putInt("spMotionSensitivity", -1).apply();
        // Even PRO gets the defaults back, so fallback is not a tier clamp.
        assertEquals(60_000L, CameraSettings.getRecordDurationMillis(prefs, pro));
        assertEquals(60L * 60_000L, CameraSettings.getDurationMillis(prefs, pro));
        assertEquals(2, CameraSettings.getClampedQuality(prefs, true));
        assertEquals(CameraSettings.MOTION_SENSITIVITY_MEDIUM_HIGH, CameraSettings.getClampedSensitivity(prefs, pro));

        // The screen dims to the level's brightness; an old percent maps to the nearest level.
        assertEquals(30, CameraSettings.brightnessPercentForLevel(CameraSettings.getBrightnessLevel(prefs)));
        // With no level stored, the old percent key is read; 40 percent maps to level 4.
        prefs.edit().putInt("spMotionScreenBrightnessPercent", 40).apply();
        assertEquals(4, CameraSettings.getBrightnessLevel(prefs));
        // A stored level of 9 takes precedence over the percent and is read as 3.
        prefs.edit().putInt("spMotionScreenBrightnessLevel", 9).apply();
        assertEquals(3, CameraSettings.getBrightnessLevel(prefs));
    }

    /** A late callback of an older recorder session can neither end nor activate the current one. */
    @Test
    public void staleRecorderSessionCannotTouchTheCurrentOne() {
        // Two starts give two ids; current is the newer and the active one.
        long old = RecordingSessionTracker.startSession();
        long current = RecordingSessionTracker.startSession();
        // The service created after the starts is tied to the current session and returns its id.
        assertEquals(current, RecordingSessionTracker.markServiceCreated());
        // A late end of the old session is ignored.
        RecordingSessionTracker.endSession(old);
        assertTrue(RecordingSessionTracker.isBusy());
        assertFalse(RecordingSessionTracker.canStartSession(true));
        RecordingSessionTracker.endSession(current);
        assertFalse(RecordingSessionTracker.isBusy());
        // Once idle, canStartSession is true for the true case only.
        assertTrue(RecordingSessionTracker.canStartSession(true));
        assertFalse(RecordingSessionTracker.canStartSession(false));

        // A service created without a start reserves a session of its own.
        long created = RecordingSessionTracker.markServiceCreated();
        assertTrue(created > current);
        // Ending the previous id again changes nothing.
        RecordingSessionTracker.endSession(current);
        assertTrue(RecordingSessionTracker.isBusy());
        RecordingSessionTracker.endSession(created);
        assertFalse(RecordingSessionTracker.isBusy());
    }

    /** Alternates a changed and a plain frame long past warm-up; true if motion is still reported. */
    private static boolean keepsDetecting(int level, int changedPixels, int step) {
        MotionDetector detector = new MotionDetector(level);
        boolean detected = false;
        // Baseline, five warm-up frames and six more, alternating plain and changed; any report in
        // the run sets the result.
        for (int i = 0; i < 12; i++) {
            detected |= detector.detectMotion(frame(10, 10, i % 2 == 0 ? 0 : changedPixels, step));
        }
        return detected;
    }

    private static MotionDetector warmedUp(int level) {
        MotionDetector detector = new MotionDetector(level);
        // Baseline plus five warm-up frames, all plain, so the next frame is the first that can
        // count.
        for (int i = 0; i < 6; i++) {
            detector.detectMotion(frame(10, 10, 0, 0));
        }
        return detector;
    }

    /** Grey frame of luma BASE whose first changedPixels pixels are step brighter. */
    private static Bitmap frame(int width, int height, int changedPixels, int step) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int luma = BASE + (i < changedPixels ? step : 0);
            // Opaque grey pixel: the same luma in red, green and blue.
            pixels[i] = 0xFF000000 | luma << 16 | luma << 8 | luma;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}

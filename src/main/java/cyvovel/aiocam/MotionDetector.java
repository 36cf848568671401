package cyvovel.aiocam;

import android.graphics.Bitmap;

/**
 * Frame-differencing motion detector working on luma.
 *
 * Each frame is compared with the previous one. The mean luma shift between
 * the two frames is subtracted from every pixel difference so that global
 * exposure changes are not counted as motion. Motion is reported once the
 * fraction of changed pixels stays above the threshold for enough
 * consecutive frames, after a short warmup period.
 */
final class MotionDetector {

    // Fraction of pixels whose luma must change to infer motion:
    private final float changeRatio;

    // Consecutive frames over the change ratio needed to report motion:
    private final int requiredHits;

    // Luma difference (0-255) required to flag a pixel as changed.
    private final int pixelDiffThreshold;

    // Cached compute buffers.
    private int[] lumaValues;
    private int[] previousPixels;
    private int[] rawPixels;
    private int consecutiveHits;
    /**
     * Starts at 5 and is set back to 5 on resize and in reset(); all three places must agree.
     */
    private int warmupFrames = 5;

    /**
     * Detection tuning for each motion sensitivity level.
     */
    MotionDetector(int sensitivityLevel) {
        // Level 1 has no named constant and, like any other unmatched value, gets the default
        // tuning.
        switch (sensitivityLevel) {
            case CameraSettings.MOTION_SENSITIVITY_HIGH:
                pixelDiffThreshold = 12;
                changeRatio = 0.025f;
                requiredHits = 2;
                break;
            case CameraSettings.MOTION_SENSITIVITY_MEDIUM_HIGH:
                pixelDiffThreshold = 18;
                changeRatio = 0.05f;
                requiredHits = 2;
                break;
            case CameraSettings.MOTION_SENSITIVITY_LOW:
                pixelDiffThreshold = 30;
                changeRatio = 0.15f;
                requiredHits = 3;
                break;
            default:
                pixelDiffThreshold = 24;
                changeRatio = 0.09f;
                requiredHits = 2;
                break;
        }
    }

    /**
     * Returns true when motion is detected in this frame.
     */
    boolean detectMotion(Bitmap frame) {
        if (frame == null || frame.isRecycled()) {
            return false;
        }

        final int width = frame.getWidth();
        final int height = frame.getHeight();
        // A zero width or height gives no pixels to compare, so the frame is ignored.
        final int pixelCount = width * height;
        if (pixelCount <= 0) {
            return false;
        }

        // Only the pixel count is checked, so 100x200 followed by 200x100 keeps the old baseline
        // and buffers.
        if (lumaValues == null || lumaValues.length != pixelCount) {
            // Frame size changed: reallocate buffers and restart from a fresh baseline.
            lumaValues = new int[pixelCount];
            rawPixels = new int[pixelCount];
            previousPixels = null;
            warmupFrames = 5;
            consecutiveHits = 0;
        }

        // Read ARGB pixels into the cached int array.
        frame.getPixels(rawPixels, 0, width, 0, 0, width, height);

        // Compute per-pixel luma and accumulate sum for exposure detection.
        long lumaSum = 0;
        long previousSum = 0;
        for (int i = 0; i < pixelCount; i++) {
            final int pixel = rawPixels[i];
            // The weights sum to 256, so the shift by 8 keeps luma in 0..255; white gives
            // 255*256>>8 = 255. Alpha is ignored.
            final int luma = ((pixel >> 16) & 0xFF) * 77
                    + ((pixel >> 8) & 0xFF) * 150
                    + (pixel & 0xFF) * 29;
            lumaValues[i] = luma >> 8;
            lumaSum += lumaValues[i];
        }

        // First frame: store as baseline, nothing to compare against yet.
        if (previousPixels == null) {
            // A separate copy is needed because lumaValues is overwritten next frame. This frame
            // does not count toward warmup.
            previousPixels = lumaValues.clone();
            return false;
        }

        // Compute previous-frame sum for exposure delta.
        for (int i = 0; i < pixelCount; i++) {
            previousSum += previousPixels[i];
        }

        // Mean luma shift between frames, used to cancel global exposure changes.
        final int deltaMean = Math.round((lumaSum - previousSum) / (float) pixelCount);

        // Count pixels whose change deviates from the mean shift by at least pixelDiffThreshold.
        int changed = 0;
        for (int i = 0; i < pixelCount; i++) {
            final int delta = lumaValues[i] - previousPixels[i];
            final int residual = Math.abs(delta - deltaMean);
            if (residual >= pixelDiffThreshold) {
                changed++;
            }
        }

        // Cache current frame as next frame's baseline.
        System.arraycopy(lumaValues, 0, previousPixels, 0, pixelCount);

        // Ignore the first compared frames.
        if (warmupFrames > 0) {
            warmupFrames--;
            consecutiveHits = 0;
            return false;
        }

        final float changedRatio = changed / (float) pixelCount;
        if (changedRatio >= changeRatio) {
            consecutiveHits++;
        } else {
            consecutiveHits = 0;
        }

        if (consecutiveHits < requiredHits) {
            return false;
        }

        // The counter restarts after a report, so steady motion is reported at most once every
        // requiredHits frames.
        consecutiveHits = 0;
        return true;
    }

    /**
     * Clears all cross-frame state and releases the pixel buffers.
     */
    void reset() {
        // A null lumaValues makes the next detectMotion reallocate and start a new warmup.
        previousPixels = null;
        lumaValues = null;
        rawPixels = null;
        warmupFrames = 5;
        consecutiveHits = 0;
    }
}

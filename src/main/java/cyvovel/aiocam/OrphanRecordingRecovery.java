package cyvovel.aiocam;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * Clears persisted recording state that no live recorder session owns.
 */
abstract class OrphanRecordingRecovery {
    /**
     * Returns true when persisted flags were cleared because no recorder owner exists.
     */
    static boolean clearOrphanedState(SharedPreferences settings) {
        // Clears state only when recording is persisted as on and the tracker is idle. A starting,
        // created or active session keeps the flags.
        if (!RecordingSessionTracker.canStartSession(settings.getBoolean("spRecording", false))) {
            return false;
        }
        settings.edit()
                .putBoolean("spRecording", false)
                .putBoolean("spRepRecording", false)
                .putInt("spRecNumStatic", 1)
                .putBoolean("spMotionRecordingActive", false)
                .remove("spRecordingSequenceStartedAtElapsed")
                .remove("spMotionRecordingStartedAtElapsed")
                .apply();
        // Static recorder flags are reset as well, so in-process state matches the cleared
        // preferences.
        CameraRecorder.isRecording = false;
        CameraRecorder.countdownRunning = false;
        CameraRecorder.serviceStopRequested = false;
        Log.w("RecorderOrphanRecovery", "Cleared orphaned recorder state without a live recorder service");
        return true;
    }
}

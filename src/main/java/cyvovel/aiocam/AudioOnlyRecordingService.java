/*
 * Records microphone audio into timestamped M4A segments from a foreground service, and chains
 * further segments while repeat recording is on. onStartCommand either handles a notification
 * action that stops the session, or checks permission, enters the foreground and starts the first
 * segment. The recorder's info callback then drives onSegmentLimitReached, which finalizes the
 * file and either starts the next segment or finishes. The first of handleIntentAction,
 * finishSession or handleFailure to run sets stopping, and every later stop path returns early.
 * resetRecordingState clears the recording state kept in preferences, RecordingSessionTracker and
 * CameraRecorder's static fields.
 */
package cyvovel.aiocam;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Records AAC/M4A audio segments in a foreground service without the camera. */
public class AudioOnlyRecordingService extends Service {
    private static final String TAG = "AudioOnlyRecorder";
    private static final int SERVICE_NOTIFICATION_ID = 31;
    private MediaRecorder recorder;
    private RecordingSettings settings;
    private SharedPreferences prefs;
    private File outputFile;
    private boolean recording;
    private boolean foregroundActive;
    /**
     * Set once by the first stop path; later stop requests, failures and recorder callbacks see it
     * and do nothing.
     */
    private boolean stopping;
    /**
     * True only when the stop action was SAFE_STOP_AND_CLOSE; onDestroy then asks
     * NotificationHelper to finish the app's tasks.
     */
    private boolean closeAfterStop;
    /**
     * Value returned by RecordingSessionTracker.markServiceCreated, passed back to markActive and
     * endSession.
     */
    private long sequenceStartedAt = 0L;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sequenceStartedAt = RecordingSessionTracker.markServiceCreated();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        settings = new RecordingSettings(this);
    }

    @Override
    public void onDestroy() {
        RecordingSessionTracker.endSession(sequenceStartedAt);
        // If no stop path has run, stopRecorder keeps a segment that finalizes properly before
        // state is cleared. Otherwise only a leftover recorder is released, and releasing deletes
        // its file.
        if(!stopping) {
            stopping = true;
            stopRecorder();
            resetRecordingState();
        } else if(recording || recorder != null) {
            releaseRecorder();
        }
        if(foregroundActive) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
            foregroundActive = false;
        }
        super.onDestroy();
        if(closeAfterStop) NotificationHelper.finishAppTasks(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A notification action always ends the command; a plain start is ignored while stopping
        // or already recording.
        if(handleIntentAction(intent)) return START_NOT_STICKY;
        if(!stopping && !recording) {
            if(!ForegroundStartGuard.hasMicrophonePermission(this)) {
                handleFailure("Microphone permission is missing", null);
                return START_NOT_STICKY;
            }
            // enterForeground reports its own failure, so no second handleFailure call is needed
            // here.
            if(!enterForeground()) return START_NOT_STICKY;
            if(!startSegment()) handleFailure("Unable to start audio recorder", null);
        }
        return START_NOT_STICKY;
    }

    private boolean handleIntentAction(Intent intent) {
        // A null intent resolves through a null action string, alongside whether recording is
        // currently active.
        NotificationActions.Action action = NotificationActions.actionFor(intent != null ? intent.getAction() : null, NotificationHelper.isRecordingActive(this));
        if(action == NotificationActions.Action.NONE) return false;
        // A repeated action during shutdown is consumed without effect.
        if(stopping) return true;
        stopping = true;
        closeAfterStop = action == NotificationActions.Action.SAFE_STOP_AND_CLOSE;
        if(prefs != null) {
            if(closeAfterStop) {
                ReturnToMenuPrefs.clearReturnToMainMenu(prefs);
            } else {
                ReturnToMenuPrefs.setReturnToMainMenu(prefs);
            }
        }
        if(closeAfterStop) updateNotification();
        // Repeat is turned off and the remaining count is reset to at least one, so a later
        // session does not resume this chain; a configured count of 0 is stored as 1.
        settings.setRepeatRecording(false);
        settings.setRecordCountStatic(Math.max(1, settings.getRecordCount()));
        settings.setBackground(false);
        // The current segment is kept only if it finalizes into a file of at least 512 bytes.
        stopRecorder();
        resetRecordingState();
        CameraRecorder activity = findCameraRecorder();
        if(activity != null) {
            if(closeAfterStop) {
                activity.stopCountdown();
            } else {
                activity.notifyRecordingStopped();
            }
        }
        stopForegroundService();
        return true;
    }

    private void updateNotification() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing CameraRecorder, and FLAG_CANCEL_CURRENT
        // replaces any earlier pending intent with request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, CameraRecorder.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = NotificationHelper.buildNotification(this, settings.ninjacamId, contentIntent);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Uses the same ID as the foreground notification, so this replaces it in place.
        if(manager != null) manager.notify(SERVICE_NOTIFICATION_ID, builder.build());
    }

    private boolean enterForeground() {
        // startForeground is called at most once until stopForegroundService clears the flag.
        if(foregroundActive) return true;
        try {
            Notification notification = buildNotification();
            // From Android R the microphone foreground service type is passed explicitly.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(SERVICE_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(SERVICE_NOTIFICATION_ID, notification);
            }
            foregroundActive = true;
            return true;
        } catch(RuntimeException e) {
            Log.e(TAG, "Unable to enter microphone foreground mode", e);
            handleFailure("Unable to start microphone foreground service", e);
            return false;
        }
    }

    private Notification buildNotification() {
        Intent launch = new Intent(this, CameraRecorder.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder;
        // Notification channels exist only from Android O; creating an already existing channel
        // again does nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                settings.ninjacamId, settings.ninjacamChannel, NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(this, settings.ninjacamId);
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        // The text and action buttons depend on whether recording is currently active.
        boolean active = NotificationHelper.isRecordingActive(this);
        builder.setSmallIcon(R.drawable.ninja).setContentTitle(getString(R.string.long_name))
            .setContentText(getString(active ? R.string.notification_recording : R.string.notification_stopping))
            .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(active ? R.string.notification_recording : R.string.notification_stopping)))
            .setContentIntent(contentIntent).setOngoing(true).setCategory(NotificationCompat.CATEGORY_SERVICE).setPriority(NotificationCompat.PRIORITY_LOW);
        NotificationHelper.addNotificationActions(this, AudioOnlyRecordingService.class, 3100, active, builder);
        return builder.build();
    }

    private boolean startSegment() {
        // Fails while stopping, when the gallery cannot take one more file, or when there is no
        // storage directory.
        if(stopping || !settings.canAddToGallery(1)) return false;
        File directory = settings.getStorageDir();
        if(directory == null) return false;
        // kk gives hours 1 to 24 and SS gives milliseconds padded to at least two digits.
        String timestamp = new SimpleDateFormat("yyMMdd_kkmmssSS", Locale.US).format(new Date());
        outputFile = new File(directory, "SC" + timestamp + ".m4a");
        MediaRecorder newRecorder = new MediaRecorder();
        try {
            newRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            newRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            newRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Mono AAC at 44.1 kHz and 128 kbit/s.
            newRecorder.setAudioSamplingRate(44100);
            newRecorder.setAudioChannels(1);
            newRecorder.setAudioEncodingBitRate(128000);
            // The duration setting is in seconds; for example, 300 becomes 300000 ms, after which
            // the info listener reports MAX_DURATION_REACHED.
            newRecorder.setMaxDuration(settings.getRecordDuration() * 1000);
            newRecorder.setOutputFile(outputFile.getAbsolutePath());
            newRecorder.setOnInfoListener((r, what, extra) -> onRecorderInfo(r, what, extra));
            newRecorder.setOnErrorListener((r, what, extra) -> onRecorderError(r, what, extra));
            // prepare must follow all setters and precede start; any exception in this chain
            // releases the new recorder and deletes the partial file.
            newRecorder.prepare();
            newRecorder.start();
            // The fields are set only after start succeeds, so a failed attempt leaves recorder
            // null and recording false.
            recorder = newRecorder;
            recording = true;
            RecordingSessionTracker.markActive(sequenceStartedAt);
            return true;
        } catch(Exception e) {
            Log.e(TAG, "Audio recorder preparation failed", e);
            try {
                newRecorder.release();
            } catch(RuntimeException ignored) {
            }
            deleteIncompleteFile();
            return false;
        }
    }

    private void onRecorderInfo(MediaRecorder ignored, int what, int extra) {
        // Duration and file-size limits both end the current segment the same way.
        if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            onSegmentLimitReached();
        }
    }

    private void onRecorderError(MediaRecorder ignored, int what, int extra) {
        handleFailure("MediaRecorder error: " + what + "/" + extra, null);
    }

    private void onSegmentLimitReached() {
        // Ignores late callbacks once shutdown has begun or the recorder has already stopped.
        if(stopping || !recording) return;
        // A segment that fails to finalize aborts the whole session.
        if(!stopRecorder()) {
            handleFailure("Audio segment could not be finalized", null);
            return;
        }
        if(settings.isRepeatRecording()) {
            int configuredCount = settings.getRecordCount();
            int remaining = settings.getRecordCountStatic();
            // The stored count includes the segment just finished: 3 becomes 2 and a new segment
            // starts, while 1 ends the chain and restores the configured count for the next
            // session.
            if(remaining > 1) {
                settings.setRecordCountStatic(remaining - 1);
                CameraRecorder activity = findCameraRecorder();
                if(activity != null) activity.notifyCountdownFinished();
                if(!startSegment()) handleFailure("Unable to start the next audio segment", null);
                return;
            }
            settings.setRepeatRecording(false);
            settings.setRecordCountStatic(configuredCount);
        }
        // Reached for a non-repeating session or after the last segment of a chain.
        finishSession();
    }

    /** Stops and releases the recorder; returns whether a usable audio file was kept. */
    private boolean stopRecorder() {
        // The fields are cleared first, so a re-entrant callback sees no active recorder.
        MediaRecorder activeRecorder = recorder;
        recorder = null;
        boolean wasRecording = recording;
        recording = false;
        boolean stopped = false;
        // stop is valid only after start; a recorder that is not recording is just released.
        if(activeRecorder != null && wasRecording) {
            try {
                activeRecorder.stop();
                stopped = true;
            } catch(RuntimeException e) {
                Log.e(TAG, "Audio recorder stop failed", e);
            } finally {
                try {
                    activeRecorder.release();
                } catch(RuntimeException e) {
                    Log.w(TAG, "Audio recorder release failed", e);
                }
            }
        } else if(activeRecorder != null) {
            try {
                activeRecorder.release();
            } catch(RuntimeException e) {
                Log.w(TAG, "Audio recorder release failed", e);
            }
        }
        // A file counts only when stop succeeded and it is at least 512 bytes long; smaller or
        // missing output is deleted and not added to the gallery count.
        boolean savedAudioFile = stopped && outputFile != null && outputFile.isFile() && outputFile.length() >= 512L;
        if(savedAudioFile) settings.incrementGalleryCount();
        else deleteIncompleteFile();
        outputFile = null;
        return savedAudioFile;
    }

    private void finishSession() {
        if(stopping) return;
        stopping = true;
        resetRecordingState();
        CameraRecorder activity = findCameraRecorder();
        // With spAutoFinish the activity and its task are removed and no menu is shown. Otherwise
        // the activity finishes and MainMenu starts with NEW_TASK, which is required when starting
        // an activity from a service.
        boolean autoFinish = prefs.getBoolean("spAutoFinish", false);
        if(activity != null) {
            activity.stopCountdown();
            if(autoFinish) activity.finishAndRemoveTask();
            else activity.finish();
        }
        if(!autoFinish) {
            Intent menu = new Intent(getApplicationContext(), MainMenu.class);
            menu.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(menu);
        }
        stopForegroundService();
    }

    private void handleFailure(String message, Throwable cause) {
        // The first failure wins; later ones are ignored.
        if(stopping) return;
        stopping = true;
        if(cause == null) Log.e(TAG, message);
        else Log.e(TAG, message, cause);
        // Releases without stop, so the current segment's file is deleted instead of kept.
        releaseRecorder();
        settings.setRepeatRecording(false);
        // Restores the configured count so the next session starts a full chain.
        settings.setRecordCountStatic(settings.getRecordCount());
        resetRecordingState();
        Toast.makeText(getApplicationContext(), R.string.recording_failed, Toast.LENGTH_LONG).show();
        CameraRecorder activity = findCameraRecorder();
        if(activity != null) activity.stopCountdown();
        stopForegroundService();
    }

    private void releaseRecorder() {
        MediaRecorder activeRecorder = recorder;
        recorder = null;
        recording = false;
        if(activeRecorder != null) {
            try {
                // reset comes before release, and each call's exceptions are swallowed so cleanup
                // always reaches deleteIncompleteFile.
                activeRecorder.reset();
            } catch(RuntimeException ignored) {
            }
            try {
                activeRecorder.release();
            } catch(RuntimeException ignored) {
            }
        }
        deleteIncompleteFile();
        outputFile = null;
    }

    private void deleteIncompleteFile() {
        if(outputFile != null && outputFile.exists() && !outputFile.delete()) {
            Log.w(TAG, "Unable to delete incomplete audio file: " + outputFile.getName());
        }
    }

    private CameraRecorder findCameraRecorder() {
        // currentActivity may hold any Activity or null; only a CameraRecorder is returned.
        Activity activity = CameraRecorder.currentActivity;
        return activity instanceof CameraRecorder ? (CameraRecorder) activity : null;
    }

    private void resetRecordingState() {
        // apply writes asynchronously, so readers in this process see the change at once, before
        // it reaches disk.
        prefs.edit()
            .putBoolean("spRecording", false)
            .remove("spRecordingSequenceStartedAtElapsed")
            .apply();
        RecordingSessionTracker.endSession(sequenceStartedAt);
        CameraRecorder.isRecording = false;
        CameraRecorder.countdownRunning = false;
    }

    private void stopForegroundService() {
        // STOP_FOREGROUND_REMOVE exists from API 24; older versions use the boolean overload.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);
        else stopForeground(true);
        foregroundActive = false;
        // stopSelf leads to onDestroy, where stopping is already set, so only leftover cleanup
        // runs there.
        stopSelf();
    }
}

/*
 * onCreate reads the default preferences and the plan tier. It binds each checkbox either to its
 * key through bindCheckBox or to a helper class's getter and setter. Each choice button gets a
 * listener that reads the stored value, steps to the next one and writes it back. Every button
 * listener then calls updateLabels, which rereads all stored values and rewrites every button
 * text, so the labels follow what is saved. The tier only enables or disables controls and never
 * changes a stored value.
 */
package cyvovel.aiocam;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Settings screen. Each control writes one preference under the key its readers use, with the
 * values they expect. Choices are buttons that step to the next value on each tap.
 */
public class OptionMenu extends AppCompatActivity {
    /**
     * spCamMode values in button order: floating camera (3, the default, handled like 0), camera
     * off (1) and standard camera (2).
     */
    private static final int[] camModes = {3, 1, 2};
    /**
     * Label resources in the same order as camModes, indexed by camModeIndex.
     */
    private static final int[] camModeLabels = {
            R.string.opt_cam_mode_floating, R.string.opt_cam_mode_off, R.string.opt_cam_mode_standard};
    /**
     * spResolution values 0..3 in index order.
     */
    private static final String[] resolutionLabels = {"FHD", "HD", "SD", "4K"};
    /**
     * spRecordDuration values in seconds, in the order of R.array.clip_length_labels.
     */
    private static final int[] recordDurations = {10, 60, 300, 900, 1800, 3600};
    /**
     * sp4kBitrate values in Mbps that the 4K recorder tells apart; any other value reads as 25.
     */
    private static final int[] bitrates4k = {20, 25, 45};

    SharedPreferences prefs;
    RecordingSettings settings;
    /**
     * Worked out once in onCreate from the VIP flag and the PRO subscription; a change while the
     * screen is open shows only after the screen is created again.
     */
    PlanLimits.PlanTier tier;
    Button camModeButton;
    Button resolutionButton;
    Button recordDurationButton;
    Button monitoringDurationButton;
    Button motionQualityButton;
    Button sensitivityButton;
    Button brightnessButton;
    Button pinButton;
    Button segmentDurationButton;
    Button segmentCountButton;
    Button bitrate4kButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back goes through goToMainMenu instead of only finishing this screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goToMainMenu();
            }
        });

        setContentView(R.layout.activity_option_menu);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        settings = new RecordingSettings(this);
        tier = PlanLimits.tierFor(settings.isVipMode(), new ProSubscriptionStore(this).isActive());

        camModeButton = findViewById(R.id.opt_cam_mode);
        resolutionButton = findViewById(R.id.opt_resolution);
        recordDurationButton = findViewById(R.id.opt_motion_record_duration);
        monitoringDurationButton = findViewById(R.id.opt_motion_monitoring_duration);
        motionQualityButton = findViewById(R.id.opt_motion_quality);
        sensitivityButton = findViewById(R.id.opt_motion_sensitivity);
        brightnessButton = findViewById(R.id.opt_motion_brightness);
        pinButton = findViewById(R.id.opt_set_pin);
        segmentDurationButton = findViewById(R.id.opt_record_duration);
        segmentCountButton = findViewById(R.id.opt_record_count);
        bitrate4kButton = findViewById(R.id.opt_4k_bitrate);

        // Defaults are the ones the readers use when the key is absent.
        bindCheckBox(R.id.opt_audio_only, "spAudioOnly", false);
        bindCheckBox(R.id.opt_mute, "spMute", false);
        bindCheckBox(R.id.opt_auto_finish, "spAutoFinish", false);
        bindCheckBox(R.id.opt_cam_flash, "spCamFlash", false);
        bindCheckBox(R.id.opt_recorder_preview, "spRecorderPreview", true);
        bindCheckBox(R.id.opt_motion_detection, "spMotionDetection", false);
        bindCheckBox(R.id.opt_quick_record, "spQuickRecord", false);
        bindCheckBox(R.id.opt_optimize, "spOptimize", true);
        bindCheckBox(R.id.opt_vibration, "spVibration", true);
        bindCheckBox(R.id.opt_show_date, "spShowDate", true);
        bindCheckBox(R.id.opt_delete_after_export, "spDeleteAfterExport", false);
        // The readers use the viewfinder only on PRO, so only PRO can change it.
        bindCheckBox(R.id.opt_viewfinder, "spViewfinder", false)
                .setEnabled(PlanLimits.hasFeature(tier, PlanLimits.PremiumFeature.VIEWFINDER));

        CheckBox camera2Box = findViewById(R.id.opt_camera2);
        // Camera2, low light and SD storage go through their own helper classes instead of
        // bindCheckBox, so each keeps its own key and default there.
        camera2Box.setChecked(settings.isCamera2Enabled());
        camera2Box.setOnCheckedChangeListener((button, checked) -> settings.setCamera2Enabled(checked));

        CheckBox lowLightBox = findViewById(R.id.opt_low_light);
        lowLightBox.setChecked(CameraParams.isLowLightVideo(prefs));
        lowLightBox.setOnCheckedChangeListener((button, checked) -> CameraParams.setLowLightVideo(prefs, checked));

        CheckBox sdBox = findViewById(R.id.opt_sd_storage);
        sdBox.setChecked(StorageUtils.usesSdStorage(this));
        sdBox.setOnCheckedChangeListener((button, checked) -> StorageUtils.setUseSdStorage(this, checked));

        // Turning on stabilization, wide-angle video or optical zoom first checks the device; a
        // device without it gets a toast and the box goes back off.
        CheckBox stabilizationBox = findViewById(R.id.opt_stabilization);
        stabilizationBox.setChecked(VideoStabilization.isStabilizationPreferred(prefs));
        // A disabled box still shows the stored value, so a lower tier can see a setting it cannot
        // change.
        stabilizationBox.setEnabled(PlanLimits.hasFeature(tier, PlanLimits.PremiumFeature.VIDEO_STABILIZATION));
        stabilizationBox.setOnCheckedChangeListener((button, checked) -> {
            // Only turning the setting on is checked against the device; turning it off always
            // saves false.
            if (checked && !VideoStabilization.supportsStabilization(this, prefs)) {
                showNotSupported(button);
                return;
            }
            VideoStabilization.saveStabilizationPreference(prefs, checked);
        });

        CheckBox videoWideBox = findViewById(R.id.opt_video_wide);
        videoWideBox.setChecked(WideAngleSupport.isVideoWideEnabled(this, prefs));
        videoWideBox.setOnCheckedChangeListener((button, checked) -> {
            if (!checked) {
                WideAngleSupport.disableVideoWide(prefs);
                return;
            }
            WideAngleSupport.Camera2Choice choice = WideAngleSupport.detectCamera2Wide(this);
            // The detected choice is saved even when it is not enabled; showNotSupported then
            // unchecks the box, and this listener runs again and calls disableVideoWide.
            WideAngleSupport.saveVideoWideChoice(prefs, choice);
            if (!choice.isEnabled()) {
                showNotSupported(button);
            }
        });

        CheckBox opticalZoomBox = findViewById(R.id.opt_optical_zoom);
        opticalZoomBox.setChecked(OpticalZoomSupport.isOpticalZoomEnabled(prefs));
        opticalZoomBox.setEnabled(PlanLimits.hasFeature(tier, PlanLimits.PremiumFeature.OPTICAL_ZOOM));
        opticalZoomBox.setOnCheckedChangeListener((button, checked) -> {
            if (!checked) {
                OpticalZoomSupport.clearOpticalZoomPrefs(prefs);
                return;
            }
            OpticalZoomSupport.OpticalZoomState state = OpticalZoomSupport.detect(this);
            // The detected state is saved either way; an unsupported state unchecks the box, which
            // runs this listener again and clears the optical zoom preferences.
            OpticalZoomSupport.saveOpticalZoomState(prefs, state);
            if (!state.isEnabled()) {
                showNotSupported(button);
            }
        });

        camModeButton.setOnClickListener(view -> {
            // Steps through camModes in the order 3, 1, 2; a stored 0 or an unknown value reads as
            // index 0, so the next tap writes 1.
            int index = (camModeIndex() + 1) % camModes.length;
            prefs.edit().putInt("spCamMode", camModes[index]).apply();
            updateLabels();
        });
        // 4K is offered only with the 4K product, as RecordingSettings.is4kSelected requires.
        resolutionButton.setOnClickListener(view -> {
            // Four resolutions with the 4K product, three without it.
            int count = settings.is4kSupported() ? 4 : 3;
            int next = prefs.getInt("spResolution", 0) + 1;
            // Wraps to 0 past the last allowed index. For example, 4K stored as 3 with the product
            // gone gives next 4, which is out of range, so 0 is written; a negative stored value
            // also gives 0.
            prefs.edit().putInt("spResolution", next >= 0 && next < count ? next : 0).apply();
            updateLabels();
        });
        segmentDurationButton.setOnClickListener(view -> {
            // An unknown stored duration reads as index 1, so the next tap writes 300.
            int index = (indexOf(recordDurations, settings.getRecordDuration()) + 1) % recordDurations.length;
            prefs.edit().putInt("spRecordDuration", recordDurations[index]).apply();
            updateLabels();
        });
        segmentCountButton.setOnClickListener(view -> {
            int count = settings.getRecordCount();
            // Counts run from 1 to 10 and wrap back to 1; 10, or any value outside 1 to 9, writes
            // 1.
            prefs.edit().putInt("spRecordCount", count >= 1 && count < 10 ? count + 1 : 1).apply();
            updateLabels();
        });
        // Like the 4K resolution, the 4K bitrate comes with the 4K product.
        bitrate4kButton.setEnabled(settings.is4kSupported());
        bitrate4kButton.setOnClickListener(view -> {
            // Cycles through 20, 25 and 45; an unknown stored bitrate reads as index 1, so the
            // next tap writes 45.
            int index = (indexOf(bitrates4k, settings.get4kBitrate()) + 1) % bitrates4k.length;
            prefs.edit().putInt("sp4kBitrate", bitrates4k[index]).apply();
            updateLabels();
        });
        recordDurationButton.setOnClickListener(view -> {
            // The label array's length sets how many choices the button cycles through; the value
            // written is the seconds CameraSettings gives for the next index, not the index
            // itself.
            int count = getResources().getStringArray(R.array.opt_record_durations).length;
            int index = (CameraSettings.getRecordDurationIndex(prefs) + 1) % count;
            prefs.edit().putInt("spMotionRecordDurationSeconds", CameraSettings.recordSecondsForIndex(index)).apply();
            updateLabels();
        });
        monitoringDurationButton.setOnClickListener(view -> {
            int count = getResources().getStringArray(R.array.opt_monitoring_durations).length;
            int index = (CameraSettings.getMotionDurationIndex(prefs) + 1) % count;
            // As with record duration, the index only picks the entry, and the stored value is the
            // minutes CameraSettings maps it to.
            prefs.edit().putInt("spMotionMonitoringDurationMinutes", CameraSettings.durationMinutesForIndex(index)).apply();
            updateLabels();
        });
        motionQualityButton.setOnClickListener(view -> {
            int count = settings.is4kSupported() ? 4 : 3;
            int next = CameraSettings.getStoredQuality(prefs) + 1;
            // With four qualities allowed, 3 steps back to 0; without the 4K product, 2 steps back
            // to 0.
            prefs.edit().putInt("spMotionQuality", next < count ? next : 0).apply();
            updateLabels();
        });
        sensitivityButton.setOnClickListener(view -> {
            // Four sensitivity levels, 0 to 3, wrap through modulo, so 3 steps to 0.
            int next = (CameraSettings.getStoredSensitivity(prefs) + 1) % 4;
            prefs.edit().putInt("spMotionSensitivity", next).apply();
            updateLabels();
        });
        brightnessButton.setOnClickListener(view -> {
            int level = CameraSettings.getBrightnessLevel(prefs);
            // Level 5 steps back to 1, and any lower value steps up by one.
            prefs.edit().putInt("spMotionScreenBrightnessLevel", level < 5 ? level + 1 : 1).apply();
            updateLabels();
        });
        pinButton.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), SetupPin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });

        // Fills every button text once before any tap; each listener calls this again after it
        // writes.
        updateLabels();
    }

    private CheckBox bindCheckBox(int id, String key, boolean defaultValue) {
        CheckBox checkBox = findViewById(id);
        checkBox.setChecked(prefs.getBoolean(key, defaultValue));
        // Each change is saved at once with apply, so there is no separate save step on leaving.
        checkBox.setOnCheckedChangeListener((button, checked) -> prefs.edit().putBoolean(key, checked).apply());
        return checkBox;
    }

    /**
     * Unchecking runs the box's listener again, which clears what the check had saved.
     */
    private void showNotSupported(CompoundButton button) {
        Toast.makeText(this, R.string.opt_not_supported, Toast.LENGTH_SHORT).show();
        button.setChecked(false);
    }

    /**
     * A value that is not in the list reads as the second entry: the readers' default (60 s, 25 Mbps).
     */
    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) return i;
        }
        return 1;
    }

    private int camModeIndex() {
        int mode = prefs.getInt("spCamMode", 3);
        // Stored 1 and 2 keep their places, and everything else, 0 and 3 included, maps to the
        // floating mode at index 0.
        return mode == 1 ? 1 : mode == 2 ? 2 : 0;
    }

    private void updateLabels() {
        camModeButton.setText(getString(R.string.opt_cam_mode, getString(camModeLabels[camModeIndex()])));
        // Values other than 1, 2 and 3 read as FHD.
        int resolution = prefs.getInt("spResolution", 0);
        resolutionButton.setText(getString(R.string.opt_resolution,
                resolutionLabels[resolution >= 0 && resolution < 4 ? resolution : 0]));
        segmentDurationButton.setText(getString(R.string.opt_record_duration,
                getResources().getStringArray(R.array.clip_length_labels)[indexOf(recordDurations, settings.getRecordDuration())]));
        segmentCountButton.setText(getString(R.string.opt_record_count, settings.getRecordCount()));
        bitrate4kButton.setText(getString(R.string.opt_4k_bitrate, bitrates4k[indexOf(bitrates4k, settings.get4kBitrate())]));
        recordDurationButton.setText(getString(R.string.opt_motion_record_duration,
                getResources().getStringArray(R.array.opt_record_durations)[CameraSettings.getRecordDurationIndex(prefs)]));
        monitoringDurationButton.setText(getString(R.string.opt_motion_monitoring_duration,
                getResources().getStringArray(R.array.opt_monitoring_durations)[CameraSettings.getMotionDurationIndex(prefs)]));
        motionQualityButton.setText(getString(R.string.opt_motion_quality,
                CameraSettings.qualityLabel(CameraSettings.getStoredQuality(prefs))));
        sensitivityButton.setText(getString(R.string.opt_motion_sensitivity,
                getResources().getStringArray(R.array.opt_sensitivities)[CameraSettings.getStoredSensitivity(prefs)]));
        brightnessButton.setText(getString(R.string.opt_motion_brightness,
                CameraSettings.brightnessPercentForLevel(CameraSettings.getBrightnessLevel(prefs))));
    }

    private void goToMainMenu() {
        Intent intent = new Intent(getApplicationContext(), MainMenu.class);
        // CLEAR_TOP brings an existing MainMenu forward and drops the screens above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}

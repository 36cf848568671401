/*
 * Wraps the default SharedPreferences as typed getters and setters for recording options, gallery
 * bookkeeping and purchase flags. Every write goes through apply(), so later reads on the same
 * preferences see the new value at once while the disk write happens in the background. Many
 * public methods are aliases that share one key: spVipPackage backs isPremium, isVipMode and
 * getPurchaseStatus. Callers that use different names therefore always agree. doneReview and
 * firstGalleryVisit are copied from preferences only in the constructor. Free space and the media
 * directory come from StorageUtils, called with the stored application context.
 */
package cyvovel.aiocam;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.CamcorderProfile;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Recording, gallery and purchase settings kept in the default shared preferences.
 * Purchase flags read false until a purchase or restore sets them.
 */
public class RecordingSettings {
    /**
     * The application context, not the one passed in, so holding this object never keeps an
     * Activity alive; it backs both the preferences and the StorageUtils calls.
     */
    private final Context context;
    private final SharedPreferences prefs;

    /**
     * Read once in the constructor from spIsDoneReview and never written back by this class, so a
     * later change to the preference is not seen here.
     */
    public boolean doneReview;
    /**
     * Holds the inverse of spGalleryIntroSeen as read at construction; only setFirstGalleryVisit
     * changes it afterwards.
     */
    public boolean firstGalleryVisit;
    /**
     * Plain public strings with fixed initial values, never read from or stored in preferences.
     */
    public String ninjacamId = "recording_channel";
    public String ninjacamChannel = "Recording";
    public String motionChannel = "motion_channel";

    public RecordingSettings(Context context) {
        this.context = context.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        doneReview = prefs.getBoolean("spIsDoneReview", false);
        // A missing spGalleryIntroSeen reads as false, so a fresh install starts with
        // firstGalleryVisit true.
        firstGalleryVisit = !prefs.getBoolean("spGalleryIntroSeen", false);
    }

    private void put(String key, boolean value) {
        // apply() updates the in-memory preferences before returning, so a get on the same key
        // right after this call already returns the new value.
        prefs.edit().putBoolean(key, value).apply();
    }

    public void initialize() {
    }

    public boolean isPremium() {
        // Every purchase flag defaults to false, so an install with no stored keys has no paid
        // features.
        return prefs.getBoolean("spVipPackage", false);
    }

    public boolean isVipMode() {
        return isPremium();
    }

    public boolean getPurchaseStatus() {
        return isPremium();
    }

    public void unlockVipPackage() {
        put("spVipPackage", true);
    }

    /**
     * Sets only spVipPackage and spNoAds; the 4K, one-hour and disguise flags keep whatever they
     * held.
     */
    public void unlockAll() {
        unlockVipPackage();
        unlockNoAds();
    }

    public boolean isAdFree() {
        return prefs.getBoolean("spNoAds", false);
    }

    public boolean isNoAds() {
        return isAdFree();
    }

    public boolean isBannerAdDisabled() {
        // Banner ads follow spNoAds alone, so a VIP-only purchase still leaves banners on while
        // interstitials below are off.
        return isAdFree();
    }

    public boolean isInterstitialAdDisabled() {
        // Either flag suppresses interstitials: with spVipPackage true and spNoAds false this
        // returns true while isBannerAdDisabled returns false.
        return isPremium() || isAdFree();
    }

    public void unlockNoAds() {
        put("spNoAds", true);
    }

    public void enableNoAds() {
        unlockNoAds();
    }

    public boolean has4kVideo() {
        return prefs.getBoolean("spPurchase4K", false);
    }

    public boolean isPurchase4K() {
        return has4kVideo();
    }

    public void unlock4kVideo() {
        put("spPurchase4K", true);
    }

    public void setPurchase4K() {
        unlock4kVideo();
    }

    public boolean hasLongRecording() {
        return prefs.getBoolean("spRecord1Hour", false);
    }

    public boolean isRecord1Hour() {
        return hasLongRecording();
    }

    public boolean hasFullAccess() {
        // Reads the same spRecord1Hour key as hasLongRecording; there is no separate full-access
        // preference.
        return hasLongRecording();
    }

    public void unlockRecordingHour() {
        put("spRecord1Hour", true);
    }

    public void enableRecord1Hour() {
        unlockRecordingHour();
    }

    public boolean hasFakePin() {
        return prefs.getBoolean("spDisguise", false);
    }

    public boolean isDisguiseEnabled() {
        return hasFakePin();
    }

    public boolean isDisguiseActive() {
        return hasFakePin();
    }

    public void unlockIconDisguise() {
        put("spDisguise", true);
    }

    public void enableDisguise() {
        unlockIconDisguise();
    }

    public void clearProState() {
        disableCovertMode();
    }

    public void resetSubscriptionFeatures() {
        disableCovertMode();
    }

    public void disableCovertMode() {
    }

    public boolean isLicensed() {
        return prefs.getBoolean("spLicensed", false);
    }

    /**
     * True only on the first call ever for this key on this install; a second call returns false,
     * because the flag stays stored.
     */
    public boolean claimReward10() {
        return claimOnce("spReward10Claimed");
    }

    public boolean claimReward50() {
        return claimOnce("spReward50Claimed");
    }

    /**
     * Reads the flag, then writes it; the result tells the caller whether it was the one that set
     * it. Once set, the flag is never cleared by this class.
     */
    private boolean claimOnce(String key) {
        if (prefs.getBoolean(key, false)) return false;
        put(key, true);
        return true;
    }

    public boolean detect4kSupport() {
        // Queries the camcorder profiles for QUALITY_2160P each time; the answer is not stored,
        // and no method here reads it.
        return CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_2160P);
    }

    public boolean is4kSupported() {
        // Returns the spPurchase4K purchase flag rather than the device query above, so
        // is4kSelected depends on the purchase alone.
        return has4kVideo();
    }

    public int getGalleryCount() {
        // Starts at 0 and is kept only by the increment and decrement methods here; nothing counts
        // the files on disk.
        return prefs.getInt("spGalleryCount", 0);
    }

    public int getPhotoCount() {
        return getGalleryCount();
    }

    public int getMediaCount() {
        return getGalleryCount();
    }

    public void incrementGalleryCount() {
        // Reads the current value, then writes it plus one. Two calls on a count of 0 leave 2.
        prefs.edit().putInt("spGalleryCount", getGalleryCount() + 1).apply();
    }

    public void decrementGalleryCount(int count) {
        // Clamps at zero: a count of 3 decremented by 5 stores 0, not -2. A negative argument
        // raises the count instead.
        prefs.edit().putInt("spGalleryCount", Math.max(0, getGalleryCount() - count)).apply();
    }

    public void addDeletedFiles(int count) {
        decrementGalleryCount(count);
    }

    public int getMaxAlbum() {
        // A fixed limit of 100; no preference changes it.
        return 100;
    }

    public int getMaxPhotos() {
        return getMaxAlbum();
    }

    public int getMediaLimit() {
        return getMaxAlbum();
    }

    public boolean canAddToGallery(int count) {
        // Inclusive limit: 99 stored plus 1 gives 100 and is allowed, while 99 plus 2 gives 101
        // and is refused.
        return getGalleryCount() + count <= getMaxAlbum();
    }

    public boolean isRepeatRecording() {
        return prefs.getBoolean("spRepRecording", false);
    }

    public void setRepeatRecording(boolean repeat) {
        put("spRepRecording", repeat);
    }

    public int getRecordCountStatic() {
        // Both record counters default to 1 when the key is absent.
        return prefs.getInt("spRecNumStatic", 1);
    }

    public void setRecordCountStatic(int count) {
        prefs.edit().putInt("spRecNumStatic", count).apply();
    }

    public int getRecordCount() {
        return prefs.getInt("spRecordCount", 1);
    }

    public int getRecordDuration() {
        // Defaults to 60 when unset. The unit depends on the callers.
        return prefs.getInt("spRecordDuration", 60);
    }

    public boolean isCamera2Enabled() {
        return prefs.getBoolean("spCamera2", true);
    }

    public void setCamera2Enabled(boolean enabled) {
        put("spCamera2", enabled);
    }

    public boolean isQuickRecord() {
        return prefs.getBoolean("spQuickRecord", false);
    }

    public boolean opensRecorderOnStart() {
        return isQuickRecord();
    }

    public boolean isOptimizeEnabled() {
        return prefs.getBoolean("spOptimize", true);
    }

    public boolean is4kSelected() {
        // True only when the 4K purchase flag is set and the stored spResolution value is exactly
        // 3; any other stored value, or the default 0, gives false.
        return is4kSupported() && prefs.getInt("spResolution", 0) == 3;
    }

    public boolean is4kEnabled() {
        return is4kSelected();
    }

    public boolean isRecordingEnabled() {
        return is4kSelected();
    }

    public boolean isLowLightEnabled() {
        return is4kSelected();
    }

    public int get4kBitrate() {
        return prefs.getInt("sp4kBitrate", 25);
    }

    public boolean hasEnoughFreeSpace() {
        // The constant is 21,474,836,480. The L on the first factor makes the product long; in int
        // arithmetic it would overflow past 2^31. Free space equal to the constant passes.
        return StorageUtils.getStorageStats(context).getAvailable() >= 20L * 1024 * 1024 * 1024;
    }

    public File getStorageDir() {
        return StorageUtils.getPreferredDir(context);
    }

    public File getMediaDirectory() {
        return getStorageDir();
    }

    public boolean isVibrationEnabled() {
        return prefs.getBoolean("spVibration", true);
    }

    public boolean isAutoFocus() {
        return prefs.getBoolean("spAutoFocus", false);
    }

    public boolean isFocusEnabled() {
        return prefs.getBoolean("spEnableFocus", false);
    }

    public void setCamCrash(boolean crashed) {
        put("spCamCrash", crashed);
    }

    public boolean isBackground() {
        return prefs.getBoolean("spBackground", false);
    }

    public void setBackground(boolean background) {
        put("spBackground", background);
    }

    public boolean isFloatingCamActive() {
        return prefs.getBoolean("spFloatingCamActive", false);
    }

    public void setFloatingCamActive(boolean active) {
        put("spFloatingCamActive", active);
    }

    public boolean isLimitWarningPending() {
        return prefs.getBoolean("spLimitWarningPending", false);
    }

    public void setLimitWarningPending(boolean pending) {
        put("spLimitWarningPending", pending);
    }

    public void setFirstGalleryVisit(boolean first) {
        // Keeps the field and the stored flag in step by writing the opposite value: true stores
        // spGalleryIntroSeen false, so the next RecordingSettings also sees a first visit.
        firstGalleryVisit = first;
        put("spGalleryIntroSeen", !first);
    }

    public void setGalleryIntroSeen(boolean seen) {
        // Writes only the preference. firstGalleryVisit on this instance keeps its old value until
        // a new RecordingSettings reads it.
        put("spGalleryIntroSeen", seen);
    }

    public boolean isShowDateEnabled() {
        // Defaults to true; the next getter also defaults to true, while deleting after export
        // defaults to false.
        return prefs.getBoolean("spShowDate", true);
    }

    public boolean isExitInterstitialEnabled() {
        return prefs.getBoolean("spExitInterstitial", true);
    }

    public boolean isDeleteAfterExport() {
        return prefs.getBoolean("spDeleteAfterExport", false);
    }
}

/*
 * Robolectric tests of RecordingSettings and the small preference helpers around it, all reading
 * and writing the application's default shared preferences, which Robolectric starts empty for
 * each test. Most tests build a RecordingSettings, call a setter or write a raw key such as
 * spResolution or spGalleryCount, then read back through a new instance or the same one. This pins
 * both the stored keys and the getter names. The purchase test keeps its setter list and grant
 * table in the same order. The recovery test depends on the static session tracker and the static
 * CameraRecorder.isRecording flag.
 */
package cyvovel.aiocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RecordingSettings: unpaid defaults, the purchase flags and their names, and the small recorder preference rules. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The application context every RecordingSettings here is built from.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The store RecordingSettings reads: keys written here, such as spResolution, change what its
     * getters return.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

    /** Each entitlement with every name that reads it; all names must agree. */
    private static Map<String, Predicate<RecordingSettings>[]> entitlements() {
        // Insertion order is kept so failures name entitlements in a fixed order; a new map is
        // built on each call.
        Map<String, Predicate<RecordingSettings>[]> map = new LinkedHashMap<>();
        // Every predicate in a group must return the same value; vip, for instance, is read
        // through isPremium, isVipMode and getPurchaseStatus together.
        map.put("vip", group(RecordingSettings::isPremium, RecordingSettings::isVipMode, RecordingSettings::getPurchaseStatus));
        map.put("noAds", group(RecordingSettings::isAdFree, RecordingSettings::isNoAds, RecordingSettings::isBannerAdDisabled));
        map.put("interstitialOff", group(RecordingSettings::isInterstitialAdDisabled));
        map.put("4k", group(RecordingSettings::has4kVideo, RecordingSettings::isPurchase4K, RecordingSettings::is4kSupported));
        map.put("hour", group(RecordingSettings::hasLongRecording, RecordingSettings::isRecord1Hour, RecordingSettings::hasFullAccess));
        map.put("disguise", group(RecordingSettings::hasFakePin, RecordingSettings::isDisguiseEnabled, RecordingSettings::isDisguiseActive));
        map.put("licensed", group(RecordingSettings::isLicensed));
        return map;
    }

    /**
     * Generic varargs arrive as an array of Predicate, which Java cannot create directly; the
     * annotation suppresses the heap-pollution warning for this helper, which only returns that
     * array.
     */
    @SafeVarargs
    private static Predicate<RecordingSettings>[] group(Predicate<RecordingSettings>... readers) {
        return readers;
    }

    /**
     * Checks every reader of every entitlement, not only the expected ones, so a setter that also
     * turns on a flag outside expected fails with the setter and entitlement names in the message.
     */
    private void assertGranted(String setter, Set<String> expected) {
        // A fresh instance, as the screens that read the flag make their own.
        RecordingSettings reader = new RecordingSettings(ctx);
        for (Map.Entry<String, Predicate<RecordingSettings>[]> e : entitlements().entrySet()) {
            for (Predicate<RecordingSettings> name : e.getValue()) {
                assertEquals(setter + " -> " + e.getKey(), expected.contains(e.getKey()), name.test(reader));
            }
        }
    }

    /** Every entitlement reads false until paid; each setter the purchase/restore paths call grants exactly its own flags. */
    @Test
    public void entitlementsUnpaidByDefaultAndSettersGrantThem() {
        // With nothing written, every reader must return false.
        assertGranted("none", new HashSet<>());
        Map<String, Consumer<RecordingSettings>> setters = new LinkedHashMap<>();
        setters.put("unlockVipPackage", RecordingSettings::unlockVipPackage);
        setters.put("unlockAll", RecordingSettings::unlockAll);
        setters.put("unlockNoAds", RecordingSettings::unlockNoAds);
        setters.put("enableNoAds", RecordingSettings::enableNoAds);
        setters.put("unlock4kVideo", RecordingSettings::unlock4kVideo);
        setters.put("setPurchase4K", RecordingSettings::setPurchase4K);
        setters.put("unlockRecordingHour", RecordingSettings::unlockRecordingHour);
        setters.put("enableRecord1Hour", RecordingSettings::enableRecord1Hour);
        setters.put("unlockIconDisguise", RecordingSettings::unlockIconDisguise);
        setters.put("enableDisguise", RecordingSettings::enableDisguise);
        // Row i belongs to the i-th setter in insertion order: unlockVipPackage turns on every vip
        // name and isInterstitialAdDisabled while isAdFree stays false, and unlockAll adds noAds
        // to that. Reordering either list breaks the pairing.
        String[][] grants = {{"vip", "interstitialOff"}, {"vip", "noAds", "interstitialOff"}, {"noAds", "interstitialOff"},
                {"noAds", "interstitialOff"}, {"4k"}, {"4k"}, {"hour"}, {"hour"}, {"disguise"}, {"disguise"}};
        int i = 0;
        for (Map.Entry<String, Consumer<RecordingSettings>> setter : setters.entrySet()) {
            // Clearing before each setter keeps earlier grants from carrying over, so each row
            // lists only that setter's flags.
            prefs.edit().clear().commit();
            // The setter runs on one instance and assertGranted reads through another, so the
            // grant must be persisted, not only held in memory.
            setter.getValue().accept(new RecordingSettings(ctx));
            assertGranted(setter.getKey(), new HashSet<>(Arrays.asList(grants[i++])));
        }
    }

    /** The menu passes isPremium and the recorder isVipMode to the quota stores: one value, so no refill between them. */
    @Test
    public void vipNamesKeepOneQuotaTier() {
        RecordingSettings settings = new RecordingSettings(ctx);
        settings.unlockVipPackage();
        AlbumCreditStore credits = new AlbumCreditStore(ctx);
        TimeQuotaStore quota = new TimeQuotaStore(ctx);
        // Spending uses the isPremium value and the remaining count uses isVipMode; 55 left after
        // spending 5 holds only while both names report the same tier.
        assertTrue(credits.spend(5, settings.isPremium(), false));
        assertEquals(55, credits.getRemaining(settings.isVipMode(), false));
        assertTrue(quota.startSession(settings.isVipMode(), false));
        quota.consumeTime(1000L, settings.isVipMode(), false);
        // Time consumed under isVipMode is read back under isPremium and getPurchaseStatus; each
        // must show the same 1000 ms.
        assertEquals(1000L, quota.getUsedTime(settings.isPremium(), false));
        assertEquals(1000L, quota.getUsedTime(settings.getPurchaseStatus(), false));
    }

    /** 4K recording needs both the chosen resolution (3) and the 4K purchase. */
    @Test
    public void fourKSelectionNeedsThePurchase() {
        // Resolution 3 is written before the instance is built; without the 4K purchase it still
        // does not count as selected.
        prefs.edit().putInt("spResolution", 3).commit();
        RecordingSettings settings = new RecordingSettings(ctx);
        assertFalse(settings.is4kSelected());
        assertFalse(settings.isLowLightEnabled());
        settings.setPurchase4K();
        assertTrue(settings.is4kSelected());
        assertTrue(settings.is4kEnabled());
        prefs.edit().putInt("spResolution", 0).commit();
        assertFalse(settings.isRecordingEnabled());
    }

    @Test
    public void rewardsClaimedOnceEach() {
        RecordingSettings settings = new RecordingSettings(ctx);
        assertTrue(settings.claimReward10());
        // A second instance still refuses the same reward, so the claim is stored, not kept per
        // instance.
        assertFalse(new RecordingSettings(ctx).claimReward10());
        // claimReward50 is tracked apart from claimReward10, and refuses a second claim even on
        // the same instance.
        assertTrue(settings.claimReward50());
        assertFalse(settings.claimReward50());
    }

    /** Defaults the recorder, gallery and menu rely on before anything is written. */
    @Test
    public void readerDefaults() {
        RecordingSettings s = new RecordingSettings(ctx);
        assertEquals(1, s.getRecordCountStatic());
        assertEquals(1, s.getRecordCount());
        assertEquals(60, s.getRecordDuration());
        assertTrue(s.isCamera2Enabled());
        assertTrue(s.isOptimizeEnabled());
        assertTrue(s.isShowDateEnabled());
        assertFalse(s.isRepeatRecording());
        assertFalse(s.opensRecorderOnStart());
        assertFalse(s.isBackground());
        assertFalse(s.isDeleteAfterExport());
        // doneReview and firstGalleryVisit are fields filled when the instance is built, read
        // without a getter.
        assertFalse(s.doneReview);
        assertTrue(s.firstGalleryVisit);
        assertEquals(0, s.getGalleryCount());
        // setFirstGalleryVisit persists: an instance built afterwards reads false.
        s.setFirstGalleryVisit(false);
        assertFalse(new RecordingSettings(ctx).firstGalleryVisit);
    }

    @Test
    public void galleryCountAndCap() {
        RecordingSettings s = new RecordingSettings(ctx);
        s.incrementGalleryCount();
        s.incrementGalleryCount();
        // Five deletions after only two additions: the media count still reads 0.
        s.addDeletedFiles(5);
        assertEquals(0, s.getMediaCount());
        // The count is written behind the existing instance and canAddToGallery sees it, so the
        // stored count is read on each call. With 99 stored, one more (100) is allowed and two
        // more (101) are refused.
        prefs.edit().putInt("spGalleryCount", 99).commit();
        assertTrue(s.canAddToGallery(1));
        assertFalse(s.canAddToGallery(2));
    }

    /** A stop from the notification asks the recorder to return to the menu once. */
    @Test
    public void returnToMenuConsumedOnce() {
        // Nothing set: consuming returns false.
        assertFalse(ReturnToMenuPrefs.consumeReturnToMainMenu(prefs));
        ReturnToMenuPrefs.setReturnToMainMenu(prefs);
        // Consuming returns true and clears the flag, so the next call returns false.
        assertTrue(ReturnToMenuPrefs.consumeReturnToMainMenu(prefs));
        assertFalse(ReturnToMenuPrefs.consumeReturnToMainMenu(prefs));
        ReturnToMenuPrefs.setReturnToMainMenu(prefs);
        // Clearing removes a set flag without consuming it.
        ReturnToMenuPrefs.clearReturnToMainMenu(prefs);
        assertFalse(ReturnToMenuPrefs.consumeReturnToMainMenu(prefs));
    }

    /** Persisted recording flags with no live recorder session are cleared; a live session keeps them. */
    @Test
    public void orphanedRecordingStateCleared() {
        // With no recording flags stored there is nothing to clear, and false is returned.
        assertFalse(OrphanRecordingRecovery.clearOrphanedState(prefs));
        prefs.edit().putBoolean("spRecording", true).putBoolean("spRepRecording", true).putInt("spRecNumStatic", 4)
                .putLong("spRecordingSequenceStartedAtElapsed", 5L).commit();
        // A live session from the static tracker marks the stored flags as belonging to a running
        // recorder, so recovery must leave them.
        long session = RecordingSessionTracker.startSession();
        try {
            assertFalse(OrphanRecordingRecovery.clearOrphanedState(prefs));
            assertTrue(prefs.getBoolean("spRecording", false));
        } finally {
            // Ending the session in finally keeps the static tracker from reporting a live session
            // to later steps and tests even when an assert fails.
            RecordingSessionTracker.endSession(session);
        }
        // Set so the test can show that recovery also resets the static recording flag.
        CameraRecorder.isRecording = true;
        assertTrue(OrphanRecordingRecovery.clearOrphanedState(prefs));
        RecordingSettings s = new RecordingSettings(ctx);
        assertFalse(prefs.getBoolean("spRecording", true));
        assertFalse(s.isRepeatRecording());
        // The cleared count reads back as its default of 1, not the stored 4, and the sequence
        // start key is removed outright.
        assertEquals(1, s.getRecordCountStatic());
        assertFalse(prefs.contains("spRecordingSequenceStartedAtElapsed"));
        assertFalse(CameraRecorder.isRecording);
    }
}

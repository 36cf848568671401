/*
 * Persists local pro subscription state in a private preferences file and derives the billing day
 * and expiry from it. activate records a purchase under a static lock, keeping the first start
 * time and product once set, only moving the stored start time forward, and storing a SHA-256
 * fingerprint of the purchase token instead of the token; it returns whether the purchase counts
 * as replacing the active one. clear resets the current fields but keeps the first-start record.
 * Getters read without the lock and fall back to defaults for missing or unknown values.
 */
package cyvovel.aiocam;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class ProSubscriptionStore {
    static final String productMONTH = "pro_subscription_month";
    static final String productVIP = "pro_subscription_month_vip";

    private static final String keyFirstStartedAt = "first_started_at_millis";
    private static final String keyFirstProductId = "first_product_id";
    private static final String keyActive = "active";
    private static final String keyStartedAt = "started_at_millis";
    private static final String keyProductId = "product_id";
    private static final String keyAutoRenewing = "auto_renewing";
    private static final String keyPurchaseTokenFingerprint = "purchase_token_fingerprint";
    /**
     * Static because every instance uses the same preferences file, so all writes serialize on one
     * lock.
     */
    private static final Object lock = new Object();

    private final SharedPreferences prefs;

    ProSubscriptionStore(Context ctx) {
        prefs = ctx.getApplicationContext()
                .getSharedPreferences("pro_subscription_state", Context.MODE_PRIVATE);
    }

    static LocalDate computeExpiry(LocalDate today, boolean active, long startedAt, int dayOfMonth, Boolean autoRenewing) {
        // No expiry is reported unless the subscription is active, has a start time and is known
        // to auto-renew; a null autoRenewing counts as not renewing.
        if (!active || startedAt <= 0L || !Boolean.TRUE.equals(autoRenewing)) return null;
        return BillingCycles.nextResetDate(today, true, dayOfMonth);
    }

    static String sha256Hex(String token) {
        // An empty token maps to an empty fingerprint, which activate treats as absent and does
        // not store.
        if (token.isEmpty()) return "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(token.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            // Each byte becomes two lowercase hex digits, giving 64 characters; masking with 0xFF
            // stops negative bytes from sign-extending.
            for (byte b : bytes) sb.append(String.format(Locale.US, "%02x", b & 0xFF));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    static String productIdFor(boolean vip) { return vip ? productVIP : productMONTH; }

    static boolean isProProduct(String productId) {
        return productMONTH.equals(productId) || productVIP.equals(productId);
    }

    static boolean shouldReplaceActive(boolean active, long storedPurchaseTimeMillis, String storedFingerprint,
                                       long incomingPurchaseTimeMillis, String incomingFingerprint) {
        // Example: stored time 1000 with fingerprint a and incoming 1000 with fingerprint b
        // returns true; incoming 900 with the same fingerprint returns false.
        if (!active || storedPurchaseTimeMillis <= 0L) return true;
        if (incomingPurchaseTimeMillis > storedPurchaseTimeMillis) return true;
        return storedFingerprint != null && !storedFingerprint.isEmpty()
                && !incomingFingerprint.isEmpty() && !storedFingerprint.equals(incomingFingerprint);
    }

    String getProductId() {
        String productId = prefs.getString(keyProductId, productMONTH);
        // An unknown stored id falls back to the monthly product.
        return isProProduct(productId) ? productId : productMONTH;
    }

    Boolean getAutoRenewing() {
        // Null means the value was never stored, which computeExpiry treats as not renewing.
        return prefs.contains(keyAutoRenewing) ? prefs.getBoolean(keyAutoRenewing, false) : null;
    }

    LocalDate getExpiryDate() {
        return computeExpiry(LocalDate.now(), isActive(), getStartedAt(), getStartDayOfMonth(), getAutoRenewing());
    }

    String getFirstProductId() {
        return prefs.getString(keyFirstProductId, "");
    }

    long getFirstStartedAt() {
        return prefs.getLong(keyFirstStartedAt, 0L);
    }

    int getStartDayOfMonth() {
        long startedAt = getStartedAt();
        // Without a start time the billing day defaults to the 1st; otherwise it is the day of
        // month in the device's current time zone.
        if (startedAt <= 0L) return 1;
        return Instant.ofEpochMilli(startedAt)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
                .getDayOfMonth();
    }

    long getStartedAt() {
        return prefs.getLong(keyStartedAt, 0L);
    }

    boolean isActive() {
        return prefs.getBoolean(keyActive, false);
    }

    void clear() {
        synchronized (lock) {
            // The first-start fields are kept so the earliest purchase stays recorded after the
            // subscription ends.
            prefs.edit()
                    .putBoolean(keyActive, false)
                    .remove(keyStartedAt)
                    .remove(keyProductId)
                    .remove(keyAutoRenewing)
                    .remove(keyPurchaseTokenFingerprint)
                    .apply();
        }
    }

    boolean activate(long startedAt, String productId, boolean autoRenewing, String purchaseToken) {
        synchronized (lock) {
            // Unknown products are rejected before anything is written.
            if (!isProProduct(productId)) {
                return false;
            }
            boolean wasActive = isActive();
            long previousStartedAt = getStartedAt();
            // Previous values are read before editing so the replacement decision compares against
            // the old state.
            String previousFingerprint = prefs.getString(keyPurchaseTokenFingerprint, "");
            String incomingFingerprint = sha256Hex(purchaseToken);
            boolean replacesActive = shouldReplaceActive(
                    wasActive, previousStartedAt, previousFingerprint, startedAt, incomingFingerprint);

            SharedPreferences.Editor editor = prefs.edit().putBoolean(keyActive, true);
            // The first start is written once and only with a positive time.
            if (!prefs.contains(keyFirstStartedAt) && startedAt > 0L) {
                editor.putLong(keyFirstStartedAt, startedAt);
                editor.putString(keyFirstProductId, productId);
            }
            editor.putString(keyProductId, productId)
                    .putBoolean(keyAutoRenewing, autoRenewing);
            // While active, the start time only moves forward, so an older purchase reported later
            // cannot pull it back; Math.max clamps a negative time to 0.
            if (!wasActive || previousStartedAt <= 0L || startedAt > previousStartedAt) {
                editor.putLong(keyStartedAt, Math.max(0L, startedAt));
            }
            // An empty fingerprint leaves the previous one in place.
            if (!incomingFingerprint.isEmpty()) {
                editor.putString(keyPurchaseTokenFingerprint, incomingFingerprint);
            }
            // apply updates memory at once, so the next activate inside the lock already sees
            // these values.
            editor.apply();
            return replacesActive;
        }
    }
}

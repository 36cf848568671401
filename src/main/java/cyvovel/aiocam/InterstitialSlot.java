/*
 * Holds the lifecycle of a single interstitial: at most one pending request, one cached ad with an
 * expiry time, and an in-use flag while it is shown. Request ids start at 1, so 0 always means no
 * request, and complete or fail with a stale id change nothing. armed lets clearReady cancel a
 * pending load while keeping its id, so the late result frees the slot but is dropped.
 */
package cyvovel.aiocam;

final class InterstitialSlot {
    private long lastIssuedId;
    private long pendingId;
    private Object readyAd;
    private boolean armed;
    private boolean inUse;
    private long readyUntil;
    private long retryAfter;

    static boolean hasEnoughMemory(long max, long total, long free, boolean lowMemory) {
        if (lowMemory || max <= 0L) return false;
        long used = Math.max(0L, total - free);
        long available = max - used;
        // Example: max 256 MiB, total 100 MiB, free 20 MiB gives used 80, available 176 and
        // required max(32, 64) = 64 MiB, so the check passes.
        long requiredFreeMemory = Math.max(33_554_432L, max / 4L);
        return available >= requiredFreeMemory;
    }

    private void expireStale(long now) {
        if (readyAd != null && now >= readyUntil) readyAd = null;
    }

    long reserve(long now) {
        expireStale(now);
        if (pendingId != 0L || readyAd != null || inUse || now < retryAfter) return 0L;
        pendingId = ++lastIssuedId;
        armed = true;
        return pendingId;
    }

    boolean complete(long requestId, Object ad, long now, long ttl) {
        if (requestId == 0L || requestId != pendingId) return false;
        pendingId = 0L;
        if (!armed || ad == null) return false;
        readyAd = ad;
        readyUntil = now + ttl;
        return true;
    }

    void clearReady() {
        readyAd = null;
        armed = false;
    }

    void fail(long requestId, long now, long backoff) {
        if (requestId != 0L && requestId == pendingId) {
            pendingId = 0L;
            retryAfter = now + backoff;
        }
    }

    void release() {
        inUse = false;
    }

    boolean isReady(long now) {
        expireStale(now);
        return readyAd != null && !inUse;
    }

    Object take(long now) {
        if (!isReady(now)) return null;
        Object ad = readyAd;
        readyAd = null;
        inUse = true;
        return ad;
    }
}

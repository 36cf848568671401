/*
 * Exposes two public, mutable static int fields holding fixed numeric values.
 */
package cyvovel.aiocam;

public abstract class ResourceIdsPrimary {
    public static int primaryLabel = 2131623936;
    public static int secondaryLabel = 2131623937;
}

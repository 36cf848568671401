/*
 * Exposes one resource identifier as a public static int.
 */
package cyvovel.aiocam;

public abstract class ExtraResourceIds {
    /**
     * Not final, so any code may reassign it.
     */
    public static int resId2131951813 = 2131951813;
}

package cyvovel.aiocam;

/**
 * resourceId is public, static and not final, so any code can reassign it.
 */
public abstract class AppConstants {

    /** Resource identifier. */
    public static int resourceId = 2130903051;
}

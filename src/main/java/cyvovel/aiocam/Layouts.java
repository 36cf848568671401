/*
 * Holds the overlay layout that FloatingCam inflates for its window.
 */
package cyvovel.aiocam;

/**
 * Resource ids (layout) read by the code under this name; each points at its R field.
 */
public abstract class Layouts {
    public static int floatingView = R.layout.floating_view;
}

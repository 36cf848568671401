/*
 * Re-exposes the style id R.style.sheet_animation as a static field.
 */
package cyvovel.aiocam;

/**
 * Resource ids (style) read by the code under this name; each points at its R field.
 */
public abstract class StyleResIds {
    public static int sheet_animation = R.style.sheet_animation;
}

/*
 * Declares an empty abstract public class with no members or behavior.
 */
package cyvovel.aiocam;

public abstract class PlaceholderBase2 {
}

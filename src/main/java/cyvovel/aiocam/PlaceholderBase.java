/*
 * Empty abstract class with no members, so it cannot be instantiated.
 */
package cyvovel.aiocam;

public abstract class PlaceholderBase {
}

/*
 * Declares an empty abstract class that can serve only as a supertype.
 */
package cyvovel.aiocam;

public abstract class UnusedMarkerBase {
}

/*
 * Declares an empty abstract class that has no fields or methods.
 */
package cyvovel.aiocam;

public abstract class ReservedMarkerD {
}

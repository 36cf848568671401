/*
 * Declares an empty public abstract class with no members or behavior.
 */
package cyvovel.aiocam;

public abstract class ReservedBase {
}

/*
 * Declares an empty public abstract class without any fields or methods.
 */
package cyvovel.aiocam;

public abstract class UnusedBase {
}

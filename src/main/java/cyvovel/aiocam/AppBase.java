/*
 * Declares an empty abstract base class with no members or behavior.
 */
package cyvovel.aiocam;

public abstract class AppBase {}

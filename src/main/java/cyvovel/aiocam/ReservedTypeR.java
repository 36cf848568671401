/*
 * Declares an empty public abstract class with no members.
 */
package cyvovel.aiocam;

public abstract class ReservedTypeR {}

/*
 * Empty abstract class with no state or methods, serving only as a supertype.
 */
package cyvovel.aiocam;

public abstract class RecordingStateBase {}

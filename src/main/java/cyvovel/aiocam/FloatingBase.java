/*
 * Empty abstract class with no members and no behaviour.
 */
package cyvovel.aiocam;

public abstract class FloatingBase {
}

/*
 * An abstract class without fields or methods; it cannot be instantiated directly.
 */
package cyvovel.aiocam;

public abstract class EmptyStub {
}

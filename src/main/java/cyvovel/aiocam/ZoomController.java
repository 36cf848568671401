/*
 * Declares an abstract class with no fields, methods or constructors.
 */
package cyvovel.aiocam;

public abstract class ZoomController {

}

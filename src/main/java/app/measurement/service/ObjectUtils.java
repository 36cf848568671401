/*
 * Same null-safe equality as NullSafeEquals: identical references, including two nulls, count as
 * equal.
 */
package app.measurement.service;

public abstract class ObjectUtils {

    public static boolean equal(Object obj1, Object obj2) {
        if (obj1 != obj2) {
            return obj1 == null ? false : obj1.equals(obj2);
        }
        return true;
    }
}

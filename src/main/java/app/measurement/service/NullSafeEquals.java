/*
 * Null-safe equality: the same reference, including two nulls, is equal; a null obj1 with a
 * non-null obj2 is not; otherwise obj1.equals(obj2) decides.
 */
package app.measurement.service;

public abstract class NullSafeEquals {

        public static boolean equal(Object obj1, Object obj2) {
            if (obj1 != obj2) {
                return obj1 == null ? false : obj1.equals(obj2);
            }
            return true;
        }
}

/*
 * Abstract source of ints whose DEFAULT instance forwards both nextInt calls to an implementation
 * that Platform.current.defaultRandom() picks once, when the class is initialized.
 */
package random;

import platform.Platform;
import runtime.ConstructorMarker;

import java.io.Serializable;

public abstract class Random2 {
    public static final Default DEFAULT = new Default(null);
    /**
     * This field is initialized after DEFAULT in textual order; Default reads it only when a
     * method runs, not in its constructor.
     */
    private static final Random2 defaultImpl = Platform.current.defaultRandom();

    // Delegates every call to the platform's default implementation
    public static final class Default extends Random2 implements Serializable {
        private Default() {
        }

        /**
         * The ConstructorMarker is ignored; DEFAULT is built through this constructor with null.
         */
        public Default(ConstructorMarker marker) {
            this();
        }

        @Override // random.Random2
        public int nextInt() {
            return Random2.getDefault().nextInt();
        }

        @Override // random.Random2
        public int nextInt(int bound) {
            return Random2.getDefault().nextInt(bound);
        }
    }

    public static final Random2 getDefault() {
        return defaultImpl;
    }

    public abstract int nextInt();

    public abstract int nextInt(int bound);
}

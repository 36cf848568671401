package j$.util.function;

/**
 * Wraps a java.util.function.Predicate so that it can be used as a
 * j$.util.function.Predicate.
 */
public final class Predicate$VivifiedWrapper implements Predicate {
    final java.util.function.Predicate delegate;

    /**
     * Only convert builds instances, so delegate is never null.
     */
    private Predicate$VivifiedWrapper(java.util.function.Predicate delegate) {
        this.delegate = delegate;
    }

    public static Predicate convert(java.util.function.Predicate predicate) {
        // A null predicate yields null rather than a wrapper, so callers must handle a null
        // result.
        if (predicate == null) {
            return null;
        }
        return new Predicate$VivifiedWrapper(predicate);
    }

    // Tests the argument with the wrapped predicate.
    @Override
    public boolean l(Object obj) {
        return delegate.test(obj);
    }
}

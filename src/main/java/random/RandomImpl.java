/*
 * Gives RandomBase a java.util.Random taken from RandomStorage on each getRandom call, checked for
 * null under the label "implStorage.get()" before the cast.
 */
package random;

import runtime.NullChecks;

import java.util.Random;

public final class RandomImpl extends RandomBase {
    // Holds one Random instance per thread
    private final RandomStorage storage = new RandomStorage();

    @Override
    public Random getRandom() {
        Object obj = this.storage.get();
        NullChecks.checkExpressionNotNull(obj, "implStorage.get()");
        return (Random) obj;
    }
}

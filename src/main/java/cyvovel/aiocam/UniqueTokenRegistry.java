/*
 * Accepts each non-empty token once while enabled; a repeat, a null or empty token, or a disabled
 * call returns false and stores nothing.
 */
package cyvovel.aiocam;

import java.util.HashSet;
import java.util.Set;

final class UniqueTokenRegistry {
    private final Set<String> registeredTokens = new HashSet<>();

    boolean tryRegister(boolean enabled, String token) {
        return enabled && token != null && !token.isEmpty() && registeredTokens.add(token);
    }
}

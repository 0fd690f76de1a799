/*
 * Serializable singleton context that hashes to zero and prints as EmptyCoroutineContext.
 */
package kotlin.coroutines;

import java.io.Serializable;

public final class EmptyContext implements Serializable {
    public static final EmptyContext INSTANCE = new EmptyContext();

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}

/*
 * Key pairing a class with a default-value function, which the constructor always sets to the
 * shared DefaultInitializer instance.
 */
package app.extras;

import androidx.lifecycle.DefaultInitializer;

import functions.UnaryFunction;

public final class TypedKey {
    public final Class type;
    public final UnaryFunction defaults;

    public TypedKey(Class type) {
        DefaultInitializer defaultValue = DefaultInitializer.INSTANCE;
        this.type = type;
        defaults = defaultValue;
    }
}

/*
 * Builds a new Extras whose map starts with every entry of another.
 */
package app.extras;

public final class ExtrasCopy extends Extras {
    public ExtrasCopy(Extras initialExtras) {
        super();
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        map.putAll(initialExtras.map);
    }
}

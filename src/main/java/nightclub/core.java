/*
 * Loading this class loads the nightclub.core namespace. Each overridden Object method, and main,
 * looks up a var and calls its function when one is bound. Otherwise the Object methods use the
 * superclass default, while main throws.
 */
package nightclub;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

/**
 * Entry class that forwards its methods to the matching functions in the
 * nightclub.core namespace, falling back to the default behaviour when a
 * function is not defined.
 */
public class core {
    /**
     * These vars are interned before the static block loads the namespace, because Java runs
     * static initializers in textual order; loading the namespace then binds them.
     */
    private static final Var mainVar = Var.internPrivate("nightclub.core", "-main");
    private static final Var equalsVar = Var.internPrivate("nightclub.core", "-equals");
    private static final Var toStringVar = Var.internPrivate("nightclub.core", "-toString");
    private static final Var hashCodeVar = Var.internPrivate("nightclub.core", "-hashCode");
    private static final Var cloneVar = Var.internPrivate("nightclub.core", "-clone");

    static {
        try {
            // Any load failure, checked or not, escapes class initialization through rethrow.
            Util.loadWithClass("/nightclub/core", core.class);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public boolean equals(Object other) {
        Object fn = equalsVar.isBound() ? equalsVar.get() : null;
        // The result is cast to boolean, so the function must return a Boolean; a nil result
        // throws.
        return fn != null ? (boolean) ((IFn)fn).invoke(this, other) : super.equals(other);
    }

    @Override
    public String toString() {
        Object fn = toStringVar.isBound() ? toStringVar.get() : null;
        return fn != null ? (String) ((IFn)fn).invoke(this) : super.toString();
    }

    @Override
    public int hashCode() {
        Object fn = hashCodeVar.isBound() ? hashCodeVar.get() : null;
        // Any Number result is narrowed with intValue; for example, a Long of 2^32+5 yields 5.
        return fn != null ? ((Number) ((IFn)fn).invoke(this)).intValue() : super.hashCode();
    }

    @Override
    public Object clone() {
        Object fn = cloneVar.isBound() ? cloneVar.get() : null;
        try {
            // With no bound function, Object.clone throws CloneNotSupportedException unless a
            // subclass implements Cloneable, and rethrow passes it on unchecked.
            return fn != null ? ((IFn)fn).invoke(this) : super.clone();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static void main(String[] args) {
        // The args array becomes a seq whose elements are applied as separate arguments; an empty
        // array gives a nil seq, so the function is called with no arguments.
        Object fn = mainVar.isBound() ? mainVar.get() : null;
        if (fn != null) {
            ((IFn)fn).applyTo(RT.seq(args));
        } else {
            throw new UnsupportedOperationException("nightclub.core/-main not defined");
        }
    }

    // Rethrows any throwable unchanged, including checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is; the
        // RuntimeException return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}

/*
 * Tests that nightclub.core delegates its main and Object methods to Clojure vars in its
 * namespace. One test launches a child JVM with core as the main class and expects "-e" to be
 * evaluated. The others rebind vars through withVars and check that toString, equals, hashCode and
 * clone use them. They also check the default Object results and the errors thrown when no
 * function is bound.
 */
package nightclub;

import static org.junit.Assert.*;

import clojure.java.api.Clojure;
import clojure.lang.RT;
import clojure.lang.Var;
import java.io.File;
import org.junit.Test;

public class CoreTest {
    // Rebinds the named vars of nightclub.core by Clojure code, runs the body, then puts each
    // root back, since core holds the same Var objects in static fields.
    private static void withVars(String code, Runnable body, String... names) {
        Var[] vars = new Var[names.length];
        Object[] roots = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            vars[i] = RT.var("nightclub.core", names[i]);
            // The raw root is saved rather than deref'd, so the finally block can restore it even
            // after the var is unbound.
            roots[i] = vars[i].getRawRoot();
        }
        try {
            // The in-ns prefix makes each defn replace a var in nightclub.core instead of the
            // current namespace.
            Clojure.var("clojure.core", "load-string").invoke("(in-ns 'nightclub.core) " + code);
            body.run();
        } finally {
            for (int i = 0; i < names.length; i++) {
                vars[i].bindRoot(roots[i]);
            }
        }
    }

    @Test
    public void startRunsClojureOnTheArguments() throws Exception {
        // The child runs on the same Java installation and classpath as the test JVM.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "nightclub.core", "-e", "(+ 1 2)").redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a full pipe cannot block the child.
        String out = new String(child.getInputStream().readAllBytes()).trim();
        assertEquals(0, child.waitFor());
        assertEquals("3", out);
    }

    @Test
    public void instanceMethodsFollowTheNamespaceWhenBound() {
        core a = new core();
        core b = new core();
        assertTrue(a.toString().startsWith("nightclub.core@"));
        assertNotEquals(a, b);
        assertEquals(System.identityHashCode(a), a.hashCode());
        // 4294967301 is 2^32 + 5, so dropping the high 32 bits leaves 5.
        withVars("(defn -toString [this] \"club\")"
                + " (defn -equals [this other] (instance? nightclub.core other))"
                + " (defn -hashCode [this] 4294967301)", () -> {
            assertEquals("club", a.toString());
            assertEquals(a, b);
            // A Long past int range narrows through intValue.
            assertEquals(5, a.hashCode());
        }, "-toString", "-equals", "-hashCode");
        withVars("(defn -clone [this] :copy)",
                () -> assertEquals(RT.keyword(null, "copy"), a.clone()), "-clone");
    }

    @Test
    public void unboundFunctionsFail() {
        assertThrows(CloneNotSupportedException.class, () -> new core().clone());
        // unbindRoot leaves -main without a root, so core.main has nothing to call; withVars
        // rebinds it afterwards.
        withVars("(.unbindRoot #'-main)", () -> assertThrows(UnsupportedOperationException.class,
                () -> core.main(new String[0])), "-main");
    }
}

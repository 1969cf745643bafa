/*
 * Runs test.TestVersioning once in a child JVM to write class copies into target/testout/version0
 * to version4, then loads them through VersioningLoader with different matchers. printed and urls
 * are filled once in writeVersions and read by both tests.
 */
package com.sellalin.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sellalin.ChildJvm;

import java.io.File;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

public class VersioningLoaderTest {
    static String printed;
    static URL[] urls = new URL[5];

    @BeforeClass
    public static void writeVersions() throws Exception {
        printed = ChildJvm.run(new File("."), "", "-cp", "target/classes", "test.TestVersioning");
        for (int i = 0; i < urls.length; i++) {
            urls[i] = new File("target/testout/version" + i).getAbsoluteFile().toURI().toURL();
        }
    }

    @Test
    public void callerTakesTheCalleeOfItsOwnVersion() throws Exception {
        assertEquals(printed, 10, ChildJvm.count(printed, "Writing Version"));
        assertTrue(printed, printed.endsWith("Hello World\n"));

        // With ExactMatcher, Caller comes from the first directory while the Callee it uses comes
        // from the last, which the code source locations confirm.
        VersioningLoader loader = new VersioningLoader(urls, null, new ExactMatcher());
        Class<?> caller = Class.forName("test.version.Caller", true, loader);
        caller.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        Class<?> callee = loader.loadClass("test.version.Callee");
        assertEquals(urls[0], caller.getProtectionDomain().getCodeSource().getLocation());
        assertEquals(urls[4], callee.getProtectionDomain().getCodeSource().getLocation());
    }

    @Test
    public void noMatchingCopyIsClassNotFound() throws Exception {
        VersioningLoader loader = new VersioningLoader(urls, null, new VersionMatcher() {
            public boolean matches(VersionInfo wanted, VersionInfo candidate) {
                return false;
            }
        });
        // Caller still loads with a matcher that accepts nothing; Callee must then fail with a
        // ClassNotFoundException whose message is its bare name.
        loader.loadClass("test.version.Caller");
        try {
            loader.loadClass("test.version.Callee");
            fail("loaded a Callee that no matcher accepted");
        } catch (ClassNotFoundException e) {
            assertEquals("test.version.Callee", e.getMessage());
        }
    }
}

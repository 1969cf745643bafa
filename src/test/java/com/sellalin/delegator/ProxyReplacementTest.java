/*
 * Starts test.RunTests in a child JVM launched with ChildJvm.PATCHED and checks the pass lines and
 * output it prints. testMethods lets RunTests in that child run nullLoaderProxy, which needs
 * target/test-classes on the child's class path.
 */
package com.sellalin.delegator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sellalin.ChildJvm;

import java.io.DataInput;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs in a JVM whose java.lang.reflect.Proxy is the project's own.
 */
public class ProxyReplacementTest {

    /** Run by test.RunTests in the child JVM. */
    public static String[] testMethods = { "nullLoaderProxy" };

    public static void nullLoaderProxy() throws Exception {
        // Run with the HandleNullCL property set, a null loader must still yield a proxy class
        // with a non-null loader, and readInt must answer 0.
        DataInput in = (DataInput) Proxy.newProxyInstance(null, new Class[] { DataInput.class },
                new LoggingDelegate());
        if (in.readInt() != 0 || !Proxy.isProxyClass(in.getClass()) || in.getClass().getClassLoader() == null) {
            throw new Error("no proxy in the system loader");
        }
    }

    static String runPatched(String[] options, String classPath, String... drivers) throws Exception {
        // JVM flags come first, then the extra options, then the class path and main class;
        // drivers follow as program arguments, so options placed after test.RunTests would reach
        // main instead of the JVM.
        List<String> args = new ArrayList<String>(Arrays.asList(ChildJvm.PATCHED));
        args.addAll(Arrays.asList(options));
        args.addAll(Arrays.asList("-cp", classPath, "test.RunTests"));
        args.addAll(Arrays.asList(drivers));
        return ChildJvm.run(new File("."), "", args.toArray(new String[0]));
    }

    @Test
    public void driversPassInThePatchedJvm() throws Exception {
        String out = runPatched(new String[0], "target/classes", "test.TestProxyLoader", "test.TestProxySerialization");
        assertEquals(out, 16, ChildJvm.count(out, " passed\n"));
        assertEquals(out, 2, ChildJvm.count(out, "run Fred\n"));
        assertTrue(out, out.contains("Expected exception: java.lang.IllegalArgumentException: Proxy implementations"));
    }

    @Test
    public void nullLoaderIsTheSystemLoaderWhenAllowed() throws Exception {
        String out = runPatched(new String[] { "-Dcom.sellalin.delegator.HandleNullCL" },
                "target/classes" + File.pathSeparator + "target/test-classes",
                "com.sellalin.delegator.ProxyReplacementTest");
        assertTrue(out, out.contains("nullLoaderProxy passed"));
    }
}

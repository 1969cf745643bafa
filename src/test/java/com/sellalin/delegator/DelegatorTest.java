/*
 * Exercises the delegator package: Loader and ProxyLoader build classes whose methods forward to
 * an InvocationHandler, and Recorder stands in as that handler so each test can check which calls
 * reached it and with what arguments. Other tests build a method with MethodMachine and load it
 * through FreshLoader, run the byte-code generator drivers in a child JVM, and check that a proxy
 * class does not keep its loader alive.
 */
package com.sellalin.delegator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sellalin.ChildJvm;
import com.sellalin.classfile.ClassFile;
import com.sellalin.classfile.ClassFileTest;
import com.sellalin.classfile.JavaType;
import com.sellalin.delegator.test.TestImpl;
import com.sellalin.delegator.test.TestItf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DelegatorTest {

    /**
     * The long parameter fills two local slots ahead of the int, so the int arrives as 7 only if
     * the generated code counts wide slots.
     */
    public interface Wide {
        long mix(long a, int b);
    }

    public static class Base {
        public String name() {
            return "base";
        }

        /**
         * Being final, fixed cannot be overridden by the proxy, so it keeps its own answer and
         * never reaches the handler, as the expected call list shows.
         */
        public final String fixed() {
            return "fixed";
        }
    }

    /** Records each call and answers with a fixed value. */
    static class Recorder implements InvocationHandler {
        final List<String> calls = new ArrayList<String>();
        final Object answer;
        /**
         * Overwritten by each call, so it holds only the arguments of the latest one.
         */
        Object[] lastArgs;

        Recorder(Object answer) {
            this.answer = answer;
        }

        public Object invoke(Object proxy, Method meth, Object[] args) {
            calls.add(meth.getName());
            lastArgs = args;
            return answer;
        }
    }

    @Test
    public void runnerPassesTheByteCodeGeneratorDrivers() throws Exception {
        // The child works in target/classes with . as its class path; three methods must print
        // passed, and the driver's own output for LongReturnsLong must appear.
        String out = ChildJvm.run(ChildJvm.CLASSES, "", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-cp", ".", "test.RunTests", "test.TestByteCodeGenerator");
        assertEquals(out, 3, ChildJvm.count(out, " passed\n"));
        assertTrue(out, out.contains("com.sellalin.delegator.test.TestItf.LongReturnsLong\n0\n"));
        assertTrue(out, out.contains("Preprocessing 11 LongReturnsLong\n"));
    }

    @Test
    public void loaderMakesAndWrapsInstances() throws Exception {
        Loader loader = new Loader();
        Recorder recorder = new Recorder(new Integer(6));
        TestItf itf = (TestItf) loader.makeInstance("com.sellalin.delegator.test.TestItf", recorder);
        assertEquals(6, itf.IntReturnsInt(5));
        assertArrayEquals(new Object[] { new Integer(5) }, recorder.lastArgs);
        // makeClass for the same interface must return the very class of the instance made above
        // rather than a second generated one.
        assertSame(itf.getClass(), loader.makeClass("com.sellalin.delegator.test.TestItf"));

        Recorder real = new Recorder(new Integer(8));
        // The wrapped TestImpl was given the second recorder, so its argument list shows the call
        // passed through the Interceptor wrapper to that handler unchanged.
        TestItf wrapped = (TestItf) loader.wrapInstance("com.sellalin.delegator.test.TestItf",
                "com.sellalin.delegator.Interceptor", new TestImpl(real));
        assertEquals(8, wrapped.IntIntReturnsInt(3, 4));
        assertArrayEquals(new Object[] { new Integer(3), new Integer(4) }, real.lastArgs);
    }

    @Test
    public void wideArgumentsReachTheHandlerIntact() throws Exception {
        Recorder recorder = new Recorder(new Long(-2L));
        Wide wide = (Wide) new Loader().makeInstance(Wide.class.getName(), recorder);
        assertEquals(-2L, wide.mix(1L << 40, 7));
        assertArrayEquals(new Object[] { new Long(1L << 40), new Integer(7) }, recorder.lastArgs);
    }

    @Test
    public void proxyExtendsAPlainSuperclass() throws Exception {
        // The third argument names the superclass; the proxy class must extend it and offer a
        // constructor taking the InvocationHandler.
        Class<?> cls = ProxyLoader.getProxyClass(getClass().getClassLoader(), new Class[] { Runnable.class },
                Base.class);
        assertSame(Base.class, cls.getSuperclass());
        Recorder recorder = new Recorder("proxied");
        Base base = (Base) cls.getConstructor(InvocationHandler.class).newInstance(recorder);
        ((Runnable) base).run();
        assertEquals("proxied", base.name());
        assertEquals("fixed", base.fixed());
        assertEquals("[run, name]", recorder.calls.toString());

        // An interface and a final class cannot be extended, so each must be refused with an
        // IllegalArgumentException whose message begins with its name.
        Class<?>[] unfit = { Runnable.class, Integer.class };
        for (int n = 0; n < unfit.length; n++) {
            try {
                ProxyLoader.getProxyClass(getClass().getClassLoader(), new Class[] { Runnable.class }, unfit[n]);
                fail("made a proxy extending " + unfit[n]);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(unfit[n].getName()));
            }
        }
    }

    @Test
    public void invokeThatPushesMoreThanItPopsRaisesMaxStack() throws Exception {
        ClassFile cf = new ClassFile();
        cf.setThisClass("Clock");
        cf.setSuperclass("java/lang/Object");
        ByteCodeGenerator.initialize(cf);
        // Before the invoke the stack holds at most one slot, the reference from local 0, then
        // popped; nanoTime pushes a two-slot long, so max stack must rise to 2 or the verifier
        // rejects the class.
        MethodMachine machine = new MethodMachine(cf, "now", "()J");
        machine.xload('A', 0);
        machine.pop();
        machine.invokestatic(new JavaType("java.lang.System"), "nanoTime", "()J");
        machine.lreturn();
        machine.connectMethodToClassFile();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        cf.writeToStream(new DataOutputStream(bytes));

        Class<?> clock = new ClassFileTest.FreshLoader().define("Clock", bytes.toByteArray());
        Object instance = clock.getConstructor(InvocationHandler.class).newInstance(new Recorder(null));
        assertTrue(((Long) clock.getMethod("now").invoke(instance)).longValue() != 0);
    }

    @Test
    public void discardedLoaderIsCollectedWithItsProxies() throws Exception {
        URLClassLoader discarded = new URLClassLoader(new URL[0], getClass().getClassLoader());
        ProxyLoader.getProxyClass(discarded, new Class[] { Runnable.class }, Base.class);
        WeakReference<ClassLoader> ref = new WeakReference<ClassLoader>(discarded);
        // Clearing the local leaves the weak reference as the test's only link, so the loader can
        // be collected only if the proxy class made for it does not keep it reachable.
        discarded = null;
        // Up to 50 collections 20 ms apart, about one second, since one System.gc call need not
        // clear the reference.
        for (int n = 0; n < 50 && ref.get() != null; n++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(ref.get());
    }
}

/*
 * Checks the classfile package against the JVM itself: classes are read from the running VM or
 * built by hand, written with writeToStream, then either read back through the ClassFile byte
 * constructor or defined through FreshLoader so that the JVM judges the bytes. The console test
 * drives jcfe in a child JVM by feeding commands on its standard input and matching what it
 * prints.
 */
package com.sellalin.classfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sellalin.ChildJvm;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

public class ClassFileTest {

    /** Holds a long and a double constant. */
    public static class Constants {
        /**
         * 123456789012L is outside the int range and 1.77 is a double, so both become long and
         * double pool constants, each taking two pool slots; a copy that prints the same text
         * shows those entries survived the round trip.
         */
        public static String values() {
            long l = 123456789012L;
            double d = 1.77;
            return l + " " + d;
        }
    }

    /**
     * With a null parent only the bootstrap loader sits above it, so define makes a new class even
     * for a name the application loader already holds, which is why the copy can differ from
     * Constants.class.
     */
    public static class FreshLoader extends ClassLoader {
        public FreshLoader() {
            super(null);
        }

        public Class<?> define(String name, byte[] bytes) {
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    @Test
    public void consoleDisassemblesGuineaPig() throws Exception {
        // The first methods command comes before any class is loaded and must report No class
        // loaded; nosuch()V and frob check the error replies. Disassembly lines end with \r\n
        // while the other replies end with \n.
        String out = ChildJvm.run(new File("."), "methods\nclass test.GuineaPig\nmethods\nmethod jump(I)V\n"
                + "method <init>()V\nmethod nosuch()V\nfrob\nquit\n",
                "-cp", "target/classes", "com.sellalin.classfile.jcfe");
        assertTrue(out, out.contains("java.lang.IllegalArgumentException: No class loaded"));
        assertTrue(out, out.contains("Loaded test.GuineaPig"));
        assertTrue(out, out.contains("jump(I)V\n"));
        assertTrue(out, out.matches("(?s).*\n0: B2 00 \\w\\w {16}getstatic java/lang/System.outLjava/io/PrintStream;\r\n.*"));
        assertTrue(out, out.matches("(?s).*: 12 \\w\\w {19}ldc Jumping \r\n.*"));
        assertTrue(out, out.contains("0: 2A                      aload_0 this\r\n"));
        assertTrue(out, out.contains("Method not found"));
        assertTrue(out, out.contains("Unrecognized command: frob"));
    }

    @Test
    public void classWithLongAndDoubleConstantsIsReadWrittenAndLoaded() throws Exception {
        ClassFile cf = ClassFile.loadFromVM(Constants.class);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        cf.writeToStream(new DataOutputStream(bytes));

        Class<?> copy = new FreshLoader().define(Constants.class.getName(), bytes.toByteArray());
        assertNotSame(Constants.class, copy);
        assertEquals("123456789012 1.77", copy.getMethod("values").invoke(null));
    }

    @Test
    public void handlersAddedAfterTheCodeAttributeAreWritten() throws Exception {
        ClassFile cf = new ClassFile();
        cf.setThisClass("Guarded");
        cf.setSuperclass("java/lang/Object");
        Vector handlers = new Vector();
        cf.addMethod((short) 1, "run", "()V").addCodeAttribute(
                new CodeAttribute(cf, (short) 0, (short) 1, new byte[] { (byte) 0xb1 }, handlers));
        // The entry is added only after the CodeAttribute was built, yet the expected length
        // counts it, so the test holds only if the written attribute reflects the vector as it is
        // at write time.
        handlers.add(new ExceptionTableEntry((short) 0, (short) 1, (short) 0, (short) 0));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        cf.writeToStream(new DataOutputStream(bytes));

        CodeAttribute read = new ClassFile(bytes.toByteArray()).getMethod("run()V").getCodeAttribute();
        // With one entry the expected length is 8 + 13 = 21: each exception table entry is four
        // shorts, and 13 is the single return byte plus 12 bytes of fixed Code attribute fields.
        assertEquals(handlers.size() * 8 + 13, read.getLength());
    }

    @Test
    public void invokedynamicIsDecoded() {
        // The invokedynamic and its four operand bytes span five bytes, so the second decoded
        // opcode is areturn only if the decoder reads that instruction at its full width.
        byte[] code = { (byte) 0xba, 0, 1, 0, 0, (byte) 0xb0 };
        assertEquals("areturn", ((opcode_info) opcode_info.convertBytesToOpcodes(code).get(1)).getName());
    }

    @Test
    public void unknownPoolTagIsAnError() {
        // A class header followed by one pool entry whose tag is 15; the constructor must refuse
        // it with an IOException whose message names that tag.
        byte[] bytes = { (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 52, 0, 2, 15, 0, 0, 0 };
        try {
            new ClassFile(bytes);
            fail("read a pool entry of tag 15");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("tag 15"));
        }
    }

    @Test
    public void typesAreReadInEveryForm() {
        // JavaType accepts source names, descriptors, dotted names and internal forms alike;
        // arrays report byte code type A.
        assertEquals("I", new JavaType("int").getDottedName());
        assertEquals('J', new JavaType("J").getByteCodeType());
        assertEquals("java/lang/Object", new JavaType("java.lang.Object").getClassfileInternalForm());
        assertEquals("java.lang.reflect.Proxy", new JavaType("Ljava/lang/reflect/Proxy;").getDottedName());
        assertEquals("[Ljava/lang/String;", new JavaType("[Ljava.lang.String;").getClassfileInternalForm());
        assertEquals('A', new JavaType("[I").getByteCodeType());
        assertEquals("java/lang/Double", new JavaType("double").getWrapperForPrimitive().getClassfileInternalForm());

        // Parameter size counts slots: J is 2 and [D, I, the String and the Object array are 1
        // each, giving 6; the D return takes 2 and V takes 0.
        MethodType mt = new MethodType("(J[DILjava/lang/String;[[Ljava/lang/Object;)D");
        assertEquals(6, mt.getParamsSize());
        assertEquals(2, mt.getRetvalSize());
        assertEquals(0, new MethodType("()V").getRetvalSize());
    }
}

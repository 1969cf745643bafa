/*
 * Checks ClassEx by adding attributes to test.GuineaPig in a child JVM, listing them back and
 * running the changed class; a second test writes a serialized Date attribute and reads it from
 * the written bytes.
 */
package com.sellalin.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sellalin.ChildJvm;
import com.sellalin.classfile.ClassFile;
import com.sellalin.classfile.SerializableAttribute;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

public class ClassExTest {

    @Test
    public void addedAttributesAreListedAndTheClassStillRuns() throws Exception {
        // The child works in target/classes, so ../testout there means this target/testout, which
        // must exist before AddAttributes runs.
        new File("target/testout/test").mkdirs();
        ChildJvm.run(ChildJvm.CLASSES, "", "-cp", ".", "test.AddAttributes");

        // ../testout comes before ., so the rewritten GuineaPig is found ahead of the one compiled
        // into target/classes.
        String listed = ChildJvm.run(ChildJvm.CLASSES, "", "-cp", "../testout" + File.pathSeparator + ".",
                "test.ListAttributes", "test.GuineaPig");
        assertTrue(listed, listed.contains("Attribute SourceFile\nGuineaPig.java\n"));
        assertTrue(listed, listed.contains("Attribute com.sellalin.serializedObject\nAC ED 00 05"));
        assertTrue(listed, listed.contains("Attribute ser.java.lang.String\nSerialized String\n"));

        // Only ../testout is on this path, so the output proves the class with added attributes
        // still loads and runs.
        String ran = ChildJvm.run(ChildJvm.CLASSES, "", "-cp", "../testout", "test.GuineaPig");
        assertEquals("Guinea pig reporting for duty", ran.trim());
    }

    @Test
    public void serializedObjectIsReadBackFromWrittenBytes() throws Exception {
        ClassEx cex = ClassEx.getExtendedInfo(test.GuineaPig.class);
        cex.addAttribute(new SerializableAttribute(new java.util.Date(12345L)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        cex.writeClass(bytes);

        SerializableAttribute read = (SerializableAttribute) new ClassFile(bytes.toByteArray())
                .getAttribute("ser.java.util.Date");
        assertEquals(new java.util.Date(12345L), read.getObject());
        assertEquals(1, ClassEx.getExtendedInfo(test.GuineaPig.class).getAttributes().length);
    }
}

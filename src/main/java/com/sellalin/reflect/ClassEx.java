package com.sellalin.reflect;

import com.sellalin.classfile.Attribute;
import com.sellalin.classfile.ClassFile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A class with what its class file holds beyond reflection: its attributes, which can be added to
 * and written out with the class.
 */
public class ClassEx {
    private final ClassFile cf;

    private ClassEx(ClassFile cf) {
        this.cf = cf;
    }

    /**
     * Reads the class's own bytes afresh on every call, so attributes added to one ClassEx are
     * not seen by another.
     */
    public static ClassEx getExtendedInfo(Class cls) throws IOException, ClassNotFoundException {
        return new ClassEx(ClassFile.loadFromVM(cls));
    }

    public void addAttribute(Attribute attribute) {
        cf.addAttribute(attribute);
    }

    public Attribute[] getAttributes() {
        return cf.getAttributes();
    }

    public void writeClass(OutputStream os) throws IOException {
        DataOutputStream dos = new DataOutputStream(os);
        cf.writeToStream(dos);
        dos.flush();
    }
}

package com.sellalin.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Name of the source file a class was compiled from.
 */
public class SourceFileAttribute extends Attribute {

    /*SourceFile_attribute {
        u2 attribute_name_index;
        u4 attribute_length;
        u2 sourcefile_index;
    }*/

    private final short sourcefile_index;
    private final String sourcefile;

    /**
     * Reads the body from the class file stream; Attribute.read has consumed the header.
     */
    public SourceFileAttribute(ClassFile cf, short name_index, int attribute_length) throws IOException {
        super("SourceFile", name_index);
        sourcefile_index = cf.getStream().readShort();
        sourcefile = cf.getUtf8String(sourcefile_index);
    }

    /**
     * @see Attribute#getLength()
     */
    public int getLength() {
        return 2;
    }

    public String toString() {
        return new StringBuffer("Attribute ").append(name).append("\n").append(sourcefile).toString();
    }

    public void writeToStream(DataOutputStream ds) throws IOException {
        super.writeToStream(ds);
        ds.writeShort(sourcefile_index);
    }
}

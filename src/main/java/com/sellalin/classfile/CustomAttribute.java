package com.sellalin.classfile;

import com.sellalin.util.HexFormatter;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Use only if one of the other attributes does not apply.
 */
public class CustomAttribute extends Attribute {

    private final byte[] info;

    /**
     * Reads a custom attribute from the class file stream.
     *
     * @see Attribute#read(ClassFile)
     */
    public CustomAttribute(String name, ClassFile cf, short attribute_name_index, int attribute_length) throws IOException {
        super(name, attribute_name_index);
        // The body is kept as raw bytes, so unknown attributes are written back unchanged. A
        // length of 2^31 or more reads as negative and the allocation throws.
        this.info = new byte[attribute_length];
        cf.getStream().readFully(info);
    }
    /**
     * Constructor for a new Custom attribute.
     *
     * @param name name of attribute
     *
     * @param info collection of bytes that make up the attribute info
     */
    public CustomAttribute(String name, byte[] info) {
        // The name index is assigned when this attribute is passed to ClassFile.addAttribute.
        super(name);
        // The array is stored as given, so later changes to it change both the written bytes and
        // getLength.
        this.info = info;
    }

    /**
     * @see Attribute#getLength()
     */
    public int getLength() {
        return info.length;
    }

    public String toString() {
        return new StringBuffer("Attribute ")
                .append(name)
                .append("\n")
                .append(HexFormatter.convertBytesToString(info)).toString();
    }

    public void writeToStream(DataOutputStream ds) throws IOException {
        super.writeToStream(ds);
        ds.write(info);
    }
}

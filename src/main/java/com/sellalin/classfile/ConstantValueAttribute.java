package com.sellalin.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Constant value attribute of field
 */
public class ConstantValueAttribute extends Attribute {

    /*ConstantValue_attribute {
        u2 attribute_name_index;
        u4 attribute_length;
        u2 constantvalue_index;
    } */

    public final short constantvalue_index;

    /**
     * Constructor for the ConstantValueAttribute object.
     *
     * @param cf The classfile whose stream is read.
     * @param name_index
     * @param attribute_length Description of parameter.
     */
    public ConstantValueAttribute(ClassFile cf, short name_index, int attribute_length) throws IOException {
        super("ConstantValue", name_index);
        // Reads exactly one u2, whatever attribute_length says.
        constantvalue_index = cf.getStream().readShort();
    }

    /**
     * Length of the constantvalue_index field.
     *
     * @see Attribute#getLength()
     */
    public int getLength() {
        // Matches the single u2 written after the superclass part.
        return 2;
    }

    public void writeToStream(DataOutputStream ds) throws IOException {
        super.writeToStream(ds);
        ds.writeShort(constantvalue_index);
    }
}

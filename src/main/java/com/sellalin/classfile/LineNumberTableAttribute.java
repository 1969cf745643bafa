package com.sellalin.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sub-attribute of Code that maps code offsets to source lines.
 */
public class LineNumberTableAttribute extends Attribute {

    /*LineNumberTable_attribute {
        u2 attribute_name_index;
        u4 attribute_length;
        u2 line_number_table_length;
        {   u2 start_pc;
            u2 line_number;
        } line_number_table[line_number_table_length];
    }*/

    private final int[] start_pc;
    private final int[] line_number;

    /**
     * Reads the body from the class file stream; Attribute.read has consumed the header.
     */
    public LineNumberTableAttribute(ClassFile cf, short name_index, int attribute_length) throws IOException {
        super("LineNumberTable", name_index);
        DataInputStream dis = cf.getStream();
        int length = dis.readUnsignedShort();
        start_pc = new int[length];
        line_number = new int[length];
        for (int i = 0; i < length; i++) {
            start_pc[i] = dis.readUnsignedShort();
            line_number[i] = dis.readUnsignedShort();
        }
    }

    /**
     * @see Attribute#getLength()
     */
    public int getLength() {
        return 2 + 4 * start_pc.length;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("Attribute ").append(name);
        for (int i = 0; i < start_pc.length; i++) {
            sb.append("\n").append(start_pc[i]).append(": line ").append(line_number[i]);
        }
        return sb.toString();
    }

    public void writeToStream(DataOutputStream ds) throws IOException {
        super.writeToStream(ds);
        ds.writeShort(start_pc.length);
        for (int i = 0; i < start_pc.length; i++) {
            ds.writeShort(start_pc[i]);
            ds.writeShort(line_number[i]);
        }
    }
}

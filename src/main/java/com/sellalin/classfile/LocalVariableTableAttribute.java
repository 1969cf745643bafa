package com.sellalin.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sub-attribute of Code that names the local variable slots over ranges of code.
 */
public class LocalVariableTableAttribute extends Attribute {

    /*LocalVariableTable_attribute {
        u2 attribute_name_index;
        u4 attribute_length;
        u2 local_variable_table_length;
        {   u2 start_pc;
            u2 length;
            u2 name_index;
            u2 descriptor_index;
            u2 index;
        } local_variable_table[local_variable_table_length];
    }*/

    /**
     * One row of five u2 values a local, in the order above.
     */
    private final int[][] table;
    private final String[] names;
    private final String[] descriptors;

    /**
     * Reads the body from the class file stream; Attribute.read has consumed the header.
     */
    public LocalVariableTableAttribute(ClassFile cf, short name_index, int attribute_length) throws IOException {
        super("LocalVariableTable", name_index);
        DataInputStream dis = cf.getStream();
        int length = dis.readUnsignedShort();
        table = new int[length][5];
        names = new String[length];
        descriptors = new String[length];
        for (int i = 0; i < length; i++) {
            for (int j = 0; j < 5; j++) {
                table[i][j] = dis.readUnsignedShort();
            }
            names[i] = cf.getUtf8String((short) table[i][2]);
            descriptors[i] = cf.getUtf8String((short) table[i][3]);
        }
    }

    /**
     * @see Attribute#getLength()
     */
    public int getLength() {
        return 2 + 10 * table.length;
    }

    /**
     * @return the name of the local in slot at code offset pc, or null when none is listed
     */
    public String getLocalName(int slot, int pc) {
        for (int i = 0; i < table.length; i++) {
            if (table[i][4] == slot && pc >= table[i][0] && pc < table[i][0] + table[i][1]) {
                return names[i];
            }
        }
        return null;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("Attribute ").append(name);
        for (int i = 0; i < table.length; i++) {
            sb.append("\nslot ").append(table[i][4]).append(" ").append(names[i]).append(" ")
                    .append(descriptors[i]).append(" pc ").append(table[i][0]).append("-")
                    .append(table[i][0] + table[i][1]);
        }
        return sb.toString();
    }

    public void writeToStream(DataOutputStream ds) throws IOException {
        super.writeToStream(ds);
        ds.writeShort(table.length);
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < 5; j++) {
                ds.writeShort(table[i][j]);
            }
        }
    }
}

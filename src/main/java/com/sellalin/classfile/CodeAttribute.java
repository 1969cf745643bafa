package com.sellalin.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The code attribute of a method.
 */
public class CodeAttribute extends Attribute {
    /**
     * Stay at -1 until read from a stream or set by the second constructor.
     */
    private short max_stack = -1;
    private short max_locals = -1;
    private int code_length = -1;
    private byte[] code;
    private short exception_table_length = 0;
    private Vector exception_table = new Vector();
    /*Code_attribute {
        u2 attribute_name_index;
        u4 attribute_length;
        u2 max_stack;
        u2 max_locals;
        u4 code_length;
        u1 code[code_length];
        u2 exception_table_length;
        {   u2 start_pc;
            u2 end_pc;
            u2 handler_pc;
            u2 catch_type;
        } exception_table[exception_table_length];
        u2 attributes_count;
        attribute_info attributes[attributes_count];
    }*/

    private ArrayList attributes = new ArrayList();

    /**
     * Constructor for the CodeAttribute object, reading it from the class file stream.
     *
     * @param cf The classfile whose stream is read.
     * @param name_index
     * @param attribute_length Description of parameter.
     * @throws java.io.IOException
     */
    public CodeAttribute(ClassFile cf, short name_index, int attribute_length) throws IOException {
        // Attribute.read has already consumed the name index and length. Only the body is read
        // here, field by field, and attribute_length is not checked against it.
        super("Code", name_index);
        DataInputStream dis = cf.getStream();
        max_stack = dis.readShort();
        max_locals = dis.readShort();
        code_length = dis.readInt();
        // code_length is a signed int, so a value at or above 2^31 is negative and the allocation
        // throws. readFully throws EOFException if fewer bytes remain.
        this.code = new byte[code_length];
        dis.readFully(code);
        exception_table_length = dis.readShort();

        for (short i = 0; i < exception_table_length; i++) {
            exception_table.addElement(ExceptionTableEntry.read(cf, dis));
        }

        short attributes_count = dis.readShort();

        for (short i = 0; i < attributes_count; i++) {
            // Nested attributes go through the same dispatcher as class-level ones.
            attributes.add(Attribute.read(cf));
        }
    }

    /**
     * Constructor for the CodeAttribute object.
     *
     * @param cf The classfile where this attribute will be created.
     */
    public CodeAttribute(ClassFile cf, short max_stack, short max_locals, byte[] code, Vector exception_table) {
        // Adds or reuses the "Code" Utf8 entry in cf's pool.
        super("Code", cf.addUtf8("Code"));
        this.max_stack = max_stack;
        this.max_locals = max_locals;
        this.code = code;
        // The vector is kept by reference, so entries added later are counted and written too.
        this.exception_table = exception_table;
        this.exception_table_length = (short) exception_table.size();
        this.code_length = code.length;
    }

    /**
     * Sub-attribute of Code
     *
     * @param index position of the subattribute in the attribute table.
     */
    public Attribute getAttribute(int index) {
        return (Attribute) attributes.get(index);
    }

    /**
     * Subattribute count
     *
     * @return Count of subattribues.
     */
    public int getAttributeCount() {
        return attributes.size();
    }

    public byte[] getCode() {
        return code;
    }

    public ExceptionTableEntry getExceptionTableEntry(int index) {
        return (ExceptionTableEntry) exception_table.elementAt(index);
    }

    /**
     * Length of the attribute body, without the name index and length fields.
     *
     * @see Attribute#getLength()
     */
    public int getLength() {
        // For example, 10 code bytes, one handler and no sub-attributes give 2+2+4+10 + 2+8 + 2 =
        // 30.
        int length = 2 + 2 + 4 + code.length;
        length += 2 + 8 * exception_table.size();
        length += 2;
        for (int i = 0; i < attributes.size(); i++) {
            length += getAttribute(i).getTotalLength();
        }
        return length;
    }

    public void writeToStream(DataOutputStream ds) throws IOException {
        super.writeToStream(ds);
        ds.writeShort(max_stack);
        ds.writeShort(max_locals);
        ds.writeInt(code_length);
        ds.write(code);
        // The count written here and the number of entries written below must agree for the output
        // to parse.
        ds.writeShort(exception_table.size());
        for (int i = 0; i < exception_table.size(); i++) {
            getExceptionTableEntry(i).writeToStream(ds);
        }
        ds.writeShort(attributes.size());
        for (int i = 0; i < attributes.size(); i++) {
            getAttribute(i).writeToStream(ds);
        }
    }
}

package com.sellalin.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Attribute containing a list of
 * exceptions that a method throws.
 */
public class ExceptionsAttribute extends Attribute {
    /*Exceptions_attribute {
        u2 attribute_name_index;
        u4  attribute_length;
        u2  number_of_exceptions;
        u2  exception_index_table[number_of_exceptions];
    }*/

    private short number_of_exceptions;
    private Vector exception_index_table = new Vector();

    /**
     * Constructs the exceptions attribute.
     *
     * @param cf The class file.
     */
    public ExceptionsAttribute(ClassFile cf) {
        // Starts empty. Entries come from addException.
        super("Exceptions", cf.addUtf8("Exceptions"));
    }

    /**
     * Constructor for the Exceptions object.
     *
     * @param cf The class file.
     * @param name_index
     * @param attribute_length Description of parameter.
     * @throws java.io.IOException
     */
    public ExceptionsAttribute(ClassFile cf, short name_index, int attribute_length) throws IOException {
        super("Exceptions", name_index);
        DataInputStream dis = cf.getStream();
        // Each of the number_of_exceptions entries is a u2 pool index.
        number_of_exceptions = dis.readShort();
        for (short i = 0; i < number_of_exceptions; i++) {
            exception_index_table.addElement(new Short(dis.readShort()));
        }
    }

    /**
     * This method adds an exception to the exception_index_table. This
     * table is a vector of Shorts which point into the constantpool of
     * the classfile where this attribute will be added
     * (to the methodinfo, class and so on).
     *
     * @param index
     */
    public void addException(short index) {
        // index must point at a Class entry in the pool of the class file this attribute goes to.
        // The count is kept in step with the vector.
        exception_index_table.addElement(new Short(index));
        number_of_exceptions++;
    }


    /**
     * @see Attribute#getLength()
     */
    public int getLength() {
        // For example, three exceptions give 2 + 2*3 = 8 bytes.
        return 2 + 2 * number_of_exceptions;
    }

    public short getNumberOfExceptions() {
        return number_of_exceptions;
    }

    public short getTableEntry(int index) {
        return ((Short) exception_index_table.elementAt(index)).shortValue();
    }

    public void writeToStream(DataOutputStream ds) throws IOException {
        super.writeToStream(ds);

        ds.writeShort(number_of_exceptions);

        // Driven by the count, which is why addException must keep count and vector equal.
        for (short i = 0; i < number_of_exceptions; i++) {
            ds.writeShort(getTableEntry(i));
        }
    }
}

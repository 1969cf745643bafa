package com.sellalin.classfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * An attribute whose body is a Java-serialized object, named "ser." followed by the object's
 * class name.
 */
public class SerializableAttribute extends Attribute {

    private final Object object;
    private final byte[] info;

    /**
     * Serializes the object now, so later changes to it are not written.
     */
    public SerializableAttribute(Object object) throws IOException {
        super("ser." + object.getClass().getName());
        this.object = object;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        oos.close();
        this.info = baos.toByteArray();
    }

    private SerializableAttribute(String name, short name_index, Object object, byte[] info) {
        super(name, name_index);
        this.object = object;
        this.info = info;
    }

    /**
     * Reads the body from the class file stream and deserializes it.
     *
     * @see Attribute#read(ClassFile)
     */
    public static SerializableAttribute read(String name, ClassFile cf, short name_index, int attribute_length) throws IOException {
        byte[] info = new byte[attribute_length];
        cf.getStream().readFully(info);
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(info));
        try {
            return new SerializableAttribute(name, name_index, ois.readObject(), info);
        } catch (ClassNotFoundException e) {
            throw new IOException("Cannot read attribute " + name, e);
        }
    }

    /**
     * @see Attribute#getLength()
     */
    public int getLength() {
        return info.length;
    }

    public Object getObject() {
        return object;
    }

    public String toString() {
        return new StringBuffer("Attribute ").append(name).append("\n").append(object).toString();
    }

    public void writeToStream(DataOutputStream ds) throws IOException {
        super.writeToStream(ds);
        ds.write(info);
    }
}

package com.sellalin.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base class for Attributes
 * 
 */
public abstract class Attribute {

	/**
	 * Name of the attribute
	 */
	protected final String name;

	/**
	 * Name index of the attribute
	 */
	protected short attribute_name_index = -1;

	/**
	 * total header length: u16 attribute_name_index + u32 length
	 */
	public static final int ATTRIBUTE_HEADER_LENGTH = 6;

	public Attribute(String name) {
		super();
		this.name = name;
	}

	public Attribute(String name, short attribute_name_index) {
		super();
		this.name = name;
		this.attribute_name_index = attribute_name_index;
	}

	/**
	 * @return byte length of the attribute data, without the header
	 */
	public abstract int getLength();

	/**
	 * @return the name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * @return the attribute_name_index
	 */
	public short getNameIndex() {
		return attribute_name_index;
	}

	/**
	 * @return total length of attribute and header
	 */
	public int getTotalLength() {
		// For example, 2 bytes of data give a total of 8.
		return getLength() + ATTRIBUTE_HEADER_LENGTH;
	}

	/**
	 * Reads an Attribute from the stream
	 */
	public static Attribute read(ClassFile cf) throws IOException {
		// The header is read in the same order writeToStream writes it: a u16 name index, then a
		// u32 data length.
		DataInputStream dis = cf.getStream();
		short name_index = dis.readShort();
		int attribute_length = dis.readInt();
		// The name is resolved through the class file by index, so the entry it points at must
		// already be readable when attributes are parsed.
		String name = cf.getUtf8String(name_index);
		if (name.equals("Code")) {
			return new CodeAttribute(cf, name_index, attribute_length);
		} else if (name.equals("SourceFile")) {
			return new SourceFileAttribute(cf, name_index, attribute_length);
		} else if (name.equals("ConstantValue")) {
			return new ConstantValueAttribute(cf, name_index, attribute_length);
		} else if (name.equals("Exceptions")) {
			return new ExceptionsAttribute(cf, name_index, attribute_length);
		} else if (name.equals("LineNumberTable")) {
			return new LineNumberTableAttribute(cf, name_index, attribute_length);
		} else if (name.equals("LocalVariableTable")) {
			return new LocalVariableTableAttribute(cf, name_index, attribute_length);
		} else if (name.startsWith("ser.")) {
			return SerializableAttribute.read(name, cf, name_index, attribute_length);
		} else {
			return new CustomAttribute(name, cf, name_index, attribute_length);
		}
	}

	/**
	 * writes the attribute header to a stream
	 */
	public void writeToStream(DataOutputStream ds) throws IOException {
		// Only the header is written, and the length comes from getLength() rather than the stored
		// length. An index still at -1 is written as 0xFFFF.
		ds.writeShort(attribute_name_index);
		ds.writeInt(getLength());
	}
}

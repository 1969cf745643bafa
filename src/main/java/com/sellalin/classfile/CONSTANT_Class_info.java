/*
 * Models a class-reference constant pool entry holding the index of the Utf8 entry that names the
 * class; it is read from a stream or built from an index, resolved to text through ClassFile, and
 * written back as tag 7 plus that index.
 */
package com.sellalin.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CONSTANT_Class_info extends cp_info {

	final public short name_index;

	public CONSTANT_Class_info(DataInputStream dis, short poolOffset, int fileOffset)
			throws IOException {
		super(poolOffset, fileOffset);
		name_index = dis.readShort();
	}

	public CONSTANT_Class_info(short name_index) {
		super();
		this.name_index = name_index;
	}

	/**
	 * Appends the resolved name text, not the raw index.
	 */
	void completeString(ClassFile cf, StringBuffer sb) {
		sb.append(cf.getUtf8String(name_index));
	}

	public boolean equals(Object other) {
		if (other != null && other.getClass().equals(getClass())) {
			CONSTANT_Class_info otherRef = (CONSTANT_Class_info) other;
			return otherRef.name_index == name_index;
		} else
			return false;
	}

	public String getName(ClassFile classfile) {
		return classfile.getUtf8String(name_index);
	}

	public int getType() {
		return 7;
	}

	/**
	 * Hashing on the index agrees with equals, which compares only that index.
	 */
	public int hashCode() {
		return name_index;
	}

	public String toString() {
		return new StringBuffer().append("CONSTANT_Class_info ").append(
				name_index).toString();
	}

	public void writeToStream(DataOutputStream ds) throws IOException {
		ds.writeByte(getType());
		ds.writeShort(name_index);
	}

}

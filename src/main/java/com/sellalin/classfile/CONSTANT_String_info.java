/*
 * Models a string constant pool entry whose only content is the index of the Utf8 entry holding
 * the text; it is written as tag 8 followed by that index.
 */
package com.sellalin.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CONSTANT_String_info extends cp_info {

	final public short string_index;

	public CONSTANT_String_info(DataInputStream dis, short poolOffset, int fileOffset)
			throws IOException {
		super(poolOffset, fileOffset);
		string_index = dis.readShort();
	}

	public CONSTANT_String_info(short string_index) {
		super();
		this.string_index = string_index;
	}

	/**
	 * Appends the resolved text rather than the index.
	 */
	void completeString(ClassFile cf, StringBuffer sb) {
		sb.append(cf.getUtf8String(string_index));
	}

	public boolean equals(Object other) {
		if (other != null && other.getClass().equals(getClass())) {
			CONSTANT_String_info otherRef = (CONSTANT_String_info) other;
			return otherRef.string_index == string_index;
		} else
			return false;
	}

	public int getType() {
		return 8;
	}

	public int hashCode() {
		return string_index;
	}

	/**
	 * Shows the raw index, e.g. "CONSTANT_String_info 12", without resolving it, since no
	 * ClassFile is at hand here.
	 */
	public String toString() {
		return new StringBuffer().append("CONSTANT_String_info ").append(
				string_index).toString();
	}

	public void writeToStream(DataOutputStream ds) throws IOException {
		ds.writeByte(getType());
		ds.writeShort(string_index);
	}

}

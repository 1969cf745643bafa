/*
 * Models an int constant pool entry, read as four big-endian bytes and written back as tag 3
 * followed by the same value.
 */
package com.sellalin.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CONSTANT_Integer_info extends cp_info {

	final public int value;

	public CONSTANT_Integer_info(DataInputStream dis, short poolOffset, int fileOffset)
			throws IOException {
		super(poolOffset, fileOffset);
		value = dis.readInt();
	}

	public boolean equals(Object other) {
		if (other != null && other.getClass().equals(getClass())) {
			CONSTANT_Integer_info otherRef = (CONSTANT_Integer_info) other;
			return otherRef.value == value;
		} else
			return false;
	}

	public int getType() {
		return 3;
	}

	/**
	 * The value itself is the hash, so 42 hashes to 42, which agrees with equals comparing only
	 * the value.
	 */
	public int hashCode() {
		return value;
	}

	public void writeToStream(DataOutputStream ds) throws IOException {
		ds.writeByte(getType());
		ds.writeInt(value);
	}

}

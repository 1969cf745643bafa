/*
 * Models a long constant pool entry, read as eight bytes and written back as tag 5 followed by the
 * same value.
 */
package com.sellalin.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CONSTANT_Long_info extends cp_info {

	final public long value;

	public CONSTANT_Long_info(DataInputStream dis, short poolOffset, int fileOffset)
			throws IOException {
		super(poolOffset, fileOffset);
		value = dis.readLong();
	}

	public boolean equals(Object other) {
		if (other != null && other.getClass().equals(getClass())) {
			CONSTANT_Long_info otherRef = (CONSTANT_Long_info) other;
			return otherRef.value == value;
		} else
			return false;
	}

	public int getType() {
		return 5;
	}

	public int hashCode() {
		// The cast keeps only the low 32 bits, so 0x100000005L hashes to 5; equal values still
		// hash alike.
		return (int) value;
	}

	public void writeToStream(DataOutputStream ds) throws IOException {
		ds.writeByte(getType());
		ds.writeLong(value);
	}

}

package com.sellalin.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Models a float constant pool entry, read as four bytes and written back as tag 4 followed by the
 * same four bytes.
 */
public class CONSTANT_Float_info extends cp_info {

	final public int hash;
	
	final public float value;

	public CONSTANT_Float_info(DataInputStream dis, short poolOffset, int fileOffset)
			throws IOException {
		super(poolOffset, fileOffset);
		value = dis.readFloat();
		// Truncation toward zero makes 1.75f hash to 1; equal floats always truncate alike, so the
		// hash agrees with equals.
		hash = new Float(value).intValue();
	}

	public boolean equals(Object other) {
		if (other != null && other.getClass().equals(getClass())) {
			CONSTANT_Float_info otherRef = (CONSTANT_Float_info) other;
			return otherRef.value == value;
		} else
			return false;
	}

	public int getType() {
		return 4;
	}

	public int hashCode() {
		return hash;
	}

	public void writeToStream(DataOutputStream ds) throws IOException {
		ds.writeByte(getType());
		ds.writeFloat(value);
	}

}

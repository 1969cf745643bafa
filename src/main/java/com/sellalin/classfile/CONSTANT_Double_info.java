/*
 * Models a double constant pool entry, read as eight bytes and written back as tag 6 followed by
 * the same eight bytes.
 */
package com.sellalin.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CONSTANT_Double_info extends cp_info {

	final public int hash;
	
	final public double value;

	public CONSTANT_Double_info(DataInputStream dis, short poolOffset, int fileOffset)
			throws IOException {
		super(poolOffset, fileOffset);
		value = dis.readDouble();
		// The hash truncates toward zero, so 2.9 and 2.1 both give 2; equal values always truncate
		// alike, which keeps hashCode consistent with equals.
		hash = new Double(value).intValue();
	}

	public boolean equals(Object other) {
		if (other != null && other.getClass().equals(getClass())) {
			CONSTANT_Double_info otherRef = (CONSTANT_Double_info) other;
			return otherRef.value == value;
		} else
			return false;
	}

	public int getType() {
		return 6;
	}

	public int hashCode() {
		return hash;
	}

	public void writeToStream(DataOutputStream ds) throws IOException {
		ds.writeByte(getType());
		ds.writeDouble(value);
	}
}

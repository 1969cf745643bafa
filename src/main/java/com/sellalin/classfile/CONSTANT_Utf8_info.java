/*
 * Models a Utf8 constant pool entry whose text is read with DataInputStream.readUTF and written
 * with DataOutputStream.writeUTF, both using a two-byte length prefix followed by modified UTF-8
 * bytes.
 */
package com.sellalin.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CONSTANT_Utf8_info extends cp_info {

	final public String utf;

	public CONSTANT_Utf8_info(DataInputStream dis, short poolOffset, int fileOffset)
			throws IOException {
		super(poolOffset, fileOffset);
		this.utf = dis.readUTF();
	}

	public CONSTANT_Utf8_info(String utf) {
		super();
		this.utf = utf;
	}

	public boolean equals(Object other) {
		if (other != null && other.getClass().equals(getClass())) {
			CONSTANT_Utf8_info otherRef = (CONSTANT_Utf8_info) other;
			// Equality is by text content, matching the String hash used in hashCode.
			return otherRef.utf.equals(utf);
		} else
			return false;
	}

	public int getType() {
		return 1;
	}

	public int hashCode() {
		return utf.hashCode();
	}

	public String toString() {
		return utf;
	}

	public void writeToStream(DataOutputStream ds) throws IOException {
		ds.writeByte(getType());
		// writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes.
		ds.writeUTF(utf);
	}

}

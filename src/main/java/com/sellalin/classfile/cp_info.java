package com.sellalin.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base class of the constant pool entries.
 */
public abstract class cp_info {

	/**
	 * Index in the pool and position in the file, where the entry was read; 0 for a new entry.
	 */
	short poolOffset;

	int fileOffset;

	public cp_info() {
		super();
	}

	public cp_info(short poolOffset, int fileOffset) {
		super();
		this.poolOffset = poolOffset;
		this.fileOffset = fileOffset;
	}

	/**
	 * Reads the tag byte and the entry it announces.
	 */
	public static cp_info readCPInfo(DataInputStream dis, short poolOffset, int fileOffset)
			throws IOException {
		int tag = dis.readByte();
		switch (tag) {
		case 1:
			return new CONSTANT_Utf8_info(dis, poolOffset, fileOffset);
		case 3:
			return new CONSTANT_Integer_info(dis, poolOffset, fileOffset);
		case 4:
			return new CONSTANT_Float_info(dis, poolOffset, fileOffset);
		case 5:
			return new CONSTANT_Long_info(dis, poolOffset, fileOffset);
		case 6:
			return new CONSTANT_Double_info(dis, poolOffset, fileOffset);
		case 7:
			return new CONSTANT_Class_info(dis, poolOffset, fileOffset);
		case 8:
			return new CONSTANT_String_info(dis, poolOffset, fileOffset);
		case 9:
			return new CONSTANT_Fieldref_info(dis, poolOffset, fileOffset);
		case 10:
			return new CONSTANT_Methodref_info(dis, poolOffset, fileOffset);
		case 11:
			return new CONSTANT_InterfaceMethodRef_info(dis, poolOffset, fileOffset);
		case 12:
			return new CONSTANT_NameAndType(dis, poolOffset, fileOffset);
		default:
			throw new IOException("Unknown constant pool tag " + tag + " at pool index "
					+ poolOffset);
		}
	}

	public abstract int getType();

	/**
	 * Long and Double entries take two pool slots.
	 */
	public boolean isEightByteType() {
		return getType() == 5 || getType() == 6;
	}

	/**
	 * Appends the entry's text; entries that refer to others override this to resolve them.
	 */
	void completeString(ClassFile cf, StringBuffer sb) {
		sb.append(toString());
	}

	public String toString(ClassFile cf) {
		StringBuffer sb = new StringBuffer();
		completeString(cf, sb);
		return sb.toString();
	}

	public abstract void writeToStream(DataOutputStream ds) throws IOException;
}

/*
 * Models a name-and-type entry pairing the Utf8 index of a member name with the Utf8 index of its
 * descriptor, read and written in that order after tag 12.
 */
package com.sellalin.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CONSTANT_NameAndType extends cp_info {

	final public short name_index;

	final public short descriptor_index;

	public CONSTANT_NameAndType(DataInputStream dis, short poolOffset, int fileOffset)
			throws IOException {
		super(poolOffset, fileOffset);
		name_index = dis.readShort();
		descriptor_index = dis.readShort();
	}

	public CONSTANT_NameAndType(short name_index, short descriptor_index) {
		super();
		this.name_index = name_index;
		this.descriptor_index = descriptor_index;
	}

	/**
	 * Writes a dot, then the name and descriptor with no separator between them, so name "length"
	 * and descriptor "()I" give ".length()I"; member references call this after appending their
	 * class text.
	 */
	void completeString(ClassFile cf, StringBuffer sb) {
		sb.append(".").append(cf.getUtf8String(name_index)).append(
				cf.getUtf8String(descriptor_index));
	}

	public boolean equals(Object other) {
		if (other != null && other.getClass().equals(getClass())) {
			CONSTANT_NameAndType otherRef = (CONSTANT_NameAndType) other;
			return otherRef.name_index == name_index
					&& otherRef.descriptor_index == descriptor_index;
		} else
			return false;
	}

	/**
	 * @return the descriptor
	 */
	public String getDescriptor(ClassFile classfile) {
		return classfile.getUtf8String(descriptor_index);
	}

	public int getType() {
		return 12;
	}

	public int hashCode() {
		// Swapped indexes such as 3,5 and 5,3 both hash to 6 but stay unequal.
		return name_index ^ descriptor_index;
	}

	public void writeToStream(DataOutputStream ds) throws IOException {
		ds.writeByte(getType());
		ds.writeShort(name_index);
		ds.writeShort(descriptor_index);
	}

}

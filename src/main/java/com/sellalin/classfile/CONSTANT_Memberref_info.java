/*
 * Shared base for field, method and interface method references: it holds a class index and a
 * name-and-type index, read in that order, and writes them back after the tag the subclass returns
 * from getType.
 */
package com.sellalin.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class CONSTANT_Memberref_info extends cp_info {

	final protected short class_index;

	final protected short name_and_type_index;

	public CONSTANT_Memberref_info(DataInputStream dis, short poolOffset, int fileOffset)
			throws IOException {
		super(poolOffset, fileOffset);
		class_index = dis.readShort();
		name_and_type_index = dis.readShort();
	}

	public CONSTANT_Memberref_info(short class_index, short name_and_type_index) {
		super();
		this.class_index = class_index;
		this.name_and_type_index = name_and_type_index;
	}

	/**
	 * Appends the class text from ClassFile, then lets the name-and-type entry append a dot, the
	 * member name and its descriptor.
	 */
	void completeString(ClassFile cf, StringBuffer sb) {
		sb.append(cf.getClassString(class_index));
		CONSTANT_NameAndType nameAndType = cf
				.getNameAndType(name_and_type_index);
		nameAndType.completeString(cf, sb);
	}

	/**
	 * @return the name_and_type_index
	 */
	public short getNameAndTypeIndex() {
		return name_and_type_index;
	}

	public void writeToStream(DataOutputStream ds) throws IOException {
		ds.writeByte(getType());
		ds.writeShort(class_index);
		ds.writeShort(name_and_type_index);
	}

}

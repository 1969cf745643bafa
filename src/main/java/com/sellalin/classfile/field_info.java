package com.sellalin.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One field entry of a class file: access flags, constant pool indices for name and descriptor,
 * and its attributes.
 */
public class field_info {
	private short access_flags;
	private Vector attributes = new Vector();
	private short descriptor_index;
	private short name_index;

	/**
	 * Fields are read in class-file order, the attributes through Attribute.read(cf).
	 */
	public field_info(ClassFile cf, DataInputStream dis, short fieldsOffset, int fileOffset) throws IOException {
		this.access_flags = dis.readShort();
		this.name_index = dis.readShort();
		this.descriptor_index = dis.readShort();
		short attributes_count = dis.readShort();
		for (short loop = 0; loop < attributes_count; loop++) {
			this.attributes.addElement(Attribute.read(cf));
		}
	}

	public field_info(short access_flags, short name_index, short descriptor_index) {
		this.access_flags = access_flags;
		this.name_index = name_index;
		this.descriptor_index = descriptor_index;
	}

	public short getNameIndex() {
		return this.name_index;
	}

	/**
	 * Writes in the same order the reading constructor consumes.
	 */
	public void writeToStream(DataOutputStream ds) throws IOException {
		ds.writeShort(this.access_flags);
		ds.writeShort(this.name_index);
		ds.writeShort(this.descriptor_index);
		ds.writeShort(this.attributes.size());
		for (int n = 0; n < this.attributes.size(); n++) {
			((Attribute) this.attributes.elementAt(n)).writeToStream(ds);
		}
	}
}

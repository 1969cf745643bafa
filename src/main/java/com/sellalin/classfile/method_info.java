/*
 * Holds one method entry of a class file: access flags, the name and descriptor constant-pool
 * indexes and a list of attributes. The entry is either read from a stream (four header shorts,
 * then each attribute through Attribute.read) or built with the short constructor and the add
 * methods. writeToStream emits the same layout back but takes the attribute count from
 * attributes_count rather than the list size, so the add methods must keep both in step.
 */
package com.sellalin.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class method_info {
	private short access_flags;
	private short attributes_count = 0;
	private Vector attributes = new Vector();
	private short descriptor_index;
	private short methodsOffset;
	private short name_index;
	private long fileOffset;

	public method_info() {
	}

	public method_info(ClassFile cf, DataInputStream dis, short methodsOffset, int fileOffset) throws IOException {
		this.methodsOffset = methodsOffset;
		this.fileOffset = fileOffset;
		this.access_flags = dis.readShort();
		this.name_index = dis.readShort();
		this.descriptor_index = dis.readShort();
		this.attributes_count = dis.readShort();
		// The count is a signed short, so a stored count of 0x8000 or more reads as negative and
		// no attributes are read.
		for (short loop = 0; loop < this.attributes_count; loop++) {
			 this.attributes.addElement(Attribute.read(cf));
		}
	}
	
	public method_info(short access_flags, short name_index, short descriptor_index) {
		this.access_flags = access_flags;
		this.name_index = name_index;
		this.descriptor_index = descriptor_index;
	}
	
	public void addCodeAttribute(CodeAttribute ca) {
		this.attributes.addElement(ca);
		this.attributes_count++;
	}

	public void addExceptionsAttribute(ExceptionsAttribute ea) {
		if (ea.getNumberOfExceptions() <= 0) {
			throw new Error("exception attribute must have exceptions detail");
		}
		 this.attributes.addElement(ea);
		this.attributes_count++;
	}

	public Attribute getAttribute(int n) {
		return (Attribute) this.attributes.elementAt(n);
	}

	public CodeAttribute getCodeAttribute() {
		CodeAttribute ca = null;
		// Returns the first attribute that casts to CodeAttribute; a failed cast prints its stack
		// trace and the search moves on, and null comes back when none matches.
		for (short loop = 0; loop < this.attributes.size(); loop++) {
			try {
				ca = (CodeAttribute) this.attributes.elementAt(loop);
				break;
				} catch (Throwable t) {
					t.printStackTrace();
				}
		}
		return ca;
	}

	public short getDescriptorIndex() {
		return this.descriptor_index;
	}

	public short getNameIndex() {
		return this.name_index;
	}

	public void writeToStream(DataOutputStream ds) throws IOException { //method_info
		ds.writeShort(this.access_flags);
		ds.writeShort(this.name_index);
		ds.writeShort(this.descriptor_index);
		ds.writeShort(this.attributes_count);
		for (int n = 0; n < this.attributes.size(); n++) {
			this.getAttribute(n).writeToStream(ds);
		}
	}

}

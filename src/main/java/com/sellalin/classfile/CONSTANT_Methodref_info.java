/*
 * Represents a method reference entry with tag 10; the parent class handles reading, writing and
 * text building of its two indexes.
 */
package com.sellalin.classfile;

import java.io.DataInputStream;
import java.io.IOException;

public class CONSTANT_Methodref_info extends CONSTANT_Memberref_info {

	public CONSTANT_Methodref_info(DataInputStream dis, short poolOffset, int fileOffset)
			throws IOException {
		super(dis, poolOffset, fileOffset);
	}

	public CONSTANT_Methodref_info(short class_index, short name_and_type_index) {
		super(class_index, name_and_type_index);
	}

	public boolean equals(Object other) {
		// Requiring the exact class stops a method reference from equaling a field or interface
		// method reference that has the same two indexes.
		if (other != null && other.getClass().equals(getClass())) {
			CONSTANT_Methodref_info otherRef = (CONSTANT_Methodref_info) other;
			return otherRef.class_index == class_index
					&& otherRef.name_and_type_index == name_and_type_index;
		} else
			return false;
	}

	public int getType() {
		return 10;
	}

	public int hashCode() {
		return class_index ^ name_and_type_index;
	}

}

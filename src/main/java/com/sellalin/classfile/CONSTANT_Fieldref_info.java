/*
 * Represents a field reference entry with tag 9; reading, writing and text building of its two
 * indexes come from the parent class, and this class adds equality and hashing.
 */
package com.sellalin.classfile;

import java.io.DataInputStream;
import java.io.IOException;

public class CONSTANT_Fieldref_info extends CONSTANT_Memberref_info {

	public CONSTANT_Fieldref_info(DataInputStream dis, short poolOffset, int fileOffset)
			throws IOException {
		super(dis, poolOffset, fileOffset);
	}

	public CONSTANT_Fieldref_info(short class_index, short name_and_type_index) {
		super(class_index, name_and_type_index);
	}

	public boolean equals(Object other) {
		// Requiring the exact class keeps a field reference from equaling a method reference with
		// identical indexes.
		if (other != null && other.getClass().equals(getClass())) {
			CONSTANT_Fieldref_info otherRef = (CONSTANT_Fieldref_info) other;
			return otherRef.class_index == class_index
					&& otherRef.name_and_type_index == name_and_type_index;
		} else
			return false;
	}

	public int getType() {
		return 9;
	}

	public int hashCode() {
		return class_index ^ name_and_type_index;
	}

}

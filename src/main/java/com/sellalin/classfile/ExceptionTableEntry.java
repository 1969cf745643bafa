package com.sellalin.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One row of a Code attribute's exception table: the guarded range, the handler and the pool
 * index of the caught class (0 catches everything).
 */
public class ExceptionTableEntry {
	private final short start_pc;
	private final short end_pc;
	private final short handler_pc;
	private final short catch_type;

	public ExceptionTableEntry(short start_pc, short end_pc, short handler_pc, short catch_type) {
		this.start_pc = start_pc;
		this.end_pc = end_pc;
		this.handler_pc = handler_pc;
		this.catch_type = catch_type;
	}

	public static ExceptionTableEntry read(ClassFile cf, DataInputStream dis) throws IOException {
		return new ExceptionTableEntry(dis.readShort(), dis.readShort(), dis.readShort(),
				dis.readShort());
	}

	/**
	 * Writes the 8 bytes in the order read consumes them.
	 */
	public void writeToStream(DataOutputStream ds) throws IOException {
		ds.writeShort(start_pc);
		ds.writeShort(end_pc);
		ds.writeShort(handler_pc);
		ds.writeShort(catch_type);
	}
}

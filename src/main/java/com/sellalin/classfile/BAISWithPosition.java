package com.sellalin.classfile;

import java.io.ByteArrayInputStream;

/**
 * ByteArrayInputStream that exposes its current read position
 * 
 */
public class BAISWithPosition extends ByteArrayInputStream {
	public BAISWithPosition(byte[] buf) {
		super(buf);
	}

	/**
	 * @return current position
	 */
	public int getPos() {
		// The index of the next byte to be read from buf, which is also the count of bytes
		// consumed so far.
		return pos;
	}
}

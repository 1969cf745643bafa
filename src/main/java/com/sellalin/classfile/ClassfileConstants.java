package com.sellalin.classfile;

/**
 * Access flags of classes, fields and methods.
 */
public interface ClassfileConstants {
	int ACC_PUBLIC = 0x0001;
	int ACC_PRIVATE = 0x0002;
	int ACC_FINAL = 0x0010;
	int ACC_SUPER = 0x0020;
}

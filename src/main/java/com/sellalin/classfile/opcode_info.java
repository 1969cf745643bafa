/*
 * Disassembles a method's bytecode into text using a 256-entry table indexed by unsigned opcode
 * byte, which the static block fills once at class load. Each entry records the mnemonic, the full
 * instruction length, where a constant-pool index sits inside the instruction and which local slot
 * the opcode implies. convertBytesToOpcodes walks the code by those lengths to build the
 * instruction list. convertBytesToOpcodeString replays the same walk to print the offset, the raw
 * bytes, the mnemonic, the resolved constant and any local-variable name. Decoding stops at the
 * first variable-length instruction, which is followed by a guard entry.
 */
package com.sellalin.classfile;

import com.sellalin.util.HexFormatter;

import java.util.Vector;

public class opcode_info {
	/**
	 * Total instruction length in bytes, opcode included: 1 when not given, and -1 for the
	 * variable-length lookupswitch, tableswitch and wide, which the decoder cannot step over.
	 */
	int bytes;
	/**
	 * Offset from the opcode byte of a one-byte unsigned constant-pool index; 0 means none, and
	 * only ldc sets it.
	 */
	short byteref;
	String name;
	/**
	 * Offset from the opcode byte of a two-byte constant-pool index; 0 means none, since offset 0
	 * is the opcode itself. Example: checkcast has length 3 and ref 1, so the bytes c0 00 05 name
	 * constant 5.
	 */
	int ref;
	/**
	 * Indexed by the unsigned opcode value; values with no setupOpcode call stay null.
	 */
	static opcode_info[] opcodes = new opcode_info[256];
	/**
	 * Local variable slot the opcode itself implies, or -1; only aload_0 to aload_3 carry 0 to 3,
	 * so only they get a local-variable name appended.
	 */
	int localSlot;

	// arguments: local slot, opcode value, mnemonic, instruction length,
	// offset of a 2-byte constant pool index, offset of a 1-byte constant pool index
	static {
		// Calls with no length give 1, and calls without an index offset leave ref and byteref at
		// 0, so no constant is looked up for those instructions.
		setupOpcode(-1, 0x32, "aaload");
		setupOpcode(-1, 0x53, "aastore");
		setupOpcode(-1, 0x01, "aconst_null"); //Push a null reference onto the stack
		setupOpcode(-1, 0x19, "aload", 2); //has byte parameter for local var: index
		setupOpcode(0, 0x2a, "aload_0");
		setupOpcode(1, 0x2b, "aload_1");
		setupOpcode(2, 0x2c, "aload_2");
		setupOpcode(3, 0x2d, "aload_3");
		setupOpcode(-1, 0xbd, "anewarray", 3); //array of objects of given class
		setupOpcode(-1, 0xb0, "areturn"); //return object from method
		setupOpcode(-1, 0xbe, "arraylength");
		setupOpcode(-1, 0x3a, "astore", 2); //store reference into local var
		setupOpcode(-1, 0x4b, "astore_0");
		setupOpcode(-1, 0x4c, "astore_1");
		setupOpcode(-1, 0x4d, "astore_2");
		setupOpcode(-1, 0x4e, "astore_3");
		setupOpcode(-1, 0xbf, "athrow");
		setupOpcode(-1, 0x33, "baload");
		setupOpcode(-1, 0x54, "bastore");
		setupOpcode(-1, 0x10, "bipush", 2); //byte retrieved from byte param.
		setupOpcode(-1, 0x34, "caload"); //load char from arrayref
		setupOpcode(-1, 0x55, "castore"); //store into char array
		setupOpcode(-1, 0xc0, "checkcast", 3, 1); 
		setupOpcode(-1, 0x90, "d2f");
		setupOpcode(-1, 0x8e, "d2i");
		setupOpcode(-1, 0x8f, "d2l");
		setupOpcode(-1, 0x63, "dadd");
		setupOpcode(-1, 0x31, "daload");
		setupOpcode(-1, 0x52, "dastore");
		setupOpcode(-1, 0x98, "dcmpg");
		setupOpcode(-1, 0x97, "dcmpl");
		setupOpcode(-1, 0x0e, "dconst_0");
		setupOpcode(-1, 0x0f, "dconst_1");
		setupOpcode(-1, 0x6f, "ddiv");
		setupOpcode(-1, 0x18, "dload", 2);
		setupOpcode(-1, 0x26, "dload_0");
		setupOpcode(-1, 0x27, "dload_1");
		setupOpcode(-1, 0x28, "dload_2");
		setupOpcode(-1, 0x29, "dload_3");
		setupOpcode(-1, 0x6b, "dmul");
		setupOpcode(-1, 0x77, "dneg");
		setupOpcode(-1, 0x73, "drem");
		setupOpcode(-1, 0xaf, "dreturn");
		setupOpcode(-1, 0x39, "dstore", 2);
		setupOpcode(-1, 0x47, "dstore_0");
		setupOpcode(-1, 0x48, "dstore_1");
		setupOpcode(-1, 0x49, "dstore_2");
		setupOpcode(-1, 0x4a, "dstore_3");
		setupOpcode(-1, 0x67, "dsub");
		setupOpcode(-1, 0x59, "dup"); //dup top stack item value
		setupOpcode(-1, 0x5a, "dup_x1"); //dup and push two slots below original
		setupOpcode(-1, 0x5b, "dup_x2"); //dup & push 3 slots below
		setupOpcode(-1, 0x5c, "dup2"); //dup top 2 items
		setupOpcode(-1, 0x5d, "dup2_x1");
		setupOpcode(-1, 0x5e, "dup2_x2");
		setupOpcode(-1, 0x8d, "f2d");
		setupOpcode(-1, 0x8b, "f2i");
		setupOpcode(-1, 0x8c, "f2l");
		setupOpcode(-1, 0x62, "fadd");
		setupOpcode(-1, 0x30, "faload");
		setupOpcode(-1, 0x51, "fastore");
		setupOpcode(-1, 0x96, "fcmpg"); //does comparison between javafloat(1slot) values
		setupOpcode(-1, 0x95, "fcmpl");
		setupOpcode(-1, 0x0b, "fconst_0");
		setupOpcode(-1, 0x0c, "fconst_1");
		setupOpcode(-1, 0x0d, "fconst_2");
		setupOpcode(-1, 0x6e, "fdiv");
		setupOpcode(-1, 0x17, "fload", 2); //load from float var
		setupOpcode(-1, 0x22, "fload_0");
		setupOpcode(-1, 0x23, "fload_1");
		setupOpcode(-1, 0x24, "fload_2");
		setupOpcode(-1, 0x25, "fload_3");
		setupOpcode(-1, 0x6a, "fmul");
		setupOpcode(-1, 0x76, "fneg");
		setupOpcode(-1, 0x72, "frem");
		setupOpcode(-1, 0xae, "freturn");
		setupOpcode(-1, 0x38, "fstore", 2); //store into float var
		setupOpcode(-1, 0x43, "fstore_0");
		setupOpcode(-1, 0x44, "fstore_1");
		setupOpcode(-1, 0x45, "fstore_2");
		setupOpcode(-1, 0x46, "fstore_3");
		setupOpcode(-1, 0x66, "fsub");
		setupOpcode(-1, 0xb4, "getfield", 3); //getfield from obj
		setupOpcode(-1, 0xb2, "getstatic", 3, 1); //getstatic static field from a class
		setupOpcode(-1, 0xa7, "goto", 3); //goto offset in next 2 bytes
		setupOpcode(-1, 0xc8, "goto_w", 5);
		setupOpcode(-1, 0x91, "i2b");
		setupOpcode(-1, 0x92, "i2c");
		setupOpcode(-1, 0x87, "i2d");
		setupOpcode(-1, 0x86, "i2f");
		setupOpcode(-1, 0x85, "i2l");
		setupOpcode(-1, 0x93, "i2s");
		setupOpcode(-1, 0x60, "iadd");
		setupOpcode(-1, 0x2e, "iaload"); //load int array
		setupOpcode(-1, 0x7e, "iand");
		setupOpcode(-1, 0x4f, "iastore"); //store in integer array
		setupOpcode(-1, 0x02, "iconst_m1");
		setupOpcode(-1, 0x03, "iconst_0");
		setupOpcode(-1, 0x04, "iconst_1");
		setupOpcode(-1, 0x05, "iconst_2");
		setupOpcode(-1, 0x06, "iconst_3");
		setupOpcode(-1, 0x07, "iconst_4");
		setupOpcode(-1, 0x08, "iconst_5");
		setupOpcode(-1, 0x6c, "idiv");
		setupOpcode(-1, 0xa5, "if_acmpeq", 3);
		setupOpcode(-1, 0xa6, "if_acmpne", 3);
		setupOpcode(-1, 0x9f, "if_icmpeq", 3);
		setupOpcode(-1, 0xa0, "if_icmpne", 3);
		setupOpcode(-1, 0xa1, "if_icmplt", 3);
		setupOpcode(-1, 0xa2, "if_icmpge", 3);
		setupOpcode(-1, 0xa3, "if_icmpgt", 3);
		setupOpcode(-1, 0xa4, "if_icmple", 3);
		setupOpcode(-1, 0x99, "ifeq", 3);
		setupOpcode(-1, 0x9a, "ifne", 3);
		setupOpcode(-1, 0x9b, "iflt", 3);
		setupOpcode(-1, 0x9c, "ifge", 3);
		setupOpcode(-1, 0x9d, "ifgt", 3);
		setupOpcode(-1, 0x9e, "ifle", 3);
		setupOpcode(-1, 0xc7, "ifnonnull", 3);
		setupOpcode(-1, 0xc6, "ifnull", 3);
		setupOpcode(-1, 0x84, "iinc", 3);
		setupOpcode(-1, 0x15, "iload", 2); //load int var
		setupOpcode(-1, 0x1a, "iload_0");
		setupOpcode(-1, 0x1b, "iload_1");
		setupOpcode(-1, 0x1c, "iload_2");
		setupOpcode(-1, 0x1d, "iload_3");
		setupOpcode(-1, 0x68, "imul");
		setupOpcode(-1, 0x74, "ineg");
		setupOpcode(-1, 0xc1, "instanceof", 3, 1);
		setupOpcode(-1, 0xb9, "invokeinterface", 5, 1);
		setupOpcode(-1, 0xba, "invokedynamic", 5);
		setupOpcode(-1, 0xb7, "invokespecial", 3, 1);
		setupOpcode(-1, 0xb8, "invokestatic", 3, 1);
		setupOpcode(-1, 0xb6, "invokevirtual", 3, 1);
		setupOpcode(-1, 0x80, "ior");
		setupOpcode(-1, 0x70, "irem");
		setupOpcode(-1, 0xac, "ireturn");
		setupOpcode(-1, 0x78, "ishl");
		setupOpcode(-1, 0x7a, "ishr");
		setupOpcode(-1, 0x36, "istore", 2);
		setupOpcode(-1, 0x3b, "istore_0");
		setupOpcode(-1, 0x3c, "istore_1");
		setupOpcode(-1, 0x3d, "istore_2");
		setupOpcode(-1, 0x3e, "istore_3");
		setupOpcode(-1, 0x64, "isub");
		setupOpcode(-1, 0x7c, "iushr");
		setupOpcode(-1, 0x82, "ixor");
		setupOpcode(-1, 0xa8, "jsr", 3);
		setupOpcode(-1, 0xc9, "jsr_w", 5);
		setupOpcode(-1, 0x8a, "l2d");
		setupOpcode(-1, 0x89, "l2f");
		setupOpcode(-1, 0x88, "l2i");
		setupOpcode(-1, 0x61, "ladd");
		setupOpcode(-1, 0x2f, "laload");
		setupOpcode(-1, 0x7f, "land");
		setupOpcode(-1, 0x50, "lastore");
		setupOpcode(-1, 0x94, "lcmp");
		setupOpcode(-1, 0x09, "lconst_0");
		setupOpcode(-1, 0x0a, "lconst_1");
		setupOpcode(-1, 0x12, "ldc", 2, 0, 1); //constant pool index in a single byte
		setupOpcode(-1, 0x13, "ldc_w", 3, 1);
		setupOpcode(-1, 0x14, "ldc2_w", 3, 1);
		setupOpcode(-1, 0x6d, "ldiv");
		setupOpcode(-1, 0x16, "lload", 2);
		setupOpcode(-1, 0x1e, "lload_0");
		setupOpcode(-1, 0x1f, "lload_1");
		setupOpcode(-1, 0x20, "lload_2");
		setupOpcode(-1, 0x21, "lload_3");
		setupOpcode(-1, 0x69, "lmul");
		setupOpcode(-1, 0x75, "lneg");
		setupOpcode(-1, 0xab, "lookupswitch", -1);
		setupOpcode(-1, 0x81, "lor");
		setupOpcode(-1, 0x71, "lrem");
		setupOpcode(-1, 0xad, "lreturn");
		setupOpcode(-1, 0x79, "lshl");
		setupOpcode(-1, 0x7b, "lshr");
		setupOpcode(-1, 0x37, "lstore", 2);
		setupOpcode(-1, 0x3f, "lstore_0");
		setupOpcode(-1, 0x40, "lstore_1");
		setupOpcode(-1, 0x41, "lstore_2");
		setupOpcode(-1, 0x42, "lstore_3");
		setupOpcode(-1, 0x65, "lsub");
		setupOpcode(-1, 0x7d, "lushr"); //unsigned shift
		setupOpcode(-1, 0x83, "lxor");
		setupOpcode(-1, 0xc2, "monitorenter");
		setupOpcode(-1, 0xc3, "monitorexit");
		setupOpcode(-1, 0xc5, "multianewarray", 4);
		setupOpcode(-1, 0xbb, "new", 3, 1);
		setupOpcode(-1, 0xbc, "newarray", 2);
		setupOpcode(-1, 0x00, "nop");
		setupOpcode(-1, 0x57, "pop");
		setupOpcode(-1, 0x58, "pop2");
		setupOpcode(-1, 0xb5, "putfield", 3, 1);
		setupOpcode(-1, 0xb3, "putstatic", 3, 1);
		setupOpcode(-1, 0xa9, "ret", 2);
		setupOpcode(-1, 0xb1, "return");
		setupOpcode(-1, 0x35, "saload");
		setupOpcode(-1, 0x56, "sastore");
		setupOpcode(-1, 0x11, "sipush", 3); //short param. convert to int.
		setupOpcode(-1, 0x5f, "swap");
		setupOpcode(-1, 0xaa, "tableswitch", -1);
		setupOpcode(-1, 0xc4, "wide", -1);
	}

	/**
	 * Single-byte instruction with no constant-pool operand.
	 */
	public opcode_info(int localSlot, String name) {
		this(localSlot, name, 1);
	}

	public opcode_info(int localSlot, String name, int bytes) {
		this.localSlot = localSlot;
		this.name = name;
		this.bytes = bytes;
	}

	public opcode_info(int localSlot, String name, int bytes, int ref) {
		this.localSlot = localSlot;
		this.name = name;
		this.bytes = bytes;
		this.ref = ref;
	}

	public opcode_info(int localSlot, String name, int bytes, int ref, short byteref) {
		this.localSlot = localSlot;
		this.name = name;
		this.bytes = bytes;
		this.ref = ref;
		this.byteref = byteref;
	}
	
	/**
	 * After an instruction that names a local slot, appends that local's name from the Code
	 * attribute's LocalVariableTable, where there is one.
	 */
	public static void addLocalVar(CodeAttribute ca, opcode_info info, int offset, StringBuffer sb) {
		if (info.localSlot < 0) {
			return;
		}
		// Every LocalVariableTable attribute nested in the Code attribute is asked for the slot at
		// this byte offset, and each non-null answer is appended, so more than one table can add
		// more than one name.
		for (int n = 0; n < ca.getAttributeCount(); n++) {
			if (ca.getAttribute(n) instanceof LocalVariableTableAttribute) {
				String name = ((LocalVariableTableAttribute) ca.getAttribute(n)).getLocalName(info.localSlot, offset);
				if (name != null) {
					sb.append(" ").append(name);
				}
			}
		}
	}

	public static String convertBytesToOpcodeString(CodeAttribute ca, ClassFile cf) {
		byte[] bytes = ca.getCode();
		// The printing loop below reuses this list and re-reads operands from the same byte array,
		// so offset must advance by exactly the lengths the decoder used.
		Vector opcodes = convertBytesToOpcodes(bytes);
		// Byte offset of the current instruction. Example: code 2a b7 00 01 b1 prints aload_0 at
		// 0, invokespecial at 1 with index 1 read from bytes 2-3, and return at 4.
		int offset = 0;
		StringBuffer sb = new StringBuffer("\r\n");
		for (int loop = 0; loop < opcodes.size(); loop++) {
			opcode_info info = (opcode_info) opcodes.elementAt(loop);
			// A variable-length instruction shows only its opcode byte; the guard line after it ends
			// the listing.
			int length = info.getBytes() < 0 ? 1 : info.getBytes();
			// The guard entry has length 0, so it prints at the byte after the variable-length
			// opcode, with a zero-length byte range.
			sb.append(offset).append(": ");
			sb.append(HexFormatter.convertBytesToString(bytes, offset, offset + length, 8, false));
			sb.append(info.getName());
			if (info.ref != 0) {
				// The index is read big-endian starting ref bytes past the opcode, and the
				// constant's text is appended only when getConstant returns non-null.
				short index = getShortFromBytes(bytes, offset + info.ref);
				cp_info constInfo = cf.getConstant(index);
				if (constInfo != null) {
					sb.append(" ").append(constInfo.toString(cf));
				}
			}
			if (info.byteref != 0) {
				// Masking with 0xff makes ldc's single index byte unsigned, so 0x80 gives 128
				// instead of -128.
				cp_info constInfo =  cf.getConstant(bytes[offset+info.byteref] & 0xff);
				if (constInfo != null) {
					sb.append(" ").append(constInfo.toString(cf));
				}
			}
			addLocalVar(ca, info, offset, sb);
			sb.append("\r\n");
			// The guard's length of 0 leaves offset unchanged, so nothing past it is read.
			offset += length;
		}
		return sb.toString();
	}

	public static Vector convertBytesToOpcodes(byte[] bytes) {
		int loop = 0;
		Vector result = new Vector();
		while (loop < bytes.length) {
			// Masking keeps the index in 0-255; a byte with no table entry puts null in the list,
			// and the length read two lines down then throws NullPointerException.
			int opcode = bytes[loop] & 0xff;
			result.addElement(opcodes[opcode]);
			// Each step skips the opcode and its operands. loop changes before the sign check
			// below, but the break means that reduced value is never used.
			loop += opcodes[opcode].bytes;
			// variable-length instructions are not decoded; stop here
			if (opcodes[opcode].bytes < 0) {
				// The guard has no operand offsets and local slot -1, so printing it looks up
				// neither a constant nor a local name.
				result.addElement(new opcode_info(-1, "GUARD OPCODE: code not complete on previous opcode", 0));
				break;
			}
		}
		return result;
	}

	public int getBytes() {
		return this.bytes;
	}

	public String getName() {
		return this.name;
	}

	public static short getShortFromBytes(byte[] bytes, int offset) {
		// Big-endian: the first byte is the high byte. Masking each byte with 0xff stops sign
		// extension, so 01 2c gives 0x012c = 300, while ff ff gives -1 after the cast to short.
		int i = (bytes[offset] & 0xff) << 8;
		i += bytes[offset + 1] & 0xff;
		return (short)i;
	}

	public static void setupOpcode(int localSlot, int opcode, String name) {
		// Each setup overload stores a new entry at the opcode index, replacing any earlier one.
		opcodes[opcode] = new opcode_info(localSlot, name);
	}

	public static void setupOpcode(int localSlot, int opcode, String name, int bytes) {
		opcodes[opcode] = new opcode_info(localSlot, name, bytes);
	}

	public static void setupOpcode(int localSlot, int opcode, String name, int bytes, int ref) {
		opcodes[opcode] = new opcode_info(localSlot, name, bytes, ref);
	}

	public static void setupOpcode(int localSlot, int opcode, String name, int bytes, int ref, int byteref) {
		opcodes[opcode] = new opcode_info(localSlot, name, bytes, ref, (short) byteref);
	}
}

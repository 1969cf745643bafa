/*
 * Assembles one method body for a ClassFile. Each instruction call appends its bytes to byteCodes,
 * advances currentOffset, adds any constant pool entries it needs to cf, and updates a simulated
 * operand stack depth whose peak becomes max_stack. Loads and stores raise max_locals to cover the
 * slots they use. Callers emit all instructions, exception table entries and declared exceptions
 * first, then call connectMethodToClassFile, which freezes the code into a CodeAttribute and adds
 * a public method. After that byteCodes is null, so any further instruction would fail.
 */
package com.sellalin.delegator;

import com.sellalin.classfile.ClassFile;
import com.sellalin.classfile.ClassfileConstants;
import com.sellalin.classfile.CodeAttribute;
import com.sellalin.classfile.ExceptionTableEntry;
import com.sellalin.classfile.ExceptionsAttribute;
import com.sellalin.classfile.JavaType;
import com.sellalin.classfile.MethodType;
import com.sellalin.classfile.method_info;

import java.util.Vector;

/**
 * An automated assembler to produce methods
 * for ClassFile.
 */
 
public class MethodMachine implements ClassfileConstants {
    /**
     * Holds one Byte object per code byte, in emission order.
     */
    Vector byteCodes = new Vector();
    ClassFile cf;
    private short max_stack=0;
    /**
     * Tracked depth in slots; long and double values count two.
     */
    private short cur_stack=0;
    private short max_locals=0;
    /**
     * Count of bytes appended so far, which is the offset of the next instruction and the value
     * that branch targets and exception ranges use.
     */
    private short currentOffset=0;
    String methodName;
    String methodDesc;
    Vector exceptionTable = new Vector();
    ExceptionsAttribute exceptionsAttribute;
    
    
        
    public MethodMachine(ClassFile cf,String methodName,String methodDesc) {
        this.methodName=methodName;
        this.methodDesc=methodDesc;
        this.cf=cf;
        exceptionsAttribute=new ExceptionsAttribute(cf);
    }
    public void aastore() {
    	// Consumes the array, the index and the value.
    	shrinkStack(3);
    	appendByte((byte) 83);
    }
    public void aconst_null() {
    	pushStack();
    	appendByte((byte) 1);
    }
    public void addException(Class cls) {
    	short classIndex=cf.addClass(JavaType.forClass(cls));
    	exceptionsAttribute.addException(classIndex);	
    }
    /**
     * start and end bound the covered code with end excluded, handler is the offset where the
     * catching code begins, and cls is the caught type.
     */
    public void addExceptionTableEntry(short start,short end, short handler, Class cls) {
    	short classIndex=cf.addClass(JavaType.forClass(cls));
    	exceptionTable.add(new ExceptionTableEntry(start,end,handler,classIndex));
    }
    public void anewarray(JavaType jt) {
    	short sIndex=cf.addClass(jt);
    	appendByte((byte) -67);
    	appendShort(sIndex);
    }
    public void anewarray(String className) {
    	anewarray(new JavaType(className));
    }
    private void appendByte(byte b) {
        byteCodes.addElement(new Byte(b));
        currentOffset++;
    }
    private void appendShort(short s) {
        // Big-endian, high byte first: 0x0123 is written as 0x01 and then 0x23.
        appendByte((byte) (s>>>8));
        appendByte((byte) (s));
    }
    public void areturn() {
    	popStack();
    	appendByte((byte) -80);
    }
    public void athrow() {
    	appendByte((byte) -65);
    }
    public void beginHandler() {
    	// A handler is entered with only the thrown object on the stack, whatever the depth was at
    	// the end of the guarded code.
    	cur_stack=1;
    }
    public void bipush(int b) {
    	pushStack();
    	appendByte((byte) 16);
    	// Only the low byte of b is kept; iconst checks the range before calling.
    	appendByte((byte) b);
    }
    public void checkcast(JavaType jt) {
        // checkcast replaces the reference on top, so the depth is unchanged.
        appendByte((byte) -64);
        appendShort(cf.addClass(jt));
    }
    public void checkcast(Class cls) {
        appendByte((byte) -64);
        appendShort(cf.addClass(JavaType.forClass(cls)));
    }
    
    /**
     * Adds this method to the class file, returns the method_info
     */
    public method_info connectMethodToClassFile() {
    	synchronized(this) {
    			// The null check makes repeat calls return the same method_info instead of adding
    			// the method twice.
    			if(methodInfo==null) {
		            methodInfo=cf.addMethod((short) ACC_PUBLIC,this.methodName,methodDesc);
		            methodInfo.addCodeAttribute(getCodeAttribute());
		            // The Exceptions attribute is attached only when addException was called at
		            // least once.
		            if(exceptionsAttribute.getNumberOfExceptions()>0)
		       	    	methodInfo.addExceptionsAttribute(exceptionsAttribute);
            }
        }
        return methodInfo;
    }
    // ifeq opcode
    public static final byte EQ=-103;
    
    public void dreturn() {
    	shrinkStack(2);
    	appendByte((byte) -81);
    }
    public void dup() {
    	pushStack();
        appendByte((byte) 89);
    }
    
    public void freturn() {
    	popStack();
    	appendByte((byte) -82);
    }
    CodeAttribute codeAttribute = null;
    private CodeAttribute getCodeAttribute() {
        if(codeAttribute==null) {
            // The code is built once and cached, so all instructions must be emitted before the
            // first call.
            byte[] bytes=new byte[byteCodes.size()];
            for(int n=0;n<byteCodes.size();n++)
                bytes[n]=((Byte) byteCodes.elementAt(n)).byteValue();
            codeAttribute=new CodeAttribute(cf,max_stack,max_locals,bytes,exceptionTable);
            // allow the bytecodes to be garbage 
            byteCodes=null;
        }
        return codeAttribute;
    }
    
    public short getCurrentOffset() {
    	return currentOffset;
    }
    
    public void getfield(short sIndex) {
    	// getfield pops the object reference and pushes the value, a net change of zero for
    	// one-slot fields and one for two-slot fields.
    	if(cf.getFieldSize(sIndex)==2)
    		pushStack();
		appendByte((byte) -76);
		appendShort(sIndex); 		
    }    
    private void growStack(int nCount) {
    	cur_stack+=nCount;
    	if(max_stack<cur_stack)
    		max_stack=cur_stack;
    }    
    public void iconst(int n) {
    	// Values -1 to 5 have one-byte opcodes at 3+n: iconst(-1) emits 2 and iconst(5) emits 8.
    	// Other byte-sized values use bipush, which counts its own push; anything larger throws.
    	if(n>-2 && n<6) {
    		pushStack();
    		appendByte((byte) (3+n));
    	} else if(isByteSized(n)) {
    		bipush(n);
    	} else {
    		throw new Error("not implemented yet");
    	}
    }
    
    public void ifx(byte cond,int offset) {
    	// Pops the int being tested; the offset counts from this opcode.
    	popStack();
    	appendByte(cond);
    	appendShort((short) offset);	
    }
    public void instanceof_(Class cls) {
    	appendByte((byte) -63);
    	appendShort(cf.addClass(JavaType.forClass(cls)));
    }
    public void invokeinterface(JavaType jt,String methodName,String desc,byte nargs) {
		short sIndex=cf.addInterfaceMethodref(jt,methodName,desc);
		MethodType mt=new MethodType(desc);
		// Net pops are the target reference plus the argument slots minus the result slots; the
		// trailing bytes are the count operand and a zero byte.
		int popcount=1+mt.getParamsSize()-mt.getRetvalSize();
		shrinkStack(popcount);
		appendByte((byte) -71);
		appendShort(sIndex);			
		appendByte(nargs);
		appendByte((byte) 0);
    }
    public void invokeinterface(String className,String methodName,String desc,byte nargs) {
    	invokeinterface(new JavaType(className),methodName,desc,nargs); 	
    }
    public void invokespecial(JavaType jt,String methodName,String desc) {
		MethodType mt=new MethodType(desc);
		int popcount=1+mt.getParamsSize()-mt.getRetvalSize();
		shrinkStack(popcount);
		short sIndex=cf.addMethodref(jt,methodName,desc);
		appendByte((byte) -73);
		appendShort(sIndex);		
    }
    public void invokestatic(JavaType jt,String methodName,String desc) {
		MethodType mt=new MethodType(desc);
		// Unlike the instance invokes, there is no target reference in the count.
		int popcount=mt.getParamsSize()-mt.getRetvalSize();
		shrinkStack(popcount);
		short sIndex=cf.addMethodref(jt,methodName,desc);
		appendByte((byte) -72);
		appendShort(sIndex);		
    }
    public void invokevirtual(JavaType jt,String methodName,String desc) {
		MethodType mt=new MethodType(desc);
		int popcount=1+mt.getParamsSize()-mt.getRetvalSize();
		shrinkStack(popcount);
		short sIndex=cf.addMethodref(jt,methodName,desc);
		appendByte((byte) -74);
		appendShort(sIndex);		
    }  
    public void ireturn() {
    	popStack();
    	appendByte((byte) -84);
    }  
    private boolean isByteSized(int n) {
    	return n>=Byte.MIN_VALUE && n<=Byte.MAX_VALUE;
    } 
    public void ldc(String str) {
    	pushStack();
		short sIndex=cf.addString(str);
		// Indices up to 127 use the two-byte short form with a one-byte index; 128 and above use
		// the wide form with a two-byte index.
		if(isByteSized(sIndex)) {
			appendByte((byte) 18);
			appendByte((byte) sIndex);
		} else {
			appendByte((byte) 19);
			appendShort(sIndex);
		}
    } 
    private void local(int referencedLocal) {
    	// max_locals is one past the highest slot used: referencing slot 5 makes it at least 6.
    	if(referencedLocal>=max_locals)
    		max_locals=(short) (referencedLocal+1);
    }
    method_info methodInfo = null;

    public void lreturn() {
    	// A long return value occupies two stack slots.
    	shrinkStack(2);
    	appendByte((byte) -83);
    }

    public void new_(JavaType jt) {
    	// Pushes the uninitialized reference; ByteCodeGenerator follows it with dup and an
    	// invokespecial of <init>.
    	pushStack();
    	short sClassIndex=cf.addClass(jt);
		appendByte((byte) -69);
		appendShort(sClassIndex);
    }
    public void pop() {
    	popStack();
    	appendByte((byte) 87);
    }
    private void popStack() {
    	cur_stack--;
    	// Underflow means the emitted sequence is unbalanced, and generation stops with an Error.
    	if(cur_stack<0)
    		throw new Error("ByteCodeGenerator stack underflow");
    }
    private void pushStack() {
    	growStack(1);
    }
    public void putfield(JavaType jtClass,String fieldName,String fieldClass) {
    	JavaType jtField=new JavaType(fieldClass);
    	// Pops the object reference plus the value, which takes two slots for long or double
    	// fields.
    	shrinkStack(1+jtField.getSize());
    	short sFieldIndex=cf.addFieldref(jtClass,fieldName,fieldClass);
    	appendByte((byte) -75);
		appendShort(sFieldIndex); 	
    }
    public void putfield(String className,String fieldName,String fieldClass) {
		putfield(new JavaType(className),fieldName,fieldClass);		
    }
      
    public void return_() {
    	appendByte((byte) -79);
    }
    

    private void shrinkStack(int nCount) {
    	// A negative count, an invoke that pushes more than it pops, grows the stack.
    	growStack(-nCount);
    	if(cur_stack<0)
    		throw new Error("ByteCodeGenerator stack underflow");
    		
    }    
    public void xload(char type,int n) {
        byte instruction;
        byte fastInstruction;
        // Every load pushes one slot; the J and D cases push a second slot and reserve the next
        // local slot too.
        pushStack();            
        local(n);
        switch(type) {
            case 'J':
            	instruction=22;
            	fastInstruction=30;
            	pushStack();
            	local(n+1);
                break;
            case 'A':
            	instruction=25;
            	fastInstruction=42;
                break;
            case 'F':
            	instruction=23;
            	fastInstruction=34;
                break;
            case 'D':
            	instruction=24;
            	fastInstruction=38;            
            	pushStack();
            	local(n+1);
                break;
             default:
                instruction=21;
                fastInstruction=26;
        }
        // Slots 0 to 3 have one-byte forms at fastInstruction+n, so xload('A',2) is a single byte;
        // slots up to 127 use the opcode plus an index byte, and higher slots throw.
        if(n>-1 && n<4)
        	appendByte((byte) (fastInstruction+n));
        else if(isByteSized(n)) {
            appendByte(instruction);
            appendByte((byte) n);
        } else {
            throw new Error("not implemented yet");
        }
    }  
    public void xstore(char type,int n) {
        byte instruction;
        byte fastInstruction;
        // Mirrors xload: each store pops one slot, two for J and D, and marks the slot used.
        popStack();            
        local(n);
         switch(type) {
            case 'J':
            	instruction=55;
            	fastInstruction=63;
            	popStack();
            	local(n+1);
                break;
            case 'A':
            	instruction=58;
            	fastInstruction=75;
                break;
            case 'F':
            	instruction=56;
            	fastInstruction=67;
                break;
            case 'D':
            	instruction=57;
            	fastInstruction=71;        
            	popStack();    	
            	local(n+1);
                break;
            default:
                instruction=54;
                fastInstruction=59;
        }
        if(n>-1 && n<4)
        	appendByte((byte) (fastInstruction+n));
        else if(isByteSized(n)) {
            appendByte(instruction);
            appendByte((byte) n);
        } else {
            throw new Error("not implemented yet");
        }
    }

}

/*
 * Emits bytecode into a ClassFile for a class whose methods forward each interface call to a
 * stored InvocationHandler. initialize or initializeProxy sets the class flags and a constructor
 * taking the handler, and then addDelegatingMethod builds one method per call. Each method packs
 * its arguments into an Object[], calls ThunkHelper.makeMethodCall with the handler, this, the
 * interface name, the method name, the descriptor and the array, and then casts or unboxes the
 * result. Local slots are 0 for this, then the arguments, then the array at paramsSize+1 and a
 * caught throwable at paramsSize+2.
 */
package com.sellalin.delegator;

import com.sellalin.classfile.ClassFile;
import com.sellalin.classfile.ClassfileConstants;
import com.sellalin.classfile.JavaType;

import java.lang.reflect.Method;

public class ByteCodeGenerator implements ClassfileConstants  {
	Class cls;
	Method meth;
	JavaType[] paramTypes;
	ClassFile cf;
	short beginGuardedSection;
	short endGuardedSection;
	
	MethodMachine machine=null;
	public static final String handlerFieldName="h";
	public static final String handlerClassName="Ljava/lang/reflect/InvocationHandler;";
	/**
	 * Local slots taken by all arguments, with long and double counting two; computed in
	 * instantiateParamArray and read by every later step.
	 */
	int paramsSize=0;
	
	private ByteCodeGenerator(ClassFile cf,Class cls,Method meth) {
		this.meth=meth;
		this.cf=cf;
		this.cls=cls;
		machine=new MethodMachine(cf,meth.getName(),JavaType.getDescriptorFromMethod(meth));
		Class[] classes=meth.getParameterTypes();
		paramTypes=new JavaType[classes.length];
		for(int n=0;n<classes.length;n++)
			paramTypes[n]=new JavaType(classes[n].getName());
		// Order matters: paramsSize must exist before the array is filled or loaded, and the
		// guarded section starts after the array is built, so only the handler call and the return
		// are covered.
		instantiateParamArray();
		fillInParamArray();
		beginGuardedSection=machine.getCurrentOffset();
		callDelegator();
		processReturn();
		endGuardedSection=machine.getCurrentOffset();
		convertExceptions();
		machine.connectMethodToClassFile();
	}
	
	public static void addDelegatingMethod(ClassFile cf,Class cls,Method meth) {
		new ByteCodeGenerator(cf,cls,meth);
	}
	
	private static void addInitMethod(ClassFile cf) {
		MethodMachine machine=new MethodMachine(cf,"<init>","(Ljava/lang/reflect/InvocationHandler;)V");
		machine.xload('A',0);
		machine.invokespecial(cf.super_class_type,"<init>","()V");
		// stuff the handler into our field
		machine.xload('A',0);
		machine.xload('A',1);
		machine.putfield(cf.getThisClassString(),handlerFieldName,handlerClassName);
		machine.return_();
		machine.connectMethodToClassFile();
	}
	
	private static void addProxyInitMethod(ClassFile cf) {
		MethodMachine machine=new MethodMachine(cf,"<init>","(Ljava/lang/reflect/InvocationHandler;)V");
		machine.xload('A',0);
		machine.xload('A',1);
		machine.invokespecial(new JavaType("Ljava/lang/reflect/Proxy;"),"<init>","(Ljava/lang/reflect/InvocationHandler;)V");
		machine.return_();
		machine.connectMethodToClassFile();	
	}
	private void callDelegator() {
		machine.xload('A',0);
		machine.getfield(cf.addFieldref(cf.getThisClassString(),handlerFieldName,handlerClassName));	
		
		machine.xload('A',0); // this
		machine.ldc(cls.getName()); // interface name
		machine.ldc(meth.getName()); // method name
		machine.ldc(JavaType.getDescriptorFromMethod(meth));	// method signature
		// With no arguments no array was built, so null is passed instead.
		if(paramTypes.length==0)
			machine.aconst_null();
		else
			machine.xload('A',paramsSize+1);
		machine.invokestatic(new JavaType("Lcom/sellalin/delegator/ThunkHelper;"),
																"makeMethodCall","(Ljava/lang/reflect/InvocationHandler;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");
	}
	private void convertExceptions() {
		// For (int,long,String) the arguments use slots 1, 2-3 and 4, the array uses slot 5 and
		// the throwable slot 6; with no arguments the throwable goes to slot 2.
		int exSlot=paramsSize+2;
	
		machine.beginHandler();
		machine.xstore('A',exSlot);
					
		Class[] exTypes=meth.getExceptionTypes();
		for(int n=0;n<exTypes.length;n++) {
			machine.xload('A',exSlot);
			// The ifeq offset counts from its own opcode: 3 bytes for ifeq, 1 or 2 for the load, 3
			// for checkcast and 1 for athrow give 8 or 9.
			machine.instanceof_(exTypes[n]);
			// branch past the load, checkcast and athrow; the load is one byte longer for slots above 3
			if(exSlot<4)
				machine.ifx(MethodMachine.EQ,8);
			else
				machine.ifx(MethodMachine.EQ,9);
			machine.xload('A',exSlot);
			machine.checkcast(exTypes[n]);
			machine.athrow();
			machine.addException(exTypes[n]);
		}
		// A throwable that matches none of the declared types reaches this point and is rethrown
		// wrapped in InternalError.
		JavaType err=new JavaType("Lcom/sellalin/delegator/InternalError;");
		machine.new_(err);
		machine.dup();
		machine.xload('A',exSlot);
		machine.invokespecial(err,"<init>","(Ljava/lang/Throwable;)V");
		machine.athrow();
		// The range excludes its end offset and the handler starts exactly there, so the handler
		// code is not guarded by itself.
		machine.addExceptionTableEntry(beginGuardedSection,endGuardedSection,
										endGuardedSection,Throwable.class);
	}
	/**
	 * Each argument goes into the array at index n; primitives are first boxed via new, dup and
	 * the wrapper constructor, so the array holds only references. Argument n is loaded from slot
	 * 1 plus the sizes of the arguments before it.
	 */
	private void fillInParamArray() {	
		int slot=1;
		for(int n=0;n<paramTypes.length;n++) {
			JavaType jt=paramTypes[n];
			machine.xload('A',paramsSize+1);
			machine.iconst(n);	
			if(jt.isPrimitive()) {
				JavaType wrapper=jt.getWrapperForPrimitive();
				machine.new_(wrapper);
				machine.dup();
				machine.xload(jt.getByteCodeType(),slot);
				machine.invokespecial(wrapper,"<init>","("+jt.getDottedName()+")V");
			} else
				machine.xload('A',slot);
			machine.aastore();
			// Long and double take two slots, so for (long,int) the int is loaded from slot 3.
			slot+=jt.getSize();
		}
	}
	public static void initialize(ClassFile cf) {
		short sFlags=(short) (
			ACC_PUBLIC+
		    ACC_SUPER);
		cf.setAccessFlags(sFlags);
		cf.addField((short) ACC_PRIVATE,handlerFieldName,handlerClassName );
		addInitMethod(cf);
	}

	public static void initializeProxy(ClassFile cf) {
		short sFlags=(short) (
			ACC_PUBLIC+
			ACC_FINAL+
			ACC_SUPER
			);
		cf.setAccessFlags(sFlags);
		addProxyInitMethod(cf);
	}

	private void instantiateParamArray() {
		if(paramTypes.length==0)
			return;
		// Length is the argument count while paramsSize is the slot count: for (long,int) the
		// array has 2 elements and is stored in slot 4.
		machine.iconst(paramTypes.length);
		machine.anewarray("Ljava/lang/Object;");
		
		for(int n=0;n<paramTypes.length;n++)
			paramsSize+=paramTypes[n].getSize();
		machine.xstore('A',paramsSize+1);
	}
	private void processReturn() {
		JavaType jt=new JavaType(meth.getReturnType().getName());
		// Even a void method gets an Object back from makeMethodCall, so it is popped before
		// return.
		if(jt.isVoid()) {
			machine.pop();
			machine.return_();
		} else if(jt.isPrimitive()) {	
			// Primitive results are cast to the wrapper and unboxed through its conversion method;
			// type codes not listed in the switch use ireturn.
			JavaType wrapper=jt.getWrapperForPrimitive();
			machine.checkcast(wrapper);
			machine.invokevirtual(wrapper,jt.getConversionMethodName(),jt.getConversionMethodSig());
			switch(jt.getByteCodeType()) {
				case 'J': 
					machine.lreturn();
					break;
				case 'F':
					machine.freturn();
					break;
				case 'A':
					machine.areturn();
					break;
				case 'D':
					machine.dreturn();
					break;
				default:
					machine.ireturn();				
			}
		} else {
			// The cast to the declared return type lets the verifier accept the areturn of an
			// Object result.
			machine.checkcast(jt);
			machine.areturn();
		}
	}
}

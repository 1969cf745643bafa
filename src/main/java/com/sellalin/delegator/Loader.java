/*
 * Generates, caches and defines classes that implement a named interface by delegating to an
 * InvocationHandler. makeClass builds the class file with ByteCodeGenerator and keeps its bytes in
 * tempClassByteMap under a fresh name. It then calls loadClass so that findClass can define those
 * bytes, and caches the result per interface name in monoClassMap. Both maps are static and so are
 * shared by every Loader. makeInstance and wrapInstance then call the generated constructor that
 * takes the handler.
 */
package com.sellalin.delegator;

import com.sellalin.classfile.ClassFile;
import com.sellalin.classfile.JavaType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * You can use this class to load the dynamic class proxy
 * feature. You could also integrate this with your own 
 * class loader, or your own deferred method implementation
 * facility.
 */

public class Loader extends ClassLoader {
	public Loader() {
		super();
	}
	public Loader(ClassLoader cl) {
		super(cl);
	}
	public Class makeClass(String itf) throws ClassNotFoundException{	
		try { 
			// A cached class is returned on repeat calls; any failure of the lookup falls through
			// to generating a new class.
			Class cls=(Class) monoClassMap.get(itf);
			if(cls!=null)
				return cls;		
		} catch(Throwable T) {}; 
		JavaType jt=new JavaType(itf);
		Class cls=jt.toClass(this);
		// Only methods declared directly on this interface get delegating bodies.
		Method[] meths=cls.getDeclaredMethods();
		ClassFile cf=new ClassFile();
		String name= newClassName();		
		cf.setThisClass(name);

		cf.setSuperclass("java/lang/Object");

		cf.addImplementedInterface(jt);
		ByteCodeGenerator.initialize(cf);
		for(int n=0;n<meths.length;n++)
			ByteCodeGenerator.addDelegatingMethod(cf,cls,meths[n]);
			
		DataOutputStream dos;
		try {
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			dos=new DataOutputStream(bos);
			cf.writeToStream(dos);
			// The bytes must be stored before loadClass, which asks the parent loader first and
			// then reaches findClass below.
			tempClassByteMap.put(name,bos.toByteArray());
			dos.close();
		} catch(IOException ie) {
			throw new ClassNotFoundException();
		}
		Class c=loadClass(name);	
		monoClassMap.put(itf,c);
		return c;
	} 

	public Object makeInstance(String itf, InvocationHandler handler) throws ClassNotFoundException {
		try {
			Class cls=makeClass(itf);
			Constructor cons=cls.getConstructor(new Class[] {InvocationHandler.class});
			return cons.newInstance(new Object[] {handler});
		} catch(Throwable t) { 
			t.printStackTrace();
			throw new ClassNotFoundException(); }
	}
	static Hashtable tempClassByteMap=new Hashtable();
	static Hashtable monoClassMap=new Hashtable();
	protected Class findClass(String name) {
		
		Class c=null;
		byte[] bytes=(byte[]) tempClassByteMap.get(name);
		if(bytes!=null) {
			c=defineClass(name,bytes,0,bytes.length);
			// Removing the entry after defineClass means each name is defined only once; for any
			// name that is not pending, findClass returns null.
			tempClassByteMap.remove(name);
		}
		return c;
	}
	
	/**
	 * Synchronized so each call gets a distinct number: the third call returns
	 * com.sellalin.delegate.thunk.t3.
	 */
	private static synchronized String newClassName() {
		return "com.sellalin.delegate.thunk.t"+(++classCount);	
	}
	
	static int classCount;

	public Object wrapInstance(String itf, String wrapper, Object instance) throws ClassNotFoundException{
		try {
			Class cls=Class.forName(wrapper);
			// The wrapper must have a public constructor taking one Object and must implement
			// InvocationHandler, as Interceptor does.
			Constructor cons=cls.getConstructor(new Class[] {Object.class});
			return makeInstance(itf,(InvocationHandler) 
												cons.newInstance(new Object[]{instance}));
		} catch(Throwable t) {
			throw new ClassNotFoundException();
		}
	}
}

/*
 * Handler that prints each called method as declaringClass.methodName and returns
 * JavaType.newInstance for the method's return type, loaded through the proxy's class loader.
 */
package com.sellalin.delegator;

import com.sellalin.classfile.JavaType;

import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * The simple example of an invocation handler
 * that just logs calls. 
 */
 
public class LoggingDelegate implements InvocationHandler {
    public static PrintStream output= System.out;
    public LoggingDelegate() {
    }
    public Object invoke(Object p, Method meth, Object args[]) {
    	output.println(meth.getDeclaringClass().getName()+"."+meth.getName());
    	JavaType jt=JavaType.forClass(meth.getReturnType());
    	return jt.newInstance(p.getClass().getClassLoader());		
	}    
}

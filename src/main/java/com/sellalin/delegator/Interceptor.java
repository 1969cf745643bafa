package com.sellalin.delegator;

import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This is one possible framework for building a 
 * delegator that will work for use in methods
 * and other tasks which must be accomplished
 * upon calling a method with in interface.
 */
 
public class Interceptor implements InvocationHandler {
    private final Object realObject;
    private final Class realClass;
    /**
     * Shared by every instance and incremented under the class lock.
     */
    static int callId;
    
    public Interceptor(Object realObject) {
        this.realObject=realObject;
        this.realClass=realObject.getClass();
    }
    /**
     * An exception from the real object is unwrapped and rethrown as is, and that rethrow is not
     * caught by the next catch; every other failure, reflective errors included, becomes the
     * delegator's InternalError.
     */
    public Object invoke(Object proxy, Method meth, Object[] args) throws  Throwable{
        try {
            int currentCall;
            synchronized(Interceptor.class) {
                currentCall=++callId;
            }
            Object[] replacementArgs=preProcess(currentCall,proxy,meth,args);
            // meth is the interface method, so realObject must implement that interface.
            Object realObjectReturn=meth.invoke(realObject,replacementArgs);
            return postProcess(currentCall,realObjectReturn);
        } catch(InvocationTargetException ite) {
        	throw(ite.getTargetException());
        } catch(Throwable t) {
        	throw new InternalError(t);
        }
    }

    public static PrintStream output=System.out;
    
    private Object postProcess(int currentCall,Object realObjectReturn) {
    	output.println("Postprocessing "+currentCall);
    	return realObjectReturn;
    }
    
    /**
     * The returned array is what the real object receives; here it is args unchanged.
     */
    private Object[] preProcess(int currentCall,Object proxy, Method meth, Object[] args) {
    	output.println("Preprocessing "+currentCall+" "+meth.getName());
    	return args;
    }
}

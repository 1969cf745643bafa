/*
 * Resolves the called method from its class name, method name and descriptor, then hands proxy,
 * Method and arguments to the handler and returns its result.
 */
package com.sellalin.delegator;

import com.sellalin.classfile.MethodType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class ThunkHelper
{
    public static Object makeMethodCall(InvocationHandler handler,
                                        Object proxy,
                                        String clazz,
                                        String methName,
                                        String desc,
                                        Object [] params) throws Throwable
    {
        // Loaded through ThunkHelper's own defining loader.
        Class cls=Class.forName(clazz);
        MethodType mt=new MethodType(desc);
    	Class [] paramTypes=mt.getParamClasses(cls.getClassLoader());
        // getDeclaredMethod ignores inherited methods, so clazz must name the declaring type.
        Method meth=cls.getDeclaredMethod(methName, paramTypes);

        return (handler.invoke(proxy, meth, params));
    }
}

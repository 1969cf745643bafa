package com.sellalin.delegator;

import java.io.InvalidClassException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

class SerializedProxy implements Serializable
{
	private String [] itfNames;
	private InvocationHandler handler;

	SerializedProxy(Class [] itfClasses, InvocationHandler h)
	{
		int count=itfClasses.length;

		itfNames=new String[count];

		for (int n=0; n<count; n++)
			itfNames[n]=itfClasses[n].getName();

		handler=h;
	}

	Object readResolve() throws ObjectStreamException
	{
		int count=itfNames.length;
		// Names resolve through the reading thread's context loader, which may differ from the
		// loader that defined the proxy.
		ClassLoader cl=Thread.currentThread().getContextClassLoader();
		Class [] itfClasses=new Class[count];
		try
		{
			for (int n=0; n<count; n++)
				itfClasses[n]=Class.forName(itfNames[n], true, cl);

			return (Proxy.newProxyInstance(cl, itfClasses, handler));
		}
		catch (Throwable t) // Any failure becomes an InvalidClassException
		{
			// Only the message survives; the original exception is not attached as cause.
			throw new InvalidClassException(t.getMessage());
		}
	}
}

package com.sellalin.delegator;

import com.sellalin.classfile.ClassFile;
import com.sellalin.classfile.JavaType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Builds proxy classes at runtime and defines them directly in the target loader. Each loader gets
 * at most one class per superclass-plus-interface-list key.
 */
public class ProxyLoader
{
	/**
	 * Both maps have weak keys, so an entry goes away once its loader or class is unreachable.
	 * allClasses maps each generated class to the interface array it was built from.
	 */
	private static WeakHashMap loader2Group=new WeakHashMap(); // from ClassLoader to LoaderGroup
	private static WeakHashMap allClasses=new WeakHashMap();

	private static int classCount=0;
	private static final Object countLock=new Object();
	
	final static String defaultPackage="com.sellalin.";

	static final Method defineClassMethod=getDefineClassMethod(); // we must have this....
	static final Integer ZERO=new Integer(0);
	static final boolean LOG=true;

	private static final Method [] objectMethods=new Method[3];
	private static final Class [] NO_ARG_TYPES=new Class[0];
	
	/**
	 * True whenever the system property is defined, whatever its value.
	 */
	private final static boolean handleNullCL;

	static 
	{
		try
		{
			handleNullCL=System.getProperty(
					"com.sellalin.delegator.HandleNullCL")!=null;

         // The slots hold hashCode, equals and toString in that order. createNewProxy adds them
         // before any interface method.
         objectMethods[0]=Object.class.getMethod("hashCode", NO_ARG_TYPES);

         objectMethods[1]=Object.class.getMethod("equals", Object.class);

         objectMethods[2]=Object.class.getMethod("toString", NO_ARG_TYPES);

		}
		catch (NoSuchMethodException nsme)
		{
			 throw new InternalError(nsme);
		}
	}
    
	/**
	 * Find if the given <code>ClassLoader</code> can access the given Class
	 */
	private static void checkLoaderVisibility(ClassLoader cl, Class cls)
	{
		boolean succeed=false;

		try
		{
			// The lookup must return this exact Class object. A different class of the same name
			// seen through cl also fails.
			succeed=(cls==Class.forName(cls.getName(), false, cl));
		}
		catch (ClassNotFoundException e)
		{
		}
		finally
		{
			// This runs in finally, so a ClassNotFoundException also ends up as this
			// IllegalArgumentException.
			if (!succeed)
            	throw new IllegalArgumentException("Class "+cls.getName()+
                                                   " not visible to loader "+cl);
		}
	}
	
	/**
	 * Create a completely new proxy Class
	 */
	private static Class createNewProxy(LoaderGroup gr, String key, ClassLoader ldr, Class [] itfs, Class superclass)
	{
		int itfCount=itfs.length;
		String pkgName=null;
		String newPkgName=null;
		int n=0;
		Class itf=null;

		boolean isAProxy;
		
		// Check everything first
		
		isAProxy=Proxy.class.isAssignableFrom(superclass);
		
		// A Proxy subclass gets initializeProxy and skips these checks. Any other superclass must
		// be a concrete class with a non-private no-arg constructor.
		if (!isAProxy)
		{		
			if (superclass.isInterface())
            	throw new IllegalArgumentException(superclass.getName()+" is an interface");

			try
			{
				int mod=superclass.getDeclaredConstructor().getModifiers();

				if (Modifier.isPrivate(mod))
            		throw new IllegalArgumentException(superclass.getName()+" constructor must not be private");
			}
			catch (NoSuchMethodException e)
			{
				throw new IllegalArgumentException(superclass.getName()+" has no default constructor");
			}
		}
	
		for (n=0; n<itfCount; n++)
		{
			itf=itfs[n];
			
			checkLoaderVisibility(ldr, itf);

			int mods=itf.getModifiers();
			
			if (!Modifier.isInterface(mods))
            	throw new IllegalArgumentException(itf.getName()+" is not an interface");

			if (Modifier.isPublic(mods))
				continue;

			// implicitly non-public

			newPkgName=packageName(itf);

			// All non-public interfaces must share one package, because the proxy is named into
			// it. If every interface is public, pkgName stays null and the class goes into the
			// unnamed package.
			if (pkgName==null)
				pkgName=newPkgName;
			else if (!pkgName.equals(newPkgName))
            	throw new IllegalArgumentException("Proxy cannot be in both packages: '"+
            									   pkgName+"' and '"+newPkgName+"'");
		}

		ClassFile cf=new ClassFile();

		// Let's define the new class name according to the package name

		String name=newClassName(pkgName);
		
       cf.setThisClass(name);
       cf.setSuperclass((superclass.getName()).replace('.','/'));

    	// Keys are the name plus parameter types, without the return type. The first method added
    	// for a key wins: Object methods, then interfaces in array order, then the superclass.
    	HashSet methsAdded=new HashSet();


     	// Add methods inherited from Object class (equals, hashCode, toString)
		// It is an error to add twice the same method
		
		for (int m=0; m<objectMethods.length; m++)
		{
			String methKey=getMethodKey(objectMethods[m]);

			if (methsAdded.add(methKey))
      			ByteCodeGenerator.addDelegatingMethod(cf, Object.class, objectMethods[m]);
		}

      // Add all methods in the interfaces

		for (n=0; n<itfCount; n++)
		{
			itf=itfs[n];

       	JavaType jt=new JavaType(itf.getName());

			// We add declared methods and not all methods (all = inherited + declared)

			Method [] meths=itf.getDeclaredMethods();

    		cf.addImplementedInterface(jt);

			// Methods inherited from a superinterface get no delegate unless that superinterface
			// is itself listed in itfs.
			for (int m=0; m<meths.length; m++)
			{
				String methKey=getMethodKey(meths[m]);

				if (methsAdded.add(methKey))
      				ByteCodeGenerator.addDelegatingMethod(cf,
                                                  itf, meths[m]);
			}
		}
		
		if (!isAProxy)
		{
			ByteCodeGenerator.initialize(cf);
    		
			Method [] methods=getAllMethods(superclass);
         	
         	for (int m=0; m<methods.length; m++)
         	{
				String methKey=getMethodKey(methods[m]);

           		if (methsAdded.add(methKey))
         			ByteCodeGenerator.addDelegatingMethod(cf, superclass, methods[m]);
         	}	
		}
		else
			ByteCodeGenerator.initializeProxy(cf);

		try
		{
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(bos);

			cf.writeToStream(dos); // Generate actual bytecode

			dos.close();

        	// The class is defined from the whole array, offset 0 to its length, with the
        	// protection domain of java.lang.Class.
        	byte [] bytes=bos.toByteArray();

			// ClassLoader.defineClass is protected, so it is called reflectively
        
        	Class newCls=(Class) defineClassMethod.invoke(ldr,
                            	new Object[]{
                                  name, bytes, ZERO, new Integer(bytes.length),
                                  Class.class.getProtectionDomain()});

			// WeakHashMap is not thread-safe, so writes hold its lock.
			synchronized (allClasses)
			{
				allClasses.put(newCls, itfs);
			}

			// The caller holds gr's lock, so checking for and storing a class is atomic per loader
			// group.
			gr.putProxy(key, newCls);

			return (newCls);
		}
		catch (InvocationTargetException ite)
		{
			// Unwraps the exception thrown by defineClass itself.
			throw new InternalError(ite.getTargetException());
		}
		catch (Exception appEx)
		{
			throw new InternalError(appEx);
		}
	}
    
	/**
	 * Find the methods that we need to delegate
	 */
	private static Method [] getAllMethods(Class clazz)
	{
		// We add declared methods and not all methods (all = inherited + declared)

		Set hash=new HashSet();
		
		// Only methods declared by clazz itself are returned. Methods from its own superclasses
		// are not delegated.
		Method [] methods=clazz.getDeclaredMethods();

		for (int i=0; i<methods.length; i++)
		{
			int mod=methods[i].getModifiers();

			if (Modifier.isFinal(mod) || Modifier.isStatic(mod))
				continue;

			// Skip final and static methods

			hash.add(methods[i]); // we skip duplicates while we add them
		}

		// Array order follows HashSet iteration, not declaration order.
		return ((Method [])hash.toArray(new Method[]{}));
	}
	
	private static Method getDefineClassMethod()
	{
		try
		{
        	// Looks up defineClass(String, byte[], int, int, ProtectionDomain). Any failure here
        	// makes ProxyLoader's class initialization fail.
        	Method meth=ClassLoader.class.getDeclaredMethod(
										"defineClass", new Class [] {
											String.class,
											byte[].class,
											int.class,
											int.class, 
											ProtectionDomain.class
										});

        	// defineClass is protected, so access must be forced.
        	meth.setAccessible(true);

			return (meth);
		}
		catch(Exception e)
		{
			throw new InternalError(e);
		}
	}
	
   private static LoaderGroup getLoaderGroup(ClassLoader ldr)
   {
   	synchronized(loader2Group)
      {
	      LoaderGroup lg=(LoaderGroup) loader2Group.get(ldr);

			// One group per loader, created on first request.
			if (lg==null)
         	loader2Group.put(ldr, lg=new LoaderGroup());

      	return (lg);
      }
   }

	static String getMethodKey(Method meth)
	{
		// For example, equals(Object) gives "equalsjava.lang.Object".
		StringBuffer sb=new StringBuffer(meth.getName());
		Class [] params=meth.getParameterTypes();

		for (int n=0; n<params.length; n++)
		{
			sb.append(params[n].getName());
		}

		return (sb.toString());
	}
    
	/**
	 * Return the Class object for a new or previously generated proxy class
	 * @param ldr	The ClassLoader to load the proxy class in
	 * @param interfaces	A list of interfaces that the proxy must implement
	 * @return	A proxy <i>Class</i> object which implements the given interfaces.
	 */
    public static Class getProxyClass(ClassLoader ldr, Class [] interfaces)
    {
   	// With no superclass given, the proxy extends java.lang.reflect.Proxy.
   	return (getProxyClass(ldr, interfaces, Proxy.class));
    }
    
	/**
	 * Return the Class object for a new or previously generated proxy class
	 * @param ldr	The ClassLoader to load the proxy class in
	 * @param interfaces	A list of interfaces that the proxy must implement
	 * @param superclass	The superclass of the resulting class.
	 * @return	A proxy <i>Class</i> which implements the given interfaces.
	 */
    public static Class getProxyClass(ClassLoader ldr, Class [] interfaces, Class superclass)
    {
    	
		// A null loader means the bootstrap loader. It is accepted only when handleNullCL is set,
		// and the system loader is used instead.
		if (ldr==null)
    	{
    		if (!handleNullCL)
    			throw new IllegalArgumentException("Proxy implementations not provided by the VM "+
    											   "cannot inject classes into bootstrap classloader");

       	ldr=ClassLoader.getSystemClassLoader(); // install skeletons on system class loader

       	if (ldr==null)
				throw new InternalError("getSystemClassLoader failed");
    	}
             
       LoaderGroup grp=getLoaderGroup(ldr);
		 String key=getProxyKey(superclass, interfaces); 

       // Lookup and creation share the group lock, so concurrent callers with the same key get one
       // class.
       synchronized (grp)
       {
       	Class cls=grp.getProxy(key);

			if (cls!=null)
				return (cls);
				
			cls=createNewProxy(grp, key, ldr, interfaces, superclass);

			return (cls);
       }
    }

	/**
	 * Returns a 'key' corresponding to the combination of the list of given Class objects
	 * @param superclass	A superclass or <i>null</i> for none.
	 * @param itfs	List of interfaces
	 * @return	The key corresponding to the given values
	 */
	public static String getProxyKey(Class superclass, Class [] itfs)
	{
		// For example, superclass Proxy with [Runnable] gives
		// "java.lang.reflect.Proxy#java.lang.Runnable#". The key is order-sensitive, so [A,B] and
		// [B,A] produce separate classes.
		int length=itfs.length;
		StringBuffer sb=new StringBuffer();

		if (superclass!=null)
		{
			sb.append(superclass.getName());
			sb.append('#');
		}

		for (int n=0; n<length; n++)
		{
			sb.append(itfs[n].getName());
			sb.append('#');
		}

		return (sb.toString());
	}

	/**
	 * Returns a 'key' corresponding to the combination of the list of given Class objects
	 * @param itfs	List of interfaces
	 * @return	The key corresponding to the given interface list
	 */

	public static String getProxyKey(Class [] itfs)
	{
		return (getProxyKey(null, itfs));
	}
	
	public static Object getProxySerializedForm(Proxy p, InvocationHandler h)
	{
		// Works only for classes generated here; any other class raises InternalError.
		Class [] itfs;
		synchronized (allClasses)
		{
			itfs=(Class []) allClasses.get(p.getClass());
		}

		if (itfs==null)
			throw new InternalError("Proxy not found in delegator class table");

		return (new SerializedProxy(itfs, h));
	}

	/**
	 * Return whether the given class is a dynamic proxy object or not
	 * @param cls		The class to test
	 * @return	<code>true</code> if the given class is a dynamic proxy object
	 */
	
	public static boolean isProxyClass(Class cls)
	{
		synchronized (allClasses)
		{
			return (allClasses.get(cls)!=null);
		}
	}

	private static String newClassName(String pkg)
	{
		synchronized (countLock)
		{
			if (pkg!=null && pkg.length()>0)
				pkg+=".";
			else
				pkg="";

			// For example, package "a.b" with counter 3 gives "a.b.$ProxyDM3". A null or empty
			// package gives "$ProxyDM3". The counter is shared across all loaders.
			return (pkg+"$ProxyDM"+(classCount++));
		}
	}

	/**
	 * Calculate the package name of the given Class
	 */
	public static String packageName(Class cls)
	{
    	String name=cls.getName();
    	int lastDot=name.lastIndexOf('.');

    	// For example, "java.lang.String" gives "java.lang", and a name without a dot gives "".
    	if (lastDot==-1) // None
    		return ("");

    	return (name.substring(0, lastDot));
	}

	/**
	 * This class holds a map of keys and Class objects.
	 * A key can be found both for a superclass and a set of interfaces
	 */
	static class LoaderGroup
	{
		/**
		 * Not synchronized itself; callers lock the group instance. The classes are held weakly,
		 * since each one holds its loader, the key of loader2Group.
		 */
		private HashMap map; 

		LoaderGroup()
		{
			map=new HashMap();
		}
		
		Class getProxy(String key)
		{
			WeakReference ref=(WeakReference) map.get(key);
			return (ref==null? null : (Class) ref.get());
		}
		
		void putProxy(String key, Class proxy)
		{
			map.put(key, new WeakReference(proxy));
		}
	}
}

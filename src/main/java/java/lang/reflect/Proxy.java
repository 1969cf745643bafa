/*
 * Supplies the reflection proxy API by handing class lookup, proxy detection and serialized-form
 * creation to ProxyLoader, while keeping the handler in a protected field that proxy subclasses
 * inherit. newProxyInstance gets the proxy class, finds its public constructor taking one
 * InvocationHandler, and invokes it; getInvocationHandler reads that field back after checking the
 * class.
 */
package java.lang.reflect;

import com.sellalin.delegator.ProxyLoader;

import java.io.Serializable;

public class Proxy implements Serializable
{
  protected final InvocationHandler h;

  private static final Class[] constructorArgs = 
    { InvocationHandler.class };

  protected Proxy(InvocationHandler h)
  {
    this.h = h;
  }


  public static InvocationHandler getInvocationHandler(Object proxy)
  {
    // A null proxy fails here with a NullPointerException from getClass, before the class check.
    if (!isProxyClass(proxy.getClass()))
      throw new IllegalArgumentException("not a proxy class");
    return ((Proxy) proxy).h;
  }

  public static Class getProxyClass(ClassLoader loader, Class[] interfaces)
  {
    if (interfaces == null)
      throw new NullPointerException();
    return ProxyLoader.getProxyClass(loader, interfaces);
  }

  public static boolean isProxyClass (Class cl)
  {
    return ProxyLoader.isProxyClass(cl);
  }  

  public static Object newProxyInstance(ClassLoader loader,
                                        Class[] interfaces,
                                        InvocationHandler h)
  {
    try
    {
      Class proxy = getProxyClass(loader, interfaces);
      Constructor cons = proxy.getConstructor(constructorArgs);
      return cons.newInstance(h);
    }
    catch (IllegalArgumentException iae)
    {
      // Rethrown as is so they are not wrapped in the InternalError below.
      throw iae;
    }
    catch (NullPointerException npe)
    {
      throw npe;
    }
    catch (Exception e)
    {
      // Wrap all other exceptions in an InternalError.
      throw new com.sellalin.delegator.InternalError(e);
    }
  }


  /**
   * Serialization writes the replacement that ProxyLoader builds from this proxy and its handler
   * instead of the proxy itself.
   */
  protected Object writeReplace()
  {
    return ProxyLoader.getProxySerializedForm(this, h);
  }
}

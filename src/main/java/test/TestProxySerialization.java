/*
 * Round-trips a dynamic Runnable proxy through Java serialization. The handler prints the invoked
 * method name with its stored name and is itself Serializable, so it survives the trip; run is
 * called before and after to show the deserialized proxy still reaches a handler holding the same
 * name.
 */
package test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class TestProxySerialization implements InvocationHandler, Serializable
{
  private String name;

  public TestProxySerialization(String name)
  {
    this.name = name;
  }

  public static String[] testMethods = 
    { "smokeTest" };

  public Object invoke(Object o, Method m, Object[] args)
  {
    System.out.println(m.getName() + " " + name);
    // Returning null suits run, whose return type is void.
    return null;
  }


  public static void smokeTest() throws Exception
  {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    TestProxySerialization tps = new TestProxySerialization("Fred");
    Runnable r = (Runnable)Proxy.newProxyInstance(
      cl, 
      new Class[] { Runnable.class }, 
      tps);
    r.run();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(baos);
    oos.writeObject(r);
    oos.close();
    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
    ObjectInputStream ois = new ObjectInputStream(bais);
    Runnable r2 = (Runnable)ois.readObject();
    r2.run();
  }
}

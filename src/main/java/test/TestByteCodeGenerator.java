/*
 * Exercises the delegator bytecode generator: buildTestImpl2 reflects over TestItf and writes a
 * generated TestImpl2 class file with one delegating method per declared method, callTestImpl2
 * loads that class and calls it through an Interceptor wrapping a TestImpl, and callTestImpl calls
 * the hand-written TestImpl with a LoggingDelegate directly. callTestItf drives the interface with
 * primitive, reference, null and multi-dimensional array arguments and varied return types.
 * buildTestImpl2 must run before callTestImpl2 can find the generated class.
 */
package test;

import com.sellalin.classfile.ClassFile;
import com.sellalin.classfile.JavaType;
import com.sellalin.delegator.ByteCodeGenerator;
import com.sellalin.delegator.Interceptor;
import com.sellalin.delegator.LoggingDelegate;
import com.sellalin.delegator.test.TestImpl;
import com.sellalin.delegator.test.TestItf;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class TestByteCodeGenerator
{
  /**
   * Names of static no-argument methods here, ordered so TestImpl2 is written before it is loaded.
   */
  public static String[] testMethods = 
    { "buildTestImpl2", "callTestImpl", "callTestImpl2" };

  public static void buildTestImpl2() throws Exception
  {
    // Use reflection to build up class representing TestItf
    Class cls = Class.forName("com.sellalin.delegator.test.TestItf");
    Method[] meths = cls.getDeclaredMethods();
    
    ClassFile cf = new ClassFile();
    // Class names in the class file use slash-separated internal form, unlike the dotted name
    // passed to JavaType.
    cf.setThisClass("com/sellalin/delegator/test/TestImpl2");
    cf.setSuperclass("java/lang/Object");
    cf.addImplementedInterface(
      new JavaType("com.sellalin.delegator.test.TestItf"));
    ByteCodeGenerator.initialize(cf);
    for (int n = 0; n < meths.length; n++)
    {
      System.out.println("===============================\nMethod "
                         + meths[n].getName());
      ByteCodeGenerator.addDelegatingMethod(cf, cls, meths[n]);
    }
    // Relative path into the compiled classes tree, so Class.forName in callTestImpl2 finds
    // TestImpl2 when run from a directory where this path resolves into the classpath.
    DataOutputStream dos = new DataOutputStream(
      new FileOutputStream(
        "../classes/com/sellalin/delegator/test/TestImpl2.class"));
    cf.writeToStream(dos);
    dos.close();
  }


  public static void callTestImpl() throws Exception
  {
    LoggingDelegate.output = System.out;
    callTestItf(new TestImpl(new LoggingDelegate()));
  }


  public static void callTestImpl2() throws Exception
  {
    Interceptor.output = System.out;
    Class cls = Class.forName("com.sellalin.delegator.test.TestImpl2");
    Class[] contypes = new Class[]
      { Class.forName("java.lang.reflect.InvocationHandler") };
    // The generated class needs a public constructor taking one InvocationHandler, or
    // getConstructor throws NoSuchMethodException.
    Constructor cons = cls.getConstructor(contypes);
    Object[] conargs = new Object[] 
      { new Interceptor(new TestImpl(new LoggingDelegate())) };
    TestItf itf = (TestItf)cons.newInstance(conargs);
    callTestItf(itf);
  }


  public static void callTestItf(TestItf itf) throws Exception
  {
    itf.toString();
    itf.VoidReturnsVoid();
    System.out.println(itf.VoidReturnsInt());
    System.out.println(itf.VoidReturnsInt());
    System.out.println(itf.IntReturnsInt(5));
    itf.VoidReturnsTestItf();
    System.out.println(itf.TestItfReturnsTestItf(null));
    System.out.println(itf.IntIntReturnsInt(3, 4));
    System.out.println(itf.IntTestItfReturnsInt(6, null));
    // Arrays of shape 1 by 2 by 3 with null or zero elements, passed to test rank-three parameter
    // types.
    TestItf[][][] itfs = new TestItf[1][2][3];
    int[][][] ints = new int[1][2][3];
    itf.RankThreeItf(itfs);
    itf.RankThreeInt(ints);
    System.out.println(itf.LongReturnsLong(7));
    System.out.println(itf.FloatReturnsFloat(3.14f));
    System.out.println(itf.DoubleReturnsDouble(1.77));
    System.out.println(itf.ShortReturnsShort((short)11));
    System.out.println(itf.DoubleReturnsRankOneInt(4.2));
    System.out.println(itf.IntReturnsRankOneDouble(111));
    System.out.println(itf.VoidReturnsRankOneItf());
  }

}

package test;

import java.lang.reflect.InvocationTargetException;

/**
 * Runs the test drivers named as arguments: each static method listed in a driver's
 * testMethods, in order. Exits non-zero when any failed.
 */
public class RunTests
{
  public static void main(String[] args) throws Exception
    {
      int failed = 0;
      for (int n = 0; n < args.length; n++)
	{
	  Class driver = Class.forName(args[n]);
	  String[] methods = (String[])driver.getField("testMethods").get(null);
	  for (int m = 0; m < methods.length; m++)
	    {
	      String name = args[n] + "." + methods[m];
	      try
		{
		  driver.getMethod(methods[m], new Class[0]).invoke(null, new Object[0]);
		  System.out.println(name + " passed");
		}
	      catch (Exception e)
		{
		  Throwable t = e instanceof InvocationTargetException ? ((InvocationTargetException)e).getTargetException() : e;
		  failed++;
		  System.out.println(name + " FAILED: " + t);
		  t.printStackTrace(System.out);
		}
	    }
	}
      System.out.println("Failed: " + failed);
      System.exit(failed == 0 ? 0 : 1);
    }
}

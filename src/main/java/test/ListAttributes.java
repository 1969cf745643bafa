/*
 * Loads the class named by the first argument and prints each attribute ClassEx reports for it.
 */
package test;

import com.sellalin.classfile.Attribute;
import com.sellalin.reflect.ClassEx;

public class ListAttributes
{
  public static void main(String[] args)
    {
      try
	{
	  // With no argument this throws, and the catch below prints it.
	  Class cls = Class.forName(args[0]);
	  ClassEx cex = ClassEx.getExtendedInfo(cls);
	  Attribute[] atts = cex.getAttributes();
	  for (int n = 0; n < atts.length; n++)
	    {
	      System.out.println(atts[n]);
	    }
	}
      catch (Exception e)
	{
	  e.printStackTrace();
	}
    }
}

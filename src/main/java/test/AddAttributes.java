/*
 * Loads extended class-file info for GuineaPig, serializes a string with Java serialization,
 * attaches those bytes as a named custom attribute plus a SerializableAttribute, and writes the
 * changed class file to a relative output path.
 */
package test;

import com.sellalin.classfile.CustomAttribute;
import com.sellalin.classfile.SerializableAttribute;
import com.sellalin.reflect.ClassEx;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

/**
 * Add a serialized object to a class file.
 */ 
public class AddAttributes
{
  public static void main(String[] args)
    {
      try
	{
	  ClassEx cex = ClassEx.getExtendedInfo(GuineaPig.class);
	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
	  ObjectOutputStream oos = new ObjectOutputStream(baos);
	  oos.writeObject("This is a custom annotation");
	  // Closing before toByteArray flushes buffered serialization data into the byte array.
	  oos.close();
	  cex.addAttribute(new CustomAttribute("com.sellalin.serializedObject", baos.toByteArray()));
	  cex.addAttribute(new SerializableAttribute("Serialized String"));
	  FileOutputStream fos = new FileOutputStream("../testout/test/GuineaPig.class");
	  cex.writeClass(fos);
	  fos.close();
	}
      catch (Exception e)
	{
	  e.printStackTrace();
	}
    }

}

package test;

import com.sellalin.classfile.SerializableAttribute;
import com.sellalin.reflect.ClassEx;
import com.sellalin.version.ExactMatcher;
import com.sellalin.version.VersionInfo;
import com.sellalin.version.VersioningLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

import test.version.Callee;
import test.version.Caller;

/**
 *
 *  Create 5 versions of the test.version test classes and store them in separate
 *  directories, then create a VersioningLoader referencing each and run the
 *  main..
 */
public class TestVersioning {
  public final static int TOP = 5;

  public static void main(String args[]) {
    try {

      // Get the local directory of this class (we assume package test, one level down from root).
      // We want the testout directory there.

      URL localUrl = TestVersioning.class.getProtectionDomain().getCodeSource().getLocation();
      String localDir = localUrl.getFile();
      // Strips the last two path segments. For a directory location "/p/classes/" this gives
      // "/p/classes" and then "/p", so testout sits beside the classes root.
      localDir = localDir.substring(0, localDir.lastIndexOf('/'));
      localDir = localDir.substring(0, localDir.lastIndexOf('/'));

      URL urls[] = new URL[TOP];

      for (int i = 0; i < TOP; i++) {
        //  Create the guinea pig class files Caller and Callee and store them in separate directories
        //  version0, version1, etc.

        // Caller.class first.
        // Create and write version i of Caller.class to directory i.
        makeGuineaPig(Caller.class, localDir, i, i);

        // Callee.class next.
        // Create version TOP-i-1 of Callee in version i's directory (backwards alignment).
        // Versions run backwards, so directory 0 holds Caller Version0 with Callee Version4. A
        // matching Callee always lives in another directory.
        makeGuineaPig(Callee.class, localDir, i, TOP-i-1);

        // The root of version i, above the test/version folders that makeGuineaPig writes.
        urls[i] = new URL("file:" + localDir + "/testout/version" + i + "/");
      }

      VersioningLoader vLoader = new VersioningLoader(urls, null, new ExactMatcher());

      Class classInVersioningClassLoadedClass = Class.forName("test.version.Caller", true, vLoader);
      Method mainMethod = classInVersioningClassLoadedClass.getMethod("main", String[].class); 

      // The String[] is wrapped so invoke passes it as main's single argument rather than
      // spreading it as varargs.
      Object [] margs = new Object[1];
      margs[0] = args;

      // This main will load Callee.
      mainMethod.invoke(null, margs);
    
    } catch (Exception e) {
      // Failures are only printed, so main still returns normally.
      e.printStackTrace();
    }
  }

  /**
   * version picks the output directory. alignment picks the VersionInfo string stamped into the
   * class.
   */
  public static void makeGuineaPig(Class mutableClass, String localDir, int version, int alignment) throws IOException, ClassNotFoundException {
    // Ensure the target directory exists.
    File dir = new File(localDir + "/testout/version" + version + "/test/version");
    dir.mkdirs();

    ClassEx cex = ClassEx.getExtendedInfo(mutableClass);
    
    // Add a VersionInfo to the class as a SerializableAttribute.
    String versionString = "Version" + alignment;
    VersionInfo vi = new VersionInfo(versionString, "test.version", versionString);
    cex.addAttribute(new SerializableAttribute(vi));
    
    // Where is the class going to be placed/
    String clsPathName = mutableClass.getName().replace('.', '/') + ".class";
    // The file sits under its package path inside the version root.
    File clsFile = new File(localDir+"/testout/version" + version + "/" + clsPathName);

    System.out.println("Writing " + versionString + " of class to " + clsFile);    
    
    // Write the class file.
    FileOutputStream fos = new FileOutputStream(clsFile);
    cex.writeClass(fos);
    fos.close();
  }
}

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

/**
 *
 *  Create 5 versions of the test.version test classes and store them in separate
 *  directories, then create a VersioningLoader referencing each and run the
 *  main..
 */
public class TestVersioning {
  public final static int TOP = 5;

  //{{{  class statics

  static Class _testVersioningClass;
  static Class _callerClass;
  static Class _calleeClass;
  static Class _stringArrayClass;

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  //}}}
  
  public static void main(String args[]) {
    try {

      // Each Class is looked up once and cached in its static field. A missing class becomes a
      // NoClassDefFoundError.
      Class testVersioningClass =  _testVersioningClass  != null ? _testVersioningClass  : (_testVersioningClass  = classForName("test.TestVersioning"));

      // Get the local directory of this class (we assume package test, one level down from root).
      // We want the testout directory there.

      URL localUrl = testVersioningClass.getProtectionDomain().getCodeSource().getLocation();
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
        Class callerClass = _callerClass != null ? _callerClass : (_callerClass = classForName("test.version.Caller"));

        // Create and write version i of Caller.class to directory i.
        makeGuineaPig(callerClass, localDir, i, i);

        // Callee.class next.
        // Create version TOP-i-1 of Callee in version i's directory (backwards alignment).
 
        Class calleeClass = _calleeClass != null ? _calleeClass : (_calleeClass = classForName("test.version.Callee"));
        // Versions run backwards, so directory 0 holds Caller Version0 with Callee Version4. A
        // matching Callee always lives in another directory.
        makeGuineaPig(calleeClass, localDir, i, TOP-i-1);

        // The root of version i, above the test/version folders that makeGuineaPig writes.
        urls[i] = new URL("file:" + localDir + "/testout/version" + i + "/");
      }

      VersioningLoader vLoader = new VersioningLoader(urls, null, new ExactMatcher());

      Class classInVersioningClassLoadedClass = Class.forName("test.version.Caller", true, vLoader);
      Method mainMethod = classInVersioningClassLoadedClass.getMethod("main", 
                          _stringArrayClass != null ? _stringArrayClass : (_stringArrayClass = classForName("[Ljava.lang.String;"))); 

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

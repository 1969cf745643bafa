package com.sellalin.classfile;

import java.util.Vector;

/**
 * A method descriptor, split into its parameter types and return type.
 */
public class MethodType {
    private final Vector params = new Vector();
    private final JavaType retval;

    public MethodType(String descriptor) {
        int n = 1;
        while (descriptor.charAt(n) != ')') {
            int start = n;
            while (descriptor.charAt(n) == '[') {
                n++;
            }
            if (descriptor.charAt(n) == 'L') {
                n = descriptor.indexOf(';', n);
            }
            n++;
            params.addElement(new JavaType(descriptor.substring(start, n)));
        }
        retval = new JavaType(descriptor.substring(n + 1));
    }

    /**
     * @param cl the loader to resolve through, null for the bootstrap loader
     */
    public Class[] getParamClasses(ClassLoader cl) throws ClassNotFoundException {
        Class[] classes = new Class[params.size()];
        for (int n = 0; n < classes.length; n++) {
            classes[n] = ((JavaType) params.elementAt(n)).toClass(cl);
        }
        return classes;
    }

    /**
     * @return stack words of the parameters; long and double count 2
     */
    public int getParamsSize() {
        int size = 0;
        for (int n = 0; n < params.size(); n++) {
            size += ((JavaType) params.elementAt(n)).getSize();
        }
        return size;
    }

    /**
     * @return stack words of the return value; 0 for void
     */
    public int getRetvalSize() {
        return retval.isVoid() ? 0 : retval.getSize();
    }
}

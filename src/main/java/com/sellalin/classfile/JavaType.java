package com.sellalin.classfile;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * A Java type, held as its descriptor: I, Ljava/lang/Object;, [I.
 */
public class JavaType {
    /**
     * Descriptor letters of the primitive types and void, with their names, classes and
     * wrappers at the same positions.
     */
    static final String PRIMITIVE_LETTERS = "ZBCSIJFDV";
    static final String[] PRIMITIVE_NAMES = {
            "boolean", "byte", "char", "short", "int", "long", "float", "double", "void"
    };
    static final Class[] PRIMITIVE_CLASSES = {
            boolean.class, byte.class, char.class, short.class, int.class, long.class,
            float.class, double.class, void.class
    };
    static final String[] WRAPPERS = {
            "java/lang/Boolean", "java/lang/Byte", "java/lang/Character", "java/lang/Short",
            "java/lang/Integer", "java/lang/Long", "java/lang/Float", "java/lang/Double",
            "java/lang/Void"
    };

    private final String descriptor;

    /**
     * Takes a dotted name (java.lang.Object), an internal name (java/lang/Object), a descriptor
     * (Ljava/lang/Object;, [I, I) or a Class.getName() result (int, [Ljava.lang.String;).
     */
    public JavaType(String name) {
        int primitive = Arrays.asList(PRIMITIVE_NAMES).indexOf(name);
        if (primitive >= 0) {
            descriptor = PRIMITIVE_LETTERS.substring(primitive, primitive + 1);
        } else if (name.startsWith("[") || (name.startsWith("L") && name.endsWith(";"))
                || (name.length() == 1 && PRIMITIVE_LETTERS.indexOf(name) >= 0)) {
            descriptor = name.replace('.', '/');
        } else {
            descriptor = "L" + name.replace('.', '/') + ";";
        }
    }

    public static JavaType forClass(Class cls) {
        return new JavaType(cls.getName());
    }

    /**
     * @return the descriptor of a method, e.g. (IJ)V
     */
    public static String getDescriptorFromMethod(Method meth) {
        StringBuffer sb = new StringBuffer("(");
        Class[] params = meth.getParameterTypes();
        for (int n = 0; n < params.length; n++) {
            sb.append(forClass(params[n]).descriptor);
        }
        return sb.append(")").append(forClass(meth.getReturnType()).descriptor).toString();
    }

    /**
     * @return 2 for a long or double descriptor, else 1
     */
    public static short getSize(String descriptor) {
        return (short) (descriptor.equals("J") || descriptor.equals("D") ? 2 : 1);
    }

    public short getSize() {
        return getSize(descriptor);
    }

    /**
     * @return the type letter of the load, store and return instructions: J, F, D, A for
     *         references, I for the other primitives
     */
    public char getByteCodeType() {
        char c = descriptor.charAt(0);
        if (c == 'L' || c == '[') {
            return 'A';
        }
        return "JFD".indexOf(c) >= 0 ? c : 'I';
    }

    /**
     * @return the name a CONSTANT_Class holds: java/lang/Object, [I
     */
    public String getClassfileInternalForm() {
        if (descriptor.startsWith("L")) {
            return descriptor.substring(1, descriptor.length() - 1);
        }
        return descriptor;
    }

    /**
     * @return the unwrapping method of the wrapper, e.g. intValue
     */
    public String getConversionMethodName() {
        return PRIMITIVE_NAMES[PRIMITIVE_LETTERS.indexOf(descriptor)] + "Value";
    }

    public String getConversionMethodSig() {
        return "()" + descriptor;
    }

    /**
     * @return java.lang.Object, [Ljava.lang.String; as Class.forName takes it, or the descriptor
     *         letter of a primitive
     */
    public String getDottedName() {
        return getClassfileInternalForm().replace('/', '.');
    }

    public JavaType getWrapperForPrimitive() {
        return new JavaType(WRAPPERS[PRIMITIVE_LETTERS.indexOf(descriptor)]);
    }

    public boolean isPrimitive() {
        return descriptor.length() == 1;
    }

    public boolean isVoid() {
        return descriptor.equals("V");
    }

    /**
     * @return a default value of this type: the wrapped zero or false of a primitive, null for
     *         void, an empty array, a new instance through a public no-argument constructor, or
     *         null where there is none
     */
    public Object newInstance(ClassLoader cl) {
        try {
            switch (descriptor.charAt(0)) {
                case 'V':
                    return null;
                case 'Z':
                    return Boolean.FALSE;
                case 'C':
                    return new Character((char) 0);
                case 'B':
                    return new Byte((byte) 0);
                case 'S':
                    return new Short((short) 0);
                case 'I':
                    return new Integer(0);
                case 'J':
                    return new Long(0);
                case 'F':
                    return new Float(0);
                case 'D':
                    return new Double(0);
                case '[':
                    return Array.newInstance(toClass(cl).getComponentType(), 0);
                default:
                    return toClass(cl).getConstructor(new Class[0]).newInstance(new Object[0]);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param cl the loader to resolve through, null for the bootstrap loader
     */
    public Class toClass(ClassLoader cl) throws ClassNotFoundException {
        if (isPrimitive()) {
            return PRIMITIVE_CLASSES[PRIMITIVE_LETTERS.indexOf(descriptor)];
        }
        return Class.forName(getDottedName(), false, cl);
    }
}

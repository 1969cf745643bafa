package com.sellalin.classfile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The class file.
 */
public class ClassFile {
    /*ClassFile {
          u4 magic;
          u2 minor_version;
          u2 major_version;
          u2 constant_pool_count;
          cp_info constant_pool[constant_pool_count-1];
          u2 access_flags;
          u2 this_class;
          u2 super_class;
          u2 interfaces_count;
          u2 interfaces[interfaces_count];
          u2 fields_count;
          field_info fields[fields_count];
          u2 methods_count;
          method_info methods[methods_count];
          u2 attributes_count;
          attribute_info attributes[attributes_count];
    }*/

    public int magic = 0xCAFEBABE;
    public short minor_version = 3;
    public short major_version = 45;
    /**
     * Next free pool index, which also equals the constant_pool_count the format stores (highest
     * index plus one). It starts at 1 because index 0 is never used, and it stays equal to
     * constant_pool.size().
     */
    private short constant_pool_count = 1;
    /**
     * The list index is the pool index. Slot 0 holds a null placeholder, and every eight-byte
     * entry is followed by a null slot.
     */
    private List constant_pool = new ArrayList();
    private short access_flags;
    public short this_class = 0;
    public short super_class = 0;
    public JavaType super_class_type = null;
    /**
     * Values are pool indices of Class constants. Since this is a HashMap, writeToStream emits
     * them in hash order, not in the order they were read or added.
     */
    private HashMap interfaces = new HashMap();
    private HashMap fields = new HashMap();
    /**
     * Keys are name followed by descriptor, so overloads get separate entries. A second method
     * with the same key replaces the first.
     */
    private HashMap methods = new HashMap();
    private List attributes = new ArrayList();

    /**
     * Map for constants to their positions in the constant pool.
     */
    private HashMap constantMap = new HashMap();
    /**
     * Only set by the byte[] constructor. Attribute readers pull from the same stream through
     * getStream, so reads must stay in file order.
     */
    BAISWithPosition bais;
    DataInputStream dis;
    FlagChoice[] access_flag_choices = {
            new FlagChoice(ClassfileConstants.ACC_PUBLIC, "ACC_PUBLIC"),
            new FlagChoice(ClassfileConstants.ACC_FINAL, "ACC_FINAL"),
            new FlagChoice(ClassfileConstants.ACC_SUPER, "ACC_SUPER"),
            new FlagChoice(0x0200, "ACC_INTERFACE"), new FlagChoice(0x0400, "ACC_ABSTRACT")
    };

    /**
     * Creates a new ClassFile object. Index zero in the
     * constant pool is not used, so a null placeholder is
     * added there and entries are added after it.
     */
    public ClassFile() {
        // Keeps list index and pool index equal.
        constant_pool.add(null);
    }

    /**
     * The ClassFile constructor parses the data which is provided in the
     * byte[] array and creates a ClassFile object holding the disassembled data.
     *
     * @param bytes Class file data.
     * @throws java.io.IOException
     */
    public ClassFile(byte[] bytes) throws IOException {
        constant_pool.add(null);
        bais = new BAISWithPosition(bytes);
        dis = new DataInputStream(bais);

        //reads in the header of the class file
        magic = dis.readInt();
        minor_version = dis.readShort();
        major_version = dis.readShort();
        // Counts are signed shorts, so values above 32767 read as negative and the loops below run
        // zero times.
        short totalPoolSize = dis.readShort();

        //creates the constant pool
        while (constant_pool_count < totalPoolSize) {
            // Runs until the running count reaches the stored count. Eight-byte entries advance it
            // by two inside addConstant.
            addConstant(cp_info.readCPInfo(dis, constant_pool_count, bais.getPos()));
        }
        access_flags = dis.readShort();
        this_class = dis.readShort();
        super_class = dis.readShort();
        short interfaces_count = dis.readShort();

        //populates the interfaces table
        short i;
        for (i = 0; i < interfaces_count; i++) {
            short interfaceIndex = dis.readShort();
            // Here the key is the pool's CONSTANT_Class_info, while addImplementedInterface keys
            // by dotted name.
            interfaces.put(getClass(interfaceIndex), new Short(interfaceIndex));
        }
        short fields_count = dis.readShort();

        //populates the fields table
        for (i = 0; i < fields_count; i++) {
            // Each field_info reads its own bytes from dis, including its attributes, which
            // resolve names through the pool read above.
            field_info fi = new field_info(this, dis, i, bais.getPos());
            addField(fi);
        }
        short methods_count = dis.readShort();

        //populates the methods table
        for (i = 0; i < methods_count; i++) {
            method_info mi = new method_info(this, dis, i, bais.getPos());
            addMethod(mi);
        }
        short attributes_count = dis.readShort();
        for (i = 0; i < attributes_count; i++) {
            // This must come after the pool, because Attribute.read resolves attribute names
            // through it.
            attributes.add(Attribute.read(this));
        }
    }

    /**
     * Adds a class attribute to the classfile and stores
     * the constant pool index of its name in the attribute.
     *
     * @param info
     */
    public void addAttribute(Attribute info) {
        // An index other than -1 means the attribute already carries a name index from some class
        // file, so the same object cannot be added twice.
        if (info.getNameIndex() != -1) {
            throw new Error("Attribute already added to a classfile");
        }

        // Add the name of the attribute to the constantpool
        info.attribute_name_index = addUtf8(info.getName());
        attributes.add(info);
    }

    /**
     * Adds a class constant to the constant pool.
     *
     * @param jt
     */
    public short addClass(JavaType jt) {
        short nameIndex = addUtf8(jt.getClassfileInternalForm());
        return addConstant(new CONSTANT_Class_info(nameIndex));
    }

    /**
     * Returns the pool index for info, reusing the index of an equal entry of the same class. A
     * null info returns 0, the unused index, and changes nothing. For example, with count 5,
     * adding a new eight-byte entry returns 5 and leaves count at 7.
     */
    public short addConstant(cp_info info) {
        //null calls are ignored
        if (info == null) {
            return 0;
        }
        HashMap check = (HashMap) constantMap.get(info.getClass());
        if (check == null) {
            // There were no existing elements of the given type.
            // Add an empty Map for elements of the given type.
            check = new HashMap();
            constantMap.put(info.getClass(), check);
        }
        Short preExisting = (Short) check.get(info);

        // Return the index of an identical (i.e. equal) element that
        // already exists in the constant pool.
        if (preExisting != null) {
            return preExisting.shortValue();
        }
        // increment the pool count
        short sResult = constant_pool_count++;

        // Add the element to the pool
        constant_pool.add(info);

        // If it's an 8 byte type add a dummy element
        if (info != null && info.isEightByteType()) {
            constant_pool.add(null);
            constant_pool_count++;
        }

        // Record the index for later use
        check.put(info, new Short(sResult));
        return sResult;
    }

    /**
     * Adds a field to the class file.
     *
     * @param fi
     */
    public void addField(field_info fi) {
        // Keyed by the name's pool entry, so a later field with the same name replaces the earlier
        // one.
        fields.put(getUtf8(fi.getNameIndex()), fi);
    }

    /**
     * Utility method for adding a field to the classfile.
     *
     * @param access_flags
     * @param name
     * @param desc
     */
    public void addField(short access_flags, String name, String desc) {
        short nameIndex = addUtf8(name);
        short descIndex = addUtf8(desc);
        fields.put(name, new field_info(access_flags, nameIndex, descIndex));
    }

    /**
     * Adds a fieldref constant to the constant pool.
     *
     * @param jt
     * @param memberName
     * @param desc field descriptor
     */
    public short addFieldref(JavaType jt, String memberName, String desc) {
        // Call order fixes which pool indices the new entries get: both Utf8 entries of the
        // NameAndType come before the Class entry.
        short sNameAndTypeIndex = addNameAndType(memberName, desc);
        short sClassIndex = addClass(jt);
        return addConstant(new CONSTANT_Fieldref_info(sClassIndex, sNameAndTypeIndex));
    }

    /**
     * Adds a fieldref constant to the constant pool.
     *
     * @param className
     * @param memberName
     * @param desc
     */
    public short addFieldref(String className, String memberName, String desc) {
        return addFieldref(new JavaType(className), memberName, desc);
    }

    /**
     * Adds a implemented interface to the class file.
     *
     * @param itf
     */
    public void addImplementedInterface(JavaType itf) {
        short sClassIndex = addClass(itf);
        interfaces.put(itf.getDottedName(), new Short(sClassIndex));
    }

    /**
     * Adds an InterfaceMethodref constant to the constant pool.
     *
     * @param jt
     * @param memberName
     * @param desc
     */
    public short addInterfaceMethodref(JavaType jt, String memberName, String desc) {
        short sNameAndTypeIndex = addNameAndType(memberName, desc);
        short sClassIndex = addClass(jt);
        return addConstant(new CONSTANT_InterfaceMethodRef_info(sClassIndex, sNameAndTypeIndex));
    }

    /**
     * Add a method to the class file.
     *
     * @param mi
     */
    public void addMethod(method_info mi) {
        // The key is the name text followed by the descriptor, matching what getMethod expects.
        methods.put(new StringBuffer(String.valueOf(getUtf8(mi.getNameIndex())))
                .append(getUtf8(mi.getDescriptorIndex()).toString()).toString(), mi);
    }

    /**
     * Utility method for adding a method to the classfile.
     *
     * @param access_flags
     * @param name
     * @param descriptor
     */
    public method_info addMethod(short access_flags, String name, String descriptor) {
        short name_index = addUtf8(name);
        short descriptor_index = addUtf8(descriptor);
        method_info mi = new method_info(access_flags, name_index, descriptor_index);
        methods.put(new StringBuffer(String.valueOf(name)).append(descriptor).toString(), mi);
        return mi;
    }

    /**
     * Adds a methodref constant to the constant pool.
     *
     * @param jt
     * @param memberName
     * @param desc
     */
    public short addMethodref(JavaType jt, String memberName, String desc) {
        short sNameAndTypeIndex = addNameAndType(memberName, desc);
        short sClassIndex = addClass(jt);
        return addConstant(new CONSTANT_Methodref_info(sClassIndex, sNameAndTypeIndex));
    }

    /**
     * Utility function for adding a NameAndType constant to the constant pool.
     *
     * @param name
     * @param desc
     */
    public short addNameAndType(String name, String desc) {
        short sNameIndex = addUtf8(name);
        short sDesc = addUtf8(desc);
        return addConstant(new CONSTANT_NameAndType(sNameIndex, sDesc));
    }

    /**
     * Adds a string constant to the constant pool.
     *
     * @param name
     */
    public short addString(String name) {
        short utf8Index = addUtf8(name);
        return addConstant(new CONSTANT_String_info(utf8Index));
    }

    /**
     * Adds a UTF8 string constant to the constant pool.
     *
     * @param name
     */
    public short addUtf8(String name) {
        return addConstant(new CONSTANT_Utf8_info(name));
    }

    /**
     * Returns a vector containing the names of the access flags that are set.
     */
    public Vector getAccessFlagNames() {
        return FlagChoice.getBitmaskNames(access_flags, access_flag_choices);
    }

    /**
     * Returns the access flags.
     */
    short getAccessFlags() {
        return access_flags;
    }

    /**
     * Returns an Attribute object.
     *
     * @param name
     */
    public Attribute getAttribute(String name) {
        for (Iterator it = attributes.iterator(); it.hasNext();) {
            Attribute at = (Attribute) it.next();
            if (at.getName().equals(name)) {
                return at;
            }
        }
        return null;
    }

    public Attribute getAttribute(short index) {
        // Index into the class attribute list, not into the constant pool.
        return (Attribute) attributes.get(index);
    }

    /**
     * Converts the attributes List to an array and returns it.
     */
    public Attribute[] getAttributes() {
        Attribute[] ret = new Attribute[getAttributesCount()];
        return (Attribute[]) attributes.toArray(ret);
    }

    /**
     * Returns the number of attributes on this ClassFile
     */
    public short getAttributesCount() {
        return (short) attributes.size();
    }

    /**
     * Returns a CONSTANT_Class_info.
     *
     * @param poolOffset
     */
    public CONSTANT_Class_info getClass(short poolOffset) {
        // A non-Class entry fails the cast. Index 0 and the second slot of an eight-byte entry
        // give null.
        return (CONSTANT_Class_info) constant_pool.get(poolOffset);
    }

    /**
     * Returns the class name at the index in the constant pool.
     *
     * @param offset
     */
    public String getClassString(short offset) throws IllegalArgumentException {
        CONSTANT_Class_info ci = (CONSTANT_Class_info) constant_pool.get(offset);
        // A null entry here means index 0 or the unusable slot after an eight-byte entry. An entry
        // of another type fails the cast instead.
        if (ci == null) {
            throw new IllegalArgumentException(new StringBuffer("No class info at constant pool offset ")
                    .append(offset).toString());
        }
        return getUtf8String(ci.name_index);
    }

    public cp_info getConstant(int index) {
        return (cp_info) constant_pool.get(index);
    }

    /**
     * Pool Count.
     */
    public short getConstantPoolCount() {
        // This is not the number of entries, since eight-byte entries count twice and slot 0
        // counts once.
        return constant_pool_count;
    }

    /**
     * Returns an iterator for the field names.
     */
    public Iterator getFieldIter() {
        return fields.keySet().iterator();
    }

    /**
     * Returns the size in words of the field that is identified by CONSTANT_Fieldref_info at
     * the specified poolOffset
     *
     * @param poolOffset
     */
    public short getFieldSize(short poolOffset) {
        CONSTANT_Fieldref_info fieldRef = getFieldref(poolOffset);
        // A pool offset that is not a Fieldref fails the cast, and one that holds null makes this
        // line throw.
        CONSTANT_NameAndType nameAndType = getNameAndType(fieldRef.getNameAndTypeIndex());

        String desc = getUtf8String(nameAndType.descriptor_index);
        return JavaType.getSize(desc);
    }

    /**
     * Returns the CONSTANT_Fieldref_info at the specified
     * index in the constant pool.
     *
     * @param poolOffset
     */
    public CONSTANT_Fieldref_info getFieldref(short poolOffset) {
        return (CONSTANT_Fieldref_info) constant_pool.get(poolOffset);
    }

    /**
     * Returns the number of fields that are defined in this ClassFile.
     */
    short getFieldsCount() {
        return (short) fields.size();
    }

    /**
     * Returns the InterfaceMethodRef info at poolOffset
     *
     * @param poolOffset
     */
    public CONSTANT_InterfaceMethodRef_info getInterfaceMethodRef(short poolOffset) {
        return (CONSTANT_InterfaceMethodRef_info) constant_pool.get(poolOffset);
    }

    /**
     * Returns the number of interfaces which this class implements.
     */
    short getInterfacesCount() {
        return (short) interfaces.size();
    }

    /**
     * Get a method with signature sig.
     *
     * @param sig
     */
    public method_info getMethod(String sig) {
        //the methods are keyed by name followed by descriptor
        return (method_info) methods.get(sig);
    }

    /**
     * Returns an Iterator of all the defined methods.
     */
    public Iterator getMethodIter() {
        return methods.keySet().iterator();
    }

    /**
     * Returns an int containing the number of entries in the methods table
     */
    short getMethodsCount() {
        return (short) methods.size();
    }

    /**
     * Returns the NameAndType at poolOffset in the constant pool
     *
     * @param poolOffset
     */
    public CONSTANT_NameAndType getNameAndType(short poolOffset) {
        return (CONSTANT_NameAndType) constant_pool.get(poolOffset);
    }

    /**
     * Returns the DataInputStream.
     */
    public DataInputStream getStream() {
        // Null unless the object was built from bytes. Attribute constructors read their bodies
        // from here in sequence.
        return dis;
    }

    /**
     * Returns the position in the input stream.
     */
    public int getStreamPos() {
        return bais.getPos();
    }

    /**
     * Gets the class name for this ClassFile.
     */
    public String getThisClassString() {
        return getClassString(this_class);
    }

    /**
     * Returns the indexed constant pool entry as an CONSTANT_Utf8_info object
     *
     * @param poolOffset
     */
    public CONSTANT_Utf8_info getUtf8(short poolOffset) {
        return (CONSTANT_Utf8_info) constant_pool.get(poolOffset);
    }

    /**
     * Returns the Utf8 String at defined index.
     *
     * @param sIndex
     */
    public String getUtf8String(short sIndex) {
        CONSTANT_Utf8_info ci = getUtf8(sIndex);
        return ci.utf;
    }

    /**
     * Reads a ClassFile from the JVM and returns a ClassFile object.
     *
     * @param cls
     * @throws java.io.IOException
     * @throws java.lang.ClassNotFoundException
     */
    public static ClassFile loadFromVM(Class cls)
            throws IOException, ClassNotFoundException {
        // Bootstrap classes report a null loader, which the three-argument form maps to the system
        // resources.
        ClassLoader cl = cls.getClassLoader();
        //convert cls argument to a fully qualified name
        String name = cls.getName();
        //resume this call as loadFromVM(String, ClassLoader)
        return loadFromVM(name, cl);
    }

    /**
     * Reads a ClassFile from the JVM and returns a ClassFile object.
     *
     * @param name
     * @throws java.io.IOException
     * @throws java.lang.ClassNotFoundException
     */
    public static ClassFile loadFromVM(String name)
            throws IOException, ClassNotFoundException {
        //use the class loader that loaded this class
        return loadFromVM(name, ClassFile.class.getClassLoader());
    }

    /**
     * Loads from VM.
     *
     * @param name
     * @param cl Description of parameter.
     * @throws java.io.IOException
     * @throws java.lang.ClassNotFoundException
     */
    public static ClassFile loadFromVM(String name, ClassLoader cl)
            throws IOException, ClassNotFoundException {
        if (name == null) {
            throw new IllegalArgumentException();
        }
        //convert name into a resource name:
        String resName = new StringBuffer(String.valueOf(name.replace('.', '/'))).append(".class").toString();
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            if (cl == null) {
                is = ClassLoader.getSystemResourceAsStream(resName);
            }
            else {
                is = cl.getResourceAsStream(resName);
            }
            if (is == null) {
                throw new ClassNotFoundException(new StringBuffer("Could not find class bytes for ")
                        .append(resName).toString());
            }
            baos = new ByteArrayOutputStream();
            int ch = 0;
            // Copies the resource one byte at a time until end of stream.
            while ((ch = is.read()) != -1) {
                baos.write(ch);
            }
            is.close();
            byte[] bytes = baos.toByteArray();
            // Parsing happens after the stream is closed, so a parse error cannot leave it open.
            return new ClassFile(bytes);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {}
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ex) {}
            }
        }
    }

    /**
     * Reads a file from the filesystem and returns a classFile object.
     *
     * @param fileName
     * @throws java.io.IOException
     */
    public static ClassFile readFromFile(String fileName)
            throws IOException {
        File f = new File(fileName);
        FileInputStream fis = new FileInputStream(fileName);
        // One read call may return fewer bytes than requested. A short read is reported as
        // EOFException and is not retried.
        byte[] buf = new byte[(int) f.length()];
        try {
            if (f.length() != fis.read(buf)) {
                throw new EOFException(new StringBuffer("Could not read ").append(f.length()).append(" bytes from file ")
                        .append(fileName).toString());
            }
        } finally {
            // The file is closed before parsing, even when the length check throws.
            fis.close();
        }
        return new ClassFile(buf);
    }

    public void setAccessFlags(short flags) {
        this.access_flags = flags;
    }

    public void setSuperclass(String name) {
        super_class_type = new JavaType(name);
        // Each call adds or reuses a Class constant. A previous superclass entry stays in the
        // pool.
        super_class = addClass(super_class_type);
    }

    public void setThisClass(String name) {
        this_class = addClass(new JavaType(name));
    }

    public void writeToStream(DataOutputStream ds) throws IOException {
        ds.writeInt(magic);
        ds.writeShort(minor_version);
        ds.writeShort(major_version);
        ds.writeShort(constant_pool_count);
        // Starts at 1 because slot 0 is the placeholder and is not written. The null slot after
        // an eight-byte entry is not written either.
        for (int i = 1; i < constant_pool.size(); i++) {
            if (getConstant(i) != null) {
                getConstant(i).writeToStream(ds);
            }
        }
        ds.writeShort(access_flags);
        ds.writeShort(this_class);
        ds.writeShort(super_class);
        ds.writeShort(interfaces.size());
        // for loop for interfaces
        Iterator iter = null;
        // Written in HashMap order, with the count taken from the map size just above.
        for (iter = interfaces.values().iterator(); iter.hasNext();) {
            ds.writeShort(((Short) iter.next()).shortValue());
        }
        // Fields
        ds.writeShort(fields.size());
        for (iter = fields.values().iterator(); iter.hasNext();) {
            ((field_info) iter.next()).writeToStream(ds);
        }
        // Methods
        ds.writeShort(methods.size());
        for (iter = methods.values().iterator(); iter.hasNext();) {
            ((method_info) iter.next()).writeToStream(ds);
        }
        // Attributes
        ds.writeShort(attributes.size());
        for (iter = attributes.iterator(); iter.hasNext();) {
            ((Attribute) iter.next()).writeToStream(ds);
        }
    }
}

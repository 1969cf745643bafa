package com.sellalin.version;

import com.sellalin.classfile.ClassFile;
import com.sellalin.classfile.SerializableAttribute;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

/**
 * A class loader over URL roots that holds several copies of the same classes, each stamped with
 * a VersionInfo. The first class it defines fixes its version; every later class is the first
 * copy, in URL order, that the matcher accepts against that version.
 */
public class VersioningLoader extends URLClassLoader {
    private static final String VERSION_ATTRIBUTE = "ser." + VersionInfo.class.getName();

    private final VersionMatcher matcher;
    private VersionInfo version;

    /**
     * @param parent asked first; null for the bootstrap loader
     */
    public VersioningLoader(URL[] urls, ClassLoader parent, VersionMatcher matcher) {
        super(urls, parent);
        this.matcher = matcher;
    }

    /**
     * Defines the chosen copy with the URL it came from as its code source.
     */
    protected Class findClass(String name) throws ClassNotFoundException {
        String resName = name.replace('.', '/') + ".class";
        URL[] roots = getURLs();
        for (int n = 0; n < roots.length; n++) {
            try {
                byte[] bytes = readBytes(new URL(roots[n], resName));
                SerializableAttribute sa = (SerializableAttribute) new ClassFile(bytes).getAttribute(VERSION_ATTRIBUTE);
                VersionInfo vi = sa == null ? null : (VersionInfo) sa.getObject();
                if (version != null && !matcher.matches(version, vi)) {
                    continue;
                }
                if (version == null) {
                    version = vi;
                }
                CodeSource cs = new CodeSource(roots[n], (Certificate[]) null);
                return defineClass(name, bytes, 0, bytes.length, new ProtectionDomain(cs, null));
            } catch (IOException e) {
                // no readable copy under this root
            }
        }
        throw new ClassNotFoundException(name);
    }

    private static byte[] readBytes(URL url) throws IOException {
        InputStream is = url.openStream();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int len; (len = is.read(buf)) != -1;) {
                baos.write(buf, 0, len);
            }
            return baos.toByteArray();
        } finally {
            is.close();
        }
    }
}

package com.sellalin;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts a program in a JVM of its own, the way the README runs it.
 */
public class ChildJvm {
    public static final File CLASSES = new File("target/classes").getAbsoluteFile();

    /** The flags that put the project's Proxy into the JVM. */
    public static final String[] PATCHED = { "--patch-module", "java.base=target/patch",
            "-Xbootclasspath/a:target/boot", "--add-reads", "java.base=ALL-UNNAMED",
            "--add-opens", "java.base/java.lang=ALL-UNNAMED" };

    /**
     * Runs java with args in dir, input on its standard input, and returns what it printed. Fails
     * unless it exits with 0.
     */
    public static String run(File dir, String input, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        OutputStream in = p.getOutputStream();
        in.write(input.getBytes("UTF-8"));
        in.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream is = p.getInputStream();
        byte[] buf = new byte[4096];
        for (int len; (len = is.read(buf)) != -1;) {
            out.write(buf, 0, len);
        }
        String printed = out.toString("UTF-8");
        assertEquals(printed, 0, p.waitFor());
        return printed;
    }

    public static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }
}

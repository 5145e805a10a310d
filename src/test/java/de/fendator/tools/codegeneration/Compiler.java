/*
 * Writes the source to its package path under dir and compiles it there with the system Java
 * compiler, using the test class path plus dir; loader then reads the resulting classes from that
 * folder.
 */
package de.fendator.tools.codegeneration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;

import javax.tools.ToolProvider;

/**
 * Test helper: compiles one source into a folder, against the test class path.
 */
public class Compiler {

    public static File compile(File dir, String className, String source) throws Exception {
        File file = new File(dir, className.replace('.', File.separatorChar) + ".java");
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(source);
        writer.close();
        // Adding dir lets a source refer to classes compiled there earlier.
        String classpath = System.getProperty("java.class.path") + File.pathSeparator + dir;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, errors, "-nowarn", "-cp", classpath,
                "-d", dir.getPath(), file.getPath());
        // A non-zero result means the compile failed, and the collected compiler messages go into
        // the exception.
        if (rc != 0)
            throw new IllegalStateException("cannot compile " + file + "\n" + errors);
        return dir;
    }

    public static ClassLoader loader(File dir) throws Exception {
        return new URLClassLoader(new URL[] { dir.toURI().toURL() }, Compiler.class.getClassLoader());
    }
}

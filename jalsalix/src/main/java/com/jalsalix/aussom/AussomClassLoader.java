package com.jalsalix.aussom;

import com.aussom.stdlib.console;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Adds jars to the application classpath.
 */
public class AussomClassLoader extends URLClassLoader {
    public AussomClassLoader(ClassLoader parent) {
        // Starts with no URLs; jars are added later through addJar, and lookups delegate to the
        // parent first.
        super(new URL[0], parent);
    }

    /**
     * Add a jar file or directory to the classpath.
     *
     * @param jarPath Jar file
     */
    public void addJar(String jarPath) throws MalformedURLException {
        // Relative paths resolve against the working directory; a directory becomes a URL with a
        // trailing slash, which URLClassLoader treats as a class directory.
        URL url = new File(jarPath).toURI().toURL();
        addURL(url);
        console.get().trc("AussomClassLoader.addJar(): " + jarPath);
    }

    /**
     * Returns the JVM's system class loader as our subclass, used like an internal singleton so AJI can load jars into the
     * running application classpath. Requires {@code -Djava.system.class.loader=com.jalsalix.aussom.AussomClassLoader}
     * on the Aussom JVM.
     */
    public static AussomClassLoader getSystemAussomClassLoader() {
        // This works only when the JVM created this class as the system loader; an instance built
        // any other way fails the instanceof check.
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        if (cl instanceof AussomClassLoader) {
            return (AussomClassLoader) cl;
        }
        throw new IllegalStateException(
                "Aussom was not launched with -Djava.system.class.loader=" + AussomClassLoader.class.getName() + ". "
                        + "Dynamic jar loading is not available. Add the flag to the Java command line (before -jar).");
    }

    /**
     * AJI add-to-classpath hook; delegates to {@link #addJar(String)}.
     *
     * @param jarPath Path to a jar or class directory
     * @throws MalformedURLException if the path cannot be converted to a URL
     */
    public void appendToClassPathForInstrumentation(String jarPath) throws MalformedURLException {
        // Kept as a separate name because it is the method the JVM looks for on a custom system
        // class loader when an agent appends to the class path.
        addJar(jarPath);
    }
}

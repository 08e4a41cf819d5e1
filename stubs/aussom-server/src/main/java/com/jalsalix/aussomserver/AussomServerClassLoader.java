/*
 * Stand-in for the Aussom Server runtime, written for this project: the system class loader the
 * plugin's command line names (-Djava.system.class.loader). It loads through the JVM's application
 * class loader, which the server's class path (the jar and its lib folder) is on.
 */
package com.jalsalix.aussomserver;

/**
 * The server's system class loader.
 */
public final class AussomServerClassLoader extends ClassLoader {

    /**
     * Called by the JVM with its application class loader.
     */
    public AussomServerClassLoader(ClassLoader parent) {
        super("aussom-server", parent);
    }
}

/*
 * Loads the plugin's file icon once from the bundled PNG resource.
 */
package com.jalsalix.aussomintellijplugin;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public class AussomIcons {

    public static final Icon FILE = IconLoader.getIcon("/META-INF/aussom-logo-shield.png", AussomIcons.class);

}

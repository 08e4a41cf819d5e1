/*
 * Defines the single "Aussom" language instance that the file type binds to.
 */
package com.jalsalix.aussomintellijplugin;

import com.intellij.lang.Language;

public class AussomLanguage extends Language {

    public static final AussomLanguage INSTANCE = new AussomLanguage();

    private AussomLanguage() {
        super("Aussom");
    }
}

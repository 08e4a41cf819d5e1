// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;

/**
 * A file type whose files are written in a language.
 */
public abstract class LanguageFileType implements FileType {

    private final Language language;

    protected LanguageFileType(Language language) {
        this.language = language;
    }

    public final Language getLanguage() {
        return language;
    }
}

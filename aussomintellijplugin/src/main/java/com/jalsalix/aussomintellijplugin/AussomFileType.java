/*
 * Registers Aussom source files with the platform as a single shared file type tied to
 * AussomLanguage and the shield icon. Its static extension check is also used by the LSP classes
 * to decide which files the language server handles.
 */
package com.jalsalix.aussomintellijplugin;

import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AussomFileType extends LanguageFileType {

    public static final AussomFileType INSTANCE = new AussomFileType();

    private AussomFileType() {
        super(AussomLanguage.INSTANCE);
    }

    @NotNull
    @Override
    public String getName() {
        return "Aussom";
    }

    @NotNull
    @Override
    public String getDescription() {
        return "Aussom language file";
    }

    @NotNull
    @Override
    public String getDefaultExtension() {
        // Only "aus" is reported as the default, but isAussomExtension also accepts "auss".
        return "aus";
    }

    @Nullable
    @Override
    public Icon getIcon() {
        return AussomIcons.FILE;
    }

    /**
     * Returns true for any extension this plugin treats as Aussom source
     * (`aus` or `auss`, case-insensitive).
     */
    public static boolean isAussomExtension(@Nullable String extension) {
        // Comparing from the literal side keeps this null-safe, so a file with no extension yields
        // false.
        return "aus".equalsIgnoreCase(extension) || "auss".equalsIgnoreCase(extension);
    }
}

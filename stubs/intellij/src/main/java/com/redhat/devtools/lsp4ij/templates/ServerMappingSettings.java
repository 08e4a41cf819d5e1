// Stand-in for the host (LSP4IJ plug-in), written for this project from the plugin's calls.
package com.redhat.devtools.lsp4ij.templates;

/**
 * Maps a file type to the language id a server knows it by.
 */
public final class ServerMappingSettings {

    private final String fileType;
    private final String languageId;

    private ServerMappingSettings(String fileType, String languageId) {
        this.fileType = fileType;
        this.languageId = languageId;
    }

    public static ServerMappingSettings createFileTypeMappingSettings(String fileType, String languageId) {
        return new ServerMappingSettings(fileType, languageId);
    }

    @Override
    public String toString() {
        return fileType + "->" + languageId;
    }
}

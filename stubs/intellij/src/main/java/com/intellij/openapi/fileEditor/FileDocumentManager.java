// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps one document per file, loaded from the file.
 */
public final class FileDocumentManager {

    private static final FileDocumentManager INSTANCE = new FileDocumentManager();

    private final Map<VirtualFile, Document> documents = new LinkedHashMap<>();

    private FileDocumentManager() {
    }

    public static FileDocumentManager getInstance() {
        return INSTANCE;
    }

    /**
     * The file's document, loaded from the file (UTF-8) on first request.
     */
    public synchronized Document getDocument(VirtualFile file) {
        Document document = documents.get(file);
        if (document == null) {
            try {
                document = new Document(new String(file.contentsToByteArray(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            documents.put(file, document);
        }
        return document;
    }

    /**
     * The file a document belongs to, or null if it belongs to none.
     */
    public synchronized VirtualFile getFile(Document document) {
        for (Map.Entry<VirtualFile, Document> e : documents.entrySet()) {
            if (e.getValue() == document) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Nothing to write: documents are not edited in the host, so each still holds its file's text.
     */
    public void saveAllDocuments() {
    }
}

package com.jalsalix.aussomlsp.providers;

import com.jalsalix.aussomlsp.analysis.AussomDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * Publishes diagnostic messages to the LSP client.
 */
public class DiagnosticsProvider {

    private static final Logger LOG =
        Logger.getLogger(DiagnosticsProvider.class.getName());

    /**
     * Publish all current diagnostics for a document.
     *
     * @param uri    document URI
     * @param doc    document with computed diagnostics
     * @param client LSP client (may be null, then nothing is published)
     */
    public void publishDiagnostics(String uri, AussomDocument doc, LanguageClient client) {
        // Without a connected client, publishing does nothing rather than fail.
        if (client == null) return;
        // The diagnostics are copied into a new list before being wrapped in the publish
        // parameters.
        List<Diagnostic> diagnostics = new ArrayList<>(doc.getDiagnostics());
        LOG.fine("Publishing " + diagnostics.size() + " diagnostics for " + uri);
        client.publishDiagnostics(new PublishDiagnosticsParams(uri, diagnostics));
    }

    /**
     * Clear all diagnostics for a document.
     */
    public void clearDiagnostics(String uri, LanguageClient client) {
        if (client == null) return;
        // An empty list tells the client to remove every diagnostic it shows for this URI.
        client.publishDiagnostics(new PublishDiagnosticsParams(uri, new ArrayList<>()));
    }
}

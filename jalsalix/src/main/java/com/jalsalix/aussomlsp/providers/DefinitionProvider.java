package com.jalsalix.aussomlsp.providers;

import com.jalsalix.aussomlsp.analysis.AussomDocument;
import com.jalsalix.aussomlsp.analysis.WorkspaceIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;

/**
 * Provides go-to-definition for AussomLSP.
 */
public class DefinitionProvider {

    private static final Logger LOG =
        Logger.getLogger(DefinitionProvider.class.getName());

    /**
     * Find the definition of the symbol under the cursor.
     *
     * @param position cursor position
     * @param doc      current document
     * @param index    workspace index
     * @return list of locations (may be empty)
     */
    public List<Location> getDefinitions(Position position,
                                          AussomDocument doc,
                                          WorkspaceIndex index) {
        // Only the bare word under the cursor is used, with no qualifier, so equal names in
        // different classes resolve to one hit.
        String word = TextUtils.extractWordAt(doc.getContent(), position);
        if (word.isEmpty()) return new ArrayList<>();

        LOG.fine("definition: looking up '" + word + "'");

        Optional<Location> loc = index.findDefinitionAcrossWorkspace(word);
        if (loc.isPresent()) {
            LOG.fine("definition: found '" + word + "' at " + loc.get().getUri());
            // At most one location is returned, even if the word is defined in several places.
            return List.of(loc.get());
        }

        LOG.fine("definition: '" + word + "' not found in workspace index");
        return new ArrayList<>();
    }
}

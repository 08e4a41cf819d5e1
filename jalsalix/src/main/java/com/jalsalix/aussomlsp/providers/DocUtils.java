package com.jalsalix.aussomlsp.providers;

import com.aussom.ast.astAussomDoc;
import com.aussom.ast.astNode;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.util.logging.Logger;

/** Shared utility for extracting doc-comment text from AST nodes. */
final class DocUtils {

    private static final Logger LOG = Logger.getLogger(DocUtils.class.getName());

    private DocUtils() {}

    /** Extract the doc text for a function/method/class AST node. Returns "" when absent. */
    static String extractDocText(astNode node) {
        if (node == null) return "";
        astAussomDoc docNode = node.getDocNode();
        if (docNode == null) return "";
        return extractDocText(docNode);
    }

    /** Extract the doc text from an astAussomDoc. Returns "" when absent or unparseable. */
    static String extractDocText(astAussomDoc docNode) {
        if (docNode == null) return "";
        try {
            AussomType result = docNode.getAussomdoc();
            // Any doc result that isn't a map, including null, counts as no documentation.
            if (!(result instanceof AussomMap)) return "";
            AussomMap map = (AussomMap) result;
            // The text is read from the "aussomDocText" entry; a missing or non-string value
            // yields "".
            AussomType textVal = map.getValue().get("aussomDocText");
            if (!(textVal instanceof AussomString)) return "";
            String text = ((AussomString) textVal).getValue();
            return text != null ? text.trim() : "";
        } catch (Exception e) {
            LOG.finest("Failed to extract doc text: " + e.getMessage());
            return "";
        }
    }
}

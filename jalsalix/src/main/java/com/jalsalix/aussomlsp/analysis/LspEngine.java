package com.jalsalix.aussomlsp.analysis;

import com.aussom.Engine;
import com.aussom.SecurityManagerInt;
import com.aussom.ast.astClass;
import com.aussom.ast.astFunctDef;
import com.aussom.ast.astStatementList;
import com.aussom.ast.aussomException;

import java.util.List;

/**
 * Engine subclass that can parse a script document's statements
 * into the body of the engine's synthetic script class.
 */
public class LspEngine extends Engine {

    public LspEngine(SecurityManagerInt secman) throws Exception {
        super(secman);
    }

    /**
     * Parse one document's content into the body of the {@code main}
     * function of the engine's script class. Requires script mode.
     *
     * @param scriptName name passed to the parser for the document.
     * @param scriptContent raw script text.
     * @throws Exception when script mode is off, the script class
     *     has no {@code main} or no body, or the parser fails.
     */
    public void parseScriptDocument(String scriptName, String scriptContent) throws Exception {
        // Returns null unless script mode was enabled; LspSecurityManagerImpl does that.
        astClass scriptClass = getScriptClass();
        if (scriptClass == null) {
            throw new aussomException(
                "LspEngine.parseScriptDocument: script mode is not enabled. Call setScriptMode(true) first.");
        }
        List<astFunctDef> mains =
            scriptClass.getFunctionsByName("main");
        if (mains.isEmpty()) {
            throw new aussomException(
                "LspEngine.parseScriptDocument: synthetic script class has no main.");
        }
        // Only the first main is used if several exist.
        astStatementList body = mains.get(0).getInstructionList();
        if (body == null) {
            throw new aussomException(
                "LspEngine.parseScriptDocument: synthetic main has no body.");
        }
        // Statements are appended to the main body, starting at line offset 0.
        parseStatements(scriptName, scriptContent, 0, body);
    }
}

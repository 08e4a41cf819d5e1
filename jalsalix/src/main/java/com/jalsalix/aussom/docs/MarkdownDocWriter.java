/*
 * Parses one file with the given engine, then walks the classes the engine holds for that file. It
 * writes a "#" heading with the file name, a "##" heading per class with its parents, a Members
 * list, and a "####" heading per function with its parameter labels. appendDoc adds doc text plus
 * @p and @r tags under classes and functions, while each member gets only one line of text. An
 * aussomException from parsing passes through unchanged; any other exception is wrapped with the
 * file name.
 */
package com.jalsalix.aussom.docs;

import com.aussom.Engine;
import com.aussom.ast.astAussomDoc;
import com.aussom.ast.astClass;
import com.aussom.ast.astFunctDef;
import com.aussom.ast.astNode;
import com.aussom.ast.astNodeType;
import com.aussom.ast.astVar;
import com.aussom.ast.aussomException;
import com.aussom.ast.doc.docAnnotation;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Renders the classes of one file as Markdown: each class with its doc text, members and
 * functions with their parameters, parameter docs (@p) and return docs (@r).
 */
public class MarkdownDocWriter implements DocWriterInt {
    @Override
    public String writeDoc(Engine engine, String fileName) throws aussomException {
        try {
            // Any parse error stops the whole document, so nothing is written for a file that does
            // not parse.
            engine.parseFile(fileName);
        } catch (aussomException e) {
            throw e;
        } catch (Exception e) {
            throw new aussomException("Cannot read " + fileName + ": " + e.getMessage(), e);
        }
        StringBuilder md = new StringBuilder("# " + new File(fileName).getName() + "\n");
        for (astClass cls : engine.getClassByFileNameAndPath(fileName)) {
            // Gives, for example, "## class Shop" or "## static class X : Base".
            md.append("\n## ").append(cls.getStatic() ? "static class " : "class ").append(cls.getName());
            if (!cls.getExtendedClasses().isEmpty()) md.append(" : ").append(String.join(", ", cls.getExtendedClasses()));
            md.append("\n");
            appendDoc(md, cls.getDocNode());
            if (!cls.getMembers().isEmpty()) {
                md.append("\n### Members\n\n");
                for (Map.Entry<String, astNode> m : cls.getMembers().entrySet()) {
                    md.append("- `").append(m.getKey()).append("`");
                    String text = docText(m.getValue().getDocNode());
                    // Newlines in member doc text become spaces, so each member stays one list
                    // item.
                    md.append(text.isEmpty() ? "" : ": " + text.replace("\n", " ")).append("\n");
                }
            }
            if (!cls.getAllFunctions().isEmpty()) md.append("\n### Functions\n");
            for (astFunctDef fn : cls.getAllFunctions()) {
                md.append("\n#### `").append(fn.getName()).append("(").append(String.join(", ", params(fn))).append(")`\n");
                appendDoc(md, fn.getDocNode());
            }
        }
        return md.toString();
    }

    /** Parameter labels: "int x", "y = ..." for a parameter with a default, "..." for variadic. */
    private static List<String> params(astFunctDef fn) {
        List<String> ret = new ArrayList<>();
        for (astNode a : fn.getArgList().getArgs()) {
            if (a.getType() == astNodeType.ETCETERA) {
                ret.add("...");
                continue;
            }
            // The type label drops the first character of the type's enum constant name and
            // lower-cases the rest; with no type the label is just the name.
            String type = a.getPrimType() == null ? "" : a.getPrimType().name().substring(1).toLowerCase() + " ";
            // Every argument that is not variadic is cast to astVar to check for a default value.
            ret.add(type + a.getName() + (((astVar) a).getDefault() != null ? " = ..." : ""));
        }
        return ret;
    }

    private static String docText(astAussomDoc doc) throws aussomException {
        if (doc == null) return "";
        AussomType t = doc.getAussomdoc();
        // Only the "aussomDocText" entry of the doc map is used; any other doc value gives "".
        return t instanceof AussomMap m && m.getValue().get("aussomDocText") != null
                ? m.getValue().get("aussomDocText").getValueString() : "";
    }

    private static void appendDoc(StringBuilder md, astAussomDoc doc) throws aussomException {
        if (doc == null) return;
        String text = docText(doc);
        if (!text.isEmpty()) md.append("\n").append(text).append("\n");
        StringBuilder tags = new StringBuilder();
        for (docAnnotation a : doc.getDocAnnotations()) {
            String tag = a.getTagName().toLowerCase();
            // Tag names compare case-insensitively: @p and @param give the parameter name and its
            // description, @r and @return give the combined value, and other tags are skipped.
            if (tag.equals("p") || tag.equals("param")) {
                tags.append("- **").append(a.getValue()).append("**: ").append(a.getDescription()).append("\n");
            } else if (tag.equals("r") || tag.equals("return")) {
                tags.append("- **Returns**: ").append(a.getCombinedValue()).append("\n");
            }
        }
        // The tag list is written after a blank line, and only when at least one tag matched.
        if (tags.length() > 0) md.append("\n").append(tags);
    }
}

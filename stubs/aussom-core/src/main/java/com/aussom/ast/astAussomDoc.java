/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

import com.aussom.ast.doc.docAnnotation;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.util.ArrayList;
import java.util.List;

/**
 * A doc comment. Built from the raw comment body: leading '*' are removed, lines that start
 * with '@' become annotations (a tag's text continues on the following non-tag lines), the
 * rest is the doc text.
 */
public class astAussomDoc extends astNode {
    private final String text;
    private final List<docAnnotation> annotations = new ArrayList<>();

    /**
     * @param body The text between '/**' and the closing comment mark.
     */
    public astAussomDoc(String body) {
        super(astNodeType.DOC);
        StringBuilder txt = new StringBuilder();
        String tag = null;
        StringBuilder tagText = new StringBuilder();
        for (String line : body.split("\\r?\\n")) {
            String l = line.trim();
            if (l.startsWith("*")) l = l.substring(1).trim();
            if (l.startsWith("@") && l.length() > 1) {
                if (tag != null) this.annotations.add(new docAnnotation(tag, tagText.toString()));
                int sp = l.indexOf(' ');
                tag = sp < 0 ? l.substring(1) : l.substring(1, sp);
                tagText = new StringBuilder(sp < 0 ? "" : l.substring(sp + 1));
            } else if (tag != null) {
                if (!l.isEmpty()) tagText.append(' ').append(l);
            } else {
                txt.append(l).append('\n');
            }
        }
        if (tag != null) this.annotations.add(new docAnnotation(tag, tagText.toString()));
        this.text = txt.toString().trim();
    }

    /** A map with "aussomDocText" holding the doc text. */
    public AussomType getAussomdoc() throws aussomException {
        AussomMap ret = new AussomMap();
        ret.put("aussomDocText", new AussomString(this.text));
        return ret;
    }

    public List<docAnnotation> getDocAnnotations() {
        return this.annotations;
    }
}

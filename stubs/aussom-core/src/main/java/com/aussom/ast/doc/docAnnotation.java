/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast.doc;

/**
 * One @tag line of a doc comment, e.g. {@code @p name the description}.
 */
public class docAnnotation {
    private final String tagName;
    private final String value;
    private final String description;
    private final String combinedValue;

    /**
     * @param tagName The tag without '@'.
     * @param combinedValue The whole text after the tag; value is its first word, description the rest.
     */
    public docAnnotation(String tagName, String combinedValue) {
        this.tagName = tagName;
        this.combinedValue = combinedValue.trim();
        String[] parts = this.combinedValue.split("\\s+", 2);
        this.value = parts[0];
        this.description = parts.length > 1 ? parts[1].trim() : "";
    }

    public String getTagName() {
        return this.tagName;
    }

    /** The first word after the tag (for @p, the parameter name). */
    public String getValue() {
        return this.value;
    }

    /** The text after the first word. */
    public String getDescription() {
        return this.description;
    }

    /** The whole text after the tag. */
    public String getCombinedValue() {
        return this.combinedValue;
    }
}

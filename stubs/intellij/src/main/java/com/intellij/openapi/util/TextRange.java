// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.util;

/**
 * A range of offsets in a text, end exclusive.
 */
public final class TextRange {

    private final int startOffset;
    private final int endOffset;

    public TextRange(int startOffset, int endOffset) {
        // Start after end is not rejected here; IntelliJ's TextRange rejects it.
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }
}

// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.lang;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands a parser the tokens of a text, skipping whitespace and comments, and builds tree nodes
 * from the markers the parser completes.
 */
public final class PsiBuilder {

    private final CharSequence text;
    private final TokenSet whitespace;
    private final TokenSet comments;
    private final List<ASTNode> tokens = new ArrayList<>();
    private int position;
    private ASTNode lastDone;

    public PsiBuilder(Lexer lexer, CharSequence text, TokenSet whitespace, TokenSet comments) {
        this.text = text;
        this.whitespace = whitespace;
        this.comments = comments;
        lexer.start(text, 0, text.length(), 0);
        while (lexer.getTokenType() != null) {
            TextRange range = new TextRange(lexer.getTokenStart(), lexer.getTokenEnd());
            tokens.add(new ASTNode(lexer.getTokenType(), range, slice(range), List.of()));
            lexer.advance();
        }
    }

    public Marker mark() {
        return new Marker(position);
    }

    public boolean eof() {
        while (position < tokens.size() && (whitespace.contains(tokens.get(position).getElementType())
                || comments.contains(tokens.get(position).getElementType()))) {
            position++;
        }
        return position >= tokens.size();
    }

    public void advanceLexer() {
        if (!eof()) {
            position++;
        }
    }

    /**
     * The node of the last completed marker.
     */
    public ASTNode getTreeBuilt() {
        return lastDone;
    }

    private String slice(TextRange range) {
        return text.subSequence(range.getStartOffset(), range.getEndOffset()).toString();
    }

    /**
     * A start position; done() makes a node of the tokens from there to the current position.
     */
    public final class Marker {

        private final int start;

        private Marker(int start) {
            this.start = start;
        }

        public void done(IElementType type) {
            List<ASTNode> children = List.copyOf(tokens.subList(start, position));
            // An empty marker gets the range 0 to 0 wherever it stands; IntelliJ places it at the
            // current offset.
            int from = children.isEmpty() ? 0 : children.get(0).getTextRange().getStartOffset();
            int to = children.isEmpty() ? 0 : children.get(children.size() - 1).getTextRange().getEndOffset();
            TextRange range = new TextRange(from, to);
            lastDone = new ASTNode(type, range, slice(range), children);
        }
    }
}

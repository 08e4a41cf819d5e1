/*
 * Plugs the Aussom lexer into the PSI machinery: createLexer supplies the tokens, the parser wraps
 * all of them flatly under one FILE root, and createFile turns that tree into an AussomPsiFile.
 */
package com.jalsalix.aussomintellijplugin.lang;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.jalsalix.aussomintellijplugin.AussomLanguage;

import org.jetbrains.annotations.NotNull;

/**
 * Minimal parser definition for Aussom. The parser does not build a real AST:
 * it consumes every token under a single file node.
 */
public final class AussomParserDefinition implements ParserDefinition {

    public static final IFileElementType FILE = new IFileElementType(AussomLanguage.INSTANCE);

    /**
     * Tokens in this set are reported to the platform as comments, so the PSI builder skips them
     * between tokens.
     */
    private static final TokenSet COMMENTS = TokenSet.create(
            AussomTokens.LINE_COMMENT, AussomTokens.BLOCK_COMMENT, AussomTokens.DOC_COMMENT);

    private static final TokenSet STRINGS = TokenSet.create(AussomTokens.STRING);

    @Override
    public @NotNull Lexer createLexer(Project project) {
        return new AussomLexer();
    }

    @Override
    public @NotNull PsiParser createParser(Project project) {
        // The marker is opened before the first token and closed after eof, so the root node
        // covers every token; an empty file still gets a root with no children.
        return (root, builder) -> {
            final PsiBuilder.Marker rootMarker = builder.mark();
            while (!builder.eof()) {
                builder.advanceLexer();
            }
            rootMarker.done(root);
            return builder.getTreeBuilt();
        };
    }

    @Override
    public @NotNull IFileElementType getFileNodeType() {
        return FILE;
    }

    @Override
    public @NotNull TokenSet getCommentTokens() {
        return COMMENTS;
    }

    @Override
    public @NotNull TokenSet getStringLiteralElements() {
        return STRINGS;
    }

    @Override
    public @NotNull PsiElement createElement(ASTNode node) {
        // Any composite node is wrapped in a generic PSI element.
        return new ASTWrapperPsiElement(node);
    }

    @Override
    public @NotNull PsiFile createFile(@NotNull FileViewProvider viewProvider) {
        return new AussomPsiFile(viewProvider);
    }
}

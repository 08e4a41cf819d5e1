/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits Aussom source into tokens with 1-based positions. A doc comment is attached to the
 * token that follows it.
 */
final class Lexer {
    enum T { IDENT, INT, DOUBLE, STRING, OP, ANNOT, EOF }

    /** One token; s is the identifier, operator, annotation name, number text or string value. */
    record Tok(T t, String s, int line, int col, int endCol, String doc) {
        boolean is(String op) {
            return (this.t == T.OP || this.t == T.IDENT) && this.s.equals(op);
        }
    }

    /** Receives lexical errors. */
    interface Errors {
        void error(int line, int col, String msg);
    }

    private static final String[] OPS = { "...", ":=", "+=", "-=", "*=", "/=", "%=", "==", "!=", "<=", ">=", "&&", "||" };
    private static final String SINGLE = "+-*/%=<>!&|^~?:(){}[];,.";

    private final String src;
    private final Errors errors;
    private int pos = 0;
    private int line;
    private int col = 1;
    private String doc = null;
    private final List<Tok> toks = new ArrayList<>();

    Lexer(String src, int lineOffset, Errors errors) {
        this.src = src == null ? "" : src;
        this.line = 1 + lineOffset;
        this.errors = errors;
    }

    private char at(int i) {
        return i < this.src.length() ? this.src.charAt(i) : '\0';
    }

    private void advance(int n) {
        for (int i = 0; i < n && this.pos < this.src.length(); i++) {
            if (this.src.charAt(this.pos++) == '\n') {
                this.line++;
                this.col = 1;
            } else {
                this.col++;
            }
        }
    }

    private void add(T t, String s, int line, int col) {
        this.toks.add(new Tok(t, s, line, col, this.line == line ? this.col : col, this.doc));
        this.doc = null;
    }

    List<Tok> lex() {
        while (this.pos < this.src.length()) {
            char c = at(this.pos);
            int l = this.line;
            int cl = this.col;
            if (Character.isWhitespace(c)) {
                advance(1);
            } else if (c == '/' && at(this.pos + 1) == '/') {
                while (this.pos < this.src.length() && at(this.pos) != '\n') advance(1);
            } else if (c == '/' && at(this.pos + 1) == '*') {
                int end = this.src.indexOf("*/", this.pos + 2);
                if (end < 0) {
                    this.errors.error(l, cl, "Unterminated comment.");
                    end = this.src.length();
                }
                boolean isDoc = at(this.pos + 2) == '*' && at(this.pos + 3) != '*' && at(this.pos + 3) != '/';
                if (isDoc) this.doc = this.src.substring(this.pos + 3, Math.max(this.pos + 3, end));
                advance(end + 2 - this.pos);
            } else if (c == '@' && Character.isLetter(at(this.pos + 1))) {
                advance(1);
                add(T.ANNOT, ident(), l, cl);
            } else if (Character.isLetter(c) || c == '_') {
                add(T.IDENT, ident(), l, cl);
            } else if (Character.isDigit(c)) {
                number(l, cl);
            } else if (c == '"' || c == '\'') {
                string(c, l, cl);
            } else {
                String op = null;
                for (String o : OPS) {
                    if (this.src.startsWith(o, this.pos)) {
                        op = o;
                        break;
                    }
                }
                if (op == null && SINGLE.indexOf(c) >= 0) op = String.valueOf(c);
                if (op == null) {
                    this.errors.error(l, cl, "Unexpected character '" + c + "'.");
                    advance(1);
                } else {
                    advance(op.length());
                    add(T.OP, op, l, cl);
                }
            }
        }
        add(T.EOF, "end of file", this.line, this.col);
        return this.toks;
    }

    private String ident() {
        int start = this.pos;
        while (Character.isLetterOrDigit(at(this.pos)) || at(this.pos) == '_') advance(1);
        return this.src.substring(start, this.pos);
    }

    private void number(int l, int cl) {
        int start = this.pos;
        boolean dbl = false;
        while (Character.isDigit(at(this.pos))) advance(1);
        if (at(this.pos) == '.' && Character.isDigit(at(this.pos + 1))) {
            dbl = true;
            advance(1);
            while (Character.isDigit(at(this.pos))) advance(1);
        }
        char e = at(this.pos);
        if ((e == 'e' || e == 'E') && (Character.isDigit(at(this.pos + 1))
                || ((at(this.pos + 1) == '+' || at(this.pos + 1) == '-') && Character.isDigit(at(this.pos + 2))))) {
            dbl = true;
            advance(2);
            while (Character.isDigit(at(this.pos))) advance(1);
        }
        add(dbl ? T.DOUBLE : T.INT, this.src.substring(start, this.pos), l, cl);
    }

    private void string(char q, int l, int cl) {
        String triple = "" + q + q + q;
        if (this.src.startsWith(triple, this.pos)) {
            int end = this.src.indexOf(triple, this.pos + 3);
            if (end < 0) {
                this.errors.error(l, cl, "Unterminated string.");
                end = this.src.length();
            }
            String s = this.src.substring(this.pos + 3, end);
            advance(end + 3 - this.pos);
            add(T.STRING, s, l, cl);
            return;
        }
        advance(1);
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = at(this.pos);
            if (this.pos >= this.src.length() || c == '\n') {
                this.errors.error(l, cl, "Unterminated string.");
                break;
            }
            advance(1);
            if (c == q) break;
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char n = at(this.pos);
            advance(1);
            switch (n) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case '0' -> sb.append('\0');
                case 'u' -> {
                    try {
                        sb.append((char) Integer.parseInt(this.src.substring(this.pos, this.pos + 4), 16));
                        advance(4);
                    } catch (RuntimeException ex) {
                        this.errors.error(this.line, this.col, "Bad \\u escape.");
                    }
                }
                default -> sb.append(n);
            }
        }
        add(T.STRING, sb.toString(), l, cl);
    }
}

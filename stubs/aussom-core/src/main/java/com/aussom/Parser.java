/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom;

import com.aussom.Lexer.T;
import com.aussom.Lexer.Tok;
import com.aussom.ast.AccessType;
import com.aussom.ast.astAussomDoc;
import com.aussom.ast.astBool;
import com.aussom.ast.astBreak;
import com.aussom.ast.astClass;
import com.aussom.ast.astConditionBlock;
import com.aussom.ast.astDouble;
import com.aussom.ast.astExpression;
import com.aussom.ast.astFor;
import com.aussom.ast.astFunctCall;
import com.aussom.ast.astFunctDef;
import com.aussom.ast.astFunctDefArgsList;
import com.aussom.ast.astIfElse;
import com.aussom.ast.astInt;
import com.aussom.ast.astList;
import com.aussom.ast.astMap;
import com.aussom.ast.astNewInst;
import com.aussom.ast.astNode;
import com.aussom.ast.astNodeType;
import com.aussom.ast.astNull;
import com.aussom.ast.astObj;
import com.aussom.ast.astReturn;
import com.aussom.ast.astStatementList;
import com.aussom.ast.astString;
import com.aussom.ast.astSwitch;
import com.aussom.ast.astThrow;
import com.aussom.ast.astTryCatch;
import com.aussom.ast.astVar;
import com.aussom.ast.astWhile;
import com.aussom.ast.aussomException;
import com.aussom.ast.expType;
import com.aussom.types.cType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Recursive-descent parser. Errors are reported through the engine as "line N, col M: message";
 * the parser then skips to the end of the broken statement or declaration and goes on, so the
 * classes parsed so far remain.
 */
final class Parser {
    private static final Set<String> KEYWORDS = Set.of("class", "enum", "extern", "include", "public", "protected",
            "private", "static", "if", "else", "switch", "case", "default", "while", "for", "break", "return", "try",
            "catch", "throw", "new", "instanceof", "true", "false", "null", "this");
    private static final Set<String> STATEMENT_KEYWORDS = Set.of("if", "while", "for", "switch", "try", "throw", "return", "break");
    private static final Map<String, cType> TYPES = Map.of("bool", cType.cBool, "int", cType.cInt, "double", cType.cDouble,
            "string", cType.cString, "list", cType.cList, "map", cType.cMap, "object", cType.cObject, "callback", cType.cCallback);
    private static final Set<String> ASSIGN_OPS = Set.of("=", ":=", "+=", "-=", "*=", "/=", "%=");
    private static final String[][] LEVELS = { { "||" }, { "&&" }, { "|" }, { "^" }, { "&" }, { "==", "!=" },
            { "<", ">", "<=", ">=", "instanceof" }, { "+", "-" }, { "*", "/", "%" } };
    private static final Map<String, expType> OPS = Map.ofEntries(Map.entry("||", expType.OR), Map.entry("&&", expType.AND),
            Map.entry("|", expType.BITOR), Map.entry("^", expType.BITXOR), Map.entry("&", expType.BITAND),
            Map.entry("==", expType.EQ), Map.entry("!=", expType.NEQ), Map.entry("<", expType.LT), Map.entry(">", expType.GT),
            Map.entry("<=", expType.LTEQ), Map.entry(">=", expType.GTEQ), Map.entry("instanceof", expType.INSTANCEOF),
            Map.entry("+", expType.ADD), Map.entry("-", expType.SUBTRACT), Map.entry("*", expType.MULTIPLY),
            Map.entry("/", expType.DIVIDE), Map.entry("%", expType.MODULUS), Map.entry("+=", expType.ADD),
            Map.entry("-=", expType.SUBTRACT), Map.entry("*=", expType.MULTIPLY), Map.entry("/=", expType.DIVIDE),
            Map.entry("%=", expType.MODULUS));

    /** Thrown to abandon the current statement or declaration after an error was reported. */
    private static final class ParseError extends RuntimeException {
        ParseError() {
            super(null, null, false, false);
        }
    }

    private final Engine eng;
    private final String file;
    private final boolean include;
    private final List<Tok> toks;
    /** The class names after 'new' and ':' in this source, checked at the end of a DOC-mode parse. */
    private final List<Tok> classUses = new ArrayList<>();
    private int pos = 0;

    Parser(Engine eng, String file, String src, int lineOffset, boolean include) {
        this.eng = eng;
        this.file = file;
        this.include = include;
        this.toks = new Lexer(src, lineOffset, (l, c, m) -> eng.parseError(file, include, l, c, m)).lex();
    }

    // ---------------------------------------------------------------- tokens

    private Tok peek() {
        return this.toks.get(this.pos);
    }

    private Tok peek(int ahead) {
        return this.toks.get(Math.min(this.pos + ahead, this.toks.size() - 1));
    }

    private Tok next() {
        Tok t = peek();
        if (t.t() != T.EOF) this.pos++;
        return t;
    }

    private boolean check(String s) {
        return peek().is(s);
    }

    private boolean accept(String s) {
        if (!check(s)) return false;
        next();
        return true;
    }

    private Tok expect(String s) {
        if (check(s)) return next();
        Tok prev = this.toks.get(Math.max(this.pos - 1, 0));
        if (this.pos > 0 && prev.line() < peek().line()) {
            // A missing ';' (or ')') at a line end is reported where it belongs, after the last token.
            throw error(prev.line(), prev.endCol(), "Expected '" + s + "' after '" + prev.s() + "'.");
        }
        throw error(peek(), "Expected '" + s + "' but found '" + peek().s() + "'.");
    }

    private static boolean isKeyword(Tok t) {
        return t.t() == T.IDENT && KEYWORDS.contains(t.s());
    }

    private Tok ident() {
        Tok t = peek();
        if (t.t() != T.IDENT || KEYWORDS.contains(t.s())) throw error(t, "Expected a name but found '" + t.s() + "'.");
        return next();
    }

    private ParseError error(Tok t, String msg) {
        return error(t.line(), t.col(), msg);
    }

    private ParseError error(int line, int col, String msg) {
        this.eng.parseError(this.file, this.include, line, col, msg);
        return new ParseError();
    }

    private <N extends astNode> N pos(N n, Tok t) {
        n.setPos(this.file, t.line(), t.col());
        return n;
    }

    /**
     * Skips to the end of a broken statement or declaration: past a ';' or a balanced '{ }'
     * block, up to a closing '}' of the enclosing block, or up to a statement keyword that starts
     * a line.
     */
    private void recover(int start, boolean topLevel) {
        if (this.pos == start) next();
        int depth = 0;
        while (peek().t() != T.EOF) {
            if (depth == 0 && accept(";")) return;
            if (depth == 0 && isKeyword(peek()) && STATEMENT_KEYWORDS.contains(peek().s())
                    && this.toks.get(this.pos - 1).line() < peek().line()) return;
            if (check("{")) {
                depth++;
            } else if (check("}")) {
                if (depth == 0) {
                    if (topLevel) next();
                    return;
                }
                if (--depth == 0) {
                    next();
                    return;
                }
            }
            next();
        }
    }

    // ---------------------------------------------------------------- declarations

    /**
     * Parses the whole source. Top-level statements go to target; with a null target only
     * includes, classes and enums are allowed.
     */
    void parse(astStatementList target) throws aussomException {
        while (peek().t() != T.EOF) {
            int start = this.pos;
            try {
                topItem(target);
            } catch (ParseError e) {
                recover(start, true);
            }
        }
        if (this.include || this.eng.getEngineRunMode() != EngineRunMode.DOC) return;
        // A run reports an unknown class when it gets there; a DOC-mode parse warns at each use.
        for (Tok t : this.classUses) {
            if (!this.eng.classKnown(t.s())) {
                com.aussom.stdlib.console.get().warn("line " + t.line() + ", col " + t.col() + ": Class '" + t.s() + "' not found.");
            }
        }
    }

    private void topItem(astStatementList target) throws aussomException {
        astAussomDoc doc = docOf(peek());
        Map<String, List<String>> annots = annotations();
        if (accept(";")) return;
        if (check("include")) {
            Tok it = next();
            StringBuilder name = new StringBuilder(ident().s());
            while (accept(".")) name.append('.').append(ident().s());
            expect(";");
            if (!this.eng.include(name.toString(), this.file)) {
                String msg = "line " + it.line() + ", col " + it.col() + ": Include '" + name + "' not found.";
                if (this.eng.getEngineRunMode() == EngineRunMode.DOC) {
                    com.aussom.stdlib.console.get().warn(msg);
                } else {
                    this.eng.parseError(this.file, this.include, it.line(), it.col(), "Include '" + name + "' not found.");
                }
            }
        } else if (check("class") || check("static") || check("extern")) {
            classDecl(doc, annots);
        } else if (check("enum")) {
            enumDecl(doc);
        } else if (target != null) {
            target.getStatements().add(statement());
        } else {
            throw error(peek(), "Expected class, enum or include but found '" + peek().s() + "'.");
        }
    }

    private astAussomDoc docOf(Tok t) {
        return t.doc() == null ? null : new astAussomDoc(t.doc());
    }

    /** Annotations such as @Test, @Timeout(500), @Tags("a", "b"): name to literal arguments. */
    private Map<String, List<String>> annotations() {
        Map<String, List<String>> ret = new LinkedHashMap<>();
        while (peek().t() == T.ANNOT) {
            List<String> args = new ArrayList<>();
            ret.put(next().s(), args);
            if (accept("(")) {
                int depth = 1;
                while (peek().t() != T.EOF && depth > 0) {
                    Tok t = next();
                    if (t.is("(")) depth++;
                    else if (t.is(")")) depth--;
                    else if (t.t() == T.STRING || t.t() == T.INT || t.t() == T.DOUBLE) args.add(t.s());
                }
            }
        }
        return ret;
    }

    private void classDecl(astAussomDoc doc, Map<String, List<String>> annots) {
        boolean isStatic = accept("static");
        boolean isExtern = accept("extern");
        expect("class");
        Tok nt = ident();
        astClass cls = pos(new astClass(nt.s()), nt);
        cls.setStatic(isStatic);
        cls.setDocNode(doc);
        cls.setAnnotations(annots);
        if (peek().t() == T.STRING) cls.setExternClassName(next().s());
        if (isExtern && cls.getExternClassName() == null) throw error(peek(), "Expected the Java class name of extern class " + nt.s() + ".");
        this.eng.registerClass(cls);
        if (accept(":")) {
            do {
                Tok pt = ident();
                this.classUses.add(pt);
                cls.getExtendedClasses().add(pt.s());
            } while (accept(","));
        }
        expect("{");
        while (!accept("}")) {
            if (peek().t() == T.EOF) throw error(peek(), "Expected '}' at the end of class " + nt.s() + ".");
            int start = this.pos;
            try {
                classItem(cls);
            } catch (ParseError e) {
                recover(start, false);
            }
        }
    }

    private void enumDecl(astAussomDoc doc) {
        next();
        Tok nt = ident();
        astClass cls = pos(new astClass(nt.s()), nt);
        cls.setStatic(true);
        cls.setDocNode(doc);
        this.eng.registerClass(cls);
        expect("{");
        while (!accept("}")) {
            Tok m = ident();
            astString val = pos(new astString(m.s()), m);
            val.setName(m.s());
            val.setAccessType(AccessType.aPublic);
            val.setDocNode(docOf(m));
            cls.getMembers().put(m.s(), val);
            if (!accept(",") && !check("}")) throw error(peek(), "Expected ',' or '}' but found '" + peek().s() + "'.");
        }
    }

    /** A member [access] [type] name [= expr]; or a function [access] [extern] name(params) { ... }. */
    private void classItem(astClass cls) {
        astAussomDoc doc = docOf(peek());
        Map<String, List<String>> annots = annotations();
        if (accept(";")) return;
        AccessType access = null;
        if (accept("public")) access = AccessType.aPublic;
        else if (accept("protected")) access = AccessType.aProtected;
        else if (accept("private")) access = AccessType.aPrivate;
        boolean isExtern = accept("extern");
        cType type = null;
        if (peek().t() == T.IDENT && peek(1).t() == T.IDENT) type = TYPES.get(ident().s());
        Tok nt = ident();
        if (check("(")) {
            astFunctDefArgsList params = params();
            astStatementList body = null;
            if (isExtern) expect(";");
            else body = block();
            astFunctDef fn = pos(new astFunctDef(nt.s(), params, body == null ? new astStatementList() : body), nt);
            fn.setExtern(isExtern);
            fn.setAccessType(access);
            fn.setDocNode(doc);
            fn.setAnnotations(annots);
            cls.getAllFunctions().add(fn);
            return;
        }
        astNode init = accept("=") ? expr() : pos(new astNull(), nt);
        expect(";");
        if (!(init instanceof astNewInst) && init.getName() != null && !(init instanceof astExpression)) {
            init = new astExpression(expType.GROUP, init, null);
        }
        if (!(init instanceof astNewInst)) init.setName(nt.s());
        pos(init, nt);
        init.setAccessType(access);
        init.setDocNode(doc);
        init.setPrimType(type);
        cls.getMembers().put(nt.s(), init);
    }

    private astFunctDefArgsList params() {
        astFunctDefArgsList list = pos(new astFunctDefArgsList(), expect("("));
        if (accept(")")) return list;
        do {
            if (check("...")) {
                Tok t = next();
                astNode etc = pos(new astNode(astNodeType.ETCETERA), t);
                etc.setName("etc");
                list.getArgs().add(etc);
                break;
            }
            cType type = null;
            if (peek().t() == T.IDENT && peek(1).t() == T.IDENT) type = TYPES.get(ident().s());
            Tok nt = ident();
            astVar p = pos(new astVar(nt.s()), nt);
            p.setPrimType(type);
            if (accept("=")) p.setDefault(expr());
            list.getArgs().add(p);
        } while (accept(","));
        expect(")");
        return list;
    }

    // ---------------------------------------------------------------- statements

    /** A { ... } block (statements recover one by one) or a single statement. */
    private astStatementList block() {
        astStatementList list = pos(new astStatementList(), peek());
        if (!accept("{")) {
            list.getStatements().add(statement());
            return list;
        }
        while (!accept("}")) {
            if (peek().t() == T.EOF) throw error(peek(), "Expected '}' but found end of file.");
            int start = this.pos;
            try {
                list.getStatements().add(statement());
            } catch (ParseError e) {
                recover(start, false);
            }
        }
        return list;
    }

    private astNode statement() {
        Tok t = peek();
        astNode ret;
        if (accept("if")) {
            astIfElse n = new astIfElse(condBlock(t));
            while (check("else") && peek(1).is("if")) {
                next();
                n.getIfElseConditions().add(condBlock(next()));
            }
            if (accept("else")) n.setElseInstructionList(block());
            ret = n;
        } else if (accept("while")) {
            expect("(");
            astNode cond = expr();
            expect(")");
            ret = new astWhile(cond, block());
        } else if (accept("for")) {
            ret = forStmt();
        } else if (accept("switch")) {
            ret = switchStmt();
        } else if (accept("try")) {
            astStatementList body = block();
            expect("catch");
            expect("(");
            String var = ident().s();
            expect(")");
            ret = new astTryCatch(body, var, block());
        } else if (accept("throw")) {
            ret = new astThrow(expr());
            expect(";");
        } else if (accept("return")) {
            ret = new astReturn(check(";") ? null : expr());
            expect(";");
        } else if (accept("break")) {
            ret = new astBreak();
            expect(";");
        } else {
            ret = expr();
            expect(";");
            return ret;
        }
        return pos(ret, t);
    }

    private astConditionBlock condBlock(Tok t) {
        expect("(");
        astNode cond = expr();
        expect(")");
        return pos(new astConditionBlock(cond, block()), t);
    }

    private astFor forStmt() {
        expect("(");
        if (peek().t() == T.IDENT && peek(1).is(":")) {
            String var = ident().s();
            next();
            astNode coll = expr();
            expect(")");
            return new astFor(null, coll, null, var, block());
        }
        astNode init = check(";") ? null : expr();
        expect(";");
        astNode cond = check(";") ? null : expr();
        expect(";");
        astNode step = check(")") ? null : expr();
        expect(")");
        return new astFor(init, cond, step, null, block());
    }

    private astSwitch switchStmt() {
        expect("(");
        astSwitch sw = new astSwitch(expr());
        expect(")");
        expect("{");
        while (!accept("}")) {
            Tok t = peek();
            if (accept("case")) {
                sw.getCaseValues().add(expr());
            } else if (accept("default")) {
                sw.getCaseValues().add(null);
            } else {
                throw error(t, "Expected 'case' or 'default' but found '" + t.s() + "'.");
            }
            expect(":");
            astStatementList body = pos(new astStatementList(), t);
            while (!check("case") && !check("default") && !check("}") && peek().t() != T.EOF) {
                body.getStatements().add(statement());
            }
            sw.getBodies().add(body);
        }
        return sw;
    }

    // ---------------------------------------------------------------- expressions

    private astNode expr() {
        Tok start = peek();
        astNode left = ternary();
        Tok op = peek();
        if (op.t() != T.OP || !ASSIGN_OPS.contains(op.s())) return left;
        next();
        astNode tail = left;
        while (tail.getChild() != null) tail = tail.getChild();
        boolean ok = tail instanceof astVar || (tail instanceof astObj o && o.getIndex() != null);
        if (!ok) throw error(op, "Invalid assignment target.");
        astNode right = expr();
        if (op.s().length() == 2 && !op.s().equals(":=")) {
            // The operation's left operand is the target's value; the target node stays in one place.
            right = pos(new astExpression(OPS.get(op.s()), null, right), start);
        }
        return pos(new astExpression(op.s().equals(":=") ? expType.SET : expType.ASSIGNMENT, left, right), start);
    }

    private astNode ternary() {
        Tok start = peek();
        astNode cond = binary(0);
        if (!accept("?")) return cond;
        astNode a = expr();
        expect(":");
        astExpression e = pos(new astExpression(expType.TERNARY, cond, a), start);
        e.setOther(expr());
        return e;
    }

    private astNode binary(int level) {
        if (level == LEVELS.length) return unary();
        Tok start = peek();
        astNode left = binary(level + 1);
        while (true) {
            Tok op = peek();
            if (!(op.t() == T.OP || op.is("instanceof")) || !List.of(LEVELS[level]).contains(op.s())) return left;
            next();
            astNode right = op.s().equals("instanceof") ? pos(new astVar(ident().s()), op) : binary(level + 1);
            left = pos(new astExpression(OPS.get(op.s()), left, right), start);
        }
    }

    private astNode unary() {
        Tok t = peek();
        if (accept("!")) return pos(new astExpression(expType.NOT, unary(), null), t);
        if (accept("-")) return pos(new astExpression(expType.NEGATE, unary(), null), t);
        if (accept("~")) return pos(new astExpression(expType.BITNOT, unary(), null), t);
        if (accept("+")) return unary();
        return postfix();
    }

    private astNode postfix() {
        astNode head = primary();
        astNode tail = head;
        while (tail.getChild() != null) tail = tail.getChild();
        while (true) {
            if (accept(".")) {
                Tok dot = this.toks.get(this.pos - 1);
                // A keyword on a later line starts the next statement: the name after a '.' ending a line is missing.
                if (peek().line() > dot.line() && isKeyword(peek())) throw error(dot.line(), dot.endCol(), "Expected a name after '.'.");
                Tok nt = next();
                if (nt.t() != T.IDENT) throw error(nt, "Expected a name after '.' but found '" + nt.s() + "'.");
                astNode link = check("(") ? new astFunctCall(nt.s(), args()) : new astVar(nt.s());
                tail.setChild(pos(link, nt));
                tail = link;
            } else if (check("[")) {
                Tok t = next();
                astNode idx = expr();
                expect("]");
                if (tail instanceof astVar v && v.getAssociative() == null) {
                    v.setAssociative(idx);
                } else {
                    astObj link = pos(new astObj(null, idx), t);
                    tail.setChild(link);
                    tail = link;
                }
            } else {
                return head;
            }
        }
    }

    private astNode primary() {
        Tok t = next();
        switch (t.t()) {
            case INT:
                try {
                    return pos(new astInt(Long.parseLong(t.s())), t);
                } catch (NumberFormatException e) {
                    throw error(t, "Int out of range: " + t.s());
                }
            case DOUBLE:
                return pos(new astDouble(Double.parseDouble(t.s())), t);
            case STRING:
                return pos(new astString(t.s()), t);
            case IDENT:
                switch (t.s()) {
                    case "true", "false":
                        return pos(new astBool(t.s().equals("true")), t);
                    case "null":
                        return pos(new astNull(), t);
                    case "this":
                        return pos(new astObj("this", null), t);
                    case "new":
                        Tok nt = ident();
                        this.classUses.add(nt);
                        return pos(new astNewInst(nt.s(), args()), nt);
                    default:
                        if (KEYWORDS.contains(t.s())) throw error(t, "Unexpected '" + t.s() + "'.");
                        return pos(check("(") ? new astFunctCall(t.s(), args()) : new astVar(t.s()), t);
                }
            default:
                if (t.is("(")) {
                    astNode e = expr();
                    expect(")");
                    return e;
                }
                if (t.is("[")) return listOrMap(t);
                throw error(t, "Expected an expression but found '" + t.s() + "'.");
        }
    }

    /** [a, b], [key: value, ...], [] or [:]. */
    private astNode listOrMap(Tok t) {
        if (accept("]")) return pos(new astList(), t);
        if (check(":") && peek(1).is("]")) {
            next();
            next();
            return pos(new astMap(), t);
        }
        astNode first = mapKeyOrItem();
        if (accept(":")) {
            astMap m = pos(new astMap(), t);
            m.getItems().put(first, expr());
            while (accept(",") && !check("]")) {
                astNode k = mapKeyOrItem();
                expect(":");
                m.getItems().put(k, expr());
            }
            expect("]");
            return m;
        }
        astList l = pos(new astList(), t);
        l.getItems().add(first);
        while (accept(",") && !check("]")) l.getItems().add(expr());
        expect("]");
        return l;
    }

    private astNode mapKeyOrItem() {
        if (peek().t() == T.IDENT && peek(1).is(":") && !KEYWORDS.contains(peek().s())) {
            Tok k = next();
            return pos(new astVar(k.s()), k);
        }
        return expr();
    }

    private astFunctDefArgsList args() {
        astFunctDefArgsList list = pos(new astFunctDefArgsList(), expect("("));
        if (accept(")")) return list;
        do {
            list.getArgs().add(expr());
        } while (accept(","));
        expect(")");
        return list;
    }
}

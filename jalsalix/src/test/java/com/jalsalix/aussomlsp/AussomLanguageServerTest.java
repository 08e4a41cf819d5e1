/*
 * Tests the Aussom language server end to end. Each test opens documents through an in-process
 * LspClient rooted at a temp folder, calls the TextDocumentService or WorkspaceService, and
 * compares the results flattened into strings of labels, kinds and ranges built with str.
 * Positions are zero-based lines and characters, as in LSP. Diagnostics arrive asynchronously, so
 * they are read through c.diagnostics, c.opened or polling helpers. The jobs covered are
 * diagnostics, completion, hover, definition and references, symbols, signature help, inlay hints,
 * formatting, semantic tokens, code actions, watched files and configuration.
 */
package com.jalsalix.aussomlsp;

import com.aussom.stdlib.Lang;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionContext;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.DocumentFormattingParams;
import org.eclipse.lsp4j.DocumentRangeFormattingParams;
import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.DocumentSymbolParams;
import org.eclipse.lsp4j.FileChangeType;
import org.eclipse.lsp4j.FileEvent;
import org.eclipse.lsp4j.FormattingOptions;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintParams;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.ReferenceContext;
import org.eclipse.lsp4j.ReferenceParams;
import org.eclipse.lsp4j.SemanticTokensParams;
import org.eclipse.lsp4j.SignatureHelp;
import org.eclipse.lsp4j.SignatureHelpParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.WorkspaceSymbol;
import org.eclipse.lsp4j.WorkspaceSymbolParams;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.jalsalix.aussomlsp.LspClient.get;
import static com.jalsalix.aussomlsp.LspClient.id;
import static com.jalsalix.aussomlsp.LspClient.pos;
import static com.jalsalix.aussomlsp.LspClient.range;
import static com.jalsalix.aussomlsp.LspClient.str;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Every language-server job on small documents parsed by the core, through an in-process
 * {@link AussomLspSession} and the LSP4J client launcher.
 */
class AussomLanguageServerTest {
    /** The sample of the design notes: lines 0 to 20. */
    static final String SAMPLE = """
            include buffer;

            /**
             * Says hello.
             */
            class Greeter {
                public text = "world";

                /**
                 * Greets someone.
                 * @p who is a string.
                 * @r A string.
                 */
                public greet(string who) {
                    msg = "Hello " + who;
                    return msg;
                }
            }

            g = new Greeter();
            g.greet("Bob");
            """;

    /** The class file of the design notes' end-to-end run. */
    static final String CLASS_FILE = """
            class Greeter {
                name = "world";
                public greet(string who) {
                    return "Hello " + who;
                }
            }
            """;

    /**
     * A new temp folder for each test, passed to LspClient.inProcess as the workspace root.
     */
    @TempDir
    Path dir;
    /**
     * Created in start and closed in stop, so no open document or published diagnostic carries
     * over between tests.
     */
    LspClient c;
    /**
     * The text-document service of c.server, kept so tests can call it directly.
     */
    TextDocumentService td;

    @BeforeEach
    void start() throws Exception {
        // The server's JVM never runs AussomLang, which makes file.aus a Lang include; an earlier
        // test in this JVM may have.
        Lang.get().getLangIncludes().remove("file.aus");
        // Starts a fresh in-process server and client rooted at dir for this test.
        c = LspClient.inProcess(dir);
        td = c.server.getTextDocumentService();
    }

    @AfterEach
    void stop() throws Exception {
        c.close();
    }

    private List<CompletionItem> complete(String uri, int line, int ch) throws Exception {
        // completion answers with an Either of a plain list or a CompletionList. These tests
        // expect the CompletionList form (getRight) and return its items.
        return get(td.completion(new CompletionParams(id(uri), pos(line, ch)))).getRight().getItems();
    }

    private static List<String> labels(List<CompletionItem> items) {
        return items.stream().map(CompletionItem::getLabel).toList();
    }

    private String hover(String uri, int line, int ch) throws Exception {
        // The hover contents are expected in the MarkupContent form (getRight), and the raw
        // Markdown text is returned.
        return get(td.hover(new HoverParams(id(uri), pos(line, ch)))).getContents().getRight().getValue();
    }

    private static String locations(List<? extends Location> locs) {
        // Each location becomes its URI followed by its range text, and the entries are joined by
        // spaces, so their order counts in comparisons.
        return locs.stream().map(l -> l.getUri() + str(l.getRange())).collect(Collectors.joining(" "));
    }

    @Test
    void diagnosticsFollowOpenChangeSaveAndClose() throws Exception {
        // SAMPLE parses cleanly, so opening it publishes no diagnostics.
        String uri = c.open("hello.aus", SAMPLE);
        assertEquals(List.of(), c.opened);
        // Deleting the ';' of line 14 is a parse error at the end of that line.
        TextDocumentContentChangeEvent del = new TextDocumentContentChangeEvent(range(14, 28, 14, 29), "");
        td.didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(uri, 2), List.of(del)));
        // Exactly one error, spanning the removed character and naming the token it follows, with
        // severity Error and source aussom.
        List<Diagnostic> d = c.diagnostics(uri);
        assertEquals(1, d.size());
        assertEquals("(14,28)-(14,29) Error aussom Expected ';' after 'who'.", str(d.get(0).getRange()) + " "
                + d.get(0).getSeverity() + " " + d.get(0).getSource() + " " + d.get(0).getMessage());
        // Saving unchanged text leaves the same diagnostic list.
        td.didSave(new DidSaveTextDocumentParams(id(uri)));
        assertEquals(d, c.diagnostics(uri));
        // Closing within the debounce window of an edit drops its queued analysis.
        td.didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(uri, 3), List.of(del)));
        td.didClose(new DidCloseTextDocumentParams(id(uri)));
        // After the close, the client holds an empty diagnostic list for the URI.
        assertEquals(List.of(), c.diagnostics(uri));
        // quiet watches the URI for 1000 ms. The failure message names what must not happen: a
        // publication after the close.
        assertTrue(c.quiet(uri, 1000), "diagnostics published after close");
    }

    @Test
    void completionOffersIncludesMembersClassesAndKeywords() throws Exception {
        // Both modules sit in the workspace root, which is also the folder of inc.aus.
        Files.writeString(dir.resolve("util.aus"), "class Util { }\n");
        Files.writeString(dir.resolve("uplift.aus"), "class Uplift { }\n");
        String inc = c.open("inc.aus", "include bu\ninclude u\ninclude util;\n");
        // At the end of include bu, the stdlib module buffer comes first with sort text 0_. Its
        // text edit replaces only the typed bu (characters 8 to 10).
        CompletionItem buffer = complete(inc, 0, 10).get(0);
        assertEquals("buffer Module aussom-base stdlib 0_buffer (0,8)-(0,10) buffer", buffer.getLabel() + " "
                + buffer.getKind() + " " + buffer.getDetail() + " " + buffer.getSortText() + " "
                + str(buffer.getTextEdit().getLeft().getRange()) + " " + buffer.getTextEdit().getLeft().getNewText());
        // util is included on another line already; uplift sits in the document's folder.
        List<CompletionItem> u = complete(inc, 1, 9);
        assertFalse(labels(u).contains("util"));
        CompletionItem uplift = u.stream().filter(i -> i.getLabel().equals("uplift")).findFirst().orElseThrow();
        // Modules from the document's folder sort under 2_, after the 0_ of the aussom-base stdlib
        // modules.
        assertEquals("document directory 2_uplift", uplift.getDetail() + " " + uplift.getSortText());

        String uri = c.open("main.aus", """
                class Greeter {
                    public name = "world";
                    public greet(string who) {
                        msg = "Hello " + who;
                        return msg;
                    }
                }
                enum Color { Red, Green }
                g = new Greeter();
                g.
                "abc".
                x = new\s
                """);
        CompletionList members = get(td.completion(new CompletionParams(id(uri), pos(9, 2)))).getRight();
        assertFalse(members.isIncomplete());
        assertEquals(List.of("name", "greet"), labels(members.getItems()));
        CompletionItem greet = members.getItems().get(1);
        CompletionItem name = members.getItems().get(0);
        assertEquals("Field Greeter field", name.getKind() + " " + name.getDetail());
        // A method inserts a snippet with one tab stop per parameter and a final $0. Its label
        // details show the parameter list and the class.
        assertEquals("Method Greeter.greet(string who) greet(${1:who})$0 Snippet (string who) Greeter",
                greet.getKind() + " " + greet.getDetail() + " " + greet.getInsertText() + " "
                + greet.getInsertTextFormat() + " " + greet.getLabelDetails().getDetail() + " "
                + greet.getLabelDetails().getDescription());
        // The members offered after a string literal are those of the builtin string type.
        assertTrue(labels(complete(uri, 10, 6)).containsAll(List.of("length", "split", "trim")));
        List<CompletionItem> classes = complete(uri, 11, 8);
        assertTrue(labels(classes).contains("Greeter") && !labels(classes).contains("Color"),
                labels(classes).toString());
        assertEquals("Class class Greeter", classes.stream().filter(i -> i.getLabel().equals("Greeter"))
                .map(i -> i.getKind() + " " + i.getDetail()).findFirst().orElseThrow());
        // Members inside a function: a '.' that ends a line is an error there, and the next
        // statement still parses, so the function keeps its lines.
        String box = c.open("box.aus", """
                class Box {
                    public size = 1;
                    public grow(string who) {
                        this.
                        who.
                        return who;
                    }
                }
                """);
        assertEquals("(4,12)-(4,13) Expected a name after '.'.", str(c.opened.get(0).getRange()) + " "
                + c.opened.get(0).getMessage());
        assertEquals(List.of("size", "grow"), labels(complete(box, 3, 13)));
        // who is a string parameter, so string members are offered after who.
        assertTrue(labels(complete(box, 4, 12)).contains("trim"));
        // Inside greet: "re|turn" gives the keyword only, "m|sg" the local and the builtin type.
        CompletionList kw = get(td.completion(new CompletionParams(id(uri), pos(4, 10)))).getRight();
        // (4,10) falls between re and turn. The list is marked incomplete, so under LSP the client
        // asks again as the word grows.
        assertTrue(kw.isIncomplete());
        assertEquals("return Keyword 2_return", kw.getItems().stream()
                .map(i -> i.getLabel() + " " + i.getKind() + " " + i.getSortText()).collect(Collectors.joining(";")));
        // At (4,16), inside msg, items sorted under 4_ are dropped before comparing. That leaves
        // the local msg under 0_ and the builtin map under 3_, whose detail is null.
        assertEquals("msg 0_msg local variable;map 3_map null", complete(uri, 4, 16).stream()
                .filter(i -> !i.getSortText().startsWith("4_"))
                .map(i -> i.getLabel() + " " + i.getSortText() + " " + i.getDetail()).collect(Collectors.joining(";")));
    }

    @Test
    void memberCompletionFollowsDocTypesAndLoopingParents() throws Exception {
        String uri = c.open("shop.aus", """
                class Item {
                    public price = 1;
                }
                class Loop : Loop {
                    public a = 1;
                }
                class Shop {
                    /**
                     * @r is a<Item> object.
                     */
                    public make() { return null; }
                }
                Shop.make().
                Loop.
                """);
        // make's code returns null, yet its @r doc names Item, so price is offered after
        // Shop.make().
        assertEquals(List.of("price"), labels(complete(uri, 12, 12)));
        // Loop names itself as its parent, yet completion still ends and lists a once.
        assertEquals(List.of("a"), labels(complete(uri, 13, 5)));
    }

    @Test
    void cliStdlibModulesResolveAndAreIndexed() throws Exception {
        String uri = c.open("io.aus", "include file;\nf = new FileStream();\nf.\n");
        assertEquals(List.of(), c.opened.stream().filter(d -> d.getRange().getStart().getLine() < 2).toList());
        // (1,10) lies inside FileStream, whose definition is found in the stdlib document under
        // its aussom-stdlib: URI.
        assertEquals("aussom-stdlib:/file.aus", get(td.definition(new DefinitionParams(id(uri), pos(1, 10))))
                .getLeft().get(0).getUri());
        assertTrue(labels(complete(uri, 2, 2)).contains("readBinary"));
        // The CLI module sorts under 1_, between the 0_ base stdlib modules and the 2_ folder
        // modules.
        CompletionItem file = complete(uri, 0, 9).get(0);
        assertEquals("file aussom-cli stdlib 1_file",
                file.getLabel() + " " + file.getDetail() + " " + file.getSortText());
    }

    @Test
    void hoverShowsSignaturesDocsAndLocals() throws Exception {
        String uri = c.open("hello.aus", SAMPLE + """
                static class Calc : Greeter {
                    public twice(a) { return a * 2; }
                    public twice(a, b) { return a * b * 2; }
                }
                """);
        // (20,4) lies inside greet of g.greet. The hover shows the signature in an aussom code
        // block, followed by the doc text.
        assertEquals("```aussom\npublic Greeter.greet(string who)\n```\n\nGreets someone.", hover(uri, 20, 4));
        // (19,9) lies inside Greeter after new, and the class doc, Says hello., follows its
        // header.
        assertEquals("```aussom\nclass Greeter\n```\n\nSays hello.", hover(uri, 19, 9));
        assertEquals("```aussom\npublic Greeter.text\n```", hover(uri, 6, 12));
        // The local g shows its type, taken from new Greeter(), and is described as a top-level
        // local.
        assertEquals("```aussom\ng : Greeter\n```\n\ntop-level local", hover(uri, 19, 0));
        assertEquals("```aussom\nstatic class Calc : Greeter\n```", hover(uri, 21, 14));
        // Hovering one overload of twice lists both overloads of Calc.twice, each in its own
        // block, separated by a rule.
        assertEquals("**2 overloads of `Calc.twice`**\n\n```aussom\npublic Calc.twice(a)\n```\n\n---\n\n"
                + "```aussom\npublic Calc.twice(a, b)\n```", hover(uri, 22, 13));
    }

    @Test
    void definitionAndReferencesFindDeclarationsAndCalls() throws Exception {
        String uri = c.open("hello.aus", SAMPLE + "b = new Buffer();\n");
        assertEquals(uri + "(13,11)-(13,16)",
                locations(get(td.definition(new DefinitionParams(id(uri), pos(20, 4)))).getLeft()));
        // A stdlib class is found under its aussom-stdlib: URI.
        assertEquals("aussom-stdlib:/buffer.aus(5,13)-(5,19)",
                locations(get(td.definition(new DefinitionParams(id(uri), pos(21, 10)))).getLeft()));
        // With the declaration included, references list the call first and then the declaration.
        assertEquals(uri + "(20,2)-(20,7) " + uri + "(13,11)-(13,16)", locations(get(td.references(
                new ReferenceParams(id(uri), pos(20, 4), new ReferenceContext(true))))));
        // The target of a compound assignment is listed once.
        String sum = c.open("sum.aus", "class Sum {\n    public f(x) { return x; }\n    public g() {\n"
                + "        c = 1;\n        c += f(c);\n    }\n}\n");
        assertEquals(String.join(" ", sum + "(3,8)-(3,9)", sum + "(4,8)-(4,9)", sum + "(4,15)-(4,16)"),
                locations(get(td.references(new ReferenceParams(id(sum), pos(3, 8), new ReferenceContext(false))))));
    }

    @Test
    void walkerReachesCallsInExpressionsLoopsBranchesAndReturns() throws Exception {
        String uri = c.open("calc.aus", """
                class Calc {
                    public mix(a, b) { return a + b; }
                    public run() {
                        for (i = 0; i < 2; i += 1) { t = this.mix(i, 1); }
                        if (false) { } else if (true) { u = mix(2, 3); }
                        return mix(4, 5);
                    }
                }
                x = new Calc().mix(1, 2);
                y = mix(6, 7);
                """);
        assertEquals(String.join(" ", uri + "(3,46)-(3,49)", uri + "(4,44)-(4,47)", uri + "(5,15)-(5,18)",
                uri + "(8,15)-(8,18)", uri + "(9,4)-(9,7)"), locations(get(td.references(
                new ReferenceParams(id(uri), pos(9, 5), new ReferenceContext(false))))));
        List<InlayHint> hints = get(td.inlayHint(new InlayHintParams(id(uri), range(9, 0, 9, 20))));
        assertEquals("(9,8) a: (9,11) b:", hints.stream().map(h -> "(" + h.getPosition().getLine() + ","
                + h.getPosition().getCharacter() + ") " + h.getLabel().getLeft()).collect(Collectors.joining(" ")));
        // Over the whole document there are ten hints: two arguments for each of the five calls.
        assertEquals(10, get(td.inlayHint(new InlayHintParams(id(uri), range(0, 0, 10, 0)))).size());
        // On the return line, the locals from the loop and both branches, i, t and u, are all
        // offered.
        List<CompletionItem> locals = complete(uri, 5, 15);
        assertTrue(labels(locals).containsAll(List.of("i", "t", "u")), labels(locals).toString());
    }

    @Test
    void documentAndWorkspaceSymbols() throws Exception {
        String uri = c.open("hello.aus", SAMPLE + """
                enum Color { Red }
                static class Tools {
                    public Tools() { }
                    public greet(a) { }
                    public greet(a, int b) { }
                }
                """);
        List<DocumentSymbol> syms = get(td.documentSymbol(new DocumentSymbolParams(id(uri)))).stream()
                .map(e -> e.getRight()).toList();
        // The static class Tools is reported with kind Module and its constructor as Constructor.
        // The top-level g is a Variable with null children. Each child range covers only its name.
        assertEquals("Greeter Class (5,6)-(5,13) [text Field (6,11)-(6,15), greet Method (13,11)-(13,16)]; "
                + "Color Enum (21,5)-(21,10) [Red EnumMember (21,13)-(21,16)]; "
                + "Tools Module (22,13)-(22,18) [Tools Constructor (23,11)-(23,16), greet Method (24,11)-(24,16), "
                + "greet Method (25,11)-(25,16)]; g Variable (19,0)-(19,1) null", syms.stream().map(s -> s.getName()
                + " " + s.getKind() + " " + str(s.getSelectionRange()) + (s.getChildren() == null ? " null" : " "
                + s.getChildren().stream().map(k -> k.getName() + " " + k.getKind() + " " + str(k.getRange()))
                .toList())).collect(Collectors.joining("; ")));
        // A method symbol's detail is its parameter list.
        assertEquals("(string who)", syms.get(0).getChildren().get(1).getDetail());
        // The class's range equals its selection range, so it covers the name only and not the
        // body.
        assertEquals(syms.get(0).getRange(), syms.get(0).getSelectionRange());
        // The query gre may match symbols in other files, so the results are narrowed to this
        // document's URI.
        List<? extends WorkspaceSymbol> found = get(c.server.getWorkspaceService()
                .symbol(new WorkspaceSymbolParams("gre"))).getRight().stream()
                .filter(w -> w.getLocation().getLeft().getUri().equals(uri)).toList();
        // Each overloaded greet of Tools carries its parameter types in the name, untyped ones as
        // var. The single Greeter.greet keeps the bare name. A top-level class has a null
        // container.
        assertEquals("Greeter Class null (5,6)-(5,13); greet Method Greeter (13,11)-(13,16); "
                + "greet(var) Method Tools (24,11)-(24,16); greet(var, int) Method Tools (25,11)-(25,16)",
                found.stream().map(s -> s.getName() + " " + s.getKind() + " " + s.getContainerName() + " "
                + str(s.getLocation().getLeft().getRange())).collect(Collectors.joining("; ")));
    }

    @Test
    void signatureHelpAndInlayHintsNameTheParameters() throws Exception {
        String uri = c.open("hello.aus", SAMPLE);
        // (20,8) lies inside the parentheses of g.greet("Bob"), just before the argument, so
        // signature 0 and parameter 0 are active.
        SignatureHelp help = get(td.signatureHelp(new SignatureHelpParams(id(uri), pos(20, 8))));
        assertEquals(1, help.getSignatures().size());
        assertEquals("greet(string who) [string who] Greets someone. 0 0", help.getSignatures().get(0).getLabel()
                + " " + help.getSignatures().get(0).getParameters().stream().map(p -> p.getLabel().getLeft()).toList()
                + " " + help.getSignatures().get(0).getDocumentation().getRight().getValue() + " "
                + help.getActiveSignature() + " " + help.getActiveParameter());
        // The sample has one argument in one call, so there is a single hint: who: at (20,8), with
        // padding on its right.
        List<InlayHint> hints = get(td.inlayHint(new InlayHintParams(id(uri), range(0, 0, 21, 0))));
        assertEquals(1, hints.size());
        assertEquals("(20,8) who: Parameter true", "(" + hints.get(0).getPosition().getLine() + ","
                + hints.get(0).getPosition().getCharacter() + ") " + hints.get(0).getLabel().getLeft() + " "
                + hints.get(0).getKind() + " " + hints.get(0).getPaddingRight());
    }

    @Test
    void formattingReindentsCodeAndKeepsLiteralsAndComments() throws Exception {
        String uri = c.open("greeter.aus", CLASS_FILE);
        List<? extends TextEdit> edits = get(td.formatting(new DocumentFormattingParams(id(uri),
                new FormattingOptions(2, true))));
        assertEquals(1, edits.size());
        assertEquals("(0,0)-(6,0)", str(edits.get(0).getRange()));
        // Only the indentation changes: each 4-space step becomes 2.
        assertEquals(CLASS_FILE.replace("    ", "  "), edits.get(0).getNewText());
        // Literals and comments keep their spacing, and doc comments their alignment.
        uri = c.open("fmt.aus", """
                class Links {
                base="x" ;
                    /**
                     * Doc  a=b.
                     */
                public url(q) {
                        u = "http://x?a=b&c  d";   // keep  a=b


                return u+q;
                }
                }
                """);
        // Outside literals, the indent and the spacing around = and before ; are fixed. The two
        // blank lines shrink to one, the trailing comment moves to one space after the code, and
        // u+q keeps its tight spacing.
        assertEquals("""
                class Links {
                  base = "x";
                  /**
                   * Doc  a=b.
                   */
                  public url(q) {
                    u = "http://x?a=b&c  d"; // keep  a=b

                    return u+q;
                  }
                }
                """, get(td.formatting(new DocumentFormattingParams(id(uri), new FormattingOptions(2, true))))
                .get(0).getNewText());
        // Range formatting keeps the depth of the lines before it and adds no line break.
        edits = get(td.rangeFormatting(new DocumentRangeFormattingParams(id(uri), new FormattingOptions(4, true),
                range(6, 3, 6, 10))));
        assertEquals("(6,0)-(6,47)         u = \"http://x?a=b&c  d\"; // keep  a=b",
                str(edits.get(0).getRange()) + " " + edits.get(0).getNewText());
    }

    @Test
    void semanticTokensMarkKeywordsStringsAndTypes() throws Exception {
        String uri = c.open("greeter.aus", CLASS_FILE);
        // The data uses the LSP relative encoding, five numbers per token: line delta, start
        // delta, length, type index and modifier bits. The first token is the 5 characters of
        // class at (0,0). The next, one line down at character 11, is the 7-character "world".
        assertEquals(List.of(0, 0, 5, 0, 0, 1, 11, 7, 1, 0, 1, 4, 6, 0, 0,
                0, 13, 6, 4, 0, 1, 8, 6, 0, 0, 0, 7, 8, 1, 0),
                get(td.semanticTokensFull(new SemanticTokensParams(id(uri)))).getData());
        // A string cut short by a backslash at the line end stays on its line.
        uri = c.open("cut.aus", "x = \"ab\\\nreturn 1;\n");
        assertEquals(List.of(0, 4, 4, 1, 0, 1, 0, 6, 0, 0, 0, 7, 1, 3, 0),
                get(td.semanticTokensFull(new SemanticTokensParams(id(uri)))).getData());
    }

    @Test
    void codeActionAddsTheMissingInclude() throws Exception {
        c.open("helper.aus", "class Helper { }\n");
        // A class used without its include is a warning, at the use and as a parent; a core class is found.
        String uri = c.open("main.aus", "class Sub : Helper { }\nh = new Helper();\nd = new Date();\n");
        // Helper used as a parent at (0,12) and after new at (1,8) each gets a one-character
        // warning. Date gets none.
        assertEquals("(0,12)-(0,13) Warning Class 'Helper' not found.; (1,8)-(1,9) Warning Class 'Helper' not found.",
                c.opened.stream().map(d -> str(d.getRange()) + " " + d.getSeverity() + " " + d.getMessage())
                .collect(Collectors.joining("; ")));
        // The second warning, the one after new, is the one the code action is asked to fix.
        Diagnostic d = c.opened.get(1);
        List<CodeAction> actions = get(td.codeAction(new CodeActionParams(id(uri), d.getRange(),
                new CodeActionContext(List.of(d))))).stream().map(e -> e.getRight())
                .filter(a -> a.getTitle().contains("Helper")).toList();
        assertEquals(1, actions.size());
        TextEdit edit = actions.get(0).getEdit().getChanges().get(uri).get(0);
        // The fix inserts include helper; at (0,0). The title names the class as written, while
        // the inserted include names helper in lower case.
        assertEquals("Add 'include Helper;' quickfix (0,0)-(0,0) include helper;\n", actions.get(0).getTitle() + " "
                + actions.get(0).getKind() + " " + str(edit.getRange()) + " " + edit.getNewText());
        // Applying the edit as version 2 clears both warnings, so the one include covers every
        // use.
        td.didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(uri, 2),
                List.of(new TextDocumentContentChangeEvent(edit.getRange(), edit.getNewText()))));
        assertEquals(List.of(), c.diagnostics(uri));
    }

    /** Polls the workspace symbols until one is named name (or none is, when wanted is false). */
    private List<? extends WorkspaceSymbol> awaitSymbol(String name, boolean wanted) throws Exception {
        // Polls up to 200 times at 50 ms intervals, about 10 seconds, since the index may not yet
        // reflect a watched-file event.
        for (int i = 0; i < 200; i++) {
            // The client reads the symbols back in their newer WorkspaceSymbol form.
            List<? extends WorkspaceSymbol> found = get(c.server.getWorkspaceService()
                    .symbol(new WorkspaceSymbolParams(name))).getRight().stream()
                    .filter(w -> w.getName().equals(name)).toList();
            // Returns once the result matches wanted: the matches when the symbol should appear,
            // or an empty list when it should be gone.
            if (found.isEmpty() != wanted) return found;
            Thread.sleep(50);
        }
        // fail always throws, and its generic return type lets the method end with a return
        // statement.
        return fail("symbol " + name + (wanted ? " never appeared" : " never went"));
    }

    @Test
    void watchedFilesAndSettingsUpdateTheIndex() throws Exception {
        Path lib = dir.resolve("Watched.aus");
        Files.writeString(lib, "class Watched { }\n");
        // A Created event for a file that no open document refers to still adds its class to the
        // workspace index.
        c.server.getWorkspaceService().didChangeWatchedFiles(new DidChangeWatchedFilesParams(
                List.of(new FileEvent(lib.toUri().toString(), FileChangeType.Created))));
        assertEquals(lib.toUri() + "(0,6)-(0,13)", locations(awaitSymbol("Watched", true).stream()
                .map(w -> w.getLocation().getLeft()).toList()));
        // The file is removed from disk before the Deleted event is sent.
        Files.delete(lib);
        c.server.getWorkspaceService().didChangeWatchedFiles(new DidChangeWatchedFilesParams(
                List.of(new FileEvent(lib.toUri().toString(), FileChangeType.Deleted))));
        awaitSymbol("Watched", false);

        // The workspace root is a module path until the settings turn the search off; then only
        // the configured paths are.
        Path extra = Files.createDirectories(dir.resolve("extra"));
        Files.writeString(extra.resolve("Extra.aus"), "class Extra { }\n");
        Files.createDirectories(dir.resolve("lib"));
        Files.writeString(dir.resolve("lib/Util.aus"), "class Util { }\n");
        // The document sits in the src subfolder, so lib.Util can only be reached through the
        // search of the workspace root.
        String uri = c.open("src/app.aus", "include \n");
        Map<String, String> before = complete(uri, 0, 8).stream()
                .collect(Collectors.toMap(CompletionItem::getLabel, i -> i.getSortText() + " " + i.getDetail()));
        // A module below the root is named by its folder path joined with dots and sorted under
        // 3_, with the root shown in its detail.
        assertEquals("3_lib.Util module path: " + dir, before.get("lib.Util"));
        // Turning searchModulePaths off and listing the extra folder makes Extra available and
        // drops lib.Util.
        c.server.getWorkspaceService().didChangeConfiguration(new DidChangeConfigurationParams(JsonParser.parseString(
                "{\"aussom\": {\"searchModulePaths\": false, \"modulePaths\": [\"" + extra + "\"]}}")));
        List<String> after = labels(complete(uri, 0, 8));
        assertTrue(after.contains("Extra") && !after.contains("lib.Util"), after.toString());
    }

    @Test
    void aPlainWorkspaceRootPathIsSearchedForIncludes() throws Exception {
        // The root comes as a plain path with a space, as some clients send it.
        Path ws = Files.createDirectories(dir.resolve("my ws"));
        Files.createDirectories(ws.resolve("lib"));
        Files.writeString(ws.resolve("lib/Util.aus"), "class Util { }\n");
        // A second client for this root, closed in finally so its server does not outlive the test
        // next to c.
        LspClient plain = LspClient.inProcess(ws, ws.toString());
        try {
            plain.open("src/app.aus", "include lib.Util;\nu = new Util();\n");
            // include lib.Util resolves through the root, so Util is known and the open publishes
            // no diagnostics, not even the class-not-found warning.
            assertEquals(List.of(), plain.opened);
        } finally {
            plain.close();
        }
    }
}

/*
 * Runs scripts that call C functions through the panama module and GLib through the glib module,
 * then compares the exit code and output lines with expected text. The helper wraps a Main class
 * body and puts the exit code in front of the captured output, so every expected string begins
 * with 0. The cases cover libc bindings, callbacks, structs and unions, out parameters, the
 * messages for a missing library, a missing symbol or a wrong value type, and GLib variants,
 * errors, objects, main-loop sources and files.
 */
package com.jalsalix.aussom;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs panama and glib scripts through AussomLang, as the aussom command does. Needs native access
 * and libglib-2.0.
 */
class NativeAccessTest extends ScriptTestBase {
    /** Runs the body of class Main with glib (and so panama) included; gives the exit code and the output lines. */
    private String run(String mainClassBody) throws Exception {
        String file = write("main.aus", "include glib;\n\nclass Main {\n" + mainClassBody + "\n}\n");
        // An int added to a String becomes text, and the StringBuffer adds its contents. For exit
        // 0 and one logged line hi the result is 0, a newline, hi and a newline.
        return new AussomLang().setRunningJar(true).runScript(file, List.of()) + "\n" + out;
    }

    @Test
    void panamaCallsLibc() throws Exception {
        // strlen gets a plain string, a cstring in the arena and an arena alloc, giving 5, 4 and
        // 3. qsort calls compare as a C callback over four 4-byte ints, so 5,3,9,1 comes back as
        // 1,3,5,9. div returns a struct by value with quot 3 and rem 2, and set replaces rem with
        // 9.
        String out = run("""
                public main(args) {
                    a = panama.arena();
                    libc = panama.defaultLibrary();
                    strlen = libc.bind("strlen", panama.funcType("size_t", ["cstring"]));
                    console.log(strlen.call(["hello"]) + " " + strlen.call([panama.cstring("abcd", a)]) + " " + strlen.call([a.alloc("cstring", "xyz")]));
                    cmp = panama.callbackType("int", ["pointer", "pointer"]);
                    buf = a.allocArray("int", [5, 3, 9, 1]);
                    libc.bind("qsort", panama.funcType("void", ["pointer", "size_t", "size_t", cmp])).call([buf, 4, 4, panama.callback(cmp, this.compare, a)]);
                    console.log(panama.readArray("int", buf, 4).join(","));
                    r = libc.bind("div", panama.funcType(panama.structLayout([panama.field("quot", "int"), panama.field("rem", "int")]), ["int", "int"])).call([17, 5]);
                    console.log(r.get("quot") + " " + r.set("rem", 9).get("rem"));
                    u = panama.unionLayout([panama.field("i", "int"), panama.field("d", "double")]);
                    s = a.allocLayout(panama.structLayout([panama.field("tag", "int"), panama.field("u", u)]));
                    s.get("u").set("i", 42);
                    console.log(s.buffer().readInt(8));
                    e = panama.out("int", a);
                    console.log(libc.bind("frexp", panama.funcType("double", ["double", "pointer"])).call([8.0, e]) + " " + e.get());
                    p = panama.cstring("abc", a);
                    console.log(panama.handle(p).equals(panama.handle(libc.bind("strchr", panama.funcType("pointer", ["cstring", "int"])).call([p, 98]))));
                    console.log(panama.handle(p).equals(panama.handle(libc.bind("strchr", panama.funcType("pointer", ["cstring", "int"])).call([p, 97]))));
                    a.close();
                }
                public compare(x, y) { return panama.readScalarAt(x, 0, "int") - panama.readScalarAt(y, 0, "int"); }
                """);
        // readInt(8) finds 42 because the union, which holds a double, begins at offset 8 after
        // the 4-byte tag and its padding. frexp splits 8.0 into 0.5 times 2 to the 4 and writes 4
        // through the out pointer. The first strchr result differs from p and the second equals
        // it.
        assertEquals("0\n5 4 3\n1,3,5,9\n3 9\n42\n0.5 4\nfalse\ntrue\n", out);
    }

    @Test
    void missingLibraryOrSymbolRaisesScriptException() throws Exception {
        // The script catches each failure and logs its text, so the run still exits 0. Storing 2.5
        // into an int field is refused with an error.
        String out = run("""
                public main(args) {
                    try { panama.openLibrary("no_such_lib_xyz"); } catch (e) { console.log(e.getText()); }
                    try { panama.defaultLibrary().bind("no_such_symbol_xyz", panama.funcType("void", [])); } catch (e) { console.log(e.getText()); }
                    try { panama.arena().allocLayout(panama.structLayout([panama.field("n", "int")])).set("n", 2.5); } catch (e) { console.log(e.getText()); }
                }
                """);
        // The first message is matched by its start only. The other two must be the exact end of
        // the output, in the order they were raised.
        assertTrue(out.startsWith("0\npanama.openLibrary(): Failed to open library 'no_such_lib_xyz'."), out);
        assertTrue(out.endsWith("\nNativeLibrary.bind(): Symbol 'no_such_symbol_xyz' not found.\n"
                + "NativeStruct.set(): Expected int argument for type 'int'.\n"), out);
    }

    @Test
    void glibVariantsErrorsObjectsSourcesAndFiles() throws Exception {
        // A uint32 of 4000000000 exceeds the int range yet reads back whole. The tuple's GVariant
        // type string (isbu) is built from its children, and parsing ['a', 'b'] as type as gives 2
        // children.
        String out = run("""
                public ticks = 0;
                public main(args) {
                    v = glib.variantNewTuple([glib.variantNewInt32(-7), glib.variantNewString("hi"), glib.variantNewBool(true), glib.variantNewUint32(4000000000)]);
                    console.log(glib.variantGetType(v) + " " + glib.variantNChildren(v) + " " + glib.variantGetInt32(glib.variantGetChildValue(v, 0))
                        + " " + glib.variantGetString(glib.variantGetChildValue(v, 1)) + " " + glib.variantGetBool(glib.variantGetChildValue(v, 2))
                        + " " + glib.variantGetUint32(glib.variantGetChildValue(v, 3)) + " " + glib.variantNChildren(glib.variantParse("as", "['a', 'b']")));
                    try { glib.variantParse(null, "[1, "); } catch (e) { console.log(e.getText()); }

                    a = panama.arena();
                    err = glib.gerror(a);
                    getContents = panama.openLibrary("libglib-2.0.so.0").bind("g_file_get_contents", panama.funcType("int", ["cstring", "pointer", "pointer", "pointer"]));
                    console.log(getContents.call(["/no/such/file.txt", panama.outPointer("pointer", a), panama.out("size_t", a), err]) + " " + err.getError().code());
                    domain = err.getError().domain();
                    try { glib.throwIfGError(err, "read"); } catch (e) { console.log(e.getText().startsWith("read: ") + " " + e.getText().endsWith("[domain=" + domain + ", code=4]")); }
                    console.log(err.hasError() + " " + glib.errorDomainName(domain));

                    o = glib.objectNewWithProperties("GSimpleAction", [name: ["string", "go"]]);
                    glib.setProperty(o, "enabled", false, "bool");
                    console.log(glib.typeName(o) + " " + glib.getProperty(o, "name", "string") + " " + glib.getProperty(o, "enabled", "bool"));
                    glib.unrefOwned(o);

                    id = glib.timeoutAdd(0, panama.callback(panama.callbackType("int", ["pointer"]), this.tick));
                    for (n = 0; this.ticks < 2 && n < 100; n += 1) { glib.iterate(true); }
                    console.log(this.ticks + " " + glib.retainedSourceCount() + " " + glib.sourceRemove(id) + " " + glib.retainedSourceCount());

                    f = glib.fileNewForPath("/tmp/x/file.txt");
                    console.log(glib.filePath(f) + " " + f.isOwned());
                    glib.unrefOwned(f);
                    a.close();
                }
                public tick(data) { this.ticks += 1; return 1; }
                """);
        // g_file_get_contents on a missing path returns 0 and fills err with code 4 in
        // g-file-error-quark. throwIfGError then clears it, so hasError is false. A 0 ms timeout
        // whose callback returns 1 ticks twice, holds one retained source until sourceRemove
        // returns true, and the count drops to 0.
        assertEquals("0\n(isbu) 4 -7 hi true 4000000000 2\nglib.variantParse(): 4:expected value\n0 4\ntrue true\n"
                + "false g-file-error-quark\nGSimpleAction go false\n2 1 true 0\n/tmp/x/file.txt true\n", out);
    }
}

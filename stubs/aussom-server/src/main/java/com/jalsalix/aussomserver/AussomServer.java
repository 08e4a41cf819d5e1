/*
 * Stand-in for the Aussom Server runtime, written for this project: the server's config, its apps
 * and the methods the debugger invokes in them.
 */
package com.jalsalix.aussomserver;

import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.Interpreter;
import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomException;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.AussomLangSecurityManager;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * A started server: config.yaml read (its env), the apps of the apps folder's applications.yaml
 * loaded, each enabled app's .aus files parsed into an engine of its own.
 */
final class AussomServer {

    /** The loaded apps by name: their folder and engine. */
    private final Map<String, App> apps = new LinkedHashMap<>();

    private record App(Path dir, Engine engine) {
        /**
         * The app's own classes: those parsed from files in its folder.
         */
        List<astClass> classes() throws aussomException {
            List<astClass> out = new ArrayList<>();
            for (astClass c : engine.getClasses().values()) {
                if (c.getFileName() != null && Path.of(c.getFileName()).toAbsolutePath().startsWith(dir)) {
                    out.add(c);
                }
            }
            return out;
        }
    }

    private AussomServer() {
    }

    static AussomServer start(Path config, Path appsDir) throws Exception {
        if (!(yaml(config) instanceof Map<?, ?> cfg) || cfg.get("env") == null) {
            throw new IllegalArgumentException(config + " names no env.");
        }
        System.out.println("Aussom Server " + Main.version() + ", env " + cfg.get("env") + ", config " + config);
        AussomServer server = new AussomServer();
        Path manifest = appsDir.resolve("applications.yaml");
        if (!(yaml(manifest) instanceof Map<?, ?> root) || !(root.get("applications") instanceof List<?> list)) {
            throw new IllegalArgumentException(manifest + " lists no applications.");
        }
        for (Object o : list) {
            Map<?, ?> entry = (Map<?, ?>) o;
            String name = String.valueOf(entry.get("name"));
            if (Boolean.FALSE.equals(entry.get("enabled"))) {
                System.out.println("App " + name + ": disabled");
                continue;
            }
            Path dir = appsDir.resolve(String.valueOf(entry.get("appDirectory"))).toAbsolutePath().normalize();
            App app = new App(dir, load(dir));
            server.apps.put(name, app);
            System.out.println("App " + name + ": " + app.classes().size() + " class(es) from " + dir);
        }
        return server;
    }

    private static Object yaml(Path file) throws IOException {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new Yaml(new SafeConstructor(new LoaderOptions())).load(r);
        }
    }

    private static Engine load(Path dir) throws Exception {
        Engine engine = new Engine(new AussomLangSecurityManager());
        engine.addIncludePath(dir.toString());
        engine.loadUniverseClasses();
        engine.addResourceIncludePath("/com/jalsalix/aussom/stdlib/aus");
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".aus")).sorted().toList()) {
                engine.parseFile(f.toString());
            }
        }
        return engine;
    }

    /**
     * Calls the method, without arguments, on a new object of the first class of the app that has
     * it; returns what it returned.
     */
    String invoke(String appName, String method) throws Exception {
        App app = apps.get(appName);
        if (app == null) {
            throw new IllegalArgumentException("No app " + appName + " is loaded.");
        }
        for (astClass c : app.classes()) {
            if (!c.getFunctionsByName(method).isEmpty()) {
                Engine engine = app.engine();
                AussomType result;
                try {
                    result = Interpreter.callFunction(new Environment(engine), engine.instantiateObject(c.getName()),
                            method, new ArrayList<>(), false);
                } catch (aussomException e) {
                    throw new IllegalStateException(e.getMessage());
                }
                if (result.isEx()) {
                    throw new IllegalStateException(((AussomException) result).getText());
                }
                return result.getValueString();
            }
        }
        throw new IllegalArgumentException("App " + appName + " has no method " + method + "().");
    }
}

/*
 * Exposes the JDK's built-in HTTP server to Aussom scripts. newHttpServer binds the port and
 * attaches a thread pool; serveFiles and addHandler then register context paths, start begins
 * accepting, and stop shuts down both the server and the pool. Every other public method first
 * checks that server is non-null, so newHttpServer must run before any of them. File contexts map
 * the request path onto a root directory. Handler contexts turn each request into an Aussom map,
 * pass it to a script callback, and write the returned map back as the response.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AussomHttpServer {
    private HttpServer server = null;
    private ExecutorService executor = null;
    private int port = 8080;

    public AussomType newHttpServer(Environment env, ArrayList<AussomType> args) {
        port = (int) ((AussomInt)args.get(0)).getValue();
        try {
            // A backlog of 0 asks the JDK to use the system default queue length for pending
            // connections.
            server = HttpServer.create(new InetSocketAddress(port), 0);
            // The cached pool creates threads on demand, so several requests, and therefore
            // several script callbacks, can run at the same time.
            executor = Executors.newCachedThreadPool();
            server.setExecutor(executor);
            // Returning the script-side instance lets a script chain calls on the same object.
            return env.getClassInstance();
        } catch (IOException e) {
            return new AussomException("HttpServer(): Failed to create server on port " + port + ". " + e.getMessage());
        }
    }

    public AussomType serveFiles(Environment env, ArrayList<AussomType> args) {
        if (server == null) {
            return new AussomException("HttpServer.serveFiles(): Server not initialized.");
        }

        String uriPath = ((AussomString)args.get(0)).getValue();
        String localDir = ((AussomString)args.get(1)).getValue();

        // The root is made absolute and normalized here so that the later startsWith check
        // compares paths of the same form.
        final Path rootDir = Paths.get(localDir).toAbsolutePath().normalize();
        if (!Files.isDirectory(rootDir)) {
            return new AussomException("HttpServer.serveFiles(): Local directory does not exist: " + localDir);
        }

        server.createContext(uriPath, exchange -> {
            try {
                String requestPath = exchange.getRequestURI().getPath();
                String contextPath = exchange.getHttpContext().getPath();

                // Compute the portion after the context path
                String relative = requestPath.substring(contextPath.length());
                // For context "/static" and request "/static/css/a.css", relative becomes
                // "css/a.css". The leading slash is stripped because resolve would treat
                // "/css/a.css" as an absolute path and discard rootDir.
                if (relative.startsWith("/")) {
                    relative = relative.substring(1);
                }

                // normalize collapses ".." segments before the containment check. For example,
                // "../secret.txt" normalizes to a sibling of rootDir, fails startsWith, and gets a
                // 403.
                Path filePath = rootDir.resolve(relative).normalize();

                // Security: ensure resolved path is within root dir
                if (!filePath.startsWith(rootDir)) {
                    sendPlainResponse(exchange, 403, "Forbidden");
                    return;
                }

                // A directory request is served from its index.html. If that file is missing, the
                // check below answers 404.
                if (Files.isDirectory(filePath)) {
                    filePath = filePath.resolve("index.html");
                }

                if (!Files.exists(filePath) || !Files.isRegularFile(filePath)) {
                    sendPlainResponse(exchange, 404, "Not found");
                    return;
                }

                // The whole file is read into memory so that the exact length can be sent in the
                // headers before the body.
                byte[] bytes = Files.readAllBytes(filePath);
                String mimeType = getMimeType(filePath.toString());
                exchange.getResponseHeaders().set("Content-Type", mimeType);
                exchange.sendResponseHeaders(200, bytes.length);

                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(bytes);
                }
            } catch (Exception e) {
                // If headers were already sent, this second response throws again. That failure is
                // swallowed so that the finally block still closes the exchange.
                try {
                    sendPlainResponse(exchange, 500, "Internal server error: " + e.getMessage());
                } catch (Exception ignored) {}
            } finally {
                exchange.close();
            }
        });

        return env.getClassInstance();
    }

    public AussomType addHandler(Environment env, ArrayList<AussomType> args) {
        if (server == null) {
            return new AussomException("HttpServer.addHandler(): Server not initialized.");
        }

        String uriPath = ((AussomString)args.get(0)).getValue();
        AussomCallback handler = (AussomCallback)args.get(1);

        // The environment is cloned once at registration and captured by the lambda, because
        // handler threads run after this call has returned.
        Environment handlerEnv = env.clone(env.getCurObj());

        server.createContext(uriPath, exchange -> {
            try {
                AussomMap requestMap = buildRequestMap(exchange);
                AussomList callArgs = new AussomList();
                callArgs.add(requestMap);

                // Each request gets a fresh clone of the captured environment before the callback
                // is invoked with the request map as its single argument.
                Environment reqEnv = handlerEnv.clone(handlerEnv.getCurObj());
                AussomType result = handler.call(reqEnv, callArgs);

                // Script errors come back as an AussomException value rather than a thrown Java
                // exception, so they are checked explicitly and turned into a 500.
                if (result.isEx()) {
                    sendPlainResponse(exchange, 500, "Handler error: " + ((AussomException)result).getText());
                    return;
                }
                if (!(result instanceof AussomMap)) {
                    sendPlainResponse(exchange, 500, "Handler must return a map.");
                    return;
                }

                AussomMap responseMap = (AussomMap)result;
                sendMappedResponse(exchange, responseMap);
            } catch (Exception e) {
                try {
                    sendPlainResponse(exchange, 500, "Internal server error: " + e.getMessage());
                } catch (Exception ignored) {}
            } finally {
                exchange.close();
            }
        });

        return env.getClassInstance();
    }

    public AussomType removeContext(Environment env, ArrayList<AussomType> args) {
        if (server == null) {
            return new AussomException("HttpServer.removeContext(): Server not initialized.");
        }

        String uriPath = ((AussomString)args.get(0)).getValue();
        try {
            // The JDK throws IllegalArgumentException when no context is registered at that path.
            // That exception is returned to the script as an AussomException.
            server.removeContext(uriPath);
            return env.getClassInstance();
        } catch (Exception e) {
            return new AussomException("HttpServer.removeContext(): " + e.getMessage());
        }
    }

    public AussomType start(Environment env, ArrayList<AussomType> args) {
        if (server == null) {
            return new AussomException("HttpServer.start(): Server not initialized.");
        }

        try {
            server.start();
            return env.getClassInstance();
        } catch (Exception e) {
            return new AussomException("HttpServer.start(): Failed to start server. " + e.getMessage());
        }
    }

    public AussomType stop(Environment env, ArrayList<AussomType> args) {
        if (server == null) {
            return new AussomException("HttpServer.stop(): Server not initialized.");
        }

        int delay = (int) ((AussomInt)args.get(0)).getValue();
        try {
            // delay is the maximum number of seconds the JDK waits for in-flight exchanges to
            // finish before closing them.
            server.stop(delay);
            // The pool's idle threads would otherwise keep the JVM alive for another minute.
            executor.shutdown();
            return env.getClassInstance();
        } catch (Exception e) {
            return new AussomException("HttpServer.stop(): Failed to stop server. " + e.getMessage());
        }
    }

    public AussomType getPort(Environment env, ArrayList<AussomType> args) {
        if (server == null) {
            return new AussomException("HttpServer.getPort(): Server not initialized.");
        }
        // The bound address is read rather than the stored port, so creating the server with port
        // 0 reports the ephemeral port the OS actually chose.
        return new AussomInt(server.getAddress().getPort());
    }

    private AussomMap buildRequestMap(HttpExchange exchange) throws IOException {
        AussomMap req = new AussomMap();
        // The request map holds method, uri, path, query, headers and body. A missing path or
        // query becomes an empty string, so scripts never see null.
        req.put("method", new AussomString(exchange.getRequestMethod()));

        URI uri = exchange.getRequestURI();
        req.put("uri", new AussomString(uri.toString()));
        req.put("path", new AussomString(uri.getPath()!=null ? uri.getPath() : ""));
        req.put("query", new AussomString(uri.getQuery()!=null ? uri.getQuery() : ""));

        // Headers
        AussomMap headers = new AussomMap();
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (values != null && !values.isEmpty()) {
                // Header names are lowercased and only the first value is kept. Two Accept headers
                // therefore appear as one "accept" entry holding the first value.
                headers.put(name.toLowerCase(), new AussomString(values.get(0)));
            }
        });
        req.put("headers", headers);

        // Body
        String body = "";
        // The body is read fully and decoded with the platform default charset. An empty body
        // yields "".
        try (InputStream is = exchange.getRequestBody()) {
            byte[] bytes = is.readAllBytes();
            body = new String(bytes);
        }
        req.put("body", new AussomString(body));

        return req;
    }

    private void sendMappedResponse(HttpExchange exchange, AussomMap responseMap) throws IOException {
        // Missing or wrongly typed entries fall back to defaults: a map with only a body string is
        // sent as 200, and an empty map sends an empty 200.
        int code = 200;
        String body = "";

        AussomType codeVal = responseMap.getValue().get("code");
        if (codeVal instanceof AussomInt) {
            code = (int) ((AussomInt)codeVal).getValue();
        }

        AussomType bodyVal = responseMap.getValue().get("body");
        if (bodyVal instanceof AussomString) {
            body = ((AussomString)bodyVal).getValue();
        }

        AussomType headersVal = responseMap.getValue().get("headers");
        if (headersVal instanceof AussomMap) {
            AussomMap headersMap = (AussomMap)headersVal;
            headersMap.getValue().forEach((key, val) -> {
                if (val instanceof AussomString) {
                    // Headers must be set before sendResponseHeaders below. Values that are not
                    // strings are skipped silently.
                    exchange.getResponseHeaders().set(key, ((AussomString)val).getValue());
                }
            });
        }

        byte[] bytes = body.getBytes();
        // An empty body passes length 0, which the JDK treats as chunked encoding of unknown
        // length. Closing the stream then ends the response.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private void sendPlainResponse(HttpExchange exchange, int code, String body) throws IOException {
        // Content-Type is always text/plain here, replacing any value already set on the exchange.
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        byte[] bytes = body.getBytes();
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * Matching is by lowercased suffix, so "INDEX.HTM" gives text/html. Any unrecognized
     * extension, or none at all, falls back to application/octet-stream.
     */
    private String getMimeType(String path) {
        String lower = path.toLowerCase();
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".js")) return "application/javascript";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        if (lower.endsWith(".txt")) return "text/plain";
        if (lower.endsWith(".xml")) return "application/xml";
        return "application/octet-stream";
    }

}

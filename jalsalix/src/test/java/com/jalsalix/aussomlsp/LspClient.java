package com.jalsalix.aussomlsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.RegistrationParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Test fixture: an LSP4J client launcher joined to the language server, initialized on a
 * temporary workspace folder. It records the diagnostics the server publishes and the
 * capability registrations it asks for.
 */
final class LspClient implements LanguageClient {
    final Path root;
    final LanguageServer server;
    private final InputStream in;
    final List<RegistrationParams> registrations = new CopyOnWriteArrayList<>();
    /**
     * One queue per document uri, created by whichever side comes first. A publish that arrives
     * before a test asks for it stays queued instead of being lost.
     */
    private final Map<String, BlockingQueue<List<Diagnostic>>> published = new ConcurrentHashMap<>();
    /** The diagnostics published for the document opened last. */
    List<Diagnostic> opened;

    /**
     * Connects to a server and runs initialize and initialized.
     * @param root The workspace folder.
     * @param in What the server writes.
     * @param out What the server reads.
     */
    LspClient(Path root, InputStream in, OutputStream out) throws Exception {
        // The default rootUri is the workspace folder's own file URI.
        this(root, root.toUri().toString(), in, out);
    }

    /** As above, with the root sent to initialize as the given rootUri. */
    LspClient(Path root, String rootUri, InputStream in, OutputStream out) throws Exception {
        this.root = root;
        this.in = in;
        var launcher = LSPLauncher.createClientLauncher(this, in, out);
        // Listening has to start before the first request: the listener thread reads the server's
        // responses, so without it the initialize future would never complete.
        launcher.startListening();
        this.server = launcher.getRemoteProxy();
        InitializeParams init = new InitializeParams();
        init.setRootUri(rootUri);
        get(this.server.initialize(init));
        this.server.initialized(new InitializedParams());
    }

    /** An {@link AussomLspSession} in this JVM, joined over in-memory pipes. */
    static LspClient inProcess(Path root) throws Exception {
        return inProcess(root, root.toUri().toString());
    }

    static LspClient inProcess(Path root, String rootUri) throws Exception {
        Pipe toServer = new Pipe();
        Pipe toClient = new Pipe();
        // The session reads what the client writes to toServer and writes what the client reads
        // from toClient; the two pipes cross here.
        new AussomLspSession(toServer.in, toClient.out).start();
        return new LspClient(root, rootUri, toClient.in, toServer.out);
    }

    /**
     * An in-memory byte pipe. Unlike piped streams it does not fail once the last thread that
     * wrote ends, and unlike channels an interrupted writer does not close it; the server's
     * pool threads do both at shutdown. Closing the reading end makes it read end of stream.
     */
    private static final class Pipe {
        final BlockingQueue<Integer> bytes = new LinkedBlockingQueue<>();
        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                try {
                    // A negative value is the end-of-stream marker. It is put back so that every
                    // later read also returns end of stream instead of blocking.
                    int b = bytes.take();
                    if (b < 0) bytes.add(b);
                    return b;
                } catch (InterruptedException e) {
                    // An interrupted wait is reported the way an I/O read reports interruption.
                    throw new InterruptedIOException();
                }
            }

            @Override
            public void close() {
                bytes.add(-1);
            }
        };
        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) {
                // Masking keeps every stored byte in 0..255, so data can never look like the -1
                // end marker; for example, write(-1) stores 255.
                bytes.add(b & 0xff);
            }
        };
    }

    /** Sends shutdown and exit, which ends the session, and stops listening. */
    void close() throws Exception {
        get(this.server.shutdown());
        this.server.exit();
        // Closing the reading end makes the listener's next read return end of stream, which ends
        // its loop. This comes after exit, so the exit message is still sent.
        this.in.close();
    }

    /** Writes the file into the workspace and opens it; waits for its first diagnostics. */
    String open(String rel, String text) throws Exception {
        Path file = this.root.resolve(rel);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        String uri = file.toUri().toString();
        this.server.getTextDocumentService().didOpen(
                new DidOpenTextDocumentParams(new TextDocumentItem(uri, "aussom", 1, text)));
        // The first publish for the uri is taken here. Later ones stay queued for diagnostics() or
        // quiet().
        this.opened = diagnostics(uri);
        return uri;
    }

    /** The next diagnostics published for the uri. */
    List<Diagnostic> diagnostics(String uri) throws InterruptedException {
        // After 20 seconds with nothing published, this fails the test with an assertion error
        // rather than returning null.
        List<Diagnostic> d = queue(uri).poll(20, TimeUnit.SECONDS);
        assertNotNull(d, "no diagnostics published for " + uri);
        return d;
    }

    /** Whether no further diagnostics are published for the uri within the time. */
    boolean quiet(String uri, long millis) throws InterruptedException {
        // A publish that does arrive within the time is taken off the queue, so a later
        // diagnostics() call will not see it.
        return queue(uri).poll(millis, TimeUnit.MILLISECONDS) == null;
    }

    private BlockingQueue<List<Diagnostic>> queue(String uri) {
        return this.published.computeIfAbsent(uri, k -> new LinkedBlockingQueue<>());
    }

    static <T> T get(CompletableFuture<T> f) throws Exception {
        return f.get(20, TimeUnit.SECONDS);
    }

    static TextDocumentIdentifier id(String uri) {
        return new TextDocumentIdentifier(uri);
    }

    static Position pos(int line, int ch) {
        return new Position(line, ch);
    }

    static Range range(int l1, int c1, int l2, int c2) {
        return new Range(pos(l1, c1), pos(l2, c2));
    }

    /** "(line,char)-(line,char)", for compact assertions. */
    static String str(Range r) {
        return "(" + r.getStart().getLine() + "," + r.getStart().getCharacter() + ")-("
                + r.getEnd().getLine() + "," + r.getEnd().getCharacter() + ")";
    }

    @Override
    public void publishDiagnostics(PublishDiagnosticsParams params) {
        // Any number of publishes per uri are queued in arrival order.
        queue(params.getUri()).add(params.getDiagnostics());
    }

    @Override
    public CompletableFuture<Void> registerCapability(RegistrationParams params) {
        // Every registration is recorded and accepted at once.
        this.registrations.add(params);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void telemetryEvent(Object object) { }

    @Override
    public void showMessage(MessageParams params) { }

    @Override
    public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams params) {
        // A null reply means the user picked no action.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void logMessage(MessageParams params) { }
}

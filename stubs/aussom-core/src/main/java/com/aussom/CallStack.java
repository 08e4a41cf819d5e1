/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom;

/**
 * One frame of the Aussom call stack, linked to its caller. Each call gets its own frame, so
 * threads that run callbacks never share mutable call state.
 */
public class CallStack {
    private final CallStack parent;
    private final String className;
    private final String functionName;
    private final String fileName;
    private volatile int line;

    public CallStack(CallStack parent, String className, String functionName, String fileName, int line) {
        this.parent = parent;
        this.className = className;
        this.functionName = functionName;
        this.fileName = fileName;
        this.line = line;
    }

    /** Records the line being executed in this frame. */
    public void setLine(int line) {
        if (line > 0) this.line = line;
    }

    /** The frames, innermost first, one per line ("at Class.fn (file:line)"); frames without a line are left out. */
    public String trace() {
        StringBuilder sb = new StringBuilder();
        for (CallStack f = this; f != null; f = f.parent) {
            if (f.line <= 0) continue;
            sb.append("\n    at ");
            if (f.className != null) sb.append(f.className).append('.');
            sb.append(f.functionName).append(" (").append(f.fileName).append(':').append(f.line).append(')');
        }
        return sb.toString();
    }
}

/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

import com.aussom.types.AussomException;

/**
 * A script error raised while parsing or running Aussom code. It carries the Aussom stack trace
 * once it has passed through a script function call.
 */
public class aussomException extends Exception {
    private String aussomStackTrace = null;

    public aussomException(String msg) {
        super(msg);
    }

    public aussomException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /** The message followed by the Aussom call frames, or just the message when there are none. */
    public String getAussomStackTrace() {
        return this.aussomStackTrace != null ? this.aussomStackTrace : getMessage();
    }

    public boolean hasAussomStackTrace() {
        return this.aussomStackTrace != null;
    }

    public void setAussomStackTrace(String trace) {
        this.aussomStackTrace = trace;
    }

    /** The exception as a script value. */
    public AussomException toValue() {
        AussomException ex = new AussomException(getMessage());
        ex.setStackTrace(getAussomStackTrace());
        return ex;
    }
}

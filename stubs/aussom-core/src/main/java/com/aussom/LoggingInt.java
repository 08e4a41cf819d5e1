/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom;

/**
 * Receiver of all engine and console output (see com.aussom.stdlib.console).
 */
public interface LoggingInt {
    /** Errors, including parse errors as "line N, col M: message". */
    void err(String text);

    void warn(String text);

    /** Script output of console.log. */
    void log(String text);

    void trc(String text);

    void dbg(String text);

    void info(String text);

    /** Text without a line end. */
    void print(String text);

    void println(String text);
}

/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom;

/**
 * Logger that writes to stdout (log, print, println and, by level, info, dbg, trc) and stderr
 * (err, warn).
 */
public class DefaultLoggingImpl implements LoggingInt {
    public static final int INFO = 0;
    public static final int DEBUG = 1;
    public static final int TRACE = 2;

    private int level = INFO;

    public DefaultLoggingImpl() { }

    /** INFO, DEBUG or TRACE; each shows the levels before it too. */
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public void err(String text) {
        System.err.println(text);
    }

    @Override
    public void warn(String text) {
        System.err.println(text);
    }

    @Override
    public void log(String text) {
        System.out.println(text);
    }

    @Override
    public void trc(String text) {
        if (this.level >= TRACE) System.out.println(text);
    }

    @Override
    public void dbg(String text) {
        if (this.level >= DEBUG) System.out.println(text);
    }

    @Override
    public void info(String text) {
        System.out.println(text);
    }

    @Override
    public void print(String text) {
        System.out.print(text);
        System.out.flush();
    }

    @Override
    public void println(String text) {
        System.out.println(text);
    }
}

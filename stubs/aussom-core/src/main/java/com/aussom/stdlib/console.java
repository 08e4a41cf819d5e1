/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.stdlib;

import com.aussom.DefaultLoggingImpl;
import com.aussom.Environment;
import com.aussom.LoggingInt;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomType;

import java.util.ArrayList;

/**
 * Process-wide output hub: all engine and script output goes to the registered LoggingInt, or
 * to stdout/stderr when none is registered. Its public (Environment, ArrayList) methods are the
 * script class console (extern object; the engine creates it with the public constructor).
 */
public class console {
    private static final console instance = new console();
    private static final LoggingInt defaultLogger = new DefaultLoggingImpl();
    private static volatile LoggingInt logger = null;

    public console() { }

    public static console get() {
        return instance;
    }

    /** Routes all output to the logger; null restores stdout/stderr. */
    public void register(LoggingInt l) {
        logger = l;
    }

    private static LoggingInt out() {
        LoggingInt l = logger;
        return l == null ? defaultLogger : l;
    }

    public void err(String text) { out().err(text); }

    public void warn(String text) { out().warn(text); }

    public void info(String text) { out().info(text); }

    public void log(String text) { out().log(text); }

    public void trc(String text) { out().trc(text); }

    public void dbg(String text) { out().dbg(text); }

    public void print(String text) { out().print(text); }

    public void println(String text) { out().println(text); }

    private static String text(ArrayList<AussomType> args) {
        return args.isEmpty() ? "" : args.get(0).getValueString();
    }

    /** console.log(text): prints a line. */
    public AussomType log(Environment env, ArrayList<AussomType> args) {
        log(text(args));
        return new AussomNull();
    }

    /** console.print(text): prints without a line end. */
    public AussomType print(Environment env, ArrayList<AussomType> args) {
        print(text(args));
        return new AussomNull();
    }

    public AussomType println(Environment env, ArrayList<AussomType> args) {
        println(text(args));
        return new AussomNull();
    }

    public AussomType info(Environment env, ArrayList<AussomType> args) {
        info(text(args));
        return new AussomNull();
    }

    public AussomType warn(Environment env, ArrayList<AussomType> args) {
        warn(text(args));
        return new AussomNull();
    }

    public AussomType err(Environment env, ArrayList<AussomType> args) {
        err(text(args));
        return new AussomNull();
    }
}

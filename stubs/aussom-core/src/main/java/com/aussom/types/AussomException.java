/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.types;

import com.aussom.Environment;

import java.util.ArrayList;

/**
 * A script exception value: what a catch block receives, and what an extern method returns to
 * raise an exception. Its public (Environment, ArrayList) methods are the script class exception.
 */
public class AussomException extends AussomType {
    private final String text;
    private String stackTrace = "";

    public AussomException(String text) {
        super(cType.cException);
        this.text = text == null ? "" : text;
    }

    /** The message. */
    public String getText() {
        return this.text;
    }

    /** The Aussom stack trace where it was raised, or "". */
    public String getStackTrace() {
        return this.stackTrace;
    }

    public void setStackTrace(String trace) {
        this.stackTrace = trace == null ? "" : trace;
    }

    @Override
    public boolean isEx() {
        return true;
    }

    @Override
    public String getValueString() {
        return this.text;
    }

    public AussomType getText(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.text);
    }

    public AussomType getStackTrace(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.stackTrace);
    }
}

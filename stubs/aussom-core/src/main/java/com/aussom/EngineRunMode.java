/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom;

/**
 * RUN parses and executes; DOC only parses (includes are still followed) and never executes.
 */
public enum EngineRunMode {
    RUN, DOC
}

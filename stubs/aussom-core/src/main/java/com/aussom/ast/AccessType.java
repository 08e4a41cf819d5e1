/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

/**
 * Access modifier of a member or function.
 */
public enum AccessType {
    aPublic, aProtected, aPrivate
}

/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom;

/**
 * A security manager handed to the engine; permissions are read from SecurityManagerImpl.props.
 */
public interface SecurityManagerInt {
}

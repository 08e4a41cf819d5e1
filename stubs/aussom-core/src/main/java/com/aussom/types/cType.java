/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.types;

/**
 * Type tag of a script value; also the declared type of a typed parameter.
 */
public enum cType {
    cNull, cBool, cInt, cDouble, cString, cList, cMap, cObject, cCallback, cException
}

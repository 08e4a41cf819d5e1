/*
 * Declares one method that builds documentation text from an engine and a file name.
 */
package com.jalsalix.aussom.docs;

import com.aussom.Engine;
import com.aussom.ast.aussomException;

public interface DocWriterInt {
    public String writeDoc(Engine engine, String fileName) throws aussomException;
}

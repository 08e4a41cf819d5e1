/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

import com.aussom.types.cType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the AST. Positions are 1-based; for declarations the column is that of the name.
 * A dotted chain (a.b().c) is the head node with getChild() links.
 */
public class astNode {
    private final astNodeType type;
    private String name = null;
    private int lineNum = 0;
    private int colNum = 0;
    private String fileName = null;
    private astNode child = null;
    private cType primType = null;
    private AccessType accessType = null;
    private astAussomDoc docNode = null;
    private Map<String, List<String>> annotations = new LinkedHashMap<>();

    public astNode(astNodeType type) {
        this.type = type;
    }

    public astNodeType getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public astNode getChild() {
        return this.child;
    }

    public void setChild(astNode child) {
        this.child = child;
    }

    public int getLineNum() {
        return this.lineNum;
    }

    public int getColNum() {
        return this.colNum;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setPos(String fileName, int lineNum, int colNum) {
        this.fileName = fileName;
        this.lineNum = lineNum;
        this.colNum = colNum;
    }

    /** Declared primitive type of a parameter or member, or null when untyped. */
    public cType getPrimType() {
        return this.primType;
    }

    public void setPrimType(cType primType) {
        this.primType = primType;
    }

    /** Access modifier of a function or member, or null. */
    public AccessType getAccessType() {
        return this.accessType;
    }

    public void setAccessType(AccessType accessType) {
        this.accessType = accessType;
    }

    /** The doc comment before the declaration, or null. */
    public astAussomDoc getDocNode() {
        return this.docNode;
    }

    public void setDocNode(astAussomDoc docNode) {
        this.docNode = docNode;
    }

    /** Code annotations before a class or function (@Test, @Timeout(500)): name to arguments. */
    public Map<String, List<String>> getAnnotations() {
        return this.annotations;
    }

    public void setAnnotations(Map<String, List<String>> annotations) {
        this.annotations = annotations;
    }
}

/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

/**
 * Kind of an AST node; each kind maps to one node class.
 */
public enum astNodeType {
    CLASS, FUNCTDEF, ARGLIST, STATEMENTLIST, IFELSE, CONDITIONBLOCK, WHILE, FOR, SWITCH, TRYCATCH,
    RETURN, BREAK, THROW, EXPRESSION, FUNCTCALL, NEWINST, VAR, OBJ, ETCETERA,
    NULL, BOOL, INT, DOUBLE, STRING, LIST, MAP, DOC
}

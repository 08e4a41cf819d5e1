/*
 * Walks an Aussom AST depth-first and hands each reachable node to a consumer before its
 * descendants. Only `walk` calls the visitor: it visits the node, then switches on its type to a
 * helper that passes each child part back to `walk`. So every part goes through the same null
 * check and exception guard. No state is kept between calls, and stack depth grows with how deeply
 * the tree nests.
 */
package com.jalsalix.aussomlsp.analysis;

import com.aussom.ast.astClass;
import com.aussom.ast.astConditionBlock;
import com.aussom.ast.astExpression;
import com.aussom.ast.astFor;
import com.aussom.ast.astFunctCall;
import com.aussom.ast.astFunctDef;
import com.aussom.ast.astFunctDefArgsList;
import com.aussom.ast.astIfElse;
import com.aussom.ast.astNewInst;
import com.aussom.ast.astNode;
import com.aussom.ast.astReturn;
import com.aussom.ast.astStatementList;
import com.aussom.ast.astSwitch;
import com.aussom.ast.astTryCatch;
import com.aussom.ast.astWhile;

import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * DFS AST walker: descends through class members and functions, function args
 * and bodies, statement lists, if/else-if/else, while, for, switch and try/catch
 * blocks, expression operands, call and new arguments and return values, and
 * follows each node's getChild() chain.
 */
public final class AstVisitor {

    private static final Logger LOG = Logger.getLogger(AstVisitor.class.getName());

    private AstVisitor() {}

    /**
     * Visit every node reachable from {@code root}, depth-first. The visitor is called
     * for the root itself, then for its descendants. Null nodes are skipped.
     */
    public static void walk(astNode node, Consumer<astNode> visitor) {
        // Helpers pass parts straight to walk without checking them, so this is the one guard for
        // absent parts, such as a missing else list or a missing for-loop step.
        if (node == null) return;
        // Never let one visitor failure abort the whole walk
        try { visitor.accept(node); } catch (Exception e) {
            // Only Exception is caught; an Error still ends the walk. After a logged failure,
            // descent into this node's children goes on.
            LOG.finest("Visitor threw on node " + node.getType() + ": " + e.getMessage());
        }

        // Statement and declaration cases replace getChild(); expression cases also follow it.
        switch (node.getType()) {
            // Member variables are visited before functions. getChild() is not followed for a
            // class.
            case CLASS:
                walkClass((astClass) node, visitor); break;
            // The helper calls walkArgs directly, so the argument-list node itself is never given
            // to the visitor, only its arguments.
            case FUNCTDEF:
                walkFunctDef((astFunctDef) node, visitor); break;
            case STATEMENTLIST:
                walkStatementList((astStatementList) node, visitor); break;
            case IFELSE:
                walkIfElse((astIfElse) node, visitor); break;
            case WHILE:
                walkWhile((astWhile) node, visitor); break;
            case FOR:
                walkFor((astFor) node, visitor); break;
            case TRYCATCH:
                walkTryCatch((astTryCatch) node, visitor); break;
            case CONDITIONBLOCK:
                walkConditionBlock((astConditionBlock) node, visitor); break;
            // All case values are visited first, then all bodies. So for two cases the order is
            // expr, value1, value2, body1, body2, not each value next to its body.
            case SWITCH:
                walk(((astSwitch) node).getExpr(), visitor);
                ((astSwitch) node).getCaseValues().forEach(v -> walk(v, visitor));
                ((astSwitch) node).getBodies().forEach(b -> walk(b, visitor)); break;
            // Reached when an argument list arrives through walk, such as a call's args. Here the
            // list node is visited, then each argument.
            case ARGLIST:
                walkArgs((astFunctDefArgsList) node, visitor); break;
            // For a node with left L, right R and child C, the order is the node, L's subtree, R's
            // subtree, then C's chain.
            case EXPRESSION:
                walk(((astExpression) node).getLeft(), visitor);
                walk(((astExpression) node).getRight(), visitor);
                walk(((astExpression) node).getOther(), visitor);
                walkChild(node, visitor); break;
            case FUNCTCALL:
                walk(((astFunctCall) node).getArgs(), visitor);
                walkChild(node, visitor); break;
            case NEWINST:
                walk(((astNewInst) node).getArgs(), visitor);
                walkChild(node, visitor); break;
            // If the reflective read fails, it yields null and descent stops here. getChild() is
            // not followed.
            case RETURN:
                walk(AstReflect.getReturnValue((astReturn) node), visitor); break;
            default:
                // Leaves and any type not listed above follow only their getChild() chain. Each
                // link adds a level of recursion.
                walkChild(node, visitor); break;
        }
    }

    /**
     * Members come in the iteration order of the map returned by getMembers().
     */
    private static void walkClass(astClass cls, Consumer<astNode> visitor) {
        // Member variables
        for (astNode member : cls.getMembers().values()) {
            walk(member, visitor);
        }
        // Functions
        for (astFunctDef funct : cls.getAllFunctions()) {
            walk(funct, visitor);
        }
    }

    private static void walkFunctDef(astFunctDef fdef, Consumer<astNode> visitor) {
        astFunctDefArgsList argList = fdef.getArgList();
        // walkArgs does not check for null itself, so this check must stay.
        if (argList != null) {
            walkArgs(argList, visitor);
        }
        astStatementList body = fdef.getInstructionList();
        if (body != null) {
            walk(body, visitor);
        }
    }

    private static void walkStatementList(astStatementList stmts, Consumer<astNode> visitor) {
        if (stmts == null) return;
        for (astNode stmt : stmts.getStatements()) {
            walk(stmt, visitor);
        }
    }

    private static void walkIfElse(astIfElse ifElse, Consumer<astNode> visitor) {
        astConditionBlock ifBlock = ifElse.getIfCondition();
        if (ifBlock != null) {
            // The if block goes to the helper directly, so its own node is not visited. Else-if
            // blocks go through walk and are visited as CONDITIONBLOCK nodes.
            walkConditionBlock(ifBlock, visitor);
        }
        for (astNode condNode : ifElse.getIfElseConditions()) {
            walk(condNode, visitor);
        }
        walk(ifElse.getElseInstructionList(), visitor);
    }

    private static void walkConditionBlock(astConditionBlock block, Consumer<astNode> visitor) {
        // Expression and body go through walk(), which returns early on null, so absent parts
        // need no check here.
        walk(block.getExpression(), visitor);
        walk(block.getInstructionList(), visitor);
    }

    private static void walkArgs(astFunctDefArgsList argList, Consumer<astNode> visitor) {
        // argList must be non-null here. Callers either check it first or come through walk's null
        // guard.
        for (astNode arg : argList.getArgs()) {
            walk(arg, visitor);
        }
    }

    private static void walkWhile(astWhile whl, Consumer<astNode> visitor) {
        walk(whl.getExpr(), visitor);
        walk(whl.getInstructions(), visitor);
    }

    private static void walkFor(astFor fr, Consumer<astNode> visitor) {
        walk(fr.getInit(), visitor);
        walk(fr.getCond(), visitor);
        // The step is visited before the body, so the visit order differs from the loop's run
        // order.
        walk(fr.getStep(), visitor);
        walk(fr.getBody(), visitor);
    }

    private static void walkTryCatch(astTryCatch tc, Consumer<astNode> visitor) {
        // The try list is visited before the catch list, and either may be absent.
        walk(tc.getTryInstList(), visitor);
        walk(tc.getCatchInstList(), visitor);
    }

    private static void walkChild(astNode node, Consumer<astNode> visitor) {
        walk(node.getChild(), visitor);
    }
}

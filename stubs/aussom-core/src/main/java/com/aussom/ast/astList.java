/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.ast;

import java.util.ArrayList;
import java.util.List;

/**
 * A list literal [a, b].
 */
public class astList extends astNode {
    private final List<astNode> items = new ArrayList<>();

    public astList() {
        super(astNodeType.LIST);
    }

    public List<astNode> getItems() {
        return this.items;
    }
}

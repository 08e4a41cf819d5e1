// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.ui.table;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * The host's table.
 */
public class JBTable extends JTable {
    public JBTable(TableModel model) {
        super(model);
    }
}

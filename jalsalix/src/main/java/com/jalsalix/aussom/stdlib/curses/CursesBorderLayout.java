/*
 * Wraps one Lanterna BorderLayout, created with the instance, so every getLayout call returns the
 * same layout manager.
 */
package com.jalsalix.aussom.stdlib.curses;

import com.googlecode.lanterna.gui2.BorderLayout;
import com.googlecode.lanterna.gui2.LayoutManager;

public class CursesBorderLayout implements CursesLayoutInt {

    private BorderLayout borderLayout = new BorderLayout();

    @Override
    public LayoutManager getLayout() {
        return borderLayout;
    }
}

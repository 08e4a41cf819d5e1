package com.jalsalix.aussom.stdlib.curses;

import com.googlecode.lanterna.gui2.LayoutManager;

/**
 * Interface for all of the curses layouts.
 */
public interface CursesLayoutInt {
    /**
     * Returns the Lanterna layout manager to apply to a container.
     */
    public LayoutManager getLayout();
}

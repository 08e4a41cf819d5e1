package com.jalsalix.aussom.stdlib.curses;

import com.googlecode.lanterna.gui2.AbstractComponent;

/**
 * Interface for a curses component.
 */
public interface CursesComponentInt {
    /**
     * Returns the Lanterna component that backs this wrapper, so it can be placed in containers.
     */
    public AbstractComponent getComponent();
}

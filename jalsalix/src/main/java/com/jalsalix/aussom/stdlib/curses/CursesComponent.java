package com.jalsalix.aussom.stdlib.curses;

import com.googlecode.lanterna.gui2.AbstractComponent;

/**
 * Base of the curses components: holds the Lanterna component that the wrapper puts in
 * containers.
 */
public class CursesComponent {
    /**
     * Stays null unless a subclass constructor assigns it, so getComponent on a bare base instance
     * returns null.
     */
    protected AbstractComponent component = null;

    public AbstractComponent getComponent() {
        return component;
    }
}

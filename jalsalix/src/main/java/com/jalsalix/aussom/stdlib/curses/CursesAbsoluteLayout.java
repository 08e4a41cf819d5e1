/*
 * Wraps one Lanterna AbsoluteLayout, created with the instance, and getLayout returns that same
 * object on every call.
 */
package com.jalsalix.aussom.stdlib.curses;

import com.googlecode.lanterna.gui2.AbsoluteLayout;
import com.googlecode.lanterna.gui2.LayoutManager;

public class CursesAbsoluteLayout implements CursesLayoutInt {

    private AbsoluteLayout layout = new AbsoluteLayout();

    @Override
    public LayoutManager getLayout() {
        return layout;
    }
}

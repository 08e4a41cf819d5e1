package com.jalsalix.aussom.stdlib.curses;

import com.aussom.Environment;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.googlecode.lanterna.gui2.Label;

import java.util.ArrayList;

public class CursesLabel extends CursesComponent implements CursesComponentInt {

    private Label label = new Label("");

    /**
     * Points the inherited component field at the label so callers get the same object.
     */
    public CursesLabel() {
        component = label;
    }

    public AussomType setText(Environment env, ArrayList<AussomType> args) {
        // The first argument must be an AussomString, otherwise the cast throws.
        String text = ((AussomString)args.get(0)).getValue();
        // The label is updated in place, so one already placed in a container shows the new text.
        label.setText(text);
        return new AussomNull();
    }

    public AussomType getText(Environment env, ArrayList<AussomType> args) {
        return new AussomString(label.getText());
    }
}

/*
 * Exposes a Lanterna KeyStroke to Aussom scripts: init stores the stroke, and each getter reads
 * one property of it and wraps the result as an Aussom value. None of the getters use the env or
 * args parameters. init has to run before any getter, because the key field starts out null.
 */
package com.jalsalix.aussom.stdlib.curses;

import com.aussom.Environment;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.googlecode.lanterna.input.KeyStroke;

import java.util.ArrayList;

/**
 * This is the aussom module class definition for a key stroke object.
 */
public class CursesKeyStroke {

    private KeyStroke key = null;

    public void init(KeyStroke Key) {
        this.key = Key;
    }

    public AussomType getChar(Environment env, ArrayList<AussomType> args) {
        // A key stroke that carries no character, such as an arrow key, gives null.
        return key.getCharacter() == null ? new AussomNull() : new AussomString(key.getCharacter().toString());
    }

    public AussomType getEventTime(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(key.getEventTime());
    }

    public AussomType getKeyType(Environment env, ArrayList<AussomType> args) {
        // The enum name of the key type is lowercased, so an Enter key gives "enter" and an
        // ArrowLeft key gives "arrowleft".
        return new AussomString(key.getKeyType().toString().toLowerCase());
    }

    public AussomType isAltDown(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(key.isAltDown());
    }

    public AussomType isCtrlDown(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(key.isCtrlDown());
    }

    public AussomType isShiftDown(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(key.isShiftDown());
    }

    public AussomType toString(Environment env, ArrayList<AussomType> args) {
        return new AussomString(key.toString());
    }
}

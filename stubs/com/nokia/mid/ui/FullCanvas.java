/*
 * Stand-in for the Nokia UI class of the same name, which no package registry serves: a small
 * working replacement on MIDP 2, holding only what the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that covers the whole screen. */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

/*
 * Stand-in for the Nokia UI API's FullCanvas (com.nokia.mid.ui), which no package registry
 * serves. Written from the game's own calls, on MIDP 2.0: a Canvas that takes the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

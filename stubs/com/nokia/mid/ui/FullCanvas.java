/*
 * Stand-in for the Nokia UI API's FullCanvas, written for this project from its callers: a Canvas
 * that takes the whole screen. No registry serves the Nokia UI API.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * addCommand is not refused here, unlike Nokia's FullCanvas, which throws IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

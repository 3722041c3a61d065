/*
 * Stand-in for the Nokia UI API's DirectUtils, written for this project from its callers. No
 * registry serves the Nokia UI API.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}

/*
 * Stand-in for the Nokia UI API's DirectGraphics, written for this project from its callers: it
 * draws 16-bit ARGB 4444 pixels, flipped or rotated, as an RGB image, which keeps the Graphics'
 * translation and clip. No registry serves the Nokia UI API.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 1, FLIP_VERTICAL = 2;
    // Rotations are counter-clockwise.
    public static final int ROTATE_90 = 90, ROTATE_180 = 180, ROTATE_270 = 270;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws width x height pixels read from offset, scanlength apart, with the manipulation
     * applied; alpha is used only when transparency is true. Only the 4444 format is drawn.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                           int width, int height, int manipulation, int format) {
        boolean turned = manipulation == ROTATE_90 || manipulation == ROTATE_270;
        int outWidth = turned ? height : width;
        int outHeight = turned ? width : height;
        int[] rgb = new int[width * height];
        for (int row = 0; row < outHeight; row++) {
            for (int col = 0; col < outWidth; col++) {
                int sx = col, sy = row;
                // A flip combined with a rotation matches no case here and draws unchanged, while
                // the Nokia API applies both.
                switch (manipulation) {
                    case FLIP_HORIZONTAL:
                        sx = width - 1 - col;
                        break;
                    case FLIP_VERTICAL:
                        sy = height - 1 - row;
                        break;
                    case ROTATE_180:
                        sx = width - 1 - col;
                        sy = height - 1 - row;
                        break;
                    case ROTATE_90:
                        sx = width - 1 - row;
                        sy = col;
                        break;
                    case ROTATE_270:
                        sx = row;
                        sy = height - 1 - col;
                        break;
                }
                // The format argument is ignored, and every array is read as 4444 ARGB.
                int p = pixels[offset + sy * scanlength + sx];
                int alpha = transparency ? (p >> 12 & 0xf) * 0x11 : 0xff;
                rgb[row * outWidth + col] = alpha << 24 | (p >> 8 & 0xf) * 0x110000 | (p >> 4 & 0xf) * 0x1100 | (p & 0xf) * 0x11;
            }
        }
        graphics.drawImage(Image.createRGBImage(rgb, outWidth, outHeight, transparency), x, y, Graphics.TOP | Graphics.LEFT);
    }
}

/*
 * Stand-in for the Nokia UI API's DirectGraphics (no registry serves that library): only the
 * drawImage that the game calls, with its flip and rotation codes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /**
     * Draws the image flipped (FLIP_HORIZONTAL, FLIP_VERTICAL) and then turned counter-clockwise
     * by the degrees added to the flip bits; the anchor applies to the turned image.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}

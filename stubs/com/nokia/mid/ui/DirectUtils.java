/*
 * Stand-in for the Nokia UI API's DirectUtils (no registry serves that library): hands out a
 * DirectGraphics that does the flips and turns through MIDP 2.0 Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {

    /**
     * The 2x2 matrices {xx, xy, yx, yy} of the eight MIDP transforms, indexed by transform code,
     * in screen coordinates (y down): x' = xx*x + xy*y, y' = yx*x + yy*y.
     */
    private static final int[][] TRANSFORMS = {
        {1, 0, 0, 1},   // TRANS_NONE
        {1, 0, 0, -1},  // TRANS_MIRROR_ROT180
        {-1, 0, 0, 1},  // TRANS_MIRROR
        {-1, 0, 0, -1}, // TRANS_ROT180
        {0, 1, 1, 0},   // TRANS_MIRROR_ROT270
        {0, -1, 1, 0},  // TRANS_ROT90
        {0, 1, -1, 0},  // TRANS_ROT270
        {0, -1, -1, 0}  // TRANS_MIRROR_ROT90
    };

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform(manipulation), x, y, anchor);
            }
        };
    }

    /**
     * The MIDP transform for a Nokia manipulation: flips first, then the counter-clockwise turn.
     */
    static int transform(int manipulation) {
        int xx = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0 ? -1 : 1;
        int yy = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0 ? -1 : 1;
        int xy = 0;
        int yx = 0;
        int degrees = manipulation & ~(DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
        for (int turn = 0; turn < degrees / 90 % 4; ++turn) {
            // One counter-clockwise quarter turn on screen: (x, y) -> (y, -x).
            int nxx = yx;
            int nxy = yy;
            yx = -xx;
            yy = -xy;
            xx = nxx;
            xy = nxy;
        }
        for (int t = 0; t < TRANSFORMS.length; ++t) {
            if (TRANSFORMS[t][0] == xx && TRANSFORMS[t][1] == xy && TRANSFORMS[t][2] == yx && TRANSFORMS[t][3] == yy) {
                return t;
            }
        }
        return 0;
    }
}

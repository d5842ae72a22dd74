/*
 * Draws the game's 2D graphics on a 176x208 canvas: whole images, sub-regions with Nokia
 * DirectGraphics flips and rotations, numbered sprite strips, digit counters, text helpers, a
 * progress bar, and 8x11 bitmap glyphs from a font resource loaded once in the static initializer.
 * Sprite and digit drawing share one strip per sprite set from SaveData.spriteImages, laid out by
 * spriteSizes, and pick a cell by clipping to it. setClipEnabled and setClip store an optional
 * rectangle that the two region methods apply. Each method that changes the clip resets it before
 * returning, to either the screen rectangle or a 30000-pixel square.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {
    /**
     * Scratch anchor for the region methods; each call resets it to 20 (TOP|LEFT) before adding
     * flip adjustments.
     */
    private static int anchor;
    /**
     * When clipEnabled is set, drawRegion replaces the clip with the stored rectangle and
     * drawRegionClipped intersects it with the screen.
     */
    private static boolean clipEnabled;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    // sprite dimensions table: {width, height, spacing} per sprite set
    private static final byte[][] spriteSizes = new byte[][] {
        { 19, 21, 20 },
        { 6, 8, 7 },
        { 6, 7, 5 },
        { 17, 16, 16 },
        { 8, 12, 9 },
        { 5, 7, 4 },
        { 24, 31, 20 }
    };

    /**
     * Scratch counter that drawDigits uses to count the digits of a value, so the value itself is
     * kept for drawing.
     */
    private static int number;

    /**
     * Raw glyph bitmaps: 12 bytes per glyph, one byte per row, most significant bit leftmost.
     */
    private static byte[] fontData;
    private static int fontOffset;
    private static int glyphX;
    private static int glyphY;

    /**
     * One colour per glyph row; drawGlyph uses the first 11 entries of a set.
     */
    private static final int[][] palette = new int[][] {
        { 0xFEFBE0, 0xFEFBE0, 0xFBEFCA, 0xF5DBA6, 0xF5DBA6, 0xEDB069, 0xEDB069, 0xEDB069, 0xE37E53, 0xD95051, 0xD95051 },
        { 0xA7FDFA, 0xA7FDFA, 0xA7FDFA, 0x5AF8FA, 0x2FF3FA, 0x03DFF7, 0x03DFF7, 0x03DFF7, 0x00B4F0, 0x048DEA, 0x048DEA },
        { 0xFF3D9E, 0xFF3D9E, 0xFF3D9E, 0xFD1E79, 0xFD1E79, 0xFF3700, 0xFF3700, 0xFF3700, 0xFF3700, 0xFF3700, 0xFF3700 }
    };

    static {
        // The resource holds a 4-byte big-endian length followed by that many bytes. If a read
        // throws, the stack trace is printed and loading is not retried.
        if (fontData == null) {
            // The path starts with a slash, so the splash screen's class resolves it from the root
            // of the application's resources.
            DataInputStream stream = new DataInputStream(
                    SplashScreen.getInstance().getClass().getResourceAsStream("/u/font.hy"));
            try {
                fontData = new byte[stream.readInt()];
                stream.readFully(fontData);
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void drawSoftKeys(Graphics g) {
        // Both labels sit one line height above y 202 in green. Anchor 20 (TOP|LEFT) puts one at
        // the left edge, and anchor 24 (TOP|RIGHT) at x 176 puts the other at the right edge.
        drawColoredText(g, "Phải", 0, 202 - Metrics.lineHeight, 20, 0xFF00);
        drawColoredText(g, "Không", 0xB0, 202 - Metrics.lineHeight, 24, 0xFF00);
    }

    public static void drawImage(Graphics g, Image image, int flip, int x, int y, int anchor) {
        // The clip is narrowed to the screen for the draw and then widened to 30000x30000, so any
        // clip the caller had set is not restored.
        g.setClip(0, 0, 176, 208);
        // flip is ignored; the image is always drawn untransformed
        int transform = 0;
        if (transform == 0) {
            g.drawImage(image, x, y, anchor);
        } else {
            DirectUtils.getDirectGraphics(g).drawImage(image, x, y, anchor, getTransform(transform));
        }
        g.setClip(0, 0, 30000, 30000);
    }

    /**
     * Maps flip code 0 to 7 onto DirectGraphics transform flags. Codes 1 to 3 are the horizontal,
     * vertical and double mirrors, and 4 to 7 involve quarter-turn rotations. Any other code gives
     * no transform.
     */
    private static final int getTransform(int type) {
        switch (type) {
        case 1:
            return DirectGraphics.FLIP_HORIZONTAL;
        case 2:
            return DirectGraphics.FLIP_VERTICAL;
        case 3:
            return DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL;
        case 4:
            return DirectGraphics.ROTATE_270;
        case 5:
            return DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_90;
        case 6:
            return DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_270;
        case 7:
            return DirectGraphics.ROTATE_90;
        default:
            return 0;
        }
    }

    /**
     * Draws the regionW by regionH area at (srcX, srcY) of image at (destX, destY). It clips to
     * the destination rectangle and offsets the whole image so that the wanted area falls inside
     * the clip. Afterwards the clip is reset to 30000x30000.
     */
    public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int regionW, int regionH, int flip, int destX, int destY) {
        // Empty or negative regions draw nothing and leave the clip untouched.
        if (regionW <= 0 || regionH <= 0) {
            return;
        }
        // Without a stored clip, the clip already on g stays in force and the clipRect calls below
        // intersect with it.
        if (clipEnabled) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        anchor = 20;
        if (flip == 0) {
            g.clipRect(destX, destY, regionW, regionH);
            g.drawImage(image, destX - srcX, destY - srcY, anchor);
        } else if (flip < 4) {
            // A horizontal mirror anchors the image at its right edge. Example: srcX 10 and
            // regionW 5 give srcX -15, so the right edge lands at destX+15 and source columns 10
            // to 15 appear reversed across destX to destX+5.
            if ((flip & 1) != 0) {
                srcX = -srcX - regionW;
                anchor += 4;
            }
            // A vertical mirror likewise anchors at the bottom edge (anchor 36), with srcY negated
            // the same way.
            if ((flip & 2) != 0) {
                srcY = -srcY - regionH;
                anchor += 16;
            }
            g.clipRect(destX, destY, regionW, regionH);
            DirectUtils.getDirectGraphics(g).drawImage(image, destX - srcX, destY - srcY, anchor, getTransform(flip));
        } else {
            // Codes 4 to 7 rotate a quarter turn, so width and height swap. The clip is regionH
            // wide and regionW high, srcY offsets the x position and srcX offsets y. Bit 1 set
            // moves the anchor to the bottom and bit 2 clear moves it to the right, each with its
            // source coordinate negated.
            if ((flip & 1) != 0) {
                srcX = -srcX - regionW;
                anchor += 16;
            }
            if ((flip & 2) == 0) {
                srcY = -srcY - regionH;
                anchor += 4;
            }
            g.clipRect(destX, destY, regionH, regionW);
            DirectUtils.getDirectGraphics(g).drawImage(image, destX - srcY, destY - srcX, anchor, getTransform(flip));
        }
        g.setClip(0, 0, 30000, 30000);
    }

    public static void setClipEnabled(boolean enabled) {
        clipEnabled = enabled;
    }

    public static void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    /**
     * Places the region the same way as drawRegion. The clip first becomes the full 176x208 screen
     * and the stored clip is intersected with it, so any clip the caller left on g is discarded.
     */
    public static void drawRegionClipped(Graphics g, Image image, int srcX, int srcY, int regionW, int regionH, int flip, int destX, int destY) {
        if (regionW <= 0 || regionH <= 0) {
            return;
        }
        g.setClip(0, 0, 176, 208);
        if (clipEnabled) {
            g.clipRect(clipX, clipY, clipWidth, clipHeight);
        }
        anchor = 20;
        if (flip == 0) {
            g.clipRect(destX, destY, regionW, regionH);
            g.drawImage(image, destX - srcX, destY - srcY, anchor);
        } else if (flip < 4) {
            if ((flip & 1) != 0) {
                srcX = -srcX - regionW;
                anchor += 4;
            }
            if ((flip & 2) != 0) {
                srcY = -srcY - regionH;
                anchor += 16;
            }
            g.clipRect(destX, destY, regionW, regionH);
            DirectUtils.getDirectGraphics(g).drawImage(image, destX - srcX, destY - srcY, anchor, getTransform(flip));
        } else {
            if ((flip & 1) != 0) {
                srcX = -srcX - regionW;
                anchor += 16;
            }
            if ((flip & 2) == 0) {
                srcY = -srcY - regionH;
                anchor += 4;
            }
            g.clipRect(destX, destY, regionH, regionW);
            DirectUtils.getDirectGraphics(g).drawImage(image, destX - srcY, destY - srcX, anchor, getTransform(flip));
        }
        g.setClip(0, 0, 30000, 30000);
    }

    /**
     * Draws cell frame+10 of a sprite set's strip with (x, y) as the anchor point. Horizontal
     * anchoring uses the spacing column and vertical anchoring uses the height. Example: set 0
     * with anchor 3 (centre) shifts x by 20>>1 = 10 and y by 21>>1 = 10. Anchors not listed, such
     * as 20, draw from the top-left.
     */
    public static void drawSprite(Graphics g, int frame, int x, int y, int spriteType, int anchor) {
        switch (anchor) {
        case 6:
            y -= spriteSizes[spriteType][1] >> 1;
            break;
        case 10:
            x -= spriteSizes[spriteType][2];
            y -= spriteSizes[spriteType][1] >> 1;
            break;
        case 17:
            x -= spriteSizes[spriteType][2] >> 1;
            break;
        case 3:
            x -= spriteSizes[spriteType][2] >> 1;
            y -= spriteSizes[spriteType][1] >> 1;
            break;
        case 24:
            x -= spriteSizes[spriteType][2];
            break;
        case 33:
            x -= spriteSizes[spriteType][2] >> 1;
            y -= spriteSizes[spriteType][1];
            break;
        case 36:
            y -= spriteSizes[spriteType][1];
            break;
        case 40:
            x -= spriteSizes[spriteType][2];
            y -= spriteSizes[spriteType][1];
            break;
        }

        // The clip is one cell wide, and shifting the strip left by whole cell widths leaves only
        // the chosen cell visible. The clip then returns to the screen.
        g.setClip(x, y, spriteSizes[spriteType][0], spriteSizes[spriteType][1]);
        // Cells 0..9 of each strip are digits for drawDigits, so frame 0 is cell 10.
        g.drawImage(SaveData.spriteImages[spriteType], x - (frame + 10) * spriteSizes[spriteType][0], y, 20);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Draws value in decimal from cells 0 to 9, right to left. The switch moves x to the right end
     * of the number by counting its digits, and the draw loop steps left by the spacing before
     * each digit. Example: value 123, set 1 (6, 8, 7), anchor 20, x 0: x becomes 21, then 3 is
     * drawn at 14, 2 at 7 and 1 at 0. Zero still draws one digit.
     */
    public static void drawDigits(Graphics g, int value, int x, int y, int spriteType, int anchor) {
        number = value;
        // Right-anchored cases (10, 40) need no horizontal shift, and centred cases move by half
        // the spacing per digit.
        switch (anchor) {
        case 17:
            do { x += spriteSizes[spriteType][2] >> 1; } while ((number /= 10) != 0);
            break;
        case 36:
            do { x += spriteSizes[spriteType][2]; } while ((number /= 10) != 0);
            y -= spriteSizes[spriteType][1];
            break;
        case 33:
            do { x += spriteSizes[spriteType][2] >> 1; } while ((number /= 10) != 0);
            y -= spriteSizes[spriteType][1];
            break;
        case 3:
            do { x += spriteSizes[spriteType][2] >> 1; } while ((number /= 10) != 0);
            y -= spriteSizes[spriteType][1] >> 1;
            break;
        case 6:
            do { x += spriteSizes[spriteType][2]; } while ((number /= 10) != 0);
            y -= spriteSizes[spriteType][1] >> 1;
            break;
        // Anchor 0 is handled the same as 0x14 (TOP|LEFT).
        case 0:
        case 0x14:
            do { x += spriteSizes[spriteType][2]; } while ((number /= 10) != 0);
            break;
        case 10:
            y -= spriteSizes[spriteType][1] >> 1;
            break;
        case 40:
            y -= spriteSizes[spriteType][1];
            break;
        }
        do {
            x -= spriteSizes[spriteType][2];
            g.setClip(x, y, spriteSizes[spriteType][0], spriteSizes[spriteType][1]);
            // Shifting the strip left by digit times the cell width puts that digit's cell under
            // the one-cell clip.
            g.drawImage(SaveData.spriteImages[spriteType], x - value % 10 * spriteSizes[spriteType][0], y, 20);
        } while ((value /= 10) != 0);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the pair as current, separator, max using sprite set 2. Row 2 also draws cell 4 of the
     * strip 20 pixels right of the separator.
     */
    public static void drawStatusRow(Graphics g, int current, int max, int x, int y, int row) {
        // Separator centred at x; current ends 3 px left of it and max starts 3 px right of it.
        drawSprite(g, 0, x, y, 2, 33);
        drawDigits(g, current, x - 3, y, 2, 40);
        drawDigits(g, max, x + 3, y, 2, 36);
        if (row == 2) {
            drawSprite(g, 4, x + 20, y, 2, 33);
        }
    }

    public static void fillRectColor(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void drawColoredText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws value as text centred on x with its baseline at y (anchor 0x41), in red, yellow or
     * blue for types 0 to 2. Type 3 writes a fixed word, green for value 0 and blue otherwise.
     * Other types draw nothing.
     */
    public static void drawStatus(Graphics g, int type, int value, int x, int y) {
        switch (type) {
        case 0:
            g.setColor(0xFF0000);
            g.drawString(String.valueOf(value), x, y, 0x41);
            break;
        case 1:
            g.setColor(0xFFFF00);
            g.drawString(String.valueOf(value), x, y, 0x41);
            break;
        case 2:
            g.setColor(0xFF);
            g.drawString(String.valueOf(value), x, y, 0x41);
            break;
        case 3:
            switch (value) {
            case 0:
                g.setColor(0xFF00);
                g.drawString("miss", x, y, 0x41);
                break;
            default:
                g.setColor(0xFF);
                g.drawString("其他状态", x, y, 0x41);
                break;
            }
            break;
        }
    }

    /**
     * Builds an outline by drawing the text in white at each of the eight one-pixel neighbours of
     * (88, 204). The last copy goes in red at the centre, so the fill lands on top.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outlineColor, int textColor) {
        g.setFont(Metrics.font);
        g.setColor(0xFFFFFF);
        g.drawString(text, 88, 0xCB, 0x41);
        g.drawString(text, 87, 0xCC, 0x41);
        g.drawString(text, 87, 0xCB, 0x41);
        g.drawString(text, 87, 205, 0x41);
        g.drawString(text, 89, 0xCB, 0x41);
        g.drawString(text, 88, 205, 0x41);
        g.drawString(text, 89, 0xCC, 0x41);
        g.drawString(text, 89, 205, 0x41);
        g.setColor(0xFF0000);
        g.drawString(text, 88, 0xCC, 0x41);
    }

    /**
     * Plots one 8x11 glyph pixel by pixel. Row r takes the colour palette[colorSet][r], which
     * gives a vertical gradient. colorSet -1 keeps the colour already on g, which lets callers
     * draw glyphs in a single colour.
     */
    public static void drawGlyph(Graphics g, int glyph, int colorSet, int x, int y) {
        // Each glyph occupies 12 bytes, and only the first 11 are read as rows.
        fontOffset = glyph * 12;
        for (int row = 0; row < 11; row++) {
            if (colorSet != -1) {
                g.setColor(palette[colorSet][row]);
            }
            for (int col = 0; col < 8; col++) {
                // Bit 7 is the leftmost column, so column c tests the mask 1 << (7 - c).
                if ((fontData[fontOffset] & (1 << 7 - col)) != 0) {
                    glyphX = x + col;
                    glyphY = y + row;
                    g.drawLine(glyphX, glyphY, glyphX, glyphY);
                }
            }
            fontOffset++;
        }
    }

    /**
     * Draws a row of glyph indices 8 pixels apart. Anchor 2 shifts left by half the row width (4
     * pixels per glyph) and then falls through to anchor 1's 6-pixel lift. Anchor 3 shifts left
     * the same way and lifts 12 pixels. Example: 5 glyphs with anchor 2 at x 88 start at 68. Other
     * anchors draw from (x, y) as given.
     */
    public static void drawSprites(Graphics g, short[] glyphs, int colorSet, int x, int y, int anchor) {
        switch (anchor) {
        case 2:
            x -= glyphs.length << 2;
        case 1:
            y -= 6;
            break;
        case 3:
            x -= glyphs.length << 2;
            y -= 12;
            break;
        }
        for (int i = 0; i < glyphs.length; i++) {
            drawGlyph(g, glyphs[i], colorSet, x, y);
            x += 8;
        }
    }

    /**
     * Draws a bar under world point (x, y), converted to screen coordinates by subtracting the
     * camera offset. It draws a black outline, a grey 24x2 background, then a fill of
     * current*24/max pixels as one lighter and one darker red row. Example: current 5 and max 10
     * fill 12 pixels.
     */
    public static void drawProgressBar(Graphics g, int current, int max, int x, int y) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0x0);
        g.drawRect(x - GameScreen.cameraX - 13, y - GameScreen.cameraY - 2, 25, 3);
        g.setColor(0x444444);
        g.fillRect(x - GameScreen.cameraX - 12, y - GameScreen.cameraY - 1, 24, 2);
        g.setColor(0xF23A1F);
        g.fillRect(x - GameScreen.cameraX - 12, y - GameScreen.cameraY - 1, current * 24 / max, 1);
        g.setColor(0x9D2719);
        g.fillRect(x - GameScreen.cameraX - 12, y - GameScreen.cameraY, current * 24 / max, 1);
        g.setClip(0, 0, 30000, 30000);
    }
}

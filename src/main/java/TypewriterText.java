/*
 * Runs a single dialog box that reveals text one visible character per frame, pages it two rows at
 * a time, and draws it in one of several layouts chosen by mode. A start method stores the text,
 * resets the reveal state and sets GameScreen.showDialog. paint is then called each frame to
 * advance the reveal and draw the box. update handles the confirm key to finish a page, turn to
 * the next one, or close the box. A separate ticker, started by startScroll and drawn by
 * paintScroll, counts frames down and clears GameScreen.showScrollText when it reaches zero.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TypewriterText {
    private static TypewriterText instance;
    /**
     * Text being shown. A backslash is followed by one colour-code character, and paged and
     * single-line drawing skip both.
     */
    private char[] chars;
    private char[] subtitle;
    private char[] tailChars;
    private short[] icons;
    private String scrollText;
    private int pageIndex;
    /**
     * chars from pageStart up to charPos are drawn. tick counts revealed visible characters, so
     * tick % pageStep marks a full page.
     */
    private int charPos;
    private int pageStep;
    private int columns;
    private int offsetX;

    /**
     * 0 while a page is being revealed, 1 once it is complete and waiting for the key.
     */
    private int state = 0;
    private int blinkTimer = 0;
    private int color = 0xFFFFFF;
    private int iconColor = 0xFFFFFF;
    /**
     * Colour in force after the last escape drawn; update makes it the colour of the next page.
     */
    private int carryColor = 0xFFFFFF;

    private int tick;
    private int pageStart;
    private int popupHeight;

    /**
     * Rows read in the constructor; findCode matches the first two bytes of each row.
     */
    public static byte[][] table;

    /**
     * Layout selector, set by the start methods and read by paint.
     */
    private byte mode = 0;
    private String caption = "";

    /**
     * Shared by the scrolling line of mode 5, the popup line of mode 9 and the ticker, each of
     * which wraps it at its own limits.
     */
    private int scrollX = 20;
    private int scrollColor;
    private int scrollFrames = 0;

    /**
     * The shared table is loaded only while it is null. If reading throws, table stays null.
     */
    private TypewriterText() {
        if (table == null) {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/s/nh.hy"));
            try {
                table = DataReader.readTable(stream);
                stream.close();
            } catch (IOException e) {
                // table stays unset when the resource cannot be read
            }
        }
    }

    public static TypewriterText getInstance() {
        if (instance == null) {
            instance = new TypewriterText();
        }
        return instance;
    }

    /**
     * Moves scrollX left by delta and wraps it to resetX once it drops below limit. Example: mode
     * 5 steps by 2 and restarts at 174 after passing -186.
     */
    private int advanceScroll(int resetX, int limit, int delta) {
        scrollX -= delta;
        if (scrollX < limit) {
            scrollX = resetX;
        }
        return scrollX;
    }

    public final void paint(Graphics g) {
        // state machine drives reveal
        switch (state) {
        case 0:
            // typewriter reveal
            if (chars[charPos] == '\\') {
                // escape sequence: colour code
                charPos += 2;
            }
            charPos++;
            tick++;
            // The reveal stops at a page boundary, which comes every pageStep visible characters
            // (two rows), or at the end of the text.
            if (tick % pageStep == 0 || charPos == chars.length) {
                state = 1;
            }
            break;
        case 1:
            // waiting for key press
            blinkTimer = ++blinkTimer > 10 ? 0 : blinkTimer;
            break;
        }

        switch (mode) {
        case -1:
        case 0:
            // With a caption, a frame above the text box shows it. Control then falls into the
            // paged layout shared with modes 2 and 3.
            if (!caption.equals("")) {
                GameMenuScreen.getInstance().paintFrame(g, 12, 0, 109, 176, 25);
                SpriteRenderer.drawColoredText(g, caption, caption.length() * 5, 122 - Metrics.yOffset, 17, 0x00FFFFFF);
            }
        case 2:
        case 3:
            GameMenuScreen.getInstance().paintFrame(g, 19, 0, 134, 176, 74);
            // n counts visible cells on this page, so escapes take no space. Cell n - pageStart
            // sits at column (n - pageStart) % columns and row (n - pageStart) / columns, with
            // rows 25 pixels apart.
            int n = pageStart;
            g.setColor(color);
            for (int i = pageStart; i < charPos; i++) {
                if (chars[i] == '\\') {
                    // Kept in carryColor so the next page opens in the last escape colour.
                    carryColor = Metrics.parseColor(chars[i + 1], color);
                    g.setColor(carryColor);
                    i += 2;
                }
                g.drawChar(chars[i], 15 + offsetX + (n - pageStart) % columns * Metrics.charWidth,
                        155 - Metrics.yOffset + (n - pageStart) / columns * 25, 0x14);
                n++;
            }
            // blinking indicator triangle
            if (state == 1 && blinkTimer > 5) {
                g.setColor(0xFF00);
                g.fillTriangle(88, 203, 83, 200, 93, 200);
            }
            return;

        case 1:
            GameMenuScreen.getInstance().paintFrame(g, 15, 32, 82, 112, 52);
            g.setColor(color);
            // The whole text is drawn on one line centred on x 88, with no paging.
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == '\\') {
                    carryColor = Metrics.parseColor(chars[i + 1], color);
                    g.setColor(carryColor);
                    i += 2;
                }
                g.drawChar(chars[i], 88 - (Metrics.charWidth * chars.length >> 1) + i * Metrics.charWidth,
                        106 - Metrics.yOffset, 0x14);
            }
            return;

        case 4:
            GameMenuScreen.getInstance().paintFrame(g, 15, 0, 67, 176, 72);
            g.setColor(color);
            g.drawChars(chars, 0, chars.length, 88, 92 - Metrics.yOffset, 0x11);
            g.drawChars(subtitle, 0, subtitle.length, 88, 116 - Metrics.yOffset, 0x11);
            return;

        case 5:
            // single line, scrolls when longer than 20 chars
            GameMenuScreen.getInstance().paintFrame(g, 15, 1, 75, 174, 56);
            g.setColor(color);
            g.setClip(3, 75, 171, 56);
            // Text longer than 20 characters scrolls left two pixels a frame inside the clip.
            // Shorter text stays centred.
            if (chars.length > 20) {
                g.drawChars(chars, 0, chars.length, 88 + advanceScroll(174, -186, 2), 104 - Metrics.yOffset, 0x11);
            } else {
                g.drawChars(chars, 0, chars.length, 88, 104 - Metrics.yOffset, 0x11);
            }
            return;

        case 6:
            // whole text laid out in a grid
            GameMenuScreen.getInstance().paintFrame(g, 15, 1, 50, 174, 101);
            g.setColor(color);
            // Draws every character in a grid with rows lineHeight apart and no escape handling.
            for (short i = 0; i < chars.length; i++) {
                g.drawChar(chars[i], 8 + offsetX + i % columns * Metrics.charWidth, 64 + i / columns * Metrics.lineHeight,
                        0x14);
            }
            return;

        case 7:
            // icon text
            GameMenuScreen.getInstance().paintFrame(g, 15, 0, 67, 176, 72);
            g.setColor(color);
            g.drawChars(chars, 0, chars.length, 88, 92 - Metrics.yOffset, 0x11);
            g.setColor(iconColor);
            // colorSet -1 makes the glyphs use the iconColor set just before.
            SpriteRenderer.drawSprites(g, icons, -1, 88, 116, 2);
            return;

        // Popup listing a recipe's entries, with pageStart holding the recipe index. The box is
        // centred on y 104 and is popupHeight tall. A fixed line scrolls across its top one pixel
        // a frame, and the entries fill two columns at x 53 and 141, 13 pixels per row.
        case 9:
            // popup with entry list
            GameMenuScreen.getInstance().paintFrame(g, 15, 0, 104 - (popupHeight >> 1) - 10, 176,
                    popupHeight + 12);
            g.setColor(0xFFFFFF);
            g.setClip(2, 104 - (popupHeight >> 1) - 10, 173, popupHeight + 12);
            g.drawString("Tiếc thật,chưa thể đạt được", 88 + advanceScroll(170, -176, 1), 104 - (popupHeight >> 1) + 4,
                    0x11);
            // i & 1 picks the column and i >> 1 the row.
            for (byte i = 0; i < SaveData.recipes[pageStart].length; i++) {
                GameMenuScreen.getInstance().paintStatRow(g, SaveData.recipes[pageStart][i][0], SaveData.recipes[pageStart][i][1],
                        53 + 88 * (i & 1), 104 - (popupHeight >> 1) + 6 + Metrics.lineHeight + (i >> 1) * 13,
                        SaveData.recipes[pageStart][i][2], 0);
            }
            return;

        case 10:
            // icon text + chars (different layout)
            GameMenuScreen.getInstance().paintFrame(g, 15, 0, 67, 176, 72);
            g.setColor(color);
            g.drawChars(chars, 0, chars.length, 88, 92 - Metrics.yOffset, 0x11);
            g.setColor(iconColor);
            SpriteRenderer.drawSprites(g, icons, -1, 88, 116, 2);
            g.setColor(color);
            g.drawChars(tailChars, 0, tailChars.length, 136 + chars.length, 106, 0x11);
            return;

        default:
            return;
        }
    }

    // advance or close on key press
    public final void update() {
        if (Game.keyPressed(4112)) {
            switch (state) {
            case 0:
                // complete the entire page
                do {
                    // Steps exactly as paint does, so the page ends at the same boundary whether
                    // it was revealed frame by frame or by the key.
                    if (chars[charPos] == '\\') {
                        charPos += 2;
                    }
                    charPos++;
                    tick++;
                } while (tick % pageStep != 0 && charPos != chars.length);
                state = 1;
                return;

            case 1:
                // advance to next page or close; a popup has no pages and closes at once
                if (mode == 9 || charPos == chars.length) {
                    GameScreen.showDialog = false;
                }
                // The next page starts where this one ended and takes the last escape colour. The
                // state returns to 0 even when the box has just been closed.
                pageStart = charPos;
                pageIndex++;
                color = carryColor;
                state = 0;
                return;

            default:
                return;
            }
        }
    }

    /**
     * For type 0, counts 0, 1 and 2 map to 2, 3 and 1, and any other count gives 0. For any other
     * type the result is -1 when some table row starts with type and count, otherwise 0.
     */
    public static byte findCode(byte type, byte count) {
        if (type == 0) {
            switch (count) {
            case 0:
                return 2;
            case 1:
                return 3;
            case 2:
                return 1;
            }
        } else {
            for (int i = 0; i < table.length; i++) {
                if (table[i][0] == type && table[i][1] == count) {
                    return -1;
                }
            }
        }
        return 0;
    }

    /**
     * Modes 2 and 3 start in red and yellow, and the other paged modes in white. The page is 146
     * pixels wide. Example: with charWidth 12, columns is 12, offsetX is (146 - 144) >> 1 = 1, and
     * a page holds 24 characters.
     */
    public final void startText(int type, char[] text) {
        mode = (byte) type;
        switch (type) {
        case 2:
            color = 0xFF0000;
            break;
        case 3:
            color = 0xFFFF00;
            break;
        case 6:
            color = 0xFFFFFF;
            chars = text;
            // The grid layout shows everything at once, so it starts in the waiting state with the
            // whole text revealed. pageStart is left as it was.
            state = 1;
            pageIndex = 0;
            charPos = text.length;
            blinkTimer = 0;
            tick = 0;
            // Same sizing over 160 pixels: charWidth 12 gives 13 columns and offsetX 2.
            columns = 0xA0 / Metrics.charWidth;
            offsetX = 0xA0 - Metrics.charWidth * columns >> 1;
            pageStep = columns << 1;
            GameScreen.showDialog = true;
            return;
        default:
            color = 0xFFFFFF;
            break;
        }
        chars = text;
        carryColor = color;
        tick = 0;
        pageIndex = 0;
        charPos = 0;
        pageStart = 0;
        state = 0;
        blinkTimer = 0;
        columns = 146 / Metrics.charWidth;
        offsetX = 146 - Metrics.charWidth * columns >> 1;
        pageStep = columns << 1;
        GameScreen.showDialog = true;
    }

    /**
     * The height fits ceil(entries / 2) rows of 14 pixels plus one line and 22 pixels of margin,
     * so 3 entries give 28 + lineHeight + 22. Starting in state 1 skips the reveal, so the first
     * key press closes the popup.
     */
    public final void startPopup(int recipeIndex) {
        mode = 9;
        state = 1;
        popupHeight = (SaveData.recipes[recipeIndex].length + 1 >> 1) * 14 + Metrics.lineHeight + 22;
        pageStart = recipeIndex;
        GameScreen.showDialog = true;
    }

    /**
     * The caption is stored before startText, so modes -1 and 0 draw it above the text.
     */
    public final void startCaption(int type, char[] text, String label) {
        caption = label;
        startText(type, text);
    }

    /**
     * Mode 7 shows a white line with a row of glyphs under it, drawn in red through iconColor. The
     * reveal state is reset so update pages through chars as it does for other text.
     */
    public final void startIcons(char[] text, short[] iconArray, int unused) {
        mode = 7;
        pageIndex = 0;
        charPos = 0;
        state = 0;
        blinkTimer = 0;
        chars = text;
        icons = iconArray;
        color = 0xFFFFFF;
        carryColor = 0xFFFFFF;
        iconColor = 0xFF0000;
        columns = 146 / Metrics.charWidth;
        pageStep = columns << 1;
        GameScreen.showDialog = true;
    }

    /**
     * Mode 10 also draws trailing characters beside the glyphs and takes the glyph colour from the
     * caller.
     */
    public final void startIconsAndText(char[] mainText, short[] iconArray, char[] trailing, int iconColor) {
        mode = 10;
        pageIndex = 0;
        charPos = 0;
        state = 0;
        blinkTimer = 0;
        chars = mainText;
        icons = iconArray;
        tailChars = trailing;
        color = 0xFFFFFF;
        carryColor = 0xFFFFFF;
        this.iconColor = iconColor;
        columns = 146 / Metrics.charWidth;
        pageStep = columns << 1;
        GameScreen.showDialog = true;
    }

    /**
     * Mode 4 draws two centred lines, line1 above line2, with no paging.
     */
    public final void startTwoLines(char[] line1, char[] line2) {
        mode = 4;
        pageIndex = 0;
        charPos = 0;
        state = 0;
        blinkTimer = 0;
        chars = line1;
        subtitle = line2;
        color = 0xFFFFFF;
        columns = 146 / Metrics.charWidth;
        pageStep = columns << 1;
        GameScreen.showDialog = true;
    }

    /**
     * Runs the ticker for frames calls of paintScroll. scrollX is not reset, so the text continues
     * from the shared scroll position.
     */
    public final void startScroll(String text, int frames) {
        scrollColor = 0xFFFFFF;
        scrollText = text;
        scrollFrames = frames;
        GameScreen.showScrollText = true;
    }

    public final void paintScroll(Graphics g) {
        // The frame is 8 characters wide and centred on x 88. The clip sits 5 pixels inside it on
        // the left and at least that far inside on the right.
        GameMenuScreen.getInstance().paintFrame(g, 15, 88 - (Metrics.charWidth << 2), 26, Metrics.charWidth << 3, 30);
        g.setColor(scrollColor);
        g.setClip(93 - (Metrics.charWidth << 2), 26, (Metrics.charWidth << 3) - 10, 30);
        g.drawString(scrollText, 88 + scrollX, 41 - Metrics.yOffset, 0x11);
        // The text moves one pixel left per call and restarts at 90 once scrollX falls below
        // -length*5.
        advanceScroll(90, -scrollText.length() * 5, 1);
        g.setClip(0, 0, 176, 208);
        // Counts frames down. At zero the ticker hides itself, and a start value of 0 or less
        // hides it after one frame.
        if (--scrollFrames <= 0) {
            scrollFrames = 0;
            GameScreen.showScrollText = false;
        }
    }
}

import javax.microedition.lcdui.Font;

/**
 * Text measures of the phone font.
 */
public final class Metrics {

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int fontHeight = font.getHeight();
    /**
     * Two pixels of spacing between lines.
     */
    public static int lineHeight = fontHeight + 2;
    public static int lineSpacing = fontHeight;
    /**
     * Half the font height: subtracted from a row's middle to centre a line in it.
     */
    public static int yOffset = fontHeight >> 1;
    /**
     * Widest glyph, the cell width of text grids.
     */
    public static int charWidth = font.charWidth('W');

    /**
     * Colour of a text escape: r red, g green, b blue, y yellow, w white; others keep the default.
     */
    public static int parseColor(char code, int defaultColor) {
        // Unknown codes keep the default colour instead of failing.
        switch (code) {
            case 'r': return 0xFF0000;
            case 'g': return 0x00FF00;
            case 'b': return 0x0000FF;
            case 'y': return 0xFFFF00;
            case 'w': return 0xFFFFFF;
            default: return defaultColor;
        }
    }
}

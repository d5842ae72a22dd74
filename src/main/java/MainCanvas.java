import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas: scenes draw into a 176x208 buffer that is kept between frames, and
 * key events go to Game as key masks.
 */
public final class MainCanvas extends Canvas {

    /**
     * 48 rows below the screen: MicroEmulator's drawRGB neither clips nor translates, and the HUD's
     * cooldown mask is drawn below row 208 while the bottom bar slides away. A phone clips it.
     */
    private final Image buffer = Image.createImage(176, 256);

    public void frame() {
        // getGraphics gives a fresh Graphics each frame, so a clip, translation or colour left by
        // a scene does not carry over.
        Game.getInstance().frame(this.buffer.getGraphics());
        repaint();
        // serviceRepaints waits until paint has run, so the next frame does not draw into the
        // buffer while it is copied.
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        // Clears any screen area outside 176x208.
        g.fillRect(0, 0, getWidth(), getHeight());
        // Only the top 176x208 of the buffer is the screen.
        g.drawRegion(this.buffer, 0, 0, 176, 208, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        Game.press(Game.keyMask(keyCode, gameAction(keyCode)));
    }

    protected void keyReleased(int keyCode) {
        Game.release(Game.keyMask(keyCode, gameAction(keyCode)));
    }

    private int gameAction(int keyCode) {
        try {
            // getGameAction throws IllegalArgumentException for an invalid key code; 0 maps to no
            // action.
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}

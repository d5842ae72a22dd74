import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas: scenes draw into a 176x208 buffer that is kept between frames, and
 * key events go to Game as key masks.
 */
public final class MainCanvas extends Canvas {

    private final Image buffer = Image.createImage(176, 208);

    public void frame() {
        Game.getInstance().frame(this.buffer.getGraphics());
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        Game.press(Game.keyMask(keyCode, gameAction(keyCode)));
    }

    protected void keyReleased(int keyCode) {
        Game.release(Game.keyMask(keyCode, gameAction(keyCode)));
    }

    private int gameAction(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}

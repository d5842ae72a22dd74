import javax.microedition.lcdui.Graphics;

/**
 * A scene the frame loop updates and paints: the splash, the main menu and, through Screen, the
 * game screen.
 */
public interface Scene {

    void render(Graphics g);

    /**
     * Moves the scene on by one step of the frame loop.
     */
    void update();
}

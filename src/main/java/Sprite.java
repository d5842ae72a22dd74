import javax.microedition.lcdui.Graphics;

/**
 * Something standing in the world at (posX, posY), its feet, drawn relative to the camera.
 */
public class Sprite {

    public int posX;
    public int posY;
    public int layer;
    public boolean isMonster;

    public void draw(Graphics g) {
    }

    public void updateAi() {
    }

    public void updateAnim() {
    }

    /**
     * On screen, with a 32 px margin for the sprite's size.
     */
    public boolean isVisible() {
        // Screen-relative bounds are x in -32..208 and y in -16..256. For example, posX - cameraX
        // = 210 is off screen.
        return this.posX - GameScreen.cameraX > -32 && this.posX - GameScreen.cameraX < 208 && this.posY - GameScreen.cameraY > -16 && this.posY - GameScreen.cameraY < 256;
    }

    public void destroy() {
    }
}

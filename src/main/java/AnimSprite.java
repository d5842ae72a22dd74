import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A FrameSet with actions: after the frame table the resource holds a table of actions, each a
 * list of frame numbers.
 */
public final class AnimSprite extends FrameSet {

    public int posX;
    public int posY;
    public int action;
    public int frame;
    public short[][] actionFrames;
    private int animTick;

    private AnimSprite() {
    }

    public static AnimSprite load(String path) {
        AnimSprite sprite = new AnimSprite();
        // read leaves the stream just after the frame table, or returns null if loading failed;
        // the action table is read from there.
        DataInputStream in = sprite.read(path);
        try {
            sprite.actionFrames = DataReader.readShortTable(in);
            in.close();
        } catch (Exception e) {
            // A missing or broken resource leaves one empty action, so action 0 draws nothing
            // instead of throwing.
            sprite.actionFrames = new short[][] { new short[0] };
        }
        return sprite;
    }

    /**
     * Draws the action at (x, y), one frame further on each call.
     */
    public void drawAnimation(Graphics g, int x, int y, int action) {
        if (this.actionFrames[action].length > 0) {
            // animTick is shared by all actions, so changing action does not restart it; the
            // modulo keeps the index in range.
            this.drawFrame(g, this.actionFrames[action][this.animTick++ % this.actionFrames[action].length], x, y);
        }
    }

    /**
     * Draws frame number frame of the current action at posX, posY; the caller moves frame on.
     */
    public void drawCurrent(Graphics g) {
        if (this.frame < this.actionFrames[this.action].length) {
            this.drawFrame(g, this.actionFrames[this.action][this.frame], this.posX, this.posY);
        }
    }
}

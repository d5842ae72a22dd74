import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from images. The resource path + ".hy" holds a table of frames {image, srcX, srcY,
 * width, height, offsetX, offsetY}; image k is path + "_" + k + ".png". A frame drawn at (x, y)
 * lands at (x + offsetX, y + offsetY) and honours SpriteRenderer's stored clip.
 */
public class FrameSet {

    protected Image[] images;
    protected short[][] frames;

    protected FrameSet() {
    }

    public static FrameSet load(String path) {
        FrameSet set = new FrameSet();
        set.read(path);
        return set;
    }

    protected DataInputStream read(String path) {
        try {
            // getResourceAsStream gives null for a missing resource, so the first read throws and
            // the catch leaves an empty set.
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path + ".hy"));
            this.frames = DataReader.readShortTable(in);
            int count = 0;
            for (int i = 0; i < this.frames.length; ++i) {
                // One image per index up to the highest one used: frames on images 0 and 2 load
                // three images.
                count = this.frames[i][0] >= count ? this.frames[i][0] + 1 : count;
            }
            this.images = new Image[count];
            for (int i = 0; i < count; ++i) {
                // An image that fails to load stays null.
                this.images[i] = DataReader.loadImage(path + "_" + i);
            }
            // Returned still open, positioned after the frame table, so a subclass can read its
            // own tables.
            return in;
        } catch (Exception e) {
            this.frames = new short[0][];
            this.images = new Image[0];
            return null;
        }
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        this.drawTransformed(g, frame, x, y, 0);
    }

    /**
     * Draws the frame with a flip or turn code 0..7, the codes of SpriteRenderer.getTransform.
     */
    public void drawTransformed(Graphics g, int frame, int x, int y, int transform) {
        // Out-of-range frame numbers draw nothing, which also covers an empty set after a failed
        // load.
        if (frame < 0 || frame >= this.frames.length) {
            return;
        }
        short[] f = this.frames[frame];
        SpriteRenderer.drawRegion(g, this.images[f[0]], f[1], f[2], f[3], f[4], transform, x + f[5], y + f[6]);
    }
}

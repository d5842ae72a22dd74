import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns the current scene, the frame counters and the key state. The canvas hands key events in
 * through press and release; the loop calls frame every 40 ms.
 */
public final class Game {

    private static Game instance;
    public static int sceneRequest;
    /**
     * Frames run so far; its low bits time blinking, shaking and the every-other-frame sort.
     */
    public static int tick;
    public static int keyStates;
    public static int fadeFrames;
    public static int fadeX;
    public static int fadeY;
    public static int sceneFrame;
    public Image fadeImage;
    /**
     * Keys pressed this frame, keys pressed since the last frame, and keys held down.
     */
    private static int pressed;
    private static int latched;
    private static boolean locked;
    private Scene scene;

    public static Game getInstance() {
        if (instance == null) {
            instance = new Game();
        }
        return instance;
    }

    /**
     * Key masks: 1 right, 2 left, 4 down, 8 up, 16 fire, 32/64/128/256 keys 1/3/7/9, 512 key 0,
     * 4096 left soft key, 8192 right soft key.
     */
    public static int keyMask(int keyCode, int gameAction) {
        // Key codes are checked before game actions, so 2, 4, 6, 8 and 5 act like the arrows and
        // fire; -6 and -7 are taken as the soft keys.
        switch (keyCode) {
            case -6: return 4096;
            case -7: return 8192;
            case Canvas.KEY_NUM0: return 512;
            case Canvas.KEY_NUM1: return 32;
            case Canvas.KEY_NUM2: return 8;
            case Canvas.KEY_NUM3: return 64;
            case Canvas.KEY_NUM4: return 2;
            case Canvas.KEY_NUM5: return 16;
            case Canvas.KEY_NUM6: return 1;
            case Canvas.KEY_NUM7: return 128;
            case Canvas.KEY_NUM8: return 4;
            case Canvas.KEY_NUM9: return 256;
        }
        switch (gameAction) {
            case Canvas.UP: return 8;
            case Canvas.DOWN: return 4;
            case Canvas.LEFT: return 2;
            case Canvas.RIGHT: return 1;
            case Canvas.FIRE: return 16;
        }
        return 0;
    }

    public static synchronized void press(int mask) {
        // While locked, presses are dropped, but releases still clear held bits.
        if (!locked) {
            latched |= mask;
            keyStates |= mask;
        }
    }

    public static synchronized void release(int mask) {
        keyStates &= ~mask;
    }

    /**
     * True on the frame in which a key of the mask went down.
     */
    public static boolean keyPressed(int keyMask) {
        return (pressed & keyMask) != 0;
    }

    /**
     * True while a key of the mask is held down.
     */
    public static boolean keyHeld(int keyMask) {
        return (keyStates & keyMask) != 0;
    }

    public static synchronized void lockInput(boolean lock) {
        locked = lock;
        if (lock) {
            // Locking also forgets everything already pressed or held, so nothing carries past the
            // lock.
            latched = 0;
            keyStates = 0;
        }
    }

    /**
     * Drops every key pressed or held so far, so keys pressed while a map loads do not act on it.
     */
    public synchronized void clearKeys() {
        // pressed is cleared too, so the rest of the current frame sees no key.
        pressed = 0;
        latched = 0;
        keyStates = 0;
    }

    public void show(Scene next) {
        this.scene = next;
        // Counts frames since this scene was shown; frame increments it before update, so the
        // first update sees 1.
        sceneFrame = 0;
    }

    public Scene getScene() {
        return this.scene;
    }

    /**
     * One 40 ms frame: the keys pressed since the last frame count as pressed for this one, then
     * the scene updates and paints.
     */
    public void frame(Graphics g) {
        synchronized (Game.class) {
            // Swapped under the class lock that press holds, so a key arriving mid-frame counts on
            // the next frame instead of being lost.
            pressed = latched;
            latched = 0;
        }
        // The scene reads this frame's presses from sceneRequest as well.
        sceneRequest = pressed;
        ++tick;
        ++sceneFrame;
        this.scene.update();
        this.scene.render(g);
    }

    public void drawFade(Graphics g, Image image, boolean flag, int mode, int srcX, int srcY, int width, int height, int x, int y, int anchor) {
        g.drawRegion(image, srcX, srcY, width, height, 0, x, y, anchor);
    }
}

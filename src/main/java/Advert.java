import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the advert display that follows every load (GameScreen state 6): it shows no
 * advert and hands play straight to state 1.
 */
public final class Advert {

    public static boolean needsRedraw;
    private static Advert instance;

    public static Advert getInstance() {
        if (instance == null) {
            instance = new Advert();
        }
        return instance;
    }

    public void show() {
    }

    public void reset() {
        needsRedraw = false;
    }

    public void paint(Graphics g) {
    }

    public void update() {
        // Every update ends the advert state at once, so play (state 1) resumes on the next frame
        // with no advert drawn.
        GameScreen.getInstance().changeState(1);
    }
}

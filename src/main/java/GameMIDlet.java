import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts: it shows the canvas full screen and runs the frame loop with the
 * splash screen as the first scene.
 */
public final class GameMIDlet extends MIDlet implements Runnable {

    private static GameMIDlet instance;
    private MainCanvas canvas;
    private volatile boolean running;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // Built once; a resume after pauseApp keeps the canvas and scene and only restarts the
        // loop.
        if (this.canvas == null) {
            this.canvas = new MainCanvas();
            this.canvas.setFullScreenMode(true);
            SplashScreen.getInstance().loadImages();
            Game.getInstance().show(SplashScreen.getInstance());
        }
        Display.getDisplay(this).setCurrent(this.canvas);
        this.running = true;
        // pauseApp and destroyApp stop the loop by clearing running; each start runs a new thread.
        new Thread(this).start();
    }

    protected void pauseApp() {
        this.running = false;
    }

    protected void destroyApp(boolean unconditional) {
        this.running = false;
    }

    /**
     * Ends the program (the main menu's exit).
     */
    public static void exit() {
        instance.running = false;
        instance.notifyDestroyed();
    }

    public void run() {
        while (this.running) {
            long start = System.currentTimeMillis();
            this.canvas.frame();
            // Sleeps the rest of the 40 ms frame: a 15 ms frame sleeps 25 ms, and an overrun still
            // sleeps 1 ms.
            long left = 40 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 0 ? left : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}

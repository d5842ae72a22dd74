import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game started as the phone starts it, in MicroEmulator's headless device; its frame loop
 * is then stopped so that each test runs the frames itself.
 */
final class Phone {

    static MainCanvas canvas;

    static synchronized void start() throws Exception {
        // Only the first call starts the emulator; later tests reuse the canvas and the game's
        // static state.
        if (canvas == null) {
            Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
            GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            // Pausing stops the frame loop; the sleep lets it stop before the canvas is taken.
            midlet.pauseApp();
            Thread.sleep(200);
            canvas = (MainCanvas) Display.getDisplay(midlet).getCurrent();
        }
    }

    static void frames(int count) {
        for (int i = 0; i < count; ++i) {
            canvas.frame();
        }
    }

    /**
     * A key pressed and released as the phone reports it, with one frame between.
     */
    static void key(int keyCode) {
        // The press is seen by this one frame; the release lands before the next.
        canvas.keyPressed(keyCode);
        canvas.frame();
        canvas.keyReleased(keyCode);
    }

    /**
     * Frames until a load reaches play (GameScreen state 1), at most 300.
     */
    static void loadUntilPlay() {
        for (int i = 0; i < 300 && GameScreen.state != 1; ++i) {
            canvas.frame();
        }
    }
}

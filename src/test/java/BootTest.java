/*
 * Runs the boot sequence frame by frame through the headless phone. It passes the logos to tick
 * 120 and presses soft left, then runs on to the splash scene past tick 150 and presses again,
 * checking the music volume after each press, before fire leaves the splash for HelpData.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class BootTest {

    @Test
    public void logosPromptIntroTitleThenMainMenu() throws Exception {
        Phone.start();
        // Three logos of 50 frames each come first; they take no key.
        for (int i = 0; i < 200 && Game.tick <= 120; ++i) {
            Phone.frames(1);
        }
        Phone.key(-6);
        assertEquals(0, BgmPlayer.musicVolume);
        for (int i = 0; i < 200 && !(Game.getInstance().getScene() == SplashScreen.getInstance() && Game.tick > 150); ++i) {
            Phone.frames(1);
        }
        Phone.key(-6);
        assertEquals(2, BgmPlayer.musicVolume);
        // With no key pressed, the splash stays put through 120 frames.
        Phone.frames(120);
        assertSame(SplashScreen.getInstance(), Game.getInstance().getScene());
        Phone.key(-5);
        assertSame(HelpData.getInstance(), Game.getInstance().getScene());
    }
}

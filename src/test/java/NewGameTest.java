/*
 * Builds the fresh game that every scene test starts from and checks where it begins. newGame
 * clears both save stores, reinitialises SaveData, walks the menu keys into GameScreen and records
 * its states until play; hold keeps one key down for a given number of frames. The tests check the
 * first map's start point, walking, walls and camera clamping.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NewGameTest {

    /**
     * From the main menu, new game in an empty slot 0: returns the states the loading passed
     * through until play.
     */
    static String newGame() throws Exception {
        Phone.start();
        // Both save stores are deleted, so slot 0 is empty; deleting a store that does not exist
        // throws, and that is ignored.
        for (String name : new String[] {"s21", "s22"}) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
        }
        // Reloads SaveData's state once the stores are gone.
        SaveData.init();
        Game.getInstance().show(HelpData.getInstance());
        Phone.key(-7);
        Phone.key(-7);
        for (int i = 0; i < 6; ++i) {
            Phone.key(-1);
        }
        Phone.key(-5);
        Phone.key(-5);
        assertSame(GameScreen.getInstance(), Game.getInstance().getScene());
        StringBuilder states = new StringBuilder();
        // A state is appended only when it differs from the last digit, so a run of 0, 0, 6, 6, 1
        // reads "061". The char comparison only works for single-digit states, and the loop stops
        // after 300 frames.
        for (int i = 0; i < 300 && GameScreen.state != 1; ++i) {
            if (states.length() == 0 || states.charAt(states.length() - 1) != '0' + GameScreen.state) {
                states.append(GameScreen.state);
            }
            Phone.frames(1);
        }
        return states.append(GameScreen.state).toString();
    }

    /**
     * Keeps the key down for the given number of frames, then runs one frame after the release so
     * the release is seen.
     */
    static void hold(int keyCode, int frames) {
        Phone.canvas.keyPressed(keyCode);
        Phone.frames(frames);
        Phone.canvas.keyReleased(keyCode);
        Phone.frames(1);
    }

    @Test
    public void newGameLoadsTheFirstMapThenPlayWalks() throws Exception {
        assertEquals("061", newGame());
        assertEquals(0, SaveData.currentMap);
        assertEquals(72, PlayerData.player.posX);
        assertEquals(72, PlayerData.player.posY);
        assertEquals(PlayerData.player.getStat((byte) 5), PlayerData.player.hp);
        hold(-4, 10);
        assertTrue(PlayerData.player.posX > 72);
    }

    @Test
    public void wallsStopTheWalkAndTheCameraStaysOnTheMap() throws Exception {
        newGame();
        hold(-1, 40);
        // Shifting right and then left by 4 rounds down to a 16 px tile: walking up stops inside
        // tile row 1, and walking left stops inside tile column 1.
        assertEquals(16, PlayerData.player.posY >> 4 << 4);
        hold(-3, 40);
        assertEquals(16, PlayerData.player.posX >> 4 << 4);
        assertEquals(0, GameScreen.cameraX);
        assertEquals(0, GameScreen.cameraY);
        GameScreen.followCamera(10000, 10000);
        // Following a point far past the map clamps the camera to the map's size minus 176 across
        // and 208 down.
        assertEquals(TileMap.getInstance().pixelWidth - 176, GameScreen.cameraX);
        assertEquals(TileMap.getInstance().pixelHeight - 208, GameScreen.cameraY);
    }
}

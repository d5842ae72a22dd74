/*
 * Round-trips saves. One test saves and quits through the system menu, then continues from slot 0.
 * The other writes every saved part of the game to slot 1 under s22, loads s21 and then s22, and
 * checks that each value comes back and the two slots stay apart. Both start from
 * NewGameTest.newGame, which empties both stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {

    /**
     * Unlike MenuTest.keys, no extra frame follows each press.
     */
    private static void keys(int... codes) {
        for (int code : codes) {
            Phone.key(code);
        }
    }

    @Test
    public void saveQuitAndContinueComeBackToTheSamePlace() throws Exception {
        NewGameTest.newGame();
        NewGameTest.hold(-4, 12);
        PlayerData.addGold(77);
        int x = PlayerData.player.posX;
        int gold = PlayerData.gold;
        // The system menu: up four rows to 'save', yes, dismiss the message; then 'quit', yes.
        keys(-7, -1, -1, -1, -1, -5, -5);
        assertTrue(GameScreen.showDialog);
        // Dismiss, then go down three rows to quit and confirm; the scene returns to HelpData.
        keys(-5, -2, -2, -2, -5, -5);
        assertSame(HelpData.getInstance(), Game.getInstance().getScene());
        // Only slot 0 is marked as saved.
        assertEquals(1, SaveData.slotInfo[0][0]);
        assertEquals(0, SaveData.slotInfo[1][0]);
        // Gold added after quitting must not survive the load below.
        PlayerData.addGold(1000);
        // Continue: the empty slot 1 does nothing, slot 0 loads.
        keys(-2, -5, -2, -5);
        assertSame(HelpData.getInstance(), Game.getInstance().getScene());
        // Up to slot 0 and fire, then the load runs until play.
        keys(-1, -5);
        Phone.loadUntilPlay();
        assertEquals(1, GameScreen.state);
        assertEquals(x, PlayerData.player.posX);
        // posY is still 72 because the walk before the save went right only.
        assertEquals(72, PlayerData.player.posY);
        assertEquals(gold, PlayerData.gold);
    }

    @Test
    public void everyPartOfTheGameComesBackAndSlotsStaySeparate() throws Exception {
        NewGameTest.newGame();
        PlayerData.level = 4;
        PlayerData.exp = 33;
        PlayerData.gold = 1234;
        PlayerData.mp = 40;
        PlayerData.player.hp = 50;
        PlayerData.skillLevels[1] = 2;
        PlayerData.skillFlags = 8;
        PlayerData.setHotkey(2, 8, 0);
        PlayerData.getInstance().addItem(EquipmentData.createItem(1, 1, 1));
        PlayerData.getInstance().equip(PlayerData.inventory[1][0]);
        SaveData.questStates[2] = -1;
        SaveData.waypointUnlocked[0] = true;
        SaveData.purchased[0] = true;
        PlayerData.player.setPosition(100, 120);
        PlayerData.player.setFacing((byte) 3);
        // These deep copies are taken before the save because the load overwrites the live arrays,
        // so comparing against those arrays would prove nothing.
        short[][][] bag = copy(PlayerData.inventory);
        short[][] worn = copy(new short[][][] {PlayerData.equipped})[0];
        assertTrue(SaveData.getInstance().save("s22"));
        // Saving to s22 fills slot 1's info, with level 4 in field 2, and leaves slot 0 unmarked.
        assertEquals(0, SaveData.slotInfo[0][0]);
        assertArrayEquals(new int[] {1, 0, 4}, SaveData.slotInfo[1]);

        // Loading s21, which newGame left empty, must give level 1, so nothing from s22 leaks into
        // slot 0.
        SaveData.setUpSession(SaveData.NEW_GAME);
        SaveData.getInstance().load("s21");
        assertEquals(1, PlayerData.level);
        SaveData.getInstance().load("s22");
        assertEquals(4, PlayerData.level);
        assertEquals(33, PlayerData.exp);
        assertEquals(1234, PlayerData.gold);
        assertEquals(40, PlayerData.mp);
        assertEquals(50, PlayerData.player.hp);
        assertEquals(2, PlayerData.skillLevels[1]);
        assertEquals(8, PlayerData.skillFlags);
        assertArrayEquals(new short[] {8, 0, 0}, PlayerData.slots[2]);
        for (int c = 0; c < bag.length; ++c) {
            for (int i = 0; i < bag[c].length; ++i) {
                assertArrayEquals(bag[c][i], PlayerData.inventory[c][i]);
            }
        }
        for (int c = 0; c < worn.length; ++c) {
            assertArrayEquals(worn[c], PlayerData.equipped[c]);
        }
        assertEquals(-1, SaveData.questStates[2]);
        assertTrue(SaveData.waypointUnlocked[0]);
        assertTrue(SaveData.purchased[0]);
        // The position and facing come back in savedX, savedY and savedFacing rather than on the
        // player, and the load sets saveAction to RELOAD.
        assertEquals(100, SaveData.savedX);
        assertEquals(120, SaveData.savedY);
        assertEquals(3, SaveData.savedFacing);
        assertEquals(SaveData.RELOAD, SaveData.saveAction);
    }

    /**
     * Copies every row, so later changes to the source arrays leave the copy as it was taken.
     */
    private static short[][][] copy(short[][][] tables) {
        short[][][] copy = new short[tables.length][][];
        for (int t = 0; t < tables.length; ++t) {
            copy[t] = new short[tables[t].length][];
            for (int r = 0; r < tables[t].length; ++r) {
                copy[t][r] = tables[t][r].clone();
            }
        }
        return copy;
    }
}

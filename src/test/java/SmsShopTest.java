/*
 * Runs the paid offers sold through Billing: the system menu's offer rows, the revive offer at
 * death and the whole-map offer at the locked area. Billing.pay decides whether a send goes
 * through, and the asserts check gold, levels, ownership, the saved slot and the shop state after
 * each. The tests that buy a lasting unlock clear its ItemShop.itemLevels entry and flush at the
 * end, so later tests see it unowned.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javay.microedition.in.Billing;

import org.junit.After;
import org.junit.Test;

public class SmsShopTest {

    static final int DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Runs after every test, so a paid setting never carries into the next test.
     */
    @After
    public void unpaidAgain() {
        Billing.pay(false);
    }

    /**
     * Reads the open offer's description to its end and sends.
     */
    static void send() {
        // Twenty downs reach the end of the description before soft left sends, and one more frame
        // lets the send be handled.
        for (int i = 0; i < 20; ++i) {
            MenuTest.keys(DOWN);
        }
        MenuTest.keys(SOFT_LEFT);
        Phone.frames(1);
    }

    /**
     * The system menu's offer row row (ItemShop.levelTiers[row]) bought.
     */
    static void buy(int row) {
        // Soft right opens the system menu, row downs pick the offer, and fire opens it.
        MenuTest.keys(SOFT_RIGHT);
        for (int i = 0; i < row; ++i) {
            MenuTest.keys(DOWN);
        }
        MenuTest.keys(FIRE);
        send();
    }

    static int shopState() throws Exception {
        return CombatTest.state(ItemShop.getInstance());
    }

    @Test
    public void unpaidSendingFailsAndBackReturnsToTheMenu() throws Exception {
        NewGameTest.newGame();
        // Billing.sent is read before and after to show that no send went out.
        int sent = Billing.sent;
        buy(0);
        assertEquals(4, shopState());
        assertEquals(SaveData.START_GOLD, PlayerData.gold);
        assertEquals(sent, Billing.sent);
        // Sending again while unpaid keeps state 4; soft right goes back to the system menu (state
        // 7, menuState 0) and a second press returns to play.
        MenuTest.keys(SOFT_LEFT);
        Phone.frames(1);
        assertEquals(4, shopState());
        MenuTest.keys(SOFT_RIGHT);
        assertEquals(7, GameScreen.state);
        assertEquals(0, GameMenuScreen.getInstance().menuState);
        MenuTest.keys(SOFT_RIGHT);
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void paidGoldAndLevelsAreGrantedAndTheGameSaved() throws Exception {
        NewGameTest.newGame();
        Billing.pay(true);
        buy(0);
        assertEquals(3, shopState());
        // Row 0 adds 40000 gold, and the game is saved into slot 0.
        assertEquals(SaveData.START_GOLD + 40000, PlayerData.gold);
        assertEquals(1, SaveData.slotInfo[0][0]);
        // Fire dismisses and soft right leaves; row 2 then raises the level to 6 and adds another
        // 10000 gold, and slot 0's saved level follows.
        MenuTest.keys(FIRE, SOFT_RIGHT);
        buy(2);
        assertEquals(6, PlayerData.level);
        assertEquals(SaveData.START_GOLD + 50000, PlayerData.gold);
        assertEquals(6, SaveData.slotInfo[0][2]);
    }

    @Test
    public void paidRageStaysOwnedAfterARestartAndIsNotSoldAgain() throws Exception {
        NewGameTest.newGame();
        Billing.pay(true);
        buy(4);
        assertTrue(ItemShop.isLastUnlocked());
        assertEquals(PlayerData.maxMp, PlayerData.mp);
        // After the owned mark is cleared, reloading PlayerData with saveFile cleared brings it
        // back, so ownership is read back from storage.
        ItemShop.itemLevels[10] = 0;
        PlayerData.getInstance().saveFile = null;
        PlayerData.getInstance().load();
        assertTrue(ItemShop.isLastUnlocked());
        MenuTest.keys(FIRE, SOFT_RIGHT);
        int gold = PlayerData.gold;
        int sent = Billing.sent;
        // Row 4 again: the shop goes to state 2, with nothing sent and no gold taken.
        MenuTest.keys(SOFT_RIGHT, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(2, shopState());
        assertEquals(sent, Billing.sent);
        assertEquals(gold, PlayerData.gold);
        // Clears the stored ownership so other tests start without it.
        ItemShop.itemLevels[10] = 0;
        SaveData.flush();
    }

    @Test
    public void aPaidEquipmentSetGoesToTheBagBelowItsLevelAndIsWornAtIt() throws Exception {
        NewGameTest.newGame();
        Billing.pay(true);
        buy(3);
        // The set puts item (1, 2) in the bag without equipping it; after ten added levels, row 3
        // reaches state 7 and soft left sets the equipped entries.
        assertEquals(1, MenuTest.count(1, 2));
        assertEquals(0, PlayerData.equipped[1][2]);
        MenuTest.keys(FIRE, SOFT_RIGHT);
        PlayerData.addLevels(10);
        MenuTest.keys(SOFT_RIGHT, DOWN, DOWN, DOWN, FIRE);
        assertEquals(7, shopState());
        MenuTest.keys(SOFT_LEFT);
        assertEquals(2, PlayerData.equipped[1][1]);
        assertEquals(1, PlayerData.equipped[4][1]);
        assertTrue(GameScreen.showDialog);
        MenuTest.keys(FIRE);
        assertEquals(0, GameMenuScreen.getInstance().menuState);
        ItemShop.itemLevels[5] = 0;
        SaveData.flush();
    }

    @Test
    public void aPaidReviveStandsThePlayerUpThreeLevelsHigher() throws Exception {
        NewGameTest.newGame();
        Billing.pay(true);
        // hp 0 and two frames open the revive offer at death. A paid send raises the level from 1
        // to 4 and fills hp to stat 5, and fire returns to play on map 0.
        PlayerData.player.hp = 0;
        Phone.frames(2);
        send();
        assertEquals(4, PlayerData.level);
        assertEquals(PlayerData.player.getStat((byte) 5), PlayerData.player.hp);
        MenuTest.keys(FIRE);
        assertEquals(1, GameScreen.state);
        assertEquals(0, SaveData.currentMap);
    }

    @Test
    public void thePaidWholeMapOpensTheLockedArea() throws Exception {
        // travelTo(2) stops at the whole-map offer; once it is paid, waypoint row 2 at the keeper
        // at (240, 96) loads map 2.
        WorldTest.travelTo(2);
        Billing.pay(true);
        send();
        assertTrue(ItemShop.isFirstUnlocked());
        MenuTest.keys(FIRE);
        assertEquals(1, GameScreen.state);
        PlayerData.player.setPosition(240, 96);
        MenuTest.keys(FIRE, DOWN, DOWN, FIRE);
        Phone.loadUntilPlay();
        assertEquals(2, SaveData.currentMap);
        ItemShop.itemLevels[0] = 0;
        SaveData.flush();
    }
}

/*
 * Drives the in-game tabbed menu by key presses after NewGameTest.newGame: equipping, using,
 * hotkeying, selling and buying items, upgrading and hotkeying a skill, quick-slot use and
 * cooldown, the quest tab and the '0' key, plus the bag's stacking and removal rules. Every step
 * goes through keys, which moves menu state one press at a time, so each long key sequence depends
 * on the cursor positions the steps before it left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    /**
     * Key codes as the canvas receives them; SmsShopTest and WorldTest reuse keys and count from
     * here.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Each press gets one more frame than Phone.key gives, so the screen has handled it before the
     * next press arrives.
     */
    static void keys(int... codes) {
        for (int code : codes) {
            Phone.key(code);
            Phone.frames(1);
        }
    }

    /**
     * The tabbed menu opened from play, on its tab number tab.
     */
    static void openTab(int tab) throws Exception {
        // Soft left opens the menu, and ten frames let it come up before right moves across the
        // tabs and fire opens one.
        keys(SOFT_LEFT);
        Phone.frames(10);
        for (int i = 0; i < tab; ++i) {
            keys(RIGHT);
        }
        keys(FIRE);
    }

    static int count(int category, int id) {
        return PlayerData.getInstance().quantityOf(category, id);
    }

    @Test
    public void equipmentEquipUseHotkeySellAndBuy() throws Exception {
        NewGameTest.newGame();
        PlayerData.getInstance().addItem(EquipmentData.createItem(1, 2, 1));
        openTab(1);
        int attack = PlayerData.player.getStat((byte) 0);
        // The level 8 weapon in cell 1 is refused; the one in cell 0 is equipped.
        keys(FIRE, RIGHT, FIRE, FIRE, FIRE);
        assertEquals(0, PlayerData.equipped[1][2]);
        keys(LEFT, FIRE, FIRE, FIRE);
        assertEquals(0, PlayerData.equipped[1][1]);
        assertEquals(1, PlayerData.equipped[1][2]);
        assertEquals(2, PlayerData.inventory[1][0][1]);
        assertTrue(PlayerData.player.getStat((byte) 0) > attack);
        // Potions: refused at full HP, then used.
        keys(LEFT, DOWN, DOWN, DOWN, DOWN, FIRE, FIRE, FIRE, FIRE);
        // The new game starts with 3 of potion (5, 0), and at full hp the four presses leave all
        // three.
        assertEquals(3, count(5, 0));
        PlayerData.player.hp = 10;
        keys(FIRE, FIRE, FIRE);
        assertEquals(2, count(5, 0));
        // From 10 to 60: one potion gives 50 hp here.
        assertEquals(60, PlayerData.player.hp);
        // Hotkey slot 2, then sell one.
        keys(FIRE, DOWN, FIRE, RIGHT, RIGHT, FIRE, FIRE);
        // Quick slot 2 now holds category 5 in its first field.
        assertEquals(5, PlayerData.slots[2][0]);
        int gold = PlayerData.gold;
        keys(FIRE, DOWN, DOWN, FIRE, FIRE, FIRE);
        assertEquals(1, count(5, 0));
        // Selling one potion pays five times its price column, items[5][0][2].
        assertEquals(gold + EquipmentData.items[5][0][2] * 5, PlayerData.gold);
        // The shop column: buy one potion at 20 times its price, then be refused without gold.
        keys(LEFT, DOWN, FIRE, FIRE, FIRE, FIRE);
        assertEquals(2, count(5, 0));
        // Buying one from the shop column costs twenty times the same column, so buying one back
        // after selling one leaves gold down by fifteen times the price.
        assertEquals(gold + EquipmentData.items[5][0][2] * 5 - EquipmentData.items[5][0][2] * 20, PlayerData.gold);
        PlayerData.gold = 0;
        keys(FIRE, FIRE, FIRE);
        assertEquals(2, count(5, 0));
        // With no gold the buy is refused and the item shop opens instead; soft right closes it,
        // and the presses that follow back out of the menu to state 1.
        assertTrue(GameScreen.showItemShop);
        keys(SOFT_RIGHT);
        assertFalse(GameScreen.showItemShop);
        keys(SOFT_RIGHT, SOFT_RIGHT);
        Phone.frames(10);
        keys(SOFT_RIGHT);
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void skillsUpgradeAndHotkeyThenTheQuickSlotUsesIt() throws Exception {
        NewGameTest.newGame();
        openTab(2);
        keys(FIRE, FIRE, FIRE);
        // Three presses take skill 0 to level 1; three more reach level 2 and cost column 7 of the
        // skill's row in gold.
        assertEquals(1, PlayerData.skillLevels[0]);
        int gold = PlayerData.gold;
        keys(FIRE, FIRE, FIRE);
        assertEquals(2, PlayerData.skillLevels[0]);
        assertEquals(gold - SaveData.skills[0][7], PlayerData.gold);
        keys(LEFT, FIRE, RIGHT, FIRE, FIRE, SOFT_RIGHT, SOFT_RIGHT);
        // Quick slot 1 now holds 8 in its first field, the same value setHotkey(2, 8, 0) stores in
        // SaveTest.
        assertEquals(8, PlayerData.slots[1][0]);
        Phone.frames(10);
        keys(SOFT_RIGHT);
        assertEquals(1, GameScreen.state);
        PlayerData.mp = 50;
        // Key '3' uses quick slot 1: mp drops by skills[0][4] and the slot's field 2 turns
        // positive, and a second press while it is positive costs nothing.
        keys('3');
        assertEquals(50 - SaveData.skills[0][4], PlayerData.mp);
        assertTrue(PlayerData.slots[1][2] > 0);
        keys('3');
        assertEquals(50 - SaveData.skills[0][4], PlayerData.mp);
    }

    @Test
    public void aPotionOnAQuickSlotHealsAndCoolsDown() throws Exception {
        NewGameTest.newGame();
        // Puts potion (5, 0) on quick slot 0, which key '1' uses.
        PlayerData.setHotkey(0, 5, 0);
        // At full HP the slot keeps its potions and does not cool down, as the menu refuses them.
        keys('1');
        assertEquals(3, count(5, 0));
        assertEquals(0, PlayerData.slots[0][2]);
        PlayerData.player.hp = 10;
        keys('1');
        assertEquals(60, PlayerData.player.hp);
        assertEquals(2, count(5, 0));
        // Pressed again at once, the slot is still cooling and hp stays 60; 50 frames later a
        // third use brings hp to 100.
        keys('1');
        assertEquals(60, PlayerData.player.hp);
        Phone.frames(50);
        keys('1');
        assertEquals(100, PlayerData.player.hp);
    }

    @Test
    public void aSlotCoolsDownAtTheSouthEdgeWhileTheBottomBarIsAway() throws Exception {
        NewGameTest.newGame();
        PlayerData.setHotkey(0, 5, 0);
        PlayerData.player.hp = 10;
        // 8 px above the map's bottom edge, the slot must still count down, ending between 1 and
        // 44 after the ten frames that follow its use.
        PlayerData.player.setPosition(PlayerData.player.posX, TileMap.getInstance().pixelHeight - 8);
        Phone.frames(10);
        keys('1');
        Phone.frames(10);
        assertEquals(60, PlayerData.player.hp);
        assertTrue(PlayerData.slots[0][2] > 0 && PlayerData.slots[0][2] < 45);
    }

    @Test
    public void questsListTheQuestAndKeyZeroShowsIt() throws Exception {
        NewGameTest.newGame();
        openTab(3);
        // Soft right, ten frames, then soft right again back out of the quest tab to play.
        keys(SOFT_RIGHT);
        Phone.frames(10);
        keys(SOFT_RIGHT);
        assertEquals(1, GameScreen.state);
        // '0' opens state 3, which waits for input, and a second '0' returns to play.
        keys('0');
        assertEquals(3, GameScreen.state);
        assertTrue(GameScreen.waitingInput);
        keys('0');
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void bagRules() throws Exception {
        NewGameTest.newGame();
        PlayerData data = PlayerData.getInstance();
        data.addItem(EquipmentData.createItem(5, 1, 2));
        data.addItem(EquipmentData.createItem(5, 1, 3));
        // Stacks of potion (5, 1) merge, so 2 + 3 counts as 5.
        assertEquals(5, count(5, 1));
        data.addItem(EquipmentData.createItem(1, 1, 1));
        data.addItem(EquipmentData.createItem(1, 1, 1));
        // Two equal equipment items take separate cells, each with a count of 1 in field 2.
        assertEquals(1, PlayerData.inventory[1][1][2]);
        assertEquals(1, PlayerData.inventory[1][2][2]);
        // Removing all five leaves no cell with id 1 and a nonzero count, so hasItem is false even
        // for one.
        data.removeItem(5, 1, 5);
        assertFalse(data.hasItem(5, 1, 1));
        for (short[] cell : PlayerData.inventory[5]) {
            assertTrue(cell[1] != 1 || cell[2] == 0);
        }
        // Upgrading from level 0 costs nothing, and the cost doubles from level 1 to level 2.
        assertEquals(0, EquipmentData.upgradeCost(1, 1, 0));
        assertEquals(EquipmentData.upgradeCost(1, 1, 1) * 2, EquipmentData.upgradeCost(1, 1, 2));
        assertEquals(8, EquipmentData.statValue(0, 6, 1));
    }
}

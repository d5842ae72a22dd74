/*
 * Checks the map's interactive points on a new game, each reached by placing the player below it
 * and pressing fire: talk pages, text-grid closing, a recipe chest and its shortfall path, gold
 * and barter merchants, the waypoint keeper and area map with travel and a locked area, a story
 * sequence, and kill quests whose marks follow saves. Private GameScreen and TypewriterText fields
 * are read through field, and SmsShopTest reuses travelTo.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class WorldTest {

    static final int DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * A new game with the player standing 24 px below (x, y), facing it.
     */
    static void standBelow(int x, int y) throws Exception {
        NewGameTest.newGame();
        PlayerData.player.setPosition(x, y + 24);
    }

    /**
     * Reads a private field declared on the owner's own class; the caller casts the boxed result.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The chest's price: for each row of recipe 0, twenty times the price column of item (row[0],
     * row[1]), times row[2]. A row with price 3 and count 2 adds 120.
     */
    static int chestCost() {
        int cost = 0;
        for (short[] row : SaveData.recipes[0]) {
            cost += EquipmentData.items[row[0]][row[1]][2] * 20 * row[2];
        }
        return cost;
    }

    @Test
    public void talkPagesOnWithFiveAndCloses() throws Exception {
        standBelow(120, 72);
        MenuTest.keys(FIRE);
        assertEquals(3, GameScreen.state);
        assertTrue(GameScreen.showDialog);
        // Up to 20 fire presses page through the talk until the dialog closes.
        for (int i = 0; i < 20 && GameScreen.showDialog; ++i) {
            MenuTest.keys(FIRE);
        }
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void fiveClosesAWholeTextGridAndAPopupOverAnUnreadTalk() throws Exception {
        NewGameTest.newGame();
        // A text started in mode 6 closes on one fire press, and so does an unread talk with a
        // popup over it.
        TypewriterText.getInstance().startText(6, SaveData.talks[0].toCharArray());
        GameScreen.getInstance().changeState(3);
        MenuTest.keys(FIRE);
        assertEquals(1, GameScreen.state);
        TypewriterText.getInstance().startText(0, SaveData.talks[0].toCharArray());
        TypewriterText.getInstance().startPopup(0);
        GameScreen.getInstance().changeState(3);
        MenuTest.keys(FIRE);
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void theChestSellsItsRecipeOnceAndTheTickerTellsIt() throws Exception {
        // The chest sits at (72, 136), and 5000 gold covers the recipe.
        standBelow(72, 136);
        PlayerData.gold = 5000;
        MenuTest.keys(FIRE);
        assertEquals(3, GameScreen.state);
        MenuTest.keys(FIRE);
        assertEquals(1, GameScreen.state);
        assertEquals(5000 - chestCost(), PlayerData.gold);
        assertEquals(1, MenuTest.count(1, 1));
        assertEquals(3, MenuTest.count(5, 4));
        assertTrue(SaveData.purchased[0]);
        // Effect item 0 turns to state 7 once the chest is bought, and GameScreen's queue head and
        // tail differ, so a ticker message is waiting.
        assertEquals(7, EffectManager.getInstance().items[0].state);
        assertTrue(((Byte) field(GameScreen.getInstance(), "queueHead")).byteValue() != ((Byte) field(GameScreen.getInstance(), "queueTail")).byteValue());
        // A third press at the same spot charges nothing more.
        MenuTest.keys(FIRE);
        assertEquals(1, GameScreen.state);
        assertEquals(5000 - chestCost(), PlayerData.gold);
        // A save keeps it opened.
        SaveData.getInstance().save("s21");
        SaveData.getInstance().load("s21");
        // changeState(0) makes GameScreen load again after the save is read, and the opened chest
        // comes back in state 7.
        GameScreen.getInstance().changeState(0);
        Phone.loadUntilPlay();
        assertEquals(7, EffectManager.getInstance().items[0].state);
    }

    @Test
    public void theChestShowsItsContentsAndShortOfGoldOffersTheGoldPack() throws Exception {
        standBelow(72, 136);
        // Fire, down, fire on the chest puts the text in mode 9, and fire closes it.
        MenuTest.keys(FIRE, DOWN, FIRE);
        assertEquals(9, ((Byte) field(TypewriterText.getInstance(), "mode")).byteValue());
        MenuTest.keys(FIRE);
        assertEquals(1, GameScreen.state);
        // With only the start gold, buying shows a dialog and then item shop offer 2; an unpaid
        // send leaves state 4, and soft right returns to play with nothing bought.
        MenuTest.keys(FIRE, FIRE);
        assertTrue(GameScreen.showDialog);
        MenuTest.keys(FIRE);
        assertTrue(GameScreen.showItemShop);
        assertEquals(2, ItemShop.currentItem());
        MenuTest.keys(SOFT_LEFT);
        Phone.frames(1);
        assertEquals(4, CombatTest.state(ItemShop.getInstance()));
        MenuTest.keys(SOFT_RIGHT);
        assertEquals(1, GameScreen.state);
        assertFalse(SaveData.purchased[0]);
        assertEquals(SaveData.START_GOLD, PlayerData.gold);
    }

    @Test
    public void merchantsSellForGoldAndForItemsAndBackLeaves() throws Exception {
        standBelow(168, 72);
        MenuTest.keys(FIRE);
        assertTrue(GameScreen.shopOpen);
        // One potion (5, 0) is bought for twenty times its price column.
        MenuTest.keys(FIRE, FIRE, FIRE);
        assertEquals(SaveData.START_GOLD - EquipmentData.items[5][0][2] * 20, PlayerData.gold);
        assertEquals(4, MenuTest.count(5, 0));
        MenuTest.keys(SOFT_RIGHT);
        assertFalse(GameScreen.shopOpen);
        // The second merchant at (200, 96) takes item (5, 4) in place of gold: the count spent
        // equals the potion's price column, and gold stays where the first purchase left it.
        PlayerData.player.setPosition(200, 96);
        PlayerData.getInstance().addItem(EquipmentData.createItem(5, 4, 3));
        MenuTest.keys(FIRE, FIRE, FIRE, FIRE);
        assertEquals(3 - EquipmentData.items[5][0][2], MenuTest.count(5, 4));
        assertEquals(5, MenuTest.count(5, 0));
        assertEquals(SaveData.START_GOLD - EquipmentData.items[5][0][2] * 20, PlayerData.gold);
        MenuTest.keys(SOFT_RIGHT);
        assertFalse(GameScreen.shopOpen);
    }

    /**
     * At the waypoint keeper on map 0, the area map lists waypoints 0, 1 and 2; pick row row.
     */
    static void travelTo(int row) throws Exception {
        // The keeper at (240, 72) unlocks waypoint 0 and opens the area map; each down moves one
        // row before fire travels and the load runs to play.
        standBelow(240, 72);
        MenuTest.keys(FIRE);
        assertTrue(SaveData.waypointUnlocked[0]);
        assertTrue(GameScreen.showAreaMap);
        for (int i = 0; i < row; ++i) {
            MenuTest.keys(DOWN);
        }
        MenuTest.keys(FIRE);
        Phone.loadUntilPlay();
    }

    @Test
    public void travelLoadsTheOtherMapWithItsWeather() throws Exception {
        // On map 1, the player and targetX stand at waypoint 1's coordinates, and effectParticles
        // is set.
        travelTo(1);
        assertEquals(1, SaveData.currentMap);
        assertEquals(SaveData.waypoints[1][1], PlayerData.player.posX);
        assertEquals(SaveData.waypoints[1][2], PlayerData.player.posY);
        assertEquals(SaveData.waypoints[1][1], SaveData.targetX);
        assertNotNull(field(GameScreen.getInstance(), "effectParticles"));
    }

    @Test
    public void theAreaMapOpensWithNoUnlockedWaypointOnThisMap() throws Exception {
        // Waypoint 0 is locked in a new game: it stands first in the list all the same.
        NewGameTest.newGame();
        // Resets the menu selection so the area map starts at row 0; down and fire then travel to
        // map 1.
        GameMenuScreen.getInstance().initSelection();
        MenuTest.keys(DOWN, FIRE);
        Phone.loadUntilPlay();
        assertEquals(1, SaveData.currentMap);
        // With every waypoint locked again, soft right leaves the area map closed.
        SaveData.waypointUnlocked = new boolean[SaveData.waypoints.length];
        GameMenuScreen.getInstance().initSelection();
        MenuTest.keys(SOFT_RIGHT);
        assertFalse(GameScreen.showAreaMap);
    }

    @Test
    public void theLockedAreaOpensTheWholeMapOfferAndStaysShutUnpaid() throws Exception {
        // Row 2 leads to item shop offer 0; soft right declines, play resumes on map 0 and
        // effectParticles stays null.
        travelTo(2);
        assertTrue(GameScreen.showItemShop);
        assertEquals(0, ItemShop.currentItem());
        MenuTest.keys(SOFT_RIGHT);
        assertEquals(1, GameScreen.state);
        assertEquals(0, SaveData.currentMap);
        assertNull(field(GameScreen.getInstance(), "effectParticles"));
    }

    @Test
    public void theStoryPlaysThenPlayResumes() throws Exception {
        // The story point is at (120, 136). Fire is held down frame by frame, for up to 400
        // frames, until storyActive clears, and then the right key returns to play.
        standBelow(120, 136);
        MenuTest.keys(FIRE);
        assertTrue(GameMenuScreen.storyActive);
        for (int i = 0; i < 400 && GameMenuScreen.storyActive; ++i) {
            Phone.canvas.keyPressed(FIRE);
            Phone.frames(1);
        }
        Phone.canvas.keyReleased(FIRE);
        assertFalse(GameMenuScreen.storyActive);
        MenuTest.keys(-4);
        assertEquals(1, GameScreen.state);
    }

    /**
     * The quest marks on the area map, as "map,x,y;" rows.
     */
    static String questMarks() {
        // Only rows whose field 1 is 1 count as marks; fields 0, 2 and 3 give the map, x and y.
        StringBuilder marks = new StringBuilder();
        for (short[] row : GameScreen.activeSpawns) {
            if (row[1] == 1) {
                marks.append(row[0]).append(',').append(row[2]).append(',').append(row[3]).append(';');
            }
        }
        return marks.toString();
    }

    @Test
    public void threeVillageKillsFinishQuestOneThenTheForestFinishesQuestTwo() throws Exception {
        NewGameTest.newGame();
        assertEquals("0,200,248;", questMarks());
        // questStates[1] holds the kill number before each kill. Monster 0 is fought each round,
        // with the player's hp refilled and the player placed 20 px above it.
        for (int kill = 1; kill <= 3; ++kill) {
            assertEquals(kill, SaveData.questStates[1]);
            Unit monster = GameScreen.monsters[0];
            PlayerData.player.hp = PlayerData.player.getStat((byte) 5);
            PlayerData.player.setPosition(monster.posX, monster.posY - 20);
            for (int i = 0; i < 40 && monster.hp > 0; ++i) {
                Phone.key(FIRE);
            }
        }
        // After the third kill, quest 1 reads -1 and quest 2 opens at 1 with its mark on map 1.
        assertEquals(-1, SaveData.questStates[1]);
        assertEquals(1, SaveData.questStates[2]);
        assertEquals("1,56,200;", questMarks());
        // The game is saved before travelling, so the load below can reopen quest 2.
        SaveData.getInstance().save("s21");
        // Travel to the forest: quest 2 ends and its mark goes.
        PlayerData.player.setPosition(240, 96);
        MenuTest.keys(FIRE, DOWN, FIRE);
        Phone.loadUntilPlay();
        assertEquals(1, SaveData.currentMap);
        assertEquals(-1, SaveData.questStates[2]);
        assertEquals("", questMarks());
        // The save made before brings quest 2 back open, with its one mark.
        SaveData.getInstance().load("s21");
        GameScreen.getInstance().changeState(0);
        Phone.loadUntilPlay();
        assertEquals(1, SaveData.questStates[2]);
        assertEquals("1,56,200;", questMarks());
    }
}

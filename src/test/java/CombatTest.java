/*
 * Exercises combat on a fresh game from NewGameTest.newGame: attacks on the nearest monster until
 * it dies, a monster closing in and hurting the player, death leading to the revive offer and a
 * reload, extra sprites against the draw count, and the targeting, level-up and combo-EXP rules.
 * Player and monster state is read straight from the static fields of PlayerData, GameScreen and
 * SaveData, so each test starts by rebuilding the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class CombatTest {

    /**
     * Turns the index findNearestTarget returns for the player into an entry of the
     * GameScreen.monsters array.
     */
    private static Unit nearestMonster() {
        return GameScreen.monsters[GameScreen.findNearestTarget(PlayerData.player)];
    }

    @Test
    public void hitsKillAMonsterWhichPaysExpAndLeaves() throws Exception {
        NewGameTest.newGame();
        int monsters = GameScreen.monsterCount;
        int sprites = GameScreen.spriteCount;
        Unit monster = nearestMonster();
        // Standing 20 px above the monster lets each fire press land, which the hp assertion in
        // the loop checks.
        PlayerData.player.setPosition(monster.posX, monster.posY - 20);
        int exp = PlayerData.exp;
        int gold = PlayerData.gold;
        // At most 40 presses, so a monster that never dies fails the assertions instead of hanging
        // the test.
        for (int i = 0; i < 40 && monster.hp > 0; ++i) {
            Phone.key(-5);
            assertTrue(monster.hp == 0 || monster.hp < monster.getStat((byte) 5));
        }
        assertEquals(0, monster.hp);
        // The dead monster leaves both the monster count and the sprite list, and the loop below
        // checks that no sprite entry still refers to it.
        assertEquals(monsters - 1, GameScreen.monsterCount);
        assertEquals(sprites - 1, GameScreen.spriteCount);
        for (int i = 0; i < GameScreen.spriteCount; ++i) {
            assertFalse(GameScreen.sprites[i] == monster);
        }
        // The EXP in column 10 of monster row 0 may roll over into a level-up, which resets exp,
        // so a higher level also passes; gold must rise by column 11 exactly.
        assertTrue(PlayerData.exp > exp + SaveData.monsters[0][10] - 1 || PlayerData.level > 1);
        assertEquals(gold + SaveData.monsters[0][11], PlayerData.gold);
    }

    @Test
    public void aMonsterInRangeChasesAndHitsThePlayer() throws Exception {
        NewGameTest.newGame();
        Unit monster = nearestMonster();
        // 60 px to the left on the same row; after 60 frames the gap must have shrunk and the
        // player's hp dropped.
        PlayerData.player.setPosition(monster.posX - 60, monster.posY);
        int distance = monster.distanceTo(PlayerData.player);
        int hp = PlayerData.player.hp;
        Phone.frames(60);
        assertTrue(monster.distanceTo(PlayerData.player) < distance);
        assertTrue(PlayerData.player.hp < hp);
    }

    @Test
    public void deathOffersReviveWhichFailsUnpaidThenReloadsTheSaveWithFullHp() throws Exception {
        NewGameTest.newGame();
        assertTrue(SaveData.getInstance().save("s21"));
        // Sets slot 0's first info field to 1, the value a save leaves there in SaveTest, before
        // the death.
        SaveData.slotInfo[0][0] = 1;
        // Walking right for 6 frames moves the player off the saved spot, so posX 72 after the
        // reload shows the save was read back.
        NewGameTest.hold(-4, 6);
        PlayerData.player.hp = 0;
        Phone.frames(2);
        // Two frames after hp reaches 0, the screen is in state 3 with the item shop showing offer
        // 3.
        assertEquals(3, GameScreen.state);
        assertTrue(GameScreen.showItemShop);
        assertEquals(3, ItemShop.currentItem());
        Phone.key(-6);
        Phone.frames(2);
        // Soft left leaves the shop in state 4, as an unpaid send does in SmsShopTest; soft right
        // then declines and the load runs until play.
        assertEquals(4, state(ItemShop.getInstance()));
        Phone.key(-7);
        Phone.loadUntilPlay();
        assertEquals(1, GameScreen.state);
        assertEquals(72, PlayerData.player.posX);
        assertEquals(PlayerData.player.getStat((byte) 5), PlayerData.player.hp);
    }

    @Test
    public void spritesAddedPastTheArraysAreSortedAndDrawn() throws Exception {
        NewGameTest.newGame();
        // Six extra sprites 8 px apart along the player's row; after two frames, the visible count
        // GameScreen keeps must match a recount over every sprite.
        for (int i = 0; i < 6; ++i) {
            Sprite sprite = new Sprite();
            sprite.posX = PlayerData.player.posX + 8 * i;
            sprite.posY = PlayerData.player.posY;
            GameScreen.getInstance().addSprite(sprite);
        }
        Phone.frames(2);
        int visible = 0;
        for (int i = 0; i < GameScreen.spriteCount; ++i) {
            visible += GameScreen.sprites[i].isVisible() ? 1 : 0;
        }
        assertEquals(visible, GameScreen.visibleCount);
    }

    /**
     * Reads ItemShop's private byte field state by reflection; SmsShopTest and WorldTest reuse it.
     * getByte throws if the field is not a byte.
     */
    static int state(ItemShop shop) throws Exception {
        Field field = ItemShop.class.getDeclaredField("state");
        field.setAccessible(true);
        return field.getByte(shop);
    }

    @Test
    public void rules() throws Exception {
        // In these cases only types 1 and 2 can target each other: the same type, or type 0, is
        // refused.
        assertTrue(Unit.isTargetable((byte) 1, (byte) 2));
        assertTrue(Unit.isTargetable((byte) 2, (byte) 1));
        assertFalse(Unit.isTargetable((byte) 2, (byte) 2));
        assertFalse(Unit.isTargetable((byte) 1, (byte) 0));
        NewGameTest.newGame();
        int max = PlayerData.player.getStat((byte) 5);
        // One EXP short of expToLevel keeps level 1; the last point levels up, sets exp back to
        // zero and raises stat 5.
        PlayerData.gainExp(PlayerData.expToLevel() - 1);
        assertEquals(1, PlayerData.level);
        PlayerData.gainExp(1);
        assertEquals(2, PlayerData.level);
        assertEquals(0, PlayerData.exp);
        assertTrue(PlayerData.player.getStat((byte) 5) > max);
        // Six hits in a combo pay 6 * 2 / 3 EXP once the window lapses.
        for (int i = 0; i < 6; ++i) {
            GameScreen.getInstance().addCombo();
        }
        // The window runs out on the 39th frame after the last hit, so the first 38 frames pay
        // nothing.
        Phone.frames(38);
        assertEquals(0, PlayerData.exp);
        Phone.frames(1);
        assertEquals(4, PlayerData.exp);
    }
}

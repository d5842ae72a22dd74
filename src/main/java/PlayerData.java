/**
 * The player: its unit, level, experience, gold, rage, bag, equipment, skills and quick slots,
 * and the per-frame handling of the keys in play.
 */
public final class PlayerData {

    private static PlayerData instance;
    public static Unit player;
    public static Unit target;
    public static int exp;
    public static int mp;
    public static int maxMp = 100;
    public static int level = 1;
    public static int gold;
    public static byte[] skillLevels;
    public static int skillFlags;
    /**
     * Four quick slots {category (0 empty, 8 skill), id, cooldown frames left}.
     */
    public static short[][] slots = new short[4][3];
    /**
     * inventory[category 1..5][cell] = {category, id, count, upgrade level, sockets, gems...};
     * count 0 is an empty cell.
     */
    public static short[][][] inventory;
    public static short[][] equipped;
    public static int lastSelected;
    public static int playerMode;
    /**
     * The record of paid offers, read once by load.
     */
    public Object saveFile;

    private PlayerData() {
    }

    public static PlayerData getInstance() {
        if (instance == null) {
            instance = new PlayerData();
        }
        return instance;
    }

    /**
     * A fresh player for a new game: level 1, the starting gold and bag, no skills learnt.
     */
    public static void newGame() {
        level = 1;
        exp = 0;
        mp = 0;
        gold = SaveData.START_GOLD;
        skillFlags = 0;
        // One level per skill row, all 0 (not learnt).
        skillLevels = new byte[SaveData.skills.length];
        slots = new short[4][3];
        // Six categories (index 0 unused) of 15 cells; the all-zero records count as empty.
        inventory = new short[6][15][5];
        equipped = new short[5][5];
        for (int i = 0; i < SaveData.startItems.length; ++i) {
            // store instead of addItem, so starting items raise no notices.
            store(EquipmentData.createItem(SaveData.startItems[i][0], SaveData.startItems[i][1], SaveData.startItems[i][2]));
        }
        // Stats are refreshed first, so HP fills to the new maximum; stat 5 serves as the HP
        // maximum.
        player.refreshStats();
        player.hp = player.getStat((byte) 5);
    }

    public static int expToLevel() {
        // Level 1 needs 50 EXP; level 2 needs 170.
        return 40 * level * level + 10;
    }

    public static void gainExp(int amount) {
        exp += amount;
        // One gain can give several levels, and the rest carries over: 40 EXP plus 100 at level 1
        // reaches level 2 with 90.
        while (exp >= expToLevel()) {
            exp -= expToLevel();
            addLevels(1);
        }
    }

    /**
     * Gains levels; the stats grow and HP is full.
     */
    public static void addLevels(int levels) {
        level += levels;
        player.refreshStats();
        player.hp = player.getStat((byte) 5);
    }

    public static void addGold(int amount) {
        gold += amount;
    }

    public static void addRage(int amount) {
        // Rage never rises above maxMp.
        mp = Math.min(maxMp, mp + amount);
    }

    public static void setHotkey(int slot, int category, int id) {
        slots[slot][0] = (short) category;
        slots[slot][1] = (short) id;
        // The cooldown is cleared, so a newly set slot works at once.
        slots[slot][2] = 0;
    }

    public int quantityOf(int category, int id) {
        int count = 0;
        for (int i = 0; i < inventory[category].length; ++i) {
            if (inventory[category][i][0] == category && inventory[category][i][1] == id) {
                count += inventory[category][i][2];
            }
        }
        return count;
    }

    public boolean hasItem(int category, int id, int count) {
        return this.quantityOf(category, id) >= count;
    }

    /**
     * Category 5 stacks on a cell holding the same item; anything else takes the first free
     * cell. With the bag full the item is lost. The ticker announces the gain.
     */
    public void addItem(short[] record) {
        // The notice is queued even when the bag is full and store drops the item.
        GameScreen.getInstance().enqueueNotice(new short[] {4, record[0], record[1], record[2]});
        store(record);
    }

    private static void store(short[] record) {
        short[][] cells = inventory[record[0]];
        if (record[0] == 5) {
            for (int i = 0; i < cells.length; ++i) {
                // Stacking matches the id only; upgrade level and sockets are not compared.
                if (cells[i][2] > 0 && cells[i][1] == record[1]) {
                    cells[i][2] += record[2];
                    return;
                }
            }
        }
        for (int i = 0; i < cells.length; ++i) {
            if (cells[i][2] == 0) {
                // The record is kept by reference, which lets equip find its cell by identity.
                cells[i] = record;
                return;
            }
        }
    }

    /**
     * Takes count of the item from its cells; a cell left with none is freed.
     */
    public void removeItem(int category, int id, int count) {
        short[][] cells = inventory[category];
        for (int i = 0; i < cells.length && count > 0; ++i) {
            if (cells[i][2] > 0 && cells[i][1] == id) {
                int taken = Math.min(count, cells[i][2]);
                cells[i][2] -= taken;
                count -= taken;
                if (cells[i][2] == 0) {
                    // free moves the next cell into i, so i is stepped back to check that cell
                    // too; a count beyond what is held is ignored.
                    free(cells, i--);
                }
            }
        }
    }

    /**
     * Empties cell i; the later cells move up one, so the bag's grid has no gaps.
     */
    private static void free(short[][] cells, int i) {
        // Only the row references move; the last cell gets a new empty record.
        System.arraycopy(cells, i + 1, cells, i, cells.length - i - 1);
        cells[cells.length - 1] = new short[5];
    }

    /**
     * Puts the record on, taking it from the bag if it is there; what was worn goes back into
     * the bag, in the record's cell when it had one.
     */
    public void equip(short[] record) {
        short[] worn = equipped[record[0]];
        short[][] cells = inventory[record[0]];
        equipped[record[0]] = record;
        for (int i = 0; i < cells.length; ++i) {
            // Identity match: an equal record in another cell is not taken.
            if (cells[i] == record) {
                cells[i] = worn;
                if (worn[2] == 0) {
                    // An empty worn slot leaves no gap; the cells after it move up.
                    free(cells, i);
                }
                worn = null;
                break;
            }
        }
        // Something worn that was not swapped into a cell goes to the first free cell and is lost
        // if the bag is full; an empty slot is dropped.
        if (worn != null && worn[2] > 0) {
            store(worn);
        }
        player.refreshStats();
    }

    /**
     * A potion restores the HP its stat pair gives (stat 5) and one is used up.
     */
    public void useItem(int category, int id) {
        short[] data = EquipmentData.items[category][id];
        // Stat pairs start at index 6; one item is used up even if it has no stat 5 pair.
        for (int s = 0; s < data[5]; ++s) {
            if (data[6 + 2 * s] == 5) {
                player.restore(data[7 + 2 * s]);
            }
        }
        this.removeItem(category, id, 1);
    }

    public void setFacing(byte facing) {
        player.setFacing(facing);
    }

    public void load() {
        this.saveFile = SaveData.readOffers();
    }

    /**
     * Uses quick slot i: a skill hits every monster within its reach and spends its rage (none
     * while endless rage is owned); an item is used below full HP, as in the menu. The slot then
     * cools down.
     */
    public void useSlot(int i) {
        short[] slot = slots[i];
        // A slot still cooling down, or an empty one, does nothing.
        if (slot[2] > 0 || slot[0] == 0) {
            return;
        }
        if (slot[0] == 8) {
            short[] skill = SaveData.skills[slot[1]];
            // Skill row: [2] reach, [3] damage per skill level, [4] rage cost, [6] cooldown
            // frames; level 3 with [3] = 10 adds 30 damage.
            if (skillLevels[slot[1]] == 0 || (mp < skill[4] && !ItemShop.isLastUnlocked())) {
                return;
            }
            if (!ItemShop.isLastUnlocked()) {
                mp -= skill[4];
            }
            for (int m = GameScreen.monsterCount - 1; m >= 0; --m) {
                Unit monster = GameScreen.monsters[m];
                if (monster.isAlive() && player.distanceTo(monster) <= skill[2]) {
                    this.hit(monster, skill[3] * skillLevels[slot[1]]);
                }
            }
            slot[2] = skill[6];
        } else if (this.quantityOf(slot[0], slot[1]) > 0 && player.hp < player.getStat((byte) 5)) {
            this.useItem(slot[0], slot[1]);
            // 50 frames of 40 ms: a 2 s cooldown.
            slot[2] = 50;
        }
    }

    /**
     * The player hits the monster (plus bonus damage): its HP bar shows, the combo counts, rage
     * grows; at 0 HP it leaves the world, pays its EXP and gold and counts for the quest.
     */
    private void hit(Unit monster, int bonus) {
        target = monster;
        // Bonus damage comes before attack and never takes HP below 0.
        monster.hp = Math.max(0, monster.hp - bonus);
        player.attack(monster);
        GameScreen.getInstance().setHp(monster.hp, monster.getStat((byte) 5));
        GameScreen.getInstance().addCombo();
        addRage(5);
        if (monster.hp <= 0) {
            short[] row = SaveData.monsters[monster.role];
            GameScreen.getInstance().removeSprite(monster);
            // The target is cleared because the monster has left the world.
            target = null;
            // Monster row: [10] EXP and [11] gold paid.
            gainExp(row[10]);
            addGold(row[11]);
            SaveData.countKill();
            GameScreen.getInstance().enqueueNotice(new short[] {5, row[11]});
        }
    }

    /**
     * 5 with no monster in reach acts on the nearest person or chest within 32 px: a person
     * talks, opens the merchant's shop, opens the area map (unlocking the waypoint) or tells a
     * story; a chest not yet opened offers its purchase.
     */
    private void act() {
        for (int i = 0; i < EffectManager.getInstance().items.length; ++i) {
            PurchaseRequest chest = EffectManager.getInstance().items[i];
            // The first chest within 32 px (summed x and y distance) ends the search even if it is
            // already open, so a person beside an opened chest is not reached.
            if (Math.abs(chest.posX - player.posX) + Math.abs(chest.posY - player.posY) <= 32) {
                if (!SaveData.purchased[chest.slot]) {
                    GameScreen.getInstance().startPurchase(chest);
                }
                return;
            }
        }
        for (int i = 0; i < GameScreen.spriteCount; ++i) {
            // Only kind 0 units within 32 px count; roles other than 1 to 4 let the search go on.
            if (!(GameScreen.sprites[i] instanceof Unit) || ((Unit) GameScreen.sprites[i]).kind != 0 || player.distanceTo((Unit) GameScreen.sprites[i]) > 32) {
                continue;
            }
            Unit person = (Unit) GameScreen.sprites[i];
            switch (person.role) {
                case 1:
                    TypewriterText.getInstance().startText(0, SaveData.talks[person.param].toCharArray());
                    GameScreen.getInstance().changeState(3);
                    return;
                case 2:
                    GameMenuScreen.getInstance().selectChapter(person.param, person.param2);
                    GameScreen.shopOpen = true;
                    return;
                case 3:
                    SaveData.waypointUnlocked[person.param] = true;
                    GameMenuScreen.getInstance().initSelection();
                    return;
                case 4:
                    GameMenuScreen.getInstance().loadStory((byte) person.param, (byte) person.param);
                    return;
            }
        }
    }

    /**
     * The player's frame in play: death, the open shop or area map, then the keys.
     */
    public void tick() {
        // Death is checked first: a dead player only sees the offer shop.
        if (player.hp <= 0) {
            ItemShop.getInstance().open(ItemShop.tierSlot, 2, (byte) 0);
            GameScreen.showItemShop = true;
            GameScreen.getInstance().changeState(3);
            return;
        }
        // Each open overlay takes the whole frame, so its keys do not also move or attack.
        if (GameScreen.shopOpen) {
            GameMenuScreen.getInstance().updateShop();
            return;
        }
        if (GameScreen.showAreaMap) {
            int map = GameMenuScreen.getInstance().handleSelectionInput();
            if (map >= 0 && GameMenuScreen.getInstance().mapNodes[map][4] == -1 && !ItemShop.isFirstUnlocked()) {
                // An area whose node is marked -1 opens only with offer 0, the whole map.
                ItemShop.getInstance().open(new byte[] {0}, 2, (byte) 0);
                GameScreen.showItemShop = true;
                GameScreen.getInstance().changeState(3);
            } else if (map >= 0) {
                // The travel action is set before state 0 starts the load.
                SaveData.saveAction = SaveData.TRAVEL;
                GameScreen.getInstance().changeState(0);
            }
            return;
        }
        if (GameMenuScreen.storyActive) {
            GameMenuScreen.getInstance().updateStory();
            return;
        }
        if (Game.keyPressed(4096)) {
            GameScreen.getInstance().changeState(2);
            return;
        }
        if (Game.keyPressed(8192)) {
            GameMenuScreen.getInstance().reset();
            GameScreen.requestRedraw();
            GameScreen.getInstance().changeState(7);
            return;
        }
        if (Game.keyPressed(512)) {
            GameMenuScreen.getInstance().reloadData();
            GameScreen.requestRedraw();
            GameScreen.getInstance().changeState(3);
            return;
        }
        for (int i = 0; i < 4; ++i) {
            // 32 << i gives 32, 64, 128 and 256, keys 1, 3, 7 and 9 for slots 0 to 3; several
            // slots can fire in one frame.
            if (Game.keyPressed(32 << i)) {
                this.useSlot(i);
            }
        }
        if (Game.keyPressed(16)) {
            int m = GameScreen.findNearestTarget(player);
            if (m >= 0 && player.distanceTo(GameScreen.monsters[m]) <= 32) {
                this.hit(GameScreen.monsters[m], 0);
            } else {
                this.act();
            }
            // Fire ends the frame, so the player does not also walk.
            return;
        }
        // One direction at a time, in the order up, down, left, right.
        if (Game.keyHeld(8)) {
            player.move(0, -SaveData.WALK_SPEED);
        } else if (Game.keyHeld(4)) {
            player.move(0, SaveData.WALK_SPEED);
        } else if (Game.keyHeld(2)) {
            player.move(-SaveData.WALK_SPEED, 0);
        } else if (Game.keyHeld(1)) {
            player.move(SaveData.WALK_SPEED, 0);
        } else if (player.action >= 4 && player.action < 8) {
            player.action = player.facing;
        }
    }

    static {
        // Built when the class loads, so player exists before newGame and addLevels use it.
        player = new Unit((byte) 1, "/c/p");
        player.index = -2;
    }
}

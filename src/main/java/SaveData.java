import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's content tables, the session state that a save holds, the loading steps that build a
 * map, and the two save slots (record stores "s21" and "s22").
 */
public final class SaveData {

    /**
     * saveAction values: what the loading steps do.
     */
    public static final int NEW_GAME = 'N';
    public static final int CONTINUE = 'C';
    public static final int TRAVEL = 'T';
    /**
     * Reload of the last save after death; the map name does not scroll in again.
     */
    public static final int RELOAD = 'R';
    public static final int START_GOLD = 300;
    public static final int WALK_SPEED = 3;

    private static SaveData instance;
    public static int saveAction = NEW_GAME;
    public static int savedX;
    public static int savedY;
    public static int savedFacing;
    public static byte musicTrack;
    public static String mapTitle;
    public static FrameSet hudFrames;
    public static Image[] spriteImages;
    public static int currentMap;
    public static int targetX;
    public static int targetY;
    public static int targetMap;
    public static int currentSlot;
    /**
     * Per save slot {used, map id, level}, for the slot cards.
     */
    public static int[][] slotInfo = new int[2][3];

    /**
     * mapInfo[map] = {music track, weather (-1 none, else GameScreen.startEffect type), start x,
     * start y}; the tilesets are "t" + map and "w" + map.
     */
    public static final short[][] mapInfo = {{1, -1, 72, 72}, {2, 0, 56, 200}, {1, 1, 72, 72}};
    public static final String[] mapTitles = {"Thôn Đào", "Rừng Trúc", "Núi Long"};
    public static final short[][] mapNames = {{30, 6, 26, 7}, {41, 16, 22, 10}, {46, 2, 47, 9}};
    /**
     * Objects of each map {type, x, y, param, param2}: type 0 monster (param its monsters row), 1
     * a person who talks (param its talks row), 2 a merchant (param the currency mode, param2 the
     * shopItems row), 3 a waypoint keeper (param the waypoint), 4 a story teller (param the
     * story), 5 a chest (param its purchased slot, param2 its recipe).
     */
    public static final short[][][] mapObjects = {
        {{1, 120, 72, 0, 0}, {2, 168, 72, 0, 1}, {2, 200, 72, 1, 1}, {3, 240, 72, 0, 0}, {4, 120, 136, 0, 0}, {5, 72, 136, 0, 0},
            {0, 200, 232, 0, 0}, {0, 248, 248, 0, 0}, {0, 136, 264, 0, 0}},
        {{3, 56, 168, 1, 0}, {0, 200, 120, 0, 0}, {0, 232, 200, 0, 0}},
        {{3, 72, 104, 2, 0}}
    };
    public static final String[] talks = {"Xin chào! Quái vật ở phía nam làng. Nhấn 5 để tấn công, 0 để xem nhiệm vụ, phím mềm trái mở menu."};
    /**
     * monsters[row] = {level, the nine stats (stat i at i + 1; 5 is max HP), EXP, gold}.
     */
    public static final short[][] monsters = {{1, 7, 2, 3, 3, 3, 40, 3, 3, 3, 30, 25}};
    /**
     * skills[s] = {-1 passive / 0 active, level requirement (negative: bit of
     * PlayerData.skillFlags), reach (active) or stat id (passive), damage (active) or stat bonus
     * (passive) per skill level, rage cost, icon frame, cooldown frames, upgrade cost per level}.
     */
    public static final short[][] skills = {{0, 1, 48, 12, 20, 20, 60, 100}, {-1, 1, 0, 3, 0, 21, 1, 80}, {0, 3, 64, 25, 40, 22, 90, 200}};
    public static final short[][] skillNames = {{43, 22, 26, 13}, {19, 3, 10, 26}, {34, 22, 27, 2, 26, 3, 27, 1, 13, 9, 7, 10, 10, 13, 23, 2}};
    public static final short[][] skillTexts = {{31, 14, 11, 32, 13, 33, 34, 35, 36}, {21, 37, 38, 12, 4, 5}, {0, 12, 35, 30, 45, 4, 39}};
    public static final short[][] questNames = {{}, {21, 48, 7, 23, 49}, {51, 7, 52, 8}};
    public static final short[][] questTexts = {{}, {21, 48, 7, 23, 49, 50, 1, 35, 8, 0, 3, 10, 10, 30, 6}, {51, 7, 52, 8, 23, 49, 53, 12, 15}};
    /**
     * State per quest: 0 not open, 1..98 open (quest 1: 1 + the village's monsters killed), -1
     * finished.
     */
    public static byte[] questStates = new byte[questNames.length];
    /**
     * questMarks[quest] = {map, x, y}: the target the area map marks while the quest is open,
     * quest 1 the village's monsters, quest 2 the forest's waypoint.
     */
    public static final short[][] questMarks = {{}, {0, 200, 248}, {1, 56, 200}};
    /**
     * Chest contents {category, id, count} per recipe.
     */
    public static final short[][][] recipes = {{{1, 1, 1}, {5, 1, 2}, {5, 4, 3}}};
    public static boolean[] purchased = new boolean[1];
    /**
     * shopItems[0]: the menu's shop column; later rows: the merchants' stock {category, id}.
     */
    public static final short[][][] shopItems = {{{5, 0}, {5, 1}, {1, 1}, {2, 1}}, {{5, 0}, {5, 1}, {1, 1}, {2, 1}, {3, 0}, {4, 0}, {5, 2}}};
    /**
     * Travel points {map id, x, y}.
     */
    public static final short[][] waypoints = {{0, 240, 96}, {1, 56, 200}, {2, 72, 136}};
    public static boolean[] waypointUnlocked = new boolean[waypoints.length];
    /**
     * The bag of a new game {category, id, count}.
     */
    public static final short[][] startItems = {{1, 0, 1}, {2, 0, 1}, {5, 0, 3}};

    private SaveData() {
    }

    public static SaveData getInstance() {
        if (instance == null) {
            instance = new SaveData();
        }
        return instance;
    }

    /**
     * Loads the HUD frames and the digit strips and reads the slot cards.
     */
    public static void init() {
        // The art is loaded once only. Later calls only reread the two slot cards, for example
        // after a save.
        if (hudFrames == null) {
            hudFrames = FrameSet.load("/u/h");
            spriteImages = new Image[7];
            for (int i = 0; i < spriteImages.length; ++i) {
                spriteImages[i] = DataReader.loadImage("/u/n" + i);
            }
        }
        for (int slot = 0; slot < 2; ++slot) {
            // Slot 0 is "s21" and slot 1 is "s22"; save maps names the same way.
            byte[] data = read(slot == 0 ? "s21" : "s22");
            slotInfo[slot][0] = data == null ? 0 : 1;
            if (data != null) {
                // The first byte written by save is the map id.
                slotInfo[slot][1] = data[0];
                // The save begins with the map byte, then x, y and the level as big-endian shorts.
                // So bytes 5 and 6 hold the level: 0x01, 0x2C gives 300. The field order in save
                // must keep this.
                slotInfo[slot][2] = ((data[5] & 0xFF) << 8) | (data[6] & 0xFF);
            }
        }
    }

    /**
     * Clears the world of the last map.
     */
    public static void resetData() {
        GameScreen.spriteCount = 0;
        GameScreen.monsterCount = 0;
        GameScreen.shopOpen = false;
        GameScreen.showAreaMap = false;
        GameScreen.waitingInput = false;
        PlayerData.target = null;
        GameScreen.targetIndex = -1;
    }

    public void releaseData() {
        GameScreen.sprites = new Sprite[0];
    }

    /**
     * Sets up the session for the load: a new game starts afresh on map 0, travel moves to the
     * target; a continue or reload keeps what the save put there.
     */
    public static void setUpSession(int action) {
        if (action == NEW_GAME) {
            PlayerData.newGame();
            // Fresh arrays, so nothing from an earlier session carries over.
            questStates = new byte[questNames.length];
            // Quest 1 opens with no kills counted. countKill finishes it at the third kill.
            questStates[1] = 1;
            // Keeps the chest count and clears every flag.
            purchased = new boolean[purchased.length];
            waypointUnlocked = new boolean[waypoints.length];
            // The roads to the other areas are known from the start; the far one opens only
            // with the whole-map offer.
            waypointUnlocked[1] = true;
            waypointUnlocked[2] = true;
            currentMap = 0;
            savedX = mapInfo[0][2];
            savedY = mapInfo[0][3];
            savedFacing = 0;
        } else if (action == TRAVEL) {
            currentMap = targetMap;
            savedX = targetX;
            savedY = targetY;
            savedFacing = 0;
        }
    }

    public void loadMapInfo() {
        musicTrack = (byte) mapInfo[currentMap][0];
        mapTitle = mapTitles[currentMap];
    }

    /**
     * After death the reloaded player stands up with full HP.
     */
    public void restoreSave(int action) {
        // Stats come first so that max HP (stat 5) is current before hp is set or clipped.
        PlayerData.player.refreshStats();
        if (action == RELOAD) {
            PlayerData.player.hp = PlayerData.player.getStat((byte) 5);
        }
    }

    /**
     * Loads the map's tiles and puts the player and the map's people and monsters in the world.
     */
    public static void loadGame(int action) {
        TileMap map = TileMap.getInstance();
        map.mapId = (byte) currentMap;
        map.tilesetNameA = "t" + currentMap;
        map.tilesetNameB = "w" + currentMap;
        map.loadMap();
        short[][] objects = mapObjects[currentMap];
        // One entry per map object plus the player. Chests (type 5) are not added here, so the
        // array can have room left over.
        GameScreen.sprites = new Sprite[objects.length + 1];
        GameScreen.getInstance().spriteOrder = new short[GameScreen.sprites.length];
        GameScreen.getInstance().addSprite(PlayerData.player);
        for (int i = 0; i < objects.length; ++i) {
            if (objects[i][0] != 5) {
                // Type 0 becomes a monster (kind 2); every other type becomes a person (kind 0).
                // The sheet path is "/c/" plus the type.
                Unit unit = new Unit(objects[i][0] == 0 ? (byte) 2 : (byte) 0, "/c/" + objects[i][0]);
                unit.setPosition(objects[i][1], objects[i][2]);
                unit.role = objects[i][0];
                unit.param = objects[i][3];
                unit.param2 = objects[i][4];
                if (unit.isMonster) {
                    // For a monster, role must hold its monsters row before refreshStats reads
                    // SaveData.monsters[role].
                    unit.role = objects[i][3];
                    unit.refreshStats();
                    // Monsters enter the map at full HP.
                    unit.hp = unit.getStat((byte) 5);
                }
                GameScreen.getInstance().addSprite(unit);
            }
        }
    }

    /**
     * Starts the map's weather.
     */
    public static void prepareStage() {
        if (mapInfo[currentMap][1] >= 0) {
            GameScreen.getInstance().startEffect((byte) mapInfo[currentMap][1], -1);
        }
    }

    /**
     * Reaching the bamboo forest finishes quest 2.
     */
    public static void applyLoaded() {
        PlayerData.player.currentMap = currentMap;
        // This applies only while quest 2 is open (state above 0). A quest not yet opened stays at
        // 0.
        if (currentMap == 1 && questStates[2] > 0) {
            questStates[2] = -1;
        }
        markQuests();
    }

    /**
     * A monster killed in the village counts for quest 1 while it is open; the third finishes it
     * and opens quest 2.
     */
    public static void countKill() {
        // The increment runs only on map 0 while quest 1 is open. From state 1, kills take it to
        // 2, 3, then 4, and 4 > 3 finishes it.
        if (currentMap == 0 && questStates[1] > 0 && ++questStates[1] > 3) {
            questStates[1] = -1;
            questStates[2] = 1;
            markQuests();
        }
    }

    /**
     * Clears every quest's mark on the area map, then marks the targets of the open quests.
     */
    private static void markQuests() {
        // Starts at 1 because row 0 of questMarks is empty.
        for (int q = 1; q < questMarks.length; ++q) {
            // Clearing first lets a finished quest lose its mark; the next step marks only open
            // quests.
            GameScreen.updateSpawn(questMarks[q][0], 1, 0, questMarks[q][1], questMarks[q][2]);
            if (questStates[q] > 0 && questStates[q] < 99) {
                GameScreen.updateSpawn(questMarks[q][0], 1, 1, questMarks[q][1], questMarks[q][2]);
            }
        }
    }

    /**
     * Writes the game to the record store; false when the phone refuses.
     */
    public boolean save(String recordName) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // load reads these fields in exactly this order and with these widths. A change here
            // must be made there too, and in init's offsets.
            out.writeByte(currentMap);
            out.writeShort(PlayerData.player.posX);
            out.writeShort(PlayerData.player.posY);
            out.writeShort(PlayerData.level);
            out.writeByte(PlayerData.player.facing);
            out.writeInt(PlayerData.exp);
            out.writeInt(PlayerData.gold);
            out.writeInt(PlayerData.player.hp);
            out.writeInt(PlayerData.mp);
            out.writeInt(PlayerData.skillFlags);
            // Two tables, equipped then slots; load reads back exactly 2.
            writeTable(out, new short[][][] {PlayerData.equipped, PlayerData.slots});
            // One table per inventory category. load rebuilds 6 categories, so the counts must
            // agree.
            for (int c = 0; c < PlayerData.inventory.length; ++c) {
                writeTable(out, new short[][][] {PlayerData.inventory[c]});
            }
            // skillLevels and questStates are written with no length. load reads skills.length and
            // questNames.length bytes, so those lengths fix the layout.
            out.write(PlayerData.skillLevels);
            out.write(questStates);
            for (int i = 0; i < waypointUnlocked.length; ++i) {
                out.writeBoolean(waypointUnlocked[i]);
            }
            for (int i = 0; i < purchased.length; ++i) {
                out.writeBoolean(purchased[i]);
            }
            write(recordName, bytes.toByteArray());
            // Any name other than "s21" counts as slot 1.
            int slot = recordName.equals("s21") ? 0 : 1;
            // The slot card changes only after write has returned without throwing.
            slotInfo[slot][0] = 1;
            slotInfo[slot][1] = currentMap;
            slotInfo[slot][2] = PlayerData.level;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the save back into the session: the next load (CONTINUE or RELOAD) then builds its
     * map. Without such a save nothing changes.
     */
    public void load(String recordName) {
        byte[] data = read(recordName);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            currentMap = in.readByte();
            savedX = in.readShort();
            savedY = in.readShort();
            PlayerData.level = in.readShort();
            savedFacing = in.readByte();
            PlayerData.exp = in.readInt();
            PlayerData.gold = in.readInt();
            PlayerData.player.hp = in.readInt();
            PlayerData.mp = in.readInt();
            PlayerData.skillFlags = in.readInt();
            short[][][] tables = readTable(in, 2);
            PlayerData.equipped = tables[0];
            PlayerData.slots = tables[1];
            PlayerData.inventory = new short[6][][];
            for (int c = 0; c < PlayerData.inventory.length; ++c) {
                PlayerData.inventory[c] = readTable(in, 1)[0];
            }
            PlayerData.skillLevels = new byte[skills.length];
            in.readFully(PlayerData.skillLevels);
            questStates = new byte[questNames.length];
            in.readFully(questStates);
            // These loops use the arrays' current lengths, which must match the counts the save
            // wrote.
            for (int i = 0; i < waypointUnlocked.length; ++i) {
                waypointUnlocked[i] = in.readBoolean();
            }
            for (int i = 0; i < purchased.length; ++i) {
                purchased[i] = in.readBoolean();
            }
            // Set only when every field was read. If the read fails, saveAction keeps its old
            // value.
            saveAction = RELOAD;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the paid offers (ItemShop.itemLevels) in the record store "s2".
     */
    public static void flush() {
        try {
            write("s2", ItemShop.itemLevels);
        } catch (Exception e) {
        }
    }

    /**
     * The paid offers kept by flush, put back into ItemShop.itemLevels.
     */
    public static byte[] readOffers() {
        byte[] data = read("s2");
        if (data != null) {
            // Copies no more than the shorter of the two lengths. Entries past the stored data
            // keep their values.
            System.arraycopy(data, 0, ItemShop.itemLevels, 0, Math.min(data.length, ItemShop.itemLevels.length));
        }
        return ItemShop.itemLevels;
    }

    private static void writeTable(DataOutputStream out, short[][][] tables) throws Exception {
        for (int t = 0; t < tables.length; ++t) {
            out.writeShort(tables[t].length);
            for (int r = 0; r < tables[t].length; ++r) {
                out.writeShort(tables[t][r].length);
                for (int v = 0; v < tables[t][r].length; ++v) {
                    out.writeShort(tables[t][r][v]);
                }
            }
        }
    }

    private static short[][][] readTable(DataInputStream in, int count) throws Exception {
        short[][][] tables = new short[count][][];
        for (int t = 0; t < count; ++t) {
            tables[t] = DataReader.readShortTable(in);
        }
        return tables;
    }

    private static void write(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // Each store holds one record. The first write adds it, and later writes replace
            // record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            // Closed in finally so that a failed write still releases the store.
            store.closeRecordStore();
        }
    }

    private static byte[] read(String name) {
        try {
            // Opened with false, so a missing store throws and reads as null instead of being
            // created.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // An empty store reads as no save, the same as a missing one.
                return store.getNumRecords() == 0 ? null : store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }
}

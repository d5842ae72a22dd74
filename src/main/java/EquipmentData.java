/**
 * The item table and the rules on items: prices, upgrades, sockets, stat values and the
 * purchasable equipment sets.
 */
public final class EquipmentData {

    /**
     * items[category][id] = {icon frame, level requirement, price field (bought at 20 times, sold
     * at 5 times), icon background frame, kind (category 5: 0 consumable, 1 gem, 2 named by
     * gemNames), stat count n, then n pairs {stat id, base value}}. Category 0 is empty.
     */
    public static final short[][][] items = {
        {},
        {{1, 1, 10, 0, 0, 1, 0, 6}, {2, 3, 40, 0, 0, 2, 0, 14, 4, 2}, {3, 8, 90, 0, 0, 2, 0, 30, 2, 4}},
        {{4, 1, 8, 0, 0, 1, 1, 4}, {5, 3, 35, 0, 0, 2, 1, 10, 5, 20}},
        {{6, 1, 6, 0, 0, 1, 5, 30}, {7, 8, 60, 0, 0, 1, 5, 90}},
        {{8, 1, 6, 0, 0, 1, 3, 2}, {9, 8, 60, 0, 0, 1, 6, 8}},
        {{10, 1, 2, 0, 0, 1, 5, 50}, {11, 1, 5, 0, 0, 1, 5, 150}, {12, 1, 15, 0, 1, 1, 0, 3}, {13, 1, 15, 0, 2, 1, 1, 3}, {14, 1, 1, 0, 3, 0}}
    };
    /**
     * Glyph row of each item's name.
     */
    public static final short[][][] itemNames = {
        {},
        {{7, 3, 9}, {7, 3, 9, 21}, {7, 3, 9, 22}},
        {{12, 16, 1}, {12, 16, 1, 21}},
        {{30, 6, 26}, {30, 6, 26, 21}},
        {{33, 2, 28}, {33, 2, 28, 21}},
        {{19, 11}, {19, 11, 21}, {41, 2, 1}, {41, 2, 7}, {46, 6, 25}}
    };
    public static final short[][] gemNames = {{41, 2, 1, 3}, {41, 2, 7, 3}};
    /**
     * The five sets ItemShop sells as offers 5..9, {category, id} per piece; null until
     * loadEquipSets.
     */
    public static short[][][] equipSets;

    /**
     * Upgrade level and sockets start at 0.
     */
    public static short[] createItem(int category, int id, int count) {
        return new short[] {(short) category, (short) id, (short) count, 0, 0};
    }

    /**
     * Gold to raise the item to the given upgrade level: 10 times its price field per level.
     */
    public static int upgradeCost(int category, int id, int level) {
        // The cost grows linearly with the target level: price field 10 at level 3 costs 300 gold.
        return items[category][id][2] * 10 * level;
    }

    /**
     * Gold to own the given number of sockets: 5 times the price field per socket.
     */
    public static int socketCost(int category, int id, int sockets) {
        // Price field 40 with 2 sockets costs 400 gold.
        return items[category][id][2] * 5 * sockets;
    }

    /**
     * A stat's value on an item upgraded level times: the base plus a quarter of it (at least 1)
     * per level.
     */
    public static int statValue(int stat, int base, int level) {
        // Integer division: base 6 at level 2 gives 6 + 2 * (1 + 1) = 10, and base 3 gains just 1
        // per level.
        return base + level * (base / 4 + 1);
    }

    /**
     * Name colour by level requirement: white, green from level 3, blue from level 8.
     */
    public static int itemColor(int category, int id) {
        int level = items[category][id][1];
        // A level requirement of 8 is blue; 5 is green.
        return level >= 8 ? 0x4080FF : level >= 3 ? 0x40FF40 : 0xFFFFFF;
    }

    /**
     * Grants the chest's recipe rows into the bag.
     */
    public static void purchase(int recipeId, PurchaseRequest request) {
        // Each recipe row is {category, id, count}, added as a new record, so the ticker announces
        // each one.
        for (int i = 0; i < SaveData.recipes[recipeId].length; ++i) {
            short[] row = SaveData.recipes[recipeId][i];
            PlayerData.getInstance().addItem(createItem(row[0], row[1], row[2]));
        }
    }

    public static void loadEquipSets() {
        // Fresh arrays on each call, so a change to a set does not outlive the next load.
        equipSets = new short[][][] {
            {{1, 2}, {2, 1}, {3, 1}, {4, 1}},
            {{1, 1}, {2, 1}},
            {{1, 2}, {3, 1}},
            {{2, 1}, {4, 1}},
            {{1, 2}, {2, 1}}
        };
    }
}

/**
 * The map's objects drawn among the sprites (its chests), kept in depth order.
 */
public final class EffectManager {

    private static EffectManager instance;
    public int count;
    public PurchaseRequest[] items = new PurchaseRequest[0];
    public short[] order = new short[0];

    public static EffectManager getInstance() {
        if (instance == null) {
            instance = new EffectManager();
        }
        return instance;
    }

    /**
     * Builds the list from the current map's chests; a purchased one shows opened.
     */
    public void rebuild() {
        short[][] objects = SaveData.mapObjects[SaveData.currentMap];
        // The list starts empty on each rebuild, so the previous map's chests are dropped.
        this.items = new PurchaseRequest[0];
        for (int i = 0; i < objects.length; ++i) {
            // Only type 5 rows are chests; other rows are not kept here.
            if (objects[i][0] == 5) {
                PurchaseRequest chest = new PurchaseRequest(objects[i][4], objects[i][3], objects[i][1], objects[i][2]);
                this.addItem(chest, SaveData.purchased[chest.slot] ? 7 : 0);
            }
        }
        this.update();
    }

    /**
     * Puts the item in the given state (7 opened), adding it to the list if it is new.
     */
    public void addItem(PurchaseRequest item, int state) {
        item.state = state;
        item.frame = 0;
        for (int i = 0; i < this.items.length; ++i) {
            // Matching is by identity, so a separate but equal PurchaseRequest is added as a new
            // item.
            if (this.items[i] == item) {
                return;
            }
        }
        PurchaseRequest[] grown = new PurchaseRequest[this.items.length + 1];
        System.arraycopy(this.items, 0, grown, 0, this.items.length);
        grown[this.items.length] = item;
        this.items = grown;
        this.update();
    }

    /**
     * Orders the items by posY + height, nearest the top first.
     */
    public void update() {
        // Reallocated only when the count changed; every entry is rewritten below.
        if (this.order.length != this.items.length) {
            this.order = new short[this.items.length];
        }
        // Insertion sort of indices; the strict comparison leaves equal depths in list order.
        for (short i = 0; i < this.items.length; ++i) {
            int j = i - 1;
            while (j >= 0 && this.items[this.order[j]].posY + this.items[this.order[j]].height > this.items[i].posY + this.items[i].height) {
                this.order[j + 1] = this.order[j];
                --j;
            }
            this.order[j + 1] = i;
        }
        // count follows the list length, so it always matches items after an update.
        this.count = this.items.length;
    }

    /**
     * Moves each item's animation one frame on.
     */
    public void tick() {
        for (int i = 0; i < this.items.length; ++i) {
            ++this.items[i].frame;
        }
    }
}

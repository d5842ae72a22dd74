import javax.microedition.lcdui.Graphics;

/**
 * A living sprite: the player (kind 1), a monster (kind 2) or a person (kind 0, whose role says
 * what 5 in front of it does). Actions are 0..3 standing and 4..7 walking, facing down, up, left
 * and right, and 8..11 attacking.
 */
public class Unit extends Sprite {

    public int index;
    public int hp;
    public byte kind;
    public int ammo;
    public int currentMap;
    public boolean skillsDirty;
    public short[][] animations;
    /**
     * For a person the map object type (SaveData.mapObjects), for a monster its row of
     * SaveData.monsters; param and param2 are the object's parameters.
     */
    public int role;
    public int param;
    public int param2;
    public int facing;
    public int action;
    public int skill = -1;
    private AnimSprite sheet;
    private int animTick;
    private int attackTimer;
    private int guardFrames;
    private final int[] stats = new int[9];

    public Unit(byte kind, String sheetPath) {
        this.kind = kind;
        // Fixed at construction; only kind 2 counts as a monster.
        this.isMonster = kind == 2;
        this.sheet = AnimSprite.load(sheetPath);
        this.animations = this.sheet.actionFrames;
    }

    /**
     * The player's side (1) and the monsters (2) may attack each other; no kind attacks its own
     * or a person (0).
     */
    public static boolean isTargetable(byte attackerKind, byte targetKind) {
        // The player (1) can attack a monster (2) and the reverse. 1 on 1, 2 on 2 and anything
        // involving 0 is refused.
        return attackerKind != targetKind && attackerKind != 0 && targetKind != 0;
    }

    public int distanceTo(Unit other) {
        // This is Manhattan distance: offsets of 30 and 40 give 70, not 50. The 96 and 24 limits
        // in updateAi are measured this way.
        return Math.abs(this.posX - other.posX) + Math.abs(this.posY - other.posY);
    }

    public boolean isAlive() {
        return this.hp > 0;
    }

    public int getHp() {
        return this.hp;
    }

    /**
     * Stat by id, the rows of GameMenuScreen.layoutTable[2]: 0 attack, 1 defence, 5 max HP, the
     * others as the status page labels them.
     */
    public int getStat(byte stat) {
        return this.stats[stat];
    }

    /**
     * Recomputes the stats: for a monster from its table row; for the player from the level,
     * then each equipped item's stat pairs and each learnt passive skill.
     */
    public void refreshStats() {
        if (this.isMonster) {
            for (int i = 0; i < this.stats.length; ++i) {
                // Column 0 of a monsters row is its level, so stat i is read from column i + 1.
                // EXP and gold at 10 and 11 are not read here.
                this.stats[i] = SaveData.monsters[this.role][i + 1];
            }
            return;
        }
        for (int i = 0; i < this.stats.length; ++i) {
            // Every stat starts at 2 + level, and then attack, defence and max HP are replaced. At
            // level 3 that gives 17, 9, 140 and 5 for the rest.
            this.stats[i] = 2 + PlayerData.level;
        }
        this.stats[0] = 8 + 3 * PlayerData.level;
        this.stats[1] = 3 + 2 * PlayerData.level;
        this.stats[5] = 80 + 20 * PlayerData.level;
        // Starts at 1, so equipped[0] never adds stats. An item id of 0 means an empty slot.
        for (int c = 1; c < PlayerData.equipped.length; ++c) {
            short[] item = PlayerData.equipped[c];
            if (item != null && item[0] != 0) {
                short[] data = EquipmentData.items[item[0]][item[1]];
                // data[5] is the number of stat pairs: stat id at 6 + 2s and value at 7 + 2s,
                // scaled by item[3].
                for (int s = 0; s < data[5]; ++s) {
                    this.stats[data[6 + 2 * s]] += EquipmentData.statValue(data[6 + 2 * s], data[7 + 2 * s], item[3]);
                }
            }
        }
        for (int s = 0; s < SaveData.skills.length; ++s) {
            // Only passive skills (-1) add. Column 2 is the stat and column 3 the bonus per level.
            // Skill 1 at level 2 adds 6 to stat 0.
            if (SaveData.skills[s][0] == -1 && PlayerData.skillLevels[s] > 0) {
                this.stats[SaveData.skills[s][2]] += SaveData.skills[s][3] * PlayerData.skillLevels[s];
            }
        }
        // Lowering max HP, for example by unequipping, also clips current HP.
        if (this.hp > this.stats[5]) {
            this.hp = this.stats[5];
        }
    }

    public void reset() {
        this.action = this.facing;
        this.animTick = 0;
        this.attackTimer = 0;
        this.guardFrames = 0;
    }

    /**
     * Sets the action and frame, and for guard frames no hit hurts the unit.
     */
    public void reset(int action, int frame, int guard) {
        this.action = action;
        this.animTick = frame;
        this.guardFrames = guard;
    }

    public void restore(int amount) {
        this.hp = Math.min(this.hp + amount, this.getStat((byte) 5));
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Faces the unit: 0 down, 1 up, 2 left, 3 right.
     */
    public void setFacing(byte facing) {
        this.facing = facing;
        this.action = facing;
    }

    /**
     * The skill on quick slot index, or -1.
     */
    public int skillAt(int index) {
        // A quick slot holds a skill only when its type is 8.
        return PlayerData.slots[index][0] == 8 ? PlayerData.slots[index][1] : -1;
    }

    public void setSkill(int skill) {
        this.skill = skill;
    }

    public void refresh() {
        this.refreshStats();
        this.reset();
    }

    public void drawAction(Graphics g, int action, int x, int y) {
        if (this.animations[action].length > 0) {
            // An action with no frames draws nothing.
            this.sheet.drawFrame(g, this.animations[action][this.animTick % this.animations[action].length], x, y);
        }
    }

    public void draw(Graphics g) {
        this.drawAction(g, this.action, this.posX - GameScreen.cameraX, this.posY - GameScreen.cameraY);
        if (this.isMonster && this.hp < this.getStat((byte) 5)) {
            SpriteRenderer.drawProgressBar(g, this.hp, this.getStat((byte) 5), this.posX, this.posY - 36);
        }
    }

    public void updateAnim() {
        ++this.animTick;
        if (this.attackTimer > 0) {
            --this.attackTimer;
        }
        if (this.guardFrames > 0) {
            --this.guardFrames;
        }
        // attack sets the timer to 20, so the attack pose lasts six updates before the timer falls
        // below 15. After a monster hit it is set to 30, giving sixteen updates.
        if (this.action >= 8 && this.attackTimer < 15) {
            this.action = this.facing;
        }
    }

    /**
     * Steps by (dx, dy) unless the feet would land on a blocked tile (collision byte not 0).
     */
    public boolean move(int dx, int dy) {
        // A vertical step decides the facing before a horizontal one. With no movement the facing
        // becomes right (3).
        this.facing = dy > 0 ? 0 : dy < 0 ? 1 : dx < 0 ? 2 : 3;
        // The walk action is set before the check, so a blocked unit still turns toward the wall.
        this.action = 4 + this.facing;
        // Only the destination tile of the feet is checked, with 16 px tiles: (33, 47) lies on
        // tile (2, 2).
        if (TileMap.getInstance().getCollision((this.posX + dx) >> 4, (this.posY + dy) >> 4) != 0) {
            return false;
        }
        this.posX += dx;
        this.posY += dy;
        return true;
    }

    /**
     * Hits the other unit: the attack stat less half the defence, at least 1, shown as a damage
     * number. Returns the damage dealt.
     */
    public int attack(Unit other) {
        this.action = 8 + this.facing;
        this.attackTimer = 20;
        // A guarded target takes no damage and shows no number. The attacker still plays its
        // attack and its timer still runs.
        if (other.guardFrames > 0) {
            return 0;
        }
        // Attack 17 against defence 9 gives 17 - 4 plus -1..1, so 12 to 14 damage. It is never
        // below 1.
        int damage = Math.max(1, this.getStat((byte) 0) - (other.getStat((byte) 1) >> 1) + DataReader.randomInt(-1, 1));
        // HP floors at 0, at which point isAlive is false.
        other.hp = Math.max(0, other.hp - damage);
        GameScreen.getInstance().addEffect(16, 0, damage, other.posX, other.posY - 32, 0, -1, 0);
        return damage;
    }

    /**
     * A monster chases the unit findNearestTarget names while it is within 96 px and hits it in
     * reach (24 px) once its attack timer has run out.
     */
    public void updateAi() {
        if (!this.isMonster || this.hp <= 0) {
            return;
        }
        int target = GameScreen.findNearestTarget(this);
        // A negative index means no target. Otherwise the index is either the player's or a slot
        // of GameScreen.monsters.
        Unit victim = target == PlayerData.player.index ? PlayerData.player : target >= 0 ? GameScreen.monsters[target] : null;
        if (victim == null || !victim.isAlive() || !Unit.isTargetable(this.kind, victim.kind)) {
            return;
        }
        int distance = this.distanceTo(victim);
        // Beyond 96 the monster stands still. Between 25 and 96 it steps 1 px along the longer
        // axis, and ties go vertical.
        if (distance > 96) {
            this.action = this.facing;
        } else if (distance > 24) {
            int dx = victim.posX - this.posX;
            int dy = victim.posY - this.posY;
            if (Math.abs(dx) > Math.abs(dy)) {
                this.move(dx > 0 ? 1 : -1, 0);
            } else {
                this.move(0, dy > 0 ? 1 : -1);
            }
        } else if (this.attackTimer == 0) {
            this.attack(victim);
            // This overrides attack's 20, so hits come at least 30 updates apart. The attack
            // branch fires only once the timer reaches 0.
            this.attackTimer = 30;
        }
    }
}

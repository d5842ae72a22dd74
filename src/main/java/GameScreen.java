/*
 * Runs one game screen as a state machine keyed on the static byte state: update advances the
 * logic for that state, render paints it, and changeState moves between states while resetting
 * Game.sceneFrame. State 0 spreads a reload over many update calls, one step on every tenth call,
 * and finishes by entering state 6. States 1 and 6 draw the world, weather particles, floating
 * effects and either the HUD or the advert, plus a queued notice ticker. State 3 hosts a yes/no
 * purchase dialog, the item shop and item descriptions. Sprites live in static arrays with a
 * depth-sorted index order that sortSprites rebuilds, drawWorld merges that order with
 * EffectManager's items, and the camera, flags and sprite lists are public statics shared with
 * other classes.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Singleton screen that runs the staged loading sequence, world and HUD drawing, the purchase
 * dialog and the notice ticker, switching on state.
 */
public final class GameScreen implements Screen {

    private SaveData saveData;
    /**
     * Current loading step in state 0. Update increments it once per call and does work only at 0,
     * 10, …, 100, and render passes it to the loading screen. changeState(0) and step 100 put it
     * back to 0.
     */
    private byte stepIndex;
    private static GameScreen instance;
    /**
     * Top-left of the 176×208 view in map pixels. followCamera sets it, the shake in render nudges
     * it, drawWorld scrolls the tile map to it, and floating effects subtract it to turn world
     * positions into screen positions.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * When set, the state 1 HUD pass draws portrait sprite 0 at bannerX, bannerY. Loading step 0
     * clears it.
     */
    public static boolean showBanner = false;
    public static int bannerX;
    public static int bannerY;
    public static int cooldown = 0;
    /**
     * Selects the branch in both update and render: 0 loading, 1 and 6 the world with HUD or
     * advert, 2 and 7 GameMenuScreen, 3 dialogs and shops, 4 a wait that refills HP and reloads
     * once showDialog clears. Set it through changeState so Game.sceneFrame is reset too.
     */
    public static byte state = 0;
    /**
     * All sprites of the scene, with only the first spriteCount live. spriteOrder and visibleOrder
     * hold indices into this array, so shifting it invalidates both.
     */
    public static Sprite[] sprites;
    public static int spriteCount;
    /**
     * Indices into sprites kept in ascending depth key posY + (layer << 10) by sortSprites.
     */
    public short[] spriteOrder;
    /**
     * The visible subset of spriteOrder in the same depth order. Only the first visibleCount
     * entries are used, and drawWorld walks them.
     */
    public short[] visibleOrder;
    public static int visibleCount;
    /**
     * Monster units, each also present in sprites, with the first monsterCount live. addSprite
     * writes each unit's slot into its index field. Starts at 300 entries and grows by 5.
     */
    public static Unit[] monsters = new Unit[300];
    /**
     * Indices of monsters whose isVisible is true, first monsterVisibleCount entries, rebuilt by
     * sortSprites.
     */
    public static short[] monsterVisible = new short[300];
    public static int monsterCount;
    public static int monsterVisibleCount;
    /**
     * Three groups of x, y pairs: a single point, then two groups of nine points each.
     */
    public static int[][][] formationPoints = { { { 325, 267 } }, { { 380, 264 }, { 350, 247 }, { 350, 290 }, { 317, 235 }, { 317, 314 }, { 281, 220 }, { 281, 254 }, { 281, 294 }, { 281, 331 } }, { { 372, 272 }, { 360, 251 }, { 360, 294 }, { 334, 236 }, { 334, 308 }, { 301, 236 }, { 300, 309 }, { 274, 255 }, { 274, 290 } } };
    public static boolean showScrollText;
    public static boolean showTitle;
    public static boolean showDialog;
    public static boolean shopOpen = false;
    public static boolean waitingInput = false;
    public static boolean showItemShop = false;
    public static boolean hasPendingAction = false;
    /**
     * In states 1 and 6, showTitle and then showAreaMap replace the rest of that frame's painting
     * with a GameMenuScreen paint.
     */
    public static boolean showAreaMap;
    public static boolean autoPlay = false;
    public static int frameCounter = 0;
    /**
     * Frames left for the weather particles. A positive value counts down and frees the particles
     * at zero, while -1 keeps them running until startEffect(-1).
     */
    private int effectTimer = 0;
    /**
     * -1 means the tile map is drawn. Any value of 0 or more fills the whole screen with that
     * color instead.
     */
    public int backgroundColor = -1;
    public int overlayColor = 0;
    public static boolean showOverlay;
    /**
     * Offset the shake added to the camera on the last frame, removed again before the next offset
     * is applied.
     */
    private int shakeX;
    private int shakeY;
    /**
     * Frames of camera shake left. Each gameplay render that reaches the shake step uses up one.
     */
    public int shakeDuration = 0;
    /**
     * A 21×21 block of one ARGB value, drawn with alpha over quick slots that are cooling down.
     * start allocates it and release drops it.
     */
    private int[] dimPixels;
    /**
     * Loading tips as char arrays. changeState(0) picks one at random into currentTip.
     */
    public static final char[][] tips = {"Điểm nâng cấp kĩ năng giúp ích rất lớn đối với nâng cao trình độ bản thân.".toCharArray(), "Đẳng cấp ko phải là vạn năng,nhung ko có đẳng cấp thì ko thể được.".toCharArray(), "tắt âm,có thể tăng tốc độ game.".toCharArray(), "Liều đánh boos không phải là cách hay,chạy nhiều mới an toàn.".toCharArray(), "Rương bảo lớn có nhiều đồ quý.".toCharArray(), "Đánh bại hiệu úy có thể đạt được kinh nghiệm cao nhất.".toCharArray(), "Lúc nào cũng bảo lãnh kho đồ luôn có đồ bổ sung.".toCharArray(), "Nội khí khôi phục rất quan trọng,ai dùng thì biết rồi đó.".toCharArray(), "Long ca rất uy mãnh,động tác trong game đừng bắt chước".toCharArray()};
    public static byte currentTip;
    /**
     * One-shot request used by the states that do not repaint every frame: they draw the world
     * once and clear it.
     */
    private static boolean needsRedraw;
    /**
     * Screen point that followCamera keeps its target within 8 pixels of. It defaults to the
     * centre of the 176×208 view.
     */
    public static int focusX;
    public static int focusY;
    /**
     * Weather particles, one row each, with column meanings set by effectType. Column [0] is
     * remaining life, and a row at 0 respawns on the next frame.
     */
    private short[][] effectParticles;
    private byte effectType;
    /**
     * Scales how far type 0 streaks move. The type 1 branch overwrites it as scratch for its inner
     * disc size.
     */
    private int particleSpeed;
    /**
     * True while some row of effects may still be alive. Render clears it each frame and sets it
     * again for each live row.
     */
    private boolean hasEffects;
    /**
     * Set by setHp and cleared at the end of every state 1 update, so that update can tell whether
     * HP changed on this frame.
     */
    private boolean hpChanged;
    /**
     * Floating effects, 8 ints per row: frames left, image, variant, world x, world y, x step, y
     * step and mode. Only mode 0 rows are drawn, but every live row moves and counts down.
     */
    private int[][] effects;
    private boolean hpBarDirty;
    private int hpValue;
    private int hpMax;
    /**
     * Hits counted by addCombo. They are paid out as exp when comboTimer runs out.
     */
    private int comboCount;
    private int comboTimer;
    /**
     * Y of the top HUD strip. It slides six pixels per frame between -48 (hidden) and 0.
     */
    private short topBarY;
    /**
     * Number of HUD frames that draw frame 5 for the top strip before it switches to frame 4.
     */
    public static byte introFrames = 2;
    /**
     * Y of the bottom HUD strip. It slides between 205 and 253.
     */
    private short bottomBarY;
    /**
     * Set when Yes was chosen without enough gold, so closing the following message opens the item
     * shop.
     */
    private boolean notEnoughGold;
    private boolean purchasePending;
    private PurchaseRequest pendingPurchase;
    /**
     * Gold needed for pendingPurchase, computed by startPurchase.
     */
    private int purchaseCost;
    private byte textLineCount;
    private boolean showText;
    /**
     * The highlighted dialog button, 0 or 1. getChoice returns it on confirm.
     */
    private byte selectedChoice;
    /**
     * Up to five wrapped dialog lines. Only the first textLineCount are valid.
     */
    private char[][] textLines;
    private String[] choiceLabels;
    private byte queueHead;
    private byte queueTail;
    private int queueLength;
    /**
     * Countdown until the head ticker entry is dropped. It is reset to 25 after each drop.
     */
    private byte queueTimer;
    private short[][] tickerQueue;
    /**
     * Glyph rows passed to SpriteRenderer.drawSprites, indexed by the kind in a ticker entry's
     * first element. The last row is empty.
     */
    private static final short[][] tickerTexts = { { 17, 2, 47, 9, 23, 16, 42, 23, 14, 11, 23 }, { 13, 9, 7, 10, 10, 13, 23, 2, 22, 3, 23, 27, 16, 1, 23, 47, 16, 16, 10 }, { 2, 6, 1, 16, 26, 2, 1, 7, 47, 23, 44, 10, 16, 16, 28 }, { 35, 8 }, { 29, 3, 1 }, { 29, 3, 1, 23, 26, 16, 27, 3, 25 }, { 17, 2, 47, 9, 23, 16, 42, 23, 26, 3, 28, 7, 47, 7, 27, 3, 13 }, { 30, 16, 23, 0, 9, 7, 10, 10 }, new short[0] };
    /**
     * Horizontal offset of scrolling ticker text, stepped by advanceScroll.
     */
    private int scrollOffset;
    /**
     * Monster index read by findTarget. -1 means none is set.
     */
    public static int targetIndex;
    /**
     * Monster indices that pickSpawnIndex draws from and removeDeadSpawns prunes.
     */
    public static int[] spawnQueue;
    public static int maxSpawn = 8;
    /**
     * Rows of x, y, dx, dy kept by updateSpawn. A row whose y is 0 counts as free.
     */
    public static short[][] activeSpawns = new short[5][4];

    /**
     * Private, so getInstance is the only way to obtain the screen. It puts both HUD strips at
     * their rest positions and starts with a 10-row effect table.
     */
    private GameScreen() {
        this.hasEffects = false;
        this.hpChanged = false;
        this.effects = new int[10][8];
        this.hpBarDirty = false;
        this.comboCount = 0;
        this.comboTimer = 0;
        this.topBarY = 0;
        this.bottomBarY = 208;
        this.notEnoughGold = false;
        this.purchasePending = false;
        this.textLineCount = 0;
        this.showText = false;
        this.textLines = new char[5][];
        this.choiceLabels = new String[2];
        this.queueHead = 0;
        this.queueTail = 0;
        this.queueLength = 0;
        this.queueTimer = 25;
        // Ring buffer of notice ticker entries, read at queueHead and written at queueTail. One
        // slot always stays unused.
        this.tickerQueue = new short[40][];
        this.scrollOffset = 0;
        this.saveData = SaveData.getInstance();
    }

    /**
     * Creates the single instance on the first call, with no locking, and returns it every time
     * after that.
     */
    public static GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
        }
        return instance;
    }

    /**
     * Drops the cooldown overlay pixels and asks SaveData and TileMap to free their data. start
     * must run again before the HUD can draw cooldown shading.
     */
    public final void release() {
        this.dimPixels = null;
        SaveData.getInstance().releaseData();
        TileMap.getInstance().releaseResources();
    }

    /**
     * Fills all 441 overlay pixels with the same ARGB value, then enters state 0 so the next
     * update begins loading at step 0.
     */
    public final void start() {
        this.dimPixels = new int[441];
        for (int idx = 0; idx < this.dimPixels.length; ++idx) {
            this.dimPixels[idx] = -1728053248;
        }
        this.changeState(0);
    }

    // Draws the background, then merges visible sprites and effect layers in depth order.
    private void drawWorld(final Graphics graphics) {
        // A non-negative backgroundColor fills the screen with that color instead of the map. A
        // running fade comes next. Only otherwise is the map drawn.
        if (this.backgroundColor >= 0) {
            SpriteRenderer.fillRectColor(graphics, this.backgroundColor, 0, 0, 176, 208);
        } else if (Game.fadeFrames > 0) {
            // A running fade draws fadeImage at the fade point in place of the map and uses up one
            // frame. The map is not drawn again until fadeFrames reaches 0.
            Game.getInstance().drawFade(graphics, Game.getInstance().fadeImage, true, 2, 0, 0, Game.getInstance().fadeImage.getWidth(), Game.getInstance().fadeImage.getHeight(), Game.fadeX, Game.fadeY, 20);
            --Game.fadeFrames;
        } else {
            SpriteRenderer.fillRectColor(graphics, 0, 0, 0, 176, 208);
            // The map is scrolled to the camera before painting, so tiles line up with the camera
            // used for sprites.
            TileMap.getInstance().scrollTo(GameScreen.cameraX, GameScreen.cameraY);
            TileMap.getInstance().paintWrapped(graphics, 0, 0);
        }
        // Merges two depth-ordered lists. A sprite is drawn first while its key posY + (layer <<
        // 10) is below the effect's posY + height; otherwise the effect goes first, so ties favour
        // the effect. Example: a sprite key of 120 against an effect at y 100 with height 30 (130)
        // draws the sprite first. Whatever remains in either list is drawn afterwards.
        final int count = EffectManager.getInstance().count;
        int si = 0;
        int ei = 0;
        final EffectManager layers = EffectManager.getInstance();
        while (si < GameScreen.visibleCount && ei < count) {
            if (GameScreen.sprites[this.visibleOrder[si]].posY + (GameScreen.sprites[this.visibleOrder[si]].layer << 10) < layers.items[layers.order[ei]].posY + layers.items[layers.order[ei]].height) {
                GameScreen.sprites[this.visibleOrder[si]].draw(graphics);
                ++si;
            }
            else {
                layers.items[layers.order[ei]].draw(graphics);
                ++ei;
            }
        }
        while (si < GameScreen.visibleCount) {
            GameScreen.sprites[this.visibleOrder[si]].draw(graphics);
            ++si;
        }
        while (ei < count) {
            layers.items[layers.order[ei]].draw(graphics);
            ++ei;
        }
    }

    /**
     * Asks the next render in states 0, 2, 3, 4, 7, or in 1 and 6 under a title or map, to draw
     * the world once.
     */
    public static void requestRedraw() {
        GameScreen.needsRedraw = true;
    }

    @Override
    public final void render(final Graphics graphics) {
        switch (GameScreen.state) {
            case 0: {
                GameMenuScreen.getInstance();
                GameMenuScreen.paintLoadingScreen(graphics, this.stepIndex);
                break;
            }
            case 2: {
                if (GameScreen.needsRedraw) {
                    this.drawWorld(graphics);
                    GameScreen.needsRedraw = false;
                }
                GameMenuScreen.getInstance().paintScreen(graphics);
                break;
            }
            case 3: {
                if (GameScreen.needsRedraw) {
                    this.drawWorld(graphics);
                    GameScreen.needsRedraw = false;
                }
                if (this.showText) {
                    this.drawDialog(graphics);
                    break;
                }
                if (GameScreen.waitingInput) {
                    GameMenuScreen.getInstance().paintDescription(graphics);
                    break;
                }
                break;
            }
            case 4: {
                if (GameScreen.needsRedraw) {
                    this.drawWorld(graphics);
                    GameScreen.needsRedraw = false;
                    // State 4 paints the world only on request and nothing else besides the shared
                    // dialog and shop overlays.
                    break;
                }
                break;
            }
            case 1:
            case 6: {
                if (GameScreen.needsRedraw) {
                    this.drawWorld(graphics);
                    GameScreen.needsRedraw = false;
                }
                // These two flags end the state's painting here, so on such frames there is no
                // shake, weather, HUD or ticker.
                if (GameScreen.showTitle) {
                    GameMenuScreen.getInstance().paintScreen(graphics);
                    break;
                }
                if (GameScreen.showAreaMap) {
                    GameMenuScreen.getInstance().paintMap(graphics);
                    break;
                }
                // Last frame's offset is removed before the new one is added, so offsets do not
                // pile up in the camera. On frames where bit 0 of Game.tick is set the previous
                // offset is mirrored instead of re-rolled. The same bit gates sortSprites.
                if (this.shakeDuration > 0) {
                    GameScreen.cameraX -= this.shakeX;
                    GameScreen.cameraY -= this.shakeY;
                    if ((Game.tick & 0x1) == 0x0) {
                        this.shakeX = DataReader.randomInt(-1, 1);
                        this.shakeY = DataReader.randomInt(3, 4);
                    }
                    else {
                        this.shakeX = -this.shakeX;
                        this.shakeY = -this.shakeY;
                    }
                    GameScreen.cameraX += this.shakeX;
                    GameScreen.cameraY += this.shakeY;
                    --this.shakeDuration;
                }
                if (GameMenuScreen.storyActive) {
                    GameMenuScreen.getInstance().paintStory(graphics);
                    break;
                }
                // Outside a shop the screen is cleared and the world, floating effects and weather
                // are drawn every frame.
                if (!GameScreen.shopOpen) {
                    SpriteRenderer.fillRectColor(graphics, 0, 0, 176, 208, 0);
                    this.drawWorld(graphics);
                    // Each live row is drawn at its world position minus the camera if mode is 0,
                    // then moved by its steps and counted down. Example: 3 frames from x 100 with
                    // step 2 draws at 100, 102 and 104, then stops. Once no row is alive
                    // hasEffects stays false and the loop is skipped until addEffect runs.
                    if (this.hasEffects) {
                        this.hasEffects = false;
                        for (int row = 0; row < this.effects.length; ++row) {
                            if (this.effects[row][0] > 0) {
                                if (this.effects[row][7] == 0) {
                                    SpriteRenderer.drawStatus(graphics, this.effects[row][1], this.effects[row][2], this.effects[row][3] - GameScreen.cameraX, this.effects[row][4] - GameScreen.cameraY);
                                }
                                this.effects[row][3] += this.effects[row][5];
                                this.effects[row][4] += this.effects[row][6];
                                --this.effects[row][0];
                                this.hasEffects = true;
                            }
                        }
                    }
                    // Weather runs while effectTimer is positive or -1. Types other than 0, 1 and
                    // 2 match no case and draw nothing.
                    if (this.effectTimer > 0 || this.effectTimer == -1) {
                        switch (this.effectType) {
                            case 0: {
                                graphics.setColor(16777215);
                                for (byte p = 0; p < this.effectParticles.length; ++p) {
                                    // A dead streak respawns with life 13–17, x from 0 to 384 and
                                    // length [3] of 4–20. If x is 176 or more, y starts at its
                                    // life and x is pulled back by the same amount; otherwise y
                                    // starts at 0.
                                    if (this.effectParticles[p][0] == 0) {
                                        this.effectParticles[p][0] = (short)DataReader.randomInt(13, 17);
                                        this.effectParticles[p][1] = (short)DataReader.randomInt(0, 384);
                                        if ((this.effectParticles[p][2] = (short)(this.effectParticles[p][1] - 176)) < 0) {
                                            this.effectParticles[p][2] = 0;
                                        }
                                        else {
                                            this.effectParticles[p][2] = this.effectParticles[p][0];
                                        }
                                        this.effectParticles[p][1] -= this.effectParticles[p][2];
                                        this.effectParticles[p][3] = (short)DataReader.randomInt(4, 20);
                                    }
                                    else if (this.effectParticles[p][2] > 208 || this.effectParticles[p][1] < 0) {
                                        this.effectParticles[p][0] = 0;
                                    }
                                    else {
                                        // For its last four frames the streak becomes an ellipse
                                        // of width (length >> life) × 2 and height length >> life,
                                        // which grows as life falls. Length 16 gives 2×1 at life 4
                                        // and 16×8 at life 1.
                                        if (this.effectParticles[p][0] < 5) {
                                            graphics.drawArc(this.effectParticles[p][1] - (this.effectParticles[p][3] >> this.effectParticles[p][0]), this.effectParticles[p][2] - (this.effectParticles[p][3] >> this.effectParticles[p][0] >> 1), this.effectParticles[p][3] >> this.effectParticles[p][0] << 1, this.effectParticles[p][3] >> this.effectParticles[p][0], 0, 360);
                                        }
                                        else {
                                            // Before that it draws a slanted line and moves left
                                            // by length × particleSpeed / 8 and down by twice its
                                            // length. With speed 6 and length 8 that is 6 left and
                                            // 16 down.
                                            graphics.drawLine(this.effectParticles[p][1], this.effectParticles[p][2], this.effectParticles[p][1] + (this.effectParticles[p][3] * this.particleSpeed >> 4), this.effectParticles[p][2] - this.effectParticles[p][3]);
                                            this.effectParticles[p][1] -= this.effectParticles[p][3] * this.particleSpeed >> 3;
                                            this.effectParticles[p][2] += this.effectParticles[p][3] << 1;
                                        }
                                        --this.effectParticles[p][0];
                                    }
                                }
                                break;
                            }
                            case 1: {
                                for (byte p = 0; p < this.effectParticles.length; ++p) {
                                    // A new flake lives 45 frames with size 4–8, x from −22 to 198
                                    // and y from −52 to 0. [4] is a sway counter seeded with the
                                    // size.
                                    if (this.effectParticles[p][0] == 0) {
                                        this.effectParticles[p][0] = 45;
                                        this.effectParticles[p][1] = (short)DataReader.randomInt(4, 8);
                                        this.effectParticles[p][2] = (short)DataReader.randomInt(-22, 198);
                                        this.effectParticles[p][3] = (short)DataReader.randomInt(-52, 0);
                                        this.effectParticles[p][4] = this.effectParticles[p][1];
                                    }
                                    else {
                                        // A flake falls by its size each frame. It sways sideways
                                        // by up to twice its size when the counter passes 2, then
                                        // the counter restarts at 0, which gives a sway every
                                        // fourth frame.
                                        this.effectParticles[p][3] += this.effectParticles[p][1];
                                        if (this.effectParticles[p][4] > 2) {
                                            this.effectParticles[p][2] += DataReader.randomInt(-this.effectParticles[p][1] << 1, this.effectParticles[p][1] << 1);
                                            this.effectParticles[p][4] = 0;
                                        }
                                        else {
                                            ++this.effectParticles[p][4];
                                        }
                                        graphics.setColor(5592575);
                                        graphics.fillArc(this.effectParticles[p][2] - (this.effectParticles[p][1] >> 1), this.effectParticles[p][3] - (this.effectParticles[p][1] >> 1), this.effectParticles[p][1], this.effectParticles[p][1], 0, 360);
                                        graphics.setColor(16777215);
                                        // The white inner disc is size − 2 − size / 8 across: size
                                        // 8 gives 5 and size 4 gives 2. It sits centred on the
                                        // colored outer disc.
                                        this.particleSpeed = (byte)(this.effectParticles[p][1] - 2 - (this.effectParticles[p][1] >> 3));
                                        graphics.fillArc(this.effectParticles[p][2] - (this.particleSpeed >> 1), this.effectParticles[p][3] - (this.particleSpeed >> 1), this.particleSpeed, this.particleSpeed, 0, 360);
                                        --this.effectParticles[p][0];
                                        // A flake dies below y 208 or outside x 0 to 176, besides
                                        // running out of life.
                                        if (this.effectParticles[p][3] > 208 || this.effectParticles[p][2] < 0 || this.effectParticles[p][2] > 176) {
                                            this.effectParticles[p][0] = 0;
                                        }
                                    }
                                }
                                break;
                            }
                            case 2: {
                                for (byte p = 0; p < this.effectParticles.length; ++p) {
                                    // A new mote lives 300–500 frames with size 1–5. A start value
                                    // past 176 is folded onto the right edge as x 176 with y equal
                                    // to the excess, so 250 becomes x 176, y 74.
                                    if (this.effectParticles[p][0] == 0) {
                                        this.effectParticles[p][0] = (short)DataReader.randomInt(300, 500);
                                        this.effectParticles[p][1] = (short)DataReader.randomInt(1, 5);
                                        this.effectParticles[p][2] = (short)DataReader.randomInt(0, 384);
                                        this.effectParticles[p][3] = ((this.effectParticles[p][2] < 176) ? (short)0 : (short)(this.effectParticles[p][2] - 176));
                                        this.effectParticles[p][2] = ((this.effectParticles[p][2] > 176) ? (short)176 : this.effectParticles[p][2]);
                                        this.effectParticles[p][4] = this.effectParticles[p][1];
                                    }
                                    else {
                                        // In this type [4] is only ever incremented, so once it
                                        // passes 2 the mote jitters sideways by up to size × 6 / 8
                                        // on every frame.
                                        if (this.effectParticles[p][4] > 2) {
                                            this.effectParticles[p][2] += DataReader.randomInt(-(this.effectParticles[p][1] * 6 >> 3), this.effectParticles[p][1] * 6 >> 3);
                                        }
                                        else {
                                            ++this.effectParticles[p][4];
                                        }
                                        // A mote drifts left by size × 3 / 8 and down by size / 2
                                        // per frame; size 4 moves 1 left and 2 down.
                                        this.effectParticles[p][2] -= this.effectParticles[p][1] * 3 >> 3;
                                        this.effectParticles[p][3] += this.effectParticles[p][1] >> 1;
                                        --this.effectParticles[p][0];
                                        switch (DataReader.randomInt(0, 2)) {
                                            case 0: {
                                                graphics.setColor(12679365);
                                                break;
                                            }
                                            case 1: {
                                                graphics.setColor(7035029);
                                                break;
                                            }
                                            case 2: {
                                                graphics.setColor(9004471);
                                                break;
                                            }
                                        }
                                        // Two crossed rectangles form a small plus shape about the
                                        // mote's size.
                                        graphics.fillRect(this.effectParticles[p][2] + (this.effectParticles[p][1] >> 2), this.effectParticles[p][3], this.effectParticles[p][1] >> 1, this.effectParticles[p][1]);
                                        graphics.fillRect(this.effectParticles[p][2], this.effectParticles[p][3] + (this.effectParticles[p][1] >> 2), this.effectParticles[p][1], this.effectParticles[p][1] >> 1);
                                        // A mote dies once it drifts past x −20 or below y 223.
                                        if (this.effectParticles[p][2] < -20 || this.effectParticles[p][3] > 223) {
                                            this.effectParticles[p][0] = 0;
                                        }
                                    }
                                }
                                break;
                            }
                        }
                        // Only a positive timer counts down. -1 never reaches the release at zero.
                        if (this.effectTimer > 0) {
                            --this.effectTimer;
                            if (this.effectTimer == 0) {
                                this.effectParticles = null;
                            }
                        }
                    }
                }
                else if (!GameScreen.waitingInput && GameScreen.shopOpen) {
                    GameMenuScreen.getInstance().paintShop(graphics);
                }
                else if (GameScreen.waitingInput && !GameScreen.shopOpen) {
                    GameMenuScreen.getInstance().paintDescription(graphics);
                }
                switch (GameScreen.state) {
                    case 6: {
                        Advert.getInstance().paint(graphics);
                        break;
                    }
                    case 1: {
                        // The bar is drawn only on the frame after setHp. Its fill width is
                        // hpValue × 142 / hpMax, so 30 of 60 fills 71 pixels, and hpMax must be
                        // non-zero.
                        if (this.hpBarDirty) {
                            this.hpBarDirty = false;
                            graphics.setColor(0);
                            graphics.drawRect(16, 160, 143, 4);
                            graphics.setColor(4473924);
                            graphics.fillRect(17, 161, 142, 3);
                            graphics.setColor(15874591);
                            graphics.fillRect(17, 161, this.hpValue * 142 / this.hpMax, 1);
                            graphics.setColor(10299161);
                            graphics.fillRect(17, 162, this.hpValue * 142 / this.hpMax, 2);
                        }
                        // The top strip slides up out of view while the player is within the
                        // top-left 110×80 of the screen, and slides back otherwise.
                        if (PlayerData.player.posY - GameScreen.cameraY < 80 && PlayerData.player.posX - GameScreen.cameraX < 110) {
                            this.topBarY -= 6;
                            this.topBarY = (this.topBarY < -48) ? (short)-48 : this.topBarY;
                        }
                        else {
                            this.topBarY += 6;
                            this.topBarY = (this.topBarY > 0) ? (short)0 : this.topBarY;
                        }
                        if (GameScreen.introFrames > 0) {
                            SaveData.hudFrames.drawFrame(graphics, 5, 0, this.topBarY);
                            --GameScreen.introFrames;
                        }
                        else {
                            SaveData.hudFrames.drawFrame(graphics, 4, 0, this.topBarY);
                        }
                        SpriteRenderer.setClipEnabled(true);
                        // The HP and exp frames are clipped to widths proportional to their
                        // fractions: 72 × hp / getStat(5), so 50 of 100 shows 36 pixels, and 66 ×
                        // exp / expToLevel.
                        SpriteRenderer.setClip(33, this.topBarY, 72 * PlayerData.player.hp / PlayerData.player.getStat((byte)5), 32);
                        SaveData.hudFrames.drawFrame(graphics, 2, 0, this.topBarY);
                        SpriteRenderer.setClip(36, this.topBarY, 66 * PlayerData.exp / PlayerData.expToLevel(), 32);
                        SaveData.hudFrames.drawFrame(graphics, 3, 0, this.topBarY);
                        SpriteRenderer.setClipEnabled(false);
                        if (GameScreen.showBanner) {
                            GameMenuScreen.paintPortraitSprite(graphics, 0, GameScreen.bannerX, GameScreen.bannerY);
                        }
                        // While the player is in the bottom 30 pixels the strip slides down; past
                        // 238 it snaps to 253. Sliding back, below 208 it snaps to 205. From 205
                        // it goes 211, 217, …, 235, then 241 jumps to 253.
                        if (PlayerData.player.posY - GameScreen.cameraY > 178) {
                            this.bottomBarY += 6;
                            if (this.bottomBarY > 238) {
                                this.bottomBarY = 253;
                            }
                        }
                        else {
                            this.bottomBarY -= 6;
                            if (this.bottomBarY < 208) {
                                this.bottomBarY = 205;
                            }
                        }
                        SaveData.hudFrames.drawFrame(graphics, 0, 88, this.bottomBarY + 2);
                        // divisor is declared outside the loop, so a type 0 slot keeps whatever
                        // the previous slot left, starting from 1.
                        short divisor = 1;
                        // Each quick slot holds [0] type, [1] id, [2] cooldown remaining. Type 8
                        // takes its cooldown divisor from SaveData.skills[id][6] and then falls through
                        // to draw its icon like type 0. Types other than 0 and 8 show a quantity
                        // and divide by 50.
                        for (int slot = 0; slot < 4; ++slot) {
                            switch (PlayerData.slots[slot][0]) {
                                case 8: {
                                    divisor = SaveData.skills[PlayerData.slots[slot][1]][6];
                                }
                                case 0: {
                                    // Slots 2 and 3 sit one pixel further right than slots 0 and
                                    // 1, both for icons and for quantities.
                                    if (slot > 1) {
                                        GameMenuScreen.getInstance();
                                        GameMenuScreen.drawItemIcon(graphics, PlayerData.slots[slot][0], PlayerData.slots[slot][1], 48 + slot * 27, this.bottomBarY - 13);
                                    }
                                    else {
                                        GameMenuScreen.getInstance();
                                        GameMenuScreen.drawItemIcon(graphics, PlayerData.slots[slot][0], PlayerData.slots[slot][1], 47 + slot * 27, this.bottomBarY - 13);
                                    }
                                    break;
                                }
                                default: {
                                    if (slot > 1) {
                                        GameMenuScreen.getInstance().paintItemWithQuantity(graphics, PlayerData.slots[slot][0], PlayerData.slots[slot][1], PlayerData.getInstance().quantityOf(PlayerData.slots[slot][0], PlayerData.slots[slot][1]), 49 + slot * 27, this.bottomBarY - 13);
                                    }
                                    else {
                                        GameMenuScreen.getInstance().paintItemWithQuantity(graphics, PlayerData.slots[slot][0], PlayerData.slots[slot][1], PlayerData.getInstance().quantityOf(PlayerData.slots[slot][0], PlayerData.slots[slot][1]), 47 + slot * 27, this.bottomBarY - 13);
                                    }
                                    divisor = 50;
                                    break;
                                }
                            }
                            // The cooldown shade covers remaining × 21 / divisor pixels of the
                            // 21-wide dimPixels block, and the cooldown then drops by one per
                            // frame. With divisor 50 and 25 frames left that is 10 pixels.
                            if (PlayerData.slots[slot][2] > 0) {
                                graphics.drawRGB(this.dimPixels, 0, 21, 30 + slot * 30, this.bottomBarY - 23, PlayerData.slots[slot][2] * 21 / divisor, 21, true);
                                --PlayerData.slots[slot][2];
                            }
                        }
                        SaveData.hudFrames.drawFrame(graphics, 1, 88, this.bottomBarY + 2);
                        break;
                    }
                }
                // Scroll text, overlay, dialog and ticker paint in that order, so the ticker box
                // lies above the overlay and dialog.
                if (GameScreen.showScrollText) {
                    TypewriterText.getInstance().paintScroll(graphics);
                }
                if (GameScreen.showOverlay) {
                    SpriteRenderer.fillRectColor(graphics, this.overlayColor, 0, 0, 176, 208);
                }
                if (this.showText) {
                    this.drawDialog(graphics);
                }
                // The ticker shows only the head entry, clipped to its 150×20 box at the bottom of
                // the screen.
                if (this.queueHead != this.queueTail) {
                    graphics.setClip(8, 152, 150, 20);
                    GameMenuScreen.getInstance().paintFrame(graphics, 4, 8, 152, 150, 20);
                    // Entry [0] selects a tickerTexts row. Kind 4 also carries [1] and [2] as
                    // the item's category and id and [3] as a number. Kind 5 carries a number in
                    // [1].
                    switch (this.tickerQueue[this.queueHead][0]) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 7: {
                            // Rows longer than 17 glyphs scroll: the offset falls by one per frame
                            // from length × 5 to −length × 5, then wraps. Shorter rows stay still
                            // at x 88.
                            if (GameScreen.tickerTexts[this.tickerQueue[this.queueHead][0]].length > 17) {
                                SpriteRenderer.drawSprites(graphics, GameScreen.tickerTexts[this.tickerQueue[this.queueHead][0]], 0, 88 + this.scrollOffset, 162, 2);
                                this.advanceScroll(GameScreen.tickerTexts[this.tickerQueue[this.queueHead][0]].length * 5, -GameScreen.tickerTexts[this.tickerQueue[this.queueHead][0]].length * 5, 1);
                                break;
                            }
                            SpriteRenderer.drawSprites(graphics, GameScreen.tickerTexts[this.tickerQueue[this.queueHead][0]], 0, 88, 162, 2);
                            break;
                        }
                        case 4: {
                            // The item name scrolls over a range based on the entry's own length.
                            // The marker sprite and the number follow it at 74 + 12 per name
                            // character, without the scroll offset.
                            SpriteRenderer.drawSprites(graphics, GameScreen.tickerTexts[4], 0, 28, 162, 1);
                            GameMenuScreen.getInstance();
                            GameMenuScreen.paintItemName(graphics, this.tickerQueue[this.queueHead][1], this.tickerQueue[this.queueHead][2], 74 + this.advanceScroll(this.tickerQueue[this.queueHead].length * 5, -this.tickerQueue[this.queueHead].length * 5, 1), 162, 1);
                            SpriteRenderer.drawSprite(graphics, 3, 74 + EquipmentData.itemNames[this.tickerQueue[this.queueHead][1]][this.tickerQueue[this.queueHead][2]].length * 12, 162, 1, 6);
                            SpriteRenderer.drawDigits(graphics, this.tickerQueue[this.queueHead][3], 81 + EquipmentData.itemNames[this.tickerQueue[this.queueHead][1]][this.tickerQueue[this.queueHead][2]].length * 12, 162, 1, 6);
                            break;
                        }
                        case 5: {
                            SpriteRenderer.drawSprites(graphics, GameScreen.tickerTexts[5], 0, 18, 162, 1);
                            SpriteRenderer.drawDigits(graphics, this.tickerQueue[this.queueHead][1], 98, 162, 1, 6);
                            break;
                        }
                    }
                    // queueLength counts waiting entries across the wraparound. Example: tail 3, head
                    // 38 gives 3 + 40 - 38 = 5.
                    if (this.queueTail > this.queueHead) {
                        this.queueLength = this.queueTail - this.queueHead;
                    }
                    else {
                        this.queueLength = this.queueTail + this.tickerQueue.length - this.queueHead;
                    }
                    // The timer falls by the queue length capped at 25, and the head drops once
                    // the timer goes negative. A lone entry stays 26 frames; with 25 or more
                    // queued, each stays 2 frames.
                    this.queueTimer -= (this.queueLength > 25) ? 25 : this.queueLength;
                    if (this.queueTimer < 0) {
                        ++this.queueHead;
                        if (this.queueHead >= this.tickerQueue.length) {
                            this.queueHead = 0;
                        }
                        this.queueTimer = 25;
                    }
                }
                break;
            }
            case 7: {
                if (GameScreen.needsRedraw) {
                    this.drawWorld(graphics);
                    GameScreen.needsRedraw = false;
                }
                GameMenuScreen.getInstance().paint(graphics);
                break;
            }
        }
        // These two paint after any state's own drawing, so they overlay whatever the state
        // produced.
        if (GameScreen.showDialog) {
            TypewriterText.getInstance().paint(graphics);
        }
        if (GameScreen.showItemShop) {
            ItemShop.getInstance().paint(graphics);
        }
    }

    @Override
    public final void update() {
        switch (GameScreen.state) {
            case 0: {
                // Each case runs once as stepIndex passes 0, 10, …, 100, so a reload is spread
                // over 101 update calls while render shows progress from stepIndex.
                switch (this.stepIndex) {
                    case 0: {
                        // Input stays locked from this step until step 100. Weather is stopped,
                        // and the player, save data, fade, shake and camera focus are reset.
                        Game.lockInput(true);
                        this.startEffect((byte)(-1), 0);
                        BgmPlayer.stopMusicIfOn();
                        SaveData.resetData();
                        this.saveData.releaseData();
                        PlayerData.player.reset();
                        Game.sceneFrame = 0;
                        this.shakeDuration = 0;
                        GameScreen.autoPlay = false;
                        PlayerData.lastSelected = -1;
                        Game.fadeFrames = 0;
                        GameScreen.showBanner = false;
                        PlayerData.player.currentMap = 0;
                        GameScreen.focusX = 88;
                        GameScreen.focusY = 104;
                        PlayerData.player.skillsDirty = false;
                        break;
                    }
                    case 10: {
                        Game.getInstance().clearKeys();
                        break;
                    }
                    case 20: {
                        SaveData.setUpSession(SaveData.saveAction);
                        this.saveData.loadMapInfo();
                        this.backgroundColor = -1;
                        break;
                    }
                    case 30: {
                        this.saveData.restoreSave(SaveData.saveAction);
                        break;
                    }
                    case 40: {
                        SaveData.loadGame(SaveData.saveAction);
                        // Both order arrays are sized to the loaded sprite array and spriteOrder
                        // starts as the identity, ready for sortSprites.
                        GameScreen.visibleCount = GameScreen.spriteCount;
                        this.spriteOrder = new short[GameScreen.sprites.length];
                        this.visibleOrder = new short[GameScreen.sprites.length];
                        for (short index = 0; index < GameScreen.spriteCount; ++index) {
                            this.spriteOrder[index] = index;
                        }
                        SaveData.prepareStage();
                        SaveData.applyLoaded();
                        break;
                    }
                    case 50: {
                        PlayerData.player.setPosition(SaveData.savedX, SaveData.savedY);
                        PlayerData.player.setFacing((byte)SaveData.savedFacing);
                        PlayerData.player.setSkill(PlayerData.player.skillAt(0));
                        // The camera is placed around the saved position before the tile map is
                        // moved to it at step 70.
                        GameScreen.followCamera(SaveData.savedX, SaveData.savedY);
                        PlayerData.player.refresh();
                        break;
                    }
                    case 60: {
                        Advert.getInstance().show();
                        break;
                    }
                    case 70: {
                        TileMap.getInstance().clearBuffer();
                        TileMap.getInstance().moveTo(GameScreen.cameraX, GameScreen.cameraY);
                        break;
                    }
                    case 80: {
                        // The player save is loaded only when none is held yet.
                        if (PlayerData.getInstance().saveFile == null) {
                            PlayerData.getInstance().load();
                        }
                        EffectManager.getInstance().rebuild();
                        break;
                    }
                    case 90: {
                        // Leftover floating effects and combo hits from before the reload are
                        // cleared.
                        this.hasEffects = false;
                        for (int row = 0; row < this.effects.length; ++row) {
                            this.effects[row][0] = 0;
                        }
                        this.comboCount = 0;
                        Game.getInstance().clearKeys();
                        PlayerData.playerMode = 0;
                        break;
                    }
                    case 100: {
                        Game.lockInput(false);
                        BgmPlayer.playTrack(SaveData.musicTrack);
                        // stepIndex is cleared and the method returns early, so the increment
                        // below does not run and the next load starts at step 0.
                        this.stepIndex = 0;
                        // The intro scroll text is skipped only when saveAction is RELOAD.
                        if (SaveData.saveAction != SaveData.RELOAD) {
                            // The mapTitle + "" turns the title into a String for startScroll.
                            TypewriterText.getInstance().startScroll(SaveData.mapTitle + "", 40);
                        }
                        this.changeState(6);
                        GameScreen.cooldown = 0;
                        Advert.getInstance().reset();
                        // The sort only takes effect when Game.tick is odd.
                        this.sortSprites();
                        this.stepIndex = 0;
                        return;
                    }
                }
                ++this.stepIndex;
                break;
            }
            case 1: {
                // Each gameplay update runs every sprite's AI and animation, then the player,
                // camera, combo, effects and depth sort, in that order.
                for (int idx = 0; idx < GameScreen.spriteCount; ++idx) {
                    GameScreen.sprites[idx].updateAi();
                    GameScreen.sprites[idx].updateAnim();
                }
                PlayerData.getInstance().tick();
                GameScreen.followCamera(PlayerData.player.posX, PlayerData.player.posY);
                if (Advert.needsRedraw) {
                    Advert.getInstance().reset();
                }
                // When the combo window lapses, exp is paid: comboCount × 3 if setHp ran this
                // frame, otherwise comboCount × 2 / 3. Five hits give 15 or 3, and with no hits 0
                // is paid each frame.
                if (this.comboTimer > 0) {
                    --this.comboTimer;
                }
                else {
                    PlayerData.gainExp(this.hpChanged ? (this.comboCount * 3) : (this.comboCount << 1) / 3);
                    this.comboCount = 0;
                }
                // Cleared after use so a later frame counts only its own setHp calls.
                this.hpChanged = false;
                EffectManager.getInstance().update();
                EffectManager.getInstance().tick();
                this.sortSprites();
                break;
            }
            case 2: {
                GameMenuScreen.getInstance().update();
                break;
            }
            case 3: {
                if (GameScreen.showItemShop) {
                    // handleInput returning false ends the shop, and currentItem then decides
                    // where play continues.
                    if (!ItemShop.getInstance().handleInput()) {
                        GameScreen.showItemShop = false;
                        // Item 3 with the player at 0 HP or less refills HP and reloads through
                        // state 0. The current slot's save is loaded first when it holds one. Any
                        // other result returns to play.
                        switch (ItemShop.getInstance().currentItem()) {
                            default: {
                                this.changeState(1);
                                return;
                            }
                            case 3: {
                                if (PlayerData.player.hp <= 0) {
                                    GameScreen.needsRedraw = true;
                                    PlayerData.player.hp = PlayerData.player.getStat((byte)5);
                                    if (SaveData.slotInfo[SaveData.currentSlot][0] != 0) {
                                        switch (SaveData.currentSlot) {
                                            case 0: {
                                                SaveData.getInstance().load("s21");
                                                break;
                                            }
                                            case 1: {
                                                SaveData.getInstance().load("s22");
                                                break;
                                            }
                                        }
                                        GameScreen.getInstance().changeState(0);
                                        return;
                                    }
                                    GameScreen.getInstance().changeState(0);
                                    return;
                                }
                                this.changeState(1);
                                return;
                            }
                        }
                    }
                    break;
                }
                // The purchase dialog has three phases. While a TypewriterText message is up, mask
                // 12304 closes it. Otherwise key 8192 cancels, and otherwise getChoice reads the
                // two buttons.
                if (this.purchasePending) {
                    final GameScreen game = this;
                    if (GameScreen.showDialog) {
                        if (Game.keyPressed(12304)) {
                            this.purchasePending = false;
                            GameScreen.showDialog = false;
                            this.showText = false;
                            // After a message, short gold with notEnoughGold set opens the item
                            // shop; every other case returns to play.
                            if (PlayerData.gold < this.purchaseCost) {
                                if (this.notEnoughGold) {
                                    ItemShop.getInstance().open(ItemShop.singleSlot, 2, (byte)0);
                                    GameScreen.showItemShop = true;
                                    return;
                                }
                                game.changeState(1);
                                return;
                            }
                            else {
                                game.changeState(1);
                            }
                        }
                    }
                    else if (Game.keyPressed(8192)) {
                        game.changeState(1);
                        game.purchasePending = false;
                        game.showText = false;
                    }
                    else {
                        switch (game.getChoice()) {
                            case 0: {
                                // Yes with enough gold pays, grants the recipe through
                                // EquipmentData.purchase, hands the request to EffectManager and
                                // marks its slot in SaveData.purchased.
                                if (PlayerData.gold >= game.purchaseCost) {
                                    PlayerData.getInstance().addGold(-game.purchaseCost);
                                    EquipmentData.purchase(game.pendingPurchase.recipeId, game.pendingPurchase);
                                    EffectManager.getInstance().addItem(game.pendingPurchase, 7);
                                    SaveData.purchased[game.pendingPurchase.slot] = true;
                                    game.changeState(1);
                                    game.purchasePending = false;
                                    return;
                                }
                                // Short gold shows a message and leaves purchasePending set, so
                                // the next calls wait in the message phase.
                                TypewriterText.getInstance().startText(5, "Vàng không đủ!".toCharArray());
                                game.notEnoughGold = true;
                                return;
                            }
                            case 1: {
                                // No starts a popup for the recipe and clears notEnoughGold, so a
                                // later close in the message phase returns to play rather than
                                // opening the shop.
                                TypewriterText.getInstance().startPopup(game.pendingPurchase.recipeId);
                                game.notEnoughGold = false;
                                break;
                            }
                        }
                    }
                    return;
                }
                // A description waits for key 512 or 16, then returns to play.
                if (GameScreen.waitingInput) {
                    if (Game.keyPressed(512) || Game.keyPressed(16)) {
                        GameScreen.waitingInput = false;
                        this.changeState(1);
                        return;
                    }
                    break;
                }
                else if (GameScreen.showDialog) {
                    TypewriterText.getInstance().update();
                    if (!GameScreen.showDialog) {
                        this.changeState(1);
                        return;
                    }
                    break;
                }
                break;
            }
            case 4: {
                // Until mask 12304 closes the dialog nothing else happens. The next call then does
                // the refill and reload below.
                if (GameScreen.showDialog) {
                    if (Game.keyPressed(12304)) {
                        GameScreen.showDialog = false;
                        return;
                    }
                    break;
                }
                // HP is refilled and the current slot's save file is loaded; slots other than 0
                // and 1 load nothing. State 0 then rebuilds the scene.
                PlayerData.player.hp = PlayerData.player.getStat((byte)5);
                switch (SaveData.currentSlot) {
                    case 0: {
                        SaveData.getInstance().load("s21");
                        break;
                    }
                    case 1: {
                        SaveData.getInstance().load("s22");
                        break;
                    }
                }
                GameScreen.getInstance().changeState(0);
                return;
            }
            case 6: {
                // Unlike state 1, this state animates sprites without running their AI or the
                // player tick, and drives the advert instead.
                Advert.getInstance().reset();
                GameMenuScreen.getInstance();
                if (GameScreen.showDialog) {
                    TypewriterText.getInstance().update();
                }
                Advert.getInstance().update();
                EffectManager.getInstance().tick();
                this.sortSprites();
                for (int idx = 0; idx < GameScreen.spriteCount; ++idx) {
                    GameScreen.sprites[idx].updateAnim();
                }
                break;
            }
            case 7: {
                GameMenuScreen.getInstance().handleInput();
                break;
            }
        }
    }

    /**
     * Keeps the target within ±8 pixels of the focus point on screen. Example with focusX 88:
     * cameraX 0 and target 100 gives 100 > 96, so cameraX becomes 100 − 8 − 88 = 4.
     */
    public static void followCamera(final int targetX, final int targetY) {
        if (targetX - GameScreen.cameraX < GameScreen.focusX - 8) {
            GameScreen.cameraX = targetX + 8 - GameScreen.focusX;
        }
        else if (targetX - GameScreen.cameraX > GameScreen.focusX + 8) {
            GameScreen.cameraX = targetX - 8 - GameScreen.focusX;
        }
        if (targetY - GameScreen.cameraY < GameScreen.focusY - 8) {
            GameScreen.cameraY = targetY + 8 - GameScreen.focusY;
        }
        else if (targetY - GameScreen.cameraY > GameScreen.focusY + 8) {
            GameScreen.cameraY = targetY - 8 - GameScreen.focusY;
        }
        // Both axes are clamped to 0 through map size minus view size, and held at 0 when the map
        // is smaller than the 176×208 view.
        if ((GameScreen.cameraX = ((GameScreen.cameraX < 0) ? 0 : GameScreen.cameraX)) > TileMap.getInstance().pixelWidth - 176) {
            GameScreen.cameraX = ((TileMap.getInstance().pixelWidth - 176 > 0) ? (TileMap.getInstance().pixelWidth - 176) : 0);
        }
        if ((GameScreen.cameraY = ((GameScreen.cameraY < 0) ? 0 : GameScreen.cameraY)) > TileMap.getInstance().pixelHeight - 208) {
            GameScreen.cameraY = ((TileMap.getInstance().pixelHeight - 208 > 0) ? (TileMap.getInstance().pixelHeight - 208) : 0);
        }
    }

    @Override
    public final void changeState(final int next) {
        switch (next) {
            default: {
                break;
            }
            case 0: {
                this.stepIndex = 0;
                // A new random tip is chosen each time loading starts, and stepIndex restarts at
                // step 0.
                GameScreen.currentTip = (byte)DataReader.randomInt(0, GameScreen.tips.length - 1);
                break;
            }
            case 1: {
                GameScreen.waitingInput = false;
                break;
            }
            case 2: {
                GameMenuScreen.getInstance().restart();
                break;
            }
            case 6: {
                // Player modes 1 and 3 have their facing reset to 0 before the scene starts.
                switch (PlayerData.playerMode) {
                    case 1:
                    case 3: {
                        PlayerData.getInstance().setFacing((byte)0);
                        Game.sceneFrame = 0;
                        GameScreen.state = (byte)next;
                        return;
                    }
                }
                Game.sceneFrame = 0;
                GameScreen.state = (byte)next;
                return;
            }
        }
        Game.sceneFrame = 0;
        GameScreen.state = (byte)next;
    }

    // Insertion sort of the sprite order by depth, run on every other frame.
    private void sortSprites() {
        if ((Game.tick & 0x1) == 0x0) {
            return;
        }
        // The key is posY + (layer << 10), so for posY below 1024 the layer decides: layer 1 at y
        // 10 (1034) sorts after layer 0 at y 900. When a neighbouring pair is out of order, the
        // later index moves back to just after the last entry whose key is at or below its own,
        // and the block between shifts up by one; equal keys keep their order.
        for (short index = 0; index < GameScreen.spriteCount - 1; ++index) {
            if (GameScreen.sprites[this.spriteOrder[index]].posY + (GameScreen.sprites[this.spriteOrder[index]].layer << 10) > GameScreen.sprites[this.spriteOrder[index + 1]].posY + (GameScreen.sprites[this.spriteOrder[index + 1]].layer << 10)) {
                final short other = this.spriteOrder[index + 1];
                int j = index;
                while (j >= 0) {
                    if (GameScreen.sprites[other].posY + (GameScreen.sprites[other].layer << 10) >= GameScreen.sprites[this.spriteOrder[j]].posY + (GameScreen.sprites[this.spriteOrder[j]].layer << 10)) {
                        System.arraycopy(this.spriteOrder, j + 1, this.spriteOrder, j + 2, index - j);
                        this.spriteOrder[j + 1] = other;
                        break;
                    }
                    // Its key is below every earlier key, so it goes to the front and the whole
                    // prefix shifts up.
                    if (j == 0) {
                        System.arraycopy(this.spriteOrder, j, this.spriteOrder, j + 1, index - j + 1);
                        this.spriteOrder[j] = other;
                        break;
                    }
                    --j;
                }
            }
        }
        // Both visible lists are rebuilt from scratch on every sort, so they follow isVisible only
        // as often as the sort runs.
        GameScreen.visibleCount = 0;
        for (short index = 0; index < GameScreen.spriteCount; ++index) {
            if (GameScreen.sprites[this.spriteOrder[index]].isVisible()) {
                this.visibleOrder[GameScreen.visibleCount] = this.spriteOrder[index];
                ++GameScreen.visibleCount;
            }
        }
        GameScreen.monsterVisibleCount = 0;
        for (short index = 0; index < GameScreen.monsterCount; ++index) {
            if (GameScreen.monsters[index].isVisible()) {
                GameScreen.monsterVisible[GameScreen.monsterVisibleCount] = index;
                ++GameScreen.monsterVisibleCount;
            }
        }
    }

    /**
     * Type -1 stops the weather and frees it at once. Types 0, 1 and 2 get 44 particle rows. Types
     * 0 and 1 spawn from zero-life rows on the first frame, while type 2 is pre-seeded so motes
     * are on screen from the start. A duration of -1 runs until stopped.
     */
    public final void startEffect(final byte type, final int duration) {
        if (type == -1) {
            this.effectTimer = 0;
            this.effectParticles = null;
            return;
        }
        this.effectTimer = duration;
        this.effectType = type;
        switch (type) {
            case 0: {
                this.effectParticles = new short[44][4];
                this.particleSpeed = 6;
                break;
            }
            case 1: {
                this.effectParticles = new short[44][5];
                break;
            }
            case 2: {
                this.effectParticles = new short[44][5];
                this.particleSpeed = 6;
                for (int p = 0; p < this.effectParticles.length; ++p) {
                    this.effectParticles[p][0] = (short)DataReader.randomInt(300, 500);
                    this.effectParticles[p][1] = (short)DataReader.randomInt(1, 5);
                    this.effectParticles[p][2] = (short)DataReader.randomInt(0, 384);
                    this.effectParticles[p][3] = ((this.effectParticles[p][2] < 176) ? (short)0 : (short)(this.effectParticles[p][2] - 176));
                    this.effectParticles[p][2] = ((this.effectParticles[p][2] > 176) ? (short)176 : this.effectParticles[p][2]);
                    // Extra ±30 scatter on both axes keeps the pre-seeded motes from lining up on
                    // the top and right edges.
                    this.effectParticles[p][3] += DataReader.randomInt(-30, 30);
                    this.effectParticles[p][2] += DataReader.randomInt(-30, 30);
                    this.effectParticles[p][4] = this.effectParticles[p][1];
                }
                break;
            }
        }
    }

    /**
     * Writes into the first row whose frame count is 0 or less. When none is free the table grows
     * by 5 and the first new row is used: 10 full rows become 15, and the effect goes in row 10.
     */
    public final void addEffect(final int frames, final int image, final int variant, final int x, final int y, final int speedX, final int speedY, final int mode) {
        this.hasEffects = true;
        for (int slot = 0; slot < this.effects.length; ++slot) {
            if (this.effects[slot][0] <= 0) {
                this.effects[slot][0] = frames;
                this.effects[slot][1] = image;
                this.effects[slot][2] = variant;
                this.effects[slot][3] = x;
                this.effects[slot][4] = y;
                this.effects[slot][5] = speedX;
                this.effects[slot][6] = speedY;
                this.effects[slot][7] = mode;
                break;
            }
            if (slot == this.effects.length - 1) {
                final int[][] arr = new int[this.effects.length + 5][8];
                for (int copy = 0; copy < this.effects.length; ++copy) {
                    arr[copy] = this.effects[copy];
                }
                this.effects = arr;
                ++slot;
                this.effects[slot][0] = frames;
                this.effects[slot][1] = image;
                this.effects[slot][2] = variant;
                this.effects[slot][3] = x;
                this.effects[slot][4] = y;
                this.effects[slot][5] = speedX;
                this.effects[slot][6] = speedY;
                this.effects[slot][7] = mode;
                break;
            }
        }
    }

    /**
     * Records HP for the bar drawn on the next state 1 frame and marks this frame as one where HP
     * changed, which triples the combo payout.
     */
    public final void setHp(final int value, final int max) {
        this.hpValue = value;
        this.hpMax = max;
        this.hpBarDirty = true;
        this.hpChanged = true;
    }

    /**
     * Each hit extends the combo window to 38 more state 1 updates.
     */
    public final void addCombo() {
        ++this.comboCount;
        this.comboTimer = 38;
    }

    /**
     * Cost is the sum over the recipe's rows of the item's value [2] × 20 × the row's count. One
     * row with value 15 and count 2 costs 600. The yes/no dialog is shown and state 3 takes over.
     */
    public final void startPurchase(final PurchaseRequest purchase) {
        this.purchasePending = true;
        this.pendingPurchase = purchase;
        this.purchaseCost = 0;
        for (int idx = 0; idx < SaveData.recipes[purchase.recipeId].length; ++idx) {
            this.purchaseCost += EquipmentData.items[SaveData.recipes[purchase.recipeId][idx][0]][SaveData.recipes[purchase.recipeId][idx][1]][2] * 20 * SaveData.recipes[purchase.recipeId][idx][2];
        }
        this.showDialogText("Có trả tiền không " + this.purchaseCost + " Ngân lượng mở rương thần bí,đạt được trang bị tiềm tàng lớn mạnh", "Phải", "Không");
        this.changeState(3);
    }

    /**
     * Keys 8 and 4 move the highlight to button 0 or 1, and mask 4112 confirms, hides the dialog
     * and returns the highlight. It returns -1 while nothing is confirmed.
     */
    public final int getChoice() {
        if (Game.keyPressed(8)) {
            this.selectedChoice = 0;
        }
        else if (Game.keyPressed(4)) {
            this.selectedChoice = 1;
        }
        else if (Game.keyPressed(4112)) {
            this.showText = false;
            return this.selectedChoice;
        }
        return -1;
    }

    /**
     * Wraps text greedily at 152 pixels of Metrics.font width; the character that overflows starts
     * the next line. There are at most five lines: a sixth makes the array write throw, the catch
     * swallows it, and the method returns before the labels are stored and showText is set.
     */
    public final void showDialogText(final String text, final String label0, final String label1) {
        try {
            final char[] chars = text.toCharArray();
            int lineW = 0;
            int lineStart = 0;
            this.textLineCount = 0;
            for (int ci = 0; ci < chars.length; ++ci) {
                lineW += Metrics.font.charWidth(chars[ci]);
                if (lineW > 152) {
                    this.textLines[this.textLineCount] = new char[ci - lineStart];
                    for (int k = 0; k < this.textLines[this.textLineCount].length; ++k) {
                        this.textLines[this.textLineCount][k] = chars[lineStart + k];
                    }
                    lineW = Metrics.font.charWidth(chars[ci]);
                    lineStart = ci;
                }
                else {
                    if (ci != chars.length - 1) {
                        continue;
                    }
                    this.textLines[this.textLineCount] = new char[ci - lineStart + 1];
                    for (int k = 0; k < this.textLines[this.textLineCount].length; ++k) {
                        this.textLines[this.textLineCount][k] = chars[lineStart + k];
                    }
                }
                ++this.textLineCount;
            }
            this.choiceLabels[0] = label0;
            this.choiceLabels[1] = label1;
            this.selectedChoice = 0;
            this.showText = true;
        }
        catch (Exception ex) {}
    }

    /**
     * Paints two frames, then the lines in white centred on x 88 from y 24, spaced lineSpacing + 2
     * apart. Below come two 160×30 buttons 34 pixels apart, with the selected one drawn in frame
     * style 18.
     */
    private void drawDialog(final Graphics graphics) {
        GameMenuScreen.getInstance().paintFrame(graphics, 14, 0, 2, 176, 204);
        GameMenuScreen.getInstance().paintFrame(graphics, 15, 8, 18, 160, 105);
        graphics.setColor(16777215);
        for (byte line = 0; line < this.textLineCount; ++line) {
            graphics.drawChars(this.textLines[line], 0, this.textLines[line].length, 88, 24 + line * (Metrics.lineSpacing + 2), 17);
        }
        for (byte button = 0; button < 2; ++button) {
            GameMenuScreen.getInstance().paintFrame(graphics, (button == this.selectedChoice) ? 18 : 13, 8, 129 + button * 34, 160, 30);
            graphics.setColor(16777215);
            graphics.drawString(this.choiceLabels[button], 88, 143 - Metrics.fontHeight + button * 34, 17);
        }
    }

    /**
     * The array is stored by reference, so later changes to it show in the ticker while it is
     * queued.
     */
    public final void enqueueNotice(final short[] entry) {
        if (this.queueTail > this.queueHead) {
            this.queueLength = this.queueTail - this.queueHead;
        }
        else {
            this.queueLength = this.queueTail + this.tickerQueue.length - this.queueHead;
        }
        // A 40-slot ring holds at most 39 entries, so head == tail can only mean empty. When full,
        // the new entry is dropped without notice. When empty the length comes out as 40, which is
        // not 39, so the entry is accepted.
        if (this.queueLength == this.tickerQueue.length - 1) {
            return;
        }
        this.tickerQueue[this.queueTail] = entry;
        ++this.queueTail;
        if (this.queueTail >= this.tickerQueue.length) {
            this.queueTail = 0;
        }
    }

    /**
     * Moves the offset one pixel left per call and wraps it to max once it falls below min,
     * returning the new offset.
     */
    private int advanceScroll(final int max, final int min, final int step) {
        --this.scrollOffset;
        if (this.scrollOffset < min) {
            this.scrollOffset = max;
        }
        return this.scrollOffset;
    }

    /**
     * The same sprite object is never added twice. It is appended at the end of sprites and
     * spriteOrder, and it reaches visibleOrder only at the next sort.
     */
    public final void addSprite(final Sprite sprite) {
        for (short index = 0; index < GameScreen.spriteCount; ++index) {
            if (sprite == GameScreen.sprites[index]) {
                return;
            }
        }
        ++GameScreen.spriteCount;
        // The sprite array and both orders grow 5 at a time when capacity runs out.
        if (GameScreen.spriteCount > GameScreen.sprites.length) {
            final Sprite[] newSprites = new Sprite[GameScreen.sprites.length + 5];
            System.arraycopy(GameScreen.sprites, 0, newSprites, 0, GameScreen.sprites.length);
            GameScreen.sprites = newSprites;
            final short[] newOrder = new short[this.spriteOrder.length + 5];
            System.arraycopy(this.spriteOrder, 0, newOrder, 0, this.spriteOrder.length);
            this.spriteOrder = newOrder;
            final short[] newVisible = new short[this.visibleOrder.length + 5];
            System.arraycopy(this.visibleOrder, 0, newVisible, 0, this.visibleOrder.length);
            this.visibleOrder = newVisible;
        }
        GameScreen.sprites[GameScreen.spriteCount - 1] = sprite;
        this.spriteOrder[GameScreen.spriteCount - 1] = (short)(GameScreen.spriteCount - 1);
        // Monsters are also appended to monsters with their index field set to the new slot, and
        // listed as visible until the next sort says otherwise.
        if (sprite.isMonster) {
            ++GameScreen.monsterCount;
            if (GameScreen.monsterCount > GameScreen.monsters.length) {
                final Unit[] newMonsters = new Unit[GameScreen.monsters.length + 5];
                System.arraycopy(GameScreen.monsters, 0, newMonsters, 0, GameScreen.monsters.length);
                GameScreen.monsters = newMonsters;
                final short[] newMonsterVisible = new short[GameScreen.monsterVisible.length + 5];
                System.arraycopy(GameScreen.monsterVisible, 0, newMonsterVisible, 0, GameScreen.monsterVisible.length);
                GameScreen.monsterVisible = newMonsterVisible;
            }
            GameScreen.monsters[GameScreen.monsterCount - 1] = (Unit)sprite;
            GameScreen.monsters[GameScreen.monsterCount - 1].index = GameScreen.monsterCount - 1;
            GameScreen.monsterVisible[GameScreen.monsterCount - 1] = (short)(GameScreen.monsterCount - 1);
        }
    }

    public final void removeSprite(final Sprite sprite) {
        // A monster is removed from its own list first, shifting later monsters down one slot and
        // nulling the freed tail slot.
        if (sprite.isMonster) {
            for (short index = 0; index < GameScreen.monsterCount; ++index) {
                if (GameScreen.monsters[index] == sprite) {
                    System.arraycopy(GameScreen.monsters, index + 1, GameScreen.monsters, index, GameScreen.monsterCount - index - 1);
                    --GameScreen.monsterCount;
                    GameScreen.monsters[GameScreen.monsterCount] = null;
                    break;
                }
            }
        }
        for (short index = 0; index < GameScreen.spriteCount; ++index) {
            if (sprite == GameScreen.sprites[index]) {
                // destroy runs before the array shift, while the sprite is still in place.
                sprite.destroy();
                System.arraycopy(GameScreen.sprites, index + 1, GameScreen.sprites, index, GameScreen.spriteCount - index - 1);
                --GameScreen.spriteCount;
                GameScreen.sprites[GameScreen.spriteCount] = null;
                // Removal shifts every later sprite down by one index, so the order is reset to
                // the identity and sorted again. The visible list is emptied first: on a frame
                // where sortSprites skips, it would still name the shifted indices.
                for (short other = 0; other < GameScreen.spriteCount; ++other) {
                    this.spriteOrder[other] = other;
                }
                GameScreen.visibleCount = 0;
                this.sortSprites();
                break;
            }
        }
    }

    /**
     * Returns a monster index taken from positions 0 to 8 of spawnQueue as drawn by
     * DataReader.randomInt.
     */
    public static int pickSpawnIndex() {
        return GameScreen.spawnQueue[DataReader.randomInt(0, 8)];
    }

    /**
     * After a removal idx steps back, so the entry that shifted into the same position is checked
     * too.
     */
    public static void removeDeadSpawns() {
        for (int idx = 0; idx < GameScreen.spawnQueue.length; ++idx) {
            if (GameScreen.monsters[GameScreen.spawnQueue[idx]].hp == 0) {
                GameScreen.spawnQueue = DataReader.removeAt(GameScreen.spawnQueue, idx);
                --idx;
            }
        }
    }

    /**
     * Returns -1 when targetIndex is -1. Otherwise a positive distance to that monster selects it
     * and sets the comparison distance to 0; the player is chosen only if its distance is below
     * what remains.
     */
    public static int findTarget(final Unit attacker) {
        int target = -1;
        if (GameScreen.targetIndex != -1) {
            int distance = attacker.distanceTo(GameScreen.monsters[GameScreen.targetIndex]);
            if (distance > 0) {
                distance = 0;
                target = GameScreen.targetIndex;
            }
            if (attacker.distanceTo(PlayerData.player) < distance) {
                target = PlayerData.player.index;
            }
        }
        return target;
    }

    /**
     * Kind 1 picks the nearest alive monster that Unit.isTargetable allows for kind 1, keeping the
     * earlier one on ties and ignoring any 30000 or more away. Kind 2 starts from
     * PlayerData.target when it is alive with ammo and switches to the player when the player is
     * strictly nearer. Other kinds get -1.
     */
    public static int findNearestTarget(final Unit attacker) {
        int best = 30000;
        int target = -1;
        switch (attacker.kind) {
            case 1: {
                for (int idx = 0; idx < GameScreen.monsterCount; ++idx) {
                    final int dist;
                    if (Unit.isTargetable((byte)1, GameScreen.monsters[idx].kind) && GameScreen.monsters[idx].isAlive() && (dist = attacker.distanceTo(GameScreen.monsters[idx])) < best) {
                        best = dist;
                        target = idx;
                    }
                }
                break;
            }
            case 2: {
                if (PlayerData.target != null && PlayerData.target.isAlive() && PlayerData.target.ammo > 0) {
                    best = attacker.distanceTo(PlayerData.target);
                    target = PlayerData.target.index;
                }
                if (attacker.distanceTo(PlayerData.player) < best) {
                    target = PlayerData.player.index;
                    break;
                }
                break;
            }
        }
        return target;
    }

    /**
     * Mode 0 clears every row matching all four values. Mode 1 fills the first row whose y is 0.
     * When none is free the table grows by 5 and the new values go in the first new row, which the
     * copy of the old rows does not overwrite. Other modes do nothing.
     */
    public static void updateSpawn(final int x, final int y, final int mode, final int dx, final int dy) {
        switch (mode) {
            case 0: {
                for (int slot = 0; slot < GameScreen.activeSpawns.length; ++slot) {
                    if (GameScreen.activeSpawns[slot][0] == x && GameScreen.activeSpawns[slot][1] == y && GameScreen.activeSpawns[slot][2] == dx && GameScreen.activeSpawns[slot][3] == dy) {
                        GameScreen.activeSpawns[slot][0] = 0;
                        GameScreen.activeSpawns[slot][1] = 0;
                        GameScreen.activeSpawns[slot][2] = 0;
                        GameScreen.activeSpawns[slot][3] = 0;
                    }
                }
                break;
            }
            case 1: {
                for (int slot = 0; slot < GameScreen.activeSpawns.length; ++slot) {
                    if (GameScreen.activeSpawns[slot][1] == 0) {
                        GameScreen.activeSpawns[slot][0] = (short)x;
                        GameScreen.activeSpawns[slot][1] = (short)y;
                        GameScreen.activeSpawns[slot][2] = (short)dx;
                        GameScreen.activeSpawns[slot][3] = (short)dy;
                        return;
                    }
                    if (slot == GameScreen.activeSpawns.length - 1) {
                        short[][] grown;
                        (grown = new short[GameScreen.activeSpawns.length + 5][4])[GameScreen.activeSpawns.length][0] = (short)x;
                        grown[GameScreen.activeSpawns.length][1] = (short)y;
                        grown[GameScreen.activeSpawns.length][2] = (short)dx;
                        grown[GameScreen.activeSpawns.length][3] = (short)dy;
                        System.arraycopy(GameScreen.activeSpawns, 0, grown, 0, GameScreen.activeSpawns.length);
                        GameScreen.activeSpawns = grown;
                        return;
                    }
                }
                break;
            }
        }
    }

    static {
        // Static defaults: the camera at the map origin, every overlay flag off, focus at the
        // centre of the 176×208 view and no monster targeted.
        GameScreen.cameraX = 0;
        GameScreen.cameraY = 0;
        GameScreen.showScrollText = false;
        GameScreen.showTitle = false;
        GameScreen.showDialog = false;
        GameScreen.showAreaMap = false;
        GameScreen.showOverlay = false;
        GameScreen.needsRedraw = false;
        GameScreen.focusX = 88;
        GameScreen.focusY = 104;
        GameScreen.targetIndex = -1;
    }
}

/*
 * Runs the in-game pause menus: a tab bar over a status panel, an equipment and inventory view, a
 * skill list, a quest list and a system list, plus an area-map waypoint picker, a story text crawl
 * and a standalone shop. Input methods (update, handleInput, handleSelectionInput, updateStory,
 * updateShop) move cursor and state fields, and the matching paint methods (paintScreen, paint,
 * paintMap, paintStory, paintShop) draw from those same fields, so each pair must agree on what
 * menuState, subState, cursorIndex, subCursor, subCursorX, subMode, pageIndex and itemCount mean
 * in the current state. Most drawing only happens while needsRedraw is set. Lists are built from
 * SaveData, PlayerData and EquipmentData tables plus tables read in loadResources, which
 * getInstance runs before returning. Equipping, using, upgrading, selling and buying change
 * PlayerData directly and report the outcome through TypewriterText messages.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Singleton: the private constructor only seeds counters and flags, and getInstance does the
 * resource loading right after creating it.
 */
public final class GameMenuScreen {

    /**
     * The one shared instance, created on the first getInstance call.
     */
    private static GameMenuScreen instance;

    /**
     * Top-level state. update and paintScreen read it as 0 tab bar, 1 status panel, 2 equipment
     * and inventory view, 3 skill list, 4 quest list, 5 system list, 8 shop grid beside the
     * equipment view and 10 opening animation. handleInput and paint read the same field instead
     * as the system list (0) and its five sub-screens (1 to 5) chosen through setCurrentAction.
     */
    public int menuState;
    /**
     * Step inside menuStates 2, 3 and 8 and inside the standalone shop, with a meaning per state;
     * in menuState 2 for example 0 is the category column, 1 the inventory grid, 2 the action
     * popup and 3 to 9 the follow-up panels. changeState and resetState put it back to 0.
     */
    private int subState;
    /**
     * Sub-screen of menuState 5 as read by update and paintScreen: 0 list, 1 save prompt, 2
     * volume, 3 help text, 4 two-button prompt, 5 item shop. Only setActionCode writes it.
     */
    private int actionCode;
    /**
     * Short table read once from /s/h.hy and kept static, so later instances or later
     * loadResources calls skip the read.
     */
    private static short[][] itemTable;
    /**
     * Selected tab, 0 to 4; the state entered for it is tabIndex + 1, so tab 0 opens the status
     * panel and tab 4 opens the system list in state 5.
     */
    public int tabIndex;
    /**
     * One system-list row per entry, each value also indexing textTable for its label. Values of
     * 10 or less go straight to setCurrentAction or setActionCode as sub-screens; every larger
     * value is turned into 5, the item shop.
     */
    private static byte[] menuItemIds = {12, 11, 14, 15, 20, 1, 2, 3, 4};
    /**
     * Glyph rows for system-list labels, indexed by the values in menuItemIds and read from
     * /d/sms.hy; stays null if that read fails.
     */
    private static short[][] textTable;
    /**
     * Glyph-index rows handed to SpriteRenderer.drawSprites for fixed labels, grouped by screen.
     * Some groups are indexed by a computed value: [2] by stat id, [4] by equipment category
     * column 0 to 5, [5] by popup action code minus 3, and [7] rows 9 and 10 give the two choice
     * labels shared by several prompts.
     */
    public static final short[][][] layoutTable = {
        {
            {0, 1, 2, 1, 3},
            {4, 5, 6, 7, 8},
            {0, 9, 7, 10, 10},
            {12, 2, 13, 9},
            {0, 15, 16, 8},
            {0, 15, 16, 8},
            {0, 15, 16, 8}
        },
        {
            {17, 18},
            {19, 11},
            {14, 11},
            {4, 20, 11},
            {17, 18},
            {21, 6, 22, 23, 11, 3, 1},
            {17, 18},
            {8, 22, 3, 13, 13, 23, 1, 15, 3, 23, 24, 23, 9, 3, 25},
            {21, 15, 16, 16, 13, 3},
            {3, 18, 16, 10, 18, 3},
            {3, 18, 16, 10, 18, 3},
            {0, 1, 22, 3, 27, 29, 1, 15, 3, 27},
            {0, 6, 7, 1}
        },
        {
            {31, 14, 11, 32, 13},
            {33, 34, 35, 36},
            {21, 37, 38, 12},
            {0, 12, 35, 30},
            {61, 11},
            {19, 11},
            {43, 12, 36},
            {0, 43, 12, 36},
            {45, 4, 39},
            {39, 7, 22, 7, 27, 29},
            {45, 4, 20},
            {41, 7, 27, 28},
            {45, 4, 20},
            {41, 2, 1, 3, 22},
            {46, 2, 22, 42, 7, 22, 3},
            {17, 6, 47, 3, 27, 1, 7, 13},
            {19, 11},
            {19, 11}
        },
        {
            {21, 48, 7, 23, 49, 50, 1},
            {35, 8},
            {0, 3, 10, 10},
            {30, 6, 26, 44, 3, 22},
            {12, 16, 1, 2, 10},
            {4, 2, 13, 25, 36, 3, 25},
            {17, 18},
            {46, 6, 25},
            {11, 22, 7, 47, 3},
            {17, 18},
            {66, 14, 37, 38},
            {46, 2, 47, 9},
            {4, 26, 8, 1, 25},
            {37, 6, 1},
            {33, 2, 28, 3}
        },
        {
            {43, 22, 26, 13},
            {19, 3, 10, 26, 3, 1},
            {43, 22, 26, 16, 22},
            {34, 22, 27, 2, 26, 3, 27, 1},
            {34, 1, 15, 3, 22},
            {0, 15, 16, 8}
        },
        {
            {0, 1, 22, 3, 27, 29, 1, 15, 3, 27},
            {0, 1, 7, 10, 3, 1, 1, 16},
            {30, 10, 2, 25},
            {4, 5, 6, 7, 8},
            {35, 13, 3, 23},
            {4, 2, 13, 25, 36, 3, 25},
            {0, 3, 10, 10}
        },
        {
            {0, 1, 22, 3, 27, 29, 1, 15, 3, 27},
            {21, 16, 13, 1},
            {37, 6, 1},
            {21, 16, 13, 1}
        },
        {
            {41, 16, 22, 10, 28},
            {0, 2, 18, 3},
            {21, 48, 7, 23, 49, 50, 1},
            {51, 7, 52, 8, 23, 49, 53},
            {12, 15, 16, 54, 1},
            {14, 3, 13, 13, 2, 29, 3, 0, 1, 16, 22, 3},
            {27, 3, 1, 55, 16, 22, 9, 7, 27, 29, 23, 40, 16, 27, 3},
            {51, 7, 52, 8, 23, 49, 53},
            {38, 13, 23, 0, 2, 18, 3, 56},
            {11, 15, 68, 7},
            {36, 15, 69, 27, 29},
            {21, 48, 7, 23, 49, 50, 1},
            {12, 15, 16, 54, 1}
        },
        {
            {46, 57, 1, 23, 49, 58, 6},
            {28, 3, 10, 3, 1, 3},
            {30, 3, 55},
            {28, 3, 10, 3, 1, 3},
            {46, 59, 23, 5, 6, 2}
        },
        {
            new short[0],
            {19, 3, 22, 16, 23, 22, 3, 13, 6, 26, 3},
            {11, 36, 23, 42, 7, 3, 10, 28},
            {11, 16, 7, 27, 1, 13, 23, 6, 8, 10, 16, 2, 28},
            {60}
        }
    };
    /**
     * Frame set for item and skill icons; drawItemIcon draws every icon from it.
     */
    public static FrameSet uiFrames;
    /**
     * Shared sprite sheet for borders, corners, cursors, arrows, bars and the opening animation;
     * nearly every paint method draws through it, so it must be loaded before any paint.
     */
    public static AnimSprite uiSprites;
    /**
     * Drawn by paintPortraitSprite, which skips drawing while it is null.
     */
    public static AnimSprite portraitSprite;
    /**
     * Area map rectangles read from /u/wmi.hy: [0] x, [1] y, [2] width, [3] height in map units,
     * drawn at half scale, and [4], where -1 picks a separate fill color. Waypoints and spawns
     * index it by map id.
     */
    short[][] mapNodes;
    /**
     * Connector rectangles read from the same stream directly after mapNodes, drawn at half scale
     * and shifted one pixel right and down.
     */
    private short[][] mapLinks;
    /**
     * Gates most of the drawing in paintScreen and paintMap; set whenever any key state is
     * nonzero, by changeState, restart, initSelection and loadResources.
     */
    public static boolean needsRedraw = true;
    /**
     * Main cursor, meaning set per state: system-list row, equipment category column 0 to 5, skill
     * or quest row, shop grid row, or position in the waypoint list. initSelection briefly uses -1
     * for no waypoint on the current map.
     */
    private int cursorIndex;
    /**
     * Secondary cursor: inventory grid row in the equipment view, grid column in the shop grids,
     * choice in two-button prompts, tab button in the skill list, and top visible line of the help
     * text.
     */
    private int subCursor;
    /**
     * Inventory grid column 0 to 2, hotkey slot 0 to 3 in the skill hotkey view, or buy quantity 1
     * to 100 in the shop prompts.
     */
    private int subCursorX;
    /**
     * Row of actionTable for the equipment action popup, yes/no choice in the skill upgrade
     * prompt, or total price in the shop prompts.
     */
    private int subMode;
    /**
     * Highlighted row of the action popup, or a result code after a skill upgrade or purchase: 1
     * for a refusal, 2 for success, read when the message closes.
     */
    private int subIndex;
    /**
     * Gem picker row, hotkey slot 0 to 3 in the item hotkey picker, or sell quantity, depending on
     * subState.
     */
    private int pageIndex;
    /**
     * Gem picker column 0 to 3, paired with pageIndex.
     */
    private int slotColumn;
    /**
     * These two fields are reused. On the area map they are the view's scroll position. In the
     * equipment and shop detail panels they hold the shown item's category and id.
     */
    private int panX;
    private int panY;
    /**
     * Entry count of the current list or grid, set by resetGrid, countShopItems, enterScene,
     * buildQuestList, initSelection and selectChapter and used to bound every cursor move.
     * paintStory reuses it for the line being typed within a page.
     */
    private int itemCount = 0;
    /**
     * These two fields are reused. On the area map they are a marker's position in the view. In
     * the equipment detail panel they hold the item's upgrade level and socket count, and offsetY
     * also holds a stat id in the gem picker.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Scratch value reused by paint methods: a stat id, a gem's item id or the angle of an off-map
     * marker.
     */
    private int tempIndex;
    /**
     * First visible row of the current list, recomputed from the cursor on each paint; paintStory
     * reuses it as the first line of the page.
     */
    private int scrollPos = 0;
    /**
     * Shared array whose content depends on state: in the equipment view the picked item record
     * (category, id, quantity, upgrade level, socket count, then socket gem ids with 0 for empty),
     * in the skill list skill ids, in the quest list quest ids, and on the area map waypoint ids.
     */
    private short[] selectedRecord;
    /**
     * Animation loaded from /u/re and drawn by paintChapterIcon beside the system list.
     */
    private AnimSprite iconSprite;
    /**
     * Action codes offered by the popup, one row per subMode. Codes 6 and 7 act at once and then
     * leave the popup; any code without its own case, such as 8 or 9, becomes the sub-state of
     * that number; codes 3, 4 and 5 have cases that open sub-states 3 to 5.
     */
    private static final byte[][] actionTable = {
        {6, 9},
        {6, 9},
        {7, 8, 9},
        {9}
    };
    /**
     * Indices into inventory[5] of gems that may go into a socket, built when action 5 runs and
     * dropped after a gem is placed.
     */
    private short[] selectableSlots;
    /**
     * Length of selectableSlots, and the bound for the gem picker cursor.
     */
    private short selectableCount;
    /**
     * Control help shown five lines at a time by paintHelpText. The 33 entries let the top line
     * range from 0 to 28, the bound both input paths use.
     */
    public final String[] helpLines = {
        "<Thao t\u00e1c", "Gi\u1ea3i th\u00edch>", "", "Ph\u00edm ph\u01b0\u01a1ng ",
        "h\u01b0\u1edbng\uff1a", "L\u00ean xu\u1ed1ng", "tr\u00e1i ph\u1ea3i", "Ph\u00edm s\u1ed1:",
        "2,4,6,8", "Ph\u01b0\u01a1ng h\u01b0\u1edbng ", "\u0111i\u1ec1u khi\u1ec3n", "", "Ph\u00edm trung",
        "t\u00e2m:", "Ph\u00edm s\u1ed1 5", "C\u00f4ng k\u00edch/", "\u0111\u1ed1i tho\u1ea1i",
        "M\u1edf r\u01b0\u01a1ng b\u1ea3o", "", "Ph\u00edm t\u1eaft:", "Ph\u00edm s\u1ed1",
        "1,3,7,9", "S\u1eed d\u1ee5ng", "Ph\u00edm t\u1eaft", "", "S\u1ed1 0", "Nhi\u1ec7m v\u1ee5",
        "Ph\u00edm tr\u00e1i", "ok/menu", "Ph\u00edm m\u1ec1m", "ph\u1ea3i", "Quay l\u1ea1i/", "H\u1ec7 th\u1ed1ng"};
    /**
     * One-shot request to repaint the equipment base screen once under a popup sub-state;
     * paintScreen clears it when it uses it.
     */
    private boolean baseRepaintPending;
    /**
     * Horizontal offset shared by every scrolling label; scrollText lowers it by one each time it
     * is called and wraps it.
     */
    private int textScroll;
    /**
     * Vertical offset for skill and quest description text, moved by tickDescScroll and set to 0
     * or 20 on cursor moves.
     */
    private int descScroll;
    /**
     * Order of the eight stats on the status panel; each value is both a layoutTable[2] row and
     * the id passed to getStat.
     */
    private static final byte[] statOrder = {6, 7, 8, 2, 1, 3, 4, 0};
    public boolean selectedFlag;
    /**
     * One-shot flag read and cleared by the next paintPanel call.
     */
    private boolean skipLeftOrnament;
    /**
     * Entries 0 to 7 are color lists that paintFrame paints as nested rectangles. Entries 12 to 19
     * hold another frame index in [0], which paintFrame draws first, and for 13, 15 and 18 a [1]
     * that picks the corner layout; entry 20 has none of its own and borrows entry 7's first
     * color. For example frame 15 draws frame 2 and then corners in the [1] = 1 layout.
     */
    private static final int[][] colorTable = {
        {2168320, 12355597, 5059328, 1464159},
        {2168320, 15644928, 12355597, 2168320, 1464159},
        {2168320, 15644928, 2168320, 1464159},
        {2168320, 12355597, 5059328, 1464159},
        {3479610, 15644928, 1116161},
        {2168320, 15644928, 2168320, 1191486},
        {7418670, 16771645, 4003882, 13531906},
        {7418670, 16771645, 4003882, 1464159},
        new int[0],
        new int[0],
        new int[0],
        new int[0],
        {0}, {2, 0}, {1}, {2, 1}, {3}, {4}, {5, 0}, {3}
    };
    /**
     * Set by loadStory and cleared only by stopStory.
     */
    public static boolean storyActive = false;
    /**
     * Glyph rows of the story text; null when the story has no text, which changes how updateStory
     * ends it.
     */
    private short[][] storyLines;
    /**
     * Amount storyOffset grows per update tick; four times that while key 16 is held.
     */
    private byte scrollSpeed;
    /**
     * Offset at which the story ends: four units per glyph of text, or 60 when there is no text.
     */
    private short storyHeight;
    /**
     * Progress through the story, compared with storyHeight to end it.
     */
    private short storyOffset;
    /**
     * Index of the line being typed; also picks the page, four lines each.
     */
    private byte storyLine;
    /**
     * Number of glyphs of storyLine already shown, minus one; paintStory draws indices 0 through
     * storyChar.
     */
    private byte storyChar;
    /**
     * Background picture for the story, dropped by stopStory.
     */
    private Image backgroundImage;
    /**
     * Standalone shop currency: 0 pays gold at 20 times the price field, 1 pays in item (5, 4) at
     * the price field itself.
     */
    private int mode;
    /**
     * Row of SaveData.shopItems listed by the standalone shop.
     */
    private int chapter;
    private short[][] slotStates;

    /**
     * Enters an actionCode sub-screen. Any value above 10 becomes 5, so every menuItemIds entry of
     * 11 or more opens the item shop with the list cursor as its last argument: cursor 0 holds 12,
     * so the shop opens with position 0. Codes 1 to 4 reset subCursor so their prompts start on
     * the first choice; 0 returns to the list unchanged.
     */
    private void setActionCode(int newAction) {
        if (newAction > 10) {
            newAction = 5;
            this.actionCode = 5;
        } else {
            this.actionCode = newAction;
        }
        switch (newAction) {
            case 1:
            case 2:
            case 3:
            case 4:
                this.subCursor = 0;
                return;
            case 5:
                // cursorIndex still holds the list row here, since nothing moves it between the
                // confirm key and this call.
                ItemShop.getInstance().open(ItemShop.levelTiers, 2, (byte) this.cursorIndex);
                return;
            default:
                return;
        }
    }

    /**
     * Same mapping as setActionCode, but writes menuState, the field handleInput and paint read.
     */
    private void setCurrentAction(int newAction) {
        if (newAction > 10) {
            newAction = 5;
            this.menuState = 5;
        } else {
            this.menuState = newAction;
        }
        switch (newAction) {
            case 1:
            case 2:
            case 3:
            case 4:
                this.subCursor = 0;
                return;
            case 5:
                ItemShop.getInstance().open(ItemShop.levelTiers, 2, (byte) this.cursorIndex);
                return;
            default:
                return;
        }
    }

    /**
     * Returns the menuState-driven system list to its list with the cursors on the first entry;
     * subState and the other fields keep their values.
     */
    public final void reset() {
        this.menuState = 0;
        this.cursorIndex = 0;
        this.subCursor = 0;
        this.subCursorX = 0;
    }

    /**
     * Input for the system list and its sub-screens when driven through menuState. Key tests are
     * ordered and each returns after acting, so earlier tests win when several keys are down.
     */
    public final void handleInput() {
        switch (this.menuState) {
            case 0:
                if (Game.keyPressed(8)) {
                    this.textScroll = 0;
                    this.cursorIndex--;
                    // Wraps: moving back from row 0 lands on row 8, the last of the nine entries,
                    // and moving on from row 8 lands on row 0.
                    this.cursorIndex = this.cursorIndex < 0 ? menuItemIds.length - 1 : this.cursorIndex;
                    return;
                } else if (Game.keyPressed(4)) {
                    this.textScroll = 0;
                    this.cursorIndex++;
                    this.cursorIndex = this.cursorIndex >= menuItemIds.length ? 0 : this.cursorIndex;
                    return;
                } else if (Game.keyPressed(4112)) {
                    // The picked id decides the sub-screen; see setCurrentAction for how ids above
                    // 10 turn into the shop.
                    this.setCurrentAction(menuItemIds[this.cursorIndex]);
                    GameScreen.requestRedraw();
                    return;
                } else if (Game.keyPressed(8192)) {
                    // Leaves the menu by switching GameScreen to its state 1.
                    GameScreen.getInstance().changeState(1);
                    return;
                } else {
                    return;
                }
            case 1:
                // While a message is up only key 12304 is read; closing the save result message
                // returns to the list.
                if (GameScreen.showDialog) {
                    if (Game.keyPressed(12304)) {
                        GameScreen.showDialog = false;
                        this.setCurrentAction(0);
                        GameScreen.requestRedraw();
                        return;
                    }
                } else if (Game.keyPressed(8)) {
                    this.subCursor = 0;
                } else if (Game.keyPressed(4)) {
                    this.subCursor = 1;
                } else if (Game.keyPressed(4112)) {
                    switch (this.subCursor) {
                        case 0:
                            // Saves under the name s21 for slot 0 and s22 for any other slot, and
                            // reports success or failure by message; the screen stays here until
                            // that message is closed.
                            if (SaveData.getInstance().save(SaveData.currentSlot == 0 ? "s21" : "s22")) {
                                TypewriterText.getInstance().startText(5, "L\u01b0u th\u00e0nh c\u00f4ng!".toCharArray());
                            } else {
                                TypewriterText.getInstance().startText(5, "L\u01b0u th\u1ea5t b\u1ea1i!".toCharArray());
                            }
                            return;
                        case 1:
                            this.setCurrentAction(0);
                            GameScreen.requestRedraw();
                            return;
                        default:
                            return;
                    }
                } else if (Game.keyPressed(8192)) {
                    this.setCurrentAction(0);
                    GameScreen.requestRedraw();
                    return;
                }
                return;
            case 2:
                GameMenuScreen.handleSoundInput();
                if (Game.keyPressed(8192)) {
                    this.setCurrentAction(0);
                    GameScreen.requestRedraw();
                    return;
                }
                return;
            case 3:
                if (Game.keyPressed(8)) {
                    this.subCursor--;
                    this.subCursor = this.subCursor < 0 ? 0 : this.subCursor;
                    return;
                } else if (Game.keyPressed(4)) {
                    this.subCursor++;
                    // Clamps to helpLines.length - 5 so the five visible lines never run past the
                    // last entry.
                    this.subCursor = this.subCursor >= this.helpLines.length - 5 ? this.helpLines.length - 5 : this.subCursor;
                    return;
                } else if (Game.keyPressed(8192)) {
                    this.setCurrentAction(0);
                    GameScreen.requestRedraw();
                    return;
                } else {
                    return;
                }
            case 4:
                if (Game.keyPressed(8)) {
                    this.subCursor = 0;
                    return;
                } else if (Game.keyPressed(4)) {
                    this.subCursor = 1;
                    return;
                } else if (Game.keyPressed(4112)) {
                    switch (this.subCursor) {
                        case 0:
                            // Hands HelpData's instance to Game.show, leaving this screen's state
                            // unchanged.
                            Game.getInstance().show(HelpData.getInstance());
                            return;
                        case 1:
                            this.setCurrentAction(0);
                            GameScreen.requestRedraw();
                            return;
                        default:
                            return;
                    }
                } else if (Game.keyPressed(8192)) {
                    this.setCurrentAction(0);
                    GameScreen.requestRedraw();
                    return;
                } else {
                    return;
                }
            case 5:
                // ItemShop.handleInput returns false when the shop closes, which sends the menu
                // back to the list with a redraw.
                if (!ItemShop.getInstance().handleInput()) {
                    this.setCurrentAction(0);
                    GameScreen.requestRedraw();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Full-screen prompt with two buttons stacked 30 px apart; the selected one uses sprite frame
     * 17 and text in the color set here, the other frame 18. Labels are layoutTable[7] rows 9 and
     * 10, the same pair used by paintConfirmDialog and paintDetail.
     */
    private void paintButtons(Graphics g, int selected) {
        this.paintFrame(g, 11, 0, 0, 176, 208);
        this.paintPanel(g, 3, 0, 165, 200);
        SpriteRenderer.drawSprites(g, layoutTable[7][12], 0, 88, 83, 2);
        for (byte i = 0; i < 2; ++i) {
            if (selected == i) {
                uiSprites.drawFrame(g, 17, 88, 103 + i * 30);
            } else {
                uiSprites.drawFrame(g, 18, 88, 103 + i * 30);
            }
            if (selected == i) {
                g.setColor(16777215);
                SpriteRenderer.drawSprites(g, layoutTable[7][i + 9], -1, 88, 104 + i * 30, 2);
                continue;
            }
            SpriteRenderer.drawSprites(g, layoutTable[7][i + 9], 0, 88, 104 + i * 30, 2);
        }
    }

    /**
     * Smaller centered box with the same two labels as paintButtons, drawing the buttons as frame
     * 6 when selected and frame 7 otherwise.
     */
    private void paintConfirmDialog(Graphics g, int selected) {
        this.paintFrame(g, 15, 26, 62, 124, 96);
        SpriteRenderer.drawSprites(g, layoutTable[7][8], 0, 88, 83, 2);
        for (byte i = 0; i < 2; ++i) {
            if (selected == i) {
                this.paintFrame(g, 6, 65, 94 + i * 30, 44, 20);
            } else {
                this.paintFrame(g, 7, 65, 94 + i * 30, 44, 20);
            }
            if (selected == i) {
                g.setColor(16777215);
                SpriteRenderer.drawSprites(g, layoutTable[7][i + 9], -1, 88, 104 + i * 30, 2);
                continue;
            }
            SpriteRenderer.drawSprites(g, layoutTable[7][i + 9], 0, 88, 104 + i * 30, 2);
        }
    }

    /**
     * Draws the system list and then the sub-screen for menuState over it. Rows are spaced 200/9
     * px with integer division per row, so row 3 starts at y 8 + 600/9 = 74 and row 4 at 8 + 800/9
     * = 96.
     */
    public final void paint(Graphics g) {
        int cur = this.cursorIndex;
        this.paintPanelBackground(g, 5);
        for (byte i = 0; i < menuItemIds.length; ++i) {
            if (i == cur) {
                // The selected row flashes between two colors as bit 1 of Game.tick flips, so each
                // color holds for two ticks.
                g.setColor((Game.tick & 2) == 0 ? 16711680 : 7011839);
                g.fillRect(0, 8 + i * 200 / menuItemIds.length, 176, 21);
                this.paintFrame(g, 6, 0, 9 + i * 200 / menuItemIds.length, 176, 19);
            } else {
                this.paintFrame(g, 7, 0, 9 + i * 200 / menuItemIds.length, 176, 19);
            }
            // Labels for ids of 10 or less never scroll; only larger ids with more than 20 glyphs
            // scroll in their row.
            if (menuItemIds[i] <= 10) {
                if (i == cur) {
                    g.setColor(16777215);
                    SpriteRenderer.drawSprites(g, textTable[menuItemIds[i]], -1, 88, 19 + i * 200 / menuItemIds.length, 2);
                    continue;
                }
                g.setColor(16381040);
                SpriteRenderer.drawSprites(g, textTable[menuItemIds[i]], -1, 88, 19 + i * 200 / menuItemIds.length, 2);
                continue;
            }
            if (i == cur) {
                g.setColor(16777215);
                // long labels scroll inside a clipped row
                if (textTable[menuItemIds[i]].length > 20) {
                    g.setClip(1, 14 + i * 200 / menuItemIds.length, 174, 20);
                    SpriteRenderer.drawSprites(g, textTable[menuItemIds[i]], -1, 88 + this.textScroll, 19 + i * 200 / menuItemIds.length, 2);
                    // textScroll runs from 176 down to minus eight times the glyph count and then
                    // restarts; a 25-glyph label restarts once it passes -200.
                    this.scrollText(176, -textTable[menuItemIds[i]].length << 3, 1);
                    g.setClip(0, 0, 176, 208);
                    continue;
                }
                SpriteRenderer.drawSprites(g, textTable[menuItemIds[i]], -1, 88, 19 + i * 200 / menuItemIds.length, 2);
                continue;
            }
            g.setColor(16381040);
            SpriteRenderer.drawSprites(g, textTable[menuItemIds[i]], -1, 88, 19 + i * 200 / menuItemIds.length, 2);
        }
        switch (this.menuState) {
            case 0:
                this.paintChapterIcon(g);
                return;
            case 1:
                this.paintConfirmDialog(g, this.subCursor);
                return;
            case 2:
                this.paintVolume(g);
                return;
            case 3:
                this.paintHelpText(g, this.subCursor);
                return;
            case 4:
                this.paintButtons(g, this.subCursor);
                return;
            case 5:
                ItemShop.getInstance().paint(g);
                break;
            default:
                break;
        }
    }

    /**
     * Draws one of three save-related panels picked by menu: 0 the two save slots, 1 a two-choice
     * list from layoutTable[8], 2 a yes/no prompt. selected marks the highlighted choice and is
     * compared with indices 0 and 1 only.
     */
    public final void paintDetail(Graphics g, int menu, int selected) {
        switch (menu) {
            case 0: {
                this.paintFrame(g, 11, 0, 0, 176, 208);
                this.paintPanel(g, 3, 0, 165, 200);
                SpriteRenderer.drawSprites(g, layoutTable[7][1], 0, 88, 36, 3);
                for (byte i = 0; i < 2; ++i) {
                    this.paintFrame(g, 7, 13, 54 + i * 65, 150, 60);
                    if (i == selected) {
                        this.paintFrame(g, 6, 13, 54 + i * 65, 150, 60);
                        g.setColor((Game.tick & 2) == 0 ? 16711680 : 7011839);
                        g.drawRect(12, 53 + i * 65, 151, 61);
                    }
                    g.setColor(selected == i ? 16705972 : 8164493);
                    // slotInfo[i][0] of 0 shows the empty-slot label with the slot number;
                    // otherwise the slot shows its number, the value slotInfo[i][2] and the
                    // scrolling name of map slotInfo[i][1].
                    if (SaveData.slotInfo[i][0] == 0) {
                        SpriteRenderer.drawSprites(g, layoutTable[8][2], -1, 88, 82 + i * 65, 2);
                        SpriteRenderer.drawDigits(g, i + 1, 108, 82 + i * 65, 1, 6);
                    } else {
                        SpriteRenderer.drawSprites(g, layoutTable[7][1], -1, 23, 62 + i * 65, 0);
                        SpriteRenderer.drawDigits(g, i + 1, 58, 64 + i * 65, 1, 0);
                        SpriteRenderer.drawDigits(g, SaveData.slotInfo[i][2], 138, 85 + i * 65, 1, 10);
                        // The clip keeps the scrolling map name inside its slot box; it is reset
                        // to the full screen after each slot.
                        g.setClip(18, 79 + i * 65, 100, 20);
                        SpriteRenderer.drawSprites(g, layoutTable[1][0], -1, 141, 79 + i * 65, 0);
                        SpriteRenderer.drawSprites(g, SaveData.mapNames[SaveData.slotInfo[i][1]], -1, 68 + this.textScroll, 84 + i * 65, 2);
                        // scrollText runs once per filled slot per paint, each time moving the
                        // shared textScroll by one pixel, with the wrap distance set by seven
                        // pixels per glyph of the name.
                        this.scrollText(SaveData.mapNames[SaveData.slotInfo[i][1]].length * 7, -SaveData.mapNames[SaveData.slotInfo[i][1]].length * 7, 1);
                    }
                    g.setClip(0, 0, 176, 208);
                }
                break;
            }
            case 1: {
                this.paintFrame(g, 12, 38, 62, 100, 96);
                for (byte i = 0; i < 2; ++i) {
                    if (selected == i) {
                        this.paintFrame(g, 6, 53, 84 + i * 30, 70, 22);
                        g.setColor((Game.tick & 2) == 0 ? 16711680 : 7011839);
                        g.drawRect(52, 83 + i * 30, 71, 23);
                    } else {
                        this.paintFrame(g, 7, 53, 84 + i * 30, 70, 22);
                    }
                    g.setColor(selected == i ? 16705972 : 10385735);
                    SpriteRenderer.drawSprites(g, layoutTable[8][i], -1, 88, 96 + i * 30, 2);
                }
                break;
            }
            case 2: {
                this.paintFrame(g, 12, 38, 62, 100, 96);
                SpriteRenderer.drawSprites(g, layoutTable[8][3], 0, 88, 83, 2);
                for (byte i = 0; i < 2; ++i) {
                    if (selected == i) {
                        uiSprites.drawFrame(g, 17, 90, 104 + i * 20);
                    } else {
                        uiSprites.drawFrame(g, 18, 90, 104 + i * 20);
                    }
                    if (selected == i) {
                        g.setColor(16079153);
                        SpriteRenderer.drawSprites(g, layoutTable[7][i + 9], -1, 88, 104 + i * 20, 2);
                        continue;
                    }
                    SpriteRenderer.drawSprites(g, layoutTable[7][i + 9], 0, 88, 104 + i * 20, 2);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only seeds counters and flags; all resources load in loadResources, which getInstance calls
     * straight after. slotStates gets five rows of four with -1 in each first column.
     */
    private GameMenuScreen() {
        this.baseRepaintPending = false;
        this.textScroll = 0;
        this.descScroll = 0;
        this.selectedFlag = false;
        this.skipLeftOrnament = false;
        this.scrollSpeed = 1;
        this.storyHeight = 0;
        this.storyOffset = 0;
        this.slotStates = new short[5][4];
        for (int i = 0; i < this.slotStates.length; ++i) {
            this.slotStates[i][0] = -1;
        }
    }

    /**
     * Creates the instance on the first call and loads its resources, so the static sprites and
     * tables exist before any paint method runs; later calls return the same object without
     * reloading.
     */
    public static GameMenuScreen getInstance() {
        if (instance == null) {
            instance = new GameMenuScreen();
            instance.loadResources();
        }
        return instance;
    }

    /**
     * Each table is read only while still null, so a later call skips them but still reloads the
     * sprites, runs SaveData.init and resets the state. The map file holds two tables back to
     * back, which must be read in this order from one stream. A failed text-table read is ignored
     * and leaves textTable null. Ends with resetState, which sets menuState 10 so the opening
     * animation plays first.
     */
    public final void loadResources() {
        if (itemTable == null) {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/s/h.hy"));
            try {
                itemTable = DataReader.readShortTable(dis);
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.mapNodes == null) {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/u/wmi.hy"));
            try {
                this.mapNodes = DataReader.readShortTable(dis);
                this.mapLinks = DataReader.readShortTable(dis);
                dis.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        needsRedraw = true;
        uiSprites = AnimSprite.load("/u/ut");
        uiFrames = FrameSet.load("/u/p");
        this.iconSprite = AnimSprite.load("/u/re");
        SaveData.getInstance();
        SaveData.init();
        if (textTable == null) {
            DataInputStream dis = new DataInputStream(Game.getInstance().getClass().getResourceAsStream("/d/sms.hy"));
            try {
                textTable = DataReader.readShortTable(dis);
                dis.close();
            } catch (IOException ex2) {
            }
        }
        this.resetState();
    }

    /**
     * Per-tick input for the tab menu and its screens, switched on menuState and then on subState.
     * Any pressed key state forces a redraw first; key tests then run in order and return after
     * acting, so earlier tests win.
     */
    public final void update() {
        if (Game.keyStates != 0) {
            needsRedraw = true;
        }
        switch (this.menuState) {
            case 0: {
                if (GameScreen.showDialog) {
                    if (Game.keyPressed(12304)) {
                        GameScreen.showDialog = false;
                    }
                    return;
                }
                // Tab moves wrap over 0 to 4 and call enterScene at once, so itemCount and
                // selectedRecord are ready before changeState enters the tab; changeState(3)
                // relies on itemCount to decide whether the skill list can open.
                if (Game.keyPressed(2)) {
                    this.tabIndex--;
                    this.tabIndex = this.tabIndex < 0 ? 4 : this.tabIndex;
                    this.enterScene(this.tabIndex + 1);
                    return;
                }
                if (Game.keyPressed(1)) {
                    this.tabIndex++;
                    this.tabIndex = this.tabIndex > 4 ? 0 : this.tabIndex;
                    this.enterScene(this.tabIndex + 1);
                    return;
                }
                if (Game.keyPressed(8192)) {
                    GameScreen.getInstance().changeState(1);
                    return;
                }
                if (Game.keyPressed(4112)) {
                    // Enters the tab's own state; tab 4 enters state 5, which changeState opens
                    // together with the item shop.
                    this.changeState(this.tabIndex + 1);
                }
                return;
            }
            case 1: {
                if (Game.keyPressed(8192)) {
                    // Backing out of a screen goes to state 10, which replays the opening
                    // animation and then returns to the tab bar.
                    this.changeState(10);
                }
                return;
            }
            case 2: {
                switch (this.subState) {
                    case 0: {
                        if (GameScreen.showDialog) {
                            if (Game.keyPressed(12304)) {
                                GameScreen.showDialog = false;
                            }
                            return;
                        }
                        if (Game.keyPressed(8)) {
                            this.cursorIndex--;
                            // Category cursor 0..5 wraps. Column 5 lists shopItems[0] instead of
                            // an inventory category, so its count comes from countShopItems.
                            this.cursorIndex = this.cursorIndex < 0 ? 5 : this.cursorIndex;
                            if (this.cursorIndex == 5) {
                                this.countShopItems();
                                return;
                            }
                            this.resetGrid();
                            return;
                        }
                        if (Game.keyPressed(1)) {
                            // Column 5 opens the shop grid of state 8 instead of an inventory
                            // grid.
                            if (this.cursorIndex == 5) {
                                this.changeState(8);
                                return;
                            }
                            this.setSubState(1);
                            return;
                        }
                        if (Game.keyPressed(4)) {
                            this.cursorIndex++;
                            this.cursorIndex = this.cursorIndex > 5 ? 0 : this.cursorIndex;
                            if (this.cursorIndex == 5) {
                                this.countShopItems();
                                return;
                            }
                            this.resetGrid();
                            return;
                        }
                        if (Game.keyPressed(8192)) {
                            // Resets the category to 0 and recounts its grid before leaving, so
                            // itemCount matches category 0 again.
                            this.cursorIndex = 0;
                            this.resetGrid();
                            this.changeState(10);
                            return;
                        }
                        if (Game.keyPressed(4112)) {
                            this.subMode = 0;
                            if (this.cursorIndex == 5) {
                                this.changeState(8);
                                return;
                            }
                            this.setSubState(1);
                            return;
                        }
                        return;
                    }
                    // Inventory grid with three items per row; the item index is subCursor * 3 +
                    // subCursorX and must stay below itemCount.
                    case 1: {
                        if (GameScreen.showDialog) {
                            if (Game.keyPressed(12304)) {
                                GameScreen.showDialog = false;
                                this.baseRepaintPending = true;
                            }
                            return;
                        }
                        if (Game.keyPressed(8)) {
                            if (this.subCursor != 0) {
                                this.subCursor--;
                            }
                            return;
                        }
                        if (Game.keyPressed(4)) {
                            // Keeps the column if the row below reaches it, else jumps to that
                            // row's last item. With itemCount 7, from row 1 column 2 (index 5): 2
                            // * 3 + 2 = 8 is not below 7 but 6 is, so the cursor lands on row 2,
                            // column 7 - 6 - 1 = 0.
                            if ((this.subCursor + 1) * 3 + this.subCursorX < this.itemCount) {
                                this.subCursor++;
                            } else if ((this.subCursor + 1) * 3 < this.itemCount) {
                                this.subCursor++;
                                this.subCursorX = this.itemCount - this.subCursor * 3 - 1;
                            }
                            return;
                        }
                        if (Game.keyPressed(2)) {
                            // Moving left from column 0 leaves the grid for the category column.
                            if (this.subCursorX == 0) {
                                this.setSubState(0);
                                return;
                            }
                            if (this.subCursorX > 0) {
                                this.subCursorX--;
                            }
                            return;
                        }
                        if (Game.keyPressed(1)) {
                            // Moves right only while a later item exists, and never beyond column
                            // 2.
                            if (this.subCursor * 3 + this.subCursorX < this.itemCount - 1) {
                                this.subCursorX = ++this.subCursorX > 2 ? 2 : this.subCursorX;
                            }
                            return;
                        }
                        // Category column 4 lists inventory[5], where the item's type in field 4
                        // picks the popup: 0 gives subMode 2, 1 gives subMode 3, and any other
                        // type opens nothing. Every other column uses subMode 1. The cell must
                        // hold an item, so confirming an empty cell does nothing.
                        if (Game.keyPressed(4112) && this.subCursor * 3 + this.subCursorX < this.itemCount) {
                            switch (this.cursorIndex) {
                                case 4: {
                                    switch (EquipmentData.items[this.cursorIndex + 1][PlayerData.inventory[this.cursorIndex + 1][this.subCursor * 3 + this.subCursorX][1]][4]) {
                                        case 0: {
                                            this.subMode = 2;
                                            this.selectedRecord = PlayerData.inventory[this.cursorIndex + 1][this.subCursor * 3 + this.subCursorX];
                                            this.setSubState(2);
                                            return;
                                        }
                                        case 1: {
                                            this.subMode = 3;
                                            this.selectedRecord = PlayerData.inventory[this.cursorIndex + 1][this.subCursor * 3 + this.subCursorX];
                                            this.setSubState(2);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                default: {
                                    this.subMode = 1;
                                    this.selectedRecord = PlayerData.inventory[this.cursorIndex + 1][this.subCursor * 3 + this.subCursorX];
                                    this.setSubState(2);
                                    break;
                                }
                            }
                            return;
                        }
                        if (Game.keyPressed(8192)) {
                            this.setSubState(0);
                        }
                        return;
                    }
                    case 2: {
                        if (GameScreen.showDialog) {
                            if (Game.keyPressed(12304)) {
                                GameScreen.showDialog = false;
                                this.baseRepaintPending = true;
                            }
                            return;
                        }
                        if (Game.keyPressed(8)) {
                            --this.subIndex;
                            // Wraps over the popup's rows, whose count comes from
                            // actionTable[subMode]: with three rows, moving back from 0 lands on
                            // 2.
                            this.subIndex = this.subIndex < 0 ? actionTable[this.subMode].length - 1 : this.subIndex;
                            return;
                        }
                        if (Game.keyPressed(4)) {
                            ++this.subIndex;
                            this.subIndex = this.subIndex >= actionTable[this.subMode].length ? 0 : this.subIndex;
                            return;
                        }
                        if (Game.keyPressed(4112)) {
                            // The action code under the cursor, not the row number, decides what
                            // happens.
                            switch (actionTable[this.subMode][this.subIndex]) {
                                case 3: {
                                    // Upgrading is refused once the record's field 3 has reached
                                    // 3.
                                    if (this.selectedRecord[3] < 3) {
                                        this.setSubState(3);
                                        break;
                                    }
                                    TypewriterText.getInstance().startText(5, "Kh\u00f4ng th\u1ec3 ti\u1ebfp t\u1ee5c c\u01b0\u1eddng h\u00f3a!".toCharArray());
                                    break;
                                }
                                case 4: {
                                    // The socket count in field 4 stops at 6.
                                    if (this.selectedRecord[4] < 6) {
                                        this.setSubState(4);
                                        break;
                                    }
                                    TypewriterText.getInstance().startText(5, "Kh\u00f4ng th\u1ec3 ti\u1ebfp t\u1ee5c \u0111\u1ee5c l\u1ed7!".toCharArray());
                                    break;
                                }
                                case 5: {
                                    boolean hasEmptySocket = false;
                                    // Only the first selectedRecord[4] entries from index 5 are
                                    // sockets; one equal to 0 counts as empty.
                                    for (byte i = 0; i < this.selectedRecord[4]; ++i) {
                                        if (this.selectedRecord[i + 5] == 0) {
                                            hasEmptySocket = true;
                                            break;
                                        }
                                    }
                                    if (hasEmptySocket) {
                                        // collect inventory gems that can be socketed
                                        this.selectableCount = 0;
                                        // Counts first to size selectableSlots exactly, then fills
                                        // it in a second pass with the same test. A gem qualifies
                                        // when its slot is in use (category not 0) and its
                                        // definition's field 4 is 1.
                                        for (short i = 0; i < PlayerData.inventory[5].length; ++i) {
                                            if (PlayerData.inventory[5][i][0] != 0 && EquipmentData.items[PlayerData.inventory[5][i][0]][PlayerData.inventory[5][i][1]][4] == 1) {
                                                ++this.selectableCount;
                                            }
                                        }
                                        this.selectableSlots = new short[this.selectableCount];
                                        this.selectableCount = 0;
                                        for (short i = 0; i < PlayerData.inventory[5].length; ++i) {
                                            if (PlayerData.inventory[5][i][0] != 0 && EquipmentData.items[PlayerData.inventory[5][i][0]][PlayerData.inventory[5][i][1]][4] == 1) {
                                                this.selectableSlots[this.selectableCount] = i;
                                                ++this.selectableCount;
                                            }
                                        }
                                        if (this.selectableCount > 0) {
                                            this.setSubState(5);
                                            break;
                                        }
                                        TypewriterText.getInstance().startText(5, "Kh\u00f4ng d\u00f9ng \u0111\u01b0\u1ee3c \u0111\u00e1 qu\u00fd!".toCharArray());
                                        break;
                                    }
                                    TypewriterText.getInstance().startText(5, "Kh\u00f4ng c\u00f3 l\u1ed7 tr\u1ed1ng!".toCharArray());
                                    break;
                                }
                                case 6: {
                                    // The item definition's field 1 must not exceed the player's
                                    // level for equipping to go ahead.
                                    if (EquipmentData.items[this.selectedRecord[0]][this.selectedRecord[1]][1] <= PlayerData.level) {
                                        PlayerData.getInstance().equip(this.selectedRecord);
                                        // Equipping changes the inventory, so the grid is
                                        // recounted before the message shows.
                                        this.resetGrid();
                                        TypewriterText.getInstance().startText(5, "Trang b\u1ecb th\u00e0nh c\u00f4ng!".toCharArray());
                                    } else {
                                        TypewriterText.getInstance().startText(5, "\u0110\u1eb3ng c\u1ea5p kh\u00f4ng \u0111\u1ee7!".toCharArray());
                                    }
                                    // Returns to the category column when the popup came from
                                    // subMode 0, otherwise to the grid; the same rule closes every
                                    // action below.
                                    this.setSubState(this.subMode == 0 ? 0 : 1);
                                    break;
                                }
                                case 7: {
                                    // Using is refused while hp has reached stat 5 from getStat.
                                    if (PlayerData.player.hp < PlayerData.player.getStat((byte) 5)) {
                                        PlayerData.getInstance().useItem(this.selectedRecord[0], this.selectedRecord[1]);
                                        this.resetGrid();
                                        TypewriterText.getInstance().startText(5, "S\u1eed d\u1ee5ng th\u00e0nh c\u00f4ng!".toCharArray());
                                    } else {
                                        TypewriterText.getInstance().startText(5, "M\u00e1u \u0111\u00e3 \u0111\u1ea7y!".toCharArray());
                                    }
                                    this.setSubState(this.subMode == 0 ? 0 : 1);
                                    break;
                                }
                                // Any other code becomes the sub-state of the same number: 8 opens
                                // the hotkey picker with slot 0, 9 the sell prompt with quantity
                                // 1. baseRepaintPending keeps the equipment screen drawn once
                                // under them.
                                default: {
                                    this.baseRepaintPending = true;
                                    this.setSubState(actionTable[this.subMode][this.subIndex]);
                                    break;
                                }
                            }
                            return;
                        }
                        if (Game.keyPressed(8192)) {
                            this.setSubState(this.subMode == 0 ? 0 : 1);
                        }
                        return;
                    }
                    case 3: {
                        // A message still open here comes from the not-enough-gold branch, since
                        // success leaves this sub-state; closing it opens ItemShop in singleSlot
                        // form and moves to overlay sub-state 13.
                        if (GameScreen.showDialog) {
                            if (Game.keyPressed(12304)) {
                                GameScreen.showDialog = false;
                                ItemShop.getInstance().open(ItemShop.singleSlot, 2, (byte) 0);
                                GameScreen.showItemShop = true;
                                this.setSubState(13);
                            }
                            return;
                        }
                        if (Game.keyPressed(4112)) {
                            // Checks the price of the next level, field 3 + 1.
                            if (PlayerData.gold >= EquipmentData.upgradeCost(this.selectedRecord[0], this.selectedRecord[1], this.selectedRecord[3] + 1)) {
                                // Raising the level first makes the cost recomputed for the
                                // deduction use the same level as the check. Example: level 1
                                // checks upgradeCost(..., 2), becomes 2, then deducts
                                // upgradeCost(..., 2).
                                ++this.selectedRecord[3];
                                PlayerData.getInstance();
                                PlayerData.addGold(-EquipmentData.upgradeCost(this.selectedRecord[0], this.selectedRecord[1], this.selectedRecord[3]));
                                TypewriterText.getInstance().startText(5, "C\u01b0\u1eddng h\u00f3a th\u00e0nh c\u00f4ng!".toCharArray());
                                this.setSubState(this.subMode == 0 ? 0 : 1);
                                return;
                            }
                            TypewriterText.getInstance().startText(5, "V\u00e0ng kh\u00f4ng \u0111\u1ee7!".toCharArray());
                            return;
                        }
                        if (Game.keyPressed(8192)) {
                            this.setSubState(2);
                            this.baseRepaintPending = true;
                        }
                        return;
                    }
                    case 4: {
                        if (GameScreen.showDialog) {
                            if (Game.keyPressed(12304)) {
                                GameScreen.showDialog = false;
                                ItemShop.getInstance().open(ItemShop.singleSlot, 2, (byte) 0);
                                GameScreen.showItemShop = true;
                                this.setSubState(14);
                            }
                            return;
                        }
                        if (Game.keyPressed(4112)) {
                            // Checks the price of the next socket, field 4 + 1; as with upgrades,
                            // the count rises before the same cost is recomputed for the
                            // deduction.
                            if (PlayerData.gold >= EquipmentData.socketCost(this.selectedRecord[0], this.selectedRecord[1], this.selectedRecord[4] + 1)) {
                                // The socket count goes up before the copy is made, so the copy
                                // carries the new count. The added trailing element starts at 0,
                                // which the empty-socket check in action 5 and drawSocketIcons treat
                                // as an open socket.
                                ++this.selectedRecord[4];
                                // the record grows by one entry for the new socket
                                short[] tempRecord = new short[this.selectedRecord.length + 1];
                                System.arraycopy(this.selectedRecord, 0, tempRecord, 0, this.selectedRecord.length);
                                // The grown record replaces the old one where it lives: the
                                // equipped slot of that category for subMode 0, otherwise the grid
                                // cell. selectedRecord follows it so later paints and actions see
                                // the new array.
                                switch (this.subMode) {
                                    case 0: {
                                        PlayerData.equipped[this.cursorIndex + 1] = tempRecord;
                                        this.selectedRecord = tempRecord;
                                        break;
                                    }
                                    default: {
                                        PlayerData.inventory[this.cursorIndex + 1][this.subCursor * 3 + this.subCursorX] = tempRecord;
                                        this.selectedRecord = tempRecord;
                                        break;
                                    }
                                }
                                PlayerData.getInstance();
                                PlayerData.addGold(-EquipmentData.socketCost(this.selectedRecord[0], this.selectedRecord[1], this.selectedRecord[4]));
                                TypewriterText.getInstance().startText(5, "\u0110\u1ee5c l\u1ed7 th\u00e0nh c\u00f4ng!".toCharArray());
                                this.setSubState(this.subMode == 0 ? 0 : 1);
                                return;
                            }
                            TypewriterText.getInstance().startText(5, "V\u00e0ng kh\u00f4ng \u0111\u1ee7!".toCharArray());
                            return;
                        }
                        if (Game.keyPressed(8192)) {
                            this.setSubState(2);
                            this.baseRepaintPending = true;
                        }
                        return;
                    }
                    case 5: {
                        // Gem picker with four gems per row; the index is (pageIndex << 2) +
                        // slotColumn, bounded by selectableCount. With selectableCount 6 at row 0
                        // column 3, moving down: 4 + 3 = 7 is not below 6 but 4 is, so the cursor
                        // goes to row 1, column 6 - 4 - 1 = 1.
                        if (Game.keyPressed(8)) {
                            this.pageIndex = --this.pageIndex < 0 ? 0 : this.pageIndex;
                            return;
                        }
                        if (Game.keyPressed(4)) {
                            if ((this.pageIndex + 1 << 2) + this.slotColumn < this.selectableCount) {
                                ++this.pageIndex;
                            } else if (this.pageIndex + 1 << 2 < this.selectableCount) {
                                ++this.pageIndex;
                                this.slotColumn = this.selectableCount - (this.pageIndex << 2) - 1;
                            }
                            return;
                        }
                        if (Game.keyPressed(2)) {
                            if (this.slotColumn > 0) {
                                --this.slotColumn;
                            }
                            return;
                        }
                        if (Game.keyPressed(1)) {
                            if ((this.pageIndex << 2) + this.slotColumn < this.selectableCount - 1) {
                                this.slotColumn = ++this.slotColumn > 3 ? 3 : this.slotColumn;
                            }
                            return;
                        }
                        if (Game.keyPressed(4112) && (this.pageIndex << 2) + this.slotColumn < this.selectableCount) {
                            // Writes the gem's id into the first socket entry equal to 0 from
                            // index 5 on.
                            for (byte i = 5; i < this.selectedRecord.length; ++i) {
                                if (this.selectedRecord[i] == 0) {
                                    this.selectedRecord[i] = PlayerData.inventory[5][this.selectableSlots[(this.pageIndex << 2) + this.slotColumn]][1];
                                    break;
                                }
                            }
                            // Removes one of that gem id from category 5, then drops the picker
                            // list so it is rebuilt next time.
                            PlayerData.getInstance().removeItem(5, PlayerData.inventory[5][this.selectableSlots[(this.pageIndex << 2) + this.slotColumn]][1], 1);
                            TypewriterText.getInstance().startText(5, "Kh\u1ea3m n\u1ea1m th\u00e0nh c\u00f4ng!".toCharArray());
                            this.selectableCount = 0;
                            this.selectableSlots = null;
                            this.setSubState(this.subMode == 0 ? 0 : 1);
                            return;
                        }
                        if (Game.keyPressed(8192)) {
                            this.setSubState(2);
                            this.baseRepaintPending = true;
                        }
                        return;
                    }
                    case 8: {
                        if (GameScreen.showDialog) {
                            if (Game.keyPressed(12304)) {
                                GameScreen.showDialog = false;
                                this.setSubState(this.subMode == 0 ? 0 : 1);
                            }
                            return;
                        }
                        // Hotkey picker: pageIndex picks slot 0 to 3, clamped at both ends;
                        // confirming binds the item's category and id to that slot and stays here
                        // so more slots can be set.
                        if (Game.keyPressed(2)) {
                            this.pageIndex = --this.pageIndex < 0 ? 0 : this.pageIndex;
                            return;
                        }
                        if (Game.keyPressed(1)) {
                            this.pageIndex = ++this.pageIndex > 3 ? 3 : this.pageIndex;
                            return;
                        }
                        if (Game.keyPressed(4112)) {
                            PlayerData.getInstance();
                            PlayerData.setHotkey(this.pageIndex, this.selectedRecord[0], this.selectedRecord[1]);
                            TypewriterText.getInstance().startText(5, "C\u00e0i \u0111\u1eb7t th\u00e0nh c\u00f4ng!".toCharArray());
                            return;
                        }
                        if (Game.keyPressed(8192)) {
                            this.baseRepaintPending = true;
                            this.setSubState(2);
                        }
                        return;
                    }
                    case 9: {
                        if (GameScreen.showDialog) {
                            if (Game.keyPressed(12304)) {
                                // Closing the sale message recounts the grid, because the sold
                                // stack may now be gone.
                                GameScreen.showDialog = false;
                                this.resetGrid();
                                this.setSubState(this.subMode == 0 ? 0 : 1);
                            }
                            return;
                        }
                        // Sell prompt: pageIndex is the quantity and wraps over 1 to
                        // selectedRecord[2]. With 3 owned, moving down from 1 reaches 0 and wraps
                        // to 3; moving up from 3 wraps to 1.
                        if (Game.keyPressed(2)) {
                            this.pageIndex = --this.pageIndex <= 0 ? this.selectedRecord[2] : this.pageIndex;
                            return;
                        }
                        if (Game.keyPressed(1)) {
                            this.pageIndex = ++this.pageIndex > this.selectedRecord[2] ? 1 : this.pageIndex;
                            return;
                        }
                        if (Game.keyPressed(4112)) {
                            PlayerData.getInstance();
                            // Pays five times the definition's field 2 per unit: selling 2 of an
                            // item whose field 2 is 12 adds 120 gold.
                            PlayerData.addGold(EquipmentData.items[this.selectedRecord[0]][this.selectedRecord[1]][2] * this.pageIndex * 5);
                            PlayerData.getInstance().removeItem(this.selectedRecord[0], this.selectedRecord[1], this.pageIndex);
                            TypewriterText.getInstance().startText(5, "B\u00e1n ra th\u00e0nh c\u00f4ng!".toCharArray());
                            return;
                        }
                        if (Game.keyPressed(8192)) {
                            this.baseRepaintPending = true;
                            this.setSubState(2);
                        }
                        return;
                    }
                    case 13:
                    case 14:
                    case 15: {
                        if (!ItemShop.getInstance().handleInput()) {
                            GameScreen.showItemShop = false;
                            GameScreen.requestRedraw();
                            // Overlay sub-states 13, 14 and 15 map back to 3, 4 and 5. baseRepaintPending
                            // forces one base-screen repaint, because these sub-states do not
                            // repaint the base by themselves.
                            this.setSubState(this.subState - 10);
                            this.baseRepaintPending = true;
                        }
                        return;
                    }
                    default:
                        return;
                }
            }
            // Skill list: cursorIndex picks the row and subCursor the button, 0 for setting a
            // hotkey and 1 for upgrading.
            case 3: {
                switch (this.subState) {
                    case 0: {
                        if (GameScreen.showDialog) {
                            if (Game.keyPressed(12304)) {
                                // Closing a message restarts the name scroll at 20.
                                this.textScroll = 20;
                                GameScreen.showDialog = false;
                            }
                            return;
                        }
                        if (Game.keyPressed(8)) {
                            // Every cursor move restarts the description 20 px lower.
                            this.descScroll = 20;
                            this.cursorIndex = --this.cursorIndex <= 0 ? 0 : this.cursorIndex;
                            return;
                        }
                        if (Game.keyPressed(4)) {
                            this.descScroll = 20;
                            this.cursorIndex = ++this.cursorIndex >= this.itemCount ? this.itemCount - 1 : this.cursorIndex;
                            return;
                        }
                        if (Game.keyPressed(2)) {
                            this.subCursor = 0;
                            return;
                        }
                        if (Game.keyPressed(1)) {
                            this.subCursor = 1;
                            return;
                        }
                        if (Game.keyPressed(4112)) {
                            this.descScroll = 20;
                            this.textScroll = 0;
                            if (SaveData.skills[this.selectedRecord[this.cursorIndex]][1] <= PlayerData.level) {
                                switch (this.subCursor) {
                                    case 0: {
                                        // A skill whose field 0 is -1 cannot be put on a hotkey
                                        // and only gets a message.
                                        if (SaveData.skills[this.selectedRecord[this.cursorIndex]][0] == -1) {
                                            TypewriterText.getInstance().startText(5, "Thao t\u00e1c kh\u00f4ng c\u1ea7n c\u00e0i \u0111\u1eb7t!".toCharArray());
                                            break;
                                        }
                                        this.subState = 1;
                                        break;
                                    }
                                    case 1: {
                                        // Level 5 is the cap for upgrading.
                                        if (PlayerData.skillLevels[this.selectedRecord[this.cursorIndex]] >= 5) {
                                            TypewriterText.getInstance().startText(5, "K\u1ef9 n\u0103ng n\u00e0y \u0111\u00e3 \u0111\u1ee7 tr\u00ecnh \u0111\u1ed9".toCharArray());
                                            break;
                                        }
                                        // Opens the upgrade prompt with the first choice selected.
                                        this.subState = 2;
                                        this.subMode = 0;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                return;
                            }
                            TypewriterText.getInstance().startText(5, "ch\u01b0a h\u1ecdc \u0111\u01b0\u1ee3c k\u0129 n\u0103ng n\u00e0y".toCharArray());
                            return;
                        }
                        if (Game.keyPressed(8192)) {
                            this.changeState(10);
                        }
                        return;
                    }
                    case 1: {
                        if (GameScreen.showDialog) {
                            if (Game.keyPressed(12304)) {
                                GameScreen.showDialog = false;
                                this.subState = 0;
                            }
                            return;
                        }
                        if (Game.keyPressed(2)) {
                            this.subCursorX = --this.subCursorX < 0 ? 0 : this.subCursorX;
                            return;
                        }
                        if (Game.keyPressed(1)) {
                            this.subCursorX = ++this.subCursorX > 3 ? 3 : this.subCursorX;
                            return;
                        }
                        if (Game.keyPressed(4112)) {
                            PlayerData.getInstance();
                            // Binds the skill under category 8, the category drawItemIcon and
                            // paintHotkeys draw as a skill icon.
                            PlayerData.setHotkey(this.subCursorX, 8, this.selectedRecord[this.cursorIndex]);
                            TypewriterText.getInstance().startText(5, "C\u00e0i \u0111\u1eb7t th\u00e0nh c\u00f4ng!".toCharArray());
                            return;
                        }
                        if (Game.keyPressed(8192)) {
                            this.subState = 0;
                        }
                        return;
                    }
                    case 2: {
                        if (GameScreen.showDialog) {
                            if (Game.keyPressed(12304)) {
                                GameScreen.showDialog = false;
                                this.subState = 0;
                                // subIndex was set by the confirm branch below: 1 after a refusal
                                // opens the shop overlay in sub-state 3, 2 after paying raises the
                                // level.
                                switch (this.subIndex) {
                                    case 1: {
                                        ItemShop.getInstance().open(ItemShop.singleSlot, 2, (byte) 0);
                                        this.subState = 3;
                                        GameScreen.showItemShop = true;
                                        break;
                                    }
                                    case 2: {
                                        // the level rises once the result message is closed
                                        ++PlayerData.skillLevels[this.selectedRecord[this.cursorIndex]];
                                        if (SaveData.skills[this.selectedRecord[this.cursorIndex]][0] == -1) {
                                            // For skills whose field 0 is -1 the player's stats
                                            // are recomputed right after the level rises.
                                            PlayerData.player.refreshStats();
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            return;
                        }
                        if (Game.keyPressed(8)) {
                            this.subMode = 0;
                            return;
                        }
                        if (Game.keyPressed(4)) {
                            this.subMode = 1;
                            return;
                        }
                        if (Game.keyPressed(4112)) {
                            switch (this.subMode) {
                                case 0: {
                                    // Cost is the current level times the skill's field 7: level 2
                                    // with field 7 of 50 costs 100 gold, the same figure the
                                    // prompt displays.
                                    if (PlayerData.gold < PlayerData.skillLevels[this.selectedRecord[this.cursorIndex]] * SaveData.skills[this.selectedRecord[this.cursorIndex]][7]) {
                                        TypewriterText.getInstance().startText(5, "V\u00e0ng kh\u00f4ng \u0111\u1ee7!".toCharArray());
                                        this.subIndex = 1;
                                        break;
                                    }
                                    PlayerData.getInstance();
                                    PlayerData.addGold(-PlayerData.skillLevels[this.selectedRecord[this.cursorIndex]] * SaveData.skills[this.selectedRecord[this.cursorIndex]][7]);
                                    TypewriterText.getInstance().startText(5, "Th\u0103ng c\u1ea5p k\u1ef9 n\u0103ng th\u00e0nh c\u00f4ng!".toCharArray());
                                    this.subIndex = 2;
                                    break;
                                }
                                case 1: {
                                    this.subState = 0;
                                    break;
                                }
                                default:
                                    break;
                            }
                            return;
                        }
                        if (Game.keyPressed(8192)) {
                            this.subState = 0;
                        }
                        return;
                    }
                    case 3: {
                        if (!ItemShop.getInstance().handleInput()) {
                            GameScreen.showItemShop = false;
                            GameScreen.requestRedraw();
                            this.subState = 0;
                        }
                        return;
                    }
                    default:
                        return;
                }
            }
            // Quest list. While a message is up, the typewriter text is advanced here and a redraw
            // is asked for once it closes.
            case 4: {
                if (!GameScreen.showDialog) {
                    if (Game.keyPressed(8)) {
                        this.descScroll = 0;
                        // Post-decrement: the test reads the old value, so from 0 the cursor stays
                        // 0 and otherwise the already lowered value is kept.
                        this.cursorIndex = this.cursorIndex-- <= 0 ? 0 : this.cursorIndex;
                        return;
                    }
                    if (Game.keyPressed(4) && this.itemCount > 0) {
                        this.descScroll = 0;
                        // Clamps to the last quest, with a floor of 0 for an empty list.
                        this.cursorIndex = ++this.cursorIndex > this.itemCount - 1 ? (byte) (this.itemCount - 1 < 0 ? 0 : this.itemCount - 1) : this.cursorIndex;
                        return;
                    }
                    if (Game.keyPressed(8192)) {
                        this.changeState(10);
                    }
                } else {
                    TypewriterText.getInstance().update();
                    if (!GameScreen.showDialog) {
                        GameScreen.requestRedraw();
                    }
                }
                return;
            }
            // System list reached through the tab bar; mirrors handleInput's branches but keys
            // everything on actionCode, with backing out of the list leaving through GameScreen
            // state 1.
            case 5: {
                switch (this.actionCode) {
                    case 0: {
                        if (Game.keyPressed(8)) {
                            this.cursorIndex--;
                            this.cursorIndex = this.cursorIndex < 0 ? menuItemIds.length - 1 : this.cursorIndex;
                            return;
                        }
                        if (Game.keyPressed(4)) {
                            this.cursorIndex++;
                            this.cursorIndex = this.cursorIndex >= menuItemIds.length ? 0 : this.cursorIndex;
                            return;
                        }
                        if (Game.keyPressed(4112)) {
                            this.setActionCode(menuItemIds[this.cursorIndex]);
                            return;
                        }
                        if (Game.keyPressed(8192)) {
                            GameScreen.getInstance().changeState(1);
                        }
                        return;
                    }
                    case 1: {
                        if (GameScreen.showDialog) {
                            if (Game.keyPressed(12304)) {
                                GameScreen.showDialog = false;
                                this.setActionCode(0);
                                GameScreen.requestRedraw();
                            }
                        } else if (Game.keyPressed(8)) {
                            this.subCursor = 0;
                        } else if (Game.keyPressed(4)) {
                            this.subCursor = 1;
                        } else if (Game.keyPressed(4112)) {
                            switch (this.subCursor) {
                                case 0: {
                                    if (SaveData.getInstance().save(SaveData.currentSlot == 0 ? "s21" : "s22")) {
                                        TypewriterText.getInstance().startText(5, "L\u01b0u th\u00e0nh c\u00f4ng!".toCharArray());
                                        break;
                                    }
                                    TypewriterText.getInstance().startText(5, "L\u01b0u th\u1ea5t b\u1ea1i!".toCharArray());
                                    break;
                                }
                                case 1: {
                                    this.setActionCode(0);
                                    GameScreen.requestRedraw();
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else if (Game.keyPressed(8192)) {
                            this.setActionCode(0);
                            GameScreen.requestRedraw();
                        }
                        return;
                    }
                    case 2: {
                        GameMenuScreen.handleSoundInput();
                        if (Game.keyPressed(8192)) {
                            this.setActionCode(0);
                            GameScreen.requestRedraw();
                        }
                        return;
                    }
                    case 3: {
                        if (Game.keyPressed(8)) {
                            this.subCursor = --this.subCursor < 0 ? 0 : this.subCursor;
                        } else if (Game.keyPressed(4)) {
                            this.subCursor = ++this.subCursor >= this.helpLines.length - 5 ? this.helpLines.length - 5 : this.subCursor;
                        } else if (Game.keyPressed(8192)) {
                            this.setActionCode(0);
                            GameScreen.requestRedraw();
                        }
                        return;
                    }
                    case 4: {
                        if (Game.keyPressed(8)) {
                            this.subCursor = 0;
                            return;
                        }
                        if (Game.keyPressed(4)) {
                            this.subCursor = 1;
                            return;
                        }
                        if (Game.keyPressed(4112)) {
                            switch (this.subCursor) {
                                case 0: {
                                    Game.getInstance().show(HelpData.getInstance());
                                    return;
                                }
                                case 1: {
                                    this.setActionCode(0);
                                    GameScreen.requestRedraw();
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else if (Game.keyPressed(8192)) {
                            this.setActionCode(0);
                            GameScreen.requestRedraw();
                        }
                        return;
                    }
                    case 5: {
                        if (!ItemShop.getInstance().handleInput()) {
                            this.setActionCode(0);
                            GameScreen.requestRedraw();
                        }
                        return;
                    }
                    default:
                        return;
                }
            }
            // Shop grid beside the equipment view, listing SaveData.shopItems[0] in rows of three:
            // cursorIndex is the row and subCursor the column.
            case 8: {
                switch (this.subState) {
                    case 0: {
                        if (Game.keyPressed(8)) {
                            if (this.cursorIndex != 0) {
                                this.cursorIndex--;
                            }
                            return;
                        }
                        if (Game.keyPressed(4)) {
                            if ((this.cursorIndex + 1) * 3 + this.subCursor < this.itemCount) {
                                ++this.cursorIndex;
                            }
                            return;
                        }
                        if (Game.keyPressed(2)) {
                            if (this.subCursor == 0 && this.cursorIndex == 0) {
                                this.resetGrid();
                                this.changeState(2);
                                // This must come after changeState, which zeroes cursorIndex and
                                // the other cursors. countShopItems then restores itemCount for the
                                // extra sixth column. Swapping the order would land on category 0
                                // with the shop count.
                                this.cursorIndex = 5;
                                this.countShopItems();
                                return;
                            }
                            // Moving left from column 0 wraps to column 2 only when cursorIndex *
                            // 3 + 2 is below itemCount - 1, otherwise to column 0; with itemCount
                            // 6 on row 0, 2 is below 5 so it wraps to 2.
                            this.subCursor = --this.subCursor < 0 ? (this.cursorIndex * 3 + 2 < this.itemCount - 1 ? 2 : 0) : this.subCursor;
                            return;
                        }
                        if (Game.keyPressed(1)) {
                            if (this.cursorIndex * 3 + this.subCursor < this.itemCount - 1) {
                                // Moves right while a later item exists, wrapping past column 2
                                // back to 0.
                                this.subCursor = ++this.subCursor > 2 ? 0 : this.subCursor;
                            }
                            return;
                        }
                        if (Game.keyPressed(4112) && this.cursorIndex * 3 + this.subCursor < this.itemCount) {
                            this.subState = 1;
                            this.subCursorX = 1;
                            // Opens the buy prompt at quantity 1 with subMode holding the total
                            // price, 20 times the definition's field 2.
                            this.subMode = EquipmentData.items[SaveData.shopItems[0][this.cursorIndex * 3 + this.subCursor][0]][SaveData.shopItems[0][this.cursorIndex * 3 + this.subCursor][1]][2]
                                    * 20;
                            return;
                        }
                        if (Game.keyPressed(8192)) {
                            this.resetGrid();
                            this.changeState(2);
                            this.cursorIndex = 5;
                            this.countShopItems();
                        }
                        return;
                    }
                    case 1: {
                        if (GameScreen.showDialog) {
                            if (Game.keyPressed(12304)) {
                                GameScreen.showDialog = false;
                                switch (this.subIndex) {
                                    case 1: {
                                        this.subState = 0;
                                        ItemShop.getInstance().open(ItemShop.singleSlot, 2, (byte) 0);
                                        GameScreen.showItemShop = true;
                                        this.subState = 2;
                                        break;
                                    }
                                    case 2: {
                                        this.subState = 0;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            return;
                        }
                        if (Game.keyPressed(2)) {
                            // Quantity wraps over 1 to 100 and the total is recomputed each move:
                            // quantity 4 of an item whose field 2 is 3 costs 4 * 3 * 20 = 240.
                            this.subCursorX = --this.subCursorX <= 0 ? 100 : this.subCursorX;
                            this.subMode = this.subCursorX
                                    * EquipmentData.items[SaveData.shopItems[0][this.cursorIndex * 3 + this.subCursor][0]][SaveData.shopItems[0][this.cursorIndex * 3 + this.subCursor][1]][2] * 20;
                            return;
                        }
                        if (Game.keyPressed(1)) {
                            this.subCursorX = ++this.subCursorX > 100 ? 1 : this.subCursorX;
                            this.subMode = this.subCursorX
                                    * EquipmentData.items[SaveData.shopItems[0][this.cursorIndex * 3 + this.subCursor][0]][SaveData.shopItems[0][this.cursorIndex * 3 + this.subCursor][1]][2] * 20;
                            return;
                        }
                        if (Game.keyPressed(4112)) {
                            // subIndex 1 after a refusal makes closing the message open the shop
                            // overlay; 2 after a purchase returns to the grid.
                            if (PlayerData.gold < this.subMode) {
                                TypewriterText.getInstance().startText(5, "V\u00e0ng kh\u00f4ng \u0111\u1ee7!".toCharArray());
                                this.subIndex = 1;
                                return;
                            }
                            TypewriterText.getInstance().startText(5, "Mua th\u00e0nh c\u00f4ng!".toCharArray());
                            PlayerData.getInstance();
                            PlayerData.addGold(-this.subMode);
                            PlayerData.getInstance().addItem(EquipmentData.createItem(SaveData.shopItems[0][this.cursorIndex * 3 + this.subCursor][0], SaveData.shopItems[0][this.cursorIndex * 3 + this.subCursor][1],
                                    this.subCursorX));
                            this.subIndex = 2;
                            return;
                        }
                        if (Game.keyPressed(8192)) {
                            this.subState = 0;
                        }
                        return;
                    }
                    case 2: {
                        if (!ItemShop.getInstance().handleInput()) {
                            GameScreen.showItemShop = false;
                            GameScreen.requestRedraw();
                            this.subState = 0;
                        }
                        return;
                    }
                    default:
                        return;
                }
            }
            default:
                break;
        }
    }

    /**
     * Counts the grid for category cursorIndex + 1 as one past the last slot with a nonzero
     * quantity (field 2), so empty slots between items still take cells: quantities 3, 0, 2, 0, 0
     * give itemCount 3. Also puts the grid cursor and scroll back at the start.
     */
    private void resetGrid() {
        this.itemCount = 0;
        for (int i = PlayerData.inventory[this.cursorIndex + 1].length - 1; i >= 0; --i) {
            if (PlayerData.inventory[this.cursorIndex + 1][i][2] != 0) {
                this.itemCount = i + 1;
                break;
            }
        }
        this.scrollPos = 0;
        this.subCursor = 0;
        this.subCursorX = 0;
    }

    /**
     * Sets subState and prepares that state's cursors. Entering the grid clamps a cursor past
     * itemCount back to the first cell, and an empty grid falls back to sub-state 0. Player stats
     * are recomputed on every call, the nested one included.
     */
    private void setSubState(int state) {
        this.subState = state;
        switch (state) {
            case 1: {
                if (this.subCursor * 3 + this.subCursorX >= this.itemCount) {
                    this.subCursor = 0;
                    this.subCursorX = 0;
                }
                if (this.itemCount <= 0) {
                    this.setSubState(0);
                    return;
                }
                break;
            }
            case 2: {
                this.subIndex = 0;
                break;
            }
            case 5:
            case 8: {
                this.pageIndex = 0;
                this.slotColumn = 0;
                break;
            }
            case 9: {
                this.pageIndex = 1;
                break;
            }
            default:
                break;
        }
        PlayerData.player.refreshStats();
    }

    /**
     * Draws portraitSprite's animation at (x, y) once it has been loaded.
     */
    public static void paintPortraitSprite(Graphics g, int type, int x, int y) {
        if (portraitSprite != null) {
            portraitSprite.drawAnimation(g, x, y, 0);
        }
    }

    /**
     * Collects quest ids from 1 up whose state is between 1 and 98, or exactly -1, into
     * selectedRecord; index 0 is never listed, and states 0, 99 and above, or other negatives are
     * left out. itemCount ends equal to the list length.
     */
    private void buildQuestList() {
        this.itemCount = 0;
        for (byte i = 1; i < SaveData.questNames.length; ++i) {
            if (SaveData.questStates[i] > 0 && SaveData.questStates[i] < 99 || SaveData.questStates[i] == -1) {
                ++this.itemCount;
            }
        }
        this.selectedRecord = new short[this.itemCount];
        int n = 0;
        // active quests first, finished ones after
        for (byte i = (byte) (SaveData.questNames.length - 1); i > 0; --i) {
            if (SaveData.questStates[i] > 0 && SaveData.questStates[i] < 99) {
                this.selectedRecord[n] = i;
                ++n;
            }
        }
        for (byte i = (byte) (SaveData.questNames.length - 1); i > 0; --i) {
            if (SaveData.questStates[i] == -1) {
                this.selectedRecord[n] = i;
                ++n;
            }
        }
    }

    /**
     * The sixth column lists the first shop row, so its size comes straight from shopItems[0].
     */
    private void countShopItems() {
        this.itemCount = SaveData.shopItems[0].length;
    }

    /**
     * Prepares the list a tab will show before its state is entered, then asks GameScreen for a
     * redraw. Scene 2 counts the inventory grid, 3 builds the skill list, 4 the quest list and 8
     * the shop count; other scenes need nothing.
     */
    public final void enterScene(int scene) {
        switch (scene) {
            case 2: {
                this.resetGrid();
                break;
            }
            case 3: {
                this.itemCount = 0;
                for (short s = 0; s < SaveData.skills.length; ++s) {
                    // A negative field 1 names a flag bit instead of a level: -3 unlocks the skill
                    // when bit 1 << 3, value 8, of skillFlags is set. Two passes with the same
                    // test size selectedRecord and then fill it, so the order follows skill index.
                    if (SaveData.skills[s][1] < 0) {
                        if ((PlayerData.skillFlags & 1 << -SaveData.skills[s][1]) != 0) {
                            ++this.itemCount;
                        }
                    } else if (SaveData.skills[s][1] <= PlayerData.level) {
                        ++this.itemCount;
                    }
                }
                this.selectedRecord = new short[this.itemCount];
                this.itemCount = 0;
                for (short s = 0; s < SaveData.skills.length; ++s) {
                    if (SaveData.skills[s][1] < 0) {
                        if ((PlayerData.skillFlags & 1 << -SaveData.skills[s][1]) != 0) {
                            this.selectedRecord[this.itemCount] = s;
                            ++this.itemCount;
                        }
                    } else if (SaveData.skills[s][1] <= PlayerData.level) {
                        this.selectedRecord[this.itemCount] = s;
                        ++this.itemCount;
                    }
                }
                this.panX = 0;
                this.panY = 0;
                break;
            }
            case 4: {
                this.buildQuestList();
                break;
            }
            case 8: {
                this.countShopItems();
                break;
            }
            default:
                break;
        }
        GameScreen.requestRedraw();
    }

    /**
     * Volume runs from 0 to 8; every change replays BgmPlayer.musicTrack through playTrack, and
     * presses at either limit do nothing.
     */
    public static void handleSoundInput() {
        if (Game.keyPressed(1)) {
            if (BgmPlayer.musicVolume < 8) {
                BgmPlayer.musicVolume++;
                BgmPlayer.playTrack(BgmPlayer.musicTrack);
            }
        } else if (Game.keyPressed(2) && BgmPlayer.musicVolume > 0) {
            BgmPlayer.musicVolume--;
            BgmPlayer.playTrack(BgmPlayer.musicTrack);
        }
    }

    /**
     * Puts the menu back at state 10, the opening animation, with the tab and every cursor at 0.
     */
    private void resetState() {
        this.menuState = 10;
        this.subState = 0;
        this.tabIndex = 0;
        this.cursorIndex = 0;
        this.subCursor = 0;
        this.subCursorX = 0;
        this.subMode = 0;
        this.subIndex = 0;
    }

    /**
     * Enters a top-level state with subState and every cursor zeroed. State 3 with no skills falls
     * back to state 0, and otherwise starts with button 1 selected. State 5 opens the item shop in
     * levelTiers form. needsRedraw is set in every case that does not recurse.
     */
    public final void changeState(int newState) {
        this.menuState = (byte) newState;
        this.subState = 0;
        this.cursorIndex = 0;
        this.subCursor = 0;
        this.subCursorX = 0;
        this.subMode = 0;
        this.subIndex = 0;
        switch (newState) {
            case 0: {
                GameScreen.requestRedraw();
                break;
            }
            case 3: {
                if (this.itemCount == 0) {
                    this.changeState(0);
                    return;
                }
                this.subCursor = 1;
                break;
            }
            case 5: {
                ItemShop.getInstance().open(ItemShop.levelTiers, 0, (byte) 0);
                break;
            }
            default:
                break;
        }
        needsRedraw = true;
    }

    /**
     * Draws the screen for menuState. The first switch only runs while needsRedraw is set; the
     * blocks after it (opening animation, status bars, system list and skill-list buttons) draw on
     * every call.
     */
    public final void paintScreen(Graphics g) {
        if (needsRedraw) {
            switch (this.menuState) {
                case 0: {
                    // Tab bar: sprite frame tabIndex + 1 shows which tab is selected.
                    uiSprites.drawFrame(g, this.tabIndex + 1, 88, 0);
                    break;
                }
                case 1: {
                    this.skipNextLeftOrnament();
                    this.paintPanelBackground(g, 1);
                    uiSprites.drawTransformed(g, 34, 74, -46, 0);
                    for (byte i = 0; i < 3; ++i) {
                        g.setColor(65280);
                        SpriteRenderer.drawSprites(g, layoutTable[1][i + 1], 0, 28, 29 + i * 19, 0);
                        int y = 29 + i * 19;
                        switch (i) {
                            case 0: {
                                uiSprites.drawFrame(g, 22, 55, y);
                                // The hp row uses stat 5 from getStat as the maximum, as the bar
                                // clip below does.
                                SpriteRenderer.drawStatusRow(g, PlayerData.player.getHp(), PlayerData.player.getStat((byte) 5), 105, y + 2, i);
                                break;
                            }
                            case 1: {
                                uiSprites.drawFrame(g, 22, 55, y);
                                SpriteRenderer.drawStatusRow(g, PlayerData.mp, PlayerData.maxMp, 105, y + 2, i);
                                break;
                            }
                            case 2: {
                                uiSprites.drawFrame(g, 22, 55, y);
                                // Experience is shown as a percentage: 450 of 1000 shows 45 out of
                                // 100.
                                SpriteRenderer.drawStatusRow(g, PlayerData.exp * 100 / PlayerData.expToLevel(), 100, 105, y + 2, i);
                                SpriteRenderer.drawSprite(g, 4, 127, y + 2, 1, i);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    g.setColor(65280);
                    SpriteRenderer.drawSprites(g, layoutTable[1][4], 0, 28, 12, 0);
                    SpriteRenderer.drawDigits(g, PlayerData.level, 82, 16, 2, 6);
                    g.setColor(65280);
                    SpriteRenderer.drawSprites(g, layoutTable[1][0], 0, 102, 12, 0);
                    for (byte i = 0; i < 8; ++i) {
                        // Eight stats in two columns 75 px apart and rows 20 px apart. Even i goes
                        // left, odd i goes right. Example: i = 5 is at x 91, y 134. statOrder
                        // gives both the label row and the stat id.
                        SpriteRenderer.drawSprites(g, layoutTable[2][statOrder[i]], 0, 16 + (i & 1) * 75, 94 + i / 2 * 20, 0);
                        if (i == 7) {
                            SpriteRenderer.drawDigits(g, PlayerData.player.getStat(statOrder[i]), 55 + (i & 1) * 75, 100 + i / 2 * 20, 2, 6);
                            continue;
                        }
                        SpriteRenderer.drawDigits(g, PlayerData.player.getStat(statOrder[i]), 48 + (i & 1) * 75, 100 + i / 2 * 20, 2, 6);
                    }
                    this.paintPanel(g, 9, 176, 160, 20);
                    GameMenuScreen.paintGoldBar(g);
                    break;
                }
                case 2: {
                    // the base screen is redrawn for the list states, or once after closing a popup
                    boolean paintBase = this.subState == 0 || this.subState == 1;
                    if (!paintBase && this.baseRepaintPending) {
                        this.baseRepaintPending = false;
                        paintBase = true;
                    }
                    if (paintBase) {
                        this.paintPanelBackground(g, 2);
                        // The four equipped slots, categories 1 to 4, in a column 28 px apart.
                        for (byte i = 0; i < 4; ++i) {
                            uiSprites.drawFrame(g, 21, 56, 26 + i * 28);
                            GameMenuScreen.drawItemIcon(g, PlayerData.equipped[i + 1][0], PlayerData.equipped[i + 1][1], 56, 26 + i * 28);
                        }
                        // Six category tabs; the selected one scrolls its label inside a 25 px
                        // clip, the others draw it fixed.
                        for (byte i = 0; i < 6; ++i) {
                            if (this.menuState == 2 && this.cursorIndex == i) {
                                uiSprites.drawFrame(g, 14, 41, 12 + i * 18);
                            }
                            if (this.cursorIndex == i && this.menuState == 2) {
                                g.setColor(16777215);
                                g.setClip(13, 16 + i * 18, 25, 19);
                                SpriteRenderer.drawSprites(g, layoutTable[4][i], -1, 13 + this.textScroll, 16 + i * 18, 0);
                                this.scrollText(layoutTable[4][i].length * 6, -layoutTable[4][i].length * 7, 1);
                            } else {
                                g.setClip(13, 16 + i * 18, 25, 19);
                                SpriteRenderer.drawSprites(g, layoutTable[4][i], 0, 13, 16 + i * 18, 0);
                            }
                        }
                        g.setClip(0, 0, 176, 208);
                        // First visible grid row: subCursor - 1, at least 0, and once there are
                        // three or more rows at most rows - 2, with rows = (itemCount + 2) / 3.
                        // Example: itemCount 10 gives 4 rows, and subCursor 3 gives scrollPos 2.
                        this.scrollPos = (this.scrollPos = this.subCursor - 1) <= 0 ? 0
                                : this.scrollPos > (this.itemCount + 2) / 3 - 2 && (this.itemCount + 2) / 3 - 3 >= 0 ? (this.itemCount + 2) / 3 - 2 : this.scrollPos;
                        this.paintScrollbar(g, 106, this.subCursor, (this.itemCount + 2) / 3, 160, 16, 35);
                        // Column 5 draws every shop item at its fixed cell with no scrolling or
                        // cursor.
                        if (this.cursorIndex == 5) {
                            for (byte i = 0; i < this.itemCount; ++i) {
                                GameMenuScreen.drawItemIcon(g, SaveData.shopItems[0][i][0], SaveData.shopItems[0][i][1], 86 + i % 3 * 28, 31 + i / 3 * 35);
                            }
                        } else {
                            for (byte row = 0; row < 3; ++row) {
                                for (byte col = 0; col < 3; ++col) {
                                    if (this.subState == 1 && this.subCursor == this.scrollPos + row && this.subCursorX == col) {
                                        uiSprites.drawFrame(g, 24, 86 + col * 28, 31 + row * 35);
                                    }
                                    if ((this.scrollPos + row) * 3 + col < this.itemCount) {
                                        this.paintItemWithQuantity(g, PlayerData.inventory[this.cursorIndex + 1][(this.scrollPos + row) * 3 + col][0],
                                                PlayerData.inventory[this.cursorIndex + 1][(this.scrollPos + row) * 3 + col][1],
                                                PlayerData.inventory[this.cursorIndex + 1][(this.scrollPos + row) * 3 + col][2], 86 + col * 28,
                                                31 + row * 35);
                                    }
                                }
                            }
                        }
                        // Detail panel for the item under the cursor or the equipped one on the
                        // category column. Column 4 on the category column has no equipped record,
                        // so it leaves the panel empty.
                        if (this.menuState == 2 && this.cursorIndex < 5) {
                            short[] record = null;
                            switch (this.subState) {
                                case 0: {
                                    if (this.cursorIndex != 4) {
                                        record = PlayerData.equipped[this.cursorIndex + 1];
                                    }
                                    break;
                                }
                                case 1: {
                                    record = PlayerData.inventory[this.cursorIndex + 1][this.subCursor * 3 + this.subCursorX];
                                    break;
                                }
                                default: {
                                    record = this.selectedRecord;
                                    break;
                                }
                            }
                            if (this.subState == 0 && this.cursorIndex == 4) {
                                this.panX = 0;
                                this.offsetY = 0;
                            } else {
                                this.panX = record[0];
                                this.panY = record[1];
                                this.offsetX = record[3];
                                this.offsetY = record[4];
                            }
                            // Category 0 marks an empty slot and shows nothing; category 5 items
                            // skip the required-level line.
                            if (this.panX != 0) {
                                GameMenuScreen.paintItemName(g, this.panX, this.panY, 14, 132, 0);
                                if (this.panX != 5) {
                                    g.setColor(6965292);
                                    SpriteRenderer.drawSprites(g, layoutTable[1][12], 1, 106, 182, 0);
                                    SpriteRenderer.drawDigits(g, EquipmentData.items[this.panX][this.panY][1], 142, 185, 2, 0);
                                }
                                g.setColor(6965292);
                                // Type-2 items of category 5 show a gem name from field 6 instead
                                // of stat lines.
                                if (EquipmentData.items[this.panX][this.panY][4] == 2 && this.panX == 5) {
                                    GameMenuScreen.paintGemName(g, this.panX, EquipmentData.items[this.panX][this.panY][6], 14, 146, 0);
                                } else {
                                    for (int i = 0; i < EquipmentData.items[this.panX][this.panY][5]; ++i) {
                                        // Stats come in pairs from field 6: id at 6 + 2i and base
                                        // at 7 + 2i, two per row 70 px apart and 16 px lower per
                                        // pair; statValue scales the base by the upgrade level
                                        // held in offsetX.
                                        this.tempIndex = EquipmentData.items[this.panX][this.panY][6 + (i << 1)];
                                        SpriteRenderer.drawSprites(g, layoutTable[2][this.tempIndex], 1, 14 + i % 2 * 70, 146 + (i / 2 << 4), 0);
                                        SpriteRenderer.drawDigits(g, EquipmentData.statValue(this.tempIndex, EquipmentData.items[this.panX][this.panY][7 + (i << 1)], this.offsetX),
                                                52 + i % 2 * 70, 149 + (i / 2 << 4), 2, 0);
                                    }
                                }
                            }
                        }
                        GameMenuScreen.paintGoldBar(g);
                        this.paintPanel(g, -17, 228, 200, 20);
                    }
                    switch (this.subState) {
                        case 2: {
                            // The popup is centered around y 92: with three actions it starts at
                            // 56 and is 102 px tall, with one button every 24 px.
                            this.paintFrame(g, 12, 24, 92 - 12 * actionTable[this.subMode].length, 128, 24 + 26 * actionTable[this.subMode].length);
                            this.paintPanel(g, 22, 92 - 12 * actionTable[this.subMode].length, 128, 24 + 24 * actionTable[this.subMode].length);
                            for (byte i = 0; i < actionTable[this.subMode].length; ++i) {
                                this.paintFrame(g, i == this.subIndex ? 6 : 7, 48, 92 - 12 * actionTable[this.subMode].length + 12 + i * 24, 80, 20);
                                // Labels come from layoutTable[5] at action code minus 3, so
                                // action 6 uses row 3 and action 9 row 6.
                                SpriteRenderer.drawSprites(g, layoutTable[5][actionTable[this.subMode][i] - 3], 1, 88,
                                        102 - 12 * actionTable[this.subMode].length + 12 + i * 24, 2);
                            }
                            break;
                        }
                        case 3: {
                            short[] record = this.selectedRecord;
                            this.paintFrame(g, 15, -16, -20, 208, 248);
                            this.paintPanel(g, -16, -20, 208, 248);
                            uiSprites.drawFrame(g, 17, 25, 37);
                            GameMenuScreen.drawItemIcon(g, record[0], record[1], 25, 37);
                            GameMenuScreen.paintItemName(g, record[0], record[1], 48, 24, 0);
                            g.setColor(16705972);
                            SpriteRenderer.drawSprites(g, layoutTable[6][0], -1, 18, 60, 0);
                            // Shows the current and next upgrade level, then the cost of the next.
                            SpriteRenderer.drawDigits(g, record[3], 78, 62, 1, 0);
                            uiSprites.drawTransformed(g, 37, 88, 60, 0);
                            SpriteRenderer.drawDigits(g, record[3] + 1, 102, 62, 1, 0);
                            SpriteRenderer.drawSprites(g, layoutTable[6][1], -1, 18, 74, 0);
                            SpriteRenderer.drawDigits(g, EquipmentData.upgradeCost(record[0], record[1], record[3] + 1), 78, 76, 1, 0);
                            this.paintFrame(g, 0, 13, 90, 150, 108);
                            g.setColor(6965292);
                            // Each stat line puts the value at the current upgrade level beside
                            // the value one level up.
                            for (byte i = 0; i < EquipmentData.items[record[0]][record[1]][5]; ++i) {
                                SpriteRenderer.drawSprites(g, layoutTable[2][EquipmentData.items[record[0]][record[1]][6 + (i << 1)]], -1, 19, 96 + i * 14, 0);
                                SpriteRenderer.drawDigits(g, EquipmentData.statValue(EquipmentData.items[record[0]][record[1]][6 + (i << 1)],
                                        EquipmentData.items[record[0]][record[1]][7 + (i << 1)], record[3]), 66, 98 + i * 14, 1, 17);
                                uiSprites.drawTransformed(g, 37, 88, 96 + i * 14, 0);
                                SpriteRenderer.drawDigits(g, EquipmentData.statValue(EquipmentData.items[record[0]][record[1]][6 + (i << 1)],
                                        EquipmentData.items[record[0]][record[1]][7 + (i << 1)], record[3] + 1), 124, 98 + i * 14, 1, 17);
                            }
                            break;
                        }
                        case 4: {
                            short[] record = this.selectedRecord;
                            this.paintFrame(g, 15, -16, -20, 208, 248);
                            this.paintPanel(g, -16, -20, 208, 248);
                            uiSprites.drawFrame(g, 17, 25, 37);
                            GameMenuScreen.drawItemIcon(g, record[0], record[1], 25, 37);
                            GameMenuScreen.paintItemName(g, record[0], record[1], 48, 24, 0);
                            GameMenuScreen.drawSocketIcons(g, record, 48, 38);
                            g.setColor(16705972);
                            SpriteRenderer.drawSprites(g, layoutTable[6][2], -1, 18, 60, 0);
                            SpriteRenderer.drawDigits(g, record[4], 78, 62, 1, 0);
                            uiSprites.drawTransformed(g, 37, 88, 60, 0);
                            SpriteRenderer.drawDigits(g, record[4] + 1, 102, 62, 1, 0);
                            SpriteRenderer.drawSprites(g, layoutTable[6][3], -1, 18, 74, 0);
                            SpriteRenderer.drawDigits(g, EquipmentData.socketCost(record[0], record[1], record[4] + 1), 78, 76, 1, 0);
                            break;
                        }
                        case 5: {
                            short[] record = this.selectedRecord;
                            this.paintFrame(g, 15, 0, 0, 176, 208);
                            this.paintPanel(g, 0, 0, 176, 208);
                            uiSprites.drawFrame(g, 17, 25, 37);
                            GameMenuScreen.drawItemIcon(g, record[0], record[1], 25, 37);
                            GameMenuScreen.paintItemName(g, record[0], record[1], 48, 24, 0);
                            GameMenuScreen.drawSocketIcons(g, record, 48, 38);
                            // Same clamp as the inventory grid, with four gems per row: rows =
                            // (selectableCount + 3) / 4.
                            this.scrollPos = (this.scrollPos = this.pageIndex - 1) <= 0 ? 0
                                    : this.scrollPos > (this.selectableCount + 3) / 4 - 2 && (this.selectableCount + 3) / 4 - 2 >= 0
                                    ? (this.selectableCount + 3) / 4 - 2 : this.scrollPos;
                            this.paintScrollList(g, 3, true, this.pageIndex, this.scrollPos, this.selectableCount + 3 >> 2, 136, 2, 20, 64);
                            for (byte row = 0; row < 2; ++row) {
                                for (byte col = 0; col < 4; ++col) {
                                    uiSprites.drawFrame(g, 17, 40 + (col << 5), 84 + (row << 5));
                                    // The cell index is (scrollPos + row) * 4 + col; cells past
                                    // selectableCount stay as empty frames.
                                    if ((this.scrollPos + row << 2) + col < this.selectableCount) {
                                        this.paintItemWithQuantity(g, 5, PlayerData.inventory[5][this.selectableSlots[(this.scrollPos + row << 2) + col]][1],
                                                PlayerData.inventory[5][this.selectableSlots[(this.scrollPos + row << 2) + col]][2], 40 + (col << 5),
                                                84 + (row << 5));
                                    }
                                    if (this.pageIndex == this.scrollPos + row && this.slotColumn == col) {
                                        this.paintFrame(g, 100, 40 + (col << 5), 84 + (row << 5), 30, 30);
                                    }
                                }
                            }
                            this.paintFrame(g, 0, 20, 137, 136, 42);
                            // Description box for the gem under the cursor, listing its raw stat
                            // values without statValue.
                            this.tempIndex = PlayerData.inventory[5][this.selectableSlots[(this.pageIndex << 2) + this.slotColumn]][1];
                            GameMenuScreen.paintItemName(g, 5, this.tempIndex, 25, 143, 0);
                            g.setColor(6965292);
                            for (int i = 0; i < EquipmentData.items[5][this.tempIndex][5]; ++i) {
                                this.offsetY = EquipmentData.items[5][this.tempIndex][6 + (i << 1)];
                                SpriteRenderer.drawSprites(g, layoutTable[2][this.offsetY], -1, 25 + ((i & 1) << 6), 160 + (i >> 1) * 13, 0);
                                SpriteRenderer.drawDigits(g, EquipmentData.items[5][this.tempIndex][7 + (i << 1)], 51 + ((i & 1) << 6), 160 + (i >> 1) * 13, 1, 0);
                            }
                            break;
                        }
                        case 8: {
                            this.paintHotkeys(g, 37, this.pageIndex);
                            break;
                        }
                        case 9: {
                            // The sell prompt is only drawn while no message is showing.
                            if (!GameScreen.showDialog) {
                                this.paintFrame(g, 12, 24, 50, 128, 111);
                                this.paintPanel(g, 24, 50, 128, 111);
                                SpriteRenderer.drawSprites(g, layoutTable[3][2], 0, 88, 80, 3);
                                GameMenuScreen.paintItemName(g, this.selectedRecord[0], this.selectedRecord[1], 88, 94, 3);
                                SpriteRenderer.drawSprites(g, layoutTable[3][3], 0, 50, 100, 0);
                                SpriteRenderer.drawSprites(g, layoutTable[3][4], 0, 50, 116, 0);
                                if (this.selectedRecord[2] > 1) {
                                    uiSprites.drawTransformed(g, 62, 84, 100, 0);
                                    uiSprites.drawTransformed(g, 62, 129, 100, 1);
                                }
                                SpriteRenderer.drawDigits(g, this.pageIndex, 112, 106, 1, 3);
                                // Shows the same total the sale pays: field 2 * 5 * quantity.
                                SpriteRenderer.drawDigits(g, EquipmentData.items[this.selectedRecord[0]][this.selectedRecord[1]][2] * 5 * this.pageIndex, 122, 121, 1, 3);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    uiSprites.drawTransformed(g, 35, 74, -46, 0);
                    break;
                }
                case 3: {
                    switch (this.subState) {
                        case 0: {
                            this.paintPanelBackground(g, 3);
                            // The first visible skill row is cursorIndex - 2, at least 0.
                            this.scrollPos = (this.scrollPos = this.cursorIndex - 2) <= 0 ? 0 : this.scrollPos > this.itemCount - 1 && this.itemCount - 1 >= 0 ? this.itemCount - 1 : this.scrollPos;
                            this.paintScrollbar(g, 79, this.cursorIndex, this.itemCount, 156, 18, 26);
                            for (byte i = 0; i < 3 && this.scrollPos + i < this.itemCount; ++i) {
                                uiSprites.drawFrame(g, 25, 38, 35 + i * 30);
                                GameMenuScreen.drawItemIcon(g, 8, this.selectedRecord[this.scrollPos + i], 25, 24 + i * 30);
                                // One pip per skill level, each 12 px right and 3 px higher, drawn
                                // with sprite level + 16.
                                for (byte level = 0; level < PlayerData.skillLevels[this.selectedRecord[this.scrollPos + i]]; ++level) {
                                    uiSprites.drawTransformed(g, level + 16, 38 + level * 12, 25 + i * 30 - level * 3, 0);
                                }
                            }
                            if (this.menuState == 3) {
                                short skill = this.selectedRecord[this.cursorIndex];
                                g.setColor(65280);
                                g.setClip(11, 107, 130, 20);
                                // Names longer than 15 glyphs scroll; eight pixels per glyph set
                                // where the scroll wraps.
                                if (SaveData.skillNames[skill].length > 15) {
                                    SpriteRenderer.drawSprites(g, SaveData.skillNames[skill], -1, 11 + this.textScroll, 107, 0);
                                    this.scrollText(130, -SaveData.skillNames[skill].length << 3, 1);
                                } else {
                                    SpriteRenderer.drawSprites(g, SaveData.skillNames[skill], -1, 11, 107, 0);
                                }
                                if (SaveData.skills[skill][1] > 0) {
                                    SpriteRenderer.drawDigits(g, PlayerData.skillLevels[skill], 153, 109, 1, 0);
                                }
                                g.setClip(13, 120, 160, 60);
                                // 12 glyphs per row, 13 px line spacing, moved up by descScroll.
                                for (int i = 0; i < SaveData.skillTexts[skill].length; ++i) {
                                    SpriteRenderer.drawGlyph(g, SaveData.skillTexts[skill][i], -1, 13 + i % 12 * 12,
                                            104 + this.descScroll + 16 + i / 12 * 13);
                                }
                                // The description moves up one pixel per paint and restarts 80 px
                                // down after passing -(length + 10); 40 glyphs wrap once below
                                // -50.
                                this.tickDescScroll(80, -SaveData.skillTexts[skill].length - 10, 1);
                            }
                            break;
                        }
                        case 1: {
                            this.paintHotkeys(g, 34, this.subCursorX);
                            break;
                        }
                        case 2: {
                            this.paintFrame(g, 12, 24, 49, 128, 116);
                            this.paintPanel(g, 24, 49, 128, 116);
                            g.setColor(16705972);
                            SpriteRenderer.drawSprites(g, layoutTable[3][10], -1, 41, 66, 0);
                            // The displayed price is the same level * field 7 product the confirm
                            // branch charges.
                            SpriteRenderer.drawDigits(g, PlayerData.skillLevels[this.selectedRecord[this.cursorIndex]] * SaveData.skills[this.selectedRecord[this.cursorIndex]][7], 101, 67, 1, 0);
                            for (byte i = 0; i < 2; ++i) {
                                if (i == this.subMode) {
                                    uiSprites.drawFrame(g, 17, 88, 100 + i * 24);
                                    g.setColor(16079153);
                                } else {
                                    uiSprites.drawFrame(g, 18, 88, 100 + i * 24);
                                    g.setColor(16777215);
                                }
                                SpriteRenderer.drawSprites(g, layoutTable[3][1 + i * 10], -1, 88, 101 + i * 24, 2);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    uiSprites.drawTransformed(g, 37, 74, -47, 0);
                    GameMenuScreen.paintGoldBar(g);
                    break;
                }
                case 4: {
                    this.skipNextLeftOrnament();
                    this.paintPanelBackground(g, 4);
                    // The first visible quest is cursorIndex - 2, at least 0 and, once there are
                    // three quests, at most itemCount - 3.
                    this.scrollPos = (this.scrollPos = this.cursorIndex - 2) <= 0 ? 0 : this.scrollPos > this.itemCount - 3 && this.itemCount - 3 >= 0 ? this.itemCount - 3 : this.scrollPos;
                    this.paintScrollbar(g, 79, this.cursorIndex, this.itemCount, 158, 15, 26);
                    for (byte i = 0; i < 3; ++i) {
                        // The highlight sits on row min(cursorIndex, 2), so the cursor stays on
                        // the bottom row once the list scrolls.
                        this.paintFrame(g, (this.cursorIndex < 3 ? this.cursorIndex : 2) % 3 == i ? 18 : 13, 11, 13 + i * 28, 145, 25);
                        if (this.itemCount > 0) {
                            if (this.scrollPos + i < this.itemCount) {
                                short quest = this.selectedRecord[i + this.scrollPos];
                                // Quests in state -1 are drawn in a separate color.
                                if (SaveData.questStates[quest] == -1) {
                                    g.setColor(6118749);
                                } else {
                                    g.setColor(16765491);
                                }
                                g.setClip(15, 14 + i * 28, 135, 20);
                                if (SaveData.questNames[quest].length > 15) {
                                    SpriteRenderer.drawSprites(g, SaveData.questNames[quest], -1, 86 + this.textScroll, 26 + i * 28, 2);
                                    this.scrollText(160, -SaveData.questNames[quest].length << 3, 1);
                                } else {
                                    SpriteRenderer.drawSprites(g, SaveData.questNames[quest], -1, 86, 26 + i * 28, 2);
                                }
                                g.setClip(0, 0, 176, 208);
                            } else {
                                // Rows past the end, and every row of an empty list, show the
                                // layoutTable[3][12] label.
                                g.setColor(16777215);
                                SpriteRenderer.drawSprites(g, layoutTable[3][12], -1, 86, 26 + i * 28, 2);
                            }
                        } else {
                            g.setColor(16777215);
                            SpriteRenderer.drawSprites(g, layoutTable[3][12], -1, 86, 26 + i * 28, 2);
                        }
                    }
                    if (this.menuState == 4 && this.cursorIndex < this.itemCount) {
                        g.setColor(65280);
                        g.setClip(20, 109, 150, 70);
                        // Eleven glyphs per line, 12 px apart both ways, shifted by descScroll.
                        for (int i = 0; i < SaveData.questTexts[this.selectedRecord[this.cursorIndex]].length; ++i) {
                            SpriteRenderer.drawGlyph(g, SaveData.questTexts[this.selectedRecord[this.cursorIndex]][i], -1, 20 + i % 11 * 12,
                                    109 + this.descScroll + i / 11 * 12);
                        }
                        this.tickDescScroll(70, -SaveData.questTexts[this.selectedRecord[this.cursorIndex]].length, 1);
                    }
                    GameMenuScreen.paintGoldBar(g);
                    break;
                }
                case 8: {
                    switch (this.subState) {
                        case 0: {
                            // Shop grid: the equipment base is redrawn with the shop items and the
                            // details of the one under the cursor.
                            this.paintPanelBackground(g, 8);
                            for (byte i = 0; i < 4; ++i) {
                                uiSprites.drawFrame(g, 21, 56, 26 + i * 28);
                                GameMenuScreen.drawItemIcon(g, PlayerData.equipped[i + 1][0], PlayerData.equipped[i + 1][1], 56, 26 + i * 28);
                            }
                            // Column 5 is marked by this fixed frame at y 102, 12 + 5 * 18,
                            // because the loop's highlight tests need menuState 2.
                            uiSprites.drawFrame(g, 14, 41, 102);
                            for (byte i = 0; i < 6; ++i) {
                                if (this.menuState == 2 && this.cursorIndex == i) {
                                    uiSprites.drawFrame(g, 14, 41, 12 + i * 18);
                                }
                                if (this.cursorIndex == i && this.menuState == 2) {
                                    g.setColor(16777215);
                                    SpriteRenderer.drawSprites(g, layoutTable[4][i], -1, 13, 16 + i * 18, 0);
                                } else {
                                    g.setClip(13, 16 + i * 18, 25, 19);
                                    SpriteRenderer.drawSprites(g, layoutTable[4][i], 0, 13, 16 + i * 18, 0);
                                }
                            }
                            for (byte i = 0; i < this.itemCount; ++i) {
                                GameMenuScreen.drawItemIcon(g, SaveData.shopItems[0][i][0], SaveData.shopItems[0][i][1], 86 + i % 3 * 28, 31 + i / 3 * 35);
                            }
                            this.paintScrollbar(g, 106, this.cursorIndex, (this.itemCount + 2) / 3, 160, 16, 35);
                            if (this.menuState == 8) {
                                uiSprites.drawFrame(g, 24, 86 + this.subCursor * 28, 31 + this.cursorIndex * 35);
                                // Details read the shop entry under the cursor; the shown price is
                                // field 2 * 20, the unit price the buy prompt starts from.
                                this.panX = SaveData.shopItems[0][this.cursorIndex * 3 + this.subCursor][0];
                                this.panY = SaveData.shopItems[0][this.cursorIndex * 3 + this.subCursor][1];
                                GameMenuScreen.paintItemName(g, this.panX, this.panY, 14, 132, 0);
                                SpriteRenderer.drawDigits(g, EquipmentData.items[this.panX][this.panY][1], 28, 165, 2, 24);
                                g.setColor(6965292);
                                SpriteRenderer.drawSprites(g, layoutTable[1][0], 1, 38, 162, 0);
                                SpriteRenderer.drawSprites(g, layoutTable[3][8], 1, 88, 162, 0);
                                SpriteRenderer.drawDigits(g, EquipmentData.items[this.panX][this.panY][2] * 20, 135, 165, 2, 20);
                                for (byte i = 0; i < EquipmentData.items[this.panX][this.panY][5]; ++i) {
                                    g.setColor(6965292);
                                    SpriteRenderer.drawSprites(g, layoutTable[2][EquipmentData.items[this.panX][this.panY][6 + (i << 1)]], 1, 14 + (i & 1) * 70,
                                            146 + (i >> 1 << 4), 0);
                                    SpriteRenderer.drawDigits(g, EquipmentData.items[this.panX][this.panY][7 + (i << 1)], 45 + (i & 1) * 70, 149 + (i >> 1 << 4), 2, 0);
                                }
                            }
                            GameMenuScreen.paintGoldBar(g);
                            break;
                        }
                        case 1: {
                            this.paintFrame(g, 12, 24, 50, 128, 111);
                            this.paintPanel(g, 24, 50, 128, 111);
                            SpriteRenderer.drawSprites(g, layoutTable[3][7], 1, 88, 80, 3);
                            GameMenuScreen.paintItemName(g, SaveData.shopItems[0][this.cursorIndex * 3 + this.subCursor][0], SaveData.shopItems[0][this.cursorIndex * 3 + this.subCursor][1],
                                    88, 94, 3);
                            SpriteRenderer.drawSprites(g, layoutTable[3][3], 1, 50, 100, 0);
                            SpriteRenderer.drawSprites(g, layoutTable[3][4], 1, 50, 116, 0);
                            uiSprites.drawTransformed(g, 62, 84, 100, 0);
                            uiSprites.drawTransformed(g, 62, 129, 100, 1);
                            SpriteRenderer.drawDigits(g, this.subCursorX, 112, 106, 1, 3);
                            SpriteRenderer.drawDigits(g, this.subMode, 122, 121, 1, 3);
                            break;
                        }
                        default:
                            break;
                    }
                    uiSprites.drawTransformed(g, 35, 74, -46, 0);
                    break;
                }
                // State 10 only asks GameScreen for a redraw here; the animation block below does
                // the drawing.
                case 10: {
                    GameScreen.requestRedraw();
                    break;
                }
                default:
                    break;
            }
        }
        if (this.menuState == 10) {
            // plays the opening animation once, then switches to the tab menu
            AnimSprite sprite = uiSprites;
            sprite.posX = 88;
            sprite.posY = 0;
            if (sprite.action != 0) {
                sprite.frame = 0;
                sprite.action = 0;
            }
            sprite.drawCurrent(g);
            sprite.frame++;
            boolean finished;
            // Advances one frame per paint; after the last frame of action 0 the frame resets and
            // changeState(0) opens the tab bar.
            if (sprite.frame >= sprite.actionFrames[sprite.action].length) {
                sprite.frame = 0;
                finished = true;
            } else {
                finished = false;
            }
            if (finished) {
                this.changeState(0);
            }
            GameScreen.requestRedraw();
            return;
        }
        if (this.menuState == 1) {
            SpriteRenderer.setClipEnabled(true);
            // Bars are clipped to a share of 84 px: 30 of 120 hp shows 21 px.
            SpriteRenderer.setClip(64, 29, 84 * PlayerData.player.getHp() / PlayerData.player.getStat((byte) 5), 10);
            uiSprites.drawFrame(g, 27, 55, 29);
            SpriteRenderer.setClip(64, 48, 84 * PlayerData.mp / PlayerData.maxMp, 10);
            uiSprites.drawFrame(g, 28, 55, 48);
            SpriteRenderer.setClip(64, 67, 84 * PlayerData.exp / PlayerData.expToLevel(), 10);
            uiSprites.drawFrame(g, 30, 55, 68);
            SpriteRenderer.setClipEnabled(false);
            return;
        }
        // System list for state 5: the same rows as paint, drawn slightly wider and without
        // scrolling labels.
        if (this.menuState == 5) {
            switch (this.actionCode) {
                case 0: {
                    int cur = this.cursorIndex;
                    this.paintPanelBackground(g, 5);
                    for (byte i = 0; i < menuItemIds.length; ++i) {
                        if (i == cur) {
                            g.setColor((Game.tick & 2) == 0 ? 16711680 : 7011839);
                            g.fillRect(-4, 8 + i * 200 / menuItemIds.length, 183, 21);
                            this.paintFrame(g, 6, -2, 9 + i * 200 / menuItemIds.length, 180, 19);
                        } else {
                            this.paintFrame(g, 7, -2, 9 + i * 200 / menuItemIds.length, 180, 19);
                        }
                        if (menuItemIds[i] <= 10) {
                            if (i == cur) {
                                g.setColor(16777215);
                                SpriteRenderer.drawSprites(g, textTable[menuItemIds[i]], -1, 88, 19 + i * 200 / menuItemIds.length, 2);
                                continue;
                            }
                            g.setColor(16381040);
                            SpriteRenderer.drawSprites(g, textTable[menuItemIds[i]], -1, 88, 19 + i * 200 / menuItemIds.length, 2);
                            continue;
                        }
                        if (i == cur) {
                            g.setColor(16777215);
                            SpriteRenderer.drawSprites(g, textTable[menuItemIds[i]], -1, 88, 19 + i * 200 / menuItemIds.length, 2);
                            continue;
                        }
                        g.setColor(16381040);
                        SpriteRenderer.drawSprites(g, textTable[menuItemIds[i]], -1, 88, 19 + i * 200 / menuItemIds.length, 2);
                    }
                    this.paintChapterIcon(g);
                    return;
                }
                case 1:
                    this.paintConfirmDialog(g, this.subCursor);
                    return;
                case 2:
                    this.paintVolume(g);
                    return;
                case 3:
                    this.paintHelpText(g, this.subCursor);
                    return;
                case 4:
                    this.paintButtons(g, this.subCursor);
                    return;
                case 5:
                    ItemShop.getInstance().paint(g);
                    break;
                default:
                    break;
            }
            return;
        }
        // Skill-list buttons, two per visible row 30 px apart. On the cursor row the chosen one
        // shows frame 7 when Game.tick is a multiple of 3 and frame 5 otherwise.
        if (this.menuState == 3 && this.subState == 0) {
            for (int row = 0; row < 3; ++row) {
                for (byte i = 0; i < 2; ++i) {
                    if (this.menuState == 3 && this.cursorIndex == this.scrollPos + row) {
                        if (this.subCursor == i) {
                            this.paintFrame(g, Game.tick % 3 == 0 ? 7 : 5, 97 + i * 30, 14 + row * 30, 28, 20);
                            g.setColor(16777215);
                            SpriteRenderer.drawSprites(g, layoutTable[3][i], -1, 110 + i * 30, 25 + row * 30, 2);
                        } else {
                            this.paintFrame(g, 7, 97 + i * 30, 14 + row * 30, 28, 20);
                            SpriteRenderer.drawSprites(g, layoutTable[3][i], 0, 110 + i * 30, 25 + row * 30, 2);
                        }
                    } else {
                        this.paintFrame(g, 7, 97 + i * 30, 14 + row * 30, 28, 20);
                        g.setColor(10385735);
                        SpriteRenderer.drawSprites(g, layoutTable[3][i], 0, 110 + i * 30, 25 + row * 30, 2);
                    }
                }
            }
        }
    }

    /**
     * Shows five helpLines from selected on, 25 px apart and centered at x 88 with anchor 17,
     * which is Graphics.HCENTER | Graphics.TOP. The scrollbar uses length - 5 positions to match
     * the input clamp.
     */
    public final void paintHelpText(Graphics g, int selected) {
        this.skipLeftOrnament = true;
        this.paintFrame(g, 11, 0, 0, 176, 208);
        this.paintPanel(g, 3, 0, 165, 200);
        uiSprites.drawFrame(g, 13, 88, 30);
        this.paintFrame(g, 15, 28, 44, 130, 135);
        this.paintScrollbar(g, 132, selected, this.helpLines.length - 5, 13, 49, 23);
        SpriteRenderer.drawSprites(g, layoutTable[7][7], 1, 75, 25, 0);
        g.setColor(16777215);
        for (byte i = 0; i < 5; ++i) {
            if (i + selected < this.helpLines.length) {
                g.drawString(this.helpLines[i + selected], 88, 52 + i * 25, 17);
            }
        }
    }

    /**
     * Same layout as paintHelpText, with HelpData's lines, HelpData's fifth title and its own
     * scrollbar sizes.
     */
    public final void paintInfoText(Graphics g, int selected) {
        this.skipLeftOrnament = true;
        this.paintFrame(g, 11, 0, 0, 176, 208);
        this.paintPanel(g, 3, 0, 165, 200);
        uiSprites.drawFrame(g, 13, 88, 30);
        this.paintFrame(g, 15, 28, 44, 130, 135);
        this.paintScrollbar(g, 130, selected, HelpData.lines.length - 5, 13, 49, 35);
        SpriteRenderer.drawSprites(g, HelpData.titles[4], 0, 88, 31, 2);
        g.setColor(16777215);
        for (byte i = 0; i < 5; ++i) {
            if (i + selected < HelpData.lines.length) {
                g.drawString(HelpData.lines[i + selected], 88, 52 + i * 25, 17);
            }
        }
    }

    /**
     * Rebuilds the quest list, returns to the opening state and sets GameScreen.waitingInput,
     * which paintDescription requires before drawing.
     */
    public final void reloadData() {
        this.buildQuestList();
        this.resetState();
        GameScreen.waitingInput = true;
    }

    /**
     * Draws the quest at cursorIndex in a bottom box, 13 glyphs per line and 12 px apart, only
     * while GameScreen.waitingInput is set and the cursor lies inside the list.
     */
    public final void paintDescription(Graphics g) {
        if (GameScreen.waitingInput && this.cursorIndex < this.itemCount) {
            this.paintFrame(g, 15, 0, 143, 176, 65);
            g.setColor(16711680);
            for (int i = 0; i < SaveData.questTexts[this.selectedRecord[this.cursorIndex]].length; ++i) {
                SpriteRenderer.drawGlyph(g, SaveData.questTexts[this.selectedRecord[this.cursorIndex]][i], -1, 10 + i % 13 * 12, 153 + i / 13 * 12);
            }
        }
    }

    /**
     * Moves textScroll one pixel left per call and puts it back at start once it drops below end,
     * so a label slides from start to end and repeats; returns the new offset.
     */
    private int scrollText(int start, int end, int step) {
        this.textScroll--;
        if (this.textScroll < end) {
            this.textScroll = start;
        }
        return this.textScroll;
    }

    /**
     * Same stepping as scrollText, applied to descScroll for vertical description text.
     */
    private int tickDescScroll(int start, int end, int step) {
        this.descScroll--;
        if (this.descScroll < end) {
            this.descScroll = start;
        }
        return this.descScroll;
    }

    /**
     * Four hotkey slots 32 px apart at y + 55, the selected one outlined. Empty (category 0) and
     * skill (category 8) slots draw only an icon; item slots draw a quantity looked up from the
     * inventory, and a count of 0 draws nothing.
     */
    private void paintHotkeys(Graphics g, int y, int selected) {
        this.paintFrame(g, 12, 8, y, 160, 100);
        this.paintPanel(g, 8, y, 160, 100);
        g.setColor(16705972);
        SpriteRenderer.drawSprites(g, layoutTable[3][5], -1, 88, y + 33, 3);
        for (int i = 0; i < 4; ++i) {
            uiSprites.drawFrame(g, 21, 40 + (i << 5), y + 55);
            switch (PlayerData.slots[i][0]) {
                case 0:
                case 8: {
                    GameMenuScreen.drawItemIcon(g, PlayerData.slots[i][0], PlayerData.slots[i][1], 40 + (i << 5), y + 55);
                    break;
                }
                default: {
                    PlayerData.getInstance();
                    this.paintItemWithQuantity(g, PlayerData.slots[i][0], PlayerData.slots[i][1], PlayerData.getInstance().quantityOf(PlayerData.slots[i][0], PlayerData.slots[i][1]), 40 + (i << 5), y + 55);
                    break;
                }
            }
            if (selected == i) {
                uiSprites.drawFrame(g, 24, 40 + (i << 5), y + 55);
            }
        }
    }

    /**
     * Category 0 draws nothing, category 8 draws the skill's frame from its field 5, and any other
     * category draws field 3 as a backdrop with field 0 over it.
     */
    public static void drawItemIcon(Graphics g, int category, int id, int x, int y) {
        switch (category) {
            case 0: {
                return;
            }
            case 8: {
                uiFrames.drawFrame(g, SaveData.skills[id][5], x, y);
                return;
            }
            default: {
                uiFrames.drawFrame(g, EquipmentData.items[category][id][3], x, y);
                uiFrames.drawFrame(g, EquipmentData.items[category][id][0], x, y);
                return;
            }
        }
    }

    /**
     * The quantity goes above and left of the icon, 9 px left and 8 up; zero or less draws through
     * category 0, which draws nothing.
     */
    public final void paintItemWithQuantity(Graphics g, int category, int id, int quantity, int x, int y) {
        if (quantity > 0) {
            GameMenuScreen.drawItemIcon(g, category, id, x, y);
            SpriteRenderer.drawDigits(g, quantity, x - 9, y - 8, 5, 0);
            return;
        }
        GameMenuScreen.drawItemIcon(g, 0, 0, x, y);
    }

    /**
     * Gold counter along the bottom edge, used by most screens.
     */
    private static void paintGoldBar(Graphics g) {
        uiSprites.drawTransformed(g, 21, 41, 180, 0);
        SpriteRenderer.drawDigits(g, PlayerData.gold, 73, 186, 2, 6);
    }

    /**
     * Back to the opening state with a full redraw.
     */
    public final void restart() {
        this.resetState();
        needsRedraw = true;
    }

    /**
     * Draws nothing when /u/re failed to load.
     */
    private void paintChapterIcon(Graphics g) {
        if (this.iconSprite != null) {
            this.iconSprite.drawAnimation(g, 113, 1, 0);
        }
    }

    /**
     * Eight bars 10 px apart that all end at y 106 and grow 2 px taller each: bar 0 is 2 px high
     * at y 104, bar 7 is 16 px high at y 90. Bars below musicVolume use the first color. The side
     * arrows are hidden at the limits 0 and 8.
     */
    public final void paintVolume(Graphics g) {
        this.skipLeftOrnament = true;
        this.paintFrame(g, 11, 0, 0, 176, 208);
        this.paintPanel(g, 3, 0, 165, 200);
        uiSprites.drawFrame(g, 13, 88, 30);
        SpriteRenderer.drawSprites(g, layoutTable[7][11], 0, 64, 24, 0);
        for (int i = 0; i < 8; ++i) {
            SpriteRenderer.fillRectColor(g, i < BgmPlayer.musicVolume ? 16711680 : 16777215, 48 + i * 10 + 4, 90 + (7 - i << 1), 9,
                    i + 1 << 1);
        }
        if (BgmPlayer.musicVolume != 0) {
            uiSprites.drawTransformed(g, 62, 33, 94, 0);
        }
        if (BgmPlayer.musicVolume != 8) {
            uiSprites.drawTransformed(g, 62, 139, 94, 1);
        }
    }

    /**
     * Makes the next paintPanel call skip its left ornament.
     */
    private void skipNextLeftOrnament() {
        this.skipLeftOrnament = true;
    }

    // the left corner ornament is skipped once right after a full background redraw
    public final void paintPanel(Graphics g, int x, int y, int width, int height) {
        if (!this.skipLeftOrnament) {
            uiSprites.drawTransformed(g, 9, x + 3, y + height - 20, 0);
        } else {
            this.skipLeftOrnament = false;
        }
        // The right ornament is always drawn 20 px in from the box's right and bottom edges.
        uiSprites.drawTransformed(g, 10, x + width - 20, y + height - 20, 0);
    }

    /**
     * Frames a list in one of six styles and adds a scrollbar. Styles 1, 2 and 4 also mark the row
     * where first + i equals selected, at 26, 26 and 41 px per row; style 5 draws only the
     * scrollbar and other styles draw nothing.
     */
    private void paintScrollList(Graphics g, int style, boolean enabled, int selected, int first, int total, int width, int rows, int x, int y) {
        switch (style) {
            case 0: {
                this.paintFrame(g, 4, x, y, width, rows * 23 + 7);
                this.paintScrollbar(g, rows * 21 + 1, selected, total, x + 75, y + 8, 20);
                return;
            }
            case 1: {
                this.paintFrame(g, 4, x + 3, y, width, rows * 26 + 6);
                for (int i = 0; i < rows; ++i) {
                    if (first + i == selected) {
                        this.paintFrame(g, 22, x + 6, y + 4 + i * 26, width - 8, 24);
                    } else {
                        this.paintFrame(g, 4, x + 6, y + 4 + i * 26, width - 8, 24);
                    }
                }
                this.paintScrollbar(g, rows * 24 + 2, selected, total, x - 15, y + 6, 20);
                return;
            }
            case 2: {
                this.paintFrame(g, 4, x + 3, y, width, rows * 26 + 8);
                for (int i = 0; i < rows; ++i) {
                    if (first + i == selected) {
                        this.paintFrame(g, 22, x + 5, y + 4 + i * 26, width - 5, 26);
                    }
                }
                this.paintScrollbar(g, rows * 26 + 2, selected, total, x - 15, y + 3, 20);
                return;
            }
            case 3: {
                this.paintFrame(g, 5, x, y, width, rows * 32 + 8);
                this.paintScrollbar(g, rows * 32 + 2, selected, total, x - 15, y + 3, 20);
                return;
            }
            case 4: {
                this.paintFrame(g, 4, x + 2, y, width + 5, rows * 34 + 17);
                for (int i = 0; i < rows; ++i) {
                    if (first + i == selected) {
                        this.paintFrame(g, 22, x + 4, y + 2 + i * 41, width, 40);
                    }
                }
                this.paintScrollbar(g, rows * 34 + 2, selected, total, x - 15, y + 6, 20);
                return;
            }
            case 5: {
                this.paintScrollbar(g, rows * 21 + 1, selected, total, x + 75, y + 15, 20);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws a track of the given length with a thumb placed in proportion: y + position * (length
     * - thumbSize) / (count - 1) + 6. With length 106, thumb 35, four rows and position 2 the
     * thumb sits 47 + 6 px down. A count of one or less draws no thumb, which also keeps count - 1
     * from being zero.
     */
    private void paintScrollbar(Graphics g, int length, int position, int count, int x, int y, int thumbSize) {
        this.paintFrame(g, 17, x, y - 3, 6, length);
        if (count > 1) {
            uiSprites.drawTransformed(g, 40, x - 1, y + position * (length - thumbSize) / (count - 1) + 6, 0);
        }
    }

    /**
     * Draws a screen's fixed frames; every panel except 5 first covers the whole screen with frame
     * 11. Panel 5 paints only a central strip through frame 20, so the screen under the system
     * list shows at its sides.
     */
    private void paintPanelBackground(Graphics g, int panel) {
        if (panel != 5) {
            this.paintFrame(g, 11, 0, 0, 176, 208);
        }
        switch (panel) {
            case 1: {
                this.paintFrame(g, 12, 8, 8, 160, 74);
                this.paintFrame(g, 14, 8, 82, 160, 92);
                this.paintFrame(g, 15, 33, 174, 110, 25);
                return;
            }
            case 2:
            case 8: {
                this.paintFrame(g, 12, 38, 8, 132, 118);
                this.paintFrame(g, 12, 69, 12, 90, 108);
                this.paintFrame(g, 12, 8, 127, 160, 72);
                for (int i = 0; i < 6; ++i) {
                    uiSprites.drawFrame(g, 15, 41, 12 + i * 18);
                }
                for (byte row = 0; row < 3; ++row) {
                    for (byte col = 0; col < 3; ++col) {
                        uiSprites.drawFrame(g, 21, 86 + col * 28, 31 + row * 35);
                    }
                }
                break;
            }
            case 3: {
                this.paintFrame(g, 12, 8, 8, 160, 92);
                this.paintFrame(g, 16, 8, 102, 160, 96);
                for (int i = 0; i < 3; ++i) {
                    uiSprites.drawFrame(g, 21, 25, 24 + i * 30);
                }
                break;
            }
            case 4: {
                this.paintFrame(g, 12, 8, 8, 160, 92);
                this.paintFrame(g, 16, 8, 102, 160, 96);
                return;
            }
            case 5: {
                this.paintFrame(g, 20, 88, -40, 0, 288);
                return;
            }
            case 10: {
                this.paintFrame(g, 12, 8, 8, 160, 92);
                this.paintFrame(g, 16, 8, 102, 160, 96);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws frame style index in the given box. 0 to 7 fill nested rectangles from colorTable; 11
     * tiles a bordered background; 12 to 19 draw the frame named in colorTable[index][0] and then
     * corner sprites; 20 fills a strip of fixed size. Any other index draws nothing.
     */
    public final void paintFrame(Graphics g, int index, int x, int y, int width, int height) {
        switch (index) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                // nested rectangles, one pixel inset per color
                for (int i = 0; i < colorTable[index].length; ++i) {
                    g.setColor(colorTable[index][i]);
                    // Each color is one pixel further in on every side: with four colors and a 176
                    // x 19 row the last fill is 170 x 13 at offset 3.
                    g.fillRect(x + i, y + i, width - (i << 1), height - (i << 1));
                }
                break;
            }
            case 11: {
                // Tile counts round up to 16 px: width 176 gives 10 inner columns plus an edge
                // column, and height 208 gives 13 rows.
                int cols = (width + 15) / 16 - 1;
                int rows = (height + 15) / 16;
                for (int i = 0; i < cols; ++i) {
                    for (int j = 0; j < rows; ++j) {
                        uiSprites.drawTransformed(g, 39, x + (i << 4), y + (j << 4), 0);
                    }
                }
                for (int i = 0; i < cols + 1; ++i) {
                    uiSprites.drawTransformed(g, 4, x + (i << 4), y, 6);
                    uiSprites.drawTransformed(g, 4, x + (i << 4), y + height - 8, 5);
                }
                for (int i = 0; i < rows; ++i) {
                    uiSprites.drawTransformed(g, 4, x, y + (i << 4), 0);
                    uiSprites.drawTransformed(g, 4, x + width - 7, y + (i << 4), 1);
                }
                uiSprites.drawTransformed(g, 60, x, y - 15, 0);
                uiSprites.drawTransformed(g, 60, x + width - 26, y - 15, 1);
                uiSprites.drawTransformed(g, 3, x + 1, y + height - 10, 0);
                uiSprites.drawTransformed(g, 3, x + width - 10, y + height - 10, 0);
                return;
            }
            case 12: {
                this.paintFrame(g, colorTable[index][0], x, y, width, height);
                uiSprites.drawTransformed(g, 5, x, y, 0);
                uiSprites.drawTransformed(g, 5, x + width - 16, y, 1);
                uiSprites.drawTransformed(g, 5, x, y + height - 16, 2);
                uiSprites.drawTransformed(g, 5, x + width - 16, y + height - 16, 3);
                return;
            }
            case 13:
            case 15:
            case 18: {
                this.paintFrame(g, colorTable[index][0], x, y, width, height);
                // A [1] of 0 puts the corner sprites at bottom right and top left; anything else
                // at bottom left and top right.
                if (colorTable[index][1] == 0) {
                    uiSprites.drawTransformed(g, 8, x + width - 1 - 23, y + height - 23, 0);
                    uiSprites.drawTransformed(g, 8, x + 1, y, 3);
                    return;
                }
                uiSprites.drawTransformed(g, 8, x + 1, y + height - 23, 1);
                uiSprites.drawTransformed(g, 8, x + width - 24, y, 2);
                return;
            }
            case 14: {
                this.paintFrame(g, colorTable[index][0], x, y, width, height);
                uiSprites.drawTransformed(g, 6, x, y, 0);
                uiSprites.drawTransformed(g, 6, x + width - 48, y + height - 48, 3);
                uiSprites.drawTransformed(g, 7, x + width - 16, y, 3);
                uiSprites.drawTransformed(g, 7, x, y + height - 16, 0);
                return;
            }
            case 16: {
                this.paintFrame(g, colorTable[index][0], x, y, width, height);
                uiSprites.drawTransformed(g, 5, x, y, 0);
                uiSprites.drawTransformed(g, 5, x + width - 16, y, 1);
                uiSprites.drawTransformed(g, 5, x, y + height - 16, 2);
                uiSprites.drawTransformed(g, 63, x + width - 14, y + height - 28, 1);
                return;
            }
            case 17: {
                this.paintFrame(g, colorTable[index][0], x, y, width, height);
                uiSprites.drawTransformed(g, 41, x - 1, y, 0);
                uiSprites.drawTransformed(g, 41, x - 1, y + height - 21, 2);
                return;
            }
            case 19: {
                this.paintFrame(g, colorTable[index][0], x, y, width, height);
                // Ornaments run from each side over half the width: width 160 gives (80 + 15) / 16
                // = 5 per side.
                int count = (width / 2 + 15) / 16;
                for (int i = 0; i < count; ++i) {
                    uiSprites.drawTransformed(g, 64, x + 3 + (i << 4), y + 3, 0);
                }
                for (int i = 0; i < count; ++i) {
                    uiSprites.drawTransformed(g, 64, x + width - 3 - 16 - (i << 4), y + 3, 0);
                }
                uiSprites.drawTransformed(g, 65, x + width - 61 - 3, y + height - 3 - 37, 0);
                uiSprites.drawTransformed(g, 65, x + 3, y + 3, 3);
                uiSprites.drawTransformed(g, 68, x - 1, y, 0);
                uiSprites.drawTransformed(g, 5, x + width - 16, y, 1);
                uiSprites.drawTransformed(g, 5, x, y + height - 16, 2);
                uiSprites.drawTransformed(g, 63, x + width - 14, y + height - 28, 1);
                return;
            }
            case 20: {
                // Width and height are not used: the fill is always 190 x 230, from 95 px left of
                // x and 30 px below y. Panel 5 passes x 88, y -40, which covers -7 to 183 across
                // and -10 to 220 down.
                g.setColor(colorTable[7][0]);
                g.setClip(x - 95, y + 30, 190, 230);
                g.fillRect(x - 95, y + 30, 190, 230);
                g.setClip(0, 0, 176, 208);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws one icon per socket, 20 px apart. Empty sockets (0) and filled ones use different
     * sprites. x and y are ignored; the row always starts at (48, 38).
     */
    private static void drawSocketIcons(Graphics g, short[] record, int x, int y) {
        for (byte i = 0; i < record[4]; ++i) {
            uiSprites.drawTransformed(g, record[i + 5] == 0 ? 35 : 34, 48 + i * 20, 38, 0);
        }
    }

    /**
     * Draws the item's name in the color EquipmentData.itemColor gives that item; category 0 draws
     * nothing.
     */
    public static void paintItemName(Graphics g, int category, int id, int x, int y, int anchor) {
        if (category == 0) {
            return;
        }
        g.setColor(EquipmentData.itemColor(category, id));
        SpriteRenderer.drawSprites(g, EquipmentData.itemNames[category][id], -1, x, y, anchor);
    }

    /**
     * Like paintItemName, but the text comes from gemNames and anchor is not used for placement.
     */
    private static void paintGemName(Graphics g, int category, int id, int x, int y, int anchor) {
        if (category == 0) {
            return;
        }
        g.setColor(EquipmentData.itemColor(category, id));
        SpriteRenderer.drawSprites(g, EquipmentData.gemNames[id], -1, x, y, 0);
    }

    /**
     * Draws an item name and, 12 px past its end at 12 px per glyph, a sprite and value 6 px
     * lower; a 4-glyph name at x 10 puts them at x 70.
     */
    public final void paintStatRow(Graphics g, int category, int id, int nX, int nY, int value, int sw) {
        GameMenuScreen.paintItemName(g, category, id, nX, nY, 0);
        int x = nX + EquipmentData.itemNames[category][id].length * 12;
        nY += 6;
        x += 12;
        SpriteRenderer.drawSprite(g, 3, x, nY, 1, 10);
        SpriteRenderer.drawDigits(g, value, x, nY, 1, 6);
    }

    /**
     * Clears the screen with color 0, then draws the title, the current tip wrapped at 166 /
     * charWidth characters per line, the percentage at the bottom right (anchor 24 is TOP | RIGHT)
     * and the player walking across: x = -32 + 2 * progress, 168 at 100%.
     */
    public static void paintLoadingScreen(Graphics g, int progress) {
        SpriteRenderer.fillRectColor(g, 0, 0, 0, 176, 208);
        SpriteRenderer.drawColoredText(g, "Tam qu\u1ed1c-v\u00f5 \u0111\u1ea5u c\u00e0n kh\u00f4n", 88, 5, 17, 16439945);
        g.setColor(16777215);
        byte perRow = (byte) (166 / Metrics.charWidth);
        for (byte i = 0; i < GameScreen.tips[GameScreen.currentTip].length; ++i) {
            g.drawChar(GameScreen.tips[GameScreen.currentTip][i], 5 + Metrics.charWidth * (i % perRow), 10 + Metrics.lineHeight + Metrics.lineHeight * (i / perRow),
                    20);
        }
        SpriteRenderer.drawColoredText(g, "\u0111ang t\u1ea3i     " + progress + "%", 171, 205 - Metrics.lineHeight,
                24, 3689850);
        // The player is drawn only once its first animation exists and has frames.
        if (PlayerData.player != null && PlayerData.player.animations[0] != null && PlayerData.player.animations[0].length > 0) {
            PlayerData.player.drawAction(g, 7, -32 + (progress << 1), 160);
        }
    }

    /**
     * Opens the area map with the unlocked waypoints in selectedRecord, the one on the current map
     * first, and centers the view on it. If several unlocked waypoints sit on the current map, the
     * last one found goes first.
     */
    public final void initSelection() {
        needsRedraw = true;
        GameScreen.showAreaMap = true;
        this.itemCount = 0;
        this.cursorIndex = -1;
        for (int i = 0; i < SaveData.waypoints.length; ++i) {
            if (SaveData.waypointUnlocked[i]) {
                ++this.itemCount;
                if (SaveData.waypoints[i][0] == SaveData.currentMap) {
                    this.cursorIndex = i;
                }
            }
        }
        // the waypoint on the current map comes first; waypoint 0, put there in its place, takes
        // one more entry when it is locked
        this.selectedRecord = new short[this.cursorIndex == -1 && !SaveData.waypointUnlocked[0] ? this.itemCount + 1 : this.itemCount];
        // With no waypoint on the current map, waypoint 0 takes the first entry. Example: waypoint
        // 0 locked, 2 and 5 unlocked, none here: the array has 3 entries, 0, 2, 5.
        if (this.cursorIndex == -1) {
            this.selectedRecord[0] = 0;
        } else {
            this.selectedRecord[0] = (short) this.cursorIndex;
        }
        // Fills from entry 1 with the other unlocked waypoints in index order, skipping the one
        // already first.
        this.itemCount = 1;
        for (short s = 0; s < SaveData.waypoints.length; ++s) {
            if (SaveData.waypointUnlocked[s] && s != this.selectedRecord[0]) {
                this.selectedRecord[this.itemCount] = s;
                ++this.itemCount;
            }
        }
        this.cursorIndex = 0;
        // Half the node's position plus a quarter of its size is the node's center at half scale;
        // subtracting 88 and 120 puts that center at x 88, y 120 of the view.
        this.panX = -88 + (this.mapNodes[SaveData.waypoints[this.selectedRecord[0]][0]][0] >> 1) + (this.mapNodes[SaveData.waypoints[this.selectedRecord[0]][0]][2] >> 2);
        this.panY = -120 + (this.mapNodes[SaveData.waypoints[this.selectedRecord[0]][0]][1] >> 1) + (this.mapNodes[SaveData.waypoints[this.selectedRecord[0]][0]][3] >> 2);
    }

    /**
     * Moves along the waypoint list, clamped at both ends and recentering the view on each, and
     * returns the chosen map id when confirmed on another map after setting SaveData's target
     * position and map. Returns -1 in every other case, including confirming the current map;
     * confirm and key 8192 both close the map.
     */
    public final int handleSelectionInput() {
        if (Game.keyStates != 0) {
            needsRedraw = true;
        }
        if (Game.keyPressed(8)) {
            this.cursorIndex = --this.cursorIndex < 0 ? 0 : this.cursorIndex;
            this.panX = -88 + (this.mapNodes[SaveData.waypoints[this.selectedRecord[this.cursorIndex]][0]][0] >> 1) + (this.mapNodes[SaveData.waypoints[this.selectedRecord[this.cursorIndex]][0]][2] >> 2);
            this.panY = -120 + (this.mapNodes[SaveData.waypoints[this.selectedRecord[this.cursorIndex]][0]][1] >> 1) + (this.mapNodes[SaveData.waypoints[this.selectedRecord[this.cursorIndex]][0]][3] >> 2);
        } else if (Game.keyPressed(4)) {
            this.cursorIndex = ++this.cursorIndex >= this.itemCount ? this.itemCount - 1 : this.cursorIndex;
            this.panX = -88 + (this.mapNodes[SaveData.waypoints[this.selectedRecord[this.cursorIndex]][0]][0] >> 1) + (this.mapNodes[SaveData.waypoints[this.selectedRecord[this.cursorIndex]][0]][2] >> 2);
            this.panY = -120 + (this.mapNodes[SaveData.waypoints[this.selectedRecord[this.cursorIndex]][0]][1] >> 1) + (this.mapNodes[SaveData.waypoints[this.selectedRecord[this.cursorIndex]][0]][3] >> 2);
        } else {
            if (Game.keyPressed(4112)) {
                GameScreen.showAreaMap = false;
                if (SaveData.waypoints[this.selectedRecord[this.cursorIndex]][0] != SaveData.currentMap) {
                    SaveData.targetX = SaveData.waypoints[this.selectedRecord[this.cursorIndex]][1];
                    SaveData.targetY = SaveData.waypoints[this.selectedRecord[this.cursorIndex]][2];
                    SaveData.targetMap = SaveData.waypoints[this.selectedRecord[this.cursorIndex]][0];
                    return SaveData.waypoints[this.selectedRecord[this.cursorIndex]][0];
                }
                return -1;
            }
            if (Game.keyPressed(8192)) {
                GameScreen.showAreaMap = false;
            }
        }
        return -1;
    }

    /**
     * The frame, waypoint list and node and link rectangles draw only while needsRedraw is set;
     * the waypoint marker and spawn markers draw every call, clipped to the map box.
     */
    public final void paintMap(Graphics g) {
        if (needsRedraw) {
            this.paintFrame(g, 15, -32, -56, 240, 320);
            this.paintPanel(g, -32, -56, 240, 320);
            uiSprites.drawFrame(g, 15, 88, -26);
            SpriteRenderer.drawSprites(g, layoutTable[7][0], 0, 88, -26, 2);
            uiSprites.drawTransformed(g, 17, 1, -35, 1);
            uiSprites.drawTransformed(g, 17, 140, -35, 0);
            // The list shows three names from scrollPos = cursorIndex - 1, clamped to 0 through
            // itemCount - 3.
            this.scrollPos = (this.scrollPos = this.cursorIndex - 1) <= 0 ? 0 : this.scrollPos > this.itemCount - 3 && this.itemCount - 3 >= 0 ? this.itemCount - 3 : this.scrollPos;
            this.paintScrollList(g, 1, true, this.cursorIndex, this.scrollPos, this.itemCount, 180, 3, -2, 141);
            g.setColor(16705972);
            for (byte i = 0; i < 3; ++i) {
                if (this.scrollPos + i < this.itemCount) {
                    SpriteRenderer.drawSprites(g, SaveData.mapNames[SaveData.waypoints[this.selectedRecord[this.scrollPos + i]][0]], -1, 88, 158 + i * 26, 2);
                }
            }
            this.paintFrame(g, 4, -2, -8, 180, 145);
            g.setClip(2, -4, 172, 137);
            // All outer outlines come first, then inner outlines, then links, then node fills, so
            // fills and links sit on top of the outlines.
            for (int i = 0; i < this.mapNodes.length; ++i) {
                g.setColor(14203016);
                g.drawRect((this.mapNodes[i][0] >> 1) - this.panX - 1, (this.mapNodes[i][1] >> 1) - this.panY - 1, (this.mapNodes[i][2] >> 1) + 2,
                        (this.mapNodes[i][3] >> 1) + 2);
            }
            for (int i = 0; i < this.mapNodes.length; ++i) {
                g.setColor(7353876);
                g.drawRect((this.mapNodes[i][0] >> 1) - this.panX, (this.mapNodes[i][1] >> 1) - this.panY, this.mapNodes[i][2] >> 1, this.mapNodes[i][3] >> 1);
            }
            for (int i = 0; i < this.mapLinks.length; ++i) {
                g.setColor(16310416);
                g.fillRect((this.mapLinks[i][0] >> 1) + 1 - this.panX, (this.mapLinks[i][1] >> 1) + 1 - this.panY, this.mapLinks[i][2] >> 1,
                        this.mapLinks[i][3] >> 1);
            }
            for (int i = 0; i < this.mapNodes.length; ++i) {
                if (this.mapNodes[i][4] == -1) {
                    g.setColor(13127728);
                } else {
                    g.setColor(16310416);
                }
                g.fillRect((this.mapNodes[i][0] >> 1) - this.panX + 1, (this.mapNodes[i][1] >> 1) - this.panY + 1, (this.mapNodes[i][2] >> 1) - 1,
                        (this.mapNodes[i][3] >> 1) - 1);
            }
            // Widens the clip far past the screen to undo the map clip.
            g.setClip(0, 0, 30000, 30000);
        }
        SpriteRenderer.setClipEnabled(true);
        SpriteRenderer.setClip(2, -4, 172, 137);
        // Marker position in the view: the node corner at half scale plus the waypoint position
        // scaled by 3/128, minus the pan. A waypoint at (256, 128) in a node at (200, 100) with no
        // pan lands at 100 + 6 - 2 = 104 across and 50 + 3 + 4 = 57 down.
        this.offsetX = (this.mapNodes[SaveData.waypoints[this.selectedRecord[this.cursorIndex]][0]][0] >> 1) + (SaveData.waypoints[this.selectedRecord[this.cursorIndex]][1] * 3 >> 7) - this.panX - 2;
        this.offsetY = (this.mapNodes[SaveData.waypoints[this.selectedRecord[this.cursorIndex]][0]][1] >> 1) + (SaveData.waypoints[this.selectedRecord[this.cursorIndex]][2] * 3 >> 7) - this.panY - -4;
        // markers outside the visible map are drawn as arrows on the edge
        if (this.offsetX >= 0 && this.offsetX <= 172 && this.offsetY >= 0 && this.offsetY <= 137) {
            uiSprites.drawTransformed(g, (Game.tick & 8) == 0 ? 52 : 53, this.offsetX + 88 - 92, this.offsetY + 104 - 114, 0);
        } else {
            // Off-view markers become edge arrows: the angle from the view center (86, 68), split
            // at 45, 135, 225 and 315, picks the edge, and the position along it is clamped to 4
            // to 168 across or 4 to 133 down.
            this.tempIndex = DataReader.angle(this.offsetX - 86, this.offsetY - 68);
            if (this.tempIndex >= 45 && this.tempIndex < 315) {
                if (this.tempIndex < 135) {
                    uiSprites.drawTransformed(g, (Game.tick & 8) == 0 ? 56 : 57, -2 + (this.offsetX < 4 ? 4 : this.offsetX > 168 ? 168 : this.offsetX), 122, 7);
                } else if (this.tempIndex < 225) {
                    uiSprites.drawTransformed(g, (Game.tick & 8) == 0 ? 56 : 57, 2, -8 + (this.offsetY < 4 ? 4 : this.offsetY > 133 ? 133 : this.offsetY), 0);
                } else {
                    uiSprites.drawTransformed(g, (Game.tick & 8) == 0 ? 56 : 57, -2 + (this.offsetX < 4 ? 4 : this.offsetX > 168 ? 168 : this.offsetX), -4, 4);
                }
            } else {
                uiSprites.drawTransformed(g, (Game.tick & 8) == 0 ? 56 : 57, 163, -8 + (this.offsetY < 4 ? 4 : this.offsetY > 133 ? 133 : this.offsetY), 1);
            }
        }
        for (int i = 0; i < GameScreen.activeSpawns.length; ++i) {
            // Only spawns of type 1 are marked, with the same placement and edge rules as the
            // waypoint marker but different sprites.
            switch (GameScreen.activeSpawns[i][1]) {
                case 1: {
                    this.offsetX = (this.mapNodes[GameScreen.activeSpawns[i][0]][0] >> 1) + (GameScreen.activeSpawns[i][2] * 3 >> 7) - this.panX - 2;
                    this.offsetY = (this.mapNodes[GameScreen.activeSpawns[i][0]][1] >> 1) + (GameScreen.activeSpawns[i][3] * 3 >> 7) - this.panY - -4;
                    if (this.offsetX >= 0 && this.offsetX <= 172 && this.offsetY >= 0 && this.offsetY <= 137) {
                        uiSprites.drawTransformed(g, (Game.tick & 8) == 0 ? 50 : 51, this.offsetX + 88 - 88, this.offsetY + 104 - 116, 0);
                        break;
                    }
                    this.tempIndex = DataReader.angle(this.offsetX - 86, this.offsetY - 68);
                    if (this.tempIndex >= 45 && this.tempIndex < 315) {
                        if (this.tempIndex < 135) {
                            uiSprites.drawTransformed(g, (Game.tick & 8) == 0 ? 54 : 55, -2 + (this.offsetX < 4 ? 4 : this.offsetX > 168 ? 168 : this.offsetX), 122, 7);
                            break;
                        }
                        if (this.tempIndex < 225) {
                            uiSprites.drawTransformed(g, (Game.tick & 8) == 0 ? 54 : 55, 2, -8 + (this.offsetY < 4 ? 4 : this.offsetY > 133 ? 133 : this.offsetY), 0);
                            break;
                        }
                        uiSprites.drawTransformed(g, (Game.tick & 8) == 0 ? 54 : 55, -2 + (this.offsetX < 4 ? 4 : this.offsetX > 168 ? 168 : this.offsetX), -4, 4);
                        break;
                    }
                    uiSprites.drawTransformed(g, (Game.tick & 8) == 0 ? 54 : 55, 163, -8 + (this.offsetY < 4 ? 4 : this.offsetY > 133 ? 133 : this.offsetY), 1);
                    break;
                }
                default:
                    break;
            }
        }
        SpriteRenderer.setClipEnabled(false);
    }

    /**
     * Loads story text number index and background frame number frame; a negative value skips
     * each. storyActive stays set until stopStory.
     */
    public final void loadStory(byte index, byte frame) {
        storyActive = true;
        if (index >= 0) {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/s/tt" + index + ".hy"));
            try {
                this.storyLines = DataReader.readShortTable(dis);
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Story length is four offset units per glyph: lines of 10 and 6 glyphs give 64.
            this.storyHeight = 0;
            for (int i = 0; i < this.storyLines.length; ++i) {
                this.storyHeight += this.storyLines[i].length << 2;
            }
            this.storyLine = 0;
            this.storyChar = 0;
        } else {
            // Without text the story runs a fixed 60 units and then waits for a key.
            this.storyHeight = 60;
        }
        this.storyOffset = 0;
        if (frame >= 0) {
            this.backgroundImage = DataReader.loadImage("/u/tt" + frame);
        }
    }

    /**
     * Black screen, the optional background centered at the top, the current page of text and,
     * once the story has passed its height, a closing label.
     */
    public final void paintStory(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (this.backgroundImage != null) {
            SpriteRenderer.drawImage(g, this.backgroundImage, 0, 88, 0, 17);
        }
        if (this.storyLines != null) {
            // four lines per page; the last one is typed out character by character
            this.itemCount = this.storyLine % 4;
            this.scrollPos = this.storyLine / 4 << 2;
            g.setColor(16777215);
            for (int i = 0; i <= this.itemCount; ++i) {
                if (i == this.itemCount) {
                    for (int j = 0; j <= this.storyChar; ++j) {
                        // Lines are centered on x 88 at 14 px per glyph: a 6-glyph line starts at
                        // 88 - 42 = 46.
                        SpriteRenderer.drawGlyph(g, this.storyLines[this.scrollPos + i][j], -1, 88 - this.storyLines[this.scrollPos + i].length * 7 + j * 14,
                                68 + i * 20);
                    }
                } else {
                    for (int j = 0; j < this.storyLines[this.scrollPos + i].length; ++j) {
                        SpriteRenderer.drawGlyph(g, this.storyLines[this.scrollPos + i][j], -1, 88 - this.storyLines[this.scrollPos + i].length * 7 + j * 14,
                                68 + i * 20);
                    }
                }
            }
        }
        if (this.storyOffset > this.storyHeight) {
            g.setColor(16777215);
            SpriteRenderer.drawSprites(g, layoutTable[8][4], -1, 1, 195, 0);
        }
    }

    /**
     * Advances the crawl once per tick. A story with text ends by itself once the offset passes
     * storyHeight; one without text waits there for key 4112.
     */
    public final void updateStory() {
        if (this.storyOffset > this.storyHeight) {
            if (this.storyLines != null) {
                this.stopStory();
                return;
            }
            if (Game.keyPressed(4112)) {
                this.stopStory();
                return;
            }
        } else {
            if (Game.keyHeld(16) && this.storyLines != null) {
                // Holding key 16 moves four times as fast and types a glyph every tick; otherwise
                // a glyph appears each time the offset lands on a multiple of 4.
                this.storyOffset += this.scrollSpeed << 2;
                ++this.storyChar;
            } else {
                this.storyOffset += this.scrollSpeed;
                if (this.storyOffset % 4 == 0) {
                    ++this.storyChar;
                }
            }
            if (this.storyLines != null && this.storyChar >= this.storyLines[this.storyLine].length) {
                this.storyChar = 0;
                ++this.storyLine;
                // After a page's last line, or the story's last line, the thread sleeps one
                // second, blocking the caller for that time.
                if (this.storyLine % 4 == 0 || this.storyLine >= this.storyLines.length) {
                    if (this.storyLine >= this.storyLines.length) {
                        this.stopStory();
                    }
                    try {
                        Thread.sleep(1000L);
                        return;
                    } catch (Exception ex) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Clears the active flag and drops the text and background so their memory can be reclaimed.
     */
    private void stopStory() {
        storyActive = false;
        this.backgroundImage = null;
        this.storyLines = null;
    }

    /**
     * Prepares the standalone shop: mode picks the currency and chapter the shopItems row,
     * itemCount is that row's length and resetState zeroes the cursors.
     */
    public final void selectChapter(int mode, int chapter) {
        this.mode = mode;
        this.chapter = chapter;
        this.itemCount = SaveData.shopItems[chapter].length;
        this.resetState();
        GameScreen.requestRedraw();
        this.subState = 0;
    }

    /**
     * Standalone shop: a grid of six per row over shopItems[chapter], then a quantity prompt, and
     * an overlay shop after a refused gold purchase. Key 8192 on the grid clears
     * GameScreen.shopOpen.
     */
    public final void updateShop() {
        switch (this.subState) {
            case 0: {
                if (Game.keyPressed(8)) {
                    this.cursorIndex = --this.cursorIndex < 0 ? 0 : this.cursorIndex;
                    return;
                }
                if (Game.keyPressed(4)) {
                    if ((this.cursorIndex + 1) * 6 + this.subCursor < this.itemCount) {
                        ++this.cursorIndex;
                    }
                    return;
                }
                if (Game.keyPressed(2)) {
                    // Moving left from column 0 wraps to column 5 only when a later item exists
                    // past it, otherwise to column 0.
                    this.subCursor = --this.subCursor < 0 ? (this.cursorIndex * 6 + 5 < this.itemCount - 1 ? 5 : 0) : this.subCursor;
                    return;
                }
                if (Game.keyPressed(1)) {
                    if (this.cursorIndex * 6 + this.subCursor < this.itemCount - 1) {
                        this.subCursor = ++this.subCursor > 5 ? 0 : this.subCursor;
                    }
                    return;
                }
                if (Game.keyPressed(4112) && this.cursorIndex * 6 + this.subCursor < this.itemCount) {
                    this.subState = 1;
                    this.subCursorX = 1;
                    // The unit price is field 2 * 20 in gold mode 0 or field 2 itself in mode 1;
                    // subMode holds the total for the current quantity.
                    this.subMode = EquipmentData.items[SaveData.shopItems[this.chapter][this.cursorIndex * 6 + this.subCursor][0]][SaveData.shopItems[this.chapter][this.cursorIndex * 6 + this.subCursor][1]][2] * (this.mode == 0 ? 20 : 1);
                    return;
                }
                if (Game.keyPressed(8192)) {
                    GameScreen.shopOpen = false;
                }
                return;
            }
            case 1: {
                if (GameScreen.showDialog) {
                    if (Game.keyPressed(12304)) {
                        GameScreen.showDialog = false;
                        switch (this.subIndex) {
                            case 1: {
                                this.subState = 0;
                                ItemShop.getInstance().open(ItemShop.singleSlot, 2, (byte) 0);
                                GameScreen.showItemShop = true;
                                this.subState = 2;
                                return;
                            }
                            case 2: {
                                this.subState = 0;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    return;
                }
                if (Game.keyPressed(2)) {
                    this.subCursorX = --this.subCursorX <= 0 ? 100 : this.subCursorX;
                    this.subMode = this.subCursorX * EquipmentData.items[SaveData.shopItems[this.chapter][this.cursorIndex * 6 + this.subCursor][0]][SaveData.shopItems[this.chapter][this.cursorIndex * 6 + this.subCursor][1]][2] * (this.mode == 0 ? 20 : 1);
                    return;
                }
                if (Game.keyPressed(1)) {
                    this.subCursorX = ++this.subCursorX > 100 ? 1 : this.subCursorX;
                    this.subMode = this.subCursorX * EquipmentData.items[SaveData.shopItems[this.chapter][this.cursorIndex * 6 + this.subCursor][0]][SaveData.shopItems[this.chapter][this.cursorIndex * 6 + this.subCursor][1]][2] * (this.mode == 0 ? 20 : 1);
                    return;
                }
                if (Game.keyPressed(4112)) {
                    // In mode 1 both outcomes reach subIndex = 2, so closing the message returns
                    // to the grid; only mode 0's refusal, with subIndex 1, opens the shop overlay.
                    switch (this.mode) {
                        case 0: {
                            if (PlayerData.gold < this.subMode) {
                                TypewriterText.getInstance().startText(5, "V\u00e0ng kh\u00f4ng \u0111\u1ee7!".toCharArray());
                                this.subIndex = 1;
                                return;
                            }
                            TypewriterText.getInstance().startText(5, "Mua th\u00e0nh c\u00f4ng!".toCharArray());
                            PlayerData.getInstance();
                            PlayerData.addGold(-this.subMode);
                            PlayerData.getInstance().addItem(EquipmentData.createItem(SaveData.shopItems[this.chapter][this.cursorIndex * 6 + this.subCursor][0], SaveData.shopItems[this.chapter][this.cursorIndex * 6 + this.subCursor][1],
                                    this.subCursorX));
                            break;
                        }
                        case 1: {
                            if (PlayerData.getInstance().hasItem(5, 4, this.subMode)) {
                                TypewriterText.getInstance().startText(5, "Mua th\u00e0nh c\u00f4ng!".toCharArray());
                                PlayerData.getInstance().removeItem(5, 4, this.subMode);
                                PlayerData.getInstance().addItem(EquipmentData.createItem(SaveData.shopItems[this.chapter][this.cursorIndex * 6 + this.subCursor][0], SaveData.shopItems[this.chapter][this.cursorIndex * 6 + this.subCursor][1],
                                        this.subCursorX));
                                break;
                            }
                            TypewriterText.getInstance().startText(5, "qu\u1ef7 long kh\u00f4ng \u0111\u1ee7".toCharArray());
                            break;
                        }
                        default:
                            return;
                    }
                    this.subIndex = 2;
                    return;
                }
                if (Game.keyPressed(8192)) {
                    this.subState = 0;
                }
                return;
            }
            case 2: {
                if (!ItemShop.getInstance().handleInput()) {
                    GameScreen.showItemShop = false;
                    GameScreen.requestRedraw();
                    this.subState = 0;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Draws the standalone shop grid with details, or the quantity prompt. Chapter 2 shows the raw
     * price field with its own label; other chapters show field 2 * 20.
     */
    public final void paintShop(Graphics g) {
        switch (this.subState) {
            case 0: {
                this.paintPanelBackground(g, 10);
                // Backing frames cover 5 columns by 3 rows, while the icons go six per row at i %
                // 6, 28 px apart.
                for (byte col = 0; col < 5; ++col) {
                    for (byte row = 0; row < 3; ++row) {
                        uiSprites.drawFrame(g, 21, 31 + col * 28, 25 + row * 28);
                    }
                }
                for (byte i = 0; i < this.itemCount; ++i) {
                    GameMenuScreen.drawItemIcon(g, SaveData.shopItems[this.chapter][i][0], SaveData.shopItems[this.chapter][i][1], 31 + i % 6 * 28,
                            25 + i / 6 * 28);
                }
                // Cursor frame at column subCursor and row cursorIndex; this grid does not scroll.
                uiSprites.drawFrame(g, 24, 31 + this.subCursor * 28, 25 + this.cursorIndex * 28);
                this.panX = SaveData.shopItems[this.chapter][this.cursorIndex * 6 + this.subCursor][0];
                this.panY = SaveData.shopItems[this.chapter][this.cursorIndex * 6 + this.subCursor][1];
                GameMenuScreen.paintItemName(g, this.panX, this.panY, 15, 117, 0);
                SpriteRenderer.drawDigits(g, EquipmentData.items[this.panX][this.panY][1], 38, 159, 1, 24);
                g.setColor(6965292);
                SpriteRenderer.drawSprites(g, layoutTable[1][0], 1, 48, 157, 0);
                if (this.chapter == 2) {
                    SpriteRenderer.drawSprites(g, layoutTable[3][14], 1, 88, 157, 0);
                } else {
                    SpriteRenderer.drawSprites(g, layoutTable[3][8], 1, 88, 157, 0);
                }
                if (this.chapter == 2) {
                    SpriteRenderer.drawDigits(g, EquipmentData.items[this.panX][this.panY][2], 130, 159, 1, 20);
                } else {
                    SpriteRenderer.drawDigits(g, EquipmentData.items[this.panX][this.panY][2] * 20, 130, 159, 1, 20);
                }
                if (EquipmentData.items[this.panX][this.panY][4] == 2 && this.panX == 5) {
                    GameMenuScreen.paintGemName(g, this.panX, EquipmentData.items[this.panX][this.panY][6], 26, 129, 0);
                } else {
                    g.setColor(6965292);
                    for (int i = 0; i < EquipmentData.items[this.panX][this.panY][5]; ++i) {
                        this.tempIndex = EquipmentData.items[this.panX][this.panY][6 + (i << 1)];
                        SpriteRenderer.drawSprites(g, layoutTable[2][this.tempIndex], 1, 26 + i % 2 * 70, 131 + (i / 2 << 4), 0);
                        SpriteRenderer.drawDigits(g, EquipmentData.statValue(this.tempIndex, EquipmentData.items[this.panX][this.panY][7 + (i << 1)], this.offsetX), 58 + i % 2 * 70, 133 + (i / 2 << 4), 1, 0);
                    }
                }
                GameMenuScreen.paintGoldBar(g);
                return;
            }
            case 1: {
                this.paintFrame(g, 15, 24, 50, 128, 111);
                this.paintPanel(g, 24, 50, 128, 111);
                g.setColor(6965292);
                SpriteRenderer.drawSprites(g, layoutTable[3][7], 1, 88, 80, 3);
                GameMenuScreen.paintItemName(g, SaveData.shopItems[this.chapter][this.cursorIndex * 6 + this.subCursor][0], SaveData.shopItems[this.chapter][this.cursorIndex * 6 + this.subCursor][1], 88, 94, 3);
                g.setColor(6965292);
                SpriteRenderer.drawSprites(g, layoutTable[3][3], 1, 50, 100, 0);
                SpriteRenderer.drawSprites(g, layoutTable[3][4], 1, 50, 116, 0);
                uiSprites.drawTransformed(g, 62, 84, 100, 0);
                uiSprites.drawTransformed(g, 62, 129, 100, 1);
                SpriteRenderer.drawDigits(g, this.subCursorX, 112, 106, 1, 3);
                SpriteRenderer.drawDigits(g, this.subMode, 122, 121, 1, 3);
                break;
            }
            default:
                break;
        }
    }

}

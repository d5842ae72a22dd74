/*
 * Runs the main menu as a scene: update reads this frame's keys to move the choice, go back or
 * select, and render paints the current page through GameMenuScreen. Between frames, page, cursor
 * and choice hold the state. Picking a slot hands play to GameScreen through start.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The main menu, reached from the title and from 'quit' in play: new game, continue, help,
 * sound, about and exit. New game and continue first pick a save slot.
 */
public final class HelpData implements Scene {

    private static HelpData instance;
    /**
     * Glyph rows of the six entries; titles[4] also heads the about page.
     */
    public static final short[][] titles = {{19, 11, 12, 2}, {33, 34, 35, 36}, {0, 9, 7, 10, 10}, {30, 10, 2, 25}, {4, 2, 13, 25, 36}, {21, 16, 13, 1}};
    /**
     * Page 5 allows lines.length - 4 choices, so these eight lines give choices 0..3.
     */
    public static final String[] lines = {"Phiên bản 1.0", "Màn hình 176x208", "", "Dùng phím số", "hoặc phím mũi tên", "để di chuyển.", "Phím 5 tấn công", "và nói chuyện."};
    /**
     * 0 the list; 1 new game and 2 continue pick a slot; 3 help, 4 sound, 5 about; 6 asks
     * before a used slot is overwritten.
     */
    private int page;
    /**
     * The save slot picked, kept while page 6 reuses choice for its answer.
     */
    private int cursor;
    private int choice;

    private HelpData() {
    }

    public static HelpData getInstance() {
        if (instance == null) {
            instance = new HelpData();
        }
        return instance;
    }

    public void update() {
        // Choices per page: six on the list, one for sound, and two slots or two answers on pages
        // 1, 2 and 6.
        int count = this.page == 0 ? titles.length : this.page == 3 ? GameMenuScreen.getInstance().helpLines.length - 4 : this.page == 4 ? 1 : this.page == 5 ? lines.length - 4 : 2;
        if (Game.keyPressed(8)) {
            this.choice = Math.max(0, this.choice - 1);
        } else if (Game.keyPressed(4)) {
            this.choice = Math.min(count - 1, this.choice + 1);
        } else if (this.page == 4) {
            // On the sound page, keys other than up and down go to the sound control.
            GameMenuScreen.handleSoundInput();
        }
        if (Game.keyPressed(8192)) {
            // Back from the question returns to the slot list with that slot highlighted; any
            // other page returns to the list on its own entry (page 3 gives choice 2). From the
            // list this is -1, which open clamps to 0.
            this.open(this.page == 6 ? 1 : 0, this.page == 6 ? this.cursor : this.page - 1);
        } else if (Game.keyPressed(4112)) {
            this.select();
        }
    }

    private void open(int page, int choice) {
        this.page = page;
        this.choice = Math.max(0, choice);
    }

    private void select() {
        switch (this.page) {
            case 0:
                if (this.choice == 5) {
                    GameMIDlet.exit();
                } else {
                    this.open(this.choice + 1, 0);
                }
                return;
            case 1:
                this.cursor = this.choice;
                if (SaveData.slotInfo[this.cursor][0] != 0) {
                    // A used slot asks first, with choice 1 (go back) highlighted.
                    this.open(6, 1);
                    return;
                }
                this.start(SaveData.NEW_GAME);
                return;
            case 2:
                // Continue ignores an empty slot; slot 0 loads s21 and slot 1 loads s22.
                if (SaveData.slotInfo[this.choice][0] != 0) {
                    this.cursor = this.choice;
                    SaveData.getInstance().load(this.cursor == 0 ? "s21" : "s22");
                    this.start(SaveData.CONTINUE);
                }
                return;
            case 6:
                if (this.choice == 0) {
                    this.start(SaveData.NEW_GAME);
                } else {
                    this.open(1, this.cursor);
                }
                return;
        }
    }

    /**
     * Plays in the chosen slot: the game screen runs its loading steps for the action.
     */
    private void start(int action) {
        SaveData.currentSlot = this.cursor;
        SaveData.saveAction = action;
        // The menu is reached again on its list.
        this.open(0, 0);
        SplashScreen.getInstance().release();
        Game.getInstance().show(GameScreen.getInstance());
        GameScreen.getInstance().start();
    }

    public void render(Graphics g) {
        GameMenuScreen menu = GameMenuScreen.getInstance();
        switch (this.page) {
            case 0:
                menu.paintFrame(g, 11, 0, 0, 176, 208);
                menu.paintPanel(g, 3, 0, 165, 200);
                for (int i = 0; i < titles.length; ++i) {
                    // Entries sit 28 px apart; the highlighted one gets frame 6 and white text.
                    menu.paintFrame(g, i == this.choice ? 6 : 7, 28, 30 + i * 28, 120, 22);
                    g.setColor(i == this.choice ? 0xFFFFFF : 0xF9F470);
                    SpriteRenderer.drawSprites(g, titles[i], -1, 88, 41 + i * 28, 2);
                }
                return;
            case 1:
            case 2:
                menu.paintDetail(g, 0, this.choice);
                return;
            case 3:
                menu.paintHelpText(g, this.choice);
                return;
            case 4:
                menu.paintVolume(g);
                return;
            case 5:
                menu.paintInfoText(g, this.choice);
                return;
            default:
                // Page 6 paints the picked slot's details, then the question.
                menu.paintDetail(g, 0, this.cursor);
                menu.paintDetail(g, 2, this.choice);
        }
    }
}

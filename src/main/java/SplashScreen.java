/*
 * Runs the start-up sequence as a stage machine kept in the static stage field. The order is three
 * timed logo screens, a two-choice prompt that sets the music volume and starts track 1, then the
 * title intro, then a blinking title screen. In the intro the title logo slides in, jitters and
 * shakes, and then the footer logo slides in. update() advances stage and the per-stage counters,
 * and render() draws from the same fields, so each frame shows what the last update left.
 * loadImages() must run before drawing, and the flow goes -1, 0, 1, 2, 4, 7, 5, 6 and ends at 3.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * SplashScreen - Scene 0 (Màn hình chờ / Loading Logo).
 * Hiển thị logo, bìa sách, và chạy màn hình Menu chính.
 * <p>
 * States:
 *   -1 : Logo top
 *    0 : Logo bottom
 *    1 : Logo + cursor
 *    2 : "Music?" prompt
 *    3 : Main menu
 *    4-7: Title intro animation
 */
public final class SplashScreen implements Scene {

    // ================================================================
    //  CONSTANTS
    // ================================================================

    // --- State values ---
    public static final int ST_LOGO_TOP      = -1;
    public static final int ST_LOGO_BOTTOM   =  0;
    public static final int ST_LOGO_CURSOR   =  1;
    public static final int ST_MUSIC_PROMPT  =  2;
    public static final int ST_MAIN_MENU     =  3;
    public static final int ST_INTRO_LOGO    =  4;
    public static final int ST_INTRO_FOOTER  =  5;
    public static final int ST_INTRO_END     =  6;
    public static final int ST_INTRO_SHAKE   =  7;

    // --- Timing ---
    private static final int IMG_DISPLAY_TIME = 2000;
    /**
     * Added to tmr on each logo update, so with IMG_DISPLAY_TIME of 2000 each logo stage lasts 50
     * updates (40, 80, ..., 2000).
     */
    private static final int TIMER_STEP       = 40;
    /**
     * In the main menu tmr runs 1 to 31 and then wraps to 0, a 32-update cycle that render splits
     * into 16 updates showing the bottom text and 16 hiding it.
     */
    private static final int MENU_CYCLE       = 31;

    // --- Cover layout ---
    private static final int TITLE_HALF_W     = 88;
    /**
     * Target x of the title logo's slide in ST_INTRO_LOGO; the slide starts from logoX's current
     * value, which is 0 on a new instance.
     */
    private static final int TITLE_LOGO_X     = 143;
    private static final int TITLE_LOGO_Y     = 104;
    private static final int TITLE_FOOTER_LOGO_X = 174;
    /**
     * Target y of the footer logo, 128 >> 2 = 32; the footer slides toward it from logoY's current
     * value.
     */
    private static final int FOOTER_LOGO_Y    = 128 >> 2;

    // --- Intro animation ---
    private static final int LOGO_SLIDE_DELAY = 20;
    /**
     * Both slides take four easing steps (0-3), then four jitter steps (4-7), then one snapping
     * step once the counter passes this value.
     */
    private static final int LAST_JITTER_STEP = 7;

    // ================================================================
    //  FIELDS
    // ================================================================

    private static int stage = ST_LOGO_TOP;
    private static SplashScreen instance;

    /**
     * The logo stages count tmr up in 40s and reset it to 0 when they end, so the main menu's
     * blink cycle starts from 0.
     */
    private int tmr = 0;

    private Image imgLogoTop;
    private Image imgLogoBottom;
    private Image imgLogo;
    private Image imgCursor;
    private Image imgTitleLogo;
    public  static Image imgTitleBack;
    private static Image imgLogoFooter;

    /**
     * Step counters for the title-logo slide in ST_INTRO_LOGO. The footerStep field plays the same
     * role for the footer in ST_INTRO_FOOTER.
     */
    private byte logoStep;
    private byte logoDelay;
    private byte footerStep;

    /**
     * Shake lengths in updates: 10 for ST_INTRO_END and 4 for ST_INTRO_SHAKE. Nothing restores
     * them, so on a reused instance both shakes end at once.
     */
    private int endShakeCount = 10;
    private int logoShakeCount = 4;
    /**
     * logoX is the title logo's x and logoY the footer logo's y; the intro stages set them and the
     * main menu keeps drawing at those positions.
     */
    private int logoX, logoY;
    /**
     * Shake offset added to every image drawn in ST_INTRO_END and ST_INTRO_SHAKE; it keeps its
     * last value when a shake ends.
     */
    private int dx, dy;

    // ================================================================
    //  SINGLETON & LIFECYCLE
    // ================================================================

    private SplashScreen() {}

    public static SplashScreen getInstance() {
        if (instance == null)
            instance = new SplashScreen();
        return instance;
    }

    /**
     * Drops every image reference, the two static ones included, so loadImages must run again
     * before the stages can draw anything.
     */
    public final void release() {
        imgLogoTop = imgLogoBottom = imgLogo = imgTitleBack =
        imgTitleLogo = imgLogoFooter = imgCursor = null;
    }

    public final void loadImages() {
        // The first two logos load only while stage has not passed them, so after reset (stage 1)
        // they stay null and no stage draws them.
        if (stage < 0) imgLogoTop = DataReader.loadImage("/l/l0");
        if (stage <= 0) imgLogoBottom = DataReader.loadImage("/l/l1");
        imgLogo = DataReader.loadImage("/l/l");
        imgCursor = DataReader.loadImage("/l/c");
        imgTitleBack = DataReader.loadImage("/l/cv");
        imgTitleLogo = DataReader.loadImage("/l/mt");
        imgLogoFooter = DataReader.loadImage("/l/ft");
    }

    /**
     * Sets stage to ST_LOGO_CURSOR so the next loadImages and update skip both earlier logos; tmr,
     * the intro counters and the shake counts keep their values.
     */
    public static void reset(int param) { stage = ST_LOGO_CURSOR; }

    // ================================================================
    //  RENDER
    // ================================================================

    public final void render(Graphics g) {
        switch (stage) {
            case ST_LOGO_TOP:      // -1
                // The screen is 176 by 208, and TITLE_HALF_W and TITLE_LOGO_Y (88, 104) are its
                // centre.
                SpriteRenderer.fillRectColor(g, 0xFFFFFF, 0, 0, 176, 208);
                SpriteRenderer.drawImage(g, imgLogoTop, 0, TITLE_HALF_W, TITLE_LOGO_Y, 3);
                break;
            case ST_LOGO_BOTTOM:   //  0
                SpriteRenderer.fillRectColor(g, ItemShop.backColour, 0, 0, 176, 208);
                SpriteRenderer.drawImage(g, imgLogoBottom, 0, TITLE_HALF_W, TITLE_LOGO_Y, 3);
                break;
            case ST_LOGO_CURSOR:   //  1
                SpriteRenderer.fillRectColor(g, 0x000000, 0, 0, 176, 208);
                SpriteRenderer.drawImage(g, imgLogo, 0, TITLE_HALF_W, TITLE_LOGO_Y, 3);
                SpriteRenderer.drawImage(g, imgCursor, 0, TITLE_HALF_W, 208, 33);
                break;
            case ST_MUSIC_PROMPT:  //  2
                SpriteRenderer.fillRectColor(g, 0x000000, 0, 0, 176, 208);
                SpriteRenderer.drawColoredText(g, "http://games.example", TITLE_HALF_W, 104, 0x41, 0xFADA89);
                SpriteRenderer.drawSoftKeys(g);
                // Anchor 17 is TOP | HCENTER, so the line is centred and sits one line height
                // above y 202, near the bottom edge.
                g.drawString("\u0110\u1ed3ng \u00fd?", TITLE_HALF_W, 202 - Metrics.lineHeight, 17);
                break;
            case ST_MAIN_MENU:     //  3
                SpriteRenderer.drawImage(g, imgTitleBack, 0, TITLE_HALF_W, TITLE_LOGO_Y, 3);
                SpriteRenderer.drawImage(g, imgTitleLogo, 0, logoX, 10, 24);
                SpriteRenderer.drawImage(g, imgLogoFooter, 0, TITLE_FOOTER_LOGO_X, logoY, 24);
                // The text is visible for tmr 0-15 of each cycle and hidden for 16-31.
                if ((tmr >> 4) % 2 == 0) {
                    String cover = "http://games.example";
                    SpriteRenderer.drawOutlinedText(g, cover, TITLE_HALF_W, 204, 0x41, 0xFF0000, 0xFFFFFF);
                    // The outlined text is redrawn in colour 0 inside a strip covering the bottom
                    // fontHeight + 4 pixels. The clip is then set back to the full screen so later
                    // drawing is not cut off.
                    g.setClip(0, 208 - Metrics.fontHeight - 4, 176, Metrics.fontHeight + 4);
                    SpriteRenderer.drawColoredText(g, cover, TITLE_HALF_W, 204, 0x41, 0);
                    g.setClip(0, 0, 176, 208);
                }
                break;
            case ST_INTRO_LOGO:    //  4
                SpriteRenderer.drawImage(g, imgTitleBack, 0, TITLE_HALF_W, TITLE_LOGO_Y, 3);
                SpriteRenderer.drawImage(g, imgTitleLogo, 0, logoX, 10, 24);
                break;
            case ST_INTRO_FOOTER:  //  5
                SpriteRenderer.drawImage(g, imgTitleBack, 0, TITLE_HALF_W, TITLE_LOGO_Y, 3);
                SpriteRenderer.drawImage(g, imgTitleLogo, 0, logoX, 10, 24);
                SpriteRenderer.drawImage(g, imgLogoFooter, 0, TITLE_FOOTER_LOGO_X, logoY, 24);
                break;
            case ST_INTRO_END:     //  6
                // Same picture as the main menu without the text, with every image moved by the
                // shake offset dx, dy.
                SpriteRenderer.drawImage(g, imgTitleBack, 0, TITLE_HALF_W + dx, TITLE_LOGO_Y + dy, 3);
                SpriteRenderer.drawImage(g, imgTitleLogo, 0, logoX + dx, 10 + dy, 24);
                SpriteRenderer.drawImage(g, imgLogoFooter, 0, TITLE_FOOTER_LOGO_X + dx, logoY + dy, 24);
                break;
            // Only the cover and title logo shake here, because the footer slides in after this
            // stage.
            case ST_INTRO_SHAKE:   //  7
                SpriteRenderer.drawImage(g, imgTitleBack, 0, TITLE_HALF_W + dx, TITLE_LOGO_Y + dy, 3);
                SpriteRenderer.drawImage(g, imgTitleLogo, 0, logoX + dx, 10 + dy, 24);
                break;
        }
    }

    // ================================================================
    //  UPDATE
    // ================================================================

    public final void update() {
        switch (stage) {

            case ST_LOGO_TOP: tmr += TIMER_STEP;
                // Each logo image is dropped as soon as its stage ends, since no later stage draws
                // it.
                if (tmr >= IMG_DISPLAY_TIME) { tmr = 0; imgLogoTop = null; stage++; }
                break;

            case ST_LOGO_BOTTOM: tmr += TIMER_STEP;
                if (tmr >= IMG_DISPLAY_TIME) { tmr = 0; imgLogoBottom = null; stage++; }
                break;

            case ST_LOGO_CURSOR: tmr += TIMER_STEP;
                if (tmr >= IMG_DISPLAY_TIME) {
                    tmr = 0; stage++;
                    imgLogo = null; imgCursor = null;
                }
                break;

            case ST_MUSIC_PROMPT:
                // Both answers start track 1 and go to the intro; only the musicVolume value
                // differs.
                if (Game.keyPressed(4096)) {
                    BgmPlayer.musicVolume = 2;
                    BgmPlayer.playTrack((byte) 1);
                    stage = ST_INTRO_LOGO;
                } else if (Game.keyPressed(8192 | 16)) {
                    BgmPlayer.musicVolume = 0;
                    BgmPlayer.playTrack((byte) 1);
                    stage = ST_INTRO_LOGO;
                }
                break;

            case ST_MAIN_MENU:
                tmr++;
                // The increment comes before the wrap test, so tmr runs 1, 2, ..., 31, 0.
                if (tmr > MENU_CYCLE) tmr = 0;
                // The request is cleared before show(), so one request causes one switch to the
                // HelpData scene.
                if (Game.sceneRequest != 0) {
                    Game.sceneRequest = 0;
                    Game.getInstance().show(HelpData.getInstance());
                }
                break;

            case ST_INTRO_LOGO:
                logoDelay++;
                // logoDelay keeps counting past the delay, so from the 21st update on one slide
                // step runs per update.
                if (logoDelay > LOGO_SLIDE_DELAY) {
                    if (logoStep > LAST_JITTER_STEP) {
                        // Step 8 snaps the logo to exactly 143 and hands over to the shake stage.
                        logoStep = 0; logoX = TITLE_LOGO_X; stage = ST_INTRO_SHAKE;
                    } else if (logoStep > 3) {
                        // Each jitter puts the logo on the other side of 143 from where it was. At
                        // step 4, from 143 or beyond, it moves left by between 5 and 15. The
                        // nearer bound, 9 - logoStep, shrinks from 5 to 2 over steps 4-7.
                        if (logoX >= TITLE_LOGO_X)
                            logoX = TITLE_LOGO_X + DataReader.randomInt(-(9 - logoStep) - 10, -(9 - logoStep));
                        else
                            logoX = TITLE_LOGO_X + DataReader.randomInt(9 - logoStep, 9 - logoStep + 10);
                        logoStep++;
                    } else {
                        // The > 3 test runs first, so the divisor 4 - logoStep is never zero
                        // here.
                        logoX += (TITLE_LOGO_X - logoX) / (4 - logoStep);
                        logoStep++;
                    }
                }
                break;

            case ST_INTRO_FOOTER:
                // The footer has no start delay but uses the same easing on logoY, for example 0,
                // 8, 16, 24, 32. It then jitters around 32 and snaps to 32 before ST_INTRO_END.
                if (footerStep > LAST_JITTER_STEP) {
                    footerStep = 0; logoY = FOOTER_LOGO_Y; stage = ST_INTRO_END;
                } else if (footerStep > 3) {
                    if (logoY >= FOOTER_LOGO_Y)
                        logoY = FOOTER_LOGO_Y + DataReader.randomInt(-(9 - footerStep) - 10, -(9 - footerStep));
                    else
                        logoY = FOOTER_LOGO_Y + DataReader.randomInt(9 - footerStep, 9 - footerStep + 10);
                    footerStep++;
                } else {
                    logoY += (FOOTER_LOGO_Y - logoY) / (4 - footerStep);
                    footerStep++;
                }
                break;

            case ST_INTRO_END:
                // Once the count reaches zero the main menu takes over; dx, dy keep their last
                // values, but the main menu render does not use them.
                if (endShakeCount > 0) {
                    GameScreen.cameraX -= dx; GameScreen.cameraY -= dy;
                    // On even tick values a new offset is picked, dx between -1 and 1 and
                    // dy between 3 and 4. On odd values the offset is mirrored. Each update also
                    // moves the camera back by the previous offset.
                    if ((Game.tick & 0x1) == 0) {
                        dx = DataReader.randomInt(-1, 1);
                        dy = DataReader.randomInt(3, 4);
                    } else { dx = -dx; dy = -dy; }
                    endShakeCount--;
                } else { stage = ST_MAIN_MENU; }
                break;

            case ST_INTRO_SHAKE:
                // After four shaking updates the footer slide starts; ST_INTRO_FOOTER draws
                // without dx, dy.
                if (logoShakeCount > 0) {
                    GameScreen.cameraX -= dx; GameScreen.cameraY -= dy;
                    if ((Game.tick & 0x1) == 0) {
                        dx = DataReader.randomInt(-1, 1);
                        dy = DataReader.randomInt(3, 4);
                    } else { dx = -dx; dy = -dy; }
                    logoShakeCount--;
                } else { stage = ST_INTRO_FOOTER; }
                break;
        }
    }
}

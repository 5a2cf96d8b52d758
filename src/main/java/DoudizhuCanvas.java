/*
 * Runs a three-seat card game on a full-screen MIDP Canvas laid out for 240x320: a loading screen,
 * an intro animation, a main menu, help and settings pages, role and item choice, the card table
 * with dealing, bidding, play and scoring, and the exit prompts. The constructor loads the first
 * images, reads the saved coins and starts a thread on run, which each tick updates the state of
 * the current screen (and, on the table, the current phase), then calls repaint and
 * serviceRepaints and sleeps out a 70 ms frame. keyPressed only marks slots in the static keyState
 * array; run reads them and calls clearKeys, and keyReleased clears them all. paint draws from the
 * same fields and also writes a few back, such as animation counters and the item cursor's
 * selectedItem and optionCount. Combos are chosen and checked by CardRules on the static seats
 * array, and coins go back to CoinStorage when a round is settled or an item is bought in phase
 * 14.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in the fields below. screen picks the page: 0 loading, 1 intro animation, 2
 * main menu, 3 card table, 4 help, 44 about, 55 sound settings, 58 return-to-menu prompt, 66, 77
 * and 88 exit prompts, 123 role choice, 124 item list. While screen is 3, phase picks the step of
 * play. instance, seats and several images are public and static.
 */
public final class DoudizhuCanvas extends Canvas implements Runnable {
    /**
     * Sprite sheet of 16-pixel-high text pieces. drawDialog and drawMenuChoices cut pieces out of
     * it with drawImageRegion, using the piece's source offset inside the sheet.
     */
    private Image hanziImage = null;
    /**
     * Each flag is set when a combo is played: the first for type 5, the second for type 6, the
     * third for a type 1 combo of 5 or more cards. paint then plays that animation and clears the
     * flag after its last frame.
     */
    private boolean showBombOne = false;
    private boolean showBombTwo = false;
    private boolean showBombThree = false;
    /**
     * Three frames that paint cycles through on screen 0, one per paint. They are loaded in the
     * constructor, so they exist before the thread makes the first paint happen.
     */
    private Image[] loadingFrames = null;
    private Image[] buttonImages = null;
    private Image dialogImage = null;
    /**
     * Shared cursor sprite. It is used for the bid cursor, for the pause and sound-settings
     * markers (rotated with transform 5) and for the two help scroll arrows.
     */
    public static Image cursorImage = null;
    private Image[] helpImages = null;
    /**
     * Index of the first wrapped help line shown. run moves it by one per up or down press, and
     * drawHelpPage clamps it so the last page stays full.
     */
    private int helpScroll = 0;
    private Image[] roleImages = null;
    private String gameIntro = "\u6e38\u620f\u4ecb\u7ecd\uff1a\n\u53ef\u4ee5\u9009\u62e9\u4eba\u7269\u89d2\u8272\uff0c\u6bcf\u4e2a\u4eba\u7269\u89d2\u8272\u90fd\u6709\u7279\u6b8a\u5c5e\u6027\uff0c\u4f1a\u968f\u673a\u5e26\u51fa\u9053\u5177\u5361\u7247\uff0c\u4f7f\u7528\u9053\u5177\u5361\u7247\uff0c\u4f1a\u589e\u52a0\u4f60\u5728\u724c\u5c40\u7684\u80dc\u7b97\uff0c\u5f53\u7136\u4f60\u4e5f\u53ef\u4ee5\u5230\u5546\u5e97\u4e2d\uff0c\u7528\u6e38\u620f\u5e01\u6765\u8d2d\u4e70\u8fd9\u4e9b\u9053\u5177\u5361\u7247\uff0c\u6e38\u620f\u8fd8\u4f1a\u7ed9\u4f60\u5e26\u6765\u4ec0\u4e48\u6837\u7684\u60ca\u559c\u5462\uff1f\u5feb\u53bb\u4f53\u9a8c\u5427\uff01\u6e38\u620f\u7ed3\u675f\u540e\uff0c\u53ef\u4ee5\u7ee7\u7eed\u6e38\u620f\u3002\u6309\u952e\u63d0\u793a\uff1a\n\u5de6\u8f6f\u952e: \u786e\u5b9a\u952e\n\u53f3\u8f6f\u952e: \u8fd4\u56de\u952e\n\u63d0\u53d6\u7eb8\u724c\uff1a2\u952e\u3001\u4e0a\u952e\n\u653e\u4e0b\u7eb8\u724c\uff1a8\u952e\u3001\u4e0b\u952e\n\u5411\u53f3\u79fb\u52a8\uff1a\u53f3\u952e\u30016\u952e\n\u5411\u5de6\u79fb\u52a8\uff1a\u5de6\u952e\u30014\u952e\n\u51fa\u724c\uff1a5\u952e\u3001\u5bfc\u822a\u4e2d\u952e\n";
    private String publisherInfo = "发行商:\n示例游戏发行方\n客服电话:\n000-00000000\n客服邮箱:\nsupport@publisher.example";
    private Image[] scrollImages = null;
    private Image bomb1Image = null;
    private Image bomb0Image = null;
    private Image bomb2Image = null;
    private Image bomb3Image = null;
    private Image[] jiaofenImages = null;
    private Image gameScoreImage = null;
    /**
     * Chosen character, 0..2. It also decides which opponent sprites appear on the table and which
     * result row belongs to seat 0.
     */
    private int roleIndex = 0;
    /**
     * Number of item rows drawn by the last drawItemList call. run wraps itemSelection within
     * 0..optionCount-1 on the item list.
     */
    private int optionCount = 0;
    /**
     * Set to the used item's index plus one on screen 124, just before resetRound deals the round.
     */
    public static int dealItem = 0;
    /**
     * Item index under the list cursor. drawItemList writes it during paint, and run reads it on
     * the next fire press. It starts at 5.
     */
    private static int selectedItem = 5;
    /**
     * Counts of the five item kinds on screen 124. Choosing a role sets one of the first three to
     * 1, the shop adds to the first four, and the roll page spends item 4 and may add to items 0,
     * 2 and 3.
     */
    private int[] itemCounts = new int[5];
    /**
     * True from the end of bidding until the result is confirmed in phase 13. While it is true,
     * paint draws the hat at the seat named by landlordSeat.
     */
    public static boolean landlordShown = false;
    private Image hatImage = null;
    private String websiteUrl = "http://wap.games.example";
    /**
     * Layout size used by the prompt screens 66, 77 and 88 in place of screenWidth and
     * screenHeight.
     */
    private int panelWidth = 240;
    private int panelHeight = 320;
    private String[] wrappedLines;
    /**
     * This font sets the help wrapping width and the confirm dialog layout.
     */
    private static Font proportionalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Keeps keyPressed from recording anything until paint has run once. From then on it stays
     * false, because splashTimer starts at 60.
     */
    private boolean inputBlocked = true;
    private Image backgroundImage = null;
    private Image helpBackground = null;
    public static Image giveUpImage = null;
    private Image footerImage = null;
    private Image[] resultImages = null;
    /**
     * Loaded again on each setScreen(3). Images 1 and 2 are drawn while the cards are dealt.
     */
    public static Image[] cardImages = null;
    /**
     * Top-left corner of dialogImage for table messages. It is set when a game is started from the
     * main menu and when keyPressed starts a round on screen 102.
     */
    private static int messageX;
    private static int messageY;
    /**
     * Graphics of the paint in progress, so the branches that use it draw on the same target as
     * screenGraphics.
     */
    private static Graphics currentGraphics;
    /**
     * One slot per key: 0 up or '2', 1 down or '8', 2 left or '4', 3 right or '6', 4 fire or '5',
     * 15 and 16 the soft key codes -7 and -6, 17 '#', 18 '*', and 5 to 9 the other digits.
     * keyPressed writes 1, while clearKeys and a few handlers write 0.
     */
    private static byte[] keyState = new byte[19];
    private static byte[] keyHeldFlags = new byte[19];
    /**
     * Main menu row, 0..5, wrapped at both ends. resetRound sets it to 7, so paint's quit test,
     * which needs 4, stays off during play.
     */
    private int menuIndex = 0;
    /**
     * Dealing shows one more card every stepInterval ticks of stepCounter, so a 17-card hand takes
     * 34 ticks before bidding starts.
     */
    private int stepInterval = 2;
    private int stepCounter = 0;
    /**
     * Delay before a computer seat moves. Phase 0 acts on the tick when waitCounter goes past
     * waitLimit, which is the seventh tick after the handing phase reset it.
     */
    private int waitCounter = 0;
    private int waitLimit = 6;
    /**
     * Number of ticks a move or a pass stays on screen: 7 ticks in phases 3, 4, 6 and 10, and 13
     * ticks in phase 17.
     */
    private int showTimer = 0;
    private int showLimit = 6;
    /**
     * Message timer for phases 8, 9 and 12. The dialog is drawn while pauseCounter is below 16,
     * and the phase moves on once it passes 16.
     */
    private int pauseLimit = 16;
    private int pauseCounter = 0;
    /**
     * Seat whose turn it is, 0 being the player. It is -1 from resetRound until bidding picks the
     * landlord.
     */
    private int activeSeat = -1;
    /**
     * Seat that made lastCombo. If the turn comes back to this seat, both others passed, so it
     * leads a new combo instead of answering one.
     */
    private int lastSeat = -1;
    /**
     * Bid button under the cursor, 0..3 from the left. The bid made is 3 minus this value, and the
     * value 3 stands for a pass.
     */
    private int focusIndex = 0;
    public static DoudizhuCanvas instance;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Seat 0 is the player, drawn with drawHand. Seat 1 sits on the right and seat 2 on the left,
     * and both are drawn as piles. Each seat holds its tiles, flags, marks, played cards, bid and
     * coin change.
     */
    public static TileRenderer[] seats = {new TileRenderer(0), new TileRenderer(1), new TileRenderer(2)};
    private String[] seatNames = new String[]{"玩家", "下家", "上家"};
    /**
     * Phase that the pause menu interrupted. It is restored on resume, or on coming back from help
     * or sound settings.
     */
    private int savedPhase = 0;
    /**
     * The first seat whose tiles run out. It is -1 while play continues, and any other value ends
     * the round (phase 13).
     */
    private int firstOutSeat = -1;
    /**
     * 0 or 1, set by computeCoinChanges. It picks the picture shown on the result panel in phase
     * 11.
     */
    private int roundResult = 0;
    /**
     * Seat that won the bid, or -1 until bidding ends.
     */
    public int landlordSeat = -1;
    /**
     * Three cards added to the landlord's hand once bidding ends.
     */
    public static int[] bottomCards = new int[3];
    /**
     * Combo the next play must beat; CardCombo(0, 0, 0) stands for an empty table. It becomes null
     * only when paint carries out a quit.
     */
    private CardCombo lastCombo = new CardCombo(0, 0, 0);
    /**
     * Winning bid, 1..3. Times multiplier, it gives the coin unit used by computeCoinChanges.
     */
    private int baseBid = 0;
    /**
     * Starts at 1 each round and doubles on every type 5 or type 6 combo played by any seat.
     */
    private int multiplier = 1;
    private Image[] roleSprites = null;
    private Image[] numberImages = null;
    /**
     * Coin total. It is read from CoinStorage in the constructor and written back after a settled
     * round and after a phase 14 purchase. It may go negative.
     */
    private int coins = 0;
    /**
     * Price and owned count for each of the three phase 14 items. A purchase needs none of that
     * item owned and at least its price in coins.
     */
    private int[] itemCosts = new int[]{30, 25, 20};
    private int[] ownedItems = new int[]{1, 1, 1};
    /**
     * Phase 14 state. selectedHandIndex picks one of the three items in the submenu, subSelection
     * chooses between buying (0) and the submenu (1), and itemChosen blocks that choice after a
     * purchase until fire is pressed again.
     */
    private int selectedHandIndex = 0;
    private boolean inSubmenu = false;
    private int subSelection = 0;
    private boolean itemChosen = false;
    private int pauseMenuIndex = 0;
    /**
     * Grows each main-menu tick while lastMenuX is above idleThreshold, and returns to 0 on any
     * menu key. It is set back to 0 before it can overflow.
     */
    private int idleTicks = 0;
    private boolean dialogOpen = false;
    private String itemHelpText = "偷牌:(按#键使用)\n将其他两家最大的一张手牌和你手中最小的手牌交换;\n换牌:(按0键使用)\n三家手牌混到一起重新洗牌后再按照原先各家手牌数量发给各家;\n炸弹:(按*键使用)\n能管所有牌型";
    private MidiPlayer musicPlayer;
    /**
     * Start time and work time of the current run tick. run sleeps frameDelay minus the work time,
     * so a tick lasts at least about 70 ms.
     */
    private long frameStartTime;
    private long frameElapsed;
    private long frameDelay = 70L;
    /**
     * run loops while this is non-zero; paint sets it to 0 when it carries out a quit.
     */
    private int runState = 0;
    private static Thread gameThread = null;
    /**
     * Current page code. It is changed through setScreen, which also loads or frees that page's
     * images, or by direct assignment, which skips that loading.
     */
    private int screen = 0;
    /**
     * Step of play on screen 3. It starts at 2, and resetRound starts each round at 8.
     */
    private int phase = 2;
    /**
     * Counts run ticks on screen 0. Steps 2 to 7 each load a group of images, and step 8 moves on
     * to the intro screen.
     */
    private int initStep = 0;
    private int splashTimer = 60;
    /**
     * Set by the exit prompts after they ask the MIDlet to quit. paint stops the loop when this is
     * set and menuIndex is 4.
     */
    private boolean quitRequested = false;
    private boolean soundOn = true;
    private int idleThreshold = 86;
    private int lastMenuX = 240;
    /**
     * The six main menu entries. Only their count is used here, to wrap menuIndex.
     */
    private String[] mainMenuItems = new String[]{"开始游戏", "游戏帮助", "游戏关于", "声音设置", "更多游戏", "游戏退出"};
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int helpPage = 2;
    private String[] pauseItems = new String[]{"继续游戏", "使用道具"};
    private String[] helpPages;
    private int dialogMargin = 6;
    private String backLabel = "返回";
    private int backLabelWidth;
    private int backLabelHeight;
    /**
     * Item-help panel geometry for phase 19. dialogX 23 and dialogTop 33 give a 194 by 254 inner
     * area on the 240x320 layout. dialogY is the top of the scrolling text; it starts at 66, and
     * updateDialog moves it.
     */
    private int dialogX;
    private int dialogY;
    private int dialogTop;
    private int dialogInnerWidth;
    private int dialogInnerHeight;
    private int buttonRowY = 42;
    private int rowHeight = 16;
    private int buttonWidth = 100;
    private int menuRowSpan;
    private int centerX;
    private int titleX;
    /**
     * Set once in the static block to (240 - 146) / 2 = 47, which centres a 146-pixel strip on the
     * 240-pixel layout.
     */
    private static int cardStartX;
    private int cardStartXPad;
    private int labelY;
    private int loadingFrame = 0;
    private int animFrame = 0;
    private int pulseFrame;
    private int shuffleCount;
    private int ringFrame = 0;
    /**
     * 1 while up or down is held on a help page, and keyReleased sets it back to 0. drawHelpPage
     * moves that arrow 4 pixels outward while it is 1.
     */
    private int upKeyHeld = 0;
    private int downKeyHeld = 0;
    /**
     * Choice on the sound page: 0 turns music on and 1 turns it off. Soft key 16 applies it.
     */
    private int optionIndex = 0;
    /**
     * Frame of whichever bomb or result animation is playing. All of those animations share this
     * one counter.
     */
    private int effectFrame = 0;
    /**
     * Page of screen 124: 0 is the owned item list, 1 the shop, 2 the roll page.
     */
    private int subMode = 0;
    /**
     * On the roll page, the first fire spends one item 4 and sets rollArmed. The next fire draws
     * rollResult and sets rollDone.
     */
    private int rollResult;
    private int itemSelection = 0;
    private byte blinkPhase;
    private Image anykeyImage;
    private Image[] renwuImages = new Image[3];
    private Image[] shakeImages = new Image[3];
    private Image[] pinshenImages = new Image[2];
    private Image[] menuIcons;
    private Image mainDaziImage = null;
    private Image dipaiImage = null;
    private Image exitImage;
    private int[] particleX;
    private int[] particleY;
    private int[] particleX2;
    private int[] particleY2;
    private static Random random = new Random();
    private boolean rollDone = false;
    private boolean rollArmed = false;
    /**
     * Set when help or sound settings are opened from the pause menu. It makes those pages go back
     * to the table and restore savedPhase instead of going to the main menu.
     */
    public static boolean returnToGame = false;

    static {
        cardStartX = (screenWidth - 146) / 2;
    }

    public DoudizhuCanvas() {
        helpPages = new String[]{"将其他两家最大的一张手牌和你手中最小的手牌交换,<右软键返回>",
                "三家手牌混到一起重新洗牌，之后再按照原先各家手牌数量发给各家,<右软键返回>",
                "这个炸弹道具可以在牌局进行中使用，牌形大小比普通四张牌组成的炸弹大，比大小王组成的炸弹小,道具炸弹不作分数翻倍计算,<右软键返回>"};
        backLabelWidth = menuFont.stringWidth(backLabel);
        backLabelHeight = menuFont.getHeight();
        dialogX = 23;
        dialogY = 66;
        dialogTop = 33;
        // dialogInnerWidth is 240 - 46 = 194 and dialogInnerHeight is 320 - 66 = 254: the layout
        // size less the margins on both sides.
        dialogInnerWidth = screenWidth - (dialogX << 1);
        dialogInnerHeight = screenHeight - (dialogTop << 1);
        // 7 rows of 16 pixels give 112. Then centerX = (240 - 100) / 2 = 70, titleX is 83 and
        // cardStartXPad is 57.
        menuRowSpan = rowHeight * 7;
        centerX = (screenWidth - buttonWidth) / 2;
        titleX = centerX + 13;
        cardStartXPad = cardStartX + 10;
        // Centres a menuFont line vertically in a 30-pixel bar that starts at y 282, then adds 6.
        labelY = 282 + (30 - menuFont.getHeight()) / 2 + 6;
        // After full-screen mode is set, the layout stays fixed at 240x320 whatever size the
        // canvas reports. The values computed above already assume that size.
        setFullScreenMode(true);
        screenWidth = 240;
        screenHeight = 320;
        runState = 1;
        loadingFrames = new Image[3];
        menuIcons = new Image[2];
        for (int i = 0; i < loadingFrames.length; i++) {
            loadingFrames[i] = loadImage("/loading_" + i + ".png");
        }
        anykeyImage = loadImage("/anykey.png");
        for (int i = 0; i < menuIcons.length; i++) {
            menuIcons[i] = loadImage("/mainmenu/menu" + i + ".png");
        }
        particleX = new int[10];
        particleY = new int[10];
        particleX2 = new int[10];
        particleY2 = new int[10];
        for (int i = 0; i < 10; i++) {
            // Java's % keeps the sign of the dividend. The x values fall in -239..239 and, despite
            // the negative divisor, the y values fall in -319..319.
            particleX[i] = random.nextInt() % 240;
            particleY[i] = random.nextInt() % -320;
        }
        for (int i = 0; i < 10; i++) {
            particleX2[i] = random.nextInt() % 240;
            particleY2[i] = random.nextInt() % -320;
        }
        // Loads dialogImage, the buttons and the hat before the thread runs. Starting a game from
        // screen 2 reads dialogImage's size.
        loadImages();
        instance = this;
        screen = 0;
        // The player is created here, but music starts only through showNotify or the sound pages.
        musicPlayer = new MidiPlayer("/l.mid");
        CoinStorage coinStorage = new CoinStorage();
        // The saved total is read before the thread starts, so the first table frame shows it.
        coins = coinStorage.loadCoins();
        (gameThread = new Thread(this)).start();
        coinStorage.close();
    }

    /**
     * Draws one frame for the current screen on a white background; on screen 3 it lays the table,
     * the seats and the overlay for the current phase on top. Some branches also change state:
     * they advance animation counters, sleep between bomb frames, react to keys on screen 39 and
     * set selectedItem and optionCount through drawItemList. A pending quit is handled after
     * drawing.
     */
    protected final void paint(Graphics screenGraphics) {
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        // splashTimer climbs from 60 to 92 and then stops.
        if (splashTimer < 92) {
            splashTimer++;
        }
        // This holds from the first frame, because splashTimer
        // starts at 60 and only increases, stopping at 92.
        if (splashTimer >= 60) {
            inputBlocked = false;
            // Each paint's Graphics is kept in currentGraphics for the branches that draw
            // through it, since a device may pass a new one to every paint.
            currentGraphics = screenGraphics;
            switch (screen) {
                case 0:
                    currentGraphics.setClip(0, 0, screenWidth, screenHeight);
                    currentGraphics.setColor(0);
                    currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    // Centres the 199x64 loading frame at (20, 128), then steps to the next of the
                    // three frames.
                    currentGraphics.drawImage(loadingFrames[loadingFrame], (screenWidth - 199) / 2, (screenHeight - 64) / 2, 0);
                    loadingFrame++;
                    if (loadingFrame > 2) {
                        loadingFrame = 0;
                    }
                    break;
                case 1:
                    try {
                        // Intro images load on first use. A failed load is ignored and leaves that
                        // slot null.
                        for (int i = 0; i < 3; i++) {
                            if (renwuImages[i] == null) {
                                renwuImages[i] = Image.createImage("/renwu" + i + ".png");
                            }
                        }
                        for (int i = 0; i < 2; i++) {
                            if (shakeImages[i] == null) {
                                shakeImages[i] = Image.createImage("/" + i + ".png");
                            }
                        }
                        for (int i = 0; i < 2; i++) {
                            if (pinshenImages[i] == null) {
                                pinshenImages[i] = Image.createImage("/pinshen" + i + ".png");
                            }
                        }
                    } catch (Exception e) {
                    }

                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    // Limits drawing to the middle half of the screen, y 80 to 240, while the
                    // background is drawn.
                    screenGraphics.setClip(0, screenHeight / 4, screenWidth, screenHeight / 2);
                    screenGraphics.drawImage(helpBackground, 0, 0, 0);
                    // animFrame drives a timeline. Frames 0-14 slide the two halves in from both
                    // edges at 6 pixels per frame, 15-17 at 10 pixels, 18-24 shake them, 25-29
                    // hold them side by side and 30-50 slide them apart. 51-55 add nothing, then
                    // the characters and the title appear in layers. From frame 110 the any-key
                    // prompt blinks and waitForKey accepts a key.
                    if (animFrame < 15) {
                        // At frame 14 the left half sits at x = 84 minus its width and the right
                        // half at 240 - 84 = 156. Frame 15 continues from 90 and 150.
                        screenGraphics.setClip(-shakeImages[1].getWidth() + animFrame * 6, screenHeight / 4, 240, 170);
                        screenGraphics.drawImage(shakeImages[1], -shakeImages[1].getWidth() + animFrame * 6, screenHeight / 4, 0);
                        screenGraphics.setClip(screenWidth - animFrame * 6, screenHeight / 4, 240, 170);
                        screenGraphics.drawImage(shakeImages[0], screenWidth - animFrame * 6, screenHeight / 4, 0);
                    } else if (animFrame < 18) {
                        screenGraphics.setClip(-shakeImages[1].getWidth() + 90 + (animFrame - 15) * 10, screenHeight / 4, 240, 170);
                        screenGraphics.drawImage(shakeImages[1], -shakeImages[1].getWidth() + 90 + (animFrame - 15) * 10, screenHeight / 4, 0);
                        screenGraphics.setClip(screenWidth - 90 - (animFrame - 15) * 10, screenHeight / 4, 240, 170);
                        screenGraphics.drawImage(shakeImages[0], screenWidth - 90 - (animFrame - 15) * 10, screenHeight / 4, 0);
                    } else if (animFrame < 25) {
                        // random shake offsets in -4..4
                        int shakeX = (random.nextInt() >>> 1) % 9 - 4;
                        // >>> 1 clears the sign bit, so % 9 gives 0..8 before 4 is taken off.
                        int shakeY = (random.nextInt() >>> 1) % 9 - 4;
                        screenGraphics.setClip(shakeX, screenHeight / 4 + shakeY, 240, 170);
                        screenGraphics.drawImage(shakeImages[1], shakeX, screenHeight / 4 + shakeY, 0);
                        screenGraphics.setClip(screenWidth / 2 + shakeX, screenHeight / 4 + shakeY, 240, 170);
                        screenGraphics.drawImage(shakeImages[0], screenWidth / 2 + shakeX, screenHeight / 4 + shakeY, 0);
                    } else if (animFrame < 30) {
                        screenGraphics.setClip(0, screenHeight / 4, 240, 170);
                        screenGraphics.drawImage(shakeImages[1], 0, screenHeight / 4, 0);
                        screenGraphics.setClip(screenWidth / 2, screenHeight / 4, 240, 170);
                        screenGraphics.drawImage(shakeImages[0], screenWidth / 2, screenHeight / 4, 0);
                    } else if (animFrame < 51) {
                        screenGraphics.setClip(-(animFrame - 30) * 6, screenHeight / 4, 240, 170);
                        screenGraphics.drawImage(shakeImages[1], -(animFrame - 30) * 6, screenHeight / 4, 0);
                        screenGraphics.setClip(screenWidth / 2 + (animFrame - 30) * 6, screenHeight / 4, 240, 170);
                        screenGraphics.drawImage(shakeImages[0], screenWidth / 2 + (animFrame - 30) * 6, screenHeight / 4, 0);
                    } else if (animFrame > 55 && animFrame < 70) {
                        screenGraphics.setClip(0, screenHeight - 250, 240, 170);
                        // Anchor 17 is HCENTER | TOP, so each character image is centred on x 120
                        // with its top at y 70.
                        screenGraphics.drawImage(renwuImages[1], screenWidth / 2, screenHeight - 250, 17);
                    } else if (animFrame >= 70 && animFrame < 85) {
                        screenGraphics.setClip(0, screenHeight - 250, 240, 170);
                        screenGraphics.drawImage(renwuImages[0], screenWidth / 2, screenHeight - 250, 17);
                        screenGraphics.setClip(0, screenHeight - 250, 240, 170);
                        screenGraphics.drawImage(renwuImages[1], screenWidth / 2, screenHeight - 250, 17);
                    } else if (animFrame >= 85 && animFrame < 90) {
                        screenGraphics.setClip(0, screenHeight - 250, 240, 170);
                        screenGraphics.drawImage(renwuImages[0], screenWidth / 2, screenHeight - 250, 17);
                        screenGraphics.setClip(0, screenHeight - 250, 240, 170);
                        screenGraphics.drawImage(renwuImages[2], screenWidth / 2, screenHeight - 250, 17);
                        screenGraphics.setClip(0, screenHeight - 250, 240, 170);
                        screenGraphics.drawImage(renwuImages[1], screenWidth / 2, screenHeight - 250, 17);
                    } else if (animFrame >= 90 && animFrame < 105) {
                        screenGraphics.setClip(0, screenHeight - 250, 240, 170);
                        screenGraphics.drawImage(renwuImages[0], screenWidth / 2, screenHeight - 250, 17);
                        screenGraphics.setClip(0, screenHeight - 250, 240, 170);
                        screenGraphics.drawImage(renwuImages[2], screenWidth / 2, screenHeight - 250, 17);
                        screenGraphics.setClip(0, screenHeight - 250, 240, 170);
                        screenGraphics.drawImage(renwuImages[1], screenWidth / 2, screenHeight - 250, 17);
                        screenGraphics.setClip((screenWidth - pinshenImages[0].getWidth()) / 2, screenHeight / 2, 200, 68);
                        screenGraphics.drawImage(pinshenImages[0], (screenWidth - pinshenImages[0].getWidth()) / 2, screenHeight / 2, 0);
                        // A clip that widens 18 pixels per frame reveals the second title image
                        // over the first: 0 pixels wide at frame 90 and 252 at frame 104.
                        screenGraphics.setClip((screenWidth - pinshenImages[0].getWidth()) / 2, screenHeight / 2, (animFrame - 90) * 18, 68);
                        screenGraphics.drawImage(pinshenImages[1], (screenWidth - pinshenImages[0].getWidth()) / 2, screenHeight / 2, 0);
                    } else if (animFrame >= 105 && animFrame < 110) {
                        screenGraphics.setClip(0, screenHeight - 250, 240, 170);
                        screenGraphics.drawImage(renwuImages[0], screenWidth / 2, screenHeight - 250, 17);
                        screenGraphics.setClip(0, screenHeight - 250, 240, 170);
                        screenGraphics.drawImage(renwuImages[2], screenWidth / 2, screenHeight - 250, 17);
                        screenGraphics.setClip(0, screenHeight - 250, 240, 170);
                        screenGraphics.drawImage(renwuImages[1], screenWidth / 2, screenHeight - 250, 17);
                        screenGraphics.setClip((screenWidth - pinshenImages[0].getWidth()) / 2, screenHeight / 2, 200, 68);
                        screenGraphics.drawImage(pinshenImages[0], (screenWidth - pinshenImages[0].getWidth()) / 2, screenHeight / 2, 0);
                        screenGraphics.setClip((screenWidth - pinshenImages[0].getWidth()) / 2, screenHeight / 2, 200, 68);
                        screenGraphics.drawImage(pinshenImages[1], (screenWidth - pinshenImages[0].getWidth()) / 2, screenHeight / 2, 0);
                    } else if (animFrame >= 110) {
                        screenGraphics.setClip(0, screenHeight - 250, 240, 170);
                        screenGraphics.drawImage(renwuImages[0], screenWidth / 2, screenHeight - 250, 17);
                        screenGraphics.setClip(0, screenHeight - 250, 240, 170);
                        screenGraphics.drawImage(renwuImages[2], screenWidth / 2, screenHeight - 250, 17);
                        screenGraphics.setClip(0, screenHeight - 250, 240, 170);
                        screenGraphics.drawImage(renwuImages[1], screenWidth / 2, screenHeight - 250, 17);
                        screenGraphics.setClip((screenWidth - pinshenImages[0].getWidth()) / 2, screenHeight / 2, 200, 68);
                        screenGraphics.drawImage(pinshenImages[0], (screenWidth - pinshenImages[0].getWidth()) / 2, screenHeight / 2, 0);
                        screenGraphics.setClip((screenWidth - pinshenImages[0].getWidth()) / 2, screenHeight / 2, 200, 68);
                        screenGraphics.drawImage(pinshenImages[1], (screenWidth - pinshenImages[0].getWidth()) / 2, screenHeight / 2, 0);
                        pulseFrame++;
                        if (pulseFrame >= 5) {
                            pulseFrame = 0;
                        }
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        // blinkPhase counts 0..4, so the prompt at x 48 shows on three frames out
                        // of five.
                        blinkPhase = (byte) (++blinkPhase % 5);
                        if (blinkPhase < 3) {
                            screenGraphics.drawImage(anykeyImage, (screenWidth - 144) / 2, 250, 0);
                        }
                    }

                    // Keeps counting past 110. waitForKey sets it back to 0 when the intro gives
                    // way to the menu.
                    animFrame++;
                    break;
                case 2:
                    drawMainMenu(screenGraphics);
                    break;
                case 3: {
                    try {
                        if (dipaiImage == null) {
                            dipaiImage = Image.createImage("/dipai.png");
                        }
                    } catch (Exception e) {
                    }

                    currentGraphics.setClip(0, 0, 240, 320);
                    currentGraphics.drawImage(backgroundImage, 0, 0, 20);
                    currentGraphics.setFont(menuFont);
                    currentGraphics.setColor(0);
                    currentGraphics.drawImage(gameScoreImage, 0, 0, 0);

                    // Coins are drawn as a sign cell (source x 100 of the number strip), present
                    // only when coins are negative, followed by the absolute value, since
                    // drawNumber draws only non-negative numbers.
                    if (coins < 0) {
                        drawImageRegion(currentGraphics, numberImages[2], 25, 20, 100, 0, 10, 19);
                    }

                    drawNumber(currentGraphics, 37, 20, Math.abs(coins));
                    drawNumber(currentGraphics, 200, 8, baseBid);
                    drawNumber(currentGraphics, 200, 27, multiplier);
                    // The right opponent uses role (roleIndex + 1) % 3 and the left one (roleIndex
                    // + 2) % 3. With roleIndex 2, the right is 0 and the left is 1.
                    int nextRole = roleIndex + 1;
                    int rightRole = nextRole > 2 ? 0 : nextRole;
                    int afterRight = rightRole + 1;
                    int leftRole = afterRight > 2 ? 0 : afterRight;
                    currentGraphics.setClip(181, 60, 70, 184);
                    // Transform 2 mirrors the right opponent's sprite horizontally.
                    currentGraphics.drawRegion(roleSprites[rightRole], 0, 0, 70, 184, 2, 181, 60, 0);
                    currentGraphics.setClip(0, 50, 70, 184);
                    currentGraphics.drawImage(roleSprites[leftRole], 0, 50, 0);
                    // The hat marks the landlord: bottom left for seat 0, upper right for seat 1
                    // and upper left for seat 2.
                    if (landlordShown) {
                        switch (landlordSeat) {
                            case 0:
                                currentGraphics.setClip(5, screenHeight - 40, 17, 17);
                                currentGraphics.drawImage(hatImage, 5, screenHeight - 40, 0);
                                break;
                            case 1:
                                currentGraphics.setClip(200, 80, 17, 17);
                                currentGraphics.drawImage(hatImage, 200, 80, 0);
                                break;
                            case 2:
                                currentGraphics.setClip(20, 80, 17, 17);
                                currentGraphics.drawImage(hatImage, 20, 80, 0);
                                break;
                            default:
                                break;
                        }
                    }

                    // While cards are dealt, cardImages[2] jumps between three spots around the
                    // centre card, one spot per frame, in the order right, below, left.
                    if (phase == 2) {
                        currentGraphics.setClip(110, 200, 23, 21);
                        currentGraphics.drawImage(cardImages[1], 110, 200, 20);
                        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
                        ringFrame++;
                        switch (ringFrame % 3) {
                            case 0:
                                currentGraphics.setClip(0, 0, screenWidth, screenHeight);
                                currentGraphics.drawImage(cardImages[2], 140, 200, 20);
                                break;
                            case 1:
                                currentGraphics.setClip(0, 0, screenWidth, screenHeight);
                                currentGraphics.drawImage(cardImages[2], 110, 230, 20);
                                break;
                            case 2:
                                currentGraphics.setClip(0, 0, screenWidth, screenHeight);
                                currentGraphics.drawImage(cardImages[2], 80, 200, 20);
                                break;
                            default:
                                break;
                        }
                    }

                    for (int i = 0; i < 3; i++) {
                        seats[i].drawPlayed(screenGraphics);
                    }
                    // Hands stay hidden while cards are dealt (2), before dealing (8, 9) and in
                    // the pause menu (7).
                    if (phase != 2 && phase != 8 && phase != 9 && phase != 7) {
                        seats[0].drawHand(currentGraphics);
                        seats[1].drawPileRight(currentGraphics);
                        seats[2].drawPileLeft(currentGraphics);
                    }
                    currentGraphics.drawImage(dipaiImage, 101, 12, 0);
                    currentGraphics.drawImage(dipaiImage, 121, 12, 0);
                    currentGraphics.drawImage(dipaiImage, 141, 12, 0);
                    // Each of the first two bomb animations reads 150x150 frames that sit side by
                    // side in one strip. It shows 8 frames, effectFrame 0..7, then clears its
                    // flag. paint sleeps 200 ms per frame, so one animation holds paint for about
                    // 1.6 s.
                    if (showBombOne) {
                        if (bomb0Image == null) {
                            bomb0Image = loadImage("/cartoon/bomb_0.png");
                        }

                        drawImageRegion(currentGraphics, bomb0Image, 45, 85, 150 * effectFrame, 0, 150, 150);

                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        effectFrame++;
                        if (effectFrame > 7) {
                            effectFrame = 0;
                            showBombOne = false;
                        }
                    }

                    if (showBombTwo) {
                        if (bomb2Image == null) {
                            bomb2Image = loadImage("/cartoon/bomb_2.png");
                        }

                        drawImageRegion(currentGraphics, bomb2Image, 45, 85, 150 * effectFrame, 0, 150, 150);

                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        effectFrame++;
                        if (effectFrame > 7) {
                            effectFrame = 0;
                            showBombTwo = false;
                        }
                    }

                    // This animation has 9 frames of 105x94, so its flag clears after effectFrame
                    // 8.
                    if (showBombThree) {
                        if (bomb3Image == null) {
                            bomb3Image = loadImage("/cartoon/bomb_3.png");
                        }

                        drawImageRegion(currentGraphics, bomb3Image, 76, 85, 105 * effectFrame, 0, 105, 94);

                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        effectFrame++;
                        if (effectFrame > 8) {
                            effectFrame = 0;
                            showBombThree = false;
                        }
                    }

                    screenGraphics.setClip(0, screenHeight - footerImage.getHeight(), footerImage.getWidth(), footerImage.getHeight());
                    currentGraphics.drawImage(footerImage, -9, screenHeight - footerImage.getHeight(), 20);
                    switch (phase) {
                        case 2:
                            // Reveals the player's cards one at a time; the number shown is
                            // stepCounter / stepInterval.
                            if (stepCounter / stepInterval < seats[0].tiles.size()) {
                                seats[0].drawDeal(currentGraphics, stepCounter / stepInterval);
                            }
                            break;
                        case 3:
                            // An empty played list means seat 1 passed, so the pass message is
                            // drawn. Otherwise its played cards and its pile are drawn.
                            if (seats[1].playedFlags.size() == 0) {
                                drawDialog(screenGraphics, messageX, messageY);
                                break;
                            }
                            seats[1].drawPlayed(screenGraphics);
                            seats[1].drawPileRight(currentGraphics);
                            break;
                        case 4:
                            if (seats[2].playedFlags.size() == 0) {
                                drawDialog(screenGraphics, messageX, messageY);
                                break;
                            }
                            seats[2].drawPileLeft(currentGraphics);
                            currentGraphics.setClip(0, 0, screenWidth, screenHeight);
                            seats[2].drawPlayed(currentGraphics);
                            break;
                        case 6:
                            seats[0].drawHand(currentGraphics);
                            seats[1].drawHand(currentGraphics);
                            seats[2].drawHand(currentGraphics);
                            break;
                        case 7:
                            currentGraphics.setClip(0, 0, screenWidth, screenHeight);
                            currentGraphics.drawImage(backgroundImage, 0, 0, 20);
                            currentGraphics.drawImage(resultImages[4], (screenWidth - 117) / 2, (screenHeight - 127) / 2, 0);
                            // The pause cursor moves 25 pixels per entry and is turned 90 degrees
                            // by transform 5.
                            currentGraphics.setClip((screenWidth - 117) / 2 + 110, (screenHeight - 127) / 2 + 20 + 25 * pauseMenuIndex, 14, 13);
                            currentGraphics.drawRegion(cursorImage, 0, 0, 14, 13, 5, (screenWidth - 117) / 2 + 110,
                                    (screenHeight - 127) / 2 + 20 + 25 * pauseMenuIndex, 0);
                            break;
                        case 9:
                            if (pauseCounter < pauseLimit) {
                                drawDialog(screenGraphics, messageX, messageY);
                            }
                            break;
                        case 10:
                            drawDialog(screenGraphics, messageX, messageY);
                            break;
                        // Result panel. roundResult 0 shows resultImages[1]. roundResult 1 plays
                        // bomb_1 as 240-pixel frames shifted left each paint, with a 100 ms sleep
                        // per frame, then shows resultImages[2]. Here effectFrame loops 0..7 for
                        // as long as the panel stays up.
                        case 11: {
                            if (bomb1Image == null) {
                                bomb1Image = loadImage("/cartoon/bomb_1.png");
                            }

                            int panelX = (screenWidth - resultImages[0].getWidth()) / 2;
                            int panelY = (screenHeight - resultImages[0].getHeight()) / 2;
                            currentGraphics.setClip(panelX, panelY + 18, resultImages[0].getWidth(), resultImages[0].getHeight());
                            currentGraphics.drawImage(resultImages[0], panelX, panelY + 18, 20);
                            switch (roundResult) {
                                case 0:
                                    currentGraphics.setClip(0, 0, screenWidth, screenHeight);
                                    currentGraphics.drawImage(resultImages[1], panelX + 30, 112, 20);
                                    break;
                                case 1:
                                    currentGraphics.setClip(0, 0, screenWidth, screenHeight);
                                    currentGraphics.drawImage(bomb1Image, 0 - 240 * effectFrame, 0, 0);

                                    try {
                                        Thread.sleep(100L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    effectFrame++;
                                    if (effectFrame > 7) {
                                        effectFrame = 0;
                                    }

                                    currentGraphics.drawImage(resultImages[2], panelX + 30, 112, 20);
                                    break;
                                default:
                                    break;
                            }

                            // Rows sit 28 pixels apart from y 142. Seat 0 goes on row roleIndex,
                            // and seats 1 and 2 go on the next rows with wrapping, so roleIndex 2
                            // gives rows 2, 0, 1.
                            int row = roleIndex;
                            // Source x 100 is the cell drawn before a loss, and 110 the cell drawn
                            // before a gain or zero. Either goes left of the amount.
                            if (seats[0].coinChange < 0) {
                                drawImageRegion(currentGraphics, numberImages[2], 138, 142 + row * 28, 100, 0, 10, 19);
                            } else {
                                drawImageRegion(currentGraphics, numberImages[2], 138, 142 + row * 28, 110, 0, 10, 19);
                            }

                            drawNumber(currentGraphics, 150, 142 + row * 28, Math.abs(seats[0].coinChange));
                            // The bar that marks the player's row steps 26 pixels per row from y
                            // 135.
                            currentGraphics.setClip(panelX + 5, 135 + row * 26, 113, 32);
                            currentGraphics.drawImage(resultImages[3], panelX + 5, 135 + row * 26, 0);
                            int secondRow = row < 2 ? row + 1 : 0;
                            if (seats[1].coinChange < 0) {
                                drawImageRegion(currentGraphics, numberImages[2], 138, 142 + secondRow * 28, 100, 0, 10, 19);
                            } else {
                                drawImageRegion(currentGraphics, numberImages[2], 138, 142 + secondRow * 28, 110, 0, 10, 19);
                            }

                            drawNumber(currentGraphics, 150, 142 + secondRow * 28, Math.abs(seats[1].coinChange));
                            int thirdRow = secondRow < 2 ? secondRow + 1 : 0;
                            if (seats[2].coinChange < 0) {
                                drawImageRegion(currentGraphics, numberImages[2], 138, 142 + thirdRow * 28, 100, 0, 10, 19);
                            } else {
                                drawImageRegion(currentGraphics, numberImages[2], 138, 142 + thirdRow * 28, 110, 0, 10, 19);
                            }

                            drawNumber(currentGraphics, 150, 142 + thirdRow * 28, Math.abs(seats[2].coinChange));
                            currentGraphics.setClip(0, screenHeight - 20, screenWidth, 20);
                            currentGraphics.drawImage(buttonImages[5], 0, screenHeight - 18, 0);
                            currentGraphics.drawImage(buttonImages[1], screenWidth - 30, screenHeight - 18, 0);
                            break;
                        }
                        case 12:
                            if (pauseCounter < pauseLimit) {
                                drawDialog(screenGraphics, messageX, messageY);
                            }
                            break;
                        case 13:
                            drawDialog(screenGraphics, messageX, messageY);
                            break;
                        case 16:
                            drawBidButtons(currentGraphics);
                            break;
                        case 17:
                            drawDialog(screenGraphics, messageX, messageY);
                            break;
                        case 19:
                            // Item-help panel: a white frame, a filled panel and the help text
                            // with its continue hint. The text is drawn from dialogY, which
                            // updateDialog scrolls.
                            currentGraphics.setClip(dialogX, dialogTop, dialogInnerWidth + 2, dialogInnerHeight + 2);
                            currentGraphics.setColor(16777215);
                            currentGraphics.drawRect(dialogX, dialogTop, dialogInnerWidth + 1, dialogInnerHeight + 1);
                            currentGraphics.setColor(1341610);
                            currentGraphics.fillRect(dialogX + 2, dialogTop + 2, dialogInnerWidth - 2, dialogInnerHeight - 2);
                            TextLayout.drawText(currentGraphics, new StringBuffer().append(itemHelpText).append("\n按任意键继续").toString(),
                                    dialogX + 3, dialogY, dialogInnerWidth, 20, 16773565, smallFont);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 4:
                    drawHelpPage(screenGraphics, gameIntro, 0);
                    break;
                // Music prompt that handles its own keys inside paint. Soft key 15 turns music off
                // and 16 turns it on; either one sets screen 0.
                case 39:
                    currentGraphics.setColor(0);
                    currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    currentGraphics.setClip(0, 0, screenWidth, screenHeight);
                    currentGraphics.setColor(255, 255, 255);
                    currentGraphics.drawString("开启音乐?", screenWidth / 2, screenHeight / 2, 17);
                    currentGraphics.drawString("开启", 0, screenHeight, 36);
                    currentGraphics.drawString("关闭", screenWidth, screenHeight, 40);
                    if (keyState[15] > 0) {
                        soundOn = false;
                        musicPlayer.stop();
                        screen = 0;
                    }

                    if (keyState[16] > 0) {
                        soundOn = true;
                        musicPlayer.start();
                        screen = 0;
                    }
                    break;
                case 44:
                    drawHelpPage(screenGraphics, publisherInfo, 1);
                    break;
                case 55:
                    screenGraphics.setColor(0);
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    // Sound settings. The cursor sits at x 97 for on or x 177 for off, at y 208.
                    // Keys are handled in run.
                    screenGraphics.drawImage(helpImages[3], (screenWidth - 125) / 2, 10, 0);
                    screenGraphics.drawImage(helpImages[2], (screenWidth - 125) / 2, (screenHeight - 140) / 2, 0);
                    screenGraphics.drawRegion(cursorImage, 0, 0, 14, 13, 5, (screenWidth - 125) / 2 + 40 + optionIndex * 80,
                            (screenHeight - 140) / 2 + 118, 0);
                    screenGraphics.drawImage(buttonImages[7], 0, screenHeight - 18, 0);
                    screenGraphics.drawImage(buttonImages[2], screenWidth - 30, screenHeight - 18, 0);
                    break;
                // Return-to-menu prompt over the last.png backdrop; run handles its keys.
                case 58:
                    if (exitImage == null) {
                        try {
                            exitImage = Image.createImage("/last.png");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    screenGraphics.drawImage(exitImage, 0, 0, 0);
                    screenGraphics.drawRect(0, 0, screenWidth, screenHeight);
                    screenGraphics.setFont(proportionalFont);
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(255, 255, 255);
                    screenGraphics.drawString("是否返回主菜单？", screenWidth >> 1, screenHeight >> 1, 17);
                    screenGraphics.drawString("确认", 1, screenHeight - 1 - 40, 36);
                    screenGraphics.drawString("返回", screenWidth - 1, screenHeight - 1 - 40, 40);
                    break;
                case 66: {
                    if (exitImage == null) {
                        try {
                            exitImage = Image.createImage("/last.png");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    screenGraphics.drawImage(exitImage, 0, 0, 0);
                    screenGraphics.setColor(255, 255, 255);
                    // Centres one line of text vertically in the 320-pixel panel. The next two
                    // prompts centre two and three lines the same way.
                    int textY = (panelHeight - proportionalFont.getHeight()) / 2;
                    screenGraphics.drawString("确定退出吗？", panelWidth / 2, textY, 17);
                    screenGraphics.drawString("否", 3, panelHeight - proportionalFont.getHeight() - 3, 20);
                    screenGraphics.drawString("是", panelWidth - 1 * proportionalFont.getHeight() - 3, panelHeight - proportionalFont.getHeight() - 3, 20);
                    break;
                }
                case 77: {
                    if (exitImage == null) {
                        try {
                            exitImage = Image.createImage("/last.png");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    screenGraphics.drawImage(exitImage, 0, 0, 0);
                    screenGraphics.setColor(255, 255, 255);
                    int textY = (panelHeight - (proportionalFont.getHeight() << 1)) / 2;
                    screenGraphics.drawString("是否进入更多游戏", panelWidth / 2, textY, 17);
                    screenGraphics.drawString("频道并退出游戏", panelWidth / 2, textY + proportionalFont.getHeight(), 17);
                    screenGraphics.drawString("确定", 3, panelHeight - proportionalFont.getHeight() - 3, 20);
                    screenGraphics.drawString("返回", panelWidth - 2 * proportionalFont.getHeight() - 3, panelHeight - proportionalFont.getHeight() - 3, 20);
                    break;
                }
                case 88: {
                    if (exitImage == null) {
                        try {
                            exitImage = Image.createImage("/last.png");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    screenGraphics.drawImage(exitImage, 0, 0, 0);
                    screenGraphics.setColor(255, 255, 255);
                    int textY = (panelHeight - proportionalFont.getHeight() * 3) / 2;
                    screenGraphics.drawString("更多精彩游戏", panelWidth / 2, textY, 17);
                    screenGraphics.drawString("尽在游戏频道", panelWidth / 2, textY + proportionalFont.getHeight(), 17);
                    screenGraphics.drawString("wap.games.example", panelWidth / 2, textY + (proportionalFont.getHeight() << 1), 17);
                    screenGraphics.drawString("确定", 3, panelHeight - proportionalFont.getHeight() - 3, 20);
                    screenGraphics.drawString("退出", panelWidth - 2 * proportionalFont.getHeight() - 3, panelHeight - proportionalFont.getHeight() - 3, 20);
                    break;
                }
                // Role choice. roleImages[5] is the backdrop, roleImages[roleIndex] the chosen
                // character and roleImages[4] the arrow, drawn on both sides and mirrored by
                // transform 2 on the right.
                case 123:
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.drawImage(roleImages[5], 0, 0, 0);
                    screenGraphics.drawImage(roleImages[roleIndex], 0, 0, 0);
                    screenGraphics.drawImage(roleImages[4], 40, 60, 0);
                    screenGraphics.drawRegion(roleImages[4], 0, 0, 32, 27, 2, 168, 60, 0);
                    screenGraphics.drawImage(buttonImages[7], 5, screenHeight - 16 - 5, 0);
                    screenGraphics.drawImage(buttonImages[2], screenWidth - 35, screenHeight - 16 - 5, 0);
                    break;
                // Item screen. It uses the same score and opponent layout as the table, then draws
                // the owned list or the shop depending on subMode; subMode 2 draws no extra panel.
                case 124: {
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    screenGraphics.drawImage(gameScoreImage, 0, 0, 0);
                    if (coins < 0) {
                        drawImageRegion(screenGraphics, numberImages[2], 25, 20, 100, 0, 10, 19);
                    }
                    drawNumber(screenGraphics, 37, 20, Math.abs(coins));
                    int nextRole = roleIndex + 1;
                    int rightRole = nextRole > 2 ? 0 : nextRole;
                    int afterRight = rightRole + 1;
                    int leftRole = afterRight > 2 ? 0 : afterRight;
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.drawRegion(roleSprites[rightRole], 0, 0, 70, 184, 2, 181, 60, 0);
                    currentGraphics.drawImage(roleSprites[leftRole], 0, 50, 0);
                    switch (subMode) {
                        case 0:
                            drawItemList(screenGraphics);
                            break;
                        case 1:
                            drawMenuChoices(screenGraphics);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // Carries out a quit set by handleExitDialog or handleQuitDialog: it stops run's loop and
        // asks the MIDlet to quit. menuIndex is 4 when the prompt was reached through the fifth
        // main menu entry.
        if (menuIndex == 4 && quitRequested) {
            lastCombo = null;
            runState = 0;
            SK_MIDlet.quitApp();
        }
    }

    /**
     * Game loop on the thread that the constructor starts. Each tick applies the keys and timers
     * of the current screen. Then repaint and serviceRepaints make paint draw the result before
     * the next tick, and the thread sleeps out the rest of frameDelay. The loop ends when runState
     * becomes 0.
     */
    public final void run() {
        while (runState != 0) {
            frameStartTime = System.currentTimeMillis();
            switch (screen) {
                case 0:
                    // resources are loaded a few at a time while the loading screen animates
                    switch (++initStep) {
                        case 2:
                            hanziImage = loadImage("/goble_pic/hanzi.png");
                            backgroundImage = loadImage("/goble_pic/bg.png");
                            helpBackground = loadImage("/goble_pic/helpbg.png");
                            break;
                        case 3:
                            cursorImage = loadImage("/goble_pic/mk.png");
                            giveUpImage = loadImage("/giveup.png");
                            break;
                        case 4:
                            gameScoreImage = loadImage("/goble_pic/gamescore.png");
                            footerImage = loadImage("/m.png");
                            break;
                        case 5:
                            resultImages = new Image[5];
                            for (int i = 0; i < resultImages.length; i++) {
                                resultImages[i] = loadImage("/newgame/result_" + i + ".png");
                            }
                            break;
                        case 6:
                            roleSprites = new Image[3];
                            numberImages = new Image[3];
                            for (int i = 0; i < roleSprites.length; i++) {
                                roleSprites[i] = loadImage("/goble_pic/role_" + i + ".png");
                            }
                            for (int i = 0; i < numberImages.length; i++) {
                                numberImages[i] = loadImage("/newgame/num_" + i + ".png");
                            }
                            break;
                        case 7:
                            helpImages = new Image[4];
                            for (int i = 0; i < helpImages.length; i++) {
                                helpImages[i] = loadImage("/goble_pic/help_" + i + ".png");
                            }
                            break;
                        case 8:
                            // All images are loaded by now, so the intro starts. Keys pressed
                            // while loading are dropped.
                            setScreen(1);
                            clearKeys();
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    waitForKey();
                    break;
                case 2:
                    if (lastMenuX > idleThreshold) {
                        idleTicks++;
                        if (idleTicks > 2147483634) {
                            idleTicks = 0;
                        }
                    }

                    // Up or left moves the menu back one row, and down or right moves it forward,
                    // wrapping between 0 and 5. If both directions are pressed, up or left wins.
                    if (keyState[0] <= 0 && keyState[2] <= 0) {
                        if (keyState[1] > 0 || keyState[3] > 0) {
                            menuIndex++;
                            clearKeys();
                            idleTicks = 0;
                            lastMenuX = screenWidth;
                            menuIndex = menuIndex > mainMenuItems.length - 1 ? 0 : menuIndex;
                        }
                    } else {
                        menuIndex--;
                        clearKeys();
                        idleTicks = 0;
                        lastMenuX = screenWidth;
                        menuIndex = menuIndex < 0 ? mainMenuItems.length - 1 : menuIndex;
                    }

                    // Only fire or soft key 16 opens the selected entry.
                    if (keyState[4] <= 0 && keyState[16] <= 0) {
                        break;
                    }
                    switch (menuIndex) {
                        case 0:
                            // Centres dialogImage horizontally and puts it 5 pixels above the
                            // vertical centre, (320 - h - 10) / 2, for every message of the coming
                            // game.
                            messageX = (screenWidth - dialogImage.getWidth()) / 2;
                            messageY = (screenHeight - dialogImage.getHeight() - 10) / 2;
                            // Starting a game goes through role choice on screen 123 and then the
                            // item list.
                            setScreen(123);
                            break;
                        case 1:
                            setScreen(4);
                            break;
                        case 2:
                            setScreen(44);
                            break;
                        case 3:
                            setScreen(55);
                            break;
                        case 4:
                            setScreen(77);
                            break;
                        case 5:
                            setScreen(66);
                            break;
                        default:
                            break;
                    }
                    clearKeys();
                    idleTicks = 0;
                    break;
                case 3:
                    // Pressing the left soft key opens the pause menu from any table phase except
                    // 7 (already paused), 14 and 11. The interrupted phase is kept in savedPhase.
                    if (keyState[16] == 1 && phase != 7 && phase != 14 && phase != 11) {
                        savedPhase = phase;
                        phase = 7;
                        clearKeys();
                    }

                    switch (phase) {
                        case 0:
                            // computer players take their turn after a short delay
                            waitCounter++;
                            // The move happens on the seventh tick after the phase that handed
                            // over the turn reset waitCounter.
                            if (waitCounter > waitLimit) {
                                if (phase != 11) {
                                    // Seat 0 makes no move here; the hand-off below takes it to
                                    // phase 1.
                                    if (activeSeat != 0) {
                                        // If the last combo on the table is this seat's own, the
                                        // others passed, and the seat leads with chooseLeadCombo.
                                        // Otherwise findResponse looks for a play that answers
                                        // lastCombo.
                                        if (lastSeat == activeSeat) {
                                            CardCombo combo = CardRules.chooseLeadCombo(seats[activeSeat]);
                                            CardRules.playCombo(combo, seats[activeSeat]);
                                            // Types 5 and 6 double multiplier and start a bomb
                                            // animation. A type 1 combo of 5 or more cards only
                                            // starts the third animation. Two bombs in a round
                                            // take multiplier from 1 to 4.
                                            if (combo.type == 5) {
                                                multiplier <<= 1;
                                                showBombOne = true;
                                            } else if (combo.type == 6) {
                                                multiplier <<= 1;
                                                showBombTwo = true;
                                            } else if (combo.type == 1 && combo.length >= 5) {
                                                showBombThree = true;
                                            }
                                            lastCombo = combo;
                                            lastSeat = activeSeat;
                                            // The first seat to empty its hand ends the round:
                                            // coins are settled once, and phase 13 shows the end
                                            // message.
                                            if (seats[activeSeat].tiles.size() == 0 && firstOutSeat == -1) {
                                                firstOutSeat = activeSeat;
                                                computeCoinChanges();
                                                phase = 13;
                                            }
                                        } else {
                                            HandAnalyzer response;
                                            if ((response = CardRules.findResponse(lastCombo, seats[activeSeat], lastSeat)) != null) {
                                                CardRules.playCombo(response.tileSource, seats[activeSeat]);
                                                if (response.tileSource.type == 5) {
                                                    multiplier <<= 1;
                                                    showBombOne = true;
                                                } else if (response.tileSource.type == 6) {
                                                    multiplier <<= 1;
                                                    showBombTwo = true;
                                                } else if (response.tileSource.type == 1 && response.tileSource.length >= 5) {
                                                    showBombThree = true;
                                                }
                                                lastCombo = response.tileSource;
                                                lastSeat = activeSeat;
                                                if (seats[activeSeat].tiles.size() == 0 && firstOutSeat == -1) {
                                                    firstOutSeat = activeSeat;
                                                    computeCoinChanges();
                                                    phase = 13;
                                                }
                                            } else {
                                                // No answer means a pass. The seat's played cards
                                                // are cleared, so paint shows the pass message in
                                                // phase 3 or 4. lastCombo and lastSeat stay as they
                                                // are, so play comes back to lastSeat as leader.
                                                seats[activeSeat].playedFlags.removeAllElements();
                                                seats[activeSeat].playedTiles.removeAllElements();
                                            }
                                        }
                                    }
                                    // Hands display to phase 3 for seat 1 or phase 4 for seat 2,
                                    // and that phase passes the turn on. Seat 0 goes straight to
                                    // phase 1.
                                    if (phase != 13) {
                                        if (activeSeat > 2) {
                                            activeSeat = 0;
                                        }
                                        if (activeSeat == 1) {
                                            phase = 3;
                                        } else if (activeSeat == 2) {
                                            phase = 4;
                                        } else if (activeSeat == 0) {
                                            phase = 1;
                                        }
                                    }
                                }
                            }
                            break;
                        case 1:
                            // player's turn: up marks a card, down unmarks it, left/right move the cursor
                            if (keyState[0] == 1 || keyState[0] == 3) {
                                // highlight is the 1-based position of the card cursor.
                                // markedIndices holds 0-based indices in ascending order, with no
                                // duplicates.
                                int alreadyMarked = 0;
                                for (int i = 0; i < seats[0].markedIndices.size(); i++) {
                                    if (CardRules.intAt(seats[0].markedIndices, i) == seats[0].highlight - 1) {
                                        alreadyMarked = 1;
                                        break;
                                    }
                                }
                                if (alreadyMarked == 0) {
                                    int insertAt;
                                    // Finds the first marked index larger than the new one. With
                                    // marks [2, 5] and highlight 4, index 3 is inserted at
                                    // position 1, giving [2, 3, 5].
                                    for (insertAt = 0; insertAt < seats[0].markedIndices.size()
                                            && seats[0].highlight - 1 >= CardRules.intAt(seats[0].markedIndices, insertAt); insertAt++) {
                                    }
                                    seats[0].markedIndices.insertElementAt(new Integer(seats[0].highlight - 1), insertAt);
                                }
                                clearKeys();
                            } else if (keyState[1] == 1 || keyState[1] == 3) {
                                // Down unmarks the card under the cursor if it is marked.
                                for (int i = 0; i < seats[0].markedIndices.size(); i++) {
                                    if (seats[0].highlight - 1 == CardRules.intAt(seats[0].markedIndices, i)) {
                                        seats[0].markedIndices.removeElementAt(i);
                                        break;
                                    }
                                }
                                clearKeys();
                            } else if (keyState[2] != 1 && keyState[2] != 3) {
                                if ((keyState[3] == 1 || keyState[3] == 3) && seats[0].tiles.size() > 0) {
                                    seats[0].highlight++;
                                    clearKeys();
                                }
                            } else if (seats[0].tiles.size() > 0) {
                                seats[0].highlight--;
                                clearKeys();
                            }

                            // Wraps the cursor within 1..size: 0 becomes the last card and size +
                            // 1 becomes the first. An empty hand leaves it at 0.
                            seats[0].highlight = seats[0].highlight <= 0 ? seats[0].tiles.size() : seats[0].highlight;
                            seats[0].highlight = seats[0].highlight > seats[0].tiles.size() ? 1 : seats[0].highlight;

                            // Soft key 15 passes. It works only when another seat made the last
                            // play; phase 10 shows the pass and then gives the turn to seat 1.
                            if (keyState[15] == 1 && lastSeat != 0) {
                                seats[0].playedFlags.removeAllElements();
                                seats[0].playedTiles.removeAllElements();
                                seats[0].markedIndices.removeAllElements();
                                seats[0].highlight = seats[0].tiles.size();
                                phase = 10;
                            }

                            if (keyState[4] == 1 && (seats[0].highlight <= seats[0].tiles.size() || seats[0].tiles.size() <= 0)) {
                                Vector selected = new Vector<>();
                                // Collects the marked cards from the highest index down.
                                for (int i = seats[0].markedIndices.size() - 1; i >= 0; i--) {
                                    int tileIndex = CardRules.intAt(seats[0].markedIndices, i);
                                    selected.addElement(seats[0].tiles.elementAt(tileIndex));
                                }
                                if (selected.size() > 0) {
                                    CardCombo combo;
                                    // An invalid set gives null and nothing is played. The marks
                                    // are cleared below either way.
                                    if ((combo = CardRules.identifyCombo(selected)) != null) {
                                        if (lastCombo == null) {
                                            lastCombo = new CardCombo(0, 0, 0);
                                        }
                                        // When seat 0 made the last play, it leads, so any valid
                                        // combo is compared against an empty table.
                                        if (lastSeat == 0) {
                                            lastCombo = new CardCombo(0, 0, 0);
                                        }
                                        // canBeat compares the new combo with the one on the
                                        // table. On success the bomb effects follow, then the
                                        // marked cards move into the played lists and the turn
                                        // passes to seat 1.
                                        if (CardRules.canBeat(lastCombo, combo) || lastCombo == null) {
                                            if (combo.type == 5) {
                                                multiplier <<= 1;
                                                showBombOne = true;
                                            } else if (combo.type == 6) {
                                                multiplier <<= 1;
                                                showBombTwo = true;
                                            } else if (combo.type == 1 && combo.length >= 5) {
                                                showBombThree = true;
                                            }
                                            seats[0].playedTiles.removeAllElements();
                                            seats[0].playedFlags.removeAllElements();
                                            for (int i = 0; i < seats[0].markedIndices.size(); i++) {
                                                // indices shift left by one for every card already removed
                                                int tileIndex = CardRules.intAt(seats[0].markedIndices, i) - i;
                                                // Marks [1, 4] remove index 1 first, then index 4 -
                                                // 1 = 3, which holds the card that was at 4.
                                                seats[0].playedTiles.addElement(seats[0].tiles.elementAt(tileIndex));
                                                seats[0].playedFlags.addElement(seats[0].tileFlags.elementAt(tileIndex));
                                                seats[0].tiles.removeElementAt(tileIndex);
                                                seats[0].tileFlags.removeElementAt(tileIndex);
                                                if (seats[0].tiles.size() == 0 && firstOutSeat == -1) {
                                                    firstOutSeat = 0;
                                                    computeCoinChanges();
                                                }
                                                // The hand-off to seat 1 through phase 0 is set
                                                // inside the loop, once for each card removed.
                                                phase = 0;
                                                waitCounter = 0;
                                                lastSeat = 0;
                                                activeSeat = 1;
                                            }
                                            lastCombo = combo;
                                        }
                                    }
                                    // Marks are cleared whether or not the play was accepted, and
                                    // the cursor returns to the last card.
                                    seats[0].markedIndices.removeAllElements();
                                    seats[0].highlight = seats[0].tiles.size();
                                }
                            }
                            // If a play emptied a hand, phase 13 replaces the phase 0 hand-off set
                            // above.
                            if (firstOutSeat != -1) {
                                phase = 13;
                            }
                            break;
                        case 2:
                            // With stepInterval 2 and a 17-card hand, dealing moves on to bidding
                            // (phase 16) when stepCounter reaches 34.
                            stepCounter++;
                            if (stepCounter / stepInterval < seats[0].tiles.size()) {
                                phase = 2;
                                break;
                            }
                            phase = 16;
                            stepCounter = 0;
                            break;
                        case 3:
                            // Phase 3 shows seat 1's move for showLimit+1 ticks, then seat 2
                            // takes its turn through phase 0.
                            showTimer++;
                            if (showTimer > showLimit) {
                                showTimer = 0;
                                waitCounter = 0;
                                activeSeat = 2;
                                phase = 0;
                            }
                            break;
                        // Seat 2's move is shown, then seat 0 gets the turn through phase 0, which
                        // passes it to phase 1.
                        case 4:
                            showTimer++;
                            if (showTimer > showLimit) {
                                showTimer = 0;
                                waitCounter = 0;
                                activeSeat = 0;
                                phase = 0;
                            }
                            break;
                        // Shows all three hands for 7 ticks, then goes back to phase 0.
                        case 6:
                            showTimer++;
                            if (showTimer > showLimit) {
                                showTimer = 0;
                                phase = 0;
                            }
                            break;
                        case 7:
                            // Pause menu. Up moves to the previous entry and down to the next,
                            // wrapping within 0..3: resume, help, sound, back to the main menu.
                            // Fire acts on the entry and puts the cursor back on 0.
                            if (keyState[0] != 1 && keyState[0] != 3) {
                                if (keyState[1] == 1 || keyState[1] == 3) {
                                    pauseMenuIndex++;
                                    clearKeys();
                                }
                            } else {
                                pauseMenuIndex--;
                                clearKeys();
                            }
                            pauseMenuIndex = pauseMenuIndex < 0 ? 3 : pauseMenuIndex;
                            pauseMenuIndex = pauseMenuIndex > 3 ? 0 : pauseMenuIndex;
                            if (keyState[4] == 1) {
                                switch (pauseMenuIndex) {
                                    case 0:
                                        phase = savedPhase;
                                        break;
                                    case 1:
                                        returnToGame = true;
                                        setScreen(4);
                                        break;
                                    case 2:
                                        returnToGame = true;
                                        setScreen(55);
                                        break;
                                    case 3:
                                        // Assigned directly, so setScreen's image loading is
                                        // skipped. Screen 58 can go back to the table with phase
                                        // still 7.
                                        screen = 58;
                                        break;
                                    default:
                                        break;
                                }
                                pauseMenuIndex = 0;
                                clearKeys();
                            }
                            break;
                        case 8:
                            // Phase 8 lasts one tick. It moves on to the timed message of phase 9
                            // with pauseCounter already raised by one.
                            phase = 9;
                            pauseCounter++;
                            if (pauseCounter > pauseLimit) {
                                phase = 9;
                                pauseCounter = 0;
                            }
                            break;
                        case 9:
                            pauseCounter++;
                            // The pre-deal message shows while pauseCounter < pauseLimit. After it
                            // passes 16, dealing starts.
                            if (pauseCounter > pauseLimit) {
                                phase = 2;
                                pauseCounter = 0;
                            }
                            break;
                        // Shows the player's pass, then seat 1 moves through phase 0.
                        case 10:
                            showTimer++;
                            if (showTimer > showLimit) {
                                showTimer = 0;
                                waitCounter = 0;
                                activeSeat = 1;
                                phase = 0;
                            }
                            break;
                        case 11:
                            // On the result page, soft key 15 opens the item list, and soft key 16
                            // deals a new round at once.
                            if (keyState[15] != 0) {
                                setScreen(124);
                                clearKeys();
                                break;
                            }
                            if (keyState[16] != 0) {
                                resetRound();
                                clearKeys();
                            }
                            break;
                        case 12:
                            pauseCounter++;
                            if (pauseCounter > pauseLimit) {
                                // After the landlord message the landlord leads. The player goes
                                // straight to phase 1; a computer seat plays in phase 0, where
                                // lastSeat equals activeSeat, so it leads.
                                if (activeSeat == 0) {
                                    phase = 1;
                                } else {
                                    phase = 0;
                                }
                                pauseCounter = 0;
                            }
                            break;
                        case 13:
                            // Keys are cleared every tick in this phase, so only a fire press made
                            // since the previous tick confirms. Coins are updated by seat 0's
                            // coin change and saved before the result page.
                            if (keyState[4] == 1) {
                                coins += seats[0].coinChange;
                                CoinStorage coinStorage = new CoinStorage();
                                coinStorage.saveCoins(coins);
                                coinStorage.close();
                                landlordShown = false;
                                phase = 11;
                            }
                            clearKeys();
                            break;
                        case 14:
                            // Phase 14 navigation. Up or left steps back and down or right steps
                            // forward. In the submenu the three items cycle; otherwise the
                            // buy/submenu choice cycles, unless a purchase is waiting to be
                            // confirmed.
                            if (keyState[0] <= 0 && keyState[2] <= 0) {
                                if (keyState[1] > 0 || keyState[3] > 0) {
                                    if (inSubmenu) {
                                        selectedHandIndex++;
                                        selectedHandIndex = selectedHandIndex > 2 ? 0 : selectedHandIndex;
                                        clearKeys();
                                    } else if (!itemChosen) {
                                        subSelection++;
                                        subSelection = subSelection > 1 ? 0 : subSelection;
                                        clearKeys();
                                    }
                                }
                            } else if (inSubmenu) {
                                selectedHandIndex--;
                                selectedHandIndex = selectedHandIndex < 0 ? 2 : selectedHandIndex;
                                clearKeys();
                            } else if (!itemChosen) {
                                subSelection--;
                                subSelection = subSelection < 0 ? 1 : subSelection;
                                clearKeys();
                            }

                            // Fire closes an open submenu. Otherwise it buys the chosen item when
                            // none is owned and coins cover itemCosts, saving coins at once, or it
                            // opens the submenu. After a purchase, the next fire reopens the
                            // submenu.
                            if (keyState[4] > 0) {
                                if (inSubmenu) {
                                    inSubmenu = false;
                                    subSelection = 0;
                                    clearKeys();
                                } else if (!itemChosen) {
                                    if (subSelection == 0) {
                                        if (ownedItems[selectedHandIndex] <= 0 && coins >= itemCosts[selectedHandIndex]) {
                                            ownedItems[selectedHandIndex]++;
                                            coins -= itemCosts[selectedHandIndex];
                                            CoinStorage coinStorage = new CoinStorage();
                                            coinStorage.saveCoins(coins);
                                            coinStorage.close();
                                        }
                                        itemChosen = true;
                                    } else {
                                        inSubmenu = true;
                                    }
                                    clearKeys();
                                } else if (keyState[4] > 0) {
                                    itemChosen = false;
                                    inSubmenu = true;
                                    clearKeys();
                                }
                            }

                            // Soft key 15 goes back to the result page.
                            if (keyState[15] != 0) {
                                phase = 11;
                                clearKeys();
                            }
                            break;
                        case 16:
                            // bidding: the four buttons map to bids 3, 2, 1 and pass
                            if (keyState[0] == 1 || keyState[0] == 3 || keyState[2] == 1 || keyState[2] == 3) {
                                focusIndex--;
                            }
                            if (keyState[1] == 1 || keyState[1] == 3 || keyState[3] == 1 || keyState[3] == 3) {
                                focusIndex++;
                            }
                            // focusIndex wraps within 0..3 in both directions. Opposite presses in
                            // one tick cancel out.
                            focusIndex = focusIndex > 3 ? 0 : focusIndex;
                            focusIndex = focusIndex < 0 ? 3 : focusIndex;
                            if (keyState[4] == 1 || keyState[4] == 3) {
                                // The bid is 3 minus the button index, so the fourth button gives
                                // 0, which is stored as -1 for a pass.
                                seats[0].bid = 3 - focusIndex;
                                if (seats[0].bid == 0) {
                                    seats[0].bid = -1;
                                }

                                // A bid of 3 wins outright. Otherwise the highest bid of the three
                                // wins, and a tie goes to the earlier seat, since only a strictly
                                // higher bid replaces it. Bids of 1, 2 and 2 for seats 0, 1 and 2
                                // give seat 1 at base 2.
                                if (seats[0].bid == 3) {
                                    baseBid = 3;
                                    activeSeat = 0;
                                } else if (seats[0].bid != -1 || seats[1].bid != -1 || seats[2].bid != -1) {
                                    if (seats[1].bid > seats[0].bid) {
                                        if (seats[2].bid > seats[1].bid) {
                                            baseBid = seats[2].bid;
                                            activeSeat = 2;
                                        } else {
                                            baseBid = seats[1].bid;
                                            activeSeat = 1;
                                        }
                                    } else if (seats[2].bid > seats[0].bid) {
                                        baseBid = seats[2].bid;
                                        activeSeat = 2;
                                    } else {
                                        baseBid = seats[0].bid;
                                        activeSeat = 0;
                                    }
                                }

                                // If every seat passed, seat 1 becomes landlord at a bid of 1.
                                if (activeSeat == -1) {
                                    activeSeat = 1;
                                    baseBid = 1;
                                }

                                // The landlord's hand is analysed, and then it receives the three
                                // bottom cards.
                                CardRules.analyzeHand(seats[activeSeat]);
                                // lastSeat equals the landlord, so the landlord leads the first
                                // trick.
                                lastSeat = activeSeat;
                                landlordSeat = activeSeat;
                                for (int i = 0; i < 3; i++) {
                                    CardRules.addCard(seats[landlordSeat], bottomCards[i]);
                                }
                                landlordShown = true;
                                // Phase 12 announces the landlord for the pauseCounter delay.
                                phase = 12;
                            }
                            clearKeys();
                            break;
                        case 17:
                            showTimer++;
                            // This wait is twice as long as the other timed phases: 13 ticks,
                            // because showTimer must exceed 12.
                            if (showTimer > showLimit << 1) {
                                showTimer = 0;
                                waitCounter = 0;
                                phase = 1;
                            }
                            break;
                        case 19:
                            updateDialog();
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                case 44:
                    // Back from help or about returns to the table with savedPhase when opened
                    // from the pause menu, and otherwise to the main menu with the scroll reset.
                    // The back key is cleared on the way to the table, so phase 1 does not read
                    // it as a pass.
                    if (keyState[15] > 0) {
                        if (returnToGame) {
                            screen = 3;
                            phase = savedPhase;
                            keyState[15] = 0;
                        } else {
                            helpScroll = 0;
                            setScreen(2);
                        }
                        returnToGame = false;
                    }

                    // Up scrolls back and stops at 0. Down scrolls on without a limit here,
                    // because drawHelpPage clamps the value on the next paint. The held flags
                    // nudge the arrows.
                    if (keyState[0] > 0) {
                        upKeyHeld = 1;
                        helpScroll--;
                        if (helpScroll < 0) {
                            helpScroll = 0;
                        }
                        break;
                    }
                    if (keyState[1] > 0) {
                        downKeyHeld = 1;
                        helpScroll++;
                    }
                    break;
                case 55:
                    if (keyState[15] > 0) {
                        if (returnToGame) {
                            screen = 3;
                            phase = savedPhase;
                            keyState[15] = 0;
                        } else {
                            helpScroll = 0;
                            setScreen(2);
                        }
                        returnToGame = false;
                    }

                    // Soft key 16 applies the choice: music on for optionIndex 0 and off for 1.
                    // Left picks 0 and right picks 1.
                    if (keyState[16] > 0) {
                        if (optionIndex == 0) {
                            musicPlayer.start();
                            soundOn = true;
                        } else if (optionIndex == 1) {
                            musicPlayer.stop();
                            soundOn = false;
                        }
                    }

                    if (keyState[2] > 0) {
                        optionIndex = 0;
                        break;
                    }
                    if (keyState[3] > 0) {
                        optionIndex = 1;
                    }
                    break;
                case 58:
                    // Soft key 16 leaves the game for the main menu with the first row selected.
                    // Soft key 15 goes back to the table, which is still in the pause phase.
                    if (keyState[16] > 0) {
                        stepCounter = 0;
                        setScreen(2);
                        menuIndex = 0;
                        lastMenuX = screenWidth;
                        keyState[16] = 0;
                    }

                    if (keyState[15] > 0) {
                        screen = 3;
                        keyState[15] = 0;
                    }
                    break;
                case 66:
                    // Soft key 16 goes back to the menu, and 15 moves on to the last prompt on
                    // screen 88. Keys are cleared every tick.
                    if (keyState[16] > 0) {
                        setScreen(2);
                    }

                    if (keyState[15] > 0) {
                        setScreen(88);
                    }

                    clearKeys();
                    break;
                case 77:
                    handleExitDialog();
                    break;
                case 88:
                    handleQuitDialog();
                    break;
                case 123:
                    // Fire or soft key 16 confirms the role, and 15 goes back to the menu. Up or
                    // left steps roleIndex forward and down or right steps it back, wrapping
                    // within 0..2.
                    if (keyState[4] <= 0 && keyState[16] <= 0) {
                        if (keyState[15] > 0) {
                            setScreen(2);
                            break;
                        }
                        if (keyState[0] <= 0 && keyState[2] <= 0) {
                            if (keyState[1] <= 0 && keyState[3] <= 0) {
                                break;
                            }
                            roleIndex--;
                            clearKeys();
                            roleIndex = roleIndex < 0 ? 2 : roleIndex;
                            break;
                        }
                        roleIndex++;
                        clearKeys();
                        roleIndex = roleIndex > 2 ? 0 : roleIndex;
                        break;
                    }
                    // The chosen role starts with one item of its own kind: role 0 gets item 0,
                    // role 1 item 1 and role 2 item 2. The count is set to 1, not added to.
                    if (roleIndex == 0) {
                        itemCounts[0] = 1;
                    } else if (roleIndex == 1) {
                        itemCounts[1] = 1;
                    } else if (roleIndex == 2) {
                        itemCounts[2] = 1;
                    }
                    setScreen(124);
                    clearKeys();
                    break;
                case 124:
                    switch (subMode) {
                        case 0:
                            // Item list. Soft key 16 opens the shop, fire uses the selected item,
                            // 15 deals without using one, and the arrows move through the drawn
                            // rows.
                            if (keyState[16] > 0) {
                                itemSelection = 0;
                                subMode = 1;
                                clearKeys();
                                break;
                            }
                            if (keyState[4] > 0) {
                                if (selectedItem == 4) {
                                    subMode = 2;
                                } else if (itemCounts[selectedItem] > 0) {
                                    itemCounts[selectedItem]--;
                                    // Item 4 opens the roll page instead of being used here. Any
                                    // other item still held is consumed, and its index plus one is
                                    // passed on as dealItem before dealing. An emptied list
                                    // leaves selectedItem on an item with none left: fire does
                                    // nothing then.
                                    dealItem = selectedItem + 1;
                                    resetRound();
                                }
                                clearKeys();
                                break;
                            }
                            if (keyState[15] > 0) {
                                resetRound();
                                clearKeys();
                                break;
                            }
                            if (keyState[0] <= 0 && keyState[2] <= 0) {
                                if (keyState[1] <= 0 && keyState[3] <= 0) {
                                    break;
                                }
                                itemSelection++;
                                clearKeys();
                                // With three rows drawn, optionCount is 3 and the cursor wraps
                                // from 2 to 0.
                                itemSelection = itemSelection > optionCount - 1 ? 0 : itemSelection;
                                break;
                            }
                            itemSelection--;
                            clearKeys();
                            itemSelection = itemSelection < 0 ? optionCount - 1 : itemSelection;
                            break;
                        case 1:
                            // Shop. Soft key 16 buys the item under the cursor if coins suffice,
                            // at 5 coins for items 0 and 2 and 2 coins for items 1 and 3. It then
                            // returns to the list whether or not it bought. Soft key 15 returns
                            // without buying.
                            if (keyState[16] > 0) {
                                switch (itemSelection) {
                                    case 0:
                                        if (coins >= 5) {
                                            itemCounts[0]++;
                                            coins -= 5;
                                        }
                                        break;
                                    case 1:
                                        if (coins >= 2) {
                                            itemCounts[1]++;
                                            coins -= 2;
                                        }
                                        break;
                                    case 2:
                                        if (coins >= 5) {
                                            itemCounts[2]++;
                                            coins -= 5;
                                        }
                                        break;
                                    case 3:
                                        if (coins >= 2) {
                                            itemCounts[3]++;
                                            coins -= 2;
                                        }
                                        break;
                                    case 4:
                                        if (coins >= 5) {
                                            itemCounts[4]++;
                                            coins -= 5;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                subMode = 0;
                                itemSelection = 0;
                                clearKeys();
                                break;
                            }
                            if (keyState[15] > 0) {
                                itemSelection = 0;
                                subMode = 0;
                                clearKeys();
                                break;
                            }
                            if (keyState[0] <= 0 && keyState[2] <= 0) {
                                if (keyState[1] <= 0 && keyState[3] <= 0) {
                                    break;
                                }
                                itemSelection++;
                                clearKeys();
                                // The shop cursor wraps within its four entries.
                                itemSelection = itemSelection > 3 ? 0 : itemSelection;
                                break;
                            }
                            itemSelection--;
                            clearKeys();
                            itemSelection = itemSelection < 0 ? 3 : itemSelection;
                            break;
                        case 2:
                            // Roll page. Soft key 16 goes back to the list.
                            if (keyState[16] > 0) {
                                itemSelection = 0;
                                subMode = 0;
                                clearKeys();
                                break;
                            }
                            if (keyState[4] > 0) {
                                // Fire spends one item 4 to arm a roll. The next fire draws a
                                // number and pays out: 0 or 4 gives item 0, 2 or 8 item 3, 6 or 10
                                // item 2, 1 gives 30 coins, 5 gives 20, 9 gives 10, and any other
                                // number gives nothing.
                                if (!rollArmed && itemCounts[4] > 0) {
                                    itemCounts[4]--;
                                    rollArmed = true;
                                    rollDone = false;
                                } else if (rollArmed && !rollDone) {
                                    rollResult = CardRules.randomInt(0, 11);
                                    rollArmed = false;
                                    rollDone = true;
                                    switch (rollResult) {
                                        case 0:
                                        case 4:
                                            itemCounts[0]++;
                                            break;
                                        case 1:
                                            coins += 30;
                                            break;
                                        case 2:
                                        case 8:
                                            itemCounts[3]++;
                                            break;
                                        case 5:
                                            coins += 20;
                                            break;
                                        case 6:
                                        case 10:
                                            itemCounts[2]++;
                                            break;
                                        case 9:
                                            coins += 10;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                clearKeys();
                                break;
                            }
                            if (keyState[15] > 0) {
                                clearKeys();
                            }
                            break;
                        default:
                            break;
                    }

                    // Keys that the subMode branches did not clear reach this block. Arrows turn
                    // roleIndex as on screen 123, and fire or soft key 16 runs setScreen(124)
                    // again, which reloads the scroll images.
                    if (keyState[4] <= 0 && keyState[16] <= 0) {
                        if (keyState[0] <= 0 && keyState[2] <= 0) {
                            if (keyState[1] <= 0 && keyState[3] <= 0) {
                                break;
                            }
                            roleIndex--;
                            clearKeys();
                            roleIndex = roleIndex < 0 ? 2 : roleIndex;
                            break;
                        }
                        roleIndex++;
                        clearKeys();
                        roleIndex = roleIndex > 2 ? 0 : roleIndex;
                        break;
                    }
                    setScreen(124);
                    clearKeys();
                    break;
                default:
                    break;
            }

            // serviceRepaints waits until paint has drawn this tick's state before the loop goes
            // on.
            repaint();
            serviceRepaints();

            try {
                frameElapsed = System.currentTimeMillis() - frameStartTime;
                // Sleeps the rest of the 70 ms frame, so 25 ms of work leaves 45 ms of sleep. A
                // tick longer than the frame, or a clock that moved backwards, skips the sleep.
                if (frameElapsed >= 0L && frameElapsed < frameDelay) {
                    Thread.sleep(frameDelay - frameElapsed);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws the menu over the help background. Six rows sit 41 pixels apart from y 62. Each row
     * shows cell i of menuIcons[0], picked by shifting that image 34 pixels per row, framed by
     * menuIcons[1]. The selected row's frame uses the cell 60 pixels into menuIcons[1]. The title
     * and the label cell for menuIndex are drawn inside the same loop.
     */
    private void drawMainMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(helpBackground, 0, 0, 0);
        g.setClip((screenWidth - 34) / 2 - 15 - 70, 109 + 41 * menuIndex - 13 - 34, 60, 62);
        g.drawImage(menuIcons[1], (screenWidth - 34) / 2 - 15 - 60 - 70, 109 + 41 * menuIndex - 13 - 34, 20);

        for (int i = 0; i < 6; ++i) {
            g.setClip((screenWidth - 34) / 2 - 15 - 70, 109 + i * 41 - 13 - 34, 60, 60);
            g.drawImage(menuIcons[1], (screenWidth - 34) / 2 - 15 - 70, 109 + i * 41 - 13 - 34, 20);
            g.setClip((screenWidth - 34) / 2 - 70, 110 + i * 41 - 34, 34, 34);
            g.drawImage(menuIcons[0], (screenWidth - 34) / 2 - i * 34 - 70, 110 + i * 41 - 34, 20);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(pinshenImages[0], screenWidth / 2, 10, 17);
            g.drawImage(pinshenImages[1], screenWidth / 2, 10, 17);
            g.setClip(screenWidth / 2 + 15, screenHeight / 2 - 10, 41, 125);
            // Shifting the label strip left by 41 pixels per menuIndex shows that entry's cell
            // inside the 41x125 clip.
            g.drawImage(mainDaziImage, screenWidth / 2 + 15 - menuIndex * 41, screenHeight / 2 - 10, 20);
        }

    }

    /**
     * Starts a new round. It empties every seat's hand, groups, marks and plays, deals, lets seats
     * 1 and 2 bid, analyses the player's hand, resets round state and shows the table at phase 8.
     * It is called from the result page, the item list and keyPressed on screen 102.
     */
    private void resetRound() {
        // shuffleCount cycles 0..4, one step per round.
        if (shuffleCount < 4) {
            ++shuffleCount;
        } else {
            shuffleCount = 0;
        }

        for (int seat = 0; seat < 3; ++seat) {
            seats[seat].tiles.removeAllElements();
            seats[seat].tileFlags.removeAllElements();

            for (int slot = 0; slot < seats[seat].tileGroups.length; ++slot) {
                // The group lists are replaced with new vectors instead of being emptied.
                seats[seat].tileGroups[slot] = new Vector<>();
            }

            for (int slot = 0; slot < seats[seat].longRuns.length; ++slot) {
                seats[seat].longRuns[slot] = new Vector<>();
            }

            for (int slot = 0; slot < seats[seat].mediumRuns.length; ++slot) {
                seats[seat].mediumRuns[slot] = new Vector<>();
            }

            for (int slot = 0; slot < seats[seat].shortRuns.length; ++slot) {
                seats[seat].shortRuns[slot] = new Vector<>();
            }

            seats[seat].markedIndices.removeAllElements();
            seats[seat].playedTiles.removeAllElements();
            seats[seat].playedFlags.removeAllElements();
            seats[seat].hiddenTiles.removeAllElements();
            // Bid -1 means no bid yet or a pass. highlight 17 puts the cursor on the 17th card.
            seats[seat].bid = -1;
            seats[seat].highlight = 17;
        }

        // Dealing comes first, because computeBid and analyzeHand read the new hands.
        CardRules.deal();
        CardRules.computeBid(1);
        CardRules.computeBid(2);
        CardRules.analyzeHand(seats[0]);
        roundResult = 0;
        landlordSeat = -1;
        activeSeat = -1;
        lastSeat = -1;
        focusIndex = 0;
        lastCombo = new CardCombo(0, 0, 0);
        firstOutSeat = -1;
        baseBid = 0;
        multiplier = 1;
        setScreen(3);
        // Phase 8 leads into the pre-deal message. menuIndex 7 keeps paint's quit test off.
        phase = 8;
        menuIndex = 7;
    }

    /**
     * Settles the round. The winning side gets +multiplier*baseBid per opponent and the losing
     * side pays it, so the three coin changes always sum to zero.
     */
    private void computeCoinChanges() {
        // roundResult becomes 1 when the first seat out is on seat 0's side: seat 0 itself, or
        // the other non-landlord when seat 0 did not win the bid. Otherwise it is 0, and the
        // result panel picks its picture from this.
        if (landlordSeat == 0) {
            if (firstOutSeat != landlordSeat) {
                roundResult = 0;
            } else {
                roundResult = 1;
            }
        } else {
            if (firstOutSeat == landlordSeat) {
                roundResult = 0;
            } else {
                roundResult = 1;
            }
        }

        int seat;
        // Landlord out first. With multiplier 2 and baseBid 3 the unit is 6, so the landlord gets
        // +12 and each other seat -6.
        if (landlordSeat == firstOutSeat) {
            for (seat = 0; seat < 3; ++seat) {
                seats[seat].coinChange = multiplier * baseBid;
                if (seat == landlordSeat) {
                    seats[seat].coinChange <<= 1;
                } else {
                    seats[seat].coinChange = -seats[seat].coinChange;
                }
            }
        } else {
            // Another seat out first. Each non-landlord gets +unit and the landlord pays twice
            // that, so a unit of 6 gives -12 for the landlord and +6 for each other seat.
            for (seat = 0; seat < 3; ++seat) {
                seats[seat].coinChange = multiplier * baseBid;
                if (seat == landlordSeat) {
                    seats[seat].coinChange = -2 * seats[seat].coinChange;
                }
            }
        }

        // When seat 0 is landlord and both other seats still hold all 17 dealt tiles, every coin
        // change doubles. In the example above, +12/-6/-6 becomes +24/-12/-12. This check runs
        // only when the landlord is seat 0.
        if (landlordSeat == 0 && seats[1].tiles.size() == 17 && seats[2].tiles.size() == 17) {
            for (seat = 0; seat < 3; ++seat) {
                seats[seat].coinChange <<= 1;
            }
        }

    }

    /**
     * Intro input. Before frame 110 of the intro any key is simply discarded. From frame 110, any
     * key goes to the main menu and restarts the intro counter.
     */
    private void waitForKey() {
        if (animFrame < 110) {
            for (int i = 0; i < keyState.length; ++i) {
                if (keyState[i] != 0) {
                    clearKeys();
                    return;
                }
            }
            return;
        }
        if (animFrame >= 110) {
            for (int i = 0; i < keyState.length; ++i) {
                if (keyState[i] != 0) {
                    setScreen(2);
                    animFrame = 0;
                    clearKeys();
                    return;
                }
            }
        }

    }

    /**
     * Draws the four bid buttons starting at x 12. Then it redraws only the focused 53x35 cell
     * from the highlighted strip jiaofenImages[0] and puts the cursor 17 pixels into that cell.
     */
    private void drawBidButtons(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(jiaofenImages[1], (screenWidth - 215) / 2, 230, 0);

        for (int i = 0; i < 4; ++i) {
            if (i == focusIndex) {
                g.setClip((screenWidth - 215) / 2 + i * 53, 220, 53, 35);
                g.drawImage(jiaofenImages[0], (screenWidth - 215) / 2, 230, 0);
                g.drawImage(cursorImage, (screenWidth - 215) / 2 + i * 53 + 17, 220, 0);
            }
        }

    }

    /**
     * Draws the message box at (x, y) and the text pieces cut from hanziImage for the current
     * phase. Phases 3, 4, 10 and 13 use two 32-pixel pieces centred in a 64-pixel span, and phase
     * 9 uses one 64-pixel piece. Phase 12 centres 80 pixels: a 32-pixel piece chosen by seat, then
     * a 48-pixel piece.
     */
    private void drawDialog(Graphics g, int x, int y) {
        Image dialogImg = dialogImage;
        g.setClip(x, y, dialogImg.getWidth(), dialogImg.getHeight());
        g.drawImage(dialogImg, x, y, 20);
        switch (phase) {
            case 3:
                drawImageRegion(g, hanziImage, x + (dialogImg.getWidth() - 64) / 2, y + (dialogImg.getHeight() - 16) / 2, 0, 0, 32, 16);
                drawImageRegion(g, hanziImage, x + (dialogImg.getWidth() - 64) / 2 + 32, y + (dialogImg.getHeight() - 16) / 2, 0, 16, 32, 16);
                break;
            case 4:
                drawImageRegion(g, hanziImage, x + (dialogImg.getWidth() - 64) / 2, y + (dialogImg.getHeight() - 16) / 2, 32, 0, 32, 16);
                drawImageRegion(g, hanziImage, x + (dialogImg.getWidth() - 64) / 2 + 32, y + (dialogImg.getHeight() - 16) / 2, 0, 16, 32, 16);
                break;
            case 9:
                drawImageRegion(g, hanziImage, x + (dialogImg.getWidth() - 64) / 2, y + (dialogImg.getHeight() - 16) / 2, 32, 16, 64, 16);
                break;
            case 10:
                drawImageRegion(g, hanziImage, x + (dialogImg.getWidth() - 64) / 2, y + (dialogImg.getHeight() - 16) / 2, 64, 0, 32, 16);
                drawImageRegion(g, hanziImage, x + (dialogImg.getWidth() - 64) / 2 + 32, y + (dialogImg.getHeight() - 16) / 2, 0, 16, 32, 16);
                break;
            case 12:
                // == compares references. It matches because seatNames holds the same string
                // literals, and Java interns identical literals.
                if (seatNames[activeSeat] == "玩家") {
                    drawImageRegion(g, hanziImage, x + (dialogImg.getWidth() - 80) / 2, y + (dialogImg.getHeight() - 16) / 2, 64, 0, 32, 16);
                } else if (seatNames[activeSeat] == "下家") {
                    drawImageRegion(g, hanziImage, x + (dialogImg.getWidth() - 80) / 2, y + (dialogImg.getHeight() - 16) / 2, 0, 0, 32, 16);
                } else if (seatNames[activeSeat] == "上家") {
                    drawImageRegion(g, hanziImage, x + (dialogImg.getWidth() - 80) / 2, y + (dialogImg.getHeight() - 16) / 2, 32, 0, 32, 16);
                }

                drawImageRegion(g, hanziImage, x + (dialogImg.getWidth() - 80) / 2 + 32, y + (dialogImg.getHeight() - 16) / 2, 0, 32, 48, 16);
                break;
            case 13:
                drawImageRegion(g, hanziImage, x + (dialogImg.getWidth() - 64) / 2, y + (dialogImg.getHeight() - 16) / 2, 64, 64, 32, 16);
                drawImageRegion(g, hanziImage, x + (dialogImg.getWidth() - 64) / 2 + 32, y + (dialogImg.getHeight() - 16) / 2, 64, 80, 32, 16);
                break;
            default:
                break;
        }

    }

    /**
     * Records a key press for run to handle. On screen 102, any key code except 99 starts a round
     * at once. Soft keys reported as -21 or -22 become -6 or -7. While inputBlocked is true,
     * nothing is recorded.
     */
    public final void keyPressed(int keyCode) {
        switch (screen) {
            case 102:
                if (keyCode != 99) {
                    messageX = (screenWidth - dialogImage.getWidth()) / 2;
                    messageY = (screenHeight - dialogImage.getHeight() - 10) / 2;
                    resetRound();
                }
                break;
            default:
                break;
        }

        // some handsets report the soft keys as -21/-22
        if (keyCode == -21) {
            keyCode = -6;
        }

        if (keyCode == -22) {
            keyCode = -7;
        }

        if (!inputBlocked) {
            int keyIndex = -1;
            // Game-action codes -1 to -5 and the digits '2', '8', '4', '6', '5' (50, 56, 52, 54,
            // 53) share slots, so either set of keys steers. The other digits, '#' and '*' get
            // slots of their own.
            switch (keyCode) {
                case -7:
                    keyIndex = 15;
                    break;
                case -6:
                    keyIndex = 16;
                    break;
                case -5:
                case 53:
                    keyIndex = 4;
                    break;
                case -4:
                case 54:
                    keyIndex = 3;
                    break;
                case -3:
                case 52:
                    keyIndex = 2;
                    break;
                case -2:
                case 56:
                    keyIndex = 1;
                    break;
                case -1:
                case 50:
                    keyIndex = 0;
                    break;
                case 35:
                    keyIndex = 17;
                    break;
                case 42:
                    keyIndex = 18;
                    break;
                case 48:
                    keyIndex = 5;
                    break;
                case 49:
                    keyIndex = 8;
                    break;
                case 51:
                    keyIndex = 6;
                    break;
                case 55:
                    keyIndex = 9;
                    break;
                case 57:
                    keyIndex = 7;
                    break;
                default:
                    break;
            }

            if (keyIndex != -1) {
                keyState[keyIndex] = 1;
            }
        }

    }

    /**
     * On help pages, releasing up or down drops that arrow's nudge. After that, releasing any
     * known key clears every keyState slot, so a held key counts once. Only whether a slot is
     * found matters here, not which slot.
     */
    public final void keyReleased(int keyCode) {
        switch (screen) {
            case 4:
            case 44:
                switch (keyCode) {
                    case -2:
                        downKeyHeld = 0;
                        break;
                    case -1:
                        upKeyHeld = 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        int keyIndex = -1;
        switch (keyCode) {
            case -7:
                keyIndex = 15;
                break;
            case -6:
                keyIndex = 16;
                break;
            case -5:
                keyIndex = 4;
                break;
            case -4:
                keyIndex = 3;
                break;
            case -3:
                keyIndex = 2;
                break;
            case -2:
                keyIndex = 1;
                break;
            case -1:
                keyIndex = 0;
                break;
            case 35:
                keyIndex = 17;
                break;
            case 42:
                keyIndex = 18;
                break;
            case 48:
                keyIndex = 5;
                break;
            case 49:
                keyIndex = 8;
                break;
            case 50:
                keyIndex = 10;
                break;
            case 51:
                keyIndex = 6;
                break;
            case 52:
                keyIndex = 12;
                break;
            case 53:
                keyIndex = 14;
                break;
            case 54:
                keyIndex = 13;
                break;
            case 55:
                keyIndex = 9;
                break;
            case 56:
                keyIndex = 11;
                break;
            case 57:
                keyIndex = 7;
                break;
            default:
                break;
        }

        if (keyIndex != -1) {
            clearKeys();
        }

    }

    /**
     * Zeroes all 19 slots of both key arrays.
     */
    private static void clearKeys() {
        for (int i = 0; i < 19; ++i) {
            keyState[i] = 0;
            keyHeldFlags[i] = 0;
        }

    }

    /**
     * Draws a help page and wraps its text again on every call, storing the lines in wrappedLines.
     * The visible lines start at helpScroll, at y 50, with scroll arrows on the right.
     */
    private void drawHelpPage(Graphics g, String text, int imageIndex) {
        try {
            if (helpBackground == null) {
                helpBackground = loadImage("/goble_pic/helpbg.png");
            }
        } catch (Exception e) {
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(helpBackground, 0, 0, 0);
        g.drawImage(helpImages[imageIndex], (screenWidth - 125) / 2, 10, 0);
        // Transform 3 turns the cursor 180 degrees for the up arrow. Each arrow moves 4 pixels
        // outward while its key is held.
        g.drawRegion(cursorImage, 0, 0, 14, 13, 3, screenWidth - 20, 40 - (upKeyHeld << 2), 0);
        g.drawImage(cursorImage, screenWidth - 20, screenHeight - 40 + (downKeyHeld << 2), 0);
        int maxLineWidth = 140;
        int lineStart = 0;
        int lineWidth = 0;
        Vector lines = new Vector<>();
        // The added '\n' makes the loop flush the last line.
        String paddedText = new StringBuffer().append(text).append('\n').toString();

        // break into lines at '&', '\n' or when the line gets 140 pixels wide
        for (int i = 0; i < paddedText.length(); ++i) {
            // A line ends before the character that brings its width to 140 pixels or more, and
            // that character starts the next line. '&' and '\n' also end a line and are dropped,
            // so "ab\ncd" gives the lines "ab" and "cd".
            if ((lineWidth += proportionalFont.charWidth(paddedText.charAt(i))) >= 140 || paddedText.charAt(i) == '&' || paddedText.charAt(i) == '\n') {
                lines.addElement(paddedText.substring(lineStart, i));
                lineStart = i;
                if (paddedText.charAt(i) == '\n') {
                    lineStart++;
                }

                if (paddedText.charAt(i) == '&') {
                    lineStart++;
                }

                lineWidth = 0;
            }
        }

        String[] lineArray = new String[lines.size()];
        for (int i = 0; i < lines.size(); ++i) {
            lineArray[i] = (String) lines.elementAt(i);
        }

        wrappedLines = lineArray;
        g.setColor(0);
        int visibleLines;
        // Counts the lines that fit below y 50 with 40 pixels to spare. With a 15-pixel font, (320
        // - 90) / 15 = 15, or fewer if the text is shorter.
        if ((visibleLines = (screenHeight - 90) / proportionalFont.getHeight()) > wrappedLines.length) {
            visibleLines = wrappedLines.length;
        }
        // Clamps the scroll so the last page is full. When all lines fit, helpScroll becomes 0.
        if (helpScroll > wrappedLines.length - visibleLines) {
            helpScroll = wrappedLines.length - visibleLines;
        }

        for (int i = 0; i < visibleLines; ++i) {
            g.drawString(wrappedLines[i + helpScroll], 10, i * proportionalFont.getHeight() + 50, 0);
        }

        g.drawImage(buttonImages[2], screenWidth - 30, screenHeight - 18, 0);
    }

    /**
     * One tick of phase 19. It moves the text up 2 pixels, and once the text's bottom is above the
     * panel top it restarts at the panel bottom, 33 + 254 = 287. The text is wrapped every tick to
     * measure its height. Any recorded key leaves for phase 8 and the pre-deal message.
     */
    private void updateDialog() {
        dialogY -= 2;
        String text = new StringBuffer().append(itemHelpText).append("\n按任意键继续").toString();
        Vector lines = TextLayout.wrapText(text, smallFont, dialogInnerWidth, " ,?!");
        int textHeight = lines.size() * smallFont.getHeight();
        // once the scrolling text has left the top, restart it from the bottom
        if (dialogY + textHeight < dialogTop) {
            dialogY = dialogTop + dialogInnerHeight;
        }

        for (int i = 0; i < keyState.length; ++i) {
            if (keyState[i] > 0) {
                phase = 8;
                clearKeys();
                return;
            }
        }

    }

    /**
     * Called by the platform when the canvas is shown. Music restarts only when sound is on.
     */
    public final void showNotify() {
        if (soundOn) {
            musicPlayer.start();
        }

    }

    /**
     * Called when the canvas is hidden. Music stops only if sound is on.
     */
    public final void hideNotify() {
        if (soundOn) {
            musicPlayer.stop();
        }

    }

    /**
     * Loads the dialog box, the eleven button images and the landlord hat.
     */
    private void loadImages() {
        buttonImages = new Image[11];
        dialogImage = loadImage("/dialog.png");

        for (int i = 0; i < buttonImages.length; ++i) {
            buttonImages[i] = loadImage("/goble_pic/button_" + i + ".png");
        }

        hatImage = loadImage("/newgame/dizhuHat.png");
    }

    /**
     * Draws the w by h region at (srcX, srcY) of img with its top-left corner at (clipX, clipY).
     * It clips to the target and shifts the whole image, so digit 7 of a number strip uses srcX
     * 70. The clip is left set for the caller.
     */
    private static void drawImageRegion(Graphics g, Image img, int clipX, int clipY, int srcX, int srcY, int w, int h) {
        g.setClip(clipX, clipY, w, h);
        g.drawImage(img, clipX - srcX, clipY - srcY, 20);
    }

    /**
     * When loading fails, returns a blank 2x2 image, so callers get a drawable image and the
     * failure shows only in the log.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("error in load Image:" + path);
            return Image.createImage(2, 2);
        }
    }

    /**
     * Draws one row, 24 pixels apart, for each item kind with a non-zero count, along with its
     * count. It also sets selectedItem to the item on the cursor row and optionCount to the number
     * of rows, and run uses both on later ticks. Counts [1, 0, 2, 0, 1] give rows for items 0, 2
     * and 4; itemSelection 1 then makes selectedItem 2 and optionCount 3.
     */
    private void drawItemList(Graphics g) {
        g.drawImage(scrollImages[0], 50, 60, 0);
        g.drawImage(buttonImages[3], 0, screenHeight - 18, 0);
        g.drawImage(buttonImages[8], screenWidth / 2 - 15, screenHeight - 18, 0);
        g.drawImage(buttonImages[6], screenWidth - 30, screenHeight - 18, 0);
        int row = 0;

        for (int item = 0; item < 5; ++item) {
            if (itemCounts[item] != 0) {
                g.setClip(70, 98 + row * 24, 94, 20);
                // scrollImages[item + 1] is the picture for item kind item, and scrollImages[7] is
                // drawn in front of the count.
                g.drawImage(scrollImages[item + 1], 65, 98 + row * 24, 0);
                g.drawImage(scrollImages[7], 148, 102 + row * 24, 0);
                drawNumber(g, 159, 100 + row * 24, itemCounts[item]);
                if (row == itemSelection) {
                    g.setClip(167, 100 + 25 * itemSelection, 18, 16);
                    g.drawImage(scrollImages[8], 167, 100 + 25 * itemSelection, 0);
                    selectedItem = item;
                }

                ++row;
            }
        }

        optionCount = row;
    }

    /**
     * Shop page. It draws the four buyable items in 25-pixel rows, the cursor on itemSelection,
     * and a caption in dialogImage made of one shared 80-pixel hanziImage piece plus a 32-pixel
     * piece for the item.
     */
    private void drawMenuChoices(Graphics g) {
        g.drawImage(scrollImages[6], 52, 60, 0);

        for (int i = 0; i < 4; ++i) {
            g.drawImage(scrollImages[i + 1], 77, 98 + i * 25, 0);
        }

        g.drawImage(scrollImages[8], 163, 100 + 25 * itemSelection, 0);
        g.setColor(0);
        g.drawImage(dialogImage, 58, 253, 0);
        g.setColor(0);
        switch (itemSelection) {
            case 0:
                drawImageRegion(g, hanziImage, 63, 268, 0, 48, 80, 16);
                drawImageRegion(g, hanziImage, 143, 268, 0, 64, 32, 16);
                break;
            case 1:
                drawImageRegion(g, hanziImage, 63, 268, 0, 48, 80, 16);
                drawImageRegion(g, hanziImage, 143, 268, 32, 64, 32, 16);
                break;
            case 2:
                drawImageRegion(g, hanziImage, 63, 268, 0, 48, 80, 16);
                drawImageRegion(g, hanziImage, 143, 268, 0, 80, 32, 16);
                break;
            case 3:
                drawImageRegion(g, hanziImage, 63, 268, 0, 48, 80, 16);
                drawImageRegion(g, hanziImage, 143, 268, 32, 80, 32, 16);
                break;
            default:
                break;
        }

        g.setClip(0, screenHeight - 18, 240, 18);
        g.drawImage(buttonImages[3], 0, screenHeight - 18, 0);
        g.drawImage(buttonImages[2], screenWidth - 30, screenHeight - 18, 0);
    }

    /**
     * Switches the page and loads images for it. The menu loads its label strip, and the table
     * reloads the bid and card images. Help, about, sound and role pages load the role images.
     * Screen 124 frees the role image entries and loads nine scroll images. Other codes only
     * switch the page.
     */
    private void setScreen(int screen) {
        this.screen = screen;
        switch (this.screen) {
            case 1:
                return;
            case 2:
                loadBidImages(false);
                loadMainMenuAnim(true);
                return;
            case 3:
                loadBidImages(true);
                break;
            case 4:
            case 44:
            case 55:
            case 123:
                loadMainMenuAnim(false);
                loadRoleImages(true);
                return;
            case 124: {
                loadRoleImages(false);
                scrollImages = new Image[9];
                for (int i = 0; i < scrollImages.length; ++i) {
                    scrollImages[i] = loadImage("/scroll_pic/scroll_" + i + ".png");
                }
                return;
            }
            default:
                break;
        }

    }

    /**
     * Only a true argument does anything; false leaves mainDaziImage as it is.
     */
    private void loadMainMenuAnim(boolean load) {
        if (load) {
            mainDaziImage = loadImage("/mainmenu/dazi.png");
        }
    }

    /**
     * With false, the entries are set to null, so this needs an earlier call with true. Screen 124
     * is entered after screen 123, which loaded the role images.
     */
    private void loadRoleImages(boolean load) {
        if (load) {
            roleImages = new Image[6];
            for (int i = 0; i < roleImages.length; ++i) {
                roleImages[i] = loadImage("/role_pic/roleSelect_" + i + ".png");
            }
            return;
        }
        for (int i = 0; i < roleImages.length; ++i) {
            roleImages[i] = null;
        }
    }

    /**
     * Only a true argument loads; the images from the last load stay until the next one.
     */
    private void loadBidImages(boolean load) {
        if (load) {
            jiaofenImages = new Image[2];
            cardImages = new Image[5];

            for (int i = 0; i < jiaofenImages.length; ++i) {
                jiaofenImages[i] = loadImage("/newgame/jiaofen" + i + ".png");
            }

            for (int i = 0; i < cardImages.length; ++i) {
                cardImages[i] = loadImage("/newgame/card_" + i + ".png");
            }
        }
    }

    /**
     * Draws 0..999 as 10x19 cells of numberImages[2], digit d at source x 10*d, skipping leading
     * zeros. 47 gives '4' at x and '7' at x + 10.
     */
    private void drawNumber(Graphics g, int x, int y, int num) {
        int started = 0;
        int drawn = 0;
        int[] digits = new int[3];
        digits[0] = num / 100;
        int rest = num % 100;
        digits[1] = rest / 10;
        digits[2] = rest % 10;

        // leading zeros are skipped
        for (int i = 0; i < 3; ++i) {
            if (digits[i] != 0 || started != 0) {
                drawImageRegion(g, numberImages[2], x + drawn * 10, y, digits[i] * 10, 0, 10, 19);
                ++drawn;
                started = 1;
            }
        }

        // Zero has no non-zero digit, so the loop draws nothing and a single 0 cell is drawn here.
        if (num == 0) {
            drawImageRegion(g, numberImages[2], x, y, 0, 0, 10, 19);
        }

    }

    /**
     * More-games prompt. Soft key 16 asks the platform to open websiteUrl, ignores a connection
     * failure and then quits. Soft key 15 returns to the menu. Keys are cleared every tick.
     */
    private void handleExitDialog() {
        if (keyState[16] > 0) {
            try {
                SK_MIDlet.instance.platformRequest(websiteUrl);
            } catch (ConnectionNotFoundException e) {
                // 忽略连接异常
            }
            // 退出游戏
            SK_MIDlet.quitApp();
            quitRequested = true;
        }
        if (keyState[15] > 0) {
            setScreen(2);
        }
        clearKeys();
    }

    /**
     * Last prompt. Either soft key quits; soft key 16 first asks the platform to open websiteUrl.
     */
    private void handleQuitDialog() {
        if (keyState[16] > 0) {
            try {
                SK_MIDlet.instance.platformRequest(websiteUrl);
            } catch (ConnectionNotFoundException e) {
                // 忽略连接异常
            }
            SK_MIDlet.quitApp();
            quitRequested = true;
        }
        if (keyState[15] > 0) {
            SK_MIDlet.quitApp();
            quitRequested = true;
        }
        clearKeys();
    }
}

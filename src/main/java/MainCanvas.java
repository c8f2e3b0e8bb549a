/*
 * Runs the game's screens as a state machine keyed on gameState. paint hands each frame to the
 * draw routine for the current state; those routines queue sprites and text through Draw, and
 * flushSprites then renders the queue sorted by depth. keyPressed also switches on the state: it
 * moves cursors, stores the player's picks in pendingPick and arena, and changes screens through
 * setState. menuIndex serves both as a menu cursor and as a per-frame counter for the timed
 * screens. The usual path is sound prompt, logo, press any key, main menu, team select, versus,
 * loading, scrolling text and then the fight, and a hideNotify call can break into any of these.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas
{

    /**
     * Logical screen size. Layout offsets such as +120 and +160 elsewhere are the centre of this
     * 240x320 area.
     */
    public static final int SCREEN_WIDTH = 240;

    public static final int SCREEN_HEIGHT = 320;

    /**
     * Only smallFont is set on the Graphics, in paint. The size 0 passed for defaultFont is
     * Font.SIZE_MEDIUM in MIDP.
     */
    protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 0);
    protected static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    /**
     * The negative codes for the direction, fire and soft keys are what keyPressed compares
     * against, and keyToMask gives each of them its own bit.
     */
    public static final int KEY_UP = -1;

    public static final int KEY_DOWN = -2;

    public static final int KEY_LEFT = -3;

    public static final int KEY_RIGHT = -4;

    public static final int KEY_SOFT_LEFT = -6;

    public static final int KEY_SOFT_RIGHT = -7;

    public static final int KEY_FIRE = -5;
    /**
     * The digit, star and pound constants equal the MIDP KEY_NUMn character codes. They widen to
     * int when compared with keyCode in the switch cases.
     */
    public static final byte KEY_NUM0 = '0';

    public static final byte KEY_NUM1 = '1';

    public static final byte KEY_NUM2 = '2';

    public static final byte KEY_NUM3 = '3';
    public static final byte KEY_NUM4 = '4';
    public static final byte KEY_NUM5 = '5';

    public static final byte KEY_NUM6 = '6';

    public static final byte KEY_NUM7 = '7';

    public static final byte KEY_NUM8 = '8';

    public static final byte KEY_NUM9 = '9';

    public static final byte KEY_STAR = '*';

    public static final byte KEY_POUND = '#';

    /**
     * The screen states are not contiguous: negative values are the intro screens, and
     * STATE_FINISH and STATE_PAUSED are declared further down. Every value must stay unique,
     * because paint and keyPressed both switch on them.
     */
    protected static final byte STATE_LOGO = -3;

    protected static final byte STATE_SPLASH_1 = -2;

    protected static final byte STATE_SPLASH_2 = -1;

    protected static final byte STATE_PRESS_ANY_KEY = 0;

    protected static final byte STATE_LOADING = 1;

    protected static final byte STATE_MAIN = 2;

    protected static final byte STATE_MENU_LIST = 3;

    protected static final byte STATE_SETTINGS = 4;

    protected static final byte STATE_HELP = 5;

    protected static final byte STATE_FIGHT_PAUSED = 9;

    protected static final byte STATE_ABOUT = 15;
    protected static final byte STATE_SCROLL_TEXT = 14;
    protected static final byte STATE_SOUND_PROMPT = 24;
    protected static final byte STATE_TEAM_SELECT = 12;
    protected static final byte STATE_FIGHT = 7;
    protected static final byte STATE_VERSUS = 13;
    protected static final byte STATE_CURTAIN_OPEN = 0x15;
    protected static final byte STATE_CURTAIN_CLOSE = 20;
    protected static final byte STATE_RESULT_LOSE = 26;
    protected static final byte STATE_PAUSE_MENU = 16;
    protected static final byte STATE_RESULT_WIN = 25;
    /**
     * Startup begins at the sound prompt. previousState keeps the state that was current before
     * the last setState, so Settings and Help can return to it.
     */
    static byte gameState = STATE_SOUND_PROMPT;
    static byte previousState = STATE_SOUND_PROMPT;
    /**
     * menuIndex is the cursor on the main and pause menus and the page number in Help. It is also
     * the frame counter for the intro, versus, loading, curtain and result screens, and setState
     * resets it to 0.
     */
    static int menuIndex;
    static byte pendingState;
    /**
     * arena is always pendingPick[1] % 2, so with slots 0 to 4 it is 0 or 1.
     */
    static int arena;
    /**
     * selectMode records which of main menu items 0 to 2 opened team select. Mode 0 plays through
     * a fixed opponent order, mode 1 takes two manual picks, and mode 2 gives a random opponent.
     */
    static byte selectMode;
    GameWorld gameWorld;
    /**
     * Holds the sound state and playback, and is shared by every screen.
     */
    static SharedState sharedState = new SharedState();
    /**
     * Set in the constructor so static code can reach the single canvas.
     */
    static MainCanvas instance;
    final int columnCount = 7;
    byte selectedRow;
    byte lastChoice;
    boolean dirty;
    static int cursorIndex;
    static int charIndex;
    /**
     * Offsets from the view origin. Rows 0 to 4 are the five selectable slots in team select, and
     * rows 5 and 6 anchor the two preview images of the slot under the cursor.
     */
    short slotPositions[][] = {
                                {
        18, 33
    }, {
        68, 70
    }, {
        18, 107
    }, {
        68, 144
    }, {
        18, 181
    }, {
        160, 212
    }, {
        222, 33
    }
    };
    /**
     * In mode 1, countdown is the number of frames to wait after the second pick before the versus
     * screen. keyPressed sets it to 3 when mode 1 starts.
     */
    static int countdown;
    /**
     * A value of -1 means no slot has been picked yet. firstPick must be set before secondPick can
     * be.
     */
    static int firstPick;
    static int secondPick;
    int tickCounter;
    int yOffset;
    static short menuRects[][] = {
                                {
        1, 0, 83, 29
    }, {
        86, 0, 83, 29
    }, {
        24, 29, 125, 42
    }, {
        0, 71, 173, 58
    }
    };
    int subOption;

    /**
     * drawHelp shows these lines seven per page. The 20 entries give (20-1)/7+1 = 3 pages, and the
     * last page holds entries 14 to 19.
     */
    static final String helpTexts[] = {
        "操作说明", "方向键左/数字键4:", "左移", "双击快速左移", "方向键右/数字键6:", "右移", "双击快速右移",
               "方向键上/数字键2:", "跳跃", "数字键1/数字键3:", "左跳/右跳", "数字键5:攻击",
               "数字键7:技能1", "数字键8:技能2", "数字键9:技能3",
               "方向键下:蓄气", "使用技能须消耗1", "格怒气", "左软键:确定", "右软键:返回"
    };
    /**
     * pageCount is computed in drawHelp and read by the Help key handling, so it is only current
     * once Help has been drawn.
     */
    private int pageCount;
    private static final String aboutTexts[] = {"示例游戏工作室", "演示团队", "网址：", "www.studio.example",          //关于
                               "客服电话及邮箱：", "000-0000000",
                               "service@studio.example"};
    static byte transitionStep;
    /**
     * shuffleOrder is the opponent order chosen by setShuffleTable, and shuffleIndex is the next
     * position in it that nextShuffle will use.
     */
    byte shuffleOrder[];
    int shuffleIndex;
    byte subState;
    /**
     * pendingPick holds two slots, the player's and the opponent's. drawBattle uses both, and
     * drawTransition uses the opponent's slot to pick the intro text.
     */
    byte pendingPick[];
    static final byte STATE_FINISH = 8;
    /**
     * Scroll state for the text screen. scrollStart is the first character of the current
     * 16-character page, scrollEnd is the end of the revealed part, and scrollSpeed is the limit
     * passed to setTextMessage.
     */
    static String currentText;
    static int scrollStart;
    static int scrollEnd;
    static int scrollSpeed;
    public boolean menuLocked;

    /**
     * Turns on full screen, records the instance, then builds and initialises the world before any
     * paint can read gameWorld.camera.
     */
    public MainCanvas()
    {
        selectedRow = 0;
        lastChoice = 0;
        dirty = false;

        tickCounter = 0;
        yOffset = 40;

        subOption = 0;
        subState = 0;
        menuLocked = false;
        setFullScreenMode(true);
        instance = this;
        gameWorld = new GameWorld();
        gameWorld.init();

    }

    /**
     * Resets the menu cursor and frame counter, and the two other indices, so every screen starts
     * from 0. It records the old state as previousState, and entering team select starts sound 2.
     */
    public static void setState(byte state)
    {
        menuIndex = 0;
        previousState = gameState;
        gameState = state;
        charIndex = 0;
        transitionStep = 0;
        if(state == STATE_TEAM_SELECT)
        {
            sharedState.playSound(2);
        }
    }

    /**
     * Draws seven entries spaced 29 px apart, starting at y+50. The selected row uses the wider
     * strip from image 42, shifted 21 px left and 4 px up. Labels come from image 31: the row is
     * 13*frame, and the column is 0 when selected and 68 otherwise. For example, entry 3 sits at
     * y+137.
     */
    private void drawMainMenu(int x, int y, int z)
    {
        Draw.drawImage(8, x, y, 20, (byte)0, z);
        byte charFrames[] = {
            0, 1, 2, 3, 4, 5, 6
        };
        int px = x + 120;
        int py = y + 50;
        for(int i = 0; i < charFrames.length; i++)
        {
            if(i == menuIndex)
                Draw.drawImageRegion(42, (px - 81) - 10, (py - 4) + 29 * i, 0, 0, 151, 28, 20, (byte)0, z);
            else
                Draw.drawImageRegion(42, px - 70, py + 29 * i, 11, 28, 140, 28, 20, (byte)0, z);
            Draw.drawImageRegion(31, px - 31, (py + 5) + 29 * i, menuIndex == i ? 0 : 68, 13 * charFrames[i], 68, 13, 20, (byte)0, z);
        }

    }

    /**
     * Uses the same layout as the main menu, with four labels taken from label rows 7, 3, 4 and 8.
     * It is drawn over the fight at depth 3000 so the menu stays on top.
     */
    private void drawPauseMenu(int x, int y)
    {
        drawPanel(x, y, 3000);
        byte charFrames[] = {
            7, 3, 4, 8
        };
        int px = x + 120;
        int py = y + 50;
        for(int i = 0; i < charFrames.length; i++)
        {
            if(i == menuIndex)
                Draw.drawImageRegion(42, (px - 81) - 10, (py - 4) + 29 * i, 0, 0, 151, 28, 20, (byte)0, 3000);
            else
                Draw.drawImageRegion(42, px - 70, py + 29 * i, 11, 28, 140, 28, 20, (byte)0, 3000);
            Draw.drawImageRegion(31, px - 31, (py + 5) + 29 * i, menuIndex == i ? 0 : 68, 13 * charFrames[i], 68, 13, 20, (byte)0, 3000);
        }
        drawSoftKeys("确定", "返回", x, y, 3000);
    }
    public void drawBackground(int color)
    {
        Draw.drawRect((byte)1, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, color, 0);
    }

    /**
     * menuIndex counts frames, so the image is shown for 14 frames. On the 15th, a simulated
     * KEY_NUM0 press leaves the screen through the same path as a real key. 0x1|0x2 is
     * HCENTER|VCENTER, which centres the image on screen.
     */
    private void drawIntroFrame(Graphics g, int state)
    {
        int imageId = 0;
        switch(state)
        {
        default:
            break;

        case STATE_SPLASH_2:
            imageId = 9;
            break;

        case STATE_SPLASH_1:
            imageId = 74;
            break;

        case STATE_LOGO:
            imageId = 32;
            break;
        }
        if(++menuIndex < 15)
        {
            drawBackground(16777215);
            Draw.drawImage(imageId, SCREEN_WIDTH/2, SCREEN_HEIGHT/2, 0x1|0x2, (byte)0, 0);
        } else
        {
            keyPressed(KEY_NUM0);
        }
    }

    /**
     * Draws the five slots. A slot whose stages entry [i][0] is 0 uses the second label column, at
     * 52 px, and keyPressed refuses to confirm it.
     */
    private void drawTeamSelect(int x, int y)
    {
        Draw.drawImage(8, x, y, 20, (byte)0, 0);
        for(int i = 0; i < 5; i++)
        {
            Draw.drawImageRegion(25, x + slotPositions[i][0], y + slotPositions[i][1], 0, 22, 82, 22, 20, (byte)0, 1);
            int ox = x + slotPositions[i][0] + 15;
            int oy = y + slotPositions[i][1] + 4;

            Draw.drawImageRegion(26, ox, oy, 52 * (gameWorld.stages[i][0] == 0 ? 1 : 0), 12 * i, 52, 12, 20, (byte)0, 2);
        }

        // (frameCount % 4)/2 is 0 for two frames in every four, so the cursor frame blinks.
        if((GameMIDlet.frameCount % (4)) / 2 == 0)
        {
            Draw.drawImageRegion(25, x + slotPositions[cursorIndex][0], y + slotPositions[cursorIndex][1], 0, 0, 82, 22, 20, (byte)0, 1);
        }
        byte previewDrawIds[] = {
            20, 21, 22, 23, 24
        };
        // Both previews follow cursorIndex. Anchor 20 is TOP|LEFT and anchor 24 is TOP|RIGHT, so
        // the second image hangs left of the right-hand position in row 6.
        Draw.drawImage(previewDrawIds[cursorIndex], x + slotPositions[5][0], y + slotPositions[5][1], 20, (byte)0, 1);
        byte previewDrawIds2[] = {
            34, 35, 36, 37, 38
        };
        Draw.drawImage(previewDrawIds2[cursorIndex], x + slotPositions[6][0], y + slotPositions[6][1], 24, (byte)0, 1);

        if(selectMode == 1)
        {
            // The two markers are offset 15 px and 51 px into the slot, so both can show when the
            // same slot is picked twice.
            if(firstPick != -1)
                Draw.drawImageRegion(43, x + slotPositions[firstPick][0] + 15, y + slotPositions[firstPick][1] + 8, 0, 0, 13, 10, 20, (byte)0, 10);
            if(secondPick != -1)
                Draw.drawImageRegion(43, x + slotPositions[secondPick][0] + 51, y + slotPositions[secondPick][1] + 8, 13, 0, 13, 10, 20, (byte)0, 10);
            // once both picks are made, wait a few frames before starting
            if(secondPick != -1 && countdown > 0)
            {
                // With countdown at 3, the versus screen starts on the third frame drawn after the
                // second pick. Images are freed before the switch.
                countdown--;
                if(countdown == 0)
                {
                    Draw.freeAllImages();
                    pendingPick = (new byte[] {
                        (byte)firstPick, (byte)secondPick
                    });
                    arena = pendingPick[1] % 2;
                    setState(STATE_VERSUS);
                }
            }
        }

        drawSoftKeys("确定", "返回", x, y, 10);
    }

    public static void drawWrappedText(String text, int dx, int dy, int color, int z, int charsPerLine)
    {
        int pos = 0;
        int line = 0;
        int len = text.length();
        do
        {
            int end = Math.min(pos + charsPerLine, len);
            Draw.drawText((byte)4, text.substring(pos, end), dx, dy + line * 18, 20, color, z);
            pos = end;
            line++;
        } while(pos < len);
    }

    public void drawPressAnyKey(int x, int y, int z)
    {
        Draw.drawImage(40, x, y, 20, (byte)0, z);

        if((GameMIDlet.frameCount % (4)) / 2 == 0)
            Draw.drawText((byte)4, "按任意键继续", x + 120, y + 130, 17, 0, z);
    }

    /**
     * States that call translate with the negative camera position draw at the camera position, so
     * the two cancel and the content lands at the screen origin. Draw.render runs later in
     * flushSprites on the same Graphics, so the translation applies to every queued item.
     */
    protected void paint(Graphics g)
    {
        g.setFont(smallFont);
        switch(gameState)
        {
        case STATE_LOGO:
            drawIntroFrame(g, STATE_LOGO);
            break;

        case STATE_SPLASH_1:
            drawIntroFrame(g, STATE_SPLASH_1);
            break;

        case STATE_SPLASH_2:
            drawIntroFrame(g, STATE_SPLASH_2);
            break;

        case STATE_PRESS_ANY_KEY:
            g.translate(-gameWorld.camera.viewX, -gameWorld.camera.viewY);
            drawPressAnyKey(gameWorld.camera.viewX, gameWorld.camera.viewY, 10);
            break;

        case STATE_LOADING:
            drawTransition();
            break;

        case STATE_MAIN:
            g.translate(-gameWorld.camera.viewX, -gameWorld.camera.viewY);
            drawMainMenu(gameWorld.camera.viewX, gameWorld.camera.viewY, 0);
            break;

        case STATE_SETTINGS:
            drawSettings(g, 0, 0);
            break;

        case STATE_HELP:
            g.translate(-gameWorld.camera.viewX, -gameWorld.camera.viewY);
            drawHelp(g, gameWorld.camera.viewX, gameWorld.camera.viewY);
            break;

        case STATE_FIGHT:
            // The fight advances one update per painted frame, so game speed follows the repaint
            // rate.
            gameWorld.update();
            gameWorld.draw(g);
            break;

        case STATE_FINISH:
            drawBlackScreen();
            break;

        case STATE_FIGHT_PAUSED:
            Draw.drawText((byte)4, "暂停", 120, 160, 17, 0xffffff, 100);
            break;

        case STATE_TEAM_SELECT:
            g.translate(-gameWorld.camera.viewX, -gameWorld.camera.viewY);

            drawTeamSelect(gameWorld.camera.viewX, gameWorld.camera.viewY);
            break;

        case STATE_VERSUS:
            g.translate(-gameWorld.camera.viewX, -gameWorld.camera.viewY);
            drawBattle(gameWorld.camera.viewX, gameWorld.camera.viewY);
            break;

        case STATE_SCROLL_TEXT:
            drawScrollText(0, SCREEN_HEIGHT);
            break;

        case STATE_ABOUT:
            g.translate(-gameWorld.camera.viewX, -gameWorld.camera.viewY);
            drawAbout(g, gameWorld.camera.viewX, gameWorld.camera.viewY);
            break;

        case STATE_PAUSE_MENU:
            gameWorld.draw(g);
            drawPauseMenu(gameWorld.camera.viewX, gameWorld.camera.viewY);
            break;

        case STATE_CURTAIN_CLOSE:
            gameWorld.draw(g);
            drawCurtainClose();
            break;

        case STATE_CURTAIN_OPEN:
            drawCurtainOpen();
            break;

        case STATE_SOUND_PROMPT:
            drawSoundPrompt();
            break;

        case STATE_RESULT_WIN:
            g.translate(-gameWorld.camera.viewX, -gameWorld.camera.viewY);
            drawWinMessage(gameWorld.camera.viewX, gameWorld.camera.viewY);
            break;

        case STATE_RESULT_LOSE:
            g.translate(-gameWorld.camera.viewX, -gameWorld.camera.viewY);
            drawLoseMessage(gameWorld.camera.viewX, gameWorld.camera.viewY);
            break;

        // Shown after hideNotify. Any key then restores the saved state.
        case STATE_PAUSED:
            drawBackground(0);

            int x = gameWorld.camera.viewX + 120, y = gameWorld.camera.viewY + 160;
            Draw.drawText((byte)4, "来电暂停", x, y - 10, 0x1|0x10, 16777215, 1);
            Draw.drawText((byte)4, "按任意键继续", x, y + 20, 0x1|0x10, 16777215, 1);
            break;

        default:
            break;
        }
        flushSprites(g);
    }

    /**
     * Renders queued items in sorted order, then empties the queue so the next frame starts fresh.
     */
    private void flushSprites(Graphics g)
    {
        sortSprites();
        for(int i = 0; i < Draw.queueSize; i++)
            Draw.render(g, Draw.queueOrder[i]);
        Draw.queueSize = 0;
    }

    // insertion sort of the queued items by depth
    private void sortSprites()
    {
        // Lower depth is drawn first, so a higher z ends up on top. Items with equal depth skip
        // the shift and keep their queue order.
        for(int i = 1; i < Draw.queueSize; i++)
        {
            if(Draw.queueDepth[Draw.queueOrder[i]] >= Draw.queueDepth[Draw.queueOrder[i - 1]])
                continue;
            int tmp = Draw.queueOrder[i];
            int j = i - 1;
            do
            {
                Draw.queueOrder[j + 1] = Draw.queueOrder[j];
                j--;
            } while(j >= 0 && Draw.queueDepth[tmp] < Draw.queueDepth[Draw.queueOrder[j]]);
            Draw.queueOrder[j + 1] = tmp;
        }
    }

    /**
     * subOption 0 is the sound line at y+40 and 1 is the difficulty line at y+70, and marker image
     * 71 sits at the chosen line. Labels use anchor 24, TOP|RIGHT, and values use 20, TOP|LEFT, so
     * they meet at x+110 and x+130. difficulty must stay in 0 to 2 to index diffNames.
     */
    public void drawSettings(Graphics g, int x, int y)
    {
        drawPanel(x, y, 3000);
        Draw.drawText((byte)4, "设置选项", x + SCREEN_WIDTH/2+1, y + 10, 17, 0xffffff, 3000);
        Draw.drawText((byte)4, "声音", x + 110, y + 40, 24, 0xffffff, 3000);
        Draw.drawText((byte)4, SharedState.soundOn ? "打开" : "关闭", x + 130, y + 40, 20, 0xff0000, 3000);
        Draw.drawText((byte)4, "难度", x + 110, y + 70, 24, 0xffffff, 3000);
        String diffNames[] = {
            "简单", "中等", "困难"
        };
        Draw.drawText((byte)4, diffNames[gameWorld.difficulty], x + 130, y + 70, 20, 0xff0000, 3000);

        Draw.drawImage(71, x + 120 - 50, y + (subOption == 0 ? 40 : 70), 24, (byte)0, 3000);

        drawSoftKeys("确定", "返回", x, y, 3000);
    }

    private void drawHelp(Graphics g, int x, int y)
    {

        drawPanel(x, y, 3000);
        pageCount = (helpTexts.length - 1) / 7 + 1;
        // Brings an out-of-range page back into range. For example, -1 becomes (-1+3)%3 = 2 and 4
        // becomes 1.
        if(menuIndex >= pageCount || menuIndex < 0)
            menuIndex = (menuIndex + pageCount) % pageCount;
        int startIdx = menuIndex * 7;

        Draw.drawText((byte)4, "游戏帮助", x + 120 + 1, y + 30, 17, 0xffffff, 3000);
        for(int i = 0; i < 7 && startIdx + i < helpTexts.length; i++)
            Draw.drawText((byte)4, helpTexts[startIdx + i], x + 120, y + 60 + i * 30, 17, 0xffffff, 3000);

        // Arrows appear only when there is a previous or next page, matching the clamping in
        // keyPressed.
        if(menuIndex != 0)
            Draw.drawText((byte)4, "<<", x + 120 - 1, y + 280, 24, 0xffffff, 3000);
        if(menuIndex != pageCount - 1)
            Draw.drawText((byte)4, ">>", x + 120 + 1, y + 280, 20, 0xffffff, 3000);
        drawSoftKeys("确定", "返回", x, y, 3000);
    }
    public void drawPanel(int x, int y, int z)
    {
        Draw.drawRect((byte)1, x, y, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0x000000, z);
    }

    private void drawAbout(Graphics g, int x, int y)
    {
        drawPanel(x, y, 0);
        Draw.drawText((byte)4, "关      于", x + 120, y + 20, 0x1|0x10, 0xffffff, 1);
        for(int i = 0; i < aboutTexts.length; i++)
            Draw.drawText((byte)4, aboutTexts[i], x + 120, y + 50 + i * 30, 0x1|0x10, 0xffffff, 1);
        drawSoftKeys("", "返回", x, y, 3000);
    }

    /**
     * Returns true for index 1 when id is 1, and true for index 0 for any other id.
     */
    public boolean isToggleOn(int id, int index)
    {
        if(id == 1)
            return index == 1;
        else
            return index == 0;
    }

    /**
     * Clears the key's bit before the world sees the release, so isKeyHeld already reports it as
     * up.
     */
    public void keyReleased(int keyCode)
    {
        releaseKey(keyCode);
        switch(gameState)
        {
        default:
            break;

        case STATE_FIGHT:
            gameWorld.keyReleased(keyCode);
            break;
        }
    }

    /**
     * Restarts sound 2 only on the screens that play it, the main menu and press any key.
     */
    public void resumeState()
    {
        if(gameState == STATE_MAIN || gameState == STATE_PRESS_ANY_KEY)
        {
            sharedState.playSound(2);
        }
    }


    /**
     * Sets the key's bit before dispatching, so any handler that calls isKeyHeld sees the key as
     * down.
     */
    public void keyPressed(int keyCode)
    {
        pressKey(keyCode);

        switch(gameState)
        {
        case STATE_LOGO:
            Draw.freeImage(32);
            sharedState.playSound(2);
            setState(STATE_PRESS_ANY_KEY);
            break;

        case STATE_SPLASH_1:
            Draw.freeImage(74);
            setState(STATE_SPLASH_2);
            break;

        case STATE_SPLASH_2:
            Draw.freeImage(9);
            sharedState.playSound(2);
            setState(STATE_PRESS_ANY_KEY);
            break;

        case STATE_PRESS_ANY_KEY:
            setState(STATE_MAIN);
            break;

        case STATE_MAIN:
            switch(keyCode)
            {

            case KEY_UP:
            case KEY_LEFT:
            case KEY_NUM2:
            case KEY_NUM4:
                // Moves the cursor over the seven entries with wrap-around: up from 0 goes to 6,
                // and down from 6 goes to 0.
                menuIndex = (menuIndex - 1 < 0) ? 6 : (menuIndex - 1);
                break;

            case KEY_RIGHT:
            case KEY_DOWN:
            case KEY_NUM6:
            case KEY_NUM8:
                menuIndex = menuIndex + 1 <= 6 ? menuIndex + 1 : 0;
                break;

            case KEY_FIRE:
            case KEY_SOFT_LEFT:
            case KEY_NUM5:
                switch(menuIndex)
                {
                case 0:
                case 1:
                case 2:
                    // Menu entries 0 to 2 map directly to selectMode.
                    selectMode = (byte)menuIndex;
                    Draw.freeAllImages();
                    setState(STATE_TEAM_SELECT);
                    // Only mode 1 uses the picks and the countdown. They are reset here so an
                    // earlier selection does not carry over.
                    if(selectMode == 1)
                    {
                        countdown = 3;
                        firstPick = -1;
                        secondPick = -1;
                    }
                    break;
                case 3:
                    setState(STATE_SETTINGS);
                    break;
                case 4:
                    setState(STATE_HELP);
                    break;
                case 5:
                    setState(STATE_ABOUT);
                    break;
                case 6:
                    GameMIDlet.exitGame();
                    break;
                }
                break;
            }
            break;

        case STATE_SETTINGS:
            switch(keyCode)
            {
            case KEY_UP:
            case KEY_NUM2:
                subOption = 0;
                break;

            case KEY_DOWN:
            case KEY_NUM8:
                subOption = 1;
                break;

            case KEY_SOFT_LEFT:
            case KEY_FIRE:
            case KEY_NUM5:
                switch(subOption)
                {
                case 0:

                    // Turning sound on restarts music only if Settings was opened from the main
                    // menu. Opened from the pause menu, it stays silent until the fight plays its
                    // own sound.
                    SharedState.soundOn = !SharedState.soundOn;
                    if(SharedState.soundOn)
                    {
                        if(previousState == STATE_MAIN)
                            sharedState.playSound(2);
                    } else
                    {
                        sharedState.stopSound();
                    }
                    break;

                case 1:
                    // Difficulty cycles 0, 1, 2, 0, which keeps it a valid index into diffNames.
                    gameWorld.difficulty = (gameWorld.difficulty + 1) % 3;
                    break;
                }
                break;

            case KEY_SOFT_RIGHT:
                setState(previousState);
                break;
            }
            break;

        case STATE_HELP:
            switch(keyCode)
            {
            case KEY_LEFT:
            case KEY_NUM4:
                // Help clamps at the first and last page instead of wrapping.
                if(menuIndex > 0)
                    menuIndex--;
                break;

            case KEY_RIGHT:
            case KEY_NUM6:
                if(menuIndex < pageCount - 1)
                    menuIndex++;
                break;

            case KEY_SOFT_RIGHT:
                setState(previousState);
                break;
            }
            break;

        case STATE_FIGHT:
            gameWorld.keyPressed(keyCode);
            break;

        case STATE_FINISH:
            switch(keyCode)
            {
            case KEY_SOFT_LEFT:
                // From the finished screen, the left soft key goes back to team select and unlocks
                // the menu.
                setState(STATE_TEAM_SELECT);
                menuLocked = false;
                sharedState.playSound(2);
                break;

            default:
                break;
            }
            break;

        case STATE_TEAM_SELECT:
            switch(keyCode)
            {
            case KEY_SOFT_RIGHT:
                // In mode 1, back clears firstPick if only that pick is made, and leaves to the
                // main menu if neither is made. Once both are made it does nothing, so the
                // countdown finishes.
                if(selectMode == 1)
                {
                    if(secondPick == -1)
                        if(firstPick == -1)
                        {
                            Draw.freeAllImages();
                            setState(STATE_MAIN);
                            sharedState.playSound(2);
                        } else
                        {
                            firstPick = -1;
                        }
                } else
                {
                    Draw.freeAllImages();
                    setState(STATE_MAIN);
                    sharedState.playSound(2);
                }
                break;

            case KEY_UP:
            case KEY_NUM2:
                // Adding 5 before the modulo keeps the result non-negative: up from 0 gives 4.
                cursorIndex = (cursorIndex - 1 + 5) % 5;
                charIndex = 0;
                break;

            case KEY_DOWN:
            case KEY_NUM8:
                cursorIndex = (cursorIndex + 1) % 5;
                charIndex = 0;
                break;

            case KEY_SOFT_LEFT:
            case KEY_FIRE:
            case KEY_NUM5:
                // A slot whose stages entry [0] is 0 cannot be confirmed.
                if(gameWorld.stages[cursorIndex][0] == 0)
                    return;
                switch(selectMode)
                {
                case 2:
                    Draw.freeAllImages();

                    pendingPick = (new byte[] {
                        (byte)cursorIndex, (byte)((gameWorld.random.nextInt() >>> 1) % 5)
                    });
                    arena = pendingPick[1] % 2;
                    setState(STATE_VERSUS);
                    break;

                case 0:
                    Draw.freeAllImages();
                    // Mode 0 loads the opponent order for this slot and takes its first entry.
                    setShuffleTable(cursorIndex);
                    nextShuffle(cursorIndex);
                    setState(STATE_VERSUS);
                    break;

                case 1:
                    // The first confirm fills firstPick and the second fills secondPick. Later
                    // confirms are ignored while drawTeamSelect counts down.
                    if(secondPick == -1)
                        if(firstPick == -1)
                            firstPick = cursorIndex;
                        else
                            secondPick = cursorIndex;
                    break;
                }
                break;
            }
            break;

        case STATE_SCROLL_TEXT:
            switch(keyCode)
            {
            // Pages hold 16 characters. For a 20-character text, a press mid-reveal jumps to 16,
            // the next press starts the page at 16, and once 20 is reached a press starts the
            // fight.
            case KEY_FIRE:
            case KEY_NUM5:
                // finish the current page first, then advance to the next one
                if(scrollEnd >= currentText.length())
                    setState(STATE_FIGHT);
                else
                if(scrollEnd < scrollStart + 16)
                    scrollEnd = Math.min(scrollStart + 16, currentText.length());
                else
                    scrollStart = scrollEnd;
                break;
            }
            break;

        case STATE_ABOUT:
            switch(keyCode)
            {
            case KEY_SOFT_RIGHT:
                setState(STATE_MAIN);
                break;
            }
            break;

        case STATE_PAUSE_MENU:
            switch(keyCode)
            {
            case KEY_UP:
            case KEY_NUM2:
                // The pause menu cursor wraps over its four entries, 0 to 3.
                menuIndex = menuIndex - 1 < 0 ? 3 : menuIndex - 1;
                break;

            case KEY_DOWN:
            case KEY_NUM8:
                menuIndex = menuIndex + 1 <= 3 ? menuIndex + 1 : 0;
                break;

            case KEY_SOFT_LEFT:
            case KEY_FIRE:
            case KEY_NUM5:
                switch(menuIndex)
                {
                default:
                    break;

                case 0:
                    setState(STATE_FIGHT);
                    break;

                case 1:
                    setState(STATE_SETTINGS);
                    break;

                case 2:
                    setState(STATE_HELP);
                    break;

                case 3:
                    // Leaving the fight frees all images and restarts the menu sound.
                    Draw.freeAllImages();
                    setState(STATE_MAIN);
                    sharedState.playSound(2);
                    break;
                }
                break;

            case KEY_SOFT_RIGHT:
                setState(STATE_FIGHT);
                break;
            }
            break;

        case STATE_FIGHT_PAUSED:
            switch(keyCode)
            {
            case KEY_SOFT_RIGHT:
                setState(STATE_FIGHT);
                break;
            }
            break;

        case STATE_RESULT_WIN:
            switch(keyCode)
            {
            case KEY_SOFT_LEFT:
            case KEY_SOFT_RIGHT:
                setState(STATE_MAIN);
                sharedState.playSound(2);
                break;
            }
            break;

        case STATE_RESULT_LOSE:
            switch(keyCode)
            {
            case KEY_SOFT_LEFT:
            case KEY_SOFT_RIGHT:
                setState(STATE_MAIN);
                sharedState.playSound(2);
                break;
            }
            break;

        case STATE_SOUND_PROMPT:
            switch(keyCode)
            {
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
            case KEY_NUM5:
                // The left soft key matches the yes label drawn bottom-left, and the right soft
                // key matches no.
                SharedState.soundOn = true;
                setState(STATE_LOGO);
                break;

            case KEY_SOFT_RIGHT:
                SharedState.soundOn = false;
                setState(STATE_LOGO);
                break;
            }
            break;

        case STATE_PAUSED:
            // Restores the saved state directly rather than through setState, so menuIndex and
            // previousState keep their values. Clearing wasHidden lets the next hide save a new
            // state.
            gameState = stateBeforeHide;
            resumeState();
            wasHidden = false;
            break;

        }
    }

    /**
     * The player's slot picks a row that lists opponents in the order they will be met. For slot 0
     * the order is 1, 2, 3, 0, 4. slot must be 0 to 4.
     */
    public void setShuffleTable(int slot)
    {
        byte table[][] = {
            {
                1, 2, 3, 0, 4
            }, {
                0, 2, 3, 1, 4
            }, {
                0, 1, 3, 2, 4
            }, {
                0, 1, 2, 3, 4
            }, {
                0, 1, 2, 3, 4
            }
        };
        shuffleOrder = table[slot];
        shuffleIndex = 0;
    }

    /**
     * Takes the next opponent from shuffleOrder and advances the index. Only five entries exist,
     * so at most five calls may follow each setShuffleTable.
     */
    public void nextShuffle(int selection)
    {
        pendingPick = (new byte[] {
            (byte)selection, shuffleOrder[shuffleIndex]
        });
        shuffleIndex++;
        arena = pendingPick[1] % 2;
    }

    /**
     * menuIndex counts frames, and it is incremented after drawing. On frames 1 to 3 the two
     * halves of image 79 slide 35 px per step toward the centre. At step 1 the first half sits at
     * x+64, y+222, and at step 3 at x+134, y+152. Frames 4 to 7 show the four clips of image 29,
     * and frame 15 moves to loading and stops the sound.
     */
    public void drawBattle(int x, int y)
    {
        Draw.drawImage(8, x, y, 20, (byte)0, 0);
        byte figureIds[] = {
            34, 35, 36, 37, 38
        };

        // The player's figure is anchored TOP|LEFT at x+30. The opponent's is anchored 40,
        // BOTTOM|RIGHT, at x+210 on the bottom edge.
        Draw.drawImage(figureIds[pendingPick[0]], x + SCREEN_WIDTH - 35 * 6, y, 20, (byte)0, 1);
        Draw.drawImage(figureIds[pendingPick[1]], x + 35 * 6, y + SCREEN_HEIGHT, 40, (byte)0, 3);

        if(menuIndex > 0)
        {
            int step = Math.min(menuIndex, 3);
            Draw.drawImageRegion(79, x + 120 + 14 - 105 + 35 * step, y + 160 - 8 + 105 - 35 * step, 0, 0, 58, 66, 24, (byte)0, 4);
            Draw.drawImageRegion(79, x + 120 - 10 + 105 - 35 * step, y + 160 + 9 - 105 + 35 * step, 58, 0, 55, 66, 36, (byte)0, 3);
        }
        if(menuIndex > 3 && menuIndex < 8)
        {
            // Each row of vsFrames is a source rectangle in image 29. Column 0 of vsFrameOffsets
            // is subtracted from x+120, which roughly centres the clip.
            short vsFrames[][] = {{0, 0, 0x1a, 0x89}, {0x1a, 0, 0x3b, 0xa3}, {0x54, 0, 0x46, 0xd9}, {0x9a, 0, 0x37, 0xd9}};
            short vsFrameOffsets[][] = {{5, 21, 0, 0x89}, {24, 35, 0, 0xa3}, {41, 29, 0, 0xd9}, {31, 24, 0, 0xd9}};
            int frame = menuIndex - 4;
            Draw.drawImageClip(29, x + 120 - vsFrameOffsets[frame][0], y, vsFrames[frame], 20, (byte)0, 5);
        }
        if(++menuIndex >= 15)
        {
            setState(STATE_LOADING);
            sharedState.stopSound();
        }
    }

    /**
     * Starts an empty reveal of text on the scroll screen. limit is kept in scrollSpeed and passed
     * to drawDialogFrame as its limit.
     */
    static void setTextMessage(String text, int limit)
    {
        currentText = text;
        scrollStart = 0;
        scrollEnd = 0;

        scrollSpeed = limit;
        setState(STATE_SCROLL_TEXT);
    }

    public void drawScrollText(int x, int y)
    {
        drawDialogFrame(x, y - 1, scrollSpeed);
        int pos = scrollStart;
        int line = 0;
        do
        {
            int lineEnd = Math.min(pos + 8, scrollEnd);
            Draw.drawText((byte)4, currentText.substring(pos, lineEnd), x + 40, y - 18 + line * 18 - 1, 36, 0xffffff, 100);
            pos = lineEnd;
            line++;
        } while(pos < scrollEnd);
        // reveal one more character per frame, up to a full page
        if(scrollEnd < Math.min(scrollStart + 16, currentText.length()))
            scrollEnd++;
    }

    public void drawDialogFrame(int x, int y, int limit)
    {
        // SCREEN_HEIGHT-283 gives a 37 px box anchored BOTTOM|LEFT. The outline is one pixel
        // smaller so it stays inside the filled box.
        Draw.drawRect((byte)1, x, y, SCREEN_WIDTH, SCREEN_HEIGHT-283, true, 36, 0xB1690C, 100);
        Draw.drawRect((byte)1, x, y, SCREEN_WIDTH-1, SCREEN_HEIGHT-284, false, 36, 0xFFF36B, 100);
    }
    private void drawCurtainClose()
    {
        // The black bars at top and bottom are 10*(11-menuIndex) px tall, shrinking from 110 at
        // frame 0 to 0 at frame 11. Their white outlines are one pixel smaller.
        if(menuIndex < 12)
        {
            Draw.drawRect((byte)1, 0, 0, SCREEN_WIDTH, 10*(11-menuIndex), true, 20, 0x000000, 1000);
            Draw.drawRect((byte)1, 0, 0, SCREEN_WIDTH-1, 10*(11-menuIndex)-1, false, 20, 0xFFFFFF, 1000);
            Draw.drawRect((byte)1, 0, SCREEN_HEIGHT-10*(11-menuIndex), SCREEN_WIDTH, 10*(11-menuIndex), true, 20, 0x000000, 1000);
            Draw.drawRect((byte)1, 0, SCREEN_HEIGHT-10*(11-menuIndex), SCREEN_WIDTH-1, 10*(11-menuIndex)-1, false, 20, 0xFFFFFF, 1000);
        }
        else
        {
            setState(STATE_FIGHT);

            // setState already reset menuIndex to 0. The -1 cancels the increment below, so the
            // fight starts with 0 instead of 1.
            menuIndex = -1;
        }
        menuIndex++;
    }
    private void drawCurtainOpen()
    {
        // The bars grow from 0 to 110 px over frames 0 to 11. Then team select starts and the
        // world is reset. No increment follows, so setState's 0 remains.
        if(menuIndex < 12)
        {
            Draw.drawRect((byte)1, 0, 0, SCREEN_WIDTH, 10*menuIndex, true, 20, 0x000000, 1000);
            Draw.drawRect((byte)1, 0, 0, SCREEN_WIDTH-1, 10*menuIndex-1, false, 20, 0xFFFFFF, 1000);
            Draw.drawRect((byte)1, 0, SCREEN_HEIGHT-10*menuIndex, SCREEN_WIDTH, 10*menuIndex, true, 20, 0x000000, 1000);
            Draw.drawRect((byte)1, 0, SCREEN_HEIGHT-10*menuIndex, SCREEN_WIDTH-1, 10*menuIndex-1, false, 20, 0xFFFFFF, 1000);
            menuIndex++;
        }
        else
        {
            setState(STATE_TEAM_SELECT);
            gameWorld.reset();
        }

    }

    public void onIdle()
    {
    }

    private void drawSoundPrompt()
    {
        // The yes and no labels sit in the bottom corners, over the soft keys that answer the
        // prompt.
        drawBackground(0);
        Draw.drawText((byte)4, "是否开启声音？", 120, 269, 17, 16777215, 10);
        Draw.drawText((byte)4, "是", 10, 314, 36, 0xffffff, 10);
        Draw.drawText((byte)4, "否", SCREEN_WIDTH - 10, 314, 40, 0xffffff, 10);

    }

    /**
     * Draws the left label anchored BOTTOM|LEFT (36) and the right label BOTTOM|RIGHT (40), 3 px
     * above the bottom edge.
     */
    private void drawSoftKeys(String left, String right, int x, int y, int z)
    {
        Draw.drawText((byte)4, left, x + 2, y + SCREEN_HEIGHT - 3, 36, 0xffffff, z);
        Draw.drawText((byte)4, right, x + SCREEN_WIDTH - 2, y + SCREEN_HEIGHT - 3, 40, 0xffffff, z);
    }

    private void drawTransition()
    {
        drawBackground(0);
        int barX = 80;
        short barY = 295;
        // The red fill grows 4 px per frame inside a 79 px outline, reaching 80 px at frame 20.
        Draw.drawRect((byte)1, barX, barY, menuIndex * 4, 3, true, 20, 0xec0027, 0);
        Draw.drawRect((byte)1, barX, barY, 79, 2, false, 20, 0x750d1e, 0);
        // load resources in steps while the progress bar fills
        switch(menuIndex)
        {
        case 1:
            gameWorld.load(0);
            break;
        case 10:
            gameWorld.load(1);
            break;

        case 15:
            gameWorld.load(2);
            break;
        case 20:
            // At frame 20 the opponent's slot selects the row of lines.dat, and its first cell
            // becomes the intro text. The return skips the increment because setTextMessage has
            // already left this state.
            setTextMessage(loadStringTable("lines.dat")[pendingPick[1]][0], 0);
            return;
        }
        menuIndex++;
    }

    public void drawBlackScreen()
    {
        drawBackground(0);
    }
    /**
     * wasHidden stops a second hideNotify, before any key restores the game, from overwriting
     * stateBeforeHide with STATE_PAUSED.
     */
    boolean wasHidden;
    byte stateBeforeHide;
    protected static final byte STATE_PAUSED = 50;

    public void showNotify() {
        // Clears every held key so no key stays marked as down across a visibility change, and
        // stops sound.
        keyMask = 0;
        sharedState.stopSound();
    }

    public void hideNotify() {
        keyMask = 0;
        sharedState.stopSound();
        if (!wasHidden) {
            stateBeforeHide = gameState;
        }
        wasHidden = true;
        gameState = STATE_PAUSED;
    }

    /**
     * Reads a table of big-endian shorts: a row count, then for each row a cell count, then for
     * each cell a byte length followed by that many UTF-8 bytes. Any exception, including a
     * missing resource whose null stream fails on the first read, is printed. The result is then
     * null or partly filled.
     */
    public static String[][] loadStringTable(String resourcePath) {
        InputStream in = "".getClass().getResourceAsStream("/" + resourcePath);
        DataInputStream dataIn = new DataInputStream(in);
        String[][] result = null;
        try {
            short rowCount = dataIn.readShort();
            result = new String[rowCount][];
            for (int i = 0; i < rowCount; i++) {
                short cellCount = dataIn.readShort();
                result[i] = new String[cellCount];
                for (int j = 0; j < cellCount; j++) {
                    short byteLen = dataIn.readShort();
                    byte[] buffer = new byte[byteLen];
                    dataIn.readFully(buffer);
                    result[i][j] = new String(buffer, "UTF-8");
                }
            }
            dataIn.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void drawWinMessage(int x, int y)
    {
        // On the first frame all images are freed, and menuIndex is set to 1 so this happens only
        // once. The soft keys in keyPressed return to the main menu.
        if (menuIndex == 0) {
            Draw.freeAllImages();

            menuIndex = 1;
        }
        drawPanel(x, y, 0);
        Draw.drawText((byte)4, "恭喜挑战成功!", x + 120, y + 160, 17, 0xFF0000, 1);


    }


    private void drawLoseMessage(int x, int y)
    {
        // Mirrors drawWinMessage: frees images once, then shows the fixed message until a soft key
        // is pressed.
        if (menuIndex == 0) {
            Draw.freeAllImages();
            menuIndex = 1;

        }
        drawPanel(x, y, 0);
        Draw.drawText((byte)4, "挑战失败", x + 120, y + 160, 17, 0xFF0000, 1);

    }

    /**
     * keyMask holds one bit per tracked key. It is set by pressKey, cleared by releaseKey, and
     * zeroed on show and hide.
     */
    static int keyMask;

    // bit used for each key in keyMask
    public static int keyToMask(int keyCode) {
        // Keys not listed here, such as star and pound, map to 0. Pressing them leaves keyMask
        // unchanged and isKeyHeld reports them as up.
        switch (keyCode) {
            case MainCanvas.KEY_UP: return 0x0001;
            case MainCanvas.KEY_DOWN: return 0x0002;
            case MainCanvas.KEY_LEFT: return 0x0004;
            case MainCanvas.KEY_RIGHT: return 0x0008;
            case MainCanvas.KEY_FIRE: return 0x0040;
            case MainCanvas.KEY_SOFT_LEFT: return 0x0010;
            case MainCanvas.KEY_SOFT_RIGHT: return 0x0020;
            case MainCanvas.KEY_NUM0: return 0x0080;
            case MainCanvas.KEY_NUM1: return 0x0100;
            case MainCanvas.KEY_NUM2: return 0x0200;
            case MainCanvas.KEY_NUM3: return 0x0400;
            case MainCanvas.KEY_NUM4: return 0x0800;
            case MainCanvas.KEY_NUM5: return 0x1000;
            case MainCanvas.KEY_NUM6: return 0x2000;
            case MainCanvas.KEY_NUM7: return 0x4000;
            case MainCanvas.KEY_NUM8: return 0x8000;
            case MainCanvas.KEY_NUM9: return 0x10000;
                default: return 0;
            }
        }

    public static boolean isKeyHeld(int keyCode) {
        // For example, if NUM5 and UP are down, keyMask is 0x1001 and isKeyHeld(KEY_NUM5) tests
        // bit 0x1000.
        return (keyMask & keyToMask(keyCode)) != 0;
    }

    public static void pressKey(int keyCode) {
        keyMask |= keyToMask(keyCode);
    }

    public static void releaseKey(int keyCode) {
        // Clears only this key's bit. An untracked key gives ~0, which leaves the mask unchanged.
        keyMask &= ~keyToMask(keyCode);
    }


}

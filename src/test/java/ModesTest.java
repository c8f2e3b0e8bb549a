/*
 * Walks the fight modes on the first three menu items: a five-opponent series, versus with both
 * fighters picked, and a random opponent. setUp puts the game on the menu with the cursor at the
 * top. chooseItem opens the select screen (12), and fightAndWin goes through loading and the
 * opponent's line into the fight, then knocks out one side.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class ModesTest
{

    MainCanvas canvas;

    @Before
    public void setUp() throws Exception
    {
        canvas = Phone.start();
        MainCanvas.setState((byte)2);
        MainCanvas.cursorIndex = 0;
    }

    private void chooseItem(int item)
    {
        for(int i = 0; i < item; i++)
            Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(12, MainCanvas.gameState);
    }

    private void fightAndWin(boolean win)
    {
        Phone.intoFight();
        assertEquals(7, MainCanvas.gameState);
        // Knocking out players[1] is a win for the human.
        Phone.knockOut(GameWorld.players[win ? 1 : 0]);
    }

    @Test
    public void seriesMeetsFiveOpponentsInOrderThenUnlocksSlotFour()
    {
        // Locked first so the test sees the series itself unlock slot 4.
        canvas.gameWorld.stages[4][0] = 0;
        chooseItem(0);
        Phone.press(MainCanvas.KEY_FIRE);
        // Slot 4 is the last opponent even while locked, and it stays locked until the fifth win.
        byte order[] = {1, 2, 3, 0, 4};
        for(int i = 0; i < 5; i++)
        {
            assertEquals(13, MainCanvas.gameState);
            // 13 is the VS screen before each fight.
            assertEquals(order[i], canvas.pendingPick[1]);
            assertEquals(0, canvas.gameWorld.stages[4][0]);
            fightAndWin(true);
        }
        assertEquals(25, MainCanvas.gameState);
        assertEquals(1, canvas.gameWorld.stages[4][0]);
        Phone.press(MainCanvas.KEY_SOFT_LEFT);
        assertEquals(2, MainCanvas.gameState);
    }

    @Test
    public void seriesLossShowsFailure()
    {
        chooseItem(0);
        Phone.press(MainCanvas.KEY_FIRE);
        fightAndWin(false);
        assertEquals(26, MainCanvas.gameState);
        Phone.press(MainCanvas.KEY_SOFT_RIGHT);
        assertEquals(2, MainCanvas.gameState);
    }

    @Test
    public void versusPicksBothFightersAndSoftKeyUndoesTheFirst()
    {
        chooseItem(1);
        Phone.press(MainCanvas.KEY_FIRE);
        // The right soft key clears firstPick to -1, and with nothing picked it backs out to the
        // menu.
        assertEquals(0, MainCanvas.firstPick);
        Phone.press(MainCanvas.KEY_SOFT_RIGHT);
        assertEquals(-1, MainCanvas.firstPick);
        Phone.press(MainCanvas.KEY_SOFT_RIGHT);
        assertEquals(2, MainCanvas.gameState);

        chooseItem(1);
        Phone.press(MainCanvas.KEY_FIRE);
        // Moves the cursor from slot 0 to slot 2 for the opponent.
        Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_FIRE);
        Phone.until(13, 10);
        assertEquals(13, MainCanvas.gameState);
        assertArrayEquals(new byte[] {0, 2}, canvas.pendingPick);
        fightAndWin(false);
        assertEquals(26, MainCanvas.gameState);
    }

    @Test
    public void randomOpponentIsAnySlotAndAWinShowsSuccess()
    {
        boolean seen[] = new boolean[5];
        // The test asserts that forty seeds together cover all five slots.
        for(int seed = 0; seed < 40; seed++)
        {
            GameWorld.random = new Random(seed);
            MainCanvas.setState((byte)2);
            chooseItem(2);
            Phone.press(MainCanvas.KEY_FIRE);
            assertEquals(13, MainCanvas.gameState);
            seen[canvas.pendingPick[1]] = true;
        }
        assertArrayEquals(new boolean[] {true, true, true, true, true}, seen);
        fightAndWin(true);
        assertEquals(25, MainCanvas.gameState);
    }

    @Test
    public void lockedSlotCannotBePicked()
    {
        canvas.gameWorld.stages[4][0] = 0;
        chooseItem(2);
        // Up from slot 0 wraps to slot 4, and Fire on a locked slot keeps the select screen open.
        Phone.press(MainCanvas.KEY_UP);
        assertEquals(4, MainCanvas.cursorIndex);
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(12, MainCanvas.gameState);
    }

    @Test
    public void opponentsLinePagesThenStartsTheFight()
    {
        chooseItem(1);
        Phone.press(MainCanvas.KEY_FIRE);
        Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_FIRE);
        Phone.until(14, 60);
        assertEquals(1, canvas.pendingPick[1]);
        // The opponent's first line is row 1 of lines.dat. One Fire moves scrollEnd to 16, the
        // next moves scrollStart to 16, twenty idle frames stay in state 14, and the next Fire
        // starts the fight.
        String line = MainCanvas.loadStringTable("lines.dat")[canvas.pendingPick[1]][0];
        assertEquals(line, MainCanvas.currentText);
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(16, MainCanvas.scrollEnd);
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(16, MainCanvas.scrollStart);
        Phone.frames(20);
        assertEquals(14, MainCanvas.gameState);
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(7, MainCanvas.gameState);
    }
}

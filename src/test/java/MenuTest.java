/*
 * Checks the front-end screens in the headless emulator: the sound prompt, the seven-item wrapping
 * menu, settings, help pages, about, exit, the pause shown when the canvas is hidden, and whether
 * sound reaches the device. Each test begins from Phone.start, which reuses a running MIDlet and
 * turns sound off, and most jump to the menu with setState(2). The sound tests watch the file
 * named by the SOUND_OUT environment variable, expecting it to fill when sound plays.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{

    MainCanvas canvas;

    @Before
    public void setUp() throws Exception
    {
        canvas = Phone.start();
    }

    private void toMenu()
    {
        MainCanvas.setState((byte)2);
    }

    @Test
    public void startGoesFromSoundPromptThroughLogoToMenu()
    {
        // 24 is the sound prompt; the right soft key answers no.
        MainCanvas.setState((byte)24);
        Phone.press(MainCanvas.KEY_SOFT_RIGHT);
        assertFalse(SharedState.soundOn);
        assertEquals(-3, MainCanvas.gameState);
        // State 0 then waits for a key, and any one (here 7) opens the menu.
        Phone.until(0, 30);
        assertEquals(0, MainCanvas.gameState);
        Phone.press(MainCanvas.KEY_NUM7);
        assertEquals(2, MainCanvas.gameState);
    }

    @Test
    public void menuWrapsBothWays()
    {
        toMenu();
        // Up from item 0 wraps to item 6, so there are seven items.
        Phone.press(MainCanvas.KEY_UP);
        assertEquals(6, MainCanvas.menuIndex);
        Phone.press(MainCanvas.KEY_DOWN);
        assertEquals(0, MainCanvas.menuIndex);
        Phone.press(MainCanvas.KEY_DOWN);
        assertEquals(1, MainCanvas.menuIndex);
    }

    @Test
    public void exitItemEndsTheMidlet() throws Exception
    {
        toMenu();
        // The last item exits; Phone.start relaunches the MIDlet so later tests still have one.
        Phone.press(MainCanvas.KEY_UP);
        Phone.press(MainCanvas.KEY_FIRE);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
        Phone.start();
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }

    @Test
    public void settingsToggleSoundStepDifficultyAndReturn()
    {
        toMenu();
        for(int i = 0; i < 3; i++)
            Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(4, MainCanvas.gameState);
        // Phone.start left sound off, so the first press turns it on.
        Phone.press(MainCanvas.KEY_FIRE);
        assertTrue(SharedState.soundOn);
        Phone.press(MainCanvas.KEY_FIRE);
        assertFalse(SharedState.soundOn);
        Phone.press(MainCanvas.KEY_DOWN);
        int before = GameWorld.difficulty;
        for(int i = 1; i <= 3; i++)
        {
            Phone.press(MainCanvas.KEY_FIRE);
            // Difficulty steps through 0, 1, 2 and wraps.
            assertEquals((before + i) % 3, GameWorld.difficulty);
        }
        Phone.press(MainCanvas.KEY_SOFT_RIGHT);
        assertEquals(2, MainCanvas.gameState);
    }

    @Test
    public void helpTurnsThreePagesWithinBounds()
    {
        toMenu();
        for(int i = 0; i < 4; i++)
            Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(5, MainCanvas.gameState);
        // Left on page 0 and Right beyond page 2 are both clamped.
        Phone.press(MainCanvas.KEY_LEFT);
        assertEquals(0, MainCanvas.menuIndex);
        for(int i = 0; i < 4; i++)
            Phone.press(MainCanvas.KEY_RIGHT);
        assertEquals(2, MainCanvas.menuIndex);
        Phone.press(MainCanvas.KEY_LEFT);
        assertEquals(1, MainCanvas.menuIndex);
        Phone.press(MainCanvas.KEY_SOFT_RIGHT);
        assertEquals(2, MainCanvas.gameState);
    }

    @Test
    public void aboutReturnsToMenu()
    {
        toMenu();
        // Two Ups from item 0 reach item 5, the about screen (15).
        Phone.press(MainCanvas.KEY_UP);
        Phone.press(MainCanvas.KEY_UP);
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(15, MainCanvas.gameState);
        Phone.press(MainCanvas.KEY_SOFT_RIGHT);
        assertEquals(2, MainCanvas.gameState);
    }

    @Test
    public void hiddenCanvasShowsPauseUntilAKey()
    {
        MainCanvas.setState((byte)5);
        Phone.frames(1);
        Phone.press(MainCanvas.KEY_RIGHT);
        // Hiding the canvas mid-help shows state 50, and any key returns to help with page 1 kept.
        canvas.hideNotify();
        assertEquals(50, MainCanvas.gameState);
        Phone.frames(2);
        Phone.press(MainCanvas.KEY_NUM0);
        assertEquals(5, MainCanvas.gameState);
        assertEquals(1, MainCanvas.menuIndex);
    }

    @Test
    public void menuMusicReachesTheDeviceOnlyWithSoundOn() throws Exception
    {
        File out = new File(System.getenv("SOUND_OUT"));
        out.delete();
        MainCanvas.setState((byte)24);
        Phone.press(MainCanvas.KEY_SOFT_RIGHT);
        Phone.until(2, 40);
        // Gives any late playback a second to write before checking that nothing did.
        Thread.sleep(1000);
        assertFalse(out.exists());

        MainCanvas.setState((byte)24);
        Phone.press(MainCanvas.KEY_SOFT_LEFT);
        Phone.until(0, 30);
        // Polls for up to five seconds.
        for(int i = 0; i < 50 && out.length() == 0; i++)
            Thread.sleep(100);
        assertTrue(out.length() > 0);
        // Leaves through the hidden-canvas pause, as in hiddenCanvasShowsPauseUntilAKey.
        canvas.hideNotify();
        Phone.press(MainCanvas.KEY_NUM0);
    }

    @Test
    public void soundsBackToBackKeepThePaceAndTheLastReachesTheDevice() throws Exception
    {
        File out = new File(System.getenv("SOUND_OUT"));
        SharedState.soundOn = true;
        for(int id = 0; id < 4; id++)
        {
            // Only the last sound's output is looked for, and each of the four calls must return
            // within half a second while earlier sounds may still play.
            if(id == 3)
                out.delete();
            long start = System.currentTimeMillis();
            MainCanvas.sharedState.playSound(id);
            assertTrue(System.currentTimeMillis() - start < 500);
        }
        for(int i = 0; i < 50 && out.length() == 0; i++)
            Thread.sleep(100);
        assertTrue(out.length() > 0);
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs GameMIDlet in MicroEmulator without a window; the test steps the frames and presses the keys. */
class Phone
{

    static MainCanvas canvas;
    static Graphics g;

    static MainCanvas start() throws Exception
    {
        // Reuses a running MIDlet. Sound is switched off on every start, so tests begin silent.
        if(!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet))
        {
            MainCanvas.instance = null;
            Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
            while(MainCanvas.instance == null)
                Thread.sleep(20);
            MIDletBridge.getMIDletAccess().pauseApp();
            Thread.sleep(300);
            canvas = MainCanvas.instance;
            g = Image.createImage(240, 320).getGraphics();
        }
        SharedState.soundOn = false;
        return canvas;
    }

    static void frames(int n)
    {
        for(int i = 0; i < n; i++)
        {
            // draw() translates by the camera offset, so the translation is reset before each
            // paint or it would build up.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            canvas.paint(g);
        }
    }

    static void press(int key)
    {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        frames(1);
    }

    static void hold(int key, int n)
    {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
    }

    /** Steps frames until the game is in the state, at most max frames. */
    static void until(int state, int max)
    {
        for(int i = 0; i < max && MainCanvas.gameState != state; i++)
            frames(1);
    }

    /** From the VS screen through loading and the opponent's line into the fight. */
    static void intoFight()
    {
        // 14 is the opponent's line. Fire is pressed until it pages through and the fight starts.
        until(14, 60);
        for(int i = 0; i < 20 && MainCanvas.gameState == 14; i++)
            press(MainCanvas.KEY_FIRE);
    }

    /** Starts a fight of mode 2 between the two slots, the opponent held still. */
    static GameWorld fight(int mine, int theirs)
    {
        // Mode 2 means one result ends the run, with no series to follow.
        MainCanvas.selectMode = 2;
        canvas.pendingPick = new byte[] {(byte)mine, (byte)theirs};
        MainCanvas.setState((byte)13);
        intoFight();
        holdStill();
        return canvas.gameWorld;
    }

    /** Stops the opponent's AI and lets both fighters come to rest. */
    static void holdStill()
    {
        // Such a long AI delay keeps the opponent from acting for the whole test.
        GameWorld.players[1].aiDelay = 100000;
        GameWorld.players[1].idle();
        for(int i = 0; i < 60 && !(resting(GameWorld.players[0]) && resting(GameWorld.players[1])); i++)
            frames(1);
    }

    static boolean resting(Player p)
    {
        return p.state == 0 && p.y == Screen.height - 45;
    }

    /** Knocks the resting fighter out, as the last hit does, and steps frames until the fight is over. */
    static void knockOut(Player loser)
    {
        holdStill();
        loser.takeDamage(loser.health, 0);
        // 200 frames is enough for the KO, the win pose and END_FRAMES.
        for(int i = 0; i < 200 && MainCanvas.gameState == 7; i++)
            frames(1);
    }
}

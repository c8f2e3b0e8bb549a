/*
 * Runs one two-fighter round. load builds the arena and both fighters in three steps. update
 * advances one frame of input, melee and projectile hits, effects, screen shake and the round
 * clock, and draw paints it under a heads-up display that does not shake. Projectiles and effects
 * are plain int arrays kept in shared static vectors: spawnProjectile and spawnEffect fill them,
 * and update drains them. Once a winner is chosen, input and damage stop, and END_FRAMES frames
 * later finish picks the next screen from the result and the select mode.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameWorld
{

    static final int HIT_DAMAGE = 10;
    static final int ROUND_SECONDS = 60;
    /**
     * Frames per clock second, so the 60-second round lasts 720 unpaused frames.
     */
    static final int FRAMES_PER_SECOND = 12;
    static final int END_FRAMES = 25;

    static int difficulty;
    static Random random;
    static int roundTimer;
    /**
     * Index 0 is driven by keys, index 1 by updateAi.
     */
    static Player players[] = new Player[2];
    /**
     * Shots in p1Projectiles can only hit players[1]; shots in p2Projectiles can only hit
     * players[0].
     */
    static Vector p1Projectiles = new Vector();
    static Vector p2Projectiles = new Vector();
    static Vector effects = new Vector();
    Screen camera;
    /**
     * One row per fighter slot; init leaves slot 4 at 0, and only a series win sets stages[4][0]
     * to 1.
     */
    byte stages[][];
    int ticks;
    Player winner;
    int endTimer;

    public void init()
    {
        random = new Random();
        difficulty = 0;
        stages = new byte[][] {
            {1}, {1}, {1}, {1}, {0}
        };
        camera = new Screen();
    }

    /**
     * Steps must run as 0, 1, 2: step 2 places the players that step 1 creates, then calls reset
     * so the fight starts with empty lists and a full clock.
     */
    public void load(int step)
    {
        switch(step)
        {
        case 0:
            Draw.image(2 + MainCanvas.arena);
            break;

        case 1:
            for(int i = 0; i < 2; i++)
            {
                players[i] = new Player(this, MainCanvas.instance.pendingPick[i], i);
                players[i].sheetImage = (byte)(11 + players[i].species);
                Draw.image(players[i].sheetImage);
            }
            break;

        case 2:
            for(int i = 0; i < 2; i++)
            {
                players[i].placeAtStart();
                players[i].refresh();
            }
            reset();
            break;
        }
    }

    public void reset()
    {
        p1Projectiles.removeAllElements();
        p2Projectiles.removeAllElements();
        effects.removeAllElements();
        roundTimer = ROUND_SECONDS;
        ticks = 0;
        winner = null;
        camera.shakeTimer = 0;
        camera.pauseFrames = 0;
    }

    public void update()
    {
        // While pauseFrames is set the whole frame is skipped, so the clock, the projectiles, the
        // effects and the shake countdown all hold.
        if(camera.pauseFrames > 0)
        {
            camera.pauseFrames--;
            return;
        }
        for(int i = 0; i < 2; i++)
        {
            Player p = players[i];
            // Only standing or walking fighters turn, so an attack keeps the facing it began with;
            // the fighter further right faces left.
            if(p.state == Player.STATE_IDLE || p.state == Player.STATE_WALK)
            {
                p.facingLeft = p.x > players[1 - i].x;
                p.reversed = !p.facingLeft;
            }
        }
        if(winner == null)
        {
            // Input and AI stop once there is a winner, but both fighters still update so the win
            // pose plays.
            players[0].handleKeys();
            players[1].updateAi(players[0]);
        }
        players[0].update();
        players[1].update();
        if(winner == null)
        {
            for(int i = 0; i < 2; i++)
            {
                Player attacker = players[i];
                Player defender = players[1 - i];
                // A live attack frame is one where state equals nextState and the hit box has
                // non-zero width. Setting interrupted lets each attack land once, however many
                // frames the boxes overlap; player 0 is checked first, and both can land in the
                // same frame.
                if(!attacker.interrupted && attacker.state == attacker.nextState && attacker.hitBox[2] != 0
                        && overlaps(attacker.hitBox, defender.frameBox))
                {
                    attacker.interrupted = true;
                    hit(defender, HIT_DAMAGE);
                }
            }
        }
        moveProjectiles(p1Projectiles, players[1]);
        moveProjectiles(p2Projectiles, players[0]);
        // Field 4 is the remaining life; looping backwards keeps the indices valid while removing.
        for(int i = effects.size() - 1; i >= 0; i--)
        {
            int effect[] = (int[])effects.elementAt(i);
            if(--effect[4] <= 0)
                effects.removeElementAt(i);
        }
        // After hit sets 4, the next four frames offset the view by (-3,2), (3,-2), (-3,2) and
        // (3,-2), and the frame after that resets it to zero.
        if(camera.shakeTimer > 0)
        {
            camera.shakeTimer--;
            camera.viewX = camera.shakeTimer % 2 == 0 ? 3 : -3;
            camera.viewY = camera.shakeTimer % 2 == 0 ? -2 : 2;
        }
        else
        {
            camera.viewX = 0;
            camera.viewY = 0;
        }
        if(winner == null)
        {
            if(++ticks % FRAMES_PER_SECOND == 0 && roundTimer > 0)
                roundTimer--;
            if(players[0].state == Player.STATE_KO || players[1].state == Player.STATE_KO || roundTimer == 0)
            {
                // Player 0 wins if player 1 is knocked out, or if player 0 is still up with more
                // health. At time out, 150 against 100 goes to player 0, while a 100-100 tie goes
                // to player 1.
                winner = players[1].state == Player.STATE_KO || players[0].state != Player.STATE_KO && players[0].health > players[1].health ? players[0] : players[1];
                winner.setState(Player.STATE_WIN_POSE);
                winner.velocityX = 0;
                // finish runs on the 25th update after this one.
                endTimer = END_FRAMES;
            }
        }
        else if(--endTimer == 0)
        {
            finish(winner == players[0]);
        }
    }

    /**
     * A loss always goes to the lose screen. In mode 0 a win moves to the next opponent while
     * shuffleOrder has entries left; the last win unlocks slot 4 before the win screen.
     */
    private void finish(boolean won)
    {
        MainCanvas canvas = MainCanvas.instance;
        if(!won)
        {
            MainCanvas.setState(MainCanvas.STATE_RESULT_LOSE);
        }
        else if(MainCanvas.selectMode == 0 && canvas.shuffleIndex < canvas.shuffleOrder.length)
        {
            canvas.nextShuffle(canvas.pendingPick[0]);
            MainCanvas.setState(MainCanvas.STATE_VERSUS);
        }
        else
        {
            if(MainCanvas.selectMode == 0)
                stages[4][0] = 1;
            MainCanvas.setState(MainCanvas.STATE_RESULT_WIN);
        }
    }

    private void hit(Player defender, int damage)
    {
        defender.takeDamage(damage, 0);
        // The two frozen frames come first, because update returns before it reaches the shake
        // countdown.
        camera.pauseFrames = 2;
        camera.shakeTimer = 4;
    }

    private boolean overlaps(short a[], short b[])
    {
        return Draw.rectsOverlap(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
    }

    private void moveProjectiles(Vector list, Player target)
    {
        for(int i = list.size() - 1; i >= 0; i--)
        {
            int p[] = (int[])list.elementAt(i);
            // Fields: x, y, direction (0 moves left), speed, width, height, damage, image kind,
            // vertical speed, life.
            p[0] += p[2] == 0 ? -p[3] : p[3];
            p[1] += p[8];
            // Shots only do damage before there is a winner; after that they fly through.
            if(winner == null && Draw.rectsOverlap(p[0], p[1], p[4], p[5], target.frameBox[0], target.frameBox[1], target.frameBox[2], target.frameBox[3]))
            {
                list.removeElementAt(i);
                hit(target, p[6]);
            }
            else if(p[0] + p[4] < Screen.leftLimit || p[0] > Screen.leftLimit + Screen.playWidth || p[1] < Screen.topY
                    || p[3] == 0 && --p[9] <= 0)
            {
                // Reached past either side of the play area or above topY. Short-circuiting
                // decrements the life only for a zero-speed shot, which therefore lasts six
                // frames.
                list.removeElementAt(i);
            }
        }
    }

    public void draw(Graphics g)
    {
        // The HUD below adds viewX and viewY back, cancelling this shift so it stays still while
        // the world shakes.
        g.translate(-camera.viewX, -camera.viewY);
        Draw.drawImage(2 + MainCanvas.arena, 0, 0, 20, (byte)0, 0);
        players[0].draw();
        players[1].draw();
        drawList(p1Projectiles);
        drawList(p2Projectiles);
        for(int i = 0; i < effects.size(); i++)
        {
            int effect[] = (int[])effects.elementAt(i);
            Draw.drawImage(60 + effect[2], effect[0], effect[1], 36, (byte)effect[3], 1002);
        }
        int x = camera.viewX;
        int y = camera.viewY;
        for(int i = 0; i < 2; i++)
        {
            Player p = players[i];
            int barX = i == 0 ? x + 6 : x + 134;
            Draw.drawRect((byte)1, barX, y + 8, 100, 8, true, 20, 0x400000, 2000);
            // Scaled to the 100-pixel bar: 150 of 200 gives 75. Player 1's fill then starts at
            // 134+25=159, so it shrinks toward its right end.
            int health = 100 * p.health / p.maxHealth;
            Draw.drawRect((byte)1, i == 0 ? barX : barX + 100 - health, y + 8, health, 8, true, 20, 0xe02020, 2001);
            Draw.drawRect((byte)1, barX, y + 8, 99, 7, false, 20, 0xffffff, 2002);
            Draw.drawRect((byte)1, barX, y + 20, 100 * p.charge / p.chargeMax, 3, true, 20, 0x20a0ff, 2001);
            // Pips are 10 pixels apart; player 0's grow rightwards from the bar start, player 1's
            // leftwards from its end.
            for(int j = 0; j < p.specialCount; j++)
                Draw.drawRect((byte)1, i == 0 ? barX + 10 * j : barX + 92 - 10 * j, y + 27, 8, 5, true, 20, 0xffd020, 2001);
        }
        Draw.drawText((byte)4, String.valueOf(roundTimer), x + 120, y + 4, 17, 0xffffff, 2002);
    }

    private void drawList(Vector list)
    {
        for(int i = 0; i < list.size(); i++)
        {
            int p[] = (int[])list.elementAt(i);
            Draw.drawImage(50 + p[7], p[0], p[1], 36, p[2] == 0 ? (byte)1 : (byte)0, 1001);
        }
    }

    public void keyPressed(int keyCode)
    {
        if(keyCode == MainCanvas.KEY_SOFT_RIGHT)
            MainCanvas.setState(MainCanvas.STATE_PAUSE_MENU);
        else
            players[0].onKeyPressed(keyCode);
    }

    public void keyReleased(int keyCode)
    {
        // Any release returns player 0 to idle, whichever key was held.
        players[0].resetToIdle();
    }

    public static void spawnProjectile(int x, int y, int dir, int speed, int w, int h, int damage, int kind, Vector list, int vy)
    {
        list.addElement(new int[] {
            x, y, dir, speed, w, h, damage, kind, vy, 6
        });
    }

    public static void spawnEffect(int x, int y, int type, int flip)
    {
        effects.addElement(new int[] {
            x, y, type, flip, 4
        });
    }

    /**
     * Format: a short row count, then for each row a short length and that many bytes. On any
     * exception the trace is printed and the result is null if the count was never read, or an
     * array whose unread rows are null.
     */
    public byte[][] loadSpriteData(String name)
    {
        byte rows[][] = null;
        try
        {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + name));
            rows = new byte[in.readShort()][];
            for(int i = 0; i < rows.length; i++)
            {
                rows[i] = new byte[in.readShort()];
                in.readFully(rows[i]);
            }
            in.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return rows;
    }
}

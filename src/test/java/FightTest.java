/*
 * Plays fights in the headless emulator through Phone. setUp starts a mode-2 fight of slot 0
 * against slot 1 with the AI stilled and both fighters at rest. Each test then presses keys or
 * sets fighter fields, steps frames, and reads the static GameWorld state directly.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class FightTest
{

    MainCanvas canvas;
    GameWorld world;
    Player me;
    Player them;

    @Before
    public void setUp() throws Exception
    {
        canvas = Phone.start();
        GameWorld.random = new Random(7);
        world = Phone.fight(0, 1);
        me = GameWorld.players[0];
        them = GameWorld.players[1];
        // 7 is the fighting state.
        assertEquals(7, MainCanvas.gameState);
    }

    private void standFacing(int myX, int theirX)
    {
        me.x = myX;
        them.x = theirX;
        // Two frames let update turn both fighters to face each other, since facing only changes
        // while idle or walking.
        Phone.frames(2);
    }

    @Test
    public void humanWalksDashesJumpsAttacksChargesAndUsesSkills()
    {
        standFacing(40, 200);
        int x = me.x;
        Phone.hold(MainCanvas.KEY_RIGHT, 5);
        assertEquals(1, me.state);
        // Walking moves exactly moveSpeed per frame.
        assertEquals(x + 5 * me.moveSpeed, me.x);
        Phone.frames(8);
        assertEquals(0, me.state);

        Phone.press(MainCanvas.KEY_NUM6);
        Phone.press(MainCanvas.KEY_NUM6);
        assertEquals(13, me.state);
        Phone.frames(10);

        Phone.press(MainCanvas.KEY_NUM2);
        Phone.frames(2);
        // Screen.height - 45 is the resting ground line used by Phone.resting, so a smaller y
        // means airborne.
        assertTrue(me.y < Screen.height - 45);
        Phone.press(MainCanvas.KEY_NUM5);
        assertEquals(12, me.state);
        Phone.frames(30);

        // Indexed by state, so the held-fire sequence may only use states below 30; it must pass
        // through 7, 16 and 17.
        boolean seen[] = new boolean[30];
        canvas.keyPressed(MainCanvas.KEY_FIRE);
        for(int i = 0; i < 30; i++)
        {
            Phone.frames(1);
            seen[me.state] = true;
        }
        canvas.keyReleased(MainCanvas.KEY_FIRE);
        assertTrue(seen[7] && seen[16] && seen[17]);
        Phone.frames(10);

        int charge = me.charge;
        Phone.hold(MainCanvas.KEY_DOWN, 5);
        assertEquals(26, me.state);
        assertTrue(me.charge > charge);
        Phone.frames(1);
        assertEquals(0, me.state);

        // Grants one stored special so key 7 can spend it.
        me.specialCount = 1;
        Phone.press(MainCanvas.KEY_NUM7);
        assertEquals(8, me.state);
        assertEquals(0, me.specialCount);
        Phone.frames(20);
        Phone.press(MainCanvas.KEY_NUM9);
        assertEquals(0, me.state);
    }

    @Test
    public void opponentMovesAndAttacksByItself()
    {
        GameWorld.difficulty = 2;
        // Undoes the stillness that holdStill set.
        them.aiDelay = 0;
        standFacing(60, 200);
        int x = them.x;
        boolean attacked = false;
        for(int i = 0; i < 300 && !attacked; i++)
        {
            Phone.frames(1);
            attacked = them.hitBox[2] != 0;
        }
        assertTrue(them.x != x);
        assertTrue(attacked);
    }

    @Test
    public void meleeHitsOncePerAttackAndShakesAndPauses()
    {
        standFacing(100, 122);
        int health = them.health;
        Phone.press(MainCanvas.KEY_NUM8);
        assertEquals(9, me.state);
        boolean paused = false;
        boolean effects = false;
        for(int i = 0; i < 12; i++)
        {
            Phone.frames(1);
            // Both can be seen in one frame because the shake countdown does not run during the
            // two paused frames.
            paused |= world.camera.pauseFrames > 0 && world.camera.shakeTimer > 0;
            effects |= !GameWorld.effects.isEmpty();
        }
        // A single HIT_DAMAGE over 12 frames shows the interrupted flag blocks repeat hits.
        assertEquals(health - GameWorld.HIT_DAMAGE, them.health);
        assertTrue(paused && effects);
    }

    @Test
    public void projectileHitsTheOwnersOpponentOnceThenGoes()
    {
        standFacing(40, 160);
        int health = them.health;
        // Both shots sit in p1Projectiles, which targets only players[1]: the right-moving one
        // hits them for 30 and is removed, and the left-moving one passes over me and leaves the
        // play area.
        GameWorld.spawnProjectile(100, me.y, 1, 20, 30, 26, 30, 9, GameWorld.p1Projectiles, 0);
        GameWorld.spawnProjectile(100, me.y, 0, 20, 30, 26, 30, 9, GameWorld.p1Projectiles, 0);
        Phone.frames(12);
        assertEquals(health - 30, them.health);
        assertEquals(200, me.health);
        assertTrue(GameWorld.p1Projectiles.isEmpty());
    }

    @Test
    public void walkingAwayBlocksUntilTheGuardBreaks()
    {
        standFacing(100, 130);
        them.setState((byte)1);
        // Positive velocity while standing to my right means walking away from me.
        them.velocityX = 4;
        them.refresh();
        int health = them.health;
        // Ten hits are blocked with state 11; the eleventh breaks the guard, lands, and gives
        // state 24.
        for(int i = 0; i < 10; i++)
        {
            them.takeDamage(10, 0);
            assertEquals(health, them.health);
            assertEquals(11, them.state);
        }
        them.takeDamage(10, 0);
        assertEquals(health - 10, them.health);
        assertEquals(24, them.state);
    }

    @Test
    public void timerCountsDownAndKnockOutEndsTheFight()
    {
        int seconds = GameWorld.roundTimer;
        // Twelve consecutive frames cross exactly one multiple of twelve, wherever ticks stood
        // after setUp.
        Phone.frames(GameWorld.FRAMES_PER_SECOND);
        assertEquals(seconds - 1, GameWorld.roundTimer);
        Phone.knockOut(them);
        assertEquals(6, them.state);
        assertTrue(me.state == 18 || me.state == 19);
        // Mode 2 is not the series, so the win goes straight to state 25.
        assertEquals(25, MainCanvas.gameState);
    }

    @Test
    public void timeOutGoesToMoreHealthAndATieIsALoss()
    {
        me.health = 150;
        them.health = 100;
        GameWorld.roundTimer = 1;
        // At most 12 frames to zero plus END_FRAMES fits well inside 100.
        Phone.until(25, 100);
        assertEquals(25, MainCanvas.gameState);

        world = Phone.fight(0, 1);
        GameWorld.players[0].health = 100;
        GameWorld.players[1].health = 100;
        GameWorld.roundTimer = 1;
        // A tie goes to players[1], so the human loses: state 26.
        Phone.until(26, 100);
        assertEquals(26, MainCanvas.gameState);
    }

    @Test
    public void pauseMenuResumesOpensSettingsAndHelpAndLeaves()
    {
        // The pause menu (16) reopens at its top item: one Down is settings (4), two are help (5),
        // Fire on top resumes (7), and Up wraps to the last item, which quits to the menu (2).
        Phone.press(MainCanvas.KEY_SOFT_RIGHT);
        assertEquals(16, MainCanvas.gameState);
        Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(4, MainCanvas.gameState);
        Phone.press(MainCanvas.KEY_SOFT_RIGHT);
        assertEquals(16, MainCanvas.gameState);
        Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_DOWN);
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(5, MainCanvas.gameState);
        Phone.press(MainCanvas.KEY_SOFT_RIGHT);
        assertEquals(16, MainCanvas.gameState);
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(7, MainCanvas.gameState);
        Phone.press(MainCanvas.KEY_SOFT_RIGHT);
        Phone.press(MainCanvas.KEY_UP);
        Phone.press(MainCanvas.KEY_FIRE);
        assertEquals(2, MainCanvas.gameState);
    }
}

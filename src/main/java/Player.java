/**
 * Represents a fighter in combat.
 * Holds this fighter's position, state and animation data, handles
 * input from the keypad and updates this fighter's animation.
 */
public class Player {

    // constants for states
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_WALK = 1;
    public static final byte STATE_AIRBORNE = 2;
    public static final byte STATE_JUMP = 3;
    public static final byte STATE_HIT = 4;
    public static final byte STATE_KNOCKED_DOWN = 5;
    public static final byte STATE_KO = 6;
    public static final byte STATE_ATTACK_1 = 7;
    public static final byte STATE_SKILL_1 = 8;
    public static final byte STATE_SKILL_2 = 9;
    public static final byte STATE_SKILL_3 = 10;
    public static final byte STATE_BLOCK = 11;
    public static final byte STATE_AIR_ATTACK = 12;
    public static final byte STATE_DASH = 13;
    public static final byte STATE_BACKSTEP = 14;
    public static final byte STATE_KNOCKED = 15;
    public static final byte STATE_ATTACK_2 = 16;
    public static final byte STATE_ATTACK_3 = 17;
    public static final byte STATE_WIN_POSE = 18;
    public static final byte STATE_WIN_POSE_HELD = 19;
    public static final byte STATE_VICTORY = 20;
    public static final byte STATE_DEFEAT = 21;
    public static final byte STATE_LAND = 22;
    /**
     * Mash state: each fire or 5 press counted by onKeyPressed adds one to counter. Every species
     * handler loops a two-frame animation here and never leaves the state on its own.
     */
    public static final byte STATE_MASH = 23;
    public static final byte STATE_GUARD_BROKEN = 24;
    public static final byte STATE_DASH_ATTACK = 25;
    public static final byte STATE_CHARGE = 26;
    /**
     * Burst and finish are handled only by updateSpecies3, which moves from burst to finish after
     * five ticks and then back to idle three ticks later. The other species pick no frame in these
     * states.
     */
    public static final byte STATE_BURST = 27;
    public static final byte STATE_FINISH = 28;
    // constants for side ("instance index")
    public static final byte SIDE_LEFT = 0;  // P1
    /**
     * The opponent is always found as GameWorld.players[1 - side], so the two sides must stay 0
     * and 1. Side 0 also selects GameWorld.p1Projectiles for every projectile spawned.
     */
    public static final byte SIDE_RIGHT = 1; // P2

    // constants for LEVEL
    public static final byte LEVEL_EASY = 0;
    public static final byte LEVEL_NORMAL = 1;
    public static final byte LEVEL_HARD = 2;
    public static final byte LEVEL_EXPERT = 3;
    public static final byte LEVEL_MASTER = 4;

    // reference to the game world
    GameWorld game;

    /**
     * sheetImage is the image handle passed to Draw.drawImageRegion by drawSprite and drawSpriteAt
     * for every sprite part.
     */
    byte sheetImage, fillColor;

    /**
     * The SPECIES is which monster this player is.
     */
    int species;

    /**
     * The SIDE is the side this player is on, either SIDE_LEFT (0) or SIDE_RIGHT (1).
     */
    int side;

    /** The fixed x position */
    int x;
    /** The fixed y position */
    int y;
    /** The x position the sprite is drawn at. */
    int screenX;
    /** The y position the sprite is drawn at. */
    int screenY;
    int reservedScreenX, reservedScreenY;
    /** The left-side frame box offset. */
    public int leftOffset;
    /** The right-side frame box offset. */
    public int rightOffset;
    /** The width of the frame box. */
    public int width;
    /** The height of the frame box offset. */
    public int topOffset;

    /** Current animation frame sequence. */
    public byte[] frameSequence;
    /** The player's current state. */
    public byte state;
    /** The player's next state. */
    public byte nextState;
    /** Current animation frame sequence index. */
    public int frameIndex;
    /** Current animation frame index. */
    public int frame;
    public String label;
    /** If the player is facing left. */
    public boolean facingLeft;

    /** The width of the player's hit box (bounding box). */
    int hitWidth;
    /** The height of the player's hit box (bounding box). */
    int hitHeight;
    int reservedWidth;
    int reservedHeight;
    int reservedSpeed;
    int reservedDelay;
    int attackCooldown;
    int reservedFrame;
    /**
     * Walk speed in pixels per tick. Dashes use twice this, species 2's rush three times, and
     * jumps drift sideways by it.
     */
    int moveSpeed;
    /**
     * Current health, from maxHealth down to 0. takeDamage clamps it at 0, and a fighter at 0 ends
     * in KO on its first ground contact after the knock-down.
     */
    int health;
    /**
     * Gained while charging; each full chargeMax turns into one special point in addCharge.
     */
    int charge;
    int maxHealth;
    int chargeMax;
    int reservedCharge;
    /**
     * Velocity in pixels per tick. Negative velocityY is upward, since the ground line is the
     * largest y a fighter reaches.
     */
    int velocityX;
    int velocityY;
    int reservedStepX;
    int reservedStepY;
    /** Velocity applied when a jump starts. */
    int jumpX, jumpY;
    /**
     * Added to velocityX every tick by applyGravity. It starts at 0 and no method here changes it,
     * so horizontal speed holds until some code sets it.
     */
    int accelX = 0;
    /**
     * Reset to 6 by update every tick, or to 0 for species 0 and 3 during their hover special.
     */
    int gravity = 6;
    /**
     * Displacement for the current tick, computed by computeStep and passed to moveBy.
     */
    int stepX, stepY;
    /**
     * Cleared whenever a new state is requested.
     */
    boolean interrupted;

    /** Attack box of the current frame. */
    short[] hitBox;
    /** Body box of the current frame. */
    short[] frameBox;
    /** Counter of hits taken while the hit timer runs. */
    int hitCounter;
    /** Timer until the hit counter is reset. */
    int hitTimer;
    /**
     * Special points: they start at 3 and addCharge caps them at 5. Each special key press made
     * while idle spends one.
     */
    int specialCount;
    /**
     * Set to 3 when a knock-down ends and to 2 when a special starts; update counts it down by one
     * per tick.
     */
    int stunTimer;
    int reservedCounter;
    /** Blocks left before a block is broken. */
    int blocksLeft;

    public static final byte SPECIES_COUNT = 5;
    /**
     * Per-species animation tables shared by all fighters. They are indexed by the flipped species
     * value and filled lazily by the constructor.
     */
    static byte[][][] frameData = new byte[SPECIES_COUNT][][];
    static byte[][][] frameRects = new byte[SPECIES_COUNT][][];
    static byte[][][] spriteData = new byte[SPECIES_COUNT][][];
    static byte[][][] hitData = new byte[SPECIES_COUNT][][];
    static byte[][][] shadowData = new byte[SPECIES_COUNT][][];

    /**
     * Indices into each species' row of attackBoxes: zone 0 is the basic attack, and the others
     * are the three specials.
     */
    static final byte ATTACK_ZONE_BASIC = 0;
    static final byte ATTACK_ZONE_SKILL_1 = 1;
    static final byte ATTACK_ZONE_SKILL_2 = 2;
    static final byte ATTACK_ZONE_SKILL_3 = 3;
    /**
     * Per species, four zone boxes given as x offset, y offset, width and height for a fighter
     * facing right. findHitZones mirrors and places them to decide what the AI can reach.
     */
    static short[][][] attackBoxes = new short[][][] {
        { {9, -18, 55, 42}, {24, 0, 40, 40}, {-39, 0, 77, 200}, {0, 0, 200, 42} },
        { {20, -18, 35, 17}, {-29, -12, 78, 30}, {0, 0, 150, 150}, {0, 0, 200, 50} },
        { {20, -14, 46, 15}, {-50, 0, 100, 60}, {0, -26, 46, 36}, {0, 0, 200, 50} },
        { {18, -14, 36, 19}, {-150, 0, 300, 100}, {-15, 0, 50, 100}, {0, 0, 200, 50} },
        { {20, -15, 24, 53}, {0, 0, 150, 50}, {-40, 0, 80, 80}, {0, 0, 200, 50} }
    };
    /** Set when the player lands after being knocked down. */
    boolean landed;

    static short[][] reservedPartRects = {{0, 0, 55, 53}, {55, 0, 33, 77}, {88, 4, 27, 73}, {115, 5, 61, 72}};
    static short[][] reservedStripRects = {{0, 0, 20, 53}, {20, 0, 19, 53}, {39, 12, 21, 41}, {60, 13, 21, 40},
            {81, 11, 39, 42}, {120, 3, 41, 50}, {161, 10, 63, 43}};
    static short[][] reservedPieceRects = {{0, 2, 34, 80}, {34, 28, 51, 54}, {85, 39, 42, 43}, {85, 5, 47, 34},
            {34, 0, 48, 28}};
    static short[][] arrowRects = {{0, 0, 51, 3}, {10, 4, 33, 3}, {9, 7, 36, 20}, {15, 29, 24, 15}};
    /**
     * Source rectangles and draw offsets for the three dust images that drawDust cycles through.
     */
    static byte[][] dustRects = {{0, 0, 25, 13}, {0, 13, 25, 9}, {0, 22, 25, 3}};
    static byte[][] dustOffsets = {{13, 12, 6, 7}, {12, 13, 4, 5}, {13, 12, 2, 1}};
    int dustIndex;
    static byte[][] splashOffsets = {{39, 38, 29, 0}, {38, 39, 29, 0}, {39, 38, 29, -1}, {38, 39, 29, 0}};
    static byte[][] splashRects = {{0, 0, 77, 29}, {0, 29, 77, 29}, {0, 58, 77, 28}, {0, 86, 77, 29}};
    int splashIndex;
    static byte[][] reservedIconRects = {{0, 0, 44, 19}, {44, 1, 16, 10}};
    /**
     * burstRects and flashRects hold the images drawn by drawBurst. burstOffsets and flashOffsets
     * give per-image x offsets in columns 0 and 1 and a y offset in column 3.
     */
    static byte[][] burstRects = {{0, 0, 72, 47}, {0, 50, 72, 46}, {72, 0, 62, 44}, {72, 48, 62, 48}};
    static byte[][] flashRects = {{0, 0, 20, 24}, {20, 0, 29, 29}, {0, 31, 29, 21}, {31, 29, 23, 23},
            {50, 0, 12, 12}, {52, 13, 7, 7}};
    static byte[][] burstOffsets = {{72, 0, 20, 27}, {68, 0, 20, 26}, {62, 0, 19, 25}, {57, 0, 20, 28}};
    static byte[][] flashOffsets = {{10, 10, 15, 9}, {12, 17, 16, 13}, {14, 15, 6, 15}, {10, 13, 14, 9},
            {6, 6, 6, 6}, {3, 4, 3, 4}};
    /** The index of the current burst effect frame. */
    int effectIndex;
    /** Set once an air attack was started during the current jump. */
    boolean airAttackUsed;
    /** Timer for double-tap dashes. */
    byte tapTimer;
    /** Tap count towards a dash to the left. */
    byte leftTaps;
    /** Tap count towards a dash to the right. */
    byte rightTaps;
    /** Position in the basic attack chain. */
    byte chainIndex;
    /** Timer until the attack chain resets. */
    byte actionTimer;
    /**
     * Number of fire or 5 presses made while in the mash state.
     */
    int counter = 0;
    /**
     * The five charge smoke images and their offsets, cycled by drawSmoke.
     */
    static byte[][] smokeRects = {{0, 0, 30, 29}, {30, 0, 22, 22}, {52, 0, 35, 30}, {0, 29, 30, 30}, {30, 30, 29, 35}};
    static byte[][] smokeOffsets = {{22, 8, 19, 10}, {16, 6, 14, 8}, {15, 20, 15, 15}, {15, 15, 15, 15}, {9, 20, 14, 21}};
    int smokeIndex;
    /**
     * Selects the direction of pushApart, of the knock-down launch, of the walking test used for
     * blocking, of hit effects and of AI movement. When false, pushes and launches go toward
     * positive x.
     */
    boolean reversed;

    static final byte AI_PASSIVE = 0;
    static final byte AI_NORMAL = 1;
    static final byte AI_AGGRESSIVE = 2;
    static final byte AI_DEFENSIVE = 3;

    // AI chances in percent per difficulty
    static byte[][] aiWeights = new byte[][] {
        {20, 80, 20, 30},
        {50, 50, 50, 50},
        {80, 20, 80, 80},
    };

    /**
     * Ticks the AI waits before its next decision; updateAi counts it down and returns while it is
     * positive.
     */
    public int aiDelay = 0;
    /**
     * Bubble state for species 2's rush: showBubble sets it and drawBubble advances it.
     */
    public boolean bubbleVisible;
    public int bubbleX;
    public int bubbleY;
    public int bubbleSide;
    public int bubbleFrame;
    /**
     * Source rectangles of the three bubble images, one per bubbleFrame.
     */
    byte[][] bubbleRectsA = new byte[][] { // x y w h
        {0, 30, 67, 23},
        {0, 0, 70, 29},
        {70, 0, 48, 75},
    };

    /**
     * Offsets per bubble image: column 0 or 1 gives the x offset depending on bubbleSide, and
     * column 3 gives the y offset.
     */
    public byte[][] bubbleRectsB = new byte[][] {
        {36, 31, 12, 11},
        {36, 34, 14, 15},
        {24, 24, 38, 37},
    };

    /**
     * Source rectangles of the three markers drawn on the hover frames of species 3.
     */
    static byte[][] markerRects = new byte[][] { // x y w h
        {0, 0, 52, 20},
        {29, 20, 43, 51},
        {0, 21, 29, 40},
    };

    public Player(GameWorld game, int species, int side) {
        this.game = game;
        // The stored species is 4 minus the argument, so a caller's 0 selects table row 4 and 4
        // selects row 0. Every later lookup uses this flipped value: data files, hit sizes and the
        // per-species switches. An argument outside 0 to 4 would index outside the five-slot
        // static tables.
        this.species = 4 - species;
        this.side = side;
        // load animation data from disk, once per species
        if (spriteData[this.species] == null) {
            // Each table is loaded only while its static slot is still null, so a second fighter
            // of the same species, including a mirror match, reuses the arrays already in memory.
            // File names are a letter prefix followed by the flipped species; for example species
            // 2 reads r2.dat, f2.dat, s2.dat, h2.dat and sh2.dat.
            spriteData[this.species] = this.game.loadSpriteData("r" + this.species + ".dat");
        }
        if (frameData[this.species] == null) {
            frameData[this.species] = this.game.loadSpriteData("f" + this.species + ".dat");
        }
        if (frameRects[this.species] == null) {
            frameRects[this.species] = this.game.loadSpriteData("s" + this.species + ".dat");
        }
        if (hitData[this.species] == null) {
            hitData[this.species] = this.game.loadSpriteData("h" + this.species + ".dat");
        }
        if (shadowData[this.species] == null) {
            shadowData[this.species] = this.game.loadSpriteData("sh" + this.species + ".dat");
        }

        // This body rectangle is used for pushing the fighters apart, for the dash contact test
        // and for placing hit effects. Its width also anchors mirroring, since getHitbox,
        // getFrameBox and findHitZones reflect offsets across the span from x to x + hitWidth.
        switch (this.species) {
            case 0:
                this.hitWidth = 20;
                this.hitHeight = 47;
                break;
            case 1:
                this.hitWidth = 20;
                this.hitHeight = 49;
                break;
            case 2:
                this.hitWidth = 20;
                this.hitHeight = 46;
                break;
            case 3:
                this.hitWidth = 18;
                this.hitHeight = 46;
                break;
            case 4:
                this.hitWidth = 20;
                this.hitHeight = 48;
                break;
            default:
                break;
        }

        // Shared starting stats: walk speed 4, three special points, a health cap of 200 that
        // placeAtStart copies into health, and 100 charge per special point in addCharge.
        this.moveSpeed = 4;
        this.attackCooldown = 5;
        this.reservedFrame = 0;
        this.specialCount = 3;
        this.maxHealth = 200;
        this.chargeMax = 100;
        this.stunTimer = 0;
        this.reservedCounter = 0;
    }

    /**
     * Places the player at its start position, facing the opponent.
     */
    public void placeAtStart() {
        // The left fighter's right edge ends 120 pixels left of screen centre and the right
        // fighter's left edge starts 120 pixels right of it, so they begin 240 pixels apart facing
        // each other. Example with Screen.width 480 and hitWidth 20: the left x is 240 - 120 - 20
        // = 100 and the right x is 360.
        switch (side) {
            case 0:
                x = Screen.width / 2 - 120 - hitWidth;
                facingLeft = false;
                break;
            case 1:
                x = Screen.width / 2 + 120;
                facingLeft = true;
                break;
            default:
                break;
        }
        // Screen.height - 45 is the ground line used throughout: moveBy clamps y to it, and
        // drawShadow measures height above it.
        y = Screen.height - 45;
        // State and nextState are both set to idle directly, so update sees no pending change on
        // the first tick.
        state = 0;
        nextState = state;
        health = maxHealth;
        // Ten blocks are available before takeDamage breaks the guard and refills this count.
        blocksLeft = 10;
    }

    /**
     * Called once per tick by update, before computeStep. Vertical speed grows by gravity and is
     * capped at 30, so with normal gravity a fall never moves more than 27 pixels per tick. While
     * standing, velocityY keeps climbing to this cap, which is why moveBy clamps y to the ground
     * and calls onLand on every grounded tick.
     */
    public void applyGravity() {
        velocityX += accelX;
        velocityY += gravity;
        velocityY = Math.min(30, velocityY);
    }

    /**
     * The step is the velocity minus half the acceleration. Example in a jump: a velocityY of -24
     * after gravity gives a step of -24 - 3 = -27 pixels. With gravity 0 the step equals the
     * velocity.
     */
    public void computeStep() {
        stepX = velocityX - accelX / 2;
        stepY = velocityY - gravity / 2;
    }

    public void updateSpecies0() {
        // Species 0 state machine, run once per tick after physics. Looping states rebuild
        // frameSequence and wrap frameIndex to 0. One-shot states call setState at their end,
        // which only records nextState, so the new state and its frameIndex reset take effect at
        // the next update or refresh. frameIndex therefore stays valid for the current state's
        // sequence.
        switch (state) {
            case 0:
                frameSequence = new byte[]{0, 0, 1, 1};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    frameIndex = 0;
                }
                break;
            case 1:
                frameSequence = new byte[]{2, 3, 4, 2, 5, 6};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    frameIndex = 0;
                }
                break;
            case 2:
                // The airborne state shows the rising frame while velocityY is negative and the
                // falling frame from the apex on.
                frame = velocityY >= 0 ? 32 : 31;
                break;
            case 3:
                // Jump start lasts one tick: it shows the crouch frame and loads the jump
                // velocity. Update has already run applyGravity and computeStep for this tick, so
                // the launch moves the fighter only on the next tick. Example: velocityY is -30
                // here, becomes -24 after the next applyGravity, and that tick moves y by -27.
                frame = 33;
                setState((byte) 2);
                velocityX = jumpX;
                velocityY = jumpY;
                break;
            case 4:
                frame = 38;
                // Hit stun holds one frame for five ticks and then returns to idle. takeDamage
                // sets frameIndex to 0 itself, so a repeated hit restarts this count even though
                // setState with an unchanged state does not reset it.
                if (++frameIndex >= 5) {
                    setState((byte) 0);
                }
                break;
            case 5:
                frame = 41;
                // Knocked down lasts ten ticks of frameIndex, then three ticks of stunTimer follow
                // the return to idle.
                if (++frameIndex >= 10) {
                    setState((byte) 0);
                    stunTimer = 3;
                }
                break;
            case 6:
                // KO holds its frame and has no exit here. onLand enters it when a downed fighter
                // with no health first touches the ground.
                frame = 41;
                break;
            case 7:
                // First hit of the basic chain. When it ends, actionTimer starts at 4, and update
                // clears chainIndex after four ticks without a new attack. A press inside that
                // window therefore continues to the second hit.
                frameSequence = new byte[]{14, 15, 16, 17, 18};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                    actionTimer = 4;
                }
                break;
            case 8:
                frameSequence = new byte[]{7, 12, 8, 16, 17, 18, 0, 0};
                frame = frameSequence[frameIndex];
                // The projectile is spawned on the third frame of the move, centred on the body
                // with a 15 pixel offset toward the facing side. Example facing right, x 100 and
                // hitWidth 20: 100 + 10 + 15 - 8 = 117. Direction is 0 when facing left and 1
                // otherwise, and side picks the owner's projectile list.
                if (frameIndex == 2) {
                    GameWorld.spawnProjectile(x + hitWidth / 2 + (facingLeft ? -15 : 15) - 8, y, facingLeft ? 0 : 1,
                            0, 16, 16, 15, 3, side == 0 ? GameWorld.p1Projectiles : GameWorld.p2Projectiles, 0);
                }
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                }
                break;
            case 9:
                frameSequence = new byte[]{7, 42, 43, 42, 43, 42, 43, 42, 43};
                frame = frameSequence[frameIndex];
                // Frame index 1 starts a vertical rise of 8 pixels per tick with no horizontal
                // movement. Update sets gravity to 0 for this state and species, so the speed
                // holds until the sequence ends and the fighter becomes airborne and falls
                // normally. splashIndex is reset so the splash drawn on frames 42 and 43 starts
                // from its first image.
                if (frameIndex == 1) {
                    velocityX = 0;
                    velocityY = -8;
                    splashIndex = 0;
                }
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 2);
                }
                break;
            case 10:
                frameSequence = new byte[]{7, 19, 20, 11, 12, 13};
                frame = frameSequence[frameIndex];
                // This projectile starts at the fighter's own x and y and is spawned on the second
                // frame.
                if (frameIndex == 1) {
                    GameWorld.spawnProjectile(x, y, facingLeft ? 0 : 1, 20, 52, 36, 30, 0,
                            side == 0 ? GameWorld.p1Projectiles : GameWorld.p2Projectiles, 0);
                }
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                }
                break;
            case 11:
                // Block lasts five ticks. After that, held direction keys, read straight from
                // MainCanvas, decide whether to walk on at moveSpeed or stand idle.
                frame = 28;
                if (++frameIndex >= 5) {
                    if (MainCanvas.isKeyHeld(MainCanvas.KEY_NUM4) || MainCanvas.isKeyHeld(MainCanvas.KEY_LEFT)) {
                        setState((byte) 1);
                        velocityX = -moveSpeed;
                    } else if (MainCanvas.isKeyHeld(MainCanvas.KEY_NUM6) || MainCanvas.isKeyHeld(MainCanvas.KEY_RIGHT)) {
                        setState((byte) 1);
                        velocityX = moveSpeed;
                    } else {
                        setState((byte) 0);
                    }
                }
                break;
            case 12:
                // The air attack returns to the airborne state when its sequence ends. Landing
                // during it is handled by onLand, which treats it like a normal landing.
                frameSequence = new byte[]{21, 22, 23, 24, 25};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 2);
                }
                break;
            case 13:
                frame = 27;
                // While dashing, the fixed dash attack box is tested against the opponent's body.
                // On contact the dash becomes a dash attack at once: the taps are cleared, and
                // refresh applies the new state and runs this method again for it. The return
                // keeps the finished dash branch from advancing frameIndex afterwards.
                if (collidesWith(GameWorld.players[1 - side])) {
                    setState((byte) 25);
                    velocityX = 0;
                    leftTaps = 0;
                    rightTaps = 0;
                    refresh();
                    return;
                }
                // A dash without contact ends after three ticks. Clearing both tap counts lets
                // handleKeys walk again, since it ignores a held key while that key's count is 2.
                if (++frameIndex >= 3) {
                    setState((byte) 0);
                    velocityX = 0;
                    leftTaps = 0;
                    rightTaps = 0;
                }
                break;
            case 14:
                // The backstep has no contact test and ends after three ticks, like the dash.
                frame = 26;
                if (++frameIndex >= 3) {
                    setState((byte) 0);
                    velocityX = 0;
                    leftTaps = 0;
                    rightTaps = 0;
                }
                break;
            case 15:
                // Knocked airborne chooses its frame by vertical direction and only counts ticks.
                // It ends in onLand, which bounces the fighter into the knocked down state.
                frame = velocityY >= 0 ? 39 : 38;
                frameIndex++;
                break;
            case 16:
                // The second and third chain hits end the same way as the first, each restarting
                // the four-tick chain window.
                frameSequence = new byte[]{19, 20, 11, 12, 13};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                    actionTimer = 4;
                }
                break;
            case 17:
                frameSequence = new byte[]{7, 8, 9, 10, 11, 12};
                frame = frameSequence[frameIndex];
                // The third hit spawns effect 3 at 83 pixels ahead of the body centre, minus 12,
                // on its third frame.
                if (frameIndex == 2) {
                    GameWorld.spawnEffect(x + hitWidth / 2 + (facingLeft ? -83 : 83) - 12, y + 2, 3, facingLeft ? 1 : 0);
                }
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                    actionTimer = 4;
                }
                break;
            case 18:
                frameSequence = new byte[]{12, 8, 16, 17, 18};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    // The win pose plays once and then holds its last frame in state 19 with no
                    // exit.
                    setState((byte) 19);
                }
                break;
            case 19:
                frame = 18;
                break;
            case 20:
                frame = 34;
                // Victory shows its frame for two ticks before switching to the held state 21.
                if (++frameIndex >= 2) {
                    setState((byte) 21);
                }
                break;
            case 21:
                frame = 34;
                break;
            case 22:
                frame = 33;
                // Landing shows one frame and returns to idle at the next state application.
                setState((byte) 0);
                break;
            case 23:
                frameSequence = new byte[]{29, 30};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    frameIndex = 0;
                }
                break;
            case 24:
                // Guard broken plays a 24-entry shake and then returns to idle. takeDamage enters
                // this state when a fighter blocks with no blocks left and survives.
                frameSequence = new byte[]{35, 35, 36, 36, 35, 35, 37, 37, 35, 35, 36, 36, 35, 35, 37, 37, 35, 35, 36,
                        36, 35, 35, 37, 37};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                }
                break;
            case 25:
                // The dash attack plays in place, since velocityX was zeroed at contact, and
                // returns to idle when its sequence ends.
                frameSequence = new byte[]{15, 16, 17, 18};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                    velocityX = 0;
                }
                break;
            case 26:
                frame = 19;
                // Charging adds 2 per tick, so with chargeMax 100 a special point takes 50 ticks.
                // The fighter stays in this state until resetToIdle ends it.
                addCharge(2);
                break;
            default:
                break;
        }
    }

    /**
     * Species 1 follows the same state layout and timing rules as updateSpecies0; only the frame
     * numbers and the special moves differ.
     */
    public void updateSpecies1() {
        switch (state) {
            case 0:
                frameSequence = new byte[]{0, 0, 1, 1};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    frameIndex = 0;
                }
                break;
            case 1:
                frameSequence = new byte[]{2, 0, 3, 4, 5, 6};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    frameIndex = 0;
                }
                break;
            case 2:
                frame = velocityY >= 0 ? 9 : 8;
                break;
            case 3:
                frame = 7;
                setState((byte) 2);
                velocityX = jumpX;
                velocityY = jumpY;
                break;
            case 4:
                frame = 45;
                if (++frameIndex >= 5) {
                    setState((byte) 0);
                }
                break;
            case 5:
                frame = 47;
                if (++frameIndex >= 10) {
                    setState((byte) 0);
                    stunTimer = 3;
                }
                break;
            case 6:
                frame = 47;
                break;
            case 7:
                frameSequence = new byte[]{12, 13, 14, 15};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                    actionTimer = 4;
                }
                break;
            case 8:
                // This special spawns nothing from here; it only plays a longer sequence of 13
                // frames.
                frameSequence = new byte[]{28, 32, 33, 35, 34, 32, 33, 35, 34, 32, 33, 35, 34};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                }
                break;
            case 9:
                frameSequence = new byte[]{28, 16, 36, 37, 38, 39, 40, 41, 41, 41};
                frame = frameSequence[frameIndex];
                // The second special is scripted by frame index. Frame 0 hops forward at 4 and
                // upward at 6, frame 2 drives down at 12, and frame 3 stops horizontal motion.
                // Frame 6 spawns an effect and a projectile 20 pixels ahead of the body centre.
                // Gravity still applies on top of these values.
                switch (frameIndex) {
                    case 0:
                        velocityX = facingLeft ? -4 : 4;
                        velocityY = -6;
                        break;
                    case 2:
                        velocityY = 12;
                        break;
                    case 3:
                        velocityX = 0;
                        break;
                    case 6:
                        GameWorld.spawnEffect(x + hitWidth / 2 + (facingLeft ? -20 : 20) - 19, y + 2, 4, facingLeft ? 1 : 0);
                        GameWorld.spawnProjectile(x + hitWidth / 2 + (facingLeft ? -20 : 20) - 12, y, facingLeft ? 0 : 1,
                                0, 24, 144, 20, 1, side == 0 ? GameWorld.p1Projectiles : GameWorld.p2Projectiles, 0);
                        break;
                    default:
                        break;
                }
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                }
                break;
            case 10:
                frameSequence = new byte[]{28, 29, 29, 30, 30, 30, 31, 31, 31, 31};
                frame = frameSequence[frameIndex];
                // dustIndex is reset on the first frame so the dust drawn while frame 30 shows
                // starts from its first image. The projectile comes on frame 6, 36 pixels ahead of
                // the body centre and 22 pixels above y.
                if (frameIndex == 0) {
                    dustIndex = 0;
                }
                if (frameIndex == 6) {
                    GameWorld.spawnProjectile(x + hitWidth / 2 + (facingLeft ? -36 : 36) - 31, y - 22, facingLeft ? 0 : 1,
                            20, 62, 33, 30, 4, side == 0 ? GameWorld.p1Projectiles : GameWorld.p2Projectiles, 0);
                }
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                }
                break;
            case 11:
                frame = 26;
                if (++frameIndex >= 5) {
                    if (MainCanvas.isKeyHeld(MainCanvas.KEY_NUM4) || MainCanvas.isKeyHeld(MainCanvas.KEY_LEFT)) {
                        setState((byte) 1);
                        velocityX = -moveSpeed;
                    } else if (MainCanvas.isKeyHeld(MainCanvas.KEY_NUM6) || MainCanvas.isKeyHeld(MainCanvas.KEY_RIGHT)) {
                        setState((byte) 1);
                        velocityX = moveSpeed;
                    } else {
                        setState((byte) 0);
                    }
                }
                break;
            case 12:
                frameSequence = new byte[]{12, 13, 14, 15};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 2);
                }
                break;
            case 13:
                frame = 10;
                if (collidesWith(GameWorld.players[1 - side])) {
                    setState((byte) 25);
                    velocityX = 0;
                    leftTaps = 0;
                    rightTaps = 0;
                    refresh();
                    return;
                }
                if (++frameIndex >= 3) {
                    setState((byte) 0);
                    velocityX = 0;
                    leftTaps = 0;
                    rightTaps = 0;
                }
                break;
            case 14:
                frame = 11;
                if (++frameIndex >= 3) {
                    setState((byte) 0);
                    velocityX = 0;
                    leftTaps = 0;
                    rightTaps = 0;
                }
                break;
            case 15:
                frame = velocityY >= 0 ? 46 : 45;
                frameIndex++;
                break;
            case 16:
                frameSequence = new byte[]{16, 17, 18, 19};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                    actionTimer = 4;
                }
                break;
            case 17:
                frameSequence = new byte[]{20, 21, 22, 23};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                    actionTimer = 4;
                }
                break;
            case 18:
                // Species 1's win pose is a single frame shown for two ticks before the held pose.
                frame = 27;
                if (++frameIndex >= 2) {
                    setState((byte) 19);
                }
                break;
            case 19:
                frame = 27;
                break;
            case 20:
                frame = 44;
                if (++frameIndex >= 2) {
                    setState((byte) 21);
                }
                break;
            case 21:
                frame = 44;
                break;
            case 22:
                frame = 7;
                setState((byte) 0);
                break;
            case 23:
                frameSequence = new byte[]{24, 25};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    frameIndex = 0;
                }
                break;
            case 24:
                frameSequence = new byte[]{42, 43, 42, 43, 42, 43, 42, 43, 42, 43, 42, 43, 42, 43, 42, 43, 42, 43, 42,
                        43, 42, 43, 42, 43};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                }
                break;
            case 25:
                frameSequence = new byte[]{12, 13, 14, 15};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                    velocityX = 0;
                }
                break;
            case 26:
                frame = 12;
                addCharge(2);
                break;
            default:
                break;
        }
    }

    /**
     * Species 2 repeats the shared state layout. Its specials fire two projectiles, perform a rush
     * with a bubble effect, and play a plain animation.
     */
    public void updateSpecies2() {
        switch (state) {
            case 0:
                frameSequence = new byte[]{0, 0, 1, 1};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    frameIndex = 0;
                }
                break;
            case 1:
                frameSequence = new byte[]{2, 3, 4, 5, 4, 6};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    frameIndex = 0;
                }
                break;
            case 2:
                frame = velocityY >= 0 ? 24 : 23;
                break;
            case 3:
                frame = 0;
                setState((byte) 2);
                velocityX = jumpX;
                velocityY = jumpY;
                break;
            case 4:
                frame = 30;
                if (++frameIndex >= 5) {
                    setState((byte) 0);
                }
                break;
            case 5:
                frame = 32;
                if (++frameIndex >= 10) {
                    setState((byte) 0);
                    stunTimer = 3;
                }
                break;
            case 6:
                frame = 32;
                break;
            case 7:
                frameSequence = new byte[]{7, 8, 9, 10};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                    actionTimer = 4;
                }
                break;
            case 8:
                frameSequence = new byte[]{20, 26, 27, 27, 27, 26, 0, 0};
                frame = frameSequence[frameIndex];
                if (frameIndex == 2) {
                    // Two identical projectiles are placed 30 pixels on either side of the body
                    // centre, minus 22, both with the facing direction, so one of them starts
                    // behind the fighter.
                    GameWorld.spawnProjectile(x + hitWidth / 2 - 30 - 22, y, facingLeft ? 0 : 1, 0, 44, 20, 40, 5,
                            side == 0 ? GameWorld.p1Projectiles : GameWorld.p2Projectiles, 0);
                    GameWorld.spawnProjectile(x + hitWidth / 2 + 30 - 22, y, facingLeft ? 0 : 1, 0, 44, 20, 40, 5,
                            side == 0 ? GameWorld.p1Projectiles : GameWorld.p2Projectiles, 0);
                }
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                }
                break;
            case 9:
                frameSequence = new byte[]{20, 7, 34, 35, 36, 37, 38, 38, 38};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                }
                break;
            case 10:
                // The rush moves at three times walk speed, 12 pixels per tick, from frame 1 until
                // the sequence ends, where velocityX is zeroed. showBubble is called at the start
                // with the forward side and at frame 6 with the opposite side; drawBubble then
                // shows three images each time.
                frameSequence = new byte[]{20, 10, 10, 10, 10, 10, 10, 10};
                frame = frameSequence[frameIndex];
                if (frameIndex == 1) {
                    showBubble(x + hitWidth / 2, y - 26, facingLeft ? 0 : 1);
                    velocityX = (facingLeft ? -moveSpeed : moveSpeed) * 3;
                } else if (frameIndex == 6) {
                    showBubble(x + hitWidth / 2, y - 26, facingLeft ? 1 : 0);
                }
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                    velocityX = 0;
                }
                break;
            case 11:
                frame = 12;
                if (++frameIndex >= 5) {
                    if (MainCanvas.isKeyHeld(MainCanvas.KEY_NUM4) || MainCanvas.isKeyHeld(MainCanvas.KEY_LEFT)) {
                        setState((byte) 1);
                        velocityX = -moveSpeed;
                    } else if (MainCanvas.isKeyHeld(MainCanvas.KEY_NUM6) || MainCanvas.isKeyHeld(MainCanvas.KEY_RIGHT)) {
                        setState((byte) 1);
                        velocityX = moveSpeed;
                    } else {
                        setState((byte) 0);
                    }
                }
                break;
            case 12:
                frameSequence = new byte[]{13, 14, 15, 16};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 2);
                }
                break;
            case 13:
                frame = 18;
                if (collidesWith(GameWorld.players[1 - side])) {
                    setState((byte) 25);
                    velocityX = 0;
                    leftTaps = 0;
                    rightTaps = 0;
                    refresh();
                    return;
                }
                if (++frameIndex >= 3) {
                    setState((byte) 0);
                    velocityX = 0;
                    leftTaps = 0;
                    rightTaps = 0;
                }
                break;
            case 14:
                frame = 19;
                if (++frameIndex >= 3) {
                    setState((byte) 0);
                    velocityX = 0;
                    leftTaps = 0;
                    rightTaps = 0;
                }
                break;
            case 15:
                frame = velocityY >= 0 ? 31 : 30;
                frameIndex++;
                break;
            case 16:
                frameSequence = new byte[]{13, 14, 15, 16};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                    actionTimer = 4;
                }
                break;
            case 17:
                frameSequence = new byte[]{20, 21, 22, 10};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                    actionTimer = 4;
                }
                break;
            case 18:
                // The win pose repeats one frame five times before holding it.
                frameSequence = new byte[]{20, 20, 20, 20, 20};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 19);
                }
                break;
            case 19:
                frame = 20;
                break;
            case 20:
                frame = 28;
                if (++frameIndex >= 2) {
                    setState((byte) 21);
                }
                break;
            case 21:
                frame = 28;
                break;
            case 22:
                frame = 0;
                setState((byte) 0);
                break;
            case 23:
                frameSequence = new byte[]{11, 39};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    frameIndex = 0;
                }
                break;
            case 24:
                frameSequence = new byte[]{28, 28, 29, 29, 28, 28, 29, 29, 28, 28, 29, 29, 28, 28, 29, 29, 28, 28, 29,
                        29, 28, 28, 29, 29};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                }
                break;
            case 25:
                frameSequence = new byte[]{13, 14, 15, 16};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                    velocityX = 0;
                }
                break;
            case 26:
                frame = 20;
                addCharge(2);
                break;
            default:
                break;
        }
    }

    /**
     * Species 3 adds two states after its first special: burst, during which draw hides the body
     * sprite, and finish.
     */
    public void updateSpecies3() {
        switch (state) {
            case 0:
                frameSequence = new byte[]{0, 0, 1, 1};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    frameIndex = 0;
                }
                break;
            case 1:
                frameSequence = new byte[]{2, 3, 4, 5, 6, 4};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    frameIndex = 0;
                }
                break;
            case 2:
                frame = velocityY >= 0 ? 11 : 9;
                break;
            case 3:
                frame = 0;
                setState((byte) 2);
                velocityX = jumpX;
                velocityY = jumpY;
                break;
            case 4:
                frame = 15;
                if (++frameIndex >= 5) {
                    setState((byte) 0);
                }
                break;
            case 5:
                frame = 17;
                if (++frameIndex >= 10) {
                    setState((byte) 0);
                    stunTimer = 3;
                }
                break;
            case 6:
                frame = 17;
                break;
            case 7:
                frameSequence = new byte[]{24, 25, 26, 27};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                    actionTimer = 4;
                }
                break;
            case 8:
                // On frame 1, effect 5 appears centred on the body. At the end the state becomes
                // burst and four projectiles start from x and y, two with each direction value,
                // with the second pair given -15 as the last argument.
                frameSequence = new byte[]{23, 23, 23, 23};
                frame = frameSequence[frameIndex];
                if (frameIndex == 1) {
                    GameWorld.spawnEffect(x + hitWidth / 2 - 18, y, 5, 0);
                }
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 27);
                    GameWorld.spawnProjectile(x, y, 0, 30, 50, 40, 20, 6,
                            side == 0 ? GameWorld.p1Projectiles : GameWorld.p2Projectiles, 0);
                    GameWorld.spawnProjectile(x, y, 1, 30, 50, 40, 20, 6,
                            side == 0 ? GameWorld.p1Projectiles : GameWorld.p2Projectiles, 0);
                    GameWorld.spawnProjectile(x, y, 0, 30, 50, 40, 20, 6,
                            side == 0 ? GameWorld.p1Projectiles : GameWorld.p2Projectiles, -15);
                    GameWorld.spawnProjectile(x, y, 1, 30, 50, 40, 20, 6,
                            side == 0 ? GameWorld.p1Projectiles : GameWorld.p2Projectiles, -15);
                }
                break;
            case 9:
                // Same hover as species 0: the rise starts on frame 1, and update sets gravity to
                // 0 for this state.
                frameSequence = new byte[]{23, 31, 32, 33, 31, 32, 33, 31, 32, 33};
                frame = frameSequence[frameIndex];
                if (frameIndex == 1) {
                    velocityX = 0;
                    velocityY = -8;
                }
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 2);
                }
                break;
            case 10:
                frameSequence = new byte[]{23, 34, 35, 35, 35, 35, 35, 35};
                frame = frameSequence[frameIndex];
                if (frameIndex == 2) {
                    // Three projectiles are spawned at once in a staggered pattern. Facing right,
                    // two start 22 pixels ahead of the body centre, one at y and one 40 above it,
                    // and a third starts 54 ahead at 20 above. Facing left uses offsets of -69 and
                    // -101 instead.
                    GameWorld.spawnProjectile(x + hitWidth / 2 + (facingLeft ? -69 : 22), y, facingLeft ? 0 : 1,
                            20, 34, 7, 15, 7, side == 0 ? GameWorld.p1Projectiles : GameWorld.p2Projectiles, 0);
                    GameWorld.spawnProjectile(x + hitWidth / 2 + (facingLeft ? -69 : 22), y - 40, facingLeft ? 0 : 1,
                            20, 34, 7, 15, 7, side == 0 ? GameWorld.p1Projectiles : GameWorld.p2Projectiles, 0);
                    GameWorld.spawnProjectile(x + hitWidth / 2 + (facingLeft ? -101 : 54), y - 20, facingLeft ? 0 : 1,
                            20, 34, 7, 15, 7, side == 0 ? GameWorld.p1Projectiles : GameWorld.p2Projectiles, 0);
                }
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                }
                break;
            case 11:
                frame = 18;
                if (++frameIndex >= 5) {
                    if (MainCanvas.isKeyHeld(MainCanvas.KEY_NUM4) || MainCanvas.isKeyHeld(MainCanvas.KEY_LEFT)) {
                        setState((byte) 1);
                        velocityX = -moveSpeed;
                    } else if (MainCanvas.isKeyHeld(MainCanvas.KEY_NUM6) || MainCanvas.isKeyHeld(MainCanvas.KEY_RIGHT)) {
                        setState((byte) 1);
                        velocityX = moveSpeed;
                    } else {
                        setState((byte) 0);
                    }
                }
                break;
            case 12:
                frameSequence = new byte[]{12, 13, 14};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 2);
                }
                break;
            case 13:
                frame = 7;
                if (collidesWith(GameWorld.players[1 - side])) {
                    setState((byte) 25);
                    velocityX = 0;
                    leftTaps = 0;
                    rightTaps = 0;
                    refresh();
                    return;
                }
                if (++frameIndex >= 3) {
                    setState((byte) 0);
                    velocityX = 0;
                    leftTaps = 0;
                    rightTaps = 0;
                }
                break;
            case 14:
                frame = 8;
                if (++frameIndex >= 3) {
                    setState((byte) 0);
                    velocityX = 0;
                    leftTaps = 0;
                    rightTaps = 0;
                }
                break;
            case 15:
                frame = velocityY >= 0 ? 16 : 15;
                frameIndex++;
                break;
            case 16:
                frameSequence = new byte[]{28, 29, 30};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                    actionTimer = 4;
                }
                break;
            case 17:
                frameSequence = new byte[]{30, 31, 32, 33};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                    actionTimer = 4;
                }
                break;
            case 18:
                frameSequence = new byte[]{34, 0, 0};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 19);
                }
                break;
            case 19:
                frame = 0;
                break;
            case 20:
                frame = 21;
                if (++frameIndex >= 2) {
                    setState((byte) 21);
                }
                break;
            case 21:
                frame = 21;
                break;
            case 22:
                frame = 0;
                setState((byte) 0);
                break;
            case 23:
                frameSequence = new byte[]{19, 20};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    frameIndex = 0;
                }
                break;
            case 24:
                frameSequence = new byte[]{21, 21, 22, 22, 21, 21, 22, 22, 21, 21, 22, 22, 21, 21, 22, 22, 21, 21, 22,
                        22, 21, 21, 22, 22};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                }
                break;
            case 25:
                frameSequence = new byte[]{28, 29, 30};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                    velocityX = 0;
                }
                break;
            case 26:
                frame = 23;
                addCharge(2);
                break;
            // Burst holds for five ticks. Finish then spawns effect 6 on its first tick and
            // returns to idle after three ticks.
            case 27:
                frame = 23;
                if (++frameIndex >= 5) {
                    setState((byte) 28);
                }
                break;
            case 28:
                frame = 23;
                if (frameIndex == 0) {
                    GameWorld.spawnEffect(x + hitWidth / 2 - 18, y, 6, 0);
                }
                if (++frameIndex >= 3) {
                    setState((byte) 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Species 4 uses the shared layout. Its rising airborne frame is frame 0, and its second
     * special spawns nothing.
     */
    public void updateSpecies4() {
        switch (state) {
            case 0:
                frameSequence = new byte[]{0, 0, 1, 1};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    frameIndex = 0;
                }
                break;
            case 1:
                frameSequence = new byte[]{2, 3, 4, 3};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    frameIndex = 0;
                }
                break;
            case 2:
                frame = velocityY >= 0 ? 7 : 0;
                break;
            case 3:
                frame = 6;
                setState((byte) 2);
                velocityX = jumpX;
                velocityY = jumpY;
                break;
            case 4:
                frame = 22;
                if (++frameIndex >= 5) {
                    setState((byte) 0);
                }
                break;
            case 5:
                frame = 28;
                if (++frameIndex >= 10) {
                    setState((byte) 0);
                    stunTimer = 3;
                }
                break;
            case 6:
                frame = 28;
                break;
            case 7:
                frameSequence = new byte[]{5, 8, 9, 10};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                    actionTimer = 4;
                }
                break;
            case 8:
                // The projectile comes on frame 2, 40 pixels ahead of the body centre minus 17.
                frameSequence = new byte[]{7, 17, 18, 19, 20, 20, 20, 20, 20};
                frame = frameSequence[frameIndex];
                if (frameIndex == 2) {
                    GameWorld.spawnProjectile(x + hitWidth / 2 + (facingLeft ? -40 : 40) - 17, y, facingLeft ? 0 : 1,
                            0, 34, 61, 20, 8, side == 0 ? GameWorld.p1Projectiles : GameWorld.p2Projectiles, 0);
                }
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                }
                break;
            case 9:
                frameSequence = new byte[]{7, 23, 24, 25, 26, 23, 24, 25, 26};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                }
                break;
            case 10:
                // This special also ends by zeroing velocityX. Its projectile starts 15 pixels
                // above y and 25 pixels ahead of the body centre, minus 15.
                frameSequence = new byte[]{7, 14, 15, 16, 16, 16, 16, 16};
                frame = frameSequence[frameIndex];
                if (frameIndex == 2) {
                    GameWorld.spawnProjectile(x + hitWidth / 2 + (facingLeft ? -25 : 25) - 15, y - 15, facingLeft ? 0 : 1,
                            20, 30, 26, 30, 9, side == 0 ? GameWorld.p1Projectiles : GameWorld.p2Projectiles, 0);
                }
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                    velocityX = 0;
                }
                break;
            case 11:
                frame = 31;
                if (++frameIndex >= 5) {
                    if (MainCanvas.isKeyHeld(MainCanvas.KEY_NUM4) || MainCanvas.isKeyHeld(MainCanvas.KEY_LEFT)) {
                        setState((byte) 1);
                        velocityX = -moveSpeed;
                    } else if (MainCanvas.isKeyHeld(MainCanvas.KEY_NUM6) || MainCanvas.isKeyHeld(MainCanvas.KEY_RIGHT)) {
                        setState((byte) 1);
                        velocityX = moveSpeed;
                    } else {
                        setState((byte) 0);
                    }
                }
                break;
            case 12:
                frameSequence = new byte[]{8, 9, 10};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 2);
                }
                break;
            case 13:
                frame = 21;
                if (collidesWith(GameWorld.players[1 - side])) {
                    setState((byte) 25);
                    velocityX = 0;
                    leftTaps = 0;
                    rightTaps = 0;
                    refresh();
                    return;
                }
                if (++frameIndex >= 3) {
                    setState((byte) 0);
                    velocityX = 0;
                    leftTaps = 0;
                    rightTaps = 0;
                }
                break;
            case 14:
                frame = 22;
                if (++frameIndex >= 3) {
                    setState((byte) 0);
                    velocityX = 0;
                    leftTaps = 0;
                    rightTaps = 0;
                }
                break;
            case 15:
                frame = velocityY >= 0 ? 27 : 22;
                frameIndex++;
                break;
            case 16:
                frameSequence = new byte[]{11, 12, 13};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                    actionTimer = 4;
                }
                break;
            case 17:
                frameSequence = new byte[]{17, 18, 19, 20};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                    actionTimer = 4;
                }
                break;
            case 18:
                frameSequence = new byte[]{23, 24, 25, 26, 0};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 19);
                }
                break;
            case 19:
                frame = 0;
                break;
            case 20:
                frame = 32;
                if (++frameIndex >= 2) {
                    setState((byte) 21);
                }
                break;
            case 21:
                frame = 32;
                break;
            case 22:
                frame = 6;
                setState((byte) 0);
                break;
            case 23:
                frameSequence = new byte[]{29, 30};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    frameIndex = 0;
                }
                break;
            case 24:
                frameSequence = new byte[]{32, 32, 33, 33, 32, 32, 33, 33, 32, 32, 33, 33, 32, 32, 33, 33, 32, 32, 33,
                        33, 32, 32, 33, 33};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                }
                break;
            case 25:
                frameSequence = new byte[]{8, 9, 10};
                frame = frameSequence[frameIndex];
                if (++frameIndex >= frameSequence.length) {
                    setState((byte) 0);
                    velocityX = 0;
                }
                break;
            case 26:
                frame = 7;
                addCharge(2);
                break;
            default:
                break;
        }
    }

    /**
     * Moves by one tick's step, vertical first and then horizontal, and then rebuilds the cached
     * boxes. The parameters shadow the fields, so this.x and this.y are the position.
     */
    public void moveBy(int x, int y) {
        Player opponent = GameWorld.players[side == SIDE_LEFT ? SIDE_RIGHT : SIDE_LEFT];
        // Frame bounds are loaded for the frame the species update just chose, so the screenX and
        // screenY computed after this call use offsets that match the drawn frame.
        loadFrameBounds(frame);
        // -------- apply dy --------
        this.y += y;
        // have we hit the ground?
        if (this.y >= Screen.height - 45) {
            // move ourselves back onto the ground
            this.y = Screen.height - 45;
            // Landing is checked on every tick that reaches or passes the ground line. This
            // happens on all grounded ticks, because velocityY stays positive while standing.
            onLand();
        } else if (state == 4) {
            // A hit fighter that is above the ground after moving is turned into the knocked
            // airborne state, for example after takeDamage type 2 sets velocityY to -16.
            setState((byte) 15);
        }
        // -------- apply dx --------
        // if we collide with the opponent, push both apart
        this.x += x;
        // Only the horizontal move is resolved against the opponent's body box.
        if (Draw.rectsOverlap(this.x, this.y, hitWidth, hitHeight, opponent.x, opponent.y, opponent.hitWidth, opponent.hitHeight)) {
            // push the opponent by half the overlapping amount
            int combinedWidth = opponent.hitWidth + hitWidth;
            // The overlap is split evenly. Example: this.x 100 and opponent.x 110, both 20 wide.
            // The opponent is on the right, the overlap is 40 - (110 + 20 - 100) = 10 and amount
            // is 5, so the opponent moves to 115 and this fighter is placed flush at 95. If a
            // screen edge holds the opponent, this fighter alone ends flush beside it.
            boolean opponentOnRight = this.x + hitWidth / 2 < opponent.x + opponent.hitWidth / 2;
            int dir = opponentOnRight ? 1 : -1;
            int amount = dir * (combinedWidth - (opponentOnRight ?
                opponent.x + opponent.hitWidth - this.x : this.x + hitWidth - opponent.x)) / 2;
            opponent.shiftX(amount);
            this.x = opponentOnRight ? opponent.x - hitWidth : opponent.x + opponent.hitWidth;
        }
        // don't allow the player to leave the screen on either side
        this.x = Math.max(Screen.leftLimit, this.x);
        // Clamps to the play area: x runs from Screen.leftLimit up to leftLimit + playWidth -
        // hitWidth, so the right edge stays inside.
        this.x = Math.min(this.x, Screen.leftLimit + Screen.playWidth - hitWidth);
        // The boxes are rebuilt after the final position is known, so hitBox and frameBox describe
        // the current tick for the opponent and for the AI.
        this.hitBox = getHitbox(species, frame);
        this.frameBox = getFrameBox(species, frame);
    }

    /**
     * Moves this fighter by 2 * moveSpeed, +8 pixels or -8 when reversed, and gives the opponent
     * whatever part of that shift could not be made here. Example with oldX 100: with room, x
     * becomes 108 and the opponent gets 108 - 100 - 8 = 0. Pinned at a wall, x stays 100 and the
     * opponent gets -8. oldX must be taken before any movement caused by the same hit.
     */
    public void pushApart(int oldX) {
        int shift = reversed ? -moveSpeed * 2 : moveSpeed * 2;
        shiftX(shift);
        GameWorld.players[side == SIDE_LEFT ? SIDE_RIGHT : SIDE_LEFT].shiftX(x - oldX - shift);
    }

    /**
     * Unlike moveBy it does no collision test, so pushing the opponent never triggers a push back.
     */
    public void shiftX(int x) {
        this.x += x;
        // don't allow the player to leave the screen on either side
        this.x = Math.max(Screen.leftLimit, this.x);
        this.x = Math.min(this.x, Screen.leftLimit + Screen.playWidth - hitWidth);
    }

    /**
     * Called when the player touches the ground.
     */
    private void onLand() {
        // A normal landing from a jump or an air attack shows the landing frame, stops all motion,
        // and plays effect 1 and sound 3 at the body centre.
        if (state == 2 || state == 12) {
            setState((byte) 22);
            velocityX = 0;
            velocityY = 0;
            GameWorld.spawnEffect(this.x + this.hitWidth / 2 - 22, this.y, 1, 0);
            MainCanvas.sharedState.playSound(3);
        } else if (state == 15) {
            // knocked down: bounce once
            setState((byte) 5);
            // The first ground contact while knocked airborne bounces once, with half the
            // horizontal speed and 10 upward. landed is cleared so that the second contact is
            // announced exactly once.
            velocityX = velocityX / 2;
            velocityY = -10;
            GameWorld.spawnEffect(this.x + this.hitWidth / 2 - 22, this.y, 1, 0);
            landed = false;
            MainCanvas.sharedState.playSound(3);
        } else if (state == 5) {
            velocityX = 0;
            velocityY = 0;
            // Because onLand runs on every grounded tick, landed makes the effect, sound and KO
            // check happen only on the first contact of the knock-down. A fighter with no health
            // then stays in KO.
            if (!landed) {
                landed = true;
                GameWorld.spawnEffect(this.x + this.hitWidth / 2 - 22, this.y, 1, 0);
                MainCanvas.sharedState.playSound(3);
                if (health <= 0) {
                    setState((byte) 6);
                }
            }
        }
    }

    /**
     * Handles held keys while the player is idle or walking.
     */
    public void handleKeys() {
        // Runs only when both the current and the pending state are idle or walk, so it never
        // overrides a pending attack, jump or dash. Fire wins over direction keys, and left wins
        // over right when both are held.
        if ((state == 0 || state == 1) && (nextState == 0 || nextState == 1)) {
            if (MainCanvas.isKeyHeld(MainCanvas.KEY_NUM5) || MainCanvas.isKeyHeld(MainCanvas.KEY_FIRE)) {
                nextChainAttack();
            } else if (MainCanvas.isKeyHeld(MainCanvas.KEY_NUM4) || MainCanvas.isKeyHeld(MainCanvas.KEY_LEFT)) {
                // A tap count of 2 means a press just started a dash, so the held key must not
                // turn it back into a walk.
                if (leftTaps != 2) {
                    setState((byte) 1);
                    velocityX = -moveSpeed;
                }
            } else if ((MainCanvas.isKeyHeld(MainCanvas.KEY_NUM6) || MainCanvas.isKeyHeld(MainCanvas.KEY_RIGHT)) && rightTaps != 2) {
                setState((byte) 1);
                velocityX = moveSpeed;
            }
        }
    }

    public void update() {
        // Timers count down once per tick. Except for stunTimer, each one resets a value when it
        // reaches zero: the hit combo after 20 ticks, the basic chain after 4, and the double-tap
        // window after 5.
        if (stunTimer > 0) {
            stunTimer--;
        }
        if (hitTimer > 0) {
            hitTimer--;
            if (hitTimer == 0) {
                hitCounter = 0;
            }
        }
        if (actionTimer > 0) {
            actionTimer--;
            if (actionTimer == 0) {
                chainIndex = 0;
            }
        }
        if (tapTimer > 0) {
            tapTimer--;
            if (tapTimer == 0) {
                leftTaps = 0;
                rightTaps = 0;
            }
        }
        // Pending changes recorded by setState take effect here, and frameIndex returns to 0 so
        // the new sequence starts from its first entry.
        if (state != nextState) {
            state = nextState;
            frameIndex = 0;
            // Entering the knocked airborne state launches the fighter 16 pixels per tick upward
            // and half the walk speed sideways, 2 pixels per tick, positive unless reversed.
            if (state == 15) {
                velocityY = -16;
                velocityX = (reversed ? -moveSpeed : moveSpeed) / 2;
            }
        }
        // Gravity is restored every tick. Species 0 and 3 ignore it during their second special,
        // so the rise speed they set holds.
        gravity = 6;
        if (state == 9 && (species == 0 || species == 3)) {
            gravity = 0;
        }
        // Order matters. Physics runs first, then the species handler chooses the frame and may
        // replace velocities, then the move applies the step computed before the handler ran.
        // Velocities set by the handler therefore first move the fighter on the next tick.
        applyGravity();
        computeStep();
        switch (species) {
            case 0:
                updateSpecies0();
                break;
            case 1:
                updateSpecies1();
                break;
            case 2:
                updateSpecies2();
                break;
            case 3:
                updateSpecies3();
                break;
            case 4:
                updateSpecies4();
                break;
            default:
                break;
        }
        moveBy(stepX, stepY);
        // The sprite anchor is offset from the body position by the frame's left offset, or by its
        // right offset when mirrored; topOffset shifts it vertically.
        screenX = x - (facingLeft ? rightOffset : leftOffset);
        screenY = y + topOffset;
        // shake the screen when a special attack starts
        if (frameIndex == 1 && (state == 8 || state == 9 || state == 10)) {
            // frameIndex is 1 here only on the first tick after a special state begins, because
            // the state switch above reset it and the species update advanced it once. startShake
            // also restarts effectIndex so that drawBurst begins from its first image.
            startShake();
        }
    }

    /**
     * Draws the shadow, the body sprite and per-frame effects. Effects are chosen by frame and
     * often also by state, since the same frame can appear in several sequences.
     */
    public void draw() {
        // Each shadowData row holds an x offset and a width for its frame. Facing right the shadow
        // starts offset pixels left of x; facing left the position is mirrored from x + hitWidth.
        // Half the width is then added, because drawShadow centres on the x it receives.
        byte shadowWidth = shadowData[species][frame][1];
        int shadowX = (facingLeft ? x + hitWidth + shadowData[species][frame][0] - shadowWidth : x - shadowData[species][frame][0])
                + shadowWidth / 2;
        // The shadow always sits 2 pixels above the ground line, shifted by Screen.topY, and not
        // at the fighter's y, so it stays on the floor during jumps.
        drawShadow(shadowX, Screen.topY + Screen.height - 45 - 2, shadowWidth, 10, 200);
        switch (species) {
            case 0:
                drawSprite(screenX, screenY, frame);
                switch (frame) {
                    case 7:
                        // Frame 7 starts every species 0 special, so the burst appears on that
                        // frame only while in one of the three special states.
                        if (state == 8 || state == 9 || state == 10) {
                            drawBurst(screenX + (facingLeft ? 18 : 15), screenY - 28, 1001);
                        }
                        break;
                    case 19:
                        if (state == 26) {
                            drawSmoke(screenX + (facingLeft ? 18 : 29), screenY - 25, 1001);
                        }
                        break;
                    case 26:
                        if (state == 14) {
                            // The indicator alternates between two arrow types on even and odd
                            // frame indices, which gives a two-step flicker.
                            if (frameIndex % 2 == 0) {
                                drawIndicator(screenX + (facingLeft ? -18 : 23), y, 2, 1000);
                            } else {
                                drawIndicator(screenX + (facingLeft ? -12 : 29), y, 3, 1000);
                            }
                        }
                        break;
                    case 27:
                        if (frameIndex % 2 == 0) {
                            drawIndicator(screenX + (facingLeft ? 49 : -18), y, 0, 1000);
                        } else {
                            drawIndicator(screenX + (facingLeft ? 55 : -12), y, 1, 1000);
                        }
                        break;
                    case 35:
                    case 36:
                    case 37:
                        // The counter strip is drawn above the head during the guard broken
                        // frames.
                        if (state == 24) {
                            drawCounter(x + hitWidth / 2 - 18, y, 201);
                        }
                        break;
                    case 42:
                    case 43:
                        // Frames 42 and 43 belong to the hover special. Each draw advances
                        // splashIndex, so the splash moves on by one image per drawn frame.
                        drawSplash(x + hitWidth / 2, y - 14, 1000, false);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                drawSprite(screenX, screenY, frame);
                switch (frame) {
                    case 10:
                        if (frameIndex % 2 == 0) {
                            drawIndicator(screenX + (facingLeft ? 30 : -18), y, 0, 1000);
                        } else {
                            drawIndicator(screenX + (facingLeft ? 40 : -12), y, 1, 1000);
                        }
                        break;
                    case 11:
                        if (frameIndex % 2 == 0) {
                            drawIndicator(screenX + (facingLeft ? -18 : 23), y, 2, 1000);
                        } else {
                            drawIndicator(screenX + (facingLeft ? -12 : 29), y, 3, 1000);
                        }
                        break;
                    case 12:
                        if (state == 26) {
                            drawSmoke(screenX + (facingLeft ? 15 : 23), screenY - 26, 1001);
                        }
                        break;
                    case 28:
                        if (state == 8 || state == 9 || state == 10) {
                            drawBurst(screenX + (facingLeft ? 15 : 19), screenY - 28, 1001);
                        }
                        break;
                    case 30:
                        // Frame 30 shows during species 1's third special; drawDust advances one
                        // image per call.
                        drawDust(x + hitWidth / 2, y - 33, 1000, false);
                        break;
                    case 42:
                    case 43:
                        if (state == 24) {
                            drawCounter(x + hitWidth / 2 - 18, y, 201);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                drawSprite(screenX, screenY, frame);
                switch (frame) {
                    case 18:
                        if (frameIndex % 2 == 0) {
                            drawIndicator(screenX + (facingLeft ? 30 : -18), y, 0, 1000);
                        } else {
                            drawIndicator(screenX + (facingLeft ? 40 : -12), y, 1, 1000);
                        }
                        break;
                    case 19:
                        if (frameIndex % 2 == 0) {
                            drawIndicator(screenX + (facingLeft ? 10 : 23), y, 2, 1000);
                        } else {
                            drawIndicator(screenX + (facingLeft ? 16 : 29), y, 3, 1000);
                        }
                        break;
                    case 20:
                        if (state == 26) {
                            drawSmoke(screenX + (facingLeft ? 18 : 14), screenY - 34, 1001);
                        } else if (state == 8 || state == 9 || state == 10) {
                            drawBurst(screenX + (facingLeft ? 15 : 19), screenY - 28, 1001);
                        }
                        break;
                    case 28:
                    case 29:
                        if (state == 24) {
                            drawCounter(x + hitWidth / 2 - 18, y, 201);
                        }
                        break;
                    default:
                        break;
                }
                // Species 2 calls drawBubble on every frame; it returns at once unless showBubble
                // has armed it.
                drawBubble(1001);
                break;
            case 3:
                // During burst the body is not drawn, which leaves only projectiles and effects on
                // screen.
                if (state != 27) {
                    drawSprite(screenX, screenY, frame);
                }
                switch (frame) {
                    case 7:
                        if (frameIndex % 2 == 0) {
                            drawIndicator(screenX + (facingLeft ? 30 : -18), y, 0, 1000);
                        } else {
                            drawIndicator(screenX + (facingLeft ? 40 : -12), y, 1, 1000);
                        }
                        break;
                    case 8:
                        if (frameIndex % 2 == 0) {
                            drawIndicator(screenX + (facingLeft ? -18 : 23), y, 2, 1000);
                        } else {
                            drawIndicator(screenX + (facingLeft ? -12 : 29), y, 3, 1000);
                        }
                        break;
                    case 21:
                    case 22:
                        if (state == 24) {
                            drawCounter(x + hitWidth / 2 - 18, y, 201);
                        }
                        break;
                    case 23:
                        if (state == 26) {
                            drawSmoke(screenX + (facingLeft ? 16 : 17), screenY - 21, 1001);
                        } else if (state == 8 || state == 9 || state == 10) {
                            drawBurst(screenX + (facingLeft ? 15 : 19), screenY - 28, 1001);
                        }
                        break;
                    case 31:
                        // Frames 31 to 33 of the hover special each add a marker image, mirrored
                        // when facing left.
                        if (state == 9) {
                            drawLabel(screenX + (facingLeft ? -5 : 0), screenY, 0, 1001, facingLeft);
                        }
                        break;
                    case 32:
                        if (state == 9) {
                            drawLabel(screenX + (facingLeft ? -13 : 15), screenY + 3, 1, 1001, facingLeft);
                        }
                        break;
                    case 33:
                        if (state == 9) {
                            drawLabel(screenX + (facingLeft ? -11 : 29), screenY - 8, 2, 1001, facingLeft);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                drawSprite(screenX, screenY, frame);
                switch (frame) {
                    case 7:
                        if (state == 26) {
                            drawSmoke(screenX + (facingLeft ? 19 : 33), screenY - 28, 1001);
                        } else if (state == 8 || state == 9 || state == 10) {
                            drawBurst(screenX + (facingLeft ? 19 : 33), screenY - 28, 1001);
                        }
                        break;
                    case 21:
                        if (frameIndex % 2 == 0) {
                            drawIndicator(screenX + (facingLeft ? 30 : -18), y, 0, 1000);
                        } else {
                            drawIndicator(screenX + (facingLeft ? 40 : -12), y, 1, 1000);
                        }
                        break;
                    case 22:
                        if (state == 14) {
                            if (frameIndex % 2 == 0) {
                                drawIndicator(screenX + (facingLeft ? -18 : 23), y, 2, 1000);
                            } else {
                                drawIndicator(screenX + (facingLeft ? -12 : 29), y, 3, 1000);
                            }
                        }
                        break;
                    case 32:
                    case 33:
                        if (state == 24) {
                            drawCounter(x + hitWidth / 2 - 18, y, 201);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws one dust image and advances to the next of three. Column 0 of the offsets is
     * subtracted from x when not mirrored and column 1 when mirrored; column 3 is added to y.
     */
    public void drawDust(int x, int y, int index, boolean left) {
        Draw.drawIcon(1, x - dustOffsets[dustIndex][left ? 1 : 0], y + dustOffsets[dustIndex][3], dustRects[dustIndex],
                36, left ? (byte) 1 : (byte) 0, index);
        if (++dustIndex >= 3) {
            dustIndex = 0;
        }
    }

    /**
     * Uses the same scheme as drawDust, over four splash images.
     */
    public void drawSplash(int x, int y, int index, boolean left) {
        Draw.drawIcon(46, x - splashOffsets[splashIndex][left ? 1 : 0], y + splashOffsets[splashIndex][3],
                splashRects[splashIndex], 36, left ? (byte) 1 : (byte) 0, index);
        if (++splashIndex >= 4) {
            splashIndex = 0;
        }
    }

    /**
     * effectIndex is rewound so that drawBurst starts at its first image when the special starts,
     * and the camera shake timer is set to 8.
     */
    public void startShake() {
        effectIndex = 0;
        game.camera.shakeTimer = 8; // how long we need to shake
    }

    /**
     * The burst image is drawn twice, once plain and once mirrored, at separate x offsets taken
     * from burstOffsets columns 0 and 1, which forms a pair. Example: effectIndex 5 shows burst
     * image 5 % 4 = 1 and flash entry flashSequence[5], which is 3.
     */
    public void drawBurst(int x, int y, int index) {
        byte[] burstSequence = new byte[]{0, 1, 2, 3};
        int burstFrame = effectIndex % burstSequence.length;
        Draw.drawIcon(72, x - burstOffsets[burstSequence[burstFrame]][0], y + burstOffsets[burstSequence[burstFrame]][3],
                burstRects[burstSequence[burstFrame]], 36, (byte) 0, index);
        Draw.drawIcon(72, x - burstOffsets[burstSequence[burstFrame]][1], y + burstOffsets[burstSequence[burstFrame]][3],
                burstRects[burstSequence[burstFrame]], 36, (byte) 1, index);

        byte[] flashSequence = new byte[]{5, 4, 0, 1, 2, 3, 4, 5};
        int flashFrame = effectIndex % flashSequence.length;
        Draw.drawIcon(73, x - flashOffsets[flashSequence[flashFrame]][0], y + flashOffsets[flashSequence[flashFrame]][3],
                flashRects[flashSequence[flashFrame]], 36, (byte) 0, index);
        // effectIndex wraps at 8, the flash length, so the burst cycles twice in that span.
        if (++effectIndex >= flashSequence.length) {
            effectIndex = 0;
        }
    }

    /**
     * Draws arrow indicators.
     *
     * 0 and 1 point in the facing direction,
     * 2 and 3 point against it.
     */
    public void drawIndicator(int x, int y, int type, int index) {
        // Types 0 and 1 mirror the arrow art when facing left; types 2 and 3 mirror it when facing
        // right. Type 0 draws three parts stacked upward from y, while the other types draw a
        // single part.
        switch (type) {
            case 0:
                Draw.drawImageClip(33, x + (facingLeft ? -19 : 4), y - 34, arrowRects[0], 36,
                        facingLeft ? (byte) 1 : (byte) 0, index);
                Draw.drawImageClip(33, x + (facingLeft ? -5 : 8), y - 14, arrowRects[1], 36,
                        facingLeft ? (byte) 1 : (byte) 0, index);
                Draw.drawImageClip(33, x, y, arrowRects[2], 36,
                        facingLeft ? (byte) 1 : (byte) 0, index);
                break;
            case 1:
                Draw.drawImageClip(33, x, y, arrowRects[3], 36,
                        facingLeft ? (byte) 1 : (byte) 0, index);
                break;
            case 2:
                Draw.drawImageClip(33, x, y, arrowRects[2], 36,
                        !facingLeft ? (byte) 1 : (byte) 0, index);
                break;
            case 3:
                Draw.drawImageClip(33, x, y, arrowRects[3], 36,
                        !facingLeft ? (byte) 1 : (byte) 0, index);
                break;
            default:
                break;
        }
    }

    /**
     * Handle key events.
     */
    public void onKeyPressed(int keyCode) {
        // Reacts to single key presses according to the current state, not the pending one; other
        // states ignore presses. The AI calls it as well, with simulated key codes.
        switch (state) {
            case 0:
            case 1:
                switch (keyCode) {
                    case MainCanvas.KEY_RIGHT:
                    case MainCanvas.KEY_NUM6:
                        // The first tap opens a five-tick window, and update clears both counts
                        // when it expires, so a second tap inside the window raises the count to
                        // 2. The count is capped at 2.
                        rightTaps++;
                        if (rightTaps == 1) {
                            tapTimer = 5;
                        }
                        rightTaps = (byte) Math.min(rightTaps, 2);
                        // dash on double tap
                        if (rightTaps == 2) {
                            // A double tap toward the facing side dashes forward, and one away
                            // from it backsteps. The velocity follows the key, here 8 pixels per
                            // tick toward positive x.
                            setState(!facingLeft ? (byte) 13 : (byte) 14);
                            velocityX = moveSpeed * 2;
                        }
                        break;
                    case MainCanvas.KEY_LEFT:
                    case MainCanvas.KEY_NUM4:
                        leftTaps++;
                        if (leftTaps == 1) {
                            tapTimer = 5;
                        }
                        leftTaps = (byte) Math.min(leftTaps, 2);
                        // dash on double tap
                        if (leftTaps == 2) {
                            setState(facingLeft ? (byte) 13 : (byte) 14);
                            velocityX = -moveSpeed * 2;
                        }
                        break;
                    case MainCanvas.KEY_UP:
                    case MainCanvas.KEY_NUM2:
                        // Each jump clears the air attack flag, zeroes the current velocity and
                        // stores the launch velocity, which the jump start state applies on its
                        // single tick. Up takes its drift from held direction keys, while 1 and 3
                        // always drift left and right.
                        airAttackUsed = false;
                        setState((byte) 3);
                        if (MainCanvas.isKeyHeld(MainCanvas.KEY_NUM4) || MainCanvas.isKeyHeld(MainCanvas.KEY_LEFT)) {
                            jumpX = -moveSpeed;
                        } else if (MainCanvas.isKeyHeld(MainCanvas.KEY_NUM6) || MainCanvas.isKeyHeld(MainCanvas.KEY_RIGHT)) {
                            jumpX = moveSpeed;
                        } else {
                            jumpX = 0;
                        }
                        jumpY = -30;
                        velocityX = 0;
                        velocityY = 0;
                        break;
                    case MainCanvas.KEY_NUM1:
                        airAttackUsed = false;
                        setState((byte) 3);
                        jumpX = -moveSpeed;
                        jumpY = -30;
                        velocityX = 0;
                        velocityY = 0;
                        break;
                    case MainCanvas.KEY_NUM3:
                        airAttackUsed = false;
                        setState((byte) 3);
                        jumpX = moveSpeed;
                        jumpY = -30;
                        velocityX = 0;
                        velocityY = 0;
                        break;
                    default:
                        break;
                }

                // Specials can start only from standing idle, not from walking. Down starts
                // charging for free, while 7, 8 and 9 each need and spend one special point and
                // set stunTimer to 2; without a point the press does nothing.
                if (state == 0) {
                    // special attacks cost one special point
                    switch (keyCode) {
                        case MainCanvas.KEY_DOWN:
                            setState((byte) 26);
                            break;
                        case MainCanvas.KEY_NUM7:
                            if (specialCount > 0) {
                                specialCount--;
                                setState((byte) 8);
                                stunTimer = 2;
                            }
                            break;
                        case MainCanvas.KEY_NUM8:
                            if (specialCount > 0) {
                                specialCount--;
                                setState((byte) 9);
                                stunTimer = 2;
                            }
                            break;
                        case MainCanvas.KEY_NUM9:
                            if (specialCount > 0) {
                                specialCount--;
                                setState((byte) 10);
                                stunTimer = 2;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 2:
                switch (keyCode) {
                    case MainCanvas.KEY_FIRE:
                    case MainCanvas.KEY_NUM5:
                        // Only one air attack is allowed per jump: airAttackUsed is set here and
                        // cleared only when a new jump starts.
                        if (!airAttackUsed) {
                            setState((byte) 12);
                            airAttackUsed = true;
                        }
                        return;
                    default:
                        return;
                }
            case 23:
                switch (keyCode) {
                    case MainCanvas.KEY_FIRE:
                    case MainCanvas.KEY_NUM5:
                        // Mash presses are counted here; nothing in this class reads the count.
                        counter++;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Advances the basic attack chain.
     */
    public void nextChainAttack() {
        // Stops walking and clears the pending window, then picks the next hit from chainIndex: 0
        // leads to attack 1, 1 to attack 2, and 2 to attack 3 and back to 0. Example: three
        // presses, each within four ticks of the previous hit ending, play all three hits; a
        // longer pause lets update reset chainIndex to 0.
        velocityX = 0;
        actionTimer = 0;
        switch (chainIndex) {
            case 0:
                chainIndex = 1;
                setState((byte) 7);
                break;
            case 1:
                chainIndex = 2;
                setState((byte) 16);
                break;
            case 2:
                chainIndex = 0;
                setState((byte) 17);
                break;
            default:
                break;
        }
    }

    /**
     * Action when fighter gets hit by opponent.
     * A stunned fighter or one walking away from the opponent blocks
     * while blocks are left; otherwise the hit is taken.
     */
    public void takeDamage(int damage, int type) {
        // Being hit resets this fighter's own attack chain, so its next basic attack starts from
        // the first hit.
        chainIndex = 0;
        int oldx = x;
        // A hit is blocked when the fighter is already blocking, or when it is walking with
        // positive velocity while not reversed or negative velocity while reversed. && binds
        // tighter than ||, so the walking test applies only in state 1.
        if (state == 11 || state == 1 && (reversed && velocityX < 0 || !reversed && velocityX > 0)) {
            if (blocksLeft > 0) {
                // Each blocked hit spends one block, restarts the block state and its five-tick
                // count, and plays sound 1 without damage.
                blocksLeft--;
                setState((byte) 11);
                frameIndex = 0;
                velocityX = 0;
                MainCanvas.sharedState.playSound(1);
            } else {
                // With no blocks left the hit lands in full. A fatal hit knocks the fighter down;
                // otherwise the guard breaks: the camera pauses for two frames, blocks refill to
                // 10 and the guard broken animation plays.
                MainCanvas.sharedState.playSound(0);
                health -= damage;
                if (health <= 0) {
                    health = 0;
                    setState((byte) 15);
                } else {
                    // block broken
                    game.camera.pauseFrames = 2;
                    blocksLeft = 10;
                    velocityX = 0;
                    velocityY = 0;
                    setState((byte) 24);
                    frameIndex = 0;
                }
            }
            // Blocked and guard-broken hits both push the fighters apart through pushApart.
            pushApart(oldx);
        } else {
            MainCanvas.sharedState.playSound(0);
            health -= damage;
            if (health <= 0) {
                health = 0;
                setState((byte) 15);
            } else {
                // The hit type chooses the reaction. Type 0 staggers a standing fighter but
                // re-launches one that is down or knocked airborne; types 1 and 6 knock down. Type
                // 2 launches upward at 16, which moveBy turns into a knock-down once airborne;
                // type 3 is a small hop of 5; types 4 and 5 stagger in place. Only types 0 and 1
                // push the fighters apart.
                switch (type) {
                    case 0:
                        if (state != 5 && state != 15) {
                            velocityX = 0;
                            velocityY = 0;
                            setState((byte) 4);
                            frameIndex = 0;
                        } else {
                            setState((byte) 15);
                        }
                        pushApart(oldx);
                        break;
                    case 1:
                        setState((byte) 15);
                        pushApart(oldx);
                        break;
                    case 2:
                        velocityX = 0;
                        velocityY = -16;
                        setState((byte) 4);
                        frameIndex = 0;
                        break;
                    case 3:
                        velocityX = 0;
                        velocityY = -5;
                        setState((byte) 4);
                        frameIndex = 0;
                        break;
                    case 4:
                        velocityX = 0;
                        velocityY = 0;
                        setState((byte) 4);
                        frameIndex = 0;
                        break;
                    case 5:
                        velocityX = 0;
                        velocityY = 0;
                        setState((byte) 4);
                        frameIndex = 0;
                        break;
                    case 6:
                        setState((byte) 15);
                        break;
                    default:
                        break;
                }
            }
            // The directional hit effect appears at a random point in the upper body, facing by
            // reversed. Example with hitWidth 20 and hitHeight 47: x + 5 + 0..9 - 12, and y -
            // 0..22 - 11.
            GameWorld.spawnEffect(this.x + hitWidth / 4 + randomInt(hitWidth / 2) - 12,
                    y - randomInt(hitHeight / 2) - hitHeight / 4, 2, reversed ? 1 : 0);
            // Every unblocked hit adds to the combo count and restarts its 20-tick timer.
            hitTimer = 20;
            hitCounter++;
        }
        // refresh applies the new state at once, so the frame, boxes and screen position change in
        // the same tick as the hit rather than at the next update. The second effect, effect 0, is
        // spawned for blocked and unblocked hits alike.
        refresh();
        GameWorld.spawnEffect(this.x + hitWidth / 4 + randomInt(hitWidth / 2) - 12,
                y - randomInt(hitHeight / 2) - hitHeight / 4, 0, 0);
    }

    /**
     * Adds charge; a full charge gives one special point, up to five.
     */
    public void addCharge(int val) {
        // Example: charge 98 plus 2 reaches 100, so with 3 points the count becomes 4 and charge
        // drops to 0. At five points charge is held at 99 instead, so it converts as soon as a
        // point is spent. A single call adds at most one point.
        charge += val;
        if (charge >= chargeMax) {
            if (specialCount < 5) {
                specialCount++;
                charge -= chargeMax;
            } else {
                charge = chargeMax - 1;
            }
        }
    }

    /**
     * Applies a pending state change and updates the animation
     * and the cached boxes immediately.
     */
    public void refresh() {
        // Applies pending state the same way as update, including the knock-down launch, but
        // without timers, gravity or movement. The species handler still runs, so the animation
        // advances one step.
        if (state != nextState) {
            state = nextState;
            frameIndex = 0;
            if (state == 15) {
                velocityY = -16;
                velocityX = (reversed ? -moveSpeed : moveSpeed) / 2;
            }
        }

        switch (species) {
            case 0:
                updateSpecies0();
                break;
            case 1:
                updateSpecies1();
                break;
            case 2:
                updateSpecies2();
                break;
            case 3:
                updateSpecies3();
                break;
            case 4:
                updateSpecies4();
                break;
            default:
                break;
        }

        // The boxes and the screen anchor are recomputed from the current position, so drawing and
        // collision see the new frame at once.
        loadFrameBounds(frame);
        hitBox = getHitbox(species, frame);
        this.frameBox = getFrameBox(species, frame);

        screenX = x - (facingLeft ? rightOffset : leftOffset);
        screenY = y + this.topOffset;
    }

    /**
     * Returns to idle from walking or from a charge.
     */
    public void resetToIdle() {
        // Stops a walk or a pending walk, and separately ends charging whether it is current or
        // pending. Other states, such as attacks, are left alone.
        if ((state == 0 || state == 1) && (nextState == 0 || nextState == 1)) {
            setState((byte) 0);
            velocityX = 0;
        }
        if (state == 26 || nextState == 26) {
            setState((byte) 0);
            velocityX = 0;
        }
    }

    // load frame bounds from animation frame data lookup table
    public void loadFrameBounds(int frame) {
        // Columns are left offset, right offset, width and top offset. They are signed bytes, so
        // each ranges from -128 to 127.
        this.leftOffset = frameRects[species][frame][0];
        this.rightOffset = frameRects[species][frame][1];
        this.width = frameRects[species][frame][2];
        this.topOffset = frameRects[species][frame][3];
    }

    public void drawSprite(int x, int y, int index) {
        // A negative frame draws nothing.
        if (index < 0) {
            return;
        }
        // each part is 5 bytes: sprite, x, y, mirrored x, flipping
        for (int i = 0; i < frameData[species][index].length; i += 5) {
            // When facing left, each part uses its mirrored x from column 3 and the inverted flip
            // flag, so the parts are placed and flipped as a mirror image without a separate frame
            // set. spriteData supplies four unsigned bytes per sprite to Draw.drawImageRegion.
            byte flipping = (byte) (frameData[species][index][i + 4] ^ 1);
            int spriteIndex = Draw.toUnsigned(frameData[species][index][i]);
            Draw.drawImageRegion(sheetImage,
                    x + frameData[species][index][i + (facingLeft ? 3 : 1)],
                    y + frameData[species][index][i + 2],
                    Draw.toUnsigned(spriteData[species][spriteIndex][0]),
                    Draw.toUnsigned(spriteData[species][spriteIndex][1]),
                    Draw.toUnsigned(spriteData[species][spriteIndex][2]),
                    Draw.toUnsigned(spriteData[species][spriteIndex][3]),
                    36, facingLeft ? flipping : frameData[species][index][i + 4], 200);
        }
    }

    // shadows get smaller as the player is higher up
    public void drawShadow(int x, int y, int w, int h, int index) {
        // On odd frame counts the shadow shrinks by 2 in width and 1 in height, which makes it
        // flicker. Height also drops by one pixel per 10 above the ground: with h 10, a fighter 50
        // pixels up gets height 5, and from 100 up nothing is drawn.
        int shadowW = w + (GameMIDlet.frameCount % 2 == 0 ? 0 : -2);
        int shadowH = h + (GameMIDlet.frameCount % 2 == 0 ? 0 : -1) - (Screen.height - 45 - this.y) / 10;
        if (shadowH <= 0) {
            return;
        }
        // x is treated as the centre, so half the width is subtracted before drawing.
        Draw.fillArc((byte) 2, x - shadowW / 2, y + shadowH / 2, shadowW, shadowH, 0, 360, true, 36, 0x3B3B3B, index);
    }

    /**
     * Draws the charge smoke and advances through five images, one per call. It uses offset column
     * 0 for x in both facings and is never mirrored.
     */
    public void drawSmoke(int x, int y, int index) {
        Draw.drawIcon(77, x - smokeOffsets[smokeIndex][0], y + smokeOffsets[smokeIndex][3], smokeRects[smokeIndex],
                36, (byte) 0, index);
        if (++smokeIndex >= 5) {
            smokeIndex = 0;
        }
    }

    /**
     * Only records the request; update or refresh applies it, and resets frameIndex only when the
     * request differs from the current state. Several calls in one tick keep the last request.
     */
    public void setState(byte state) {
        this.nextState = state;
        interrupted = false;
    }

    // does the dash attack box overlap the given player's body?
    public boolean collidesWith(Player p) {
        // Each species takes its box from one fixed frame of its dash attack, placed at the
        // current position and facing, and tests it against the other fighter's body box. Example
        // for species 0 facing right at x 100: frame 20 gives a box starting at x 128, 55 wide and
        // 43 tall, at y.
        byte[] dashAttackFrames = new byte[]{20, 13, 14, 28, 8};
        short[] r = getHitbox(species, dashAttackFrames[species]);

        if (Draw.rectsOverlap(r[0], r[1], r[2], r[3],
                p.x, p.y, p.hitWidth, p.hitHeight)) {
            return true;
        }
        return false;
    }

    public void updateAi(Player enemy) {
        // After a decision the AI waits aiDelay ticks; chooseAction sets it to 5.
        if (aiDelay > 0) {
            aiDelay--;
            return;
        }
        switch (state) {
            case 0:
            case 1: {
                // aiWeights rows follow GameWorld.difficulty, and the columns are percent chances
                // for an air attack, ignoring reachable zones, using a special zone and blocking.
                // Blocking is tried only when the enemy's current attack box has width, which
                // getHitbox gives only on attack frames, and that box touches this fighter's body
                // box widened by 5 pixels on each side.
                if (randomInt(100) < aiWeights[GameWorld.difficulty][3] && enemy.hitBox[2] != 0
                        && Draw.rectsOverlap(frameBox[0] - 5, frameBox[1], frameBox[2] + 10, frameBox[3],
                        enemy.hitBox[0], enemy.hitBox[1], enemy.hitBox[2], enemy.hitBox[3])) {
                    // When its health is at or below the enemy's and the round timer is at 30 or
                    // less, the AI does nothing this tick instead of blocking.
                    if (health <= enemy.health && GameWorld.roundTimer <= 30) {
                        return;
                    }
                    startBlock();
                    return;
                }
                byte[] zones = findHitZones(enemy);
                if (zones == null) {
                    chooseAction(enemy);
                    break;
                }
                // Even with a zone in reach, the AI moves instead at the column 1 rate. Otherwise
                // it picks one reachable zone at random: the basic attack zone is used straight
                // away, and a special zone only at the column 2 rate.
                if (randomInt(100) < aiWeights[GameWorld.difficulty][1]) {
                    chooseAction(enemy);
                    break;
                }
                byte index = zones[randomInt(zones.length)];
                if (index != 0) {
                    if (randomInt(100) < aiWeights[GameWorld.difficulty][2]) {
                        applyAction(index);
                        break;
                    }
                    chooseAction(enemy);
                    break;
                }
                applyAction(index);
                break;
            }
            case 2: {
                // While airborne, the box of one fixed air attack frame per species is tested
                // against the enemy's body. On contact the AI presses 5 at the column 0 rate,
                // which onKeyPressed turns into the once-per-jump air attack.
                byte[] airAttackFrames = new byte[]{22, 13, 14, 12, 8};
                short[] r = getHitbox(species, airAttackFrames[species]);
                if (Draw.rectsOverlap(r[0], r[1], r[2], r[3], enemy.frameBox[0], enemy.frameBox[1], enemy.frameBox[2],
                        enemy.frameBox[3])) {
                    if (randomInt(100) < aiWeights[GameWorld.difficulty][0]) {
                        onKeyPressed(MainCanvas.KEY_NUM5);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns the attack zones that reach the enemy, or null if none does.
     * Zones other than the first need a special point.
     */
    public byte[] findHitZones(Player enemy) {
        // Each of the species' four attack boxes is placed the way getHitbox places boxes,
        // mirrored across the body when facing left, and tested against the enemy's body box.
        // Zones 1 to 3 count only while a special point is available. Example: if zones 0 and 2
        // reach, the result is {0, 2}; with no point left it is {0}.
        byte[] results = new byte[4];
        int found = 0;
        for (int i = 0; i < attackBoxes[species].length; i++) {
            if (Draw.rectsOverlap(
                    facingLeft ? x + hitWidth - attackBoxes[species][i][0] - attackBoxes[species][i][2] : x + attackBoxes[species][i][0],
                    y + attackBoxes[species][i][1], attackBoxes[species][i][2], attackBoxes[species][i][3],
                    enemy.frameBox[0], enemy.frameBox[1], enemy.frameBox[2], enemy.frameBox[3])
                    && (i == 0 || specialCount > 0)) {
                results[found] = (byte) i;
                found++;
            }
        }
        // The fixed array is trimmed to the number of zones found; null, not an empty array, means
        // that nothing reaches.
        if (found > 0) {
            byte[] cleaned = new byte[found];
            for (int i = 0; i < found; i++) {
                cleaned[i] = results[i];
            }
            return cleaned;
        }
        return null;
    }

    public void idle() {
        setState((byte) 0);
        velocityX = 0;
    }

    /**
     * Zone numbers map to the basic chain or to the keys of the three specials, so the AI spends
     * points exactly as a key press would.
     */
    public void applyAction(int index) {
        switch (index) {
            case 0:
                nextChainAttack();
                break;
            case 1:
                onKeyPressed(MainCanvas.KEY_NUM7);
                break;
            case 2:
                onKeyPressed(MainCanvas.KEY_NUM8);
                break;
            case 3:
                onKeyPressed(MainCanvas.KEY_NUM9);
                break;
            default:
                break;
        }
    }

    /**
     * Enters the block state for the AI; takeDamage treats state 11 as blocking.
     */
    public void startBlock() {
        setState((byte) 11);
        velocityX = 0;
        velocityY = 0;
    }

    /**
     * Acts only from idle or walk. It stops, then waits 10 times in 100, retreats 30 times and
     * advances 60 times, and in every case sets a five-tick delay before the next decision.
     */
    public void chooseAction(Player enemy) {
        switch (state) {
            case 0:
            case 1: {
                velocityX = 0;
                velocityY = 0;
                int i = randomInt(100);
                if (i < 10) { // wait
                    idle();
                } else if (i < 40) {
                    chooseRetreat(enemy);
                } else {
                    chooseAdvance(enemy);
                }
                aiDelay = 5;
                break;
            }
            default:
                break;
        }
    }

    /**
     * 60 percent walk, 20 dash and 20 jump. When not reversed, advancing moves left at -moveSpeed,
     * and when reversed it moves right. The dash runs at twice that speed in the dash state, and
     * the jump uses key 1 or 3 toward the same side.
     */
    public void chooseAdvance(Player enemy) {
        int i = randomInt(100);
        if (i < 60) { // walk
            setState((byte) 1);
            velocityX = reversed ? moveSpeed : -moveSpeed;
        } else if (i < 80) { // dash
            setState((byte) 13);
            velocityX = 2 * (reversed ? moveSpeed : -moveSpeed);
        } else { // jump
            onKeyPressed(!reversed ? MainCanvas.KEY_NUM1 : MainCanvas.KEY_NUM3);
        }
    }

    /**
     * Mirror of chooseAdvance: the walk and the backstep go the other way, and the jump uses the
     * opposite diagonal key.
     */
    public void chooseRetreat(Player enemy) {
        int i = randomInt(100);
        if (i < 60) { // walk
            setState((byte) 1);
            velocityX = reversed ? -moveSpeed : moveSpeed;
        } else if (i < 80) { // dash
            setState((byte) 14);
            velocityX = 2 * (reversed ? -moveSpeed : moveSpeed);
        } else { // jump
            onKeyPressed(reversed ? MainCanvas.KEY_NUM1 : MainCanvas.KEY_NUM3);
        }
    }

    /**
     * The unsigned shift clears the sign bit, so the remainder lies from 0 to limit - 1; for
     * example, a limit of 100 gives 0 to 99. A limit of 0 would throw ArithmeticException.
     */
    public static int randomInt(int limit) {
        return (GameWorld.random.nextInt() >>> 1) % limit;
    }

    /**
     * Returns the attack box of a frame in world coordinates. Frames without an attack keep zero
     * offsets and give a box of width 0 at the fighter's position, which updateAi reads as no
     * active attack. Position and facing, and for species 2 frame 10 also the state, come from
     * this fighter's fields rather than from the arguments.
     */
    public short[] getHitbox(int species, int frame) {
        short[] result = new short[]{0, 0, 0, 0};

        switch (species) {
            case 0:
                switch (frame) {
                    case 9:
                        result = new short[] {20, -21, 83, 7};
                        break;
                    case 15:
                        result = new short[] {9, -18, 55, 42};
                        break;
                    case 20:
                        result = new short[] {28, 0, 55, 43};
                        break;
                    case 22:
                        result = new short[] {0, -18, 57, 42};
                        break;
                    case 42:
                    case 43:
                        result = new short[] {-32, 0, 77, 46};
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (frame) {
                    case 13:
                        result = new short[] {20, -18, 35, 17};
                        break;
                    case 17:
                        result = new short[] {20, -12, 37, 41};
                        break;
                    case 21:
                        result = new short[] {20, -6, 36, 43};
                        break;
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                        result = new short[] {-29, -12, 78, 22};
                        break;
                    case 37:
                        result = new short[] {0, 0, 45, 42};
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (frame) {
                    case 8:
                        result = new short[] {20, -14, 46, 15};
                        break;
                    case 10:
                        // Frame 10 also ends the third chain hit, so it carries an attack box only
                        // during the rush special.
                        if (state == 10) {
                            result = new short[] {20, -24, 46, 8};
                        }
                        break;
                    case 14:
                        result = new short[] {20, 0, 41, 53};
                        break;
                    case 21:
                        result = new short[] {20, -22, 58, 10};
                        break;
                    case 35:
                        result = new short[] {0, -26, 46, 36};
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (frame) {
                    case 12:
                        result = new short[] {18, -13, 31, 17};
                        break;
                    case 25:
                        result = new short[] {18, -14, 36, 19};
                        break;
                    case 28:
                        result = new short[] {18, -13, 54, 16};
                        break;
                    case 31:
                        result = new short[] {18, -5, 21, 40};
                        break;
                    case 32:
                        result = new short[] {-6, -30, 38, 17};
                        break;
                    case 33:
                        result = new short[] {-16, 0, 16, 31};
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (frame) {
                    case 8:
                        result = new short[] {20, -15, 24, 53};
                        break;
                    case 11:
                        result = new short[] {20, -9, 29, 39};
                        break;
                    case 18:
                        result = new short[] {20, 0, 40, 44};
                        break;
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                        result = new short[] {-34, 0, 68, 68};
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Offsets are given for facing right; facing left reflects them across the body as x +
        // hitWidth - offset - width. Example: offset 20, width 46, x 100 and hitWidth 20 give 126
        // facing right and 54 facing left.
        return new short[]{
            (short) (facingLeft ? x + hitWidth - result[0] - result[2] : x + result[0]), (short) (y + result[1]), result[2], result[3]};
    }

    // body box of the given frame at the current position and facing
    public short[] getFrameBox(int species, int frame) {
        // Uses the same mirroring as getHitbox, with the per-frame body box read from hitData as
        // signed bytes.
        byte[] box = hitData[species][frame];
        return new short[] {(short) (facingLeft ? x + hitWidth - box[0] - box[2] : x + box[0]), (short) (y + box[1]), box[2], box[3]};
    }

    /**
     * Arms the bubble at the given point; drawBubble shows three images and then clears
     * bubbleVisible. Calling it again restarts from the first image.
     */
    public void showBubble(int x, int y, int side) {
        bubbleVisible = true;
        bubbleX = x;
        bubbleY = y;
        bubbleFrame = 0;
        bubbleSide = side;
    }

    public void drawBubble(int index) {
        if (!bubbleVisible) {
            return;
        }
        Draw.drawRect((byte) 1, 0, Screen.height - 45 - 26, 400, 3, true, 36, 0xFFFFFF, index);
        // Side 0 mirrors the image and takes its x offset from column 1; other sides use column 0
        // unmirrored. Column 3 is added to y.
        Draw.drawIcon(30, bubbleX - bubbleRectsB[bubbleFrame][bubbleSide == 0 ? 1 : 0],
                bubbleY + bubbleRectsB[bubbleFrame][3], bubbleRectsA[bubbleFrame], 36,
                bubbleSide == 0 ? (byte) 1 : (byte) 0, index);
        // The bubble advances one image per draw call and hides itself after the third.
        if (++bubbleFrame >= 3) {
            bubbleFrame = 0;
            bubbleVisible = false;
        }
    }

    public void drawLabel(int x, int y, int index, int zindex, boolean left) {
        Draw.drawIcon(80, x, y, markerRects[index], 36, left ? (byte) 1 : (byte) 0, zindex);
    }

    // draws a frame at the given position; facing 0 draws it mirrored
    public void drawSpriteAt(int x, int y, int index, int facing) {
        // Unlike drawSprite, it ignores facingLeft and does not check for a negative frame.
        for (int i = 0; i < frameData[species][index].length; i += 5) {
            byte flipping = (byte) (frameData[species][index][i + 4] ^ 1);
            int spriteIndex = Draw.toUnsigned(frameData[species][index][i]);
            Draw.drawImageRegion(sheetImage,
                    x + frameData[species][index][i + (facing == 0 ? 3 : 1)],
                    y + frameData[species][index][i + 2],
                    Draw.toUnsigned(spriteData[species][spriteIndex][0]),
                    Draw.toUnsigned(spriteData[species][spriteIndex][1]),
                    Draw.toUnsigned(spriteData[species][spriteIndex][2]),
                    Draw.toUnsigned(spriteData[species][spriteIndex][3]),
                    36, facing == 0 ? flipping : frameData[species][index][i + 4], 200);
        }
    }

    private void drawCounter(int x, int y, int index) {
        // Picks one of three 19-pixel rows of image 10 by frame count, moving to the next row each
        // frame, and draws it hitHeight above y.
        Draw.drawImageRegion(10, x, y - hitHeight, 0, 19 * (GameMIDlet.frameCount % 3), 35, 19, 36, (byte) 0, index);
    }
}

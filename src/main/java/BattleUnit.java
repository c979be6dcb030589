import javax.microedition.lcdui.Graphics;

/**
 * Every unit of the game: the crosshair, the map cursor and the off-screen target arrow stand
 * alone; animals (kind 2), flying targets (3), bonus-round targets (4), passers-by (5), wave units
 * (6), the companion (7), boxes and the base (8) and fish (11) are built from records and kept in
 * GameCanvas's list, sorted by lane (stats[4]).
 * In battle stats[0] is the world x and stats[1] the screen y, both scaled by 16; update turns them
 * into posX/posY, the play-area position (screen y - 29) that the crosshair also uses. On the map
 * screen posX/posY are the map position scaled by 16.
 */
public final class BattleUnit
{
    /** Screen y of the three lanes; initLevel fills them in. */
    public static int[] laneY = new int[3];
    /**
     * Kind-2 units in play: counted by reset on the map, on joining a battle, and when built
     * during one; a unit that falls or leaves is taken off. GameCanvas also sets it to 0 anew
     * (a level's start, resetMapState, the tutorial's call step): a unit counted before then, still
     * in play, is no longer in it and takes nothing off when it leaves.
     */
    public static int activeCount;
    /** Goes up each time the count starts again from 0; a counted unit keeps the round it joined. */
    private static int countRound;
    /** Kind-2 units from spawnEntity, by stats[29]: 0 counts in enemyCount, 1 in trackedCount. */
    public static int enemyCount;
    public static int trackedCount;
    /** Kind-6 units in existence. */
    public static int waveCount;
    /** The unit chased in mode 11; the HUD meter shows while it flees. */
    public static BattleUnit chasedUnit;
    /** The unit the view follows in mode 11; the mode lasts while it is active. */
    public static BattleUnit tracked;
    /** The unit that fell last. */
    public static BattleUnit lastFallen;
    /** Set by GameCanvas when the companion's partner is not in play: the companion may go to it. */
    public static boolean canChase;
    /** The unit being drawn, which SpriteRenderer hands its marker frames back to. */
    public static BattleUnit drawing;
    /** The record createSpawnData returned last; spawnEntity counts the kind-2 unit built from it. */
    private static short[] spawnRecord;
    /**
     * Animation of each state, taken modulo the unit's animation count: idle, graze, hit, alert,
     * attack, found, walk in, flee, down, -, walk, -, -, -, hold.
     */
    private static final int[] STATE_ANIMS = { 0, 1, 5, 3, 4, 0, 2, 6, 7, 0, 2, 0, 0, 0, 0 };
    /** Health one hit takes, by weapon; a full-health animal has 100. */
    private static final int[] WEAPON_DAMAGE = { 60, 30, 45, 100 };
    /**
     * Points a fall earns, by kind: an animal (2) this many for each of its tier value stats[12]
     * (85 to 250), and the trophy its stats[16] on top; birds (3), bonus-round targets (4) and
     * wave units (6) a fixed amount.
     */
    private static final int[] FALL_POINTS = { 0, 0, 25, 100, 100, 0, 3000, 0, 0 };
    /** Experience a fall earns, by kind: an animal one for every this many of its tier value. */
    private static final int[] FALL_EXPERIENCE = { 0, 0, 10, 1, 1, 0, 30, 0, 0 };
    /** Frames a fleeing unit runs before it gets away. */
    private static final int FLEE_TIME = 96;

    public BattleUnit next;
    public BattleUnit previous;
    public BattleUnit partner;
    public short[] stats;
    public int kind;
    public int type;
    public int flags;
    public int state;
    /** Frames left in the current state; Integer.MAX_VALUE keeps it. */
    public int stateDuration;
    public boolean alive;
    /** On screen this frame. */
    public boolean onScreen;
    public boolean targetable;
    public short posX;
    public short posY;
    public int centerX;
    public int centerY;
    public SpriteRenderer renderer;
    /** Animation drawn, or -1 to draw part group frameIndex. */
    public int animId;
    public int frameIndex;
    /** Palette set on the renderer before drawing; -1 leaves it as it is. */
    public int palette;
    /** {left, top, right, bottom, closed} in crosshair coordinates, from the marker frames drawn. */
    public short[][] zones;
    public int zoneCount;

    private int frameTime;
    /** Horizontal speed scaled by 16, applied by advance. */
    private int speedX;
    private short mapX;
    private short mapY;
    private boolean inBattle;
    private boolean counted;
    private int countedRound;
    private boolean tallied;
    private boolean hooked;
    private int wanderX;
    private int wanderY;
    private int wanderTime;
    private short[] bounds = new short[4];

    /**
     * A unit outside the list: the crosshair (0, 15, 64, 95), the map cursor (1, -1, 13, 156) and
     * the edge arrow (0, 13, 0, 0). Slot -1 means no sprite.
     */
    public BattleUnit(int kind, int slot, int x, int y) {
        this.kind = kind;
        stats = new short[30];
        zones = new short[4][5];
        renderer = slot >= 0 ? SpriteRenderer.instances[slot] : null;
        posX = (short) x;
        posY = (short) y;
        animId = -1;
        palette = -1;
        alive = true;
        stateDuration = Integer.MAX_VALUE;
    }

    /**
     * A unit from a level or spawn record, linked into the list. The record array is reused by
     * its callers, so only its values are kept.
     */
    public BattleUnit(short[] rec) {
        stats = new short[30];
        zones = new short[4][5];
        loadParams(rec);
        applyStats(rec);
        mapX = posX;
        mapY = posY;
        alive = true;
        // spawnEntity counts the kind-2 units it makes, updateBonusRound the bonus-round targets
        tallied = kind == 4 || kind == 6 || kind == 2 && rec == spawnRecord;
        if (kind == 6) {
            waveCount++;
        }
        if (GameCanvas.gameState == 7) {
            addToActiveCount();
        }
        GameCanvas.addSprite(this);
    }

    /**
     * Record fields: [2], [3] x and y in pixels (x -1 = an edge of the view), [4] renderer slot,
     * [9] flags, [10] kind, [11] variant. The lane is the one whose y lies nearest [3].
     */
    public void loadParams(short[] rec) {
        kind = rec[10];
        type = rec[11];
        flags = rec[9] & ~0x10;
        renderer = rec[4] >= 0 ? SpriteRenderer.instances[rec[4]] : null;
        int x = rec[2];
        int y = rec[3];
        if (x == -1) {
            x = toWorldCoord(GameCanvas.randomInt(2) == 0 ? -24 : 152) >> 4;
        }
        posX = (short) (x << 4);
        posY = (short) (y << 4);
        stats[0] = (short) (x << 4);
        int lane = 0;
        for (int i = 1; i < 3; i++) {
            if (Math.abs(laneY[i] - y) < Math.abs(laneY[lane] - y)) {
                lane = i;
            }
        }
        stats[4] = (short) lane;
        stats[1] = (short) (laneY[lane] << 4);
    }

    /**
     * Health by kind: animals and wave units 100, bonus-round targets 4, flying targets,
     * passers-by and fish 1; the companion and boxes have none (a box keeps the health set on it,
     * but never below 0, so a box reloaded for a battle can be aimed at). Units with health are
     * targets (flag 0x80).
     */
    public void applyStats(short[] rec) {
        int hp;
        switch (kind) {
        case 2:
        case 6:
            hp = 100;
            break;
        case 4:
            hp = 4;
            break;
        case 3:
        case 5:
        case 11:
            hp = 1;
            break;
        default:
            hp = 0;
            break;
        }
        if (kind == 8) {
            if (stats[13] < 0) {
                stats[13] = 0;
            }
        } else {
            stats[13] = stats[14] = (short) hp;
        }
        stats[18] = 0;
        if (hp > 0) {
            flags |= 0x80;
        }
        targetable = (flags & 0x80) != 0;
        palette = 0;
        animId = -1;
        frameIndex = 0;
        hooked = false;
        if (kind == 3) {
            // Birds fly at the record's height
            stats[1] = (short) (rec[3] << 4);
        }
        if (kind == 4) {
            // Bonus-round targets cross the view from a random side at a random height
            int side = GameCanvas.randomInt(2);
            stats[0] = (short) toWorldCoord(side == 0 ? -16 : 144);
            stats[1] = (short) ((36 + GameCanvas.randomInt(50)) << 4);
            flags = side == 0 ? flags & ~1 : flags | 1;
        }
        if (kind == 3 || kind == 4 || kind == 5 || kind == 11) {
            setState(10);
        } else if ((kind == 2 || kind == 6) && GameCanvas.gameState == 7) {
            setState(6);
        } else {
            setState(0);
        }
    }

    /**
     * A spawn record for spawnEntity: x is the world x scaled by 16 or -1 for an edge of the view,
     * lane -1 picks one. Animals are drawn from slot 3, passers-by from 5, wave units from 20.
     */
    public static short[] createSpawnData(int kind, int x, int lane) {
        if (lane < 0) {
            lane = GameCanvas.randomInt(3);
        }
        int slot = kind == 2 ? 3 : (kind == 5 ? 5 : (kind == 6 ? 20 : -1));
        short[] rec = { -1, -1, (short) (x == -1 ? -1 : x >> 4), (short) laneY[lane], (short) slot,
                -1, 0, 0, 0, 0, (short) kind, 0 };
        spawnRecord = rec;
        return rec;
    }

    // World x scaled by 16 of a screen x, wrapped at mapWidth
    public static int toWorldCoord(int screenX) {
        int w = GameCanvas.mapWidth;
        return ((GameCanvas.scrollX + screenX) % w + w) % w << 4;
    }

    public static boolean zoneContains(int x, int y, short[] zone) {
        return x >= zone[0] && x < zone[2] && y >= zone[1] && y < zone[3];
    }

    /**
     * Sets the line drift from where the hooked unit lies against the aim point: left of it
     * (fishLeftOfLine, -3), right of it (fishRightOfLine, +3) or under it (fishUnderLine, 0).
     */
    public static void updateSideOfAimPoint(short[] box, short[] unitBounds) {
        GameCanvas.fishLeftOfLine = unitBounds[2] < box[0];
        GameCanvas.fishRightOfLine = unitBounds[0] > box[2];
        GameCanvas.fishUnderLine = !GameCanvas.fishLeftOfLine && !GameCanvas.fishRightOfLine;
    }

    /**
     * The state's animation restarts, and stateDuration is set: idle 16-47, graze 24-71, hit 4,
     * alert 10, attack and found 24, flee FLEE_TIME, down 48, walk 16-63. Walking in, holding,
     * the companion waiting, flying and crossing, charging and fetching last until a rule ends
     * them.
     */
    public void setState(int s) {
        state = s;
        stateDuration = durationOf(s);
        if (kind >= 2) {
            setAnim(animFor(s));
        }
        if (s == 7) {
            // A fleeing unit runs away from the middle of the view
            face(posX - 64);
        }
    }

    private int durationOf(int s) {
        int endless = Integer.MAX_VALUE;
        switch (s) {
        case 0:
            return kind == 7 || kind == 8 ? endless : GameCanvas.randomRange(16, 47);
        case 1:
            return kind == 7 ? endless : GameCanvas.randomRange(24, 71);
        case 2:
            return 4;
        case 3:
            return kind == 2 ? 10 : endless;
        case 4:
            // The beast of mode 8 stays in state 4, which its mode waits for
            return kind == 6 && GameCanvas.currentMode == 8 ? endless : 24;
        case 5:
            return 24;
        case 7:
            return FLEE_TIME;
        case 8:
            return 48;
        case 10:
            return kind == 3 || kind == 4 || kind == 5 ? endless : GameCanvas.randomRange(16, 63);
        default:
            return endless;
        }
    }

    private int animFor(int s) {
        if (renderer == null || renderer.moduleCounts == null) {
            return -1;
        }
        return STATE_ANIMS[s % STATE_ANIMS.length] % renderer.moduleCounts.length;
    }

    public void setAnim(int id) {
        if (animId != id) {
            animId = id;
            frameIndex = 0;
            frameTime = 0;
        }
    }

    public void setFrame(int f) {
        frameIndex = f;
        frameTime = 0;
    }

    public void setPosition(int x, int y) {
        posX = (short) x;
        posY = (short) y;
    }

    // Flag 1 mirrors the unit: it faces and moves left
    public void flipDirection() {
        flags ^= 1;
    }

    private void face(int dx) {
        if (dx < 0) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
    }

    public void setLane(int lane) {
        stats[4] = (short) lane;
        clampLane();
        stats[1] = (short) (laneY[stats[4]] << 4);
    }

    // Keeps stats[4] within the three lanes and puts the unit back in list order
    public void clampLane() {
        if (stats[4] < 0) {
            stats[4] = 0;
        }
        if (stats[4] > 2) {
            stats[4] = 2;
        }
        GameCanvas.replaceSprite(this);
    }

    /**
     * Enters the battle just outside one edge of the view on its own lane, walking in. The map
     * position is kept for reset.
     */
    public void spawnAtEntrance() {
        mapX = posX;
        mapY = posY;
        inBattle = true;
        int off = GameCanvas.randomInt(32);
        stats[0] = (short) toWorldCoord(GameCanvas.randomInt(2) == 0 ? -24 - off : 152 + off);
        stats[1] = (short) (laneY[stats[4]] << 4);
        setState(6);
        addToActiveCount();
        place();
    }

    /**
     * Back on the map: a unit that was in the battle returns to its map position, a new one keeps
     * the position it was given; a unit that fell is gone. Animals and wave units are alive on the
     * map (enterAreaAtCursor turns off those out of reach), and animals count in activeCount: the
     * tutorial's enterAreaAtCursor takes the first alive animal and takes each other one off the count.
     */
    public void reset() {
        if (state == 8) {
            gone();
            return;
        }
        if (inBattle) {
            posX = mapX;
            posY = mapY;
            inBattle = false;
        } else {
            mapX = posX;
            mapY = posY;
        }
        counted = false;
        onScreen = false;
        zoneCount = 0;
        wanderTime = 0;
        if (kind == 2 || kind == 6) {
            alive = true;
            addToActiveCount();
            setState(0);
        }
    }

    /**
     * Sends the companion out: to its partner when the partner is out of play or may be chased
     * (a fallen one is carried off, a live one flushed), otherwise to search, which ends in state
     * 5 (found).
     */
    public void sendOut() {
        if (partner != null && partner.alive && (canChase || !partner.isActive())) {
            setState(3);
        } else {
            face(GameCanvas.randomInt(2) == 0 ? -1 : 1);
            setState(10);
        }
    }

    // Moves the unit by its speed; the world wraps at mapWidth
    public void advance() {
        if (!alive || speedX == 0) {
            return;
        }
        int w = GameCanvas.mapWidth << 4;
        int x = (stats[0] + speedX) % w;
        if (x < 0) {
            x += w;
        }
        stats[0] = (short) x;
    }

    /**
     * One battle frame: the animation steps, and a unit of the list takes its place in the view,
     * counts down its state and decides its movement.
     */
    public void update() {
        stepAnim();
        if (kind < 2) {
            return;
        }
        if (!alive) {
            onScreen = false;
            return;
        }
        inBattle = true;
        place();
        if (stateDuration != Integer.MAX_VALUE && --stateDuration <= 0) {
            endState();
        }
        if (!alive) {
            return;
        }
        switch (kind) {
        case 7:
            moveCompanion();
            break;
        case 8:
            speedX = 0;
            break;
        default:
            move();
            break;
        }
    }

    private void stepAnim() {
        if (animId < 0) {
            return;
        }
        int count = renderer.getModuleCount(animId);
        // A fallen unit stays on its last frame
        if (state == 8 && frameIndex >= count - 1) {
            return;
        }
        if (++frameTime >= renderer.getModuleDuration(animId, frameIndex)) {
            frameTime = 0;
            if (++frameIndex >= count) {
                frameIndex = 0;
            }
        }
    }

    // Screen x relative to scrollX by the shorter way round the world, and the bounds this gives
    private void place() {
        int w = GameCanvas.mapWidth;
        int d = ((stats[0] >> 4) - GameCanvas.scrollX) % w;
        if (d < 0) {
            d += w;
        }
        if (d > (w >> 1) + 64) {
            d -= w;
        }
        posX = (short) d;
        posY = (short) ((stats[1] >> 4) - 29);
        short[] b = getBounds();
        centerX = (b[0] + b[2]) >> 1;
        centerY = (b[1] + b[3]) >> 1;
        onScreen = b[2] > 0 && b[0] < 128;
    }

    private void endState() {
        switch (state) {
        case 0:
        case 1:
            // Idle and grazing alternate with short walks in either direction; the companion
            // keeps waiting or following
            if (kind == 7) {
                stateDuration = Integer.MAX_VALUE;
            } else if (GameCanvas.randomInt(100) < 50) {
                face(GameCanvas.randomInt(2) == 0 ? -1 : 1);
                setState(10);
            } else {
                setState(state == 0 ? 1 : 0);
            }
            break;
        case 2:
            if (stats[13] <= 0) {
                fall();
            } else {
                wounded();
            }
            break;
        case 3:
            // An alerted animal walks on; the tutorial (sub-state 11) then sends it off itself
            setState(10);
            break;
        case 4:
            setState(7);
            break;
        case 5:
            setState(0);
            break;
        case 7:
            // Got away
            escape();
            break;
        case 8:
            // The companion may still be on its way to carry it off
            if (GameCanvas.companionUnit != null && GameCanvas.companionUnit.partner == this
                    && GameCanvas.companionUnit.state == 3) {
                stateDuration = 8;
            } else if (kind == 3) {
                revive();
            } else {
                gone();
            }
            break;
        case 10:
            if (kind == 7) {
                setState(5);
            } else if (kind == 11) {
                flipDirection();
                setState(10);
            } else {
                setState(0);
            }
            break;
        default:
            stateDuration = Integer.MAX_VALUE;
            break;
        }
    }

    /**
     * Movement of every kind but the companion and boxes; speedX is applied by the next advance.
     */
    private void move() {
        int dir = (flags & 1) != 0 ? -1 : 1;
        speedX = 0;
        if (raidsBase() && (state == 0 || state == 1 || state == 6 || state == 10)) {
            // Mode-12 wave units make for the base and attack it
            int d = GameCanvas.baseSprite.posX - posX;
            if (d > -16 && d < 16) {
                setState(4);
                stateDuration = Integer.MAX_VALUE;
            } else {
                face(d);
                state = 10;
                stateDuration = Integer.MAX_VALUE;
                speedX = (d < 0 ? -1 : 1) * 12;
            }
            return;
        }
        switch (state) {
        case 3:
            if (kind == 6) {
                // Charging at the hunter in the middle of the view
                int d = 64 - posX;
                if (d > -12 && d < 12) {
                    setState(4);
                    GameCanvas.shakeTicks = 8;
                } else {
                    face(d);
                    speedX = (d < 0 ? -1 : 1) * 36;
                }
            }
            break;
        case 4:
            if (raidsBase() && GameCanvas.frameTick % 8 == 0) {
                GameCanvas.baseSprite.stats[13] -= 4;
            }
            break;
        case 6:
            // Walking in toward the middle of the view, which in mode 5 scrolls on by itself
            if (posX > 56 && posX < 72) {
                setState(0);
            } else {
                face(64 - posX);
                speedX = (posX < 64 ? 1 : -1) * 20 + (GameCanvas.currentMode == 5 ? GameCanvas.scrollVelocity : 0);
            }
            break;
        case 7:
            speedX = dir * 40;
            if (chasedUnit == this) {
                GameCanvas.meterValue = stateDuration * 100 / FLEE_TIME;
            }
            if (tracked != this && (posX < -48 || posX > 176)) {
                escape();
            }
            break;
        case 10:
            speedX = dir * (kind == 3 || kind == 4 ? 24 : (kind == 11 ? 10 : 12));
            // Bonus-round targets and passers-by leave past the far edge
            if ((kind == 4 || kind == 5) && (dir > 0 && posX > 176 || dir < 0 && posX < -48)) {
                leave();
            }
            break;
        default:
            break;
        }
        if (!alive) {
            return;
        }
        // Wanderers that stray far from the view leave the battle (the trophy to the map)
        if ((kind == 2 || kind == 6) && (state == 0 || state == 1 || state == 10)
                && (posX < -160 || posX > 288)) {
            escape();
            return;
        }
        if (kind == 11) {
            moveFish();
        }
    }

    /**
     * A hooked fish is landed when the round lets go of it (activeEntity cleared) and gets away
     * when fishHooked is cleared first; any fish in view lets a cast begin (fishSighted).
     */
    private void moveFish() {
        if (hooked) {
            if (!GameCanvas.fishHooked) {
                hooked = false;
            } else if (GameCanvas.activeEntity == null) {
                GameCanvas.fishHooked = false;
                leave();
            }
        } else if (onScreen) {
            GameCanvas.fishSighted = true;
        }
    }

    private boolean raidsBase() {
        BattleUnit base = GameCanvas.baseSprite;
        return kind == 6 && base != null && base.alive && base.stats[13] > 0
                && (GameCanvas.currentMode == 12 || GameCanvas.currentMode == 11 && GameCanvas.lastMode == 12);
    }

    /**
     * The companion waits out of sight in the middle of the view (0), searches (10), goes to its
     * partner (3) or follows it (1, set by the mode rules).
     */
    private void moveCompanion() {
        int dir = (flags & 1) != 0 ? -1 : 1;
        speedX = 0;
        // It is built before initLevel sets the lanes, so its height is taken from its lane here
        stats[1] = (short) (laneY[stats[4]] << 4);
        switch (state) {
        case 0:
            stats[0] = (short) toWorldCoord(64);
            break;
        case 10:
            speedX = dir * 32;
            break;
        case 1:
        case 3:
            if (partner == null || !partner.alive) {
                setState(0);
                break;
            }
            int d = partner.posX - posX;
            if (state == 3 && d > -8 && d < 8) {
                if (partner.state == 8) {
                    partner.gone();
                    setState(0);
                } else {
                    partner.setState(7);
                    setState(5);
                }
            } else if (state == 3 || d < -24 || d > 24) {
                face(d);
                speedX = (d < 0 ? -1 : 1) * 32;
            }
            break;
        default:
            break;
        }
    }

    /**
     * A hit unit that keeps its health: in modes 9 and 12 the chase starts (mode 11), elsewhere a
     * wave unit charges and an animal flees.
     */
    private void wounded() {
        int mode = GameCanvas.currentMode;
        if (mode == 9 || mode == 12 || mode == 11) {
            chase();
        } else if (kind == 6) {
            setState(3);
        } else {
            setState(7);
        }
    }

    /**
     * Mode 11 follows this unit with the view until it falls or gets away, then the mode saved in
     * lastMode resumes and the cursor comes back.
     */
    private void chase() {
        if (GameCanvas.currentMode != 11) {
            GameCanvas.lastMode = GameCanvas.currentMode;
            GameCanvas.currentMode = 11;
        }
        tracked = this;
        chasedUnit = this;
        if (GameCanvas.cursor != null) {
            GameCanvas.cursor.alive = false;
        }
        setState(7);
    }

    /**
     * Down. Kills reach the tallies the mode rules read: animals killCounts[0], birds [1], wave
     * units [2], bonus-round targets the round's kill count; each earns its points and experience.
     */
    private void fall() {
        // The beast of mode 8 goes down in state 4, the state its mode waits for
        setState(kind == 6 && GameCanvas.currentMode == 8 ? 4 : 8);
        lastFallen = this;
        GameCanvas.score += kind == 2 ? stats[12] * FALL_POINTS[2] + stats[16] : FALL_POINTS[kind];
        GameCanvas.pendingExperience += kind == 2 ? stats[12] / FALL_EXPERIENCE[2] : FALL_EXPERIENCE[kind];
        switch (kind) {
        case 2:
            GameCanvas.killCounts[0]++;
            // The tutorial goes on to reloading (sub-state 3) once an animal is down
            GameCanvas.levelKillCounts[0]++;
            break;
        case 3:
            GameCanvas.killCounts[1]++;
            break;
        case 4:
            GameCanvas.roundKills++;
            break;
        case 6:
            GameCanvas.killCounts[2]++;
            break;
        default:
            break;
        }
        GameCanvas.dirtyFlags |= 0x40;
        removeFromCounts();
    }

    // A fallen bird comes back in from an edge of the view
    private void revive() {
        stats[13] = stats[14];
        int side = GameCanvas.randomInt(2);
        stats[0] = (short) toWorldCoord(side == 0 ? -16 : 144);
        face(side == 0 ? 1 : -1);
        setState(10);
    }

    // Out of the counts it was in
    private void removeFromCounts() {
        if (counted) {
            counted = false;
            if (countedRound == countRound && activeCount > 0) {
                activeCount--;
            }
        }
        if (tallied) {
            tallied = false;
            switch (kind) {
            case 2:
                if (stats[29] == 1) {
                    trackedCount--;
                } else {
                    enemyCount--;
                }
                break;
            case 4:
                GameCanvas.activeEnemies--;
                break;
            case 6:
                waveCount--;
                break;
            default:
                break;
            }
        }
    }

    // An animal counts once in activeCount until it falls or leaves
    private void addToActiveCount() {
        if (kind == 2 && !counted) {
            if (activeCount == 0) {
                countRound++;
            }
            counted = true;
            countedRound = countRound;
            activeCount++;
        }
    }

    private void leave() {
        removeFromCounts();
        gone();
    }

    // A fleeing unit gets away; the trophy of mode 3 only leaves this battle, to be followed on the map
    private void escape() {
        if (this == GameCanvas.boss) {
            alive = false;
            onScreen = false;
        } else {
            leave();
        }
    }

    // Unlinked for good; lastAddedUnit keeps pointing at the unit added last
    private void gone() {
        BattleUnit savedLastAdded = GameCanvas.lastAddedUnit;
        alive = false;
        onScreen = false;
        if (GameCanvas.companionUnit != null && GameCanvas.companionUnit.partner == this) {
            GameCanvas.companionUnit.partner = null;
        }
        GameCanvas.removeSprite(this);
        GameCanvas.lastAddedUnit = savedLastAdded;
    }

    /**
     * Map screen: the cursor follows the keys and scrolls the map; animals and wave units wander.
     */
    public void updateMovement() {
        if (kind == 1) {
            steer();
            return;
        }
        if (kind != 2 && kind != 6 && kind != 8) {
            return;
        }
        // Straight back from a message over the battle (no resetMapState on that way): home again
        if (inBattle) {
            reset();
        }
        if (kind != 8) {
            wander();
        }
    }

    /**
     * Keys as in handleAimInput (0x1092 left, 0x2248 right, 0x40e up, 0xb80 down) move the cursor
     * 2 pixels a frame over the map (11-pixel cells from screen y 29). The view keeps it in the
     * middle where the map allows; bufferX/bufferY hold the view offset negated, and cursorScreenX/
     * cursorScreenY the cursor on screen, where the hunter icon is drawn.
     */
    private void steer() {
        int keys = GameCanvas.heldKeys;
        int w = GameCanvas.mapColumns * 11;
        int h = GameCanvas.mapHeight * 11;
        int x = posX >> 4;
        int y = posY >> 4;
        if ((keys & 0x1092) != 0) {
            x -= 2;
        }
        if ((keys & 0x2248) != 0) {
            x += 2;
        }
        if ((keys & 0x40e) != 0) {
            y -= 2;
        }
        if ((keys & 0xb80) != 0) {
            y += 2;
        }
        x = Math.max(0, Math.min(x, w - 1));
        y = Math.max(29, Math.min(y, 29 + h - 1));
        posX = (short) (x << 4);
        posY = (short) (y << 4);
        int viewX = Math.max(0, Math.min(x - 64, w - 128));
        int viewY = Math.max(0, Math.min(y - 29 - 49, h - 99));
        GameCanvas.bufferX = -viewX;
        GameCanvas.bufferY = -viewY;
        GameCanvas.cursorScreenX = x - viewX;
        GameCanvas.cursorScreenY = y - viewY;
    }

    // A quarter pixel a frame in a direction redrawn now and then, turning at the map's edges
    private void wander() {
        if (--wanderTime <= 0) {
            wanderX = GameCanvas.randomRange(-1, 1);
            wanderY = GameCanvas.randomRange(-1, 1);
            wanderTime = GameCanvas.randomRange(24, 96);
        }
        int x = posX + wanderX * 4;
        int y = posY + wanderY * 4;
        if (x < 5 << 4 || x > GameCanvas.mapColumns * 11 - 5 << 4) {
            wanderX = -wanderX;
            x = posX;
        }
        if (y < 29 + 5 << 4 || y > 29 + GameCanvas.mapHeight * 11 - 5 << 4) {
            wanderY = -wanderY;
            y = posY;
        }
        posX = (short) x;
        posY = (short) y;
    }

    /**
     * Map screen drawing, under the view offset: the cursor shows its reach, animals and wave
     * units are dots, boxes squares (filled once opened). A unit within reach of the cursor
     * (distanceCells < 56 * 56, 14 pixels) sets unitInReach here, after drawMapScreen has cleared it, so
     * the prompt blinks and the next map frame lets FIRE enter the battle; a wave unit also raises
     * isAlert.
     */
    public void drawOnMap(Graphics g) {
        int x = (posX >> 4) + GameCanvas.bufferX;
        int y = (posY >> 4) + GameCanvas.bufferY;
        BattleUnit c = GameCanvas.cursor;
        if ((kind == 2 || kind == 6 || kind == 8) && GameCanvas.distanceCells(posX, posY, c.posX, c.posY) < 56 * 56) {
            GameCanvas.unitInReach = true;
            if (kind == 6) {
                GameCanvas.isAlert = true;
            }
        }
        switch (kind) {
        case 1:
            g.setColor(0xFFFFFF);
            g.drawArc(x - 14, y - 14, 28, 28, 0, 360);
            break;
        case 2:
        case 6:
            g.setColor(kind == 6 ? 0xFF0000 : 0xFFFF00);
            g.fillRect(x - 1, y - 1, 3, 3);
            break;
        case 8:
            g.setColor(0xFFFFFF);
            if ((flags & 0x400) != 0) {
                g.fillRect(x - 3, y - 3, 7, 7);
            } else {
                g.drawRect(x - 3, y - 3, 6, 6);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Draws the animation frame (or part group) at the play-area position, 29 pixels down on the
     * screen, mirrored by flags 1 and 2. List units draw only while in the battle and on screen,
     * and the companion not while it waits out of sight.
     */
    public void draw(Graphics g) {
        if (renderer == null || kind >= 2 && (!onScreen || kind == 7 && state == 0)) {
            return;
        }
        SpriteRenderer.setGraphics(g);
        if (palette >= 0) {
            renderer.setPalette(palette);
        }
        zoneCount = 0;
        drawing = this;
        if (animId >= 0) {
            renderer.drawModule(animId, frameIndex, posX, posY + 29, flags & 3);
        } else {
            renderer.drawParts(frameIndex, posX, posY + 29, flags & 3);
        }
        drawing = null;
    }

    /**
     * SpriteRenderer hands back the marker frames it does not draw, in play-area coordinates; each
     * gives a zone. A marker flagged 1 is an open zone, any other flag a closed one.
     */
    public void addMarkerZone(SpriteRenderer r, int x, int y, int frame) {
        if (zoneCount < zones.length) {
            short[] z = zones[zoneCount++];
            z[0] = (short) x;
            z[1] = (short) y;
            z[2] = (short) (x + (r.frameWidths[frame] & 255));
            z[3] = (short) (y + (r.frameHeights[frame] & 255));
            z[4] = (short) (r.frameFlags[frame] - 1);
        }
    }

    // {left, top, right, bottom} of the current frame in play-area coordinates
    public short[] getBounds() {
        if (renderer != null) {
            if (animId >= 0) {
                renderer.measureBounds(bounds, animId, frameIndex, posX, posY, flags & 3);
            } else {
                renderer.measurePartGroupBounds(bounds, frameIndex, posX, posY, flags & 3);
            }
        }
        if (renderer == null || SpriteRenderer.boundMinX > SpriteRenderer.boundMaxX) {
            bounds[0] = bounds[2] = posX;
            bounds[1] = bounds[3] = posY;
        }
        return bounds;
    }

    public boolean isHitAt(int x, int y, int tol) {
        if (renderer == null) {
            return false;
        }
        int frame = animId >= 0 ? renderer.getModuleFrame(animId, frameIndex) : frameIndex;
        return hitTestFrames(frame, x, y, tol) != -1;
    }

    /**
     * Tests the parts of group frame, placed as drawModule places the current animation frame,
     * each widened by tol; returns the part hit or -1.
     */
    public int hitTestFrames(int frame, int x, int y, int tol) {
        SpriteRenderer r = renderer;
        if (r == null) {
            return -1;
        }
        int ox = posX;
        int oy = posY;
        int f = flags & 3;
        if (animId >= 0) {
            int m = r.moduleStart[animId] + frameIndex;
            ox += (f & 1) != 0 ? -r.moduleOffsetX[m] : r.moduleOffsetX[m];
            oy += (f & 2) != 0 ? -r.moduleOffsetY[m] : r.moduleOffsetY[m];
            f ^= r.moduleFlags[m] & 3;
        }
        int start = r.partStart[frame];
        int count = r.partCount[frame] & 255;
        for (int i = 0; i < count; i++) {
            int p = start + i;
            int b = (r.partFrame[p] & 255) | ((r.partFlags[p] & 192) << 2);
            int w = r.frameWidths[b] & 255;
            int h = r.frameHeights[b] & 255;
            int left = (f & 1) != 0 ? ox - (r.partOffsetX[p] + w) : ox + r.partOffsetX[p];
            int top = (f & 2) != 0 ? oy - (r.partOffsetY[p] + h) : oy + r.partOffsetY[p];
            if (x >= left - tol && x < left + w + tol && y >= top - tol && y < top + h + tol) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A shot at (x, y) spends one of its budget on a unit in play: it counts a hit in stats[18]
     * and takes health by weapon (all of it in an open zone), then the unit shows its hit state
     * and the other animals in view take alarm. A fish is hooked instead (fishHooked). Returns the
     * budget left.
     */
    public int takeShot(int x, int y, int budget, int tol) {
        if (!isActive()) {
            return budget;
        }
        stats[18]++;
        if (kind == 11) {
            if (GameCanvas.activeEntity == this) {
                hooked = true;
                GameCanvas.fishHooked = true;
                // A fish deeper down is bigger: its lane 0 to 2 gives a catch bonus of 1 to 3
                GameCanvas.catchBonus = stats[4] + 1;
            }
            return budget - 1;
        }
        int zone;
        for (zone = 0; zone < zoneCount && (zones[zone][4] != 0 || !zoneContains(x, y, zones[zone])); zone++) {}
        if (zone < zoneCount) {
            stats[13] = 0;
        } else {
            stats[13] -= WEAPON_DAMAGE[GameCanvas.currentWeapon];
        }
        if (stats[13] < 0) {
            stats[13] = 0;
        }
        setState(2);
        for (BattleUnit u = GameCanvas.unitListHead; u != null; u = u.next) {
            if (u != this && u.kind == 2 && u.alive && u.onScreen && u.stateDuration != Integer.MAX_VALUE
                    && (u.state == 0 || u.state == 1 || u.state == 10)) {
                u.setState(3);
            }
        }
        return budget - 1;
    }

    // In play: in the battle and not fallen; the companion is never a target
    public boolean isActive() {
        return alive && state != 8 && kind != 7;
    }

    // A creature with health; boxes and the companion have none
    public boolean hasHealth() {
        return alive && stats[14] != 0;
    }

    public boolean isCombatant() {
        return kind == 2 || kind == 3 || kind == 4 || kind == 6 || kind == 11;
    }

    // Alert animals and charging wave units stand their ground
    public boolean isDefensive() {
        return state == 3;
    }

    public boolean isNearPlayer(int dx, int dy) {
        BattleUnit p = GameCanvas.player;
        return Math.abs(centerX - p.posX) <= dx && Math.abs(centerY - p.posY) <= dy;
    }
}

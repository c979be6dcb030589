/*
 * Runs one game screen. Each frame it moves and spawns up to five actors held in
 * GameEngine.levels(), scrolls and clamps a camera built from origin, delta and shake arrays, and
 * hit-tests those actors at the camera point. It also loads per-slot parameters from data tables
 * into GameEngine. Display keeps no state: everything is read and written through GameEngine's
 * static arrays and setters. handleState and changeState are the phase entry points. Phase 3
 * snapshots the slot and wave arrays through saveState, and phase 4 copies them back through
 * restoreState, so 3 must run before 4.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, and the class never instantiates anything itself.
 */
public final class Display {
    /**
     * Requests screen 39 only when currentKey matches none of the listed ids and readKey() reports
     * -1. When currentKey is in the list and no key was read, nothing happens at all.
     */
    private static void handleKeys() {
        // Because of && short-circuiting, readKey() is evaluated here only when currentKey passed
        // every comparison. The else-if below calls it again in all cases.
        if (GameEngine.currentKey != 39 && GameEngine.currentKey != 40 && GameEngine.currentKey != 49 && GameEngine.currentKey != 20 && GameEngine.currentKey != 50 && GameEngine.currentKey != 62 && GameEngine.currentKey != 63 && GameEngine.currentKey != 64 && GameEngine.currentKey != 65 && GameEngine.currentKey != 19 && GameEngine.currentKey != 15 && GameEngine.currentKey != 16 && GameEngine.currentKey != 26 && GameEngine.currentKey != 37 && GameEngine.currentKey != 32 && GameEngine.currentKey != 54 && GameEngine.currentKey != 55 && GameEngine.currentKey != 56 && GameEngine.currentKey != 57 && GameEngine.currentKey != 59 && GameEngine.currentKey != 60 && GameEngine.currentKey != 61 && GameEngine.currentKey != 66 && GameEngine.currentKey != 67 && GameEngine.currentKey != 70 && GameEngine.currentKey != 71 && GameEngine.currentKey != 8 && GameEngine.readKey() == -1) {
            GameEngine.setNextScreen(39);
        } else if (GameEngine.readKey() != -1) {
            // A pending key is forwarded to handleKey only while menuState is 6. The key is still
            // marked handled in any other menu state.
            if (GameEngine.pendingKey() != -1 && GameEngine.menuState == 6) {
                GameEngine.handleKey(GameEngine.pendingKey());
            }
            GameEngine.setKeyHandled(true);
        }
    }

    private static void spawnEnemy() {
        // Every write below indexes through spawnIndex(), with beginSpawn and finishSpawn
        // bracketing them. countEnemy runs before the spawnIndex() >= 5 check, so that check sees
        // the count after this spawn.
        GameEngine.beginSpawn();
        GameEngine.enemyCounter()[GameEngine.spawnIndex()] = 0;
        GameEngine.levels()[GameEngine.spawnIndex()].setFrame(0);
        boolean reverse;
        // A coin flip picks the side. On the right edge the horizontal speed is negative (-20
        // minus randomInt(20)); on the left edge it is positive, so the actor always heads toward
        // the opposite edge.
        if (reverse = GameEngine.randomInt(2) == 1) {
            // Subtracting -10 adds 10, so the start point is screenBottom() + 10.
            GameEngine.levels()[GameEngine.spawnIndex()].setPosition(GameEngine.screenRight(), GameEngine.screenBottom() - -10);
            GameEngine.enemySpeedX()[GameEngine.spawnIndex()] = -20 - GameEngine.randomInt(20);
        } else {
            GameEngine.levels()[GameEngine.spawnIndex()].setPosition(GameEngine.screenLeft(), GameEngine.screenBottom() - -10);
            GameEngine.enemySpeedX()[GameEngine.spawnIndex()] = 20 + GameEngine.randomInt(20);
        }
        // targetY is minY + randomInt(40). For example, spawnY 200 gives minY 130 and maxY 170, so
        // the target is 130 plus randomInt(40).
        int minY = GameEngine.spawnY() - 70;
        int maxY = GameEngine.spawnY() - 30;
        int targetY = minY + GameEngine.randomInt(maxY - minY);
        // yDist is the start y minus the target. Its negated fixed-point value becomes the initial
        // vertical velocity, which handleState applies as moveY(vy / 15) per tick and then
        // increases by 3.
        int yDist = GameEngine.levels()[GameEngine.spawnIndex()].y - targetY;
        GameEngine.enemyVY()[GameEngine.spawnIndex()] = -GameEngine.toFixed(yDist * 100);
        // levelTime is the sum of two thirds: one third of the launch velocity, and one third of
        // the negated fixed-point distance from spawnY to the target.
        int levelTime = GameEngine.enemyVY()[GameEngine.spawnIndex()];
        levelTime /= 3;
        levelTime += -GameEngine.toFixed((GameEngine.spawnY() - targetY) * 100) / 3;
        // The + binds tighter than >>, so this compares against the midpoint (minY + maxY) / 2.
        // Targets above it divide levelTime by 3; the rest shift right by 2, which divides by 4.
        // In both branches the byte cast applies to the quotient before the 1 is subtracted.
        if (targetY > minY + maxY >> 1) {
            GameEngine.enemyInterval()[GameEngine.spawnIndex()] = (byte) (levelTime / 3) - 1;
        } else {
            GameEngine.enemyInterval()[GameEngine.spawnIndex()] = (byte) (levelTime >> 2) - 1;
        }
        GameEngine.countEnemy();
        // levels() holds five actors, so once spawnIndex() reaches 5 the spawn cap is set to 0.
        if (GameEngine.spawnIndex() >= 5) {
            GameEngine.setSpawnCap(0);
        }
        GameEngine.finishSpawn();
    }

    private static void checkCollisions() {
        // Focus is cleared first, so a null focus after the call means no actor was hit.
        GameEngine.setFocus(null);
        for (int e = 0; e < 5; e++) {
            Level cl = GameEngine.levels()[e];
            // Frame 4 marks an actor that handleState has retired; such actors are never tested.
            if (cl.frame != 4) {
                HudPainter sprites = cl.sprites;
                // The animation's start entry plus the actor's frameIndex gives the global frame
                // entry. That entry's flags are ORed with the actor's own flags to form the
                // transform used for its rectangle.
                int frame = cl.sprites.animFrameStart[cl.frame] + cl.frameIndex;
                int transform = sprites.animFrameFlags[frame] & 0xff | cl.flags;
                byte offsetX = sprites.animFrameX[frame];
                byte offsetY = sprites.animFrameY[frame];
                int frameId = sprites.animFrameId[frame] & 0xff;
                short firstPart = sprites.framePartStart[frameId];
                byte partCount = sprites.framePartCount[frameId];
                for (int p = 0; p < partCount; p++) {
                    int part = firstPart + p;
                    int partFlags = sprites.partFlags[part] & 0xff;
                    byte partX = sprites.partX[part];
                    byte partY = sprites.partY[part];
                    // module index carries two extra high bits from the part flags
                    int module = sprites.partModule(frameId, p) | (partFlags & 0xc0) << 2;
                    int type;
                    // Only parts whose module type is 1 or 2 can register a hit; other modules are
                    // skipped.
                    if ((type = sprites.moduleType(module)) == 1 || type == 2) {
                        // The part rectangle is computed at the actor's position and then
                        // transformed by the frame. The resulting rect holds left, right, top,
                        // bottom, which is the layout the width (rect[1] - rect[0]) and the test
                        // below depend on.
                        int[] partRect = GameEngine.transformPartRect(partFlags, cl.x, cl.y, partX, partY, sprites.moduleWidth[module], sprites.moduleHeight[module]);
                        int[] rect = GameEngine.transformFrameRect(transform, partRect, partX, partY, offsetX, offsetY, partRect[1] - partRect[0], partRect[3] - partRect[2]);
                        // Java's % keeps the sign of the dividend, so a negative camera X gives a
                        // negative remainder. Adding worldWidth maps it into 0..worldWidth-1; for
                        // example, with worldWidth 1000 a camera X of -30 becomes 970.
                        int minX = getCameraX() % GameEngine.worldWidth;
                        int top = getCameraY();
                        if (minX < 0) {
                            minX += GameEngine.worldWidth;
                        }
                        // the world wraps horizontally
                        if (minX > GameEngine.worldWidth - GameEngine.tileSize && rect[0] < GameEngine.tileSize && rect[1] < minX) {
                            // When the probe point sits in the last tile of the world and the rect
                            // lies in the first tile, the rect is shifted by one world width so
                            // both sit in the same span. For example, worldWidth 1000, tileSize
                            // 16, point 990 and rect 2..10 become 1002..1010. The else branch does
                            // the mirror case.
                            rect[0] += GameEngine.worldWidth;
                            rect[1] += GameEngine.worldWidth;
                        } else if (minX < GameEngine.tileSize && rect[1] > GameEngine.worldWidth - GameEngine.tileSize && rect[0] > minX) {
                            rect[0] -= GameEngine.worldWidth;
                            rect[1] -= GameEngine.worldWidth;
                        }
                        int tile;
                        // The containment test is inclusive on all four edges, and the module's
                        // tile must also map to tileAt value 10. The first match wins, and the
                        // return stops any further actors or parts from being checked.
                        if (rect[0] <= minX && rect[1] >= minX && rect[2] <= top && rect[3] >= top && GameEngine.tileAt(tile = sprites.moduleTile[module]) == 10) {
                            GameEngine.setFocus(cl);
                            return;
                        }
                    }
                }
            }
        }
    }

    private static void placeActor(Level target) {
        // placeActor runs once for every hit found by hasTargetNearby, so a single probe sweep can
        // reset the arrays and counters several times.
        GameEngine.clearArrays();
        GameEngine.clearCounters();
        // The new animation is the current frame plus 5.
        target.setAnimation(target.frame + 5, 4);
        // Points are added and shown only when spawnIndexValue() is positive; zero or negative
        // values award nothing.
        if (GameEngine.spawnIndexValue() > 0) {
            Enemy.addPoints(GameEngine.spawnIndexValue());
            GameEngine.showPoints(GameEngine.spawnIndexValue());
        }
    }

    public static void clearTiles(int layer) {
        // Entries whose flags have bit 8 set keep only that bit and keep their index and count.
        // All other entries have flags, index and count zeroed. For example, flags 0x0D become
        // 0x08.
        for (int i = 0; i < GameEngine.tileLayers[layer].length; ++i) {
            if ((GameEngine.tileFlags()[layer][i] & 8) != 0) {
                GameEngine.tileFlags()[layer][i] = 0;
                GameEngine.tileFlags()[layer][i] |= 8;
            } else {
                GameEngine.tileFlags()[layer][i] = 0;
                GameEngine.tileIndex()[layer][i] = 0;
                GameEngine.tileCount()[layer][i] = 0;
            }
        }

    }

    public static int getCameraX() {
        // The camera point is the origin plus the shake offset plus the scroll delta. getCameraY
        // also adds shakeAmount(), which has no X counterpart.
        return GameEngine.viewOrigin()[0] + GameEngine.viewShake()[0] + GameEngine.viewDelta()[0];
    }

    public static int getCameraY() {
        return GameEngine.viewOrigin()[1] + GameEngine.viewShake()[1] + GameEngine.viewDelta()[1] + GameEngine.shakeAmount();
    }

    private static void setupView() {
        // The player and cursor actors are created lazily and survive repeated setups.
        if (GameEngine.player() == null) {
            GameEngine.setPlayer(GameEngine.newLevel());
            GameEngine.player().setFlags(3);
        }
        if (GameEngine.cursorActor() == null) {
            GameEngine.setCursorActor(GameEngine.newLevel());
            GameEngine.cursorActor().setFlags(3);
            // The cursor actor has no sprites and frame -1.
            GameEngine.cursorActor().sprites = null;
            GameEngine.cursorActor().setFrame(-1);
        }
        GameEngine.player().setFrame(GameEngine.animationIds()[0]);
        GameEngine.player().setPosition(getCameraX(), getCameraY());
        // viewLimitX[0] is the horizontal dead zone and viewLimitX[1] the vertical one;
        // scrollCamera reads both.
        GameEngine.viewLimitX()[0] = 25;
        GameEngine.viewLimitX()[1] = 40;
        // The local variable here is the viewDelta array, so both delta components end up zeroed.
        int[] viewBounds = GameEngine.viewDelta();
        GameEngine.viewDelta()[1] = 0;
        viewBounds[0] = 0;
        // Setting bounds [0] and [2] to -1 turns off the horizontal clamp in scrollCamera, which
        // only clamps when a bound is > -1. The vertical bounds are set 13 inside the screen's top
        // and bottom edges, which enables the vertical clamp.
        int[] clipRect = GameEngine.viewBounds();
        GameEngine.viewBounds()[2] = -1;
        clipRect[0] = -1;
        GameEngine.viewBounds()[1] = GameEngine.screenTop() + 13;
        GameEngine.viewBounds()[3] = GameEngine.screenBottom() - 13;
        // The player actor becomes the focus target that handleSwing centers on.
        GameEngine.setFocusTarget(GameEngine.player());
    }

    private static void paintView(Graphics g) {
        if (GameEngine.player() != null) {
            GameEngine.player().paint(g);
        }
    }

    private static void updateCamera() {
        Level cl;
        cl = GameEngine.player();
        // bounds[0] and bounds[1] act as the sprite's offsets and bounds[2] and bounds[3] as its
        // extents. The clamps keep the sprite inside the screen with a margin of viewLimitX[0]
        // horizontally and 30 vertically. For example, screenLeft 0, bounds[0] -10 and limit 25
        // give a minimum origin X of 35.
        int[] bounds = GameEngine.computeBounds(cl.sprites, GameEngine.player().frame, -1, GameEngine.player().flags);
        // While the camera is locked, the horizontal clamp is skipped; the vertical clamp always
        // runs.
        if (!GameEngine.cameraLocked) {
            GameEngine.viewOrigin()[0] = GameEngine.clampValue(GameEngine.viewOrigin()[0], GameEngine.screenLeft() - bounds[0] + GameEngine.viewLimitX()[0], GameEngine.screenRight() - bounds[0] - bounds[2] - GameEngine.viewLimitX()[0]);
        }
        GameEngine.viewOrigin()[1] = GameEngine.clampValue(GameEngine.viewOrigin()[1], GameEngine.screenTop() - bounds[1] + 30, GameEngine.screenBottom() - bounds[1] - bounds[3] - 30);
    }

    private static void scrollCamera(int speed, int angle) {
        // applyScroll moves viewDelta, the offset from the origin. Whatever exceeds the dead zone
        // is then moved into viewOrigin, and delta is pinned at the limit. For example, with limit
        // 25 a delta of 31 adds 6 to the origin and leaves delta at 25.
        GameEngine.applyScroll(speed, angle, GameEngine.viewDelta(), GameEngine.viewLimitY());
        if (GameEngine.viewDelta()[0] > GameEngine.viewLimitX()[0]) {
            GameEngine.viewOrigin()[0] += GameEngine.viewDelta()[0] - GameEngine.viewLimitX()[0];
            GameEngine.viewDelta()[0] = GameEngine.viewLimitX()[0];
        } else if (GameEngine.viewDelta()[0] < -GameEngine.viewLimitX()[0]) {
            GameEngine.viewOrigin()[0] += GameEngine.viewDelta()[0] + GameEngine.viewLimitX()[0];
            GameEngine.viewDelta()[0] = -GameEngine.viewLimitX()[0];
        }
        // In gameMode 3 the downward dead zone grows by 15, so delta can reach limit + 15 before
        // the origin moves; the upward limit is unchanged.
        int extra = GameEngine.gameMode() == 3 ? 15 : 0;
        if (GameEngine.viewDelta()[1] - extra > GameEngine.viewLimitX()[1]) {
            GameEngine.viewOrigin()[1] += GameEngine.viewDelta()[1] - GameEngine.viewLimitX()[1] - extra;
            GameEngine.viewDelta()[1] = GameEngine.viewLimitX()[1] + extra;
        } else if (GameEngine.viewDelta()[1] < -GameEngine.viewLimitX()[1]) {
            GameEngine.viewOrigin()[1] += GameEngine.viewDelta()[1] + GameEngine.viewLimitX()[1];
            GameEngine.viewDelta()[1] = -GameEngine.viewLimitX()[1];
        }

        // These clamps run after the dead-zone transfer, so they bound the final origin + delta
        // sum. They correct it by moving only the origin.
        if (GameEngine.viewBounds()[0] > -1) {
            if (GameEngine.viewOrigin()[0] + GameEngine.viewDelta()[0] > GameEngine.viewBounds()[2]) {
                GameEngine.viewOrigin()[0] = GameEngine.viewBounds()[2] - GameEngine.viewDelta()[0];
            } else if (GameEngine.viewOrigin()[0] + GameEngine.viewDelta()[0] < GameEngine.viewBounds()[0]) {
                GameEngine.viewOrigin()[0] = GameEngine.viewBounds()[0] - GameEngine.viewDelta()[0];
            }
        }

        if (GameEngine.viewBounds()[1] > -1) {
            if (GameEngine.viewOrigin()[1] + GameEngine.viewDelta()[1] > GameEngine.viewBounds()[3]) {
                GameEngine.viewOrigin()[1] = GameEngine.viewBounds()[3] - GameEngine.viewDelta()[1];
            } else if (GameEngine.viewOrigin()[1] + GameEngine.viewDelta()[1] < GameEngine.viewBounds()[1]) {
                GameEngine.viewOrigin()[1] = GameEngine.viewBounds()[1] - GameEngine.viewDelta()[1];
            }
        }

        // After clamping, updateCamera applies the sprite-based limits, Enemy is resynced, and the
        // player is moved to the new camera point, in that order.
        updateCamera();
        Enemy.syncCamera();
        GameEngine.player().setPosition(getCameraX(), getCameraY());
    }

    private static void initEffects() {
        // The selected slot is loaded only if it is marked used; otherwise slot 8 is tried. Both
        // attempts skip the stock check.
        if (GameEngine.selectedSlot() != -1 && GameEngine.slotUsed()[GameEngine.selectedSlot()]) {
            tryLoadSlot(GameEngine.selectedSlot(), false);
        } else {
            tryLoadSlot(8, false);
        }

        // focusIndex was set from slotParams[1] by the slot load just above, so the sprite
        // preloaded here belongs to that slot.
        if (GameEngine.focusIndex != -1) {
            Enemy.preloadSprite(GameEngine.focusIndex);
        }

        // The three effect actors are created only once. They share a single sprite set loaded
        // from resource 4357, with frame 1 and flags 8192.
        if (GameEngine.effects() == null) {
            GameEngine.setEffects(new Level[3]);
            HudPainter sprites = GameEngine.loadSprites(4357);

            int i;
            for (i = 0; i < 3; ++i) {
                GameEngine.effects()[i] = GameEngine.newLevel();
                GameEngine.effects()[i].sprites = sprites;
                GameEngine.effects()[i].setFrame(1);
                GameEngine.effects()[i].setFlags(8192);
            }
        }

        advanceCounters();
    }

    private static void advanceCounters() {
        // Wave units move from the timer into the count for the current gameMode until the count
        // reaches maxWave. For example, count 2, timer 3, maxWave 4 ends with count 4 and timer 1.
        // While waveReady is true the loop continues even once the timer is 0 or below, driving it
        // negative.
        while (GameEngine.waveCount()[GameEngine.gameMode()] < GameEngine.maxWave() && (GameEngine.waveTimer()[GameEngine.gameMode()] > 0 || GameEngine.waveReady()[GameEngine.gameMode()])) {
            GameEngine.waveCount()[GameEngine.gameMode()]++;
            GameEngine.waveTimer()[GameEngine.gameMode()]--;
        }

    }

    private static boolean tryLoadSlot(int slot, boolean requireStock) {
        // The player, cursor and fx actors are created on demand, so a slot can be loaded before
        // setupView or initEffects has run.
        if (GameEngine.player() == null) {
            GameEngine.setPlayer(GameEngine.newLevel());
            GameEngine.player().setFlags(3);
        }

        if (GameEngine.cursorActor() == null) {
            GameEngine.setCursorActor(GameEngine.newLevel());
            GameEngine.cursorActor().setFlags(3);
        }

        if (GameEngine.fxActor() == null) {
            GameEngine.setFxActor(GameEngine.newLevel());
            GameEngine.fxActor().setFlags(8192);
            GameEngine.fxActor().sprites = GameEngine.loadSprites(4358);
        }

        // Column 16 of the slot's row in table (4,3) names the wave group whose counters decide
        // the stock check.
        int group = GameEngine.tableValue(4, 3, slot, 16);
        // A slot applies when it is marked used and either no stock is required or its group has a
        // positive timer, a positive count or the ready flag. On failure nothing is changed and
        // false is returned.
        if (GameEngine.slotUsed()[slot] && (!requireStock || GameEngine.waveTimer()[group] > 0 || GameEngine.waveCount()[group] > 0 || GameEngine.waveReady()[group])) {
            GameEngine.select(slot);
            GameEngine.setWaveIndex(group);
            // For example, a column 14 value of 2000 gives a delay of 2000 * 15 / 1000 = 30.
            GameEngine.setWaveDelay(GameEngine.tableValue(4, 3, slot, 14) * 15 / 1000);
            GameEngine.setWaveSpeed(GameEngine.tableValue(4, 3, slot, 12) * GameEngine.waveScale() * 15 / 1000 >> 6);
            GameEngine.setWaveSpeed(GameEngine.nextWaveSpeed() < 1 ? 1 : GameEngine.nextWaveSpeed());
            GameEngine.setPower(GameEngine.tableValue(4, 3, slot, 0) * GameEngine.powerScale() >> 6);
            GameEngine.setPower(GameEngine.powerValue() < 1 ? 1 : GameEngine.powerValue());
            GameEngine.setAmmo(GameEngine.tableValue(4, 3, slot, 1));
            GameEngine.setGold(GameEngine.tableValue(4, 3, slot, 4) * GameEngine.goldScale() >> 6);
            GameEngine.setLives(GameEngine.tableValue(4, 3, slot, 10));
            GameEngine.setCount(GameEngine.tableValue(4, 3, slot, 9));
            GameEngine.setActive(GameEngine.tableFlag(4, 3, slot, 6) != 0);
            GameEngine.setAngle(GameEngine.tableValue(4, 3, slot, 2));
            GameEngine.setMode(GameEngine.tableValue(4, 3, slot, 13));
            GameEngine.setMode2(GameEngine.tableValue(4, 3, slot, 11));
            GameEngine.tableValue(4, 3, slot, 8);
            // Column 15 picks a style row in table (4,1). That row's column 2 selects the player's
            // sprite set from tileLayers[7].
            int style = GameEngine.tableValue(4, 3, slot, 15);
            int spriteSet = GameEngine.tableValue(4, 1, style, 2);
            GameEngine.player().sprites = GameEngine.tileLayers[7][spriteSet];
            GameEngine.setWaveScale(GameEngine.tableValue(4, 1, style, 0));
            // The style's column 1 names a group of rows. In each row, column 1 is a target index
            // into animationIds, or -1 to skip, and column 0 is the id stored there.
            int row = GameEngine.tableRow(4, 1, style, 1);
            int rows = GameEngine.rowCount(4, row);

            for (int i = 0; i < rows; ++i) {
                int target;
                if ((target = GameEngine.cellValue(4, row, i, 1)) != -1) {
                    GameEngine.animationIds()[target] = GameEngine.cellValue(4, row, i, 0);
                }
            }

            // The player's frame is reset only after the animation table is rebuilt, so it picks
            // up the slot's idle animation id at index 0.
            GameEngine.player().setFrame(GameEngine.animationIds()[0]);
            // Column 5 picks a row in table (4,2). Its columns 0 to 5 fill slotParams, column 6
            // sets the bonus, and slotParams[1] becomes focusIndex for initEffects to preload.
            int params = GameEngine.tableValue(4, 3, slot, 5);
            GameEngine.slotParams()[2] = GameEngine.tableValue(4, 2, params, 2);
            GameEngine.slotParams()[1] = GameEngine.tableValue(4, 2, params, 1);
            GameEngine.slotParams()[0] = GameEngine.tableValue(4, 2, params, 0);
            GameEngine.slotParams()[5] = GameEngine.tableValue(4, 2, params, 5);
            GameEngine.slotParams()[4] = GameEngine.tableValue(4, 2, params, 4);
            GameEngine.slotParams()[3] = GameEngine.tableValue(4, 2, params, 3);
            GameEngine.setBonus(GameEngine.tableValue(4, 2, params, 6));
            GameEngine.focusIndex = GameEngine.slotParams()[1];
            return true;
        } else {
            return false;
        }
    }

    private static void saveState() {
        int i;
        // Snapshots 10 slotUsed flags and 6 entries each of the wave timer, count and ready
        // arrays; restoreState copies exactly these back.
        for (i = 0; i < 10; ++i) {
            GameEngine.savedSlotUsed()[i] = GameEngine.slotUsed()[i];
        }

        for (i = 0; i < 6; ++i) {
            GameEngine.savedWaveTimer()[i] = GameEngine.waveTimer()[i];
            GameEngine.savedWaveCount()[i] = GameEngine.waveCount()[i];
            GameEngine.savedWaveReady()[i] = GameEngine.waveReady()[i];
        }

        // With no slot selected, slots are tried from 0 upward with the stock check until one
        // loads. The post-increment means each attempt uses the next number.
        if (GameEngine.selectedSlot() == -1) {
            int slot = 0;
            while (!tryLoadSlot(slot++, true)) ;
        }

        GameEngine.saveSelected(GameEngine.selectedSlot());
    }

    private static void restoreState() {
        int i;
        for (i = 0; i < 10; ++i) {
            GameEngine.slotUsed()[i] = GameEngine.savedSlotUsed()[i];
        }

        for (i = 0; i < 6; ++i) {
            GameEngine.waveTimer()[i] = GameEngine.savedWaveTimer()[i];
            GameEngine.waveCount()[i] = GameEngine.savedWaveCount()[i];
            GameEngine.waveReady()[i] = GameEngine.savedWaveReady()[i];
        }

        // Reloads the current slot without the stock check, so a slot whose restored counters are
        // empty still reapplies.
        tryLoadSlot(GameEngine.currentSlot(), false);
    }

    private static void advanceSlotCounter(int level) {
        // Timers and sounds are stopped before sound 0 plays, so only that sound continues; it
        // plays only if the game has started.
        GameEngine.stopTimers();
        GameEngine.stopSounds();
        if (GameEngine.isStarted()) {
            GameEngine.playSound(0);
        }

        GameEngine.setPaused(false);
        // Enemy.nextStep runs only when lastLevel() is at least the given level. The pending
        // screen becomes 66 either way.
        if (GameEngine.lastLevel() >= level) {
            Enemy.nextStep();
        }

        GameEngine.setPendingScreen(66);
    }

    public static boolean inRect(int x, int y, int left, int top, int width, int height) {
        // All four edges are inclusive. For example, left 10 and width 5 accept x from 10 to 15.
        if (x <= left + width && x >= left && y <= top + height && y >= top) {
            return true;
        }
        return false;
    }

    static void onCounterTick() {
        advanceCounters();
    }

    /**
     * Runs one phase of the game screen: 0 updates, 1 handles aiming,
     * 2 paints, 3 sets the screen up, 4 tears it down, 6 handles keys.
     */
    static void handleState(int effectId) {
        // The menu mode is reset to -1 at the start of every phase, including phases that do
        // nothing else.
        GameEngine.setMenuMode(-1);
        if (effectId == 0) {
            // While isRestored is true, the whole update is skipped: actors, spawning,
            // end-of-level checks and collisions.
            if (!GameEngine.isRestored) {
                GameEngine.updateSceneFrame();

                int i;
                for (i = 0; i < 5; ++i) {
                    Level enemy;
                    if ((enemy = GameEngine.levels()[i]).frame != 4) {
                        // This is the displacement for this tick, computed as the difference of
                        // two cumulative positions so integer division does not lose fractions.
                        // With speed 20 the first three ticks move 1, 1 and 2, totalling 60 / 15 =
                        // 4.
                        int step = GameEngine.enemySpeedX()[i] * (GameEngine.enemyCounter()[i] + 1) / 15 - GameEngine.enemySpeedX()[i] * GameEngine.enemyCounter()[i] / 15;
                        GameEngine.levels()[i].x += step;
                        // The vertical velocity is applied in fifteenths and then increased by 3
                        // every tick.
                        GameEngine.levels()[i].moveY(GameEngine.enemyVY()[i] / 15);
                        GameEngine.enemyVY()[i] += 3;
                        GameEngine.enemyCounter()[i]++;
                        // Every enemyInterval ticks the frame advances, stopping at 3. Frame 4 is
                        // reached only through the landing branch below.
                        if (GameEngine.enemyCounter()[i] % GameEngine.enemyInterval()[i] == 0) {
                            int nextFrame;
                            if ((nextFrame = (enemy = GameEngine.levels()[i]).frame + 1) < 4) {
                                GameEngine.levels()[i].setFrame(nextFrame);
                            }
                        } else if ((enemy = GameEngine.levels()[i]).y > GameEngine.spawnY() && GameEngine.enemyVY()[i] > 0) {
                            GameEngine.levels()[i].setFrame(4);
                            GameEngine.clearCounters();
                        }

                        // Every second tick the horizontal speed moves 1 toward zero from either
                        // sign, and it stays at 0 once reached.
                        if (GameEngine.enemyCounter()[i] % 2 == 0) {
                            if (GameEngine.enemySpeedX()[i] > 0) {
                                GameEngine.enemySpeedX()[i]--;
                            } else if (GameEngine.enemySpeedX()[i] < 0) {
                                GameEngine.enemySpeedX()[i]++;
                            }
                        }
                    }
                }

                GameEngine.updateSpawnTimers();
                // A timed spawn needs the spawn timer inside (0, spawnLimit), the score below
                // target and speedValue above speedLimit. The timer is reset afterward so the
                // spawn does not repeat the next tick.
                if (GameEngine.spawnTimer() > 0 && GameEngine.spawnTimer() < GameEngine.spawnLimit() && GameEngine.scoreValue() < GameEngine.scoreTarget() && GameEngine.speedValue() > GameEngine.speedLimit()) {
                    spawnEnemy();
                    GameEngine.resetSpawnTimer();
                    GameEngine.setWaveMode(0);
                }

                // While time remains and the score is below target, the game either switches to
                // screen 33 for more waves or spawns when the bonus timer is due. Otherwise it
                // waits for the round to end. The hasBoost clause sends play to the end-of-round
                // branch when a boost exists and the key is already 33.
                if (GameEngine.timeLeft() != 0 && GameEngine.scoreValue() < GameEngine.scoreTarget() && (!GameEngine.hasBoost() || GameEngine.currentKey != 33)) {
                    if (GameEngine.waveCount()[GameEngine.gameMode()] < GameEngine.waveNeeded()) {
                        if (GameEngine.currentKey != 33) {
                            GameEngine.setScreen(33);
                        }
                    } else if (GameEngine.bonusTimer() >= GameEngine.bonusLimit()) {
                        spawnEnemy();
                        GameEngine.setWaveMode2(1);
                        GameEngine.setWaveMode(0);
                        GameEngine.setLevelResult(0);
                    }
                } else {
                    // i is reused as a flag that is set to 1 when any of the five actors is not
                    // yet retired to frame 4.
                    i = 0;

                    for (int j = 0; j < 5; ++j) {
                        Level cl2;
                        if ((cl2 = GameEngine.levels()[j]).frame != 4) {
                            i = 1;
                            break;
                        }
                    }

                    if (i == 0) {
                        // The comparison is strict, so a score equal to the target takes the
                        // setLevelResult(1) path.
                        if (GameEngine.scoreValue() > GameEngine.scoreTarget()) {
                            GameEngine.setScreen(70);
                        } else {
                            GameEngine.setLevelResult(1);
                        }
                    }
                }

                checkCollisions();
                GameEngine.updateTimers();
                // Reaching the gold goal raises maxLevel to lives + 1, but only if that exceeds
                // the current maxLevel and is below 8. Screen 71 follows in every case.
                if (GameEngine.gold() >= GameEngine.goldGoal()) {
                    if (GameEngine.lives() + 1 > GameEngine.maxLevel() && GameEngine.lives() + 1 < 8) {
                        GameEngine.setMaxLevel(GameEngine.lives() + 1);
                    }

                    GameEngine.setScreen(71);
                } else if (GameEngine.goldGoal() - GameEngine.gold() > GameEngine.scoreTarget() - GameEngine.scoreValue() + GameEngine.bonusValue()) {
                    GameEngine.setScreen(70);
                }
            }
        } else if (effectId == 1) {
            if (!GameEngine.isRestored) {
                GameEngine.updateRotationTimers();
                // The player is briefly placed at the bare origin, without shake or delta, while
                // speed is reset and Enemy aims. It is then returned to the full camera point.
                GameEngine.player().setPosition(GameEngine.viewOrigin()[0], GameEngine.viewOrigin()[1]);
                GameEngine.resetSpeed();
                Enemy.updateAim();
                GameEngine.player().setPosition(getCameraX(), getCameraY());
            }

            // Screen 39, requested by handleKeys, is consumed here and turned into screen 7. Phase
            // 3 does the same.
            if (GameEngine.nextScreen() == 39) {
                GameEngine.setKeyConsumed(true);
                GameEngine.changeScreen(7);
            }
        } else if (effectId == 2) {
            // The scene is painted when rendering is forced, when play is live, or when something
            // is pending. The order is background, the five actors, the player, the HUD, and then
            // the controls, which are painted only when not restored. The overlay below is painted
            // even when the scene is skipped.
            if (GameEngine.forceRender || !GameEngine.isRestored || GameEngine.hasPending) {
                GameEngine.clearScreen();
                GameEngine.paintFrame(GameEngine.screenGraphics);
                Graphics g = GameEngine.screenGraphics;

                for (int i = 0; i < 5; ++i) {
                    GameEngine.levels()[i].paint(g);
                }

                paintView(GameEngine.screenGraphics);
                Enemy.paintHud(GameEngine.screenGraphics);
                if (!GameEngine.isRestored) {
                    Enemy.paintControls(GameEngine.screenGraphics);
                }
            }

            GameEngine.paintOverlay(GameEngine.currentKey, 2);
        } else if (effectId == 3) {
            GameEngine.fillRect(0, 14, 220, 137);
            GameEngine.resetPanel();
            GameEngine.setPanelVisible(false);
            GameEngine.setPanelY(GameEngine.screenTop() + GameEngine.panelOffsets[GameEngine.panelIndex]);
            GameEngine.openPanel(GameEngine.screenLeft() + 100, GameEngine.screenBottom() - 5 - 137, GameEngine.screenLeft() + 100 + 220, GameEngine.screenBottom() - 5);
            GameEngine.resetPanelEnd();
            // The origin starts half a view width right of screenLeft and half a view height above
            // screenBottom.
            GameEngine.viewOrigin()[0] = GameEngine.screenLeft() + (GameEngine.viewWidth() >> 1);
            GameEngine.viewOrigin()[1] = GameEngine.screenBottom() - (GameEngine.viewHeight() >> 1);
            GameEngine.cameraLocked = false;
            GameEngine.setTracking(false);
            setupView();
            Enemy.resetAim();
            // Clearing the selection makes initEffects take its fallback to slot 8. If slot 8 is
            // not marked used, the selection stays -1 and saveState then searches for the first
            // stocked slot.
            if (GameEngine.selectedSlot() != -1) {
                GameEngine.select(-1);
            }

            initEffects();
            saveState();
            GameEngine.updateFlags();
            GameEngine.prepareExtras();
            if (GameEngine.gameType == 2) {
                GameEngine.setupExtras();
            }

            GameEngine.finishExtras();
            GameEngine.updateLayoutAll();
            GameEngine.setSaveFlag(0);
            GameEngine.setAltFlag((byte) -1);
            GameEngine.setTarget(null);
            if (GameEngine.nextScreen() == 39) {
                GameEngine.setKeyConsumed(true);
                GameEngine.changeScreen(7);
            }

            GameEngine.setTimerLayer(GameEngine.defaultLayer);
            GameEngine.setRunning(true);
            Enemy.syncCamera();
        } else if (effectId == 4) {
            // The fuel setter is called only when fuelValue exceeds fuelLimit.
            if (GameEngine.fuelValue() > GameEngine.fuelLimit()) {
                GameEngine.setFuel(GameEngine.fuelValue());
            }

            GameEngine.setMenuMode2(0);
            GameEngine.setSaveSlot(-1);
            GameEngine.cameraLocked = false;
            // This restore undoes the slot and wave changes made since phase 3's saveState.
            restoreState();
        } else if (effectId == 6) {
            handleKeys();
        }

    }

    static void handleSwing() {
        if (GameEngine.focusTarget != null) {
            // The target is centered with its position clamped one tile inside clampBounds on each
            // axis. The horizontal clamp is skipped while the camera is locked.
            int x = GameEngine.cameraLocked ? GameEngine.focusTarget.x : GameEngine.clampValue(GameEngine.focusTarget.x, GameEngine.clampBounds()[0] + GameEngine.tileSize, GameEngine.clampBounds()[2] - GameEngine.tileSize);
            GameEngine.centerOn(x, GameEngine.clampValue(GameEngine.focusTarget.y, GameEngine.clampBounds()[1] + GameEngine.tileSizeY, GameEngine.clampBounds()[3] - GameEngine.tileSizeY));
        }

    }

    static boolean handleFocusStep(int slot, boolean requireStock) {
        return tryLoadSlot(slot, false);
    }

    static void handleRaceStart() {
        // The cursor level is reused if it exists, but its sprites and frame are reset on every
        // call.
        if (GameEngine.cursorLevel() == null) {
            GameEngine.setCursor(GameEngine.newLevel());
        }

        GameEngine.cursorLevel().sprites = null;
        GameEngine.cursorLevel().setFrame(0);
        // trackIndex picks a row group in table 6. Each row's column 0 names an entry in table
        // (6,0), whose columns 0 and 1 fill the first two arrays.
        int row = GameEngine.tableRow(6, 1, GameEngine.trackIndex, 0);
        int rows;
        GameEngine.setTableA(new int[rows = GameEngine.rowCount(6, row)]);
        GameEngine.setTableB(new int[rows]);
        GameEngine.setTableC(new int[rows]);

        for (int i = 0; i < rows; ++i) {
            int entry = GameEngine.cellValue(6, row, i, 0);
            GameEngine.tableAOut()[i] = GameEngine.tableValue(6, 0, entry, 0);
            GameEngine.tableBOut()[i] = GameEngine.tableValue(6, 0, entry, 1);
            int low = GameEngine.tableValue(6, 0, entry, 3);
            int high = GameEngine.tableValue(6, 0, entry, 4);
            // The third value is drawn as low + randomInt(high - low) from the entry's columns 3
            // and 4.
            GameEngine.tableCOut()[i] = low + GameEngine.randomInt(high - low);
        }

    }

    static void changeState(int effectId) {
        int i;
        if (effectId == 3) {
            // Setup saves the real slot and wave state, then marks only slot 4 as used and loads
            // it. Phase 4 restores the saved state and clears flags A, B and C.
            saveState();

            for (i = 0; i < 10; ++i) {
                GameEngine.slotUsed()[i] = false;
            }

            GameEngine.slotUsed()[4] = true;
            tryLoadSlot(4, false);
            GameEngine.setFlagA(true);
            GameEngine.setFlagB(true);
            GameEngine.setFlagC(true);
            GameEngine.setLayer(0);
            GameEngine.setBusy = true;
        } else if (effectId == 4) {
            restoreState();
            GameEngine.setFlagA(false);
            GameEngine.setFlagB(false);
            GameEngine.setFlagC(false);
        } else if (effectId == 0) {
            // Once the game has started, the save slot is cleared before the step is dispatched.
            if (GameEngine.isStarted()) {
                GameEngine.setSaveSlotAt(-1);
            }

            // Message steps call showMessage. Waiting steps call updateStep and move on through
            // Enemy.nextStep only when their condition holds, returning immediately after. Cases
            // 6, 8 and 13 set the timer mask and value before showing their message.
            switch (GameEngine.menuCode()) {
                case 0:
                    Enemy.nextStep();
                    break;
                case 1:
                    Enemy.showMessage(20480);
                    break;
                case 2:
                    Enemy.showMessage(20481);
                    break;
                case 3:
                    if (GameEngine.isStarted()) {
                        GameEngine.isRestored = false;
                        GameEngine.setPendingSlot(14);
                        GameEngine.prepareStep();
                        GameEngine.setFlagD(true);
                        GameEngine.setSaveSlotAt(-1);
                    }

                    GameEngine.setPaused(false);
                    // Case 3 runs this check whether or not the game has started. When the pending
                    // slot is locked, it is dropped, flag D is cleared and the sequence advances.
                    if (GameEngine.isSlotLocked(GameEngine.pendingSlot())) {
                        GameEngine.setPendingSlot(-1);
                        GameEngine.setFlagD(false);
                        Enemy.nextStep();
                        break;
                    }
                    break;
                case 4:
                    Enemy.showMessage(20482);
                    break;
                case 5:
                    Enemy.showMessage(20483);
                    break;
                case 6:
                    GameEngine.setTimerMask(4864);
                    GameEngine.setTimerValue(60);
                    Enemy.showMessage(20484);
                    break;
                case 7:
                    GameEngine.updateStep();
                    if (GameEngine.currentPopup() != null) {
                        Enemy.nextStep();
                        return;
                    }
                    break;
                case 8:
                    GameEngine.setTimerMask(4864);
                    GameEngine.setTimerValue(59);
                    Enemy.showMessage(20485);
                    break;
                case 9:
                    GameEngine.updateStep();
                    GameEngine.setFlagA(false);
                    if (GameEngine.currentPopup() != null) {
                        Enemy.nextStep();
                        return;
                    }
                    break;
                case 10:
                    Enemy.showMessage(20486);
                    break;
                case 11:
                    Enemy.showMessage(20487);
                    break;
                case 12:
                    Enemy.showMessage(20488);
                    break;
                case 13:
                    GameEngine.setTimerMask(4864);
                    GameEngine.setTimerValue(61);
                    Enemy.showMessage(20489);
                    break;
                case 14:
                    Enemy.showMessage(20490);
                    break;
                case 15:
                    GameEngine.updateStep();
                    GameEngine.setFlagC(false);
                    if (GameEngine.menuState == 2) {
                        Enemy.nextStep();
                        return;
                    }
                    break;
                case 16:
                    Enemy.showMessage(20491);
                    break;
                case 17:
                    Enemy.showMessage(20492);
                    break;
                case 18:
                    GameEngine.updateStep();
                    if (GameEngine.currentKey == 27) {
                        Enemy.nextStep();
                        return;
                    }
                    break;
                case 19:
                    GameEngine.updateStep();
                    if (GameEngine.currentKey == 28) {
                        Enemy.nextStep();
                        return;
                    }
                    break;
                case 20:
                    Enemy.showMessage(20493);
                    break;
                case 21:
                    Enemy.showMessage(20494);
                    break;
                case 22:
                    GameEngine.updateStep();
                    if (GameEngine.activeMenu() != null && GameEngine.activeMenu().screenId() == 39) {
                        Enemy.nextStep();
                        return;
                    }
                    break;
                case 23:
                    advanceSlotCounter(3000);
                    break;
                case 24:
                    Enemy.showMessage(20495);
                    break;
                case 25:
                    GameEngine.updateStep();
                    if (GameEngine.hasFlag(512) && GameEngine.heldItem() != null) {
                        Enemy.nextStep();
                        return;
                    }
                    break;
                case 26:
                    Enemy.showMessage(20496);
                    break;
                case 27:
                    Enemy.showMessage(20497);
                    break;
                case 28:
                    GameEngine.updateStep();
                    GameEngine.finishTutorial();
                    break;
            }
        }

    }

    static boolean hasTargetNearby() {
        int originX;
        boolean found;
        found = false;
        // With one sample only the current focus is used; checkCollisions is not rerun for it.
        // With more samples, the current focus is checked first, then sampleCount - 1 further
        // probes are taken around the origin.
        if (GameEngine.sampleCount() == 1) {
            if (GameEngine.focusedLevel() != null) {
                found = true;
                placeActor(GameEngine.focusedLevel());
            }
        } else {
            if (GameEngine.focusedLevel() != null) {
                found = true;
                placeActor(GameEngine.focusedLevel());
            }

            // The origin is saved here because each probe moves it for checkCollisions; it is
            // restored after the loop. Every probe that hits calls placeActor, so one call can
            // place several actors.
            originX = GameEngine.viewOrigin()[0];
            int originY = GameEngine.viewOrigin()[1];

            // probe points around the view origin
            for (int i = 0; i < GameEngine.sampleCount() - 1; ++i) {
                // The cosFixed and sinFixed results are shifted right by 14, the same scale used
                // in updateSpeed, after being multiplied by sampleRadius.
                GameEngine.viewOrigin()[0] = originX + (GameEngine.sampleRadius() * GameEngine.cosFixed(360 / (GameEngine.sampleCount() - 1) * i) >> 14);
                GameEngine.viewOrigin()[1] = originY + (GameEngine.sampleRadius() * GameEngine.sinFixed(360 / (GameEngine.sampleCount() - 1) * i) >> 14);
                checkCollisions();
                if (GameEngine.focusedLevel() != null) {
                    found = true;
                    placeActor(GameEngine.focusedLevel());
                }
            }

            GameEngine.viewOrigin()[0] = originX;
            GameEngine.viewOrigin()[1] = originY;
        }

        return found;
    }

    static void updateView() {
        updateCamera();
    }

    static void advanceSlot(int slot) {
        int group = GameEngine.tableValue(4, 3, slot, 16);

        // This works like advanceCounters but for the slot's own wave group, with the cap taken
        // from column 1 of the slot's row instead of maxWave.
        for (int limit = GameEngine.tableValue(4, 3, slot, 1); GameEngine.waveCount()[group] < limit && (GameEngine.waveTimer()[group] > 0 || GameEngine.waveReady()[group]); ) {
            GameEngine.waveCount()[group]++;
            GameEngine.waveTimer()[group]--;
        }

    }

    static void updateSpeed() {
        GameEngine.setSpeedA(3);
        GameEngine.setSpeedB(360);
        int magnitude;
        // The shake magnitude ramps linearly up to powerValue over 22 steps of speedRamp. For
        // example, ramp 11 with power 40 gives 20, and from ramp 22 on it is the full power.
        if (GameEngine.speedRamp() < 22) {
            magnitude = GameEngine.speedRamp() * GameEngine.powerValue() / 22;
        } else {
            magnitude = GameEngine.powerValue();
        }

        // The multiplication happens before the >> 14, so the fixed-point cosine and sine scale
        // the magnitude.
        GameEngine.viewShake()[0] = magnitude * GameEngine.cosFixed(GameEngine.shakeAngle()) >> 14;
        GameEngine.viewShake()[1] = magnitude * GameEngine.sinFixed(GameEngine.shakeAngle()) >> 14;
        GameEngine.player().setPosition(getCameraX(), getCameraY());
    }

    static void updateRotation() {
        int input;
        // An input of -1 means no direction. In that case velocity is zeroed and movement stops.
        if ((input = GameEngine.inputAngle()) != -1) {
            GameEngine.setIdleTime(0);
            int angle = input;
            // Pure up or down input (90 or 270) zeroes velocity and skips the horizontal scroll.
            if (input != 90 && angle != 270) {
                GameEngine.startMove();
                boolean left = angle > 90 && angle < 270;
                boolean right = angle < 90 || angle > 270;
                // When blocked in the pressed direction, velocity drops to 0, but the facing flags
                // are still set and the camera still scrolls.
                if (left && GameEngine.blockedLeft() || right && GameEngine.blockedRight()) {
                    GameEngine.setVelocity(0);
                }

                GameEngine.setFacingLeft(left);
                GameEngine.setFacingRight(right);
                if (GameEngine.holdTime() > 1) {
                    // The scroll speed ramps from 65 to 487 with hold time as 65 + (h - 1) * 422 /
                    // 7. For example, h = 4 gives 245 and h = 8 gives 487; above 8 it stays at
                    // 487.
                    scrollCamera(GameEngine.holdTime() > 8 ? 487 : 65 + (GameEngine.holdTime() - 1) * 422 / 7, angle > 90 && angle < 270 ? 180 : 0);
                } else {
                    scrollCamera(65, angle > 90 && angle < 270 ? 180 : 0);
                }
            } else {
                GameEngine.setVelocity(0);
            }

            // Any angle that is not purely horizontal also scrolls vertically at 85, so diagonals
            // move the camera on both axes.
            if (angle != 0 && angle != 180) {
                scrollCamera(85, angle > 0 && angle < 180 ? 90 : 270);
            }
        } else {
            GameEngine.setVelocity(0);
            GameEngine.stopMove();
        }

    }

    static void scrollBy(int speed, int angle) {
        scrollCamera(speed, angle);
    }

    static void cycleSlot(boolean requireStock) {
        int slot = GameEngine.selectedSlot();
        // Tries up to 10 slots after the current one, wrapping from 9 to 0, and stops at the first
        // that loads. Starting from -1 it tries 0 first. The current slot itself is tried last,
        // and if none loads the state is unchanged.
        for (int i = 1; i <= 10; ++i) {
            if (++slot == 10) {
                slot -= 10;
            }

            if (tryLoadSlot(slot, requireStock)) {
                break;
            }
        }

    }

    static void paint(Graphics g) {
        paintView(g);
    }

    static void resetView() {
        setupView();
    }

    static void startLevel() {
        initEffects();
    }

    static void saveGame() {
        saveState();
    }

    static void restoreGame() {
        restoreState();
    }

    static void processInput() {
        handleKeys();
    }

    static void centerOnPlayer() {
        GameEngine.viewOrigin()[0] = GameEngine.screenLeft();
        int angle = 0;
        // Direction frames 0 to 7 map to eight compass angles. Any other frame leaves the angle at
        // 0.
        switch (GameEngine.directionActor().frame) {
            case 0:
                angle = 180;
                break;
            case 1:
                angle = 0;
                break;
            case 2:
                angle = 90;
                break;
            case 3:
                angle = 270;
                break;
            case 4:
                angle = 135;
                break;
            case 5:
                angle = 225;
                break;
            case 6:
                angle = 45;
                break;
            case 7:
                angle = 315;
        }

        // The X offset comes from projecting the angle over the view width and is added to
        // screenLeft. Y is set one tile height above screenBottom.
        GameEngine.viewOrigin()[0] += GameEngine.projectX(angle, GameEngine.viewWidth());
        GameEngine.viewOrigin()[1] = GameEngine.screenBottom() - GameEngine.tileSizeY;
    }

    static void resetLevelAt(int level) {
        advanceSlotCounter(level);
    }
}

/*
 * Runs the logic and drawing of a MIDP game on a 128x160 Nokia FullCanvas, with all game state in
 * static fields shared by every method. Key callbacks only collect pending bits; paint folds them
 * into held, pressed and released masks once per frame and then draws the scene chosen by
 * gameState, while updateCurrentScene runs that scene's logic. setScene is the main way to change
 * scenes, and it resets frameCount, the key masks and the redraw flags. updateState runs the rules
 * of the mode held in difficulty and queues end-of-mode actions, with updateBattle and updateStage
 * handling two of those modes. BattleUnits sit in a doubly linked list sorted by stats[4], with
 * boxSprite as head, arrowSprite as tail and labelSprite on the unit touched last.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance is kept in instance; every other field is static, so values carry over from scene
 * to scene and across rounds.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    public static boolean paused = false;
    public static boolean finished = false;
    public static boolean soundEnabled = false;
    public static int loadCounter = 0;
    public static GameCanvas instance;
    public static Random random = new Random();
    public static boolean suspended;
    /**
     * When set, paint restarts frameCount unless gameState is 6 and then clears the flag; if it is
     * set again while a scene draws, paint whites out the whole screen afterwards.
     */
    public static boolean clearScreen;
    public static int frameCount;
    public static int spawnTimer;
    /**
     * Counts painted frames; it is never reset here, unlike frameCount, which setScene restarts.
     */
    public static int frameTick;
    public static int frameDelay;
    public static long frameTimeMs;
    public static BattleUnit player;
    public static int worldX;
    public static int worldY;
    public static int scrollSpeed;
    public static final byte[] DIRECTION_OFFSETS = {-1, -1, 0, 1, 1, 1, 0, -1};
    /**
     * Indexed by currentWeapon; updateStage stores WEIGHTS[1], which is 2, in ammoCounts when a
     * round starts.
     */
    public static final int[] WEIGHTS = {4, 2, 1, 1};
    /**
     * While non-null, this blocks the end-of-mode checks in updateState and stalls updateStage in
     * states 72 to 74; setScene(8) clears it.
     */
    public static String errorMessage;
    public static int loadingStep;
    public static int loadingTotal;
    public static SpriteRenderer textRenderer;
    public static int lives;
    public static int fireCount;
    public static int combo;
    public static int activeMask;
    public static int[] itemCounts = new int[5];
    public static int[] itemPrices = new int[5];
    public static int[] itemLimits = new int[5];
    public static int cooldownA;
    public static int cooldownB;
    public static int spawnCounter;
    public static int shotCounter;
    public static int hitCounter;
    public static boolean hasSaved;
    public static boolean awaitingConfirm;
    public static int currentWeapon;
    public static int[] ammoCounts = new int[4];
    public static int[] weaponAmmo = new int[4];
    public static int score;
    public static int highScore;
    public static int stageScore;
    public static int bonusScore;
    public static boolean[] flags = new boolean[3];
    public static int menuRow;
    public static boolean facingLeft;
    public static int energy = 48;
    /**
     * Compared with 2400 in mode 20 and with stageConfig[levelIndex][1] in the general time check
     * of updateState.
     */
    public static int currentTime;
    public static int shakeX;
    public static int shakeY;
    public static int lastSector = -1;
    public static int lastLevel = -1;
    /**
     * Selects both the paint branch and the updateCurrentScene branch; setScene changes it, except
     * updateTitle, which writes it directly.
     */
    public static int gameState;
    public static int gameMode;
    public static int subState;
    /**
     * Selects the branch of updateState; -1 means a mode has just ended and the next one is taken
     * from lastMenu.
     */
    public static int difficulty;
    public static int lastMenu = -1;
    /**
     * Countdown that ends the current mode when it reads 0; it rests at -1 while idle.
     */
    public static int messageId;
    public static int queuedMessage;
    public static int ammoTimer;
    public static int reloadTimer;
    public static BattleUnit targetSprite;
    public static BattleUnit baseSprite;
    public static BattleUnit activeSprite;
    public static BattleUnit cursor;
    public static int targetCount;
    public static int killCount;
    public static int lossCount;
    public static int scrollOffset = 0;
    public static boolean bossFlag = false;
    /**
     * Indexed by currentWeapon and passed as the range to hitTest in getSpriteState.
     */
    public static final int[] enemyLanes = {2, 9, 0, 3};
    public static int menuIndex = 0;
    public static int menuTop = 0;
    public static int menuCount = 0;
    public static int menuRows = 8;
    public static int menuScroll = 0;
    public static byte[][] LEVEL_DATA = {{0, -1, -1, 3, -1, -1, 4, 1, -1},
            {0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 1, -1, -1}};
    public static byte levelIndex;
    public static String scrollText;
    public static int bonusCount;
    public static boolean dialogOpen;
    public static boolean dialogDone;
    public static int currentPlay = -1;
    public static int mapWidth;
    public static boolean hasBase = false;
    public static int musicTrack;
    public static int menuSelection = -1;
    public static boolean returnToTitle;
    public static int resultMessage;
    public static Graphics screenGraphics;
    public static Graphics backBufferGraphics;
    public static Image backgroundImage;
    public static boolean canPaint;
    /**
     * Bit mask of parts to redraw: -1 is everything, updateState ORs in 1 and updateStage ORs in
     * 2; drawResults draws only while it is nonzero.
     */
    public static int mapDirty;
    /**
     * Any nonzero value, such as the -1 that setScene stores, makes drawResults rebuild its
     * background once.
     */
    public static int lastPointerY;
    /**
     * updateStage uses this as the round number, and drawResults shows dialogW - 1.
     */
    public static int dialogW;
    public static int dialogY;
    public static int bestCombo;
    public static int enemiesLeft;
    public static int enemiesSpawnable;
    public static int activeEnemies;
    public static int deaths;
    public static int coins2;
    public static int prevKilled;
    public static int levelStartScore;
    public static int bestScore2;
    /**
     * While positive, updateState only counts it down and then switches to delayScene.
     */
    public static int delayTicks;
    public static int delayScene;
    /**
     * Painted frames left during which keyPressed ignores presses.
     */
    public static int wait;
    public static int buttonState;
    public static int pressedKeys;
    public static int inputBitsPrev;
    private static int keyDownBits;
    private static int keyUpBits;
    /**
     * Head of the unit list; next links run from here towards arrowSprite, the tail, and altUnit
     * links run back.
     */
    public static BattleUnit boxSprite;
    public static BattleUnit labelSprite;
    public static BattleUnit arrowSprite;
    /**
     * Holds the hits from the last collectTargets call; only the first actorCount entries are
     * current.
     */
    public static BattleUnit[] actors = new BattleUnit[20];
    public static BattleUnit activeEntity;
    public static int actorCount;
    public static boolean firstLaunch;
    public static boolean resumeFlag;

    private static void updateState() {
        // Result code for running out of time; some modes below replace it with their own code,
        // which the time check at the end queues.
        int messageCode = 168;
        // The post-decrement lowers a positive countdown each tick, fires on the tick it reads 0
        // and leaves it at -1, so the end runs once. Ending shows any queued message, unlocks
        // items unless in mode 0, keeps the mode in lastMenu unless it is 11, so mode 11 returns
        // to the mode beneath it, and sets difficulty to -1.
        if (messageId != -1 && messageId-- == 0) {
            if (queuedMessage > 0) {
                showMessage(queuedMessage, 57, 46);
            }
            if (hasSaved) {
            }
            playSound(-2);
            if (difficulty != 0) {
                unlockItems();
            }
            if (difficulty != 11) {
                lastMenu = difficulty;
            }
            difficulty = -1;
            if (!hasSaved) {
                getString(21);
                getString(20);
            }
        }
        // A pending delayed scene change stops the rest of updateState; on the tick the counter
        // hits 0 the scene switches and delayScene goes back to -1.
        if (delayTicks > 0) {
            delayTicks--;
            if (delayTicks == 0) {
                setScene(delayScene);
                delayScene = -1;
            }
            return;
        }
        switch (difficulty) {
        // Between modes, nothing happens until loadingStep is 0. Then lastMenu 0 returns to the
        // menu with returnToTitle set, a saved game goes to the menu with resumeFlag set, and
        // otherwise the last mode restarts through scene 10.
        case -1:
            if (loadingStep == 0) {
                mapDirty = -1;
                lastPointerY = -1;
                resetLevelState();
                if (lastMenu == 0) {
                    returnToTitle = true;
                    clearKeys();
                    goToMenu();
                    return;
                }
                if (hasSaved) {
                    resumeFlag = hasSaved;
                    clearKeys();
                    goToMenu();
                    return;
                }
                difficulty = lastMenu;
                setScene(10);
                pushMode(20);
                musicTrack = 2;
                updateScrollOffsetDummy();
                clearKeys();
                return;
            }
            return;
        case 0:
            if (subState == 14 || subState == 15) {
                updateSceneB();
            }
            updateSceneF();
            break;
        // Mode 1 is complete once itemCounts[0] reaches 1, and it returns before the shared
        // checks; until then its time-out code is 87.
        case 1:
            if (itemCounts[0] >= 1) {
                queueAction(true, 86, 8);
                return;
            }
            messageCode = 87;
            break;
        case 2:
            updateSceneE();
            break;
        case 3:
            updateSceneG();
            break;
        case 4:
            updateSceneB();
            break;
        case 5:
            updateSceneC();
            break;
        // Mode 6 needs 5 of item 0; running out of ammo here queues 92 with false, because the
        // shared ammo check below skips mode 6.
        case 6:
            messageCode = 93;
            if (itemCounts[0] >= 5) {
                queueAction(true, 91, 8);
                break;
            }
            if (noAmmoLeft()) {
                queueAction(false, 92, 8);
            }
            break;
        case 7:
            messageCode = 126;
            if (itemCounts[0] >= 5) {
                queueAction(true, 125, 8);
            }
            break;
        case 8:
            updateSceneD();
            break;
        case 9:
            if (itemCounts[2] >= 3) {
                queueAction(true, 139, 8);
            }
            messageCode = 140;
            break;
        // Mode 11 lasts while BattleUnit.partner is active; when it stops, the remembered mode
        // resumes and cursor is revived. Meanwhile each tick marks part 1 dirty and advances
        // frameCount.
        case 11:
            boolean stillActive = BattleUnit.partner.isActive();
            if (!stillActive) {
                difficulty = lastMenu;
                cursor.alive = true;
            }
            mapDirty |= 1;
            if (lastMenu == 12) {
                dialogOpen = false;
            }
            frameCount++;
            break;
        case 12:
            messageCode = 151;
            updateBattle();
            break;
        case 18:
            updateStage();
            break;
        case 20:
            // 2400 - currentTime <= 0 means currentTime has reached 2400; the check is skipped
            // while a message is up.
            if (2400 - currentTime <= 0 && errorMessage == null) {
                queueAction(true, 167, 8);
                break;
            }
            if (noAmmoLeft() && errorMessage == null
                    && difficulty != 4) {
                queueAction(true, 170, 8);
            }
            break;
        default:
            break;
        }
        // Running out of ammo ends any mode except 6, unless there is a save, a countdown is
        // already running (messageId >= 0) or a message is up. Mode 4 instead queues 169 only when
        // itemCounts[4] is below targetCount. In all these cases the time check below is skipped.
        if (!hasSaved && noAmmoLeft() && messageId < 0
                && difficulty != 6 && errorMessage == null) {
            if (difficulty != 4) {
                queueAction(false, 170, 8);
                return;
            }
            if (itemCounts[4] < targetCount) {
                queueAction(false, 169, 8);
            }
            return;
        }
        // Time limit for modes 1 to 17 except 5. Example: in mode 6 with a stage limit of 1200 and
        // currentTime at 1200, resultMessage becomes 93 and 93 is queued with false.
        if (difficulty > 0 && difficulty < 18 && difficulty != 5
                && !hasSaved && currentTime >= stageConfig[levelIndex][1]
                && errorMessage == null) {
            resultMessage = messageCode;
            queueAction(false, messageCode, 8);
        }
    }

    /**
     * Rules for mode 12, checked in order each tick; more than one can fire in the same tick.
     */
    private static void updateBattle() {
        // After 240 frames, with currentTime above 24 and subState below 53, scene 8 opens with
        // result 145; setScene and the explicit reset both zero frameCount, so the rule waits
        // another 240 frames before it fires again.
        if (frameCount >= 240 && currentTime > 24
                && subState < 53
                && difficulty != 11) {
            resultMessage = 145;
            setScene(8);
            frameCount = 0;
        }
        // With no target and a base present the dialog closes; in every other case it is marked
        // open and done.
        if (subState < 53
                && gameState == 7) {
            if (targetSprite == null && hasBase) {
                dialogOpen = false;
            } else {
                dialogDone = true;
                dialogOpen = true;
            }
        }
        // In play 4 with a base, any subState below 53 other than -1 ends the round with 146.
        if (currentPlay == 4
                && subState < 53
                && subState != -1 && baseSprite != null
                && gameState == 7) {
            resultMessage = 146;
            setScene(8);
            dialogOpen = false;
        } else if (currentPlay == 4 && baseSprite != null
                && gameState == 7) {
            currentTime = 0;
            if ((frameCount & 31) == 0) {
                // look for a living unit of kind 6 before spawning another one
                BattleUnit base;
                for (base = boxSprite; base != null
                        && (!base.alive || base.kind != 6); base = base.next) {
                }
                if (base == null) {
                    // The spawn point is 1024 behind worldX, wrapped once by the map width in
                    // 16-unit cells: worldX 300 with mapWidth 80 gives -724 + 1280 = 556.
                    int bossX = worldX - 256 * 4;
                    if (bossX < 0) {
                        bossX += mapWidth << 4;
                    }
                    spawnEntity(6, bossX, 0, 0);
                    // labelSprite is read here because addSprite leaves it on the unit inserted
                    // last.
                    activeSprite = labelSprite;
                    subState++;
                }
            }
        }
        // A base whose stats[13] falls to 0 or below queues 151 with false.
        if (baseSprite != null && baseSprite.stats[13] <= 0) {
            queueAction(false, 151, 8);
        }
        // From subState 57 on, once the tracked spawn stops being active, the mode ends with
        // result 149 through setPendingState.
        if (subState >= 57 && difficulty != -1
                && activeSprite != null && !activeSprite.isActive()) {
            activeSprite = null;
            resultMessage = 149;
            setPendingState(8, 8);
        }
    }

    public final void paint(Graphics graphics) {
        // canPaint is false while a frame draws, so a paint that arrives in the middle returns at
        // once; painting also does nothing until canPaint is first set to true.
        if (!canPaint) {
            return;
        }
        canPaint = false;
        if (clearScreen) {
            if (gameState != 6) {
                frameCount = 0;
            }
            clearScreen = false;
        }
        // Keys are folded once per painted frame, so pressedKeys holds the presses since the last
        // paint for both this draw and the next update.
        frameTick++;
        updateKeys();
        screenGraphics = graphics;
        SpriteRenderer.setGraphics(graphics);
        // Drawing follows gameState and mirrors updateCurrentScene; scene 8 draws like scene 9
        // when gameMode is 9 and like scene 7 otherwise, as setScene recorded.
        switch (gameState) {
        case 1:
            drawIntro();
            break;
        case 2:
        case 10:
            renderFrame();
            break;
        case 3:
            drawIntroScreen();
            break;
        case 5:
            drawMenu2();
            break;
        case 6:
            drawIntroOverlay();
            break;
        case 7:
            renderFrame2();
            break;
        case 8:
            if (gameMode == 9) {
                render();
                break;
            }
            renderFrame2();
            break;
        case 9:
            render();
            break;
        case 11:
            drawResults();
            break;
        case 12:
            drawMenu();
            break;
        case 13:
            drawHelp();
            break;
        case 14:
            drawMessage();
            break;
        case 15:
            Renderer.draw(graphics);
            break;
        default:
            break;
        }
        // A clearScreen raised during the draw fills the 128x160 screen with white after the scene
        // has drawn.
        if (clearScreen) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 128, 160);
        }
        canPaint = true;
    }

    /**
     * Shows string 297 wrapped to 124 pixels (2 on each side) and centred at 64,80 with anchor 3,
     * HCENTER|VCENTER, on black; prompt 187 is hidden on every fifth value of frameCount, which
     * updateTitle advances.
     */
    private static void drawMessage() {
        drawFrameBox(screenGraphics, 44, 44);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 128, 160);
        String text = getString(297);
        textRenderer.setPalette(4);
        textRenderer.wrapText(text.getBytes(), 128 - 4);
        textRenderer.drawWrappedText(text.getBytes(), SpriteRenderer.layout,
                128 / 2, 160 / 2, 0, -1, 3);
        // blinking prompt
        if (frameCount % 5 != 0) {
            textRenderer.setPalette(4);
            textRenderer.drawString(getString(187), 64, 110, 3);
        }
    }

    /**
     * State machine over subState: 70 sets up a round, 71 saves, 73 plays, 72 and 74 wait for a
     * message to close.
     */
    private static void updateStage() {
        switch (subState) {
        case 70:
            currentWeapon = 1;
            facingLeft = false;
            ammoCounts[currentWeapon] = WEIGHTS[currentWeapon];
            weaponAmmo[currentWeapon] = 99;
            activeMask = 2;
            cooldownA = 0;
            cooldownB = 0;
            // The enemy pool is 15 plus 10 for each full ten rounds while dialogW is at most 30,
            // and 50 after that. So dialogW 1 gives 15, 11 gives 25, 30 gives 35 and 31 gives 50.
            enemiesLeft = enemiesSpawnable =
                    dialogW <= 3 * 10 ? 15 + (dialogW - 1) / 10 * 10 : 50;
            dialogY = 0;
            activeEnemies = 0;
            deaths = 0;
            coins2 = 0;
            // The kill goal is dialogW + 4, so round 1 needs 5.
            bestCombo = dialogW + 50 - 46;
            if (errorMessage == null) {
                showMessage(158, 57, 46);
            }
            subState = 71;
            mapDirty = -1;
            return;
        case 71:
            // When frameCount reaches 24, the score is kept in levelStartScore so the results can
            // show this round's gain, and progress is saved before play starts.
            if (frameCount == 24) {
                levelStartScore = score;
                saveProgress();
                subState = 73;
                return;
            }
            break;
        case 72:
            if (errorMessage == null) {
                setScene(11);
                return;
            }
            break;
        case 73:
            if (errorMessage != null) {
                return;
            }
            // Each tick in which dialogY rose by 2 or more since the last tick adds 10 points.
            if (dialogY - prevKilled >= 2) {
                int bonus = 0;
                score += 10;
            }
            prevKilled = dialogY;
            // Reaching the goal ends the round: message 167, all kind-4 units unlinked, best score
            // kept, the round number advanced and saved, then state 72.
            if (dialogY >= bestCombo) {
                showMessage(167, 57, 46);
                removeSpritesOfType(4);
                subState = 72;
                frameCount = 0;
                if (score > bestScore2) {
                    bestScore2 = score;
                }
                dialogW++;
                saveProgress();
                return;
            }
            // Fails with 168 when the pool and the field are both empty, or when even the
            // remaining enemies cannot reach the goal. Example: goal 5, dialogY 1, 2 left and 1
            // active gives 4 > 3, so it fails.
            if (enemiesLeft == 0 && activeEnemies == 0
                    || bestCombo - dialogY > enemiesLeft + activeEnemies) {
                queueAction(false, 168, 8);
            }
            // With the field clear, a new wave is sized at 1 enemy below round 11 and 2 from then
            // on; coins2 counts how many of the wave have appeared, and cooldownA 0 lets the first
            // one appear at once.
            if (activeEnemies == 0 && !awaitingConfirm) {
                deaths = dialogW < 11 ? 1 : 2;
                coins2 = 0;
                cooldownA = 0;
            }
            // Short-circuiting means cooldownA only counts down while the wave is incomplete.
            // After being set to 6 it reads 6 to 1 without firing and fires on 0, so enemies
            // appear 7 ticks apart.
            if (coins2 < deaths && cooldownA-- <= 0 && enemiesLeft > 0) {
                short[] spec =
                        { -1, -1, 0, 0, 4, -1, -1, 0, 0, 0,
                                4, 3 };
                // The new unit is not kept here; the counters below record it as one more active
                // enemy.
                new BattleUnit(spec);
                enemiesLeft--;
                mapDirty |= 2;
                cooldownA = 6;
                activeEnemies++;
                coins2++;
            }
            // Every 161 ticks (160 down to 0, post-decremented), a kind-5 unit appears 40 pixels
            // past the left or right edge of the 128-wide view, wrapped by mapWidth and shifted
            // left 4. Example: worldX 100, mapWidth 200, left side: (-40 + 100) % 200 = 60, giving
            // 960.
            if (cooldownB-- <= 0) {
                // spawn from the left or the right edge of the view at random
                int side;
                spawnEntity(
                        5,
                        ((((side = randomInt(100) < 50 ? 1 : 0) != 0 ? -20 * 2
                                : 128 + 20 * 2)
                                + worldX) % mapWidth) << 4, 0, 0);
                // The flag and the flip are applied to labelSprite, the unit just added; units
                // spawned on the right side (side 0) are flipped.
                labelSprite.flags |= 1024;
                if (side == 0) {
                    labelSprite.flipDirection();
                }
                cooldownB = 10 * 16;
            }
            return;
        case 74:
            if (errorMessage == null) {
                subState = 70;
                return;
            }
            break;
        default:
            break;
        }
    }

    private static void handleInput2() {
        // 81952 is 65536 + 16384 + 32, the mapKey bits of codes -6, -5 and 53. Continuing resets
        // the shot counters; when dialogW - 1 is a multiple of ten up to 30, message 163 +
        // (dialogW - 2) / 10 is shown first through state 74, so dialogW 11 gives 163 and 21 gives
        // 164.
        if ((pressedKeys & 81952) != 0) {
            fireCount = 0;
            combo = 0;
            if ((dialogW - 1) % 10 == 0 && dialogW - 1 <= 3 * 10) {
                showMessage(160 + 3 + (dialogW - 2) / 10, 57, 46);
                setScene(7);
                subState = 74;
            } else {
                setScene(7);
                subState = 70;
            }
            mapDirty = -1;
            bossFlag = true;
            return;
        }
        // 32768 is the bit of code -7; it leaves through scene 10 with mode 18 pushed.
        if ((pressedKeys & 32768) != 0) {
            pushMode(18);
            setScene(10);
            musicTrack = 2;
            updateScrollOffsetDummy();
        }
    }

    private static void drawResults() {
        // A nonzero lastPointerY rebuilds the background in the back buffer once and forces a full
        // redraw.
        if (lastPointerY != 0) {
            drawBackground(backBufferGraphics);
            mapDirty = -1;
            lastPointerY = 0;
        }
        // Nothing is drawn unless something is marked dirty.
        if (mapDirty == 0) {
            return;
        }
        mapDirty = 0;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 128, 160);
        // The clip keeps the background image inside the band from y 30 to 129.
        screenGraphics.setClip(0, 30, 128, 100);
        screenGraphics.drawImage(backgroundImage, 0, 30, 0);
        screenGraphics.setClip(0, 0, 128, 160);
        textRenderer.setPalette(0);
        // Anchor 17 is HCENTER|TOP, so the round number is centred on x 64.
        textRenderer.drawString(
                new StringBuffer().append(getString(189)).append(" ")
                        .append(dialogW - 1).toString(), 64, 30, 17);
        textRenderer.setPalette(4);
        // The rows show shots, accuracy, this round's score (score - levelStartScore) and the
        // total score, each value wrapped in strings 45 and 46.
        drawRowKey(45, 193, new StringBuffer().append("").append(fireCount)
                .toString());
        drawRowKey(57, 194, new StringBuffer().append("").append(getPercent())
                .append("%").toString());
        drawRowKey(69, 188,
                new StringBuffer().append(getString(45))
                        .append(getBuildLabel(score - levelStartScore))
                        .append(getString(46)).toString());
        drawRowKey(81, 198, new StringBuffer().append(getString(45))
                .append(getBuildLabel(score)).append(getString(46)).toString());
        drawFrameBox(screenGraphics, 38, 43);
    }

    private static int getPercent() {
        if (fireCount != 0) {
            // Share of fireCount not counted in combo, as a whole percent rounded down: 20 shots
            // with combo 5 gives 75. With no shots it returns 0 instead of dividing by zero.
            return (fireCount - combo) * 100 / fireCount;
        }
        return 0;
    }

    private static void drawRow(int y, String left, String right) {
        // Anchors 20 (TOP|LEFT) and 24 (TOP|RIGHT) pin the two texts to 5 and 123, the margins of
        // the 128-pixel width.
        textRenderer.drawString(left, 5, y, 20);
        textRenderer.drawString(right, 128 - 5, y, 24);
    }

    private static void drawRowKey(int y, int key, String right) {
        drawRow(y, getString(key), right);
    }

    public static void setScene(int newScene) {
        // Every switch restarts frameCount, drops all key state and marks everything for redraw;
        // lastPointerY -1 also makes drawResults rebuild its background.
        frameCount = 0;
        clearKeys();
        mapDirty = -1;
        lastPointerY = -1;
        switch (newScene) {
        case 3:
            if (gameState == 1) {
                bonusCount = 0;
                break;
            }
            spawnTimer = 16;
            bonusCount = 2;
            break;
        case 5:
            // Appends ten spaces, then rebuilds the text with line breaks turned into spaces and
            // characters below space dropped; a null scrollText becomes the text "null", as
            // StringBuffer.append does.
            for (int index = 0; index < 10; index++) {
                scrollText =
                        new StringBuffer().append(scrollText).append(" ")
                                .toString();
            }
            // line breaks become spaces, other control characters are dropped
            String text = "";
            for (int index = 0; index < scrollText.length(); index++) {
                if (scrollText.charAt(index) == '\n') {
                    text =
                            new StringBuffer().append(text).append(" ")
                                    .toString();
                } else if (scrollText.charAt(index) >= ' ') {
                    text =
                            new StringBuffer().append(text)
                                    .append(scrollText.charAt(index)).toString();
                }
            }
            scrollText = text;
            break;
        case 6:
            releaseOverlay();
            System.gc();
            bonusCount = 0;
            break;
        case 7:
            // -5 clears bit 4, which makes collectTargets skip a unit; scene 7 clears it on the
            // player and cursor, and scene 8 sets it.
            player.flags &= -5;
            if (cursor != null) {
                cursor.flags &= -5;
            }
            break;
        case 8:
            if (gameState != 10) {
                // Records in gameMode whether paint draws scene 8 like scene 9 or like scene 7;
                // coming from 10 keeps the old value. Keys are then locked for 3 frames.
                gameMode = gameState == 9 ? 9 : 7;
            }
            setKeyLock(3);
            player.flags |= 4;
            if (cursor != null) {
                cursor.flags |= 4;
            }
            errorMessage = null;
            // update runs only when no dialog is open and the mode is not 0.
            if (!dialogOpen && difficulty != 0) {
                update();
            }
            break;
        case 9:
            // The round is reset unless the game comes from scene 8 or 10.
            if (gameState != 8 && gameState != 10) {
                resetRound();
            }
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.fillRect(0, 0, 128, 160);
            break;
        case 15:
            // Falls through to default, which does nothing.
            Renderer.setText("Loading...", 0);
            firstLaunch = false;
        default:
            break;
        }
        // gameState changes last, so the cases above still see the scene being left.
        gameState = newScene;
    }

    private static void updateCurrentScene() {
        // Logic follows the same gameState as paint; any exception is printed and dropped, so a
        // failing tick does not stop later ones.
        try {
            switch (gameState) {
            case 1:
                initSprites();
                break;
            case 2:
            case 10:
                tickInput();
                break;
            case 3:
                updateLoadingScreen();
                break;
            case 5:
                scrollTitle();
                break;
            case 6:
                updateStoryPhase();
                break;
            case 7:
                tick();
                break;
            case 8:
                updateSceneA();
                break;
            case 9:
                spawnEnemies();
                break;
            case 11:
                handleInput2();
                break;
            case 12:
                updateGame();
                break;
            case 13:
                handleHint();
                break;
            case 14:
                updateTitle();
                break;
            case 15: {
                int mode = 0;
                // Keys map to Renderer commands, first match wins: 1028 is codes -1 and 50, 2304
                // is -2 and 56, 4112 is -3 and 52, 8256 is -4 and 54, 32768 is -7 and 81952 is -6,
                // -5 and 53. With no match the command is 0.
                if ((pressedKeys & 1028) != 0) {
                    mode = 21;
                } else if ((pressedKeys & 2304) != 0) {
                    mode = 32;
                } else if ((pressedKeys & 4112) != 0) {
                    mode = 23;
                } else if ((pressedKeys & 8256) != 0) {
                    mode = 24;
                } else if ((pressedKeys & 32768) != 0) {
                    mode = 26;
                } else if ((pressedKeys & 81952) != 0) {
                    mode = 25;
                }
                boolean loaded;
                if (loaded = Renderer.handleInput(mode)) {
                    setScene(2);
                    playSound(0);
                    break;
                }
                return;
            }
            case 16:
                // 16416 is the bits of codes -5 and 53; Renderer.hasMore decides between scene 15
                // and scene 2.
                if ((pressedKeys & 16416) != 0) {
                    if (Renderer.hasMore()) {
                        setScene(15);
                        break;
                    }
                    setScene(2);
                }
                return;
            default:
                return;
            }
        } catch (Exception e) {
            Exception copy = e;
            e.printStackTrace();
            return;
        }
    }

    private static void updateTitle() {
        frameCount++;
        if ((pressedKeys & 16416) != 0) {
            // gameState is written directly, bypassing setScene, so frameCount and the key masks
            // are kept before command 298 runs.
            gameState = 2;
            menuSelection = -1;
            handleCommand(298);
        }
    }

    private static void clearKeys() {
        // Dropping the held and pending masks means a key that is still down must be pressed again
        // to register.
        buttonState = 0;
        pressedKeys = 0;
        inputBitsPrev = 0;
        keyDownBits = 0;
        keyUpBits = 0;
    }

    public static void setKeyLock(int lockTicks) {
        // keyPressed ignores presses for lockTicks painted frames, while releases are still
        // recorded.
        wait = lockTicks;
        clearKeys();
    }

    public final void keyPressed(int key) {
        if (wait > 0) {
            return;
        }
        // Only the pending bit is set here; updateKeys turns it into state on the next paint, so a
        // press and release within one frame still counts once.
        keyDownBits |= mapKey(key);
    }

    public final void keyReleased(int key) {
        keyUpBits |= mapKey(key);
    }

    // maps a key code to its bit in the key state masks
    private static int mapKey(int key) {
        // 48 to 57 are the MIDP digit keys and 42 and 35 are star and pound; every listed key gets
        // its own bit, and any other key maps to 0, which has no effect.
        switch (key) {
        case 48:
            return 1;
        case 49:
            return 2;
        case 50:
            return 4;
        case 51:
            return 8;
        case 52:
            return 16;
        case 53:
            return 32;
        case 54:
            return 64;
        case 55:
            return 128;
        case 56:
            return 256;
        case 57:
            return 512;
        case -1:
            return 1024;
        case -2:
            return 2048;
        case -3:
            return 4096;
        case -4:
            return 8192;
        case -5:
            return 16384;
        case -7:
            return 32768;
        case -6:
            return 65536;
        case 42:
            return 262144;
        case 35:
            return 524288;
        case -10:
            return 1048576;
        case -11:
            return 2097152;
        case 23:
            return 131072;
        default:
            return 0;
        }
    }

    // folds the key events since the last frame into held, pressed and released masks
    private static void updateKeys() {
        if (wait > 0) {
            wait--;
        }
        // Releases are applied before presses, so a key tapped within one frame is held for that
        // frame. Masking keyUpBits with keyDownBits keeps only releases of keys pressed this
        // frame, and those clear the key on the next frame. pressedKeys gets the bits that turned
        // on and inputBitsPrev the bits that turned off.
        int previous = buttonState;
        buttonState &= ~keyUpBits;
        buttonState |= keyDownBits;
        keyUpBits &= keyDownBits;
        keyDownBits = 0;
        pressedKeys = buttonState & ~previous;
        inputBitsPrev = previous & ~buttonState;
    }

    private static int randomBelow(int bound) {
        // Random.nextInt may be negative, so the remainder ranges from -(bound - 1) to bound - 1;
        // a bound of 0 throws ArithmeticException.
        return random.nextInt() % bound;
    }

    private static int absolute(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    public static int randomInt(int bound) {
        // Folding the sign gives a value from 0 to bound - 1.
        return absolute(randomBelow(bound));
    }

    public static int randomRange(int min, int max) {
        // Both ends are included: randomRange(3, 5) gives 3, 4 or 5.
        return min + randomInt(max - min + 1);
    }

    private static int distanceSquared(int x1, int y1, int x2, int y2) {
        // Plain squared distance in int, with no square root.
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    public static long distanceCells(int x1, int y1, int x2, int y2) {
        // Each difference is shifted right 4 before squaring, and because + binds tighter than <<
        // the whole sum is shifted back: dx 40 and dy 20 give (4 + 1) << 4 = 80. The sum is
        // computed in int and then widened to long.
        return (x2 - x1 >> 4) * (x2 - x1 >> 4) + (y2 - y1 >> 4)
                * (y2 - y1 >> 4) << 4;
    }

    // inserts a unit into the list kept sorted by stats[4]
    public static void addSprite(BattleUnit unit) {
        // An empty list makes the unit both head and tail.
        if (boxSprite == null) {
            boxSprite = unit;
            arrowSprite = unit;
            unit.next = null;
            unit.altUnit = null;
        } else {
            BattleUnit cursorUnit;
            // Stops at the first unit whose stats[4] is not below the new one's, so a new unit
            // goes in front of units with an equal key: inserting 3 into 1, 3, 5 puts it before
            // the old 3.
            for (cursorUnit = boxSprite; cursorUnit != null
                    && cursorUnit.stats[4] < unit.stats[4]; cursorUnit =
                    cursorUnit.next) {
            }
            // No larger key was found, so the unit is appended after arrowSprite and becomes the
            // tail.
            if (cursorUnit == null) {
                if (arrowSprite != null) {
                    arrowSprite.next = unit;
                }
                unit.altUnit = arrowSprite;
                unit.next = null;
                arrowSprite = unit;
            } else {
                if (cursorUnit.altUnit != null) {
                    cursorUnit.altUnit.next = unit;
                }
                unit.altUnit = cursorUnit.altUnit;
                cursorUnit.altUnit = unit;
                unit.next = cursorUnit;
            }
            // Inserting before the head makes the new unit the head.
            if (cursorUnit == boxSprite) {
                boxSprite = unit;
            }
        }
        labelSprite = unit;
    }

    public static void removeSprite(BattleUnit unit) {
        // Links the neighbours to each other; labelSprite ends on the following unit if there is
        // one, else on the preceding one. The removed unit keeps its own links.
        if (unit.altUnit != null) {
            labelSprite = unit.altUnit;
            unit.altUnit.next = unit.next;
        }
        if (unit.next != null) {
            labelSprite = unit.next;
            unit.next.altUnit = unit.altUnit;
        }
        if (unit == boxSprite) {
            boxSprite = unit.next;
        }
        if (unit == arrowSprite) {
            arrowSprite = unit.altUnit;
        }
    }

    private static void removeSpritesOfType(int kind) {
        // The walk still follows next from a unlinked unit, which points into the list, so one
        // pass unlinks every unit of that kind; labelSprite is set to null afterwards.
        for (BattleUnit unit = boxSprite; unit != null; unit = unit.next) {
            if (unit.kind == kind) {
                if (unit.altUnit != null) {
                    unit.altUnit.next = unit.next;
                } else {
                    boxSprite = unit.next;
                }
                if (unit.next != null) {
                    unit.next.altUnit = unit.altUnit;
                } else {
                    arrowSprite = unit.altUnit;
                }
            }
        }
        labelSprite = null;
    }

    private static void clearSprites() {
        if (boxSprite == null) {
            return;
        }
        // Back links from the second unit on are cut and the head, tail and labelSprite are
        // emptied; next links are left as they are.
        for (BattleUnit next = boxSprite.next; next != null; next = next.next) {
            next.altUnit = null;
        }
        arrowSprite = null;
        boxSprite = null;
        labelSprite = null;
    }

    // re-sorts a unit after its stats[4] changed
    public static void replaceSprite(BattleUnit unit) {
        // labelSprite is saved and restored because removeSprite and addSprite both overwrite it.
        BattleUnit savedLabel = labelSprite;
        removeSprite(unit);
        addSprite(unit);
        labelSprite = savedLabel;
    }

    private static BattleUnit findSpriteById(int id) {
        // Searches only the actorCount hits from the last collectTargets and returns the first
        // whose kind equals id, or null.
        for (int index = 0; index < actorCount; index++) {
            if (actors[index] != null && actors[index].kind == id) {
                return actors[index];
            }
        }
        return null;
    }

    private static void collectTargets(int x, int y, int range) {
        actorCount = 0;
        // Walks from tail to head, so units with higher stats[4] come first in actors. A unit
        // counts only with flag 128 set, flag 4 clear, and both alive and active.
        for (BattleUnit unit = arrowSprite; unit != null; unit = unit.altUnit) {
            if ((unit.flags & 128) != 0 && (unit.flags & 4) == 0
                    && unit.alive && unit.active) {
                SpriteRenderer frames = unit.frames;
                int frameIndex = unit.frameIndex;
                // With an animation set, the frame drawn is looked up as
                // moduleFrame[moduleStart[animId] + frameIndex], masked to 0 to 255.
                if (unit.animId >= 0) {
                    frameIndex =
                            frames.moduleFrame[frames.moduleStart[unit.animId]
                                    + unit.frameIndex] & 255;
                }
                int hit;
                // Active combatants are tested with the given range, and all other units with
                // range 0.
                if (unit.isCombatant() && unit.isActive()) {
                    hit =
                            unit.hitTestFrames(frameIndex, x, y, range);
                } else {
                    hit =
                            unit.hitTestFrames(frameIndex, x, y, 0);
                }
                if (hit != -1) {
                    // activeEntity ends on the last hit, the one nearest the head.
                    actors[actorCount] = unit;
                    activeEntity = actors[actorCount];
                    actorCount++;
                }
            }
        }
    }

    private static int getSpriteState(BattleUnit unit) {
        // Returns 2 when the unit is an active combatant whose hit test at the player's position,
        // with the current weapon's enemyLanes range, succeeds; otherwise it returns 1.
        if (unit.isCombatant() && unit.isActive()
                && unit.hitTest(player.posX, player.posY,
                        enemyLanes[currentWeapon])) {
            return 2;
        }
        return 1;
    }
}

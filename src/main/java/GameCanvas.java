/*
 * Runs the game on a full-screen canvas. run() is the main thread: it loads resources, then each
 * frame calls updateResultsScreen, repaints synchronously, checks key presses against cheat sequences and
 * holds the frame to at least 125 ms, until gameState reaches 0 or the MIDlet reports a quit
 * request. Nearly all state sits in static fields shared by the update and paint code, and each
 * canvas constructed overwrites instance. Visibility callbacks set hidden, which idles the loop
 * and, in some game states, saves and opens a pause menu. The title screen and the aiming
 * crosshair, with its movement, scrolling and sway, are handled here.
 *
 *
 * A full-screen canvas whose game state is held entirely in static fields, which several drawing
 * and update routines read and write. Map columns are drawn tile layer by tile layer into a
 * 13-column wrapping strip. Overlays for the board and for the casting or gauge phase are drawn
 * from the current state. The HUD is repainted piece by piece, driven by the dirtyFlags bitmask
 * that updateFlags, handleAimInput and updateMessage set and drawHud clears. A small message-box
 * state machine shares messageText, messageState and messageLine between showMessage,
 * updateMessage and drawMessageBox. Held keys are turned into inputFlags bits that the rest of the
 * game reads.
 *
 *
 * Runs a tile-based scrolling game on a Nokia full-screen canvas, and nearly all of its state
 * lives in static fields that every method reads and writes. Each frame, updateAimView advances the
 * counters and sends input either to updateFishingRound or to handleAimInput; updateFrame then moves
 * the player and the unitListHead linked list and recomputes the per-frame flags. Drawing in
 * drawAimView first brings a 13-column ring-buffered background in line with scrollX and blits it
 * into the 128x99 play window at y 29. It then draws sprites, flushes the tiles queued by
 * fillTileRegion, and adds overlays and the HUD. A separate 143x110 wrapping buffer (createBuffer,
 * updateView, drawBuffer) redraws only the strips of mapData that scroll into view.
 *
 *
 * Holds nearly all game state in static fields of one full-screen canvas, and provides tile
 * lookups, wrap-around distance, weapon firing, staged asset loading and level setup. The loading
 * and story screens are state machines that do one stateIndex step per call. They load one sprite
 * bank at a time through loadSpriteBank, with bonusTimer2 as the bank number and bankLoadMask as
 * the bitmask of banks to build. initLevel reads map layers from resourceData after loadResource
 * and hands off to loadLevelBlock. The two attack routines spend a range budget across the actors
 * collected around a point. Because every value is static, callers must set fields such as
 * bonusTimer2, levelIndex and currentMode before the routines that read them.
 *
 *
 * Holds the static state and per-frame steps of a 128x160 game screen. Level records in levelBlocks
 * are decoded into BattleUnit objects chained from unitListHead. setMode and resetLevelCounters set up each
 * mode's counters and a bitmask of renderer slots to load. updateMapScreen runs every frame on the
 * map, filling unit quotas, moving units, and handing off to enterAreaAtCursor, which loads the level
 * under the cursor. drawMapScreen then draws the map view, timer and units. Scene changes go through the
 * pushState/popState stack, and nearly all values are static fields shared with BattleUnit.
 *
 *
 * Runs a table-driven menu system on a 128x160 full-screen canvas. openMenu loads one row of
 * menuTable into menuEntries. In that row, entry 0 is the title, the last two entries are the
 * back and confirm commands, and the entries between are selectable items whose low 16 bits are
 * string or command ids and whose 0x20000 bit hides them. updateMenuScreen calls handleMenuInput each
 * frame, which moves the selection held in menuSelection, cycles the optionChoices values, or passes a
 * command id to handleCommand; that method opens other menus, toggles options or starts levels.
 * drawMenuScreen repaints lazily: a nonzero backgroundDirty rebuilds the item list in the back buffer,
 * and a nonzero dirtyFlags repaints the screen and draws the highlighted row on top.
 *
 *
 * Holds the game's running state in public static fields and moves it through scripted steps keyed
 * by subState and messageId. The update methods switch on subState, or on fishingStep in updateSwing.
 * When a step's condition is met, they set messageId and call setScene or setPendingState.
 * updateSequence then advances messageId and maps the new id to the next sub-state through
 * setSubState. setSubState stores the value and then calls setScene(returnScene), so any case that
 * changes returnScene must do so before that call. Every field is static, so a value left by one
 * sequence carries into the next unless resetFishingState or a setSubState branch clears it.
 *
 *
 * Runs the logic and drawing of a MIDP game on a 128x160 Nokia FullCanvas, with all game state in
 * static fields shared by every method. Key callbacks only collect pending bits; paint folds them
 * into held, pressed and released masks once per frame and then draws the scene chosen by
 * gameState, while updateCurrentScene runs that scene's logic. setScene is the main way to change
 * scenes, and it resets frameCount, the key masks and the redraw flags. updateModeRules runs the rules
 * of the mode held in currentMode and queues end-of-mode actions, with updateCampDefense and updateBonusRound
 * handling two of those modes. BattleUnits sit in a doubly linked list sorted by stats[4], with
 * unitListHead as head, unitListTail as tail and lastAddedUnit on the unit touched last.
 *
 *
 * Holds the game's shared state in static fields and covers asset loading, sound, text lookup,
 * saved progress, unlocks and the stage result screen. loadResource reads a packed file into
 * resourceData, and loadSoundStreams turns its first six entries into in-memory streams that
 * playSound hands to a new Player. initStringIndex builds end offsets that getString uses to cut
 * strings out of a byte table. saveProgress and loadProgress write and read one record in the same
 * field order. updateResultsScreen advances resultStep and sets dirtyFlags to -1, and drawResultsScreen repaints
 * only while dirtyFlags is nonzero.
 *
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static boolean crosshairVisible = false;
	public static boolean biteTaken = false;
	public static boolean charging = false;
	public static boolean awaitingBite = false;
	public static boolean fishLeftOfLine = false;
	public static boolean fishUnderLine = false;
	public static boolean fishRightOfLine = false;
	public static int lineTension = 0;
	public static int powerBarWidth = 6;
	public static int powerBarX = 50;
	public static int powerBarBottom = 116;
	public static int castAnimFrame = 0;
	public static GameCanvas instance;
	public static Random random = new Random();
	public static boolean hidden;
    /**
     * When set, paint restarts frameCount unless gameState is 6 and then clears the flag; if it is
     * set again while a scene draws, paint whites out the whole screen afterwards.
     */
    public static boolean clearScreen;	//随机数
	public static int frameCount;
	public static int bonusTimer2;
    /**
     * Counts painted frames; it is never reset here, unlike frameCount, which setScene restarts.
     */
    public static int frameTick;
	public static int shakeTicks;
	public static int gameTimer;
	public static int ammo;
    /**
     * One byte array per map layer, each layerWidths[i]*layerHeights[i] tiles long, where -1 marks an empty
     * tile.
     */
    public static byte[][] tileData;
	public static long frameTimeMs;
	public static BattleUnit player;
	/**
	 * Crosshair position before sway is added; updateCrosshair restores crosshair.x/y from these
	 * each frame, so the wobble offset never accumulates.
	 */
	public static int crosshairX;
	public static int crosshairY;
	/**
	 * Crosshair position scaled by 16, the same scale as edgeMargin and the tracked unit's
	 * params[0].
	 */
	public static int crosshairFixedX;
	public static int crosshairFixedY;
	public static int wobbleX;
	public static int wobbleY;
	public static int velocityX;
	public static int velocityY;
	public static int scrollX;
	public static int cameraY2;
	public static int scrollVelocity;
	public static int scrollFixedX;
	public static boolean targetInSight;
	public static int targetTierValue;
	/**
	 * Eight one-pixel steps, paired with dirY by index: left, up-left, up, up-right, right,
	 * down-right, down, down-left (y grows downward). Stepping the index every two ticks traces a
	 * small circle.
	 */
	
    /**
     * dirX and dirY are paired by index into eight x/y unit offsets: index 0 is (-1,0),
     * and each later index steps through the neighbours in turn, with index 2 at (0,-1) and index
     * 6 at (0,1).
     */
    
    // x and y steps of the eight directions
    
	/**
	 * Eight directions starting west and turning clockwise on screen, with y growing downward.
	 */
	public static final byte[] dirX = { -1, -1, 0, 1, 1, 1, 0, -1 };
	public static final byte[] dirY = { 0, -1, -1, -1, 0, 1, 1, 1 };
	public static int lastMoveKeys;
	public static int flashTimer;
	public static int flashColor;
    /**
     * Per-weapon slot counts: drawHud draws clipSizes[currentWeapon] ammo icons, for example 4
     * for weapon 0 and 1 for weapon 2.
     */
    
    /**
     * Indexed by currentWeapon; updateWeapon keeps reloading until ammoCounts reaches this value,
     * so it acts as each weapon's loaded capacity.
     */
    
	/**
	 * Rounds loaded into a clip per reload for each weapon slot.
	 */
	
    /**
     * Indexed by currentWeapon; updateBonusRound stores clipSizes[1], which is 2, in ammoCounts when a
     * round starts.
     */
    public static final int[] clipSizes = { 4, 2, 1, 1 };
    /**
     * While non-null, this blocks the end-of-mode checks in updateModeRules and stalls updateBonusRound in
     * states 72 to 74; setScene(8) clears it.
     */
    public static String messageText;
	public static int catchBonus;
	public static int coinCount;
	public static int bombs;
	public static int kills;
	public static SpriteRenderer textRenderer;
	public static int lastHp;
	public static int totalShots;
	public static int fireCount;
	public static int missedShots;
	public static int combo2;
	public static int gaugeFill;
	public static int hitStreak;
	public static int missCount;
	public static int roundScore;
    /**
     * Counters shown as "count/total" in the top HUD; the index read depends on currentMode (0 for
     * states 1, 5, 6 and 7; 1 for 2; 2 for 9 and 11; 4 for 4).
     */
    
    /**
     * Only slot 4 is used here: updateFishingRound counts successful rounds in killCounts[4] and
     * compares them with requiredCount.
     */
    
   /**
    * Index 0 is compared with goalCount for the win checks in updateSpawns and sub-state 13, index 1
    * is tested against 12 in checkGoal, and index 4 ends sub-state 15.
    */
   public static int[] killCounts = new int[5];
	public static int[] levelKillCounts = new int[5];
	public static int[] itemPrices = new int[5];
	public static int[] laneType = new int[5];
	public static int spawnDelay;
	public static int passerSpawnTimer;
	public static int drift;
	public static int inputFlags;
	public static int combo3;
	public static int bestScore;
	public static boolean levelUp;
	public static boolean modeWon;
	public static boolean reloadInProgress;
	public static int reloadCountdown;
	public static boolean enemyInView;
	public static boolean shotFired;
	public static boolean fading;
	public static boolean zoomed;
	public static int currentWeapon;
    /**
     * ammoCounts holds the loaded rounds per weapon and weaponAmmo the reserve, and reloading
     * moves one round at a time from weaponAmmo to ammoCounts.
     */
    
    /**
     * Per-weapon ammo indexed by currentWeapon 0..3; performAttack decrements this one on every
     * shot.
     */
    public static int[] ammoCounts = new int[4];
    /**
     * Second ammo pool per weapon; a weapon stays selectable while this or ammoCounts is positive,
     * and a finished special attack consumes one.
     */
    
   /**
    * Indexed by currentWeapon (0 to 3); updateTutorial raises slots 0 and 1 to 99 whenever they
    * fall below it.
    */
   public static int[] weaponAmmo = new int[4];
	/**
	 * Starting reserve per weapon slot outside careerPlay.
	 */
	public static final int[] slotStartReserve = { 80, 36, 12, 20 };
	public static int score;
	public static int combo4;
	public static int multiplier;
	public static int flashTimer2;
	public static boolean[] flags = new boolean[3];
	public static boolean waveUnitActive;
	public static int animTick;
	public static boolean scopeActive;
	/**
	 * Starts at 48, the value at which updateCrosshair switches from random sway to the steady
	 * circle.
	 */
	
    /**
     * Reset to 0 when scopeActive changes on a weapon switch, then counted back up to 48 by
     * updateWeapon, one step per call.
     */
    
    /**
     * Restarted at 48 whenever scopeActive changes value.
     */
    public static int steadyTimer = 48;
    /**
     * Compared with 2400 in mode 20 and with stageTable[levelIndex][1] in the general time check
     * of updateModeRules.
     */
    public static int currentTime;
	public static int lastTime;
	public static int nextArcTime;
	public static int shotCursorTick = -1;
	public static int lastShotTick = -1;
    /**
     * Selects both the paint branch and the updateCurrentScene branch; setScene changes it, except
     * updateExtraPrompt, which writes it directly.
     */
    public static int gameState;
	public static int returnScene;
	public static int subState;
    /**
     * Selects the branch of updateModeRules; -1 means a mode has just ended and the next one is taken
     * from lastMode.
     */
    public static int currentMode;
    /**
     * -1 means no stored value; handleCommand passes it to setMode in menus 19 and 20 and resets
     * it to -1 after leaving menu 18.
     */
    
	/**
	 * Mode 20 takes its own path at the end of the result screen: it skips the cleared-stage
	 * bookkeeping and does not move to the next stage.
	 */
	public static int lastMode = -1;
    /**
     * Countdown that ends the current mode when it reads 0; it rests at -1 while idle.
     */
    public static int modeEndTimer;
	public static int lastEvent;
	public static int bulletCount;
	public static int goalCount;
	public static BattleUnit boss;
	public static BattleUnit baseSprite;
	public static BattleUnit targetSprite;
	public static BattleUnit companionUnit;
	public static int birdGoal;
	public static int arcStep;
	public static int arcOffset;
	public static int bulletSpeed;
	public static int[] bounds = new int[4];
    /**
     * Queue of tiles for drawMarkedTiles, laid out [row][column] over the 13x9 cells of the play
     * window. A value of 0 means empty; any other value is tileId + 1.
     */
    public static byte[][] gridCells = new byte[9][13];
    /**
     * Set whenever fillTileRegion queues cells, so drawMarkedTiles can skip its 117-cell scan on
     * frames with nothing queued.
     */
    public static boolean tilesQueued;
    /**
     * Ring-buffer state for drawScrollingMap: firstVisibleColumn is the map column at the left edge of the
     * drawn area, firstColumnX is that column's pixel x, and firstColumnSlot is the buffer slot (0..12)
     * that holds it.
     */
    public static int firstVisibleColumn = 0;
	public static int drawnScrollX = 0;
	public static int firstColumnX = 0;
	public static int firstColumnSlot = 0;
	public static boolean redrawAllColumns = false;
    /**
     * Indexed by currentWeapon; updateWeapon and updateFishingRound load it into reloadCountdown as the
     * frame delay before the next round moves from reserve to loaded.
     */
    
    /**
     * Indexed by currentWeapon; copied into reloadCountdown when a special attack completes.
     */
    public static final int[] reloadDelays = { 6, 8, 0, 17 };
	/**
	 * Hit tolerance passed to isHitAt, indexed by currentWeapon.
	 */
	
    /**
     * Indexed by currentWeapon and passed as the lane argument to collectTargets and takeShot.
     */
    
    /**
     * Indexed by currentWeapon and passed as the range to isHitAt in getTargetPriority.
     */
    public static final int[] weaponHitRange = { 2, 9, 0, 3 };
	public static int biteMarkerPos = 0;
    /**
     * In step 4, lineMarkerPos counts up to at most 48 while the action keys are released and down
     * while they are held; biteMarkerPos follows it.
     */
    public static int lineMarkerPos = 0;
	public static int stageIndex = 0;
   /**
    * Added to lineOutYards each frame in updateSwing case 2; it flips sign together with lineSpanYStep,
    * so the 2:1 ratio between the lineOutYards and lineSpanY steps is kept in both directions.
    */
   public static int castPowerStep = 8;
	public static int menuIndex = 0;
	public static int menuScroll = 0;
	public static int menuTop = 0;
	public static int optionIndex = 0;
	public static int selectedItem = 0;
	public static int shopIndex = 0;
	public static int shopScroll = 0;
	public static int pageSize = 4;
    /**
     * Sprite-layer lookup used by drawCell, three entries per loadedLevelBlock value; -1 marks a layer
     * with nothing to draw.
     */
    
    // tile layer per play: every third entry picks the layer index, -1 for none
    public static byte[][] blockTileLayers = { { 0, -1, -1, 3, -1, -1, 4, 1, -1 },
			{ 0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 1, -1, -1 } };
    /**
     * Row of stageTable; column 13 equal to 2048 or 2, or currentMode 0, selects the first layout
     * set throughout this class.
     */
    public static byte levelIndex;
	public static byte transition;
	public static SpriteRenderer bannerSprite;
	public static String scrollText;
	public static int stateIndex;
	public static long startTime;
	public static boolean buttonPressed;
	public static boolean isAlert;
	public static int targetSlot = -1;
	public static int slotCount;
	public static int slotIndex;
	public static int[] layerOffsets;
	public static int[] layerFrames;
	public static byte[][] layerData;
	public static int mapWidth;
    /**
     * Map width in pixels shifted left by 4, matching the units that stats[0] uses before its >>4.
     */
    public static int tileSpanXShift;
	public static int mapColumns;
	public static int mapHeight;
	public static byte[] spriteBlob;
	public static byte[] tileAreas;
	public static int introPhase;
	/**
	 * Cursor position saved by enterAreaAtCursor, in fixed point (x16).
	 */
	public static int savedCursorX = 1024;
	public static int savedCursorY = 1248;
	public static boolean triggered;
	public static boolean debugMode = false;
	public static boolean hasBase = false;
	public static int clockSeconds;
	public static int minutes;
	public static int timeLimit;
	public static int clockTicks;
    /**
     * Pixel scroll position fed to drawBuffer, which wraps it modulo the 143x110 buffer size.
     */
    public static int bufferX = 0;
	public static int bufferY = 0;
	/**
	 * Static fields initialise in textual order, so savedCursorX and savedCursorY are already set
	 * here: 1024 >> 4 = 64 and 1248 >> 4 = 78.
	 */
	
	/**
	 * Computed once at class initialization from the initial savedCursorX/savedCursorY: 64 and 78.
	 */
	public static int cursorScreenX = savedCursorX >> 4;
	public static int cursorScreenY = savedCursorY >> 4;
	public static int[][] menuTable = { { 19, 20, 21, 44, 39 },
			{ 1, 131074, 3, 5, 298, 28, 29, 7, 8, 9, 44, 39 },
			{ 23, 222, 224, 38, 39 },
			{ 24, 226, 228, 230, 232, 234, 236, 238, 240, 242, 244, 246, 248, 38, 39 },
			{ 24, 238, 240, 242, 244, 246, 248, 38, 39 }, { 220, 219, 214, 215, 216, 38, 39 }, { 5, 220, 221, 38, 39 },
			{ 221, 3, 22, 38, 39 }, { 221, 38, 39 }, { 29, 35, 26, 30, 38, 39 }, { 7, 32, 33, 34, 38, 39 },
			{ 32, 38, 40 }, { 33, 38, 40 }, { 34, 38, 40 }, { 8, 38, 40 }, { 14, 20, 21, 38, 39 },
			{ 44, 10, 11, 29, 7, 12, 9, 38, 39 }, { 25, 44, 38 }, { 15, 20, 21, 44, 39 }, { 17, 20, 21, 38, 39 },
			{ 17, 20, 21, 44, 39 }, { 13, 20, 21, 44, 39 }, { 6, 29, 28, 30, 4, 38, 39 }, { 16, 20, 21, 38, 39 },
			{ 18, 20, 21, 38, 39 } };
    /**
     * Index in menuEntries of the first row drawn when the list is taller than maxVisibleRows rows; it is
     * 1 when everything fits.
     */
    public static int scrollStart;
    /**
     * Number of visible rows in a scrolling list; openMenu always sets it to 5.
     */
    public static int maxVisibleRows;
    /**
     * Shares its array with the open menu's menuTable row, so flag edits made through it change
     * the table itself. Items sit at 1..length-3, the back command at length-2 and the confirm
     * command at length-1.
     */
    public static int[] menuEntries;
    /**
     * Id of the open menu; the layout, input and command branches all test it.
     */
    public static int openMenuId;
    /**
     * Index in menuEntries of the highlighted item, kept within 1..length-3 and never on a hidden
     * entry by handleMenuInput.
     */
    public static int menuSelection;
    /**
     * Counts frames since the last navigation; updateMenuScreen increments it and every move or option
     * change resets it to 0.
     */
    public static int inputDelay;
    /**
     * Current page of a paged text menu (11 to 14); it wraps at textPageCount pages and is reset on
     * back.
     */
    public static byte textPage;
	public static byte textPageCount;
	public static short slowFactor;
    /**
     * Number of non-hidden items, used to decide whether the list scrolls.
     */
    public static int itemCount;
	public static boolean quitToMenu;
	public static int[] particleX = new int[8];
	public static int[] particleY = new int[8];
	public static int[] particleLife = new int[8];
	/**
	 * Top index of sceneStack/menuIdStack/selectionStack; -1 means empty.
	 */
	public static int stackTop = -1;
	public static int cheatStep;
   /**
    * Gate for applyCheat: while false, every command except 0 is ignored, and command 0 is the
    * one that turns it back on.
    */
   public static boolean cheatsEnabled = true;
    /**
     * All five entries are switched on when the loading screen reaches its last state.
     */
    public static final boolean[] cheatCandidates = new boolean[5];
	/**
	 * Five sequences of five key masks, flattened: sequence code, step s is at code * 5 + s.
	 */
	public static final int[] cheatKeySequences = { 262144, 0, 0, 0, 0, 262144, 2, 8, 512, 128, 262144, 8, 8, 8, 8,
			262144, 128, 128, 128, 128, 262144, 512, 512, 512, 512 };
	public static boolean saveEnabled = true;
    /**
     * Option choices for menu 5, indexed by the item row that edits them. handleCommand turns
     * slots 1 to 4 into levelIndex, helperMode and enabledWeaponMask.
     */
    
   /**
    * In mode 5, drawKeyBar blanks key 39 once index 1 times 6 reaches unlockedStages, or once both index
    * 2 and index 3 reach unlockedWeapons.
    */
   public static int[] optionChoices = new int[5];
    /**
     * Number of values each optionChoices slot cycles through. Slot 0 holds 0, so it must never be
     * edited, because the modulo would divide by zero.
     */
    public static final int[] optionChoiceCounts = { 0, 2, 4, 4, 2 };
    /**
     * Command run on confirm; handleCommand case 39 dispatches the highlighted item instead.
     */
    public static int confirmCommand;
    /**
     * Command run on back.
     */
    public static int backCommand;
	public static boolean careerPlay;
	public static boolean bossDefeated;
	public static boolean gameFinished;
	/**
	 * Indexed by unlockedWeapons - 1 in unlockItems. From unlockedWeapons 1, a total of 5200 passes 3000 and
	 * then 5000, which leaves unlockedWeapons 3. The loop never raises unlockedWeapons past 4.
	 */
	public static final int[] WEAPON_UNLOCK_SCORES = { 3000, 5000, 12000 };
	public static final int[][] stageTable = { { 1, 2400, 40, 0, 0, 0, 2, 0, 3, 4, 3, 0, 0, 1 },
			{ 4, 960, 0, 0, 10, 0, 2, 1, 0, 0, 0, 1, 20, 2048 },
			{ 3, 1440, 40, 0, 0, 0, 4, 0, 5, 3, 2, 0, 40, 4 }, { 5, 1440, 40, 20, 0, 0, 2, 1, 10, 5, 5, 0, 60, 1 },
			{ 2, 960, 40, 20, 0, 0, 2, 1, 0, 0, 0, 0, 70, 2 }, { 4, 1440, 0, 0, 10, 0, 2, 1, 0, 0, 0, 3, 80, 2048 },
			{ 6, 1440, 10, 6, 0, 0, 4, 0, 3, 2, 1, 0, 100, 1 }, { 8, 2400, 5, 0, 0, 5, 2, 0, 0, 0, 0, 0, 200, 32 },
			{ 5, 960, 45, 20, 0, 0, 2, 1, 0, 0, 0, 0, 300, 8 },
			{ 4, 1920, 0, 0, 10, 0, 2, 1, 0, 0, 0, 5, 400, 2048 },
			{ 9, 1440, 40, 20, 0, 0, 4, 0, 3, 2, 1, 5, 500, 16 },
			{ 12, 960, 40, 20, 0, 5, 2, 0, 0, 0, 0, 10, 600, 16 } };
	public static int messageId;
	public static boolean pausedByCall;
	public static boolean firstRun = true;
	public static Graphics screenGraphics;
	public static Graphics backBufferGraphics;
	public static Image backgroundImage;
	public static int drawnViewX;
	public static int drawnViewY;
	public static int clipX;
	public static int clipY;
	public static int clipW;
	public static int clipH;
	public static int clipWidth;
	public static int clipHeight;
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static boolean canPaint;
    /**
     * HUD repaint bits read by drawHud: 1 bottom panel, 2 top bar, 4 slot value and ammo, 8 weapon
     * icon, 0x10 clock, 0x20 score, 0x40 counter, 0x80 dialog icon.
     */
    
    /**
     * Bit 1 is set when the weapon changes and bit 4 on every attack.
     */
    
    /**
     * Any nonzero value makes drawMenuScreen repaint the screen; -1 is the usual "redraw everything".
     */
    
    /**
     * Bit mask of parts to redraw: -1 is everything, updateModeRules ORs in 1 and updateBonusRound ORs in
     * 2; drawRoundResult draws only while it is nonzero.
     */
    
	/**
	 * drawResultsScreen repaints only while this is nonzero and then resets it to 0; updateResultsScreen sets it to
	 * -1 whenever the screen changes.
	 */
	public static int dirtyFlags;
    /**
     * Any nonzero value makes drawMenuScreen rebuild the back-buffer item list first.
     */
    
    /**
     * Any nonzero value, such as the -1 that setScene stores, makes drawRoundResult rebuild its
     * background once.
     */
    public static int backgroundDirty;
	public static SpriteRenderer extraMarker;
    /**
     * Screen y of the blinking marker next to item 298; -1 or 0 disables the marker.
     */
    public static int extraMarkerY;
    /**
     * updateBonusRound uses this as the round number, and drawRoundResult shows bonusRound - 1.
     */
    public static int bonusRound;
	public static int roundKills;
	public static int roundGoal;
	public static int enemiesLeft;
	public static int enemiesSpawnable;
	public static int activeEnemies;
	public static int waveSize;
	public static int waveSpawned;
	public static int prevKilled;
	public static int levelStartScore;
	public static int bestBonusScore;
    /**
     * While positive, updateModeRules only counts it down and then switches to delayScene.
     */
    public static int delayTicks;
	public static int delayScene;
    /**
     * Painted frames left during which keyPressed ignores presses.
     */
    public static int keyLockTicks;
	public static int heldKeys;
	public static int inputBits;
	public static int releasedKeys;
	private static int pendingPresses;
	private static int pendingReleases;
    /**
     * Head of the unit list; next links run from here towards unitListTail, the tail, and previous
     * links run back.
     */
    public static BattleUnit unitListHead;				//对象链表的头
	public static BattleUnit lastAddedUnit;
	public static BattleUnit unitListTail;
    /**
     * updateAimView nulls the first actorCount entries at the start of every frame.
     */
    
    /**
     * The first actorCount entries are the targets that the attack routines walk.
     */
    
    /**
     * Holds the hits from the last collectTargets call; only the first actorCount entries are
     * current.
     */
    public static BattleUnit[] actors = new BattleUnit[20];
	public static BattleUnit activeEntity;
	public static int actorCount;
	public static String loadedResource;
	public static int resourceCount;
	public static int[] resourceOffsets;
	public static byte[][] resourceData;
    /**
     * Gates the menu sounds; command 35 toggles it and buildLabel shows it as string 36 or 37.
     */
    public static boolean soundEnabled;
	public static Player soundPlayer;
	public static ByteArrayInputStream[] soundStreams;
	public static final String[] soundMimeTypes;
	/**
	 * Per sound: [0] playing time in milliseconds used by isSoundPlaying, [1] priority compared in
	 * playSound, [2] index into soundMimeTypes.
	 */
	public static final int[][] soundInfo;
	/**
	 * -1 means no sound is current; otherwise it indexes soundInfo and soundStreams.
	 */
	public static int currentSound;
	public static long soundStartTime;
	public static byte[][] textData;
	/**
	 * For each table, the offset just past each string's zero terminator.
	 */
	public static short[][] textOffsets;
	public static String recordStoreName;
	public static boolean extrasUnvisited;
	public static byte unlockedWeapons;
	public static byte unlockedStages;
	public static byte bonusUnlocked;
	public static int clearedStages;
	/**
	 * Packed unlock entries from unlockItems; drawResultsScreen stops at the first zero entry.
	 */
	public static int[] newUnlocks;
	public static int newUnlockCount;
	public static byte nextStage;
	public static boolean newRecord;
	public static int recordRank;
	public static int recordScore;
	public static boolean recordSaved;
	public static int trophyCount;
	/**
	 * Read at rank + 1 with rank at most 5, so entries 1 to 6 are used.
	 */
	public static int[] rankThresholds;

	static {
		soundEnabled = false;
		soundStreams = new ByteArrayInputStream[6];
		soundMimeTypes = new String[] { "audio/midi", "audio/wav" };
		soundInfo = new int[][] { { 39000, 10, 0 }, { 5000, 8, 0 }, { 1000, 8, 0 }, { 1000, 8, 0 }, { 1000, 8, 0 },
				{ 1000, 8, 0 }, { 1000, 8, 0 } };
		currentSound = -1;
		soundStartTime = 0L;
		textData = new byte[5][];
		textOffsets = new short[5][];
		recordStoreName = "HuntingTour";
		extrasUnvisited = true;
		unlockedWeapons = 1;
		unlockedStages = 2;
		bonusUnlocked = 0;
		newUnlocks = new int[15];
		newUnlockCount = 0;
		nextStage = -1;
		rankThresholds = new int[] { 0, 10, 50, 100, 250, 500, 1000 };
	}

	/**
	 * Setting clearScreen makes the first loop pass skip the 125 ms frame hold.
	 */
	public GameCanvas() {
		instance = this;
		clearScreen = true;
		Display.getDisplay(GloftHUN2.instance).setCurrent(this);
	}

	public final void show() {
		clearScreen = true;
		Display.getDisplay(GloftHUN2.instance).setCurrent(this);
	}

	/**
	 * Called from hideNotify. In game states 7, 8 and 9 it saves the pause state and switches to
	 * scene 10 with menu 16, so the player comes back to that menu. Resetting currentSound forgets
	 * the sound that was playing, and clearKeys drops any key held when focus was lost.
	 */
	public static void suspendGame() {
		hidden = true;
		clearScreen = true;
		currentSound = -1;
		if (gameState == 7 || gameState == 8 || gameState == 9) {
			pushState();
			setScene(10);
			openMenu(16, 1);
		}
		clearKeys();
	}

	public static void releaseDisplay() {
		Display.getDisplay(GloftHUN2.instance).setCurrent(null);
	}

	/**
	 * stopSound runs on every hide, even a repeated one; the hidden check only keeps suspendGame
	 * from running twice.
	 */
	public final void hideNotify() {
		stopSound();
		if (hidden) {
			return;
		}
		hidden = true;
		suspendGame();
	}

	/**
	 * Does nothing unless a hide was recorded. In states 2 and 5 with sound on, it waits 200 ms
	 * before starting sound 0 again. Setting dirtyFlags to -1 sets every bit, and backgroundDirty is
	 * reset to -1.
	 */
	public final void showNotify() {
		if (!hidden) {
			return;
		}
		hidden = false;
		if ((gameState == 2 || gameState == 5) && soundEnabled) {
			try {
				Thread.sleep(200L);
			} catch (Exception e1) {}
			playSound(0);
		}
		if (openMenuId == 0 || openMenuId == 18 || openMenuId == 19 || openMenuId == 20 || openMenuId == 23
				|| openMenuId == 24 || openMenuId == 15) {
			menuSelection = 2;
			updateScrollOffset();
		}
		backgroundDirty = -1;
		dirtyFlags = -1;
	}

	/**
	 * While hidden is set, the loop only yields and skips update, paint and timing, so the game is
	 * frozen without the thread ending. Leaving the loop saves state and destroys the MIDlet.
	 */
	public final void run() {
		setScene(1);
		loadProgress();
		// Allocated after loadResources returns, with 25 slots.
		SpriteRenderer.instances = new SpriteRenderer[25];
		frameCount = 0;
		while (gameState != 0) {
			Thread.yield();
			if (hidden) {
				continue;
			}
			long frameStartMs = System.currentTimeMillis();
			// canPaint is false while updateResultsScreen runs and true for the repaint that follows.
			// serviceRepaints blocks until paint has finished, so the next update never overlaps a
			// paint.
			canPaint = false;
			updateCurrentScene();
			canPaint = true;
			repaint();
			serviceRepaints();
			// Match the pressed keys against the cheat key sequences, one step per press
			if (inputBits != 0) {
				// 25 masks / 5 sequences gives 5 steps per sequence.
				int sequenceLength = cheatKeySequences.length / 5;
				int noMatch = 1;
				// Each sequence still in the running must contain the pressed keys at the current
				// step; a sequence that fails drops out until the next reset.
				for (int code = 0; code < 5; code++) {
					if (cheatCandidates[code]) {
						if ((inputBits & cheatKeySequences[code * sequenceLength + cheatStep]) != 0) {
							noMatch = 0;
						} else {
							cheatCandidates[code] = false;
						}
					}
				}
				// When no sequence matched, all five are armed again and the step returns to 0.
				// The array starts all false, so the first press after launch only arms them, and
				// matching begins with the next press.
				if (noMatch != 0) {
					cheatStep = 0;
					for (int code = 0; code < 5; code++) {
						cheatCandidates[code] = true;
					}
				} else if (cheatStep == sequenceLength - 1) {
					for (int code = 0; code < 5; code++) {
						if (cheatCandidates[code]) {
							applyCheat(code);
						}
						cheatCandidates[code] = true;
					}
					cheatStep = 0;
				} else {
					cheatStep++;
				}
			}
			// Hold each frame to at least 125 ms unless a full redraw is pending
			if (!clearScreen) {
				// Yields in a loop until 125 ms have passed since the frame began. The frameTimeMs
				// >= 0 test ends the wait if the clock goes backwards.
				do {
					Thread.yield();
					frameTimeMs = System.currentTimeMillis() - frameStartMs;
				} while (frameTimeMs < 125L && frameTimeMs >= 0L);
			}
			frameTimeMs = System.currentTimeMillis() - frameStartMs;
			// A quit request from the MIDlet ends the loop at the next check of gameState.
			if (GloftHUN2.platformUrl != null) {
				gameState = 0;
			}
		}
		saveAndRelease();
		GloftHUN2.instance.destroyApp(true);
	}

	/**
	 * Runs once after the loop ends, before destroyApp: stops the sound, saves progress, then
	 * drops the units, level data and sprite slots.
	 */
	private static void saveAndRelease() {
		stopSound();
		saveProgress();
		releaseLevel();
		releaseSprites();
		releaseOverlay();
	}

	/**
	 * Any key in the 0x4020 mask leaves the title: the title image in sprite slot 1 and the
	 * scrolling text are released before scene 2 and menu 1 open.
	 */
	private static void scrollTitle() {
		frameCount++;
		if ((inputBits & 0x4020) != 0) {
			SpriteRenderer.instances[1].unload();
			scrollText = null;
			setScene(2);
			openMenu(1, 1);
			return;
		}
		// Rotate the scrolling text by one character every other frame
		if (frameTick % 2 == 0) {
			char first = scrollText.charAt(0);
			scrollText = scrollText.substring(1, scrollText.length()) + first;
		}
	}

	private static void paintTitle() {
		screenGraphics.setClip(0, 0, 128, 160);
		// -16777216 is 0xFF000000; setColor uses only the low 24 bits, so the 128x160 screen is
		// filled black.
		screenGraphics.setColor(-16777216);
		screenGraphics.fillRect(0, 0, 128, 160);
		SpriteRenderer.setGraphics(screenGraphics);
		SpriteRenderer.instances[1].drawFrame(0, 64, 80, 0);
		textRenderer.setPalette(4);
		// String 187 is skipped on every fifth titleTick, which makes it blink.
		if (frameCount % 5 != 0) {
			textRenderer.drawString(getString(187), 64, 110, 3);
		}
		textRenderer.setPalette(0);
		textRenderer.drawString(getString(TEXT_FOOTER), 64, 137, 3);
	}

	/**
	 * Flag 4 on the new crosshair makes updateCrosshair return at once. paintCrosshair clears the
	 * flags the first time it draws the unit itself, and that starts the movement.
	 */
	private static void initCrosshair() {
		crosshairVisible = true;
		player = new BattleUnit(0, 15, 64, 95);
		player.flags |= 4;
		crosshairX = player.posX;
		crosshairY = player.posY;
		targetTierValue = -1;
	}

	/**
	 * Sets targetInSight while the current target is alive and within the weapon's hit range of
	 * the crosshair. For kind 2 targets targetTierValue takes the value in params[12]; with no target
	 * in sight both are reset.
	 */
	private static void updateTargetInSight() {
		BattleUnit target;
		if ((target = targetSprite) != null && target.hasHealth()
				&& target.isHitAt(player.posX, player.posY, weaponHitRange[currentWeapon])) {
			targetInSight = true;
			if (target.kind == 2) {
				targetTierValue = target.stats[12];
				return;
			}
		} else {
			targetInSight = false;
			targetTierValue = -1;
		}
	}

	private static void updateCrosshair() {
		if ((player.flags & 4) != 0) {
			return;
		}
		updateTargetInSight();
		player.posX = (short) crosshairX;
		player.posY = (short) crosshairY;
		int keys = inputFlags;
		// Each held direction adds 3 per frame, capped at ±26 horizontally and ±10 vertically;
		// holding right gives 3, 6, ..., 24, 26.
		if ((inputFlags & 1) != 0) {
			velocityX -= 3;
			velocityX = Math.max(velocityX, -26);
		}
		if ((inputFlags & 2) != 0) {
			velocityX += 3;
			velocityX = Math.min(velocityX, 26);
		}
		if ((inputFlags & 4) != 0) {
			velocityY -= 3;
			velocityY = Math.max(velocityY, -10);
		}
		if ((inputFlags & 8) != 0) {
			velocityY += 3;
			velocityY = Math.min(velocityY, 10);
		}
		// Direction change or release stops the movement on that axis
		if ((keys & 3) != (lastMoveKeys & 3) || (keys & 0xc) != (lastMoveKeys & 0xc)) {
			if (inputFlags == 0 || (keys & 3) != (lastMoveKeys & 3)) {
				velocityX = 0;
			}
			if (inputFlags == 0 || (keys & 0xc) != (lastMoveKeys & 0xc)) {
				velocityY = 0;
			}
		}
		lastMoveKeys = keys;
		// Margins are scaled by 16: 877 >> 4 = 54, so the view scrolls instead of the crosshair
		// moving when x < 54 going left or x > 74 going right. 352 gives 22 and 106, and 176 gives
		// 11 and 117.
		int edgeMargin = 877;
		if (currentMode == 18) {
			edgeMargin = 352;
		}
		if (currentMode == 5) {
			edgeMargin = 176;
		}
		if (currentMode == 4) {
			// In level type 4 horizontal input only scrolls, at half speed, and wraps into
			// 0..mapWidth-1: with mapWidth 512, scrollX 3 and velocityX -13, 3 - 6 = -3 becomes
			// 509.
			scrollX += velocityX / 2;
			if (scrollX < 0) {
				scrollX = mapWidth + scrollX;
			}
			scrollX %= mapWidth;
		} else if (velocityX < 0 && player.posX < edgeMargin >> 4
				|| velocityX > 0 && player.posX > 128 - (edgeMargin >> 4)) {
			// Type 5 does not scroll here, so in the edge band the crosshair neither moves nor
			// scrolls.
			if (currentMode != 5) {
				scrollX += velocityX / 2;
				if (scrollX < 0) {
					scrollX = mapWidth + scrollX;
				}
				scrollX %= mapWidth;
			}
		} else {
			player.posX += velocityX;
		}
		// Vertical movement happens only while y > 10 going up or y < 89 going down, so one step
		// can overshoot by at most the velocity. Type 4 never moves vertically.
		if ((velocityY < 0 && player.posY > 10 || velocityY > 0 && player.posY < 89) && currentMode != 4) {
			player.posY += velocityY;
		}
		// Type 5 also clamps x to 0..128, which catches overshoot from a step taken before the
		// edge band.
		if (player.posX <= 0 && currentMode == 5) {
			player.posX = 0;
		}
		if (player.posX >= 128 && currentMode == 5) {
			player.posX = 128;
		}
		crosshairX = player.posX;
		crosshairY = player.posY;
		// Crosshair sway: random while the steadiness timer runs, steady circle otherwise
		if (steadyTimer < 48 && currentMode != 4) {
			int sway = 75 - (24 - Math.abs(24 - steadyTimer)) * 75 / 24;
			if (randomInt(100) < sway * 100 / 75) {
				animTick++;
				wobbleX = dirX[(animTick >> 1) % 8];
				wobbleY = dirY[(animTick >> 1) % 8];
			}
			player.posX += wobbleX;
			player.posY += wobbleY;
		} else if (currentMode != 4) {
			// Once steady, the crosshair traces the dirX/dirY circle, changing step every two
			// ticks, and is lifted by drift.
			animTick++;
			player.posX += dirX[(animTick >> 1) % 8];
			player.posY += dirY[(animTick >> 1) % 8] - drift;
		}
		crosshairFixedX = player.posX << 4;
		crosshairFixedY = player.posY << 4;
		// Type 5 scrolls by scrollVelocity / 16 per frame and wraps the same way as the manual
		// scroll.
		if (currentMode == 5) {
			scrollX += scrollVelocity >> 4;
			if (scrollX < 0) {
				scrollX += mapWidth;
			}
			scrollX %= mapWidth;
			scrollFixedX = scrollX << 4;
		}
		if (currentMode == 11 && BattleUnit.tracked != null) {
			int offset;
			// Centres the tracked unit: its x divided by 16, minus half the 128-pixel screen.
			// Because + binds before >>, scrollX moves halfway toward that offset each frame, e.g.
			// scrollX 100 and offset 140 give 120.
			if ((offset = (BattleUnit.tracked.stats[0] >> 4) - 64) < 0) {
				offset = mapWidth + offset;
			}
			scrollX = scrollX + offset >> 1;
			scrollFixedX = scrollX << 4;
		}
		if (currentMode == 18) {
			scrollX = 0;
		}
		// Applies only once per run, because firstRun stays false afterwards.
		if (currentMode == 0 && subState == 5 && firstRun) {
			firstRun = false;
			scrollX = 296;
			scrollFixedX = 0;
			redrawAllColumns = true;
		}
		player.update();
	}

	/**
	 * Weapons 0..3 map to cursor frames 3, 5, 7 and 9. crosshairFrame uses the frame after each
	 * one for a target zone that is open.
	 */
	private static int weaponCursorFrame() {
		switch (currentWeapon) {
		case 0:
			return 3;
		case 1:
			return 5;
		case 2:
			return 7;
		case 3:
			return 9;
		default:
			return -1;
		}
	}

	/**
	 * Positive results are frames of sprite slot 15. Zero or less means paintCrosshair draws the
	 * crosshair unit with frame -result. The default palette is 1; palette 0 is selected when the
	 * cursor is over a live target, or over the tracked unit in level type 11.
	 */
	private static int crosshairFrame() {
		BattleUnit target = targetSprite;
		SpriteRenderer.instances[15].setPalette(1);
		int frame = weaponCursorFrame();
		if (target != null && !hasForegroundTileAt(player.posX, player.posY)
				&& target.isHitAt(player.posX, player.posY, weaponHitRange[currentWeapon])) {
			if (target.hasHealth()) {
				// Frame 0 is used while params[13] is at or below 0 and params[14] is nonzero.
				if (target.stats[13] <= 0 && target.stats[14] != 0) {
					frame = 0;
				} else {
					SpriteRenderer.instances[15].setPalette(0);
					if (target.kind == 2) {
						// Find the first open zone under the crosshair
						int zone;
						// A zone counts as open when its element 4 is 0 and it contains the
						// crosshair; the loop stops at the first one, or at zoneCount if there is
						// none.
						for (zone = 0; zone < target.zoneCount && (target.zones[zone][4] != 0
								|| !BattleUnit.zoneContains(player.posX, player.posY, target.zones[zone])); zone++) {}
						if (zone < target.zoneCount) {
							frame++;
						}
					}
				}
			} else if (target.kind == 8 && (baseSprite.flags & 0x400) == 0) {
				frame = -1;
			}
		} else if (currentMode == 11 && BattleUnit.tracked != null
				&& BattleUnit.tracked.isHitAt(player.posX, player.posY, weaponHitRange[currentWeapon])) {
			SpriteRenderer.instances[15].setPalette(0);
		}
		// reloadInProgress shows frame 11, unless frame 0 was chosen.
		if (reloadInProgress && frame != 0) {
			frame = 11;
		}
		// For the eight ticks after shotCursorTick the result is -2, whatever was chosen before.
		if (shotCursorTick + 8 > frameTick) {
			frame = -2;
		}
		if (frame == 0 && companionUnit == null) {
			return weaponCursorFrame();
		}
		return frame;
	}

	/**
	 * Results of 0, -1 and -2 draw the crosshair unit itself with frames 0, 1 and 2. Resetting its
	 * flags clears flag 4 set by initCrosshair. Positive frames are drawn from sprite slot 15, 29
	 * pixels below y.
	 */
	private static void paintCrosshair(Graphics graphics, int x, int y) {
		int frame;
		if ((frame = crosshairFrame()) <= 0) {
			player.flags = 0;
			player.setFrame(-frame);
			player.draw(graphics);
			return;
		}
		SpriteRenderer.instances[15].drawFrame(frame, x, y + 29, 0);
	}
    public static boolean initialized;
    public static int stepCount;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int scrollY;
    public static int scoreFlashTimer;
    public static int messageTop;
    public static int messageHeight;
    public static int messageState;
    public static int messageWait;
    public static int messageLine;
    public static int lastInputFlags;
    public static boolean hideBoard;
    public static int shownScore;
    public static int meterValue;
    public static int holdTicks;
    public static BattleUnit secondaryTarget;
    /**
     * fishingStep is used as the step number of updateFishingRound's round sequence (0..7), not as a
     * health value.
     */
    public static int fishingStep = 0;
    public static int lineOutYards = 0;
    public static int lineStartX = 0;
    public static int lineStartY = 0;
    public static int lineOffsetX = 0;
    public static int lineSpanX = 0;
    public static int lineOffsetY = 0;
    public static int lineSpanY = 0;
    public static byte helperMode;
    public static byte animalCallsLeft;
    public static boolean mapEnabled;
    public static boolean mapIconBlinking;
	/**
	 * -1 means no level loaded, so the first loadLevelBlock always runs.
	 */
	public static int loadedLevelBlock = -1;
    public static int columnCount;
    public static int maxTileH;
    /**
     * Width in tiles of each layer, also the row stride used by hasForegroundTileAt.
     */
    public static int[] layerWidths;
    /**
     * Tile count of each layer, the product of its width and height.
     */
    public static int[] layerTileCounts;

    /**
     * Draws the extra sprites for the current fishingStep; states 0 and 6 draw nothing here.
     */
    private static void drawFishingOverlay(Graphics graphics) {
        switch (fishingStep) {
        case 0:
            break;
        case 1:
            SpriteRenderer.instances[14].drawParts(35, 0, 141, 0);
            break;
        case 2:
            SpriteRenderer.instances[14].drawParts(35, 0, 141, 0);
            SpriteRenderer.instances[14].drawParts(25, powerBarX - 2, powerBarBottom - 48, 0);
            // Clips to a column lineOutYards pixels tall that ends at powerBarBottom, so part 37 shows as a
            // bar filled to that height; the full clip is restored right after.
            graphics.setClip(powerBarX, powerBarBottom - lineOutYards + 1, powerBarWidth, lineOutYards);
            SpriteRenderer.instances[14].drawParts(37, powerBarX - 2, powerBarBottom - 48, 0);
            graphics.setClip(0, 0, 160, 128);
            break;
        case 3:
            SpriteRenderer.instances[14].drawModule(1, castAnimFrame, 0, 141, 0);
            break;
        case 4:
            if (biteTaken) {
                SpriteRenderer.instances[14].drawParts(36, 0, 141, 0);
                graphics.setColor(-4211526);
                // While fire is held, the line starts 30 pixels lower than in the released branch
                // below.
                graphics.drawLine(lineStartX, lineStartY + 30, lineOffsetX + lineSpanX, lineOffsetY + lineSpanY);
            } else {
                SpriteRenderer.instances[14].drawParts(10, 0, 141, 0);
                graphics.setColor(-4211526);
                graphics.drawLine(lineStartX, lineStartY, lineOffsetX + lineSpanX, lineOffsetY + lineSpanY);
            }
            if (awaitingBite) {
                SpriteRenderer.instances[14].drawParts(26, 110, 36, 0);
                SpriteRenderer.instances[14].drawParts(30, 110, 41 + lineMarkerPos, 0);
                if (fishLeftOfLine || fishUnderLine || fishRightOfLine) {
                    // The cursor marker uses part 28 when it is less than 15 pixels past the
                    // tension marker and part 29 otherwise.
                    if (biteMarkerPos - lineMarkerPos < 15) {
                        SpriteRenderer.instances[14].drawParts(28, 110, 41 + biteMarkerPos, 0);
                    } else {
                        SpriteRenderer.instances[14].drawParts(29, 110, 41 + biteMarkerPos, 0);
                    }
                }
            }
            if (biteTaken) {
                if (fishLeftOfLine) {
                    SpriteRenderer.instances[14].drawParts(32, 20, 46, 0);
                }
                if (fishUnderLine) {
                    SpriteRenderer.instances[14].drawParts(31, 50, 46, 0);
                }
                if (fishRightOfLine) {
                    SpriteRenderer.instances[14].drawParts(33, 94, 46, 0);
                }
                if (lineOutYards <= 0) {
                    textRenderer.drawString("LINE OUT: 0 yds", 64, 36, 3);
                } else {
                    textRenderer.drawString(new StringBuffer().append("LINE OUT: ").append(lineOutYards).append(" yds").toString(), 64, 36, 3);
                }
                SpriteRenderer.instances[14].drawParts(27, 110, 36, 0);
                if (lineTension > 32) {
                    SpriteRenderer.instances[14].drawParts(38, 110, 36, 0);
                }
                // Shows lineTension pixels of the gauge, growing upward from y 97; for example
                // lineTension 20 reveals rows 77 to 96 of part 37.
                graphics.setClip(114, 97 - lineTension, 6, lineTension);
                SpriteRenderer.instances[14].drawParts(37, 112, 49, 0);
                graphics.setClip(0, 0, 160, 128);
            }
            break;
        case 5:
            SpriteRenderer.instances[14].drawParts(34, 0, 141, 0);
            break;
        case 6:
            break;
        case 7:
            SpriteRenderer.instances[14].drawParts(34, 0, 141, 0);
            break;
        }
    }

    /**
     * Draws the play-area overlays: the dark spotlight with its bar or hint text, the player, the
     * coin label and the target's health meter. hideBoard skips all of it.
     */
    private static void drawAimOverlay(Graphics graphics) {
        if (hideBoard) {
            return;
        }

        // Darken everything outside a 64x64 window around the camera point
        if (scopeActive) {
            graphics.setColor(-16777216);
            int centerX = (crosshairFixedX >> 4) + 0;
            int centerY = (crosshairFixedY >> 4) + 29;
            graphics.fillRect(0, 0, centerX - 32, 160);
            graphics.fillRect(centerX + 32, 0, 128 - (centerX + 32), 160);
            graphics.fillRect(centerX - 32, 0, 64, centerY - 32);
            graphics.fillRect(centerX - 32, centerY + 32, 64, 160 - centerY - 32);
            SpriteRenderer.setGraphics(graphics);
            SpriteRenderer.instances[12].drawParts(20, centerX, centerY, 0);
            // For steadyTimer 0 to 47 the white bar width is (24 - |24 - t|) * 75 / 24: 0 at t 0,
            // 37 at t 12, a full 75 at t 24, then it shrinks again. At 48 and above the hint text
            // is shown in its place.
            if (steadyTimer < 48) {
                graphics.setColor(-16776961);
                graphics.fillRect(27, 36, 75, 6);
                graphics.setColor(-1);
                graphics.fillRect(27, 36, (24 - Math.abs(24 - steadyTimer)) * 75 / 24, 6);
            } else {
                textRenderer.setPalette(4);
                // The text is wrapped at width 124 first, and the resulting layout is then passed
                // to drawWrappedText.
                textRenderer.wrapText(getString(174).getBytes(), 124);
                textRenderer.drawWrappedText(getString(174).getBytes(), SpriteRenderer.layout, 64, 31, 0, -1, 17);
            }
        }

        if (crosshairVisible) {
            paintCrosshair(graphics, player.posX, player.posY);
        }

        if (targetTierValue >= 0) {
            // The palette is saved before the currentMode 4 colouring and restored after, so later
            // text keeps its colour.
            int savedIndex = textRenderer.paletteIndex;
            if (currentMode == 4) {
                // In currentMode 4, counts below 130 are drawn with palette 7 and the rest with
                // palette 0.
                if (targetTierValue < 130) {
                    textRenderer.setPalette(7);
                } else {
                    textRenderer.setPalette(0);
                }
            }
            textRenderer.drawString(new StringBuffer().append("").append(targetTierValue).append(" ").append(getString(186).toUpperCase()).toString(), player.posX + 10, player.posY, 6);
            textRenderer.setPalette(savedIndex);
        }

        // The meter appears only when targetInSight is set, the target has stats[13] above zero,
        // and its kind is not 3, 5 or 11.
        if (targetSprite != null && targetInSight && targetSprite.stats[13] > 0 && targetSprite.kind != 5 && targetSprite.kind != 3 && targetSprite.kind != 11) {
            drawActorMeter(graphics, targetSprite, 30);
        }
    }

    /**
     * Linearly interpolates each RGB channel, with step clamped to 0..steps; alpha in the inputs
     * is ignored and forced to 0xFF. Example: 0xFFFF0000 to 0xFFFFFF00 at step 1 of 4 gives red
     * 255, green 255*1/4 = 63, blue 0.
     */
    public static int blendColor(int from, int to, int step, int steps) {
        if (step < 0) step = 0;
        if (step > steps) step = steps;

        int fromR = (from >> 16) & 0xFF;
        int fromG = (from >> 8) & 0xFF;
        int fromB = from & 0xFF;
        int toR = (to >> 16) & 0xFF;
        int toG = (to >> 8) & 0xFF;
        int toB = to & 0xFF;

        int r = fromR + (toR - fromR) * step / steps;
        int g = fromG + (toG - fromG) * step / steps;
        int b = fromB + (toB - fromB) * step / steps;

        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    // Row of dots under a unit, coloured from red through yellow to green by remaining health
    private static void drawActorMeter(Graphics graphics, BattleUnit unit, int offsetY) {
        if (unit.stats[13] <= 0) {
            return;
        }

        // stats[14] is split into four segments. Example: stats[14] 100 and stats[13] 60 give
        // segment 25, segmentsTotal 4 and filled 2.
        // A stats[14] of 1 to 3 gives segments of 1, one per point.
        int segment = Math.max(unit.stats[14] / 4, 1);
        int segmentsTotal = unit.stats[14] / segment;
        int filled = unit.stats[13] / segment;

        // Centres the dots under the unit. With filled 2 the three dots span 2*5+3 = 13 pixels, so
        // x starts 6 pixels left of posX.
        int x = unit.posX - (filled * 5 + 3) / 2;
        int y = unit.posY + offsetY;

        int color;
        // The lower half blends red toward yellow and the upper half yellow toward green. In the
        // example, 2*2 = 4 <= 4 gives step 4 of 4, which is pure yellow.
        if (2 * filled <= segmentsTotal) {
            color = blendColor(0xFFFF0000, 0xFFFFFF00, 2 * filled, segmentsTotal);
        } else {
            color = blendColor(0xFFFFFF00, 0xFF00FF00, 2 * filled - segmentsTotal, segmentsTotal);
        }

        graphics.setColor(color);
        // The loop runs filled + 1 times, so one dot is drawn even when filled is 0.
        for (int i = 0; i <= filled; i++) {
            graphics.fillRect(x, y, 3, 3);
            x += 5;
        }
    }

    /**
     * Converts game events into dirtyFlags bits for drawHud and counts down the message and flash
     * timers.
     */
    private static void updateFlags() {
        if (reloadInProgress) {
            dirtyFlags |= 4;
        }
        if (mapIconBlinking) {
            dirtyFlags |= 0x80;
        }
        if (score != shownScore) {
            // A score change starts a 6-frame flash. drawHud and drawScore alternate the palette
            // on scoreFlashTimer % 2, and drawHud keeps dirtyFlags set until the timer reaches 0.
            scoreFlashTimer = 6;
            dirtyFlags |= 0x20;
            shownScore = score;
        }
        // The clock is redrawn at most once every 8 time units, and never in currentMode 0 or 18.
        if (currentTime >= lastTime + 8 && currentMode != 18 && currentMode != 0) {
            dirtyFlags |= 0x10;
            lastTime = currentTime;
        }
        if (scoreFlashTimer > 0) {
            scoreFlashTimer--;
        }
        if (flashTimer > 0) {
            dirtyFlags |= 1;
            flashTimer--;
        }
    }

    // Redraws the parts of the HUD marked in dirtyFlags
    private static void drawHud(Graphics graphics) {
        textRenderer.setPalette(4);
        textRenderer.charSpacing = -1;

        if ((dirtyFlags & 1) != 0) {
            // A full panel redraw wipes the weapon icon, slot box and dialog icon, so their bits
            // (8, 4, 0x80) are set to repaint them in this same pass.
            dirtyFlags |= 0xC;
            graphics.setColor(0);
            graphics.fillRect(0, 128, 128, 32);
            graphics.setColor(12633280);
            graphics.drawRect(0, 128, 127, 31);
            dirtyFlags |= 0x8C;

            // The dialog icon is drawn only when mapEnabled is set, currentMode is not 11, gameState
            // is not 8, and either currentMode is not 0 or subState is at least 7.
            if ((currentMode != 0 || subState >= 7) && mapEnabled && currentMode != 11 && gameState != 8) {
                SpriteRenderer.instances[12].drawParts(17, 2, 158, 0);
            }

            if ((helperMode & 8) != 0) {
                SpriteRenderer.instances[12].drawParts(19, 127, 150, 0);
                if (flashTimer % 2 == 0) {
                    textRenderer.drawString(new StringBuffer().append("").append(animalCallsLeft).toString(), 114, 144, 2);
                }
            } else if ((helperMode & 4) != 0 && companionUnit != null && companionUnit.state == 0) {
                SpriteRenderer.instances[12].drawParts(18, 127, 150, 0);
            }
        }

        if ((dirtyFlags & 0x80) != 0) {
            // The bit is cleared before drawing. While mapIconBlinking stays set, updateFlags sets it
            // again every frame, so the icon blinks with bit 4 of frameCount.
            dirtyFlags &= ~0x80;

            if (mapEnabled && gameState != 8) {
                if (mapIconBlinking && (frameCount & 4) != 0) {
                    graphics.setColor(0);
                    graphics.fillRect(2, 146, 12, 12);
                } else {
                    SpriteRenderer.instances[12].drawParts(17, 2, 158, 0);
                }
            }
        }

        if ((dirtyFlags & 8) != 0) {
            short[] iconBounds = new short[4];
            // Measures the icon's box so only its area is cleared before redrawing: the fill is
            // centred on x 52 and ends at y 154, matching the drawParts call below.
            SpriteRenderer.instances[12].measurePartGroupBounds(iconBounds, 4 + currentWeapon, 64, 80, 0);
            graphics.setColor(0);
            graphics.fillRect(52 - (iconBounds[2] - iconBounds[0] >> 1), 154 - (iconBounds[3] - iconBounds[1]), iconBounds[2] - iconBounds[0], iconBounds[3] - iconBounds[1] - 1);
            SpriteRenderer.instances[12].drawParts(4 + currentWeapon, 52, 154, 0);
            dirtyFlags &= ~8;
        }

        if ((dirtyFlags & 4) != 0) {
            // The slot value box is repainted only when confirmation is pending or the whole panel
            // is being redrawn.
            if (reloadInProgress || (dirtyFlags & 1) != 0) {
                graphics.setColor(12633280);
                graphics.drawRect(90, 139, 16, 10);
                graphics.setColor(7705740);
                graphics.fillRect(91, 140, 15, 9);
                textRenderer.drawString(new StringBuffer().append("").append(weaponAmmo[currentWeapon]).toString(), 98, 141, 17);
            }
            if (currentMode != 4) {
                for (int slot = 0; slot < clipSizes[currentWeapon]; slot++) {
                    // Slots below ammoCounts[currentWeapon] use the filled icon set (12 + weapon),
                    // the rest use the empty set (8 + weapon).
                    if (slot < ammoCounts[currentWeapon]) {
                        SpriteRenderer.instances[12].drawParts(12 + currentWeapon, 50 + slot * 5, 151, 0);
                    } else {
                        SpriteRenderer.instances[12].drawParts(8 + currentWeapon, 50 + slot * 5, 151, 0);
                    }
                }
            }
            dirtyFlags &= ~4;
        }

        if ((dirtyFlags & 2) != 0) {
            // This assignment drops bit 2 and every other pending bit, including 1. It sets score
            // (0x20), or score, counter and clock (0x70) outside states 0 and 18, so those parts
            // are repainted later in this same call.
            dirtyFlags = 32;
            if (currentMode != 0 && currentMode != 18) {
                dirtyFlags = 112;
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 29);

            if (currentMode == 5) {
                graphics.setColor(0);
                graphics.drawRect(41, 4, 40, 5);
                graphics.setColor(16711680);
                graphics.fillRect(42, 5, 39, 4);
                textRenderer.drawString(getString(185), 2, 3, 20);
            }
            graphics.setColor(12633280);
            graphics.drawRect(0, 0, 127, 28);

            if (currentMode == 18) {
                textRenderer.drawString(new StringBuffer().append(getString(161)).append(" ").append(roundKills).append("/").append(roundGoal).toString(), 2, 4, 20);
                textRenderer.drawString(new StringBuffer().append(getString(162)).append(" ").append(enemiesLeft).append("/").append(enemiesSpawnable).toString(), 48, 4, 20);
            }
        }

        if ((dirtyFlags & 0x40) != 0) {
            if (currentMode != 5) {
                graphics.setColor(0);
                graphics.fillRect(44, 1, 40, 26);
            } else {
                graphics.setColor(0);
                graphics.fillRect(86, 1, 56, 26);
            }

            // Palette alternates between 4 and 7 while scoreFlashTimer counts down, so the counter
            // flashes with the score.
            textRenderer.setPalette(scoreFlashTimer % 2 == 0 ? 4 : 7);

            switch (currentMode) {
            case 1:
            case 6:
            case 7:
                textRenderer.drawString(new StringBuffer().append("").append(killCounts[0]).append("/").append(goalCount).toString(), 59, 11, 33);
                SpriteRenderer.instances[12].drawParts(0, SpriteRenderer.cursorX + 8, 11, 0);
                break;
            case 2:
                // The collected count is capped at birdGoal, so the display never shows more than
                // the total.
                textRenderer.drawString(new StringBuffer().append("").append(killCounts[1] > birdGoal ? birdGoal : killCounts[1]).append("/").append(birdGoal).toString(), 59, 11, 33);
                SpriteRenderer.instances[12].drawParts(3, SpriteRenderer.cursorX + 8, 9, 0);
                break;
            case 3:
                break;
            case 4:
                textRenderer.drawString(new StringBuffer().append("").append(killCounts[4]).append("/").append(goalCount).toString(), 59, 11, 33);
                SpriteRenderer.instances[12].drawParts(1, SpriteRenderer.cursorX + 8, 11, 0);
                break;
            case 5:
                textRenderer.drawString(new StringBuffer().append("").append(killCounts[0]).append("/").append(goalCount).toString(), 94, 11, 33);
                SpriteRenderer.instances[12].drawParts(0, SpriteRenderer.cursorX + 14, 11, 0);
                break;
            case 9:
            case 11:
                if (currentMode == 9 || lastMode == 9) {
                    textRenderer.drawString(new StringBuffer().append("").append(killCounts[2]).append("/").append(goalCount).toString(), 54, 11, 33);
                    SpriteRenderer.instances[12].drawParts(2, 74, 11, 0);
                }
                break;
            default:
                break;
            }
        }

        if ((dirtyFlags & 0x10) != 0) {
            drawClock(graphics);
        }

        if ((dirtyFlags & 0x20) != 0) {
            drawScore(graphics);
        }

        // Leader meter: 60 pixels tall at full scale. For example, meterValue 50 fills 30 pixels
        // from y 67 up toward the frame top.
        if (currentMode == 11 && BattleUnit.chasedUnit != null && BattleUnit.chasedUnit.state == 7) {
            screenGraphics.setColor(-16777216);
            screenGraphics.drawRect(4, 36, 10, 60);
            screenGraphics.setColor(-16711936);
            screenGraphics.fillRect(5, 97 - meterValue * 60 / 100, 9, meterValue * 60 / 100 - 1);
        }

        // Bits stay set while scoreFlashTimer is non-zero, so flashing parts keep being redrawn every
        // frame until the flash ends.
        if (scoreFlashTimer == 0) {
            dirtyFlags = 0;
        }

        textRenderer.setPalette(4);
        textRenderer.charSpacing = 0;
    }

    private static void drawClock(Graphics graphics) {
        textRenderer.setPalette(4);
        updateTimer();

        if (careerPlay && currentMode != 5 || currentMode == 20) {
            graphics.setColor(0);
            graphics.fillRect(22, 1, 20, 10);
            if (loadedLevelBlock == 4 && !mapEnabled) {
                return;
            }

            textRenderer.drawString(new StringBuffer().append("").append(minutes).toString(), 29, 3, 24);
            // clockSeconds is zero-padded to two digits, so minutes 3 and clockSeconds 7 draw "3" ending
            // at x 29 and ":07" starting there.
            textRenderer.drawString(new StringBuffer().append(":").append(clockSeconds < 10 ? new StringBuffer().append("0").append(clockSeconds).toString() : new StringBuffer().append("").append(clockSeconds).toString()).toString(), 29, 3, 20);
        } else {
            graphics.setColor(0);
            // Erases the bar beyond the clockTicks/timeLimit fraction of 39 pixels. For example, clockTicks
            // 13 of 39 keeps 13 pixels and clears 26 from x 55.
            int barWidth = 39 * clockTicks / timeLimit;
            graphics.fillRect(42 + barWidth, 5, 39 - barWidth, 4);
        }
    }

    private static void drawScore(Graphics graphics) {
        // The score is hidden whenever currentMode or lastMode is 5.
        if (currentMode != 5 && lastMode != 5) {
            graphics.setColor(0);
            if (currentMode == 18) {
                graphics.fillRect(106, 1, 20, 10);
            } else {
                graphics.fillRect(86, 1, 40, 10);
            }

            textRenderer.setPalette(scoreFlashTimer % 2 == 0 ? 4 : 7);
            int savedIndex = textRenderer.paletteIndex;

            // A negative score switches to palette 0, and the saved palette is restored after
            // drawing.
            if (score < 0) {
                textRenderer.setPalette(0);
            }

            textRenderer.drawString(new StringBuffer().append(getString(45))
                .append(formatNumber(currentMode == 18 ? score - levelStartScore : score))
                .append(getString(46)).toString(),
                126, 3, 24);
            textRenderer.setPalette(savedIndex);
        }
    }

    // Formats a value with thousands separators
    private static String formatNumber(int value) {
        // Any negative value takes this branch, so it prints without separators (for example
        // -5000).
        if (value < 1000) {
            return new StringBuffer().append("").append(value).toString();
        }
        if (value < 1000000) {
            return new StringBuffer().append("").append(value / 1000).append(",").append(value % 1000 / 100).append(value % 100 / 10).append(value % 10).toString();
        }
        // Each digit below the first group is printed on its own so zeros are kept. For example,
        // 1234567 gives "1,234,567" and 12045 gives "12,045".
        return new StringBuffer().append("").append(value / 1000000).append(",").append(value % 1000000 / 100000).append(value % 100000 / 10000).append(value % 10000 / 1000).append(",").append(value % 1000 / 100).append(value % 100 / 10).append(value % 10).toString();
    }

    /**
     * Queues a message. boxTop goes into messageTop and boxHeight into messageHeight. textId -1 restarts the
     * box with the existing text, and text 158 is built from two strings around bonusRound + 4.
     */
    private static void showMessage(int textId, int boxTop, int boxHeight) {
        if (textId != -1) {
            if (textId == 158) {
                messageText = new StringBuffer().append(getString(157)).append(bonusRound + 4).append(getString(158)).toString();
            } else {
                messageText = getString(textId);
            }
            messageHeight = boxHeight;
            messageTop = boxTop;
            // Wraps at width 125 here, but drawMessageBox wraps again at 118 before each draw.
            textRenderer.wrapText(messageText.getBytes(), 125);
        }
        messageState = 2;
    }

    // Message box states: 2 starts, 3 shows the next lines, 1 waits for a key, 4 closes
    private static void updateMessage() {
        if (messageText == null) {
            messageState = 0;
            return;
        }

        // The dialog icon is repainted every update while a message exists.
        dirtyFlags |= 0x80;

        switch (messageState) {
        case 1:
            // Either key mask advances by a page of four lines and returns to state 3, which
            // decides whether more lines remain.
            if ((inputBits & 0x900) != 0 || (inputBits & 0x4020) != 0) {
                messageLine += 4;
                messageWait = 0;
                messageState = 3;
            }
            messageWait++;
            break;
        case 2:
            messageLine = 0;
            messageState = 3;
            messageWait = 0;
            break;
        case 3:
            // Lines are shown while messageLine is below layout[0]. Once the pages run past it,
            // the text is dropped and state 4 closes the box.
            if (messageLine < SpriteRenderer.layout[0]) {
                messageState = 1;
            } else {
                messageText = null;
                messageState = 4;
            }
            break;
        case 4:
            messageState = 0;
            // Setting every bit forces a full HUD repaint over the area the box covered.
            dirtyFlags = -1;

            // In returnScene 9 the whole 128x160 screen is also blanked after the box closes.
            if (returnScene == 9) {
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 128, 160);
                screenGraphics.fillRect(0, 0, 128, 160);
            }

            clearKeys();
            break;
        }

        if (messageState == 0) {
            messageWait = 0;
        }
    }

    /**
     * Draws the open box: a filled band with border lines, a bobbing arrow and up to four wrapped
     * lines starting at messageLine.
     */
    private static void drawMessageBox() {
        if (messageState == 0 || messageState == 4 || messageText == null) {
            return;
        }

        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, messageTop, 128, messageHeight);
        screenGraphics.setColor(-4143936);
        screenGraphics.drawLine(0, messageTop - 1, 128, messageTop - 1);
        screenGraphics.drawLine(0, messageTop + messageHeight, 128, messageTop + messageHeight);

        int bob = 0;
        // The arrow sits 2 pixels higher for two ticks out of every four, so it bobs.
        if (frameTick % 4 < 2) {
            bob = -2;
        }

        drawArrow(screenGraphics, 64, messageTop + messageHeight - 2 + bob, 5, true);

        if (messageState == 3 || messageState == 1) {
            textRenderer.wrapText(messageText.getBytes(), 118);
            // On the last page, fewer than four lines remain, so text moves down 5 pixels per
            // missing line. For example, layout[0] 6 and messageLine 4 leave 2 lines and give a
            // slide of 10.
            int slide = SpriteRenderer.layout[0] - messageLine < 4 ? (4 - (SpriteRenderer.layout[0] - messageLine)) * 5 : 0;
            textRenderer.setPalette(4);
            textRenderer.drawWrappedText(messageText.getBytes(), SpriteRenderer.layout, 64, messageTop + 3 + slide, messageLine, 4, 17);
        }
    }

    /**
     * Draws size rows, where row i is 2i+1 pixels wide and centred on x. With up true the rows
     * stack upward, so the 1-pixel tip is at y and the widest row is above it; size 5 gives widths
     * 1 to 9.
     */
    private static void drawArrow(Graphics graphics, int x, int y, int size, boolean up) {
        graphics.setColor(-11539377);
        for (int i = 0; i < size; i++) {
            graphics.fillRect(x - i, y + (up ? -i : i), 2 * i + 1, 1);
        }
    }

    /**
     * Translates heldKeys into inputFlags bits and handles the special key. It does nothing while
     * a message is queued or shown.
     */
    private static void handleAimInput() {
        if (messageText != null) {
            return;
        }

        if ((heldKeys & 0x1092) != 0) {
            inputFlags |= 1;
        }

        if ((heldKeys & 0x2248) != 0) {
            inputFlags |= 2;
        }

        if ((heldKeys & 0x40e) != 0) {
            // While fading, the two key groups swap the 4 and 8 bits.
            inputFlags |= fading ? 8 : 4;
        }

        if ((heldKeys & 0xb80) != 0) {
            inputFlags |= fading ? 4 : 8;
        }

        if ((heldKeys & 0x80000) != 0) {
            dirtyFlags |= 1;
            if ((helperMode & 8) != 0) {
                if (animalCallsLeft > 0) {
                    // An extra actor spawns only when animalCallsLeft is positive and no BattleUnit is
                    // active. With no extras left a message is shown instead, and the key is
                    // cleared either way.
                    if (BattleUnit.activeCount == 0) {
                        spawnEntity(2, -1, -1, randomInt(100) < 50 ? 1 : 0);
                        lastAddedUnit.spawnAtEntrance();
                        flashTimer = 10;
                        // Horizontal position is stored shifted left by four, the same scale
                        // drawAimOverlay removes with >> 4, and offset from scrollX by (4r - 1) * 64.
                        lastAddedUnit.stats[0] = (short) ((scrollX + (4 * randomInt(2) - 1) * 64) << 4);
                        animalCallsLeft--;
                        dirtyFlags |= 1;
                    }
                } else {
                    showMessage(173, 57, 46);
                }
            }
            if ((helperMode & 4) != 0 && currentMode != 11 && companionUnit != null) {
                companionUnit.sendOut();
            }
            clearKeys();
        }

        if ((heldKeys & 1) != 0 && scopeActive && currentMode != 5) {
            // Restarting steadyTimer at 0 starts the bar animation in drawAimOverlay, which lasts until
            // the timer reaches 48.
            steadyTimer = 0;
        }

        updateWeapon();
    }

    // Draws the tile layers of one map cell, starting at the given layer
    private static void drawCell(int column, int row, int drawX, int drawY, int firstLayer) {
        for (int layer = firstLayer; layer < 3; layer++) {
            byte tileLayer;
            // Stage setting 2048 or 2, or currentMode 0, selects row 0 of blockTileLayers and the per-layer
            // renderers 7 to 9; any other case uses row 1 and renderer 18.
            if (stageTable[levelIndex][13] == 2048 || stageTable[levelIndex][13] == 2 || currentMode == 0) {
                tileLayer = blockTileLayers[0][layer + loadedLevelBlock * 3];
            } else {
                tileLayer = blockTileLayers[1][layer + loadedLevelBlock * 3];
            }

            if (tileLayer != -1) {
                // Cells are stored row-major with width layerWidths[sprite]. Indices outside the
                // layer's size are skipped, and tile value 255 means an empty cell.
                int index = column + row * layerWidths[tileLayer];
                if (index >= 0 && index < layerTileCounts[tileLayer]) {
                    int tile = tileData[tileLayer][index] & 0xFF;
                    if (tile != 255) {
                        // Unlike the blockTileLayers row choice above, lastMode 0 also selects the
                        // per-layer renderers here.
                        if (stageTable[levelIndex][13] == 2048 || stageTable[levelIndex][13] == 2 || currentMode == 0 || lastMode == 0) {
                            SpriteRenderer.instances[7 + layer].drawParts(tile, drawX, drawY, 0);
                        } else {
                            SpriteRenderer.instances[18].drawParts(tile, drawX, drawY, 0);
                        }
                    }
                }
            }
        }
    }

    // Draws map columns into the 13-column wrapping buffer
    private static void drawMapColumns(int startColumn, int count) {
        // Clamps the requested columns to the 13 visible ones starting at firstVisibleColumn; nothing
        // is drawn if none remain.
        int endColumn = startColumn + count;
        if (startColumn < firstVisibleColumn) {
            startColumn = firstVisibleColumn;
        }
        if (endColumn > firstVisibleColumn + 13) {
            endColumn = firstVisibleColumn + 13;
        }
        if (startColumn >= endColumn) {
            return;
        }

        // Column positions wrap every 13 columns of 11 pixels (143 pixels). Example:
        // firstVisibleColumn 20, firstColumnSlot 5 and startColumn 27 give (27 + 5 - 20) % 13 = 12, so x is
        // 132, and the next column wraps to 0.
        int baseX = ((startColumn + (firstColumnSlot - firstVisibleColumn)) % 13) * 11;
        if (count == 1) {
            int drawY = 0;
            // Map row 0 is never drawn; rows 1 to maxTileH-1 are stacked 11 pixels apart from y 0.
            for (int mapRow = 1; mapRow < maxTileH; mapRow++) {
                drawCell(startColumn % columnCount, mapRow, baseX, drawY, 0);
                drawY += 11;
            }
        } else {
            int x = baseX;
            for (int column = startColumn; column < endColumn; column++) {
                // Wraps x back into the 143-pixel strip once it passes the thirteenth column.
                if (x >= 143) {
                    x -= 143;
                }
                int drawY = 0;
                for (int mapRow = 1; mapRow < maxTileH; mapRow++) {
                    // The map column index wraps at columnCount, so columns beyond the map width
                    // repeat from the start.
                    drawCell(column % columnCount, mapRow, x, drawY, 0);
                    drawY += 11;
                }
                x += 11;
            }
        }
    }
    public static boolean fishHooked = false;
    public static boolean fishSighted = false;
    public static int distance = 0;
    public static int shakeX;
    public static int shakeY;
    public static int cameraX;
    public static int cameraY;
    public static int cameraX2;
    public static int reserveAmmo;
    public static int scrollOffset;
    public static int stageTimer;
    public static int accelX;
    public static int cursorY;
    public static int targetX;
    public static int downNumber;
    public static int coinTotal;
    public static int scoredCount;
    public static int cooldownTimer;
    public static boolean switchingWeapon;
    /**
     * Cleared and rebuilt every frame by updateFrame from each live kind-2 sprite's stats[4], so
     * that stat must stay within 0..2.
     */
    public static boolean[] slotUsed = new boolean[3];
    public static BattleUnit targetArrow;
    public static SpriteRenderer backdrop;
    public static byte[] mapData;
    /**
     * Map cell of the last updateView call; -1 in both forces a full redraw on the next call.
     */
    public static int lastCellX;
    public static int lastCellY;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;

    /**
     * Queues every 11-pixel cell that the rectangle rect {left, top, right, bottom} touches,
     * after shifting it by the scroll, so drawMarkedTiles repaints those cells this frame. The
     * area is clipped to the 13x9 grid, and anything starting right of x 143 or below y 99 is
     * ignored.
     */
    public static void fillTileRegion(int tileId, short[] rect) {
        // Stored plus one so that 0 in gridCells can mean an empty cell.
        tileId++;
        int left = rect[0];
        int top = rect[1];
        int right = rect[2];
        int bottom = rect[3];
        int width = right - left;
        int height = bottom - top;
        // x is shifted by scrollX modulo 11 because the grid is aligned to the scrolled cell
        // boundary; y is shifted by the full scrollY.
        int x = left + scrollX % 11;
        int y = top + scrollY;
        int offsetX;
        int offsetY;
        // When the rectangle starts off the left or top edge, the overhang is cut from its size
        // and the start is pinned to 0.
        if (x < 0) {
            width += x;
            offsetX = 0;
        } else {
            offsetX = x;
        }
        if (y < 0) {
            height += y;
            offsetY = 0;
        } else {
            offsetY = y;
        }
        // Widening by the offset into the first cell plus 10 rounds the size up to every cell
        // touched. For example, left 5 and width 11 give 11+5+10 = 26, so 26/11 = 2 cells (0 and
        // 1), covering pixels 5..15.
        width += offsetX % 11 + 11 - 1;
        height += offsetY % 11 + 11 - 1;
        if (width <= 0 || height <= 0) {
            return;
        }
        // 143 and 99 are the grid's pixel extents, so a start past them touches no cell.
        if (offsetX > 143) {
            return;
        }
        if (offsetY > 99) {
            return;
        }
        int col = offsetX / 11;
        int row = offsetY / 11;
        int cols = width / 11;
        int rows = height / 11;
        // Clamps the span so that col + cols stays at most 13 and row + rows at most 9, keeping
        // the writes below inside gridCells.
        if (col + cols > 13) {
            cols = 13 - col;
        }
        if (row + rows > 9) {
            rows = 9 - row;
        }
        // Raising this flag is what makes the next drawMarkedTiles call do any work.
        tilesQueued = true;
        int rr = 0;
        while (rr < rows) {
            int cc = 0;
            while (cc < cols) {
                gridCells[row + rr][col + cc] = (byte) tileId;
                cc++;
            }
            rr++;
        }
    }

    /**
     * Repaints every queued cell in gridCells through drawCell and clears it, so each queued tile
     * is drawn once. Because drawAimView calls this after the sprites, these tiles are drawn over
     * them.
     */
    private static void drawMarkedTiles() {
        if (!tilesQueued) {
            return;
        }
        int drawY = 29;
        int baseCol = scrollX / 11;
        int row = 0;
        while (row < 9) {
            // Each row starts at minus the sub-cell scroll, so column 0 lines up with the partly
            // visible left cell.
            int drawX = -(scrollX % 11);
            for (int col = 0; col < 13; col++) {
                byte tile = gridCells[row][col];
                if (tile > 0) {
                    // The map column wraps by columnCount, so columnCount must be positive. Screen
                    // y starts at 29, the top of the play window, less scrollY.
                    drawCell((baseCol + col) % columnCount, row + 1, drawX + 0, drawY - scrollY, tile);
                    gridCells[row][col] = 0;
                }
                drawX += 11;
            }
            drawY += 11;
            row++;
        }
        tilesQueued = false;
    }

    /**
     * Sets the clip and draws the whole backgroundImage offset by (imageX, imageY) with anchor 0
     * (top-left), so only the part inside the clip appears. The clip is left in place for the
     * caller.
     */
    private static void drawClipped(Graphics graphics, int x, int y, int w, int h, int imageX, int imageY) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(backgroundImage, imageX, imageY, 0);
    }

    /**
     * Keeps backgroundImage, a 13-column ring of 11-pixel columns (143 px) drawn through
     * backBufferGraphics, in step with scrollX. It then copies it to the screen's play window in
     * one or two clipped pieces. Only newly exposed columns are redrawn, unless redrawAllColumns is set
     * or the jump is 13 columns or more.
     */
    private static void drawScrollingMap() {
        Graphics g = screenGraphics;
        SpriteRenderer.setGraphics(backBufferGraphics);
        drawnScrollX = scrollX;
        boolean redrawAll = redrawAllColumns;
        if (!redrawAll) {
            // delta is how far the view has moved from the drawn left edge.
            int delta = drawnScrollX - firstColumnX;
            if (delta < 0) {
                // Moving left rounds up to whole columns: delta -5 gives (5+10)/11 = 1 column, and
                // delta -12 gives 2.
                int steps = (-delta + 10) / 11;
                // A jump of a full ring or more cannot be patched column by column, so everything
                // is redrawn instead.
                if (steps >= 13) {
                    redrawAll = true;
                } else {
                    firstVisibleColumn -= steps;
                    firstColumnX -= steps * 11;
                    if (firstVisibleColumn < 0) {
                        firstVisibleColumn += columnCount;
                    }
                    firstColumnSlot -= steps;
                    if (firstColumnSlot < 0) {
                        firstColumnSlot += 13;
                    }
                    drawMapColumns(firstVisibleColumn, steps);
                }
            } else if (delta > 15) {
                int steps = (delta - 1) / 11;
                if (steps >= 13) {
                    redrawAll = true;
                } else {
                    firstVisibleColumn += steps;
                    firstColumnX += steps * 11;
                    if (firstVisibleColumn >= columnCount) {
                        firstVisibleColumn -= columnCount;
                    }
                    firstColumnSlot += steps;
                    if (firstColumnSlot >= 13) {
                        firstColumnSlot -= 13;
                    }
                    // The new columns are the last steps of the 13 now covered, counted from the
                    // new firstVisibleColumn.
                    drawMapColumns(firstVisibleColumn + 13 - steps, steps);
                }
            }
        }
        if (redrawAll) {
            // Java's % keeps the sign, so a negative scroll is pulled back into 0..columnCount-1
            // on the next line.
            firstVisibleColumn = drawnScrollX / 11 % columnCount;
            if (firstVisibleColumn < 0) {
                firstVisibleColumn += columnCount;
            }
            firstColumnX = firstVisibleColumn * 11;
            firstColumnSlot = 0;
            drawMapColumns(firstVisibleColumn, 13);
        }
        // offset is the ring-buffer x that maps to screen x 0: the slot of the left edge plus the
        // drift since it was drawn, wrapped back by 143.
        int base = firstColumnSlot * 11;
        int offset = firstColumnSlot * 11 - firstColumnX + drawnScrollX;
        if (offset > 143) {
            offset -= 143;
        }
        // the background is a ring buffer: draw it whole or in two pieces around the seam
        boolean single = offset >= base && offset > 15 ? false : true;
        if (single) {
            // A single piece covers the whole 128x99 window, shifted left by offset and up by
            // scrollY.
            drawClipped(g, 0, 29, 128, 99, 0 - offset, 29 - scrollY);
        } else {
            // split is the width of the ring left of the seam; the second piece fills the rest of
            // the window.
            int split = 143 - offset;
            drawClipped(g, 0, 29, split, 99, 0 - offset, 29 - scrollY);
            drawClipped(g, 0 + split, 29, 128 - split, 99, 0 + split, 29 - scrollY);
        }
        // Points SpriteRenderer back at the screen so later sprite drawing does not land in the
        // back buffer.
        SpriteRenderer.setGraphics(screenGraphics);
        redrawAllColumns = false;
    }

    /**
     * Allocates the 143x110 wrapping tile buffer, which is 13x10 cells of 11 px. The view
     * rectangle matches the 128x99 play window at y 29.
     */
    private static void createBuffer() {
        bufferImage = Image.createImage(143, 110);
        bufferGraphics = bufferImage.getGraphics();
        // The -1 cell coordinates make the next updateView take its full-redraw branch.
        lastCellX = -1;
        lastCellY = -1;
        drawnViewX = -1;
        drawnViewY = -1;
        viewX = 0;
        viewY = 29;
        viewWidth = 128;
        viewHeight = 99;
    }

    /**
     * After this, createBuffer must run before updateView or drawBuffer, because redrawTileRect
     * draws through bufferGraphics.
     */
    private static void releaseBuffer() {
        bufferGraphics = null;
        bufferImage = null;
    }

    // Redraws only the tile strips that scrolled into view since the last call.
    private static void updateView(int newX, int newY) {
        // Converts pixels to 11-pixel cells; the old cell comes from the last drawn pixel
        // position.
        int cellX = newX / 11;
        int cellY = newY / 11;
        int oldCellX = drawnViewX / 11;
        int oldCellY = drawnViewY / 11;
        // Within the same cell nothing new is exposed, so only the pixel position is recorded.
        if (cellX == lastCellX && cellY == lastCellY) {
            drawnViewX = newX;
            drawnViewY = newY;
            return;
        }
        // On the first call, or after a jump of a full buffer width (13) or height (10), the whole
        // 13x10 area at the new cell is redrawn.
        if ((lastCellX == -1 && lastCellY == -1) || Math.abs(cellX - oldCellX) >= 13 || Math.abs(cellY - oldCellY) >= 10) {
            redrawTileRect(cellX, cellY, cellX + 13, cellY + 10);
        } else {
            // For smaller moves, the method works out the column strip and the row strip exposed
            // between the old and new cells, using the lower and higher of the two positions on
            // each axis.
            int leftCellX = newX >= drawnViewX ? oldCellX : cellX;
            int topCellY = newY >= drawnViewY ? oldCellY : cellY;
            int rightCellX = cellX + oldCellX - leftCellX;
            int bottomCellY = cellY + oldCellY - topCellY;
            int columnStripLeft = drawnViewX < newX ? leftCellX + 13 : leftCellX;
            int columnStripRight = columnStripLeft - leftCellX + rightCellX;
            // If a strip's bounds coincide while the view moved, one bound is nudged so the range
            // covers one column rather than none.
            if (columnStripLeft == columnStripRight) {
                if (newX > drawnViewX) {
                    columnStripLeft--;
                } else if (newX < drawnViewX) {
                    columnStripRight++;
                }
            }
            int columnStripTop = drawnViewY <= newY ? bottomCellY : topCellY;
            // First redraw: the column strip, spanning 10 rows.
            redrawTileRect(columnStripLeft, columnStripTop, columnStripRight, columnStripTop + 10);
            int rowStripLeft = rightCellX;
            int rowStripRight = leftCellX + 13;
            int rowStripTop = drawnViewY < newY ? topCellY + 10 : topCellY;
            int rowStripBottom = drawnViewY < newY ? bottomCellY + 10 : bottomCellY;
            if (rowStripTop == rowStripBottom) {
                if (newY > drawnViewY) {
                    rowStripTop--;
                } else if (newY < drawnViewY) {
                    rowStripBottom++;
                }
            }
            // Second redraw: the row strip, handled with the same one-row widening rule.
            redrawTileRect(rowStripLeft, rowStripTop, rowStripRight, rowStripBottom);
        }
        // Recording the cell and pixel position here is what lets the next call compare against
        // this frame.
        lastCellX = cellX;
        lastCellY = cellY;
        drawnViewX = newX;
        drawnViewY = newY;
    }

    /**
     * Draws the map cells in the half-open range [x1,x2) x [y1,y2) into the wrapping buffer. Only
     * the upper bounds are clamped to the map size, and an empty range returns early.
     */
    private static void redrawTileRect(int x1, int y1, int x2, int y2) {
        if (x2 > mapColumns) {
            x2 = mapColumns;
        }
        if (y2 > mapHeight) {
            y2 = mapHeight;
        }
        // If either range is empty there is nothing to draw, so the clip is never reset.
        if (x1 == x2 || y1 == y2) {
            return;
        }
        bufferGraphics.setClip(0, 0, 143, 110);
        for (int x = x1; x < x2; x++) {
            for (int y = y1; y < y2; y++) {
                // mapData is row-major with mapColumns cells per row; & 0xff reads the byte as a
                // tile id from 0 to 255.
                int tile = mapData[y * mapColumns + x] & 0xff;
                // Each cell lands at its position modulo the buffer size, so map column 14 (154
                // px) wraps to buffer x 11.
                int px = (x * 11) % 143;
                int py = (y * 11) % 110;
                drawTile(bufferGraphics, tile, px, py);
            }
        }
    }

    /**
     * Points the shared SpriteRenderer at graphics before drawing, and leaves it pointed there
     * when it returns.
     */
    private static void drawTile(Graphics graphics, int tile, int px, int py) {
        SpriteRenderer.setGraphics(graphics);
        backdrop.drawParts(tile, px, py, 0);
    }

    /**
     * Copies the wrapped buffer to the screen as four quadrants split at the scroll offset. For
     * example, bufferX 150 gives offX 7, so the parts are 136 and 7 pixels wide.
     */
    private static void drawBuffer() {
        int offX = bufferX % 143;
        int offY = bufferY % 110;
        int leftW = 143 - offX;
        int rightW = 143 - leftW;
        int topH = 110 - offY;
        int bottomH = 110 - topH;
        // Screen y 29 is the top of the play window; the four calls cover the top-left, top-right,
        // bottom-left and bottom-right quadrants.
        drawBufferPart(0, 29, leftW, topH, 0 - offX, 29 - offY);
        drawBufferPart(0 + leftW, 29, rightW, topH, 0 + leftW, 29 - offY);
        drawBufferPart(0, 29 + topH, leftW, bottomH, 0 - offX, 29 + topH);
        drawBufferPart(0 + leftW, 29 + topH, rightW, bottomH, 0 + leftW, 29 + topH);
    }

    /**
     * Clips the part's rectangle against the view rectangle from createBuffer, and returns when
     * nothing of it is left inside.
     */
    private static void drawBufferPart(int x, int y, int w, int h, int destX, int destY) {
        int sx = x;
        int sy = y;
        int sw = w;
        int sh = h;
        if (sx < viewX) {
            sw = sw - viewX + sx;
            sx = viewX;
        }
        if (sy < viewY) {
            sh = sh - viewY + sy;
            sy = viewY;
        }
        if (sx + sw > viewX + viewWidth) {
            sw = viewX + viewWidth - sx;
        }
        if (sy + sh > viewY + viewHeight) {
            sh = viewY + viewHeight - sy;
        }
        // The clipped width and height only decide whether the part is drawn at all.
        if (sw <= 0 || sh <= 0) {
            return;
        }
        // (destX, destY) is the image's top-left corner.
        screenGraphics.drawImage(bufferImage, destX, destY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Builds one frame in a fixed order: background, sprites, queued tiles, companionUnit, shake cleanup,
     * overlay or board, target hint, HUD, message and final overlay. Later steps draw over earlier
     * ones.
     */
    private static void drawAimView() {
        drawScrollingMap();
        screenGraphics.setClip(0, 29, 128, 99);
        BattleUnit sprite = unitListHead;
        // While shakeTicks is positive, the sprite layer is offset by a random amount in each axis
        // for this frame.
        if (shakeTicks > 0) {
            shakeX = randomRange(-3, 3);
            shakeY = randomRange(-3, 3);
            screenGraphics.translate(shakeX, shakeY);
        }
        while (sprite != null) {
            sprite.draw(screenGraphics);
            sprite = sprite.next;
        }
        // Queued tiles are drawn after the sprites, so they cover them.
        drawMarkedTiles();
        // companionUnit is drawn here only when both companionUnit.next and previous are null.
        if (companionUnit != null && companionUnit.next == null && companionUnit.previous == null) {
            companionUnit.draw(screenGraphics);
        }
        // Undoes the translate and paints black bars over the edges the shake left exposed, then
        // uses up one shake tick.
        if (shakeTicks > 0) {
            shakeTicks--;
            screenGraphics.translate(-shakeX, -shakeY);
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 128, 99);
            if (shakeX >= 0) {
                screenGraphics.fillRect(0, 0, shakeX, 160);
            } else {
                screenGraphics.fillRect(128 + shakeX, 0, -shakeX, 160);
            }
            if (shakeY >= 0) {
                screenGraphics.fillRect(0, 0, 128, shakeY);
            } else {
                screenGraphics.fillRect(0, 160 + shakeY, 128, -shakeY);
            }
            shakeY = 0;
            shakeX = 0;
        }
        // Uses the same condition as updateAimView's choice of updateFishingRound over handleAimInput, so the
        // state overlay is drawn exactly when that state machine runs.
        if (currentMode == 4 || subState == 14 || subState == 15) {
            drawFishingOverlay(screenGraphics);
        } else {
            drawAimOverlay(screenGraphics);
        }
        if (loadedLevelBlock != 2 && currentMode != 5 && currentMode != 18 && currentMode != 4) {
            drawTargetHint();
        }
        // gameState 10 blanks the bottom 32 rows instead of drawing the HUD.
        if (gameState == 10) {
            screenGraphics.setColor(0xFF000000);
            screenGraphics.fillRect(0, 128, 128, 32);
        } else {
            screenGraphics.setClip(0, 0, 128, 160);
            drawHud(screenGraphics);
        }
        drawMessageBox();
        drawKeys(screenGraphics, 12, 44);
    }

    /**
     * Advances the world by one frame. The player moves first, then every unitListHead advances
     * before any of them runs update, so all updates see this frame's advanced positions.
     * Afterwards the target, slot, exit, partner and enemy-in-view flags are recomputed from
     * scratch.
     */
    private static void updateFrame() {
        updateCrosshair();
        BattleUnit sprite = unitListHead;
        while (sprite != null) {
            sprite.advance();
            sprite = sprite.next;
        }
        // A second pass over the list, so update always runs after every sprite's advance.
        sprite = unitListHead;
        while (sprite != null) {
            sprite.update();
            sprite = sprite.next;
        }
        targetArrow.update();
        updateFlags();
        targetSprite = findClosestSprite(false);
        sprite = unitListHead;
        // These flags hold only for the current frame, so they are cleared before the scan sets
        // them again.
        for (int i = 0; i < 3; i++) {
            slotUsed[i] = false;
        }
        waveUnitActive = false;
        enemyInView = false;
        while (sprite != null) {
            boolean onScreen = sprite.onScreen;
            if (sprite.kind == 2 && onScreen && sprite.alive) {
                if ((sprite.isDefensive() && sprite.stats[25] != 0) || sprite.state == 8) {
                    // Marks the slot named by stats[4] when the sprite is defensive with stats[25]
                    // set, or when it is in state 8.
                    slotUsed[sprite.stats[4]] = true;
                }
                // Links companionUnit to a live kind-2 sprite that shares its stats[4], unless the
                // current partner already shares it. canChase is set to the opposite of that
                // sprite's isActive.
                if (companionUnit != null && companionUnit.state != 3 && sprite.stats[4] == companionUnit.stats[4]
                        && (companionUnit.partner == null || companionUnit.partner.stats[4] != companionUnit.stats[4])) {
                    companionUnit.partner = sprite;
                    BattleUnit.canChase = !sprite.isActive();
                }
            }
            if (sprite.kind == 6 && onScreen) {
                waveUnitActive = true;
            }
            // Stops testing once one active combatant within 10 units of the player is found.
            if (!enemyInView && sprite.isCombatant() && sprite.isActive() && sprite.isNearPlayer(10, 10)) {
                enemyInView = true;
            }
            sprite = sprite.next;
        }
    }

    /**
     * Builds a sprite of the given kind from spawn data and, for kind 2, sets its tier value
     * (stats[12]) and its stats[29] flag. The new BattleUnit is not kept directly; the method
     * configures and returns whatever lastAddedUnit holds afterwards.
     */
    private static BattleUnit spawnEntity(int kind, int x, int lane, int tier) {
        new BattleUnit(BattleUnit.createSpawnData(kind, x, lane));
        switch (kind) {
            case 2:
                // A negative tier asks for a random tier from randomInt(4).
                if (tier < 0) {
                    tier = randomInt(4);
                }
                // Tiers 2 and 3 set stats[29] to 1, except when currentMode is 3, where it stays 0.
                if (currentMode == 3) {
                    lastAddedUnit.stats[29] = 0;
                } else {
                    lastAddedUnit.stats[29] = (short) (tier >= 2 ? 1 : 0);
                }
                // Each tier draws stats[12] from its own range; tier 3 is fixed at 250. For
                // example, tier 1 gives a value in 125..184.
                switch (tier) {
                    case 0:
                        lastAddedUnit.stats[12] = (short) randomRange(85, 124);
                        break;
                    case 1:
                        lastAddedUnit.stats[12] = (short) randomRange(125, 184);
                        break;
                    case 2:
                        lastAddedUnit.stats[12] = (short) randomRange(185, 249);
                        break;
                    case 3:
                        lastAddedUnit.stats[12] = 250;
                        break;
                    default:
                        break;
                }
                // On stages whose stageTable entry 13 is neither 2048 nor 2, any currentMode other
                // than 0 forces stats[29] to 1 whatever the tier.
                if (stageTable[levelIndex][13] != 2048 && stageTable[levelIndex][13] != 2 && currentMode != 0) {
                    lastAddedUnit.stats[29] = 1;
                }
                // Each kind-2 spawn adds to exactly one of the two counters, chosen by the final
                // stats[29].
                if (lastAddedUnit.stats[29] == 1) {
                    BattleUnit.trackedCount++;
                } else {
                    BattleUnit.enemyCount++;
                }
                playSound(-2);
                break;
            case 6:
                playSound(-2);
                break;
            default:
                break;
        }
        return lastAddedUnit;
    }

    /**
     * Repeated requests for the current pending state are ignored, so the value from the first
     * request is kept. Setting state 3 with 5 and then state 3 with 9 leaves delayTicks at 5.
     */
    private static void setPendingState(int scene, int delay) {
        if (delayScene == scene) {
            return;
        }
        delayScene = scene;
        delayTicks = delay;
    }

    /**
     * Runs one game step. It bumps the frame counters and clears the per-frame input bits and
     * actors, then, unless currentMode is -1, routes input and runs updateFrame. It then handles
     * the dialog exit and the 0x8000 key before calling updateModeRules.
     */
    private static void updateAimView() {
        frameCount++;
        currentTime++;
        updateMessage();
        // The low four bits of inputFlags are rebuilt every frame by updateFishingRound, so they
        // are cleared first.
        inputFlags &= ~0xF;
        shotFired = false;
        // Only the first actorCount slots are cleared.
        for (int i = 0; i < actorCount; i++) {
            actors[i] = null;
        }
        if (currentMode != -1) {
            if (currentMode == 4 || subState == 14 || subState == 15) {
                updateFishingRound();
            } else {
                handleAimInput();
            }
            updateFrame();
            // Leaving the dialog switches to scene 9 and returns at once, which skips the
            // bulletCount step and updateModeRules for this frame.
            if (mapEnabled && (inputBits & 0x10000) != 0 && currentMode != 11) {
                setScene(9);
                return;
            }
            mapIconBlinking = isAreaCleared();
        }
        // bulletCount falls by 2 per frame while it is above lastEvent, so it can end one below
        // it.
        if (lastEvent < bulletCount) {
            bulletCount -= 2;
        }
        // This key saves the current state, switches to scene 10, opens menu 16 and clears the
        // keys.
        if ((heldKeys & 0x8000) != 0) {
            pushState();
            setScene(10);
            openMenu(16, 1);
            clearKeys();
        }
        // updateModeRules runs last, after the scene changes above.
        updateModeRules();
    }

    /**
     * Starts reloading the current weapon, with the first round arriving after
     * reloadDelays[currentWeapon] frames. Reloading always clears scopeActive.
     */
    private static void startReload() {
        reloadInProgress = true;
        reloadCountdown = reloadDelays[currentWeapon];
        if (scopeActive) {
            scopeActive = false;
        }
    }

    /**
     * Only forwards to performSpecialAttack; updateFishingRound calls it at the end of most steps.
     */
    private static void attackAtLineEnd() {
        performSpecialAttack();
    }

    /**
     * Handles weapon switching, the hold-to-reload timer, firing and gradual reloading, all
     * through the shared static weapon state, one frame per call.
     */
    private static void updateWeapon() {
        int oldWeapon;
        int tries;
        // Weapon cycling is disabled in difficulties 11, 18 and 4.
        if ((releasedKeys & 0x40000) != 0 && currentMode != 11 && currentMode != 18 && currentMode != 4) {
            oldWeapon = currentWeapon;
            tries = 0;
            // Steps to the next weapon and keeps going while the weapon is not allowed. In hard
            // mode with a non-zero currentMode, weapons whose stageTable entry is 0 are skipped
            // with no try limit, so at least one entry must be nonzero. Otherwise weapons without
            // their ammoMask bit are skipped, at most 4 tries. For example, weapon 0 with ammoMask
            // 0b0101 skips 1 and stops at 2.
            while (true) {
                currentWeapon = (currentWeapon + 1) % 4;
                tries++;
                boolean skipWeapon;
                if (careerPlay && currentMode != 0) {
                    skipWeapon = stageTable[levelIndex][2 + currentWeapon] == 0;
                } else {
                    skipWeapon = (enabledWeaponMask & (1 << currentWeapon)) == 0 && tries < 4;
                }
                if (!skipWeapon) {
                    break;
                }
            }
            // A real switch shows the HUD for 16 frames (frameCount reset here, cleared below). It
            // starts a reload if the new weapon is empty, and makes scopeActive true only for a
            // loaded weapon 3.
            if (oldWeapon != currentWeapon) {
                switchingWeapon = true;
                reloadInProgress = ammoCounts[currentWeapon] == 0;
                frameCount = 0;
                boolean scopeWasActive = scopeActive;
                scopeActive = currentWeapon == 3 && !reloadInProgress;
                if (scopeWasActive != scopeActive) {
                    steadyTimer = 48;
                }
                if (reloadInProgress) {
                    startReload();
                }
                clearKeys();
            }
            dirtyFlags |= 0x1;
        }
        // Switch input is ignored while the HUD is showing, because the fire branch below checks
        // switchingWeapon.
        if (switchingWeapon && frameCount >= 16) {
            switchingWeapon = false;
        }
        if (steadyTimer < 48) {
            steadyTimer++;
        }
        // While the 0x4020 keys are held and no reload is running, a fresh press resets the timer
        // to 6. Holding counts it down, so a reload starts after about 6 frames of holding.
        if ((heldKeys & 0x4020) != 0 && !reloadInProgress) {
            if ((inputBits & 0x4020) != 0) {
                reloadCountdown = 6;
            }
            reloadCountdown--;
            if (reloadCountdown <= 0) {
                startReload();
                clearKeys();
            }
        }
        // A press picks an action: 0 resets companionUnit's target, -1 runs the kind-8 interaction,
        // and anything else fires.
        if ((releasedKeys & 0x4020) != 0) {
            int action = crosshairFrame();
            if (!switchingWeapon && (!reloadInProgress || action == 0)) {
                switch (action) {
                    case 0:
                        if (companionUnit != null) {
                            companionUnit.sendOut();
                            dirtyFlags |= 0x1;
                        }
                        break;
                    case -1:
                        // Only when the active weapon is 8 and the target is of kind 8. Flag 0x400
                        // is set on baseSprite, and if baseSprite also has flag 0x40, on every
                        // kind-8 sprite, which also gets stats[13] set to -1.
                        if (getEffectiveMode() == 8 && targetSprite.kind == 8) {
                            baseSprite.flags |= 0x400;
                            if ((baseSprite.flags & 0x40) != 0) {
                                messageId = 130;
                                BattleUnit s = unitListHead;
                                while (s != null) {
                                    if (s.kind == 8) {
                                        s.flags |= 0x400;
                                        s.stats[13] = -1;
                                    }
                                    s = s.next;
                                }
                            } else {
                                messageId = 129;
                            }
                            setScene(8);
                        }
                        break;
                    default:
                        if (ammoCounts[currentWeapon] > 0) {
                            // oldWeapon is reused here as an extra gap of 4 for weapon 0. The
                            // attack fires only when frameTick has passed lastShotTick by more than
                            // that gap.
                            oldWeapon = 0;
                            if (currentWeapon == 0) {
                                oldWeapon = 4;
                            }
                            if (lastShotTick + oldWeapon < frameTick) {
                                performAttack();
                            }
                            // Emptying the magazine starts a reload automatically when reserve
                            // rounds remain.
                            if (ammoCounts[currentWeapon] == 0) {
                                if (currentWeapon == 2) {
                                    dirtyFlags |= 0x8;
                                }
                                if (weaponAmmo[currentWeapon] > 0) {
                                    startReload();
                                }
                            }
                        }
                        break;
                }
            }
        }
        // Each reloadDelays[w] frames, one round moves from reserve to loaded, until loaded reaches
        // clipSizes[w] or the reserve runs out. For weapon 0, going from empty to 4 takes 4 x
        // 6 = 24 frames.
        if (reloadInProgress) {
            if (ammoCounts[currentWeapon] < clipSizes[currentWeapon] && weaponAmmo[currentWeapon] > 0) {
                reloadCountdown--;
                if (reloadCountdown <= 0) {
                    weaponAmmo[currentWeapon]--;
                    ammoCounts[currentWeapon]++;
                    reloadCountdown = reloadDelays[currentWeapon];
                }
            } else {
                reloadInProgress = false;
                scopeActive = currentWeapon == 3;
            }
        }
        // Counts down to 0 and stays there.
        if (cooldownTimer > 0) {
            cooldownTimer--;
        }
    }

    /**
     * Runs the round sequence used when currentMode is 4 or subState is 14 or 15. It first turns
     * held keys into inputFlags bits, then advances the step stored in fishingStep. Most steps end by
     * calling attackAtLineEnd.
     */
    private static void updateFishingRound() {
        // While messageText is set, the state machine is frozen and attackAtLineEnd is not called.
        if (messageText != null) {
            return;
        }
        // Several key masks fold into inputFlags bits 0x1 and 0x2.
        if ((heldKeys & 0x1092) != 0) {
            inputFlags |= 0x1;
        }
        if ((heldKeys & 0x2248) != 0) {
            inputFlags |= 0x2;
        }
        // While fading is set, these two key groups swap the 0x4 and 0x8 bits.
        if ((heldKeys & 0x40E) != 0) {
            if (fading) {
                inputFlags |= 0x8;
            } else {
                inputFlags |= 0x4;
            }
        }
        if ((heldKeys & 0xB80) != 0) {
            if (fading) {
                inputFlags |= 0x4;
            } else {
                inputFlags |= 0x8;
            }
        }
        // Steps 0 to 3 prepare the round, wait for fishSighted to be set, wait for a press (which also
        // sets a line from renderer 14's part offsets), and then count castAnimFrame up to renderer
        // 14's module value before entering step 4 with awaitingBite set.
        switch (fishingStep) {
            case 0:
                resetFishingState();
                fishingStep = 1;
                break;
            case 1:
                if (fishSighted) {
                    fishingStep = 2;
                }
                break;
            case 2:
                if (!fishSighted) {
                    fishingStep = 0;
                }
                // Step 2 goes back to step 0 if fishSighted clears, but a press in the same frame
                // overrides that and moves to step 3.
                if ((releasedKeys & 0x4020) != 0) {
                    fishingStep = 3;
                    lineStartX = 0 + SpriteRenderer.instances[14].getPartOffsetX(35, 3);
                    lineStartY = 141 + SpriteRenderer.instances[14].getPartOffsetY(35, 3);
                    lineOffsetX = lineStartX;
                    lineOffsetY = lineStartY + 35;
                }
                break;
            case 3:
                if (currentWeapon == 2) {
                    playSound(4);
                }
                // The count runs one per frame, so step 3 lasts about as many frames as the module
                // value.
                if (SpriteRenderer.instances[14].getModuleCount(1) > castAnimFrame) {
                    castAnimFrame++;
                } else {
                    castAnimFrame = 0;
                    fishingStep = 4;
                    awaitingBite = true;
                }
                break;
            case 4:
                // Step 4 checks, in order: enough successes ends the sequence (step 5); no reserve
                // ends it as failed (step 6); a miss uses up a round and restarts at step 0; and a
                // score awards one success.
                if (killCounts[4] >= goalCount) {
                    if (activeEntity != null) {
                        activeEntity.stats[6] = 14;
                    }
                    fishingStep = 5;
                    clearKeys();
                    return;
                } else if (weaponAmmo[currentWeapon] <= 0) {
                    if (activeEntity != null) {
                        activeEntity.stats[6] = 14;
                    }
                    fishingStep = 6;
                    clearKeys();
                    return;
                } else if (lineMarkerPos < 0 && awaitingBite) {
                    if (activeEntity != null) {
                        activeEntity.stats[6] = 14;
                    }
                    fishSighted = false;
                    weaponAmmo[currentWeapon]--;
                    reloadInProgress = true;
                    reloadCountdown = reloadDelays[currentWeapon];
                    fishingStep = 0;
                    clearKeys();
                    return;
                } else if (lineOutYards < 0 && fishHooked) {
                    pendingExperience += 4;
                    killCounts[4]++;
                    weaponAmmo[currentWeapon]--;
                    reloadInProgress = true;
                    reloadCountdown = reloadDelays[currentWeapon];
                    scoredCount++;
                    dirtyFlags |= 0x40;
                    flashTimer = 6;
                    if (currentMode == 4) {
                        // Only currentMode 4 pays a score bonus: catchBonus 3 gives 6000 points.
                        score += catchBonus * 2000;
                    }
                    resetFishingState();
                    if (killCounts[4] >= goalCount) {
                        fishingStep = 5;
                    } else {
                        fishingStep = 7;
                    }
                    return;
                } else if (lineMarkerPos == biteMarkerPos) {
                    if (((inputFlags & 0x4) != 0 || (heldKeys & 0x4020) != 0) && lineOutYards >= 0 && fishHooked) {
                        lineOutYards--;
                    }
                    if (((inputFlags & 0x4) == 0 && (heldKeys & 0x4020) == 0) || lineMarkerPos < 0 || !awaitingBite) {
                        if (lineMarkerPos < 48) {
                            lineMarkerPos++;
                        }
                    } else {
                        lineMarkerPos--;
                    }
                    biteMarkerPos = lineMarkerPos;
                } else if (((inputFlags & 0x4) == 0 && (heldKeys & 0x4020) == 0) || lineMarkerPos < 0) {
                    if (lineMarkerPos < 48) {
                        lineMarkerPos++;
                    }
                } else {
                    lineMarkerPos--;
                }
                // Step 4 calls attackAtLineEnd itself and returns, so it is not called twice.
                attackAtLineEnd();
                return;
            // Step 5 queues action 167 and returns without calling attackAtLineEnd; fishingStep stays 5.
            case 5:
                resetFishingState();
                activeEntity = null;
                queueModeEnd(true, 167, 8);
                return;
            // Step 6 waits for a press, then queues action 168 instead.
            case 6:
                if ((releasedKeys & 0x4020) != 0) {
                    resetFishingState();
                    activeEntity = null;
                    queueModeEnd(false, 168, 8);
                }
                break;
            // Step 7 waits for a press before starting the next round at step 0.
            case 7:
                if ((releasedKeys & 0x4020) != 0) {
                    resetFishingState();
                    fishingStep = 0;
                }
                break;
            default:
                break;
        }
        // Reached by steps 0 to 3, 6 and 7 and by unknown step values; steps 4 and 5 and the early
        // exits of step 4 return before this.
        attackAtLineEnd();
    }
    public static int auxCounter = 0;
    public static boolean statusFlag;
    public static int phaseValue;
    public static int markerValue;
    public static int stageValue;
    public static int bonusValue;
    public static int rangeValue;
    public static int limitValue;
    public static int totalValue;
    public static int targetValue;
    public static int roundValue;
    public static int resultValue;
    public static int levelValue;
    /**
     * Bit i enables weapon i; a weapon counts as usable only while its bit is set and it has ammo
     * in either ammo array.
     */
    public static int enabledWeaponMask;
    public static int attackDelay;
    public static boolean weaponChanged;
    public static boolean[] optionFlags = new boolean[3];
    public static int endMessageId;
    public static BattleUnit cursor;
    public static int queueValue;
    public static int queueLimit;
	/**
	 * Bitmask of renderer slots to load for the current mode, built by setMode.
	 */
	public static long bankLoadMask;
    public static int[] layerHeights;
    public static byte[][] levelBlocks;
    public static boolean gameOver;
    public static int resultStep;

    public static boolean hasForegroundTileAt( int dx, int dy ) {
        // Pixel to tile with 11-pixel tiles; for example scrollX 100 plus dx 21 gives tile column
        // 11. Java division truncates toward zero, so offsets from -10 to -1 also land on tile 0.
        int tileX = ( scrollX + dx ) / 11;
        int tileY = ( cameraY2 + dy ) / 11;

        byte layer;
        // blockTileLayers row 0 or row 1 is picked by the same layout test used in initLevel.
        if ( stageTable[ levelIndex ][ 13 ] == 2048 ||
             stageTable[ levelIndex ][ 13 ] == 2 ||
             currentMode == 0 )
            layer = blockTileLayers[ 0 ][ ( loadedLevelBlock * 3 ) + 2 ];
        else
            layer = blockTileLayers[ 1 ][ ( loadedLevelBlock * 3 ) + 2 ];

        // Plays with no tile layer are never walkable.
        if ( layer == -1 )
            return false;

        int index = ( tileY * layerWidths[ layer ] ) + tileX;

        // Out-of-range indices count as not walkable; otherwise any tile other than -1 is
        // walkable.
        return index < 0 || index >= layerWidths[ layer ] * layerHeights[ layer ] ? false : tileData[ layer ][ index ] != -1;
    }

    // Signed shortest distance around the wrapping map from the view to the unit
    private static int computeDistance( BattleUnit unit, int offset ) {
        // pos is a pixel x in view space and origin is the unit's pixel x, since stats[0] holds x
        // scaled by 16.
        int pos = scrollX + offset;
        int origin = unit.stats[ 0 ] >> 4;

        boolean shouldNegate = true;

        // After the swap pos is always the smaller value, and shouldNegate records the original
        // order.
        if ( pos > origin ) {
            int tmp = pos;
            pos = origin;
            origin = tmp;
            shouldNegate = false;
        }

        int dist = ( mapWidth - origin ) + pos;

        // When the direct gap is shorter than the wrapped one, that gap is used and the sign
        // flips. For example, with mapWidth 1100, pos 500 and origin 600 the result is +100, while
        // with pos 50 and origin 1000 the wrapped path of 150 wins and the result is -150.
        if ( origin - pos < ( mapWidth - origin ) + pos ) {
            shouldNegate = !shouldNegate;
            dist = origin - pos;
        }

        return shouldNegate ? -dist : dist;
    }

    // Draws an arrow at the screen edge pointing towards the target
    private static void drawTargetHint() {
        // Only a live target that is not itself active and is not of kind 5, 3 or 11 gets an
        // arrow.
        if ( ( targetSprite != null ) && ( targetSprite.onScreen != true ) && targetSprite.kind != 5 && targetSprite.kind != 3 && targetSprite.kind != 11 && targetSprite.isActive() ) {
            // scrollX + 64 is the middle of the 128-pixel-wide view.
            int x = scrollX + 64;
            int from = targetSprite.stats[ 0 ] >> 4;

            boolean shouldNegate = true;

            if ( x > from ) {
                int tmp = x;
                x = from;
                from = tmp;
                shouldNegate = false;
            }

            // Same shortest-path test as computeDistance, keeping only the sign.
            if ( from - x < ( mapWidth - from ) + x )
                shouldNegate = !shouldNegate;

            // Flags are cleared so no leftover flags affect how the arrow is drawn.
            targetArrow.flags = 0;

            // A negative direction draws animation 2 at the left edge x 2; otherwise animation 3
            // is drawn at the right edge x 126.
            if ( shouldNegate ) {
                targetArrow.setAnim( 2 );
                targetArrow.setPosition( 2, 50 );
            }
            else {
                targetArrow.setAnim( 3 );
                targetArrow.setPosition( 126, 50 );
            }

            targetArrow.draw( screenGraphics );
        }
    }

    private static void performAttack() {
        shotCursorTick = frameTick;
        lastShotTick = frameTick;
        // Range budget is the number of targets one shot may spend: weapons 0 and 3 get 1, weapon
        // 1 gets 3 and weapon 2 gets 2.
        int budget = currentWeapon != 0 && currentWeapon != 3 ? ( currentWeapon == 1 ? 3 : 2 ) : 1;

        // Sound id per weapon: 5 for weapons 0 and 3, -2 for weapon 1 and 4 for weapon 2.
        int soundId = currentWeapon == 0 ? 5 : ( currentWeapon == 3 ? 5 : ( currentWeapon == 1 ? -2 :
                ( currentWeapon == 2 ? 4 : -1 ) ) );

        playSound( soundId );
        shotFired = currentWeapon == 2 ? false : true;

        // The loop starts at the current weapon, but that weapon has just failed this test, so the
        // first real candidate is the next one. From weapon 2 the order is 3, 0, 1, wrapping
        // through % 4. If no enabled weapon has ammo, currentWeapon is left unchanged.
        if ( --ammoCounts[ currentWeapon ] <= 0 && weaponAmmo[ currentWeapon ] <= 0 ) // no ammo at all -> switch to next weapon
        {
            for ( int i = currentWeapon; i < currentWeapon + 4; ++i ) {
                if ( ( ammoCounts[ ( i ) % 4 ] > 0 || weaponAmmo[ ( i ) % 4 ] > 0 ) && ( enabledWeaponMask & ( 1 << ( i ) % 4 ) ) != 0 ) {
                    currentWeapon = ( i ) % 4;
                    weaponChanged = true;
                    reloadInProgress = false;
                    frameCount = 0;
                    boolean scopeWasActive = scopeActive;
                    // reloadInProgress was cleared on the line before, so scopeActive ends up true
                    // exactly when the new weapon is 3.
                    scopeActive = currentWeapon == 3 && !reloadInProgress;
                    if ( scopeWasActive != scopeActive )
                        steadyTimer = 48;
                    dirtyFlags |= 1;
                    break;
                }
            }
        }

        dirtyFlags |= 4;
        collectTargets( player.posX, player.posY, weaponHitRange[ currentWeapon ] );

        boolean hit = false;

        // Each takeShot returns the budget left after that actor, and the walk stops once it is
        // zero or less. hit is set before the call, so the actor that uses up the budget still
        // counts.
        for ( int j = 0; j < actorCount; j++ ) {
            if ( actors[ j ].isCombatant() )
                hit = true;

            if ( ( budget = actors[ j ].takeShot( player.posX, player.posY, budget, weaponHitRange[ currentWeapon ] ) ) <= 0 )
                break;
        }

        // missedShots grows only when no visited actor was a combatant.
        if ( !hit )
            missedShots++;

        // Frames to wait before the next shot for each weapon; an unknown weapon keeps the
        // previous delay.
        switch ( currentWeapon ) {
            case 0:
                attackDelay = 2;
                break;

            case 1:
                attackDelay = 5;
                break;

            case 2:
                attackDelay = 1;
                break;

            case 3:
                attackDelay = 10;
                break;

            default:
                break;
        }

        fireCount++;
    }

    private static void performSpecialAttack() {
        shotCursorTick = frameTick;
        lastShotTick = frameTick;
        // A fixed budget of two targets, whatever the weapon.
        int budget = 2;

        shotFired = false;

        --ammoCounts[ currentWeapon ];
        dirtyFlags |= 4;

        // Collect potential targets for this attack
        collectTargets( lineOffsetX + lineSpanX, lineOffsetY + lineSpanY - 26, weaponHitRange[ currentWeapon ] );

        boolean hit = false;

        // Clearing fishLeftOfLine and fishRightOfLine here assumes activeEntity is set whenever targets exist,
        // since stats[6] is written without a null check.
        if ( actorCount > 0 ) {
            fishLeftOfLine = false;
            fishUnderLine = true;
            fishRightOfLine = false;
            activeEntity.stats[ 6 ] = 28;

            for ( int j = 0; j < actorCount; j++ ) {
                if ( actors[ j ].isCombatant() )
                    hit = true;
                // Each visited actor takes 2 off the charge while it is positive.
                lineTension -= lineTension <= 0 ? 0 : 2;
                if ( ( budget = actors[ j ].takeShot( lineOffsetX + lineSpanX, lineOffsetY + lineSpanY - 26, budget, weaponHitRange[ currentWeapon ] ) ) <= 0 )
                    break;
            }
        }
        else if ( fishHooked ) {
            if ( activeEntity != null ) {
                // With no targets, the side test uses a zero-size box made of the aim point
                // repeated twice.
                BattleUnit.updateSideOfAimPoint( new short[] { ( short ) ( lineOffsetX + lineSpanX ),
                        ( short ) ( lineOffsetY + lineSpanY - 26 ),
                        ( short ) ( lineOffsetX + lineSpanX ),
                        ( short ) ( lineOffsetY + lineSpanY - 26 ) },
                        activeEntity.getBounds() );
            }

            // The charge climbs 2 per call. Starting from 0 it reaches 50 after 25 calls, and the
            // 26th call completes the special: it shows message 117, spends one weaponAmmo and
            // resets the charge and level flags.
            if ( lineTension <= 48 )
                lineTension += 2;
            else {
                messageId = 117;
                setScene( 8 );
                lineTension = 0;
                charging = false;
                weaponAmmo[ currentWeapon ]--;
                reloadInProgress = true;
                reloadCountdown = reloadDelays[ currentWeapon ];
                fishingStep = 0;
                fishHooked = false;
                awaitingBite = false;
            }
        }

        if ( hit == false )
            missedShots++;

        attackDelay = 1;
        fireCount++;
    }

    // Records a pending action unless one is already queued
    public static void queueModeEnd(boolean won, int textId, int timer) {
        // The pending flag is always dropped, but the new values are stored only when modeEndTimer is
        // negative, so a running fade keeps its own settings.
        crosshairVisible = false;

        if (modeEndTimer < 0) {
            modeEndTimer = timer;
            endMessageId = textId;
            modeWon = won;
        }
    }

    // Current mode, or the last menu mode when none is set
    public static int getEffectiveMode() {
        // Values 11 and -1 both fall back to lastMode.
        return currentMode != 11 && currentMode != -1 ? currentMode : lastMode;
    }

    // Check if player has run out of ammo for all weapons
    static private boolean noAmmoLeft() {
        // Returns true when enabledWeaponMask is 0 or no enabled weapon has ammo in either pool.
        for (int i = 0; i < 4; i++) {
            if ((enabledWeaponMask & (1 << i)) != 0 && (weaponAmmo[i] > 0 || ammoCounts[i] > 0)) {
                return false;
            }
        }
        return true;
    }

    // Check if mode switching is allowed under current conditions
    static private boolean isAreaCleared() {
        // Switching requires that the mode is not 11, that mode 8 has a base flagged 0x400, that
        // no active units or waves remain while a target exists, and that helperMode 8 has no extras
        // left.
        return currentMode != 11
                && (getEffectiveMode() != 8 || baseSprite != null && (baseSprite.flags & 0x400) != 0)
                && (BattleUnit.activeCount <= 0 || targetSprite == null)
                && (BattleUnit.waveCount <= 0 || targetSprite == null)
                && (helperMode != 8 || animalCallsLeft <= 0);
    }

    private static void updateLoadingScreen() {
        drawKeys( screenGraphics, 44, 44 );

        switch ( stateIndex ) {
            case 0:
                loadSoundStreams();
                // The string table is loaded once and then reused, for as long as entry 0 of
                // textData stays set.
                if ( textData[ 0 ] == null ) {
                    loadResource( "/su", -1 );
                    initStringIndex( 0, resourceData[ 3 ], resourceData[ 4 ] );
                    clearResource();
                }

                Renderer.show( GloftHUN2.instance, instance, 128, 160 );
                if ( !Renderer.isReady() ) {
                    // When the renderer is not ready, every menuTable[1] entry equal to 298 gets
                    // bit 0x20000 added.
                    for ( int i = 0; i < menuTable[ 1 ].length; ++i )
                        if ( menuTable[ 1 ][ i ] == 298 )
                            menuTable[ 1 ][ i ] |= 0x20000;
                }

                getString( 0 );

                loadResource( "/s2", -1 );
                bonusTimer2 = 11;
                bankLoadMask = 0L;

                // Marks banks 11 through 17 for building in bankLoadMask.
                for ( int i = 11; i < 18; ++i )
                    bankLoadMask |= 1 << i;

                // Back buffer that loadSpriteBank pre-renders frames into.
                backgroundImage = Image.createImage( 143, 99 );
                backBufferGraphics = backgroundImage.getGraphics();
                createBuffer();
                stateIndex++;
                return;

            case 1:
                loadSpriteBank();

                // Loads banks 11 to 15, one per call, and moves on once the counter reaches 16.
                if ( ++bonusTimer2 == 16 ) {
                    stateIndex++;
                    return;
                }
                break;

            case 2:
                // Sets this bank's bit before loading; banks 16 and 17 are handled here until the
                // counter hits 18.
                bankLoadMask |= 1 << bonusTimer2;
                loadSpriteBank();

                if ( ++bonusTimer2 == 18 ) {
                    clearResource();
                    stateIndex++;
                    // Bank 17 is built by now, so its renderer can serve as the dialog panel.
                    extraMarker = SpriteRenderer.instances[ 17 ];
                    return;
                }
                break;

            case 3:
                // Drops renderer 0, which only the intro drawing uses.
                if ( SpriteRenderer.instances[ 0 ] != null )
                    SpriteRenderer.instances[ 0 ].unload();

                SpriteRenderer.instances[ 0 ] = null;
                for ( int j = 0; j < 5; ++j )
                    cheatCandidates[ j ] = true;

                frameCount = -1;
                bonusTimer2 = 0;
                // By Java precedence this reads as (!gameOver && lastMode != 20) || lastMode == 0
                // || lastMode == -1; any other case ends the game through scene 12.
                if ( !gameOver && lastMode != 20 || lastMode == 0 || lastMode == -1 ) {
                    // With no previous level and a menu other than 0, the code sets scene 2, mode
                    // 0 and track 2, then stops.
                    if ( stackTop == -1 && lastMode != 0 ) {
                        openMenu( 0, 2 );
                        setScene( 2 );
                        menuSelection = 2;
                        return;
                    }

                    playSound( 0 );
                    quitToMenu = openMenuId == 18;
                    // careerPlay is copied before stackTop is reset, and the copy picks the pushed
                    // mode and track below.
                    boolean wasCareerPlay = careerPlay;
                    stackTop = -1;

                    setScene( 2 );
                    openMenu( 1, 1 );

                    if ( lastMode == 0 && !quitToMenu ) {
                        // Hard play pushes mode 3 with track 1; otherwise it pushes mode 22 with
                        // track 4.
                        int menuId = wasCareerPlay ? 3 : 22;
                        int selection = wasCareerPlay ? 1 : 4;

                        pushMenu( menuId );
                        menuSelection = selection;
                        return;
                    }
                    break;
                }

                setScene( 12 );
                resultStep = 0;
                gameOver = true;
                // The shots fired this session are added into the running totalShots total.
                totalShots += fireCount;
                break;

            default:
                break;
        }
    }

    private static void drawLoadingScreen() {
        drawKeys( screenGraphics, 44, 44 );

        if ( textRenderer != null ) {
            textRenderer.setPalette( 4 );
            textRenderer.drawString( getString( 0 ), 64, 140, 17 );
        }
        if ( SpriteRenderer.instances[ 0 ] != null )
            SpriteRenderer.instances[ 0 ].drawParts( 0, 64, 80, 0 );

        // Progress is the loading state out of 3.
        drawProgressBar( stateIndex, 3 );
    }

    private static void restartLevel() {
        // The full reset must finish before startLevel reads the level state it sets up.
        resetLevel( true );
        startLevel();
    }

    private static void resetLevel(boolean fullReset) {
        releaseLevel();
        resetLevelCounters( fullReset );
        initLevel();
        clearKeys();
    }

    private static void loadSpriteBank() {
        int id = 0;

        // Bank ranges choose the archive and the entry within it. Banks 20 and up use /s3, 18 to
        // 19 use /s4, 11 to 17 use /s2 and 5 to 10 use /s1. Lower banks use /s0 counted from bank
        // 3. For example, bank 13 loads /s2 entry 2.
        if ( bonusTimer2 >= 20 ) {
            loadResource( "/s3", ( int )( bankLoadMask >> 20 ) );
            id = bonusTimer2 - 20;
        }
        else if ( bonusTimer2 >= 18 ) {
            loadResource( "/s4", 0xFFFFFFF );
            id = bonusTimer2 - 18;
        }
        else if ( bonusTimer2 >= 11 ) {
            loadResource( "/s2", -1 );
            id = bonusTimer2 - 11;
        }
        else if ( bonusTimer2 >= 5 ) {
            loadResource( "/s1", 0xFFFFFFF );
            id = bonusTimer2 - 5;
        }
        else {
            loadResource( "/s0", ( int )( bankLoadMask >> 3 ) );
            id = bonusTimer2 - 3;
        }

        try {
            // A bank is built only when its bit in bankLoadMask is set; an unset bank just has its
            // archive opened.
            if ( ( bankLoadMask & ( 1 << bonusTimer2 ) ) != 0L ) {
                SpriteRenderer.instances[ bonusTimer2 ] = new SpriteRenderer();
                SpriteRenderer.instances[ bonusTimer2 ].loadBitmap( resourceData[ id ], 0, bonusTimer2 );

                SpriteRenderer.setGraphics( backBufferGraphics );
                // Every frame is drawn once into the back buffer, then drawing is pointed back at
                // the screen.
                for ( int i = 0; i < SpriteRenderer.instances[ bonusTimer2 ].frameWidths.length; ++i )
                    SpriteRenderer.instances[ bonusTimer2 ].drawFrame( i, 0, 0, 0 );

                SpriteRenderer.setGraphics( screenGraphics );
                // Banks 10 and 19 supply the backdrop, one for each layout set.
                if ( bonusTimer2 == 10 || bonusTimer2 == 19 )
                    backdrop = SpriteRenderer.instances[ bonusTimer2 ];

                releaseResourceEntry( id );
            }
        }
        catch ( Exception ex ) {
            // Failures are printed and swallowed, so the loading screens keep advancing to the
            // next bank.
            ex.printStackTrace();
        }
    }

    private static int getStartLevelBlock() {
        // In the second layout set, modes 5, 7, 8, 9 and 10 map to 2, 0, 3, 1 and 5; every other
        // mode maps to 0.
        if ( stageTable[ levelIndex ][ 13 ] != 2048 && stageTable[ levelIndex ][ 13 ] != 2 &&
             currentMode != 0 ) {
            switch ( currentMode ) {
                case 5:
                    return 2;

                case 7:
                    return 0;

                case 8:
                    return 3;

                case 9:
                    return 1;

                case 10:
                    return 5;

                default:
                    return 0;
            }
        }

        // In the first layout set, modes 5, 18 and 4 give 1, mode 2 gives 2 and everything else
        // gives 0.
        if ( currentMode != 5 && currentMode != 18 && currentMode != 4 ) {
            if ( currentMode == 0 )
                return 0;
            if ( currentMode == 2 )
                return 2;
            return 0;
        }

        return 1;
    }

    private static void updateStageLoading() {
        drawKeys( screenGraphics, 44, 44 );

        int layoutSet;
        if ( stageTable[ levelIndex ][ 13 ] != 2048 && stageTable[ levelIndex ][ 13 ] != 2 &&
             currentMode != 0 )
            layoutSet = 1;
        else
            layoutSet = 0;

        switch ( stateIndex ) {
            case 0:
                stopSound();
                redrawAllColumns = true;
                // Banks 3 and 4 load first, through /s0 entries 0 and 1.
                bonusTimer2 = 3;
                ++stateIndex;
                break;

            case 1:
                loadSpriteBank();

                if ( ++bonusTimer2 == 5 ) {
                    clearResource();
                    stateIndex++;
                }
                break;

            case 2:
                stateIndex++;
                // Mode 0 then loads banks 5 to 10 from /s1. Mode 1 starts at bank 18 and runs to
                // 23, taking /s4 for 18 and 19 and /s3 for the rest.
                bonusTimer2 = layoutSet * 13 + 5;
                break;

            case 3:
                loadSpriteBank();

                if ( ++bonusTimer2 == layoutSet * 13 + 11 ) {
                    clearResource();
                    resetLevel( true );
                    clearKeys();
                    stateIndex++;
                }
                break;

            case 4:
                // Runs on each call in state 4; startLevel ends by switching to scene 8.
                startLevel();
                break;

            default:
                break;
        }

        // Counts calls; drawStageLoading shows this value as progress out of 10.
        ++frameCount;
        clearKeys();
    }

    private static void startLevel() {

        redrawAllColumns = true;

        firstVisibleColumn = 0;
        drawnScrollX = 0;
        firstColumnX = 0;
        firstColumnSlot = 0;
        if ( stageTable[ levelIndex ][ 13 ] == 2048 ||
             stageTable[ levelIndex ][ 13 ] == 2 || currentMode == 0 )
            playSound( -2 );
        else
            playSound( -2 );

        // The HP cap is 9 while mapEnabled is set and 7 otherwise.
        returnScene = mapEnabled ? 9 : 7;

        switch ( currentMode ) {
            case 0:
                messageId = 47;
                setSubState( 0 );
                break;

            case 1:
                messageId = 85;
                break;

            case 2:
                messageId = 94;
                break;

            case 3:
                messageId = 96;
                break;

            case 4:
                messageId = 115;
                // Column 11 of the stage row overrides the mode 4 message: 3 gives 111 and 5 gives
                // 113.
                if ( stageTable[ levelIndex ][ 11 ] == 3 )
                    messageId = 111;
                else if ( stageTable[ levelIndex ][ 11 ] == 5 )
                    messageId = 113;
                break;

            case 5:
                // Levels 6 to 11 use message 121, and all other levels use 120.
                if ( ( levelIndex / 6 ) == 1 )
                    messageId = 121;
                else
                    messageId = 120;
                break;

            case 6:
                messageId = 88;
                break;

            case 7:
                messageId = 124;
                break;

            case 8:
                messageId = 127;
                break;

            case 9:
                messageId = 137;
                break;

            case 10:
                messageId = 134;
                break;

            case 12:
                messageId = 143;
                break;

            case 18:
                setSubState( 70 );
                setScene( 7 );
                messageId = -1;
                break;

            case 20:
                setScene( 9 );
                messageId = -1;
                break;

            default:
                messageId = -1;
                break;
        }

        // Scene 8 is always set last, after any scene chosen inside the switch.
        setScene( 8 );
    }

    private static void drawStageLoading() {
        screenGraphics.setColor( 0 );
        screenGraphics.fillRect( 0, 0, 128, 160 );

        switch ( stateIndex ) {
            // State 4 leaves the screen blank.
            case 4:
                return;

            default:
                textRenderer.setPalette( 0 );
                textRenderer.drawString( getString( 0 ), 64, 140, 17 );

                drawProgressBar( frameCount, 10 );
                return;
        }
    }

    private static void drawProgressBar(int value, int max) {
        screenGraphics.setColor( -16777216 );
        screenGraphics.drawRect( 10, 150, 108, 5 );
        screenGraphics.setColor( 7913552 );
        // Fill width scales 104 pixels by value/max; for example, 5 of 10 fills 52 pixels.
        screenGraphics.fillRect( 12, 152, ( 104 * value ) / max, 2 );
    }

    private static void initLevel() {
        // Modes 5, 4 and 2 skip creating the buffer.
        if ( currentMode != 5 && currentMode != 4 && currentMode != 2 )
            createBuffer();

        initCrosshair();

        cursorScreenX = 64;
        cursorScreenY = 78;
        bufferX = 0;
        bufferY = 0;

        cursor = new BattleUnit( 1, -1, 13, 156 );
        firstRun = true;

        savedCursorX = 1024;
        savedCursorY = 1248;

        targetArrow = new BattleUnit( 0, 13, 0, 0 );
        cursor.flags |= 4;

        // The cursor gets a fresh 25-entry stat block in place of whatever its constructor set.
        cursor.stats = new short[ 25 ];

        // The bonus actor is created only when helperMode has bit 4 set, outside modes 5 and 18.
        if ( ( helperMode & 4 ) != 0 && currentMode != 5 && currentMode != 18 ) {
            short[] data = { ( short ) 65535,
                             ( short ) 65535,
                             ( short ) 108,
                             ( short ) 200,
                             ( short ) 11,
                             ( short ) 65535,
                             ( short ) 0,
                             ( short ) 65535,
                             ( short ) 65535,
                             ( short ) 0,
                             ( short ) 7,
                             ( short ) 3
            };
            companionUnit = new BattleUnit( data );
        }

        loadResource( "/l", -1 );

        // The second layout set reads its data from entry 22 on; the first starts at 0.
        int baseIndex = stageTable[ levelIndex ][ 13 ] == 2048 ||
                        stageTable[ levelIndex ][ 13 ] == 2 || currentMode == 0 ?
                                0 : 22;

        // Sizes are stored as unsigned bytes, so they range from 0 to 255.
        mapColumns = resourceData[ baseIndex ][ 0 ] & 255;
        mapHeight = resourceData[ baseIndex ][ 1 ] & 255;
        mapData = resourceData[ baseIndex + 1 ];
        tileAreas = resourceData[ baseIndex + 2 ];

        // The first layout set has 3 frame blocks and 5 layers, with layers from entry 12. The
        // second has 6 frame blocks and 2 layers, with layers from entry 25.
        int blockStart = 3;
        int layerCount = 5;
        int nextIdx = 12;
        int blockCount = 3;

        if ( stageTable[ levelIndex ][ 13 ] != 2048 && stageTable[ levelIndex ][ 13 ] != 2 &&
             currentMode != 0 ) {
            blockStart = 6;
            layerCount = 2;
            nextIdx = 25;
            blockCount = 6;
        }

        levelBlocks = new byte[ 6 ][];

        for ( int i = 0; i < blockCount; ++i )
            levelBlocks[ i ] = resourceData[ blockStart + i ];

        tileData = new byte[ layerCount ][];
        layerWidths = new int[ layerCount ];
        layerHeights = new int[ layerCount ];
        layerTileCounts = new int[ layerCount ];

        // each layer is a size pair followed by its tile bytes; the largest layer sets the map size
        for ( int i = 0; i < layerCount; ++i ) {
            byte[] layerDims;
            // columnCount and maxTileH are not reset here. A layer larger on either axis replaces
            // both values with its own size, so a 20x10 map followed by a 15x12 layer becomes
            // 15x12.
            if ( ( ( layerDims = resourceData[ nextIdx++ ] )[ 0 ] & 255 ) > columnCount ||
                    ( layerDims[ 1 ] & 255 ) > maxTileH ) {
                columnCount = layerDims[ 0 ] & 255;
                maxTileH = layerDims[ 1 ] & 255;
                // The map width is 11 pixels per column, which is the value that computeDistance
                // wraps around.
                mapWidth = columnCount * 11;
                tileSpanXShift = mapWidth << 4;
            }

            layerWidths[ i ] = layerDims[ 0 ] & 255;
            layerHeights[ i ] = layerDims[ 1 ] & 255;
            layerTileCounts[ i ] = layerWidths[ i ] * layerHeights[ i ];

            tileData[ i ] = resourceData[ nextIdx++ ];
        }

        BattleUnit.laneY[ 0 ] = 85;
        BattleUnit.laneY[ 1 ] = 98;
        BattleUnit.laneY[ 2 ] = 110;

        if ( stageTable[ levelIndex ][ 13 ] != 2048 && stageTable[ levelIndex ][ 13 ] != 2 &&
             currentMode != 0 ) {
            // The second layout set moves all three lanes up 15 pixels, giving 70, 83 and 95.
            BattleUnit.laneY[ 0 ] -= 15;
            BattleUnit.laneY[ 1 ] -= 15;
            BattleUnit.laneY[ 2 ] -= 15;
        }

        // loadedLevelBlock is reset before loadLevelBlock, which receives the type chosen by getStartLevelBlock.
        loadedLevelBlock = -1;
        loadLevelBlock( getStartLevelBlock() );
        scopeActive = false;

        System.gc();

        switch ( currentMode ) {
            case 2:
                scrollX = 264;
                break;

            case 8: {
                int[] ox = new int[ 4 ];
                int[] oy = new int[ 4 ];

                int bonus = randomInt( 4 );
                int visibleColumns = Math.min( mapColumns, 13 );
                int visibleRows = Math.min( mapHeight, 9 );

                for ( int i = 0; i < 4; ++i ) {
                    int x;
                    int y;
                    int j;

                    // retry until the spot lies more than 3 tiles away from every earlier one on some axis
                    do {
                        // The random tile ranges are 1 to visibleColumns-2 horizontally and 1 to visibleRows-1
                        // vertically, where visibleColumns and visibleRows are the map size capped at 13 by 9.
                        x = 1 + randomInt( visibleColumns - 2 );
                        y = 1 + randomInt( visibleRows - 1 );

                        // The loop leaves j == i only when every earlier box is more than 3 tiles
                        // away on x or on y; otherwise the do loop draws again.
                        for ( j = 0; j < i && ( Math.abs( x - ox[ j ] ) > 3 || Math.abs( y - oy[ j ] ) > 3 ); j++ ) {
                        }
                    }
                    while ( j < i );

                    ox[ i ] = x;
                    oy[ i ] = y;

                    short[] boxData = { ( short ) 65535,
                                        ( short ) i,
                                        ( short ) ( ( 0 + ( x * 11 ) ) + 5 ),
                                        ( short ) ( ( 29 + ( y * 11 ) ) + 5 ),
                                        ( short ) 65535,
                                        ( short ) 65535,
                                        ( short ) 0,
                                        ( short ) 0,
                                        ( short ) 0,
                                        ( short ) 0,
                                        ( short ) 8,
                                        ( short ) 0
                    };
                    new BattleUnit( boxData );

                    // The code expects lastAddedUnit to refer to the box just constructed, since the
                    // constructed object itself is discarded.
                    lastAddedUnit.alive = false;
                    lastAddedUnit.stats[ 27 ] = 3;
                    lastAddedUnit.stats[ 13 ] = -1;

                    // Exactly one of the four boxes, picked at random, gets flag 0x40.
                    if ( i == bonus )
                        lastAddedUnit.flags |= 0x40;
                }

                break;
            }

            case 12: {
                // A coin flip places the box in the second-to-last column or in column 1.
                short column = randomInt( 100 ) < 50 ? ( short ) ( mapColumns - 2 ) : ( short ) 1;

                short[] boxData = { ( short ) 65535,
                                    ( short ) 65535,
                                    ( short ) ( ( 0 + ( column * 11 ) ) + 5 ),
                                    ( short ) 45,
                                    ( short ) 21,
                                    ( short ) 65535,
                                    ( short ) 0,
                                    ( short ) 0,
                                    ( short ) 0,
                                    ( short ) 0,
                                    ( short ) 8,
                                    ( short ) 0
                };
                new BattleUnit( boxData );

                lastAddedUnit.alive = true;
                short[] candidateStats = lastAddedUnit.stats;

                lastAddedUnit.stats[ 14 ] = 100;
                candidateStats[ 13 ] = 100;
                lastAddedUnit.stats[ 27 ] = 4;

                hasBase = false;
                break;
            }

            default:
                break;
        }

        // Every resourceData entry needed has already been referenced above before the resource is
        // released.
        clearResource();
    }
	/**
	 * Each record is one length byte followed by that many little-endian 16-bit values, read into
	 * record, which is reused across records; a record longer than 20 values would overrun it.
	 */
	private static void loadLevelBlock(int levelId)
	{
		if(loadedLevelBlock == levelId)		// 如果要读取的关卡&游戏中的关卡相同,就不需要再读取,直接返回

			return;
		
		// Set before the null check, so a level id with no data still counts as loaded, and a
		// repeat call returns early.
		loadedLevelBlock = levelId;
		
		clearEntities();								// 清除场景中剩余的对象

		short[] record = new short[20];

		int index = 0;
		byte[] blockData = null;
		int len;


		if((blockData = levelBlocks[levelId]) == null)
		{
			return;
		}
		while(index < blockData.length)
		{
			// Example: bytes 02 34 12 05 00 give len 2, record[0] = 0x1234 and record[1] = 5.
			if((len = blockData[index++] & 0xff) == 0)		// 长度为0的记录直接跳过
			{
				continue;
			}

			for(int i = 0; i < len; i++)
			{
				// Low byte first; & 0xff stops a negative byte from sign-extending into the high
				// byte. The two index++ run left to right.
				record[i] = (short)((blockData[index++] & 0xff) | (blockData[index++] & 0xff) << 8);
			}	
			
			switch(record[0])
			{
			// Records of type 1 create nothing here.
			case 0x01:
				continue;
			default:
				if((record[9] & 0x10) != 0)
				{
					continue;
				}
				// An existing kind-8 base is reused rather than duplicated. The flag bits under
				// 0x4c0 are saved before reloading and OR-ed back afterwards, so they survive
				// whatever loadParams and applyStats write.
				if((record[10]) == 8 && baseSprite != null)	// 已有的base对象只更新参数，保留部分标志位
				{
					int keptFlags = baseSprite.flags & 0x4c0;
					baseSprite.loadParams(record);
					baseSprite.applyStats(record);
					baseSprite.flags |= keptFlags;
				}
				else
				{
					// The reference is discarded here.
					new BattleUnit(record);		//得到对应的对象
				}
				break;
			}
		}
	}
	
	/**
	 * Removes every unit whose kind bit is clear in 0x1c4 and keeps the rest. For example, kind 2
	 * gives 1<<2 = 4 and 0x1c4 & 4 != 0, so it is kept; kind 0 gives 1 & 0x1c4 == 0, so it is
	 * removed. It reads ss.next after removeSprite, so removeSprite must leave that link readable.
	 */
	private static void clearEntities()
	{
		BattleUnit ss = unitListHead;
		while(ss != null)
		{
			if((0x1c4 & (1 << ss.kind)) == 0)
			{
				removeSprite(ss);
			}
			ss = ss.next;
		}
		targetSprite = null;
		return;
	}

	/**
	 * Resets per-battle counters on every call. When fullReset is true it also rebuilds the level's
	 * weapon clips, reserves and items, and then applies the settings for the current mode.
	 */
	private static void resetLevelCounters(boolean fullReset)
	{
		fishingStep = 0;
		
		modeWon = false;
		gameOver = false;
		reserveCount = 0;
		scoreFlashTimer = 0;
		lastTime = -1;
		fireCount = 0;
		missedShots = 0;
		
		if(fullReset)
		{
			if(currentMode == 18)
			{
				score = bestBonusScore;
			}
			else
			{
				score = 0;
			}
			
			pendingExperience = 0;
			timeLeft = 100;
			bulletCount = 100;
			if(careerPlay)
			{
				enabledWeaponMask = 0;
			}
			// Runs from slot 3 down to 0, so currentWeapon ends as the lowest active slot with
			// ammo. Example: reserves {0,10,5,0} with all slots active set 2 and then 1. If no
			// slot qualifies, currentWeapon keeps its old value.
			for(loopIndex = 3; loopIndex >= 0; loopIndex--)
			{
				if(careerPlay)
				{
					weaponAmmo[loopIndex] = stageTable[levelIndex][2+loopIndex];
				}
				else
				{
					weaponAmmo[loopIndex] = slotStartReserve[loopIndex];
				}
				if(careerPlay)
				{
					enabledWeaponMask |= 1 << loopIndex;
				}
				if((enabledWeaponMask & 1 << loopIndex) != 0 && weaponAmmo[loopIndex] > 0)
				{
					currentWeapon = loopIndex;
				}
				if(weaponAmmo[loopIndex] > 0)
				{
					// Moves one clip of clipSizes[slot] from reserve to clip; slot 0 outside
					// careerPlay starts with reserve 80, clip 4 and reserve 76.
					ammoCounts[loopIndex] = clipSizes[loopIndex];
					weaponAmmo[loopIndex] -= ammoCounts[loopIndex];
				}
				else
				{
					ammoCounts[loopIndex] = 0;
				}
			}
			
			for(loopIndex = 0; loopIndex < 5; loopIndex++)
			{
				// The chained assignment zeroes all three item arrays.
				levelKillCounts[loopIndex] = killCounts[loopIndex] = itemPrices[loopIndex] = 0;
			}
			
			currentTime = -1;
			modeEndTimer = -1;
			animalCallsLeft = 3;
		}
		
		// These run whether or not fullReset is set.
		BattleUnit.enemyCount = 0;
		BattleUnit.waveCount = 0;
		BattleUnit.activeCount = 0;
		BattleUnit.trackedCount = 0;
		spawnDelay = 40;
		reloadInProgress = false;
		
		scrollVelocity = 0;
		scrollX = 0;
		scrollFixedX = 0;
		cameraY2 = 0;
		
		if(currentMode == 11)
		{
			// Mode 11 is replaced by the mode saved in lastMode before the switch.
			currentMode = lastMode;
		}
		
		switch(currentMode)
		{
		case 6:
			goalCount = 5;
			break;
		case 4:
			mapEnabled = false;
			goalCount = stageTable[levelIndex][11];
			break;
		case 0:
			weaponAmmo[0] = 99;
			// 80 - 76 = 4 and 36 - 34 = 2 match clipSizes for slots 0 and 1. enabledWeaponMask 3
			// enables exactly those two slots.
			ammoCounts[0] = slotStartReserve[0] - 76;
			weaponAmmo[1] = 99;
			ammoCounts[1] = slotStartReserve[1] - 34;
			enabledWeaponMask = 3;
			mapEnabled = false;
			goalCount = 1;
			helperMode = 4;
			break;
		case 5:
		{
			// Levels 0–5 give 8; later levels give 14.
			if(levelIndex / 6 == 0)
			{
				goalCount = 8;
			}
			else
			{
				goalCount = 14;
			}
			scrollVelocity = 48;
			nextArcTime = currentTime;
		}
		break;
		case 1:
			goalCount = 1;
			break;
		case 3:
			spawnDelay = 40;
			break;
		case 7:
			goalCount = 5;
			break;
		case 18:
			spawnDelay = 24;
			reloadCountdown = 0;
			roundKills = 0;
			comboCount = 0;
			enemiesLeft = 0;
			waveSize = 0;
			enemiesSpawnable = 0;
			waveSpawned = 0;
			break;
		case 9:
			goalCount = 3;
			break;
		case 2:
			birdGoal = 12;
			break;
		}
	}

	/**
	 * Drops renderer slots 3–10 and 18–23, clearing each cache before releasing the reference.
	 * These are the slot ranges setMode marks in bankLoadMask.
	 */
	private static void releaseSprites()
	{
	   	
	   	for(int q = 3; q < 5; q++)
	   	{
	   		if(SpriteRenderer.instances[q] != null)
	   		{
	   			SpriteRenderer.instances[q].unload();
	   		}
	   		SpriteRenderer.instances[q] = null;	
	   	}
	   	for(int q = 5; q < 11; q++)
	   	{
	   		if(SpriteRenderer.instances[q] != null)
	   		{
	   			SpriteRenderer.instances[q].unload();
	   		}	   		
	   		SpriteRenderer.instances[q] = null;	
		}
	   	for(int q = 18; q < 24; q++)
	   	{
	   		if(SpriteRenderer.instances[q] != null)
	   		{
	   			SpriteRenderer.instances[q].unload();
	   		}	   		
	   		SpriteRenderer.instances[q] = null;	
		}
	   	
	   	backdrop = null;
	}

	private static void releaseLevel()
	{
		unitListTail = null;
		lastAddedUnit = null;
		BattleUnit.lastFallen = null;
		
		releaseBuffer();
		// next is read before it is cleared; clearing it first would end the walk after one node.
		for(BattleUnit q = unitListHead; q != null; )
		{
			BattleUnit sprite = q;
			q = q.next;
			sprite.next = null;
		}
		
		unitListHead = null;
		lastAddedUnit = null;
		unitListTail = null;
		player = null;
		cursor = null;
		missionTarget = null;
		targetSprite = null;
		baseSprite = null;
		companionUnit = null;
		boss = null;
		targetArrow = null;
		BattleUnit.chasedUnit = null;
		BattleUnit.drawing = null;
		BattleUnit.lastFallen = null;
		for(int q = 0; q < actors.length; q++)
		{
			actors[q] = null;
		}

		clearSprites();
		resourceData = null;
		levelBlocks = null;
		layerWidths = layerHeights = layerTileCounts = null;
		tileData = null;
		// Runs only after every static reference to level data and units has been dropped.
		System.gc();
	}

	/**
	 * Drops renderer slots 16 and 17 and the dialog panel.
	 */
	private static void releaseOverlay()
	{
		for(int q = 16; q < 18; q++)
	   	{
	   		if(SpriteRenderer.instances[q] != null)
	   		{
	   			SpriteRenderer.instances[q].unload();
	   		}	   		
	   		SpriteRenderer.instances[q] = null;
		}

		extraMarker = null;
		return;
	}

	/**
	 * Records the mode and picks helperMode and mapEnabled. It then builds in bankLoadMask a bitmask
	 * of renderer slots for the mode. Example: 0x8000 | bits 3–5 = 0x8038, and any mode except 18
	 * clears bit 4, giving 0x8028.
	 */
	private static void setMode(int mode)
	{
		currentMode = mode;
		lastMode = currentMode;
		if(careerPlay)
		{
			helperMode = (byte)stageTable[levelIndex][6];
			mapEnabled = stageTable[levelIndex][7] == 0;
		}
		else if(currentMode == 18)
		{
			mapEnabled = false;
			helperMode = 2;
		}
		else
		{
			mapEnabled = true;
		}
		if(currentMode == 0)
		{
			helperMode = 4;
		}
		// 按模式计算需要加载的资源位
		bankLoadMask = 0;
		bankLoadMask |= 0x8000;
		for(int q = 3; q <= 5; q++)
		{
			bankLoadMask |= (1 << q);
		}
		if(currentMode != 18)
		{
			bankLoadMask &= ~16;
		}
		if(currentMode == 18)
		{
			// Must come before the stageTable lookup below, which then reads level 1 for mode 18.
			levelIndex = 1;
		}
		int layoutSet;
		// Same test updateMapScreen uses to decide whether kind-6 units are spawned.
		if(stageTable[levelIndex][13] != 2048 && stageTable[levelIndex][13] != 2 && currentMode != 0)
		{
			layoutSet = 1;
		}
		else
		{
			layoutSet = 0;
		}
		// layoutSet = 0 marks bits 5–10 and layoutSet = 1 marks bits 18–23, matching the ranges released by
		// releaseSprites.
		for(int q = (1-layoutSet) * 5 + layoutSet * 18; q < (1-layoutSet) * 11 + layoutSet * 24; q++)
		{
			bankLoadMask |= (1 << q);
		}
		if(currentMode != 12)
		{		
			// 0x02<<20 is bit 21, kept only in mode 12.
			bankLoadMask &= ~(0x02<<20);
		}
		switch(currentMode)
		{
		case 18:
			bankLoadMask &= ~(0x08);
			break;
		case 12:
			bankLoadMask &= ~(0x08);
			break;
		case 5:
			bankLoadMask &= ~(32 + 64);
			break;
		case 3: 
			 
			bankLoadMask &= ~(32 + 64);
			break;
		}
	}

	/**
	 * Only while slot 0 is empty, loads "/su" once and builds renderers 0, 1 and 24 and the string
	 * tables from entries 0–6 of resourceData, then calls clearResource. On later calls it only
	 * watches introPhase, which drawIntro advances.
	 */
	private static void updateSplash()
	{
		if(SpriteRenderer.instances[0] == null)
		{
			loadResource("/su", -1);
			SpriteRenderer.instances[0] = new SpriteRenderer();
			SpriteRenderer.instances[0].loadBitmap(resourceData[0], 0, 0);

			SpriteRenderer.instances[1] = new SpriteRenderer();
			SpriteRenderer.instances[1].loadBitmap(resourceData[1], 0, 1);

			SpriteRenderer.instances[24] = new SpriteRenderer();
			SpriteRenderer.instances[24].loadBitmap(resourceData[2], 0, 24);
			
			initStringIndex(0, resourceData[3], resourceData[4]);
			getString(0);
			SpriteRenderer.charIndex = resourceData[5];
			textRenderer = new SpriteRenderer();
			textRenderer.loadFont(resourceData[6]);
			clearResource();
		}
		if(introPhase == 22)
		{
			clearResource();
			setScene(3);
		}
		frameCount++;
		return;
	}
	

	/**
	 * Clears to white on the first frame and on phase 10, and draws part 0 at (64, 80), the screen
	 * centre. It paints black on phase 22, the phase at which updateSplash switches to scene 3.
	 */
	private static void drawIntro()
	{
		if(introPhase == 10 || frameCount == 0)
		{
			screenGraphics.setColor(0xffffff);
			screenGraphics.fillRect(0, 0, 128, 160);
		}
		if(SpriteRenderer.instances[0] != null)
		{
			SpriteRenderer.instances[0].drawParts(0, 64, 80, 0);
		}
		if(introPhase == 22)
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 128, 160);
		}
		introPhase++;
		drawKeys(screenGraphics, 44, 44);
	}

	/**
	 * Returns the cursor to savedCursorX/savedCursorY, the spot enterAreaAtCursor saved, and resets every
	 * unit.
	 */
	private static void resetMapState()
	{
		steadyTimer = 48;
		backgroundDirty = -1;
		cursor.posX = (short)savedCursorX;
		cursor.posY = (short)savedCursorY;
		BattleUnit.activeCount = 0;
		for(BattleUnit q = unitListHead; q != null; q = q.next)
		{
			q.reset();
		}
		if(companionUnit != null)
		{
			companionUnit.setState(0);
			companionUnit.partner = null;
		}
	}

	/**
	 * Saves the cursor position, then picks the level from the tile under it. A kind-8 unit within
	 * the 56*56 test overrides the tile with its stats[27]. It then loads the level and decides
	 * which kind-2/6 units take part.
	 */
	public static void enterAreaAtCursor()
	{
		savedCursorX = cursor.posX;
		savedCursorY = cursor.posY;
		byte areaId = tileAt(savedCursorX, savedCursorY);
		for(BattleUnit q = unitListHead; q != null; q = q.next)
		{
			if(q.kind == 8 && distanceCells(q.posX, q.posY, cursor.posX, cursor.posY) < 56 * 56)
			{
				baseSprite = q;
				baseSprite.alive = true;
				areaId = (byte)baseSprite.stats[27];
				if(currentMode == 12)
				{
					hasBase = true;
					mapEnabled = false;
				}
				break;
			}
		}

		redrawAllColumns = true;
		if(currentMode == 0 && subState == 8)
		{
			areaId = 0;
		}
		loadLevelBlock(areaId);
		// This branch needs at least one alive kind-2 unit, or missionTarget stays null below.
		if(currentMode == 0 && messageId == 67)
		{
			scrollX = 128;
			scrollFixedX = scrollX << 4;
			missionTarget = null;
			currentWeapon = 0;
			for(BattleUnit q = unitListHead; q != null; q = q.next)
			{
				if(q.kind != 2 || !q.alive)
				{
					continue;
				}
				if(missionTarget == null)
				{
					missionTarget = q;
				}
				else
				{
					q.alive = false;
					BattleUnit.activeCount--;
				}
			}
			missionTarget.stats[0] = (short)BattleUnit.toWorldCoord(-32);
			missionTarget.flags &= ~1;
			missionTarget.setState(14);
			missionTarget.stateDuration = 0x7fffffff;
			missionTarget.setLane(1);
			missionTarget.stats[4] = 1;
			// Lane y is shifted left 4 into the same fixed-point scale as stats[0].
			missionTarget.stats[1] = (short)(BattleUnit.laneY[missionTarget.stats[4]] << 4);
			missionTarget.clampLane();
			updateFrame();
			
			cursor.posX = 13;
			cursor.posY = 156;
			
			cameraY2 = 0;
			updateAimView();
			return;
		}
		// Two passes: first every alive kind-2/6 unit is turned off. Then other kinds are turned
		// on, and kind-2/6 units within range are revived and placed at the entrance.
		for(BattleUnit q = unitListHead; q != null; q = q.next)
		{
			if(!q.alive || (q.kind != 2 && q.kind != 6))
			{
				continue;
			}
			q.alive = false;
		}

		for(BattleUnit q = unitListHead; q != null; q = q.next)
		{
			if(q.kind != 2 && q.kind != 6)
			{
				q.alive = true;	
				continue;
			}
			if(distanceCells(q.posX, q.posY, cursor.posX, cursor.posY) < 56 * 56)
			{
				q.alive = true;
				q.spawnAtEntrance();
			}
		}
		
		//无论是否有角色在活动范围内都进行设置。
		cursor.posX = 13;
		cursor.posY = 156;
		
		cameraY2 = 0;

		if(currentMode == 8)
		{
			scrollX = 0;
		}
		else if(currentMode == 12 && baseSprite != null)
		{
			scrollX = (baseSprite.stats[0] >> 4) - 64;
		}

		
		alertPending = false;
		
		// 补满当前武器的弹匣
		if(ammoCounts[currentWeapon] < clipSizes[currentWeapon] && weaponAmmo[currentWeapon] > 0)
		{
			int i = clipSizes[currentWeapon] - ammoCounts[currentWeapon];
			if(i > weaponAmmo[currentWeapon])
			{
				i = weaponAmmo[currentWeapon];
			}
			ammoCounts[currentWeapon] += i;
			weaponAmmo[currentWeapon] -= i;
		}

		updateAimView();	

		return;
	}

	/**
	 * One map-screen frame: opens page 16 on key 0x8000, fills unit quotas, may enter battle,
	 * otherwise moves the cursor and units.
	 */
	private static void updateMapScreen()
	{
		++frameCount;
		++currentTime;
		if((heldKeys & (0x8000)) != 0)
		{
			pushState();
			setScene(10);
			openMenu(16, 1);
			clearKeys();
		}

		int tierZeroLeft = 0;
		int tierOneLeft = 0;
		// Default quotas are 10 enemies and 4 kind-6 units; careerPlay takes them from stageTable.
		int animalQuota = 10;
		int waveQuota = 4;
		
		if(currentMode == 0)
		{
			animalQuota = 6;									//敌人总数为6
		}
		else if(careerPlay)
		{
			tierZeroLeft = stageTable[levelIndex][8];
			tierOneLeft = stageTable[levelIndex][9];
			animalQuota = tierZeroLeft + tierOneLeft + stageTable[levelIndex][10];	// 总数
			waveQuota = stageTable[levelIndex][11];
		}
		
		// The loop ends only when enemyCount + trackedCount reach animalQuota, so it relies on spawnEntity
		// or reset raising one of them.
		while(BattleUnit.enemyCount + BattleUnit.trackedCount < animalQuota)
		{
			BattleUnit spawn;
			int tier;
			if(careerPlay)
			{
				if(tierZeroLeft > 0)
				{
					tier = 0;
					--tierZeroLeft;
				}
				else if(tierOneLeft > 0)
				{
					tier = 1;
					--tierOneLeft;
				}
				else
				{
					tier = 2;
				}
			}
			else
			{
				int t;
				// Draws below 20 give type 3, above 50 give 0, and 20–50 give 1 or 2.
				if((t = randomInt(100)) < 20)
				{
					tier = 3;
				}
				else if(t > 50)
				{
					tier = 0;
				}
				else
				{
					tier = randomRange(1, 2);
				}
			}
			if(currentMode == 3 && tier >= 2)
			{
				tier = 1;
			}
			spawn = spawnEntity(2, -1, -1, tier);
			do
			{
				// Rejection sampling: positions are redrawn until they fall outside the cursor's
				// range.
				spawn.posX = (short)randomRange(80, 4144);
				spawn.posY = (short)randomRange(560, 2960);
			}
			while(distanceCells(spawn.posX, spawn.posY, cursor.posX, cursor.posY) < 56 * 56);	//不允许在活动范围内产生
			spawn.alive = false;
			spawn.reset();
		}
		if(stageTable[levelIndex][13] != 2048 && stageTable[levelIndex][13] != 2 && currentMode != 0)
		{
			while(BattleUnit.waveCount < waveQuota)
			{
				BattleUnit spawn;
				spawn = spawnEntity(6, -1, 0, 0);
				do
				{
					spawn.posX = (short)randomRange(80, 4144);
					spawn.posY = (short)randomRange(560, 2960);
				}
				while(distanceCells(spawn.posX, spawn.posY, cursor.posX, cursor.posY) < 56 * 56);	//不允许在活动范围内产生
				spawn.alive = false;
				spawn.reset();
			}
		}
		
		// Enters battle when an input bit in 0xc020 is held and an update or alert is pending; in
		// mode 0 this waits until messageId reaches 67.
		if((inputBits & 0xc020) != 0 && (unitInReach || isAlert) && (currentMode != 0 || messageId >= 67))
		{
			// 计算可活动区域的边界
			bounds[0] = (cursor.posX - 224 - 0) / 5;
			bounds[1] = (cursor.posY - 224 - 464) / 5;
			bounds[2] = (2048 - (cursor.posX + 224)) / 5;
			bounds[3] = (2048 - (cursor.posY + 224)) / 5;
			
			bounds[0] = (bounds[0] < 0 ? 0 : bounds[0]);
			bounds[1] = (bounds[1] < 0 ? 0 : bounds[1]);
			// [2] and [3] become end = start + length. Example: cursor.posX 1000 gives [0] = 776/5
			// = 155, 824/5 = 164, and [2] = 319.
			bounds[2] = (bounds[2] < 0 ? 0 : bounds[0] + bounds[2]);
			bounds[3] = (bounds[3] < 0 ? 0 : bounds[1] + bounds[3]);
			bonusTimer2 = 0;
			enterAreaAtCursor();
			player.posX = 64;
			crosshairX = 64;
			player.posY = 95;
			crosshairY = 95;
			setScene(7);
			dirtyFlags = -1;
			return;
		}
		
		// The alert lasts one frame unless it is raised again.
		isAlert = false;

		cursor.updateMovement();
		for(BattleUnit q = unitListHead; q != null; q = q.next)
		{
			q.updateMovement();
		}
		
		updateMessage();

		updateModeRules();
	}

	/**
	 * Computes the time left in units of 8 ticks per second, or time elapsed when the limit is 0
	 * or less. Example: mode 20 gives a limit of 2400; at currentTime 400 that leaves 2000 ticks,
	 * 250 s, so minutes 4 and clockSeconds 10.
	 */
	private static void updateTimer()
	{
		timeLimit = (currentMode == 20 ? 1920 + 480 : stageTable[levelIndex][1]);
		clockTicks = currentTime;
		if(timeLimit > 0)
		{
			clockTicks = timeLimit - currentTime;
		}
		if(clockTicks < 0)
		{
			clockTicks = 0;
		}
		clockSeconds = clockTicks / 8;
		
		minutes = clockSeconds / 60;
		clockSeconds %= 60;
		
		return;
	}

	/**
	 * Draws the top bar (rows 0–27), the map view clipped to rows 29–127, and the bottom panel
	 * (130–159), which is repainted only while dirtyFlags is non-zero.
	 */
	private static void drawMapScreen()
	{

		screenGraphics.setClip(0, 0, 128, 160);
		// Negated for updateView and negated back after the background, so the stored offsets keep
		// their sign between frames.
		bufferX = -bufferX;
		bufferY = -bufferY;
		updateView(bufferX, bufferY);
		
		SpriteRenderer.setGraphics(screenGraphics);
		textRenderer.setPalette(4);
		if(dirtyFlags != 0)
		{
			screenGraphics.setColor(0xff000000);
			screenGraphics.fillRect(0, 130, 128, 30);
			drawSeparator(screenGraphics, 27, -40928, -1129114);
			drawSeparator(screenGraphics, 128, -1129114, -40928);
			textRenderer.setPalette(4);
			textRenderer.drawString(getString(180), 64, 146, 3);
		}

		screenGraphics.setColor(0xff000000);
		screenGraphics.fillRect(0, 0, 128, 27);
		
		// Visible for 4 of every 7 ticks, which makes it blink.
		if((unitInReach || isAlert) && (frameTick % 7) < 4)
		{
			textRenderer.setPalette(4);
			textRenderer.drawString(getString(27), 64, 6, 3);
		}

		screenGraphics.setClip(0, 29, 128, 99);

		drawBuffer();
		
		bufferX = -bufferX;
		bufferY = -bufferY;
		if(currentMode != 0)
		{
			updateTimer();
			SpriteRenderer.setGraphics(screenGraphics);
			screenGraphics.setClip(0, 0, 128, 160);
			screenGraphics.setColor(0xff000000);
			screenGraphics.fillRect(5, 2, 22, 9);
			textRenderer.setPalette(4);
			// Pads seconds to two digits, e.g. 4:05.
			textRenderer.drawString(minutes + ":" + (clockSeconds < 10 ? "0" + clockSeconds : "" + clockSeconds), 5, 6, 6);	
		}
		
		SpriteRenderer.instances[12].drawParts(21, cursorScreenX, cursorScreenY, 0);
		unitInReach = false;

		BattleUnit ss;
		ss = unitListHead;
	
		screenGraphics.setClip(0, 29, 128, 99);
		
		for(; ss != null; ss = ss.next)
		{
			ss.drawOnMap(screenGraphics);
		}
		cursor.drawOnMap(screenGraphics);
		
		screenGraphics.setClip(0, 0, 128, 160);
		
		drawMessageBox();
		drawKeys(screenGraphics, 12, 44);
		
		dirtyFlags = 0;
	}

	/**
	 * Positions are fixed point (>> 4 gives pixels). Map cells are 11 pixels, and the map starts
	 * at screen row 29. Example: px 352 gives pixel 22 and column 2. Indices outside the map
	 * return 0.
	 */
	private static byte tileAt(int px, int py)
	{
		int x = ((px >> 4) - 0) / 11;
		int y = ((py >> 4) - 29) / 11;
		int i = y * mapColumns + x;
		
		if(i >= 0 && i < mapColumns * mapHeight)
		{
			int r = mapData[i] & 0xff;
			int s = tileAreas[r] & 0xff;
			return (byte) s;
		}
		return 0;
	}

	/**
	 * The stacks hold 8 entries and stackTop starts at -1, so at most 8 pushes can be
	 * outstanding.
	 */
	private static void pushState()
	{
		stackTop++;
		sceneStack[stackTop] = gameState;
		menuIdStack[stackTop] = openMenuId;
		selectionStack[stackTop] = menuSelection;
		menuSelection = 1;
		frameCount = 0;
		return;
	}
	
	/**
	 * Restores the saved scene; only scenes 2 and 10 also reload their page.
	 */
	private static void popState()
	{
		setScene(sceneStack[stackTop]);
		if(gameState == 2 || gameState == 10)
		{
			openMenu(menuIdStack[stackTop], selectionStack[stackTop]);
		}
		stackTop--;
		return;
	}


	private static void pushMenu(int menuId)
	{
		
		pushState();									// 存储原来的游戏状态
		
		openMenu(menuId, 1);

		backgroundDirty = -1;

		return;
	}
	public static int targetY;
	public static int loopIndex;
	public static int killCount;
	public static int shotCount;
	public static int reserveCount;
	public static int reloadTimer;
	public static int reloadDelay;
	public static int nextWeapon;
	public static int timeLeft;
	public static BattleUnit missionTarget;
	public static int bulletType;
	public static boolean alertPending;
	public static boolean unitInReach;
	public static int[] sceneStack = new int[8];
	public static int[] menuIdStack = new int[8];
	public static int[] selectionStack = new int[8];
	public static int comboCount;
    public static boolean suspended = false;
    public static boolean keyRepeat = false;
    public static boolean hasFocus;
    public static int levelCount;
    public static int spriteCount;
    public static int tileCount;
    public static int[] slotTimers = new int[5];
    public static int stateTimer;
    public static int waitTimer;
    public static int cursorX;
    public static int totalScore;
    public static int bonusScore;
    public static int resumeState;
    public static int soundState;
    public static int saveSlot = 0;
    public static int saveVersion = 0;
    public static int unlockCount = 0;
    /**
     * Base string id of the paged text; the page shown is firstPageTextId + textPage % textPageCount.
     */
    public static short firstPageTextId;
    public static boolean hintShown;
    /**
     * Initial value of inputDelay when a menu opens.
     */
    public static final int SCROLL_DELAY = 3;
    public static final int TEXT_FOOTER = 275;

    /**
     * Makes menuId the open menu with the item at index selection highlighted, and recomputes the
     * visible count, the commands and the scroll window.
     */
    private static void openMenu(int menuId, int selection) {
        if (menuId == 1) {
            careerPlay = false;
            // Item 1 of menu 1 stays visible only while clearedStages is between 1 and 4094.
            // Otherwise it is stored as 2 | 0x20000 (131074), which hides command 2.
            if (clearedStages > 0 && clearedStages < 4095) {
                menuTable[1][1] = 2;
            } else {
                menuTable[1][1] = 131074;
            }
        }
        menuEntries = menuTable[menuId];
        if (menuId == 5) {
            menuEntries[1] |= 131072;
        }
        // Menu 9's third item is hidden only in gameState 10; the XOR clears the flag again when
        // the menu opens from any other state.
        if (gameState == 10 && menuId == 9) {
            menuEntries[3] |= 131072;
        } else if (menuId == 9 && (menuEntries[3] & 131072) != 0) {
            menuEntries[3] = menuEntries[3] ^ 131072;
        }
        openMenuId = menuId;
        menuSelection = selection;
        inputDelay = SCROLL_DELAY;
        // Reading the command ids from the end of the row lets rows of any length share this code.
        confirmCommand = menuEntries[menuEntries.length - 1];
        backCommand = menuEntries[menuEntries.length - 2];
        itemCount = (menuEntries.length - 3);
        // entries flagged with 0x20000 are hidden
        for (int i = 1; i <= (menuEntries.length - 3); i++) {
            if ((menuEntries[i] & 131072) != 0) {
                itemCount--;
                // A hidden starting selection is pushed one step forward. Because the loop keeps
                // climbing, runs of hidden entries are passed as well: with selection 2 and
                // entries 2 and 3 hidden, i=2 moves it to 3 and i=3 moves it to 4.
                if (menuSelection == i) {
                    menuSelection++;
                }
            }
        }
        // Both markers force a full rebuild on the next drawMenuScreen, although updateScrollOffset
        // then sets backgroundDirty to 1 anyway.
        dirtyFlags = -1;
        backgroundDirty = -1;
        maxVisibleRows = 5;
        updateScrollOffset();
    }

    /**
     * Draws the list of visible items into graphics (the back buffer in drawMenuScreen) and clears
     * the screen first. It uses the same layout arithmetic as drawSelection, so the highlight
     * lands on the right row.
     */
    private static void drawMenuItems(Graphics graphics, int align) {
        SpriteRenderer.setGraphics(screenGraphics);
        screenGraphics.setClip(0, 0, 128, 160);
        screenGraphics.setColor(0xFF000000);
        screenGraphics.fillRect(0, 0, 128, 160);
        SpriteRenderer.setGraphics(screenGraphics);
        if (openMenuId == 1) {
            textRenderer.setPalette(0);
            textRenderer.drawString(getString(TEXT_FOOTER), 64, 137, 3);
        }
        SpriteRenderer.setGraphics(graphics);
        // Align 8 right-aligns the text at x 108, align 4 left-aligns it at x 20, and anything
        // else centres it at x 64.
        int positionX = align == 8 ? 108 : align == 4 ? 20 : 64;
        int anchor = align | 2;
        // The list height is 10 pixels per visible row, capped at maxVisibleRows rows; menu 5 doubles it
        // because each item takes a second line.
        int height = itemCount * 10;
        if (itemCount > maxVisibleRows) {
            height = maxVisibleRows * 10;
        }
        if (openMenuId == 5) {
            height <<= 1;
        }
        // Centres the list around y 75. For example, 3 items give 80 - 15 - 5 = 60.
        int positionY = 80 - height / 2 - 5;
        if (openMenuId == 2) {
            positionY += 12;
        } else if (openMenuId == 3 || openMenuId == 3) {
            positionY += 0;
        }
        // Moves the list 30 pixels up, matching the y of 30 at which drawMenuScreen blits
        // backgroundImage onto the screen.
        positionY -= 30;
        textRenderer.setPalette(4);
        int first = 1;
        int end = menuEntries.length - 2;
        // When scrolling, drawing starts at scrollStart and covers maxVisibleRows entries; each hidden
        // entry met extends end, so maxVisibleRows visible rows are still drawn.
        if (itemCount > maxVisibleRows) {
            end = (first = scrollStart) + maxVisibleRows;
            extraMarkerY = -1;
        }
        int line = 1;
        for (int index = first; index < end; index++) {
            int item = menuEntries[index];
            if ((item & 131072) != 0) {
                if (itemCount > maxVisibleRows) {
                    end++;
                }
            } else {
                if (item == 298) {
                    textRenderer.setPalette(5);
                    // Adds the 30 pixels back so drawSelection can draw the blinking marker in
                    // screen coordinates.
                    extraMarkerY = 30 + positionY + line * 10 - 4;
                } else if (isLocked(item)) {
                    textRenderer.setPalette(6);
                } else {
                    textRenderer.setPalette(4);
                }
                int lineY = positionY + line * 10;
                if (openMenuId == 9) {
                    textRenderer.drawString(buildLabel(item & 65535), positionX, lineY, anchor);
                } else {
                    textRenderer.drawString(getString(item & 65535).toUpperCase(), positionX, lineY, anchor);
                }
                // Menu 5 draws the buildLabel text, such as the "< choice >" selectors, on a
                // second line under each item.
                if (openMenuId == 5) {
                    line++;
                    textRenderer.drawString(buildLabel(item & 65535), positionX, positionY + line * 10, anchor);
                }
                line++;
            }
        }
        SpriteRenderer.setGraphics(screenGraphics);
    }

    /**
     * Paints the highlight bar, cursor, scroll arrows and details of the current item directly on
     * the screen, over the blitted list.
     */
    private static void drawSelection(int align) {
        int positionX = align == 8 ? 108 : align == 4 ? 20 : 64;
        int anchor = align | 2;
        int height = itemCount * 10;
        if (itemCount > maxVisibleRows) {
            height = maxVisibleRows * 10;
        }
        if (openMenuId == 5) {
            height <<= 1;
        }
        int positionY = 80 - height / 2 - 5;
        if (openMenuId == 2) {
            positionY += 12;
        } else if (openMenuId == 3 || openMenuId == 3) {
            positionY += 0;
        }
        int item = menuEntries[menuSelection];
        int visibleIndex = menuSelection;
        // Converts the array index into a visible row by discounting hidden entries above it. For
        // example, with scrollStart 3, menuSelection 5 and entry 4 hidden, visibleIndex becomes 4 and
        // row becomes 4 - 2 = 2.
        for (int j = scrollStart; j < menuSelection; j++) {
            if ((menuEntries[j] & 131072) != 0) {
                visibleIndex--;
            }
        }
        int row = visibleIndex - (scrollStart - 1);
        // Frames where frameTick % 7 < 5 show the marker, so it is visible 5 frames out of 7.
        // Setting dirtyFlags keeps the repaint running every frame so the blink animates.
        if (extrasUnvisited && openMenuId == 1 && extraMarkerY > 0 && extraMarkerY != -1) {
            dirtyFlags = -1;
            if (frameTick % 7 < 5) {
                extraMarker.drawParts(0, 99, extraMarkerY, 0);
            }
        }
        int selectedY = positionY + row * 10;
        if (openMenuId == 5) {
            // In menu 5 every row above takes two lines, so row r starts (r - 1) extra lines down.
            selectedY += (row - 1) * 10;
        }
        // Arrows appear only when the row has more than five items, at the top of the list and 58
        // pixels below it.
        if (menuEntries.length - 3 > 5) {
            drawArrow(SpriteRenderer.getGraphics(), 64, positionY, 3, false);
            drawArrow(SpriteRenderer.getGraphics(), 64, positionY + 50 + 8, 3, true);
        }
        // Items 220, 221 and 222..249 get a description or price block below the list and a
        // totalScore line at y 42.
        if (item == 221 || item == 220 || (item >= 222 && item < 250)) {
            int price = 0;
            String s = "";
            if (item == 221) {
                price = 30000;
            } else if (item >= 222 && item < 250) {
                if (item < 226) {
                    // Ids 222..225 read every sixth stageTable row and higher ids read
                    // consecutive rows. For example, 224 reads row ((224 - 222) >> 1) * 6 = 6,
                    // while 230 reads row (230 - 226) >> 1 = 2.
                    price = stageTable[((item - 222) >> 1) * 6][12] * 100;
                } else {
                    price = stageTable[(item - 226) >> 1][12] * 100;
                }
                // The description text is the string that follows the item's own id.
                s = buildLabel((item + 1) & 65535);
            }
            if (!isLocked(item)) {
                textRenderer.setPalette(0);
                if (openMenuId == 3) {
                    int bit = menuSelection - 1;
                    // In menu 3 a set clearedStages bit for this row replaces the description with
                    // string 167.
                    if ((clearedStages & (1 << bit)) != 0) {
                        s = getString(167);
                    }
                }
            } else {
                textRenderer.setPalette(0);
                // Locked items show string 259 followed by the price wrapped in strings 45 and 46.
                s = buildLabel(259) + " " + buildLabel(45) + formatNumber(price) + buildLabel(46);
            }
            // wrapText fills SpriteRenderer.layout, which drawWrappedText then uses, so the two
            // calls must stay paired.
            textRenderer.wrapText(s.getBytes(), 108);
            if (openMenuId != 3 && openMenuId != 4) {
                textRenderer.drawWrappedText(s.getBytes(), SpriteRenderer.layout, positionX, 104, 0, -1, 4);
            } else {
                textRenderer.drawWrappedText(s.getBytes(), SpriteRenderer.layout, positionX, 111, 0, -1, 4);
            }
            screenGraphics.setClip(0, 0, 128, 160);
            s = getString(198) + getString(45) + formatNumber(totalScore) + getString(46);
            textRenderer.drawString(s, positionX, 42, 6);
        }
        // Locked items in menus 2, 3, 5 and 6 are highlighted in palette 2; everything else uses
        // palette 7.
        if (((2 <= openMenuId && openMenuId <= 3) || openMenuId == 5 || openMenuId == 6) && isLocked(item)) {
            textRenderer.setPalette(2);
        } else {
            textRenderer.setPalette(7);
        }
        if (openMenuId == 2) {
            SpriteRenderer.instances[16].drawParts(menuSelection - 1, 41, 49, 0);
        }
        if (openMenuId == 5) {
            // The clip limits the full-screen fill to a 10-pixel band, which becomes the bar
            // behind the redrawn label. In menu 5 the band sits on the item's second line.
            screenGraphics.setClip(0, selectedY + 5, 128, 10);
            screenGraphics.setColor(0xFF003300);
            screenGraphics.fillRect(0, 0, 128, 160);
            textRenderer.drawString(buildLabel(item & 65535), positionX + 7, selectedY + 10, anchor);
        } else if (openMenuId == 9) {
            screenGraphics.setClip(0, selectedY - 5, 128, 10);
            screenGraphics.setColor(0xFF003300);
            screenGraphics.fillRect(0, 0, 128, 160);
            textRenderer.drawString(buildLabel(item & 65535), positionX + 7, selectedY, anchor);
        } else {
            screenGraphics.setClip(0, selectedY - 5, 128, 10);
            screenGraphics.setColor(0xFF003300);
            screenGraphics.fillRect(0, 0, 128, 160);
            textRenderer.drawString(getString(item & 65535).toUpperCase(), positionX + 7, selectedY, anchor);
        }
        if (extrasUnvisited && openMenuId == 1 && extraMarkerY > 0 && extraMarkerY != -1) {
            dirtyFlags = -1;
            if (frameTick % 7 < 5) {
                extraMarker.drawParts(0, 106, extraMarkerY, 0);
            }
        }
        // Restores the full clip so the cursor sprite and later drawing are not cut off.
        screenGraphics.setClip(0, 0, 128, 160);
        if (openMenuId == 5) {
            SpriteRenderer.instances[24].drawParts(6, positionX - 10, selectedY + 5, 0);
            return;
        }
        SpriteRenderer.instances[24].drawParts(6, positionX - 10, selectedY - 5, 0);
    }

    /**
     * Returns the upper-cased display text for id. Some ids get an on/off suffix or are replaced
     * by a "< value >" selector built from optionChoices.
     */
    private static String buildLabel(int id) {
        String str = getString(id);
        if (id == 35) {
            str += ": " + getString(soundEnabled ? 36 : 37);
        }
        if (id == 26) {
            str += ": " + getString(fading ? 36 : 37);
        }
        // "\\2" and "\\<n>" switch the text palette
        if (id == 219) {
            // Locked choices are prefixed with the \2 palette switch, and the trailing backslash
            // plus the current palette index restores the colour after the name.
            int levelId = 222 + (optionChoices[1] << 1);
            int paletteIndex = textRenderer.paletteIndex;
            str = "< " + (isLocked(levelId) ? "\\2" : "") + getString(levelId) + "\\" + paletteIndex + " >";
        }
        if (id == 214) {
            int firstWeaponId = 175 + optionChoices[2];
            int paletteIndex = textRenderer.paletteIndex;
            str = "< " + (isLocked(firstWeaponId) ? "\\2" : "") + getString(firstWeaponId) + "\\" + paletteIndex + " >";
        }
        if (id == 215) {
            int secondWeaponId = 175 + optionChoices[3];
            int paletteIndex = textRenderer.paletteIndex;
            str = "< " + (isLocked(secondWeaponId) ? "\\2" : "") + getString(secondWeaponId) + "\\" + paletteIndex + " >";
        }
        if (id == 216) {
            str = "< " + getString(217 + optionChoices[4]) + " >";
        }
        // Upper-casing leaves the backslash and digit palette codes unchanged.
        return str.toUpperCase();
    }

    /**
     * Acts on the keys in inputBits: 0x404 moves up, 0x900 moves down, 0x2040 and 0x1010 cycle an
     * option in menu 5, 0x8000 goes back, and 0x10000 or 0x4020 confirms.
     */
    private static void handleMenuInput() {
        if (inputBits != 0) {
            dirtyFlags = -1;
        }
        // Paged text menus 11 to 14 move silently, and no sound plays while soundEnabled is false.
        if ((inputBits & 0x404) != 0) {
            if (!(openMenuId == 14 || openMenuId == 11 || openMenuId == 12 || openMenuId == 13 || !soundEnabled)) {
                playSound(3);
            }
            // Moves up, wrapping from item 1 to the last item and skipping entries with bit
            // 0x20000 or 0x80000 set (655360 is their union). At least one item must lack both
            // bits, or this loop never ends.
            do {
                menuSelection--;
                if (menuSelection <= 0) {
                    menuSelection = menuEntries.length - 3;
                }
            } while ((menuEntries[menuSelection] & 655360) != 0);
            updateScrollOffset();
            inputDelay = 0;
        } else if ((inputBits & 0x900) != 0) {
            if (!(openMenuId == 14 || openMenuId == 11 || openMenuId == 12 || openMenuId == 13 || !soundEnabled)) {
                playSound(3);
            }
            do {
                menuSelection++;
                if (menuSelection > menuEntries.length - 3) {
                    menuSelection = 1;
                }
            } while ((menuEntries[menuSelection] & 655360) != 0);
            updateScrollOffset();
            inputDelay = 0;
        } else if ((inputBits & 0x2040) != 0) {
            if (openMenuId == 5) {
                backgroundDirty = -1;
                // Cycles slot menuSelection forward, skipping value 2 and any value that makes slots
                // 2 and 3 equal. For example, with optionChoices[2]=1 and optionChoices[3]=3, editing slot 2
                // goes to 2, then 3, which matches slot 3, then 0.
                optionChoices[menuSelection] = (optionChoices[menuSelection] + 1) % optionChoiceCounts[menuSelection];
                if (optionChoices[menuSelection] == 2) {
                    optionChoices[menuSelection] = (optionChoices[menuSelection] + 1) % optionChoiceCounts[menuSelection];
                }
                if (optionChoices[2] == optionChoices[3]) {
                    optionChoices[menuSelection] = (optionChoices[menuSelection] + 1) % optionChoiceCounts[menuSelection];
                }
                if (optionChoices[menuSelection] == 2) {
                    optionChoices[menuSelection] = (optionChoices[menuSelection] + 1) % optionChoiceCounts[menuSelection];
                }
            }
            inputDelay = 0;
        } else if ((inputBits & 0x1010) != 0) {
            if (openMenuId == 5) {
                backgroundDirty = -1;
                optionChoices[menuSelection] = ((optionChoices[menuSelection] - 1) + optionChoiceCounts[menuSelection]) % optionChoiceCounts[menuSelection];
                if (optionChoices[menuSelection] == 2) {
                    optionChoices[menuSelection] = (optionChoices[menuSelection] - 1) % optionChoiceCounts[menuSelection];
                }
                if (optionChoices[2] == optionChoices[3]) {
                    optionChoices[menuSelection] = ((optionChoices[menuSelection] - 1) + optionChoiceCounts[menuSelection]) % optionChoiceCounts[menuSelection];
                }
                if (optionChoices[menuSelection] == 2) {
                    optionChoices[menuSelection] = (optionChoices[menuSelection] - 1) % optionChoiceCounts[menuSelection];
                }
            }
            inputDelay = 0;
        }
        // Back runs the menu's back command; inside a paged text it also rewinds to page 0.
        if ((inputBits & 0x8000) != 0) {
            if (textPage != 0) {
                backgroundDirty = -1;
                dirtyFlags = -1;
                handleCommand(backCommand);
                textPage = 0;
                return;
            }
            handleCommand(backCommand);
        } else if (((inputBits & 0x10000) != 0) || ((inputBits & 0x4020) != 0)) {
            if (soundEnabled) {
                playSound(2);
            }
            if (openMenuId == 14 || openMenuId == 11 || openMenuId == 12 || openMenuId == 13) {
                backgroundDirty = -1;
                dirtyFlags = -1;
                // In paged text, confirm turns to the next page, wrapping after textPageCount pages.
                if (textPage < textPageCount - 1) {
                    textPage = (byte) (textPage + 1);
                } else {
                    textPage = 0;
                }
            } else {
                handleCommand(confirmCommand);
            }
        }
    }

    /**
     * Picks scrollStart so the highlighted item sits mid-window with up to maxVisibleRows / 2 visible
     * items on each side. Near the bottom the window shifts up to keep maxVisibleRows rows filled.
     */
    private static void updateScrollOffset() {
        int halfWindow = maxVisibleRows / 2;
        if (itemCount > maxVisibleRows) {
            int upItemsCount = 0;
            int itemIndex = menuSelection - 1;
            while (itemIndex > 0 && upItemsCount < halfWindow) {
                if ((menuEntries[itemIndex] & 131072) == 0) upItemsCount++;
                itemIndex--;
            }
            // topItemIndex is the first index of the upper half-window, or 1 when fewer than two
            // visible items lie above.
            int topItemIndex = itemIndex + 1;

            int downItemsCount = 0;
            itemIndex = menuSelection + 1;
            while (itemIndex <= menuEntries.length - 3 && downItemsCount < halfWindow) {
                if ((menuEntries[itemIndex] & 131072) == 0) downItemsCount++;
                itemIndex++;
            }

            // A shortage of items below moves the window up. For example, with 8 items and
            // menuSelection 8, the top is 6 and downItemsCount is 0, so scrollStart = 6 - 2 = 4,
            // showing rows 4 to 8.
            int newScrollStart = halfWindow - downItemsCount;

            newScrollStart = topItemIndex - newScrollStart;
            if (newScrollStart != scrollStart) {
                scrollStart = newScrollStart;
                backgroundDirty = 1;
            }
        } else {
            scrollStart = 1;
        }
        backgroundDirty = 1;
    }

    /**
     * Releases resources and saves progress, then, except in gameState 2, restarts scene 3 on a
     * cleared black screen.
     */
    private static void leavePlay() {
        releaseLevel();
        releaseSprites();
        saveProgress();
        if (gameState != 2) {
            frameCount = -1;
            bonusTimer2 = 0;
            setScene(3);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
        }
    }

    /**
     * Runs command cmd, using only its low 16 bits so that flag bits such as 0x20000 are ignored.
     * Most cases open a menu with pushMenu, change a setting, or pick a mode and enter scene 6.
     */
    private static void handleCommand(int cmd) {
        int id;
        switch (id = cmd & 65535) {
            // Starts nextStage in careerPlay, using the mode stored in column 0 of its
            // stageTable row.
            case 2:
                careerPlay = true;
                levelIndex = nextStage;
                setMode(stageTable[levelIndex][0]);
                setScene(6);
                break;
            // Where this command leads depends on the open menu and on whether hintShown is
            // set.
            case 3:
                if (openMenuId == 7) {
                    pushMenu(21);
                    return;
                } else if (!hintShown) {
                    pushMenu(24);
                    careerPlay = true;
                    return;
                } else {
                    pushMenu(3);
                    return;
                }
            case 4:
                pushMenu(24);
                menuSelection = 1;
                return;
            case 5:
                pushMenu(6);
                return;
            case 6:
                pushMenu(22);
                return;
            case 7:
                pushMenu(10);
                return;
            case 8:
                textPage = 0;
                // Command 8 opens a 21-page text running from string 276 to 296; commands 32 to 34
                // set up shorter paged texts the same way.
                firstPageTextId = 276;
                textPageCount = 21;
                pushMenu(14);
                return;
            case 9:
                pushMenu(15);
                menuSelection = 2;
                updateScrollOffset();
                return;
            case 10:
                clearKeys();
                popState();
                dirtyFlags = -1;
                redrawAllColumns = true;
                return;
            case 11:
                pushMenu(19);
                menuSelection = 2;
                updateScrollOffset();
                return;
            case 12:
                pushMenu(18);
                menuSelection = 2;
                updateScrollOffset();
                return;
            // Command 20's effect depends entirely on the open menu. In menu 0 it also turns
            // soundEnabled on before leaving for scene 5.
            case 20:
                if (openMenuId == 0) {
                    soundEnabled = true;
                    playSound(0);
                    setScene(5);
                    drawKeys(screenGraphics, 44, 44);
                    return;
                } else if (openMenuId == 21) {
                    bonusRound = 1;
                    subState = 70;
                    setMode(18);
                    setScene(6);
                    return;
                } else if (openMenuId == 19 || openMenuId == 20) {
                    stackTop = -1;
                    if (!modeWon) {
                        if (currentMode == -1 || lastMode == 12 || lastMode == 9) {
                            setMode(lastMode);
                        } else {
                            setMode(currentMode);
                        }
                    } else {
                        setMode(lastMode);
                    }
                    setScene(6);
                    restartLevel();
                    return;
                } else if (openMenuId == 15) {
                    setScene(0);
                    return;
                } else if (openMenuId == 18) {
                    if (currentMode == 20) {
                        clearKeys();
                        modeWon = true;
                        gameOver = true;
                        unlockItems();
                        lastMode = currentMode;
                        currentMode = -1;
                        stopSound();
                        dirtyFlags = -1;
                        backgroundDirty = -1;
                        quitToMenu = true;
                    } else if (currentMode == 18) {
                        levelStartScore = score;
                    }
                    drawKeys(screenGraphics, 44, 44);
                    leavePlay();
                    lastMode = -1;
                    return;
                } else if (openMenuId == 23) {
                    resetGameState();
                    saveProgress();
                    popState();
                    return;
                } else if (openMenuId == 24) {
                    hintShown = true;
                    if (careerPlay) {
                        pushState();
                    }
                    levelIndex = 0;
                    setMode(levelIndex);
                    setScene(6);
                    return;
                }
                break;
            // In menu 0, command 21 turns soundEnabled off; elsewhere it mostly returns with popState.
            case 21:
                if (openMenuId == 0) {
                    soundEnabled = false;
                    setScene(5);
                    drawKeys(screenGraphics, 44, 44);
                    return;
                } else if (openMenuId == 24 && careerPlay) {
                    hintShown = true;
                    pushMenu(3);
                    return;
                } else if (openMenuId == 20) {
                    leavePlay();
                    return;
                } else {
                    popState();
                    return;
                }
            case 22:
                pushState();
                setMode(18);
                setScene(6);
                return;
            case 25:
                pushMenu(17);
                return;
            case 26:
                backgroundDirty = -1;
                fading = !fading;
                return;
            case 28:
                pushState();
                resultStep = 3;
                setScene(12);
                return;
            case 29:
                pushMenu(9);
                return;
            case 30:
                pushMenu(23);
                menuSelection = 2;
                updateScrollOffset();
                return;
            case 32:
                textPage = 0;
                firstPageTextId = 204;
                textPageCount = 5;
                pushMenu(11);
                return;
            case 33:
                textPage = 0;
                firstPageTextId = 209;
                textPageCount = 3;
                pushMenu(12);
                return;
            case 34:
                textPage = 0;
                firstPageTextId = 212;
                textPageCount = 2;
                pushMenu(13);
                return;
            case 35:
                backgroundDirty = -1;
                soundEnabled = !soundEnabled;
                if (!soundEnabled) {
                    stopSound();
                    return;
                } else {
                    playSound(5);
                    return;
                }
            case 38:
                dirtyFlags = -1;
                redrawAllColumns = true;
                // Outside menus 2, 3 and 4 this returns to the previous state; inside them it reopens
                // menu 1.
                setKeyLock(2);
                if (openMenuId != 2 && openMenuId != 3 && openMenuId != 4) {
                    popState();
                    return;
                }
                pushMenu(1);
                stackTop = -1;
                return;
            // The usual confirm command: it re-dispatches the highlighted item's own id.
            case 39:
                handleCommand(menuEntries[menuSelection]);
                return;
            case 214:
            case 215:
            case 216:
            case 219: {
                // Turns the menu 5 choices into a start: slot 1 picks every sixth stage row, and
                // slot 4 gives helperMode 4 or 8.
                levelIndex = (byte) (optionChoices[1] * 6);
                helperMode = (byte) (1 << (optionChoices[4] + 2));
                int firstWeapon = optionChoices[2];
                int secondWeapon = optionChoices[3];
                if (levelIndex < unlockedStages && (firstWeapon < unlockedWeapons || secondWeapon < unlockedWeapons)) {
                    // Each term is 1 << slot only when the slot is below unlockedWeapons. For example,
                    // with unlockedWeapons 3 and slots 1 and 3, the mask is 2 | 0 = 2. The start
                    // happens only if levelIndex < unlockedStages and at least one slot qualifies.
                    enabledWeaponMask = (1 - firstWeapon / unlockedWeapons) * (1 << firstWeapon) | (1 - secondWeapon / unlockedWeapons) * (1 << secondWeapon);
                    // OR-ing with 0xffffffff sets dirtyFlags to -1.
                    dirtyFlags |= 0xffffffff;
                    setMode(20);
                    setScene(6);
                    return;
                }
                break;
            }
            case 220:
                for (int cnt = 0; cnt < 5; cnt++) {
                    optionChoices[cnt] = 0;
                }
                // Slots 2 and 3 start as 0 and 1, so the distinct-value rule enforced by
                // handleMenuInput holds from the start.
                optionChoices[3] = 1;
                pushMenu(5);
                return;
            case 221:
                if (!isLocked(id)) {
                    // bonusRound is set to 1 by confirm in menu 21; after that, command 221 goes
                    // straight to mode 18 instead of menu 7.
                    if (bonusRound == 1) {
                        pushState();
                        setMode(18);
                        setScene(6);
                        return;
                    }
                    pushMenu(7);
                    return;
                }
                break;
            case 222:
            case 224:
                if (!isLocked(id)) {
                    // 222 opens menu 3 and 224 opens menu 4.
                    pushMenu(3 + ((id - 222) >> 1));
                    return;
                }
                break;
            case 226:
            case 228:
            case 230:
            case 232:
            case 234:
            case 236:
            case 238:
            case 240:
            case 242:
            case 244:
            case 246:
            case 248:
                if (!isLocked(id)) {
                    careerPlay = true;
                    // Even ids map to stage rows 0 to 11. For example, 226 gives row 0 and 248
                    // gives row 11.
                    levelIndex = (byte) ((id - 226) >> 1);
                    setMode(stageTable[levelIndex][0]);
                    setScene(6);
                    return;
                }
                break;
            case 298:
                stopSound();
                setScene(15);
                saveProgress();
                return;
            default:
                break;
        }
    }

    /**
     * Draws a two-pixel horizontal rule across the full width, with the top line in topColor and
     * the line below in bottomColor.
     */
    private static void drawSeparator(Graphics graphics, int y, int topColor, int bottomColor) {
        graphics.setColor(topColor);
        graphics.drawLine(0, y, 128, y);
        graphics.setColor(bottomColor);
        graphics.drawLine(0, y + 1, 128, y + 1);
    }

    /**
     * Paints the back-buffer background; in menu 0 the title is drawn into the buffer, not on the
     * screen.
     */
    private static void drawMenuBackground(Graphics graphics) {
        SpriteRenderer.setGraphics(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 99);
        SpriteRenderer.setGraphics(graphics);
        graphics.setColor(0xFF003300);
        graphics.fillRect(0, 0, 128, 160);
        if ((menuEntries[0] & 65535) != 44) {
            textRenderer.setPalette(4);
            if (openMenuId == 0) {
                textRenderer.drawText(getString(menuEntries[0] & 65535).toUpperCase().getBytes(), 64, 34, 3);
            }
        }
        SpriteRenderer.setGraphics(screenGraphics);
    }

    /**
     * Advances inputDelay before input handling, so a move made this frame leaves it at 0.
     */
    private static void updateMenuScreen() {
        inputDelay++;
        handleMenuInput();
    }

    /**
     * Draws one menu frame. The back buffer is rebuilt only when backgroundDirty is nonzero, and the
     * screen is repainted only when dirtyFlags is nonzero.
     */
    private static void drawMenuScreen() {
        if (frameCount == -1) {
            frameCount = 0;
        }
        // Rebuilding the list also forces a screen repaint, because the new buffer must be
        // blitted.
        if (backgroundDirty != 0) {
            drawMenuBackground(backBufferGraphics);
            drawMenuItems(backBufferGraphics, 4);
            backgroundDirty = 0;
            dirtyFlags = -1;
        }
        if (dirtyFlags != 0) {
            drawKeyBar(screenGraphics);
            dirtyFlags = 0;
            // Menus other than 0 draw their title on the screen at y 10, above the blitted list;
            // title id 44 means no title.
            if ((menuEntries[0] & 65535) != 44 && openMenuId != 0) {
                textRenderer.setPalette(4);
                textRenderer.drawText(getString(menuEntries[0] & 65535).toUpperCase().getBytes(), 64, 10, 3);
            }
            // The clip confines the back-buffer blit to the band from y 30 to y 130.
            screenGraphics.setClip(0, 30, 128, 100);
            screenGraphics.drawImage(backgroundImage, 0, 30, 0);
            if (openMenuId == 14 || openMenuId == 11 || openMenuId == 12 || openMenuId == 13) {
                // Paged text draws the current page with names appended on two pages, puts the
                // MIDlet-Version property in place of "~", and returns before drawSelection, so no
                // cursor appears.
                String s = new String(getString(firstPageTextId + textPage % textPageCount));
                if (firstPageTextId + textPage % textPageCount == 295) {
                    s = s + "\nAlex Morgan\nJamie Reed\nChris Parker\nSam Taylor";
                } else if (firstPageTextId + textPage % textPageCount == 296) {
                    s = s + "\nRobin Hayes\nDana Quinn\nJordan Blake";
                }
                // "~" stands for the MIDlet version
                if (s.indexOf("~") != -1) {
                    s = ((s.substring(0, s.indexOf("~")) + GloftHUN2.instance.getAppProperty("MIDlet-Version")) + s.substring(s.indexOf("~") + 1, s.length()));
                }
                // The page is wrapped to 124 pixels and drawn centred at (64, 80).
                textRenderer.wrapText(s.getBytes(), 124);
                textRenderer.drawWrappedText(s.getBytes(), SpriteRenderer.layout, 64, 80, 0, -1, 3);
                return;
            }
            drawSelection(4);
        }
    }
   public static int lineSpanYStep = 4;

   /**
    * Applies one numbered command; numbers outside 0 to 4 fall through the switch and change
    * nothing.
    */
   private static void applyCheat(int command) {
      if (cheatsEnabled || command == 0) {
         switch(command) {
         case 0:
            cheatsEnabled = !cheatsEnabled;
            break;
         case 1:
            // Sets the limits that drawKeyBar compares optionChoices against; with unlockedStages 12,
            // optionChoices[1] of 2 already reaches it (2 * 6 = 12).
            unlockedStages = 12;
            bonusUnlocked = 1;
            unlockedWeapons = 4;
            break;
         case 2:
            // Acts only in gameState 7: in sub-state 73 it copies roundGoal into roundKills, in any
            // other sub-state it sets score to 1000 and queues action 167.
            if (gameState == 7) {
               if (subState == 73) {
                  roundKills = roundGoal;
               } else {
                  score = 1000;
                  queueModeEnd(true, 167, 8);
               }
            }
            break;
         case 3:
            if (gameState == 2) {
               modeWon = true;
            }
            break;
         case 4:
            resetGameState();
         }

      }
   }

   // Draws the soft key labels: the second key at the left, the first at the right.
   // Key code 44 leaves the slot empty; 12 and 38-40 are drawn as icons.
   private static void drawKeys(Graphics g, int rightKey, int leftKey) {
      // Rendering goes to g for this call and is pointed back at screenGraphics at the end, so
      // later drawing still reaches the screen.
      SpriteRenderer.setGraphics(g);
      int arrowFrame = -1;
      // The caller's palette is saved here and restored after both keys, so the labels can use
      // palette 0 without affecting other text.
      int lastPalette = textRenderer.paletteIndex;
      textRenderer.setPalette(0);
      if (leftKey != 44) {
         switch(leftKey) {
         case 12:
            arrowFrame = 3;
            break;
         case 38:
            arrowFrame = 1;
            break;
         case 39:
            arrowFrame = 0;
            break;
         case 40:
            arrowFrame = 2;
            break;
         default:
            break;
         }

         if (arrowFrame != -1) {
            // Icons sit at x 6 and 122 and text at x 2 and 126, all on row 159, the bottom row of
            // the 128 by 160 area that updateTutorial clips to.
            SpriteRenderer.instances[24].drawParts(arrowFrame, 6, 159, 0);
         } else {
            textRenderer.drawString(getString(leftKey), 2, 159, 36);
         }
      }

      if (rightKey != 44) {
         int rightFrame = -1;
         switch(rightKey) {
         case 12:
            rightFrame = 3;
            break;
         case 38:
            rightFrame = 1;
            break;
         case 39:
            rightFrame = 0;
            break;
         case 40:
            rightFrame = 2;
            break;
         default:
            break;
         }

         if (rightFrame != -1) {
            SpriteRenderer.instances[24].drawParts(rightFrame, 122, 159, 0);
         } else {
            textRenderer.drawString(getString(rightKey), 126, 159, 40);
         }
      }

      textRenderer.setPalette(lastPalette);
      SpriteRenderer.setGraphics(screenGraphics);
   }

   /**
    * Picks the two soft-key codes for the current level and blanks code 39 when the current choice
    * is locked or the mode-5 limits are reached.
    */
   private static void drawKeyBar(Graphics g) {
      // The last two entries of menuEntries hold the key codes: the second-to-last becomes the
      // right key and the last becomes the left key.
      confirmCommand = menuEntries[menuEntries.length - 1];
      backCommand = menuEntries[menuEntries.length - 2];
      // True for openMenuId values 2, 3, 5 and 6; for those modes, a locked
      // menuEntries[menuSelection] blanks the key.
      boolean disabledButton = 2 <= openMenuId && openMenuId <= 3 || openMenuId == 5 || openMenuId == 6;
      // Only code 39 is swapped for the empty code 44; any other code in either slot is still
      // drawn.
      if ((disabledButton && isLocked(menuEntries[menuSelection])) || (openMenuId == 5 && (optionChoices[1] * 6 >= unlockedStages || (0 + optionChoices[2] >= unlockedWeapons && 0 + optionChoices[3] >= unlockedWeapons)))) {
         if (confirmCommand == 39) {
            confirmCommand = 44;
         }

         if (backCommand == 39) {
            backCommand = 44;
         }
      }

      drawKeys(g, backCommand, confirmCommand);
   }

   /**
    * Runs the entry work for a sub-state, then stores it and rebuilds the scene. Values such as -1
    * that have no case only store the value.
    */
   private static void setSubState(int newSubState) {
      switch(newSubState) {
      case 0:
         pausedByCall = false;
         // The unit is created only when none exists. It is read back through lastAddedUnit after
         // spawnEntity, as the other spawn sites here also do.
         if (missionTarget == null) {
            spawnEntity(2, 2640, 1, 0);
            lastAddedUnit.flipDirection();
            lastAddedUnit.setState(1);
            lastAddedUnit.stateDuration = Integer.MAX_VALUE;
            lastAddedUnit.stats[14] = 4;
            lastAddedUnit.stats[13] = 4;
            missionTarget = lastAddedUnit;
         }
         frameCount = 0;
         break;
      case 2:
      case 3:
      case 4:
      case 6:
      case 7:
      case 8:
         frameCount = 0;
         break;
      case 5:
         loadLevelBlock(2);
         // returnScene must be set before the setScene(returnScene) call at the end of this method; only
         // cases 5 and 14 change it, and both set it to 7.
         returnScene = 7;
         break;
      case 11:
         pausedByCall = false;
         missionTarget.setState(3);
         break;
      case 12:
         // With both references and activeCount cleared, updateTutorial case 12 waits for a new
         // lastAddedUnit of kind 2 before moving on.
         lastAddedUnit = null;
         missionTarget = null;
         BattleUnit.activeCount = 0;
         break;
      case 14:
         frameCount = 0;
         // Gives weapon 2 two rounds before loading level 1; updateTutorial case 15 tops the
         // current weapon up to 2 again if it drops to 1 or less.
         currentWeapon = 2;
         weaponAmmo[currentWeapon] = 2;
         helperMode = 1;
         loadLevelBlock(1);
         returnScene = 7;
         break;
      case 30:
      case 32:
      case 33:
         frameCount = 0;
         break;
      case 50:
         frameCount = 0;
         break;
      case 51:
         frameCount = 0;
         break;
      default:
         break;
      }

      subState = newSubState;
      setScene(returnScene);
   }

   /**
    * Advances the scripted message sequence once per call. Input bit 32768 takes priority: it
    * pushes the state, opens scene 10 and clears keys. A negative messageId ends the sequence.
    * Otherwise the id may advance, and the new id picks the next sub-state.
    */
   private static void updateSequence() {
      if ((inputBits & 32768) != 0) {
         pushState();
         setScene(10);
         openMenu(16, 1);
         clearKeys();
      } else if (messageId < 0) {
         messageText = null;
         messageState = 4;
         setScene(returnScene);
      } else {
         // Parsed as (inputBits != 0 && messageState == 0) || messageState == 4: with the box
         // closed the id waits for a key, and once the box is closing (4) it advances.
         if (inputBits != 0 && messageState == 0 || messageState == 4) {
            ++messageId;
            messageText = null;
            switch(messageId) {
            // Most cases return right after switching sub-state, so the new id's message is not
            // shown and frameCount is not counted on that call.
            case 50:
               setSubState(0);
               return;
            case 51:
               setSubState(1);
               return;
            case 52:
               setSubState(2);
               return;
            case 54:
               setSubState(3);
               return;
            case 58:
               setSubState(4);
               return;
            case 59:
               setSubState(5);
               return;
            case 60:
               setSubState(6);
               return;
            case 61:
            case 62:
               setSubState(7);
               dirtyFlags |= 1;
               return;
            case 64:
               setSubState(8);
               return;
            case 67:
               mapEnabled = true;
               mapIconBlinking = false;
               setSubState(8);
               return;
            case 68:
               setSubState(9);
               return;
            case 69:
               dirtyFlags |= 1;
               setSubState(11);
               return;
            case 70:
               dirtyFlags |= 1;
               // Skips id 71 and breaks instead of returning, so the message for id 71 + 1 = 72 is
               // shown on this same call.
               ++messageId;
               break;
            case 74:
               setSubState(12);
               return;
            case 75:
               setSubState(13);
               return;
            case 76:
               setSubState(14);
               return;
            case 84:
               setSubState(15);
               return;
            case 85:
               setSubState(-1);
               queueModeEnd(true, 167, 8);
               return;
            case 86:
               setSubState(60);
               setScene(9);
               return;
            case 91:
               setSubState(60);
               setScene(9);
               return;
            case 93:
               queueModeEnd(false, 93, 8);
               return;
            case 95:
               currentWeapon = 1;
               dirtyFlags |= 1;
               setSubState(16);
               return;
            case 96:
               setSubState(-1);
               return;
            case 98:
               setSubState(20);
               setScene(9);
               return;
            case 100:
               setSubState(21);
               return;
            case 101:
            case 102:
               setSubState(21);
               return;
            case 103:
            case 105:
            case 107:
               setSubState(22);
               return;
            case 109:
               setSubState(23);
               if (companionUnit != null) {
                  companionUnit.sendOut();
               }

               return;
            case 111:
               setSubState(24);
               return;
            case 112:
               setSubState(33);
               return;
            case 114:
               setSubState(33);
               return;
            case 116:
               // Ids 116 to 118 branch on currentMode: 0 goes to sub-state 14 or 15, and any other
               // value goes to 33.
               if (currentMode == 0) {
                  setSubState(14);
                  return;
               }

               setSubState(33);
               return;
            case 117:
               if (currentMode == 0) {
                  setSubState(15);
                  return;
               }

               setSubState(33);
               return;
            case 118:
               if (currentMode == 0) {
                  setSubState(15);
                  return;
               }

               setSubState(33);
               return;
            case 119:
               setSubState(-1);
               queueModeEnd(true, 167, 8);
               return;
            case 120:
               setSubState(-1);
               queueModeEnd(false, 168, 8);
               return;
            case 121:
               setSubState(-1);
               return;
            case 124:
               setSubState(60);
               return;
            case 125:
               setSubState(60);
               setScene(9);
               return;
            case 126:
               setSubState(-1);
               queueModeEnd(true, 167, 8);
               return;
            case 127:
               setSubState(-1);
               queueModeEnd(false, 168, 8);
               return;
            case 128:
               setSubState(50);
               setScene(9);
               return;
            case 129:
            case 130:
               setSubState(50);
               return;
            case 132:
               setSubState(51);
               currentWeapon = 3;
               scopeActive = true;
               dirtyFlags |= 13;
               return;
            case 133:
               currentWeapon = 0;
               setSubState(-1);
               queueModeEnd(true, 167, 8);
               return;
            case 134:
               setSubState(-1);
               queueModeEnd(false, 168, 8);
               return;
            case 135:
               setSubState(60);
               setScene(7);
               return;
            case 136:
               setSubState(-1);
               queueModeEnd(true, 167, 8);
               return;
            case 137:
               setSubState(-1);
               queueModeEnd(false, 168, 8);
               return;
            case 139:
               setSubState(-1);
               setScene(9);
               return;
            case 140:
               setSubState(-1);
               queueModeEnd(true, 139, 8);
               return;
            case 141:
            case 142:
            case 143:
               setSubState(-1);
               // Ids 141 to 143 pass the id itself as the action code instead of a fixed value.
               queueModeEnd(false, messageId, 8);
               return;
            case 145:
               setSubState(-1);
               setScene(9);
               return;
            case 146:
               // A negative id makes the next call take the end branch, which clears messageText,
               // sets messageState to 4 and restores the scene from returnScene.
               messageId = -1;
               setSubState(52);
               return;
            case 147:
               messageId = -1;
               setSubState(53);
               return;
            case 150:
               setSubState(-1);
               queueModeEnd(true, 167, 8);
               return;
            case 151:
               setSubState(-1);
               queueModeEnd(false, 151, 8);
               return;
            default:
               break;
            }
         }

         // showMessage is called only while messageText is null; each advance clears messageText
         // first, so the new id is loaded once.
         if (messageText == null) {
            showMessage(messageId, 57, 46);
         }

         updateMessage();
         updateFlags();
         // frameCount measures time on the current step; updateTutorial treats more than 120
         // frames as a timeout.
         ++frameCount;
      }
   }

   /**
    * Puts the swing and meter fields back to their starting values: biteMarkerPos 40, lineSpanY 24,
    * and the rest 0, false or null.
    */
   public static void resetFishingState() {
      biteTaken = false;
      charging = false;
      awaitingBite = false;
      fishLeftOfLine = false;
      fishUnderLine = false;
      fishRightOfLine = false;
      lineTension = 0;
      castAnimFrame = 0;
      biteMarkerPos = 40;
      lineOutYards = 0;
      lineOffsetX = 0;
      lineSpanX = 0;
      lineOffsetY = 0;
      lineSpanY = 24;
      lineMarkerPos = 0;
      activeEntity = null;
      // Masking with -16 clears the low four bits of inputFlags, including bits 1 and 2 read by
      // updateSwing, and keeps every higher bit.
      inputFlags &= -16;
      clearKeys();
   }

   /**
    * Uses fishingStep as a phase number: 1 arms charging, 2 sweeps a bar back and forth, and 4 steers
    * lineSpanX and runs the awaitingBite countdown.
    */
   private static void updateSwing() {
      switch(fishingStep) {
      case 0:
         break;
      case 1:
         // Mask 16416 covers two key bits; holding either one counts as pressed here and in case
         // 4.
         if ((heldKeys & 16416) != 0) {
            charging = true;
         }
         break;
      case 2:
         if ((inputFlags & 1) != 0 || (inputFlags & 2) != 0) {
            fishingStep = 0;
         } else {
            // Starting from lineOutYards 0 with step 8, the value climbs to 48, turns back, falls to
            // -8 and turns again. lineSpanY follows as 24 minus half of lineOutYards; for example, 48
            // gives 0.
            if (lineOutYards >= 48 || lineOutYards < 0) {
               castPowerStep = -castPowerStep;
               lineSpanYStep = -lineSpanYStep;
            }

            lineOutYards += castPowerStep;
            lineSpanY -= lineSpanYStep;
         }
         break;
      case 3:
         break;
      case 4:
         // Input sets lineSpanX to 2 or -2. Then fishLeftOfLine (-3), fishUnderLine (0) or fishRightOfLine (3)
         // overrides it, checked in that order.
         if ((inputFlags & 1) != 0) {
            lineSpanX = 2;
         } else if ((inputFlags & 2) != 0) {
            lineSpanX = -2;
         } else {
            lineSpanX = 0;
         }

         if (fishLeftOfLine) {
            lineSpanX = -3;
         } else if (fishUnderLine) {
            lineSpanX = 0;
         } else if (fishRightOfLine) {
            lineSpanX = 3;
         }

         // Sleeps 100 ms on the calling thread on every call while awaitingBite, which slows the
         // countdown below to about ten steps a second.
         if (awaitingBite) {
            try {
               Thread.sleep(100L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }

            // While no mask key is held, lineMarkerPos climbs toward biteMarkerPos. Once the gap is under
            // 15, biteMarkerPos also moves down, so the gap shrinks by 2 per call. From resetFishingState's
            // 0 and 40, only lineMarkerPos moves until it reaches 26, and the two meet at 33.
            if (lineMarkerPos < biteMarkerPos && biteMarkerPos > lineMarkerPos && (heldKeys & 16416) == 0) {
               ++lineMarkerPos;
            }

            if (biteMarkerPos - lineMarkerPos < 15 && biteMarkerPos > lineMarkerPos && (heldKeys & 16416) == 0) {
               --biteMarkerPos;
            }

            // Holding a mask key refills lineSpanY by 1 per call up to 24, unless fishUnderLine is
            // set.
            if (lineSpanY < 24 && (heldKeys & 16416) != 0 && !fishUnderLine) {
               ++lineSpanY;
            }

            // Meeting with a hooked fish (fishHooked; the line can also touch an animal standing
            // in the lake view) posts message 116, switches biteTaken on and turns awaitingBite off, so
            // this block stops running.
            if (lineMarkerPos == biteMarkerPos && activeEntity != null && fishHooked) {
               messageId = 116;
               setScene(8);
               biteTaken = true;
               awaitingBite = false;
            }
         }

         // After the meeting, each active mode changes lineTension only when its own input is held: 3
         // down for fishLeftOfLine and fishRightOfLine, 4 up for fishUnderLine.
         if (biteTaken) {
            if (fishLeftOfLine && (inputFlags & 1) != 0) {
               lineTension -= 3;
            } else if (fishUnderLine && (heldKeys & 16416) != 0) {
               lineTension += 4;
            } else if (fishRightOfLine && (inputFlags & 2) != 0) {
               lineTension -= 3;
            }
         }
      }

   }

   /**
    * Queues the win action 167 once killCounts[1] reaches 12.
    */
   private static void checkGoal() {
      if (killCounts[1] >= 12) {
         queueModeEnd(true, 167, 8);
      }

   }

   /**
    * Runs only while modeEndTimer is -1. A win (killCounts[0] reaching goalCount) is checked before the
    * time limit, so if both hold on the same call it counts as a win.
    */
   private static void updateSpawns() {
      if (modeEndTimer == -1) {
         int endTextId = -1;
         boolean isVictory = false;
         if (killCounts[0] >= goalCount) {
            endTextId = 167;
            isVictory = true;
         } else if (currentTime >= stageTable[levelIndex][1]) {
            endTextId = 171;
         }

         if (endTextId != -1) {
            // The end action waits until danger reaches 0; danger falls by 2 per call and is
            // clamped, so 5 goes 3, 1, 0 and the action is queued on the fourth call.
            if (scrollVelocity == 0) {
               queueModeEnd(isVictory, endTextId, 0);
            } else {
               scrollVelocity -= 2;
               if (scrollVelocity < 0) {
                  scrollVelocity = 0;
               }
            }
         } else {
            // After a trigger, arcOffset runs 0, -6, -9, -10, -9, -7, -4, 0 over seven calls. It
            // then waits until currentTime passes nextArcTime, which is rescheduled 40 plus
            // randomRange(0, 5) times 8 ahead.
            if (arcStep > 0) {
               arcOffset -= arcStep;
               arcStep >>= 1;
            } else if (arcOffset < 0) {
               --arcStep;
               arcOffset -= arcStep;
            } else if (nextArcTime - currentTime < 0) {
               arcOffset = 0;
               nextArcTime = currentTime + 40 + randomRange(0, 5) * 8;
               arcStep = 6;
            }

            // Keep three enemies on screen, each placed 64 units further left
            while(BattleUnit.enemyCount + BattleUnit.trackedCount < 3) {
               // The third argument picks lane 0 or 1 on a 50 test. The fourth packs bit 1 from a
               // separate test under 10 and bit 0 from a test under 50.
               spawnEntity(2, -1, randomInt(100) < 50 ? 0 : 1, (randomInt(100) < 10 ? 1 : 0) << 1 | (randomInt(100) < 50 ? 1 : 0));
               lastAddedUnit.setState(6);
               // stats[0] and stats[1] keep positions shifted left by 4; a posX of 100 is stored
               // as 1600.
               lastAddedUnit.stats[1] = (short)(BattleUnit.laneY[lastAddedUnit.stats[4]] << 4);
               int delta = BattleUnit.enemyCount + BattleUnit.trackedCount;
               int spawnX = scrollX - delta * 64;
               lastAddedUnit.posX = (short)spawnX;
               lastAddedUnit.stats[0] = (short)(lastAddedUnit.posX << 4);
            }

         }
      }
   }

   /**
    * Drives sub-states 20 to 24: it spawns and tracks the unit paired with companionUnit, and picks
    * the follow-up message from that unit's stats.
    */
   private static void updateTrophyHunt() {
      switch(subState) {
      case 20:
         if (gameState == 9) {
            setScene(8);
         }
         break;
      case 21:
         if (companionUnit.state == 5) {
            if (boss == null) {
               int fromLeft = randomInt(100) < 50 ? 1 : 0;
               // Spawns 20 units left of worldX or 148 to the right, wrapped into 0 to mapWidth.
               // With mapWidth 512, worldX 10 on the left gives -10 and then 502, and worldX 400
               // on the right gives 548 % 512 = 36.
               int offset = fromLeft != 0 ? -20 : 148;
               int spawnX = offset + scrollX;
               if (spawnX < 0) {
                  spawnX = mapWidth + spawnX;
               }

               int wrappedX = spawnX % mapWidth;
               short lane = companionUnit.stats[4];
               spawnEntity(2, wrappedX, lane, 3);
               boss = lastAddedUnit;
               boss.setLane(lane);
               boss.setState(6);
               // The two units point at each other through partner, and BattleUnit.canChase is
               // cleared while they are paired.
               companionUnit.partner = boss;
               BattleUnit.canChase = false;
               boss.partner = companionUnit;
               boss.stats[17] = 1;
               boss.stats[12] = 250;
               boss.stats[16] = 2500;
               boss.stats[29] = 1;
               boss.palette = 0;
               companionUnit.state = 1;
               boss.stats[10] = lane;
               boss.stats[9] = -1;
            }
         } else if (boss == null && gameState == 7 && BattleUnit.activeCount != 0) {
            // With no boss yet in gameState 7 and units active, a 240-frame countdown repeats
            // message 101 each time it runs out.
            --bonusTimer2;
            if (bonusTimer2 <= 0) {
               messageId = 101;
               setScene(8);
               bonusTimer2 = 240;
            }
         }

         // The unit found by id 2 replaces boss on every call. A stats[29] of 1 marks the unit
         // spawned above.
         BattleUnit found = findHitUnitOfKind(2);
         if (found != null) {
            boss = found;
            // The break skips the item check and the state-7 message below, but the sub-state 24
            // check after the switch still runs.
            if (found.stats[29] == 1) {
               if (boss.stats[13] > 0) {
                  boss.setState(7);
               } else {
                  messageId = 107;
                  mapEnabled = false;
                  dirtyFlags |= 1;
                  setPendingState(8, 8);
               }
               break;
            }

            // This early return skips the sub-state 24 check at the end of the method.
            if (killCounts[0] == 0) {
               messageId = 100;
               setScene(8);
               return;
            }
         }

         if (boss != null && boss.state == 7) {
            // stats[18] is cleared once read. If it was positive, stats[13] above 50 gives message
            // 103 and anything else gives 105; if it was not positive, the message is 102.
            if (boss.stats[18] > 0) {
               boss.stats[18] = 0;
               if (boss.stats[13] > 50) {
                  messageId = 103;
               } else {
                  messageId = 105;
               }
            } else {
               messageId = 102;
            }

            setPendingState(8, 16);
         }
         break;
      case 22:
         if (gameState != 9 && boss != null && boss.isActive()) {
            // Sets subState directly, without setSubState, so no entry work or scene change runs
            // when it returns to 21.
            subState = 21;
         } else if (boss != null && boss.state == 8) {
            // It fell while the message about its hit was on its way: the trophy is down
            messageId = 107;
            setPendingState(8, 8);
         }
         break;
      case 23:
         mapEnabled = false;
         if (boss == BattleUnit.lastFallen) {
            messageId = 109;
            setPendingState(8, 8);
         }
      }

      if (gameState == 7 && subState == 24) {
         queueModeEnd(true, 167, 8);
      }

   }

   /**
    * Keeps weapons 0 and 1 at 99 or more. Then it checks the exit condition for sub-states 0 to 15
    * and handles the shared timeout.
    */
   private static void updateTutorial() {
      if (weaponAmmo[0] < 99) {
         weaponAmmo[0] = 99;
      }

      if (weaponAmmo[1] < 99) {
         weaponAmmo[1] = 99;
      }

      switch(subState) {
      case 0:
         int distance = 0;
         if (missionTarget != null) {
            distance = computeDistance(missionTarget, 0);
         }

         // distance stays 0 with no missionTarget, so the step waits until a sprite is strictly
         // between 0 and 128 away.
         if (distance > 0 && distance < 128) {
            messageId = 50;
            setScene(8);
         }
         break;
      case 1:
         if (missionTarget == null || !missionTarget.isActive()) {
            if (missionTarget != null && missionTarget.state == 8) {
               missionTarget = null;
               messageId = 52;
               setPendingState(8, 8);
            }
            break;
         }

         if (companionUnit.state == 5) {
            setScene(8);
         } else if (shotFired) {
            companionUnit.sendOut();
         }
         break;
      case 2:
         if (missionTarget != null && missionTarget.state == 8) {
            missionTarget = null;
            messageId = 52;
            setPendingState(8, 8);
         } else if (spawnDelay >= 0 || missionTarget != null && missionTarget.isActive()) {
            --spawnDelay;
         } else {
            spawnDelay = 24;
         }
         break;
      case 3:
         if (levelKillCounts[0] != 0) {
            missionTarget = null;
            setPendingState(8, 16);
         }
         break;
      case 4:
         if (currentWeapon == 1) {
            setPendingState(8, 8);
         }
         break;
      case 5:
         if (gameState == 7 && loadedLevelBlock == 2) {
            companionUnit.state = 0;
            setPendingState(8, 24);
            frameCount = 0;
         }
         break;
      case 6:
         if (killCounts[1] > 0) {
            setPendingState(8, 16);
         }
         break;
      case 7:
         if (!mapEnabled) {
            mapEnabled = true;
            setScene(8);
         } else if (gameState == 9) {
            mapEnabled = false;
            setScene(8);
         }
         break;
      case 8:
         // (frameCount & 15) == 15 holds once every 16 frames, for example at 15, 31 and 47.
         if ((frameCount & 15) == 15 && gameState == 9 && messageId == 64 && unitInReach) {
            setScene(8);
         }

         if (messageId == 67 && gameState == 7) {
            mapEnabled = false;
            setScene(8);
         }
         break;
      case 9:
         if (gameState == 7) {
            missionTarget.setState(6);
            setSubState(10);
            setKeyLock(80);
         }
         break;
      case 10:
         // Fires when posX is within 9 of 64, that is from 55 to 73.
         if (missionTarget != null && Math.abs(missionTarget.posX - 64) < 10) {
            keyLockTicks = 0;
            missionTarget.setState(14);
            missionTarget.stateDuration = Integer.MAX_VALUE;
            pausedByCall = true;
            setPendingState(8, 8);
         }
         break;
      case 11:
         if (missionTarget != null) {
            helperMode = 8;
            animalCallsLeft = 3;
            dirtyFlags |= 1;
            companionUnit = null;
            // Clip is reset to the full 128 by 160 area so drawHud is not cut off by a clip left
            // by earlier drawing.
            screenGraphics.setClip(0, 0, 128, 160);
            drawHud(screenGraphics);
            if (missionTarget.state == 8) {
               missionTarget.stateDuration = 8;
               messageId = 70;
               setPendingState(8, 8);
            }

            // A body hit sends it off fleeing (7) too
            if (missionTarget.state == 6 || missionTarget.state == 10 || missionTarget.state == 7) {
               missionTarget.setState(7);
               setPendingState(8, 8);
            }
         }

         // Cleared on every call in sub-state 11, whether or not missionTarget exists.
         killCounts[0] = 0;
         break;
      case 12:
         animalCallsLeft = 3;
         if (lastAddedUnit != null && lastAddedUnit.kind == 2) {
            missionTarget = lastAddedUnit;
            setPendingState(8, 8);
         }
         break;
      case 13:
         animalCallsLeft = 3;
         if (killCounts[0] == goalCount) {
            missionTarget = null;
            setPendingState(8, 24);
         }
         break;
      case 14:
         frameCount = 0;
         if (lastAddedUnit != null && lastAddedUnit.kind == 11) {
            redrawAllColumns = true;
            mapEnabled = false;
            missionTarget = lastAddedUnit;
            setPendingState(8, 16);
         }
         break;
      case 15:
         frameCount = 0;
         if (weaponAmmo[currentWeapon] <= 1) {
            weaponAmmo[currentWeapon] = 2;
         }

         if (killCounts[4] > 0) {
            missionTarget = null;
            messageId = 84;
            setPendingState(8, 8);
         }
         break;
      default:
         break;
      }

      // After more than 120 frames in any sub-state except 8, the step is restarted. messageId is
      // decremented so that the next advance in updateSequence lands on the same id again.
      if (frameCount > 120 && subState != 8) {
         if (subState == 5) {
            setSubState(5);
         } else {
            setScene(8);
         }

         --messageId;
      }

   }

   /**
    * Handles sub-states 50 and 51: 50 waits 120 frames, and 51 spawns a kind-6 unit and then
    * watches its state and stats.
    */
   private static void updateSpotSearch() {
      switch(subState) {
      case 50:
         if (frameCount >= 120) {
            messageId = 128;
            setScene(8);
         }
         break;
      case 51:
         if (missionTarget == null) {
            // Unlike the other spawn sites, this one keeps spawnEntity's return value directly.
            missionTarget = spawnEntity(6, -1, 0, 0);
            missionTarget.palette = 1;
         } else if (missionTarget != null) {
            if (missionTarget.state == 4) {
               messageId = 132;
               setPendingState(8, 8);
            } else if (missionTarget.stats[18] > 0 && gameState == 7 && missionTarget.stats[13] > 0) {
               missionTarget.setState(3);
               missionTarget.stats[6] = 116;
            }
         }
      }

   }
    public static boolean finished = false;
    public static int loadCounter = 0;
    public static int frameDelay;
    public static int worldY;
    public static int scrollSpeed;
    public static int loadingTotal;
    public static int lives;
    public static int spawnCounter;
    public static int shotCounter;
    public static int hitCounter;
    public static int highScore;
    public static int stageScore;
    public static int menuRow;
    public static int ammoTimer;
    public static int lossCount;
    public static boolean bossFlag = false;
    public static int menuCount = 0;
    public static int menuRows = 8;
    public static boolean returnToTitle;

    private static void updateModeRules() {
        // Result code for running out of time; some modes below replace it with their own code,
        // which the time check at the end queues.
        int messageCode = 168;
        // The post-decrement lowers a positive countdown each tick, fires on the tick it reads 0
        // and leaves it at -1, so the end runs once. Ending shows any queued message, unlocks
        // items unless in mode 0, keeps the mode in lastMode unless it is 11, so mode 11 returns
        // to the mode beneath it, and sets currentMode to -1.
        if (modeEndTimer != -1 && modeEndTimer-- == 0) {
            if (endMessageId > 0) {
                showMessage(endMessageId, 57, 46);
            }
            if (modeWon) {
            }
            playSound(-2);
            if (currentMode != 0) {
                unlockItems();
            }
            if (currentMode != 11) {
                lastMode = currentMode;
            }
            currentMode = -1;
            if (!modeWon) {
                getString(21);
                getString(20);
            }
        }
        // A pending delayed scene change stops the rest of updateModeRules; on the tick the counter
        // hits 0 the scene switches and delayScene goes back to -1.
        if (delayTicks > 0) {
            delayTicks--;
            if (delayTicks == 0) {
                setScene(delayScene);
                delayScene = -1;
            }
            return;
        }
        switch (currentMode) {
        // Between modes, nothing happens until messageState is 0. Then lastMode 0 returns to the
        // menu with returnToTitle set, a saved game goes to the menu with gameOver set, and
        // otherwise the last mode restarts through scene 10.
        case -1:
            if (messageState == 0) {
                dirtyFlags = -1;
                backgroundDirty = -1;
                stopModeSound();
                if (lastMode == 0) {
                    returnToTitle = true;
                    clearKeys();
                    leavePlay();
                    return;
                }
                if (modeWon) {
                    gameOver = modeWon;
                    clearKeys();
                    leavePlay();
                    return;
                }
                currentMode = lastMode;
                setScene(10);
                pushMenu(20);
                menuSelection = 2;
                updateScrollOffset();
                clearKeys();
                return;
            }
            return;
        case 0:
            if (subState == 14 || subState == 15) {
                updateSwing();
            }
            updateTutorial();
            break;
        // Mode 1 is complete once killCounts[0] reaches 1, and it returns before the shared
        // checks; until then its time-out code is 87.
        case 1:
            if (killCounts[0] >= 1) {
                queueModeEnd(true, 86, 8);
                return;
            }
            messageCode = 87;
            break;
        case 2:
            checkGoal();
            break;
        case 3:
            updateTrophyHunt();
            break;
        case 4:
            updateSwing();
            break;
        case 5:
            updateSpawns();
            break;
        // Mode 6 needs 5 of item 0; running out of ammo here queues 92 with false, because the
        // shared ammo check below skips mode 6.
        case 6:
            messageCode = 93;
            if (killCounts[0] >= 5) {
                queueModeEnd(true, 91, 8);
                break;
            }
            if (noAmmoLeft()) {
                queueModeEnd(false, 92, 8);
            }
            break;
        case 7:
            messageCode = 126;
            if (killCounts[0] >= 5) {
                queueModeEnd(true, 125, 8);
            }
            break;
        case 8:
            updateSpotSearch();
            break;
        case 9:
            if (killCounts[2] >= 3) {
                queueModeEnd(true, 139, 8);
            }
            messageCode = 140;
            break;
        // Mode 11 lasts while BattleUnit.tracked is active; when it stops, the remembered mode
        // resumes and cursor is revived. Meanwhile each tick marks part 1 dirty and advances
        // frameCount.
        case 11:
            boolean stillActive = BattleUnit.tracked.isActive();
            if (!stillActive) {
                currentMode = lastMode;
                cursor.alive = true;
            }
            dirtyFlags |= 1;
            if (lastMode == 12) {
                mapEnabled = false;
            }
            frameCount++;
            break;
        case 12:
            messageCode = 151;
            updateCampDefense();
            break;
        case 18:
            updateBonusRound();
            break;
        case 20:
            // 2400 - currentTime <= 0 means currentTime has reached 2400; the check is skipped
            // while a message is up.
            if (2400 - currentTime <= 0 && messageText == null) {
                queueModeEnd(true, 167, 8);
                break;
            }
            if (noAmmoLeft() && messageText == null
                    && currentMode != 4) {
                queueModeEnd(true, 170, 8);
            }
            break;
        default:
            break;
        }
        // Running out of ammo ends any mode except 6, unless there is a save, a countdown is
        // already running (modeEndTimer >= 0) or a message is up. Mode 4 instead queues 169 only when
        // killCounts[4] is below targetCount. In all these cases the time check below is skipped.
        if (!modeWon && noAmmoLeft() && modeEndTimer < 0
                && currentMode != 6 && messageText == null) {
            if (currentMode != 4) {
                queueModeEnd(false, 170, 8);
                return;
            }
            if (killCounts[4] < goalCount) {
                queueModeEnd(false, 169, 8);
            }
            return;
        }
        // Time limit for modes 1 to 17 except 5. Example: in mode 6 with a stage limit of 1200 and
        // currentTime at 1200, messageId becomes 93 and 93 is queued with false.
        if (currentMode > 0 && currentMode < 18 && currentMode != 5
                && !modeWon && currentTime >= stageTable[levelIndex][1]
                && messageText == null) {
            messageId = messageCode;
            queueModeEnd(false, messageCode, 8);
        }
    }

    /**
     * Runs once a finished mode's last message has closed, before the menu or the retry menu
     * opens. The end of the countdown plays sound -2, which plays nothing, so the mode's sound is
     * stopped here, as ending mode 20 from menu 18 does before the same redraw flags and leavePlay.
     */
    private static void stopModeSound() {
        stopSound();
    }

    /**
     * Rules for mode 12, checked in order each tick; more than one can fire in the same tick.
     */
    private static void updateCampDefense() {
        // After 240 frames, with currentTime above 24 and subState below 53, scene 8 opens with
        // result 145; setScene and the explicit reset both zero frameCount, so the rule waits
        // another 240 frames before it fires again.
        if (frameCount >= 240 && currentTime > 24
                && subState < 53
                && currentMode != 11) {
            messageId = 145;
            setScene(8);
            frameCount = 0;
        }
        // With no target and a base present the dialog closes; in every other case it is marked
        // open and done.
        if (subState < 53
                && gameState == 7) {
            if (targetSprite == null && hasBase) {
                mapEnabled = false;
            } else {
                mapIconBlinking = true;
                mapEnabled = true;
            }
        }
        // In play 4 with a base, any subState below 53 other than -1 ends the round with 146.
        if (loadedLevelBlock == 4
                && subState < 53
                && subState != -1 && baseSprite != null
                && gameState == 7) {
            messageId = 146;
            setScene(8);
            mapEnabled = false;
        } else if (loadedLevelBlock == 4 && baseSprite != null
                && gameState == 7) {
            currentTime = 0;
            if ((frameCount & 31) == 0) {
                // look for a living unit of kind 6 before spawning another one
                BattleUnit waveUnit;
                for (waveUnit = unitListHead; waveUnit != null
                        && (!waveUnit.alive || waveUnit.kind != 6); waveUnit = waveUnit.next) {
                }
                if (waveUnit == null) {
                    // The spawn point is 1024 behind scrollFixedX, wrapped once by the map width in
                    // 16-unit cells: scrollFixedX 300 with mapWidth 80 gives -724 + 1280 = 556.
                    int spawnX = scrollFixedX - 256 * 4;
                    if (spawnX < 0) {
                        spawnX += mapWidth << 4;
                    }
                    spawnEntity(6, spawnX, 0, 0);
                    // lastAddedUnit is read here because addSprite leaves it on the unit inserted
                    // last.
                    missionTarget = lastAddedUnit;
                    subState++;
                }
            }
        }
        // A base whose stats[13] falls to 0 or below queues 151 with false.
        if (baseSprite != null && baseSprite.stats[13] <= 0) {
            queueModeEnd(false, 151, 8);
        }
        // From subState 57 on, once the tracked spawn stops being active, the mode ends with
        // result 149 through setPendingState.
        if (subState >= 57 && currentMode != -1
                && missionTarget != null && !missionTarget.isActive()) {
            missionTarget = null;
            messageId = 149;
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
        // Keys are folded once per painted frame, so inputBits holds the presses since the last
        // paint for both this draw and the next update.
        frameTick++;
        updateKeys();
        screenGraphics = graphics;
        SpriteRenderer.setGraphics(graphics);
        // Drawing follows gameState and mirrors updateCurrentScene; scene 8 draws like scene 9
        // when returnScene is 9 and like scene 7 otherwise, as setScene recorded.
        switch (gameState) {
        case 1:
            drawIntro();
            break;
        case 2:
        case 10:
            drawMenuScreen();
            break;
        case 3:
            drawLoadingScreen();
            break;
        case 5:
            paintTitle();
            break;
        case 6:
            drawStageLoading();
            break;
        case 7:
            drawAimView();
            break;
        case 8:
            if (returnScene == 9) {
                drawMapScreen();
                break;
            }
            drawAimView();
            break;
        case 9:
            drawMapScreen();
            break;
        case 11:
            drawRoundResult();
            break;
        case 12:
            drawResultsScreen();
            break;
        case 13:
            drawAllClearedScreen();
            break;
        case 14:
            drawExtraPrompt();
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
     * updateExtraPrompt advances.
     */
    private static void drawExtraPrompt() {
        drawKeys(screenGraphics, 44, 44);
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
    private static void updateBonusRound() {
        switch (subState) {
        case 70:
            currentWeapon = 1;
            scopeActive = false;
            ammoCounts[currentWeapon] = clipSizes[currentWeapon];
            weaponAmmo[currentWeapon] = 99;
            enabledWeaponMask = 2;
            spawnDelay = 0;
            passerSpawnTimer = 0;
            // The enemy pool is 15 plus 10 for each full ten rounds while bonusRound is at most 30,
            // and 50 after that. So bonusRound 1 gives 15, 11 gives 25, 30 gives 35 and 31 gives 50.
            enemiesLeft = enemiesSpawnable =
                    bonusRound <= 3 * 10 ? 15 + (bonusRound - 1) / 10 * 10 : 50;
            roundKills = 0;
            activeEnemies = 0;
            waveSize = 0;
            waveSpawned = 0;
            // The kill goal is bonusRound + 4, so round 1 needs 5.
            roundGoal = bonusRound + 50 - 46;
            if (messageText == null) {
                showMessage(158, 57, 46);
            }
            subState = 71;
            dirtyFlags = -1;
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
            if (messageText == null) {
                setScene(11);
                return;
            }
            break;
        case 73:
            if (messageText != null) {
                return;
            }
            // Each tick in which roundKills rose by 2 or more since the last tick adds 10 points.
            if (roundKills - prevKilled >= 2) {
                score += 10;
            }
            prevKilled = roundKills;
            // Reaching the goal ends the round: message 167, all kind-4 units unlinked, best score
            // kept, the round number advanced and saved, then state 72.
            if (roundKills >= roundGoal) {
                showMessage(167, 57, 46);
                removeSpritesOfType(4);
                subState = 72;
                frameCount = 0;
                if (score > bestBonusScore) {
                    bestBonusScore = score;
                }
                bonusRound++;
                saveProgress();
                return;
            }
            // Fails with 168 when the pool and the field are both empty, or when even the
            // remaining enemies cannot reach the goal. Example: goal 5, roundKills 1, 2 left and 1
            // active gives 4 > 3, so it fails.
            if (enemiesLeft == 0 && activeEnemies == 0
                    || roundGoal - roundKills > enemiesLeft + activeEnemies) {
                queueModeEnd(false, 168, 8);
            }
            // With the field clear, a new wave is sized at 1 enemy below round 11 and 2 from then
            // on; waveSpawned counts how many of the wave have appeared, and spawnDelay 0 lets the first
            // one appear at once.
            if (activeEnemies == 0 && !reloadInProgress) {
                waveSize = bonusRound < 11 ? 1 : 2;
                waveSpawned = 0;
                spawnDelay = 0;
            }
            // Short-circuiting means spawnDelay only counts down while the wave is incomplete.
            // After being set to 6 it reads 6 to 1 without firing and fires on 0, so enemies
            // appear 7 ticks apart.
            if (waveSpawned < waveSize && spawnDelay-- <= 0 && enemiesLeft > 0) {
                short[] spec =
                        { -1, -1, 0, 0, 4, -1, -1, 0, 0, 0,
                                4, 3 };
                // The new unit is not kept here; the counters below record it as one more active
                // enemy.
                new BattleUnit(spec);
                enemiesLeft--;
                dirtyFlags |= 2;
                spawnDelay = 6;
                activeEnemies++;
                waveSpawned++;
            }
            // Every 161 ticks (160 down to 0, post-decremented), a kind-5 unit appears 40 pixels
            // past the left or right edge of the 128-wide view, wrapped by mapWidth and shifted
            // left 4. Example: worldX 100, mapWidth 200, left side: (-40 + 100) % 200 = 60, giving
            // 960.
            if (passerSpawnTimer-- <= 0) {
                // spawn from the left or the right edge of the view at random
                int side;
                spawnEntity(
                        5,
                        ((((side = randomInt(100) < 50 ? 1 : 0) != 0 ? -20 * 2
                                : 128 + 20 * 2)
                                + scrollX) % mapWidth) << 4, 0, 0);
                // The flag and the flip are applied to lastAddedUnit, the unit just added; units
                // spawned on the right side (side 0) are flipped.
                lastAddedUnit.flags |= 1024;
                if (side == 0) {
                    lastAddedUnit.flipDirection();
                }
                passerSpawnTimer = 10 * 16;
            }
            return;
        case 74:
            if (messageText == null) {
                subState = 70;
                return;
            }
            break;
        default:
            break;
        }
    }

    private static void updateRoundResult() {
        // 81952 is 65536 + 16384 + 32, the mapKey bits of codes -6, -5 and 53. Continuing resets
        // the shot counters; when bonusRound - 1 is a multiple of ten up to 30, message 163 +
        // (bonusRound - 2) / 10 is shown first through state 74, so bonusRound 11 gives 163 and 21 gives
        // 164.
        if ((inputBits & 81952) != 0) {
            fireCount = 0;
            missedShots = 0;
            if ((bonusRound - 1) % 10 == 0 && bonusRound - 1 <= 3 * 10) {
                showMessage(160 + 3 + (bonusRound - 2) / 10, 57, 46);
                setScene(7);
                subState = 74;
            } else {
                setScene(7);
                subState = 70;
            }
            dirtyFlags = -1;
            redrawAllColumns = true;
            return;
        }
        // 32768 is the bit of code -7; it leaves through scene 10 with mode 18 pushed.
        if ((inputBits & 32768) != 0) {
            pushMenu(18);
            setScene(10);
            menuSelection = 2;
            updateScrollOffset();
        }
    }

    private static void drawRoundResult() {
        // A nonzero backgroundDirty rebuilds the background in the back buffer once and forces a full
        // redraw.
        if (backgroundDirty != 0) {
            drawMenuBackground(backBufferGraphics);
            dirtyFlags = -1;
            backgroundDirty = 0;
        }
        // Nothing is drawn unless something is marked dirty.
        if (dirtyFlags == 0) {
            return;
        }
        dirtyFlags = 0;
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
                        .append(bonusRound - 1).toString(), 64, 30, 17);
        textRenderer.setPalette(4);
        // The rows show shots, accuracy, this round's score (score - levelStartScore) and the
        // total score, each value wrapped in strings 45 and 46.
        drawRowKey(45, 193, new StringBuffer().append("").append(fireCount)
                .toString());
        drawRowKey(57, 194, new StringBuffer().append("").append(getAccuracyPercent())
                .append("%").toString());
        drawRowKey(69, 188,
                new StringBuffer().append(getString(45))
                        .append(formatNumber(score - levelStartScore))
                        .append(getString(46)).toString());
        drawRowKey(81, 198, new StringBuffer().append(getString(45))
                .append(formatNumber(score)).append(getString(46)).toString());
        drawKeys(screenGraphics, 38, 43);
    }

    private static int getAccuracyPercent() {
        if (fireCount != 0) {
            // Share of fireCount not counted in missedShots, as a whole percent rounded down: 20 shots
            // with missedShots 5 gives 75. With no shots it returns 0 instead of dividing by zero.
            return (fireCount - missedShots) * 100 / fireCount;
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
        // backgroundDirty -1 also makes drawRoundResult rebuild its background.
        frameCount = 0;
        clearKeys();
        dirtyFlags = -1;
        backgroundDirty = -1;
        switch (newScene) {
        case 3:
            if (gameState == 1) {
                stateIndex = 0;
                break;
            }
            bonusTimer2 = 16;
            stateIndex = 2;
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
            stateIndex = 0;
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
                // Records in returnScene whether paint draws scene 8 like scene 9 or like scene 7;
                // coming from 10 keeps the old value. Keys are then locked for 3 frames.
                returnScene = gameState == 9 ? 9 : 7;
            }
            setKeyLock(3);
            player.flags |= 4;
            if (cursor != null) {
                cursor.flags |= 4;
            }
            messageText = null;
            // resetMessageState runs only when no dialog is open and the mode is not 0.
            if (!mapEnabled && currentMode != 0) {
                resetMessageState();
            }
            break;
        case 9:
            // The round is reset unless the game comes from scene 8 or 10.
            if (gameState != 8 && gameState != 10) {
                resetMapState();
            }
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.fillRect(0, 0, 128, 160);
            break;
        case 15:
            // Falls through to default, which does nothing.
            Renderer.setText("Loading...", 0);
            extrasUnvisited = false;
        default:
            break;
        }
        // gameState changes last, so the cases above still see the scene being left.
        gameState = newScene;
    }

    /**
     * Runs once as scene 8 opens outside mode 0 with no dialog open. setScene has just dropped
     * messageText, so the message box state goes back to 0 as well, and the first message of the
     * scene starts from a closed box.
     */
    private static void resetMessageState() {
        messageState = 0;
    }

    private static void updateCurrentScene() {
        // Logic follows the same gameState as paint; any exception is printed and dropped, so a
        // failing tick does not stop later ones.
        try {
            switch (gameState) {
            case 1:
                updateSplash();
                break;
            case 2:
            case 10:
                updateMenuScreen();
                break;
            case 3:
                updateLoadingScreen();
                break;
            case 5:
                scrollTitle();
                break;
            case 6:
                updateStageLoading();
                break;
            case 7:
                updateAimView();
                break;
            case 8:
                updateSequence();
                break;
            case 9:
                updateMapScreen();
                break;
            case 11:
                updateRoundResult();
                break;
            case 12:
                updateResultsScreen();
                break;
            case 13:
                updateAllClearedScreen();
                break;
            case 14:
                updateExtraPrompt();
                break;
            case 15: {
                int mode = 0;
                // Keys map to Renderer commands, first match wins: 1028 is codes -1 and 50, 2304
                // is -2 and 56, 4112 is -3 and 52, 8256 is -4 and 54, 32768 is -7 and 81952 is -6,
                // -5 and 53. With no match the command is 0.
                if ((inputBits & 1028) != 0) {
                    mode = 21;
                } else if ((inputBits & 2304) != 0) {
                    mode = 32;
                } else if ((inputBits & 4112) != 0) {
                    mode = 23;
                } else if ((inputBits & 8256) != 0) {
                    mode = 24;
                } else if ((inputBits & 32768) != 0) {
                    mode = 26;
                } else if ((inputBits & 81952) != 0) {
                    mode = 25;
                }
                if (Renderer.handleInput(mode)) {
                    setScene(2);
                    playSound(0);
                    break;
                }
                return;
            }
            case 16:
                // 16416 is the bits of codes -5 and 53; Renderer.hasMore decides between scene 15
                // and scene 2.
                if ((inputBits & 16416) != 0) {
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
            e.printStackTrace();
            return;
        }
    }

    private static void updateExtraPrompt() {
        frameCount++;
        if ((inputBits & 16416) != 0) {
            // gameState is written directly, bypassing setScene, so frameCount and the key masks
            // are kept before command 298 runs.
            gameState = 2;
            stackTop = -1;
            handleCommand(298);
        }
    }

    private static void clearKeys() {
        // Dropping the held and pending masks means a key that is still down must be pressed again
        // to register.
        heldKeys = 0;
        inputBits = 0;
        releasedKeys = 0;
        pendingPresses = 0;
        pendingReleases = 0;
    }

    public static void setKeyLock(int lockTicks) {
        // keyPressed ignores presses for lockTicks painted frames, while releases are still
        // recorded.
        keyLockTicks = lockTicks;
        clearKeys();
    }

    public final void keyPressed(int key) {
        if (keyLockTicks > 0) {
            return;
        }
        // Only the pending bit is set here; updateKeys turns it into state on the next paint, so a
        // press and release within one frame still counts once.
        pendingPresses |= mapKey(key);
    }

    public final void keyReleased(int key) {
        pendingReleases |= mapKey(key);
    }

    // maps a key code to its bit in the key state masks
    private static int mapKey(int key) {
        // Every listed key gets its own bit, and any other key maps to 0, which has no effect.
        switch (key) {
        case KEY_NUM0:
            return 1;
        case KEY_NUM1:
            return 2;
        case KEY_NUM2:
            return 4;
        case KEY_NUM3:
            return 8;
        case KEY_NUM4:
            return 16;
        case KEY_NUM5:
            return 32;
        case KEY_NUM6:
            return 64;
        case KEY_NUM7:
            return 128;
        case KEY_NUM8:
            return 256;
        case KEY_NUM9:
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
        case KEY_STAR:
            return 262144;
        case KEY_POUND:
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
        if (keyLockTicks > 0) {
            keyLockTicks--;
        }
        // Releases are applied before presses, so a key tapped within one frame is held for that
        // frame. Masking pendingReleases with pendingPresses keeps only releases of keys pressed this
        // frame, and those clear the key on the next frame. inputBits gets the bits that turned
        // on and releasedKeys the bits that turned off.
        int previous = heldKeys;
        heldKeys &= ~pendingReleases;
        heldKeys |= pendingPresses;
        pendingReleases &= pendingPresses;
        pendingPresses = 0;
        inputBits = heldKeys & ~previous;
        releasedKeys = previous & ~heldKeys;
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
        if (unitListHead == null) {
            unitListHead = unit;
            unitListTail = unit;
            unit.next = null;
            unit.previous = null;
        } else {
            BattleUnit cursorUnit;
            // Stops at the first unit whose stats[4] is not below the new one's, so a new unit
            // goes in front of units with an equal key: inserting 3 into 1, 3, 5 puts it before
            // the old 3.
            for (cursorUnit = unitListHead; cursorUnit != null
                    && cursorUnit.stats[4] < unit.stats[4]; cursorUnit =
                    cursorUnit.next) {
            }
            // No larger key was found, so the unit is appended after unitListTail and becomes the
            // tail.
            if (cursorUnit == null) {
                if (unitListTail != null) {
                    unitListTail.next = unit;
                }
                unit.previous = unitListTail;
                unit.next = null;
                unitListTail = unit;
            } else {
                if (cursorUnit.previous != null) {
                    cursorUnit.previous.next = unit;
                }
                unit.previous = cursorUnit.previous;
                cursorUnit.previous = unit;
                unit.next = cursorUnit;
            }
            // Inserting before the head makes the new unit the head.
            if (cursorUnit == unitListHead) {
                unitListHead = unit;
            }
        }
        lastAddedUnit = unit;
    }

    public static void removeSprite(BattleUnit unit) {
        // Links the neighbours to each other; lastAddedUnit ends on the following unit if there is
        // one, else on the preceding one. The removed unit keeps its own links.
        if (unit.previous != null) {
            lastAddedUnit = unit.previous;
            unit.previous.next = unit.next;
        }
        if (unit.next != null) {
            lastAddedUnit = unit.next;
            unit.next.previous = unit.previous;
        }
        if (unit == unitListHead) {
            unitListHead = unit.next;
        }
        if (unit == unitListTail) {
            unitListTail = unit.previous;
        }
    }

    private static void removeSpritesOfType(int kind) {
        // The walk still follows next from a unlinked unit, which points into the list, so one
        // pass unlinks every unit of that kind; lastAddedUnit is set to null afterwards.
        for (BattleUnit unit = unitListHead; unit != null; unit = unit.next) {
            if (unit.kind == kind) {
                if (unit.previous != null) {
                    unit.previous.next = unit.next;
                } else {
                    unitListHead = unit.next;
                }
                if (unit.next != null) {
                    unit.next.previous = unit.previous;
                } else {
                    unitListTail = unit.previous;
                }
            }
        }
        lastAddedUnit = null;
    }

    private static void clearSprites() {
        if (unitListHead == null) {
            return;
        }
        // Back links from the second unit on are cut and the head, tail and lastAddedUnit are
        // emptied; next links are left as they are.
        for (BattleUnit next = unitListHead.next; next != null; next = next.next) {
            next.previous = null;
        }
        unitListTail = null;
        unitListHead = null;
        lastAddedUnit = null;
    }

    // re-sorts a unit after its stats[4] changed
    public static void replaceSprite(BattleUnit unit) {
        // lastAddedUnit is saved and restored because removeSprite and addSprite both overwrite it.
        BattleUnit savedLastAdded = lastAddedUnit;
        removeSprite(unit);
        addSprite(unit);
        lastAddedUnit = savedLastAdded;
    }

    private static BattleUnit findHitUnitOfKind(int kind) {
        // Searches only the actorCount hits from the last collectTargets and returns the first
        // whose kind equals kind, or null.
        for (int index = 0; index < actorCount; index++) {
            if (actors[index] != null && actors[index].kind == kind) {
                return actors[index];
            }
        }
        return null;
    }

    private static void collectTargets(int x, int y, int range) {
        actorCount = 0;
        // Walks from tail to head, so units with higher stats[4] come first in actors. A unit
        // counts only with flag 128 set, flag 4 clear, and both alive and active.
        for (BattleUnit unit = unitListTail; unit != null; unit = unit.previous) {
            if ((unit.flags & 128) != 0 && (unit.flags & 4) == 0
                    && unit.alive && unit.onScreen) {
                SpriteRenderer frames = unit.renderer;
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

    private static int getTargetPriority(BattleUnit unit) {
        // Returns 2 when the unit is an active combatant whose hit test at the player's position,
        // with the current weapon's weaponHitRange range, succeeds; otherwise it returns 1.
        if (unit.isCombatant() && unit.isActive()
                && unit.isHitAt(player.posX, player.posY,
                        weaponHitRange[currentWeapon])) {
            return 2;
        }
        return 1;
    }
	public static boolean quitting = false;
	public static int frameCounter;
	public static int rankUpFrame;
	public static int statBonusCount;
	public static int statItemCount;
	public static int multiplierGain;
	public static int maxGaugeFill;
	public static int maxCombo;
	public static int maxMultiplier;
	public static int[] reserveSlots = new int[5];
	public static int experience;
	public static int pendingExperience;
	public static int rank;
	public static boolean rankedUp;
	public static BattleUnit previousBullet;
	public static int effectTimer = 0;
	public static int rainIntensity = 0;
	public static int bossSpawnWarning = 0;
	public static int screenShake = 0;
	public static int shakeOffsetX = 0;
	public static int shakeOffsetY = 0;
	public static int shieldX = 8;
	public static boolean continuePlay;
	public static boolean bonusEnabled;
	public static boolean extraUnlocked;
	public static boolean allStagesCleared;
	public static int bestTime;
	public static int unlockPage;
	public static int bonusFlags;
	public static boolean waitingForBonus;

	/**
	 * Walks unitListHead and keeps a unit only if it is nearer than the best so far and its
	 * getTargetPriority value is not below the best one's. For example, units at distance 50 with
	 * priority 2, then 30 with priority 1, then 40 with priority 3 give the third one. The second is
	 * rejected for its lower priority. On level 8, units with negative stats[13] are never chosen.
	 */
	private static BattleUnit findClosestSprite(boolean targetableOnly) {
		int bestDistance = -1;
		int bestPriority = -1;
		BattleUnit closest = null;
		BattleUnit unit;
		for(unit = unitListHead; unit != null; unit = unit.next) {
			if(unit.isActive() && (!targetableOnly || unit.targetable)) {
				if(currentMode == 8 && unit.stats[13] < 0) {
					continue;
				}

				// Squared distances compare the same way as true distances, so no square root is
				// needed.
				int distance = distanceSquared(unit.centerX, unit.centerY, player.posX, player.posY);
				int priority = getTargetPriority(unit);
				if((bestDistance == -1 || distance < bestDistance) && (bestPriority == -1 || bestPriority <= priority)) {
					closest = unit;
					bestDistance = distance;
					bestPriority = priority;
				}
			}
		}

		return closest;
	}

	/**
	 * Among type 2, kind 8 units whose stats[4] is at least the reference's, it returns the one
	 * with the smallest horizontal gap. Ties keep the earlier unit in the list, and it returns
	 * null when no unit qualifies.
	 */
	public static BattleUnit findNearbySprite(BattleUnit reference) {
		int bestDistance = -1;
		BattleUnit nearest = null;

		for(BattleUnit unit = unitListHead; unit != null; unit = unit.next) {
			if(unit.type == 2 && unit.kind == 8 && unit.stats[4] >= reference.stats[4]) {
				int distance = Math.abs(unit.posX - reference.posX);
				if(bestDistance == -1 || distance < bestDistance) {
					nearest = unit;
					bestDistance = distance;
				}
			}
		}

		return nearest;
	}

	// Resource pack: 16-bit entry count, 32-bit offsets, then the entries; only entries whose bit is set in mask are kept.
	private static boolean loadResource(String path, int mask) {
		// This compares string identity, so only the same String object with its data still loaded
		// skips the read and returns false.
		if(path == loadedResource && resourceData != null) {
			return false;
		} else {
			clearResource();
			// A zero mask only releases the current pack.
			if(mask == 0) {
				return false;
			} else {
				loadedResource = path;

				try {
					InputStream stream;
					stream = instance.getClass().getResourceAsStream(path);
					// The entry count is stored as two little-endian bytes.
					resourceCount = stream.read() & 255;
					resourceCount += (stream.read() & 255) << 8;
					resourceOffsets = new int[resourceCount];

					int entry;
					for(entry = 0; entry < resourceCount; ++entry) {
						resourceOffsets[entry] = stream.read() & 255;
						resourceOffsets[entry] += (stream.read() & 255) << 8;
						resourceOffsets[entry] += (stream.read() & 255) << 16;
						resourceOffsets[entry] += (stream.read() & 255) << 24;
					}

					resourceData = new byte[resourceCount][];

					// The last offset only marks where the previous entry ends, so there are
					// resourceCount - 1 entries. With offsets {0,100,100,250}, entry 0 has 100
					// bytes, entry 1 is empty and stays null, and entry 2 has 150 bytes.
					for(entry = 0; entry < resourceCount - 1; ++entry) {
						int size;
						if((size = resourceOffsets[entry + 1] - resourceOffsets[entry]) > 0) {
							// Unselected entries are skipped in the stream so that later entries
							// are still read from their own offsets.
							if((mask & 1 << entry) != 0) {
								resourceData[entry] = new byte[size];
								stream.read(resourceData[entry]);
							} else {
								stream.skip(size);
							}
						}
					}

					stream.close();
					System.gc();
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		}
	}

	private static void clearResource() {
		loadedResource = null;
		resourceOffsets = null;
		resourceData = (byte[][])null;
		resourceCount = 0;
		System.gc();
	}

	private static void releaseResourceEntry(int index) {
		// This checks the same entry range that loadResource fills.
		if(index >= 0 && index < resourceCount - 1 && resourceData != null) {
			resourceData[index] = null;
			System.gc();
		}
	}

	public static void playSound(int index) {
		try {
			// Only six sound slots exist. Any exception is swallowed, so a sound that fails to
			// play is silently dropped.
			if(soundEnabled && index >= 0 && index < 6 && soundStreams[index] != null) {
				// a sound still playing is only interrupted by one of higher priority
				if(isSoundPlaying() && soundInfo[index][1] <= soundInfo[currentSound][1]) {
					return;
				}

				// Stopping first keeps at most one Player allocated.
				stopSound();
				currentSound = index;
				soundStartTime = System.currentTimeMillis();
				// Rewinds the shared stream to its start so that a replay begins at the first
				// byte.
				soundStreams[index].reset();
				soundPlayer = Manager.createPlayer(soundStreams[index], soundMimeTypes[soundInfo[index][2]]);
				soundPlayer.prefetch();
				soundPlayer.start();
			}

		} catch (Exception e) {
			;
		}
	}

	private static void stopSound() {
		try {
			if(currentSound > -1 && currentSound < 6 && soundPlayer != null) {
				soundPlayer.stop();
				soundPlayer.deallocate();
				soundPlayer = null;
			}

			// This is cleared even when no player exists, so isSoundPlaying reports false
			// afterwards.
			currentSound = -1;
			soundStartTime = 0L;
		} catch (Exception e) {
			;
		}

	}

	private static void loadSoundStreams() {
		currentSound = -1;
		// A mask of -1 keeps every entry.
		loadResource("/snd", -1);

		try {
			for(int index = 0; index < 6; ++index) {
				// Slots that are already filled are left alone, so repeated calls reuse existing
				// streams.
				if(soundStreams[index] == null) {
					soundStreams[index] = new ByteArrayInputStream(resourceData[index]);
				}
			}
		} catch (Exception e) {
			;
		}

		// The pack is dropped afterwards; the streams still refer to the entry arrays.
		clearResource();
	}

	private static boolean isSoundPlaying() {
		// Playback is judged from elapsed time rather than by asking the Player. A sound listed at
		// 800 ms that started 500 ms ago still counts as playing.
		return soundEnabled && currentSound >= 0 && System.currentTimeMillis() - soundStartTime < soundInfo[currentSound][0];
	}

	// Builds the end offsets of the zero-terminated strings, either from a stored index or by scanning the data.
	private static void initStringIndex(int index, byte[] data, byte[] indexData) {
		textData[index] = data;
		int pos;
		if(indexData != null) {
			// A stored index starts with a little-endian 16-bit count, followed by that many
			// 16-bit little-endian end offsets.
			int count = indexData[0] & 255 | (indexData[1] & 255) << 8;
			textOffsets[index] = new short[count];
			pos = 2;

			for(int i = 0; i < count; ++i) {
				textOffsets[index][i] = (short)((indexData[pos++] & 255) + ((indexData[pos++] & 255) << 8));
			}
		} else {
			int count = 0;

			// The first pass counts the terminators to size the array, and the second pass records
			// pos + 1 for each one. For "AB\0\0C\0", this gives offsets {3,4,6}. Bytes after the
			// last zero get no entry.
			for(pos = 0; pos < textData[index].length; ++pos) {
				if(textData[index][pos] == 0) {
					++count;
				}
			}

			textOffsets[index] = new short[count];
			count = 0;

			for(pos = 0; pos < textData[index].length; ++pos) {
				if(textData[index][pos] == 0) {
					textOffsets[index][count++] = (short)(pos + 1);
				}
			}
		}

	}

	static String getString(int index) {
		if(index >= 0 && index < textOffsets[0].length) {
			// A string starts at the previous string's end offset, or at 0 for the first string; &
			// 0xffff reads the short as unsigned. Only table 0 is used.
			int start = index == 0?0:textOffsets[0][index - 1] & '\uffff';
			int length;
			// Subtracting 1 drops the terminator. With offsets {3,4,6}, index 0 gives "AB", index
			// 1 gives "", and index 2 gives "C".
			if((length = (textOffsets[0][index] & '\uffff') - start - 1) == 0) {
				return "";
			} else {
				return new String(textData[0], start, length);
			}
		} else {
			return "";
		}
	}

	private static void resetGameState() {
		unlockedWeapons = 1;
		unlockedStages = 2;
		clearedStages = 0;
		bonusUnlocked = 0;
		bonusFlags = 0;
		nextStage = -1;
		menuTable[1][1] |= 131072;
		totalScore = 0;
		extraUnlocked = false;
		allStagesCleared = false;
		totalShots = 0;
		statBonusCount = 0;
		statItemCount = 0;
		multiplierGain = 0;
		maxGaugeFill = 0;
		maxCombo = 0;
		maxMultiplier = 0;
		experience = 0;
		rank = 0;
		bonusRound = 1;
		bestTime = 0;
		bestBonusScore = 0;
		statBonusCount = 0;
	}

	private static void loadProgress() {
		try {
			RecordStore store;
			// The store is opened without creating it, so a first run fails here and falls back to
			// resetGameState.
			byte[] record = (store = RecordStore.openRecordStore(recordStoreName, false)).getRecord(1);
			store.closeRecordStore();
			DataInputStream stream;
			// The fields are read in exactly the order saveProgress writes them. Changing one
			// method requires the same change in the other.
			totalScore = (stream = new DataInputStream(new ByteArrayInputStream(record))).readInt();
			extrasUnvisited = stream.readBoolean();
			nextStage = stream.readByte();
			unlockedStages = stream.readByte();
			unlockedWeapons = stream.readByte();
			bonusUnlocked = stream.readByte();
			clearedStages = stream.readInt();
			extraUnlocked = stream.readBoolean();
			allStagesCleared = stream.readBoolean();
			totalShots = stream.readInt();
			statBonusCount = stream.readInt();
			statItemCount = stream.readInt();
			multiplierGain = stream.readInt();
			maxGaugeFill = stream.readInt();
			maxCombo = stream.readInt();
			maxMultiplier = stream.readInt();
			experience = stream.readInt();
			bonusRound = stream.readInt();
			bestBonusScore = stream.readInt();
			bestTime = stream.readInt();
			bonusFlags = stream.readInt();
			hintShown = stream.readBoolean();
		} catch (Exception e) {
			resetGameState();
		}
	}

	private static void saveProgress() {
		if(!saveEnabled) {
			return;
		}
		try {
			ByteArrayOutputStream buffer;
			DataOutputStream stream;
			(stream = new DataOutputStream(buffer = new ByteArrayOutputStream(200))).writeInt(totalScore);
			stream.writeBoolean(extrasUnvisited);
			stream.writeByte(nextStage);
			stream.writeByte(unlockedStages);
			stream.writeByte(unlockedWeapons);
			stream.writeByte(bonusUnlocked);
			stream.writeInt(clearedStages);
			stream.writeBoolean(extraUnlocked);
			stream.writeBoolean(allStagesCleared);
			stream.writeInt(totalShots);
			stream.writeInt(statBonusCount);
			stream.writeInt(statItemCount);
			stream.writeInt(multiplierGain);
			stream.writeInt(maxGaugeFill);
			stream.writeInt(maxCombo);
			stream.writeInt(maxMultiplier);
			stream.writeInt(experience);
			stream.writeInt(bonusRound);
			stream.writeInt(bestBonusScore);
			stream.writeInt(bestTime);
			stream.writeInt(bonusFlags);
			stream.writeBoolean(hintShown);
			byte[] record = buffer.toByteArray();
			RecordStore store;
			// The first save adds the record, which receives ID 1 in a new store. Later saves
			// overwrite record 1, which loadProgress reads.
			if((store = RecordStore.openRecordStore(recordStoreName, true)).getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}

			store.closeRecordStore();
		} catch (Exception e) {
			;
		}

	}

	// Collects what the new score unlocks; each entry is (value << 4 | kind).
	private static void unlockItems() {
		if(!modeWon) {
			return;
		}

		newUnlockCount = 0;

		for(int i = 0; i < 15; ++i) {
			newUnlocks[i] = 0;
		}

		int stage;
		// Starts at unlockedStages (the -1 + 1 cancels) and unlocks stages in order while the
		// combined score reaches stageTable[stage][12] * 100. It stops at the first stage that is
		// not reached. Stages 0 and 6 also add a kind 1 entry holding stage / 6.
		for(stage = unlockedStages - 1 + 1; stage < 12 && totalScore + score >= stageTable[stage][12] * 100; ++stage) {
			if(stage % 6 == 0) {
				newUnlocks[newUnlockCount++] = stage / 6 << 4 | 1;
			}

			newUnlocks[newUnlockCount++] = stage << 4 | 2;
		}

		// Becomes the number of stages unlocked, which is the first stage not reached.
		unlockedStages = (byte)stage;

		for(int weapon = unlockedWeapons; weapon < 4 && totalScore + score >= WEAPON_UNLOCK_SCORES[weapon - 1]; ++weapon) {
			newUnlocks[newUnlockCount++] = weapon << 4 | 4;
			unlockedWeapons = (byte)(weapon + 1);
		}

		// The bonus unlocks only once, at 30000 combined points, and its entry has value 0 and
		// kind 8.
		if(bonusUnlocked == 0 && totalScore + score >= 30000) {
			newUnlocks[newUnlockCount++] = 8;
			bonusUnlocked = 1;
		}

	}

	private static boolean isLocked(int index) {
		// Indices are string IDs that match drawResultsScreen's lookups. 224 stays locked until more than
		// six stages are unlocked. 226–250 come in pairs per stage; for example, 230 is stage 3
		// and stays locked while unlockedStages ≤ 2. 175–179 follow unlockedWeapons, and 221 follows
		// bonusUnlocked.
		return index == 224 && unlockedStages <= 6?true:(index >= 226 && index <= 250 && (index - 226 >> 1) + 1 > unlockedStages?true:(index >= 175 && index <= 179 && index - 175 + 1 > unlockedWeapons?true:index == 221 && bonusUnlocked == 0));
	}

	// Steps of the stage result screen: 0 score tally, 1 unlocks, 2 bonus, 3 statistics.
	private static void updateResultsScreen() {
		// A confirm key in steps 0–2 forces a redraw and moves on. In step 0, it also adds the
		// remaining stage score and pending experience at once.
		if((inputBits & 81952) != 0 && resultStep >= 0 && resultStep <= 2) {
			dirtyFlags = -1;
			frameCounter = 0;
			waitingForBonus = false;
			if(resultStep == 0) {
				totalScore += score;
				if(experience + pendingExperience < Integer.MAX_VALUE) {
					experience += pendingExperience;
				}

				// Only one rank can be gained per key press.
				if(rank < 6 && experience >= rankThresholds[rank + 1]) {
					rankedUp = true;
					++rank;
				}

				unlockPage = 0;
			}

			// Unlocks are shown two per page. With five unlocks, the pages start at 0, 2 and 4.
			// The third press pushes unlockPage to 6, which is at least 5, so the step advances.
			if(resultStep == 1 && newUnlockCount != 0) {
				unlockPage += 2;
				if(unlockPage < newUnlockCount) {
					return;
				}
			}

			++resultStep;
		} else if(resultStep == 3) {
			// The statistics step ends only on this key, which returns through popState.
			if((inputBits & 32768) != 0) {
				popState();
				updateScrollOffset();
			}

			return;
		}

		// Every second frame after frame 10, a chunk of 2000, 100, 10 or 1 moves from stageScore
		// to totalScore. For example, 2150 becomes 150, then 50, then counts down by tens to 10
		// and by ones to 0, which takes 16 ticks.
		if(resultStep == 0 && frameCounter > 10 && frameCounter % 2 == 0) {
			dirtyFlags = -1;
			if(score < 0) {
				if(score < -100) {
					score += 100;
					totalScore -= 100;
				} else if(score < -10) {
					score += 10;
					totalScore -= 10;
				} else {
					++score;
					--totalScore;
				}
			} else if(score > 2000) {
				score -= 2000;
				totalScore += 2000;
			} else if(score > 100) {
				score -= 100;
				totalScore += 100;
			} else if(score > 10) {
				score -= 10;
				totalScore += 10;
			} else if(score > 0) {
				--score;
				++totalScore;
			}

			// Experience starts counting up one point per tick only after the score has fully
			// moved over. rankUpFrame marks when the rank line starts blinking.
			if(pendingExperience > 0 && score == 0) {
				--pendingExperience;
				if(experience < Integer.MAX_VALUE) {
					++experience;
				}

				if(rank < 6 && experience >= rankThresholds[rank + 1]) {
					rankUpFrame = frameCounter;
					rankedUp = true;
					++rank;
				} else {
					rankedUp = false;
				}
			}
		}

		if(resultStep == 1 && newUnlockCount == 0) {
			++resultStep;
		}

		if(resultStep == 2) {
			if(!bonusEnabled) {
				++resultStep;
			} else {
				// The stage's config chooses which half of clearedStages earns a bonus: 4032
				// covers stages 6–11 and 63 covers stages 0–5. The first completion of a half sets
				// its flag and clears waitingForBonus. The step waits while waitingForBonus stays
				// true.
				if(stageTable[levelIndex][13] != 2048 && stageTable[levelIndex][13] != 2 && currentMode != 0) {
					if((clearedStages & 4032) == 4032) {
						if((bonusFlags & 2) == 0) {
							waitingForBonus = false;
						}

						bonusFlags |= 2;
					}
				} else if((clearedStages & 63) == 63) {
					if((bonusFlags & 1) == 0) {
						waitingForBonus = false;
					}

					bonusFlags |= 1;
				}

				if(!waitingForBonus) {
					++resultStep;
				}
			}
		}

		if(resultStep > 2) {
			if(lastMode != 20) {
				clearedStages |= 1 << levelIndex;
				nextStage = -1;

				int stage;
				// nextStage becomes the first unlocked stage that has not been cleared. If every
				// unlocked stage is cleared, it becomes the last unlocked stage. With four
				// unlocked stages and {0,1,3} cleared, it is 2.
				for(stage = 0; stage < 12; ++stage) {
					if(stage < unlockedStages) {
						if((clearedStages & 1 << stage) == 0) {
							break;
						}

						nextStage = (byte)stage;
					}
				}

				if(stage != 12) {
					nextStage = (byte)stage;
				}
			}

			releaseLevel();
			releaseSprites();
			stackTop = -1;
			setScene(2);
			openMenu(1, 1);
			stopSound();
			if(lastMode != 20) {
				// 4095 means all twelve stages are cleared; scene 13 is shown only the first time.
				if(clearedStages >= 4095 && !allStagesCleared) {
					allStagesCleared = true;
					setScene(13);
				} else {
					pushMenu(3);
					if(levelIndex == 11) {
						levelIndex = 0;
					} else {
						++levelIndex;
					}

					// levelIndex is below 12 here, so menuSelection is always levelIndex + 1.
					menuSelection = 1 + levelIndex % 12;
					updateScrollOffset();
				}
			} else {
				if(!continuePlay) {
					pushMenu(6);
					menuSelection = 1;
				} else {
					playSound(0);
				}

				continuePlay = false;
			}

			// Progress is saved after every finished result screen.
			saveProgress();
		}

		// Drives the pacing of the tally and the rank blink.
		++frameCounter;
	}

	private static void drawResultsScreen() {
		if(dirtyFlags != 0) {
			dirtyFlags = 0;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 128, 160);
			screenGraphics.setClip(0, 0, 128, 160);
			textRenderer.setPalette(3);
			switch(resultStep) {
			case 0:
				textRenderer.drawString(getString(196), 64, 15, 3);
				drawKeys(screenGraphics, 44, 43);
				textRenderer.setPalette(5);
				textRenderer.drawString(getString(197) + getString(45) + formatNumber(score) + getString(46), 64, 36, 3);
				textRenderer.drawString(getString(198) + getString(45) + formatNumber(totalScore) + getString(46), 64, 48, 3);
				textRenderer.setPalette(3);
				textRenderer.drawString(getString(200) + pendingExperience + "   ", 64, 60, 3);
				SpriteRenderer.instances[12].drawParts(16, SpriteRenderer.cursorX - 2, 60, 0);
				textRenderer.drawString(getString(199) + experience + "   ", 64, 72, 3);
				SpriteRenderer.instances[12].drawParts(16, SpriteRenderer.cursorX - 2, 72, 0);
				// the rank line blinks for a while after a rank up
				textRenderer.setPalette(rankedUp && (frameCounter - rankUpFrame > 30 || (frameCounter & 2) != 0)?7:4);
				textRenderer.drawString(getString(rankedUp?202:201) + getString(268 + rank), 64, 84, 3);
				textRenderer.setPalette(4);
				if(rank < 6) {
					textRenderer.drawString(getString(203) + rankThresholds[rank + 1] + "   ", 64, 96, 3);
					SpriteRenderer.instances[12].drawParts(16, SpriteRenderer.cursorX - 2, 96, 0);
				}
				break;
			case 1:
				textRenderer.drawString(getString(258), 64, 15, 3);
				drawKeys(screenGraphics, 44, 43);
				String text = "";

				// Shows at most two entries from unlockPage onward. Kind 1 entries add no text,
				// and a weapon entry whose string would be 177 is skipped.
				for(int entry = unlockPage; entry < unlockPage + 2 && newUnlocks[entry] != 0; ++entry) {
					switch(newUnlocks[entry] & 15) {
					case 2:
						text = text + getString(261) + "\n\\" + 5 + getString(226 + (newUnlocks[entry] >> 4) * 2) + '\n' + '\n';
						break;
					case 4:
						if(175 + (newUnlocks[entry] >> 4) != 177) {
							text = text + getString(262) + "\n\\" + 5 + getString(175 + (newUnlocks[entry] >> 4)) + '\n' + '\n';
						}
						break;
					case 8:
						text = text + getString(264) + "\n\\" + 5 + getString(221 + (newUnlocks[entry] >> 4)) + '\n' + '\n';
						break;
					default:
						break;
					}
				}

				// The joined text is wrapped to the 128-pixel screen width before it is drawn.
				textRenderer.wrapText(text.getBytes(), 128);
				textRenderer.drawWrappedText(text.getBytes(), SpriteRenderer.layout, 64, 90, 0, -1, 3);
				break;
			case 2:
				textRenderer.drawString(getString(267), 64, 80, 3);
				drawKeys(screenGraphics, 44, 43);
				break;
			case 3:
				textRenderer.drawString(getString(28), 64, 15, 3);
				textRenderer.setPalette(4);
				drawKeys(screenGraphics, 38, 44);
				// The statistics page lists the saved counters row by row, 10 pixels apart.
				drawRowKey(22, 190, "" + maxGaugeFill);
				drawRowKey(32, 191, "" + maxCombo);
				drawRowKey(42, 192, "" + maxMultiplier);
				drawRowKey(52, 193, "" + totalShots);
				drawRowKey(62, 195, "" + multiplierGain);
				drawRowKey(72, 198, getString(45) + formatNumber(totalScore) + getString(46));
				drawRowKey(82, 201, getString(268 + rank));
				drawRowKey(92, 44, "" + experience + "   ");
				SpriteRenderer.instances[12].drawParts(16, SpriteRenderer.cursorX - 2, 96, 0);
				drawRowKey(102, 159, getString(45) + formatNumber(bestBonusScore) + getString(46));
				break;
			default:
				break;
			}

		}
	}

	private static void updateAllClearedScreen() {
		// Draws nothing itself; it only switches to scene 14 when this key bit is pressed.
		if((inputBits & 65536) != 0) {
			setScene(14);
		}

	}

	private static void drawAllClearedScreen() {
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 128, 160);
		// Two strings are separated by a blank line and wrapped to 124 pixels.
		String text = getString(265) + '\n' + '\n' + getString(266);
		textRenderer.setPalette(3);
		textRenderer.wrapText(text.getBytes(), 124);
		textRenderer.drawWrappedText(text.getBytes(), SpriteRenderer.layout, 64, 80, 0, -1, 3);
		drawKeys(screenGraphics, 44, 40);
	}
}

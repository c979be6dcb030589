/*
 * Runs the game on a full-screen canvas. run() is the main thread: it loads resources, then each
 * frame calls updateGame, repaints synchronously, checks key presses against cheat sequences and
 * holds the frame to at least 125 ms, until gameState reaches 0 or the MIDlet reports a quit
 * request. Nearly all state sits in static fields shared by the update and paint code, and each
 * canvas constructed overwrites instance. Visibility callbacks set hidden, which idles the loop
 * and, in some game states, saves and opens a pause menu. The title screen and the aiming
 * crosshair, with its movement, scrolling and sway, are handled here.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static boolean actionPending = false;
	public static boolean fireHeld = false;
	public static boolean charging = false;
	public static boolean paused = false;
	public static boolean alarmed = false;
	public static boolean canPassMiddle = false;
	public static boolean aiming = false;
	public static int cooldown = 0;
	public static int difficulty2 = 6;
	public static int hudX = 50;
	public static int groundY = 116;
	public static int bonusCount = 0;
	public static GameCanvas instance;
	public static Random random = new Random();
	public static boolean hidden;
	public static boolean clearScreen;
	public static int titleTicks;
	public static int bonusTimer2;
	public static int frameTick;
	public static int shakeTicks;
	public static int gameTimer;
	public static int ammo;
	public static byte[][] tileData;
	public static long frameTimeMs;
	public static BattleUnit crosshair;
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
	public static int targetZone;
	/**
	 * Eight one-pixel steps, paired with dirY by index: left, up-left, up, up-right, right,
	 * down-right, down, down-left (y grows downward). Stepping the index every two ticks traces a
	 * small circle.
	 */
	public static final byte[] dirX = { -1, -1, 0, 1, 1, 1, 0, -1 };
	public static final byte[] dirY = { 0, -1, -1, -1, 0, 1, 1, 1 };
	public static int lastMoveKeys;
	public static int flashTimer;
	public static int flashColor;
	public static final int[] chanceWeights = { 4, 2, 1, 1 };
	public static String errorMessage;
	public static int bonus;
	public static int coinCount;
	public static int coins;
	public static int bombs;
	public static int kills;
	public static SpriteRenderer font;
	public static int lastHp;
	public static int hits;
	public static int fireCount;
	public static int combo;
	public static int combo2;
	public static int gaugeFill;
	public static int hitStreak;
	public static int missCount;
	public static int roundScore;
	public static int[] itemCounts = new int[5];
	public static int[] itemLimits = new int[5];
	public static int[] itemPrices = new int[5];
	public static int[] laneType = new int[5];
	public static int cooldownA;
	public static int cooldownB;
	public static int drift;
	public static int inputFlags;
	public static int combo3;
	public static int pendingBonus;
	public static int bestScore;
	public static boolean levelUp;
	public static boolean hasSaved;
	public static boolean awaitingConfirm;
	public static int bonusTimer;
	public static boolean enemyInView;
	public static boolean actionPending2;
	public static boolean fading;
	public static boolean zoomed;
	public static int currentWeapon;
	public static int[] ammoCounts = new int[4];
	public static int[] weaponAmmo = new int[4];
	public static final int[] panelSizes = { 80, 36, 12, 20 };
	public static int score;
	public static int combo4;
	public static int multiplier;
	public static int flashTimer2;
	public static boolean[] flags = new boolean[3];
	public static boolean exitRequested;
	public static int animTick;
	public static boolean facingLeft;
	/**
	 * Starts at 48, the value at which updateCrosshair switches from random sway to the steady
	 * circle.
	 */
	public static int steadyTimer = 48;
	public static int currentTime;
	public static int lastTime;
	public static int alertLevel;
	public static int lastFrame = -1;
	public static int lastSector = -1;
	public static int gameState;
	public static int hpLimit;
	public static int subState;
	public static int levelType;
	public static int lastMenu = -1;
	public static int fadeTimer;
	public static int lastEvent;
	public static int bulletCount;
	public static int bulletX;
	public static BattleUnit currentTarget;
	public static BattleUnit secondaryUnit;
	public static BattleUnit activeUnit;
	public static BattleUnit boss;
	public static BattleUnit baseSprite;
	public static BattleUnit targetSprite;
	public static BattleUnit bonusActor;
	public static int bulletY;
	public static int bulletDx;
	public static int bulletDy;
	public static int bulletSpeed;
	public static int[] bounds = new int[4];
	public static byte[][] gridCells = new byte[9][13];
	public static boolean musicPlaying;
	public static int firstVisibleRow = 0;
	public static int kitTimer = 0;
	public static int animPhase = 0;
	public static int blinkTimer2 = 0;
	public static boolean fireHeld2 = false;
	public static final int[] enemyTypes = { 6, 8, 0, 17 };
	/**
	 * Hit tolerance passed to isHitAt, indexed by currentWeapon.
	 */
	public static final int[] weaponHitRange = { 2, 9, 0, 3 };
	public static int cursorPos = 0;
	public static int bossState = 0;
	public static int stageIndex = 0;
	public static int bossSpeed = 8;
	public static int menuIndex = 0;
	public static int menuScroll = 0;
	public static int menuTop = 0;
	public static int optionIndex = 0;
	public static int selectedItem = 0;
	public static int shopIndex = 0;
	public static int shopScroll = 0;
	public static int pageSize = 4;
	public static byte[][] animSequences = { { 0, -1, -1, 3, -1, -1, 4, 1, -1 },
			{ 0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 1, -1, -1 } };
	public static byte levelIndex;
	public static byte transition;
	public static byte nextTransition;
	public static SpriteRenderer bannerSprite;
	public static String scrollText;
	public static int stateIndex;
	public static long startTime;
	public static boolean hardMode2;
	public static boolean buttonPressed;
	public static boolean isAlert;
	public static int targetSlot = -1;
	public static int slotCount;
	public static int slotIndex;
	public static int[] layerOffsets;
	public static int[] layerWidths;
	public static int[] layerFrames;
	public static byte[][] layerData;
	public static int mapWidth;
	public static int tileSpanXShift;
	public static int mapWidth2;
	public static int mapHeight;
	public static byte[] spriteBlob;
	public static byte[] packedSprites;
	public static int introPhase;
	public static int worldWidth = 1024;
	public static int worldHeight = 1248;
	public static boolean triggered;
	public static boolean debugMode = false;
	public static boolean hasBase = false;
	public static int jumpCount;
	public static int minutes;
	public static int maxPower;
	public static int bounce;
	public static int bufferX = 0;
	public static int bufferY = 0;
	/**
	 * Static fields initialise in textual order, so worldWidth and worldHeight are already set
	 * here: 1024 >> 4 = 64 and 1248 >> 4 = 78.
	 */
	public static int centerX = worldWidth >> 4;
	public static int centerY = worldHeight >> 4;
	public static int[][] spawnTable = { { 19, 20, 21, 44, 39 },
			{ 1, 131074, 3, 5, 298, 28, 29, 7, 8, 9, 44, 39 },
			{ 23, 222, 224, 38, 39 },
			{ 24, 226, 228, 230, 232, 234, 236, 238, 240, 242, 244, 246, 248, 38, 39 },
			{ 24, 238, 240, 242, 244, 246, 248, 38, 39 }, { 220, 219, 214, 215, 216, 38, 39 }, { 5, 220, 221, 38, 39 },
			{ 221, 3, 22, 38, 39 }, { 221, 38, 39 }, { 29, 35, 26, 30, 38, 39 }, { 7, 32, 33, 34, 38, 39 },
			{ 32, 38, 40 }, { 33, 38, 40 }, { 34, 38, 40 }, { 8, 38, 40 }, { 14, 20, 21, 38, 39 },
			{ 44, 10, 11, 29, 7, 12, 9, 38, 39 }, { 25, 44, 38 }, { 15, 20, 21, 44, 39 }, { 17, 20, 21, 38, 39 },
			{ 17, 20, 21, 44, 39 }, { 13, 20, 21, 44, 39 }, { 6, 29, 28, 30, 4, 38, 39 }, { 16, 20, 21, 38, 39 },
			{ 18, 20, 21, 38, 39 } };
	public static int scrollStart;
	public static int spawnCol;
	public static int[] hudValues;
	public static int menuScreen;
	public static int menuStep;
	public static int inputDelay;
	public static byte inputMode;
	public static byte inputTimer;
	public static short slowFactor;
	public static int itemCount;
	public static boolean isBoss;
	public static int[] particleX = new int[8];
	public static int[] particleY = new int[8];
	public static int[] particleLife = new int[8];
	public static int lastLevel = -1;
	public static int cheatStep;
	public static boolean blinkOn = true;
	public static final boolean[] cheatCandidates = new boolean[5];
	/**
	 * Five sequences of five key masks, flattened: sequence code, step s is at code * 5 + s.
	 */
	public static final int[] cheatKeySequences = { 262144, 0, 0, 0, 0, 262144, 2, 8, 512, 128, 262144, 8, 8, 8, 8,
			262144, 128, 128, 128, 128, 262144, 512, 512, 512, 512 };
	public static boolean saveEnabled = true;
	public static int[] channelVolume = new int[5];
	public static final int[] channelPriority = { 0, 2, 4, 4, 2 };
	public static int hintIndex;
	public static int hintTimer;
	public static boolean hardMode;
	public static boolean bossDefeated;
	public static boolean gameFinished;
	public static final int[] SCORE_STEPS = { 3000, 5000, 12000 };
	public static final int[][] stageTable = { { 1, 2400, 40, 0, 0, 0, 2, 0, 3, 4, 3, 0, 0, 1 },
			{ 4, 960, 0, 0, 10, 0, 2, 1, 0, 0, 0, 1, 20, 2048 },
			{ 3, 1440, 40, 0, 0, 0, 4, 0, 5, 3, 2, 0, 40, 4 }, { 5, 1440, 40, 20, 0, 0, 2, 1, 10, 5, 5, 0, 60, 1 },
			{ 2, 960, 40, 20, 0, 0, 2, 1, 0, 0, 0, 0, 70, 2 }, { 4, 1440, 0, 0, 10, 0, 2, 1, 0, 0, 0, 3, 80, 2048 },
			{ 6, 1440, 10, 6, 0, 0, 4, 0, 3, 2, 1, 0, 100, 1 }, { 8, 2400, 5, 0, 0, 5, 2, 0, 0, 0, 0, 0, 200, 32 },
			{ 5, 960, 45, 20, 0, 0, 2, 1, 0, 0, 0, 0, 300, 8 },
			{ 4, 1920, 0, 0, 10, 0, 2, 1, 0, 0, 0, 5, 400, 2048 },
			{ 9, 1440, 40, 20, 0, 0, 4, 0, 3, 2, 1, 5, 500, 16 },
			{ 12, 960, 40, 20, 0, 5, 2, 0, 0, 0, 0, 10, 600, 16 } };
	public static int stepCounter;
	public static boolean pausedByCall;
	public static boolean firstRun = true;
	public static Graphics screenGraphics;
	public static Graphics backBufferGraphics;
	public static Image backgroundImage;
	public static int drawX;
	public static int drawY;
	public static int clipX;
	public static int clipY;
	public static int clipW;
	public static int clipH;
	public static int clipWidth;
	public static int clipHeight;
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static boolean canPaint;
	public static int dirtyFlags;
	public static int lastPointerY;
	public static SpriteRenderer dialogPanel;
	public static int dialogX;
	public static int dialogY;
	public static int dialogW;
	public static int bestCombo;
	public static int enemiesLeft;
	public static int enemiesSpawnable;
	public static int activeEnemies;
	public static int deaths;
	public static int coins2;
	public static int prevKilled;
	public static int levelStartScore;
	public static int bestScore2;
	public static int delayTicks;
	public static int delayScene;
	public static int dragStartY;
	public static int heldKeys;
	public static int inputBits;
	public static int inputBitsPrev;
	private static int repeatKeyCode;
	private static int repeatTimer;
	public static BattleUnit effectUnit;
	public static BattleUnit shotUnit;
	public static BattleUnit impactUnit;
	public static BattleUnit[] actors = new BattleUnit[20];
	public static BattleUnit selectedActor;
	public static int actorCount;
	public static String loadingMessage;
	public static int loadStep;
	public static int[] textOffsets;
	public static byte[][] enemyFrames;
	public static boolean soundOn;
	public static Player mediaPlayer;
	public static ByteArrayInputStream[] soundStreams;
	public static final String[] soundMimeTypes;
	public static final int[][] soundInfo;
	public static int currentSound;
	public static long soundStartTime;
	public static byte[][] recordData;
	public static short[][] recordValues;
	public static String recordStoreName;
	public static boolean firstLaunch;
	public static byte soundSetting;
	public static byte vibraSetting;
	public static byte languageSetting;
	public static int totalScore;
	public static int[] highScores;
	public static int highScoreCount;
	public static byte lastRank;
	public static boolean newRecord;
	public static int recordRank;
	public static int recordScore;
	public static boolean recordSaved;
	public static int trophyCount;
	public static int[] trophyThresholds;

	static {
		int[] columnOffsets = { 338, 23, 68, 113, 158, 203, 248, 293, 338 };
		soundOn = false;
		soundStreams = new ByteArrayInputStream[6];
		soundMimeTypes = new String[] { "audio/midi", "audio/wav" };
		soundInfo = new int[][] { { 39000, 10, 0 }, { 5000, 8, 0 }, { 1000, 8, 0 }, { 1000, 8, 0 }, { 1000, 8, 0 },
				{ 1000, 8, 0 }, { 1000, 8, 0 } };
		currentSound = -1;
		soundStartTime = 0L;
		recordData = new byte[5][];
		recordValues = new short[5][];
		recordStoreName = "HuntingTour";
		firstLaunch = true;
		soundSetting = 1;
		vibraSetting = 2;
		languageSetting = 0;
		highScores = new int[15];
		highScoreCount = 0;
		lastRank = -1;
		trophyThresholds = new int[] { 0, 10, 50, 100, 250, 500, 1000 };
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
			savePauseState();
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
	 * before starting sound 0 again. Setting dirtyFlags to -1 sets every bit, and lastPointerY is
	 * reset to -1.
	 */
	public final void showNotify() {
		if (!hidden) {
			return;
		}
		hidden = false;
		if ((gameState == 2 || gameState == 5) && soundOn) {
			try {
				Thread.sleep(200L);
			} catch (Exception e1) {}
			playSound(0);
		}
		if (menuScreen == 0 || menuScreen == 18 || menuScreen == 19 || menuScreen == 20 || menuScreen == 23
				|| menuScreen == 24 || menuScreen == 15) {
			menuStep = 2;
			refreshMenu();
		}
		lastPointerY = -1;
		dirtyFlags = -1;
	}

	/**
	 * While hidden is set, the loop only yields and skips update, paint and timing, so the game is
	 * frozen without the thread ending. Leaving the loop saves state and destroys the MIDlet.
	 */
	public final void run() {
		setScene(1);
		loadResources();
		// Allocated after loadResources returns, with 25 slots.
		SpriteRenderer.sprites = new SpriteRenderer[25];
		titleTicks = 0;
		while (gameState != 0) {
			Thread.yield();
			if (hidden) {
				continue;
			}
			long currentTimeMillis = System.currentTimeMillis();
			// canPaint is false while updateGame runs and true for the repaint that follows.
			// serviceRepaints blocks until paint has finished, so the next update never overlaps a
			// paint.
			canPaint = false;
			updateGame();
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
					frameTimeMs = System.currentTimeMillis() - currentTimeMillis;
				} while (frameTimeMs < 125L && frameTimeMs >= 0L);
			}
			frameTimeMs = System.currentTimeMillis() - currentTimeMillis;
			// A quit request from the MIDlet ends the loop at the next check of gameState.
			if (GloftHUN2.quitRequest != null) {
				gameState = 0;
			}
		}
		saveAndRelease();
		GloftHUN2.instance.destroyApp(true);
	}

	/**
	 * Any key in the 0x4020 mask leaves the title: the title image in sprite slot 1 and the
	 * scrolling text are released before scene 2 and menu 1 open.
	 */
	private static void updateTitle() {
		titleTicks++;
		if ((inputBits & 0x4020) != 0) {
			SpriteRenderer.sprites[1].release();
			scrollText = null;
			setScene(2);
			enterMenu(1);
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
		SpriteRenderer.bindGraphics(screenGraphics);
		SpriteRenderer.sprites[1].drawFrame(0, 64, 80, 0);
		font.setPalette(4);
		// String 187 is skipped on every fifth titleTick, which makes it blink.
		if (titleTicks % 5 != 0) {
			font.drawString(getString(187), 64, 110, 3);
		}
		font.setPalette(0);
		font.drawString(getString(275), 64, 137, 3);
	}

	/**
	 * Flag 4 on the new crosshair makes updateCrosshair return at once. paintCrosshair clears the
	 * flags the first time it draws the unit itself, and that starts the movement.
	 */
	private static void initCrosshair() {
		actionPending = true;
		crosshair = new BattleUnit(0, 15, 64, 95);
		crosshair.flags |= 4;
		crosshairX = crosshair.x;
		crosshairY = crosshair.y;
		targetZone = -1;
	}

	/**
	 * Sets targetInSight while the current target is alive and within the weapon's hit range of
	 * the crosshair. For kind 2 targets targetZone takes the value in params[12]; with no target
	 * in sight both are reset.
	 */
	private static void updateTargetInSight() {
		BattleUnit target;
		if ((target = currentTarget) != null && target.isAlive()
				&& target.isHitAt(crosshair.x, crosshair.y, weaponHitRange[currentWeapon])) {
			targetInSight = true;
			if (target.kind == 2) {
				targetZone = target.params[12];
				return;
			}
		} else {
			targetInSight = false;
			targetZone = -1;
		}
	}

	private static void updateCrosshair() {
		if ((crosshair.flags & 4) != 0) {
			return;
		}
		updateTargetInSight();
		crosshair.x = (short) crosshairX;
		crosshair.y = (short) crosshairY;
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
		if (levelType == 18) {
			edgeMargin = 352;
		}
		if (levelType == 5) {
			edgeMargin = 176;
		}
		if (levelType == 4) {
			// In level type 4 horizontal input only scrolls, at half speed, and wraps into
			// 0..mapWidth-1: with mapWidth 512, scrollX 3 and velocityX -13, 3 - 6 = -3 becomes
			// 509.
			scrollX += velocityX / 2;
			if (scrollX < 0) {
				scrollX = mapWidth + scrollX;
			}
			scrollX %= mapWidth;
		} else if (velocityX < 0 && crosshair.x < edgeMargin >> 4
				|| velocityX > 0 && crosshair.x > 128 - (edgeMargin >> 4)) {
			// Type 5 does not scroll here, so in the edge band the crosshair neither moves nor
			// scrolls.
			if (levelType != 5) {
				scrollX += velocityX / 2;
				if (scrollX < 0) {
					scrollX = mapWidth + scrollX;
				}
				scrollX %= mapWidth;
			}
		} else {
			crosshair.x += velocityX;
		}
		// Vertical movement happens only while y > 10 going up or y < 89 going down, so one step
		// can overshoot by at most the velocity. Type 4 never moves vertically.
		if ((velocityY < 0 && crosshair.y > 10 || velocityY > 0 && crosshair.y < 89) && levelType != 4) {
			crosshair.y += velocityY;
		}
		// Type 5 also clamps x to 0..128, which catches overshoot from a step taken before the
		// edge band.
		if (crosshair.x <= 0 && levelType == 5) {
			crosshair.x = 0;
		}
		if (crosshair.x >= 128 && levelType == 5) {
			crosshair.x = 128;
		}
		crosshairX = crosshair.x;
		crosshairY = crosshair.y;
		// Crosshair sway: random while the steadiness timer runs, steady circle otherwise
		if (steadyTimer < 48 && levelType != 4) {
			int sway = 75 - (24 - Math.abs(24 - steadyTimer)) * 75 / 24;
			if (randomInt(100) < sway * 100 / 75) {
				animTick++;
				wobbleX = dirX[(animTick >> 1) % 8];
				wobbleY = dirY[(animTick >> 1) % 8];
			}
			crosshair.x += wobbleX;
			crosshair.y += wobbleY;
		} else if (levelType != 4) {
			// Once steady, the crosshair traces the dirX/dirY circle, changing step every two
			// ticks, and is lifted by drift.
			animTick++;
			crosshair.x += dirX[(animTick >> 1) % 8];
			crosshair.y += dirY[(animTick >> 1) % 8] - drift;
		}
		crosshairFixedX = crosshair.x << 4;
		crosshairFixedY = crosshair.y << 4;
		// Type 5 scrolls by scrollVelocity / 16 per frame and wraps the same way as the manual
		// scroll.
		if (levelType == 5) {
			scrollX += scrollVelocity >> 4;
			if (scrollX < 0) {
				scrollX += mapWidth;
			}
			scrollX %= mapWidth;
			scrollFixedX = scrollX << 4;
		}
		if (levelType == 11 && BattleUnit.tracked != null) {
			int offset;
			// Centres the tracked unit: its x divided by 16, minus half the 128-pixel screen.
			// Because + binds before >>, scrollX moves halfway toward that offset each frame, e.g.
			// scrollX 100 and offset 140 give 120.
			if ((offset = (BattleUnit.tracked.params[0] >> 4) - 64) < 0) {
				offset = mapWidth + offset;
			}
			scrollX = scrollX + offset >> 1;
			scrollFixedX = scrollX << 4;
		}
		if (levelType == 18) {
			scrollX = 0;
		}
		// Applies only once per run, because firstRun stays false afterwards.
		if (levelType == 0 && subState == 5 && firstRun) {
			firstRun = false;
			scrollX = 296;
			scrollFixedX = 0;
			fireHeld2 = true;
		}
		crosshair.update();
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
		BattleUnit target = currentTarget;
		SpriteRenderer.sprites[15].setPalette(1);
		int frame = weaponCursorFrame();
		if (target != null && !isWalkable(crosshair.x, crosshair.y)
				&& target.isHitAt(crosshair.x, crosshair.y, weaponHitRange[currentWeapon])) {
			if (target.isAlive()) {
				// Frame 0 is used while params[13] is at or below 0 and params[14] is nonzero.
				if (target.params[13] <= 0 && target.params[14] != 0) {
					frame = 0;
				} else {
					SpriteRenderer.sprites[15].setPalette(0);
					if (target.kind == 2) {
						// Find the first open zone under the crosshair
						int zone;
						// A zone counts as open when its element 4 is 0 and it contains the
						// crosshair; the loop stops at the first one, or at zoneCount if there is
						// none.
						for (zone = 0; zone < target.zoneCount && (target.zones[zone][4] != 0
								|| !BattleUnit.zoneContains(crosshair.x, crosshair.y, target.zones[zone])); zone++) {}
						if (zone < target.zoneCount) {
							frame++;
						}
					}
				}
			} else if (target.kind == 8 && (secondaryUnit.flags & 0x400) == 0) {
				frame = -1;
			}
		} else if (levelType == 11 && BattleUnit.tracked != null
				&& BattleUnit.tracked.isHitAt(crosshair.x, crosshair.y, weaponHitRange[currentWeapon])) {
			SpriteRenderer.sprites[15].setPalette(0);
		}
		// awaitingConfirm shows frame 11, unless frame 0 was chosen.
		if (awaitingConfirm && frame != 0) {
			frame = 11;
		}
		// For the eight ticks after lastFrame the result is -2, whatever was chosen before.
		if (lastFrame + 8 > frameTick) {
			frame = -2;
		}
		if (frame == 0 && activeUnit == null) {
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
			crosshair.flags = 0;
			crosshair.setFrame(-frame);
			crosshair.paint(graphics);
			return;
		}
		SpriteRenderer.sprites[15].drawFrame(frame, x, y + 29, 0);
	}
}

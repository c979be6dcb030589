/*
 * Runs a game's camera, slot loading and a mini-game of five flying actors through static methods
 * that share state held in Game and Hud. The camera point is Game.getActiveActor() as [x, y].
 * moveCamera adds a capped lead offset to it and clamps the result, and getOffsetX/getOffsetY turn
 * it into the position of the selected actor. loadSlot copies a slot's table-4 records into Game.
 * saveState and restoreState snapshot and put back the ten slot flags and the six per-turn
 * counters, so a snapshot must exist before a restore. setGameState dispatches on a phase code: 3
 * builds the scene, 0 steps the actors, 2 draws and 4 restores.
 */
import javax.microedition.lcdui.Graphics;

public final class GameLoop {

	static void initScreen() {
		initView();
	}

	static void loadLevel() {
		setupLevel();
	}

	static void saveGame() {
		saveState();
	}

	static void restoreGame() {
		restoreState();
	}

	static void checkIdle() {
		checkExitScene();
	}

	static void fillProgress() {
		advanceProgress();
	}

	/**
	 * Sets camera x to the left bound plus Game.computeOffset of the world width, at an angle
	 * picked from the primary actor's state in 45-degree steps. An unlisted state keeps angle 0,
	 * the same as state 1. Camera y sits half a screen height above the bottom bound.
	 */
	static void centerOnDirection() {
		Game.getActiveActor()[0] = Game.getBoundLeft();
		int angle = 0;
		switch (Game.getPrimaryActor().state) {
		case 0: angle = 180; break;
		case 1: angle = 0; break;
		case 2: angle = 90; break;
		case 3: angle = 270; break;
		case 4: angle = 135; break;
		case 5: angle = 225; break;
		case 6: angle = 45; break;
		case 7: angle = 315; break;
		}
		Game.getActiveActor()[0] += Game.computeOffset(angle, Game.getWorldWidth());
		Game.getActiveActor()[1] = Game.getBoundBottom() - Game.halfH;
	}

	static void showEndScreen(int code) {
		endLevel(code);
	}

	static void paint(Graphics g) {
		paintPlayer(g);
	}

	static void setMode(boolean dir) {
		int slot = Game.getLastScore();
		// try the following slots in turn, wrapping around after 10
		for (int iv = 1; iv <= 10; ++iv) {
			// The increment comes before the load, so the starting slot is tried last. From 8 the
			// order is 9, 0, 1 … 8, and from -1 it is 0 … 9.
			if (++slot == 10) {
				slot -= 10;
			}
			if (loadSlot(slot, dir)) {
				break;
			}
		}
	}

	static void moveTo(int step, int angle) {
		moveCamera(step, angle);
	}

	/**
	 * Moves one unit at a time from the queue of the slot's turn into its stage count. It stops
	 * when the count reaches the slot's field-1 limit, or when the queue is empty and the panel
	 * flag is false. With count 2, limit 5, queue 1 and the flag false, one pass leaves count 3
	 * and queue 0. While the panel flag is set, the queue can go below zero.
	 */
	static void advanceSlot(int slot) {
		int turn = Game.getSlotRecord(4, 3, slot, 16);
		int limit = Game.getSlotRecord(4, 3, slot, 1);
		while ((Game.getStageCounts()[turn] < limit) &&
			(Game.getQueueLength2()[turn] > 0 || Game.getPanelFlags()[turn])) {
			// Advance stage count
			Game.getStageCounts()[turn]++;
			Game.getQueueLength2()[turn]--;
		}
	}

	/**
	 * A direction of -1 means no input, so the scroll position and steps are reset. Angles 90 and
	 * 270 only reset the scroll and skip the horizontal move. Any other angle counts a turn and
	 * moves horizontally, towards 180 for angles between 90 and 270 and towards 0 otherwise.
	 */
	static void updateDirection() {
		int dir = Game.getDirectionAngle();
		if (dir != -1) {
			Game.playIntro(0);
			int dirRot = dir;
			if ((dir == 90) || (dirRot == 270)) {
				Game.setScrollPosition(0);
			} else {
				Game.nextTurnCount();
				// Exactly one of the two flags is true here, because 90 and 270 never reach this
				// branch.
				boolean left = (dirRot > 90) && (dirRot < 270);
				boolean right = (dirRot < 90) || (dirRot > 270);
				if ((left && Game.isInputLocked()) ||
						(right && Game.isInputEnabled2b())) {
					Game.setScrollPosition(0);
				}
				Game.setPendingRight(left);
				Game.setPendingLeft(right);

				if (Game.getTurnCount() > 1) {
					int dpValue;
					if (Game.getTurnCount() > 8) {
						dpValue = 487;
					} else {
						// The step ramps linearly from 65 on the first turn to 487 on the eighth.
						// On the fifth turn it is 65 + 4*422/7 = 65 + 241 = 306.
						dpValue = 65 + (Game.getTurnCount() - 1) * 422 / 7;
					}
					moveCamera(dpValue, (dirRot > 90) && (dirRot < 270)? 180: 0);
				} else {
					moveCamera(65, (dirRot > 90) && (dirRot < 270)? 180: 0);
				}
			}
			// Diagonals also get a vertical move of 85, so 45 moves horizontally towards 0 and
			// then vertically towards 90.
			if ((dirRot != 0) && (dirRot != 180)) {
				moveCamera(85, (dirRot > 0) && (dirRot < 180)? 90: 270);
			}
			return;
		}
		Game.setScrollPosition(0);
		Game.setScrollSteps();
	}

	static void refreshCamera() {
		updateCamera();
	}

	/**
	 * When getMaxLevel2 is 1, only the current cursor sprite is checked. Otherwise it also probes
	 * getMaxLevel2 - 1 points on a circle whose radius is the speed factor; with 5 they sit at 0,
	 * 90, 180 and 270 degrees. An actor found at several points is passed to updateActor once per
	 * hit.
	 */
	static boolean processHitList() {
		boolean hit = false;
		if (Game.getMaxLevel2() == 1) {
			if (Game.getCursorSprite() != null) {
				hit = true;
				updateActor(Game.getCursorSprite());
			}
		} else {
			if (Game.getCursorSprite() != null) {
				hit = true;
				updateActor(Game.getCursorSprite());
			}
			// checkCollisions measures from getOffsetX/getOffsetY, which derive from the camera
			// point. The point is moved for each probe and must be put back afterwards.
			int tempLifeX = Game.getActiveActor()[0];
			int tempLifeY = Game.getActiveActor()[1];
			// probe further points around the original position
			for (int i = 0; i < Game.getMaxLevel2() - 1; i++) {
				Game.getActiveActor()[0] = tempLifeX + (Game.getSpeedFactor() *
						Game.cosine(360 / (Game.getMaxLevel2() - 1) * i) >> 14);
				Game.getActiveActor()[1] = tempLifeY + (Game.getSpeedFactor() *
						Game.sine(360 / (Game.getMaxLevel2() - 1) * i) >> 14);
				checkCollisions();
				if (Game.getCursorSprite() != null) {
					hit = true;
					updateActor(Game.getCursorSprite());
				}
			}
			Game.getActiveActor()[0] = tempLifeX;
			Game.getActiveActor()[1] = tempLifeY;
		}
		return hit;
	}

	/**
	 * Action 3 snapshots the state and forces slot 4. Action 4 undoes that through restoreState.
	 * Action 0 acts on the current choice index, and any other action does nothing.
	 */
	static void handleAction(int action) {
		int mode = action;
		if (action == 3) {
			saveState();
			for (int ok = 0; ok < 10; ok++) {
				Game.getRenderer()[ok] = false;
			}
			// Every slot flag is cleared and only slot 4 is set, so loadSlot(4, false) accepts it.
			Game.getRenderer()[4] = true;
			loadSlot(4, false);
			Game.setKeysEnabled(true);
			Game.setBusy(true);
			Game.setPendingClose(true);
			Game.setScrollX(0);
			Game.fading = true;
			return;
		}
		if (mode == 4) {
			restoreState();
			Game.setKeysEnabled(false);
			Game.setBusy(false);
			Game.setPendingClose(false);
			return;
		}
		if (mode == 0) {
			if (Game.isInputEnabled2()) {
				Game.setTimerValue(-1);
			}
			// Most cases reset one HUD row and return. Cases 3, 7, 9, 15, 18, 19, 22 and 25 clear
			// all HUD slots only when their test holds; otherwise they leave the switch with no
			// further effect.
			switch (Game.getChoiceIndex()) {
			case 0:
				Hud.clearAllSlots();
				return;
			case 1:
				Hud.resetRow(20480);
				return;
			case 2:
				Hud.resetRow(20481);
				return;
			case 3:
				if (Game.isInputEnabled2()) {
					Game.musicOn = false;
					Game.setChoiceCount(14);
					Game.setCurrentFlag();
					Game.setKeysEnabled2(true);
					Game.setTimerValue(-1);
				}
				Game.setNeedsRedraw(false);
				// When the level is done, the choice count set above goes back to -1 and the
				// second key flag is turned off.
				if (Game.isLevelDone(Game.getSlotValue())) {
					Game.setChoiceCount(-1);
					Game.setKeysEnabled2(false);
					Hud.clearAllSlots();
					return;
				}
				break;
			case 4:
				Hud.resetRow(20482);
				return;
			case 5:
				Hud.resetRow(20483);
				return;
			case 6:
				Game.setFlag(4864);
				Game.setCoins(60);
				Hud.resetRow(20484);
				return;
			case 7:
				Game.clearFlagsModified();
				if (Game.getActiveMenu() != null) {
					Hud.clearAllSlots();
					return;
				}
				break;
			case 8:
				Game.setFlag(4864);
				Game.setCoins(59);
				Hud.resetRow(20485);
				return;
			case 9:
				Game.clearFlagsModified();
				Game.setKeysEnabled(false);
				if (Game.getActiveMenu() != null) {
					Hud.clearAllSlots();
					return;
				}
				break;
			case 10:
				Hud.resetRow(20486);
				return;
			case 11:
				Hud.resetRow(20487);
				return;
			case 12:
				Hud.resetRow(20488);
				return;
			case 13:
				Game.setFlag(4864);
				Game.setCoins(61);
				Hud.resetRow(20489);
				return;
			case 14:
				Hud.resetRow(20490);
				return;
			case 15:
				Game.clearFlagsModified();
				Game.setPendingClose(false);
				if (Game.gameState == 2) {
					Hud.clearAllSlots();
					return;
				}
				break;
			case 16:
				Hud.resetRow(20491);
				return;
			case 17:
				Hud.resetRow(20492);
				return;
			case 18:
				Game.clearFlagsModified();
				if (Game.exp == 27) {
					Hud.clearAllSlots();
					return;
				}
				break;
			case 19:
				Game.clearFlagsModified();
				if (Game.exp == 28) {
					Hud.clearAllSlots();
					return;
				}
				break;
			case 20:
				Hud.resetRow(20493);
				return;
			case 21:
				Hud.resetRow(20494);
				return;
			case 22:
				Game.clearFlagsModified();
				if (Game.getCurrentStage() != null && Game.getCurrentStage().getType() == 39) {
					Hud.clearAllSlots();
					return;
				}
				break;
			case 23:
				endLevel(3000);
				return;
			case 24:
				Hud.resetRow(20495);
				return;
			case 25:
				Game.clearFlagsModified();
				if (Game.hasCommand(512) && Game.getHeldItem() != null) {
					Hud.clearAllSlots();
					return;
				}
				break;
			case 26:
				Hud.resetRow(20496);
				return;
			case 27:
				Hud.resetRow(20497);
				return;
			case 28:
				Game.clearFlagsModified();
				Game.resetKeys();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Takes the selected actor's frame box, with entries 0 and 2 used for x and entries 1 and 3
	 * for y. It passes clampValue a range that keeps that box inside the screen bounds, with a
	 * margin of the lead limit horizontally and 30 vertically. The x clamp is skipped while
	 * followCamera is set.
	 */
	private static void updateCamera() {
		int[] frameBox = Game.computeFrameBox(
				Game.getSelectedActor().sprite,
				Game.getSelectedActor().state,
				-1, Game.getSelectedActor().flagBits);
		if (!Game.followCamera) {
			Game.getActiveActor()[0] = Game.clampValue(Game.getActiveActor()[0],
				Game.getBoundLeft() - frameBox[0] + Game.getLeadLimit()[0],
				Game.getBoundRight() - frameBox[0] - frameBox[2] - Game.getLeadLimit()[0]);
		}
		Game.getActiveActor()[1] = Game.clampValue(Game.getActiveActor()[1],
				Game.getBoundTop() - frameBox[1] + 30,
				Game.getBoundBottom() - frameBox[1] - frameBox[3] - 30);
	}

	/**
	 * After Game.moveTo has updated the lead-offset array, any part of the offset beyond ±lead
	 * limit is moved into the camera point. With limit 25 and offset 31, the camera x gains 6 and
	 * the offset becomes 25.
	 */
	private static void moveCamera(int step, int angle) {
		Game.moveTo(step, angle, Game.getLeadOffset(), Game.getCellX());
		// keep the lead offset within its limits and push the rest into the camera position
		if (Game.getLeadOffset()[0] > Game.getLeadLimit()[0]) {
			Game.getActiveActor()[0] += Game.getLeadOffset()[0] - Game.getLeadLimit()[0];
			Game.getLeadOffset()[0] = Game.getLeadLimit()[0];
		} else if (Game.getLeadOffset()[0] < -Game.getLeadLimit()[0]) {
			Game.getActiveActor()[0] += Game.getLeadOffset()[0] + Game.getLeadLimit()[0];
			Game.getLeadOffset()[0] = -Game.getLeadLimit()[0];
		}
		// In turn 3 the positive y limit is raised by 15, for example 40 becomes 55. The negative
		// limit is unchanged.
		int extra = Game.getTurnIndex() == 3? 15: 0;
		if (Game.getLeadOffset()[1] - extra > Game.getLeadLimit()[1]) {
			Game.getActiveActor()[1] += Game.getLeadOffset()[1] - Game.getLeadLimit()[1] - extra;
			Game.getLeadOffset()[1] = Game.getLeadLimit()[1] + extra;
		} else if (Game.getLeadOffset()[1] < -Game.getLeadLimit()[1]) {
			Game.getActiveActor()[1] += Game.getLeadOffset()[1] + Game.getLeadLimit()[1];
			Game.getLeadOffset()[1] = -Game.getLeadLimit()[1];
		}
		// Score array entries [0]/[2] bound camera-plus-lead on x and [1]/[3] bound it on y. A
		// value of -1 in [0] or [1] turns that axis off, which initView does for x.
		if (Game.getScoreArr()[0] > -1) {
			if (Game.getActiveActor()[0] + Game.getLeadOffset()[0] > Game.getScoreArr()[2]) {
				Game.getActiveActor()[0] = Game.getScoreArr()[2] - Game.getLeadOffset()[0];
			} else if (Game.getActiveActor()[0] + Game.getLeadOffset()[0] < Game.getScoreArr()[0]) {
				Game.getActiveActor()[0] = Game.getScoreArr()[0] - Game.getLeadOffset()[0];
			}
		}
		if (Game.getScoreArr()[1] > -1) {
			if (Game.getActiveActor()[1] + Game.getLeadOffset()[1] > Game.getScoreArr()[3]) {
				Game.getActiveActor()[1] = Game.getScoreArr()[3] - Game.getLeadOffset()[1];
			} else if (Game.getActiveActor()[1] + Game.getLeadOffset()[1] < Game.getScoreArr()[1]) {
				Game.getActiveActor()[1] = Game.getScoreArr()[1] - Game.getLeadOffset()[1];
			}
		}
		// The screen clamp runs after the bound clamps, so it takes precedence. The actor is then
		// moved to the new offset position.
		updateCamera();
		Hud.resetBuffers();
		Game.getSelectedActor().setPosition(getOffsetX(), getOffsetY());
	}

	/**
	 * Centres the camera on the scene position while keeping half a screen inside the visited
	 * rectangle, with x limits in entries 0/2 and y limits in 1/3. While followCamera is set, x is
	 * taken unclamped.
	 */
	static void clampFocus() {
		if (Game.scene != null) {
			int focusX;
			if (Game.followCamera) {
				focusX = Game.scene.posX;
			} else {
				focusX = Game.clampValue(Game.scene.posX,
						Game.getVisited()[0] + Game.halfW,
						Game.getVisited()[2] - Game.halfW);
			}
			Game.setCamera(focusX, Game.clampValue(Game.scene.posY,
						Game.getVisited()[1] + Game.halfH,
						Game.getVisited()[3] - Game.halfH));
		}
	}

	/**
	 * The actor's drawn y is camera y plus the velocity term from setVelocity, plus the lead
	 * offset, plus getNextLevel.
	 */
	public static int getOffsetY() {
		return Game.getActiveActor()[1] + Game.getLifeArr()[1] +
			Game.getLeadOffset()[1] + Game.getNextLevel();
	}

	public static int getOffsetX() {
		return Game.getActiveActor()[0] + Game.getLifeArr()[0] + Game.getLeadOffset()[0];
	}

	/**
	 * Always calls loadSlot with enabled false, so only the slot's flag decides the result.
	 */
	static boolean tryLoadSlot(int slot, boolean enabled) {
		return loadSlot(slot, false);
	}

	/**
	 * Reads the current scene's spawn list from table 6 and sizes three arrays to the list length.
	 */
	static void loadSpawnTable() {
		if (Game.getSelectedCharActor() == null) {
			Game.createCursor(Game.newActor());
		}
		Game.getSelectedCharActor().sprite = null;
		Game.getSelectedCharActor().setState(0);
		int listId = Game.getSlotRecord2(6, 1, Game.sceneIndex, 0);
		int count = Game.getCountRecords(6, listId);
		Game.setZArrayA(new int[count]);
		Game.setZArray(new int[count]);
		Game.setWArray(new int[count]);
		for (int i = 0; i < count; ++i) {
			int cell = Game.getRecordCell(6, listId, i, 0);
			Game.getYArray()[i] = Game.getSlotRecord(6, 0, cell, 0);
			Game.getZArray()[i] = Game.getSlotRecord(6, 0, cell, 1);
			int min = Game.getSlotRecord(6, 0, cell, 3);
			int max = Game.getSlotRecord(6, 0, cell, 4);
			// Each entry gets min plus Game.randomInt(max - min). For min 10 and max 30 that is 10
			// + randomInt(20).
			Game.getWArray()[i] = min + Game.randomInt(max - min);
		}
	}

	/**
	 * Creates the selected and target actors the first time and places the selected actor at the
	 * current offset. It resets lead limits to 25/40 with a zero offset, turns the x bounds off
	 * and sets the y bounds 13 inside the top and bottom.
	 */
	private static void initView() {
		if (Game.getSelectedActor() == null) {
			Game.setSelectedActor(Game.newActor());
			Game.getSelectedActor().setFlags(3);
		}
		if (Game.getTarget() == null) {
			Game.setActor(Game.newActor());
			Game.getTarget().setFlags(3);
			Game.getTarget().sprite = null;
			Game.getTarget().setState(-1);
		}
		Game.getSelectedActor().setState(Game.getAnimMap()[0]);
		Game.getSelectedActor().setPosition(getOffsetX(), getOffsetY());
		Game.getLeadLimit()[0] = 25;
		Game.getLeadLimit()[1] = 40;
		Game.getLeadOffset()[0] = Game.getLeadOffset()[1] = 0;
		Game.getScoreArr()[0] = Game.getScoreArr()[2] = -1;
		Game.getScoreArr()[1] = Game.getBoundTop() + 13;
		Game.getScoreArr()[3] = Game.getBoundBottom() - 13;
		Game.setSelectedB(Game.getSelectedActor());
	}

	/**
	 * Reloads the last slot if its flag is still set, and otherwise falls back to slot 8.
	 */
	private static void setupLevel() {
		if (Game.getLastScore() != -1 && Game.getRenderer()[Game.getLastScore()]) {
			loadSlot(Game.getLastScore(), false);
		} else {
			loadSlot(8, false);
		}
		// worldSlot was just set by a successful loadSlot, so the HUD slot cleared here belongs to
		// the loaded world.
		if (Game.worldSlot != -1) {
			Hud.clearSlotAt(Game.worldSlot);
		}
		// The three actors are created only once and share one sprite.
		if (Game.getSprites2() == null) {
			Game.setSprites(new Actor[3]);
			Sprite shared = Game.createSprite(4357);
			for (int iv = 0; iv < 3; iv++) {
				Game.getSprites2()[iv] = Game.newActor();
				Game.getSprites2()[iv].sprite = shared;
				Game.getSprites2()[iv].setState(1);
				Game.getSprites2()[iv].setFlags(8192);
			}
		}
		advanceProgress();
	}

	/**
	 * Works like advanceSlot, but for the current turn index with getMaxHealthOrTurns as the
	 * limit.
	 */
	private static void advanceProgress() {
		while (Game.getStageCounts()[Game.getTurnIndex()] < Game.getMaxHealthOrTurns() &&
			(Game.getQueueLength2()[Game.getTurnIndex()] > 0 ||
			Game.getPanelFlags()[Game.getTurnIndex()])) {
			Game.getStageCounts()[Game.getTurnIndex()]++;
			Game.getQueueLength2()[Game.getTurnIndex()]--;
		}
	}

	/**
	 * Creates missing actors first. A slot is accepted when its flag is set and, if enabled is
	 * true, its turn still has queue, stage count or panel flag. On acceptance it returns true
	 * after copying the slot's records; otherwise it changes only the actors.
	 */
	private static boolean loadSlot(int slot, boolean enabled) {
		if (Game.getSelectedActor() == null) {
			Game.setSelectedActor(Game.newActor());
			Game.getSelectedActor().setFlags(3);
		}
		if (Game.getTarget() == null) {
			Game.setActor(Game.newActor());
			Game.getTarget().setFlags(3);
		}
		if (Game.getPlayerSprite() == null) {
			Game.setActiveB(Game.newActor());
			Game.getPlayerSprite().setFlags(8192);
			Game.getPlayerSprite().sprite = Game.createSprite(4358);
		}

		int turn = Game.getSlotRecord(4, 3, slot, 16);
		// with enabled set, only slots that still have something left can be chosen
		if (Game.getRenderer()[slot] && (!enabled ||
				Game.getQueueLength2()[turn] > 0 ||
				Game.getStageCounts()[turn] > 0 ||
				Game.getPanelFlags()[turn])) {
			Game.selectSlot(slot);
			Game.setTurnIndex(turn);
			Game.setSlotRecordStart(Game.getSlotRecord(4, 3, slot, 14) * 15 / 1000);
			// With field 12 at 1000 and bonus 64: 1000*64*15/1000 = 960, and 960 >> 6 = 15.
			Game.setLockedCount(Game.getSlotRecord(4, 3, slot, 12) *
				Game.getBonus() * 15 / 1000 >> 6);
			// The second call replaces that value with getNextCount, raised to 1 if it is below 1.
			Game.setLockedCount(Game.getNextCount() < 1? 1:
				Game.getNextCount());
			Game.setBonusCount(Game.getSlotRecord(4, 3, slot, 0) *
				Game.getCombo() >> 6);
			Game.setBonusCount(Game.getBonusCount2() < 1? 1:
				Game.getBonusCount2());
			Game.setHealth(Game.getSlotRecord(4, 3, slot, 1));
			Game.setBonusTimeLimit(Game.getSlotRecord(4, 3,
				slot, 4) * Game.getPlayerX2() >> 6);
			Game.setSlotLimit(Game.getSlotRecord(4, 3, slot, 10));
			Game.setSlotRate(Game.getSlotRecord(4, 3, slot, 9));
			Game.setAutoFire(Game.getSlotFlag(4, 3, slot, 6) != 0);
			Game.setCombo(Game.getSlotRecord(4, 3, slot, 2));
			Game.setBonusCount2(Game.getSlotRecord(4, 3, slot, 13));
			Game.setBonus(Game.getSlotRecord(4, 3, slot, 11));
			Game.getSlotRecord(4, 3, slot, 8);

			// The slot's skin record supplies the sprite index, the new playerX2 and an animation
			// list. Each list entry whose target is not -1 writes one animation-map cell.
			int skin = Game.getSlotRecord(4, 3, slot, 15);
			int spriteIndex = Game.getSlotRecord(4, 1, skin, 2);
			Game.getSelectedActor().sprite = Game.buttonGrid[7][spriteIndex];
			Game.setPlayerX2(Game.getSlotRecord(4, 1, skin, 0));
			int animList = Game.getSlotRecord2(4, 1, skin, 1);
			int animCount = Game.getCountRecords(4, animList);
			for (int i = 0; i < animCount; i++) {
				int target = Game.getRecordCell(4, animList, i, 1);
				if (target != -1) {
					Game.getAnimMap()[target] = Game.getRecordCell(4, animList, i, 0);
				}
			}
			Game.getSelectedActor().setState(Game.getAnimMap()[0]);

			// The world record's fields 0–5 are copied into WorldArr4 and field 6 becomes the
			// level index. worldSlot takes field 1.
			int world = Game.getSlotRecord(4, 3, slot, 5);
			Game.getWorldArr4()[2] = Game.getSlotRecord(4, 2, world, 2);
			Game.getWorldArr4()[1] = Game.getSlotRecord(4, 2, world, 1);
			Game.getWorldArr4()[0] = Game.getSlotRecord(4, 2, world, 0);
			Game.getWorldArr4()[5] = Game.getSlotRecord(4, 2, world, 5);
			Game.getWorldArr4()[4] = Game.getSlotRecord(4, 2, world, 4);
			Game.getWorldArr4()[3] = Game.getSlotRecord(4, 2, world, 3);
			Game.setLevelIndex(Game.getSlotRecord(4, 2, world, 6));
			Game.worldSlot = Game.getWorldArr4()[1];
			return true;
		}
		return false;
	}

	/**
	 * Puts back the snapshot taken by saveState and reloads the slot given by getRecordLevel,
	 * without the enabled check.
	 */
	private static void restoreState() {
		for (int iv = 0; iv < 10; iv++) {
			Game.getRenderer()[iv] = Game.getElementsSaved()[iv];
		}
		for (int iv = 0; iv < 6; iv++) {
			Game.getQueueLength2()[iv] = Game.getSavedStage()[iv];
			Game.getStageCounts()[iv] = Game.getSavedStage2()[iv];
			Game.getPanelFlags()[iv] = Game.getSavedPanel()[iv];
		}
		loadSlot(Game.getRecordLevel(), false);
	}

	/**
	 * Snapshots the slot flags and per-turn counters. If no slot has been used yet, it tries slots
	 * from 0 upward with the enabled check until one loads.
	 */
	private static void saveState() {
		for (int iv = 0; iv < 10; iv++) {
			Game.getElementsSaved()[iv] = Game.getRenderer()[iv];
		}
		for (int iv = 0; iv < 6; iv++) {
			Game.getSavedStage()[iv] = Game.getQueueLength2()[iv];
			Game.getSavedStage2()[iv] = Game.getStageCounts()[iv];
			Game.getSavedPanel()[iv] = Game.getPanelFlags()[iv];
		}
		if (Game.getLastScore() == -1) {
			for (int iv = 0;; ++iv) {
				if (loadSlot(iv, true)) {
					break;
				}
			}
		}
		Game.setFocusIndex(Game.getLastScore());
	}

	private static void paintPlayer(Graphics g) {
		if (Game.getSelectedActor() != null) {
			Game.getSelectedActor().draw(g);
		}
	}

	/**
	 * The HUD slots are cleared only when the spawn timer has reached the threshold; handleAction
	 * case 23 passes 3000.
	 */
	private static void endLevel(int threshold) {
		Game.clearCommands();
		Game.clearSelected();
		if (Game.isInputEnabled2()) {
			Game.setLevelTime(0);
		}
		Game.setNeedsRedraw(false);
		if (Game.getSpawnTimer() >= threshold) {
			Hud.clearAllSlots();
		}
		Game.setSoundFlag(66);
	}

	/**
	 * All four edges count as inside, so x = 10 with width 5 accepts 10 through 15.
	 */
	public static boolean isInsideRect(int currentX, int currentY, int x, int y, int width, int height) {
		if(currentX <= x + width
				&& currentX >= x
				&& currentY <= y + height
				&& currentY >= y)
			return true;
		return false;
	}

	/**
	 * Scene 39 is pushed only when exp is none of the listed codes and no choice is active. With a
	 * choice active, it repaints and starts a track in state 6 when a drag Y is set. A listed exp
	 * with no choice does nothing.
	 */
	private static void checkExitScene() {
		if (Game.exp != 39 && Game.exp != 40 && Game.exp != 49 &&
				Game.exp != 20 && Game.exp != 50 &&
				Game.exp != 62 && Game.exp != 63 && Game.exp != 64 && Game.exp != 65 &&
				Game.exp != 19 && Game.exp != 15 && Game.exp != 16 && Game.exp != 26 &&
				Game.exp != 37 && Game.exp != 32 && Game.exp != 54 && Game.exp != 55 &&
				Game.exp != 56 && Game.exp != 57 && Game.exp != 59 && Game.exp != 60 &&
				Game.exp != 61 && Game.exp != 66 && Game.exp != 67 && Game.exp != 70 &&
				Game.exp != 71 && Game.exp != 8 && Game.getChoiceCount() == -1) {
			Game.pushScene(39);
		} else if (Game.getChoiceCount() != -1) {
			if (Game.getDragY() != -1 && Game.gameState == 6) {
				Game.startTrack(Game.getDragY());
			}
			Game.setNeedsRepaint(true);
		}
	}

	static void setVelocity() {
		Game.setAngleStep(3);
		Game.setMaxAngle(360);
		// The speed ramps with the period up to 22. Period 11 with a bonus count of 40 gives 20.
		int speed = Game.getPeriod() < 22? (Game.getPeriod() * Game.getBonusCount2()) / 22: Game.getBonusCount2();
		Game.getLifeArr()[0] = ((speed * Game.cosine(Game.getAngle())) >> 14);
		Game.getLifeArr()[1] = ((speed * Game.sine(Game.getAngle())) >> 14);
		Game.getSelectedActor().setPosition(getOffsetX(), getOffsetY());
	}

	/**
	 * Dispatches on the phase code. Phase 0 steps the five actors, spawns new ones and checks the
	 * end conditions. Phase 1 updates the scene. Phase 2 draws, phase 3 builds the scene, phase 4
	 * restores the snapshot and phase 6 checks for a scene exit.
	 */
	static void setGameState(int state) {
		int exitState = state;
		Game.setCurrentMode(-1);
		if (exitState == 0) {
			if (!Game.musicOn) {
				Game.resetDirtyFlag();
				for (int ok = 0; ok < 5; ok++) {
					// Widths counts each actor's ticks. The x step is xOffset*(t+1)/15 -
					// xOffset*t/15, which spreads xOffset/15 per tick without losing remainders.
					// For xOffset 20 the steps are 1, 1, 2 over ticks 0, 1 and 2.
					if (Game.getSprites()[ok].state != 4) {
						Game.getSprites()[ok].posX += (Game.getXOffsets()[ok] * (Game.getWidths()[ok] + 1) / 15) -
							((Game.getXOffsets()[ok] * Game.getWidths()[ok]) / 15);
						Game.getSprites()[ok].applyVelocity(Game.getYOffsets()[ok] / 15);
						// y speed grows by 3/15 per tick, so each flight rises and then falls.
						Game.getYOffsets()[ok] += 3;
						Game.getWidths()[ok]++;
						// Every getHeights ticks the animation state advances, stopping at 3. On
						// other ticks, an actor that is past getItemCount and still moving down
						// goes to state 4 and is removed from the queue.
						if (Game.getWidths()[ok] % Game.getHeights()[ok] == 0) {
							int next = Game.getSprites()[ok].state + 1;
							if (next < 4) {
								Game.getSprites()[ok].setState(next);
							}
						} else {
							if (Game.getSprites()[ok].posY > Game.getItemCount() && Game.getYOffsets()[ok] > 0) {
								Game.getSprites()[ok].setState(4);
								Game.popQueueLength();
							}
						}
						// Every second tick, xOffset moves one step towards 0.
						if (Game.getWidths()[ok] % 2 == 0) {
							if (Game.getXOffsets()[ok] > 0) {
								Game.getXOffsets()[ok]--;
							} else if (Game.getXOffsets()[ok] < 0) {
								Game.getXOffsets()[ok]++;
							}
						}
					}
				}
				Game.updateSpawnClock();
				if (Game.getLevelTime() > 0 && Game.getLevelTime() < Game.getLastScore2() &&
						Game.getScoreValue() < Game.getComboValue() && Game.getTotalKills2() > Game.getDifficulty()) {
					spawnActor();
					Game.nextSpawnTimer();
					Game.setCountRemaining(0);
				}
				if (Game.getEnergy() == 0 || Game.getScoreValue() >= Game.getComboValue() ||
						(Game.isHeldSpecial() && Game.exp == 33)) {
					// The level ends only once no actor is still flying.
					boolean alive = false;
					for (int ok = 0; ok < 5; ok++) {
						if (Game.getSprites()[ok].state != 4) {
							alive = true;
							break;
						}
					}
					if (!alive) {
						if (Game.getScoreValue() > Game.getComboValue()) {
							Game.endLevel2(70);
						} else {
							Game.setSpawnCount(1);
						}
					}
				} else if (Game.getStageCounts()[Game.getTurnIndex()] < Game.getSpawnTimerLimit()) {
					if (Game.exp != 33) {
						Game.endLevel2(33);
					}
				} else if (Game.getShotCount2() >= Game.getPickupCount()) {
					spawnActor();
					Game.setKillCount(1);
					Game.setCountRemaining(0);
					Game.setSpawnCount(0);
				}
				checkCollisions();
				Game.updateTicks();
				// Reaching the gold value ends the level with code 71. Max health rises to
				// targetAngle + 1 when that is higher and below 8.
				if (Game.getLastScore2b() >= Game.getGoldValue()) {
					if (Game.getTargetAngle() + 1 > Game.getMaxHealth() &&
							Game.getTargetAngle() + 1 < 8) {
						Game.setMaxHealth(Game.getTargetAngle() + 1);
					}
					Game.endLevel2(71);
					return;
				}
				// Code 70 ends the level when the gold still needed exceeds the remaining combo
				// gap plus getItemCount2.
				if (Game.getGoldValue() - Game.getLastScore2b() >
					Game.getComboValue() - Game.getScoreValue() + Game.getItemCount2()) {
					Game.endLevel2(70);
					return;
				}
			}
		} else if (exitState == 1) {
			if (!Game.musicOn) {
				Game.clearTimer();
				Game.getSelectedActor().setPosition(
					Game.getActiveActor()[0],
					Game.getActiveActor()[1]);
				Game.updateScene();
				Hud.resetState();
				Game.getSelectedActor().setPosition(getOffsetX(), getOffsetY());
			}
			if (Game.getFadeOut() == 39) {
				Game.setSoundOn(true);
				Game.setEl(7);
				return;
			}
		} else if (exitState == 2) {
			if (Game.exitRequested || !Game.musicOn || Game.pauseRequested) {
				Game.tickEffects2();
				Game.applyClip(Game.graphics);
				Graphics g = Game.graphics;
				for (int i = 0; i < 5; ++i) {
					Game.getSprites()[i].draw(g);
				}
				paintPlayer(Game.graphics);
				Hud.paintFrame(Game.graphics);
				if (!Game.musicOn) {
					Hud.paintPanel(Game.graphics);
				}
			}
			Game.dispatchCommand(Game.exp, 2);
			return;
		} else if (exitState == 3) {
			Game.setObjectRect(0, 14, 176, 181);
			Game.prepareScreen();
			Game.setInputFlag(false);
			Game.setItemCount(Game.getBoundTop() + Game.levelTimes[Game.currentGroup]);
			Game.setPanelRect(Game.getBoundLeft() + 100, Game.getBoundBottom() - 5 - 181, Game.getBoundLeft() + 100 + 176, Game.getBoundBottom() - 5);
			Game.finishSetup();
			// start centred in the world
			Game.getActiveActor()[0] = Game.getBoundLeft()
				+ (Game.getWorldWidth() >> 1);
			Game.getActiveActor()[1] = Game.getBoundBottom()
				- (Game.getWorldHeight() >> 1);
			Game.followCamera = false;
			Game.setLoadingState(false);
			initView();
			Hud.resetTimers();

			if (Game.getLastScore() != -1) {
				Game.selectSlot(-1);
			}
			setupLevel();
			// saveState runs after setupLevel, so the snapshot holds the loaded slot and its
			// advanced progress.
			saveState();
			Game.updateCamera2();
			Game.loadAssets();
			if (Game.gameMode == 2) {
				Game.applyGameMode();
			}
			Game.refreshPalette();
			Game.clearTileRow();
			Game.resetQueueLength(0);
			Game.setSoundHeader((byte) -1);
			Game.setSpriteArray(null);
			if (Game.getFadeOut() == 39) {
				Game.setSoundOn(true);
				Game.setEl(7);
			}
			Game.scrollToX(Game.leftBound);
			Game.setSelectionActive(true);
			Hud.resetBuffers();
			return;
		} else if (exitState == 4) {
			if (Game.getLockedCount() > Game.getTotalKills()) {
				Game.setRecordCount(Game.getLockedCount());
			}
			Game.resetLockedCount(0);
			Game.setTurnIndex2(-1);
			Game.followCamera = false;
			restoreState();
			return;
		} else if (exitState == 6) {
			Game.fps = 3;
			checkExitScene();
		}
	}

	/**
	 * Starts the next actor at the current shot index. It places the actor on a random side edge
	 * with a sideways xOffset towards the other side: -20 - randomInt(20) from the right, or 20 +
	 * randomInt(20) from the left.
	 */
	private static void spawnActor() {
		Game.nextShotCount();
		Game.getWidths()[Game.getShotCount()] = 0;
		Game.getSprites()[Game.getShotCount()].setState(0);
		// enter from a random side and fly towards the other one
		boolean fromRight = (Game.randomInt(2) == 1);
		if (fromRight) {
			Game.getSprites()[Game.getShotCount()].setPosition(
					Game.getBoundRight(),
					Game.getBoundBottom() - -10);
			Game.getXOffsets()[Game.getShotCount()] = -20 - Game.randomInt(20);
		} else {
			Game.getSprites()[Game.getShotCount()].setPosition(
					Game.getBoundLeft(),
					Game.getBoundBottom() - -10);
			Game.getXOffsets()[Game.getShotCount()] = 20 + Game.randomInt(20);
		}
		int lowest = Game.getItemCount() - 70;
		int highest = Game.getItemCount() - 30;
		// The peak lies between getItemCount() - 70 and getItemCount() - 30.
		int peak = lowest + Game.randomInt(
			highest - lowest);
		int rise = Game.getSprites()[Game.getShotCount()].posY -
			peak;
		Game.getYOffsets()[Game.getShotCount()] = -Game.scaledSine(rise * 100);
		int upSpeed = Game.getYOffsets()[Game.getShotCount()] / 3;
		int total = upSpeed + (-Game.scaledSine((Game.getItemCount() -
			peak) * 100) / 3);
		// A peak above the middle of that range uses total/3 - 1 ticks per animation step;
		// otherwise it uses total/4 - 1.
		Game.getHeights()[Game.getShotCount()] = peak > (lowest +
			highest) >> 1? (byte) (total / 3) - 1: (byte) (total >> 2) - 1;
		Game.advanceShotIndex();
		// The index wraps to 0 at 5, matching the five actors.
		if (Game.getShotCount() >= 5) {
			Game.resetShotCount(0);
		}
		Game.nextQueueLength();
	}

	/**
	 * Tests the parts of each live actor's current frame against the player point. Only parts of
	 * kind 1 or 2 count. The first box that holds the point and has action type 10 becomes the
	 * current sprite; if none does, the current sprite stays null.
	 */
	private static void checkCollisions() {
		Game.setCurrentSprite(null);
		for (int index = 0; index < 5; index++) {
			Actor actor = Game.getSprites()[index];
			if (actor.state != 4) {
				Sprite sprite = actor.sprite;
				int frame = actor.sprite.stateStart[actor.state] + actor.frameOffset;
				int frameFlags = sprite.flags[frame] & 255 | actor.flagBits;
				byte frameX = sprite.frameX[frame];
				byte frameY = sprite.frameY[frame];
				int frameIndex = sprite.frameIndex[frame] & 255;
				short partStart = sprite.partOffsets[frameIndex];
				byte partCount = sprite.partCounts[frameIndex];
				for (int iv = 0; iv < partCount; iv++) {
					int part = partStart + iv;
					int partFlags = sprite.partFlags[part] & 255;
					byte partX = sprite.partX[part];
					byte partY = sprite.partY[part];
					// Bits 6–7 of the part flags move up to bits 8–9, so flags 0x40 add 0x100.
					int module = sprite.partIndex(frameIndex, iv) | (partFlags & 192) << 2;
					int kind = sprite.kindOf(module);
					if (kind == 1 || kind == 2) {
						int[] box = Game.computePartBox(partFlags,
								actor.posX, actor.posY,
								partX, partY,
								sprite.sourceX[module],
								sprite.sourceY[module]);
						int[] hitBox = Game.computeTransformedBox(frameFlags,
								box, partX, partY, frameX, frameY,
								box[1] - box[0],
								box[3] - box[2]);
						// Java's % keeps the sign, so -30 with a grid of 1000 becomes 970 after
						// the correction below.
						int offX = getOffsetX() % Game.gridSize;
						int offY = getOffsetY();
						if (offX < 0) {
							offX += Game.gridSize;
						}
						// wrap the box when it lies across the horizontal edge of the grid
						if (offX > Game.gridSize - Game.halfW &&
							hitBox[0] < Game.halfW &&
							hitBox[1] < offX) {
							// With grid 1000, halfW 100 and point 950, a box spanning 10–40 is
							// moved to 1010–1040.
							hitBox[0] += Game.gridSize;
							hitBox[1] += Game.gridSize;
						} else if (offX < Game.halfW &&
								hitBox[1] > Game.gridSize - Game.halfW &&
								hitBox[0] > offX) {
							hitBox[0] -= Game.gridSize;
							hitBox[1] -= Game.gridSize;
						}

						if (hitBox[0] <= offX &&
								hitBox[1] >= offX &&
								hitBox[2] <= offY &&
								hitBox[3] >= offY &&
								Game.getActionType(sprite.actionCode[module]) == 10) {
							Game.setCurrentSprite(actor);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Walks row act for the length of buttonGrid[act]. A cell with bit 8 set keeps only that bit
	 * in the level map and its collision and light values. Every other cell is zeroed in all three
	 * maps.
	 */
	public static void clearSlot(int act) {
		int li;
		for (li = 0; li < Game.buttonGrid[act].length; li++) {
			if ((Game.getLevelMap()[act][li] & 8) != 0) {
				Game.getLevelMap()[act][li] = 0;
				Game.getLevelMap()[act][li] |= 8;
			} else {
				Game.getLevelMap()[act][li] = 0;
				Game.getCollisionMap()[act][li] = 0;
				Game.getLightMap()[act][li] = 0;
			}
		}
	}

	/**
	 * Records a hit: advances the chapter id, removes one from the queue and switches the actor to
	 * frame state + 5. When the pause count is above 0, the HUD slots and menu items are updated
	 * with it.
	 */
	private static void updateActor(Actor actor) {
		Game.nextChapterId();
		Game.popQueueLength();
		actor.setFrame(actor.state + 5, 4);
		if (Game.getPauseCount() > 0) {
			Hud.updateSlots(Game.getPauseCount());
			Game.setMenuItems3(Game.getPauseCount());
		}
	}

}

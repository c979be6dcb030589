/*
 * Holds the game's shared state in static fields and covers asset loading, sound, text lookup,
 * saved progress, unlocks and the stage result screen. loadResource reads a packed file into
 * resourceData, and loadSoundStreams turns its first six entries into in-memory streams that
 * playSound hands to a new Player. initStringIndex builds end offsets that getString uses to cut
 * strings out of a byte table. saveProgress and loadProgress write and read one record in the same
 * field order. updateGame advances resultStep and sets redrawState to -1, and drawMenu repaints
 * only while redrawState is nonzero.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static boolean paused = false;
	public static boolean hidden = false;
	public static boolean quitting = false;
	public static int frameCounter;
	public static int rankUpFrame;
	public static BattleUnit player;
	public static int cameraX;
	public static final byte[] DIRECTION_OFFSETS = {
		-1, -1, 0, 1, 1, 1, 0, -1
	};
	public static SpriteRenderer renderer;
	public static int combo;
	public static int bonusCount;
	public static int itemCount;
	public static int multiplierGain;
	public static int maxGaugeFill;
	public static int maxCombo;
	public static int maxMultiplier;
	public static int[] reserveSlots = new int[5];
	public static int experience;
	public static int pendingExperience;
	public static int rank;
	public static boolean rankedUp;
	public static boolean unlocksEnabled;
	public static int menuIndex;
	public static boolean hintShown;
	public static int stageScore;
	public static int totalScore;
	public static int currentLevel;
	/**
	 * Mode 20 takes its own path at the end of the result screen: it skips the cleared-stage
	 * bookkeeping and does not move to the next stage.
	 */
	public static int mode = -1;
	public static BattleUnit previousBullet;
	public static int bulletDx;
	public static int bulletDy;
	public static int effectTimer = 0;
	public static int flashTimer = 0;
	public static int rainIntensity = 0;
	public static int bossSpawnWarning = 0;
	public static int screenShake = 0;
	public static int shakeOffsetX = 0;
	public static int shakeOffsetY = 0;
	public static int shieldX = 8;
	public static int loadingStep = 0;
	public static byte[][] patternTable = {
		{0, -1, -1, 3, -1, -1, 4, 1, -1},
		{0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 1, -1, -1}
	};
	public static byte stageIndex;
	public static int level;
	public static short frameTick;
	public static boolean continuePlay;
	public static int newState = -1;
	public static boolean saveEnabled = true;
	public static boolean bonusEnabled;
	public static boolean extraUnlocked;
	public static boolean allStagesCleared;
	/**
	 * Indexed by difficulty - 1 in unlockItems. From difficulty 1, a total of 5200 passes 3000 and
	 * then 5000, which leaves difficulty 3. The loop never raises difficulty past 4.
	 */
	public static final int[] DIFFICULTY_SCORES = {3000, 5000, 12000};
	public static Graphics graphics;
	/**
	 * drawMenu repaints only while this is nonzero and then resets it to 0; updateGame sets it to
	 * -1 whenever the screen changes.
	 */
	public static int redrawState;
	public static int unlockedLevel;
	public static int bestTime;
	public static int bestScore;
	public static int pressedKeys;
	public static BattleUnit unitList;
	public static String loadedResource;
	public static int resourceCount;
	public static int[] resourceOffsets;
	public static byte[][] resourceData;
	public static boolean soundEnabled;
	public static Player soundPlayer;
	public static ByteArrayInputStream[] soundStreams;
	public static final String[] MIME_TYPES;
	/**
	 * Per sound: [0] playing time in milliseconds used by isSoundPlaying, [1] priority compared in
	 * playSound, [2] index into MIME_TYPES.
	 */
	public static final int[][] SOUND_INFO;
	/**
	 * -1 means no sound is current; otherwise it indexes SOUND_INFO and soundStreams.
	 */
	public static int currentSound;
	public static long soundStartTime;
	public static byte[][] textData;
	/**
	 * For each table, the offset just past each string's zero terminator.
	 */
	public static short[][] textOffsets;
	public static String recordStoreName;
	public static boolean vibrationOn;
	public static byte difficulty;
	public static byte unlockedStages;
	public static byte bonusUnlocked;
	public static int clearedStages;
	/**
	 * Packed unlock entries from unlockItems; drawMenu stops at the first zero entry.
	 */
	public static int[] newUnlocks;
	public static int newUnlockCount;
	public static byte nextStage;
	public static int unlockPage;
	public static int bonusFlags;
	public static boolean waitingForBonus;
	public static int resultStep;
	/**
	 * Read at rank + 1 with rank at most 5, so entries 1 to 6 are used.
	 */
	public static int[] rankThresholds;

	/**
	 * Walks unitList and keeps a unit only if it is nearer than the best so far and its
	 * getSpriteState value is not below the best one's. For example, units at distance 50 with
	 * state 2, then 30 with state 1, then 40 with state 3 give the third one. The second is
	 * rejected for its lower state. On level 8, units with negative stats[13] are never chosen.
	 */
	private static BattleUnit findClosestSprite(boolean targetableOnly) {
		int bestDistance = -1;
		int bestState = -1;
		BattleUnit closest = null;
		BattleUnit unit;
		for(unit = unitList; unit != null; unit = unit.next) {
			if(unit.isActive() && (!targetableOnly || unit.targetable)) {
				if(currentLevel == 8 && unit.stats[13] < 0) {
					continue;
				}

				// Squared distances compare the same way as true distances, so no square root is
				// needed.
				int distance = distanceSquared(unit.centerX, unit.centerY, player.x, player.y);
				int state = getSpriteState(unit);
				if((bestDistance == -1 || distance < bestDistance) && (bestState == -1 || bestState <= state)) {
					closest = unit;
					bestDistance = distance;
					bestState = state;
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

		for(BattleUnit unit = unitList; unit != null; unit = unit.next) {
			if(unit.type == 2 && unit.kind == 8 && unit.stats[4] >= reference.stats[4]) {
				int distance = Math.abs(unit.x - reference.x);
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
					stream = "a".getClass().getResourceAsStream(path);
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
								stream.skip((long)size);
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
				if(isSoundPlaying() && SOUND_INFO[index][1] <= SOUND_INFO[currentSound][1]) {
					return;
				}

				// Stopping first keeps at most one Player allocated.
				stopSound();
				currentSound = index;
				soundStartTime = System.currentTimeMillis();
				// Rewinds the shared stream to its start so that a replay begins at the first
				// byte.
				soundStreams[index].reset();
				soundPlayer = Manager.createPlayer(soundStreams[index], MIME_TYPES[SOUND_INFO[index][2]]);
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
					byte[] data = resourceData[index];
					soundStreams[index] = new ByteArrayInputStream(data);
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
		return soundEnabled && currentSound >= 0 && System.currentTimeMillis() - soundStartTime < SOUND_INFO[currentSound][0];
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

	private static String getString(int index) {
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
				String text = new String(textData[0], start, length);
				return text;
			}
		} else {
			return "";
		}
	}

	private static void resetGameState() {
		difficulty = 1;
		unlockedStages = 2;
		clearedStages = 0;
		bonusUnlocked = 0;
		bonusFlags = 0;
		nextStage = -1;
		levelFlags[1][1] |= 131072;
		totalScore = 0;
		extraUnlocked = false;
		allStagesCleared = false;
		combo = 0;
		bonusCount = 0;
		itemCount = 0;
		multiplierGain = 0;
		maxGaugeFill = 0;
		maxCombo = 0;
		maxMultiplier = 0;
		experience = 0;
		rank = 0;
		unlockedLevel = 1;
		bestTime = 0;
		bestScore = 0;
		bonusCount = 0;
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
			vibrationOn = stream.readBoolean();
			nextStage = stream.readByte();
			unlockedStages = stream.readByte();
			difficulty = stream.readByte();
			bonusUnlocked = stream.readByte();
			clearedStages = stream.readInt();
			extraUnlocked = stream.readBoolean();
			allStagesCleared = stream.readBoolean();
			combo = stream.readInt();
			bonusCount = stream.readInt();
			itemCount = stream.readInt();
			multiplierGain = stream.readInt();
			maxGaugeFill = stream.readInt();
			maxCombo = stream.readInt();
			maxMultiplier = stream.readInt();
			experience = stream.readInt();
			unlockedLevel = stream.readInt();
			bestScore = stream.readInt();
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
			stream.writeBoolean(vibrationOn);
			stream.writeByte(nextStage);
			stream.writeByte(unlockedStages);
			stream.writeByte(difficulty);
			stream.writeByte(bonusUnlocked);
			stream.writeInt(clearedStages);
			stream.writeBoolean(extraUnlocked);
			stream.writeBoolean(allStagesCleared);
			stream.writeInt(combo);
			stream.writeInt(bonusCount);
			stream.writeInt(itemCount);
			stream.writeInt(multiplierGain);
			stream.writeInt(maxGaugeFill);
			stream.writeInt(maxCombo);
			stream.writeInt(maxMultiplier);
			stream.writeInt(experience);
			stream.writeInt(unlockedLevel);
			stream.writeInt(bestScore);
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
		if(!unlocksEnabled) {
			return;
		}

		newUnlockCount = 0;

		for(int i = 0; i < 15; ++i) {
			newUnlocks[i] = 0;
		}

		int stage;
		// Starts at unlockedStages (the -1 + 1 cancels) and unlocks stages in order while the
		// combined score reaches stageConfig[stage][12] * 100. It stops at the first stage that is
		// not reached. Stages 0 and 6 also add a kind 1 entry holding stage / 6.
		for(stage = unlockedStages - 1 + 1; stage < 12 && totalScore + stageScore >= stageConfig[stage][12] * 100; ++stage) {
			if(stage % 6 == 0) {
				newUnlocks[newUnlockCount++] = stage / 6 << 4 | 1;
			}

			newUnlocks[newUnlockCount++] = stage << 4 | 2;
		}

		// Becomes the number of stages unlocked, which is the first stage not reached.
		unlockedStages = (byte)stage;

		for(int next = difficulty; next < 4 && totalScore + stageScore >= DIFFICULTY_SCORES[next - 1]; ++next) {
			newUnlocks[newUnlockCount++] = next << 4 | 4;
			difficulty = (byte)(next + 1);
		}

		// The bonus unlocks only once, at 30000 combined points, and its entry has value 0 and
		// kind 8.
		if(bonusUnlocked == 0 && totalScore + stageScore >= 30000) {
			newUnlocks[newUnlockCount++] = 8;
			bonusUnlocked = 1;
		}

	}

	private static boolean isLocked(int index) {
		// Indices are string IDs that match drawMenu's lookups. 224 stays locked until more than
		// six stages are unlocked. 226–250 come in pairs per stage; for example, 230 is stage 3
		// and stays locked while unlockedStages ≤ 2. 175–179 follow difficulty, and 221 follows
		// bonusUnlocked.
		return index == 224 && unlockedStages <= 6?true:(index >= 226 && index <= 250 && (index - 226 >> 1) + 1 > unlockedStages?true:(index >= 175 && index <= 179 && index - 175 + 1 > difficulty?true:index == 221 && bonusUnlocked == 0));
	}

	// Steps of the stage result screen: 0 score tally, 1 unlocks, 2 bonus, 3 statistics.
	private static void updateGame() {
		// A confirm key in steps 0–2 forces a redraw and moves on. In step 0, it also adds the
		// remaining stage score and pending experience at once.
		if((pressedKeys & 81952) != 0 && resultStep >= 0 && resultStep <= 2) {
			redrawState = -1;
			frameCounter = 0;
			waitingForBonus = false;
			if(resultStep == 0) {
				totalScore += stageScore;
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
			if((pressedKeys & 32768) != 0) {
				popState();
				updateScrollOffset();
			}

			return;
		}

		// Every second frame after frame 10, a chunk of 2000, 100, 10 or 1 moves from stageScore
		// to totalScore. For example, 2150 becomes 150, then 50, then counts down by tens to 10
		// and by ones to 0, which takes 16 ticks.
		if(resultStep == 0 && frameCounter > 10 && frameCounter % 2 == 0) {
			redrawState = -1;
			if(stageScore < 0) {
				if(stageScore < -100) {
					stageScore += 100;
					totalScore -= 100;
				} else if(stageScore < -10) {
					stageScore += 10;
					totalScore -= 10;
				} else {
					++stageScore;
					--totalScore;
				}
			} else if(stageScore > 2000) {
				stageScore -= 2000;
				totalScore += 2000;
			} else if(stageScore > 100) {
				stageScore -= 100;
				totalScore += 100;
			} else if(stageScore > 10) {
				stageScore -= 10;
				totalScore += 10;
			} else if(stageScore > 0) {
				--stageScore;
				++totalScore;
			}

			// Experience starts counting up one point per tick only after the score has fully
			// moved over. rankUpFrame marks when the rank line starts blinking.
			if(pendingExperience > 0 && stageScore == 0) {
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
				if(stageConfig[stageIndex][13] != 2048 && stageConfig[stageIndex][13] != 2 && currentLevel != 0) {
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
			if(mode != 20) {
				clearedStages |= 1 << stageIndex;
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

			releaseAll();
			releaseSprites();
			newState = -1;
			setScene(2);
			loadLevel(1, 1);
			stopSound();
			if(mode != 20) {
				// 4095 means all twelve stages are cleared; scene 13 is shown only the first time.
				if(clearedStages >= 4095 && !allStagesCleared) {
					allStagesCleared = true;
					setScene(13);
				} else {
					pushMode(3);
					if(stageIndex == 11) {
						stageIndex = 0;
					} else {
						++stageIndex;
					}

					// stageIndex is below 12 here, so level is always stageIndex + 1.
					level = 1 + stageIndex % 12;
					updateScrollOffset();
				}
			} else {
				if(!continuePlay) {
					pushMode(6);
					level = 1;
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

	private static void drawMenu() {
		if(redrawState != 0) {
			redrawState = 0;
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
			graphics.setClip(0, 0, 128, 160);
			renderer.setPalette(3);
			switch(resultStep) {
			case 0:
				renderer.drawString(getString(196), 64, 15, 3);
				drawPanel(graphics, 44, 43);
				renderer.setPalette(5);
				renderer.drawString(getString(197) + getString(45) + formatNumber(stageScore) + getString(46), 64, 36, 3);
				renderer.drawString(getString(198) + getString(45) + formatNumber(totalScore) + getString(46), 64, 48, 3);
				renderer.setPalette(3);
				renderer.drawString(getString(200) + pendingExperience + "   ", 64, 60, 3);
				SpriteRenderer.instances[12].drawParts(16, SpriteRenderer.cursorX - 2, 60, 0);
				renderer.drawString(getString(199) + experience + "   ", 64, 72, 3);
				SpriteRenderer.instances[12].drawParts(16, SpriteRenderer.cursorX - 2, 72, 0);
				// the rank line blinks for a while after a rank up
				renderer.setPalette(rankedUp && (frameCounter - rankUpFrame > 30 || (frameCounter & 2) != 0)?7:4);
				renderer.drawString(getString(rankedUp?202:201) + getString(268 + rank), 64, 84, 3);
				renderer.setPalette(4);
				if(rank < 6) {
					renderer.drawString(getString(203) + rankThresholds[rank + 1] + "   ", 64, 96, 3);
					SpriteRenderer.instances[12].drawParts(16, SpriteRenderer.cursorX - 2, 96, 0);
				}
				break;
			case 1:
				renderer.drawString(getString(258), 64, 15, 3);
				drawPanel(graphics, 44, 43);
				String text = "";

				// Shows at most two entries from unlockPage onward. Kind 1 entries add no text,
				// and a difficulty entry whose string would be 177 is skipped.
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
				renderer.wrapText(text.getBytes(), 128);
				renderer.drawWrappedText(text.getBytes(), SpriteRenderer.layout, 64, 90, 0, -1, 3);
				break;
			case 2:
				renderer.drawString(getString(267), 64, 80, 3);
				drawPanel(graphics, 44, 43);
				break;
			case 3:
				renderer.drawString(getString(28), 64, 15, 3);
				renderer.setPalette(4);
				drawPanel(graphics, 38, 44);
				// The statistics page lists the saved counters row by row, 10 pixels apart.
				drawRowKey(22, 190, "" + maxGaugeFill);
				drawRowKey(32, 191, "" + maxCombo);
				drawRowKey(42, 192, "" + maxMultiplier);
				drawRowKey(52, 193, "" + combo);
				drawRowKey(62, 195, "" + multiplierGain);
				drawRowKey(72, 198, getString(45) + formatNumber(totalScore) + getString(46));
				drawRowKey(82, 201, getString(268 + rank));
				drawRowKey(92, 44, "" + experience + "   ");
				SpriteRenderer.instances[12].drawParts(16, SpriteRenderer.cursorX - 2, 96, 0);
				drawRowKey(102, 159, getString(45) + formatNumber(bestScore) + getString(46));
				break;
			default:
				break;
			}

		}
	}

	private static void drawHint() {
		// Draws nothing itself; it only switches to scene 14 when this key bit is pressed.
		if((pressedKeys & 65536) != 0) {
			setScene(14);
		}

	}

	private static void drawHelp() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
		// Two strings are separated by a blank line and wrapped to 124 pixels.
		String text = getString(265) + '\n' + '\n' + getString(266);
		renderer.setPalette(3);
		renderer.wrapText(text.getBytes(), 124);
		renderer.drawWrappedText(text.getBytes(), SpriteRenderer.layout, 64, 80, 0, -1, 3);
		drawPanel(graphics, 44, 40);
	}
}

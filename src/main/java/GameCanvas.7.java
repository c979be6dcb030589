/*
 * Holds the game's running state in public static fields and moves it through scripted steps keyed
 * by subState and messageId. The update methods switch on subState, or on bossHp in updateSwing.
 * When a step's condition is met, they set messageId and call setScene or setPendingState.
 * updateSequence then advances messageId and maps the new id to the next sub-state through
 * setSubState. setSubState stores the value and then calls setScene(hpLimit), so any case that
 * changes hpLimit must do so before that call. Every field is static, so a value left by one
 * sequence carries into the next unless resetBattle or a setSubState branch clears it.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
   public static boolean fireHeld = false;
   public static boolean charging = false;
   public static boolean paused = false;
   public static boolean alarmed = false;
   public static boolean canPassMiddle = false;
   public static boolean aiming = false;
   public static int cooldown = 0;
   public static int bonusCount = 0;
   public static GameCanvas instance;
   public static boolean clearScreen;
   public static int frameCount;
   public static int spawnTimer;
   public static int coinCount;
   public static int gameMode;
   public static byte[][] tileData;
   public static int cameraX;
   public static int worldX;
   public static int danger;
   public static final byte[] dirX = {-1, -1, 0, 1, 1, 1, 0, -1};
   public static final int[] chanceWeights = {4, 2, 1, 1};
   public static String errorMessage;
   public static int coins;
   public static SpriteRenderer textRenderer;
   /**
    * Index 0 is compared with bulletX for the win checks in updateSpawns and sub-state 13, index 1
    * is tested against 12 in checkGoal, and index 4 ends sub-state 15.
    */
   public static int[] itemCounts = new int[5];
   public static int[] itemLimits = new int[5];
   public static int cooldownA;
   public static int inputFlags;
   public static int bestScore;
   public static boolean hasSaved;
   public static boolean actionPending2;
   public static int currentWeapon;
   public static int[] ammoCounts = new int[4];
   /**
    * Indexed by currentWeapon (0 to 3); updateProgress raises slots 0 and 1 to 99 whenever they
    * fall below it.
    */
   public static int[] weaponAmmo = new int[4];
   public static int score;
   public static boolean[] flags = new boolean[3];
   public static int animTick;
   public static boolean facingLeft;
   public static int blinkTimer = 48;
   public static int currentTime;
   public static int lastTime;
   public static int alertLevel;
   public static int lastFrame = -1;
   public static int lastSector = -1;
   public static int gameState;
   public static int hpLimit;
   public static int subState;
   public static int difficulty;
   public static int fadeTimer;
   public static int bulletCount;
   public static BattleUnit bonusActor;
   public static BattleUnit boss;
   public static BattleUnit activeSprite;
   public static int bulletX;
   public static int bulletDx;
   public static int bulletDy;
   public static byte[][] gridCells = new byte[9][13];
   public static int kitTimer = 0;
   public static boolean fireHeld2 = false;
   public static int bossHp = 0;
   public static int bossMaxHp = 0;
   public static int bossState = 0;
   /**
    * Added to bossMaxHp each frame in updateSwing case 2; it flips sign together with unlockMax,
    * so the 2:1 ratio between the bossMaxHp and lineSpanY steps is kept in both directions.
    */
   public static int bossSpeed = 8;
   public static int cursorPos = 0;
   public static int lineOffsetX = 0;
   public static int lineSpanX = 0;
   public static int lineOffsetY = 0;
   public static int lineSpanY = 0;
   public static int unlockMax = 4;
   public static byte[][] STRINGS = {{0, -1, -1, 3, -1, -1, 4, 1, -1},
         {0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 1, -1, -1}};
   public static byte levelIndex;
   public static byte ammoMode;
   public static byte extraCount;
   public static boolean dialogOpen;
   public static boolean dialogDone;
   public static int currentPlay = -1;
   public static int mapWidth;
   public static boolean needsUpdate;
   public static int[] currentLevel;
   public static int lastMode2;
   public static int musicTrack;
   /**
    * Gate for handleCommand: while false, every command except 0 is ignored, and command 0 is the
    * one that turns it back on.
    */
   public static boolean blinkOn = true;
   /**
    * In mode 5, drawKeyBar blanks key 39 once index 1 times 6 reaches maxLevel, or once both index
    * 2 and index 3 reach maxAttempts.
    */
   public static int[] channelVolume = new int[5];
   public static int cheatCode;
   public static int backLevelId;
   public static int messageId;
   public static boolean pausedByCall;
   public static Graphics screenGraphics;
   public static int dirtyFlags;
   public static int dialogW;
   public static int bestCombo;
   public static int dragStartY;
   public static int heldKeys;
   public static int inputBits;
   public static BattleUnit labelSprite;
   public static BattleUnit activeEntity;
   public static byte maxAttempts;
   public static byte maxLevel;
   public static byte aimMode;

   /**
    * Applies one numbered command; numbers outside 0 to 4 fall through the switch and change
    * nothing.
    */
   private static void handleCommand(int command) {
      if (blinkOn || command == 0) {
         switch(command) {
         case 0:
            blinkOn = !blinkOn;
            break;
         case 1:
            // Sets the limits that drawKeyBar compares channelVolume against; with maxLevel 12,
            // channelVolume[1] of 2 already reaches it (2 * 6 = 12).
            maxLevel = 12;
            aimMode = 1;
            maxAttempts = 4;
            break;
         case 2:
            // Acts only in gameState 7: in sub-state 73 it copies bestCombo into dialogW, in any
            // other sub-state it sets score to 1000 and queues action 167.
            if (gameState == 7) {
               if (subState == 73) {
                  dialogW = bestCombo;
               } else {
                  score = 1000;
                  queueAction(true, 167, 8);
               }
            }
            break;
         case 3:
            if (gameState == 2) {
               hasSaved = true;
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
            // the 128 by 160 area that updateProgress clips to.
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
      // The last two entries of currentLevel hold the key codes: the second-to-last becomes the
      // right key and the last becomes the left key.
      cheatCode = currentLevel[currentLevel.length - 2];
      backLevelId = currentLevel[currentLevel.length - 1];
      // True for lastMode2 values 2, 3, 5 and 6; for those modes, a locked
      // currentLevel[musicTrack] blanks the key.
      boolean disabledButton = 2 <= lastMode2 && lastMode2 <= 3 || lastMode2 == 5 || lastMode2 == 6;
      // Only code 39 is swapped for the empty code 44; any other code in either slot is still
      // drawn.
      if ((disabledButton && isLocked(currentLevel[musicTrack])) || (lastMode2 == 5 && (channelVolume[1] * 6 >= maxLevel || (0 + channelVolume[2] >= maxAttempts && 0 + channelVolume[3] >= maxAttempts)))) {
         if (cheatCode == 39) {
            cheatCode = 44;
         }

         if (backLevelId == 39) {
            backLevelId = 44;
         }
      }

      drawKeys(g, cheatCode, backLevelId);
   }

   /**
    * Runs the entry work for a sub-state, then stores it and rebuilds the scene. Values such as -1
    * that have no case only store the value.
    */
   private static void setSubState(int newSubState) {
      switch(newSubState) {
      case 0:
         pausedByCall = false;
         // The unit is created only when none exists. It is read back through labelSprite after
         // spawnEntity, as the other spawn sites here also do.
         if (activeSprite == null) {
            spawnEntity(2, 2640, 1, 0);
            labelSprite.flipDirection();
            labelSprite.setState(1);
            labelSprite.stateDuration = Integer.MAX_VALUE;
            labelSprite.stats[14] = 4;
            labelSprite.stats[13] = 4;
            activeSprite = labelSprite;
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
         loadLevel(2);
         // hpLimit must be set before the setScene(hpLimit) call at the end of this method; only
         // cases 5 and 14 change it, and both set it to 7.
         hpLimit = 7;
         break;
      case 11:
         pausedByCall = false;
         activeSprite.setState(3);
         break;
      case 12:
         // With both references and activeCount cleared, updateProgress case 12 waits for a new
         // labelSprite of kind 2 before moving on.
         labelSprite = null;
         activeSprite = null;
         BattleUnit.activeCount = 0;
         break;
      case 14:
         frameCount = 0;
         // Gives weapon 2 two rounds before loading level 1; updateProgress case 15 tops the
         // current weapon up to 2 again if it drops to 1 or less.
         currentWeapon = 2;
         weaponAmmo[currentWeapon] = 2;
         ammoMode = 1;
         loadLevel(1);
         hpLimit = 7;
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
      setScene(hpLimit);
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
         setMode(16, 1);
         clearKeys();
      } else if (messageId < 0) {
         errorMessage = null;
         coins = 4;
         setScene(hpLimit);
      } else {
         // Parsed as (inputBits != 0 && coins == 0) || coins == 4: with coins at 0 the id waits
         // for input, and with coins at 4 it advances on every call.
         if (inputBits != 0 && coins == 0 || coins == 4) {
            ++messageId;
            errorMessage = null;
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
               dialogOpen = true;
               dialogDone = false;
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
               queueAction(true, 167, 8);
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
               queueAction(false, 93, 8);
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
               if (bonusActor != null) {
                  bonusActor.resetTarget();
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
               // Ids 116 to 118 branch on difficulty: 0 goes to sub-state 14 or 15, and any other
               // value goes to 33.
               if (difficulty == 0) {
                  setSubState(14);
                  return;
               }

               setSubState(33);
               return;
            case 117:
               if (difficulty == 0) {
                  setSubState(15);
                  return;
               }

               setSubState(33);
               return;
            case 118:
               if (difficulty == 0) {
                  setSubState(15);
                  return;
               }

               setSubState(33);
               return;
            case 119:
               setSubState(-1);
               queueAction(true, 167, 8);
               return;
            case 120:
               setSubState(-1);
               queueAction(false, 168, 8);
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
               queueAction(true, 167, 8);
               return;
            case 127:
               setSubState(-1);
               queueAction(false, 168, 8);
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
               facingLeft = true;
               dirtyFlags |= 13;
               return;
            case 133:
               currentWeapon = 0;
               setSubState(-1);
               queueAction(true, 167, 8);
               return;
            case 134:
               setSubState(-1);
               queueAction(false, 168, 8);
               return;
            case 135:
               setSubState(60);
               setScene(7);
               return;
            case 136:
               setSubState(-1);
               queueAction(true, 167, 8);
               return;
            case 137:
               setSubState(-1);
               queueAction(false, 168, 8);
               return;
            case 139:
               setSubState(-1);
               setScene(9);
               return;
            case 140:
               setSubState(-1);
               queueAction(true, 139, 8);
               return;
            case 141:
            case 142:
            case 143:
               setSubState(-1);
               // Ids 141 to 143 pass the id itself as the action code instead of a fixed value.
               queueAction(false, messageId, 8);
               return;
            case 145:
               setSubState(-1);
               setScene(9);
               return;
            case 146:
               // A negative id makes the next call take the end branch, which clears errorMessage,
               // sets coins to 4 and restores the scene from hpLimit.
               messageId = -1;
               setSubState(52);
               return;
            case 147:
               messageId = -1;
               setSubState(53);
               return;
            case 150:
               setSubState(-1);
               queueAction(true, 167, 8);
               return;
            case 151:
               setSubState(-1);
               queueAction(false, 151, 8);
               return;
            default:
               break;
            }
         }

         // showMessage is called only while errorMessage is null; each advance clears errorMessage
         // first, so the new id is loaded once.
         if (errorMessage == null) {
            showMessage(messageId, 57, 46);
         }

         updateMessage();
         updateFlags();
         // frameCount measures time on the current step; updateProgress treats more than 120
         // frames as a timeout.
         ++frameCount;
      }
   }

   /**
    * Puts the swing and meter fields back to their starting values: cursorPos 40, lineSpanY 24,
    * and the rest 0, false or null.
    */
   public static void resetBattle() {
      fireHeld = false;
      charging = false;
      paused = false;
      alarmed = false;
      canPassMiddle = false;
      aiming = false;
      cooldown = 0;
      bonusCount = 0;
      cursorPos = 40;
      bossMaxHp = 0;
      lineOffsetX = 0;
      lineSpanX = 0;
      lineOffsetY = 0;
      lineSpanY = 24;
      bossState = 0;
      activeEntity = null;
      // Masking with -16 clears the low four bits of inputFlags, including bits 1 and 2 read by
      // updateSwing, and keeps every higher bit.
      inputFlags &= -16;
      clearKeys();
   }

   /**
    * Uses bossHp as a phase number: 1 arms charging, 2 sweeps a bar back and forth, and 4 steers
    * lineSpanX and runs the paused countdown.
    */
   private static void updateSwing() {
      switch(bossHp) {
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
            bossHp = 0;
         } else {
            // Starting from bossMaxHp 0 with step 8, the value climbs to 48, turns back, falls to
            // -8 and turns again. lineSpanY follows as 24 minus half of bossMaxHp; for example, 48
            // gives 0.
            if (bossMaxHp >= 48 || bossMaxHp < 0) {
               bossSpeed = -bossSpeed;
               unlockMax = -unlockMax;
            }

            bossMaxHp += bossSpeed;
            lineSpanY -= unlockMax;
         }
         break;
      case 3:
         break;
      case 4:
         // Input sets lineSpanX to 2 or -2. Then alarmed (-3), canPassMiddle (0) or aiming (3)
         // overrides it, checked in that order.
         if ((inputFlags & 1) != 0) {
            lineSpanX = 2;
         } else if ((inputFlags & 2) != 0) {
            lineSpanX = -2;
         } else {
            lineSpanX = 0;
         }

         if (alarmed) {
            lineSpanX = -3;
         } else if (canPassMiddle) {
            lineSpanX = 0;
         } else if (aiming) {
            lineSpanX = 3;
         }

         // Sleeps 100 ms on the calling thread on every call while paused, which slows the
         // countdown below to about ten steps a second.
         if (paused) {
            try {
               Thread.sleep(100L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }

            // While no mask key is held, bossState climbs toward cursorPos. Once the gap is under
            // 15, cursorPos also moves down, so the gap shrinks by 2 per call. From resetBattle's
            // 0 and 40, only bossState moves until it reaches 26, and the two meet at 33.
            if (bossState < cursorPos && cursorPos > bossState && (heldKeys & 16416) == 0) {
               ++bossState;
            }

            if (cursorPos - bossState < 15 && cursorPos > bossState && (heldKeys & 16416) == 0) {
               --cursorPos;
            }

            // Holding a mask key refills lineSpanY by 1 per call up to 24, unless canPassMiddle is
            // set.
            if (lineSpanY < 24 && (heldKeys & 16416) != 0 && !canPassMiddle) {
               ++lineSpanY;
            }

            // Meeting with an activeEntity posts message 116, switches fireHeld on and turns
            // paused off, so this block stops running.
            if (bossState == cursorPos && activeEntity != null) {
               messageId = 116;
               setScene(8);
               fireHeld = true;
               paused = false;
            }
         }

         // After the meeting, each active mode changes cooldown only when its own input is held: 3
         // down for alarmed and aiming, 4 up for canPassMiddle.
         if (fireHeld) {
            if (alarmed && (inputFlags & 1) != 0) {
               cooldown -= 3;
            } else if (canPassMiddle && (heldKeys & 16416) != 0) {
               cooldown += 4;
            } else if (aiming && (inputFlags & 2) != 0) {
               cooldown -= 3;
            }
         }
      }

   }

   /**
    * Queues the win action 167 once itemCounts[1] reaches 12.
    */
   private static void checkGoal() {
      if (itemCounts[1] >= 12) {
         queueAction(true, 167, 8);
      }

   }

   /**
    * Runs only while fadeTimer is -1. A win (itemCounts[0] reaching bulletX) is checked before the
    * time limit, so if both hold on the same call it counts as a win.
    */
   private static void updateSpawns() {
      if (fadeTimer == -1) {
         int desiredState = -1;
         boolean isVictory = false;
         if (itemCounts[0] >= bulletX) {
            desiredState = 167;
            isVictory = true;
         } else if (currentTime >= stageConfig[levelIndex][1]) {
            desiredState = 171;
         }

         if (desiredState != -1) {
            // The end action waits until danger reaches 0; danger falls by 2 per call and is
            // clamped, so 5 goes 3, 1, 0 and the action is queued on the fourth call.
            if (danger == 0) {
               queueAction(isVictory, desiredState, 0);
            } else {
               danger -= 2;
               if (danger < 0) {
                  danger = 0;
               }
            }
         } else {
            // After a trigger, bulletDy runs 0, -6, -9, -10, -9, -7, -4, 0 over seven calls. It
            // then waits until currentTime passes alertLevel, which is rescheduled 40 plus
            // randomRange(0, 5) times 8 ahead.
            if (bulletDx > 0) {
               bulletDy -= bulletDx;
               bulletDx >>= 1;
            } else if (bulletDy < 0) {
               --bulletDx;
               bulletDy -= bulletDx;
            } else if (alertLevel - currentTime < 0) {
               bulletDy = 0;
               alertLevel = currentTime + 40 + randomRange(0, 5) * 8;
               bulletDx = 6;
            }

            // Keep three enemies on screen, each placed 64 units further left
            while(BattleUnit.enemyCount + BattleUnit.trackedCount < 3) {
               // The third argument picks lane 0 or 1 on a 50 test. The fourth packs bit 1 from a
               // separate test under 10 and bit 0 from a test under 50.
               spawnEntity(2, -1, randomInt(100) < 50 ? 0 : 1, (randomInt(100) < 10 ? 1 : 0) << 1 | (randomInt(100) < 50 ? 1 : 0));
               labelSprite.setState(6);
               // stats[0] and stats[1] keep positions shifted left by 4; a posX of 100 is stored
               // as 1600.
               labelSprite.stats[1] = (short)(BattleUnit.laneY[labelSprite.stats[4]] << 4);
               int delta = BattleUnit.enemyCount + BattleUnit.trackedCount;
               int spawnX = worldX - delta * 64;
               labelSprite.posX = (short)spawnX;
               labelSprite.stats[0] = (short)(labelSprite.posX << 4);
            }

         }
      }
   }

   /**
    * Drives sub-states 20 to 24: it spawns and tracks the unit paired with bonusActor, and picks
    * the follow-up message from that unit's stats.
    */
   private static void updateScene() {
      switch(subState) {
      case 20:
         if (gameState == 9) {
            setScene(8);
         }
         break;
      case 21:
         if (bonusActor.state == 5) {
            if (boss == null) {
               int fromLeft = randomInt(100) < 50 ? 1 : 0;
               // Spawns 20 units left of worldX or 148 to the right, wrapped into 0 to mapWidth.
               // With mapWidth 512, worldX 10 on the left gives -10 and then 502, and worldX 400
               // on the right gives 548 % 512 = 36.
               int offset = fromLeft != 0 ? -20 : 148;
               int spawnX = offset + worldX;
               if (spawnX < 0) {
                  spawnX = mapWidth + spawnX;
               }

               int wrappedX = spawnX % mapWidth;
               short lane = bonusActor.stats[4];
               spawnEntity(2, wrappedX, lane, 3);
               boss = labelSprite;
               boss.setLane(lane);
               boss.setState(6);
               // The two units point at each other through partner, and BattleUnit.canChase is
               // cleared while they are paired.
               bonusActor.partner = boss;
               BattleUnit.canChase = false;
               boss.partner = bonusActor;
               boss.stats[17] = 1;
               boss.stats[12] = 250;
               boss.stats[16] = 2500;
               boss.stats[29] = 1;
               boss.palette = 0;
               bonusActor.state = 1;
               boss.stats[10] = lane;
               boss.stats[9] = -1;
            }
         } else if (boss == null && gameState == 7 && BattleUnit.activeCount != 0) {
            // With no boss yet in gameState 7 and units active, a 240-frame countdown repeats
            // message 101 each time it runs out.
            --spawnTimer;
            if (spawnTimer <= 0) {
               messageId = 101;
               setScene(8);
               spawnTimer = 240;
            }
         }

         // The unit found by id 2 replaces boss on every call. A stats[29] of 1 marks the unit
         // spawned above.
         BattleUnit found = findSpriteById(2);
         if (found != null) {
            boss = found;
            // The break skips the item check and the state-7 message below, but the sub-state 24
            // check after the switch still runs.
            if (found.stats[29] == 1) {
               if (boss.stats[13] > 0) {
                  boss.setState(7);
               } else {
                  messageId = 107;
                  dialogOpen = false;
                  dirtyFlags |= 1;
                  setPendingState(8, 8);
               }
               break;
            }

            // This early return skips the sub-state 24 check at the end of the method.
            if (itemCounts[0] == 0) {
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
         }
         break;
      case 23:
         dialogOpen = false;
         if (boss == BattleUnit.lastFallen) {
            messageId = 109;
            setPendingState(8, 8);
         }
      }

      if (gameState == 7 && subState == 24) {
         queueAction(true, 167, 8);
      }

   }

   /**
    * Keeps weapons 0 and 1 at 99 or more. Then it checks the exit condition for sub-states 0 to 15
    * and handles the shared timeout.
    */
   private static void updateProgress() {
      if (weaponAmmo[0] < 99) {
         weaponAmmo[0] = 99;
      }

      if (weaponAmmo[1] < 99) {
         weaponAmmo[1] = 99;
      }

      switch(subState) {
      case 0:
         int distance = 0;
         if (activeSprite != null) {
            distance = computeDistance(activeSprite, 0);
         }

         // distance stays 0 with no activeSprite, so the step waits until a sprite is strictly
         // between 0 and 128 away.
         if (distance > 0 && distance < 128) {
            messageId = 50;
            setScene(8);
         }
         break;
      case 1:
         if (activeSprite == null || !activeSprite.isActive()) {
            if (activeSprite != null && activeSprite.state == 8) {
               activeSprite = null;
               messageId = 52;
               setPendingState(8, 8);
            }
            break;
         }

         if (bonusActor.state == 5) {
            setScene(8);
         } else if (actionPending2) {
            bonusActor.resetTarget();
         }
         break;
      case 2:
         if (activeSprite != null && activeSprite.state == 8) {
            activeSprite = null;
            messageId = 52;
            setPendingState(8, 8);
         } else if (cooldownA >= 0 || activeSprite != null && activeSprite.isActive()) {
            --cooldownA;
         } else {
            cooldownA = 24;
         }
         break;
      case 3:
         if (itemLimits[0] != 0) {
            activeSprite = null;
            setPendingState(8, 16);
         }
         break;
      case 4:
         if (currentWeapon == 1) {
            setPendingState(8, 8);
         }
         break;
      case 5:
         if (gameState == 7 && currentPlay == 2) {
            bonusActor.state = 0;
            setPendingState(8, 24);
            frameCount = 0;
         }
         break;
      case 6:
         if (itemCounts[1] > 0) {
            setPendingState(8, 16);
         }
         break;
      case 7:
         if (!dialogOpen) {
            dialogOpen = true;
            setScene(8);
         } else if (gameState == 9) {
            dialogOpen = false;
            setScene(8);
         }
         break;
      case 8:
         // (frameCount & 15) == 15 holds once every 16 frames, for example at 15, 31 and 47.
         if ((frameCount & 15) == 15 && gameState == 9 && messageId == 64 && needsUpdate) {
            setScene(8);
         }

         if (messageId == 67 && gameState == 7) {
            dialogOpen = false;
            setScene(8);
         }
         break;
      case 9:
         if (gameState == 7) {
            activeSprite.setState(6);
            setSubState(10);
            setKeyLock(80);
         }
         break;
      case 10:
         // Fires when posX is within 9 of 64, that is from 55 to 73.
         if (activeSprite != null && Math.abs(activeSprite.posX - 64) < 10) {
            dragStartY = 0;
            activeSprite.setState(14);
            activeSprite.stateDuration = Integer.MAX_VALUE;
            pausedByCall = true;
            setPendingState(8, 8);
         }
         break;
      case 11:
         if (activeSprite != null) {
            ammoMode = 8;
            extraCount = 3;
            dirtyFlags |= 1;
            bonusActor = null;
            // Clip is reset to the full 128 by 160 area so drawHud is not cut off by a clip left
            // by earlier drawing.
            screenGraphics.setClip(0, 0, 128, 160);
            drawHud(screenGraphics);
            if (activeSprite.state == 8) {
               activeSprite.stateDuration = 8;
               messageId = 70;
               setPendingState(8, 8);
            }

            if (activeSprite.state == 6 || activeSprite.state == 10) {
               activeSprite.setState(7);
               setPendingState(8, 8);
            }
         }

         // Cleared on every call in sub-state 11, whether or not activeSprite exists.
         itemCounts[0] = 0;
         break;
      case 12:
         extraCount = 3;
         if (labelSprite != null && labelSprite.kind == 2) {
            activeSprite = labelSprite;
            setPendingState(8, 8);
         }
         break;
      case 13:
         extraCount = 3;
         if (itemCounts[0] == bulletX) {
            activeSprite = null;
            setPendingState(8, 24);
         }
         break;
      case 14:
         frameCount = 0;
         if (labelSprite != null && labelSprite.kind == 11) {
            fireHeld2 = true;
            dialogOpen = false;
            activeSprite = labelSprite;
            setPendingState(8, 16);
         }
         break;
      case 15:
         frameCount = 0;
         if (weaponAmmo[currentWeapon] <= 1) {
            weaponAmmo[currentWeapon] = 2;
         }

         if (itemCounts[4] > 0) {
            activeSprite = null;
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
   private static void updateExtra() {
      switch(subState) {
      case 50:
         if (frameCount >= 120) {
            messageId = 128;
            setScene(8);
         }
         break;
      case 51:
         if (activeSprite == null) {
            // Unlike the other spawn sites, this one keeps spawnEntity's return value directly.
            activeSprite = spawnEntity(6, -1, 0, 0);
            activeSprite.palette = 1;
         } else if (activeSprite != null) {
            if (activeSprite.state == 4) {
               messageId = 132;
               setPendingState(8, 8);
            } else if (activeSprite.stats[18] > 0 && gameState == 7 && activeSprite.stats[13] > 0) {
               activeSprite.setState(3);
               activeSprite.stats[6] = 116;
            }
         }
      }

   }
}

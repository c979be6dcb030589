/*
 * A full-screen canvas whose game state is held entirely in static fields, which several drawing
 * and update routines read and write. Map columns are drawn tile layer by tile layer into a
 * 13-column wrapping strip. Overlays for the board and for the casting or gauge phase are drawn
 * from the current state. The HUD is repainted piece by piece, driven by the dirtyFlags bitmask
 * that updateFlags, handleInput3 and updateMessage set and drawHud clears. A small message-box
 * state machine shares errorMessage, messageState and messageLine between showMessage,
 * updateMessage and drawMessage2. Held keys are turned into inputFlags bits that the rest of the
 * game reads.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static boolean actionPending = false;
    public static boolean fireHeld = false;
    public static boolean paused = false;
    public static boolean leftHeld = false;
    public static boolean jumpHeld = false;
    public static boolean drawHints = false;
    public static int gaugeLevel = 0;
    public static int difficulty2 = 6;
    public static int hudX = 50;
    public static int groundY = 116;
    public static int swingX = 0;
    public static GameCanvas instance;
    public static boolean initialized;
    public static int frameCount;
    public static int frameTick;
    public static int stepCount;
    public static byte[][] tileData;
    public static BattleUnit player;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraX2;
    public static int cameraY;
    public static int scrollX;
    public static boolean showPlayerPath;
    public static int coinCount;
    public static int scrollY;
    public static int messageTimer;
    public static int flashTimer;
    /**
     * Per-weapon slot counts: drawHud draws chanceWeights[currentWeapon] ammo icons, for example 4
     * for weapon 0 and 1 for weapon 2.
     */
    public static final int[] chanceWeights = {4, 2, 1, 1};
    public static String errorMessage;
    public static int messageTop;
    public static int messageHeight;
    public static int messageState;
    public static int messageWait;
    public static int messageLine;
    public static SpriteRenderer textRenderer;
    /**
     * Counters shown as "count/total" in the top HUD; the index read depends on gameState (0 for
     * states 1, 5, 6 and 7; 1 for 2; 2 for 9 and 11; 4 for 4).
     */
    public static int[] itemCounts = new int[5];
    public static int inputFlags;
    public static int lastInputFlags;
    public static boolean awaitingConfirm;
    public static boolean hideBoard;
    public static boolean fading;
    public static int currentWeapon;
    public static int[] ammoCounts = new int[4];
    public static int[] slotValues = new int[4];
    public static int score;
    public static int shownScore;
    public static boolean facingLeft;
    public static int blinkTimer = 48;
    public static int currentTime;
    public static int lastTime;
    public static int menuState;
    public static int subState;
    public static int introStep;
    public static int gameState;
    public static int lastMenu = -1;
    public static int meterValue;
    public static int holdTicks;
    public static BattleUnit targetSprite;
    public static BattleUnit bonusActor;
    public static BattleUnit secondaryTarget;
    public static int bulletCount;
    public static int bulletY;
    public static int firstVisibleRow = 0;
    public static int blinkTimer2 = 0;
    public static int swingState = 0;
    public static int swingMax = 0;
    public static int tensionPos = 0;
    public static int cursorPos = 0;
    public static int lineStartX = 0;
    public static int lineStartY = 0;
    public static int lineOffsetX = 0;
    public static int lineSpanX = 0;
    public static int lineOffsetY = 0;
    public static int lineSpanY = 0;
    /**
     * Sprite-layer lookup used by drawCell, three entries per currentPlay value; -1 marks a layer
     * with nothing to draw.
     */
    public static byte[][] STRINGS = {{0, -1, -1, 3, -1, -1, 4, 1, -1},
            {0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 1, -1, -1}};
    public static byte levelIndex;
    public static byte ammoMode;
    public static byte extraCount;
    public static boolean dialogOpen;
    public static boolean dialogDone;
    public static int currentPlay = -1;
    public static int columnCount;
    public static int maxTileH;
    public static int[] layerWidths;
    public static int[] layerSizes;
    public static int jumpCount;
    public static int minutes;
    public static int maxPower;
    public static int bounce;
    public static boolean hardMode;
    public static Graphics screenGraphics;
    /**
     * HUD repaint bits read by drawHud: 1 bottom panel, 2 top bar, 4 slot value and ammo, 8 weapon
     * icon, 0x10 clock, 0x20 score, 0x40 counter, 0x80 dialog icon.
     */
    public static int dirtyFlags;
    public static int levelNumber;
    public static int bonusCount;
    public static int bestCombo;
    public static int enemiesLeft;
    public static int enemiesSpawnable;
    public static int levelStartScore;
    public static int heldKeys;
    public static int inputBits;
    public static BattleUnit labelSprite;

    /**
     * Draws the extra sprites for the current swingState; states 0 and 6 draw nothing here.
     */
    private static void drawStateOverlay(Graphics graphics) {
        switch (swingState) {
        case 0:
            break;
        case 1:
            SpriteRenderer.instances[14].drawParts(35, 0, 141, 0);
            break;
        case 2:
            SpriteRenderer.instances[14].drawParts(35, 0, 141, 0);
            SpriteRenderer.instances[14].drawParts(25, hudX - 2, groundY - 48, 0);
            // Clips to a column swingMax pixels tall that ends at groundY, so part 37 shows as a
            // bar filled to that height; the full clip is restored right after.
            graphics.setClip(hudX, groundY - swingMax + 1, difficulty2, swingMax);
            SpriteRenderer.instances[14].drawParts(37, hudX - 2, groundY - 48, 0);
            graphics.setClip(0, 0, 160, 128);
            break;
        case 3:
            SpriteRenderer.instances[14].drawAnimFrame(1, swingX, 0, 141, 0);
            break;
        case 4:
            if (fireHeld) {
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
            if (paused) {
                SpriteRenderer.instances[14].drawParts(26, 110, 36, 0);
                SpriteRenderer.instances[14].drawParts(30, 110, 41 + tensionPos, 0);
                if (leftHeld || jumpHeld || drawHints) {
                    // The cursor marker uses part 28 when it is less than 15 pixels past the
                    // tension marker and part 29 otherwise.
                    if (cursorPos - tensionPos < 15) {
                        SpriteRenderer.instances[14].drawParts(28, 110, 41 + cursorPos, 0);
                    } else {
                        SpriteRenderer.instances[14].drawParts(29, 110, 41 + cursorPos, 0);
                    }
                }
            }
            if (fireHeld) {
                if (leftHeld) {
                    SpriteRenderer.instances[14].drawParts(32, 20, 46, 0);
                }
                if (jumpHeld) {
                    SpriteRenderer.instances[14].drawParts(31, 50, 46, 0);
                }
                if (drawHints) {
                    SpriteRenderer.instances[14].drawParts(33, 94, 46, 0);
                }
                if (swingMax <= 0) {
                    textRenderer.drawString("LINE OUT: 0 yds", 64, 36, 3);
                } else {
                    textRenderer.drawString(new StringBuffer().append("LINE OUT: ").append(swingMax).append(" yds").toString(), 64, 36, 3);
                }
                SpriteRenderer.instances[14].drawParts(27, 110, 36, 0);
                if (gaugeLevel > 32) {
                    SpriteRenderer.instances[14].drawParts(38, 110, 36, 0);
                }
                // Shows gaugeLevel pixels of the gauge, growing upward from y 97; for example
                // gaugeLevel 20 reveals rows 77 to 96 of part 37.
                graphics.setClip(114, 97 - gaugeLevel, 6, gaugeLevel);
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
    private static void drawBoard(Graphics graphics) {
        if (hideBoard) {
            return;
        }

        // Darken everything outside a 64x64 window around the camera point
        if (facingLeft) {
            graphics.setColor(-16777216);
            int centerX = (cameraX2 >> 4) + 0;
            int centerY = (cameraY >> 4) + 29;
            graphics.fillRect(0, 0, centerX - 32, 160);
            graphics.fillRect(centerX + 32, 0, 128 - centerX + 32, 160);
            graphics.fillRect(centerX - 32, 0, 64, centerY - 32);
            graphics.fillRect(centerX - 32, centerY + 32, 64, 160 - centerY - 32);
            SpriteRenderer.setGraphics(graphics);
            SpriteRenderer.instances[12].drawParts(20, centerX, centerY, 0);
            // For blinkTimer 0 to 47 the white bar width is (24 - |24 - t|) * 75 / 24: 0 at t 0,
            // 37 at t 12, a full 75 at t 24, then it shrinks again. At 48 and above the hint text
            // is shown in its place.
            if (blinkTimer < 48) {
                graphics.setColor(-16776961);
                graphics.fillRect(27, 36, 75, 6);
                graphics.setColor(-1);
                graphics.fillRect(27, 36, (24 - Math.abs(24 - blinkTimer)) * 75 / 24, 6);
            } else {
                textRenderer.setPalette(4);
                // The text is wrapped at width 124 first, and the resulting layout is then passed
                // to drawWrappedText.
                textRenderer.wrapText(getString(174).getBytes(), 124);
                textRenderer.drawWrappedText(getString(174).getBytes(), SpriteRenderer.layout, 64, 31, 0, -1, 17);
            }
        }

        if (actionPending) {
            drawPlayer(graphics, player.posX, player.posY);
        }

        if (coinCount >= 0) {
            // The palette is saved before the gameState 4 colouring and restored after, so later
            // text keeps its colour.
            int savedIndex = textRenderer.paletteIndex;
            if (gameState == 4) {
                // In gameState 4, counts below 130 are drawn with palette 7 and the rest with
                // palette 0.
                if (coinCount < 130) {
                    textRenderer.setPalette(7);
                } else {
                    textRenderer.setPalette(0);
                }
            }
            textRenderer.drawString(new StringBuffer().append("").append(coinCount).append(" ").append(getString(186).toUpperCase()).toString(), player.posX + 10, player.posY, 6);
            textRenderer.setPalette(savedIndex);
        }

        // The meter appears only when showPlayerPath is set, the target has stats[13] above zero,
        // and its kind is not 3, 5 or 11.
        if (targetSprite != null && showPlayerPath && targetSprite.stats[13] > 0 && targetSprite.kind != 5 && targetSprite.kind != 3 && targetSprite.kind != 11) {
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
        int segment = unit.stats[14] / 4;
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
        if (awaitingConfirm) {
            dirtyFlags |= 4;
        }
        if (dialogDone) {
            dirtyFlags |= 0x80;
        }
        if (score != shownScore) {
            // A score change starts a 6-frame flash. drawHud and drawScore alternate the palette
            // on messageTimer % 2, and drawHud keeps dirtyFlags set until the timer reaches 0.
            messageTimer = 6;
            dirtyFlags |= 0x20;
            shownScore = score;
        }
        // The clock is redrawn at most once every 8 time units, and never in gameState 0 or 18.
        if (currentTime >= lastTime + 8 && gameState != 18 && gameState != 0) {
            dirtyFlags |= 0x10;
            lastTime = currentTime;
        }
        if (messageTimer > 0) {
            messageTimer--;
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

            // The dialog icon is drawn only when dialogOpen is set, gameState is not 11, menuState
            // is not 8, and either gameState is not 0 or introStep is at least 7.
            if ((gameState != 0 || introStep >= 7) && dialogOpen && gameState != 11 && menuState != 8) {
                SpriteRenderer.instances[12].drawParts(17, 2, 158, 0);
            }

            if ((ammoMode & 8) != 0) {
                SpriteRenderer.instances[12].drawParts(19, 127, 150, 0);
                if (flashTimer % 2 == 0) {
                    textRenderer.drawString(new StringBuffer().append("").append(extraCount).toString(), 114, 144, 2);
                }
            } else if ((ammoMode & 4) != 0 && bonusActor != null && bonusActor.state == 0) {
                SpriteRenderer.instances[12].drawParts(18, 127, 150, 0);
            }
        }

        if ((dirtyFlags & 0x80) != 0) {
            // The bit is cleared before drawing. While dialogDone stays set, updateFlags sets it
            // again every frame, so the icon blinks with bit 4 of frameCount.
            dirtyFlags &= ~0x80;

            if (dialogOpen && menuState != 8) {
                if (dialogDone && (frameCount & 4) != 0) {
                    graphics.setColor(0);
                    graphics.fillRect(2, 146, 12, 12);
                } else {
                    SpriteRenderer.instances[12].drawParts(17, 2, 158, 0);
                }
            }
        }

        if ((dirtyFlags & 8) != 0) {
            short[] bounds = new short[4];
            // Measures the icon's box so only its area is cleared before redrawing: the fill is
            // centred on x 52 and ends at y 154, matching the drawParts call below.
            SpriteRenderer.instances[12].measureBounds(bounds, 4 + currentWeapon, 64, 80, 0);
            graphics.setColor(0);
            graphics.fillRect(52 - (bounds[2] - bounds[0] >> 1), 154 - (bounds[3] - bounds[1]), bounds[2] - bounds[0], bounds[3] - bounds[1] - 1);
            SpriteRenderer.instances[12].drawParts(4 + currentWeapon, 52, 154, 0);
            dirtyFlags &= ~8;
        }

        if ((dirtyFlags & 4) != 0) {
            // The slot value box is repainted only when confirmation is pending or the whole panel
            // is being redrawn.
            if (awaitingConfirm || (dirtyFlags & 1) != 0) {
                graphics.setColor(12633280);
                graphics.drawRect(90, 139, 16, 10);
                graphics.setColor(7705740);
                graphics.fillRect(91, 140, 15, 9);
                textRenderer.drawString(new StringBuffer().append("").append(slotValues[currentWeapon]).toString(), 98, 141, 17);
            }
            if (gameState != 4) {
                for (int slot = 0; slot < chanceWeights[currentWeapon]; slot++) {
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
            if (gameState != 0 && gameState != 18) {
                dirtyFlags = 112;
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 29);

            if (gameState == 5) {
                graphics.setColor(0);
                graphics.drawRect(41, 4, 40, 5);
                graphics.setColor(16711680);
                graphics.fillRect(42, 5, 39, 4);
                textRenderer.drawString(getString(185), 2, 3, 20);
            }
            graphics.setColor(12633280);
            graphics.drawRect(0, 0, 127, 28);

            if (gameState == 18) {
                textRenderer.drawString(new StringBuffer().append(getString(161)).append(" ").append(bonusCount).append("/").append(bestCombo).toString(), 2, 4, 20);
                textRenderer.drawString(new StringBuffer().append(getString(162)).append(" ").append(enemiesLeft).append("/").append(enemiesSpawnable).toString(), 48, 4, 20);
            }
        }

        if ((dirtyFlags & 0x40) != 0) {
            if (gameState != 5) {
                graphics.setColor(0);
                graphics.fillRect(44, 1, 40, 26);
            } else {
                graphics.setColor(0);
                graphics.fillRect(86, 1, 56, 26);
            }

            // Palette alternates between 4 and 7 while messageTimer counts down, so the counter
            // flashes with the score.
            textRenderer.setPalette(messageTimer % 2 == 0 ? 4 : 7);

            switch (gameState) {
            case 1:
            case 6:
            case 7:
                textRenderer.drawString(new StringBuffer().append("").append(itemCounts[0]).append("/").append(bulletCount).toString(), 59, 11, 33);
                SpriteRenderer.instances[12].drawParts(0, SpriteRenderer.cursorX + 8, 11, 0);
                break;
            case 2:
                // The collected count is capped at bulletY, so the display never shows more than
                // the total.
                textRenderer.drawString(new StringBuffer().append("").append(itemCounts[1] > bulletY ? bulletY : itemCounts[1]).append("/").append(bulletY).toString(), 59, 11, 33);
                SpriteRenderer.instances[12].drawParts(3, SpriteRenderer.cursorX + 8, 9, 0);
                break;
            case 3:
                break;
            case 4:
                textRenderer.drawString(new StringBuffer().append("").append(itemCounts[4]).append("/").append(bulletCount).toString(), 59, 11, 33);
                SpriteRenderer.instances[12].drawParts(1, SpriteRenderer.cursorX + 8, 11, 0);
                break;
            case 5:
                textRenderer.drawString(new StringBuffer().append("").append(itemCounts[0]).append("/").append(bulletCount).toString(), 94, 11, 33);
                SpriteRenderer.instances[12].drawParts(0, SpriteRenderer.cursorX + 14, 11, 0);
                break;
            case 9:
            case 11:
                if (gameState == 9 || lastMenu == 9) {
                    textRenderer.drawString(new StringBuffer().append("").append(itemCounts[2]).append("/").append(bulletCount).toString(), 54, 11, 33);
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
        if (gameState == 11 && BattleUnit.leader != null && BattleUnit.leader.state == 7) {
            screenGraphics.setColor(-16777216);
            screenGraphics.drawRect(4, 36, 10, 60);
            screenGraphics.setColor(-16711936);
            screenGraphics.fillRect(5, 97 - meterValue * 60 / 100, 9, meterValue * 60 / 100 - 1);
        }

        // Bits stay set while messageTimer is non-zero, so flashing parts keep being redrawn every
        // frame until the flash ends.
        if (messageTimer == 0) {
            dirtyFlags = 0;
        }

        textRenderer.setPalette(4);
        textRenderer.charSpacing = 0;
    }

    private static void drawClock(Graphics graphics) {
        textRenderer.setPalette(4);
        updateTimer();

        if (hardMode && gameState != 5 || gameState == 20) {
            graphics.setColor(0);
            graphics.fillRect(22, 1, 20, 10);
            if (currentPlay == 4 && !dialogOpen) {
                return;
            }

            textRenderer.drawString(new StringBuffer().append("").append(minutes).toString(), 29, 3, 24);
            // jumpCount is zero-padded to two digits, so minutes 3 and jumpCount 7 draw "3" ending
            // at x 29 and ":07" starting there.
            textRenderer.drawString(new StringBuffer().append(":").append(jumpCount < 10 ? new StringBuffer().append("0").append(jumpCount).toString() : new StringBuffer().append("").append(jumpCount).toString()).toString(), 29, 3, 20);
        } else {
            graphics.setColor(0);
            // Erases the bar beyond the bounce/maxPower fraction of 39 pixels. For example, bounce
            // 13 of 39 keeps 13 pixels and clears 26 from x 55.
            int barWidth = 39 * bounce / maxPower;
            graphics.fillRect(42 + barWidth, 5, 39 - barWidth, 4);
        }
    }

    private static void drawScore(Graphics graphics) {
        // The score is hidden whenever gameState or lastMenu is 5.
        if (gameState != 5 && lastMenu != 5) {
            graphics.setColor(0);
            if (gameState == 18) {
                graphics.fillRect(106, 1, 20, 10);
            } else {
                graphics.fillRect(86, 1, 40, 10);
            }

            textRenderer.setPalette(messageTimer % 2 == 0 ? 4 : 7);
            int savedIndex = textRenderer.paletteIndex;

            // A negative score switches to palette 0, and the saved palette is restored after
            // drawing.
            if (score < 0) {
                textRenderer.setPalette(0);
            }

            textRenderer.drawString(new StringBuffer().append(getString(45))
                .append(formatNumber(gameState == 18 ? score - levelStartScore : score))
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
     * Queues a message. x goes into messageTop and y into messageHeight. textId -1 restarts the
     * box with the existing text, and text 158 is built from two strings around levelNumber + 4.
     */
    private static void showMessage(int textId, int x, int y) {
        if (textId != -1) {
            if (textId == 158) {
                errorMessage = new StringBuffer().append(getString(157)).append(levelNumber + 4).append(getString(158)).toString();
            } else {
                errorMessage = getString(textId);
            }
            messageHeight = y;
            messageTop = x;
            // Wraps at width 125 here, but drawMessage2 wraps again at 118 before each draw.
            textRenderer.wrapText(errorMessage.getBytes(), 125);
        }
        messageState = 2;
    }

    // Message box states: 2 starts, 3 shows the next lines, 1 waits for a key, 4 closes
    private static void updateMessage() {
        if (errorMessage == null) {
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
                errorMessage = null;
                messageState = 4;
            }
            break;
        case 4:
            messageState = 0;
            // Setting every bit forces a full HUD repaint over the area the box covered.
            dirtyFlags = -1;

            // In subState 9 the whole 128x160 screen is also blanked after the box closes.
            if (subState == 9) {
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
    private static void drawMessage2() {
        if (messageState == 0 || messageState == 4 || errorMessage == null) {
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
            textRenderer.wrapText(errorMessage.getBytes(), 118);
            // On the last page, fewer than four lines remain, so text moves down 5 pixels per
            // missing line. For example, layout[0] 6 and messageLine 4 leave 2 lines and give a
            // slide of 10.
            int slide = SpriteRenderer.layout[0] - messageLine < 4 ? (4 - (SpriteRenderer.layout[0] - messageLine)) * 5 : 0;
            textRenderer.setPalette(4);
            textRenderer.drawWrappedText(errorMessage.getBytes(), SpriteRenderer.layout, 64, messageTop + 3 + slide, messageLine, 4, 17);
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
    private static void handleInput3() {
        if (errorMessage != null) {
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
            if ((ammoMode & 8) != 0) {
                if (extraCount > 0) {
                    // An extra actor spawns only when extraCount is positive and no BattleUnit is
                    // active. With no extras left a message is shown instead, and the key is
                    // cleared either way.
                    if (BattleUnit.activeCount == 0) {
                        spawnActorAt(2, -1, -1, randomInt(100) < 50 ? 1 : 0);
                        labelSprite.spawnAtEntrance();
                        flashTimer = 10;
                        // Horizontal position is stored shifted left by four, the same scale
                        // drawBoard removes with >> 4, and offset from scrollX by (4r - 1) * 64.
                        labelSprite.stats[0] = (short) ((scrollX + (4 * randomInt(2) - 1) * 64) << 4);
                        extraCount--;
                        dirtyFlags |= 1;
                    }
                } else {
                    showMessage(173, 57, 46);
                }
            }
            if ((ammoMode & 4) != 0 && gameState != 11 && bonusActor != null) {
                bonusActor.resetTarget();
            }
            clearKeys();
        }

        if ((heldKeys & 1) != 0 && facingLeft && gameState != 5) {
            // Restarting blinkTimer at 0 starts the bar animation in drawBoard, which lasts until
            // the timer reaches 48.
            blinkTimer = 0;
        }

        updateScrollOffset();
    }

    // Draws the tile layers of one map cell, starting at the given layer
    private static void drawCell(int cell, int row, int drawX, int drawY, int startIndex) {
        for (int layer = startIndex; layer < 3; layer++) {
            byte sprite;
            // Stage setting 2048 or 2, or gameState 0, selects row 0 of STRINGS and the per-layer
            // renderers 7 to 9; any other case uses row 1 and renderer 18.
            if (stageConfig[levelIndex][13] == 2048 || stageConfig[levelIndex][13] == 2 || gameState == 0) {
                sprite = STRINGS[0][layer + currentPlay * 3];
            } else {
                sprite = STRINGS[1][layer + currentPlay * 3];
            }

            if (sprite != -1) {
                // Cells are stored row-major with width layerWidths[sprite]. Indices outside the
                // layer's size are skipped, and tile value 255 means an empty cell.
                int index = cell + row * layerWidths[sprite];
                if (index >= 0 && index < layerSizes[sprite]) {
                    int pixel = tileData[sprite][index] & 0xFF;
                    if (pixel != 255) {
                        // Unlike the STRINGS row choice above, lastMenu 0 also selects the
                        // per-layer renderers here.
                        if (stageConfig[levelIndex][13] == 2048 || stageConfig[levelIndex][13] == 2 || gameState == 0 || lastMenu == 0) {
                            SpriteRenderer.instances[7 + layer].drawParts(pixel, drawX, drawY, 0);
                        } else {
                            SpriteRenderer.instances[18].drawParts(pixel, drawX, drawY, 0);
                        }
                    }
                }
            }
        }
    }

    // Draws map columns into the 13-column wrapping buffer
    private static void drawGridRows(int startRow, int count) {
        // Clamps the requested columns to the 13 visible ones starting at firstVisibleRow; nothing
        // is drawn if none remain.
        int endRow = startRow + count;
        if (startRow < firstVisibleRow) {
            startRow = firstVisibleRow;
        }
        if (endRow > firstVisibleRow + 13) {
            endRow = firstVisibleRow + 13;
        }
        if (startRow >= endRow) {
            return;
        }

        // Column positions wrap every 13 columns of 11 pixels (143 pixels). Example:
        // firstVisibleRow 20, blinkTimer2 5 and startRow 27 give (27 + 5 - 20) % 13 = 12, so x is
        // 132, and the next column wraps to 0.
        int baseX = ((startRow + (blinkTimer2 - firstVisibleRow)) % 13) * 11;
        if (count == 1) {
            int offsetX = 0;
            // Map row 0 is never drawn; rows 1 to maxTileH-1 are stacked 11 pixels apart from y 0.
            for (int layer = 1; layer < maxTileH; layer++) {
                drawCell(startRow % columnCount, layer, baseX, offsetX, 0);
                offsetX += 11;
            }
        } else {
            int x = baseX;
            for (int row = startRow; row < endRow; row++) {
                // Wraps x back into the 143-pixel strip once it passes the thirteenth column.
                if (x >= 143) {
                    x -= 143;
                }
                int offsetX = 0;
                for (int layer = 1; layer < maxTileH; layer++) {
                    // The map column index wraps at columnCount, so columns beyond the map width
                    // repeat from the start.
                    drawCell(row % columnCount, layer, x, offsetX, 0);
                    offsetX += 11;
                }
                x += 11;
            }
        }
    }

}

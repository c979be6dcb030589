/*
 * Runs a table-driven menu system on a 128x160 full-screen canvas. openMenu loads one row of
 * spawnTable into hudValues. In that row, entry 0 is the title, the last two entries are the
 * confirm and back commands, and the entries between are selectable items whose low 16 bits are
 * string or command ids and whose 0x20000 bit hides them. tickInput calls handleMenuInput each
 * frame, which moves the selection held in musicTrack, cycles the pickups choices, or passes a
 * command id to handleCommand; that method opens other menus, toggles options or starts levels.
 * renderFrame repaints lazily: a nonzero lastPointerY rebuilds the item list in the back buffer,
 * and a nonzero dirtyFlags repaints the screen and draws the highlighted row on top.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static boolean paused = false;
    public static boolean suspended = false;
    public static boolean exitRequested = false;
    public static boolean keyRepeat = false;
    public static boolean hasFocus;
    public static int frameCount;
    public static int spawnTimer;
    public static int frameTick;
    public static final byte[] directionDx = {-1, -1, 0, 1, 1, 1, 0, -1};
    public static int levelCount;
    public static SpriteRenderer textRenderer;
    public static int spriteCount;
    public static int tileCount;
    public static int activeMask;
    public static int[] slotValues = new int[5];
    public static int[] slotTimers = new int[5];
    public static int stateTimer;
    public static boolean hasSaved;
    public static int waitTimer;
    public static boolean fading;
    public static int cursorX;
    public static int score;
    public static int cursorY;
    public static int multiplier;
    public static int bonusScore;
    public static int gameState;
    public static int subState;
    public static int difficulty;
    /**
     * -1 means no stored value; handleCommand passes it to setMode in menus 19 and 20 and resets
     * it to -1 after leaving menu 18.
     */
    public static int lastMenu = -1;
    public static int resumeState;
    public static int soundState;
    public static int saveSlot = 0;
    public static int saveVersion = 0;
    public static boolean fireHeld2 = false;
    public static int unlockCount = 0;
    public static byte[][] pendingString = {
        {
            0,
            -1,
            -1,
            3,
            -1,
            -1,
            4,
            1,
            -1
        },
        {
            0,
            -1,
            -1,
            0,
            -1,
            -1,
            0,
            -1,
            -1,
            0,
            -1,
            -1,
            0,
            -1,
            -1,
            1,
            -1,
            -1
        }
    };
    public static byte levelIndex;
    public static byte cameraMode;
    /**
     * Index in hudValues of the first row drawn when the list is taller than spawnCol rows; it is
     * 1 when everything fits.
     */
    public static int scrollStart;
    /**
     * Number of visible rows in a scrolling list; openMenu always sets it to 5.
     */
    public static int spawnCol;
    /**
     * Shares its array with the open menu's spawnTable row, so flag edits made through it change
     * the table itself. Items sit at 1..length-3, the confirm command at length-2 and the back
     * command at length-1.
     */
    public static int[] hudValues;
    /**
     * Id of the open menu; the layout, input and command branches all test it.
     */
    public static int lastMode2;
    /**
     * Index in hudValues of the highlighted item, kept within 1..length-3 and never on a hidden
     * entry by handleMenuInput.
     */
    public static int musicTrack;
    /**
     * Counts frames since the last navigation; tickInput increments it and every move or option
     * change resets it to 0.
     */
    public static int inputDelay;
    /**
     * Current page of a paged text menu (11 to 14); it wraps at inputTimer pages and is reset on
     * back.
     */
    public static byte inputMode;
    public static byte inputTimer;
    /**
     * Base string id of the paged text; the page shown is flagBits + inputMode % inputTimer.
     */
    public static short flagBits;
    /**
     * Number of non-hidden items, used to decide whether the list scrolls.
     */
    public static int itemCount;
    public static boolean isBoss;
    public static int lastLevel = -1;
    /**
     * Option choices for menu 5, indexed by the item row that edits them. handleCommand turns
     * slots 1 to 4 into levelIndex, cameraMode and activeMask.
     */
    public static int[] pickups = new int[5];
    /**
     * Number of values each pickups slot cycles through. Slot 0 holds 0, so it must never be
     * edited, because the modulo would divide by zero.
     */
    public static final int[] channelPriority = {
        0,
        2,
        4,
        4,
        2
    };
    /**
     * Command run on confirm; handleCommand case 39 dispatches the highlighted item instead.
     */
    public static int cheatCode;
    /**
     * Command run on back.
     */
    public static int backLevelId;
    public static boolean hardMode;
    public static boolean bossDefeated;
    public static Graphics screenGraphics;
    public static Graphics backBufferGraphics;
    public static Image backgroundImage;
    /**
     * Any nonzero value makes renderFrame repaint the screen; -1 is the usual "redraw everything".
     */
    public static int dirtyFlags;
    /**
     * Any nonzero value makes renderFrame rebuild the back-buffer item list first.
     */
    public static int lastPointerY;
    public static SpriteRenderer dialogPanel;
    /**
     * Screen y of the blinking marker next to item 298; -1 or 0 disables the marker.
     */
    public static int dialogX;
    public static int dialogY;
    public static int levelStartScore;
    public static int inputBits;
    /**
     * Gates the menu sounds; command 35 toggles it and buildLabel shows it as string 36 or 37.
     */
    public static boolean initDone;
    public static boolean blinkEnabled;
    public static byte maxAttempts;
    public static byte maxRun;
    public static int unlockFlags;
    public static byte selectedLevel;
    public static boolean gameOver;
    public static int gameState2;
    /**
     * Initial value of inputDelay when a menu opens.
     */
    public static final int SCROLL_DELAY = 3;
    public static final int TEXT_PRESS_CONTINUE = 275;

    /**
     * Makes menuId the open menu with the item at index selection highlighted, and recomputes the
     * visible count, the commands and the scroll window.
     */
    private static void openMenu(int menuId, int selection) {
        if (menuId == 1) {
            hardMode = false;
            // Item 1 of menu 1 stays visible only while unlockFlags is between 1 and 4094.
            // Otherwise it is stored as 2 | 0x20000 (131074), which hides command 2.
            if (unlockFlags > 0 && unlockFlags < 4095) {
                spawnTable[1][1] = 2;
            } else {
                spawnTable[1][1] = 131074;
            }
        }
        hudValues = spawnTable[menuId];
        if (menuId == 5) {
            hudValues[1] |= 131072;
        }
        // Menu 9's third item is hidden only in gameState 10; the XOR clears the flag again when
        // the menu opens from any other state.
        if (gameState == 10 && menuId == 9) {
            hudValues[3] |= 131072;
        } else if (menuId == 9 && (hudValues[3] & 131072) != 0) {
            hudValues[3] = hudValues[3] ^ 131072;
        }
        lastMode2 = menuId;
        musicTrack = selection;
        inputDelay = SCROLL_DELAY;
        // Reading the command ids from the end of the row lets rows of any length share this code.
        cheatCode = hudValues[hudValues.length - 2];
        backLevelId = hudValues[hudValues.length - 1];
        itemCount = (hudValues.length - 3);
        // entries flagged with 0x20000 are hidden
        for (int i = 1; i <= (hudValues.length - 3); i++) {
            if ((hudValues[i] & 131072) != 0) {
                itemCount--;
                // A hidden starting selection is pushed one step forward. Because the loop keeps
                // climbing, runs of hidden entries are passed as well: with selection 2 and
                // entries 2 and 3 hidden, i=2 moves it to 3 and i=3 moves it to 4.
                if (musicTrack == i) {
                    musicTrack++;
                }
            }
        }
        // Both markers force a full rebuild on the next renderFrame, although updateScrollOffset
        // then sets lastPointerY to 1 anyway.
        dirtyFlags = -1;
        lastPointerY = -1;
        spawnCol = 5;
        updateScrollOffset();
    }

    /**
     * Draws the list of visible items into graphics (the back buffer in renderFrame) and clears
     * the screen first. It uses the same layout arithmetic as drawSelection, so the highlight
     * lands on the right row.
     */
    private static void drawMenuItems(Graphics graphics, int align) {
        SpriteRenderer.setGraphics(screenGraphics);
        screenGraphics.setClip(0, 0, 128, 160);
        screenGraphics.setColor(0xFF000000);
        screenGraphics.fillRect(0, 0, 128, 160);
        SpriteRenderer.setGraphics(screenGraphics);
        if (lastMode2 == 1) {
            textRenderer.setPalette(0);
            textRenderer.drawString(getString(TEXT_PRESS_CONTINUE), 64, 137, 3);
        }
        SpriteRenderer.setGraphics(graphics);
        // Align 8 right-aligns the text at x 108, align 4 left-aligns it at x 20, and anything
        // else centres it at x 64.
        int positionX = align == 8 ? 108 : align == 4 ? 20 : 64;
        int anchor = align | 2;
        // The list height is 10 pixels per visible row, capped at spawnCol rows; menu 5 doubles it
        // because each item takes a second line.
        int height = itemCount * 10;
        if (itemCount > spawnCol) {
            height = spawnCol * 10;
        }
        if (lastMode2 == 5) {
            height <<= 1;
        }
        // Centres the list around y 75. For example, 3 items give 80 - 15 - 5 = 60.
        int positionY = 80 - height / 2 - 5;
        if (lastMode2 == 2) {
            positionY += 12;
        } else if (lastMode2 == 3 || lastMode2 == 3) {
            positionY += 0;
        }
        // Moves the list 30 pixels up, matching the y of 30 at which renderFrame blits
        // backgroundImage onto the screen.
        positionY -= 30;
        textRenderer.setPalette(4);
        int first = 1;
        int end = hudValues.length - 2;
        // When scrolling, drawing starts at scrollStart and covers spawnCol entries; each hidden
        // entry met extends end, so spawnCol visible rows are still drawn.
        if (itemCount > spawnCol) {
            end = (first = scrollStart) + spawnCol;
            dialogX = -1;
        }
        int line = 1;
        for (int index = first; index < end; index++) {
            int item = hudValues[index];
            if ((item & 131072) != 0) {
                if (itemCount > spawnCol) {
                    end++;
                }
            } else {
                if (item == 298) {
                    textRenderer.setPalette(5);
                    // Adds the 30 pixels back so drawSelection can draw the blinking marker in
                    // screen coordinates.
                    dialogX = 30 + positionY + line * 10 - 4;
                } else if (isLocked(item)) {
                    textRenderer.setPalette(6);
                } else {
                    textRenderer.setPalette(4);
                }
                int lineY = positionY + line * 10;
                if (lastMode2 == 9) {
                    textRenderer.drawString(buildLabel(item & 65535), positionX, lineY, anchor);
                } else {
                    textRenderer.drawString(getString(item & 65535).toUpperCase(), positionX, lineY, anchor);
                }
                // Menu 5 draws the buildLabel text, such as the "< choice >" selectors, on a
                // second line under each item.
                if (lastMode2 == 5) {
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
        if (itemCount > spawnCol) {
            height = spawnCol * 10;
        }
        if (lastMode2 == 5) {
            height <<= 1;
        }
        int positionY = 80 - height / 2 - 5;
        if (lastMode2 == 2) {
            positionY += 12;
        } else if (lastMode2 == 3 || lastMode2 == 3) {
            positionY += 0;
        }
        int mode = hudValues[musicTrack];
        int visibleIndex = musicTrack;
        // Converts the array index into a visible row by discounting hidden entries above it. For
        // example, with scrollStart 3, musicTrack 5 and entry 4 hidden, visibleIndex becomes 4 and
        // row becomes 4 - 2 = 2.
        for (int j = scrollStart; j < musicTrack; j++) {
            if ((hudValues[j] & 131072) != 0) {
                visibleIndex--;
            }
        }
        int row = visibleIndex - (scrollStart - 1);
        // Frames where frameTick % 7 < 5 show the marker, so it is visible 5 frames out of 7.
        // Setting dirtyFlags keeps the repaint running every frame so the blink animates.
        if (blinkEnabled && lastMode2 == 1 && dialogX > 0 && dialogX != -1) {
            dirtyFlags = -1;
            if (frameTick % 7 < 5) {
                dialogPanel.drawParts(0, 99, dialogX, 0);
            }
        }
        int selectedY = positionY + row * 10;
        if (lastMode2 == 5) {
            // In menu 5 every row above takes two lines, so row r starts (r - 1) extra lines down.
            selectedY += (row - 1) * 10;
        }
        // Arrows appear only when the row has more than five items, at the top of the list and 58
        // pixels below it.
        if (hudValues.length - 3 > 5) {
            drawScrollArrow(SpriteRenderer.getGraphics(), 64, positionY, 3, false);
            drawScrollArrow(SpriteRenderer.getGraphics(), 64, positionY + 50 + 8, 3, true);
        }
        // Items 220, 221 and 222..249 get a description or price block below the list and a
        // multiplier line at y 42.
        if (mode == 221 || mode == 220 || (mode >= 222 && mode < 250)) {
            int price = 0;
            String s = "";
            if (mode == 221) {
                price = 30000;
            } else if (mode >= 222 && mode < 250) {
                if (mode < 226) {
                    // Ids 222..225 read every sixth stageConfig row and higher ids read
                    // consecutive rows. For example, 224 reads row ((224 - 222) >> 1) * 6 = 6,
                    // while 230 reads row (230 - 226) >> 1 = 2.
                    price = stageConfig[((mode - 222) >> 1) * 6][12] * 100;
                } else {
                    price = stageConfig[(mode - 226) >> 1][12] * 100;
                }
                // The description text is the string that follows the item's own id.
                s = buildLabel((mode + 1) & 65535);
            }
            if (!isLocked(mode)) {
                textRenderer.setPalette(0);
                if (lastMode2 == 3) {
                    int bit = musicTrack - 1;
                    // In menu 3 a set unlockFlags bit for this row replaces the description with
                    // string 167.
                    if ((unlockFlags & (1 << bit)) != 0) {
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
            if (lastMode2 != 3 && lastMode2 != 4) {
                textRenderer.drawWrappedText(s.getBytes(), SpriteRenderer.layout, positionX, 104, 0, -1, 4);
            } else {
                textRenderer.drawWrappedText(s.getBytes(), SpriteRenderer.layout, positionX, 111, 0, -1, 4);
            }
            screenGraphics.setClip(0, 0, 128, 160);
            s = getString(198) + getString(45) + formatNumber(multiplier) + getString(46);
            textRenderer.drawString(s, positionX, 42, 6);
        }
        // Locked items in menus 2, 3, 5 and 6 are highlighted in palette 2; everything else uses
        // palette 7.
        if (((2 <= lastMode2 && lastMode2 <= 3) || lastMode2 == 5 || lastMode2 == 6) && isLocked(mode)) {
            textRenderer.setPalette(2);
        } else {
            textRenderer.setPalette(7);
        }
        if (lastMode2 == 2) {
            SpriteRenderer.instances[16].drawParts(musicTrack - 1, 41, 49, 0);
        }
        if (lastMode2 == 5) {
            // The clip limits the full-screen fill to a 10-pixel band, which becomes the bar
            // behind the redrawn label. In menu 5 the band sits on the item's second line.
            screenGraphics.setClip(0, selectedY + 5, 128, 10);
            screenGraphics.setColor(0xFF003300);
            screenGraphics.fillRect(0, 0, 128, 160);
            textRenderer.drawString(buildLabel(mode & 65535), positionX + 7, selectedY + 10, anchor);
        } else if (lastMode2 == 9) {
            screenGraphics.setClip(0, selectedY - 5, 128, 10);
            screenGraphics.setColor(0xFF003300);
            screenGraphics.fillRect(0, 0, 128, 160);
            textRenderer.drawString(buildLabel(mode & 65535), positionX + 7, selectedY, anchor);
        } else {
            screenGraphics.setClip(0, selectedY - 5, 128, 10);
            screenGraphics.setColor(0xFF003300);
            screenGraphics.fillRect(0, 0, 128, 160);
            textRenderer.drawString(getString(mode & 65535).toUpperCase(), positionX + 7, selectedY, anchor);
        }
        if (blinkEnabled && lastMode2 == 1 && dialogX > 0 && dialogX != -1) {
            dirtyFlags = -1;
            if (frameTick % 7 < 5) {
                dialogPanel.drawParts(0, 106, dialogX, 0);
            }
        }
        // Restores the full clip so the cursor sprite and later drawing are not cut off.
        screenGraphics.setClip(0, 0, 128, 160);
        if (lastMode2 == 5) {
            SpriteRenderer.instances[24].drawParts(6, positionX - 10, selectedY + 5, 0);
            return;
        }
        SpriteRenderer.instances[24].drawParts(6, positionX - 10, selectedY - 5, 0);
    }

    /**
     * Returns the upper-cased display text for id. Some ids get an on/off suffix or are replaced
     * by a "< value >" selector built from pickups.
     */
    private static String buildLabel(int id) {
        String str = getString(id);
        if (id == 35) {
            str += ": " + getString(initDone ? 36 : 37);
        }
        if (id == 26) {
            str += ": " + getString(fading ? 36 : 37);
        }
        // "\\2" and "\\<n>" switch the text palette
        if (id == 219) {
            // Locked choices are prefixed with the \2 palette switch, and the trailing backslash
            // plus the current palette index restores the colour after the name.
            int levelId = 222 + (pickups[1] << 1);
            int paletteIndex = textRenderer.paletteIndex;
            str = "< " + (isLocked(levelId) ? "\\2" : "") + getString(levelId) + "\\" + paletteIndex + " >";
        }
        if (id == 214) {
            int menuEntry = 175 + pickups[2];
            int paletteIndex = textRenderer.paletteIndex;
            str = "< " + (isLocked(menuEntry) ? "\\2" : "") + getString(menuEntry) + "\\" + paletteIndex + " >";
        }
        if (id == 215) {
            int weaponId = 175 + pickups[3];
            int paletteIndex = textRenderer.paletteIndex;
            str = "< " + (isLocked(weaponId) ? "\\2" : "") + getString(weaponId) + "\\" + paletteIndex + " >";
        }
        if (id == 216) {
            str = "< " + getString(217 + pickups[4]) + " >";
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
        // Paged text menus 11 to 14 move silently, and no sound plays while initDone is false.
        if ((inputBits & 0x404) != 0) {
            if (!(lastMode2 == 14 || lastMode2 == 11 || lastMode2 == 12 || lastMode2 == 13 || !initDone)) {
                playSound(3);
            }
            // Moves up, wrapping from item 1 to the last item and skipping entries with bit
            // 0x20000 or 0x80000 set (655360 is their union). At least one item must lack both
            // bits, or this loop never ends.
            do {
                musicTrack--;
                if (musicTrack <= 0) {
                    musicTrack = hudValues.length - 3;
                }
            } while ((hudValues[musicTrack] & 655360) != 0);
            updateScrollOffset();
            inputDelay = 0;
        } else if ((inputBits & 0x900) != 0) {
            if (!(lastMode2 == 14 || lastMode2 == 11 || lastMode2 == 12 || lastMode2 == 13 || !initDone)) {
                playSound(3);
            }
            do {
                musicTrack++;
                if (musicTrack > hudValues.length - 3) {
                    musicTrack = 1;
                }
            } while ((hudValues[musicTrack] & 655360) != 0);
            updateScrollOffset();
            inputDelay = 0;
        } else if ((inputBits & 0x2040) != 0) {
            if (lastMode2 == 5) {
                lastPointerY = -1;
                // Cycles slot musicTrack forward, skipping value 2 and any value that makes slots
                // 2 and 3 equal. For example, with pickups[2]=1 and pickups[3]=3, editing slot 2
                // goes to 2, then 3, which matches slot 3, then 0.
                pickups[musicTrack] = (pickups[musicTrack] + 1) % channelPriority[musicTrack];
                if (pickups[musicTrack] == 2) {
                    pickups[musicTrack] = (pickups[musicTrack] + 1) % channelPriority[musicTrack];
                }
                if (pickups[2] == pickups[3]) {
                    pickups[musicTrack] = (pickups[musicTrack] + 1) % channelPriority[musicTrack];
                }
                if (pickups[musicTrack] == 2) {
                    pickups[musicTrack] = (pickups[musicTrack] + 1) % channelPriority[musicTrack];
                }
            }
            inputDelay = 0;
        } else if ((inputBits & 0x1010) != 0) {
            if (lastMode2 == 5) {
                lastPointerY = -1;
                pickups[musicTrack] = ((pickups[musicTrack] - 1) + channelPriority[musicTrack]) % channelPriority[musicTrack];
                if (pickups[musicTrack] == 2) {
                    pickups[musicTrack] = (pickups[musicTrack] - 1) % channelPriority[musicTrack];
                }
                if (pickups[2] == pickups[3]) {
                    pickups[musicTrack] = ((pickups[musicTrack] - 1) + channelPriority[musicTrack]) % channelPriority[musicTrack];
                }
                if (pickups[musicTrack] == 2) {
                    pickups[musicTrack] = (pickups[musicTrack] - 1) % channelPriority[musicTrack];
                }
            }
            inputDelay = 0;
        }
        // Back runs the menu's back command; inside a paged text it also rewinds to page 0.
        if ((inputBits & 0x8000) != 0) {
            if (inputMode != 0) {
                lastPointerY = -1;
                dirtyFlags = -1;
                handleCommand(backLevelId);
                inputMode = 0;
                return;
            }
            handleCommand(backLevelId);
        } else if (((inputBits & 0x10000) != 0) || ((inputBits & 0x4020) != 0)) {
            if (initDone) {
                playSound(2);
            }
            if (lastMode2 == 14 || lastMode2 == 11 || lastMode2 == 12 || lastMode2 == 13) {
                lastPointerY = -1;
                dirtyFlags = -1;
                // In paged text, confirm turns to the next page, wrapping after inputTimer pages.
                if (inputMode < inputTimer - 1) {
                    inputMode = (byte) (inputMode + 1);
                } else {
                    inputMode = 0;
                }
            } else {
                handleCommand(cheatCode);
            }
        }
    }

    /**
     * Picks scrollStart so the highlighted item sits mid-window with up to spawnCol / 2 visible
     * items on each side. Near the bottom the window shifts up to keep spawnCol rows filled.
     */
    private static void updateScrollOffset() {
        int stopCurrentSoundTypes = spawnCol / 2;
        if (itemCount > spawnCol) {
            int upItemsCount = 0;
            int itemIndex = musicTrack - 1;
            while (itemIndex > 0 && upItemsCount < stopCurrentSoundTypes) {
                if ((hudValues[itemIndex] & 131072) == 0) upItemsCount++;
                itemIndex--;
            }
            // topItemIndex is the first index of the upper half-window, or 1 when fewer than two
            // visible items lie above.
            int topItemIndex = itemIndex + 1;

            int downItemsCount = 0;
            itemIndex = musicTrack + 1;
            while (itemIndex <= hudValues.length - 3 && downItemsCount < stopCurrentSoundTypes) {
                if ((hudValues[itemIndex] & 131072) == 0) downItemsCount++;
                itemIndex++;
            }

            // A shortage of items below moves the window up. For example, with 8 items and
            // musicTrack 8, the top is 6 and downItemsCount is 0, so scrollStart = 6 - 2 = 4,
            // showing rows 4 to 8.
            int scrollOffset = stopCurrentSoundTypes - downItemsCount;

            scrollOffset = topItemIndex - scrollOffset;
            if (scrollOffset != scrollStart) {
                scrollStart = scrollOffset;
                lastPointerY = 1;
            }
        } else {
            scrollStart = 1;
        }
        lastPointerY = 1;
    }

    /**
     * Releases resources and saves progress, then, except in gameState 2, restarts scene 3 on a
     * cleared black screen.
     */
    private static void initMenu() {
        releaseAll();
        releaseSprites();
        saveProgress();
        if (gameState != 2) {
            frameCount = -1;
            spawnTimer = 0;
            setScene(3);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
        }
    }

    /**
     * Runs command cmd, using only its low 16 bits so that flag bits such as 0x20000 are ignored.
     * Most cases open a menu with pushMode, change a setting, or pick a mode and enter scene 6.
     */
    private static void handleCommand(int cmd) {
        int id;
        switch (id = cmd & 65535) {
            // Starts selectedLevel in hardMode, using the mode stored in column 0 of its
            // stageConfig row.
            case 2:
                hardMode = true;
                levelIndex = selectedLevel;
                setMode(stageConfig[levelIndex][0]);
                setScene(6);
                break;
            // Where this command leads depends on the open menu and on whether bossDefeated is
            // set.
            case 3:
                if (lastMode2 == 7) {
                    pushMode(21);
                    return;
                } else if (!bossDefeated) {
                    pushMode(24);
                    hardMode = true;
                    return;
                } else {
                    pushMode(3);
                    return;
                }
            case 4:
                pushMode(24);
                musicTrack = 1;
                return;
            case 5:
                pushMode(6);
                return;
            case 6:
                pushMode(22);
                return;
            case 7:
                pushMode(10);
                return;
            case 8:
                inputMode = 0;
                // Command 8 opens a 21-page text running from string 276 to 296; commands 32 to 34
                // set up shorter paged texts the same way.
                flagBits = 276;
                inputTimer = 21;
                pushMode(14);
                return;
            case 9:
                pushMode(15);
                musicTrack = 2;
                updateScrollOffset();
                return;
            case 10:
                clearKeys();
                popState();
                dirtyFlags = -1;
                fireHeld2 = true;
                return;
            case 11:
                pushMode(19);
                musicTrack = 2;
                updateScrollOffset();
                return;
            case 12:
                pushMode(18);
                musicTrack = 2;
                updateScrollOffset();
                return;
            // Command 20's effect depends entirely on the open menu. In menu 0 it also turns
            // initDone on before leaving for scene 5.
            case 20:
                if (lastMode2 == 0) {
                    initDone = true;
                    playSound(0);
                    setScene(5);
                    drawTransition(screenGraphics, 44, 44);
                    return;
                } else if (lastMode2 == 21) {
                    dialogY = 1;
                    subState = 70;
                    setMode(18);
                    setScene(6);
                    return;
                } else if (lastMode2 == 19 || lastMode2 == 20) {
                    lastLevel = -1;
                    if (!hasSaved) {
                        if (difficulty == -1 || lastMenu == 12 || lastMenu == 9) {
                            setMode(lastMenu);
                        } else {
                            setMode(difficulty);
                        }
                    } else {
                        setMode(lastMenu);
                    }
                    setScene(6);
                    restartLevel();
                    return;
                } else if (lastMode2 == 15) {
                    setScene(0);
                    return;
                } else if (lastMode2 == 18) {
                    if (difficulty == 20) {
                        clearKeys();
                        hasSaved = true;
                        gameOver = true;
                        unlockItems();
                        lastMenu = difficulty;
                        difficulty = -1;
                        stopSound();
                        dirtyFlags = -1;
                        lastPointerY = -1;
                        isBoss = true;
                    } else if (difficulty == 18) {
                        levelStartScore = score;
                    }
                    drawTransition(screenGraphics, 44, 44);
                    initMenu();
                    lastMenu = -1;
                    return;
                } else if (lastMode2 == 23) {
                    resetGameState();
                    saveProgress();
                    popState();
                    return;
                } else if (lastMode2 == 24) {
                    bossDefeated = true;
                    if (hardMode) {
                        pushState();
                    }
                    levelIndex = 0;
                    setMode(levelIndex);
                    setScene(6);
                    return;
                }
                break;
            // In menu 0, command 21 turns initDone off; elsewhere it mostly returns with popState.
            case 21:
                if (lastMode2 == 0) {
                    initDone = false;
                    setScene(5);
                    drawTransition(screenGraphics, 44, 44);
                    return;
                } else if (lastMode2 == 24 && hardMode) {
                    bossDefeated = true;
                    pushMode(3);
                    return;
                } else if (lastMode2 == 20) {
                    initMenu();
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
                pushMode(17);
                return;
            case 26:
                lastPointerY = -1;
                fading = !fading;
                return;
            case 28:
                pushState();
                gameState2 = 3;
                setScene(12);
                return;
            case 29:
                pushMode(9);
                return;
            case 30:
                pushMode(23);
                musicTrack = 2;
                updateScrollOffset();
                return;
            case 32:
                inputMode = 0;
                flagBits = 204;
                inputTimer = 5;
                pushMode(11);
                return;
            case 33:
                inputMode = 0;
                flagBits = 209;
                inputTimer = 3;
                pushMode(12);
                return;
            case 34:
                inputMode = 0;
                flagBits = 212;
                inputTimer = 2;
                pushMode(13);
                return;
            case 35:
                lastPointerY = -1;
                initDone = !initDone;
                if (!initDone) {
                    stopSound();
                    return;
                } else {
                    playSound(5);
                    return;
                }
            case 38:
                dirtyFlags = -1;
                fireHeld2 = true;
                // Outside menus 2 and 3 this returns to the previous state; inside them it reopens
                // menu 1.
                setKeyLock(2);
                if (lastMode2 != 2 && lastMode2 != 3 && lastMode2 != 3) {
                    popState();
                    return;
                }
                pushMode(1);
                lastLevel = -1;
                return;
            // The usual confirm command: it re-dispatches the highlighted item's own id.
            case 39:
                handleCommand(hudValues[musicTrack]);
                return;
            case 214:
            case 215:
            case 216:
            case 219: {
                // Turns the menu 5 choices into a start: slot 1 picks every sixth stage row, and
                // slot 4 gives cameraMode 4 or 8.
                levelIndex = (byte) (pickups[1] * 6);
                cameraMode = (byte) (1 << (pickups[4] + 2));
                int first = pickups[2];
                int second = pickups[3];
                if (levelIndex < maxRun && (first < maxAttempts || second < maxAttempts)) {
                    // Each term is 1 << slot only when the slot is below maxAttempts. For example,
                    // with maxAttempts 3 and slots 1 and 3, the mask is 2 | 0 = 2. The start
                    // happens only if levelIndex < maxRun and at least one slot qualifies.
                    activeMask = (1 - first / maxAttempts) * (1 << first) | (1 - second / maxAttempts) * (1 << second);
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
                    pickups[cnt] = 0;
                }
                // Slots 2 and 3 start as 0 and 1, so the distinct-value rule enforced by
                // handleMenuInput holds from the start.
                pickups[3] = 1;
                pushMode(5);
                return;
            case 221:
                if (!isLocked(id)) {
                    // dialogY is set to 1 by confirm in menu 21; after that, command 221 goes
                    // straight to mode 18 instead of menu 7.
                    if (dialogY == 1) {
                        pushState();
                        setMode(18);
                        setScene(6);
                        return;
                    }
                    pushMode(7);
                    return;
                }
                break;
            case 222:
            case 224:
                if (!isLocked(id)) {
                    // 222 opens menu 3 and 224 opens menu 4.
                    pushMode(3 + ((id - 222) >> 1));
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
                    hardMode = true;
                    // Even ids map to stage rows 0 to 11. For example, 226 gives row 0 and 248
                    // gives row 11.
                    levelIndex = (byte) ((id - 226) >> 1);
                    setMode(stageConfig[levelIndex][0]);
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
        if ((hudValues[0] & 65535) != 44) {
            textRenderer.setPalette(4);
            if (lastMode2 == 0) {
                textRenderer.drawString(getString(hudValues[0] & 65535).toUpperCase().getBytes(), 64, 34, 3);
            }
        }
        SpriteRenderer.setGraphics(screenGraphics);
    }

    /**
     * Advances inputDelay before input handling, so a move made this frame leaves it at 0.
     */
    private static void tickInput() {
        inputDelay++;
        handleMenuInput();
    }

    /**
     * Draws one menu frame. The back buffer is rebuilt only when lastPointerY is nonzero, and the
     * screen is repainted only when dirtyFlags is nonzero.
     */
    private static void renderFrame() {
        if (frameCount == -1) {
            frameCount = 0;
        }
        // Rebuilding the list also forces a screen repaint, because the new buffer must be
        // blitted.
        if (lastPointerY != 0) {
            drawMenuBackground(backBufferGraphics);
            drawMenuItems(backBufferGraphics, 4);
            lastPointerY = 0;
            dirtyFlags = -1;
        }
        if (dirtyFlags != 0) {
            drawMenuFrame(screenGraphics);
            dirtyFlags = 0;
            // Menus other than 0 draw their title on the screen at y 10, above the blitted list;
            // title id 44 means no title.
            if ((hudValues[0] & 65535) != 44 && lastMode2 != 0) {
                textRenderer.setPalette(4);
                textRenderer.drawString(getString(hudValues[0] & 65535).toUpperCase().getBytes(), 64, 10, 3);
            }
            // The clip confines the back-buffer blit to the band from y 30 to y 130.
            screenGraphics.setClip(0, 30, 128, 100);
            screenGraphics.drawImage(backgroundImage, 0, 30, 0);
            if (lastMode2 == 14 || lastMode2 == 11 || lastMode2 == 12 || lastMode2 == 13) {
                // Paged text draws the current page with names appended on two pages, puts the
                // MIDlet-Version property in place of "~", and returns before drawSelection, so no
                // cursor appears.
                String s = new String(getString(flagBits + inputMode % inputTimer));
                if (flagBits + inputMode % inputTimer == 295) {
                    s = s + "\nAlex Morgan\nJamie Reed\nChris Parker\nSam Taylor";
                } else if (flagBits + inputMode % inputTimer == 296) {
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
}

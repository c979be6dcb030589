/*
 * Runs a tile-based scrolling game on a Nokia full-screen canvas, and nearly all of its state
 * lives in static fields that every method reads and writes. Each frame, tick advances the
 * counters and sends input either to updateStateMachine or to handleInput3; updateFrame then moves
 * the player and the boxSprite linked list and recomputes the per-frame flags. Drawing in
 * renderFrame2 first brings a 13-column ring-buffered background in line with scrollX and blits it
 * into the 128x99 play window at y 29. It then draws sprites, flushes the tiles queued by
 * fillTileRegion, and adds overlays and the HUD. A separate 143x110 wrapping buffer (createBuffer,
 * updateView, drawBuffer) redraws only the strips of mapCells that scroll into view.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * DIR_OFFSET_X and dirY are paired by index into eight x/y unit offsets: index 0 is (-1,0),
     * and each later index steps through the neighbours in turn, with index 2 at (0,-1) and index
     * 6 at (0,1).
     */
    public static final byte[] DIR_OFFSET_X = {-1, -1, 0, 1, 1, 1, 0, -1};
    public static final byte[] dirY = {0, -1, -1, -1, 0, 1, 1, 1};
    /**
     * Indexed by currentWeapon; updateWeapon keeps reloading until ammoCounts reaches this value,
     * so it acts as each weapon's loaded capacity.
     */
    public static final int[] chanceWeights = {4, 2, 1, 1};
    /**
     * Indexed by currentWeapon; updateWeapon and updateStateMachine load it into bonusTimer as the
     * frame delay before the next round moves from reserve to loaded.
     */
    public static final int[] enemyTypes = {6, 8, 0, 17};
    public static boolean levelDone = false;
    public static boolean failed = false;
    public static boolean paused = false;
    public static boolean leftHeld = false;
    public static int distance = 0;
    public static int hudX = 50;
    public static int bonusCount = 0;
    public static GameCanvas instance;
    public static int frameTick;
    public static int hitCount;
    public static int shakeTicks;
    public static int shakeX;
    public static int shakeY;
    public static byte[][] tileData;
    public static int cameraX;
    public static int cameraY;
    public static int cameraX2;
    public static int ammo;
    public static int gameTimer;
    public static int reserveAmmo;
    public static int scrollOffset;
    public static int stageTimer;
    public static int scrollX;
    public static int scrollY;
    public static int accelX;
    public static int cursorY;
    public static int targetX;
    public static int messageTimer;
    public static int flashTimer;
    public static int downNumber;
    public static String errorMessage;
    public static int coinTotal;
    public static int coinCount;
    public static SpriteRenderer renderer;
    public static int scoredCount;
    public static int ammoMask;
    /**
     * Only slot 4 is used here: updateStateMachine counts successful rounds in itemCounts[4] and
     * compares them with requiredCount.
     */
    public static int[] itemCounts = new int[5];
    public static int[] itemLimits = new int[5];
    public static int cooldownTimer;
    public static int inputFlags;
    public static int pendingBonus;
    public static int bestScore;
    public static boolean awaitingConfirm;
    public static int bonusTimer;
    public static boolean isDrawingHud;
    public static boolean enemyInView;
    public static boolean actionPending2;
    public static boolean fading;
    public static int currentWeapon;
    /**
     * ammoCounts holds the loaded rounds per weapon and weaponAmmo the reserve, and reloading
     * moves one round at a time from weaponAmmo to ammoCounts.
     */
    public static int[] ammoCounts = new int[4];
    public static int[] weaponAmmo = new int[4];
    public static int score;
    /**
     * Cleared and rebuilt every frame by updateFrame from each live kind-2 sprite's stats[4], so
     * that stat must stay within 0..2.
     */
    public static boolean[] slotUsed = new boolean[3];
    public static boolean exitRequested;
    public static boolean facingLeft;
    /**
     * Reset to 0 when facingLeft changes on a weapon switch, then counted back up to 48 by
     * updateWeapon, one step per call.
     */
    public static int blinkTimer = 48;
    public static int currentTime;
    public static int lastSector = -1;
    public static int gameState;
    public static int subState;
    public static int difficulty;
    public static int lastEvent;
    public static int bulletCount;
    public static Sprite targetSprite;
    public static Sprite baseSprite;
    public static Sprite player;
    public static Sprite cursorSprite;
    public static int requiredCount;
    /**
     * Queue of tiles for drawMarkedTiles, laid out [row][column] over the 13x9 cells of the play
     * window. A value of 0 means empty; any other value is tileId + 1.
     */
    public static byte[][] gridCells = new byte[9][13];
    /**
     * Set whenever fillTileRegion queues cells, so drawMarkedTiles can skip its 117-cell scan on
     * frames with nothing queued.
     */
    public static boolean musicPlaying;
    /**
     * Ring-buffer state for drawScrollingMap: bgColumn is the map column at the left edge of the
     * drawn area, bgDrawnX is that column's pixel x, and bgRingColumn is the buffer slot (0..12)
     * that holds it.
     */
    public static int bgColumn = 0;
    public static int bgScrollX = 0;
    public static int bgDrawnX = 0;
    public static int bgRingColumn = 0;
    public static boolean forceRedraw = false;
    /**
     * bossHp is used as the step number of updateStateMachine's round sequence (0..7), not as a
     * health value.
     */
    public static int bossHp = 0;
    public static int bossMaxHp = 0;
    /**
     * In step 4, bossState counts up to at most 48 while the action keys are released and down
     * while they are held; cursorPos follows it.
     */
    public static int bossState = 0;
    public static int cursorPos = 0;
    public static int lineStartX = 0;
    public static int lineStartY = 0;
    public static int lineEndX = 0;
    public static int lineEndY = 0;
    public static byte levelIndex;
    public static SpriteRenderer backdrop;
    public static boolean dialogOpen;
    public static boolean dialogDone;
    public static int currentPlay = -1;
    public static int columnCount;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] mapCells;
    /**
     * Pixel scroll position fed to drawBuffer, which wraps it modulo the 143x110 buffer size.
     */
    public static int bufferX = 0;
    public static int bufferY = 0;
    public static boolean hardMode;
    public static int messageId;
    public static Graphics screenGraphics;
    public static Graphics backBufferGraphics;
    public static Image backgroundImage;
    public static int drawX;
    public static int drawY;
    /**
     * Map cell of the last updateView call; -1 in both forces a full redraw on the next call.
     */
    public static int lastCellX;
    public static int lastCellY;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int dirtyFlags;
    public static int bonus;
    public static int pendingValue;
    public static int pendingState;
    public static int heldKeys;
    public static int inputBits;
    public static int inputBitsPrev;
    public static Sprite boxSprite;
    public static Sprite candidate;
    /**
     * tick nulls the first actorCount entries at the start of every frame.
     */
    public static Sprite[] actors = new Sprite[20];
    public static Sprite bossActor;
    public static int actorCount;

    /**
     * Queues every 11-pixel cell that the rectangle bounds {left, top, right, bottom} touches,
     * after shifting it by the scroll, so drawMarkedTiles repaints those cells this frame. The
     * area is clipped to the 13x9 grid, and anything starting right of x 143 or below y 99 is
     * ignored.
     */
    public static void fillTileRegion(int tileId, short[] bounds) {
        // Stored plus one so that 0 in gridCells can mean an empty cell.
        tileId++;
        int left = bounds[0];
        int top = bounds[1];
        int right = bounds[2];
        int bottom = bounds[3];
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
        musicPlaying = true;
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
     * is drawn once. Because renderFrame2 calls this after the sprites, these tiles are drawn over
     * them.
     */
    private static void drawMarkedTiles() {
        if (!musicPlaying) {
            return;
        }
        int drawY2 = 29;
        int baseCol = scrollX / 11;
        int row = 0;
        while (row < 9) {
            // Each row starts at minus the sub-cell scroll, so column 0 lines up with the partly
            // visible left cell.
            int drawX2 = -(scrollX % 11);
            for (int col = 0; col < 13; col++) {
                byte tile = gridCells[row][col];
                if (tile > 0) {
                    // The map column wraps by columnCount, so columnCount must be positive. Screen
                    // y starts at 29, the top of the play window, less scrollY.
                    drawCell((baseCol + col) % columnCount, row + 1, drawX2 + 0, drawY2 - scrollY, tile);
                    gridCells[row][col] = 0;
                }
                drawX2 += 11;
            }
            drawY2 += 11;
            row++;
        }
        musicPlaying = false;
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
     * one or two clipped pieces. Only newly exposed columns are redrawn, unless forceRedraw is set
     * or the jump is 13 columns or more.
     */
    private static void drawScrollingMap() {
        Graphics g = screenGraphics;
        SpriteRenderer.setGraphics(backBufferGraphics);
        bgScrollX = scrollX;
        boolean redrawAll = forceRedraw;
        if (!redrawAll) {
            // delta is how far the view has moved from the drawn left edge.
            int delta = bgScrollX - bgDrawnX;
            if (delta < 0) {
                // Moving left rounds up to whole columns: delta -5 gives (5+10)/11 = 1 column, and
                // delta -12 gives 2.
                int steps = (-delta + 10) / 11;
                // A jump of a full ring or more cannot be patched column by column, so everything
                // is redrawn instead.
                if (steps >= 13) {
                    redrawAll = true;
                } else {
                    bgColumn -= steps;
                    bgDrawnX -= steps * 11;
                    if (bgColumn < 0) {
                        bgColumn += columnCount;
                    }
                    bgRingColumn -= steps;
                    if (bgRingColumn < 0) {
                        bgRingColumn += 13;
                    }
                    drawBackgroundColumns(bgColumn, steps);
                }
            } else if (delta > 15) {
                int steps = (delta - 1) / 11;
                if (steps >= 13) {
                    redrawAll = true;
                } else {
                    bgColumn += steps;
                    bgDrawnX += steps * 11;
                    if (bgColumn >= columnCount) {
                        bgColumn -= columnCount;
                    }
                    bgRingColumn += steps;
                    if (bgRingColumn >= 13) {
                        bgRingColumn -= 13;
                    }
                    // The new columns are the last steps of the 13 now covered, counted from the
                    // new bgColumn.
                    drawBackgroundColumns(bgColumn + 13 - steps, steps);
                }
            }
        }
        if (redrawAll) {
            // Java's % keeps the sign, so a negative scroll is pulled back into 0..columnCount-1
            // on the next line.
            bgColumn = bgScrollX / 11 % columnCount;
            if (bgColumn < 0) {
                bgColumn += columnCount;
            }
            bgDrawnX = bgColumn * 11;
            bgRingColumn = 0;
            drawBackgroundColumns(bgColumn, 13);
        }
        // offset is the ring-buffer x that maps to screen x 0: the slot of the left edge plus the
        // drift since it was drawn, wrapped back by 143.
        int base = bgRingColumn * 11;
        int offset = bgRingColumn * 11 - bgDrawnX + bgScrollX;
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
        forceRedraw = false;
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
        drawX = -1;
        drawY = -1;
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
        int oldCellX = drawX / 11;
        int oldCellY = drawY / 11;
        // Within the same cell nothing new is exposed, so only the pixel position is recorded.
        if (cellX == lastCellX && cellY == lastCellY) {
            drawX = newX;
            drawY = newY;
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
            int leftCellX = newX >= drawX ? oldCellX : cellX;
            int topCellY = newY >= drawY ? oldCellY : cellY;
            int rightCellX = cellX + oldCellX - leftCellX;
            int bottomCellY = cellY + oldCellY - topCellY;
            int rightX = drawX < newX ? leftCellX + 13 : leftCellX;
            int rightW = rightX - leftCellX + rightCellX;
            // If a strip's bounds coincide while the view moved, one bound is nudged so the range
            // covers one column rather than none.
            if (rightX == rightW) {
                if (newX > drawX) {
                    rightX--;
                } else if (newX < drawX) {
                    rightW++;
                }
            }
            int bottomY = drawY <= newY ? bottomCellY : topCellY;
            // First redraw: the column strip, spanning 10 rows.
            redrawTileRect(rightX, bottomY, rightW, bottomY + 10);
            int leftX = rightCellX;
            int leftW = leftCellX + 13;
            int leftH = drawY < newY ? topCellY + 10 : topCellY;
            int bottomRightH = drawY < newY ? bottomCellY + 10 : bottomCellY;
            if (leftH == bottomRightH) {
                if (newY > drawY) {
                    leftH--;
                } else if (newY < drawY) {
                    bottomRightH++;
                }
            }
            // Second redraw: the row strip, handled with the same one-row widening rule.
            redrawTileRect(leftX, leftH, leftW, bottomRightH);
        }
        // Recording the cell and pixel position here is what lets the next call compare against
        // this frame.
        lastCellX = cellX;
        lastCellY = cellY;
        drawX = newX;
        drawY = newY;
    }

    /**
     * Draws the map cells in the half-open range [x1,x2) x [y1,y2) into the wrapping buffer. Only
     * the upper bounds are clamped to the map size, and an empty range returns early.
     */
    private static void redrawTileRect(int x1, int y1, int x2, int y2) {
        if (x2 > mapWidth) {
            x2 = mapWidth;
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
                // mapCells is row-major with mapWidth cells per row; & 0xff reads the byte as a
                // tile id from 0 to 255.
                int tile = mapCells[y * mapWidth + x] & 0xff;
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
        // Anchor 20 is TOP|LEFT, so (destX, destY) is the image's top-left corner.
        screenGraphics.drawImage(bufferImage, destX, destY, 20);
    }

    /**
     * Builds one frame in a fixed order: background, sprites, queued tiles, player, shake cleanup,
     * overlay or board, target hint, HUD, message and final overlay. Later steps draw over earlier
     * ones.
     */
    private static void renderFrame2() {
        drawScrollingMap();
        screenGraphics.setClip(0, 29, 128, 99);
        Sprite sprite = boxSprite;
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
        // The player is drawn here only when both player.next and altUnit are null.
        if (player != null && player.next == null && player.altUnit == null) {
            player.draw(screenGraphics);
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
        // Uses the same condition as tick's choice of updateStateMachine over handleInput3, so the
        // state overlay is drawn exactly when that state machine runs.
        if (difficulty == 4 || subState == 14 || subState == 15) {
            drawStateOverlay(screenGraphics);
        } else {
            drawBoard(screenGraphics);
        }
        if (currentPlay != 2 && difficulty != 5 && difficulty != 18 && difficulty != 4) {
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
        drawMessage2();
        drawOverlay(screenGraphics, 12, 44);
    }

    /**
     * Advances the world by one frame. The player moves first, then every boxSprite advances
     * before any of them runs update, so all updates see this frame's advanced positions.
     * Afterwards the target, slot, exit, partner and enemy-in-view flags are recomputed from
     * scratch.
     */
    private static void updateFrame() {
        updatePlayer();
        Sprite sprite = boxSprite;
        while (sprite != null) {
            sprite.advance();
            sprite = sprite.next;
        }
        // A second pass over the list, so update always runs after every sprite's advance.
        sprite = boxSprite;
        while (sprite != null) {
            sprite.update();
            sprite = sprite.next;
        }
        cursorSprite.update();
        updateFlags();
        targetSprite = findClosestSprite(false);
        sprite = boxSprite;
        // These flags hold only for the current frame, so they are cleared before the scan sets
        // them again.
        for (int i = 0; i < 3; i++) {
            slotUsed[i] = false;
        }
        exitRequested = false;
        enemyInView = false;
        while (sprite != null) {
            boolean active = sprite.active;
            if (sprite.kind == 2 && active && sprite.alive) {
                if ((sprite.isDefensive() && sprite.stats[25] != 0) || sprite.state == 8) {
                    // Marks the slot named by stats[4] when the sprite is defensive with stats[25]
                    // set, or when it is in state 8.
                    slotUsed[sprite.stats[4]] = true;
                }
                // Links the player to a live kind-2 sprite that shares its stats[4], unless the
                // current partner already shares it. canChase is set to the opposite of that
                // sprite's isActive.
                if (player != null && player.state != 3 && sprite.stats[4] == player.stats[4]
                        && (player.partner == null || player.partner.stats[4] != player.stats[4])) {
                    player.partner = sprite;
                    Sprite.canChase = !sprite.isActive();
                }
            }
            if (sprite.kind == 6 && active) {
                exitRequested = true;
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
     * (stats[12]) and its stats[29] flag. The new Sprite is not kept directly; the method
     * configures and returns whatever candidate holds afterwards.
     */
    private static Sprite spawnEntity(int kind, int i2, int i3, int i4) {
        short[] data = Sprite.createSpawnData(kind, i2, i3);
        new Sprite(data);
        switch (kind) {
            case 2:
                // A negative i4 asks for a random tier from randomInt(4).
                if (i4 < 0) {
                    i4 = randomInt(4);
                }
                // Tiers 2 and 3 set stats[29] to 1, except when difficulty is 3, where it stays 0.
                if (difficulty == 3) {
                    candidate.stats[29] = 0;
                } else {
                    candidate.stats[29] = (short) (i4 >= 2 ? 1 : 0);
                }
                // Each tier draws stats[12] from its own range; tier 3 is fixed at 250. For
                // example, tier 1 gives a value in 125..184.
                switch (i4) {
                    case 0:
                        candidate.stats[12] = (short) randomRange(85, 124);
                        break;
                    case 1:
                        candidate.stats[12] = (short) randomRange(125, 184);
                        break;
                    case 2:
                        candidate.stats[12] = (short) randomRange(185, 249);
                        break;
                    case 3:
                        candidate.stats[12] = 250;
                        break;
                    default:
                        break;
                }
                // On stages whose stageConfig entry 13 is neither 2048 nor 2, any difficulty other
                // than 0 forces stats[29] to 1 whatever the tier.
                if (stageConfig[levelIndex][13] != 2048 && stageConfig[levelIndex][13] != 2 && difficulty != 0) {
                    candidate.stats[29] = 1;
                }
                // Each kind-2 spawn adds to exactly one of the two counters, chosen by the final
                // stats[29].
                if (candidate.stats[29] == 1) {
                    Sprite.trackedCount++;
                } else {
                    Sprite.enemyCount++;
                }
                playSound(-2);
                break;
            case 6:
                playSound(-2);
                break;
            default:
                break;
        }
        return candidate;
    }

    /**
     * Repeated requests for the current pending state are ignored, so the value from the first
     * request is kept. Setting state 3 with 5 and then state 3 with 9 leaves pendingValue at 5.
     */
    private static void setPendingState(int newState, int newValue) {
        if (pendingState == newState) {
            return;
        }
        pendingState = newState;
        pendingValue = newValue;
    }

    /**
     * Runs one game step. It bumps the frame counters and clears the per-frame input bits and
     * actors, then, unless difficulty is -1, routes input and runs updateFrame. It then handles
     * the dialog exit and the 0x8000 key before calling updateState.
     */
    private static void tick() {
        frameTick++;
        currentTime++;
        updateMessage();
        // The low four bits of inputFlags are rebuilt every frame by updateStateMachine, so they
        // are cleared first.
        inputFlags &= ~0xF;
        actionPending2 = false;
        // Only the first actorCount slots are cleared.
        for (int i = 0; i < actorCount; i++) {
            actors[i] = null;
        }
        if (difficulty != -1) {
            if (difficulty == 4 || subState == 14 || subState == 15) {
                updateStateMachine();
            } else {
                handleInput3();
            }
            updateFrame();
            // Leaving the dialog switches to scene 9 and returns at once, which skips the
            // bulletCount step and updateState for this frame.
            if (dialogOpen && (inputBits & 0x10000) != 0 && difficulty != 11) {
                setScene(9);
                return;
            }
            dialogDone = canSwitchMode();
        }
        // bulletCount falls by 2 per frame while it is above lastEvent, so it can end one below
        // it.
        if (lastEvent < bulletCount) {
            bulletCount -= 2;
        }
        // This key saves the current state, switches to scene 10, loads level 16 and clears the
        // keys.
        if ((heldKeys & 0x8000) != 0) {
            pushState();
            setScene(10);
            loadLevel(16, 1);
            clearKeys();
        }
        // updateState runs last, after the scene changes above.
        updateState();
    }

    /**
     * Starts reloading the current weapon, with the first round arriving after
     * enemyTypes[currentWeapon] frames. Reloading always clears facingLeft.
     */
    private static void startReload() {
        awaitingConfirm = true;
        bonusTimer = enemyTypes[currentWeapon];
        if (facingLeft) {
            facingLeft = false;
        }
    }

    /**
     * Only forwards to performSpecialAttack; updateStateMachine calls it at the end of most steps.
     */
    private static void resetLevel() {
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
        if ((inputBitsPrev & 0x40000) != 0 && difficulty != 11 && difficulty != 18 && difficulty != 4) {
            oldWeapon = currentWeapon;
            tries = 0;
            // Steps to the next weapon and keeps going while the weapon is not allowed. In hard
            // mode with a non-zero difficulty, weapons whose stageConfig entry is 0 are skipped
            // with no try limit, so at least one entry must be nonzero. Otherwise weapons without
            // their ammoMask bit are skipped, at most 4 tries. For example, weapon 0 with ammoMask
            // 0b0101 skips 1 and stops at 2.
            while (true) {
                currentWeapon = (currentWeapon + 1) % 4;
                tries++;
                boolean ok;
                if (hardMode && difficulty != 0) {
                    ok = stageConfig[levelIndex][2 + currentWeapon] == 0;
                } else {
                    ok = (ammoMask & (1 << currentWeapon)) == 0 && tries < 4;
                }
                if (!ok) {
                    break;
                }
            }
            // A real switch shows the HUD for 16 frames (frameTick reset here, cleared below). It
            // starts a reload if the new weapon is empty, and makes facingLeft true only for a
            // loaded weapon 3.
            if (oldWeapon != currentWeapon) {
                isDrawingHud = true;
                awaitingConfirm = ammoCounts[currentWeapon] == 0;
                frameTick = 0;
                boolean wasFacing = facingLeft;
                facingLeft = currentWeapon == 3 && !awaitingConfirm;
                if (wasFacing != facingLeft) {
                    blinkTimer = 48;
                }
                if (awaitingConfirm) {
                    startReload();
                }
                clearKeys();
            }
            dirtyFlags |= 0x1;
        }
        // Switch input is ignored while the HUD is showing, because the fire branch below checks
        // isDrawingHud.
        if (isDrawingHud && frameTick >= 16) {
            isDrawingHud = false;
        }
        if (blinkTimer < 48) {
            blinkTimer++;
        }
        // While the 0x4020 keys are held and no reload is running, a fresh press resets the timer
        // to 6. Holding counts it down, so a reload starts after about 6 frames of holding.
        if ((heldKeys & 0x4020) != 0 && !awaitingConfirm) {
            if ((inputBits & 0x4020) != 0) {
                bonusTimer = 6;
            }
            bonusTimer--;
            if (bonusTimer <= 0) {
                startReload();
                clearKeys();
            }
        }
        // A press picks an action: 0 resets the player's target, -1 runs the kind-8 interaction,
        // and anything else fires.
        if ((inputBitsPrev & 0x4020) != 0) {
            int action = pickAction();
            if (!isDrawingHud && (!awaitingConfirm || action == 0)) {
                switch (action) {
                    case 0:
                        if (player != null) {
                            player.resetTarget();
                            dirtyFlags |= 0x1;
                        }
                        break;
                    case -1:
                        // Only when the active weapon is 8 and the target is of kind 8. Flag 0x400
                        // is set on baseSprite, and if baseSprite also has flag 0x40, on every
                        // kind-8 sprite, which also gets stats[13] set to -1.
                        if (getActiveWeapon() == 8 && targetSprite.kind == 8) {
                            baseSprite.flags |= 0x400;
                            if ((baseSprite.flags & 0x40) != 0) {
                                messageId = 130;
                                Sprite s = boxSprite;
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
                            // attack fires only when hitCount has passed lastSector by more than
                            // that gap.
                            oldWeapon = 0;
                            if (currentWeapon == 0) {
                                oldWeapon = 4;
                            }
                            if (lastSector + oldWeapon < hitCount) {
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
        // Each enemyTypes[w] frames, one round moves from reserve to loaded, until loaded reaches
        // chanceWeights[w] or the reserve runs out. For weapon 0, going from empty to 4 takes 4 x
        // 6 = 24 frames.
        if (awaitingConfirm) {
            if (ammoCounts[currentWeapon] < chanceWeights[currentWeapon] && weaponAmmo[currentWeapon] > 0) {
                bonusTimer--;
                if (bonusTimer <= 0) {
                    weaponAmmo[currentWeapon]--;
                    ammoCounts[currentWeapon]++;
                    bonusTimer = enemyTypes[currentWeapon];
                }
            } else {
                awaitingConfirm = false;
                facingLeft = currentWeapon == 3;
            }
        }
        // Counts down to 0 and stays there.
        if (cooldownTimer > 0) {
            cooldownTimer--;
        }
    }

    /**
     * Runs the round sequence used when difficulty is 4 or subState is 14 or 15. It first turns
     * held keys into inputFlags bits, then advances the step stored in bossHp. Most steps end by
     * calling resetLevel.
     */
    private static void updateStateMachine() {
        // While errorMessage is set, the state machine is frozen and resetLevel is not called.
        if (errorMessage != null) {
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
        // Steps 0 to 3 prepare the round, wait for failed to be set, wait for a press (which also
        // sets a line from renderer 14's part offsets), and then count bonusCount up to renderer
        // 14's module value before entering step 4 with paused set.
        switch (bossHp) {
            case 0:
                prepareRound();
                bossHp = 1;
                break;
            case 1:
                if (failed) {
                    bossHp = 2;
                }
                break;
            case 2:
                if (!failed) {
                    bossHp = 0;
                }
                // Step 2 goes back to step 0 if failed clears, but a press in the same frame
                // overrides that and moves to step 3.
                if ((inputBitsPrev & 0x4020) != 0) {
                    bossHp = 3;
                    lineStartX = 0 + SpriteRenderer.instances[14].getPartOffsetX(35, 3);
                    lineStartY = 141 + SpriteRenderer.instances[14].getPartOffsetY(35, 3);
                    lineEndX = lineStartX;
                    lineEndY = lineStartY + 35;
                }
                break;
            case 3:
                if (currentWeapon == 2) {
                    playSound(4);
                }
                // The count runs one per frame, so step 3 lasts about as many frames as the module
                // value.
                if (SpriteRenderer.instances[14].getModuleValue(1) > bonusCount) {
                    bonusCount++;
                } else {
                    bonusCount = 0;
                    bossHp = 4;
                    paused = true;
                }
                break;
            case 4:
                // Step 4 checks, in order: enough successes ends the sequence (step 5); no reserve
                // ends it as failed (step 6); a miss uses up a round and restarts at step 0; and a
                // score awards one success.
                if (itemCounts[4] >= requiredCount) {
                    if (bossActor != null) {
                        bossActor.stats[6] = 14;
                    }
                    bossHp = 5;
                    clearKeys();
                    return;
                } else if (weaponAmmo[currentWeapon] <= 0) {
                    if (bossActor != null) {
                        bossActor.stats[6] = 14;
                    }
                    bossHp = 6;
                    clearKeys();
                    return;
                } else if (bossState < 0 && paused) {
                    if (bossActor != null) {
                        bossActor.stats[6] = 14;
                    }
                    failed = false;
                    weaponAmmo[currentWeapon]--;
                    awaitingConfirm = true;
                    bonusTimer = enemyTypes[currentWeapon];
                    bossHp = 0;
                    clearKeys();
                    return;
                } else if (bossMaxHp < 0 && levelDone) {
                    pendingBonus += 4;
                    itemCounts[4]++;
                    weaponAmmo[currentWeapon]--;
                    awaitingConfirm = true;
                    bonusTimer = enemyTypes[currentWeapon];
                    scoredCount++;
                    dirtyFlags |= 0x40;
                    flashTimer = 6;
                    if (difficulty == 4) {
                        // Only difficulty 4 pays a score bonus: bonus 3 gives 6000 points.
                        int bonusValue = bonus * 2000;
                        score += bonusValue;
                    }
                    prepareRound();
                    if (itemCounts[4] >= requiredCount) {
                        bossHp = 5;
                    } else {
                        bossHp = 7;
                    }
                    return;
                } else if (bossState == cursorPos) {
                    if (((inputFlags & 0x4) != 0 || (heldKeys & 0x4020) != 0) && bossMaxHp >= 0 && levelDone) {
                        bossMaxHp--;
                    }
                    if (((inputFlags & 0x4) == 0 && (heldKeys & 0x4020) == 0) || bossState < 0 || !paused) {
                        if (bossState < 48) {
                            bossState++;
                        }
                    } else {
                        bossState--;
                    }
                    cursorPos = bossState;
                } else if (((inputFlags & 0x4) == 0 && (heldKeys & 0x4020) == 0) || bossState < 0) {
                    if (bossState < 48) {
                        bossState++;
                    }
                } else {
                    bossState--;
                }
                // Step 4 calls resetLevel itself and returns, so it is not called twice.
                resetLevel();
                return;
            // Step 5 queues action 167 and returns without calling resetLevel; bossHp stays 5.
            case 5:
                prepareRound();
                bossActor = null;
                queueAction(true, 167, 8);
                return;
            // Step 6 waits for a press, then queues action 168 instead.
            case 6:
                if ((inputBitsPrev & 0x4020) != 0) {
                    prepareRound();
                    bossActor = null;
                    queueAction(false, 168, 8);
                }
                break;
            // Step 7 waits for a press before starting the next round at step 0.
            case 7:
                if ((inputBitsPrev & 0x4020) != 0) {
                    prepareRound();
                    bossHp = 0;
                }
                break;
            default:
                break;
        }
        // Reached by steps 0 to 3, 6 and 7 and by unknown step values; steps 4 and 5 and the early
        // exits of step 4 return before this.
        resetLevel();
    }

}

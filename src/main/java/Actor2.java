/*
 * Actor2 is a game object whose settings come from a record of signed 16-bit entries in a data
 * block fetched through GameEngine. It also holds an animated sprite and a three-value state. load
 * must run first: it stores the block index and offset that every record read uses, reads x, y,
 * frame table and animation from entries 2 to 5, and replaces any earlier sprite. Position changes
 * reach the sprite only through refresh or applyPosition. getBounds merges the boxes of the
 * current frame's cells into one rectangle.
 */
import javax.microedition.lcdui.Graphics;

public class Actor2 {
    private int kind;
    private int dataIndex;
    private int dataOffset;

    /**
     * Index 0 is x and index 1 is y; move and the setters change only this array, not the sprite.
     */
    protected int[] position = new int[2];

    /**
     * Values 0, 1 and 2 are what isIdle, isActive and isFinished test; the constructor starts at 0
     * and activate sets 1.
     */
    private int state;

    public int timer;
    public int delay;

    protected AnimSprite sprite;


    public Actor2() {
        state = 0;
    }

    protected final void setState(int s) { state = s; }

    /**
     * Any sprite from an earlier load is released before a new one is created, so reloading leaves
     * only one sprite attached.
     */
    protected final void load(int dataIndex, int dataOffset, int kind) {
        this.kind = kind;
        this.dataIndex = dataIndex;
        this.dataOffset = dataOffset;

        position[0] = readShort(2, 10); // x
        position[1] = readShort(3, 10); // y

        if (sprite != null) {
            GameEngine.releaseSprite(sprite);
            sprite = null;
        }
        sprite = GameEngine.createSprite();
        sprite.setFlags(0x0003);
        sprite.animation = GameEngine.loadFrameTable(readShort(4, 10));
        int idx = readShort(5, 10);
        sprite.setAnimation(idx);
    }

    final void refresh() {
        applyPosition();
    }

    protected final void applyPosition() {
        sprite.setOffset(position[0], position[1]);
    }

    /**
     * Adds the deltas, so x 10, y 10 with move(3, -2) gives 13, 8; the sprite moves only after
     * refresh.
     */
    public final void move(int x, int y, boolean alt) {
        position[0] += x;
        position[1] += y;
    }

    final void paint(Graphics g) {
        if (sprite == null)
            return;

        sprite.drawAt(g);
    }

    public static int twice(int x) {
        return x << 1;
    }

    /**
     * Returns 14 whatever the argument is.
     */
    public static int fixedOffset(int dummy) {
        return twice(7);
    }

    public final int readIndex(int index) {
        return readShort(index, 10);
    }

    /**
     * Reads entry 7, the same entry hasFlag uses outside mode 6.
     */
    public final int readDefaultSlot(int unused) {
        return readShort(7, 10);
    }

    public final int readEntry(int index) {
        return readShort(index, 10);
    }

    public final int readWord(int index) {
        return readShort(index, 10);
    }

    // signed little-endian 16-bit entry of this actor's record in its data block
    private int readShort(int index, int unused) {
        // Each entry is two bytes, so with dataOffset 100 and index 3 the low byte is at 106 and
        // the high byte at 107.
        index = twice(index);
        byte[] data = GameEngine.loadData(dataIndex);
        // The 0xFF masks stop the low byte sign-extending; the short cast then sign-extends the
        // whole value, so bytes 0x34, 0xFF give -204.
        short result = (short) ((data[dataOffset + index++] & 0xFF)
                | ((data[dataOffset + index] & 0xFF) << 8));
        return result;
    }

    public final int getKind() { return kind; }

    public final int getDataIndex() { return dataIndex; }

    public final int getDataOffset() {
        return dataOffset;
    }

    public final int getX() { return position[0]; }
    public final void setX(int x) { position[0] = x; }
    public final int getY() { return position[1]; }
    public final void setY(int y) { position[1] = y; }

    public final boolean isIdle() { return state == 0; }
    public final boolean isActive() { return state == 1; }
    public final boolean isFinished() { return state == 2; }

    // reads record entry 9 instead of 7 in mode 6
    public final boolean hasFlag(int mask) {
        int bits;
        // With entry bits 0x0005, mask 4 gives true and mask 2 gives false.
        if (GameEngine.mode == 6) {
            bits = readShort(9, 10);
        } else {
            bits = readShort(7, 10);
        }
        return (bits & mask) != 0;
    }

    public final void activate(int v) {
        state = 1;
    }

    public final void setSpriteFrame(int i) {
        if (sprite != null)
            sprite.setAnimation(i);
    }

    // actor-level hull in world coordinates
    public final int[] getBounds() {
        // Stays all zeros if no animation is set or no cell passes the filters; sprite is used
        // without a null check, so load must have run.
        int[] result = new int[4];
        FrameTable animation = sprite.animation;
        int animId = sprite.animId;
        if (animId == -1) {
            return result;
        }
        // Frames of all animations share one table, so frameStart 12 with frameIndex 3 selects
        // entry 15.
        int frameIdx = sprite.animation.frameStart[animId] + sprite.frameIndex;

        int flags = animation.pixelIndex[frameIdx] & 0xFF;
        int anchor = flags | sprite.anchor;

        short frameOffX = animation.spanX[frameIdx];
        short frameOffY = animation.spanY[frameIdx];

        int cellStart = animation.groupIndex[frameIdx] & 0xFF;

        boolean first = true;
        int start = animation.groupStart[cellStart];
        int count = animation.groupCount[cellStart];
        for (int n = 0; n < count; n++) {
            int i = start + n;
            flags = animation.cellFlags[i] & 0xFF;
            short offX = animation.cellX[i];
            short offY = animation.cellY[i];

            // cell record index, with the flag bits folded in
            int ci = animation.cellIndex(cellStart, n) | (flags & 0xC0) << 2;

            // only cell types 1 and 2 contribute to the bounds
            int type = animation.cellType(ci);
            if (type != 1 && type != 2) {
                continue;
            }

            int codeOffset = sprite.animation.cellCodes[ci];
            // Cells whose code GameEngine.isPassable rejects add nothing.
            if (!GameEngine.isPassable(codeOffset))
                continue;

            int actorIdx = GameEngine.actorIndex(this) + 1;
            int[] hull = GameEngine.projectBox(flags,
                    GameEngine.mapCoord(actorIdx, position[0]),
                    sprite.offsetY, offX, offY,
                    animation.cellBoxA[ci],
                    animation.cellBoxB[ci]);
            int[] spriteHull = GameEngine.transformBox(anchor, hull,
                    offX, offY, frameOffX, frameOffY,
                    hull[1] - hull[0],
                    hull[3] - hull[2]);
            // The first counted cell seeds the result. Later cells widen it: minima of
            // spriteHull[0] and [2] go to slots 0 and 1, and maxima of spriteHull[1] and [3] go to
            // slots 2 and 3.
            if (first) {
                result[0] = spriteHull[0];
                result[2] = spriteHull[1];
                result[1] = spriteHull[2];
                result[3] = spriteHull[3];
                first = false;
            } else {
                if (result[0] > spriteHull[0]) result[0] = spriteHull[0];
                if (result[2] < spriteHull[1]) result[2] = spriteHull[1];
                if (result[1] > spriteHull[2]) result[1] = spriteHull[2];
                if (result[3] < spriteHull[3]) result[3] = spriteHull[3];
            }
        }
        return result;
    }

}

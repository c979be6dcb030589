/*
 * Keeps an off-screen LCDUI image 286 pixels wide, with its own Graphics for drawing into it, and
 * blits it to another Graphics with anchor 20 (TOP | LEFT). reset() marks entry 0 of each of the
 * three columns with Integer.MIN_VALUE and clears dirty. scaleOffset divides by a static scale
 * shared by every instance, so setScale must be given a non-zero value before scaleOffset is
 * called.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScrollBuffer {
    Image buffer;
    Graphics graphics;
    int bufferWidth;
    int bufferHeight;
    int scrollX;
    int scrollY;
    int[] rowOffsets;
    boolean dirty;
    int[][] columns;
    private static int scale = 0;

    // ---- lifecycle
    ScrollBuffer(int width, int height, int scrollX, int scrollY) {
        if (this.buffer == null) {
            this.buffer = Image.createImage(286, height);
        }
        if (this.graphics == null) {
            this.graphics = this.buffer.getGraphics();
        }
        this.bufferWidth = 286;
        this.bufferHeight = height;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.rowOffsets = new int[4];
        this.dirty = false;
        this.columns = new int[3][4];
    }

    // ---- core methods
    public final void draw(Graphics graphics, int x, int y) {
        graphics.drawImage(this.buffer, x, y, 20);
    }

    public final void reset() {
        for (int i = 0; i < this.columns.length; i++) {
            this.columns[i][0] = Integer.MIN_VALUE;
        }
        this.dirty = false;
    }

    // Scales the offset by the engine's factor for scrollX, divided by the shared scale.
    public final int scaleOffset(int offset) {
        // Example: offset 100, scaleBy result 50 and scale 100 give 100 * 50 / 100 = 50, so the
        // result is -(100 - 50) = -50. The product is formed before dividing, so it must fit in an
        // int.
        return -(offset - offset * GameEngine.scaleBy(this.scrollX, 5) / scale);
    }

    // Set/get the shared divisor used by scaleOffset.
    static int setScale(int value) {
        scale = value;
        return value;
    }

    static int getScale() {
        return scale;
    }
}

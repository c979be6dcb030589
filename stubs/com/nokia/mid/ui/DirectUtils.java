/*
 * Stand-in for the Nokia UI class of the same name, which no package registry serves: a small
 * working replacement on MIDP 2, holding only what the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    private DirectUtils() {
    }

    /** Returns a DirectGraphics that draws on g. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    /**
     * Draws by converting the pixels to ARGB 8888 ints, made into an image and drawn with
     * Graphics.drawImage, which keeps the clip and translation and blends the alpha.
     */
    private static final class Direct implements DirectGraphics {

        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                int x, int y, int width, int height, int manipulation, int format) {
            if (format != TYPE_USHORT_4444_ARGB) {
                throw new IllegalArgumentException("format " + format);
            }
            if (width <= 0 || height <= 0) {
                return;
            }
            int[] rgb = new int[width * height];
            boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
            boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
            for (int row = 0; row < height; row++) {
                int src = offset + (flipV ? height - 1 - row : row) * scanlength;
                int dst = row * width;
                for (int col = 0; col < width; col++) {
                    int p = pixels[src + (flipH ? width - 1 - col : col)];
                    int a = transparency ? ((p >> 12) & 0xF) * 0x11 : 0xFF;
                    rgb[dst + col] = (a << 24) | (((p >> 8) & 0xF) * 0x110000)
                            | (((p >> 4) & 0xF) * 0x1100) | ((p & 0xF) * 0x11);
                }
            }
            g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}

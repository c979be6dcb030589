/*
 * Stand-in for the Nokia UI interface of the same name, which no package registry serves: a small
 * working replacement on MIDP 2, holding only what the game uses. DirectUtils makes the instances.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;

    int FLIP_VERTICAL = 0x4000;

    /** 16-bit pixels, 4 bits each of alpha, red, green and blue. */
    int TYPE_USHORT_4444_ARGB = 4444;

    /**
     * Draws width x height pixels taken from pixels[offset], scanlength apart per row, with the
     * top-left corner at (x, y), flipped as manipulation says. With transparency the alpha of each
     * pixel is used; without it every pixel is opaque.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}

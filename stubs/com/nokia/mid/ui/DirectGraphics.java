/*
 * Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no package registry
 * serves. Only the member the game calls: drawPixels of 16-bit pixels.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** 16-bit pixels, 4 bits each of alpha, red, green and blue. */
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format);
}

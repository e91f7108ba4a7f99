/*
 * Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui), which no package registry
 * serves. getDirectGraphics wraps a MIDP 2.0 Graphics: 4444 ARGB pixels are widened to 8888 and
 * drawn with Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                                   int x, int y, int width, int height, int manipulation, int format) {
                if (format != TYPE_USHORT_4444_ARGB) {
                    throw new IllegalArgumentException("format " + format);
                }
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col] & 0xffff;
                        int a = transparency ? (p >> 12) & 15 : 15;
                        rgb[row * width + col] = (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16
                                | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
                    }
                }
                g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
            }
        };
    }
}

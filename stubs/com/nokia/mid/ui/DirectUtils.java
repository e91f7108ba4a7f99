/*
 * Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui), which no package registry
 * serves. getDirectGraphics wraps a MIDP 2.0 Graphics: 4444 ARGB pixels are widened to 8888 and
 * drawn as an RGB image, cut to the clip first (MicroEmulator's drawRGB neither clips nor blends
 * into a mutable image).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                                   int x, int y, int width, int height, int manipulation, int format) {
                if (format != TYPE_USHORT_4444_ARGB) {
                    throw new IllegalArgumentException("format " + format);
                }
                int tx = x + g.getTranslateX(), ty = y + g.getTranslateY();
                int left = Math.max(tx, g.getClipX() + g.getTranslateX());
                int top = Math.max(ty, g.getClipY() + g.getTranslateY());
                int right = Math.min(tx + width, g.getClipX() + g.getTranslateX() + g.getClipWidth());
                int bottom = Math.min(ty + height, g.getClipY() + g.getTranslateY() + g.getClipHeight());
                if (right <= left || bottom <= top) {
                    return;
                }
                int w = right - left, h = bottom - top;
                int[] rgb = new int[w * h];
                for (int row = 0; row < h; row++) {
                    for (int col = 0; col < w; col++) {
                        int p = pixels[offset + (top - ty + row) * scanlength + left - tx + col] & 0xffff;
                        int a = transparency ? (p >> 12) & 15 : 15;
                        rgb[row * w + col] = (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16
                                | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, w, h, transparency), left - g.getTranslateX(),
                        top - g.getTranslateY(), Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}

import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    public int[] keyCodes = {52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48, -11};
    public short animSlot;
    public short animFrame;
    public static long frameCount;
    public Thread thread = null;
    public boolean isRunning;
    public final byte buildingEntries[][] = new byte[20][4];
    public int activeScreen;
    public int elapsedTicks;
    public Image icons2[];
    public Image backgroundImage;
    public long deadlineTick;
    public boolean dirty = false;
    public int iconBase;
    public int battleTurn;

    public short lineStart[];
    public short indexTable[];
    public byte lineLengths[];
    public short codeOffsets[];
    public byte textLength[];
    public byte codeBuffer[];
    public byte colorEscape;
    public int colorTable[];

    public short baseRegister;
    public short baseOffset;

    public static StringBuffer logBuffer;

    public short glyphOffset[];
    public byte glyphData[];
    public byte glyphWidth[];

    public void loadText(String path, int extraItems, int extraLines) throws Exception {
        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(path));
        // The escape byte is stored in the file plus one.
        colorEscape = (byte) (dataInputStream.readByte() - 1);
        short codeBufferSize = dataInputStream.readShort();
        short indexTableSize = dataInputStream.readShort();
        baseOffset = dataInputStream.readShort();
        int totalLines = baseOffset + extraLines;
        codeBuffer = new byte[codeBufferSize + extraLines * 30];
        codeOffsets = new short[totalLines];
        textLength = new byte[totalLines];
        short offset = 0;
        for (int line = 0; line < baseOffset; line++) {
            codeOffsets[line] = offset;
            textLength[line] = dataInputStream.readByte();
            for (int byteIdx = 0; byteIdx < textLength[line]; byteIdx++) {
                codeBuffer[offset++] = dataInputStream.readByte();
            }
        }
        // Extra writable lines of 30 bytes each
        for (int line = baseOffset; line < baseOffset + extraLines; line++) {
            codeOffsets[line] = offset;
            textLength[line] = 30;
            offset += 30;
        }
        baseRegister = dataInputStream.readShort();
        int totalRegIndices = baseRegister + extraItems;
        lineStart = new short[totalRegIndices];
        lineLengths = new byte[totalRegIndices];
        indexTable = new short[indexTableSize + extraItems * 30];
        short indexOffset = 0;
        for (int regLine = 0; regLine < baseRegister; regLine++) {
            lineStart[regLine] = indexOffset;
            lineLengths[regLine] = (byte) (dataInputStream.readByte() & 255);
            for (int idx = 0; idx < lineLengths[regLine]; idx++) {
                indexTable[indexOffset++] = dataInputStream.readShort();
            }
        }
        // Extra writable items of 30 empty slots each
        for (int regLine = baseRegister; regLine < baseRegister + extraItems; regLine++) {
            lineStart[regLine] = indexOffset;
            lineLengths[regLine] = 30;
            // Writable item lists start with all 30 slots empty (-1).
            for (int idx = 0; idx < lineLengths[regLine]; idx++) {
                indexTable[indexOffset++] = -1;
            }
        }
        dataInputStream.close();
    }

    public void loadFont() {
        try {
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/fnt"));
            short totalBytes = dataInputStream.readShort();
            byte numGlyphs = dataInputStream.readByte();
            glyphWidth = new byte[numGlyphs];
            glyphData = new byte[totalBytes];
            glyphOffset = new short[numGlyphs];
            short offset = 0;
            for (int glyphIdx = 0; glyphIdx < numGlyphs; glyphIdx++) {
                glyphOffset[glyphIdx] = offset;
                // Low nibble: width - 1, high nibble: strip count - 1
                int flags = dataInputStream.readByte() & 255;
                glyphWidth[glyphIdx] = (byte) ((flags & 0x0F) + 1);
                int numPairs = (flags >> 4) + 1;
                // Each glyph is stored as a strip count followed by two bytes per strip, so
                // totalBytes must equal the sum of 1 + 2 * strips over all glyphs.
                glyphData[offset++] = (byte) numPairs;
                for (int pairIdx = 0; pairIdx < numPairs; pairIdx++) {
                    glyphData[offset++] = dataInputStream.readByte();
                    glyphData[offset++] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
        }
    }

    public int lineWidth(int itemIdx, int colorIdx) {
        if (itemIdx < 0) {
            return 0;
        } else {
            return drawLineItem(null, itemIdx, colorIdx, 0, 0);
        }
    }

    public int measureLine(int reg) {
        return measureItem(reg, 0, lineLengths[reg]);
    }

    public int measureItem(int line, int start, int end) {
        return drawWrapped(null, line, start, 0, 0, end, 0, 0, 4);
    }

    public int drawLine(Graphics g, int line, int x, int y, int alignment, int color) {
        return drawWrapped(g, line, 0, color, 0, lineLengths[line], x, y, alignment);
    }

    public int drawWrapped(Graphics g, int line, int startIdx, int colorVal, int prevX, int upperBound, int x, int y, int alignment) {
        int xOffset = 0;
        // Bit 4 skips measuring, which keeps measureItem from recursing into itself. Bit 8
        // right-aligns and bit 1 centers, shifting x by the full width or half of it plus one.
        if ((alignment & 4) == 0) {
            int size = measureItem(line, startIdx, upperBound);
            if ((alignment & 8) != 0) {
                xOffset = size;
            } else if ((alignment & 1) != 0) {
                xOffset = size / 2 + 1;
            }
        }
        if (g != null) {
            g.setColor(colorVal);
        }
        int totalWidth = 0;
        for (int i = startIdx; i < upperBound; i++) {
            if (indexTable[lineStart[line] + i] >= 0) {
                if (totalWidth > 0) {
                    totalWidth += 4;
                }
                // prevX is a byte offset into the first drawn word only. It is cleared afterwards,
                // so later words draw from their start.
                int itemWidth = drawLineItem(g, indexTable[lineStart[line] + i], prevX,
                    x + totalWidth - xOffset, y);
                // A word of zero width takes back its 4-pixel gap unless it was the first word.
                if (itemWidth <= 0 && i != startIdx) {
                    totalWidth -= 4;
                }
                totalWidth += itemWidth;
                prevX = 0;
            }
        }
        return totalWidth;
    }

    public int drawLineItem(Graphics g, int itemIdx, int colorIdx, int x, int y) {
        return drawBytes(g, codeBuffer, codeOffsets[itemIdx] + colorIdx,
            codeOffsets[itemIdx] + textLength[itemIdx], x, y);
    }

    public int drawBytes(Graphics g, byte[] data, int startIdx, int endIdx, int x, int y) {
        int cursorX = 0;
        for (int i = startIdx; i < endIdx; i++) {
            byte ch = data[i];
            // 127 is a space, 126 ends the text, colorEscape starts a color or icon code
            if (ch == 127) {
                cursorX += 4;
            } else if (ch == colorEscape) {
                // An escape in the last byte has no code after it and draws nothing. Codes 14 and
                // above are consumed without effect.
                if (i + 1 < endIdx) {
                    ch = data[++i];
                    if (ch < 8) {
                        if (g != null) {
                            g.setColor(colorTable[ch]);
                        }
                    } else if (ch < 14) {
                        int yOffset = 0;
                        if (g != null) {
                            int savedClipX = g.getClipX();
                            int savedClipY = g.getClipY();
                            int savedClipW = g.getClipWidth();
                            int savedClipH = g.getClipHeight();
                            // Icons are clipped to 24x24 at the cursor, and the caller's clip is
                            // restored afterwards, yet the cursor only advances 12.
                            g.setClip(x + cursorX, y + yOffset, 24, 24);
                            g.drawImage(icons2[iconBase + (ch - 8)], x + cursorX, y - 1 + yOffset, 20);
                            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                        }
                        cursorX += 12 - yOffset;
                    }
                }
            } else if (ch == 126) {
                break;
            } else {
                if (cursorX > 0) {
                    // battleTurn is added between glyphs, never before the first one.
                    cursorX += battleTurn;
                }
                cursorX += drawGlyph(g, x + cursorX, y, ch);
            }
        }
        return cursorX;
    }

    public int charWidth(int glyphIdx) {
        return glyphWidth[glyphIdx];
    }

    public final int drawGlyph(Graphics g, int x, int y, int glyphIdx) {
        if (glyphIdx == 127) {
            return 4;
        }
        if (g != null) {
            int stripOffset = 1;
            for (int i = 0; i < glyphData[glyphOffset[glyphIdx]]; i++) {
                // The first byte of a strip holds the x position in the high nibble and the y
                // position in the low nibble.
                int posX = (glyphData[glyphOffset[glyphIdx] + i * 2 + 1] & 255) >> 4;
                int posY = glyphData[glyphOffset[glyphIdx] + i * 2 + 1] & 0x0F;
                // The second byte of a strip holds its length in bits 1-7 and its direction in bit
                // 0: 0 draws across, 1 draws down. A strip is one pixel thick and length+1 long,
                // so 0x23 then 0x09 gives a 1x5 bar at (2,3).
                int stripLen = glyphData[glyphOffset[glyphIdx] + i * 2 + 2] >> 1;
                int direction = glyphData[glyphOffset[glyphIdx] + i * 2 + 2] & 1;
                if (direction == 0) {
                    g.fillRect(x + posX, y + posY, stripLen + stripOffset, stripOffset);
                } else {
                    g.fillRect(x + posX, y + posY, stripOffset, stripLen + stripOffset);
                }
            }
        }
        return glyphWidth[glyphIdx];
    }

    public int drawNumber(Graphics g, int number, int startX, int y, int alignment, boolean showSign, int color) {
        // logBuffer is a shared static scratch buffer, and every call overwrites it.
        logBuffer.delete(0, logBuffer.length());
        logBuffer.append(String.valueOf(Math.abs(number)));
        // Digits map to glyphs 0-9. Glyph 10 is drawn for zero or above and glyph 11 for below
        // zero. For example -42 with a sign draws glyphs 11, 4, 2.
        int signGlyph = 10;
        if (number < 0) {
            signGlyph = 11;
        }
        int totalWidth = 0;
        if (alignment != 4) {
            if (showSign) {
                totalWidth = charWidth(signGlyph) + battleTurn;
            }
            for (int i = 0; i < logBuffer.length(); i++) {
                totalWidth += charWidth(logBuffer.charAt(i) - 48) + battleTurn;
            }
            // Removes the spacing added after the last glyph, so the width covers only the gaps
            // between glyphs.
            totalWidth -= battleTurn;
            if (alignment == 8) {
                startX -= totalWidth;
            } else if (alignment == 1) {
                startX -= totalWidth / 2;
            }
        }
        int currentX = 0;
        if (g != null) {
            g.setColor(color);
        }
        if (showSign) {
            currentX += drawGlyph(g, startX + currentX, y, signGlyph) + battleTurn;
        }
        for (int i = 0; i < logBuffer.length(); i++) {
            currentX += drawGlyph(g, startX + currentX, y, logBuffer.charAt(i) - 48) + battleTurn;
        }
        return currentX - battleTurn;
    }

    public int findColor(int regIdx) {
        int foundColor = -1;
        short origin = codeOffsets[regIdx];
        byte size = textLength[regIdx];
        for (int i = size - 1; i >= 0; i--) {
            if (codeBuffer[origin + i] == colorEscape) {
                // Only color codes (below 8) count. Icon codes are skipped, and the backward scan
                // keeps looking for an earlier escape.
                if (i + 1 < size && codeBuffer[origin + i + 1] < 8) {
                    return colorTable[codeBuffer[origin + i + 1]];
                }
            }
        }
        return foundColor;
    }

    public short drawPaged(Graphics g, int line, int start, int x, int y, int maxWidth, int maxHeight, int alignment, int colorIdx) {
        int y2 = 0;
        int nextLineStart = -1;
        // When resuming mid-line, this walks back to the last color set by an earlier word, so the
        // continued text keeps that color. The value found is an RGB from colorTable, not an
        // index.
        for (int findColWord = start - 1; findColWord >= 0; findColWord--) {
            int foundWord = indexTable[lineStart[line] + findColWord];
            int keepWord = findColor(foundWord);
            if (keepWord >= 0) {
                colorIdx = keepWord;
                break;
            }
        }
        if (g != null) {
            g.setColor(colorIdx);
        }
        int drawColor = 16777215;
        do {
            // Returns the word where the next page starts
            if (y2 > maxHeight) {
                return (short) start;
            }
            nextLineStart = findLineBreak(line, start, maxWidth);
            if (g != null) {
                // Reads back the color left by escapes in the previous row so it carries onto the
                // next row. Without a Graphics the color stays white.
                drawColor = g.getColor();
            }
            drawWrapped(g, line, start, drawColor, 0, nextLineStart, x, y + y2, alignment);
            start = nextLineStart;
            y2 += 12;
        } while (nextLineStart < lineLengths[line]);

        // -1 means every word fitted. Otherwise the caller gets the word index where the next page
        // begins.
        return -1;
    }

    public int findLineBreak(int line, int start, int maxWidth) {
        int x = 0;
        int wordIdx = start;
        while (wordIdx < lineLengths[line]) {
            if (wordIdx != start) {
                x += 4;
            }
            x += lineWidth(indexTable[lineStart[line] + wordIdx], 0);
            // If the first word alone is wider than maxWidth, this returns start unchanged.
            // countLines treats that as no progress and stops.
            if (x > maxWidth) {
                break;
            }
            // A word ending with the escape byte forces a line break after it
            if ((wordIdx > start) && (indexTable[lineStart[line] + wordIdx - 1] >= 0)) {
                short word = indexTable[lineStart[line] + wordIdx - 1];
                if (codeBuffer[codeOffsets[word] + textLength[word] - 1] == colorEscape) {
                    break;
                }
            }
            wordIdx += 1;
        }

        return wordIdx;
    }

    public int countLines(int line, int maxWidth) {
        int i = 0;
        int lastWordIdx = 0;
        int wordIdx = 0;
        while (wordIdx < lineLengths[line]) {
            lastWordIdx = wordIdx;
            wordIdx = findLineBreak(line, wordIdx, maxWidth);
            if (wordIdx == lastWordIdx) {
                break;
            }
            i++;
        }
        return i;
    }

    public final int writeNumber(int lineIdx, int position, int value, boolean prependPlusSign, byte terminator) {
        short offset = codeOffsets[lineIdx];
        int digitCount = 0;
        if (prependPlusSign) {
            if (value < 0) {
                codeBuffer[offset + position] = 11;
            } else {
                codeBuffer[offset + position] = 10;
            }
            position++;
        }
        logBuffer.delete(0, logBuffer.length());
        logBuffer.append(Math.abs(value));
        for (digitCount = 0; digitCount < logBuffer.length() && position + digitCount < textLength[lineIdx]; digitCount++) {
            codeBuffer[offset + position + digitCount] = (byte) (logBuffer.charAt(digitCount) - 48);
        }
        // The terminator goes right after the last digit written, even when the digits were cut
        // short at textLength.
        codeBuffer[offset + position + digitCount] = terminator;
        // Counts sign, all digits and terminator without truncation. For example -7 with a sign
        // writes 11, 7, terminator and returns 3.
        return logBuffer.length() + (prependPlusSign ? 2 : 1);
    }

    public int writeLineItems(int srcLine, int dstLine, int dstStart, byte foundWord) {
        int nextLineStart = -1;
        for (int i = 0; i < lineLengths[srcLine]; i++) {
            short selIndex = indexTable[lineStart[srcLine] + i];
            // Steps past the previous word and its separator. On the first pass nextLineStart is
            // -1, so the word starts exactly at dstStart.
            dstStart += nextLineStart + 1;
            for (nextLineStart = 0; nextLineStart < textLength[selIndex] && dstStart + nextLineStart < textLength[dstLine]; nextLineStart++) {
                codeBuffer[codeOffsets[dstLine] + dstStart + nextLineStart] = codeBuffer[codeOffsets[selIndex] + nextLineStart];
            }

            codeBuffer[codeOffsets[dstLine] + dstStart + nextLineStart] = 127;
        }

        // This overwrites the separator after the last word, so the terminator follows the text
        // directly. The return value is the index just past it.
        codeBuffer[codeOffsets[dstLine] + dstStart + nextLineStart] = foundWord;
        return dstStart + nextLineStart + 1;
    }

    public void copyLineItems(int srcLine, int dstLine) {
        int i;
        for (i = 0; i < lineLengths[srcLine] && i < lineLengths[dstLine];  i++) {
            indexTable[lineStart[dstLine] + i] = indexTable[lineStart[srcLine] + i];
        }

        // Slots past the source length are set to -1, which marks them as empty and makes them
        // skipped when drawing.
        for ( ; i < lineLengths[dstLine];  i++) {
            indexTable[lineStart[dstLine] + i] = -1;
        }
    }

    public final void fillBytes(int lineIdx, byte fillByte, int offset, int count, byte terminator) {
        int i;
        for (i = 0; i < count; i++) {
            // When the fill reaches the end of the line, it stops with no terminator written.
            if (offset + i >= textLength[lineIdx]) {
                return;
            }
            codeBuffer[codeOffsets[lineIdx] + offset + i] = fillByte;
        }
        codeBuffer[codeOffsets[lineIdx] + offset + i] = terminator;
    }

    public void writeText(String text, int srcLine, int regIdx, int dstOffset, byte terminator) {
        int i;
        short word = indexTable[lineStart[srcLine] + regIdx];
        for (i = 0; i < text.length() && i < textLength[word] - 1; i++) {
            char ch = text.charAt(i);
            // Only decimal digits become glyphs 0-9. Every other character is stored as 50.
            byte digit = 50;
            if (ch >= '0' && ch <= '9') {
                digit = (byte) (ch - 48);
            }
            codeBuffer[codeOffsets[word] + dstOffset + i] = digit;
        }

        codeBuffer[codeOffsets[word] + dstOffset + i] = terminator;
    }

}

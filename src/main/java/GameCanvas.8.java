import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    public int[] keyCodes = new int[]{
        52, -3, //Left
        54, -4, //Right
        50, -1, //Up
        56, -2, //Down
        53, -5, //Select
        49, 51, // Select
        55, 57, //Back
        -6, //Pause
        -7, //Pause
        35,
        42,
        48,
        -11
    };
    public short scrollOffset;
    public boolean bossLevel;
    public static long frameTime;
    public long deadlineTime;
    public Thread thread = null;
    public SelectionGrid pauseMenu;
    public SelectionGrid menuGrid;
    public SelectionGrid listGrid;
    public boolean showingInfo;
    public SelectionGrid popupGrid;
    public int imageFrame;
    public final byte[][] slotPairs = new byte[10][2];
    public Hero[] units;
    public int pieceCount;
    public final byte[][] buildingEntries = new byte[20][4];
    public byte[][][] boardCells;
    public final byte[][] moveRanges = new byte[][]{
        {0, 1},
        {-1, 2},
        {3, 3},
        {0, 1},
        {0, 127},
        {0, 1},
        {0, 1},
        {1, 2},
        {0, 127},
        {0, 127}
    };
    public final byte[] headerBytes = new byte[]{
        2,
        0,
        0,
        6,
        0
    };
    public long framesStart;
    public int gameState;
    public int handDirty;
    public byte alertLevel;
    public short eventId;
    public int lastTiming;
    public boolean paused;
    public boolean canSkip;
    public UnitGroup[] animations;
    public int counter;
    public Image[] icons2;
    public int cameraX;
    public int cursorX2;
    public int cursorY;
    public short mapWidth; //larghezza mappa in celle
    public short mapHeight;
    public int baseIndex;
    public int tmpCounter;
    public int lowIndex;
    public Image[] allTiles;
    public short[][] actionSlots = new short[2][6];
    public int[] actionCounts = new int[2];
    public Vector[] eventQueues = new Vector[10];
    public short[][][] effectTable = new short[][][]{};
    public int availableCount;
    public int cursor;// cursore
    public int listTop;// cosa mostro (da che base parto)
    public int activePlayer;
    public int choice;
    public byte evoType;
    public int[] palette = new int[]{
        16777215,
        16776960,
        16601425,
        4521800,
        10066329,
        5341949,
        12085244,
        16748871,
        2170137,
        11695415,
        10502410
    };
    public final int[] spriteBases = new int[]{81, 84, 87, 90, 93, 96, 99, 102, 103, 104, 105};
    public byte[][] frameData = new byte[11][];
    public short[] frameOffsets = new short[11];
    public int landmarkCount;
    public int extraCount;
    public final byte[][] attackRules = new byte[8][25];
    public final byte[][] extraData = new byte[8][25];
    public byte[][][] hitFrames = new byte[7][3][];
    private byte[] imgBuffer = new byte[0x3000 + 12];
    private static int imgLen;
    private byte[] paletteBuffer = new byte[130];
    private static int paletteLength;
    public int[] chunkOffsets = new int[10];
    private byte[] reverseBuffer = new byte[120];
    private int infoIconX;
    private int attackBonus;
    private int cachedY;
    private int panelY;
    private int panelX;
    private byte[] clearedFlags;
    private short lastSlot;
    public RecordStore recordStore;
    public int[] paletteIndex;
    public short[] codeOffsets;
    public byte[] codeBuffer;

    private final static char PIECE_WIDTH = 6;
    private final static char PIECE_HEIGHT = 6;

    public void drawCommands(Graphics g, short[][] cmds) {
        for (int i = 0; i < cmds.length; i++) {
            // Row layout: [0] type, [1] value, [2],[3] x,y, [4],[5] size or extra values, [6]
            // palette or anchor index. A negative value skips the row, except for type 6.
            if (cmds[i][1] >= 0 || cmds[i][0] == 6) {
                switch (cmds[i][0]) {
                    case 1:
                        g.drawImage(this.icons2[cmds[i][1]], cmds[i][2], cmds[i][3], paletteIndex[cmds[i][6]]);
                        break;
                    case 2:
                        drawText(g, cmds[i][1], cmds[i][2], cmds[i][3], paletteIndex[cmds[i][6]], palette[cmds[i][5]]);
                        break;
                    case 4:
                        drawPaged(g, cmds[i][1], 0, cmds[i][2], cmds[i][3], cmds[i][4], cmds[i][5], paletteIndex[cmds[i][6]], 0xffffff);
                        break;
                    case 5:
                        drawNumber(g, cmds[i][1], cmds[i][2], cmds[i][3], paletteIndex[cmds[i][6]], false, palette[cmds[i][5]]);
                        break;
                    case 6:
                        // Type 6 draws signed numbers but hides zero.
                        if (cmds[i][1] != 0) {
                            drawNumber(g, cmds[i][1], cmds[i][2], cmds[i][3], paletteIndex[cmds[i][6]], true, palette[cmds[i][5]]);
                        }
                        break;
                    case 7:
                        //disegna stelle
                        int step = 14;
                        int totalStar = 5;
                        // Always 5 stars 14 px apart. Value 3 draws icons 13,14,15 then two of
                        // icon 12, spanning x to x+56.
                        for (int k = 0; k < totalStar; k++) {
                            if (k < cmds[i][1]) {
                                g.drawImage(icons2[13 + k], cmds[i][2] + k * step, cmds[i][3], paletteIndex[cmds[i][6]]);
                            } else {
                                g.drawImage(icons2[12], cmds[i][2] + k * step, cmds[i][3], paletteIndex[cmds[i][6]]);
                            }
                        }
                        break;
                    case 8:
                        g.setColor(palette[cmds[i][6]]);
                        g.drawLine(cmds[i][2], cmds[i][3], cmds[i][4], cmds[i][5]);
                        break;
                    case 9:
                        g.setColor(palette[cmds[i][5]]);
                        drawLineItem(g, baseIndex + cmds[i][1], 0, cmds[i][2], cmds[i][3]);
                        break;
                    case 10:
                        this.drawUnitCard(g, cmds[i][1], cmds[i][2], cmds[i][3]);
                        break;
                    case 11:
                        g.drawImage(icons2[cmds[i][1]], cmds[i][2], cmds[i][3], Graphics.LEFT | Graphics.TOP);
                        if (cmds[i][4] != 0) {
                            int dyexp = 20;
                            // A positive [4] shows icon 20 and a negative one icon 18,
                            // right-aligned at x+68.
                            if (cmds[i][4] < 0) {
                                dyexp = 18;
                            }
                            g.drawImage(icons2[dyexp], cmds[i][2] + 80 - 12, cmds[i][3] + 3, Graphics.RIGHT | Graphics.TOP);
                        }
                        break;
                    case 12:
                        g.setColor(palette[cmds[i][6]]);
                        g.drawRect(cmds[i][2], cmds[i][3], 74, 9);
                        g.fillRect(cmds[i][2], cmds[i][3], percentOf(cmds[i][4] - cmds[i][5]),
                                9);
                        if (cmds[i][5] > 0) {
                            g.setColor(0xaaaaaa);
                            g.fillRect(cmds[i][2] + percentOf(cmds[i][4] - cmds[i][5]),
                                    cmds[i][3], percentOf(cmds[i][5]), 9);
                        }
                        // The border is redrawn last so the filled and grey parts do not cover it.
                        g.setColor(palette[cmds[i][6]]);
                        g.drawRect(cmds[i][2], cmds[i][3], 74, 9);
                        break;
                    case 14:
                        drawLineAligned(g, cmds[i][2], cmds[i][3], units[cmds[i][1]].stats[4],
                                units[cmds[i][1]].currentFrame(true),
                                units[cmds[i][1]].stats[3], paletteIndex[cmds[i][6]]);
                        break;

                    default:
                        if (cmds[i][1] > 1) { //pieno con bordo
                            g.setColor(palette[8]);
                            g.fillRect(cmds[i][2], cmds[i][3], cmds[i][4] - 1, cmds[i][5] - 1);
                            g.setColor(palette[cmds[i][6]]);
                            g.drawRect(cmds[i][2], cmds[i][3], cmds[i][4] - 1, cmds[i][5] - 1);

                        } else {
                            g.setColor(palette[cmds[i][6]]);
                            if (cmds[i][1] == 1) {
                                g.fillRect(cmds[i][2], cmds[i][3], cmds[i][4] - 1, cmds[i][5] - 1);
                            } else {
                                // Sizes are reduced by 1 because drawRect covers w+1 pixels.
                                g.drawRect(cmds[i][2], cmds[i][3], cmds[i][4] - 1, cmds[i][5] - 1);

                            }
                        }
                        break;
                }
            }
            // Restores the full 176x208 clip after each row, since several draw calls narrow it.
            g.setClip(0, 0, 176, 208);
        }

    }

    public void drawCursorRow(Graphics g) {
        // Rows are 17 px starting at y=47: cursor 5 with listTop 3 gives y=81.
        int row = (cursor - listTop) * 17;
        int col = 9;
        g.setColor(palette[col]);
        g.drawRect(4, 47 + row, 167, 15);
        g.drawImage(icons2[63], 6, 47 + row + 1,
                Graphics.RIGHT | Graphics.TOP);
        g.drawImage(icons2[63], 172 - 3, 47 + row + 1,
                Graphics.LEFT | Graphics.TOP);

    }

    public int cycleTab(int ii) {
        // Wraps over the 3 tabs: 3 becomes 0, -1 becomes 2.
        if (ii >= 3) {
            ii = 0;
        } else if (ii < 0) {
            ii = 2;
        }
        resetCursor();
        fillStatsPanel(activePlayer);

        effectTable[2][0][1] = (short) (155 + ii);
        effectTable[2][0][5] = 0;
        effectTable[2][1][1] = -1;
        availableCount = 6;

        switch (ii) {
            case 0:
                fillHandPanel(activePlayer);
                prepareMove(units[activePlayer].slots[cursor]);
                break;
            case 1:
                fillVisibleCards(activePlayer);
                updateStatusLine();
                break;
            case 2:
                fillPlayerPanel(activePlayer);
                updateCursorLine();
                break;
            default:
                break;
        }
        return ii;
    }

    public int moveChoice(int ii) {
        int cont = 0;
        while (cont < 4) {
            cont++;
            choice += ii;
            if (choice >= 4) {
                choice = 0;
            } else if (choice < 0) {
                choice = 3;
            }
            // Groups 0..2 are skipped when they have no active unit. Choice 3 is always accepted,
            // so 4 steps are enough, and it passes -1 below.
            if (choice < 3 && animations[choice].countActive() <= 0) {
                continue; //nessuna unità
            }
            break;
        }
        effectTable[2][0][1] = (short) (525 + choice);
        resetCursor();
        this.countCardTypes(choice < 3 ? choice : -1);
        refreshHighlight();
        return choice;
    }

    public void drawScrollBar(Graphics g, int x, int y, int knobSize, int length, int index, int count, int color) {
        int track = length - knobSize;
        int half = knobSize / 2;
        g.setColor(color);
        g.drawLine(x, y + half, x, y + track);
        // count must be at least 2. Length 100, knob 10, index 2, count 5 gives track 90 and the
        // knob at y+45.
        g.fillRect(x - half, y + track * index / (count - 1), knobSize, knobSize);
    }

    public void drawLineAligned(Graphics g, int x, int y, int fig, int frame, int palettte,
            int direction) {
        // Sheets 7 and above were loaded with a single palette, so any variant would index another
        // sheet's icons.
        if (fig >= 7) {
            palettte = 0;
        }
        // Per sheet, frames are 3 bytes (chunk, dx, dy) from frameOffsets[fig], and chunks are 4
        // bytes (x, y, w, h) from 0.
        int chunk = frameData[fig][frameOffsets[fig] + frame * 3 + 0] & 0xFF;
        // bit 0x08 / 0x20 mirror the frame horizontally / vertically
        int ddx = (direction & 0x08) == 0 ? frameData[fig][frameOffsets[fig] + frame * 3 + 1] & 0xFF
                : -(frameData[fig][(chunk) * 4 + 2] & 0xFF);
        int ddy = (direction & 0x20) == 0 ? frameData[fig][frameOffsets[fig] + frame * 3 + 2] & 0xFF
                : -(frameData[fig][(chunk) * 4 + 3] & 0xFF);
        // Clips to the chunk's rectangle and offsets the whole sheet so that only that piece
        // shows.
        g.setClip(x + ddx, y + ddy, frameData[fig][(chunk) * 4 + 2] & 0xFF,
                frameData[fig][(chunk) * 4 + 3] & 0xFF);
        g.drawImage(icons2[spriteBases[fig] + palettte],
                x + ddx - (frameData[fig][(chunk) * 4 + 0] & 0xFF),
                y + ddy - (frameData[fig][(chunk) * 4 + 1] & 0xFF),
                Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 208);
    }

    private final void checkEvos() {
        // Falls back to state 1 only when restoring fails.
        if (!tryRestore(true)) {
            gameState = 1;
            evoType = 0;
            applyGameState();
        }
    }

    private final boolean checkThreats() {
        // Rules in extraData win over attackRules when both match.
        if (anyRuleMatches(extraData, extraCount)) {
            setStage((short) 490);
            return true;
        }
        if (anyRuleMatches(attackRules, landmarkCount)) {
            setStage((short) 491);
            return true;
        }
        return false;
    }

    /**
     * Scans from the last rule down and stops at the first match. The parameter shadows the field
     * of the same name.
     */
    private final boolean anyRuleMatches(byte[][] values, int landmarkCount) {
        int i = landmarkCount - 1;
        while (i >= 0) {
            if (!ruleMatches(values[i])) {
                i--;
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * All conditions must hold, and a rule without conditions matches. Op 1 needs unit
     * stats[26]==4, op 2 needs buildingEntries[idx][3] equal to the given byte, op 4 needs counter
     * >= the byte. Unknown ops consume no operand.
     */
    private final boolean ruleMatches(byte[] routine) {
        byte cnt = routine[0];
        int index = 1;
        while (index < cnt) {
            byte b = routine[index++];
            switch (b) {
                case 1:
                    if (units[routine[index++]].stats[26] != 4) {
                        return false;
                    }
                    break;
                case 2:
                    byte idx = routine[index++];
                    if (buildingEntries[idx][3] != routine[index++]) {
                        return false;
                    }
                    break;
                case 4:
                    if (routine[index++] > counter) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Rule layout: [0] holds the byte count, the bytes follow from [1]. With 25 columns a rule
     * holds at most 24 bytes.
     */
    public final void readRules(DataInputStream dis, byte[][] routine, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            byte ruleLen = dis.readByte();
            routine[i][0] = ruleLen;
            for (int j = 0; j < ruleLen; j++) {
                routine[i][j + 1] = dis.readByte();
            }
        }
    }

    private final boolean hasTrigger(int idt) {
        int i = extraCount - 1;
        while (i >= 0) {
            int t = 1;
            while (t < extraData[i][0]) {
                byte b = extraData[i][t++];
                switch (b) {
                    case 1:
                        if (extraData[i][t++] == idt) {
                            return true;
                        }
                        break;
                    // Op 2 falls through to op 4 so that both of its operand bytes are skipped.
                    // Only op 1 operands are compared with idt.
                    case 2:
                        t++;
                    case 4:
                        t++;
                        break;
                    default:
                        break;
                }
            }
            i--;
        }
        return false;
    }

    public final void readChunk(DataInputStream dis, int index) {
        try {
            switch (index) {
                case 0: //image
                    // Chunks are a 4-byte big-endian length followed by the bytes. A length above
                    // the buffer (12300 image bytes, 130 palette bytes) fails, and every exception
                    // is silently dropped.
                    imgLen = dis.readInt();
                    readFully(dis, imgBuffer, imgLen);
                    break;
                case 1: //palette
                    paletteLength = dis.readInt();
                    readFully(dis, paletteBuffer, paletteLength);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }

    public final void loadResource(String name, int index) {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(name));
            readChunk(dis, index);
            dis.close();
        } catch (Exception e) {
        }
    }

    public final void decodeSprite(byte[] imageBuffer, int cellOff, boolean full) {
        // 0 means "not computed yet". A real offset is always above 33, so the cached value per
        // cellOff (0..9) is reused on later calls.
        if (chunkOffsets[cellOff] == 0) {
            chunkOffsets[cellOff] = findChunkEnd(imageBuffer);
        }
        int k = chunkOffsets[cellOff];
        // row length and row count from the IHDR header
        int stepsz = readInt(imageBuffer, 16);
        int ystep = readInt(imageBuffer, 20);
        // Reverses each row in place, which mirrors the sprite horizontally. Each row is 1 filter
        // byte plus stepsz pixel bytes, e.g. width 16 and height 10 gives 170 bytes.
        for (int row = 0; row < ystep; row++) {
            k++; //skip the filter byte
            int start = k;
            for (int col = 0; col < stepsz; col++) {
                reverseBuffer[stepsz - col - 1] = imageBuffer[k++];
            }
            System.arraycopy(reverseBuffer, 0, imageBuffer, start, stepsz);

        }
        // Nothing recomputes checksums over the mirrored rows. The 8 bytes after the last row are
        // overwritten from near the end of the buffer: from imgLen-8 when full, otherwise from
        // imgLen-16.
        int endT = chunkOffsets[cellOff] + (stepsz + 1) * ystep;
        int offs = full ? imgLen - 8 - 8 + 8 : imgLen - 8 - 8;
        System.arraycopy(imageBuffer, offs, imageBuffer, endT, 8);
    }

    /**
     * Walks the PNG chunks up to IDAT and returns the start of the
     * uncompressed image data.
     */
    public final int findChunkEnd(byte[] imageBuffer) {
        // 33 is the 8-byte PNG signature plus the whole IHDR chunk (4 length + 4 type + 13 data +
        // 4 CRC), so the walk starts at the first chunk after IHDR.
        int k = 33;
        int rawSize = 0;
        do {
            k = k + rawSize;
            rawSize = readInt(imageBuffer, k);
            // The 4 CRC bytes are added to the data length, so the next iteration's k = k +
            // rawSize lands on the next chunk's length field.
            rawSize += 4;
            k += 4;
            int chunkType = readInt(imageBuffer, k);
            k += 4;
            if (chunkType == 1229209940) {
                break;
            }
        } while (true);
        // k is at the chunk's data here. 7 more bytes skip the 2-byte zlib header and the 5-byte
        // header of a stored deflate block, which only holds for uncompressed data.
        return k + 7;
    }

    public final int readInt(byte[] imageBuffer, int kk) {
        int ret = 0;
        int shift = 3;
        while (shift >= 0) {
            // Big-endian: bytes 00 00 01 02 give 258.
            ret |= (0xFF & imageBuffer[kk++]) << (8 * shift);
            shift--;
        }
        return ret;
    }

    public final Image loadImage(int cellOff, int myPal, boolean toColour) {
        byte[] imageBuffer = loadFrame(cellOff, myPal);
        if (toColour) {
            decodeSprite(imageBuffer, cellOff, true);
        }
        // Only the first imgLen-16 bytes are decoded. The returned bytes are the shared imgBuffer,
        // which the next load overwrites.
        return Image.createImage(imageBuffer, 0, imgLen - 8 - 8);
    }

    public final byte[] loadFrame(int cellOff, int myPal) {
        loadResource("/lpp_" + cellOff + ".png", 0);
        // Only the first 7 sheets have alternative palettes in hitFrames. myPal 0 keeps the
        // palette stored in the file.
        if (myPal != 0 && cellOff < 7) {
            copyPalette(imgBuffer,
                    hitFrames[cellOff][myPal],
                    hitFrames[cellOff][myPal].length);
        }
        return imgBuffer;
    }

    public final byte[] copyPalette(byte[] imageBuffer, byte[] ca, int length) {
        if (ca == null) {
            return imageBuffer;
        }
        // Overwrites from offset 33, the first chunk after IHDR. ca must be a complete chunk of
        // exactly the same length as the one it replaces, because the following bytes are not
        // shifted.
        System.arraycopy(ca, 0, imageBuffer, 33, length);
        return imageBuffer;
    }

    public final void loadImages() throws IOException {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/tu.png"));
        // 10 images from spriteBases[0]=81. The first 7 each take 3 icons (own palette plus 2
        // recoloured), the last 3 take one: icons 81..104.
        int k = spriteBases[0];
        for (int i = 0; i < 10; i++) {
            readChunk(dis, 0);
            icons2[k++] = Image.createImage(imgBuffer, 0, imgLen);

            if (i >= 7) { //only the first 7 have extra palettes
                continue;
            }
            for (int j = 1; j < 3; j++) {
                readChunk(dis, 1);
                // The second variant is built on the buffer already patched by the first. This
                // works only because both patches overwrite the same range.
                copyPalette(imgBuffer, paletteBuffer, paletteLength);
                icons2[k++] = Image.createImage(imgBuffer, 0, imgLen);
            }
        }
        dis.close();
        DataInputStream dis2 = new DataInputStream(getClass().getResourceAsStream("/bu.plt"));
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 3; j++) {
                readChunk(dis2, 1);
                hitFrames[i][j] = new byte[paletteLength];
                System.arraycopy(paletteBuffer, 0, hitFrames[i][j], 0, paletteLength);
            }
        }
        dis2.close();
        // The palette buffer is released once all palettes sit in hitFrames, so later palette
        // chunks have nowhere to be read.
        paletteBuffer = null;
    }

    public final void readFully(DataInputStream dis, byte[] buffer, int len) throws IOException {
        int total = 0;
        int read;
        do {
            // read may return fewer bytes than asked, so this loops until len bytes arrive or the
            // stream ends.
            read = dis.read(buffer, total, len - total);
            total += read;
        } while (read != -1 && total < len);
    }

    public final void readAll(DataInputStream dis, byte[] buffer) throws IOException {
        readFully(dis, buffer, buffer.length);
    }

    private void drawBoard(Graphics g) {
        // Centres the map, e.g. 20 cells of 6 px give originX (176-120)/2 = 28.
        int originX = (176
                - ((mapWidth) * PIECE_WIDTH)) / 2;
        int originY = (208
                - ((mapHeight) * PIECE_HEIGHT)) / 2;
        drawSelectionOutline(g, originX - 1, originY - 1,
                (mapWidth) * PIECE_WIDTH + 1,
                (mapHeight) * PIECE_HEIGHT + 1);
        g.setColor(6579200);
        g.fillRect(originX, originY,
                (mapWidth) * PIECE_WIDTH,
                (mapHeight) * PIECE_HEIGHT);
        // blink phase, toggles every 500 ms
        boolean moment = ((frameTime / 500L) % 2L) == 1;
        // 1 means "draw nothing", so colour 0x000001 cannot be shown.
        int breath = 1;
        int breath2 = 1;
        int bgCol = 1;
        int x = originX;
        for (int i = 0; i < mapWidth; i++) {
            int y = originY;
            for (int j = 0; j < mapHeight; j++) {
                switch (terrainClass(i, j)) {
                    case 2:
                    case 8:
                        bgCol = 0xaaaaaa;
                        break;
                    case 3:
                        if (boardCells[i][j][0] == 19) {
                            bgCol = 0x858585;
                        }
                        break;
                    case 4:
                    case 6:
                        bgCol = 0x99;
                        break;
                    case 7:
                        bgCol = 0x545400;
                        break;
                    default:
                        bgCol = 1;
                }
                byte nation = boardCells[i][j][2];
                if (nation != -1) {
                    if (buildingEntries[nation][2] == 10) {
                        bgCol = 0xaaaaaa;
                        breath2 = 1;
                    } else {
                        switch (buildingEntries[nation][3]) {
                            case 0:
                                breath2 = 0x0000ff; //blu
                                break;
                            case 1:
                                breath2 = 0xff0000; //rosso
                                break;
                            case 2:
                                breath2 = 0x00ff00; //verde
                                break;
                            default:
                                breath2 = 0xffffff; //bianco
                        }
                    }
                } else {
                    breath2 = 1;
                }
                byte isPlayer = boardCells[i][j][1];
                if (isPlayer != -1) {
                    if (moment) {
                        switch (units[isPlayer].stats[3]) {
                            case 0:
                                breath = 255; //blu
                                break;
                            case 1:
                                breath = 0xff0000; //rosso
                                break;
                            case 2:
                                breath = 0x00ff00; //verde
                                break;
                            default:
                        }
                    } else {
                        switch (units[isPlayer].stats[3]) {
                            case 0:
                                breath = 0x000080; //blu
                                break;
                            case 1:
                                breath = 0x800000; //rosso
                                break;
                            case 2:
                                breath = 0x008000; //verde
                                break;
                            default:
                        }
                    }
                } else {
                    breath = 1;
                }
                if (bgCol != 1) {
                    g.setColor(bgCol);
                    g.fillRect(x, y, PIECE_WIDTH, PIECE_HEIGHT);
                }
                if (breath2 != 1) {
                    g.setColor(breath2);
                    g.drawRect(x, y, PIECE_WIDTH - 1, PIECE_HEIGHT - 1);
                }
                if (breath != 1) {
                    g.setColor(breath);
                    // Two crossing thirds of the cell form a plus sign for a unit, bright or dark
                    // by blink phase.
                    g.fillRect(x + PIECE_WIDTH / 3, y, PIECE_WIDTH / 3, PIECE_HEIGHT);
                    g.fillRect(x, y + PIECE_HEIGHT / 3, PIECE_WIDTH, PIECE_HEIGHT / 3);
                }

                y += PIECE_HEIGHT;
            }
            x += PIECE_WIDTH;
        }
    }

    private void drawInfoPanel(Graphics g) {
        // panelY is used as an x coordinate here.
        drawSelectionOutline(g, panelY, 158, 52, 30);
        drawText(g, infoIconX, panelY + 26, 159, 1, 16777215);

        // This shift must be undone before panelX is used, which happens at the -6 below.
        panelY += 6;
        drawText(g, 202, panelY + 3, 168, 4, 16777215);

        if (cachedY != 0) {
            drawNumber(g, cachedY, panelY + 30, 168, 4, true, palette[1]);
        } else {
            drawText(g, 204, panelY + 30, 168, 4, 16777215);
        }
        drawText(g, 203, panelY + 3, 177, 4, 16777215);

        if (attackBonus != 0) {
            drawNumber(g, attackBonus, panelY + 30, 177, 4, true, palette[1]);
        } else {
            drawText(g, 204, panelY + 30, 177, 4, 16777215);
        }
        panelY -= 6;
        if (activePlayer >= 0) {
            drawSelectionOutline(g, panelX, 5, 60, 22);

            drawText(g, units[activePlayer].getSpriteIndex(), panelX + 30, 6, 1, 16777215);
            g.setClip(0, 0, 176, 208);
            drawUnitCard(g, activePlayer, panelX + 5, 15);
        }
        g.setClip(0, 0, 176, 208);
    }

    public void drawUnitCard(Graphics g, int tmp1, int posx, int posy) {
        computeUnitPos(tmp1);
        g.drawImage(icons2[71], posx, posy,
                Graphics.LEFT | Graphics.TOP);

        g.setColor(palette[0]);

        drawLineItem(g, lowIndex, 0, posx + 25
                - measureLine(lowIndex, 0) / 2, posy);
    }

    public void computeUnitPos(int tmp1) {
        int k = writeNumber(lowIndex, 0,
                units[tmp1].stats[22], false, (byte) 0x7e);//~
        // Replaces the last byte of the first number with 54 before the second number is appended
        // after it.
        codeBuffer[codeOffsets[lowIndex] + k - 1] = 54;
        k = writeNumber(lowIndex, k,
                units[tmp1].stats[27], false, (byte) 0x7e);//~
    }

    private void refreshSelection() {
        int i = toCell(cursorX2);
        int j = toCellIndex(cursorY);
        byte nation = boardCells[i][j][2];
        if (nation != -1) {
            int idx = buildingEntries[nation][2];
            infoIconX = buildingStats[idx][1];
            cachedY = buildingStats[idx][4];
            attackBonus = buildingStats[idx][5];
        } else {
            int idx2 = terrainClass(i, j);
            infoIconX = idx2 + 193;
            cachedY = moveRanges[idx2][0];
            attackBonus = 0;
        }
        activePlayer = boardCells[i][j][1];
        // 88 is half of 176. When the cursor is in the right half, the panels go top-left,
        // otherwise bottom-right.
        if (cursorX2 - cameraX + 6 + 5 > 88) {
            panelX = 7;
            panelY = 7;
        } else {
            panelY = 116;
            panelX = 108;
        }
    }

    private final boolean fillSlot(short event) {
        // lastSlot is updated even when the event is out of range (-1). True is returned only the
        // first time a slot is cleared.
        if ((lastSlot = toSlotIndex(event)) == -1) {
            return false;
        }
        if (clearedFlags[lastSlot] == 1) {
            return false;
        }

        clearedFlags[lastSlot] = 1;
        return true;
    }

    private final boolean isEmpty(short evo) {
        short idx = toSlotIndex(evo);
        if (idx == -1) {
            return false;
        }
        // True only while skipping is allowed and the slot has not been cleared yet.
        if (canSkip && clearedFlags[idx] == 0) {
            return true;
        }
        return false;
    }

    private final short toSlotIndex(short evo) {
        // Events 500..518 map to slots 0..18, e.g. 503 gives slot 3. clearedFlags needs at least
        // 19 entries.
        if (evo >= 500
                && evo <= 518) {
            int idx = evo - 500;
            return (short) idx;
        }
        return -1;
    }
}

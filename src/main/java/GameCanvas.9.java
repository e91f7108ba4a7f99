import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    public int[] keyCodes = new int[]{'4', -3, '6', -4,
            '2', -1, '8', -2,
            '5', -5, '1', '3', '7', '9',
            -6, -7, '#', '*', '0', -11};
    public short scrollOffset;
    public short pageIndex;
    public boolean paused;
    public static long frameTime;
    public Thread thread = null;
    public boolean running;
    public SelectionGrid menuLayer;
    public SelectionGrid boardMenu;
    public SelectionGrid infoLayer;
    public SelectionGrid attackerPanel;
    public SelectionGrid helpLayer;
    public SelectionGrid defenderPanel;
    public SelectionGrid scorePanel;
    public SelectionGrid confirmLayer;
    public SelectionGrid buttonPanel;
    public SelectionGrid menu;
    public SelectionGrid bottomPanel;
    public boolean dirty;
    public SelectionGrid activeMenu;
    public int activeIndex;
    public int activeAlign;
    public final byte[] indexMap = new byte[]{0, 1};
    public Hero[] units;
    public byte[] scratchBytes;
    public int unitCount;
    public byte[][] abilityTable = new byte[0][];
    public Vector activeList;
    public final Vector messages = new Vector();
    public final byte[][] buildingEntries = new byte[20][4];
    public static int buildingCount;
    public byte[][][] boardCells;
    public int bonusLevel;
    public int gameSaveSlot;
    public int dataOffset;
    public int lastSelected;
    public short lastStage;
    public short currentStage;
    public int lives;
    public boolean musicOn;
    public boolean busy;
    public boolean autoPlay;
    public UnitGroup[] animations;
    public int activeScreen;
    public int counter;
    public static final byte[][] messageBuffers = new byte[2][255];
    public Image[] icons2;
    public Image backgroundImage;
    public int cursorY;
    public short pendingValue;
    public int auxBase;
    public long deadlineTick;
    public short lastReadValue;
    public short[][][][] shortGrids2;
    public byte[][] soundData = new byte[10][];
    public short[] soundLengths = new short[10];
    public short[][][][] shortGrids3;
    public Image[] icons;
    public Vector[] eventQueues = new Vector[10];
    public Vector[] attackQueues = new Vector[10];
    public short[][][] effectTable = new short[0][][];
    public byte[] deckOrder = new byte[0];
    public short score = 0;
    public byte difficulty;
    public int[] palette = new int[]{16777215, 16776960, 16601425, 4521800,
            10066329, 5341949, 12085244, 16748871, 2170137, 11695415, 10502410};
    public byte[][] frameData = new byte[11][];
    public short[] frameOffsets = new short[11];
    public byte[][][] partTable = new byte[7][3][];
    private byte[] clearedFlags;
    private static short lastArg;
    public final String playerStoreName;
    public String saveKey;
    public RecordStore recordStore;
    public short cameraX2;
    public short cameraY2;
    public short cameraLimit;
    public short lastResult;
    public short frameIndex;
    public short cursorX;
    public short scrollPixels;
    public short targetIndex;
    public short mode3;
    private short pendingStage;
    public int overlayIcon;
    public int overlayY;
    public int moveRange;
    public short spawnType;
    public short spawnCount;
    public int lastAction;
    public int hintType;
    public short[] cellTiles;
    public short[] cellFlags;
    public short[] cellFlagsHi;
    public int hint;
    public boolean soundPending;
    public boolean soundPlaying;
    public Player[] players;
    public int currentSound;
    public int iconBase;
    public int battleTurn;
    public int[] colorTable;
    public static StringBuffer logBuffer;

    private void selectStage(int i, short stage) {
        lastArg = stage;
        // -1 switches straight to stage 497. Any other value runs a camera transition first and
        // keeps the stage as pending.
        if (i == -1) {
            setStage((short) 497);
        } else {
            startStage(i, (short) 497, lastArg);
        }
    }

    public ByteArrayInputStream openRecord(String recordName)
            throws Exception {
        recordStore = RecordStore.openRecordStore(recordName, false);
        RecordEnumeration r = recordStore.enumerateRecords(null, null, false);
        // This throws when the store is missing or empty, so callers treat any exception as having
        // no saved data.
        return new ByteArrayInputStream(r.nextRecord());
    }

    public ByteArrayOutputStream createRecord(String recordName)
            throws Exception {
        try {
            // Deleting first keeps exactly one record per store. openRecord relies on that by
            // reading only the first enumerated record.
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception ignored) {

        }
        recordStore = RecordStore.openRecordStore(recordName, true);
        return new ByteArrayOutputStream();
    }

    /**
     * This closes the store, so every createRecord needs exactly one writeRecord, or the store
     * stays open.
     */
    public void writeRecord(ByteArrayOutputStream o) throws Exception {
        byte[] b = o.toByteArray();
        recordStore.addRecord(b, 0, b.length);
        o.close();
        recordStore.closeRecordStore();
        recordStore = null;
    }

    public void closeReadRecord(ByteArrayInputStream s) throws Exception {
        recordStore.closeRecordStore();
        s.close();
        recordStore = null;
    }

    public void loadOptions() {
        ByteArrayInputStream in = null;
        try {
            in = openRecord("OpSt");
            musicOn = in.read() > 0;
            busy = in.read() > 0;
            autoPlay = in.read() > 0;
            // Each value was written with write(), which keeps the low 8 bits. Casting back to
            // byte restores negatives: -1 is stored as 255 and read back as -1.
            gameSaveSlot = (byte) in.read();
            lastSelected = (byte) in.read();
            dataOffset = (byte) in.read();
        } catch (Exception e) {
            // With no readable options record, everything falls back to defaults and the cleared
            // flags are zeroed. clearedFlags must therefore be allocated before this runs.
            musicOn = true;
            busy = true;
            autoPlay = true;
            dataOffset = -1;
            lastSelected = -1;
            gameSaveSlot = -1;
            for (int i = 0; i < 19; i++) {
                clearedFlags[i] = 0;
            }
        }

        if (in != null) {
            try {
                closeReadRecord(in);
            } catch (Exception e2) {
            }
        }
    }

    public void saveOptions() {
        try {
            ByteArrayOutputStream o = createRecord("OpSt");
            o.write(musicOn ? 1 : 0);
            o.write(busy ? 1 : 0);
            o.write(autoPlay ? 1 : 0);
            o.write(gameSaveSlot);
            o.write(lastSelected);
            o.write(dataOffset);
            writeRecord(o);
        } catch (Exception e) {
        }
    }

    public void copyRecord(String recordName, String destName) {
        try {
            ByteArrayInputStream i = openRecord(recordName);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            int c = 0;
            // Bytes are copied one at a time until read() returns -1. The source store is closed
            // before the destination is deleted and reopened, because both use the one recordStore
            // field.
            do {
                if ((c = i.read()) >= 0) {
                    o.write(c);
                }
            }
            while (c >= 0);
            closeReadRecord(i);
            byte[] b = o.toByteArray();
            o.close();
            o = null;
            o = createRecord(destName);
            for (int j = 0; j < b.length; j++) {
                o.write(b[j]);
            }
            writeRecord(o);
        } catch (Exception e) {
        }

    }

    public final boolean loadGame(boolean isPlayer) {

        stopSound();
        try {

            // Every unit is reset to mode 3 before the save data is applied.
            for (int i = 39; i >= 0; i--) {
                units[i].setMode((short) 3);
            }

            if (isPlayer) {
                saveKey = "PlSt";
                bonusLevel = lastSelected;
            } else {
                bonusLevel = gameSaveSlot;
                saveKey = "GmSt";
                // The level must be loaded before the record is read, because readStageData reads
                // one byte per building and uses the buildingCount that this call sets.
                loadLevel(bonusLevel, false);
            }

            // A player load at level 0 or 1 reads no record and starts the level fresh, so a
            // missing PlSt is fine there.
            if ((!isPlayer || bonusLevel > 1)) {
                ByteArrayInputStream i = openRecord(saveKey);
                DataInputStream in = new DataInputStream(i);
                readState(in);
                if (!isPlayer) {
                    readStageData(in);
                }
                closeReadRecord(i);
            }

            if (isPlayer) {
                loadLevel(bonusLevel, true);
                startLevel(0);
            } else {
                // This mirrors the backup in saveGame. If AdSt holds the player save for the level
                // being loaded and PlSt has since moved to another level, AdSt is copied back into
                // PlSt so both saves agree again.
                if ((dataOffset > 1) && (dataOffset != lastSelected)
                        && (dataOffset == bonusLevel)) {
                    copyRecord("AdSt", "PlSt");
                    lastSelected = dataOffset;
                    saveOptions();
                }

                for (int i = 0; i < 40; i++) {
                    Hero lb = units[i];
                    if ((currentStage == 29) || (lb.stats[3] != 0)) {
                        short s = lb.stats[26];
                        if ((s == 0) || (s == 5) || (s == 13)) {
                            lb.equipItem(lb.stats[0]);
                        }
                    }
                }

                resetViewport();
                if (currentStage != 29) {
                    drawUnitStates();
                }
                setStage(currentStage);
                refresh();
                moveCursor(units[1].x, units[1].y, 22);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean saveGame(boolean isPlayer) {
        try {
            if (isPlayer) {
                // The level is recorded in the options before the save, and saveOptions at the end
                // persists it.
                lastSelected = bonusLevel;
                saveKey = "PlSt";
            } else {
                gameSaveSlot = bonusLevel;
                saveKey = "GmSt";
            }

            ByteArrayOutputStream o = createRecord(saveKey);
            DataOutputStream out = new DataOutputStream(o);

            writeState(out);
            if (!isPlayer) {
                writeStageData(out);
            }
            writeRecord(o);

            if (!isPlayer) {
                // Only the game save backs up the player save. At a level above 1, if the player
                // save is for this same level and no backup exists for it yet, PlSt is copied to
                // AdSt and dataOffset records which level the backup holds.
                if ((bonusLevel > 1) && (dataOffset != bonusLevel)
                        && (lastSelected == bonusLevel)) {
                    copyRecord("PlSt", "AdSt");
                    dataOffset = lastSelected;
                }
            }

            saveOptions();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Field order must match readState exactly. activeList comes first, because writeSlots refers
     * to its positions.
     */
    public void writeState(DataOutputStream out) throws Exception {
        short count = (short) activeList.size();
        out.writeShort(count);
        for (short index = 0; index < count; index++) {
            out.write((byte[]) activeList.elementAt(index));
        }
        writeSlots(out, eventQueues);
        writeSlots(out, attackQueues);
        out.writeShort(score);
        out.writeByte(difficulty);
        // Lives are stored as one signed byte, so values above 127 do not survive a save.
        out.writeByte(lives);
        animations[0].save(out);
        for (int j = 0; j < 19; j++) {
            out.write(clearedFlags[j]);
        }
    }

    public void writeSlots(DataOutputStream out,
                                   Vector[] unitSlots) throws Exception {
        for (short i = 0; i < 10; i++) {
            short count = (short) unitSlots[i].size();
            // The count is written as one byte but read back signed. A slot holding more than 127
            // entries reads back negative, and none of its entries are restored.
            out.writeByte(count);
            for (short j = 0; j < count; j++) {
                byte[] dat = (byte[]) unitSlots[i].elementAt(j);
                // Slots are stored as indices into activeList, so every queued buffer must also be
                // in activeList. Otherwise lastIndexOf writes -1, and elementAt(-1) throws on
                // load, which makes loadGame return false.
                out.writeShort(activeList.lastIndexOf(dat));
            }
        }
    }

    public void writeStageData(DataOutputStream out)
            throws Exception {
        out.writeShort(currentStage);
        // Only the low 8 bits are stored, and read() returns them as 0..255.
        out.write(counter);
        for (int i = 0; i < buildingCount; i++) {
            out.writeByte(buildingEntries[i][3]);
        }
        animations[1].save(out);
        animations[2].save(out);
    }

    public void readState(DataInputStream in) throws Exception {
        UnitController.copyRange(activeList, messages, 0, activeList.size());
        short count = in.readShort();
        for (short i = 0; i < count; i++) {
            byte[] buf = obtainBuffer();
            readFullArray(in, buf);
            activeList.addElement(buf);
        }
        // Slots must be read after activeList is rebuilt, because they resolve their stored
        // indices against it.
        readSlots(in, eventQueues);
        readSlots(in, attackQueues);
        score = in.readShort();
        difficulty = in.readByte();
        lives = in.readByte();
        animations[0].load(in, true);
        for (int i = 0; i < 19; i++) {
            clearedFlags[i] = (byte) in.read();
        }
    }

    public void readSlots(DataInputStream in, Vector[] unitSlots)
            throws Exception {
        for (short i = 0; i < 10; i++) {
            unitSlots[i].removeAllElements();
            byte count = in.readByte();
            for (short j = 0; j < count; j++) {
                short linkIndex = in.readShort();
                unitSlots[i].addElement((byte[]) activeList.elementAt(linkIndex));
            }
        }
    }

    public void readStageData(DataInputStream in) throws Exception {
        currentStage = in.readShort();
        counter = in.read();
        byte[] temp;
        for (int i = 0; i < buildingCount; i++) {
            temp = buildingEntries[i];
            temp[3] = in.readByte();
        }
        animations[1].load(in, true);
        animations[2].load(in, true);
    }

    public void startStage(int from, int to, short pendingStage) {
        this.pendingStage = pendingStage;
        initCamera(from, to);
    }

    public void initCamera(int from, int to) {
        cameraY2 = (short) from;
        cameraX2 = (short) from;
        cameraLimit = (short) to;
        frameIndex = 0;
        mode3 = (short) 1;
        lastAction = (byte) 2;
        hintType = 7;
    }

    public void startTimedMode(int text, int duration, boolean sfx,
                               short pendingStage) {
        this.pendingStage = pendingStage;
        startMode(text, duration, sfx);
    }

    public void startMode(int text, int duration, boolean sfx) {
        mode3 = 2;
        // The overlay ends 1500 frameTime units from now.
        deadlineTick = frameTime + 1500;
        overlayIcon = text;
        overlayY = duration;
        hintType = -1;
        lastAction = -1;
        if (sfx) {
            playSound(3, 1);
        }
    }

    public void startSpecialMode(int text) {
        mode3 = 3;
        overlayIcon = text;
        lastAction = -1;
        hintType = 7;
        // This is half the wrapped text height at 12 pixels per line. For example, 5 lines at
        // width 160 give 30.
        moveRange = ((countLines(text, 160) * 12) / 2);
    }

    public void startSpawnMode(int text, short spawnType, short spawnCount) {
        mode3 = 4;
        overlayIcon = text;
        lastAction = 8;
        hintType = 2;
        this.spawnType = spawnType;
        this.spawnCount = spawnCount;
        moveRange = ((countLines(text, 116) * 12) / 2);
    }

    public void resumeFromPending() {
        mode3 = 0;
        // -1 means no stage is pending, so only the stage timers are updated.
        if (pendingStage == -1) {
            updateStageTimers(lastStage);
        } else {
            // pendingStage is cleared before setStage, so a new pending stage set during that call
            // is kept.
            short s = pendingStage;
            pendingStage = -1;
            setStage(s);
        }
    }

    public void drawSprite(Graphics g, int poseIndex, int pos0, int pos1,
                                   int align) {
        // A negative pose index draws nothing.
        if (poseIndex >= 0) {
            g.drawImage(icons2[poseIndex], pos0, pos1, align);
        }
    }

    public void setupScroll(short text, short cursorX, short top) {
        cameraY2 = cameraX2 = lastResult = frameIndex = (short) 0;
        targetIndex = text;
        this.cursorX = cursorX;
        // Rounding down to whole 12-pixel lines means a top of 50 becomes 48, or 4 visible lines.
        scrollPixels = (short) (top - (top % 12));
        // The scroll limit is the text's line count minus the visible lines minus 1. For example,
        // 10 lines with 4 visible gives 5.
        cameraLimit = (short) ((countLines(text, cursorX)
                - (scrollPixels / 12) - 1));
    }

    public void advanceFrames(int count) {
        frameIndex = 0;
        for (int i = 0; i < count; i++) {
            // Line breaks are found again from the start each time, so count is an absolute line
            // offset, not a relative step.
            frameIndex = (short) findLineBreak(targetIndex, frameIndex,
                    cursorX);
        }
    }

    public void renderScene(Graphics g, int pos0, int pos1, int width,
                                    int height) {
        drawPaged(g, targetIndex, frameIndex, pos0, pos1, cursorX, scrollPixels,
                width, height);
        // drawPaged may narrow the clip, so it is reset to the full 176 by 208 screen before the
        // indicator is drawn.
        g.setClip(0, 0, 176, 208);
        if (cameraY2 < cameraLimit) {
            drawLineAligned(g, pos0 + cursorX + 8, pos1, 6, scrollPixels,
                    cameraX2, (cameraLimit + 1), 16776960);
        }
    }

    public void restartLevel2() {
        writeNumber(auxBase, 0, counter + 1, false, (byte) 126);
        startMode(532, -1, false);
    }

    /**
     * This steps forward through all 40 units, wrapping after 39. It skips units whose stats[26]
     * is 4, or 8 when side is set, and units with a different stats[3]. The starting unit is
     * returned after a full lap if no other unit matches. If even it fails the test, the loop does
     * not end.
     */
    public int findNextUnit(int from, boolean side) {
        short unitType = units[from].stats[3];
        do {
            if (++from >= 40) {
                from = 0;
            }
        }
        while ((units[from].stats[26] == 4)
                || ((units[from].stats[26] == 8) && side)
                || (unitType != units[from].stats[3]));
        return from;
    }

    /**
     * Damage is 50 times entry 2, scaled by fighter[1] over entry 6 when entry 6 is nonzero. For
     * example, 3, 4 and 6 give 150 * 4 / 6 = 100. A null fighter gives 0.
     */
    public int computeDamage(byte[] fighter) {
        int damage = 0;
        if (fighter != null) {
            damage = 50 * abilityTable[fighter[0]][2];
            byte divisor = abilityTable[fighter[0]][6];
            if (divisor != 0) {
                damage = (damage * fighter[1]) / divisor;
            }
        }
        return damage;
    }

    public Image loadImage(int i) {

        try {
            return Image.createImage("/"+ i + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    public void loadResources() throws Exception {

        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/p.hdr"));
        short count = in.readShort();
        short[] indexes = new short[count];
        short[] lengths = new short[count];

        // This is a 22 by 22 grid, indexed as column plus row times 22.
        cellTiles = new short[484];
        for (int i = 0; i < 22; i++) {
            for (int j = 0; j < 22; j++) {
                cellTiles[i + (j * 22)] = (short) 45056;
            }
        }
        cellFlags = new short[484];
        cellFlagsHi = new short[484];
        for (int i2 = 0; i2 < 22; i2++) {
            for (int j2 = 0; j2 < 22; j2++) {
                int s = 16384;
                // Cells in row or column 1 or 20, but not on the outer edge at 0 or 21, form an
                // inner ring that gets different high bits.
                if (((i2 == 1) || (j2 == 1) || (i2 == 20) || (j2 == 20)) && (i2 > 0) && (j2 > 0)
                        && (i2 < 21) && (j2 < 21)) {
                    s = 40960;
                }
                cellFlags[i2 + (j2 * 22)] = (short) (s | 15);
                cellFlagsHi[i2 + (j2 * 22)] = (short) (s | 3840);
            }
        }
        // Each header entry is a short image slot, a long that is skipped, and a short byte
        // length.
        for (int i3 = 0; i3 < count; i3++) {
            indexes[i3] = in.readShort();
            in.readLong();
            lengths[i3] = in.readShort();
        }
        in.close();
        int j3 = 0;
        // The buffer is sized from the first entry, so no later entry may be longer than it.
        byte buf[] = new byte[lengths[0]];
        in = new DataInputStream(getClass().getResourceAsStream("/p.pak"));
        for (int i4 = 0; i4 < count; i4++) {

            // Read into buffer
            int nread = 0;
            int bytesRead = 0;
            int len = lengths[i4];
            // read() may return fewer bytes than asked, so this loops until the whole entry is in
            // or the stream ends.
            do {
                bytesRead = in.read(buf, nread, len - nread);
                nread += bytesRead;
            } while ((bytesRead != -1) && (nread < len));

            // Create image
            icons2[indexes[i4]] = Image.createImage(buf, 0, len);
        }
        buf = null;
        in.close();
        in = null;
        buf = null;
    }

    /**
     * Each numbered step loads one group of resources. Exceptions are swallowed, so a failing step
     * leaves its fields partly set and loading continues.
     */
    public void loadStage(int t) {

        System.gc();
        try {
            switch (t) {
                case 0:
                    loadResources();
                    return;
                case 1:
                    int idx;
                    loadBaseData();
                    DataInputStream in = new DataInputStream(
                            getClass().getResourceAsStream("/bt.d"));
                    // The layout is a count followed by length-prefixed byte rows, then a
                    // length-prefixed deck order, then a count of tables whose rows are
                    // length-prefixed shorts.
                    short count = in.readShort();
                    abilityTable = new byte[count][];
                    for (idx = 0; idx < count; idx++) {
                        short county = in.readShort();
                        abilityTable[idx] = new byte[county];
                        for (int j = 0; j < county; j++) {
                            abilityTable[idx][j] = in.readByte();
                        }
                    }
                    short countx = in.readShort();
                    deckOrder = new byte[countx];
                    for (idx = 0; idx < countx; idx++) {
                        deckOrder[idx] = in.readByte();
                    }
                    count = in.readShort();
                    effectTable = new short[count][][];
                    for (idx = 0; idx < count; idx++) {
                        countx = in.readShort();
                        effectTable[idx] = new short[countx][];
                        for (int j2 = 0; j2 < countx; j2++) {
                            short county2 = in.readShort();
                            effectTable[idx][j2] = new short[county2];
                            for (int k = 0; k < county2; k++) {
                                effectTable[idx][j2][k] = in.readShort();
                            }
                        }
                    }
                    in.close();
                    return;
                case 2:
                    initText("/texts.res", 71, palette, 2, 40);
                    writeText(((MIDlet) GM.instance).getAppProperty("MIDlet-Version"), 282, 5, 2, (byte) 126);
                    return;
                case 3:
                    // Init arrays
                    clearedFlags = new byte[19];

                    // The options
                    loadOptions();

                    DataInputStream i = new DataInputStream(
                            getClass().getResourceAsStream("/tu.dat"));
                    for (int i2 = 0; i2 < 11; i2++) {
                        frameData[i2] = readSpriteData(i);
                        frameOffsets[i2] = lastReadValue;
                    }
                    i.close();
                    icons = new Image[2];
                    i = new DataInputStream(
                            getClass().getResourceAsStream("/bu.dat"));
                    for (int j3 = 0; j3 < 10; j3++) {
                        soundData[j3] = readSpriteData(i);
                        soundLengths[j3] = lastReadValue;
                    }
                    i.close();
                    shortGrids2 = new short[2][][][];
                    shortGrids3 = loadFrameTable("/bu.frm");
                    backgroundImage = null;

                    backgroundImage = loadImage(1);

                    return;
                case 4:
                    initLayout();
                    for (int i5 = 0; i5 < 12; i5++) {
                        players[i5] = createPlayer("/"+i5+".wav",
                                "audio/x-wav");
                    }


                    players[12] = createPlayer("/12.mid", "audio/midi");
                    players[13] = createPlayer("/13.mid", "audio/midi");

                    return;
                case 5:
                    boardCells = new byte[20][20][4];
                    activeList = new Vector<>(20);
                    units = new Hero[40];
                    scratchBytes = new byte[10];
                    unitCount = 0;
                    for (int i6 = 39; i6 >= 0; i6--) {
                        units[i6] = new Hero();
                    }
                    animations = new UnitGroup[3];
                    animations[0] = new UnitGroup(0);
                    animations[1] = new UnitController(1);
                    animations[2] = new UnitController(2);
                    initLists();
                    boardMenu = new SelectionGrid(7, 205);
                    attackerPanel = new SelectionGrid(7, 212);
                    menuLayer = new SelectionGrid(8, 219);
                    helpLayer = new SelectionGrid(3, 227);
                    defenderPanel = new SelectionGrid(2,
                            230);
                    infoLayer = new SelectionGrid(3);
                    confirmLayer = new SelectionGrid(8, 234);
                    scorePanel = new SelectionGrid(2,
                            232);
                    buttonPanel = new SelectionGrid(8, 242);
                    menu = new SelectionGrid(5,
                            250);
                    bottomPanel = new SelectionGrid(13, 35);
                    bottomPanel.capacity = 10;
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * The player is realized and prefetched here so that starting it later has less to do.
     */
    public Player createPlayer(String f, String t) throws Exception {
        Player p = null;
        p = Manager.createPlayer(getClass().getResourceAsStream(f), t);
        p.realize();
        p.prefetch();
        p.setLoopCount(1);
        return p;
    }

    public void stopSound() {
        soundPending = false;
        try {
            // The exception is swallowed, which also covers a player that never loaded.
            players[currentSound].stop();
        } catch (Exception ignored) {

        }
    }

    /**
     * Nothing plays when music is off, while a sound is marked playing, or for a negative index.
     */
    public void playSound(int t, int length) {
        if (musicOn && !soundPlaying && t >= 0) {

            if (players[currentSound] != null) {
                stopSound();
            }

            currentSound = t;

            try {
                // The sound is rewound so it restarts from the beginning. If rewinding fails,
                // start is still attempted.
                players[currentSound].setMediaTime(0L);
                players[currentSound].setLoopCount(length);
            } catch (Exception e) {
            }


            try {
                players[currentSound].start();
                soundPlaying = true;
            } catch (Exception ignored) {

            }
        }
    }

    public void playSoundOnce(int t, int length) {
        // This plays at most once until stopSound clears soundPending.
        if (!soundPending && busy) {
            playSound(t, length);
            soundPending = true;
        }
    }

    public void onIdle() {
    }

    public void setPanel(SelectionGrid menu, int actionIndex, int pos) {
        activeMenu = menu;
        activeIndex = actionIndex;
        activeAlign = pos;
    }

    public void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 176, 208);
    }

    public void initText(String filename, int count, int[] colors, int padding,
                                 int padding2) throws Exception {
        colorTable = colors;
        iconBase = count;
        logBuffer = new StringBuffer(10);
        loadText(filename, padding, padding2);
        loadFont();
    }

}

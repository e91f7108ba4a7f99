import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    public static final int SCREEN_WIDTH = 176, SCREEN_HEIGHT = 208, TILE_SIZE = 22;
    public int[] keyCodes = {52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48, -11};
    public short statusCode;
    public static long frameTime;
    public Thread thread = null;
    public boolean dirty;
    public Panel defenderPanel;
    public Panel statusPanel;
    public Panel menuPanel;
    public Panel infoPanel;
    public Panel dialogPanel;
    public boolean running;
    public boolean initialized;
    public int frame2;
    public final byte[] indexMap = { 0, 1};
    public Unit[] units;
   public byte[] levelData;
    public int activeIndex;
    public Unit selectedUnit;
    public int[] counters = new int[13];
    public byte[][] abilityTable = new byte[0][];
    public final Vector messages = new Vector();
    public final byte[][] buildingEntries = new byte[20][4];
    public byte[][][] boardCells;
    public long lastTick;
    public byte cursorFrame;
    public int bonusLevel;
    public boolean gameOver;
    public short lastStage;
    public Animation[] animations;
    public final int[] frameIndices = {29, 35, 32, 38};
    public int activeScreen;
    public byte[] opArgs = new byte[6];
    public static GameCanvas instance;
    public Image[] icons2;
    public Image backImage;
    public Image[] backBuffers = new Image[2];
    public Graphics[] backGraphics = new Graphics[2];
    public int bufferIndex;
    public int cameraX;
   public int cameraY;
    public int cursorX2;
    public int cursorY;
   public int originX;
    public int originY;
    public short mapWidth;
    public short mapHeight;
    public short maxCursorX;
    public short maxCursorY;
    public short maxCameraX;
    public short maxCameraY;
    public long repeatDelay;
    public long lastRepeat;
    public short clickState;
    public int baseIndex;
    public int endIndex;
    public int armyIndex;
    public int animTimer;
    public int auxBase;
    public int resultHi;
    public int ammoHi;
    public byte speedMultiplier;
    public final Unit[] activeUnits = new Unit[2];
    public final boolean[] attackFlags = new boolean[2];
    public long deadlineTick;
    public byte mode2;
    public boolean isAttacked;
    public int pendingHits;
    public int menuIndex;
    public int attackRange;
    public long blinkTime;
    public boolean blinkOn = true;
    public boolean clearPending = false;
    public short lastReadValue;
    public short[][][][] animFrames2;
    public short[][][][] animFrames;
    public int phaseDuration;
    public byte flipMask;
    public Image[] icons;
    public short[][] actionSlots = new short[2][6];
    public int activePanel;
 public byte[] pendingDamage = new byte[2];
    public Unit attacker;
    public Unit defender;
    public int[] actionCounts = new int[2];
    public short[][][] effectTable = new short[0][][];
    public short score = 0;
    public boolean battleOver;
    public int hintType;
    public int animFrame;
    public short[] cellTiles;
    public short[] overlayTiles;
    public int hint;
    public int battleTurn;
    public short[] lineStart;
    public short[] indexTable;
    public short[] codeOffsets;
    public byte[] codeBuffer;
    public byte colorEscape;
    public short baseRegister;
    public short baseOffset;
    
    public void paintMap(Graphics g) {
        int cameraTileX = cameraX / TILE_SIZE;
        int cameraTileY = cameraY / TILE_SIZE;
        int leftOffset = cameraX % TILE_SIZE;
        int topOffset  = cameraY % TILE_SIZE;
        int x_ = 0;
        int y_ = 0;

        g.drawImage(backBuffers[bufferIndex], 0, 0, 16 | 4);

        // 9*22 = 198 and 11*22 = 242 each cover the 176x208 screen plus one partly scrolled tile.
        // Near the map edge the counts are cut so tileX and tileY stay inside boardCells.
        int widthTiles = 9;
        int heightTiles = 11;

        if (cameraTileX + widthTiles >= mapWidth) {
            widthTiles = mapWidth - cameraTileX;
        }
        if (cameraTileY + heightTiles >= mapHeight) {
            heightTiles = mapHeight - cameraTileY;
        }

        animFrame = (animFrame + 1 < 3) ? animFrame + 1 : 0;

        for (int i = 0; i < widthTiles; i++) {
            int tileX = cameraTileX + i;
            for (int j = 0; j < heightTiles; j++) {
                int tileY = cameraTileY + j;
                int screenX = x_ - leftOffset;
                int screenY = y_ - topOffset;

                byte buildingId = boardCells[tileX][tileY][2];
                int flagFrame;

                if (buildingId != -1) {
                    byte buildingType = buildingEntries[buildingId][2];
                    byte frameSet = buildingEntries[buildingId][3];
                    // Each frame set takes three consecutive icons, chosen by animFrame (0..2). A
                    // frameSet of -1 falls back to 38.
                    flagFrame = frameSet != -1 ? frameIndices[frameSet] : 38;
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g.drawImage(icons2[unitAttrs[buildingType][0]], screenX + TILE_SIZE / 2, screenY + TILE_SIZE,
                            1 | 32);
                    if (unitAttrs[buildingType][6] == 1) {
                        g.drawImage(icons2[flagFrame + animFrame],
                                screenX + unitAttrs[buildingType][2],
                                screenY - TILE_SIZE + unitAttrs[buildingType][3],
                                4 | 32);
                    }
                }

                byte unitIndex = boardCells[tileX][tileY][1];
                // The active unit is left out here so it is not also drawn at its board cell.
                if (unitIndex != -1 && unitIndex != activeIndex) {
                    Unit battler = units[unitIndex];
                    if (battler.isTurnOver()) {
                        drawLineAligned(g, screenX, screenY + TILE_SIZE - 1, 10,
                                battler.stats[4], battler.stats[3],
                                4 | 32);
                    } else {
                        drawUnit(g, battler, screenX, screenY + TILE_SIZE - 1);
                    }
                    drawSlot(g, x_ - leftOffset, y_ - topOffset + TILE_SIZE - 1, unitIndex);
                }

                if (activeIndex != -1) {
                    Unit unit = units[activeIndex];
                    int screenUnitX = unit.x - cameraX;
                    // The active unit is drawn at its pixel position rather than from its board
                    // cell. It is drawn while the row after the cell holding pixel y - 1 is being
                    // painted. For example, y = 44 gives row 2 and y = 50 gives row 3.
                    if (tileY == toCellIndex(unit.y - 1) + 1 && unit.stats[26] != 4 &&
                            screenUnitX >= -TILE_SIZE && screenUnitX <= SCREEN_WIDTH) {
                        drawUnit(g, unit, screenUnitX, unit.y - cameraY + TILE_SIZE - 1);
                        drawSlot(g, units[activeIndex].x - cameraX,
                                units[activeIndex].y - cameraY + TILE_SIZE - 1,
                                activeIndex);
                    }
                }
                y_ += TILE_SIZE;
            }
            y_ = 0;
            x_ += TILE_SIZE;
        }

        if (activeIndex < 0 && activeScreen < 0) {
            paintActors(g);
        }
    }

    public void paintCursor(Graphics g) {
        g.drawImage(icons2[23 + cursorFrame],
                cursorX2 - cameraX - 1, cursorY - cameraY - 1,
                Graphics.TOP | Graphics.LEFT);
    }

    public boolean stepCursor(int tileX, int tileY, int duration) {
                int target_x = cellToPixelX(tileX);
                int target_y = cellToPixelY(tileY);
                byte dx = signum((target_x - cursorX2));
                byte dy = signum((target_y - cursorY));
                // The cursor moves `duration` pixels per axis and snaps once less than a step
                // remains. With target 66, step 8 and cursor 56, dst becomes 64 and then snaps to
                // 66. Returns true on arrival.
                int dstX = cursorX2 + (duration * dx);
                int dstY = cursorY + (duration * dy);
                
                if (Math.abs(target_x - dstX) < duration)
                        dstX = target_x;
                if (Math.abs(target_y - dstY) < duration)
                        dstY = target_y;
                
                moveCursor(dstX, dstY, TILE_SIZE);
        return (target_x == dstX && target_y == dstY);
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;

        if (lastStage != 160)
            setStage((short) 160);

    }

    public void repeatMove(int duration) {
        if (frameTime - lastRepeat < repeatDelay)
            return;

        lastRepeat = frameTime;
        if ((clickState & 0xf) != 0) {
            if ((clickState & 1) != 0) {
                cursorX2 -= TILE_SIZE;
            } else if ((clickState & 2) != 0) {
                cursorX2 += TILE_SIZE;
            }
            if ((clickState & 4) != 0) {
                cursorY -= TILE_SIZE;
            } else if ((clickState & 8) != 0) {
                cursorY += TILE_SIZE;
            }
            moveCursor(cursorX2, cursorY, duration);

            // Auto-repeat speeds up by 25 ms a step from 180 to a floor of 5, which takes 7
            // repeats. It resets to 180 once no direction bit is held. Left wins over right, and
            // up over down.
            repeatDelay -= 25;
            repeatDelay = (repeatDelay < 5) ? 5 : repeatDelay;
        } else {
            repeatDelay = 180;
        }

    }

    public void setDirection(short mask) {
        clickState = mergeDirections(mask, clickState);
        // Backdating lastRepeat by two delays makes the next repeatMove step at once instead of
        // waiting a full delay.
        lastRepeat = frameTime - (repeatDelay << 1);

    }

    // Bits 1/2 are left/right and 4/8 up/down; a newly pressed direction cancels its opposite.
    public short mergeDirections(short newDir, short currentDir) {
        short result = (short) (newDir | currentDir);
        if ((newDir & 1) != 0) {
            result &= ~2;
        } else if ((newDir & 2) != 0) {
            result &= ~1;
        }
        if ((newDir & 4) != 0) {
            result &= ~8;
        } else if ((newDir & 8) != 0) {
            result &= ~4;
        }

        return result;
    }

    public void moveCursor(int x, int y, int duration) {
        centerCamera(x, y, duration, duration);
    }

    public void centerCamera(int targetX, int targetY, int x, int y) {
        cursorX2 = targetX;
        cursorY = targetY;
        // The cursor is clamped before the camera follows it. The camera is then clamped last, so
        // at map edges the map bounds win over the margin.
        cursorX2 = clampCursorX(cursorX2);
        cursorY = clampCursorY(cursorY);

        // The cursor is kept at least x pixels from each screen edge. With x = 22 horizontally, it
        // stays between cameraX + 22 and cameraX + 132.
        if (cursorX2 - cameraX < x)
            cameraX = cursorX2 - x;
        if (cursorX2 > cameraX + SCREEN_WIDTH - x - TILE_SIZE)
            cameraX = cursorX2 - (SCREEN_WIDTH - x - TILE_SIZE);
        if (cursorY - cameraY < y)
            cameraY = cursorY - y;
        if (cursorY > cameraY + SCREEN_HEIGHT - y - TILE_SIZE)
            cameraY = cursorY - (SCREEN_HEIGHT - y - TILE_SIZE);

        cameraX = clampCameraX(cameraX);
        cameraY = clampCameraY(cameraY);

        refresh();
    }
  public int clampCursorX(int x) {
        if (x < 0) {
            return 0;
        }
        // The upper limit leaves room for the cursor's whole tile inside maxCursorX.
        if (x > maxCursorX - TILE_SIZE) {
            x = maxCursorX - TILE_SIZE;
        }
        return x;
    }
  public int clampCursorY(int y) {
        if (y < 0) {
            return 0;
        }
        if (y > maxCursorY - TILE_SIZE) {
            y = maxCursorY - TILE_SIZE;
        }
        return y;
    }
  public int clampCameraX(int newCameraX) {
        int clampedX;

        if (newCameraX < 0)
            clampedX = 0;
        else if (newCameraX > maxCameraX)
            clampedX = (int) maxCameraX;
        else
            clampedX = newCameraX;

        return clampedX;
    }

  public int clampCameraY(int newCameraY) {
        int clampedY;

        if (newCameraY < 0)
            clampedY = 0;
        else if (newCameraY > maxCameraY)
            clampedY = (int) maxCameraY;
        else
            clampedY = newCameraY;

        return clampedY;
    }

  public short cellToPixelX(int tileX) {
        // The short cast wraps for tile indices above 1489 (1489*22 = 32758).
        return (short) (tileX * TILE_SIZE);
    }

  public short cellToPixelY(int tileY) {
        return (short) (tileY * TILE_SIZE);
    }

  public int toCell(int pixel) {
        return pixel / TILE_SIZE;
    }

    public int toCellIndex(int pixelY) {
        return pixelY / TILE_SIZE;
    }

  public void refresh() {
        refreshSelection();
       // battleOver latches: once true, checkThreats is no longer called.
       if(!battleOver) battleOver = checkThreats();

        if (!gameOver && lastStage == 29) {
            if (animations[0].allPiecesReady()) {
                setStage((short) 504);
                   }
        }
    }

  // Indices 3, 8 and 10 have no entry; the ones after them shift down.
  private final int skipReservedIndex(int index) {
        // For example, 4 maps to 3, 9 to 7 and 11 to 8.
        if (index == 3 || index == 8 || index == 10) {
            return -1;
        }
        if (index > 10) {
            return index - 3; 
        }
        if (index > 8) {
            return index - 2; 
        }
        if (index > 3) {
            return index - 1; 
        }
        return index;
    }
    public void initLayout() {
        baseIndex = baseOffset;
        // The four slots from endIndex to endIndex + 3 are filled by case 6 of updateBattle, which
        // is why animTimer sits 4 past endIndex. With baseOffset 100 the values are endIndex 112,
        // animTimer 116, ammoHi 117, resultHi 118 and auxBase 138. lineStart and indexTable must
        // already be loaded.
        endIndex = baseIndex + 6 + 6;
        animTimer = 4 + endIndex;
        indexTable[lineStart[255] + 1] = (short) animTimer;
        ammoHi = animTimer + 1;
        resultHi = ammoHi + 1;
        auxBase = resultHi + 20;
        indexTable[lineStart[534] + 1] = (short) auxBase;
        indexTable[lineStart[533] + 1] = (short) auxBase;
        indexTable[lineStart[532] + 1] = (short) auxBase;
        armyIndex = baseRegister;
    }

    public void emitInstruction(int id, final int format, int insertCur, int rowsOfFourS) {
        final int off = codeOffsets[id];
        codeBuffer[off] = colorEscape;
        codeBuffer[off + 1] = (byte) 0;
        
        int offset = off + 2;
        // The length writeLineItems returns is counted from the record start, which includes the
        // two header bytes, so 2 is taken off before advancing.
        offset += writeLineItems(format, id, (offset - codeOffsets[id]), (byte) 127) - 2;
        
        codeBuffer[offset] = colorEscape;
        codeBuffer[offset + 1] = (byte) rowsOfFourS;
        // The size covers the header, the items and the two trailer bytes.
        final int size = (offset + 2) - codeOffsets[id];
        int nItems = insertCur;
        int ele = 126;
        writeNumber(id, size, nItems, true, (byte) ele);
    }
    
    public byte[] readSpriteData(DataInputStream ds) throws Exception {
        short size1 = ds.readShort();
        short size2 = ds.readShort();
        // For example, size1 = 5 and size2 = 2 give 20 + 6 = 26 bytes, with lastReadValue 20
        // marking where the 3-byte records begin. A negative size throws, and a short stream
        // throws EOFException.
        byte[] rawData = new byte[ 4 * size1 + 3 * size2];
        int offset = 0;
        lastReadValue = (short) (size1 * 4);
        
        for (int i = 0; i < size1; i++) {
            for (int j = 0; j < 4; j++) {
                rawData[offset++] = ds.readByte();
            }
        }
        
        for (int i = 0; i < size2; i++) {
            for (int j = 0; j < 3; j++) {
                rawData[offset++] =  ds.readByte();
            }
        }
        return rawData;
    }
    public void startBattle(int firstIndex, int secondIndex, int firstDamage, int secondDamage, byte firstFlags,
            byte secondFlags, boolean flipped) {
        speedMultiplier = 1;
        actionSlots[0][4] = (short) firstIndex;
        actionSlots[1][4] = (short) secondIndex;
        Unit first = units[firstIndex];
       Unit second = units[secondIndex];
        activePanel = 0;
        pendingDamage[0] = (byte) (int) firstDamage;
        pendingDamage[1] = (byte) secondDamage;
        actionSlots[0][3] = (short) firstFlags;
        actionSlots[1][3] = (short) secondFlags;
        // When this swaps the units, each unit's damage and flags move with it. activePanel is set
        // to 1, so it still points at the slot now holding firstIndex, and that unit still acts
        // first.
        if (first.stats[3] != 0 && (first.stats[3] == 1 || 
                second.stats[3] == 0)) {
            actionSlots[0][4] = (short) secondIndex;
            actionSlots[1][4] = (short) firstIndex;
            activePanel = 1;
            pendingDamage[0] = (byte) secondDamage;
            pendingDamage[1] = (byte) firstDamage;
            actionSlots[0][3] = (short) secondFlags;
            actionSlots[1][3] = (short) firstFlags;
        }
        attacker = units[actionSlots[0][4]];
        defender = units[actionSlots[1][4]];

        int guardPanel = (activePanel + 1) % 2; 
        // The 0x40 test reads the secondFlags parameter as passed, not the slot it may have been
        // swapped into. If set, the turn goes to the slot opposite the first actor.
        if ((secondFlags & 0x40) != 0) {
            activePanel = guardPanel;
        }

        actionCounts[0] = attacker.stats[4];
        actionCounts[1] = defender.stats[4];
        animFrames2[1] = animFrames[actionCounts[1]];
        animFrames2[0] = animFrames[actionCounts[0]];
        
        if (flipped) {
            flipMask = 15;
        } else {
            flipMask = 0;
        }
        writeCostEntry(attacker.getStatValue(24) + 1, attacker.getStatRemainder(24));  
    }
  
    public void drawBattle() {
        short attackerType = attacker.stats[4];
        short defenderType = defender.stats[4];
        icons[0] = loadImage(attacker.stats[4], attacker.stats[3], false);
        icons[1] = loadImage(defender.stats[4], defender.stats[3], true);
                
        actionSlots[0][1] = 0;
        actionSlots[1][1] = 0;
        int frameIndex = findUnitFrame(attackerType, attacker);
        actionSlots[0][2] = (short) (int) unitFrames[attackerType][frameIndex][1];
        actionSlots[0][5] = (short) (int) unitFrames[attackerType][frameIndex][2];
        frameIndex = findUnitFrame(defenderType, defender);
        actionSlots[1][2] = (short) (int) unitFrames[defenderType][frameIndex][1];
        actionSlots [1][5] = (short) (int) unitFrames[defenderType][frameIndex][2];
        isAttacked = (attacker.stats[3] == 0);
        pendingHits = 0;
        menuIndex = 0;
        final Graphics g = backGraphics[bufferIndex];
        paintMap(g);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // This tiles the 22x22 ARGB 4444 overlay over an 8x10 grid, 176 by 220 pixels, which
        // covers the whole screen.
        for (int i = 0; i < 176; i += 22) {
         for (int j = 0; j < 208; j += 22) {
         dg.drawPixels(cellTiles, true, 0, 22, i, j, 22, 22, 0, 4444);
         }
        }
        setPhase((byte) 0);
        if ((actionSlots[activePanel][3] & 0x40) != 0)
            setPhaseDuration(2000);
    }

    public int findUnitFrame(int unitType, Unit unit) {
        int j = 0;
        // Returns 0 when the unit has no slots[0] entry or no frame matches the key.
        if (unit.slots[0] != null) {
            byte frameKey;
            if (unit.slots[0][0] == 10) {
                frameKey = 101;
            } else if (unit.slots[0][0] == 16 || unit.slots[0][0] == 21) {
                frameKey = 100;
            } else {
                frameKey = abilityTable[unit.slots[0][0]][0];
            }

            for (int k = 0; k < unitFrames[unitType].length; k++) {
                if (unitFrames[unitType][k][0] == frameKey) {
                    j = k;
                    break;
                }
            }
        }
        return j;
    }

    public short[][][][] loadFrameTable(String path) throws Exception {
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(path));

        short[][][][] frameTable = new short[10][][][];
        for (int frameIdx = 0; frameIdx < 10; frameIdx++) {
            // Counts are signed bytes, so a count above 127 reads as negative and the array
            // allocation throws. The stream is closed only when every read succeeds.
            byte numFrames = dis.readByte();
            frameTable[frameIdx] = new short[numFrames][][];

            for (int i = 0; i < numFrames; i++) {
                byte numCommands = dis.readByte();
                frameTable[frameIdx][i] = new short[numCommands][2];

                for (int j = 0; j < numCommands; j++) {
                    frameTable[frameIdx][i][j][0] = dis.readShort();
                    frameTable[frameIdx][i][j][1] = (short) dis.readByte();
                }
            }
        }
        dis.close();
        return frameTable;
    }

    public void clearAttackers() {
        icons[0] = null;
        icons[1] = null;
        for (int i = 0; i < 2; i++) {
            if (attackFlags[i]) {
                if (tickSlot(activeUnits[i], 0)) {
                    if (activeUnits[i].stats[3] == 0) {
                    }
                }
            }
        }
    }

    public boolean advanceFrame(int panelIndex) {
        actionSlots[panelIndex][1] += 1;
        // The frame counter holds at length - 2 and returns true once it gets there. For example,
        // a sequence of length 6 gives totalFrames 5, so reaching 5 sets it back to 4.
        int totalFrames = animFrames2[panelIndex][actionSlots[panelIndex][2]].length - 1;
        if (actionSlots[panelIndex][1] >= totalFrames) {
            actionSlots[panelIndex][1] = (byte) (totalFrames - 1);
            return true;
        }
        return false;
    }

    public void setPhase(byte nextPhase) {
        mode2 = nextPhase;
        switch (mode2) {
            case 1:
                setPhaseDuration(200);
                break;
            case 2:
                setPhaseDuration(750);
                break;
            case 7:
                setPhaseDuration(3000);
                break;
            default:
                setPhaseDuration(1000);
                break;
        }
    }

    public void setPhaseDuration(int milliseconds) {
        // The deadline counts from the current frameTime, and speedMultiplier must not be 0.
        phaseDuration = milliseconds / speedMultiplier;
        deadlineTick = frameTime;
    }
    
    public void runAttackFrame() {
        // The low digit of a frame's value is its delay in 80 ms steps, and the tens give the
        // repeat count for the sound. For example, 23 plays the sound twice and then waits 3*80 =
        // 240 ms. speedMultiplier divides here and again inside setPhaseDuration, so at speed 2
        // that 240 becomes 60.
        int frameData = animFrames2[activePanel][actionSlots[activePanel][2]][actionSlots[activePanel][1]][1];
        if (frameData > 10) {
            short soundId = actionSlots[activePanel][5];
            if (soundId == 6) {
                short attackerUnitId = actionSlots[activePanel][4];
                byte weaponId = units[attackerUnitId].slots[0][0];
                byte soundType = abilityTable[weaponId][1];
                
                if (soundType == 0x55 || soundType == 0x56 || soundType == 0x58) {
                    soundId = 5;
                }
            }
            
            playSound(soundId, (int) (frameData / 10));
            frameData = (frameData % 10);
        }
        setPhaseDuration((int) (frameData * 80) / speedMultiplier);
    }

  public void updateBattle() {
        short defenderIndex = actionSlots[(activePanel + 1) % 2][4];
        short attackerIndex = actionSlots[activePanel][4];
        short unit0Index = actionSlots[0][4];
        short unit1Index = actionSlots[1][4];

        if (mode2 == 5) {
            if (blinkTime < frameTime) {
                blinkTime = frameTime + 100;
                blinkOn = !blinkOn;
            }

            // Damage drains one HP per call while the defender's stats[22] stays above 0, and any
            // remainder is dropped once it reaches 0. Returning here keeps the phase timer from
            // running until pendingDamage is 0. At speeds above 1 the whole amount is applied at
            // once.
            if (pendingDamage[activePanel] != 0) {
                if (speedMultiplier <= 1) {
                    if (units[defenderIndex].stats[22] > 0) {
                        int delta = (-signum((int) pendingDamage[activePanel]));
                        units[defenderIndex].addHp(delta);
                        pendingDamage[activePanel] += (byte) delta;
                    } else {
                        pendingDamage[activePanel] = 0;
                    }
                } else {
                    units[defenderIndex].addHp(-pendingDamage[activePanel]);
                    pendingDamage[activePanel] = 0;
                }
                return;
            }
        }
        else if (mode2 == 6 && (pendingHits > 0 || menuIndex > 0)) {
            int tickCount = 1 * speedMultiplier;
            for (int i = 0; i < tickCount; i++) {
                // Post-decrement lets pendingHits and menuIndex go below zero, so the tests below
                // use <= 0. setPhaseDuration(2000) therefore runs only on the call where both run
                // out, because the branch condition above is false from then on.
                if (pendingHits-- > 0) {
                    effectTable[10][2][4]++;
                    effectTable[10][2][5]++;
                    if (units[unit0Index].incrementStat(attackRange)) {
                        fillCardRow(effectTable[10],unit0Index, 0,
                                abilityTable[units[unit0Index].slots[0][0]][0], 0);
                        playSound(7, 1);
                    }
                }

                if (menuIndex-- > 0) {
                    effectTable[10][5][4]++;
                    effectTable[10][5][5]++;
                    if (units[unit0Index].incrementStat(11)) {
                        fillCardRow(effectTable[10],
                                unit0Index, 1, 5, 0);
                        playSound(7, 1);
                    }
                }
            }

            if (pendingHits <= 0 && menuIndex <= 0) {
                setPhaseDuration(2000);
            }

            writeCostEntry(units[unit0Index].getStatValue(24) + 1,
                    (units[unit0Index].getStatRemainder(24)));
            return;
        }

        if (frameTime - deadlineTick > phaseDuration) {
            switch (mode2) {
                case 0:
                    setPhase((byte) 1); 
                    break;

                case 1:
                    if (animFrames2[activePanel][actionSlots[activePanel][2]][actionSlots[activePanel][1]][1] != 1) {
                        advanceFrame(activePanel);
                        runAttackFrame();
                        break;
                    }

                    short unitId = units[attackerIndex].stats[4];
                    if (unitId == 6 || (pendingDamage[activePanel] != 0 && unitId != 5)) {
                        clearPending = true;
                    }
                    if (isAttacked) {
                        if (activePanel == 0 && units[unit0Index].slots[0] != null) {
                            attackRange = abilityTable[units[unit0Index].slots[0][0]][0] + 6;
                            pendingHits = units[unit0Index].expCost(attackRange,
                                    (actionSlots[0][3] & 32) != 0);
                            if ((actionSlots[activePanel][3] & 4) != 0) {
                                // (n + 1) / 2 rounds up, so 5 becomes 3.
                                pendingHits = (pendingHits + 1) / 2;
                            }
                            fillCardRow(effectTable[10],
                                    unit0Index, 0, abilityTable[units[unit0Index].slots[0][0]][0], 0);
                        }

                        if (defenderIndex == unit0Index && units[defenderIndex].stats[3] == 0) {
                            boolean canCounterattack = units[unit0Index].slots[2] != null
                                    && units[unit1Index].stats[4] != 5
                                    && units[unit1Index].stats[4] != 6;
                            if (canCounterattack) {
                                menuIndex = units[unit0Index].expCost(11,
                                        (actionSlots[0][3] & 32) != 0);
                                if ((actionSlots[activePanel][3] & 4) != 0) {
                                    menuIndex = (menuIndex + 1) / 2;
                                }
                                fillCardRow(effectTable[10],
                                        unit0Index, 1, 5, 0);
                            }
                        }
                    }

                    if ((actionSlots[activePanel][3] & 4) == 0 && units[actionSlots[activePanel][4]].stats[4] != 5) {
                        playSound(9, 1);
                        onIdle();
                    }

                    // With damage pending, mode2 is set directly and the deadline is 1 ms, so the
                    // drain in the mode 5 branch runs first. Case 5 fires only after pendingDamage
                    // reaches 0.
                    if (pendingDamage[activePanel] != 0) {
                        mode2 = 5;
                        setPhaseDuration(1);
                    } else {
                        setPhase((byte) 5);
                    }
                    break;

                case 2:
                    if (advanceFrame(activePanel)) {
                        actionSlots[activePanel][1] = 0;
                        actionSlots[activePanel][3] |= 1;
                        activePanel = ((activePanel + 1) % 2);
                        // Bit 1 marks a side as finished. When the side whose turn comes up has
                        // also finished, the exchange ends in phase 6 or 3; otherwise that side
                        // starts at phase 0.
                        if ((actionSlots[activePanel][3] & 1) != 0) {
                            if ((actionSlots[0][3] & 128) == 0
                                    && (effectTable[10][0][1] >= 0
                                    || effectTable[10][3][1] >= 0)) {
                                setPhase((byte) 6);
                            } else {
                                setPhase((byte) 3);
                            }
                        } else {
                            setPhase((byte) 0);
                        }
                    } else {
                        runAttackFrame();
                    }
                    break;

                case 3:
                    setStage((short) 28);
                    if (units[unit0Index].stats[3] == 0
                            && units[unit1Index].stats[26] == 4) {
                        // The short cast wraps if score goes past 32767.
                        short award = (short) (10 * bonusLevel + randomInt(10));
                        score = (short) (score + award);
                        writeNumber(animTimer, 0, award, false, (byte) 126);
                        startMode(255,
                                50, true);
                    }
                    break;

                case 5:
                    if ((actionSlots[activePanel][3] & 32) != 0) {
                        // 0x01 marks the other side as having acted, so case 2 skips its turn.
                        // 0x80 on slot 0 makes case 2 skip phase 6 and go straight to 3.
                        actionSlots[(activePanel + 1) % 2][3] |= 0x81;
                    }
                    setPhase((byte) 2);
                    break;

                case 6:
                    Unit unit = units[unit0Index];
                    if (Unit.levelUpPending) {
                        units[unit0Index].addExp(1);
                        playSound(7, 1);
                        for (int i = 0; i < 4; i++) {
                            if (Unit.damageDealt[i] > 0) {
                                emitInstruction(endIndex + i, 256 + i, Unit.damageDealt[i], 3);
                                // Entries with no damage are set to -1 so their line is left out.
                                indexTable[lineStart[armyIndex + 0] + i] = (short) (endIndex + i);
                            } else {
                                indexTable[lineStart[armyIndex + 0] + i] = -1;
                            }
                        }
                        setPhase((byte) 7);
                    } else {
                        clearRow(effectTable[10], 0);
                        clearRow(effectTable[10], 1);
                        setPhase((byte) 3);
                    }
                    break;

                case 7:
                    clearRow(effectTable[10], 0);
                    clearRow(effectTable[10], 1);
                    setPhase((byte) 3);
                    break;
            }
        }
    }
  
}

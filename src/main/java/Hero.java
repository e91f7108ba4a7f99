/*
 * Models one unit on the board. Its record lives in the stats array, with many fields kept in
 * hundredths, while bonuses holds the working combat numbers built from class, level, buildings
 * and items. damageTo, hitChance and getAttack read only bonuses, so resetBonuses, equipItem,
 * unequipItem and refreshStats must keep bonuses in step with stats. A mode number in stats[26],
 * set through setMode, decides what update does each frame: stepping toward a pixel target, taking
 * path legs, or playing a number effect, with savedMode leading back to the earlier mode. save
 * writes the record to a stream; load rebuilds it from class defaults and then calls initUnit to
 * place the unit.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class Hero {
    public static final byte[][] directions;
    /**
     * Per-class rows. Columns 0 to 4 are base values that initLevel copies into stats 27, 28, 29,
     * 34 and 30 in statIndexes order. Column 5 becomes stats[11] in hundredths, column 6 is a pair
     * count, and each following index and value pair sets that stat to value times 100.
     */
    public static final byte[][] classTable;

    /**
     * Indexed record: 0 unit index, 1 and 2 cell column and row, 3 compared with board.activeSide
     * and building owners, 4 class, 16 to 21 item index per slot or -1, 22 current hp, 23 level,
     * 24 spent points, 25 moves left, 26 mode, 27 max hp.
     */
    public short[] stats;
    /**
     * Working values: 0 and 1 are evasion and accuracy in hitChance, 6 defense, 7 attack, 8 attack
     * bit flags, 9 flags that halve defense when matched, 10 to 13 extra defense per attack flag,
     * 14 range add, 15 heal percent per turn, 16 attack cut percent.
     */
    public byte[] bonuses;
    /**
     * Mode remembered by setMode(1) or setMode(9), returned to by setMode(10) or by the end of an
     * effect.
     */
    public short savedMode;
    /**
     * Item record per slot, null when empty; its first byte indexes board.abilityTable.
     */
    public byte[][] slots;
    /**
     * Cell coordinate pairs as byte arrays, taken from the end in mode 12.
     */
    public Vector path;
    /**
     * Pixel destination of the current leg; written only by setTarget.
     */
    public short targetX, targetY;
    /**
     * Pixel position, turned into a cell by syncTile and back by syncFromTile.
     */
    public short x, y;
    /**
     * Per-axis sign of the leg from setTarget, used for the 5-pixel steps.
     */
    public byte stepX, stepY;
    public short defaultFacing, facing;
    /**
     * frameDir is +1 or -1 for the bounce; timer halves the animation rate.
     */
    public int frameOffset, frameDir = 1, timer;
    // first animation frame and frame count per direction
    public int[][] frameTable = { { 9, 3 }, { 0, 3 }, { 6, 3 }, { 3, 3 } };
    private int frameStart, frameLimit;
    /**
     * Stats filled from classTable columns 0 to 4, in column order.
     */
    private static final int[] statIndexes;
    
    /**
     * Bonus index that each of the first four level-scaled stats also feeds; -1 means none, so max
     * hp gains touch only stats[27].
     */
    private static final int[] bonusSlots;
    /**
     * Shared by every unit: holds the gains of the latest refreshStats call, whichever unit made
     * it.
     */
    public static short[] statGains;
    /**
     * Cost per step indexed by a stat's current whole value, read by expGain; index 5 gives 0.
     */
    private static final short[] expTable;
    /**
     * Shared by every unit: set by incrementStat and cleared by addLevels.
     */
    public static boolean levelUpPending;
    /**
     * Effect played in mode 9: id and amount come from startEffect, while timer and step drive its
     * motion.
     */
    public short effectId;
    public byte effectAmount;
    public byte effectTimer = 0;
    public byte effectStep;

    public void setFacing(short state) {
        facing = state;
        loadFrame(facing);
    }

    public int currentFrame(boolean useDefault) {
        // useDefault gives the first frame of defaultFacing; otherwise the current frame of the
        // bounce.
        if (useDefault)
            return frameTable[defaultFacing][0];
        else
            return frameStart + frameOffset;
    }

    /**
     * state indexes frameTable, so it must be 0 to 3, the range directionBetween returns.
     */
    public void loadFrame(short state) {
        frameStart = frameTable[state][0];
        frameLimit = frameTable[state][1];
    }

    public void advanceFrame() {
        // Frames advance on every second call; frameOffset swings between 0 and frameLimit - 1,
        // e.g. 0,1,2,1,0 for three frames.
        if (--timer < 0) {
            timer = 1;
            frameOffset += frameDir;
            if (frameOffset >= frameLimit - 1 || frameOffset <= 0)
                frameDir = -frameDir;
        }
    }

    /**
     * Rebuilds bonuses from scratch: 0 to 6 from stats 28 to 34, 7 to 16 zeroed, then each
     * building whose column 3 matches stats[3] adds its buildingStats row from offset 7. Item
     * bonuses from equipItem are not added here.
     */
    public void resetBonuses() {
        for (int i = 16; i >= 0; i--)
            if (i < 7)
                bonuses[i] = (byte)stats[28 + i];
            else
                bonuses[i] = 0;
        for (int i = GameCanvas.buildingCount - 1; i >= 0; i--)
            if (board.buildingEntries[i][3] == stats[3]) {
                byte index = board.buildingEntries[i][2];
                applyBonuses(board.buildingStats[index], 7);
            }
    }

    /**
     * Board shared by all units, reassigned from GameCanvas.instance in each constructor.
     */
    public static GameCanvas board;
    
    static {
        directions = new byte[][] { { 0, 1 }, { 0, -1 }, { -1, 0 }, { 1, 0 } };
        classTable = new byte[][] { { 20, 0, 1, 0, 6, 2, 3, 6, 1, 8, 1, 15, 1 }, { 22, 0, 0, 0, 4, 2, 4, 6, 1, 7, 1, 9, 1, 15, 1 }, { 18, 0, 0, 2, 3, 2, 3, 8, 1, 10, 1, 15, 1 }, { 16, 0, 2, 0, 4, 2, 2, 10, 1, 15, 2 }, { 16, 2, 0, 0, 5, 1, 3, 6, 1, 9, 1, 15, 1 }, { 14, 2, 0, 0, 4, 1, 1, 12, 1 }, { 14, 2, 0, 0, 3, 1, 1, 13, 1 }, { 14, -1, 0, 0, 4, 2, 2, 6, 1, 7, 1 }, { 18, 0, -1, 0, 4, 2, 4, 6, 1, 9, 1, 10, 1, 15, 1 }, { 16, 0, 0, 0, 5, 2, 3, 8, 1, 7, 1, 15, 1 } };
        
        statIndexes = new int[] { 27, 28, 29, 34, 30 };
        bonusSlots = new int[] { -1, 0, 1, 6, 2 };
        statGains = new short[4];
        expTable = new short[] { 0, 15, 7, 5, 4 , 0};
        levelUpPending = false;
    }

    /**
     * Undoes equipItem for the item in slot index: subtracts its ability row's pairs (skipped for
     * id 70 on mage classes, as in equipItem) and the skill extras. Returns false for an empty
     * slot.
     */
    public boolean unequipItem(int index) {
        int id = itemIndexAt(index);
        if (id >= 0) {
            if (id != 70 || !isMage())
                removeBonuses(board.abilityTable[id], 8);
            byte type = board.abilityTable[id][0];
            // Skill level is the whole part of stats[6 + type]; e.g. 300 gives 3, so evasion or
            // accuracy changes by 2.
            int amount = getStatValue(6 + type);
            if (amount > 1) {
                if (type == 5)
                    bonuses[0] -= (amount - 1);
                // Only slots 0 and 1 touch accuracy, and item types 6 and 7 never do.
                if (index < 2 && type != 6 && type != 7)
                    bonuses[1] -= (amount - 1);
            }
            return true;
        }
        return false;
    }

    /**
     * list[offset] holds a pair count, then stat and value pairs, the layout applyBonuses reads.
     * Flag stats 8 and 9 have their bits cleared rather than subtracted, and codes 17 and above
     * are not reversed.
     */
    public void removeBonuses(byte[] list, int offset) {
        for (int i = list[offset] - 1; i >= 0; i--) {
            byte stat = list[offset + i * 2 + 1];
            byte value = list[offset + i * 2 + 2];
            if (stat < 17)
                if (stat == 8 || stat == 9)
                    bonuses[stat] &= (byte)(~value);
                else
                    bonuses[stat] -= value;
        }
    }

    /**
     * Returns percent of max hp, cut so hp ends no higher than max; e.g. max 40, hp 35 and percent
     * 25 give 10, cut to 5.
     */
    public int computeHealAmount(int percent) {
        if (percent != 0) {
            short max = stats[27], current = stats[22];
            int healAmount = max * percent / 100;
            if (current + healAmount > max)
                healAmount = max - current;
            return healAmount;
        } else
            return 0;
    }

    /**
     * Changes hp, kept between 0 and max; hitting 0 switches to mode 4 and returns true, the only
     * case where the mode changes.
     */
    public boolean addHp(int amount) {
        stats[22] += amount;
        if (stats[22] <= 0) {
            stats[22] = 0;
            setMode((short)4);
            return true;
        } else {
            if (stats[22] > stats[27])
                stats[22] = stats[27];
            return false;
        }
    }

    /**
     * Applies the item in slot index: its ability row's pairs from column 8, except id 70 on mage
     * classes, and for skill level above 1 the extra evasion and accuracy. unequipItem repeats
     * these steps in reverse, so both must change together.
     */
    public boolean equipItem(int index) {
        int id = itemIndexAt(index);
        if (id >= 0) {
            if (id != 70 || !isMage())
                applyBonuses(board.abilityTable[id], 8);
             byte type = board.abilityTable[id][0];
            int amount = getStatValue(6 + type);
            if (amount > 1) {
                if (type == 5)
                    bonuses[0] += (amount - 1);
                if (index < 2 && type != 6 && type != 7)
                    bonuses[1] += (amount - 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Walks the pairs from the last. Flag stats 8 and 9 are ORed in; other stats below 17 are
     * added.
     */
    public void applyBonuses(byte[] list, int offset) {
        for (int i = list[offset] - 1; i >= 0; i--) {
            byte stat = list[offset + i * 2 + 1];
            byte value = list[offset + i * 2 + 2];
            switch (stat) {
                case 8: {
                    bonuses[stat] |= value;
                    break;
                }
                case 9: {
                    bonuses[stat] |= value;
                    break;
                }
                // Codes 17 to 20 act at once: heal by percent, make the unit ready again, enter
                // mode 13, or lose hp without the death check of addHp.
                case 17: {
                    addHp(computeHealAmount(value));
                    break;
                }
                case 18: {
                    readyForTurn();
                    break;
                }
                case 19: {
                    setMode((short)13);
                    break;
                }
                case 20: {
                    stats[22] -= value;
                    break;
                }
                default: {
                    bonuses[stat] += value;
                    break;
                }
            }
        }
    }

    public final void save(DataOutputStream out) {
        try {
            // Layout: stats[0], stats[1..5] as bytes, ten index and short pairs for stats[6..15],
            // shorts for stats[16..27], then 17 bonus bytes. load never reads the first byte;
            // stats[0] comes from its heroIndex argument. Any failed write ends the save silently.
            out.writeByte(stats[0]);
            for (int i = 0; i < 5; i++)
                out.writeByte(stats[1 + i]);
            // The count 10 tells load how many index and value records follow.
            out.writeByte(10);
            for (short i = 0; i < 10; i = (short)(i + 1)) {
                out.writeByte(i + 6);
                out.writeShort(stats[i + 6]);
            }
            for (int i = 0; i <= 5; i++)
                out.writeShort(stats[i + 16]);
            for (int i = 0; i < 6; i++)
                out.writeShort(stats[22 + i]);
            for (int i = 0; i < 17; i++)
                out.write(bonuses[i]);
        } catch (Exception ex) {
        }
    }

    /**
     * With full set, reads exactly what save writes. Otherwise it reads a compact record: stat
     * values as whole points in bytes and item codes in bytes, mapped through board.acquireSlot. A
     * failed read stops the load, keeping the fields already set.
     */
    public final void load(DataInputStream in, short heroIndex, boolean full) {
        try {
            // Clears the whole record and all slots so nothing from an earlier unit carries over.
            for (int i = 0; i < 35; i++)
                stats[i] = 0;
            for (int i = 0; i < 6; i++)
                slots[i] = null;
            for (int i = 0; i < 5; i++)
                stats[1 + i] = in.readByte();
            // initLevel needs the class in stats[4], read just above; the index records that
            // follow then overwrite its defaults.
            initLevel();
            byte count = in.readByte();
            for (int i = 0; i < count; i++) {
                short index = in.readByte();
                if (full) {
                    stats[index] = in.readShort();
                } else {
                    // Partial records hold whole points; a gain is charged to stats[24] and also
                    // granted as levels through addLevels, e.g. 0 to 3 gives addLevels(3) and 300
                    // spent.
                    short v = (short)(in.readByte() * 100);
                    if (stats[index] < v) {
                        addLevels((v - stats[index]) / 100);
                        stats[24] += (v - stats[index]);
                    }
                    stats[index] = v;
                }
            }
            // Items are placed only after initLevel, which empties every slot.
            for (int i = 0; i <= 5; i++) {
                if (full) {
                    short item = in.readShort();
                    if (item >= 0)
                        setItem(i, item);
                    else
                        stats[16 + i] = -1;
                } else {
                    byte item = in.readByte();
                    if (item >= 0)
                        setItem(i, board.acquireSlot(item));
                    else
                        stats[16 + i] = -1;
                }
            }
            // initUnit sets hp to max; full records then overwrite stats[22..27] with the saved
            // values.
            initUnit(heroIndex);
            // Full records restore hp, level and points, refreshStats(false) brings the
            // level-scaled stats in line without touching current hp, and the saved bonuses
            // replace what resetBonuses built.
            if (full) {
                for (int i = 0; i < 6; i++)
                    stats[22 + i] = in.readShort();
                refreshStats(false);
                for (int i = 0; i < 17; i++)
                    bonuses[i] = (byte)in.read();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Places the unit: sets its index, fills hp, rebuilds bonuses, moves the pixel position to its
     * cell and picks the idle facing, 2 for classes 0 and 9, else 3.
     */
    public final void initUnit(short heroIndex) {
        stats[0] = heroIndex;
        stats[22] = stats[27];
        resetBonuses();
        syncFromTile();
        if (isSpecialClass())
            defaultFacing = 2;
        else
            defaultFacing = 3;
        loadFrame(defaultFacing);
    }

    /**
     * Resets the record to the class defaults at level 1 with no spent points and full hp, and
     * empties every slot; stats[4] must already hold the class.
     */
    private final void initLevel() {
        for (int i = 0; i < 5; i++)
            stats[statIndexes[i]] = classTable[stats[4]][i];
        stats[11] = (short)(classTable[stats[4]][5] * 100);
        for (int i = 0; i < classTable[stats[4]][6]; i++)
            stats[classTable[stats[4]][7 + i * 2]] = (short)(classTable[stats[4]][8 + i * 2] * 100);
        stats[23] = 1;
        stats[24] = 0;
        stats[22] = stats[27];
        for (int i = 5; i >= 0; i--)
            removeItem(i);
    }

    /**
     * A new unit starts off the board: stats[3] -1, all slots empty, mode 3.
     */
    public Hero() {
        stats = new short[35];
        slots = new byte[6][];
        board = GameCanvas.instance;
        stats[3] = -1;
        bonuses = new byte[17];
        for (int i = 5; i >= 0; i--)
            stats[16 + i] = -1;
        setMode((short)3);
    }

    public void setPath(Vector v) {
        path = v;
        setMode((short)12);
    }

    public int getNameTextId() {
        // Negative stats[5] gives the class name, text line 12 + class; otherwise the unit name,
        // line 22 + stats[5].
        if (stats[5] < 0)
            return 12 + stats[4];
        else
            return stats[5] + 22;
    }

    /**
     * Writes the unit index into layer 1 of its cell; -1 marks the cell empty. The cell comes from
     * stats[1] and stats[2], so after a move syncTile must run first.
     */
    public void setOccupant(short value) {
        board.boardCells[stats[1]][stats[2]][1] = (byte)value;
    }

    /**
     * Damage is attack minus defense, floored at 0. Defense is halved when an attack flag meets a
     * target flag in bonuses[9], then each of the low four attack flags adds the target's matching
     * bonuses[10..13]; e.g. attack 12, defense 6 halved to 3, plus 2 for flag 1, gives 7.
     */
    public int damageTo(Hero other) {
        short defense = other.bonuses[6];
        if ((bonuses[8] & other.bonuses[9]) != 0)
            defense >>= 1;
        byte flag = 1;
        for (int i = 0; i < 4; i++) {
            if ((bonuses[8] & flag) != 0)
                defense += other.bonuses[10 + i];
            flag <<= 1;
        }
        int result = getAttack() - defense;
        if (result < 0)
            result = 0;
        return result;
    }

    /**
     * Attack cut by bonuses[16] percent with truncation; e.g. 20 with 25 gives 15.
     */
    public short getAttack() {
        short value = bonuses[7];
        value -= value * bonuses[16] / 100;
        return value;
    }

    /**
     * Mage classes 5 and 6 always hit. Otherwise the chance grows with accuracy over the target's
     * evasion, negatives read as 0, kept between 5 and 95; e.g. accuracy 3 against evasion 5 gives
     * 50 - 200 / 8 = 25.
     */
    public int hitChance(Hero hero) {
        if (isMage())
            return 100;
        short evasion = hero.bonuses[0], accuracy = bonuses[1];
        if (evasion < 0)
            evasion = 0;
        if (accuracy < 0)
            accuracy = 0;
        if (evasion + accuracy == 0)
            return 50;
        int result = 50 + 100 * (accuracy - evasion) / (accuracy + evasion);
        if (result < 5)
            result = 5;
        if (result > 95)
            result = 95;
        return result;
    }

    /**
     * Called once per frame; the animation always advances. Modes 12 and 2 hand one straight leg
     * to setTarget, which enters mode 1 and saves the path mode; moveStep ends the leg with mode
     * 10, which restores it, so the next call takes the next leg.
     */
    public void update(boolean fast) {
        advanceFrame();
        switch (stats[26]) {
            case 1:
                moveStep(fast);
                break;
            case 12: {
                // path is consumed from its last element; unless fast is set, points along one
                // straight direction merge into a single target.
                int pathLength = path.size();
                if (pathLength > 0) {
                    int i = 0;
                    short dir1, dir2;
                    byte pathX, pathY;
                    // skip path points that continue in the same direction
                    do {
                        i++;
                        byte[] coord = (byte[])path.elementAt(pathLength - i);
                        pathX = coord[0];
                        pathY = coord[1];
                        dir1 = directionBetween(board.pixelToCellX(x), board.pixelToCellY(y), pathX, pathY);
                        if (pathLength - i > 0) {
                            coord = (byte[])path.elementAt(pathLength - i - 1);
                            dir2 = directionBetween(pathX, pathY, coord[0], coord[1]);
                        } else
                            dir2 = -1;
                    } while (dir1 == dir2 && !fast);
                    UnitController.returnBytes(path, pathLength - i, i);
                    setFacing(dir1);
                    setTarget(board.cellToPixelX(pathX), board.cellToPixelY(pathY));
                } else {
                    // Path used up: the position is written back to the cell and mode 0 settles
                    // the unit on it.
                    syncTile();
                    // setMode(0) resets facing to 3, so the facing is saved and restored
                    // around it.
                    short state = facing;
                    setMode((short)0);
                    setFacing(state);
                }
                break;
            }
            case 2: {
                // Mode 2 treats board.pathBuffer as a stack, pathTop pointing at the next point
                // and dropping as points are taken; once it is below 0 the walk ends in mode 6.
                if (board.pathTop >= 0) {
                    short dir1, dir2;
                    byte pathX, pathY;
                    do {
                        pathX = board.pathBuffer[board.pathTop][0];
                        pathY = board.pathBuffer[board.pathTop][1];
                        dir1 = directionBetween(board.pixelToCellX(x), board.pixelToCellY(y), pathX, pathY);
                        board.pathTop--;
                        if (board.pathTop >= 0)
                            dir2 = directionBetween(pathX, pathY, board.pathBuffer[board.pathTop][0], board.pathBuffer[board.pathTop][1]);
                        else
                            dir2 = -1;
                    } while (dir1 == dir2 && !fast);
                    setFacing(dir1);
                    // stats[25] takes layer 3 of the cell being entered.
                    stats[25] = board.boardCells[pathX][pathY][3];
                    setTarget(board.cellToPixelX(pathX), board.cellToPixelY(pathY));
                } else
                    setMode((short)6);
                break;
            }
            case 9:
                updateEffect();
                break;
            default:
                break;
        }
    }

    /**
     * Ability index of the item in the slot, or -1 when empty.
     */
    public int itemIndexAt(int position) {
        if (slots[position] == null)
            return -1;
        else
            return slots[position][0];
    }

    /**
     * Item value for a range type: column board.rangeColumns[type] of the ability row, and for
     * type 1 also bonuses[14] when column 7 is positive. An empty slot gives 0.
     */
    public int getSlotBonus(int slot, int type) {
        int id = itemIndexAt(slot);
        if (id >= 0) {
            byte[] itemRow = board.abilityTable[id];
            int result = itemRow[board.rangeColumns[type]];
            if (type == 1)
                if (itemRow[7] > 0)
                    result += bonuses[14];
            return result;
        } else
            return 0;
    }

    /**
     * Slot 1 is never filled while slot 0 is empty; the item goes to slot 0 instead. item indexes
     * board.itemRecords and is kept in stats[16 + slot].
     */
    public void setItem(int slot, short item) {
        if (slot == 1 && slots[0] == null)
            slot = 0;
        slots[slot] = (byte[])board.itemRecords.elementAt(item);
        stats[16 + slot] = item;
    }

    /**
     * Returns the removed item index, -1 if none. Emptying slot 0 moves slot 1's item up, keeping
     * the rule setItem keeps.
     */
    public short removeItem(int slot) {
        slots[slot] = null;
        short item = stats[16 + slot];
        stats[16 + slot] = -1;
        if (slot == 0)
            if (slots[1] != null)
                setItem(0, removeItem(1));
        return item;
    }

    /**
     * Runs the entry work of the new mode, then resets the animation bounce and stores the mode;
     * for mode 10 the stored value is savedMode.
     */
    public void setMode(short state) {
        int i;
        switch (state) {
            // Mode 0 settles on the cell through returnToTile; 1 and 9 remember the mode being
            // left; 2 and 12 free the cell before walking.
            case 0:
                returnToTile();
                break;
            case 1:
            case 9:
                savedMode = stats[26];
                break;
            case 2:
            case 12:
                setOccupant((short)-1);
                break;
            // Mode 3 takes the unit off the board: frees its cell, clears byte 1 of each held item
            // record, empties every slot and sets stats[3] to -1.
            case 3:
                setOccupant((short)-1);
                for (i = 5; i >= 0; i--) {
                    if (itemIndexAt(i) >= 0)
                        slots[i][1] = 0;
                    removeItem(i);
                }
                stats[3] = -1;
                break;
            case 4:
                setOccupant((short)-1);
                // When stats[3] is 0, a dying hero's held items are queued on board.inventoryLists.
                if (stats[3] == 0)
                    for (i = 0; i < 6; i++)
                        if (slots[i] != null)
                            GameCanvas.instance.addToList(board.inventoryLists, stats[16 + i]);
                break;
            // Modes 5 and 13 settle on the current cell with no moves left and the idle facing.
            case 5:
            case 13: {
                stats[25] = 0;
                syncTile();
                setOccupant(stats[0]);
                facing = defaultFacing;
                loadFrame(facing);
                break;
            }
            case 10:
                // return to the state saved before moving or the effect
                state = savedMode;
                break;
        }
        frameOffset = 0;
        frameDir = 1;
        stats[26] = state;
    }

    /**
     * If the target is the current position nothing changes, so the caller's mode stays active.
     */
    public void setTarget(short tx, short ty) {
        stepX = board.signum(tx - x);
        stepY = board.signum(ty - y);
        if (stepX != 0 || stepY != 0) {
            targetX = tx;
            targetY = ty;
            setMode((short)1);
        }
    }

    public void moveStep(boolean fast) {
        byte dx = board.signum(targetX - x);
        byte dy = board.signum(targetY - y);
        // Moves 5 pixels per axis; a sign change means the target was passed, e.g. 0 toward 12
        // goes 5, 10, 15 and snaps to 12. fast jumps straight there.
        x += stepX * 5;
        y += stepY * 5;
        if (fast || board.signum(targetX - x) != dx || board.signum(targetY - y) != dy) {
            x = targetX;
            y = targetY;
            setMode((short)10);
        }
    }

    /**
     * A horizontal difference decides first: 0 when bx is greater, 2 when smaller. Otherwise 1
     * when by is smaller than ay, and 3 for larger or the same cell.
     */
    public short directionBetween(int ax, int ay, int bx, int by) {
        int dx = bx - ax;
        if (dx > 0)
            return 0;
        if (dx < 0)
            return 2;
        if (by - ay < 0)
            return 1;
        return 3;
    }

    public short directionTo(int ax, int ay) {
        return directionBetween(stats[1], stats[2], ax, ay);
    }

    /**
     * Refills stats[25] from stats[30], the class column 4 value, and shows the idle frames.
     */
    public void restoreStep() {
        stats[25] = stats[30];
        loadFrame(defaultFacing);
    }

    /**
     * Turn start, skipped in modes 4 and 8. Mode 13 goes to mode 5, others to mode 0; a positive
     * heal of bonuses[15] percent is added and shown as effect 71, which enters mode 9 and returns
     * to that mode when done.
     */
    public void readyForTurn() {
        short state = stats[26];
        if (state == 4 || state == 8)
            return;
        int result = computeHealAmount(bonuses[15]);
        if (state != 13)
            setMode((short)0);
        else
            setMode((short)5);
        if (result > 0) {
            stats[22] += result;
            startEffect(71, result);
        }
    }

    public void syncTile() {
        stats[1] = (short)board.pixelToCellX(x);
        stats[2] = (short)board.pixelToCellY(y);
    }

    public void syncFromTile() {
        x = board.cellToPixelX(stats[1]);
        y = board.cellToPixelY(stats[2]);
    }

    /**
     * False in modes 3 and 4, entered when a unit is taken off the board or its hp reaches 0.
     */
    public boolean canAct() {
        return stats[26] != 4 && stats[26] != 3;
    }

    /**
     * Used by mode 0: snaps to the cell's pixel position, marks the cell, refills moves and shows
     * idle frames; facing becomes 3 while the frames come from defaultFacing.
     */
    public final void returnToTile() {
        syncFromTile();
        setOccupant(stats[0]);
        facing = 3;
        restoreStep();
    }

    /**
     * Finds stat type among the class row's pairs and returns the raw value, not times 100; 0 if
     * the class has none.
     */
    public short getClassBonus(int type) {
        short index = stats[4];
        for (int i = 0; i < classTable[index][6]; i++)
            if (classTable[index][7 + i * 2] == type)
                return classTable[index][8 + i * 2];
        return 0;
    }

    /**
     * True for a unit on the active side with no moves left, or any unit in mode 13.
     */
    public final boolean isTurnOver() {
        return stats[3] == board.activeSide && stats[25] == 0 || stats[26] == 13;
    }

    public boolean isSpecialClass() {
        return stats[4] == 9 || stats[4] == 0;
    }

    public boolean isMage() {
        return stats[4] == 5 || stats[4] == 6;
    }

    /**
     * Stats kept in hundredths: 250 gives value 2 and remainder 50.
     */
    public final int getStatValue(int index) {
        return stats[index] / 100;
    }

    public final int getStatRemainder(int index) {
        return stats[index] % 100;
    }

    /**
     * Rescales stats 27, 28, 29 and 34 from the class base and level stats[23]; stats[30] is not
     * rescaled.
     */
    public final void refreshStats(boolean raiseHp) {
        short index = stats[4];
        for (int i = 0; i < 4; i++) {
            // Each level above 1 adds 25 percent, e.g. base 20 at level 3 gives 30. The difference
            // is made absolute, so stats are never lowered; statGains keeps each change.
            short v = (short)(classTable[index][i] * (100 + (stats[23] - 1) * 25) / 100);
            statGains[i] = (short)(v - stats[statIndexes[i]]);
            if (statGains[i] < 0)
                statGains[i] = (short)-statGains[i];
            stats[statIndexes[i]] += statGains[i];
            // Evasion, accuracy and defense in bonuses follow their stats through bonusSlots.
            int bonusSlot = bonusSlots[i];
            if (bonusSlot >= 0)
                bonuses[bonusSlot] += statGains[i];
        }
        // raiseHp also adds the max-hp increase to current hp.
        if (raiseHp)
            stats[22] += statGains[0];
    }

    /**
     * levelUpPending is cleared even when amount is 0.
     */
    public final void addLevels(int amount) {
        stats[23] += amount;
        refreshStats(true);
        levelUpPending = false;
    }

    /**
     * Adds one hundredth to a stat and to spent points stats[24]. A level-up is flagged once spent
     * whole points plus 1 exceed the level, e.g. level 2 at stats[24] 200. Returns true when the
     * step crossed a whole point, such as 199 to 200.
     */
    public final boolean incrementStat(int index) {
        int before = getStatValue(index);
        stats[index]++;
        stats[24]++;
        if (getStatValue(24) + 1 > stats[23])
            levelUpPending = true;
        return getStatValue(index) > before;
    }

    /**
     * Cost of the next gain: expTable by the stat's whole value, doubled if asked, but no more
     * than what remains to 500; e.g. 495 doubled gives 8, cut to 5. From 500 to 599 the table
     * gives 0.
     */
    public final int expGain(int index, boolean doubled) {
        int level = getStatValue(index);
        int cost = expTable[level];
        if (doubled)
            cost *= 2;
        int n = 500 - stats[index];
        if (cost > n && n > 0)
            cost = n;
        return cost;
    }

    public final void startEffect(int id, int amount) {
        effectId = (short)id;
        effectAmount = (byte)amount;
        // A non-zero timer marks the effect running: -1, -5, -9, -12, then -8, -4, 1, held at 1
        // while effectStep climbs from 5 to 15, then back to savedMode.
        effectTimer = -1;
        effectStep = -4;
        setMode((short)9);
    }

    /**
     * Runs each frame in mode 9; a timer of 0 means no effect is running, and the end returns to
     * the mode saved by setMode(9).
     */
    public final void updateEffect() {
        if (effectTimer != 0) {
            effectTimer += effectStep;
            if (effectTimer < -12) {
                effectTimer = -12;
                effectStep = 4;
            } else if (effectTimer >= 0) {
                effectTimer = 1;
                effectStep++;
                if (effectStep > 14) {
                    effectTimer = 0;
                    setMode(savedMode);
                }
            }
        }
    }
}

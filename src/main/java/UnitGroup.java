/*
 * Keeps the board slots of the units owned by one side and applies bulk actions to them.
 * collectIndices or load fills pieceIndices and count, and every loop then walks the first count
 * entries from the end. All groups share the static board, which each constructor sets. Alliance
 * is read from each side's flags row, and save writes the acting units so that load can rebuild
 * the list.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class UnitGroup {
    /**
     * Only the first count entries are valid, and each is a slot in board.units.
     */
    public byte[] pieceIndices;
    public int activeSlot;
    public int count;
    public int owner;
    public short turnPhase;
    /**
     * Indexed by side number, with 1 meaning allied, so owners must lie in 0..2. The constructor
     * marks the group's own side, so a side is always allied with itself.
     */
    public byte[] flags;
    /**
     * Each constructor reassigns GameCanvas.instance here, so a group built before that instance
     * exists leaves board unset for every group.
     */
    public static GameCanvas board;

    public void updateTurn() {
    }

    public void onEnd() {
    }

    public void tickAll() {
        for (int i = this.count - 1; i >= 0; i--) {
            board.units[this.pieceIndices[i]].restoreStep();
        }
    }

    public void activateAll() {
        for (int i = this.count - 1; i >= 0; i--) {
            board.units[this.pieceIndices[i]].readyForTurn();
        }
    }

    public void applyToPieces(int bonusIndex) {
        for (int i = this.count - 1; i >= 0; i--) {
            Hero unit = board.units[this.pieceIndices[i]];
            unit.applyBonuses(board.buildingStats[bonusIndex], 7);
        }
    }

    public void revertPieces(int bonusIndex) {
        for (int i = this.count - 1; i >= 0; i--) {
            Hero unit = board.units[this.pieceIndices[i]];
            unit.removeBonuses(board.buildingStats[bonusIndex], 7);
        }
    }

    public void onAttacked(Hero victim, Hero assailant) {
    }

    public UnitGroup(int owner) {
        this.owner = owner;
        this.pieceIndices = new byte[26];
        this.turnPhase = 10;
        board = GameCanvas.instance;
        this.flags = new byte[3];
        this.flags[this.owner] = 1;
    }

    public void refresh() {
        collectIndices();
    }

    public void collectIndices() {
        this.count = 0;
        // Scans slots 39 down to 0, so indices end up in descending order. At most 26 units can
        // match per owner, the array's length.
        for (int i = 39; i >= 0; i--) {
            if (board.units[i].stats[3] == this.owner) {
                this.pieceIndices[this.count++] = (byte) i;
            }
        }
    }

    public boolean isAllied(Hero piece) {
        // Looks up the row for the piece's owner and the column for this group's owner. A value of
        // 1 means allied.
        return board.sides[piece.stats[3]].flags[this.owner] == 1;
    }

    public final boolean allUnitsDone() {
        for (int i = this.count - 1; i >= 0; i--) {
            Hero unit = board.units[this.pieceIndices[i]];
            // One unit with positive stats[25] and zero stats[26] means the group is not done yet.
            if (unit.stats[25] > 0 && unit.stats[26] == 0) {
                return false;
            }
        }
        return true;
    }

    public final int countActive() {
        int total = 0;
        for (int i = this.count - 1; i >= 0; i--) {
            if (board.units[this.pieceIndices[i]].canAct()) {
                total++;
            }
        }
        return total;
    }

    public final void resetUnfinished() {
        for (int i = this.count - 1; i >= 0; i--) {
            Hero unit = board.units[this.pieceIndices[i]];
            if (unit.stats[26] == 0) {
                unit.returnToTile();
            }
        }
    }

    public void save(DataOutputStream out) {
        try {
            // This count equals the number of units written below, because both use canAct.
            out.writeByte(countActive());
            for (int i = this.count - 1; i >= 0; i--) {
                Hero unit = board.units[this.pieceIndices[i]];
                if (unit.canAct()) {
                    unit.save(out);
                }
            }
        } catch (Exception e) {
        }
    }

    public void load(DataInputStream in, boolean full) {
        try {
            // The stored byte becomes count, so each loop pass reads one index followed by that
            // unit's data.
            this.count = in.readByte();
            for (int i = this.count - 1; i >= 0; i--) {
                short index = in.readByte();
                board.units[index].load(in, index, full);
                this.pieceIndices[i] = (byte) index;
            }
        } catch (Exception e) {
        }
    }
}

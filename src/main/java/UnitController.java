/*
 * Runs the computer side's units one at a time through an order machine kept in per-slot byte
 * arrays. In phase 3, updateTurn picks a ready unit. In phase 1 it runs that unit's order, which
 * may switch to capturing, drinking an item, attacking or walking along a grid path. moveUnit
 * hands movement to the parent's phases, and finishOrder or releaseUnit returns to phase 3. The
 * search lists and the pools of reusable node and step arrays are static, so every controller
 * shares them, and buildPath must follow a successful findPath before any other search empties
 * them. save and load write and read each slot's unit data and order bytes, sized by argSizes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Drives the computer side's units as a per-slot order machine. states[slot][0] is the order code;
 * [1],[2] a target cell; [3] a countdown for order 5; [4]..[6] the order that order 5 returns to;
 * [7] a target unit; [8] a weapon, item slot or building. turnPhase works as the phase: 3 picks a
 * unit, 1 decides, 2 is set while moving, 0 ends the turn.
 */
public class UnitController extends UnitGroup {

    /**
     * Indexed by order code: how many argument bytes after the code are stored by save and load.
     * Order 2 has its target cell and order 5 has its countdown plus return order; for order 5 the
     * return order's own count is added on top.
     */
    public static final byte[] argSizes = {
        0, 0, 2, 0, 0, 4, 0, 0, 0, 0, 0, 0
    };

    /**
     * Nodes waiting to be expanded, kept sorted by ascending estimate [3] through insertOpen, so
     * element 0 is always the next to expand.
     */
    public static final Vector openList = new Vector(10);
    /**
     * Expanded nodes in expansion order; a node's parent field [4] is an index into this list, so
     * entries must not be reordered before buildPath reads them.
     */
    public static final Vector closedList = new Vector(10);
    /**
     * Spare short[5] node arrays; obtainNode takes from here before allocating.
     */
    public static final Vector nodePool = new Vector();
    /**
     * Spare byte[2] path steps; obtainBytes takes from here before allocating.
     */
    public static final Vector bytePool = new Vector();
    /**
     * One step list per slot, holding cells from the goal at element 0 to the first step after the
     * start at the last element.
     */
    public Vector[] paths;
    public byte[][] states;
    /**
     * Per slot, a snapshot of states [0]..[2]; [0] above 0 marks that a snapshot is held, so order
     * code 0 can never be remembered.
     */
    public byte[][] savedStates;
    /**
     * Output of findAttackCell, overwritten by each call, including calls whose result is later
     * discarded.
     */
    public static final int[] bestCell = {0, 0};
    /**
     * Cell that order 8 moves to; being static, a later findBestWeapon by any controller
     * overwrites it.
     */
    public static final int[] attackCell = {0, 0};
    /**
     * Scratch list shared by tryCapture (building indices) and findBestWeapon (unit indices),
     * filled up to candidateCount.
     */
    public static final byte[] candidates = new byte[20];
    public int candidateCount;
    public int weaponSlot;
    public int targetUnit;
    /**
     * Highest evaluateAttack score so far; findBestWeapon resets it to 0 before scanning.
     */
    public int bestScore;

    /**
     * Slot count is fixed at 26 for states, snapshots and paths.
     */
    public UnitController(int owner) {
        super(owner);
        this.states = new byte[26][9];
        this.savedStates = new byte[26][3];
        this.paths = new Vector[26];

        for (int i = 0; i < 26; i++) {
            this.paths[i] = new Vector(5);
        }

    }

    public void refresh() {
        // Pools first, then orders, so stale paths and snapshots are gone before the slots are
        // resynced.
        this.clearQueues();
        this.syncCommands();
    }

    public void clearQueues() {
        // Emptying the shared lists returns every node to nodePool; a search already stored in
        // closedList cannot be built after this.
        returnNodes(openList, 0, openList.size());
        returnNodes(closedList, 0, closedList.size());

        for (int i = 0; i < 26; i++) {
            returnBytes(this.paths[i], 0, this.paths[i].size());
            // Clearing the marker discards the snapshot, so restoreState will fall back to order
            // 1.
            this.savedStates[i][0] = 0;
        }

    }

    /**
     * Reacts only to a non-allied assailant and only for a slot on order 3: the order is
     * remembered and the unit switches to order 2, walking to the assailant's cell. restoreState
     * later brings back order 3 with its cell.
     */
    public void onAttacked(Hero victim, Hero assailant) {
        if (!this.isAllied(assailant)) {
            short unitId = victim.stats[0];
            int slot = -1;

            // Slots are scanned from the highest; a unit not found leaves slot at -1 and nothing
            // changes.
            for (int i = this.count - 1; i >= 0; i--) {
                if (this.pieceIndices[i] == unitId) {
                    slot = i;
                    break;
                }
            }

            if (slot >= 0 && this.states[slot][0] == 3) {
                this.saveState(slot);
                this.states[slot][0] = 2;
                this.states[slot][1] = (byte) assailant.stats[1];
                this.states[slot][2] = (byte) assailant.stats[2];
            }

        }
    }

    /**
     * Readies every unit; for orders 1, 3 and 4 the target cell becomes the unit's current cell,
     * so a hold order guards wherever the unit stands.
     */
    public void syncCommands() {
        for (int i = 0; i < this.count; i++) {
            Hero unit = board.units[this.pieceIndices[i]];
            unit.readyForTurn();
            switch (this.states[i][0]) {
                case 1:
                case 3:
                case 4:
                    this.states[i][1] = (byte) unit.stats[1];
                    this.states[i][2] = (byte) unit.stats[2];
                    break;
                // Order 5 units lose their occupant link and take mode 8, which findActiveUnit
                // still treats as ready.
                case 5:
                    unit.setOccupant((short) -1);
                    unit.setMode((short) 8);
            }
        }

    }

    /**
     * Records only when no snapshot is held, so the outermost order survives nesting. For example,
     * order 1 saves and becomes 2, then findBestWeapon's save does nothing and sets 8; finishOrder
     * brings back order 1.
     */
    public void saveState(int slot) {
        if (this.savedStates[slot][0] <= 0) {
            for (int i = 2; i >= 0; i--) {
                this.savedStates[slot][i] = this.states[slot][i];
            }
        }

    }

    public void restoreState(int slot) {
        if (this.savedStates[slot][0] > 0) {
            for (int i = 2; i >= 0; i--) {
                this.states[slot][i] = this.savedStates[slot][i];
            }
        } else {
            // Nothing was remembered, so the slot falls back to order 1 at the cell of the unit in
            // the active slot.
            this.states[slot][0] = 1;
            Hero unit = board.units[this.pieceIndices[this.activeSlot]];
            this.states[slot][1] = (byte) board.pixelToCellX(unit.x);
            this.states[slot][2] = (byte) board.pixelToCellY(unit.y);
        }

        // Reset in both branches, so the next saveState records afresh.
        this.savedStates[slot][0] = 0;
    }

    // Search node layout: {x, y, cost, estimate, parent index in closedList}
    public static short[] obtainNode() {
        // A reused node keeps its old values; findPath writes all five fields before using one.
        short[] node = null;
        if (nodePool.size() > 0) {
            node = (short[]) nodePool.elementAt(0);
            nodePool.removeElementAt(0);
        } else {
            node = new short[5];
        }

        return node;
    }

    public static void returnNodes(Vector source, int start, int length) {
        // Moves, does not copy: the elements leave source.
        transferElements(source, nodePool, start, length);
    }

    public static void returnBytes(Vector source, int start, int length) {
        transferElements(source, bytePool, start, length);
    }

    /**
     * Always reads index start because each removal shifts later elements left; start 2, length 3
     * moves the original elements 2, 3 and 4 in their order.
     */
    public static void transferElements(Vector source, Vector target, int start, int length) {
        for (int i = 0; i < length; i++) {
            target.addElement(source.elementAt(start));
            source.removeElementAt(start);
        }

    }

    public static byte[] obtainBytes() {
        byte[] bytes = null;
        if (bytePool.size() > 0) {
            bytes = (byte[]) bytePool.elementAt(0);
            bytePool.removeElementAt(0);
        } else {
            bytes = new byte[2];
        }

        return bytes;
    }

    /**
     * Inserts before the first node whose estimate is equal or higher, so a new node goes ahead of
     * existing ties and the list stays sorted.
     */
    public void insertOpen(short[] node) {
        boolean inserted = false;

        for (int i = 0; i < openList.size(); i++) {
            if (((short[]) openList.elementAt(i))[3] >= node[3]) {
                openList.insertElementAt(node, i);
                inserted = true;
                break;
            }
        }

        if (!inserted) {
            openList.addElement(node);
        }

    }

    /**
     * Cost comes from column 1 of the terrain table for the cell's class; 127 and, when
     * blockOccupied is set, a cell held by another unit both become 10000, which findPath treats
     * as impassable. The unit's own cell is never blocked.
     */
    public int moveCost(int x, int y, Hero unit, boolean blockOccupied) {
        int cost = board.terrainStats[board.terrainClass(x, y)][1];
        if (cost == 127) {
            cost = 10000;
        }

        if (blockOccupied && board.inBounds(x, y)) {
            byte occupant = board.boardCells[x][y][1];
            if (occupant != -1 && occupant != unit.stats[0]) {
                cost = 10000;
            }
        }

        return cost;
    }

    /**
     * Searches from the end, returning the most recently added node for the cell, or null.
     */
    public short[] findNode(Vector list, int x, int y) {
        for (int i = list.size() - 1; i >= 0; i--) {
            short[] node = (short[]) list.elementAt(i);
            if (node[0] == x && node[1] == y) {
                return node;
            }
        }

        return null;
    }

    /**
     * True only when the cell already has a node costing no more than cost, which tells findPath
     * the new route is no improvement.
     */
    public boolean hasBetterNode(Vector list, int x, int y, int cost) {
        short[] node = this.findNode(list, x, y);
        if (node == null) {
            return false;
        } else {
            return node[2] <= cost;
        }
    }

    /**
     * Grid A* over the four Hero.directions with a Manhattan estimate. On success the goal node is
     * the last element of closedList and the lists are left filled for buildPath; on failure both
     * lists are emptied into the pool.
     */
    public boolean findPath(int startX, int startY, int goalX, int goalY, Hero unit, boolean blockOccupied) {
        returnNodes(openList, 0, openList.size());
        returnNodes(closedList, 0, closedList.size());
        short[] node = obtainNode();
        node[0] = (short) startX;
        node[1] = (short) startY;
        node[3] = 0;
        node[2] = 0;
        node[4] = -1;
        this.insertOpen(node);

        // The update step closes the node only after its neighbours were made, so next[4] =
        // closedList.size() is exactly the index the current node then takes. The start node gets
        // index 0.
        for (int steps = 0; openList.size() > 0; closedList.addElement(node)) {
            node = (short[]) openList.elementAt(0);
            openList.removeElement(node);
            ++steps;
            // After 200 expansions the search gives up and reports no path.
            if (steps > 200) {
                returnNodes(openList, 0, openList.size());
                returnNodes(closedList, 0, closedList.size());
                return false;
            }

            if (node[0] == goalX && node[1] == goalY) {
                // Added here because returning skips the loop's closing step, and buildPath starts
                // from the last closed node.
                closedList.addElement(node);
                return true;
            }

            for (int dir = 3; dir >= 0; --dir) {
                int nextX = node[0] + Hero.directions[dir][0];
                int nextY = node[1] + Hero.directions[dir][1];
                int cost = node[2] + this.moveCost(nextX, nextY, unit, blockOccupied);
                // Route costs add each entered cell's cost; a route is kept only if no open or
                // closed node for that cell is already as cheap.
                if (cost < 10000 && !this.hasBetterNode(openList, nextX, nextY, cost) && !this.hasBetterNode(closedList, nextX, nextY, cost)) {
                    short[] next = obtainNode();
                    next[0] = (short) nextX;
                    next[1] = (short) nextY;
                    next[2] = (short) cost;
                    // Estimate is cost plus Manhattan distance; cost 3 at (4,5) with goal (6,2)
                    // gives 3 + 2 + 3 = 8.
                    next[3] = (short) (cost + Math.abs(nextX - goalX) + Math.abs(nextY - goalY));
                    next[4] = (short) closedList.size();
                    short[] existing = this.findNode(openList, nextX, nextY);
                    // A dearer open node for the same cell goes back to the pool and the cheaper
                    // one takes its place in sorted order.
                    if (existing != null) {
                        if (existing[2] > cost) {
                            openList.removeElement(existing);
                            nodePool.addElement(existing);
                            this.insertOpen(next);
                        }
                    } else {
                        this.insertOpen(next);
                    }
                }
            }
        }

        returnNodes(openList, 0, openList.size());
        returnNodes(closedList, 0, closedList.size());
        return false;
    }

    /**
     * Needs a successful findPath just before. Follows parent links back from the goal, adding
     * every cell except the start; with start S at index 0, A whose parent is 0 and goal G whose
     * parent is A, path becomes [G, A].
     */
    public void buildPath(Vector path) {
        // Old steps go back to the pool before refilling, so path holds only the new route.
        returnBytes(path, 0, path.size());

        int index = closedList.size() - 1;
        do {
            short[] node = (short[]) closedList.elementAt(index);
            // The node's cell is added only when it has a parent, which leaves out the start node,
            // whose parent is -1.
            index = node[4];
            if (index != -1) {
                byte[] step = obtainBytes();
                step[0] = (byte) node[0];
                step[1] = (byte) node[1];
                path.addElement(step);
            }
        } while (index != -1);

        // Both lists are emptied, so buildPath cannot be called twice for one search.
        returnNodes(openList, 0, openList.size());
        returnNodes(closedList, 0, closedList.size());
    }

    /**
     * Looks for the best cell to attack targetIndex from, within the weapon's Manhattan ring
     * minRange..maxRange, and leaves it in the static bestCell. Cells score from layer 3, tile
     * header bytes, and +10 when outside the target's own 0..1 band. best starts at -1, so only
     * scores of 0 or more count.
     */
    public boolean findAttackCell(Hero unit, int weapon, int targetIndex) {
        // Range comes from the weapon's slot via indexMap: bonus 1 is the farthest distance, bonus
        // 0 the nearest.
        int maxRange = unit.getSlotBonus(board.indexMap[weapon], 1);
        int minRange = unit.getSlotBonus(board.indexMap[weapon], 0);
        Hero target = board.units[targetIndex];
        short targetX = target.stats[1];
        short targetY = target.stats[2];
        int best = -1;

        // Scans the square around the target; the Manhattan test below trims it to the ring.
        for (int x = targetX - maxRange; x <= targetX + maxRange; x++) {
            for (int y = targetY - maxRange; y <= targetY + maxRange; y++) {
                if (board.inBounds(x, y)) {
                    int distance = Math.abs(targetX - x) + Math.abs(targetY - y);
                    // Distance 0 is the target's own cell and is never chosen.
                    if (distance != 0 && distance >= minRange && distance <= maxRange) {
                        int score = board.boardCells[x][y][3];
                        if (distance < target.getSlotBonus(0, 0) || distance > target.getSlotBonus(0, 1)) {
                            score += 10;
                        }

                        // loadTileStats fills tileBonuses for this cell. For example layer value
                        // 2, outside the band (+10), tileBonuses[4] = 1 and [2] = 0 score 2 + 10 +
                        // 2 = 14.
                        board.loadTileStats(x, y);
                        score += 2 * board.tileBonuses[4] + 4 * board.tileBonuses[2];
                        // Strictly greater, so among equal scores the first cell met in the scan
                        // order wins; enterability is tested only for cells that would win.
                        if (score > best && board.canEnterTile(unit, x, y)) {
                            best = score;
                            bestCell[0] = x;
                            bestCell[1] = y;
                        }
                    }
                }
            }
        }

        return best >= 0;
    }

    public void onEnd() {
        // -1 stands in for no active slot, so states is never indexed with -1.
        byte state = this.activeSlot >= 0 ? this.states[this.activeSlot][0] : -1;
        // Orders 9, 10 and 11 are actions still to run, so phase 1 lets updateTurn carry them out;
        // any other order ends the unit's turn.
        if (this.activeSlot >= 0 && (state == 10 || state == 11 || state == 9)) {
            super.turnPhase = 1;
        } else {
            board.clearActive();
            this.releaseUnit();
        }

    }

    /**
     * Needs activeSlot at 0 or more. Setting stats[25] to 0 stops findActiveUnit from picking this
     * unit again.
     */
    public void releaseUnit() {
        super.turnPhase = 3;
        Hero unit = board.units[this.pieceIndices[this.activeSlot]];
        short mode = unit.stats[26];
        unit.stats[25] = 0;
        // Units in mode 4 or 8 keep their mode; others take mode 5.
        if (mode != 4 && mode != 8) {
            unit.setMode((short) 5);
        }

        this.activeSlot = -1;
        // Layer 3 is wiped to -1, so cells marked there for this unit no longer count as targets.
        board.fillLayer(3, (byte) -1);
    }

    /**
     * Returns the highest slot whose unit still has stats[25] above 0 and is in mode 0 or 8, or -1
     * when none is left.
     */
    public int findActiveUnit() {
        for (int i = this.count - 1; i >= 0; i--) {
            Hero unit = board.units[this.pieceIndices[i]];
            short mode = unit.stats[26];
            if (unit.stats[25] > 0 && (mode == 0 || mode == 8)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * After the parent's activation, phase 3 and the first ready slot start the turn.
     */
    public void activateAll() {
        super.activateAll();
        super.turnPhase = 3;
        this.activeSlot = this.findActiveUnit();
    }

    /**
     * Phase 2 hands control to the parent's updateTurn until the move ends.
     */
    public void moveUnit(int x, int y) {
        board.activeIndex = this.pieceIndices[this.activeSlot];
        board.moveUnit(board.units[board.activeIndex], x, y);
        super.turnPhase = 2;
    }

    public boolean tryUsePotion(Hero unit) {
        short hp = unit.stats[22];
        // Integer percentage of stats[27]: 14 of 50 gives 28 and qualifies, 20 of 50 gives 40 and
        // does not; 10 or less always qualifies.
        if (hp <= 10 || hp * 100 / unit.stats[27] <= 30) {
            // Checks item slots 3 to 5 in order and uses the first holding id 69 or 71.
            for (int slot = 0; slot < 3; ++slot) {
                byte[] item = unit.slots[slot + 3];
                if (item != null) {
                    byte itemId = item[0];
                    if (itemId == 69 || itemId == 71) {
                        int bestX = 0;
                        int bestY = 0;
                        int best = -1;
                        byte state = this.states[this.activeSlot][0];
                        // Outside orders 3 and 4 the unit first moves to the enterable cell that
                        // maximises its total distance from units in mode 5 or 0 that are not
                        // allied, plus tile bonuses. Only units 0 to 39 are counted.
                        if (state != 3 && state != 4) {
                            for (int x = board.mapWidth - 1; x >= 0; x--) {
                                for (int y = board.mapHeight - 1; y >= 0; y--) {
                                    if (board.canEnterTile(unit, x, y)) {
                                        int total = 0;
                                        for (int j = 39; j >= 0; --j) {
                                            Hero other = board.units[j];
                                            short mode = other.stats[26];
                                            if ((mode == 5 || mode == 0) && !this.isAllied(other)) {
                                                total += Math.abs(x - other.stats[1]) + Math.abs(y - other.stats[2]);
                                            }
                                        }

                                        board.loadTileStats(x, y);
                                        int score = total + 2 * board.tileBonuses[4] + 4 * board.tileBonuses[2];
                                        // Strictly greater, so the first best cell in the
                                        // descending scan wins.
                                        if (score > best) {
                                            best = score;
                                            bestX = x;
                                            bestY = y;
                                        }
                                    }
                                }
                            }

                            // Without this move, as on orders 3 and 4, the phase stays 1 and order
                            // 9 runs on the next update.
                            this.moveUnit(bestX, bestY);
                        }

                        this.saveState(this.activeSlot);
                        this.states[this.activeSlot][0] = 9;
                        // [8] stores the item's slot number (3 to 5), which order 9 passes to
                        // equipItem.
                        this.states[this.activeSlot][8] = (byte) (slot + 3);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Collects enterable building cells whose building type has info[6] equal to 1 and whose owner
     * is -1 or has a flags entry other than 1, then picks one at random.
     */
    public boolean tryCapture(Hero unit) {
        this.candidateCount = 0;

        for (int x = board.mapWidth - 1; x >= 0; x--) {
            for (int y = board.mapHeight - 1; y >= 0; y--) {
                byte building = board.boardCells[x][y][2];
                if (building != -1 && board.canEnterTile(unit, x, y)) {
                    byte[] info = board.buildingStats[board.buildingEntries[building][2]];
                    byte buildingOwner = board.buildingEntries[building][3];
                    if (info[6] == 1 && (buildingOwner == -1 || flags[buildingOwner] != 1)) {
                        candidates[this.candidateCount++] = building;
                    }
                }
            }
        }

        if (this.candidateCount > 0) {
            this.saveState(this.activeSlot);
            int pick = board.randomInt(this.candidateCount);
            byte chosen = candidates[pick];
            // Order 11 with the building index in [8]; the unit moves to the building's
            // coordinates from entries [0] and [1].
            this.states[this.activeSlot][0] = 11;
            this.states[this.activeSlot][8] = chosen;
            this.moveUnit(board.buildingEntries[chosen][0], board.buildingEntries[chosen][1]);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Score is damage times hit chance, plus a quarter when the target is below full stats[27] and
     * a half when the weapon's range reaches outside the target's band. For example 12 times 70 is
     * 840; damaged gives 1050; outside the band gives 1575.
     */
    public boolean evaluateAttack(Hero unit, int targetIndex, int weapon) {
        board.applyCombatBonuses(unit, weapon);
        int rangeLow = unit.getSlotBonus(weapon, 0);
        int rangeHigh = unit.getSlotBonus(weapon, 1);
        Hero target = board.units[targetIndex];
        board.applyCombatBonuses(target);
        int score = unit.damageTo(target) * unit.hitChance(target);
        if (target.stats[22] != target.stats[27]) {
            score += score >> 2;
        }

        if (rangeLow < target.getSlotBonus(0, 0) || rangeHigh > target.getSlotBonus(0, 1)) {
            score += score >> 1;
        }

        // Bonuses are removed in reverse order of applying, leaving both units as they were.
        board.removeCombatBonuses(target);
        board.removeCombatBonuses(unit, weapon);
        // Greater or equal, so with bestScore starting at 0 any first evaluation wins and later
        // ties replace earlier ones.
        if (score >= this.bestScore) {
            this.bestScore = score;
            this.targetUnit = targetIndex;
            this.weaponSlot = weapon;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scans cells marked in layer 3 for valid targets, tests both weapons and either scores them
     * or, at difficulty 0 or less, only collects them. On success the slot takes order 8 with
     * target in [7] and weapon in [8].
     */
    public boolean findBestWeapon(Hero unit) {
        this.candidateCount = 0;
        this.targetUnit = -1;
        this.bestScore = 0;
        this.weaponSlot = -1;

        for (int x = board.mapWidth - 1; x >= 0; x--) {
            for (int y = board.mapHeight - 1; y >= 0; y--) {
                // Only cells marked in layer 3 are looked at; the target is the unit recorded in
                // layer 1 of that cell.
                if (board.boardCells[x][y][3] != -1) {
                    byte targetIndex = board.boardCells[x][y][1];
                    if (board.isValidTarget(unit, targetIndex)) {
                        int usableWeapon = -1;

                        for (int weapon = 0; weapon < 2; weapon++) {
                            if (board.canStrike(unit, board.units[targetIndex], weapon) && this.findAttackCell(unit, weapon, targetIndex)) {
                                usableWeapon = weapon;
                                // With difficulty at or below 0, targets are only collected, not
                                // scored. The target is then drawn at random and its weapon chosen
                                // below.
                                if (board.difficulty <= 0) {
                                    break;
                                }

                                if (this.evaluateAttack(unit, targetIndex, weapon)) {
                                    // attackCell keeps the attack cell of the winning
                                    // evaluation, because bestCell is overwritten by every later
                                    // findAttackCell. Order 8 moves to attackCell.
                                    attackCell[0] = bestCell[0];
                                    attackCell[1] = bestCell[1];
                                }
                            }
                        }

                        // A target joins candidates if any weapon has both a strike and an attack
                        // cell.
                        if (usableWeapon >= 0) {
                            candidates[this.candidateCount++] = targetIndex;
                        }
                    }
                }
            }
        }

        if (this.candidateCount > 0) {
            this.saveState(this.activeSlot);
            this.states[this.activeSlot][0] = 8;
            int target = this.targetUnit;
            // targetUnit stays -1 only when no evaluation ran, which happens only at difficulty 0
            // or less, so then the target is drawn at random.
            if (target < 0) {
                target = candidates[board.randomInt(this.candidateCount)];
            }

            this.states[this.activeSlot][7] = (byte) target;
            if (board.difficulty <= 0) {
                this.weaponSlot = -1;

                // Takes the first weapon that has an attack cell for the drawn target and copies
                // that cell to attackCell.
                for (int weapon = 0; weapon < 2; weapon++) {
                    if (this.findAttackCell(unit, weapon, target)) {
                        this.weaponSlot = weapon;
                        attackCell[0] = bestCell[0];
                        attackCell[1] = bestCell[1];
                        break;
                    }
                }

                if (this.weaponSlot < 0) {
                    System.out.println("BAD weapon!");
                }
            }

            this.states[this.activeSlot][8] = (byte) this.weaponSlot;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the return order in [4] back into the code; its cell in [5] and [6] is copied only
     * when that order is 2.
     */
    public void revertState(int slot) {
        this.states[slot][0] = this.states[slot][4];
        if (this.states[slot][4] == 2) {
            this.states[slot][1] = this.states[slot][5];
            this.states[slot][2] = this.states[slot][6];
        }

    }

    public void updateTurn() {
        switch (this.turnPhase) {
            case 1:
                Hero unit = board.units[this.pieceIndices[this.activeSlot]];
                switch (this.states[this.activeSlot][0]) {
                    // Hold order: try actions first; with none, release if the unit stands on its
                    // target cell, otherwise remember order 1 and walk back with order 2.
                    case 1:
                        board.computeDistances(unit);
                        // Short-circuit order sets priority: capture before item before attack.
                        // The first that succeeds has set the new order, and this update ends.
                        if (this.tryCapture(unit) || this.tryUsePotion(unit) || this.findBestWeapon(unit)) {
                            break;
                        }

                        if (unit.stats[1] == this.states[this.activeSlot][1] && unit.stats[2] == this.states[this.activeSlot][2]) {
                            this.releaseUnit();
                        } else {
                            this.saveState(this.activeSlot);
                            this.states[this.activeSlot][0] = 2;
                        }
                        break;
                    // Walk toward the cell in [1],[2], still preferring any action found on the
                    // way.
                    case 2:
                        board.computeDistances(unit);
                        if (this.tryCapture(unit) || this.tryUsePotion(unit) || this.findBestWeapon(unit)) {
                            break;
                        }

                        Vector path;
                        // With no stored path, plan one that ignores occupied cells; a failed
                        // search or an empty route, such as when already at the goal, ends the
                        // order.
                        if (this.paths[this.activeSlot].size() <= 0) {
                            if (!this.findPath(unit.stats[1], unit.stats[2], this.states[this.activeSlot][1], this.states[this.activeSlot][2], unit, false)) {
                                this.finishOrder();
                            } else {
                                this.buildPath(this.paths[this.activeSlot]);
                                if (this.paths[this.activeSlot].size() <= 0) {
                                    this.finishOrder();
                                }
                            }
                        } else {
                            path = this.paths[this.activeSlot];
                            int size = path.size();
                            // With one step or none left, the steps go back to the pool and the
                            // order ends.
                            if (size <= 1) {
                                returnBytes(path, 0, size);
                                this.finishOrder();
                            } else {
                                int reachable = -1;
                                // stats[30] limits the steps taken this update, capped at the path
                                // length.
                                int maxSteps = unit.stats[30];
                                if (maxSteps > size) {
                                    maxSteps = size;
                                }

                                int i;
                                // Scans from the next step forward and keeps the furthest
                                // enterable one; with size 6 and 3 steps it checks elements 5, 4
                                // and 3, and if 5 and 3 are enterable, reachable is 2.
                                for (i = 0; i < maxSteps; i++) {
                                    byte[] step = (byte[]) path.elementAt(size - 1 - i);
                                    if (board.canEnterTile(unit, step[0], step[1])) {
                                        reachable = i;
                                    }
                                }

                                if (reachable < 0) {
                                    // No enterable step: replan treating occupied cells as
                                    // blocked; the new path is used on a later update.
                                    if (!this.findPath(unit.stats[1], unit.stats[2], this.states[this.activeSlot][1], this.states[this.activeSlot][2], unit, true)) {
                                        this.finishOrder();
                                    } else {
                                        this.buildPath(path);
                                    }
                                } else {
                                    byte[] dest = (byte[]) path.elementAt(size - 1 - reachable);
                                    // Removes the reachable steps after dest from the list end;
                                    // with size 6 and reachable 2, indices 4 and 5 go and dest at
                                    // index 3 becomes the last element.
                                    returnBytes(path, size - reachable, reachable);

                                    this.moveUnit(dest[0], dest[1]);
                                }
                            }
                        }
                        break;
                    // Guard orders: an item comes first, then the first reachable target is
                    // attacked with the first weapon that has it in range.
                    case 3:
                    case 4:
                        if (!this.tryUsePotion(unit)) {
                            board.computeReach(unit);
                            if (board.targetCount > 0) {
                                for (int weapon = 0; weapon < 2; weapon++) {
                                    if (board.inRange(unit, board.units[board.targetIndices[0]], weapon)) {
                                        this.saveState(this.activeSlot);
                                        this.states[this.activeSlot][0] = 10;
                                        this.states[this.activeSlot][8] = (byte) weapon;
                                        this.states[this.activeSlot][7] = board.targetIndices[0];
                                        break;
                                    }
                                }
                            } else if (unit.stats[1] == this.states[this.activeSlot][1] && unit.stats[2] == this.states[this.activeSlot][2]) {
                                this.releaseUnit();
                            } else {
                                this.saveState(this.activeSlot);
                                this.states[this.activeSlot][0] = 2;
                            }
                        }
                        break;
                    case 5:
                        // Post-decrement: with [3] at 2, two updates only release the unit and the
                        // third tries to move.
                        if (this.states[this.activeSlot][3]-- <= 0) {
                            // Read before moving, so it is the occupant of the cell being left.
                            short occupant = board.boardCells[unit.stats[1]][unit.stats[2]][1];
                            board.computeDistances(unit);
                            board.searchPath(this.states[this.activeSlot][1], this.states[this.activeSlot][2]);
                            // The move is made only when searchPath found a route and the target
                            // cell can be entered.
                            if (board.pathTop >= 0 && board.canEnterTile(unit, this.states[this.activeSlot][1], this.states[this.activeSlot][2])) {
                                this.moveUnit(this.states[this.activeSlot][1], this.states[this.activeSlot][2]);
                                if (occupant != -1) {
                                    board.units[occupant].setOccupant(occupant);
                                }

                                this.revertState(this.activeSlot);
                                break;
                            }

                            if (occupant != -1) {
                                // Undoes this update's decrement so the next update tries again.
                                ++this.states[this.activeSlot][3];
                                this.releaseUnit();
                                break;
                            }

                            // Otherwise the unit drops to mode 0 and its return order takes over.
                            unit.setMode((short) 0);
                            unit.readyForTurn();
                            this.revertState(this.activeSlot);
                            this.releaseUnit();
                            break;
                        }

                        // Still counting down: the unit's turn ends.
                        this.releaseUnit();
                        break;
                    // Orders 6 and 7 and any unknown code end the order and release the unit.
                    case 6:
                    case 7:
                    default:
                        this.finishOrder();
                        break;
                    case 8:
                        Hero target = board.units[this.states[this.activeSlot][7]];
                        byte targetWeapon = this.states[this.activeSlot][8];
                        short targetX = target.stats[1];
                        short targetY = target.stats[2];
                        // The target's cell no longer marked in layer 3 means it cannot be
                        // attacked, and the order ends.
                        if (board.boardCells[targetX][targetY][3] == -1) {
                            this.finishOrder();
                        } else if (targetWeapon < 0) {
                            this.finishOrder();
                        } else {
                            // Becomes order 10 before moving so onEnd sends phase 1 back to strike
                            // once the move is over.
                            this.states[this.activeSlot][0] = 10;
                            this.states[this.activeSlot][8] = targetWeapon;
                            this.moveUnit(attackCell[0], attackCell[1]);
                        }
                        break;
                    case 9:
                        byte itemSlot = this.states[this.activeSlot][8];
                        short hpBefore = unit.stats[22];
                        // Uses the item from the stored slot; the gain in stats[22] is measured
                        // for the effect shown.
                        unit.equipItem(itemSlot);
                        board.tickSlot(unit, itemSlot);
                        // Ends the order before switching stage 54, so returning to the current
                        // stage finds the unit already released.
                        this.finishOrder();
                        board.returnScreen = board.currentStage;
                        unit.startEffect(71, unit.stats[22] - hpBefore);
                        board.setStage((short) 54);
                        break;
                    case 10:
                        // Copied first, because finishOrder releases the unit and sets activeSlot
                        // to -1.
                        int slot = this.activeSlot;
                        this.finishOrder();
                        board.resolveCombat(this.pieceIndices[slot], this.states[slot][7], this.states[slot][8]);
                        break;
                    case 11:
                        // Captures at the unit's current cell, reached by the move order 11 made.
                        board.captureBuilding(unit);
                        this.finishOrder();
                }
                break;
            case 3:
                // Picks a slot only when none is active; finding none ends the side's turn.
                if (this.activeSlot == -1) {
                    this.activeSlot = this.findActiveUnit();
                }

                if (this.activeSlot == -1) {
                    this.deactivate();
                } else {
                    Hero active = board.units[this.pieceIndices[this.activeSlot]];
                    // The cursor pans to the unit unless it is in mode 8.
                    if (active.stats[26] != 8) {
                        board.panCursorTo(active.stats[1], active.stats[2]);
                    }

                    super.turnPhase = 1;
                }
                break;
            default:
                // Other phases, including 2 set by moveUnit, are run by the parent.
                super.updateTurn();
        }

    }

    /**
     * Restore first so the slot resumes its outer order when next active; releasing then ends the
     * unit's turn.
     */
    public void finishOrder() {
        this.restoreState(this.activeSlot);
        this.releaseUnit();
    }

    /**
     * Phase 0 and no active slot, then the board moves on to the next side.
     */
    public void deactivate() {
        super.turnPhase = 0;
        super.activeSlot = -1;
        board.advanceTurn();
    }

    public void save(DataOutputStream out) {
        try {
            // Layout: slot count, then per slot from the highest: unit data, order code, argument
            // bytes and the snapshot in reverse order. Any exception is swallowed, leaving a
            // partial stream.
            out.writeByte(this.count);

            for (int i = this.count - 1; i >= 0; i--) {
                board.units[this.pieceIndices[i]].save(out);
                int pos = 0;
                out.writeByte(this.states[i][pos++]);
                // At least 2 argument bytes are written, so the cell in [1],[2] is always kept;
                // order 8, for example, writes [1],[2] but not [7],[8].
                byte argCount = argSizes[this.states[i][0]];
                if (argCount < 2) {
                    argCount = 2;
                }

                int j;
                for (j = 0; j < argCount; j++) {
                    out.writeByte(this.states[i][pos++]);
                }

                // For order 5 the return order's own arguments follow; a return order 2 adds [5]
                // and [6].
                if (this.states[i][0] == 5) {
                    for (j = 0; j < argSizes[this.states[i][4]]; j++) {
                        out.writeByte(this.states[i][pos++]);
                    }
                }

                for (j = 2; j >= 0; j--) {
                    out.writeByte(this.savedStates[i][j]);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Reads save's layout. The extended flag must match the writer: only extended streams carry
     * the padding to 2 bytes and the snapshot.
     */
    public void load(DataInputStream in, boolean extended) {
        try {
            this.count = in.readByte();

            for (int i = this.count - 1; i >= 0; i--) {
                short unitIndex = in.readByte();
                // Unit index first, so the unit's data loads into the right board entry.
                this.pieceIndices[i] = (byte) unitIndex;
                board.units[this.pieceIndices[i]].load(in, unitIndex, extended);
                int pos = 0;
                this.states[i][pos++] = in.readByte();
                byte argCount = argSizes[this.states[i][0]];
                if (extended && argCount < 2) {
                    argCount = 2;
                }

                int j;
                for (j = 0; j < argCount; j++) {
                    this.states[i][pos++] = in.readByte();
                }

                if (this.states[i][0] == 5) {
                    for (j = 0; j < argSizes[this.states[i][4]]; j++) {
                        this.states[i][pos++] = in.readByte();
                    }
                }

                if (extended) {
                    for (j = 2; j >= 0; j--) {
                        this.savedStates[i][j] = in.readByte();
                    }
                }
            }
        } catch (Exception e) {
        }

    }
}

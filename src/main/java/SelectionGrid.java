/**
 * Keeps a list of entries where a non-zero flag hides an entry from the cursor. selectedEntry
 * moves only over unset entries, wrapping at both ends, and when capacity is below size, topEntry
 * scrolls a window of capacity rows. Rows count unset entries only, so countUnset and
 * positionOfUnset convert between positions and row numbers. The second constructor fills values
 * with consecutive ids from firstId, and setFlag subtracts that same offset from positions.
 */
public class SelectionGrid {
    public int size, topEntry, capacity;
    public byte[] flags;
    public short[] values;
    public int selectedEntry, boxWidth, boxHeight;
    public int offset;

    public SelectionGrid(int entryCount) {
        offset = 0;
        setSize(entryCount);
    }

    /**
     * Replaces both arrays, losing earlier flags and values, and resets capacity to size.
     */
    public void setSize(int entryCount) {
        size = entryCount;
        capacity = size;
        flags = new byte[size];
        values = new short[size];
    }

    public SelectionGrid(int entryCount, int firstId) {
        offset = firstId;
        setSize(entryCount);
        for (int i = 0; i < entryCount; i++)
            values[i] = (short)(offset + i);
    }

    public final void setFlag(int position, boolean value) {
        // Positions are absolute and shifted by offset into flags.
        flags[position - offset] = (byte)(value ? 1 : 0);
    }

    public final void setAll(boolean value) {
        for (int i = values.length - 1; i >= 0; i--)
            setFlag(offset + i, value);
    }

    /**
     * Number of unset entries before position to, which is that entry's row.
     */
    public int countUnset(int to) {
        int count = 0;
        for (int i = 0; i != to; i++)
            if (flags[i] == 0)
                count++;
        return count;
    }

    /**
     * Returns the position just past the count-th unset entry, 0 for count 0; flags 0,1,0 with
     * count 2 give 3.
     */
    public int positionOfUnset(int count) {
        int index = 0, pos = 0;
        while (index != count)
            if (flags[pos++] == 0)
                index++;
        return pos;
    }

    public int countUnsetInRange(int from, int to) {
        int count = 0;
        for (int i = from; i < to + 1; i++)
            if (flags[i] == 0)
                count++;
        return count;
    }

    public int countSet() {
        return size - countUnsetInRange(0, size - 1);
    }

    /**
     * topEntry becomes the first unset entry; if all are set it stays 0.
     */
    public void resetCursor(boolean reset) {
        topEntry = 0;
        if (countSet() != size)
            while (flags[topEntry] != 0)
                topEntry++;
        if (reset)
            selectedEntry = topEntry;
    }

    public void moveCursor(boolean backward) {
        // With every entry set the search below would never end, so it returns at once.
        if (countSet() == size)
            return;
        int direction = (backward ? -1 : 1);
        do {
            selectedEntry += direction;
            if (selectedEntry >= size)
                selectedEntry = 0;
            if (selectedEntry < 0)
                selectedEntry = size - 1;
        } while (flags[selectedEntry] != 0);
        // scroll the visible window so the selected entry stays inside it
        if (capacity != size) {
            int selectedRow = countUnset(selectedEntry), topRow = countUnset(topEntry);
            // Example: selectedRow 5, topRow 2, capacity 3 and 6 unset in all give newTopRow 2,
            // then 4, capped to 3.
            int newTopRow = ((selectedRow - 1 < topRow) ? ((selectedRow == 0) ? 0 : (selectedRow - 1)) : topRow);
            if (newTopRow + capacity < selectedRow + 2) {
                newTopRow = selectedRow - capacity + 2;
                int total = countUnsetInRange(0, size - 1);
                if (newTopRow + capacity > total)
                    newTopRow = total - capacity;
            }
            topEntry = positionOfUnset(newTopRow);
        }
    }
}

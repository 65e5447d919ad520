/**
 * The party bag. items / equipItems are null when empty and are rebuilt from the int tables the
 * save writes (itemTable rows {id, count}, equipBonusTable rows {itemId, level, count}) after
 * every change, so both forms always agree.
 */
public class ConfigSet {
    ItemData[] items = null;
    EquipBonus[] equipItems = null;
    int[][] equipBonusTable = null;
    int[][] itemTable = null;
    int[] values = new int[18];

    /** Adds n of item id to its stack or a new one; id < 0 or n <= 0 is ignored. */
    void addItem(int id, int n) {
        if (id < 0 || n <= 0) {
            return;
        }
        int i = findItemIndex(id);
        if (i >= 0) {
            // No upper limit is kept here.
            itemTable[i][1] += n;
        } else {
            itemTable = append(itemTable, new int[]{id, n});
        }
        rebuild();
    }

    int findItemIndex(int id) {
        for (int i = 0; itemTable != null && i < itemTable.length; i++) {
            if (itemTable[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Takes n from stack index; returns true when the stack ran out and was removed. */
    boolean consumeItem(int index, int n) {
        itemTable[index][1] -= n;
        // A stack at 0 or below is dropped. Once the last stack goes, itemTable and items become
        // null.
        boolean removed = itemTable[index][1] <= 0;
        if (removed) {
            itemTable = remove(itemTable, index);
        }
        rebuild();
        return removed;
    }

    /** Adds n pieces to the (itemId, level) stack or a new one; itemId < 0 is ignored. */
    void addEquipment(int itemId, int level, int n) {
        if (itemId < 0) {
            return;
        }
        int i = findEquipment(itemId, level);
        if (i >= 0) {
            equipBonusTable[i][2] += n;
        } else {
            equipBonusTable = append(equipBonusTable, new int[]{itemId, level, n});
        }
        rebuild();
    }

    int findEquipment(int itemId, int level) {
        for (int i = 0; equipBonusTable != null && i < equipBonusTable.length; i++) {
            // The same itemId at another level is a separate stack.
            if (equipBonusTable[i][0] == itemId && equipBonusTable[i][1] == level) {
                return i;
            }
        }
        return -1;
    }

    /** Takes n from stack index, dropping it at 0; index -1 does nothing. */
    void removeEquipment(int index, int n) {
        if (index < 0) {
            return;
        }
        equipBonusTable[index][2] -= n;
        if (equipBonusTable[index][2] <= 0) {
            equipBonusTable = remove(equipBonusTable, index);
        }
        rebuild();
    }

    /** Keeps value b in progress slot a (story 27 keeps its key item in slot 17). */
    void setValue(int a, int b) {
        // values has 18 slots, so a must be 0..17.
        values[a] = b;
    }

    private void rebuild() {
        // New ItemData and EquipBonus objects are made on every change. One held across a change
        // no longer matches the bag.
        items = null;
        if (itemTable != null) {
            items = new ItemData[itemTable.length];
            for (int i = 0; i < items.length; i++) {
                items[i] = new ItemData(itemTable[i][0], itemTable[i][1]);
            }
        }
        equipItems = null;
        if (equipBonusTable != null) {
            equipItems = new EquipBonus[equipBonusTable.length];
            for (int i = 0; i < equipItems.length; i++) {
                equipItems[i] = new EquipBonus(equipBonusTable[i][0], equipBonusTable[i][1], equipBonusTable[i][2]);
            }
        }
    }

    private static int[][] append(int[][] table, int[] row) {
        int n = table == null ? 0 : table.length;
        int[][] copy = new int[n + 1][];
        for (int i = 0; i < n; i++) {
            // Rows are shared with the old table, not copied.
            copy[i] = table[i];
        }
        copy[n] = row;
        return copy;
    }

    /** The table without row index, or null when that was the last row. */
    private static int[][] remove(int[][] table, int index) {
        if (table.length == 1) {
            return null;
        }
        int[][] copy = new int[table.length - 1][];
        for (int i = 0; i < copy.length; i++) {
            // Removing index 1 from four rows keeps old rows 0, 2 and 3.
            copy[i] = table[i < index ? i : i + 1];
        }
        return copy;
    }
}

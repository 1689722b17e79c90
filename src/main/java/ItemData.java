import java.io.DataInputStream;

/*
 * ItemData: one item (equipment, bag item or skill) held by the hero, plus the item table it is looked up in.
 *
 * An item is only its short[] values, which the save game stores whole:
 *   values[0] kind: 0 equipment, 1 bag item, 2 skill
 *   values[1] for a forging gem the target (0 残红剑, 1 飞仙袍), for a skill the level value, else -1
 *   values[2] count (for a skill its learned level, 0 = not learned); 0 after create
 *   values[3] id = kind << 12 | number; the Hashtable key of the hero's equipItems / bagItems
 * Everything else (names, type, price, bonuses) comes from the table row of values[3].
 *
 * /bin/item.bin (DataInputStream, big-endian; written by tools/data/MakeItems.java):
 *   short n                          number of items
 *   n times:
 *     15 shorts                      id, type, level, price, icon, aux, stats[0..8]
 *         id      kind << 12 | number
 *         type    equipment: slot 0 weapon, 1 robe, 2 head, 3 pendant, 4 boots (hero stats[20 + type])
 *                 bag item: 0 normal (usable), 1 quest item / forging gem (not usable, not counted)
 *                 skill: 0 move, 2 passive stat skill
 *         level   required hero level
 *         price   buy price; the sell price is price / 2
 *         icon    1-based cell of the item icon sheet, 0 = none
 *         aux     first values[1]
 *         stats   deltas to hero stats[0..8]: HP regen, attack, defence, crit %, HP, max HP, rage, max rage, dodge %
 *     UTF name
 *     UTF description                ('&' breaks a line where drawWrappedText draws it)
 *   byte m                           number of shops
 *   m times: byte k, k shorts        the item ids the shop sells
 */
public final class ItemData {

    public short[] values;

    private static short[][] table;
    private static String[] names;
    private static String[] descriptions;
    private static short[][] shops;

    private static void loadTable() {
        try {
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/bin/item.bin"));
            int n = dis.readShort();
            table = new short[n][15];
            names = new String[n];
            descriptions = new String[n];
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < 15; j++) {
                    table[i][j] = dis.readShort();
                }
                names[i] = dis.readUTF();
                descriptions[i] = dis.readUTF();
            }
            shops = new short[dis.readByte()][];
            for (int i = 0; i < shops.length; i++) {
                shops[i] = new short[dis.readByte()];
                for (int j = 0; j < shops[i].length; j++) {
                    shops[i][j] = dis.readShort();
                }
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("error: item.bin");
            table = new short[0][];
            names = descriptions = new String[0];
            shops = new short[0][];
        }
    }

    // the table row of an item id, -1 if none
    private static int findRow(int id) {
        if (table == null) {
            loadTable();
        }
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    // a new item with count 0; id may be the number within the kind or the full id; null if the table has none
    public static ItemData create(int kind, int id) {
        int row = findRow(kind << 12 | (id & 0xFFF));
        if (row < 0) {
            return null;
        }
        ItemData item = new ItemData();
        item.values = new short[] { (short) kind, table[row][5], 0, table[row][0] };
        return item;
    }

    public static ItemData findItem(int kind, int id) {
        return create(kind, id);
    }

    // new items, one per good of the shop (empty if there is no such shop)
    public static ItemData[] loadShopItems(int shopId) {
        if (table == null) {
            loadTable();
        }
        if (shopId < 0 || shopId >= shops.length) {
            return new ItemData[0];
        }
        ItemData[] items = new ItemData[shops[shopId].length];
        for (int i = 0; i < items.length; i++) {
            items[i] = create(shops[shopId][i] >> 12 & 15, shops[shopId][i]);
        }
        return items;
    }

    public static boolean sameItem(ItemData a, ItemData b) {
        return a != null && b != null && a.values[3] == b.values[3];
    }

    public short getId() {
        return values[3];
    }

    // 0 equipment (equipItems), 1 bag item (bagItems), 2 skill
    public int getKind() {
        return values[3] >> 12 & 15;
    }

    // the table column: 0 id, 1 type, 2 required level, 3 price, 4 icon, 5 aux
    public int getAttr(int index) {
        int row = findRow(values[3]);
        return row < 0 ? 0 : table[row][index];
    }

    public int getType() {
        return getAttr(1);
    }

    // bag page category: 0 普通物品, 1 任务道具
    public short getCategory() {
        return (short) getAttr(1);
    }

    public int getPrice() {
        return getAttr(3);
    }

    public int getIconId() {
        return getAttr(4);
    }

    // a copy of the 9 stat deltas (callers may write into it)
    public short[] getStats() {
        short[] stats = new short[9];
        int row = findRow(values[3]);
        if (row >= 0) {
            System.arraycopy(table[row], 6, stats, 0, 9);
        }
        return stats;
    }

    public short[] getBonusStats() {
        return getStats();
    }

    public String getName() {
        int row = findRow(values[3]);
        return row < 0 ? "" : names[row];
    }

    public String getDescription() {
        int row = findRow(values[3]);
        return row < 0 ? "" : descriptions[row];
    }
}

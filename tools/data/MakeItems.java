// Writes src/main/resources/bin/item.bin, the item table that ItemData reads (layout: see ItemData.java).
// Run from /work/main:  java tools/data/MakeItems.java
import java.io.DataOutputStream;
import java.io.FileOutputStream;

public class MakeItems {
    // id, type, level, price, icon, aux, then stats[0..8]:
    // HP regen, attack, defence, crit %, HP, max HP, rage, max rage, dodge %
    static final int[][] ROWS = {
        // equipment (kind 0): type = slot 0 weapon, 1 robe, 3 pendant, 4 boots
        { 0, 0, 1, 40, 1, -1,    0, 5, 0, 0, 0, 0, 0, 0, 0 },
        { 1, 1, 1, 40, 2, -1,    0, 0, 3, 0, 0, 20, 0, 0, 0 },
        { 2, 0, 5, 120, 1, -1,   0, 12, 0, 3, 0, 0, 0, 0, 0 },
        { 3, 0, 10, 260, 1, -1,  0, 22, 0, 5, 0, 0, 0, 0, 0 },
        { 4, 1, 5, 120, 2, -1,   0, 0, 8, 0, 0, 50, 0, 0, 0 },
        { 5, 1, 10, 260, 2, -1,  0, 0, 15, 0, 0, 100, 0, 0, 3 },
        { 6, 3, 3, 80, 3, -1,    1, 0, 0, 5, 0, 0, 0, 0, 0 },
        { 7, 4, 3, 80, 4, -1,    0, 0, 0, 0, 0, 0, 0, 0, 5 },
        { 8, 4, 1, 5, 4, -1,     0, 0, 0, 0, 0, 0, 0, 0, 2 },
        // bag items (kind 1): type 0 usable, 1 forging gem (aux = 0 残红剑, 1 飞仙袍)
        { 0x1000, 0, 1, 10, 5, -1,  0, 0, 0, 0, 50, 0, 0, 0, 0 },
        { 0x1001, 0, 1, 40, 6, -1,  0, 0, 0, 0, 200, 0, 0, 0, 0 },
        { 0x1002, 0, 1, 15, 7, -1,  0, 0, 0, 0, 0, 0, 50, 0, 0 },
        { 0x1003, 1, 1, 10, 8, 0,   0, 3, 0, 0, 0, 0, 0, 0, 0 },
        { 0x1004, 1, 1, 10, 9, 1,   0, 0, 2, 0, 0, 20, 0, 0, 0 },
        // skills (kind 2); '&' is a line break (skill and store pages only, not the bag page)
        { 0x2000, 0, 1, 0, 0, -1,  0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 0x2001, 0, 1, 0, 0, -1,  0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 0x2002, 0, 1, 0, 0, -1,  0, 0, 0, 0, 0, 0, 0, 0, 0 },
    };
    static final String[][] TEXTS = {
        { "残红剑", "剑身暗红，可用赤炎石锻造" },
        { "飞仙袍", "轻若无物的道袍，可用冰魄石锻造" },
        { "青锋剑", "寒光逼人的利剑" },
        { "玄铁剑", "玄铁铸成，重剑无锋" },
        { "云锦袍", "云锦织就，刀剑难伤" },
        { "紫绶仙衣", "仙家法衣，身轻如燕" },
        { "碧玉佩", "佩之心神安宁，气血自生" },
        { "踏云靴", "步履如飞，易于闪避" },
        { "草鞋", "草编的鞋，聊胜于无" },
        { "小还丹", "恢复50点生命" },
        { "大还丹", "恢复200点生命" },
        { "聚气丹", "恢复50点怒气" },
        { "赤炎石", "锻造残红剑之用，攻击+3" },
        { "冰魄石", "锻造飞仙袍之用，防御+2，最大生命值+20" },
        { "连环斩", "按5键攻击，连按可三连击" },
        { "回风剑气", "按1键或3键向左或右出招&消耗30点怒气" },
        { "怒剑狂澜", "怒气满时按0键释放&消耗全部怒气" },
    };
    static final int[][] SHOPS = {
        { 0x1000, 0x1001, 0x1002, 0x1003, 0x1004, 2, 4, 6, 7, 3, 5, 8 },
    };

    public static void main(String[] args) throws Exception {
        String path = args.length > 0 ? args[0] : "src/main/resources/bin/item.bin";
        DataOutputStream out = new DataOutputStream(new FileOutputStream(path));
        out.writeShort(ROWS.length);
        for (int i = 0; i < ROWS.length; i++) {
            for (int j = 0; j < 15; j++) out.writeShort(ROWS[i][j]);
            out.writeUTF(TEXTS[i][0]);
            out.writeUTF(TEXTS[i][1]);
        }
        out.writeByte(SHOPS.length);
        for (int i = 0; i < SHOPS.length; i++) {
            out.writeByte(SHOPS[i].length);
            for (int j = 0; j < SHOPS[i].length; j++) out.writeShort(SHOPS[i][j]);
        }
        out.close();
    }
}

// Writes the game's data files and placeholder images to src/main/resources/bin/.
// Run from /work/main:  java tools/data/MakeData.java
// Each .bin is written in the layout its reader expects (DataInputStream, big-endian; UTF = writeUTF).
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;

public class MakeData {
    static final String OUT = "src/main/resources/bin/";

    interface Body { void write(DataOutputStream out) throws Exception; }

    static void bin(String name, Body body) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        body.write(out);
        out.close();
        try (FileOutputStream file = new FileOutputStream(OUT + name)) { bytes.writeTo(file); }
        System.out.println(name + ": " + bytes.size() + " bytes");
    }

    // ---- config.bin (GameCanvas.loadConfig) ----
    // Scenes: 0 is where a new game starts; scene 2 ends the trial (pay wall), so there are at least 3.
    static final int SCENES = 3;
    // Per-class records: short animation, short scripted (1 = engage at once), byte flags, byte base frame
    // (draw order, < 0 = not drawn), byte kind (CombatUnit behaviour). Class 0 is the hero. The code spawns
    // classes 10, 17, 21, 25 and 37 itself and its kinds go up to 69, so there is one record per class 0..69,
    // each of kind = its own id. Animation -1 = none (animation.bin comes later).
    static final int CLASSES = 70;
    static final int[] FIGHTERS = { 5, 6, 10, 11, 12, 38, 40 }; // flags 1 (hero can hit) | 2 (tile physics)

    static void config(DataOutputStream out) throws Exception {
        out.writeByte(SCENES);
        for (int i = 0; i <= SCENES; i++) out.writeInt(0); // offsets into scenes.bin (none yet)
        out.writeShort(-1); // PUBLIC animation index (none yet)
        out.writeShort(0);  // animations in animation.bin
        out.writeShort(0);  // map cell modules
        out.writeShort(0);  // sprite modules in animation.bin
        for (int s = 0; s < SCENES; s++) out.writeShort(0); // per scene: animation ids (none yet)
        out.writeByte(CLASSES);
        for (int c = 0; c < CLASSES; c++) {
            int flags = c == 0 ? 2 : 0;
            for (int f : FIGHTERS) if (f == c) flags = 3;
            out.writeShort(-1);           // animation
            out.writeShort(c == 1 ? 1 : 0); // scripted: kind 1 starts its group at once
            out.writeByte(flags);
            out.writeByte(c == 0 ? 10 : 5); // base frame: the hero on top
            out.writeByte(c);             // kind
        }
    }

    // ---- questvar.bin (GameState.loadQuestVars) ----
    static void questvar(DataOutputStream out) throws Exception {
        // flag types: flags 29..99 are saved (1..28 are cleared at every scene start)
        out.writeShort(100 - 29);
        for (int i = 29; i < 100; i++) { out.writeByte(i); out.writeByte(1); }
        // quest variables: index, value, name, description
        String[][] vars = { { "主线进度", "主线剧情进行到第几步" }, { "支线进度", "支线任务进行到第几步" } };
        out.writeShort(vars.length);
        for (int i = 0; i < vars.length; i++) {
            out.writeByte(i); out.writeByte(0);
            out.writeUTF(vars[i][0]); out.writeUTF(vars[i][1]);
        }
    }

    // ---- l1.bin (GameState.loadResourceData) ----
    // Dummy numbers only. The loader's answer is xor(number, password); numbers are stored already xored.
    static final String[] SMS = { "00000", "00001" };
    static final String PASSWORD = "k";

    static String xor(String text, String password) { // the loader's xorString
        byte[] t = text.getBytes(), p = password.getBytes();
        for (int i = 0; i < t.length; i++) for (int j = 0; j < p.length; j++) t[i] = (byte) (p[j] ^ t[i]);
        return new String(t);
    }

    static void l1(DataOutputStream out) throws Exception {
        out.writeInt(SMS.length);
        for (String n : SMS) out.writeUTF(xor(n, PASSWORD)); // numbers
        out.writeInt(SMS.length);
        for (String n : SMS) out.writeUTF(PASSWORD);          // passwords
        out.writeInt(SMS.length);
        for (String n : SMS) out.writeUTF("TEST");            // contents
        out.writeInt(SMS.length);
        for (String n : SMS) out.writeInt(1);                 // counts
        String[] texts = { // '|' is a line break (wrapText)
            "试玩结束|购买完整版即可继续冒险，解锁全部关卡。每次支付1元。",                  // [0] pay wall (screen 30)
            "购买金币|支付1元即可获得500金币。|是否购买？",                                   // [1] buy gold (23)
            "双倍经验|支付1元开启双倍经验，此后战斗获得的经验加倍。|是否开启？",              // [2] double EXP (25)
            "锻造失败|支付1元可保留这件装备的锻造属性，并获得500金币；|取消则清除它的全部锻造属性。", // [3] forge failed (26)
        };
        out.writeInt(texts.length);
        for (String t : texts) out.writeUTF(t);
        String[] about = {
            "关于本游戏|一款横版动作角色扮演游戏。|操控主角闯过各个关卡，击败敌人，|收集装备，锻造武器，学习技能。",
            "6",                  // price of the full game = payments needed (maxCount)
            "http://localhost/",  // "more games" address
        };
        out.writeInt(about.length);
        for (String a : about) out.writeUTF(a);
        out.writeBoolean(false); // optionFlag (unused)
    }

    // ---- placeholder images: name, width, height, colour ----
    static final Object[][] IMAGES = {
        { "logo", 160, 60, 0xC03030 },        // centred on the white logo screen
        { "beijing01", 240, 320, 0x203060 },  // menu background, centred
        { "beijing02", 240, 160, 0x6080C0 },  // flashed at (0,0) one frame in eight (size a guess)
        { "world_flg", 120, 24, 0x806020 },   // menu strip centred at (120,295)
        { "world", 72, 71, 0xE0C060 },        // 6 menu labels, 72x11 bands 12 px apart
        { "xiaoshuzi", 105, 13, 0xFFFFFF },   // digits "0-9+-*%/": 15 cells 7x13 (MenuScreen uses 5x8)
        { "dashuzi", 120, 14, 0xFF4040 },     // digits: 15 cells 8x14
        { "shuzi", 90, 10, 0x40FF40 },        // digits, never drawn (size a guess: 15 cells 6x10)
        { "321", 96, 32, 0xFF80FF },          // countdown 3,2,1, never drawn (size a guess)
        { "1", 60, 40, 0x308030 },            // HUD, bottom left
        { "2", 60, 40, 0x303080 },            // HUD, bottom right
        { "ui", 64, 70, 0x605040 },           // HUD panel at (0,0); bars at x 10..52, y 46/55/64
        { "loading", 32, 32, 0x808080 },      // loaded and dropped by the loading screen
    };

    static void png(String name, int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ImageIO.write(img, "png", new File(OUT + name + ".png"));
    }

    public static void main(String[] args) throws Exception {
        new File(OUT).mkdirs();
        bin("config.bin", MakeData::config);
        bin("questvar.bin", MakeData::questvar);
        bin("l1.bin", MakeData::l1);
        for (Object[] i : IMAGES) png((String) i[0], (Integer) i[1], (Integer) i[2], (Integer) i[3]);
        System.out.println(IMAGES.length + " images");
    }
}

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

    static byte[] bytes(Body body) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        body.write(out);
        out.close();
        return bytes.toByteArray();
    }

    static void bin(String name, Body body) throws Exception {
        byte[] bytes = bytes(body);
        try (FileOutputStream file = new FileOutputStream(OUT + name)) { file.write(bytes); }
        System.out.println(name + ": " + bytes.length + " bytes");
    }

    // ---- config.bin (GameState.loadConfig) ----
    // byte scenes; int offsets into scenes.bin [scenes+1]; short PUBLIC animation; short animations;
    // short map cell modules; short sprite modules; per scene: short n, short animation ids[n]; class records.
    // Scenes: 0 is where a new game starts; scene 2 ends the trial (pay wall), so there are at least 3.
    static final int SCENES = 3;
    // Per-class records: short animation, short scripted (1 = engage at once), byte flags, byte base frame
    // (draw order, < 0 = not drawn), byte kind (CombatUnit behaviour). Class 0 is the hero. The code spawns
    // classes 10, 17, 21, 25 and 37 itself and its kinds go up to 69, so there is one record per class 0..69,
    // each of kind = its own id. Kinds without a case in CombatUnit.update do nothing: class 2 is the exit.
    // The classes placed in the scenes, by kind (CombatUnit.update; params p0..p9 = actor record slots 15..24):
    //  3 arena/camera zone   p0, p1 lock x, y (both = arena: the camera holds the zone's box, its x, y = camera
    //                        centre), p2, p3 camera offsets, p4 = 1 holds the hero in the box and lets go when
    //                        the linked actors p5..p8 (actor indexes, -1 none) are dead; action 0; no animation
    //  4 ending              the hero in its box -> screen 7 (the end of the game); no animation
    //  5 stationary fighter  p0 attack, p2 HP, p4 reach, p5 pause between attacks, p7 exp, p8 defence
    //  6 patrolling melee    p0 attack, p1 0, p2 HP, p3 patrol distance from home, p4 reach, p5 pause, p7 exp,
    //                        p8 defence, p9 range at which it wakes (action 19 = asleep)
    // 10 shooter             p0 attack, p2 HP, p3 patrol distance, p4 shooting range, p7 exp, p8 defence; its
    //                        shots are class 10 too (action 14)
    // 14, 23 hazard/trap     p0 frames between strikes, p1 damage for each frame the hero is in its attack box
    // 16 lever               action 4; FIRE in its box starts action 1 of the linked actor p0 (actor index)
    // 17 summoner            the hero in its box -> it casts a homing shot (class 17, action 3) that hits for 5
    // 21 pickup              p0 kind (0 equipment, 1 bag item), p1 item id (ItemData), p2 = 1 falls to the floor
    // 22 special zone        action = type: 0 hang bar (hero mode 19), 2 peg (mode 20); its x, y = where the
    //                        hero holds on, its box = the zone; 3 water (mode 30): its box = the water, the hero
    //                        swims with his feet at its top
    // 25 coin                +1 gold
    // 26 guard               shown while the hero is in its box
    // 33 chest               breaks under the hero's attacks (action 1 whole, 0 breaking): p0 = 1 drops 3..7
    //                        coins, p1 >= 0 drops a pickup (class 21) of that action, -1 none (a dropped pickup
    //                        has no record, so it reads its parameters as 0: equipment 0)
    // 34 breakable           the same without drops
    // 37 spark               shown on a critical hit (spawned)
    // 44 countdown           every p0 frames it strikes (attack boxes of its frames)
    // 55 trigger plate       the hero in its box -> action 1, then it is gone
    // 62 alert               the hero's attack box -> action 1, then 2
    // 69 save point          action 1; FIRE in its box -> the save prompt (screen 19), then action 2
    // The classes of the scripts (script.bin, cut-scenes in scenes.bin):
    //  1 director            scripted: the hero in its box starts the cut-scene (group) that lists it, or script
    //                        opcode 3 starts it (screen 14); p0 0 = the keys skip it, letterbox; p1 its caption
    //                        (a text of the scene, -1 none); no animation
    //  7.. people and things  kinds without a handler: they stand, and act only through their scripts
    static final int CLASSES = 70;
    static final int HERO = 0, EXIT = 2, ARENA = 3, ENDING = 4, FIGHTER = 5, MELEE = 6, SHOOTER = 10, HAZARD = 14,
        LEVER = 16, SUMMONER = 17, PICKUP = 21, ZONE = 22, TRAP = 23, COIN = 25, GUARD = 26, CHEST = 33, BREAKABLE = 34,
        SPARK = 37, COUNTDOWN = 44, PLATE = 55, ALERT = 62, SAVE = 69;
    static final int DIRECTOR = 1, ELDER = 7, SEAL = 8, SIGNPOST = 9, PORTER = 13, MERCHANT = 15, SHADOW = 18, STONE = 19,
        SHRINE = 20, PHANTOM = 27;
    // class flags: 1 the hero's attacks hit it (it has HP), 2 tile physics (floors, walls, falling)
    static final int[][] CLASS_FLAGS = { { HERO, 2 }, { FIGHTER, 3 }, { MELEE, 3 }, { SHOOTER, 3 }, { 11, 3 }, { 12, 3 },
        { 38, 3 }, { 40, 3 }, { SUMMONER, 2 }, { PICKUP, 2 }, { COIN, 2 }, { ELDER, 2 }, { SIGNPOST, 2 }, { PORTER, 2 },
        { MERCHANT, 2 }, { STONE, 2 }, { SHRINE, 2 }, { PHANTOM, 2 } };
    // class -> animation (template in animation.bin, the index in SPRITES); classes not listed have none (-1)
    static final int[] ANIMATED = { HERO, EXIT, FIGHTER, MELEE, SHOOTER, SUMMONER, HAZARD, TRAP, LEVER, COIN, PICKUP,
        SPARK, CHEST, BREAKABLE, COUNTDOWN, PLATE, ALERT, GUARD, SAVE, ELDER, SEAL, SIGNPOST, PORTER, MERCHANT, SHADOW, STONE,
        SHRINE, PHANTOM, -1 }; // -1: the PUBLIC template (item icons, marks, portraits), no class

    static int template(int c) {
        for (int t = 0; t < ANIMATED.length; t++) if (ANIMATED[t] == c) return t;
        return -1;
    }

    static final int PUBLIC = template(-1);

    static void config(DataOutputStream out) throws Exception {
        out.writeByte(SCENES);
        for (int i = 0; i <= SCENES; i++) out.writeInt(sceneOffsets[i]);
        out.writeShort(PUBLIC); // PUBLIC animation: item icons, the marks over actors, dialog portraits
        out.writeShort(SPRITES.length); // animations in animation.bin
        out.writeShort(1);  // map cell modules: the tile cell
        out.writeShort(SPRITES.length); // sprite modules in animation.bin: one per template
        for (int s = 0; s < SCENES; s++) { // per scene: every template
            out.writeShort(SPRITES.length);
            for (int a = 0; a < SPRITES.length; a++) out.writeShort(a);
        }
        out.writeByte(CLASSES);
        for (int c = 0; c < CLASSES; c++) {
            int flags = 0;
            for (int[] f : CLASS_FLAGS) if (f[0] == c) flags = f[1];
            out.writeShort(template(c));  // animation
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

    // ---- MapCell record (MapCell.load): short n; n x (short x, y, w, h); int len; byte png[len] ----
    // One image of flat-colour frames side by side: frame i = (x, 0, w[i], h[i]), x = the sum of earlier widths.
    static byte[] cell(int[] colours, int[] widths, int[] heights) throws Exception {
        int w = 0, h = 0;
        for (int i = 0; i < widths.length; i++) { w += widths[i]; h = Math.max(h, heights[i]); }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        byte[] rects = bytes(out -> {
            out.writeShort(widths.length);
            for (int i = 0, x = 0; i < widths.length; x += widths[i++]) {
                for (int y = 0; y < heights[i]; y++) for (int k = 0; k < widths[i]; k++) img.setRGB(x + k, y, 0xFF000000 | colours[i]);
                out.writeShort(x); out.writeShort(0); out.writeShort(widths[i]); out.writeShort(heights[i]);
            }
        });
        ImageIO.write(img, "png", png);
        return bytes(out -> { out.write(rects); out.writeInt(png.size()); png.writeTo(out); });
    }

    // Writes records with an int offset table in front (offsets from the end of the table, one more than records).
    static void table(DataOutputStream out, byte[][] records) throws Exception {
        int offset = 0;
        out.writeInt(0);
        for (byte[] r : records) out.writeInt(offset += r.length);
        for (byte[] r : records) out.write(r);
    }

    // ---- animation.bin (GameState.loadAnimations/loadSprites, SpriteData.readFrom) ----
    // short templates; short 0; int offsets[templates+1]; template records; int offsets[modules+1]; MapCell records.
    // Template t draws with sprite module t, whose frames are flat-colour boxes: body 16x32, crouching body 16x20
    // and flat 32x8 in the template's body colour; sword 24x4, small 8x8 and flat 32x8 in its second colour.
    // Its frames, facing right, origin at the feet: STAND, CROUCH, ATTACK (STAND and a sword in front, with an
    // attack box); on the ladder the origin is at the head (Hero places him so), the body one column wide: CLIMB,
    // CLIMB_ATTACK; LYING (flat on the floor: knocked down, dead, pulled lever); SMALL (coin, pickup, spark); SHOT (a
    // small box at chest height that hits); SPIKES_DOWN, SPIKES_UP (flat on the floor; up, it hits).
    static final int STAND = 0, CROUCH = 1, ATTACK = 2, CLIMB = 3, CLIMB_ATTACK = 4, LYING = 5, SMALL = 6, SHOT = 7,
        SPIKES_DOWN = 8, SPIKES_UP = 9;
    // Per frame: body box row, attack box row, then parts { module frame, x, y }
    static final int[][] FRAMES = { { 0, 0, 0, -8, -32 }, { 1, 0, 1, -8, -20 }, { 0, 1, 0, -8, -32, 2, 8, -24 },
        { 2, 0, 0, -8, 0 }, { 2, 2, 0, -8, 0, 2, 8, 8 }, { 3, 0, 5, -16, -8 }, { 4, 0, 3, -4, -8 }, { 5, 3, 3, -4, -24 },
        { 6, 0, 4, -16, -4 }, { 3, 4, 4, -16, -8, 4, -16, -16 } };
    // Body boxes, then attack boxes (row 0 empty = no attack): left, top, right, bottom
    static final int[][] BODY_BOXES = { { -8, -32, 8, 0 }, { -8, -20, 8, 0 }, { -7, 0, 7, 32 }, { -16, -8, 16, 0 },
        { -4, -8, 4, 0 }, { -4, -24, 4, -16 }, { -16, -4, 16, 0 } };
    static final int[][] ATTACK_BOXES = { { 0, 0, 0, 0 }, { 8, -28, 32, -16 }, { 8, 4, 32, 16 }, { -4, -24, 4, -16 },
        { -16, -16, 16, 0 } };
    // Extra records: velX, velY (px per frame), accX, accY (px per frame per frame), set when an action starts
    static final int[][] EXTRAS = { { 0, 0, 0, 0 }, { 5, 0, 0, 0 }, { 10, 0, 0, 0 }, { 0, -16, 0, 2 }, { 0, 0, 0, 2 }, { 2, 0, 0, 0 }, { 6, 0, 0, 0 },
        { 0, 8, 0, 0 }, { 3, -6, 0, 2 } };
    static final int STILL = 0, RUN = 1, DASH = 2, RISE = 3, FALL = 4, CRAWL = 5, ROLL = 6, SLIDE = 7, HOP = 8;
    // The hero's actions (SpriteTable ids, 0..57): { action, extra, ticks a frame, frames... }; others stand 2 ticks.
    // (SpriteTable: mode 19 = hang bar uses 26..28, mode 20 = peg uses 51, mode 30 = water uses 26, 27 and 52..56.)
    static final int[][] HERO_ACTIONS = {
        { 1, STILL, 2, STAND, CROUCH }, { 2, STILL, 10, STAND }, { 3, RUN, 2, STAND, STAND }, { 4, DASH, 2, STAND, STAND },
        { 5, STILL, 2, STAND, STAND }, { 6, STILL, 4, CROUCH }, { 7, CRAWL, 2, CROUCH, CROUCH }, { 8, ROLL, 2, CROUCH, CROUCH, CROUCH },
        { 9, STILL, 1, CROUCH }, { 10, RISE, 2, STAND }, { 12, STILL, 2, CROUCH }, { 13, STILL, 1, CROUCH }, { 14, RISE, 2, STAND },
        { 16, STILL, 2, CROUCH }, { 18, FALL, 2, STAND }, { 19, STILL, 4, CROUCH }, { 20, STILL, 4, CROUCH }, { 21, STILL, 4, CROUCH },
        { 37, STILL, 2, STAND, ATTACK, ATTACK }, { 38, STILL, 2, STAND, ATTACK, ATTACK }, { 39, STILL, 2, STAND, ATTACK, ATTACK },
        { 40, STILL, 2, ATTACK, ATTACK, ATTACK }, { 41, RUN, 2, ATTACK, ATTACK }, { 42, STILL, 2, ATTACK, STAND, ATTACK },
        { 43, STILL, 3, ATTACK, ATTACK, ATTACK },
        // on the ladder: climb, step off at the foot, climb off at the top (backwards: on), attack, slide, jump off
        { 44, STILL, 2, CLIMB, CLIMB }, { 45, STILL, 2, STAND }, { 46, STILL, 2, CROUCH, STAND },
        { 47, STILL, 2, CLIMB, CLIMB_ATTACK, CLIMB_ATTACK }, { 48, SLIDE, 2, CLIMB, CLIMB }, { 49, HOP, 2, CLIMB },
        // on a hang bar (mode 19): hold, move, attack; on a peg (mode 20): hold
        { 26, STILL, 4, STAND }, { 27, RUN, 2, STAND, STAND }, { 28, STILL, 2, ATTACK, ATTACK }, { 51, STILL, 4, CROUCH },
        // in water (mode 30; under the surface he holds and swims with 26 and 27): fallen in (the air bar runs), climb
        // out, tread water, swim at the surface, dive
        { 52, STILL, 4, CROUCH }, { 53, STILL, 2, CROUCH, STAND }, { 54, STILL, 4, STAND }, { 55, CRAWL, 2, STAND, STAND },
        { 56, STILL, 2, CROUCH, CROUCH },
        // the level-up effect (Effect over the hero): a flat bar flashing at his feet
        { 57, STILL, 1, SPIKES_DOWN, STAND, SPIKES_DOWN, STAND, SPIKES_DOWN },
    };
    // The actions of the other templates, by the kind's handler (CombatUnit); others stand 2 ticks.
    static final int[][] FIGHTER_ACTIONS = { // 0 on guard, 1 waiting, 2 and 3 attacks, 5 dying
        { 0, STILL, 4, STAND }, { 1, STILL, 4, STAND }, { 2, STILL, 3, STAND, STAND, ATTACK, ATTACK }, { 3, STILL, 3, CROUCH, CROUCH, ATTACK, ATTACK },
        { 5, STILL, 4, CROUCH, LYING, LYING } };
    static final int[][] MELEE_ACTIONS = { // 1 hurt, 5 walk, 6 pause, 10 fall, 12 attack, 13 down, 14 up, 16 dying, 18 waking, 19 asleep
        { 1, STILL, 2, CROUCH, STAND }, { 5, CRAWL, 2, STAND, STAND }, { 6, STILL, 4, STAND }, { 10, FALL, 2, STAND },
        { 12, STILL, 2, STAND, ATTACK, ATTACK, STAND }, { 13, STILL, 6, LYING }, { 14, STILL, 3, CROUCH },
        { 16, STILL, 4, CROUCH, LYING, LYING }, { 18, STILL, 3, CROUCH, STAND }, { 19, STILL, 8, CROUCH } };
    static final int[][] SHOOTER_ACTIONS = { // 1 hurt, 5 walk, 6 pause, 7 and 8 shoot (the shot leaves on the 10th
        // frame), 9 fall, 10 down, 11 up, 12 dying, 14 the shot
        { 1, STILL, 2, CROUCH, STAND }, { 5, CRAWL, 2, STAND, STAND }, { 6, STILL, 4, STAND }, { 7, STILL, 4, STAND, ATTACK, STAND, STAND },
        { 8, STILL, 4, CROUCH, ATTACK, STAND, STAND }, { 9, FALL, 2, STAND }, { 10, STILL, 6, LYING }, { 11, STILL, 3, CROUCH },
        { 12, STILL, 4, CROUCH, LYING, LYING }, { 14, ROLL, 1, SHOT } };
    static final int[][] SUMMONER_ACTIONS = { // 0 idle, 1 gathering, 2 casting, 3 the homing shot
        { 0, STILL, 4, STAND }, { 1, STILL, 4, CROUCH }, { 2, STILL, 3, STAND, CROUCH, STAND }, { 3, STILL, 1, SHOT } };
    static final int[][] HAZARD_ACTIONS = { { 0, STILL, 4, SPIKES_DOWN }, { 1, STILL, 3, SPIKES_UP, SPIKES_UP, SPIKES_UP } }; // 0 wait, 1 strike
    static final int[][] LEVER_ACTIONS = { { 4, STILL, 4, STAND }, { 5, STILL, 4, LYING } }; // 4 up, 5 pulled
    static final int[][] COIN_ACTIONS = { { 0, STILL, 2, SMALL } };
    static final int[][] PICKUP_ACTIONS = { // 0 lying, 1 opening (p3 = 1), 2 falling, 3 landed
        { 0, STILL, 2, SMALL }, { 1, STILL, 2, SMALL, CROUCH }, { 2, FALL, 2, SMALL }, { 3, STILL, 2, SMALL } };
    static final int[][] SPARK_ACTIONS = { { 0, STILL, 1, SMALL, SPIKES_DOWN, SMALL } };
    static final int[][] BREAK_ACTIONS = { { 0, STILL, 3, CROUCH, LYING }, { 1, STILL, 4, CROUCH } }; // 0 breaking, 1 whole
    static final int[][] COUNTDOWN_ACTIONS = { { 0, STILL, 4, STAND }, { 1, STILL, 2, STAND, ATTACK, ATTACK, STAND } };
    static final int[][] PLATE_ACTIONS = { { 0, STILL, 4, SPIKES_DOWN }, { 1, STILL, 4, SPIKES_DOWN, LYING, SPIKES_DOWN, LYING } };
    static final int[][] ALERT_ACTIONS = { { 0, STILL, 4, STAND }, { 1, STILL, 2, CROUCH, STAND, CROUCH }, { 2, STILL, 4, LYING } };
    static final int[][] SAVE_ACTIONS = { { 1, STILL, 4, STAND }, { 2, STILL, 3, CROUCH, STAND, CROUCH } };
    static final int[][] PEOPLE_ACTIONS = { // 0 stand, 1 bow (the seal: flicker), 2 cast (a staff in front)
        { 0, STILL, 4, STAND }, { 1, STILL, 3, STAND, CROUCH }, { 2, STILL, 3, ATTACK, STAND } };
    static final int[][] NONE = {};
    static final Object[][] SPRITES = { // per template (the class in ANIMATED): colour of the body, second colour, actions
        { 0xE05020, 0xF0F0F0, HERO_ACTIONS },      // the hero: orange, white sword
        { 0xC040C0, 0xC040C0, NONE },              // the exit door: magenta
        { 0xC02020, 0xE0E0E0, FIGHTER_ACTIONS },   // stationary fighter: red
        { 0x802040, 0xE0E0E0, MELEE_ACTIONS },     // patrolling melee: wine
        { 0x8040C0, 0xFF80FF, SHOOTER_ACTIONS },   // shooter: purple, pink shots
        { 0x2040A0, 0x60C0FF, SUMMONER_ACTIONS },  // summoner: dark blue, light blue shots
        { 0x505050, 0xB0B0B0, HAZARD_ACTIONS },    // spikes: grey
        { 0x403020, 0x907050, HAZARD_ACTIONS },    // trap (started by the lever): brown-grey
        { 0x806000, 0x806000, LEVER_ACTIONS },     // lever: ochre
        { 0xFFD700, 0xFFD700, COIN_ACTIONS },      // coin: gold
        { 0x00C0C0, 0x00E0E0, PICKUP_ACTIONS },    // pickup: cyan
        { 0xFFFFA0, 0xFFFFFF, SPARK_ACTIONS },     // critical-hit spark: pale yellow
        { 0xA06020, 0xA06020, BREAK_ACTIONS },     // chest: brown
        { 0xC0A080, 0xC0A080, BREAK_ACTIONS },     // breakable: tan
        { 0x207070, 0x40E0C0, COUNTDOWN_ACTIONS }, // countdown: teal
        { 0x708020, 0x708020, PLATE_ACTIONS },     // trigger plate: olive
        { 0xFF6090, 0xFF6090, ALERT_ACTIONS },     // alert: pink
        { 0x80C080, 0x80C080, NONE },              // guard: pale green
        { 0x4080FF, 0x4080FF, SAVE_ACTIONS },      // save point: light blue
        { 0xD0C0A0, 0x906030, PEOPLE_ACTIONS },    // old man: beige, brown staff
        { 0xB080FF, 0xB080FF, PEOPLE_ACTIONS },    // seal: lavender
        { 0xC8A060, 0xC8A060, PEOPLE_ACTIONS },    // signpost: light wood
        { 0x40E0A0, 0x40E0A0, PEOPLE_ACTIONS },    // teleporter: mint
        { 0xA0E040, 0xA0E040, PEOPLE_ACTIONS },    // merchant: lime
        { 0x383838, 0x383838, PEOPLE_ACTIONS },    // black figure: near black
        { 0xB0B0A0, 0xB0B0A0, PEOPLE_ACTIONS },    // stone tablet: pale grey
        { 0xE0E0FF, 0xE0E0FF, PEOPLE_ACTIONS },    // shrine: white-blue
        { 0x80FFFF, 0x80FFFF, PEOPLE_ACTIONS },    // phantom: pale cyan
        { 0, 0, NONE },                            // PUBLIC (publicSprite)
    };
    static final int ACTIONS = 58, ATTACK_FLAGS = 0x1211; // power 1, knockback 2, stun 1, reaction action 1

    static byte[] sprite(int t) throws Exception {
        int[][] listed = (int[][]) SPRITES[t][2];
        int count = t == HERO ? ACTIONS : 1;
        for (int[] a : listed) count = Math.max(count, a[0] + 1);
        int[][] actions = new int[count][];
        for (int a = 0; a < actions.length; a++) actions[a] = new int[] { a, STILL, 2, STAND };
        for (int[] a : listed) actions[a[0]] = a;
        return sprite(t, FRAMES, MODULE_FRAMES, actions);
    }

    // Template t with its own frames (their parts name frames of module t) and actions
    static byte[] sprite(int t, int[][] frames, int moduleFrames, int[][] actions) throws Exception {
        return bytes(out -> {
            out.writeShort(1); out.writeShort(t);     // one part: sprite module t
            out.writeShort(0); out.writeByte(0);      // no sub or alternative modules
            out.writeShort(moduleFrames);             // module frames
            for (int f = 0; f < moduleFrames; f++) out.writeInt(t << 16 | f);
            out.writeShort(frames.length);            // frames: body and attack box rows, part counts, first parts
            for (int[] f : frames) { out.writeByte(f[0]); out.writeByte(f[1]); }
            for (int[] f : frames) out.writeByte((f.length - 2) / 3);
            int part = 0;
            for (int[] f : frames) { out.writeShort(part); part += (f.length - 2) / 3; }
            out.writeShort(part);
            out.writeShort(part);
            for (int[] f : frames) for (int i = 2; i < f.length; i += 3) out.writeInt(f[i] << 18 | (f[i + 1] & 0x1ff) << 9 | (f[i + 2] & 0x1ff));
            out.writeShort(actions.length);
            for (int[] a : actions) out.writeByte(a[1]);
            for (int[] a : actions) out.writeByte(a.length - 3);
            int start = 0;
            for (int[] a : actions) { out.writeShort(start); start += 2 * (a.length - 3); }
            out.writeShort(start);
            out.writeShort(start / 2);                // per frame shown: frame | ticks << 10; attack flags
            for (int[] a : actions) for (int i = 3; i < a.length; i++) { out.writeShort(a[2] << 10 | a[i]); out.writeShort(frames[a[i]][1] != 0 ? ATTACK_FLAGS : 0); }
            out.writeShort(BODY_BOXES.length); out.writeShort(ATTACK_BOXES.length);
            for (int[] box : BODY_BOXES) for (int v : box) out.writeShort(v);
            for (int[] box : ATTACK_BOXES) for (int v : box) out.writeShort(v);
            out.writeShort(EXTRAS.length);
            for (int[] e : EXTRAS) { for (int v : e) out.writeByte(v); out.writeByte(0); }
        });
    }

    static final int MODULE_FRAMES = 6;

    // The PUBLIC template: action i draws frame i of its module. Actions 0..8 are the item icons (16x16, centred;
    // MenuScreen draws icon id - 1, and action 0 also as the hero on the character page), MARK the "!" over the
    // head of the actor that script opcode 20 marks (8x8), then the dialog portraits (40x56, centred in the dialog
    // box's portrait rect; script opcode 10).
    static final int MARK = 9, ELDER_FACE = 10, MERCHANT_FACE = 11, SHRINE_FACE = 12;
    static final int[] PUBLIC_COLOURS = { 0xC0C0C0, 0x6060E0, 0x40C040, 0x8B4513, 0xFF8080, 0xFF4040, 0x40A0FF, 0xFF2020,
        0x80E0FF, // icons: sword, robe, pendant, boots, small and big pill, rage pill, fire and ice gem
        0xFFFF00, 0xD0C0A0, 0xA0E040, 0xE0E0FF }; // mark, old man, merchant, shrine
    static final int[] PUBLIC_SIZES = { 16, 16, 16, 16, 16, 16, 16, 16, 16, 8, 40, 40, 40, 16, 16, 16, 16, 16, 16, 16, 16,
        16, 8, 56, 56, 56 }; // widths, then heights

    static byte[] publicSprite(int t) throws Exception {
        int[][] frames = new int[PUBLIC_COLOURS.length][], actions = new int[frames.length][];
        for (int f = 0; f < frames.length; f++) {
            int w = PUBLIC_SIZES[f], h = PUBLIC_SIZES[frames.length + f];
            frames[f] = new int[] { 0, 0, f, -w / 2, f == MARK ? -h : -h / 2 };
            actions[f] = new int[] { f, STILL, 4, f };
        }
        return sprite(t, frames, frames.length, actions);
    }

    static void animation(DataOutputStream out) throws Exception {
        byte[][] templates = new byte[SPRITES.length][], modules = new byte[SPRITES.length][];
        for (int t = 0; t < SPRITES.length; t++) {
            int body = (Integer) SPRITES[t][0], second = (Integer) SPRITES[t][1];
            templates[t] = t == PUBLIC ? publicSprite(t) : sprite(t);
            modules[t] = t == PUBLIC ? cell(PUBLIC_COLOURS, java.util.Arrays.copyOf(PUBLIC_SIZES, PUBLIC_COLOURS.length),
                java.util.Arrays.copyOfRange(PUBLIC_SIZES, PUBLIC_COLOURS.length, PUBLIC_SIZES.length))
                : cell(new int[] { body, body, second, second, second, body }, new int[] { 16, 16, 24, 8, 32, 32 },
                new int[] { 32, 20, 4, 8, 8, 8 });
        }
        out.writeShort(SPRITES.length); out.writeShort(0);
        table(out, templates);
        table(out, modules);
    }

    // ---- map.bin (TileMap.loadMap) ----
    // byte 0; int 0 (no section A); byte maps; int offsets[maps+1]; map records: u8 w, u8 h, byte 16, byte 16,
    // byte tileset for layer 0, byte tileset for layer 1, byte layer0[w*h], layer1[w*h], layer2[w*h] (row by row);
    // u8 1; int offsets[2]; tileset 0 (layer 0); u8 1; int offsets[2]; tileset 0 (layer 1); int offsets[2]; the
    // tile cell (MapCell 0). Tileset: byte 1; short cell 0; short 0 (no links); u8 n; n x (cell 0, frame i);
    // u8 n; n x (tileset entry i, transform 0). Layer 0 tile i = frame i of the tile cell, layer 1 is empty (-1).
    // Layer 2 holds the stored collision codes (12 = solid, 7 = one-way platform, 2 = ladder, 0 = free).
    // Map characters: frame, collision code ('|' is a hang bar: drawn, but free to pass).
    static final String TILES = ".=#-H|~";
    static final int[] TILE_COLOURS = { 0x182848, 0x8B5A2B, 0x707070, 0x30A040, 0xE0C040, 0xA0A0C0, 0x2060D0 }; // sky, floor, wall, platform, ladder, bar, water
    static final int[] TILE_CODES = { 0, 12, 12, 7, 2, 0, 0 };
    static final int W = 100, H = 24, UPPER = 16, PIT = 21, LADDER = 25, CELLAR_END = 39;
    static final int FLOOR = UPPER * 16 - 1; // y of the feet of whoever stands on the floor
    // Per scene: pits through the floor to the bottom of the map (first and last tile column; falling out of
    // the map kills) and hang bars (first and last column, row)
    static final int[][] PITS = { { 60, 61 }, {}, {} };
    static final int[][] BARS = { {}, { 88, 93, 9 }, {} };
    // and a pool: the top two rows of the floor are water (first and last column)
    static final int[][] POOLS = { { 84, 89 }, {}, {} };

    // Scene s: walls left and right, a floor (row 16) with a low wall on it and two platforms above it, and a
    // ladder (column 25) through a hole in the floor down to a cellar (floor row 21, up to column 38), where the
    // exit door stands (scenes 0 and 1). The hero gets onto a ladder from above (DOWN) or by falling past it, not
    // from its foot. East of the ladder hole the floor goes on to the east wall (column 99) over solid ground:
    // the hero jumps the hole to get there, and meets the scene's enemies and objects (see actors).
    static char[][] map(int s) {
        char[][] m = new char[H][W];
        for (char[] row : m) java.util.Arrays.fill(row, '.');
        fill(m, 0, 0, 0, H - 1, '#');
        fill(m, W - 1, 0, W - 1, H - 1, '#');
        fill(m, 1, UPPER, W - 2, UPPER, '=');
        fill(m, 1, UPPER, LADDER - 1, H - 1, '=');
        fill(m, LADDER, PIT, W - 2, H - 1, '=');
        fill(m, CELLAR_END, UPPER, W - 2, H - 1, '=');
        fill(m, LADDER, UPPER, LADDER, PIT - 1, 'H');
        fill(m, 17 - s, UPPER - 2, 18 - s, UPPER - 1, '#');
        fill(m, 7 + s, UPPER - 4, 10 + s, UPPER - 4, '-');
        fill(m, 12 + s, UPPER - 8, 15 + s, UPPER - 8, '-');
        if (PITS[s].length > 0) fill(m, PITS[s][0], UPPER, PITS[s][1], H - 1, '.');
        if (BARS[s].length > 0) fill(m, BARS[s][0], BARS[s][2], BARS[s][1], BARS[s][2], '|');
        if (POOLS[s].length > 0) fill(m, POOLS[s][0], UPPER, POOLS[s][1], UPPER + 1, '~');
        return m;
    }

    static void fill(char[][] m, int x0, int y0, int x1, int y1, char c) {
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) m[y][x] = c;
    }

    static byte[] tileset() throws Exception {
        return bytes(out -> {
            out.writeByte(1); out.writeShort(0); out.writeShort(0); // one cell (id 0), no links
            out.writeByte(TILES.length());
            for (int i = 0; i < TILES.length(); i++) { out.writeByte(0); out.writeByte(i); }
            out.writeByte(TILES.length());
            for (int i = 0; i < TILES.length(); i++) { out.writeByte(i); out.writeByte(0); }
        });
    }

    static void mapBin(DataOutputStream out) throws Exception {
        out.writeByte(0); out.writeInt(0);
        byte[][] maps = new byte[SCENES][];
        for (int s = 0; s < SCENES; s++) {
            char[][] m = map(s);
            maps[s] = new byte[6 + 3 * W * H];
            byte[] r = maps[s];
            r[0] = W; r[1] = H; r[2] = 16; r[3] = 16;
            for (int y = 0, i = 6; y < H; y++) for (int x = 0; x < W; x++, i++) {
                int k = TILES.indexOf(m[y][x]);
                r[i] = (byte) k; r[i + W * H] = -1; r[i + 2 * W * H] = (byte) TILE_CODES[k];
            }
        }
        out.writeByte(SCENES);
        table(out, maps);
        for (int layer = 0; layer < 2; layer++) { out.writeByte(1); table(out, new byte[][] { tileset() }); }
        int[] sizes = new int[TILES.length()];
        java.util.Arrays.fill(sizes, 16);
        table(out, new byte[][] { cell(TILE_COLOURS, sizes, sizes) });
    }

    // ---- scenes.bin (GameState.loadScene, readGroups) ----
    // Scene s at config's offset s: short 0; short key table (keyArray.bin; < 0 = none); int 0; short 0; short actors;
    // int offsets[actors+1] (bytes from the first record); actor records; byte groups (cut-scenes, see cutscenes; each:
    // short frames, byte members, per member: short actor, byte keys, keys x 9 bytes).
    // Actor record, 25 shorts: class, 0, flags (4 always active, 8 visible, 256 never deactivated), move mode, 0,
    // script group (script.bin; -1 = none), 0, action, x, y (px, at the feet), activation box left, top, right,
    // bottom (px), hero type (LevelTable), class parameters p0..p9 (the hero's p1..p4: attack ranges, -1 = none).
    // Record 0 of every scene is the hero; the scene's other actors (enemies, NPCs, save points) follow it. An
    // actor's index (what links name: lever p0, arena p5..p8) is its place in the scene's list.
    // Flag 1 of an actor record: it faces left.
    static int[] sceneOffsets = new int[SCENES + 1];

    static short[] actor(int cls, int flags, int action, int x, int y, int script, int... params) {
        return actor(cls, flags, action, x, y, new int[] { x - 8, y - 32, x + 8, y }, script, params);
    }

    // with its own activation box (the box of zones, triggers and the guard)
    static short[] actor(int cls, int flags, int action, int x, int y, int[] box, int script, int... params) {
        short[] a = new short[25];
        int[] head = { cls, 0, flags, 0, 0, script, 0, action, x, y, box[0], box[1], box[2], box[3], 0 };
        for (int i = 0; i < head.length; i++) a[i] = (short) head[i];
        for (int i = 0; i < params.length; i++) a[15 + i] = (short) params[i];
        return a;
    }

    // Adds an actor to a scene's list and gives its index.
    static int add(java.util.List<short[]> scene, short[] actor) {
        scene.add(actor);
        return scene.size() - 1;
    }

    // Scenes 0 and 1 put every kind of enemy and object east of the ladder hole, in the order the hero meets
    // them; scene 2 (after the trial) has a few enemies and, at its east end, the end of the game.
    static short[][] actors(int s) {
        java.util.List<short[]> a = new java.util.ArrayList<>();
        add(a, actor(HERO, 4 | 8 | 256, 2, 72, FLOOR, -1, 0, -1, -1, -1, -1));
        if (s < SCENES - 1) add(a, actor(EXIT, 8, 0, 36 * 16 + 8, PIT * 16 - 1, 0)); // script group 0: to scene s + 1
        if (s == 0) {
            add(a, actor(CHEST, 8, 1, 568, FLOOR, -1, 1, 0));                      // 3..7 coins and a pickup
            for (int x = 616; x <= 648; x += 16) add(a, actor(COIN, 8, 0, x, FLOOR, -1));
            add(a, actor(FIGHTER, 8 | 1, 0, 720, FLOOR, -1, 12, 0, 30, 0, 36, 15, 0, 120, 0)); // atk 12, HP 30, exp 120
            add(a, actor(HAZARD, 8, 0, 800, FLOOR, -1, 30, 4));                    // every 30 frames, 4 a frame
            add(a, actor(BREAKABLE, 8, 1, 864, FLOOR, -1));
            add(a, actor(PICKUP, 8, 0, 904, FLOOR, -1, 0, 2));                     // equipment 2 (青锋剑)
            add(a, actor(PICKUP, 8, 2, 936, 180, -1, 1, 0, 1));                    // bag item 0 (小还丹), falls
            add(a, actor(MELEE, 8 | 1, 19, 1088, FLOOR, -1, 6, 0, 40, 48, 30, 20, 0, 80, 2, 150)); // asleep, wakes at 150
            add(a, actor(GUARD, 8, 0, 1168, FLOOR, new int[] { 1136, FLOOR - 64, 1200, FLOOR }, -1));
            add(a, actor(SAVE, 8, 1, 1248, FLOOR, new int[] { 1232, FLOOR - 32, 1264, FLOOR }, -1));
            add(a, actor(ZONE, 8, 3, 1392, FLOOR, new int[] { 1344, UPPER * 16, 1440, UPPER * 16 + 32 }, -1)); // the pool
        } else if (s == 1) {
            add(a, actor(ALERT, 8, 0, 552, FLOOR, -1));
            int trap = add(a, actor(TRAP, 8, 0, 664, FLOOR, -1, 32000, 3));        // strikes only when the lever starts it
            add(a, actor(LEVER, 8, 4, 616, FLOOR, new int[] { 600, FLOOR - 32, 632, FLOOR }, -1, trap));
            add(a, actor(PLATE, 8, 0, 728, FLOOR, new int[] { 712, FLOOR - 8, 744, FLOOR }, -1));
            add(a, actor(COUNTDOWN, 8 | 1, 0, 808, FLOOR, -1, 40));                 // strikes every 40 frames
            add(a, actor(SHOOTER, 8, 5, 904, FLOOR, -1, 6, 0, 30, 40, 120, 0, 0, 60, 1));
            add(a, actor(SUMMONER, 8 | 1, 0, 1024, FLOOR, new int[] { 960, FLOOR - 64, 1088, FLOOR }, -1));
            int melee = add(a, actor(MELEE, 8 | 1, 19, 1200, FLOOR, -1, 6, 0, 40, 40, 30, 20, 0, 80, 2, 150));
            int fighter = add(a, actor(FIGHTER, 8 | 1, 0, 1296, FLOOR, -1, 8, 0, 30, 0, 36, 15, 0, 120, 0));
            add(a, actor(ARENA, 8, 0, 1248, FLOOR - 80, new int[] { 1128, FLOOR - 160, 1368, FLOOR }, -1, 1, 1, 0, 0, 1, melee, fighter, -1, -1));
            add(a, actor(ZONE, 8, 0, 1456, 192, new int[] { 1408, 150, 1504, 176 }, -1)); // hang bar
            add(a, actor(ZONE, 8, 2, 1544, 190, new int[] { 1536, 150, 1552, 176 }, -1)); // peg
        } else {
            add(a, actor(MELEE, 8 | 1, 19, 520, FLOOR, -1, 8, 0, 60, 48, 30, 20, 0, 100, 3, 150));
            add(a, actor(SHOOTER, 8, 5, 760, FLOOR, -1, 8, 0, 40, 40, 120, 0, 0, 80, 2));
            add(a, actor(FIGHTER, 8 | 1, 0, 1000, FLOOR, -1, 10, 0, 50, 0, 36, 15, 0, 150, 2));
            add(a, actor(ENDING, 8, 0, 1480, FLOOR, new int[] { 1472, FLOOR - 32, 1488, FLOOR }, -1));
        }
        // West of the ladder hole: the people and things of the scripts (script group in the record, see script)
        // and the cut-scene directors. Flags: 4 always active, 8 visible (without it hidden until a script or a
        // cut-scene shows it), 16 its state is kept when the scene is left (a snapshot), 1024 the camera can follow
        // it (opcode 24), 1 faces left. Their indexes are the roles the scripts name.
        if (s == 0) {
            add(a, actor(SAVE, 8, 1, 160, FLOOR - 64, new int[] { 152, FLOOR - 96, 168, FLOOR - 64 }, -1)); // on the platform
            oldMan = add(a, actor(ELDER, 4 | 8 | 16 | 1, 0, 120, FLOOR, 1));
            seal = add(a, actor(SEAL, 4 | 8 | 16 | 1024, 0, 288, FLOOR - 32, 2));  // on the low wall
            add(a, actor(SIGNPOST, 4 | 8, 0, 168, FLOOR, 3));
            add(a, actor(PORTER, 4 | 8 | 16 | 1, 0, 216, FLOOR, 4));
            merchant = add(a, actor(MERCHANT, 4 | 16, 0, 344, FLOOR, 5));          // behind the wall, hidden
            director = add(a, actor(DIRECTOR, 4 | 16, 0, 24, FLOOR, new int[] { 16, FLOOR - 32, 40, FLOOR }, -1, 0, CAPTION_SHADOW));
            shadow = add(a, actor(SHADOW, 4 | 16, 0, 296, FLOOR - 32, -1));
        } else if (s == 1) {
            add(a, actor(STONE, 4 | 8, 0, 24, FLOOR, 1));
            shrine = add(a, actor(SHRINE, 4 | 8 | 1, 0, 200, FLOOR, 2));
            director1 = add(a, actor(DIRECTOR, 4, 0, 200, 180, new int[] { 0, 0, 1, 1 }, -1, 0, CAPTION_PAST));
            phantom = add(a, actor(PHANTOM, 4 | 1024, 0, 330, FLOOR, -1));
        }
        return a.toArray(new short[0][]);
    }

    static int oldMan, seal, merchant, director, shadow, shrine, director1, phantom;

    // Cut-scenes (groups) of scene s, from the actor indexes: per group { { frames }, per member { actor, then per
    // key frame: time (frames from the start), action, x, y (px, at the feet), flags } }. The director's key
    // frames move the camera (and its action 7 drops the caption); flags: 1 faces left, 2 hidden, 4 dies (unless
    // it is the director), 8 leaves the cut-scene. Before its first key frame a member is hidden.
    static int[][][] cutscenes(int s) {
        if (s == 0) return new int[][][] { { // the hero walks into the director's box west of his start
            { 70 },
            { director, 0, 0, 40, 200, 0, 20, 0, 296, 200, 0, 50, 7, 296, 200, 0, 66, 0, 60, 200, 0 },
            { shadow, 22, 1, 296, FLOOR - 32, 0, 32, 2, 296, FLOOR - 32, 0, 44, 0, 360, FLOOR, 0, 48, 0, 360, FLOOR, 4 },
        } };
        if (s == 1) return new int[][][] { { // started by the shrine's script (opcode 3)
            { 50 },
            { director1, 0, 0, 200, 180, 0, 25, 0, 330, 180, 0, 45, 0, 330, 180, 0 },
            { phantom, 5, 0, 330, FLOOR, 0, 20, 1, 330, FLOOR, 0, 30, 2, 330, FLOOR, 1, 45, 0, 330, FLOOR, 0 },
        } };
        return new int[0][][];
    }

    static void scenes(DataOutputStream out) throws Exception {
        for (int s = 0; s < SCENES; s++) {
            short[][] actors = actors(s);
            sceneOffsets[s] = out.size();
            out.writeShort(0); out.writeShort(0); out.writeInt(0); out.writeShort(0);
            out.writeShort(actors.length);
            out.writeInt(0);
            for (int i = 0, offset = 0; i < actors.length; i++) out.writeInt(offset += 2 * actors[i].length);
            for (short[] a : actors) for (short v : a) out.writeShort(v);
            int[][][] groups = cutscenes(s);
            out.writeByte(groups.length);
            for (int[][] g : groups) {
                out.writeShort(g[0][0]); out.writeByte(g.length - 1);
                for (int m = 1; m < g.length; m++) {
                    out.writeShort(g[m][0]); out.writeByte((g[m].length - 1) / 5);
                    for (int k = 1; k < g[m].length; k += 5) {
                        out.writeShort(g[m][k]); out.writeByte(g[m][k + 1]); out.writeByte(0);
                        out.writeShort(g[m][k + 2]); out.writeShort(g[m][k + 3]); out.writeByte(g[m][k + 4]);
                    }
                }
            }
        }
        sceneOffsets[SCENES] = out.size();
    }

    // ---- script.bin (GameState.loadScript) ----
    // short areas (= scenes); int offsets[areas+1]; per area: short groups (actor record slot 5 picks one); per group:
    // short blocks, then every condition block { int n; byte trigger (0 hero near, 1 + FIRE, 2 beaten, 3 hero
    // beaten); byte count; n bytes of conditions }, then every action block { int n; byte count; n bytes of
    // opcodes with arguments }. Then the texts: short areas; int offsets[areas+1]; per area: short texts; per
    // text: short n, n shorts (signs: position, type, argument), UTF text. A condition is a byte type and its
    // arguments, an action a byte opcode and its arguments; their widths are COND_WIDTHS and OP_WIDTHS (what
    // GameState reads: conditionArgSizes, opcodeArgSizes), written big-endian by the helpers below.
    // Triggers: NEAR the hero within 48 px, TALK near and FIRE, ANY none (the conditions alone). Comparisons.
    static final int NEAR = 0, TALK = 1, ANY = 4;
    static final int GT = 0, GE = 1, EQ = 2, LE = 3, LT = 4, NE = 5;
    static final int[][] COND_WIDTHS = { { 2, 1, 2 }, { 2, 1, 2 }, { 2, 1, 2 }, { 2 }, { 2, 1, 2 }, { 1, 1 }, { 2, 2, 1, 2 }, { 2, 2, 1 } };
    static final int[][] OP_WIDTHS = { { 2, 2, 2, 1 }, { 2, 2, 2, 1 }, { 1, 2, 2, 1 }, { 2, 2, 2, 1 }, { 2 }, { 2, 1, 1, 1, 1 },
        { 2, 1, 2, 2 }, { 1, 2, 2 }, { 1, 2, 2 }, { 1, 2, 2 }, { 1, 2, 1, 2, 2 }, { 2, 2, 1, 2 }, { 2, 2, 1 }, { 2, 1 }, { 1 },
        { 2, 1, 2 }, { 2, 1, 2 }, { 1 }, { 1 }, { 1 }, { 2, 2 }, { 2, 2, 2 }, { 1, 2 }, { 2, 2, 2 }, { 2 }, { 2, 2 }, { 2 }, { 1 } };

    // Conditions: quest counter (opcode 15), hero stat, flag (opcode 16; 1..28 are cleared at every scene start),
    // the last answer (== the number in text t), a key (0 FIRE, 1 left, 2 right, 3 up, 4 down), actor state (the
    // state it has just entered, opcode 0).
    static int[] counterIs(int i, int op, int v) { return new int[] { 0, i, op, v }; }
    static int[] statIs(int stat, int op, int v) { return new int[] { 1, stat, op, v }; }
    static int[] flagIs(int i, int op, int v) { return new int[] { 2, i, op, v }; }
    static int[] answerIs(int text) { return new int[] { 3, text }; }
    static int[] keyDown(int key) { return new int[] { 5, 0, key }; }
    static int[] stateIs(int role, int state) { return new int[] { 7, role, state, 0 }; }

    // Actions (role = actor index in the scene, 0 the hero; tile x, y; facing 0 right, 1 left):
    static int[] setState(int role, int state, int action) { return new int[] { 0, role, state, action, 0 }; }
    static int[] move(int role, int tx, int ty, int facing) { return new int[] { 1, role, tx, ty, facing }; }
    static int[] go(int scene, int tx, int ty, int facing) { return new int[] { 2, scene, tx, ty, facing }; }
    static int[] appear(int role, int tx, int ty, int facing) { return new int[] { 3, role, tx, ty, facing }; } // a director: its cut-scene
    static int[] die(int role) { return new int[] { 4, role }; }
    // plays an action loops times (and waits): end 0 back to the old action, 1 holds the last frame
    static int[] play(int role, int action, int end, int loops, int delay) { return new int[] { 5, role, action, end, loops, delay }; }
    static int[] addStat(int stat, int mode, int v, int role) { return new int[] { 6, stat, mode, v, role }; } // mode 0 +=, 1 =
    // dialog: kind 0 (portrait), 1 (portrait, closes itself), 2 (question and answers), 3 (narration)
    static int[] say(int kind, int speaker, int portrait, int text) { return new int[] { 10, kind, speaker, 0, portrait + 1, text }; }
    static int[] tile(int tx, int ty, int layer, int v) { return new int[] { 11, tx, ty, layer, v }; } // layer 0 look, 2 collision
    static int[] clearTile(int tx, int ty, int layer) { return new int[] { 12, tx, ty, layer }; }
    static int[] screen(int n) { return new int[] { 14, n }; } // and the script ends: 16 store, 7 the end
    static int[] setCounter(int i, int mode, int v) { return new int[] { 15, i, mode, v }; }
    static int[] setFlag(int i, int mode, int v) { return new int[] { 16, i, mode, v }; }
    static int[] mark(int role, int m) { return new int[] { 20, role, m }; } // -1 none
    // screen effects: 0 shake step (px), 1 shake time (ms), 2 letterbox (0 in, 1 out), 3 wipe (0 open, 1 close),
    // 4 fade to black (ms), 5 fade back (ms)
    static int[] fx(int type, int v) { return new int[] { 22, type, v }; }
    static int[] pan(int tx, int ty, int speed) { return new int[] { 23, tx, ty, speed }; }
    static int[] follow(int role) { return new int[] { 24, role }; }
    static int[] panTo(int role, int speed) { return new int[] { 25, role, speed }; }
    static int[] pause(int ms) { return new int[] { 26, ms }; }
    static int[] playKeys(int list) { return new int[] { 27, list }; } // keyArray.bin

    static int[][] all(int[]... conditions) { return conditions; }
    static Object[] when(int trigger, int[][] conditions, int[]... actions) { return new Object[] { trigger, conditions, actions }; }

    static byte[] units(int[][] widths, int[][] units) throws Exception {
        return bytes(out -> {
            for (int[] u : units) {
                out.writeByte(u[0]);
                for (int i = 1; i < u.length; i++) {
                    if (widths[u[0]][i - 1] == 1) out.writeByte(u[i]); else out.writeShort(u[i]);
                }
            }
        });
    }

    static byte[] group(Object[]... blocks) throws Exception {
        return bytes(out -> {
            out.writeShort(blocks.length);
            for (Object[] b : blocks) {
                byte[] u = units(COND_WIDTHS, (int[][]) b[1]);
                out.writeInt(u.length); out.writeByte((Integer) b[0]); out.writeByte(((int[][]) b[1]).length); out.write(u);
            }
            for (Object[] b : blocks) {
                byte[] u = units(OP_WIDTHS, (int[][]) b[2]);
                out.writeInt(u.length); out.writeByte(((int[][]) b[2]).length); out.write(u);
            }
        });
    }

    // Dialog text marks, kept as signs and taken out of the text: '|' line break, '/' the question ends and the
    // answers begin (between answers '|'), '{n}' colour n of GameState.colors (15 yellow, -1 white), '[n]' font n
    // (0 small, 1 medium, 2 large). Captions are plain (wrapped on screen).
    static byte[] text(String marked) throws Exception {
        StringBuilder t = new StringBuilder();
        java.util.List<Integer> signs = new java.util.ArrayList<>();
        for (int i = 0; i < marked.length(); i++) {
            char c = marked.charAt(i);
            if (c == '|' || c == '/') {
                signs.add(t.length()); signs.add(c == '|' ? 0 : 6); signs.add(0);
            } else if (c == '{' || c == '[') {
                int end = marked.indexOf(c == '{' ? '}' : ']', i);
                signs.add(t.length()); signs.add(c == '{' ? 1 : 2); signs.add(Integer.parseInt(marked.substring(i + 1, end)));
                i = end;
            } else {
                t.append(c);
            }
        }
        return bytes(out -> { out.writeShort(signs.size()); for (int v : signs) out.writeShort(v); out.writeUTF(t.toString()); });
    }

    // Texts of scene 0 and 1 (by index; "1" and "2" are the answers condition 3 compares)
    static final int YES = 0, NO = 1, WAKE = 2, ASK_WALL = 3, LOOSE = 4, CAREFUL = 5, MONEY = 6, GO_ON = 7, SIGN = 8,
        SIGN_DONE = 9, ASK_WAY = 10, POOR = 11, GOODS = 12, CAPTION_SHADOW = 13;
    static final String[] TEXTS0 = { "1", "2",
        "{15}年轻人{-1}，你终于醒了。|前方的[2]石墙[1]挡住了去路，墙上的封印只有我能解开。",
        "要我帮你打开石墙吗？/好，请帮我打开。|不用了，我自己想办法。",
        "封印已经松动了，你自己看吧！",
        "老者摇了摇头：“那你多加小心。”",
        "拿着这些{15}盘缠{-1}，路上用得着。",
        "快去吧，石墙后面有人在等你。",
        "路牌：前方石墙挡路，|按2键可以跳起来。",
        "路牌：就像这样跳过去！",
        "传送使者：要去哪里？/迷雾森林|结束旅程",
        "商人：没钱可买不了东西哦。",
        "商人：要看看我的货物吗？",
        "黑影：嘿嘿……石墙那边见！",
    };
    static final int SHRINE_SPEAKS = 0, CAPTION_PAST = 1, STRENGTH = 2, SILENT = 3;
    static final String[] TEXTS1 = {
        "神像：迷途的人啊，|看看这片{0}森林{-1}的过去吧。",
        "很久以前，一位剑客在这里倒下……",
        "……你感到一股力量涌入身体。",
        "神像静静地立着。",
    };

    // Flags: 1 who asked the last question (1 teleporter, 2 old man), 30 the wall is open, 31 the old man's gift,
    // 32 the shrine has shown the past. Counter 0: 0 the old man not met, 1 met, 2 he opens the wall.
    static byte[][] groups(int s) throws Exception {
        int next = s + 1;
        byte[] exit = group(when(NEAR, all(), go(next, 4, 15, 0))); // group 0: the way to scene s + 1
        if (s == 0) return new byte[][] { exit,
            group( // 1 the old man
                when(TALK, all(counterIs(0, LE, 1)), say(0, oldMan, ELDER_FACE, WAKE), setFlag(1, 1, 2),
                    say(2, oldMan, -1, ASK_WALL), setCounter(0, 1, 1)),
                when(ANY, all(flagIs(1, EQ, 2), answerIs(YES)), fx(2, 0), mark(oldMan, MARK), setState(oldMan, 1, 2),
                    play(oldMan, 1, 0, 2, 0), pan(17, 14, 8), pause(560), panTo(oldMan, 5), mark(oldMan, -1),
                    setCounter(0, 1, 2), setFlag(30, 1, 1), say(1, oldMan, ELDER_FACE, LOOSE), setState(oldMan, 0, 0),
                    fx(2, 1), setState(seal, 5, 1)), // last: the seal's own script takes over
                when(ANY, all(flagIs(1, EQ, 2), answerIs(NO)), say(3, oldMan, -1, CAREFUL)),
                when(TALK, all(counterIs(0, EQ, 2), flagIs(31, EQ, 0)), addStat(12, 0, 100, 0), setFlag(31, 1, 1),
                    say(0, oldMan, ELDER_FACE, MONEY)),
                when(TALK, all(counterIs(0, EQ, 2)), say(0, oldMan, ELDER_FACE, GO_ON))),
            group( // 2 the seal, once the old man has put it in state 5: the wall opens
                when(ANY, all(stateIs(seal, 5)), follow(seal), fx(3, 0), play(seal, 1, 1, 3, 0), fx(0, 4), fx(1, 840),
                    pause(840), clearTile(17, 15, 0), clearTile(18, 15, 0), clearTile(17, 15, 2), clearTile(18, 15, 2),
                    tile(17, 14, 0, 3), tile(18, 14, 0, 3), tile(17, 14, 2, 7), tile(18, 14, 2, 7), die(seal),
                    appear(merchant, 21, 15, 1), mark(merchant, MARK), pause(490), follow(0))),
            group( // 3 the signpost: DOWN near it
                when(NEAR, all(keyDown(4)), say(3, 0, -1, SIGN), playKeys(0), say(3, 0, -1, SIGN_DONE))),
            group( // 4 the teleporter
                when(TALK, all(), setFlag(1, 1, 1), say(2, 0, -1, ASK_WAY)),
                when(ANY, all(flagIs(1, EQ, 1), answerIs(YES)), fx(3, 1), pause(420), go(1, 4, 15, 0)),
                when(ANY, all(flagIs(1, EQ, 1), answerIs(NO)), fx(4, 700), pause(1050), screen(7))),
            group( // 5 the merchant (there once the wall is open)
                when(TALK, all(flagIs(30, EQ, 1), statIs(12, LT, 10)), say(0, merchant, MERCHANT_FACE, POOR)),
                when(TALK, all(flagIs(30, EQ, 1)), mark(merchant, -1), say(0, merchant, MERCHANT_FACE, GOODS), screen(16))),
        };
        if (s == 1) return new byte[][] { exit,
            group( // 1 the stone tablet: back to the village
                when(TALK, all(), fx(3, 1), pause(420), go(0, 11, 15, 1))),
            group( // 2 the shrine: the past (a cut-scene started by opcode 3), then the phantom walks off
                when(TALK, all(flagIs(32, EQ, 0)), say(0, shrine, SHRINE_FACE, SHRINE_SPEAKS), fx(4, 490), pause(700),
                    fx(5, 490), setFlag(32, 1, 1), appear(director1, -1, -1, 0), follow(phantom), move(phantom, 22, 15, 0),
                    follow(phantom), pause(350), move(phantom, 24, 15, 0), follow(phantom), pause(350),
                    play(phantom, 1, 0, 2, 0), die(phantom), follow(0), say(1, shrine, SHRINE_FACE, STRENGTH),
                    addStat(6, 1, 100, 0)),
                when(TALK, all(), say(3, shrine, -1, SILENT))),
        };
        return new byte[0][];
    }

    static void script(DataOutputStream out) throws Exception {
        String[][] texts = { TEXTS0, TEXTS1, {} };
        byte[][] areas = new byte[SCENES][], textAreas = new byte[SCENES][];
        for (int s = 0; s < SCENES; s++) {
            byte[][] g = groups(s);
            String[] t = texts[s];
            areas[s] = bytes(a -> { a.writeShort(g.length); for (byte[] b : g) a.write(b); });
            textAreas[s] = bytes(a -> { a.writeShort(t.length); for (String x : t) a.write(text(x)); });
        }
        out.writeShort(SCENES);
        table(out, areas);
        out.writeShort(SCENES);
        table(out, textAreas);
    }

    // ---- keyArray.bin (GameState.loadKeyTable, for script opcode 27) ----
    // short tables; int offsets[tables+1]; per table: short lists; per list: short n, n x 4 ints (key index, hold
    // type, frames held, frames released). Every scene reads table 0 (scenes.bin). Key indexes: 2 up (jump), 4 left,
    // 5 FIRE, 6 right, 8 down. List 0, the signpost's lesson: a jump, a step right and one back.
    static final int[][] KEY_LISTS = { { 2, 0, 1, 14, 6, 0, 3, 2, 4, 0, 3, 4 } };

    static void keyArray(DataOutputStream out) throws Exception {
        out.writeShort(1);
        table(out, new byte[][] { bytes(t -> {
            t.writeShort(KEY_LISTS.length);
            for (int[] list : KEY_LISTS) {
                t.writeShort(list.length / 4);
                for (int v : list) t.writeInt(v);
            }
        }) });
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
        bin("scenes.bin", MakeData::scenes); // first: config.bin holds its offsets
        bin("config.bin", MakeData::config);
        bin("map.bin", MakeData::mapBin);
        bin("animation.bin", MakeData::animation);
        bin("script.bin", MakeData::script);
        bin("keyArray.bin", MakeData::keyArray);
        bin("questvar.bin", MakeData::questvar);
        bin("l1.bin", MakeData::l1);
        for (Object[] i : IMAGES) png((String) i[0], (Integer) i[1], (Integer) i[2], (Integer) i[3]);
        System.out.println(IMAGES.length + " images");
    }
}

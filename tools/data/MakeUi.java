// Writes src/main/resources/bin/uidata_n73.bin (MenuScreen's sprite and layout tables) and uires.bin (its images).
// Run from /work/main:  java tools/data/MakeUi.java
//
// uidata_n73.bin (MenuScreen.loadSpriteData; DataInputStream, big-endian):
//   short nSprites; per sprite: short len, len shorts
//       image sprite {image, srcX, srcY, w, h}: a region of uires.bin image `image`
//       rect marker  {-1, 0, 0, 0, w, h}: a layout rect (buildLayoutCache takes its size from [4], [5])
//   short nStates; per state short nLayers; per layer short nFrames; per frame short len, len shorts:
//       triples (sprite, offX, offY), the sprite's centre relative to the screen centre (120, 160)
//   MenuScreen looks a frame up by (state << 16) | (layer << 8) | frame; lookupLayout gives the frame's rect
//   markers, in order, as {-1, x, y, w, h}; drawLayout draws its image sprites.
// uires.bin (MenuScreen.loadImages): short table size, short count; per image short index, int length, PNG bytes.
// Art is placeholders: flat-colour rectangles, one colour per kind.
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeUi {
    static final String OUT = "src/main/resources/bin/";

    // uires.bin images: index, w, h, colour
    static final int BUTTON = 0, BUTTON_LIT = 1, CELL = 2, TAG = 3, PANEL = 4;
    static final int[][] IMAGES = {
        { BUTTON, 128, 36, 0x5A6AA8 },     // hub entries, popup options
        { BUTTON_LIT, 128, 36, 0xE0A030 }, // the highlighted entry or option
        { CELL, 24, 24, 0x22284A },        // grid cells and equipment slots
        { TAG, 40, 8, 0x8090C0 },          // labels in front of figures
        { PANEL, 160, 120, 0x202850 },     // popup backgrounds (a region of it)
    };

    static final List<short[]> sprites = new ArrayList<>();

    static int sprite(int... spec) {
        for (int i = 0; i < sprites.size(); i++) {
            if (Arrays.equals(sprites.get(i), toShorts(spec))) return i;
        }
        sprites.add(toShorts(spec));
        return sprites.size() - 1;
    }

    static short[] toShorts(int[] v) {
        short[] s = new short[v.length];
        for (int i = 0; i < v.length; i++) s[i] = (short) v[i];
        return s;
    }

    // A frame is built from top-left placed elements; each becomes (sprite, centre offset from 120,160).
    static class Frame {
        final List<Integer> slots = new ArrayList<>();

        Frame put(int sprite, int x, int y, int w, int h) {
            slots.add(sprite);
            slots.add(x + (w >> 1) - 120);
            slots.add(y + (h >> 1) - 160);
            return this;
        }

        Frame rect(int x, int y, int w, int h) {
            return put(sprite(-1, 0, 0, 0, w, h), x, y, w, h);
        }

        Frame image(int image, int x, int y, int w, int h) {
            return put(sprite(image, 0, 0, w, h), x, y, w, h);
        }
    }

    // ---- state 0: the dialog boxes (GameState.loadDialog / paintCurrentScene) ----
    // 0 and 1: [0] text (2 lines), [1] portrait, the portrait left (0) or right (1); 2: [0] the answer rows
    // (3 rows; more raise the top); 3: [0] narration text.
    static Frame[][] dialogs() {
        return new Frame[][] { {
            new Frame().rect(60, 250, 176, 66).rect(4, 250, 52, 66),
            new Frame().rect(4, 250, 176, 66).rect(184, 250, 52, 66),
            new Frame().rect(16, 236, 208, 64),
            new Frame().rect(8, 262, 224, 50),
        } };
    }

    // ---- state 1 layer 0 (store) and state 2 layer 0 (items): [0] background, [1..16] the cells (2 rows of 8,
    // UP/DOWN move by 8), [0x11] name, [0x12] description, [0x13] price, [0x14] money ----
    static Frame grid() {
        Frame f = new Frame().rect(0, 0, 240, 320);
        for (int i = 0; i < 16; i++) f.rect(16 + 26 * (i % 8), 40 + 30 * (i / 8), 24, 24);
        for (int i = 0; i < 16; i++) f.image(CELL, 16 + 26 * (i % 8), 40 + 30 * (i / 8), 24, 24);
        f.rect(20, 110, 200, 20).rect(20, 140, 200, 80).rect(120, 240, 100, 8).rect(120, 264, 100, 8);
        return f.image(TAG, 20, 240, 40, 8).image(TAG, 20, 264, 40, 8);
    }

    static Frame[][] store() {
        return new Frame[][] {
            { grid() },
            // quantity popup: [0] background, [1] caption, [2] quantity (centre), [3] "4", [4] "6"
            { new Frame().image(PANEL, 60, 120, 120, 70).rect(60, 120, 120, 70).rect(60, 124, 120, 24).rect(60, 160, 120, 8)
                    .rect(64, 160, 16, 8).rect(160, 160, 16, 8) },
            // "购买成功": [0] background, [1] text
            { new Frame().image(PANEL, 60, 140, 120, 40).rect(60, 140, 120, 40).rect(60, 140, 120, 30) },
        };
    }

    static Frame[][] items() {
        Frame character = new Frame().rect(0, 0, 240, 320);
        // [1] level, [2] exp/next, [3] HP/max, [4] regen, [5] rage/max, [6] attack, [7] defence, [8] crit, [9] dodge
        for (int i = 0; i < 9; i++) character.rect(120, 24 + 18 * i, 100, 8).image(TAG, 76, 24 + 18 * i, 40, 8);
        character.rect(16, 20, 48, 48); // [10] hero icon
        for (int i = 0; i < 4; i++) character.rect(36 + 48 * i, 220, 24, 24).image(CELL, 36 + 48 * i, 220, 24, 24); // [11..14]
        Frame skills = new Frame().rect(0, 0, 240, 320).rect(20, 30, 200, 100);
        for (int i = 0; i < 3; i++) skills.rect(30, 36 + 30 * i, 180, 24);
        skills.rect(20, 150, 200, 120);
        Frame[] action = new Frame[2]; // option 0 use/equip, option 1 sell; frame n lights option n
        for (int n = 0; n < 2; n++) {
            action[n] = new Frame().image(PANEL, 70, 120, 100, 64).rect(70, 120, 100, 64);
            for (int i = 0; i < 2; i++) action[n].image(i == n ? BUTTON_LIT : BUTTON, 80, 128 + 28 * i, 80, 20);
        }
        Frame system = new Frame().rect(40, 80, 160, 160);
        for (int i = 0; i < 4; i++) system.rect(60, 92 + 36 * i, 120, 24);
        Frame[] hub = new Frame[3]; // frame n lights entry n: store, items, character
        for (int n = 0; n < 3; n++) {
            hub[n] = new Frame().rect(40, 70, 160, 180);
            for (int i = 0; i < 3; i++) hub[n].image(n == i ? BUTTON_LIT : BUTTON, 56, 86 + 52 * i, 128, 36);
        }
        return new Frame[][] {
            { grid() },                 // 0x20000 items
            { character },              // 0x20100 character and equipment
            { skills },                 // 0x20200 skills
            {},
            action,                     // 0x20400, 0x20401 item action popup
            { new Frame().image(PANEL, 40, 100, 160, 120).rect(40, 100, 160, 120) }, // 0x20500 message popup: [0] the text rect
            {},
            { system },                 // 0x20700 system menu: [0] background, [1..4] labels
            hub,                        // 0x20800..0x20802 hub
        };
    }

    public static void main(String[] args) throws Exception {
        Frame[][][] states = { dialogs(), store(), items() };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(sprites.size());
        for (short[] s : sprites) {
            out.writeShort(s.length);
            for (short v : s) out.writeShort(v);
        }
        out.writeShort(states.length);
        for (Frame[][] layers : states) {
            out.writeShort(layers.length);
            for (Frame[] frames : layers) {
                out.writeShort(frames.length);
                for (Frame f : frames) {
                    out.writeShort(f.slots.size());
                    for (int v : f.slots) out.writeShort(v);
                }
            }
        }
        out.close();
        try (FileOutputStream file = new FileOutputStream(OUT + "uidata_n73.bin")) { bytes.writeTo(file); }
        System.out.println("uidata_n73.bin: " + bytes.size() + " bytes, " + sprites.size() + " sprites");

        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        out.writeShort(IMAGES.length);
        out.writeShort(IMAGES.length);
        for (int[] i : IMAGES) {
            BufferedImage img = new BufferedImage(i[1], i[2], BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < i[2]; y++) for (int x = 0; x < i[1]; x++) img.setRGB(x, y, i[3]);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            out.writeShort(i[0]);
            out.writeInt(png.size());
            png.writeTo(out);
        }
        out.close();
        try (FileOutputStream file = new FileOutputStream(OUT + "uires.bin")) { bytes.writeTo(file); }
        System.out.println("uires.bin: " + bytes.size() + " bytes, " + IMAGES.length + " images");
    }
}

/*
 * Draws the overlay layers of a full-screen canvas and loads per-area script data. Snow or slanted
 * rain particles wrap around a 240x320 view that follows the camera, translucent message boxes
 * animate in a fixed table of effect slots, and text is word-wrapped and drawn with an outline.
 * Boxes are queued by addEffect and moved one step per frame by drawEffects; drawMessageBox calls
 * drawEffects before it shows dialogLines2 and counts dialogState down. loadScript reads the
 * current area's condition blocks, action blocks and texts from script.bin into static arrays.
 * bindScripts gives an actor its blocks by linkIndex, and runScripts tests them on each call and
 * starts the first one whose trigger and conditions pass.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas implements Runnable {

    public static byte[] data;
    public static int actorCount = 0;
    public static int pageIndex;
    public static Hero player;
    public static Actor mainActor;
    public static int gameState = 0;
    public static int cameraX, cameraY;
    public static int cameraTargetY;
    /**
     * Holds at least seven entries, because clearFlags zeroes indexes 0 to 6 without checking the
     * length.
     */
    public static int[] flags;
    public static int cameraTargetX;
    public static Graphics backBuffer;
    public static Image backImage;
    public static int snowCount;
    public static int timer;
    public static int pendingAction;
    /**
     * The particle arrays are shared by drawSnow and drawRain, so they must be sized for the
     * larger of snowCount and cursorRange.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static byte[] particleType;
    private static int[] particleSpeed;
    private static int[] particleDrift;
    private static int animationStep;
    public static int pendingTarget;
    /**
     * Each effect slot row holds: [0] the box state, [1..4] the x, y, width and height, [5] the
     * effect type, [6] and [7] the horizontal and vertical step counters, and [8] the pending
     * action or phase. A state of 0 marks a free slot.
     */
    public static int[][] animationFrames;
    public static int areaLeft, areaTop, areaRight;
    public static boolean cursorVisible;
    public static int cursorMinX, cursorMinY, cursorSpeed, cursorRange;
    public static boolean animationDone;
    public static int dialogState;
    public static byte[] flagTypes;
    public static byte[] questVarFlags;
    public static String[] questVarNames;
    /**
     * These arrays hold the condition blocks (dataA) and action blocks (dataB) of the loaded area,
     * indexed by an actor's linkIndex. The two are parallel, so block i of one pairs with block i
     * of the other.
     */
    private static byte[][][] dataA;
    private static byte[][][] dataB;
    public static int pendingCount;

    private static final void clearFlags() {
        for (int i = 0; i < 7; i++) {
            flags[i] = 0;
        }
    }

    private static int windDir;
    private static int windTimer;
    /**
     * The first call to drawSnow or drawRain only seeds the particles and returns. One frame is
     * therefore drawn without particles.
     */
    private static boolean snowReady;
    private static boolean rainReady;

    private static void drawSnow(Graphics g) {
        int counter;
        Random r = new Random();

        if (!snowReady) {
            for (int j = 0; j < snowCount; j++) {
                // Random.nextInt() can be negative, so the remainder lies in -99..99. The scaled
                // offset places a flake anywhere from one screen width left of the camera to one
                // screen width right of it, and likewise vertically.
                particleX[j] = (r.nextInt() % 100) * 240 / 100 + cameraX;
                particleY[j] = (r.nextInt() % 100) * 320 / 100 + cameraY;
                particleDrift[j] = r.nextInt() % 2;
                particleType[j] = (byte) (r.nextInt() % 2);
            }
            snowReady = true;
            return;
        }
        g.setColor(255, 255, 255);
        // Particles move, and the wind changes, only while cursorVisible is true. Otherwise the
        // flakes are redrawn where they stand.
        if (cursorVisible) {

            if (windTimer > 1) {
                windTimer--;
            } else {
                // The wind timer reloads to cursorSpeed plus a value from -7 to 7. The remainder
                // of nextInt() % 2 is -1, 0 or 1, and the loop rerolls 0, so windDir always ends
                // as -1 or 1.
                windTimer = cursorSpeed + ((r.nextInt() % 8));
                windDir = (r.nextInt() % 2);
                while (windDir == 0) {
                    windDir = (r.nextInt() % 2);
                }
            }
        }
        for (counter = 0; counter < snowCount; counter++) {
            if (cursorVisible) {
                particleX[counter] += particleDrift[counter];
                particleY[counter]++;
                // wrap around the visible screen area
                particleX[counter] = (particleX[counter] - cameraX + 240) % 240 + cameraX;
                particleY[counter] = (particleY[counter] - cameraY + 320) % 320 + cameraY;
                // When the wind changes, a roll of -9, -8 or -7 out of -9..9 gives the flake its
                // own random drift of -1 or 1. Every other flake follows windDir.
                if (windTimer <= 1) {
                    int update;
                    if ((update = r.nextInt() % 10) < -6) {
                        particleDrift[counter] = (r.nextInt() % 2);
                        while (particleDrift[counter] == 0) {
                            particleDrift[counter] = (r.nextInt() % 2);
                        }
                    } else {
                        particleDrift[counter] = windDir;
                    }
                }
            }
            // A non-zero type draws a single pixel; type 0 draws a 2x2 outline.
            if (particleType[counter] != 0) {
                g.drawLine(particleX[counter] - cameraX, particleY[counter] - cameraY, particleX[counter] - cameraX, particleY[counter] - cameraY);
            } else {
                g.drawRect(particleX[counter] - cameraX, particleY[counter] - cameraY, 1, 1);
            }
        }
    }

    private static void drawRain(Graphics g) {
        int count;
        Random numberGenerator = new Random();
        if (!rainReady) {
            // Rain drops start in evenly spaced columns 8 px apart. Their speed is cursorMinX plus
            // -5..5, and their drift is the absolute value of cursorMinY plus -4..4.
            for (int i = 0; i < cursorRange; i++) {
                particleX[i] = i * 8;
                particleY[i] = (numberGenerator.nextInt() % 100) * 320 / 100 + cameraY;
                particleSpeed[i] = cursorMinX + (numberGenerator.nextInt() % 6);
                particleDrift[i] = Math.abs(cursorMinY + (numberGenerator.nextInt() % 5));
                particleType[i] = (byte) (numberGenerator.nextInt() % 6);
            }
            rainReady = true;
            return;
        }
        g.setColor(167, 167, 167);
        if (cursorVisible) {
            // In this method the timer is reloaded only after it has reached 1 or below, to
            // cursorSpeed plus a value from -79 to 79.
            if (windTimer <= 1) {
                windTimer = cursorSpeed + (numberGenerator.nextInt() % 80);
                windDir = Math.abs(numberGenerator.nextInt() % 5);
            }
        }
        for (count = 0; count < cursorRange; count++) {
            if (cursorVisible) {
                // Type 0 drops move 3 px left and 5 px down per frame and are drawn as a short
                // 1-pixel diagonal. Other types move 5 left and 7 down and are drawn as a 7x13
                // streak.
                if (particleType[count] == 0) {
                    particleY[count] += 5;
                    particleX[count] -= 3;
                } else {
                    particleY[count] += 7;
                    particleX[count] -= 5;
                }
                particleY[count] = (particleY[count] - cameraY + 320) % 320 + cameraY;
                particleX[count] = (particleX[count] - cameraX + 240) % 240 + cameraX;
                // A roll of 9 raises the drift, and a roll of 2 or less (including negatives)
                // lowers it. The drift is then clamped so it never goes below 0, and a value above
                // 5 is set back to 4.
                int shift = numberGenerator.nextInt() % 10;
                if (shift > 8) {
                    particleDrift[count]++;
                }
                if (shift < 2) {
                    particleDrift[count]--;
                }
                if (particleDrift[count] < 0) {
                    particleDrift[count] = 0;
                }
                if (particleDrift[count] > 5) {
                    particleDrift[count] = 4;
                }
            }
            if (particleType[count] == 0) {
                g.drawLine(particleX[count] - cameraX, particleY[count] - cameraY, particleX[count] - 1 - cameraX, particleY[count] - cameraY + 1);
            } else {
                g.drawLine(particleX[count] - cameraX, particleY[count] - cameraY, particleX[count] - cameraX - 7, particleY[count] - cameraY + 13);
            }
        }
    }

    /**
     * Claims the first free slot (state 0) among the ten rows. It returns that slot's index, or -1
     * when all ten are taken. The step counters start at their maximum padding. For example, a
     * 160-wide box of type 2 gets [6] = 160/2/8 - 1 = 9, and type 4 gets 160/4 - 1 = 39.
     */
    public static int addEffect(int centerX, int centerY, int width, int height, int type, int effectType, int pendingAction) {
        int effectIndex = 0;
        effectIndex = -1;
        for (int effectCounter = 0; effectCounter < 10; effectCounter++) {
            if (animationFrames[effectCounter][0] == 0) {
                animationFrames[effectCounter][0] = type;
                animationFrames[effectCounter][1] = centerX;
                animationFrames[effectCounter][2] = centerY;
                animationFrames[effectCounter][3] = width;
                animationFrames[effectCounter][4] = height;
                animationFrames[effectCounter][5] = effectType;
                if (animationFrames[effectCounter][0] == 4) {
                    animationFrames[effectCounter][6] = width / 4 - 1;
                    animationFrames[effectCounter][7] = height / 4 - 1;
                } else {
                    animationFrames[effectCounter][6] = (width / 2 / 8) - 1;
                    animationFrames[effectCounter][7] = (height / 2 / 8) - 1;
                }
                animationFrames[effectCounter][8] = pendingAction;
                effectIndex = effectCounter;
                // Setting the counter to 10 ends the loop after the first free slot, so one call
                // fills exactly one slot.
                effectCounter = 10;
            }
        }
        return effectIndex;
    }

    public static void clearEffects() {
        if (animationFrames == null) {
            return;
        }
        // Clears only the first six slots. Rows 6 to 9, which addEffect can fill, are left as they
        // are.
        for (int frameCounter = 0; frameCounter < 6; frameCounter++) {
            animationFrames[frameCounter][0] = 0;
        }
    }

    private static void markEffectsFading() {
        if (animationFrames == null) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            // Only fully open boxes (state 1) are switched to state 3, which closes them. Boxes
            // that are still opening are left alone.
            if (animationFrames[i][0] == 1) {
                animationFrames[i][0] = 3;
            }
        }
    }

    private static void drawEffects(Graphics g) {
        // The clip is reset to the whole screen first, so particle or text drawing cannot leave a
        // smaller clip in place.
        g.setClip(0, 0, 240, 320);
        if (animationFrames == null) {
            return;
        }
        for (int effectCounter = 0; effectCounter < 6; effectCounter++) {
            switch (animationFrames[effectCounter][0]) {
                case 4:
                    animationStep = 0;
                    // columnCount is set to 3 here, and cases 2 and 3 reuse whatever value it
                    // holds. Each of those loops advances the counters columnCount times per frame
                    // but draws only on the last pass.
                    columnCount = 3;
                    if (animationFrames[effectCounter][8] == 0) {
                        for (int a = 0; a < columnCount; a++) {
                            final int outer = animationFrames[effectCounter][6];
                            final int inner = animationFrames[effectCounter][7];
                            if (a == columnCount - 1) {
                                // drawEffectBox draws nothing for style 4, so in this case only
                                // the counters and the phase in [8] change. Phase 0 grows the
                                // padding toward width/4 - 1; phase 1 shrinks it back to 0.
                                drawEffectBox(g, animationFrames[effectCounter][1] + outer, animationFrames[effectCounter][2] + inner, animationFrames[effectCounter][3] - outer * 2, animationFrames[effectCounter][4] - inner * 2, animationFrames[effectCounter][0]);
                            }
                            if (animationFrames[effectCounter][6] < ((animationFrames[effectCounter][3] / 4) - 1)) {
                                animationFrames[effectCounter][6]++;
                            }
                            if (animationFrames[effectCounter][7] < ((animationFrames[effectCounter][4] / 4) - 1)) {
                                animationFrames[effectCounter][7]++;
                            }
                            if (animationFrames[effectCounter][6] == ((animationFrames[effectCounter][3] / 4) - 1) && animationFrames[effectCounter][7] == ((animationFrames[effectCounter][4] / 4) - 1)) {
                                animationFrames[effectCounter][8] = 1;
                            }
                        }
                        break;
                    }
                    for (int pos = 0; pos < columnCount; pos++) {
                        final int outer = animationFrames[effectCounter][6];
                        final int inner = animationFrames[effectCounter][7];
                        if (pos == columnCount - 1) {
                            drawEffectBox(g, animationFrames[effectCounter][1] + outer, animationFrames[effectCounter][2] + inner, animationFrames[effectCounter][3] - outer * 2, animationFrames[effectCounter][4] - inner * 2, animationFrames[effectCounter][0]);
                        }
                        if (animationFrames[effectCounter][6] > 0) {
                            animationFrames[effectCounter][6]--;
                        }
                        if (animationFrames[effectCounter][7] > 0) {
                            animationFrames[effectCounter][7]--;
                        }
                        if (animationFrames[effectCounter][6] == 0 && animationFrames[effectCounter][7] == 0) {
                            animationFrames[effectCounter][8] = 0;
                        }
                    }
                    break;
                case 2:
                    //starts padded, moves out
                    animationStep = 0;
                    animationDone = false;
                    // The box opens from its centre. With a 160-wide box, [6] starts at 9, so the
                    // padding is 72 px and the drawn width is 16. The padding falls one step of 8
                    // px per pass; at 0 the box is full size and the slot becomes state 1.
                    for (int a = 0; a < columnCount; a++) {
                        final int offsetX = animationFrames[effectCounter][6] * 8;
                        final int offsetY = animationFrames[effectCounter][7] * 8;
                        if (a == columnCount - 1) {
                            drawEffectBox(g, animationFrames[effectCounter][1] + offsetX, animationFrames[effectCounter][2] + offsetY, animationFrames[effectCounter][3] - offsetX * 2, animationFrames[effectCounter][4] - offsetY * 2, 0);
                        }
                        if (animationFrames[effectCounter][6] > 0) {
                            animationFrames[effectCounter][6]--;
                        }
                        if (animationFrames[effectCounter][7] > 0) {
                            animationFrames[effectCounter][7]--;
                        }
                        if (animationFrames[effectCounter][6] == 0 && animationFrames[effectCounter][7] == 0) {
                            animationFrames[effectCounter][0] = 1;
                        }
                    }
                    break;
                case 1:
                    // A fully open box is drawn at its stored size. animationStep is shared by all
                    // slots and counts frames; after four frames animationDone lets drawMessageBox
                    // print the text.
                    drawEffectBox(g, animationFrames[effectCounter][1], animationFrames[effectCounter][2], animationFrames[effectCounter][3], animationFrames[effectCounter][4], 0);
                    animationStep++;
                    if (animationStep > 3) {
                        animationDone = true;
                    }
                    break;
                case 3:
                    //moves in, ends padded
                    animationStep = 0;
                    animationDone = false;
                    // This is the reverse of case 2. The padding grows back to width/16 - 1 steps.
                    // When both counters reach their maximum, the slot returns to state 0 and is
                    // free for addEffect.
                    for (int pos = 0; pos < columnCount; pos++) {
                        final int offsetX = animationFrames[effectCounter][6] * 8;
                        final int offsetY = animationFrames[effectCounter][7] * 8;
                        if (pos == columnCount - 1) {
                            drawEffectBox(g, animationFrames[effectCounter][1] + offsetX, animationFrames[effectCounter][2] + offsetY, animationFrames[effectCounter][3] - offsetX * 2, animationFrames[effectCounter][4] - offsetY * 2, 0);
                        }
                        if (animationFrames[effectCounter][6] < animationFrames[effectCounter][3] / 2 / 8 - 1) {
                            animationFrames[effectCounter][6]++;
                        }
                        if (animationFrames[effectCounter][7] < animationFrames[effectCounter][4] / 2 / 8 - 1) {
                            animationFrames[effectCounter][7]++;
                        }
                        if (animationFrames[effectCounter][6] == animationFrames[effectCounter][3] / 2 / 8 - 1 && animationFrames[effectCounter][7] == animationFrames[effectCounter][4] / 2 / 8 - 1) {
                            animationFrames[effectCounter][0] = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void drawEffectBox(Graphics g, int xParam, int yParam, int wParam, int hParam, int styleParam) {
        if (styleParam != 4) {
            // The fill uses DirectGraphics so that an ARGB colour with alpha can be used. Plain
            // Graphics has no alpha.
            final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
            int argColor = 1337903564;
            int[] widths = {xParam, xParam + wParam, xParam + wParam, xParam};
            int[] heights = {yParam, yParam, yParam + hParam, yParam + hParam};
            directGraphics.fillPolygon(widths, 0, heights, 0, 4, argColor);
            g.setColor(8947848);
            // Two frame lines are drawn on each side, separate from the fill. The first colour
            // sits 4 px outside the top and left edges and 3 px outside the bottom and right
            // edges; the second colour sits one pixel closer.
            g.drawLine(xParam, yParam - 4, xParam + wParam, yParam - 4);
            g.drawLine(xParam, yParam + hParam + 3, xParam + wParam, yParam + hParam + 3);
            g.drawLine(xParam - 4, yParam, xParam - 4, yParam + hParam);
            g.drawLine(xParam + wParam + 3, yParam, xParam + wParam + 3, yParam + hParam);
            g.setColor(14211288);
            g.drawLine(xParam, yParam - 3, xParam + wParam, yParam - 3);
            g.drawLine(xParam, yParam + hParam + 2, xParam + wParam, yParam + hParam + 2);
            g.drawLine(xParam - 3, yParam, xParam - 3, yParam + hParam);
            g.drawLine(xParam + wParam + 2, yParam, xParam + wParam + 2, yParam + hParam);
        }
    }

    /**
     * Splits text into lines no wider than wrapWidth pixels, and a '|' forces a break. Each
     * character's width is checked against the current line before it is appended, so an
     * overflowing character starts the next line. For example, "ab|c" gives {"ab", "c"}. A
     * trailing part is added only if it is non-empty, and an empty input returns null rather than
     * an empty array.
     */
    public static String[] wrapText(String str, Font f, int wrapWidth) {
        int charWidth, realWidth;
        Vector strVector = new Vector(10, 5);
        charWidth = 0;
        StringBuffer temp = new StringBuffer();
        int len = str.length();
        realWidth = 0;
        int i = 0;
        while (true) {
            char c;
            if (i >= len) {
                break;
            }
            c = str.charAt(i);
            if (c == '|') {
                strVector.addElement(temp.toString());
                temp.delete(0, temp.length());
            } else {
                realWidth = f.stringWidth(temp.toString());
                charWidth = f.charWidth(c);
                if (realWidth + charWidth > wrapWidth) {
                    // If a single character is wider than wrapWidth on an empty line, an empty
                    // string is emitted first.
                    strVector.addElement(temp.toString());
                    temp.delete(0, temp.length());
                }
                temp.append(c);
            }
            i++;
        }
        if (i == len && (temp.length() > 0)) {
            strVector.addElement(temp.toString());
        }
        len = strVector.size();
        String[] strings = null;
        if (len > 0) {
            strings = new String[len];
            for (i = 0; i < len; i++) {
                strings[i] = (String) strVector.elementAt(i);
            }
        }
        return strings;
    }

    private static void drawOutlinedText(String text, int x, int y, int color, int outline, int anchor) {
        int rawX = x;
        // An x of -1 asks for horizontal centring on the 240 px screen, based on the measured
        // string width.
        if (rawX == -1) {
            rawX = (240 - Fonts.font.stringWidth(text)) / 2;
        }

        backBuffer.setFont(Fonts.font);
        backBuffer.setClip(0, 0, 240, 320);

        // A negative outline colour skips the four 1-pixel offset copies that form the outline, so
        // only the main text is drawn.
        if (outline >= 0) {
            backBuffer.setColor(outline);
            backBuffer.drawString(text, rawX + 1, y, anchor);
            backBuffer.drawString(text, rawX - 1, y, anchor);
            backBuffer.drawString(text, rawX, y + 1, anchor);
            backBuffer.drawString(text, rawX, y - 1, anchor);
        }

        backBuffer.setColor(color);
        backBuffer.drawString(text, rawX, y, anchor);
    }

    /**
     * Consecutive lines are placed Fonts.lineHeight pixels apart, starting at y.
     */
    private static void drawTextLines(String[] lines, int x, int y, int color, int outline, int anchor) {
        for (int i = 0; i < lines.length; i++) {
            drawOutlinedText(lines[i], x, y + Fonts.lineHeight * i, color, outline, anchor);
        }
    }

    public static String[] dialogLines2;

    private static void drawMessageBox(Graphics g) {
        // The text is centred between areaLeft and areaRight, 4 px below areaTop.
        int x = (areaLeft + areaRight) / 2;
        int y = areaTop + 4;
        drawEffects(g);
        // Nothing is printed until an open box has been shown for more than three frames. The box
        // itself is still drawn by drawEffects on every call.
        if (animationDone) {
            drawTextLines(dialogLines2, x, y, 65280, 0, Graphics.HCENTER | Graphics.TOP);
            // keep the message on screen for 50 frames, then fade the box out
            if (dialogState == -1) {
                // A dialogState of -1 means the countdown has not started yet. It is set back to
                // -1 after the box begins to close, ready for the next message.
                dialogState = 50;
            }
            if (dialogState > 0) {
                dialogState--;
                return;
            }
            markEffectsFading();
            pendingAction = -1;
            dialogState = -1;
            setStateEntry(0, 9);
            return;
        }
    }

    private static void loadQuestVars() {
        try {
            // questvar.bin holds two lists, each starting with a short count. The first list has
            // index/value byte pairs for flagTypes. The second list has index/value pairs for
            // questVarFlags, and each pair is followed by two UTF strings stored at
            // questVarNames[2*index] and [2*index+1].
            DataInputStream is = new DataInputStream("".getClass().getResourceAsStream("/bin/questvar.bin"));
            int size, index;
            byte value;
            size = is.readShort();
            for (int i = 0; i < size; i++) {
                index = is.readByte();
                value = is.readByte();
                // The arrays are not created here, so they must already be allocated large enough.
                // An index out of range throws, and the exception is caught below, which ends
                // loading part way through.
                flagTypes[index] = value;
            }
            size = is.readShort();
            for (int i = 0; i < size; i++) {
                index = is.readByte();
                value = is.readByte();
                questVarFlags[index] = value;
                index = index << 1;
                questVarNames[index] = is.readUTF();
                index++;
                questVarNames[index] = is.readUTF();
            }
            is.close();
        } catch (Exception e) {
            System.out.println(">>ERROR: loadQuestVar()");
            e.printStackTrace();
        }
    }

    public static void bindScripts(Actor actor) {
        // A negative linkIndex means the actor has no script blocks, and its frames are left
        // untouched.
        short index = (short) actor.linkIndex;
        if (index > -1) {
            actor.animFrames = dataA[index];
            actor.auxFrames = dataB[index];
        }
    }

    public static byte[][] conditions;
    public static byte[][] actions;

    private static void loadScript(int areaNumber) {
        try {
            // script.bin holds the script section followed by the text section. Each section
            // starts with its own per-area offset table, so both reads must happen in this order
            // on the same stream.
            DataInputStream is = new DataInputStream("".getClass().getResourceAsStream("/bin/script.bin"));
            readScriptSection(is, areaNumber);
            readTexts(is, areaNumber);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readScriptSection(DataInputStream is, int areaNumber) throws Exception {
        int[] offsets;
        int currentAreaRec;
        // The table has one more offset than areas. For area k, the method skips offsets[k], reads
        // that area's data, then skips offsets[n] - offsets[k+1] to reach the section's end. For
        // example, with offsets {0,100,250,400} and k = 1, it skips 100, reads 150 and skips 150.
        currentAreaRec = is.readShort();
        offsets = new int[currentAreaRec + 1];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = is.readInt();
        }
        is.skip(offsets[areaNumber]);
        readScriptLevel(is, areaNumber);
        is.skip(offsets[currentAreaRec] - offsets[areaNumber + 1]);
    }

    private static void readScriptLevel(DataInputStream is, int areaNumber) throws Exception {
        short countOfActors = is.readShort();
        // Both arrays are filled locally and assigned to dataA and dataB only at the end. An
        // exception part way through therefore leaves the previous area's blocks bound.
        byte[][][] a = new byte[countOfActors][][];
        byte[][][] b = new byte[countOfActors][][];
        // The pre-decrement changes only the local copy, so the log shows areaNumber - 1.
        System.out.println("DEBUG >>　\nread level:" + --areaNumber + ", AScript count is " + countOfActors);

        for (int i = 0; i < countOfActors; i++) {
            // readScriptGroup returns its result through the static conditions and actions fields.
            // They are copied out and cleared before the next group is read.
            readScriptGroup(is);
            a[i] = conditions;
            b[i] = actions;
            conditions = null;
            actions = null;
        }
        dataA = a;
        dataB = b;
    }

    private static void readScriptGroup(DataInputStream is) throws Exception {
        short countOfSubActors = is.readShort();
        conditions = new byte[countOfSubActors][];
        actions = new byte[countOfSubActors][];
        System.out.println("DEBUG >>　\ta script: sub script count is " + countOfSubActors);

        // The file stores all condition blocks of a group before all of its action blocks, so the
        // two loops must run in this order.
        for (int i = 0; i < countOfSubActors; i++) {
            conditions[i] = readConditions(is);
        }
        for (int i = 0; i < countOfSubActors; i++) {
            actions[i] = readActions(is);
        }
    }

    private static byte[] readActions(DataInputStream is) throws Exception {
        int dataLength = is.readInt();
        // One extra byte is allocated because byte 0 is the unit count and the length excludes it.
        // The returned array still includes that leading count byte.
        byte[] dataU = new byte[dataLength + 1];
        is.read(dataU);
        byte unitCount = dataU[0];
        System.out.println("DEBUG >>　\t\tConduct:  count: " + unitCount);
        System.out.println("DEBUG >>　\t\t\tunits: ");
        String chars = "";
        for (int i = 1; i < dataLength + 1; i++) {
            chars += Integer.toHexString(dataU[i]) + " ";
        }
        System.out.println("\t\t\t\t" + chars);
        return dataU;
    }

    private static byte[] readConditions(DataInputStream is) throws Exception {
        int dataLength = is.readInt();
        // Two header bytes precede the units: byte 0 is the script type that runScripts switches
        // on, and byte 1 is the condition count.
        byte[] dataT = new byte[dataLength + 2];
        is.read(dataT);
        byte flag = dataT[0];
        byte conditionCount = dataT[1];
        System.out.println("\t\tConditon:  scriptType: " + flag + " count: " + conditionCount);
        System.out.println("\t\t\tunits: ");
        String chars = "";
        for (int i = 2; i < dataLength + 2; i++) {
            chars += Integer.toHexString(dataT[i]) + " ";
        }
        System.out.println("\t\t\t\t" + chars);
        return dataT;
    }

    private static String[] dialogTexts;
    private static short[][] dialogSigns;

    private static void readTexts(DataInputStream is, int areaNumber) throws Exception {
        int currentAreaRec = is.readShort();
        int[] offsets = new int[currentAreaRec + 1];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = is.readInt();
        }
        is.skip(offsets[areaNumber]);
        
        // Each text entry is a short count of sign values, then that many shorts, then a UTF
        // string. Entries are kept at matching indexes in dialogSigns and dialogTexts.
        int count = is.readShort();
        dialogTexts = new String[count];
        dialogSigns = new short[count][];
        for (int i = 0; i < count; i++) {
            int index = is.readShort();
            dialogSigns[i] = new short[index];
            for (int j = 0; j < index; j++) {
                dialogSigns[i][j] = is.readShort();
            }
            String str = is.readUTF();
            dialogTexts[i] = str;
            System.out.println("DEBUG >>　read " + (areaNumber - 1) + " text " + i + ": " + str);
        }
        // This skip moves the stream to the end of the text section, using the same offset
        // arithmetic as readScriptSection.
        is.skip(offsets[currentAreaRec] - offsets[areaNumber + 1]);
    }

    public static int columnCount;

    public static void runScripts(Actor actor) {
        int i;
        // The scan resumes at sequenceCounter, so blocks before it are not tested on this call.
        // After a call in which nothing fires, the counter is reset to 0 and the next call starts
        // from the first block.
        for (i = actor.sequenceCounter; i < actor.animFrames.length; i++) {
            boolean run = true;
            actor.payload = actor.animFrames[i];
            // Byte 0 of the condition block selects the trigger. Type 0 needs the actor to be near
            // the player. Type 1 also needs key 16384 to be pressed. Type 2 needs the actor's
            // flag, which is consumed here. Type 3 needs the player's flag, which is not cleared.
            // Any other type always passes to the condition check.
            switch (actor.payload[0]) {
                case 1:
                    if (KeyInput.isPressed(16384)) {
                        if (isNearPlayer(actor)) {
                            System.out.println("DEBUG >>　script precondition:玩家对此对象说话时");
                        } else {
                            run = false;
                        }
                    } else {
                        run = false;
                    }
                    break;
                case 2:
                    if (actor.hasFlag(1075838976)) {
                        actor.clearFlags(1075838976);
                        System.out.println("DEBUG >>　script precondition:战斗胜利");
                    } else {
                        run = false;
                    }
                    break;
                case 3:
                    if (player.hasFlag(1075838976)) {
                        System.out.println("script precondition:当玩家战斗失败时, actorID=" + actor.index);
                    } else {
                        run = false;
                    }
                    break;
                case 0:
                    if (isNearPlayer(actor)) {
                        System.out.println("DEBUG >>　script precondition:主角靠近NPC");
                        break;
                    } else {
                        run = false;
                        break;
                    }
                default:
                    break;
            }
            if (!run) {
                continue;
            }
            actor.repeatCount = 1;
            if (checkCondition2(actor)) {
                // After a block fires, the next call starts at the following block, wrapping
                // around. For example, with three blocks, firing block 2 sets the counter to 0.
                // The actor is marked removed, and the action block with the same index is
                // started.
                actor.sequenceCounter = (short) ((i + 1) % actor.animFrames.length);
                actor.removed = true;
                startScript(actor, actor.auxFrames[i]);
                return;
            }
        }
        actor.sequenceCounter = 0;
    }
}

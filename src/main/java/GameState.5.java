/*
 * Runs the game's byte-coded scripts on a Nokia FullCanvas. Conditions are read from an Actor's
 * payload, with repeatCount as the read cursor and argSizes giving the byte width of each
 * argument. Instructions are read from readBuffer: startScript loads a script and switches to
 * screen 13, and runScript2 works through opcodes until one asks to wait a frame. Because readPos
 * and scriptLeft are static, a later call resumes at the next instruction. The two interpreters
 * share static game state: player, counters, flagTable, the camera fields and the current screen.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/** 游戏主画布 */
public final class GameState extends FullCanvas implements Runnable {

    /** 镜头跟随的角色；跟随玩家时为 null */
    public static Actor mainActor;

    public static int count = 0;

    public static boolean dialogOpen;

    /**
     * Copied into nextScene by startScript before the screen switches to 13, so the screen that
     * started the script is kept.
     */
    public static int currentScreen;

    public static int nextState;

    /**
     * Opcode 2 compares its target with this value; a match moves the player within the current
     * map instead of calling startScene. Opcode 11 also passes it to storeSnapshot.
     */
    public static int currentIndex = 0;

    public static Image backImage;

    public static Image imageB;

    public static boolean dirty;

    /**
     * Condition 1 reads these stats, isNearPlayer measures distance from this actor, and several
     * opcodes stop it before a dialog or camera move.
     */
    public static Hero player;

    public static int[] nextLinks;

    public static final String[] stringTable;

    public static String[] textArray;

    public static int textCount;

    /** 脚本修改角色动作时记录的参数队列 */
    private static Vector actionLog;

    /** 执行延时计数 */
    private static int delayTicks;

    /**
     * Set only by opcode 23, shifted left by 8 into the same fixed-point scale as cameraX2 and
     * cameraY2; opcode 25 leaves it unchanged.
     */
    private static int camSpeed;

    /** 镜头移动的目标位置 */
    private static int cameraX2, cameraY2;

    /** 镜头当前位置 X/Y */
    public static int cameraX, cameraY;

    public static int frameAccum;

    public static Actor activeScript;

    /**
     * Indexed by an actor's classId in opcode 3; a value of 1 sends that actor to forceEngage and
     * screen 14 instead of placing it on the map.
     */
    public static short[] entryTargets;

    public static int dialogState;

    /** 每种条件/指令各参数所占的字节数 */
    private static final byte[][] argSizes;

    /** 系统变量表 */
    public static short[] flagTable;

    /**
     * Read by condition 0, indexed by the condition's first argument.
     */
    public static short[] counters;

    /**
     * Condition 3 parses an entry as a whole number, trimmed of spaces, and compares it with
     * answerChoice.
     */
    private static String[] dialogTexts;

    /** 脚本开始或切换时记录的系统状态 */
    private static byte nextScene;

    /** 当前执行脚本的 Actor */
    private static Actor currentRole;

    /** 当前正在读取的脚本字节数组 */
    private static byte[] readBuffer;

    /** 已执行指令计数（执行一条递增一条） */
    private static int scriptLeft;

    /** 当前脚本读取偏移位置 */
    private static int readPos;

    /** 当前脚本指令总数 */
    private static int scriptLength;

    /** 对话参数 */
    private static short dialogId;

    /**
     * Like dialogArg2, dialogEnd and dialogFlag, this is filled by opcode 10 next to dialogId;
     * dialogEnd holds the script's value minus one.
     */
    private static short dialogArg1;

    private static short dialogArg2;

    private static short dialogEnd;

    private static short dialogFlag;

    /** 玩家在对话中选择的选项，匹配条件后置为 -1 */
    private static int answerChoice;

    /** 预定义按键表 */
    public static int[][] keyTable;

    /**
     * 依次检查脚本中的条件列表，遇到不满足的条件即停止。
     *
     * <p>条件类型 0-7: 计数器值 / 主角属性 / 系统变量
     * / 对话选择结果 / 物品（未实现） / 按键 / 角色属性 / 角色状态</p>
     *
     * @return 所有条件都满足返回 true
     */
    private static boolean checkCondition2(Actor ln) {
        // z holds the combined result; the loop ends at the first condition that sets it false, so
        // the later conditions are never read.
        boolean z = true;
        int i1 = 0;
        int i2 = 0;
        int i3 = 0;
        // The first byte at the cursor is the number of conditions. A count of zero returns true
        // and leaves the cursor just past that byte.
        byte b1 = ln.payload[ln.repeatCount++];
        while (z && i1 < b1) {
            i1++;
            byte b2;
            // Each condition starts with its type byte, which also picks the argSizes row that
            // readArg uses for that condition's arguments.
            switch (b2 = ln.payload[ln.repeatCount++]) {

                // 条件0：计数器值比较（counters[index] vs 值）
                case 0:
                    i2 = readArg(ln, b2, 0);
                    int op = readArg(ln, b2, 1);
                    int operand = readArg(ln, b2, 2);
                    z = compareValues(counters[i2], op, operand);
                    break;

                // 条件1：主角属性比较
                case 1:
                    // The test is on the scripted actor's stats array, but the comparison below
                    // reads the player's stats.
                    if (ln.stats == null) {
                        z = false;
                        break;
                    }
                    i2 = readArg(ln, b2, 0);
                    op = readArg(ln, b2, 1);
                    operand = readArg(ln, b2, 2);
                    // Stat 12 is compared using only its low 16 bits taken as unsigned, so a
                    // stored -1 compares as 65535.
                    if (i2 == 12) {
                        z = compareValues(player.stats[i2] & 65535, op, operand);
                    } else {
                        z = compareValues(player.stats[i2], op, operand);
                    }
                    break;

                // 条件2：系统变量值比较（flagTable[index] vs 值）
                case 2:
                    i2 = readArg(ln, b2, 0);
                    op = readArg(ln, b2, 1);
                    operand = readArg(ln, b2, 2);
                    z = compareValues(flagTable[i2], op, operand);
                    break;

                // 条件3：对话选择结果判断，检查玩家在对话中的选择
                case 3:
                    i2 = readArg(ln, b2, 0);
                    int textIndex;
                    // Integer.parseInt throws NumberFormatException if the text is not a number.
                    // Values outside 1..4 are only logged and still compared.
                    if ((textIndex = Integer.parseInt(dialogTexts[i2].trim())) <= 0 || textIndex > 4) {
                        System.out.println("WARNNING >> checkCondition(): 对话中包含 ,textIndex=" + textIndex + " maybe illegal!");
                    }
                    // A match sets answerChoice to -1, so one answer can satisfy only one
                    // condition-3 check.
                    if (z = answerChoice == textIndex) {
                        answerChoice = -1;
                    }
                    break;

                // 条件4：物品条件（未实现，按数量 0 比较）
                case 4:
                    // All three arguments are read even though they are not used, so the cursor
                    // stays aligned for the next condition. With op 2 (equal) and operand 0, the
                    // check passes.
                    i2 = readArg(ln, b2, 0);
                    op = readArg(ln, b2, 1);
                    operand = readArg(ln, b2, 2);
                    System.out.println("物品条件,还没有实现！");
                    z = compareValues(0, op, operand);
                    break;

                // 条件5：按键条件
                case 5:
                    // The first argument is read only to advance the cursor; the second is the
                    // script key code.
                    i2 = readArg(ln, b2, 0);
                    z = keyPressed2(i3 = readArg(ln, b2, 1));
                    break;

                // 条件6：角色属性条件（roleID->Actor, statIndex=属性编号, op=比较符, val=比较值）
                // 从角色属性数组中取值与给定值比较
                case 6:
                    int roleId = readArg(ln, b2, 0);
                    int idx = readArg(ln, b2, 1);
                    int op2 = readArg(ln, b2, 2);
                    int val = readArg(ln, b2, 3);
                    Actor ln1;
                    // On a missing actor or a stat index out of range, only a log is written. z
                    // keeps its earlier value, so the condition counts as passed.
                    if ((ln1 = findActor(roleId)) == null || ln1.stats == null || idx >= ln1.stats.length) {
                        System.out.println(">>Error: CDN_ConditionRoleProperty invalid parameters!!");
                        break;
                    }
                    z = compareValues(ln1.stats[idx], op2, val);
                    break;

                // 条件7：角色状态条件（按 state 比较属性 30 或 31）
                case 7:
                    roleId = readArg(ln, b2, 0);
                    val = readArg(ln, b2, 1);
                    int state = readArg(ln, b2, 2);
                    Actor ln2;
                    if ((ln2 = findActor(roleId)) == null) {
                        System.out.println(">>Error: CDN_ConditionRoleState invalid parameters!!");
                        break;
                    }
                    // State 0 compares stat 30; any other state compares stat 31.
                    if (state == 0) {
                        z = ln2.stats[30] == val;
                    } else {
                        z = ln2.stats[31] == val;
                    }
                    break;

                // An unknown type is logged and leaves z unchanged, and no argument bytes are
                // skipped for it.
                default:
                    System.out.println("ERRROR >> checkCondition(): invalid conditionID=" + b2 + "\n\tScript.bin export error!");
            }
        }
        return z;
    }

    /**
     * 判断脚本指定的按键是否按下。
     *
     * @return 是否检测到了对应按键
     */
    private static boolean keyPressed2(int i1) {
        // Maps script key codes 0-4 to KeyInput bit masks; any other code is false except 99.
        switch (i1) {
            case 0:
                return KeyInput.isPressed(16384);
            case 1:
                return KeyInput.isPressed(4);
            case 2:
                return KeyInput.isPressed(8);
            case 3:
                return KeyInput.isPressed(1);
            case 4:
                return KeyInput.isPressed(2);
            // Code 99 always passes, so a script can mark a key condition that needs no key.
            case 99:
                return true;
            default:
                return false;
        }
    }

    /**
     * 从条件参数字节流中读取一个整型参数。
     *
     * @param ln     当前执行脚本的角色实例
     * @param condId 条件类型ID
     * @param pos    参数在类型数组中的位置（0=第1个，1=第2个，...）
     * @return 读取的整数值
     */
    private static int readArg(Actor ln, int condId, int pos) {
        // The width comes from the table row of the condition type and the argument's position.
        // readArg calls must follow the arguments' order in the payload, because each call reads
        // at the cursor.
        byte argSize = argSizes[condId][pos];
        int value = DrawUtil.readIntLE(ln.payload, ln.repeatCount, argSize);
        // Moving the cursor by the width makes the next call read the next argument. For widths 1,
        // 2 and 2, three calls advance it by 5.
        ln.repeatCount += argSize;
        return value;
    }

    /**
     * 判断角色是否与玩家足够接近。
     *
     * <p>带标志 {@code 64} 的角色按重叠判断，
     * 其余使用曼哈顿距离 &lt; 12288 判定。</p>
     *
     * @return true 表示足够接近
     */
    private static boolean isNearPlayer(Actor ln) {
        Actor ln1 = player;
        // Actors with class flag 64 are tested only by overlap with the player, not by distance.
        if (ln.hasClassFlag(64)) {
            return ln.overlapsCurrent(ln1);
        }
        // Positions are in 8-bit fixed point (opcode 3 shifts posX right by 8 to get pixels), so
        // 12288 is 48 pixels. Offsets of 20 and 27 pixels add up to 47, which counts as near.
        if (Math.abs(ln.posX - ln1.posX)
                + Math.abs(ln.posY - ln1.posY) < 12288) {
            return true;
        }
        return false;
    }

    /**
     * 比较两个整数，支持 6 种关系运算符。
     *
     * @param left  左操作数
     * @param op    运算符编号：0=大于 1=大于等于 2=等于 3=小于等于 4=小于 5=不等于
     * @param right 右操作数
     * @return 比较结果
     */
    private static boolean compareValues(int left, int op, int right) {
        // An op code outside 0..5 is always false, so a bad op fails its condition.
        switch (op) {
            case 0:
                if (left > right) {
                    return true;
                }
                return false;

            case 1:
                if (left >= right) {
                    return true;
                }
                return false;

            case 2:
                if (left == right) {
                    return true;
                }
                return false;

            case 3:
                if (left <= right) {
                    return true;
                }
                return false;

            case 4:
                if (left < right) {
                    return true;
                }
                return false;

            case 5:
                if (left != right) {
                    return true;
                }
                return false;

            default:
                return false;
        }
    }

    /** 开始执行一段脚本：初始化执行数据区后切换到脚本执行状态 */
    private static void startScript(Actor actor, byte[] runData) {
        // Record the current screen before switching to the script screen.
        nextScene = (byte) currentScreen;
        currentRole = actor;
        readBuffer = runData;
        scriptLeft = 0;
        readPos = 0;
        // The first byte of the script is its instruction count, and readPos then points at the
        // first opcode. A negative byte gives a negative length, so runScript2 runs nothing.
        scriptLength = readBuffer[readPos++];
        setScreen(13);
    }

    /**
     * 执行当前脚本数据中的指令，直到脚本结束或某条指令要求暂停。
     *
     * @return false 表示脚本暂停，等待后续帧继续执行
     */
    private static boolean runScript2() {
        int i1 = 0;
        int i2 = 0;
        int i3 = 0;
        // scriptLeft counts executed instructions. Each opcode reads its arguments before
        // returning, so a call that returns false resumes at the next opcode on a later call.
        while (scriptLeft < scriptLength) {
            scriptLeft++;
            byte b1;
            // readVarInt is given the opcode and the argument position, the same scheme that
            // readArg uses for conditions.
            switch (b1 = readBuffer[readPos++]) {

                // 指令0：修改角色状态
                case 0:
                    System.out.println("DEBUG >>　runScript():修改角色状态 conductID=" + b1);
                    int roleAt = readVarInt(b1, 0);
                    i1 = readVarInt(b1, 1);
                    i2 = readVarInt(b1, 2);
                    i3 = readVarInt(b1, 3);
                    int i4 = 0;
                    Actor ln;
                    if ((ln = findActor(roleAt)) != null) {
                        ln.setDataValue((short) i1);
                        ln.startAction(i2);
                    } else {
                        System.out.println(">>Error: CDT_SetRoleStateValueItem invalid parameters!!");
                    }
                    break;

                // 指令1：移动角色，连续的移动指令在同一帧内执行
                case 1:
                    System.out.println("DEBUG >>　runScript():移动角色 conductID=" + b1);
                    roleAt = readVarInt(b1, 0);
                    i1 = readVarInt(b1, 1);
                    i2 = readVarInt(b1, 2);
                    i3 = readVarInt(b1, 3);
                    // Converts a tile to the fixed-point centre of the tile. Tile 3 gives
                    // (3*16+8)<<8 = 56<<8 = 14336.
                    i1 = (i1 * 16 + 8) << 8;
                    i2 = (i2 * 16 + 8) << 8;
                    if ((ln = findActor(roleAt)) != null) {
                        ln.teleport(i1, i2, i3, true);
                    }
                    // Peeks at the next opcode without consuming it. Runs of opcode 1 all start in
                    // the same call, and the script waits a frame only after the last one.
                    if (scriptLeft < scriptLength
                            && readBuffer[readPos] == 1) {
                        break;
                    }
                    return false;

                // 指令2：传送
                case 2:
                    System.out.println("DEBUG >>　runScript():传送指令 conductID=" + b1);
                    roleAt = readVarInt(b1, 0);
                    i1 = readVarInt(b1, 1);
                    i2 = readVarInt(b1, 2);
                    i3 = (short) readVarInt(b1, 3);
                    // Here coordinates stay in whole pixels, not fixed point, because setPosition
                    // takes shorts. Tile 2 gives 40.
                    short s1 = (short) (i1 * 16 + 8);
                    short s2 = (short) (i2 * 16 + 8);
                    // After moving the player, the steps below reset the player's effects,
                    // position the camera, drop the player to the ground and restart the idle
                    // animation, then redraw the map view at the new camera.
                    if (roleAt == currentIndex) {
                        player.setPosition(s1, s2);
                        i3 = Actor.toDirection(i3);
                        player.setFacing(i3);
                        player.updateEffects();
                        updateCamera(false);
                        player.fall();
                        player.applyCarry();
                        player.changeAction(0);
                        player.startAction(SpriteTable.sequences[0][0]);
                        TileMap.updateView(cameraX, cameraY, true);
                    } else {
                        // Another target starts a new scene and pauses the script, so no further
                        // opcodes run in this call.
                        startScene(roleAt, s1, s2,
                                (short) i3, true);
                        return false;
                    }
                    break;

                // 指令3：增加角色
                case 3:
                    System.out.println("DEBUG >>　runScript():增加角色 conductID=" + b1);
                    roleAt = readVarInt(b1, 0);
                    i1 = readVarInt(b1, 1);
                    i2 = readVarInt(b1, 2);
                    i3 = readVarInt(b1, 3);
                    Actor ln2 = getOrActivateActor(roleAt);
                    // A class marked 1 in entryTargets is engaged at once and moves to screen 14,
                    // and the script waits.
                    if (entryTargets[ln2.classId] == 1) {
                        ln2.clearFlags(-2147483646);
                        ln2.forceEngage();
                        setScreen(14);
                        return false;
                    }
                    // Non-negative tiles are converted to pixel centres: tile (2,5) gives (40,88).
                    // A negative coordinate keeps the actor's current spot, converted from fixed
                    // point by shifting right by 8.
                    if (i1 >= 0 && i2 >= 0) {
                        i1 = i1 * 16 + 8;
                        i2 = i2 * 16 + 8;
                    } else if (ln2 != null) {
                        i1 = ln2.posX >> 8;
                        i2 = ln2.posY >> 8;
                    }
                    if (ln2 != null) {
                        ln2.addFlags(-2147483640);
                        ln2.clearFlags(-2147483646);
                        ln2.setPosition((short) i1, (short) i2);
                        ln2.setFacing(Actor.toDirection(i3));
                        ln2.setHomePosition(i1, i2);
                        // Only actors with class flag 2 are dropped to the ground after placement.
                        if (ln2.hasClassFlag(2)) {
                            ln2.fall();
                        }
                    }
                    break;

                // 指令4：从地图中删除角色
                case 4:
                    System.out.println("DEBUG >>　runScript():删除角色 conductID=" + b1);
                    Actor ln3;
                    if ((ln3 = findActor(roleAt = readVarInt(b1, 0))) != null) {
                        // The role id is the only argument; a role that is not found is skipped
                        // silently.
                        ln3.startDying();
                    }
                    break;

                // 指令5：修改角色动作，记录动作参数，连续的同类指令在同一帧内执行
                case 5:
                    System.out.println("DEBUG >>　runScript():修改角色动作 conductID=" + b1);
                    roleAt = readVarInt(b1, 0);
                    i1 = readVarInt(b1, 1);
                    i2 = readVarInt(b1, 2);
                    i3 = readVarInt(b1, 3);
                    int i5 = readVarInt(b1, 4);
                    Actor ln4;
                    if ((ln4 = findActor(roleAt)) != null) {
                        // Each change appends seven elements: the actor, its actionId before the
                        // change, then the script arguments in the order shown, with i1 written
                        // twice.
                        actionLog.addElement(ln4);
                        actionLog.addElement(String.valueOf(ln4.actionId));
                        actionLog.addElement(String.valueOf(i1));
                        actionLog.addElement(String.valueOf(i3));
                        actionLog.addElement(String.valueOf(i2));
                        actionLog.addElement(String.valueOf(i5));
                        actionLog.addElement(String.valueOf(i1));
                        // The new action starts at once only when the fifth argument is 0.
                        if (i5 == 0) {
                            ln4.startAction((short) i1);
                        }
                    } else {
                        // An unknown role skips the chaining check below, so the script goes on in
                        // this call without pausing.
                        break;
                    }
                    // As with opcode 1, consecutive opcode 5 instructions run in one call, and the
                    // script waits a frame after the last.
                    if (scriptLeft < scriptLength
                            && readBuffer[readPos] == 5) {
                        break;
                    }
                    return false;

                // 指令6：修改角色属性（0=增加，1=置为）
                case 6:
                    System.out.println("DEBUG >>　runScript():角色属性 conductID=" + b1);
                    i1 = readVarInt(b1, 0);
                    i2 = readVarInt(b1, 1);
                    i3 = readVarInt(b1, 2);
                    int i6 = readVarInt(b1, 3);
                    Actor ln5;
                    // The argument order is stat index, mode, value, then role id last.
                    if ((ln5 = findActor(i6)) == null || ln5.stats == null || i1 >= ln5.stats.length) {
                        System.out.println(">>Error: CDT_SetRolePropertyValueItem invalid parameters!!!");
                    } else {
                        switch (i2) {
                            case 0:
                                // Any mode other than 0 or 1 leaves the stat unchanged but still
                                // leads to the clamp check below.
                                ln5.stats[i1] += i3;
                                ln5.addMessage(0, "属性" + i1 + "增加：" + i3, (byte) 0);
                                break;

                            case 1:
                                ln5.stats[i1] = (short) i3;
                                ln5.addMessage(0, "属性" + i1 + "被置为：" + i3, (byte) 0);
                                break;
                        }
                        // 修改属性 4 或 6 后重新校正角色属性
                        if (i1 != 4 && i1 != 6) {
                            break;
                        }
                        ln5.clampStats();
                    }
                    break;

                // 指令10：对话
                case 10:
                    System.out.println("DEBUG >>　runScript():对话 conductID=" + b1);
                    // Saves the dialog parameters, stops the player, clears pending keys, opens
                    // screen 5 and waits, so the dialog runs before the next opcode.
                    dialogId = (short) readVarInt(b1, 0);
                    dialogArg1 = (short) readVarInt(b1, 1);
                    dialogArg2 = (short) readVarInt(b1, 2);
                    dialogEnd = (short)(readVarInt(b1, 3) - 1) ;
                    dialogFlag = (short) readVarInt(b1, 4);
                    player.fall();
                    player.applyCarry();
                    player.changeAction(0);
                    player.startAction(SpriteTable.sequences[0][0]);
                    KeyInput.reset();
                    player.update();
                    setScreen(5);
                    return false;

                // 指令11：创建地物
                case 11:
                    System.out.println("DEBUG >>　runScript():创建地物 conductID=" + b1);
                    i1 = readVarInt(b1, 0);
                    i2 = readVarInt(b1, 1);
                    // Layer 3 is written as layer 2.
                    if ((i5 = readVarInt(b1, 2)) == 3) {
                        i5 = 2;
                    }
                    int idx = readVarInt(b1, 3);
                    TileMap.setTileValue(i5, i1, i2, idx);
                    // 返回 true 时记录该地物变化
                    if (TileMap.setTileValue(i5, i1, i2, idx)) {
                        // Packs x and y into one int with 12 bits each: x=5, y=7 gives (5<<12)|7 =
                        // 20487. Coordinates above 4095 lose their high bits.
                        storeSnapshot(1, currentIndex, (i1 & 4095) << 12 | i2 & 4095, new short[] {(short) (byte) i5, (short) (byte) idx});
                    }
                    break;

                // 指令12：清除地物，将地图层的瓦片值设为 0
                case 12:
                    i1 = readVarInt(b1, 0);
                    i2 = readVarInt(b1, 1);
                    // Layer 3 again maps to layer 2 before the tile is cleared to 0.
                    if ((i5 = readVarInt(b1, 2)) == 3) {
                        i5 = 2;
                    }
                    TileMap.setTileValue(i5, i1, i2, 0);
                    break;

                // 指令13：改变角色有效性
                case 13:
                    System.out.println("DEBUG >>　runScript():改变角色有效性 conductID=" + b1);
                    System.out.println("WARNING >> \tNo implement!");
                    roleAt = readVarInt(b1, 0);
                    i1 = readVarInt(b1, 1);
                    if ((ln5 = findActor(roleAt)) != null) {
                        // A value of 1 clears the flag bits; any other value sets them.
                        if (i1 == 1) {
                            ln5.clearFlags(-2147483616);
                        } else {
                            ln5.addFlags(-2147483616);
                        }
                    }
                    break;

                // 指令14：改变系统状态，停止当前脚本运行
                case 14:
                    System.out.println("DEBUG >>　runScript():改变系统状态 conductID=" + b1);
                    // The new screen is also stored as nextScene. Returning true ends this call
                    // like the end of the script, so later instructions do not run.
                    i1 = (byte) readVarInt(b1, 0);
                    nextScene = (byte) i1;
                    setScreen(i1);
                    return true;

                // 指令15：任务状态值
                case 15:
                    System.out.println("DEBUG >>　runScript():任务状态值 conductID=" + b1);
                    roleAt = readVarInt(b1, 0);
                    i1 = readVarInt(b1, 1);
                    // The arguments are id, mode and value; mode 0 is passed as true.
                    setFlagValue(roleAt, (byte) readVarInt(b1, 2), i1 == 0);
                    break;

                // 指令16：系统变量（0=增加，1=置为，其他=随机值）
                case 16:
                    System.out.println("DEBUG >>　runScript():系统变量 conductID=" + b1);
                    i2 = readVarInt(b1, 0);
                    i3 = readVarInt(b1, 1);
                    i4 = readVarInt(b1, 2);
                    switch (i2) {
                        // Variable 43 is not written; it switches to screen 24 and pauses the
                        // script.
                        case 43:
                            setScreen(24);
                            return false;
                    }
                    if (i3 == 0) {
                        // The compound add narrows to short, so 32767 + 1 wraps to -32768.
                        flagTable[i2] += i4;    
                    } else if (i3 == 1) {
                        flagTable[i2] = (short) i4;
                    } else {
                        // Any mode other than 0 or 1 stores a random value from
                        // DrawUtil.randomInt(0, i4).
                        flagTable[i2] = (short) DrawUtil.randomInt(0, i4);
                    }
                    break;

                // 指令20：设置标志
                case 20:
                    i1 = readVarInt(b1, 0);
                    i2 = readVarInt(b1, 1);
                    System.out.println(">>设置标志：roleID=" + i1 + ", faceID=" + i2);
                    if ((ln = findActor(i1)) != null) {
                        ln.setGroup(i2);
                    }
                    break;

                // 指令21：角色重生
                case 21:
                    i1 = readVarInt(b1, 0);
                    i2 = readVarInt(b1, 1);
                    i3 = readVarInt(b1, 2);
                    System.out.println(">>角色重生：roleID=" + i1 + ", count=" + i2 + ", span=" + i3);
                    if ((ln = findActor(i1)) != null) {
                        ln.reset();
                    }
                    break;

                // 指令22：屏幕控制
                case 22:
                    i1 = readVarInt(b1, 0);
                    i2 = readVarInt(b1, 1);
                    System.out.println(">>屏幕控制：type=" + i1 + ", value=" + i2);
                    // Types 0 and 1 scroll horizontally or vertically, 2 and 3 map script values
                    // to wipe and fade modes, and 4 and 5 start alpha fades with the value as the
                    // third argument. Values not listed do nothing.
                    switch (i1) {
                        case 0:
                            setScroll(i2, 0);
                            break;

                        case 1:
                            setScroll(0, i2);
                            break;

                        case 2:
                            switch (i2) {
                                case 0:
                                    startWipe(4);
                                    break;

                                case 1:
                                    startWipe(5);
                                    break;

                                case 2:
                                    startWipe(0);
                                    break;

                                case 3:
                                    startWipe(2);
                                    break;

                                case 4:
                                    startWipe(1);
                                    break;
                            }

                            break;

                        case 3:
                            switch (i2) {
                                case 0:
                                    startFade((byte) 0);
                                    break;

                                case 1:
                                    startFade((byte) 1);
                                    break;
                            }

                            break;

                        case 4:
                            startAlphaFade((byte) 1, 0, i2);
                            break;

                        case 5:
                            startAlphaFade((byte) 0, 0, i2);
                    }

                    break;

                // 指令23：屏幕移至某点
                case 23:
                    i1 = readVarInt(b1, 0);
                    i2 = readVarInt(b1, 1);
                    i3 = readVarInt(b1, 2);
                    System.out.println(">>屏幕移至某点：x=" + i1 + ", y=" + i2 + ", sp=" + i3);
                    // The target and speed are stored in 8-bit fixed point: tile (1,2) gives
                    // (24<<8, 40<<8) = (6144, 10240).
                    camSpeed = i3 << 8;
                    cameraX2 = ((i1 * 16 + 8)) << 8;
                    cameraY2 = ((i2 * 16 + 8)) << 8;
                    setScreen(15);
                    // The player is stopped and pending keys are cleared so nothing moves while
                    // the camera pans on screen 15.
                    player.fall();
                    player.applyCarry();
                    player.changeAction(0);
                    player.startAction(SpriteTable.sequences[0][0]);
                    KeyInput.reset();
                    player.update();
                    return false;

                // 指令24：镜头跟随对象
                case 24:
                    i1 = readVarInt(b1, 0);
                    System.out.println(">>跟随对象：roleID=" + i1);
                    (ln5 = findActor(i1)).fallbackFlags = 1548;
                    ln5.updateEffects();
                    // Following the player is stored as a null mainActor.
                    if (ln5 == player) {
                        mainActor = null;
                    } else {
                        mainActor = ln5;
                    }
                    updateCamera(false);
                    TileMap.updateView(cameraX, cameraY, true);
                    break;

                // 指令25：镜头移至角色
                case 25:
                    i1 = readVarInt(b1, 0);
                    i2 = readVarInt(b1, 1);
                    System.out.println(">>镜头移至角色：roleID=" + i1 + ", sp=" + i2);
                    // Actor positions are already in fixed point, so no tile conversion is needed.
                    // The pan uses whatever camSpeed opcode 23 last set.
                    cameraX2 = (ln5 = findActor(i1)).posX;
                    cameraY2 = ln5.posY;
                    setScreen(15);
                    return false;

                // 指令26：执行延时，暂停时间按 70 换算为延时计数
                case 26:
                    i1 = readVarInt(b1, 0);
                    System.out.println(">>执行延时：pauseTime=" + i1);
                    // Integer division by 70: 1000 gives 14 ticks, and anything under 70 gives 0.
                    // The script still waits.
                    delayTicks = i1 / 70;
                    return false;

                // 指令27：加载预定义按键表
                case 27:
                    // A negative index skips loading the key table and the screen change, but the
                    // script still waits.
                    if ((i5 = readVarInt(b1, 0)) >= 0) {
                        KeyInput.loadCommands(keyTable[i5]);
                        setScreen(4);
                    }
                    return false;

                // An unknown opcode is logged, and none of its argument bytes are skipped.
                default:
                    System.out.println("DEBUG >>　runScript(): no match the conduct!");
            }

        }
        // Reached only when every instruction has run, meaning the script is finished.
        return true;
    }

}

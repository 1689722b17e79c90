/*
 * Runs the in-game dialog box, scene changes and saved progress. loadDialog prepares the text,
 * sign table and layout for the current dialog, updateDialogInput handles keys each frame,
 * paintCurrentScene draws the world and the box, and clearDialog drops the references again. Text
 * is laid out one character at a time from sign triples that mark line breaks, colour and font
 * changes, and scrollStart and textEnd are shared between drawing and input for paging. Leaving a
 * scene writes the active actors' state into per-actor data and into a hashtable of snapshots
 * keyed by type, map and id, which restoreSnapshots applies back for a map. Progress is read from
 * record stores: a small record holds the level count and slot, and a larger one is read field by
 * field into the hero, flags, items and menu counters.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameState extends FullCanvas implements Runnable
{
    /**
     * Needs dialogId, dialogArg1, dialogFlag, currentRole and heroActor set beforehand. Both
     * actors are put back to action 0, except that currentRole is left alone while its moveMode is
     * 100. The layout is then chosen by dialog kind.
     */
    private static void loadDialog()
    {
        activeSprite = findActor(dialogArg1);
        currentText = dialogTexts[dialogFlag];
        signData = dialogSigns[dialogFlag];
        // Signs are stored as triples, so the count is length / 3; for example, 9 shorts give 3
        // signs.
        signCount = signData.length / 3;
        if (currentRole.moveMode != 100) {
            currentRole.changeAction(0);
        }
        heroActor.changeAction(0);
        textColor = 0xffffff;
        scrollStart = 0;
        textEnd = currentText.length();
        switch (dialogId) {
        case 0:
        case 1:
            if (dialogArg2 == 0) {
                // Kinds 0 and 1 only choose layout set 0 or 1 by dialogArg2 and skip the option
                // setup below.
                dialogLayout = MenuScreen.getLayoutRects(0);
            } else {
                dialogLayout = MenuScreen.getLayoutRects(1);
            }
            return;

        case 2:
            // every line-break sign (0 or 6) starts a new answer option
            answerChoice = 1;
            optionCount = 1;
            for (int i = 0; i < signCount; i++) {
                if (signData[1 + i * 3] == 0 || signData[1 + i * 3] == 6) {
                    optionCount++;
                }
            }

            // One extra slot is kept so that option n spans optionStarts[n] to optionStarts[n+1],
            // with the text length as the last bound. optionStarts[0] stays 0, so the text before
            // the first break is option 0.
            optionStarts = new int[optionCount + 1];
            optionStarts[optionCount] = currentText.length();
            int num = 1;
            for (int j = 0; j < signCount; j++) {
                if (signData[1 + j * 3] == 0 || signData[1 + j * 3] == 6) {
                    optionStarts[num++] = signData[0 + j * 3];
                }
            }

            // When the first sign has type 6, row 0 is painted as well; otherwise painting starts
            // at row 1.
            firstOptionZero = signData[1] == 6;
            int[][] ai = MenuScreen.getLayoutRects(2);
            // The rows are copied into new width-5 arrays so that the top adjustment below writes
            // only to this copy.
            dialogLayout = new int[ai.length][5];
            for (int k = 0; k < ai.length; k++) {
                System.arraycopy(ai[k], 0, dialogLayout[k], 0, ai[k].length);
            }

            if (optionCount > 2) {
                // Raises the box top by one line for each painted row beyond three. Example:
                // optionCount 5 with firstOptionZero false gives 4 rows, so the top moves up by 1
                // lineHeight. With firstOptionZero true it gives 5 rows and a shift of 2
                // lineHeights.
                dialogLayout[0][2] = ai[0][2] - FontManager.lineHeight * ((optionCount - (firstOptionZero ? 0 : 1)) - 3);
                return;
            }
            break;

        case 3:
            dialogLayout = MenuScreen.getLayoutRects(3);
            textColor = 0x75f2dc;
            break;

        default:
            break;
        }
    }

    /**
     * updateDialogInput and paintCurrentScene read these fields, so loadDialog must run again
     * before either is used.
     */
    private static void clearDialog()
    {
        if (activeSprite != null) {
            activeSprite = null;
        }
        currentText = null;
        signCount = 0;
        signData = null;
        dialogLayout = null;
        optionStarts = null;
    }

    private static void updateDialogInput()
    {
        switch (dialogId) {
        case 0: // '\0'
        default:
            break;

        case 1: // '\001'
            // confirms on its own after 18 frames without the key held
            if (KeyInput.isPressed(16384)) {
                idleTicks = 0;
            } else {
                idleTicks++;
                // 0x12 is 18. The bit it sets, 0x4000, is the same value as the 16384 mask tested
                // at the end of this method.
                if (idleTicks > 0x12) {
                    idleTicks = 0;
                    KeyInput.idleKey |= 0x4000;
                }
            }
            break;

        case 2: // '\002'
            // Key 2 moves down, wrapping from the last option back to 1, and key 1 moves up,
            // wrapping to optionCount - 1. Option 0 is never selected: with optionCount 4 the
            // choice cycles through 1, 2 and 3.
            if (KeyInput.isPressed(2)) {
                answerChoice++;
                if (answerChoice >= optionCount) {
                    answerChoice = 1;
                }
                KeyInput.reset();
            } else if (KeyInput.isPressed(1)) {
                answerChoice--;
                if (answerChoice <= 0) {
                    answerChoice = optionCount - 1;
                }
                KeyInput.reset();
            }
            break;

        case 3: // '\003'
            break;
        }
        // If the whole text has been shown, the confirm key moves to screen 13. Otherwise the next
        // page starts where the last draw stopped, and textEnd goes back to the full length so
        // drawDialogText can find the new cut. The colour carries over from lastColor.
        if (KeyInput.isPressed(16384)) {
            if (textEnd == currentText.length()) {
                GameState.setScreen(13);
            } else {
				scrollStart = textEnd;
				textEnd = currentText.length();
				textColor = lastColor;
            }
            KeyInput.reset();
        }
    }

    /**
     * Walks the actor list from freeTail. The next index passes through the shared drawHead field,
     * so the walk goes on from whatever drawHead holds after stepAnimation returns, and a negative
     * index ends it.
     */
    private static void updateActors()
    {
        for (int i = freeTail; i >= 0; i = drawHead) {
            Actor actor;
            GameState.drawHead = nextLinks[i];
            (actor = actorPool[i]).stepAnimation();
        }
    }
    
    private static void paintCurrentScene(Graphics g)
    {
        drawWorld(g);
        switch (dialogId) {
        case 2: // '\002'
            MenuScreen.drawState(g, 2);
            // Layout row fields: [1] is x, [2] is y and [3] is width.
            int[] ai = dialogLayout[0];
            int i = ai[1];
            int j = ai[2];
            int i1 = ai[3];
            for (int j1 = firstOptionZero ? 0 : 1; j1 < optionCount; j1++) {
                if (answerChoice == j1) {
                    g.setColor(0xff0000);
                    g.fillRect(i, j, i1, FontManager.lineHeight);
                    g.setColor(0xff00ffff);
                } else {
                    g.setColor(textColor);
                }
                String s = currentText.substring(optionStarts[j1], optionStarts[j1 + 1]);
                // Only the highlighted option scrolls when it is too wide. Every other option is
                // clipped to its row, and the clip is then reset to the full 240x320 screen.
                if (answerChoice == j1 && FontManager.font.stringWidth(s) >= i1) {
                    DrawUtil.drawScrollingText(g, s, i, j, i1, FontManager.lineHeight);
                } else {
                    g.setClip(i, j, i1, FontManager.lineHeight);
                    g.drawString(s, i, j, 20);
                    g.setClip(0, 0, 240, 320);
                }
                j += FontManager.lineHeight;
            }

            break;

        case 3: // '\003'
            MenuScreen.drawState(g, 3);
            // Draws at most two lines with no highlighted row, because choiceState is -1.
            drawDialogText(g, 2, -1, dialogLayout[0]);
            break;

        case 0: // '\0'
            if (dialogArg2 == 0) {
                MenuScreen.drawState(g, 0);
                // The frame is centred in layout row 1 at x + width/2 and y + height/2; for
                // example, x 10 and width 20 give 20.
                drawPublicFrame2(g, dialogEnd, dialogLayout[1][1] + (dialogLayout[1][3] >> 1), dialogLayout[1][2] + (dialogLayout[1][4] >> 1));
                drawDialogText(g, 2, -1, dialogLayout[0]);
            } else {
                MenuScreen.drawState(g, 1);
                drawPublicFrame2(g, dialogEnd, dialogLayout[1][1] + (dialogLayout[1][3] >> 1), dialogLayout[1][2] + (dialogLayout[1][4] >> 1));
                drawDialogText(g, 2, -1, dialogLayout[0]);
            }
            break;

        case 1: // '\001'
            if (dialogArg2 == 0) {
                MenuScreen.drawState(g, 1);
                drawPublicFrame2(g, dialogEnd, dialogLayout[1][1] + (dialogLayout[1][3] >> 1), dialogLayout[1][2] + (dialogLayout[1][4] >> 1));
                drawDialogText(g, 2, -1, dialogLayout[0]);
            } else {
                MenuScreen.drawState(g, 1);
                drawPublicFrame2(g, dialogEnd, dialogLayout[1][1] + (dialogLayout[1][3] >> 1), dialogLayout[1][2] + (dialogLayout[1][4] >> 1));
                drawDialogText(g, 2, -1, dialogLayout[0]);
            }
            break;
        }
    }

    /**
     * Does nothing for index -1 or when the template is not loaded. publicFrames is allocated on
     * first use with one pair of shorts per animation. advanceFrame updates the pair, and element
     * 0 is the frame passed to drawFrame.
     */
    public static void drawPublicFrame2(Graphics g, int animIdx, int x, int y)
	{
		if (animIdx == -1)
			return;
		if ((GameState.animIndex < 0) || (GameState.animIndex > GameState.animCount))
		{
			System.out.println(">>drawPublicFrame(): \"PUBLIC\" animation wasn't loaded!");
			return;
		}
		if (SpriteData.templates[GameState.animIndex] == null)
		{
			System.out.println(">>drawPublicFrame(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation");
			return;
		}
		SpriteData localActorTmp = SpriteData.templates[GameState.animIndex];
		if (publicFrames == null)
			publicFrames = new short[localActorTmp.animCount][2];
		localActorTmp.advanceFrame((short)animIdx, publicFrames[animIdx]);
		localActorTmp.drawFrame(g, animIdx, publicFrames[animIdx][0], x, y, false);
	}

    /**
     * Draws from scrollStart up to textEnd, wrapping at pos[1] + pos[3]. When a character would
     * open row maxLines, textEnd is set to that character and the loop ends, so the next page
     * starts there. For example, with maxLines 2 and a third row starting at character 40, textEnd
     * becomes 40.
     */
    private static void drawDialogText(Graphics g, int maxLines, int choiceState, int[] pos)
    {
        int x = pos[1];
        int y = pos[2] + 3;
        int row = 0;
        // A positive choiceState fills a red bar behind that row.
        if (choiceState > 0) {
            g.setColor(0xff0000);
            g.fillRect(x, y + choiceState * FontManager.lineHeight, pos[3], FontManager.lineHeight);
        }
        g.setColor(textColor);
        for (int i = scrollStart; i < textEnd; i++) {
            boolean newLine = false;
            int j = 0;
            // sign entries are triples: text position, sign type, argument
            for (int k = 0; k < signCount; k++) {
                // Stops at the first sign whose position matches i, so only one sign takes effect
                // per character.
                if (i != signData[0 + j]) {
                    j += 3;
                    continue;
                }
                switch (signData[1 + j]) {
                case 0:
                    newLine = true;
                    break;

                case 1:
                    short color;
                    if ((color = signData[2 + j]) == -1) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(colors[color]);
                    }
                    break;

                case 2:
                    short newFont;
                    if ((newFont = signData[2 + j]) == -1) {
                        g.setFont(FontManager.font);
                    } else {
                        int lastHeight = g.getFont().getHeight();
                        g.setFont(fontTable[newFont]);
                        // Moves y up by half the height gained, which keeps a taller font roughly
                        // centred; going from height 12 to 16 raises y by 2. The shift persists
                        // for the rest of the text.
                        y -= g.getFont().getHeight() - lastHeight >> 1;
                    }
                    break;

                case 4:
                case 5:
                case 6:
                    break;

                default:
                    System.out.println((new StringBuffer("matchDialogSign():no match the dialog text sign = ")).append(signData[1 + j]).toString());
                    break;
                }
                break;
            }

            char ch = currentText.charAt(i);
            // A break sign or a character that would cross the right edge starts a new row.
            if (newLine || x + g.getFont().charWidth(ch) > pos[1] + pos[3]) {
                row++;
                x = pos[1];
                y += FontManager.lineHeight;
                if (row >= maxLines) {
                    textEnd = i;
                    continue;
                }
            }
            g.drawChar(ch, x, y, 20);
            x += g.getFont().charWidth(ch);
            // Drawing the last character marks the whole text as shown, so the next confirm closes
            // the dialog.
            if (i == currentText.length() - 1) {
                textEnd = currentText.length();
            }
        }

        // The colour in force at the cut is saved so the next page starts with it.
        lastColor = g.getColor();
    }

    /**
     * Returns null for a negative id. Otherwise it looks in the slot table first and falls back to
     * getOrActivateActor, logging in either fallback case.
     */
    private static Actor findActor(int actorId)
    {
        if (actorId < 0) {
            return null;
        }

        Actor actor = null;
        if (actorSlot[actorId] != -1) {
            actor = actorPool[actorSlot[actorId]];
        }
        if (actor == null) {
            actor = GameState.getOrActivateActor(actorId);
            System.out.println((new StringBuffer(">>\u8ddf\u968f\u5bf9\u8c61\u4e0d\u5728\u6fc0\u6d3b\u533a\u57df\u9700\u8981\u5f3a\u5236\u6fc0\u6d3b\uff1aroleID=")).append(actorId).toString());
        }
        if (actor == null) {
            System.out.println((new StringBuffer("runScript()->getObject(): \u89d2\u8272\u6ca1\u6709\u521b\u5efa,\u8bf7\u68c0\u6d4b\u662f\u5426actived\uff01actorID=")).append(actorId).toString());
        }
        return actor;
    }

    /**
     * The field width comes from lookupTable, and readPos advances by that many bytes so
     * consecutive calls read consecutive fields.
     */
    private static int readVarInt(int paddingIdx, int sizeIdx)
    {
        byte dataSize = lookupTable[paddingIdx][sizeIdx];
        int ret = DrawUtil.readIntLE(readBuffer, readPos, dataSize);
        readPos += dataSize;
        return ret;
    }

    /**
     * Clears every flag and the first 50 counters, then enters the state with fadeMode 0.
     * enterSceneAlt clears only the first 100 flags and uses fadeMode 1.
     */
    private static void enterSceneNormal(int nextState)
    {
        for (int i = 0; i < flagTable.length; i++) {
            flagTable[i] = 0;
        }

        for (int j = 0; j < 50; j++) {
            counters[j] = 0;
        }

        fadeMode = 0;

        enterSubState(nextState);
    }

    private static void enterSceneAlt(int newState)
    {
        for (int i = 0; i < 100; i++) {
            flagTable[i] = 0;
        }

        for (int j = 0; j < 50; j++) {
            counters[j] = 0;
        }

        fadeMode = 1;

        enterSubState(newState);
    }

    /**
     * The target values are kept in the pending fields for later use. Actor state is saved before
     * the state change, which uses fadeMode 2.
     */
    private static void startScene(int newState, int entrySpawn, int mapScreenLeft, int mapScreenTop, boolean triggerEvents)
    {
        GameState.pendingRow = entrySpawn;
        GameState.pendingCol = mapScreenLeft;
        GameState.pendingIndex = mapScreenTop;
        GameState.pendingHasStage = triggerEvents;

        // Base fields are written first because saveActorBlobs reads actor data back through
        // readData, and those slots may be among them.
        saveActorStates();

        saveActorBlobs(currentIndex);

        fadeMode = 2;

        enterSubState(newState);
    }

    private static final void saveActorStates()
    {
        for (int idx = freeTail; idx >= 0; idx = nextLinks[idx]) {
            Actor actor = actorPool[idx];
            // Only actors that pass hasFlag with this mask are saved.
            if ((actor == null) || (!actor.hasFlag(-2147483628))) {
                continue;
            }

            Actor.writeData(actor.index, (short) 2, actor.stateFlags);
            // Positions carry 8 fraction bits, so only whole units are stored; 0x1280 is stored as
            // 18. Restoring shifts left by 8, so the fraction becomes 0.
            Actor.writeData(actor.index, (short) 8, actor.posX >> 8);
            Actor.writeData(actor.index, (short) 9, actor.posY >> 8);
            Actor.writeData(actor.index, (short) 7, actor.actionId);
            Actor.writeData(actor.index, (short) 3, actor.moveMode);
        }
    }

    private static final void saveActorBlobs(int mapIdx)
    {
        for (int idx = freeTail; idx >= 0; idx = nextLinks[idx]) {
            Actor actor = actorPool[idx];
            if ((actor == null) || (!actor.hasFlag(-2147483628))) {
                continue;
            }

            // getFrames yields two index lists: [0] names data slots read through readData, and
            // [1] names stats entries. The values are concatenated in that order, and
            // restoreSnapshots reads them back in the same order.
            byte[][] saveInfo = actor.getFrames();
            if (saveInfo == null) {
                continue;
            }
            if (saveInfo.length != 2) {
                System.out.println((new StringBuffer("ERROR: ")).append(actor).append(", \u83b7\u5f97\u4fdd\u5b58\u4fe1\u606f\u51fa\u9519\uff01\u7ea6\u5b9a\u8fd4\u56de\u4e3a2\u7ef4\u6570\u7ec4").toString());
                continue;
            }
            int byteSize = saveInfo[0] == null ? 0 : saveInfo[0].length;
            int statsSize = saveInfo[1] == null ? 0 : saveInfo[1].length;

            short[] values = new short[byteSize + statsSize];
            int idx2 = 0;

            if (saveInfo[0] != null) {
                for (int i = 0; i < byteSize; i++) {
                    values[idx2++] = actor.readData(saveInfo[0][i]);
                }
            }

            if (saveInfo[1] != null) {
                for (int i = 0; i < statsSize; i++) {
                    values[idx2++] = actor.stats[saveInfo[1][i]];
                }
            }

            storeSnapshot(0, mapIdx, actor.index, values);
        }
    }

    // key layout: 2 bits type, 6 bits map index, 24 bits id
    private static final int packSnapshotKey(int type, int mapIdx, int id)
    {
        // Example: type 1, map 3 and id 0x102 give 0x43000102. Types 2 and 3 make the int
        // negative, and it is still stored as signed decimal text.
        return (type & 3) << 30 | (mapIdx & 0x3f) << 24 | id & 0xffffff;
    }

    private static final void storeSnapshot(int type, int mapIdx, int id, short[] values)
    {
        cachedObjects.put(String.valueOf(packSnapshotKey(type, mapIdx, id)), values);
    }

    private static final void restoreSnapshots(int mapIdx)
    {
        for (Enumeration keys = cachedObjects.keys(); keys.hasMoreElements();) {
            String keyStr = (String) keys.nextElement();
            // The key is parsed back from its decimal string, and the mask on each shift removes
            // sign extension.
            int key = Integer.parseInt(keyStr);
            if (mapIdx != (key >> 24 & 0x3f)) {
                continue;
            }
            int type = key >> 30 & 3;
            int id = key & 0xffffff;
            short[] values = (short[]) cachedObjects.get(keyStr);

            switch (type) {
            case 0: // '\0'
                if (actorSlot[id] < 0) {
                    return;
                }
                Actor actor = actorPool[actorSlot[id]];
                if ((actor == null) || (!actor.hasFlag(-2147483628))) {
                    continue;
                }

                // Values are consumed in the same order saveActorBlobs wrote them: data slots
                // first, then stats.
                byte[][] saveIndices = actor.getFrames();
                if (saveIndices == null) {
                    continue;
                }

                int idx = 0;
                if (saveIndices[0] != null) {
                    int length = saveIndices[0].length;
                    for (int arrayIdx = 0; arrayIdx < length; arrayIdx++) {
                        short value = values[idx++];
                        Actor.writeData(actor.index, (short) saveIndices[0][arrayIdx], value);
                        if (saveIndices[0][arrayIdx] == 2) {
                            actor.stateFlags = value;
                        } else if (saveIndices[0][arrayIdx] == 8) {
                            // Restored positions are scaled back up to the 8-fraction-bit form.
                            actor.posX = value << 8;
                        } else if (saveIndices[0][arrayIdx] == 9) {
                            actor.posY = value << 8;
                        } else if (saveIndices[0][arrayIdx] == 7) {
                            actor.actionId = value;
                            actor.startAction(actor.actionId);
                        } else if (saveIndices[0][arrayIdx] == 3) {
                            actor.moveMode = value;
                            actor.changeAction(actor.moveMode);
                        }
                    }

                }
                // Stats are restored only when the actor fails this second flag mask and a stats
                // list exists.
                if (actor.hasFlag(-2147483520) || (saveIndices[1] == null)) {
                    continue;
                }

                int length = saveIndices[1].length;
                for (int arrayIdx = 0; arrayIdx < length; arrayIdx++) {
                    actor.stats[saveIndices[1][arrayIdx]] = values[idx++];
                }

                break;
            case 1: // '\001'
                // In a type 1 snapshot the id packs two 12-bit values, high part first; 0x005003
                // gives 5 and 3. They are passed along with values[0] and values[1].
                TileMap.setTileValue(values[0], id >> 12 & 0xfff, id & 0xfff, values[1]);
                break;
            default:
                continue;
            }
        }

    }

    /**
     * A value of 1 also records currentIndex << 10 | role index; for example, index 2 and role 7
     * give 2055. useValue adds the value to the counter, otherwise the counter is overwritten.
     */
    private static void setFlagValue(int flagIdx, byte value, boolean useValue)
    {
        if (1 == value) {
            spawnInfo[flagIdx] = (short) (GameState.currentIndex << 10 | currentRole.index);
        }
        if (useValue) {
            counters[flagIdx] += value;
            return;
        } else {
            counters[flagIdx] = (short) value;
        }
    }

    /**
     * When loading, levelCount is reset to 1 and saveSlot to 0 first, so these defaults remain if
     * no record exists. Only the first record of store "r" is used. It holds 4 bytes, of which
     * bytes 2 and 3 stay 0. Exceptions are swallowed and the store is closed afterwards.
     */
    private static void syncRecordStore(boolean save)
    {
        RecordStore store = null;

        if (!save) {
            levelCount = 1;
            saveSlot = 0;
        }

        try {
            store = RecordStore.openRecordStore("r", true);
            RecordEnumeration enumeration;
            enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                byte[] data = new byte[4];
                data[0] = (byte) levelCount;
                data[1] = (byte) saveSlot;
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, 4);
                } else {
                    store.addRecord(data, 0, 4);
                }
            } else {
                if (enumeration.hasNextElement()) {
                    byte[] data = store.getRecord(enumeration.nextRecordId());
                    // The bytes are signed, so stored values above 127 come back negative.
                    levelCount = data[0];
                    saveSlot = data[1];
                }
            }
            enumeration.destroy();
        } catch (Exception ex) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex2) {
        }
    }

    private static void saveGame()
    {
        syncRecordStore(true);
    }

    /**
     * Record 1 is read in a fixed order that has to match the order it was written. False is
     * returned only when the store is empty. A failure while reading prints the stack trace and
     * still returns true.
     */
    private static boolean loadGame()
    {
        RecordStore store = null;

        try {
            if ((store = RecordStore.openRecordStore("chibiRms2", true)) == null || store.getNumRecords() == 0) {
                return false;
            }
        } catch (RecordStoreFullException ex2) {
            ex2.printStackTrace();
        } catch (RecordStoreNotFoundException ex1) {
            ex1.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        DataInputStream stream;
        try {
            byte[] data = store.getRecord(1);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            stream = new DataInputStream(inputStream);
            for (int i = 0; i < heroActor.stats.length; i++) {
                heroActor.stats[i] = stream.readShort();
            }

            for (int idx = 0; idx < flagTable.length; idx++) {
                // Only flags whose flagTypes entry is 1 are stored in the record.
                if (flagTypes[idx] == 1) {
                    flagTable[idx] = stream.readShort();
                }
            }

            // Each item list is a count followed, per item, by a string that is read and discarded
            // and a short array. The item is keyed by its values[3].
            int num = stream.readInt();
            for (int i = 0; i < num; i++) {
                stream.readUTF();
                ItemData itemData = new ItemData();
                itemData.values = readShortArray(stream);
                heroActor.equipItems.put(String.valueOf(itemData.values[3]), itemData);
            }

            num = stream.readInt();
            for (int i = 0; i < num; i++) {
                stream.readUTF();
                ItemData itemData = new ItemData();
                itemData.values = readShortArray(stream);
                heroActor.bagItems.put(String.valueOf(itemData.values[3]), itemData);
            }

            count = stream.readInt();
            doubleExp = stream.readBoolean();
            level = stream.readInt();
            // The loaded level and position are copied into the backup fields.
            backupLevel = level;
            heroActor.posX = stream.readInt();
            backupX = heroActor.posX;
            heroActor.posY = stream.readInt();
            backupY = heroActor.posY;
            MenuScreen.redSwordUses = stream.readInt();
            MenuScreen.flySwordUses = stream.readInt();
            // The two sword arrays are stored interleaved by index, and redSwordStats' length
            // governs both.
            for (int i = 0; i < MenuScreen.redSwordStats.length; i++) {
                MenuScreen.redSwordStats[i] = stream.readInt();
                MenuScreen.flySwordStats[i] = stream.readInt();
            }

            accountIndex = stream.readInt();
            stream.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }
    public static Actor mainActor;
    public static int count = 0;
    public static boolean dialogRunning;
    public static int nextState;
    public static int loadStep;
    public static int currentIndex = 0;
    public static Image backImage;
    public static Hero heroActor;
    public static short[] actorData;
    /**
     * Maps an actor id to its pool index; -1 means no pooled actor.
     */
    public static short[] actorSlot;
    /**
     * Holds the next pool index for each slot, and a negative value ends a walk.
     */
    public static int[] nextLinks;
    public static int freeTail;
    public static int drawHead;
    public static Actor[] actorPool = new Actor[80];
    public static int level;
    public static boolean doubleExp;
    public static byte fadeMode;
    public static int cameraY;
    public static short[] actorStats;
    public static int activeGroup;
    public static int lastIndex;
    public static int frameAccum;
    public static int groupTotal;
    public static short[] frameDurations;
    public static int animIndex;
    public static int animCount;
    public static int timer;
    public static int levelCount;
    public static int saveSlot;
    /**
     * Gives the byte widths used by readVarInt.
     */
    private static final byte[][] lookupTable;
    public static short[] flagTable;
    public static short[] counters;
    public static short[] spawnInfo;
    public static byte[] flagTypes;
    /**
     * Indexed by dialogFlag, in parallel with dialogSigns, whose entries are the position, type
     * and argument triples.
     */
    private static String dialogTexts[];
    private static short dialogSigns[][];
    private static Actor currentRole;
    private static byte[] readBuffer;
    private static int readPos;
    private static final int colors[];
    private static final Font[] fontTable;
    private static short dialogId;
    private static short dialogArg1;
    private static short dialogArg2;
    private static short dialogEnd;
    private static short dialogFlag;
    public static Actor activeSprite;
    private static String currentText;
    private static int signCount;
    private static short[] signData;
    private static int textColor;
    private static int lastColor;
    private static int scrollStart;
    /**
     * Exclusive end of the text drawn on the current page, and the start of the next page.
     */
    private static int textEnd;
    /**
     * Each row is laid out as [?, x, y, width, height], with row 0 used for text and row 1 for the
     * frame anchor.
     */
    private static int dialogLayout[][];
    private static int idleTicks;
    private static int optionCount;
    private static int answerChoice;
    private static int optionStarts[];
    private static boolean firstOptionZero;
    private static short publicFrames[][];
    private static int pendingRow;
    private static int pendingCol;
    private static int pendingIndex;
    private static boolean pendingHasStage;
    /**
     * Maps the decimal string of a packed snapshot key to its saved short values.
     */
    private static Hashtable cachedObjects;
    private static int backupLevel;
    private static int backupX;
    private static int backupY;
    public static int accountIndex;
}

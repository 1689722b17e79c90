import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameState extends FullCanvas implements Runnable {

    public static Actor currentActor;
    public static Graphics backBuffer;
    public static int count = 0;
    public static int textIndex = 0;
    public static boolean dialogOpen;
    public static int nextState;
    public static Image backgroundImage;
    public static Image backImage;
    public static Hero player;
    public static short[] actorOffsets;
    public static short[] actorSlot;
    public static int[] nextLinks;
    public static long[] actorMasks;
    public static int[] intValues2;
    public static int freeTail;
    public static int level;
    /** 双倍经验是否已开启 */
    public static boolean doubleExp;
    private static int maxPages;
    public static int pageIndex;
    public static int cameraX;
    public static int cameraY;
    public static byte[] byteBuffer;
    public static short[][] frameTable;
    public static byte[][][] byteTable3d;
    public static int focusActorIndex;
    public static Actor activeScript;
    public static String[] dialogLines;
    public static boolean halfSpeed;
    private static int loadedCount;
    public static int configCount;
    public static int[] itemIndices;
    public static int animIndex;
    public static int[] effectActive;
    public static int timer;
    public static int columnCount;
    public static boolean animationDone;
    public static int[][] animationFrames;
    private static int animationStep;
    public static String[] dialogLines2;
    public static short[] flagTable;
    public static byte[] flagTypes;
    private static int backupLevel;
    private static int backupHp;
    private static int backupMp;
    private static int scrollSpeed;
    private static int scrollFrames;
    public static int[][] keyTable;
    public static String[] answers;
    public static String[] numbers;
    public static String[] passwords;
    public static String[] contents;
    public static int[] counts;
    public static String[] texts;
    public static String[] aboutStrings;
    public static boolean optionFlag;
    public static int accountIndex;
    public static int maxCount;
    public static Font defaultFont;
    public static String[] cashLabels;
    public static boolean centered;
    private static String platformUrl;

    public static void saveGame(boolean growthStage) {
    	RecordStore record = null;
    	try {
    		record = RecordStore.openRecordStore("chibiRms2", true);
    	} catch (RecordStoreFullException e) {
    		e.printStackTrace();
    	} catch (RecordStoreNotFoundException e2) {
    		e2.printStackTrace();
    	} catch (RecordStoreException e3) {
    		e3.printStackTrace();
    	}
    	
    	try {
    		ByteArrayOutputStream bais = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bais);
	    		 
    		try {
	    		for (int i = 0; i < player.stats.length; i++) {
	    			dos.writeShort(player.stats[i]);
	    		}
	    		for (int i = 0; i < flagTable.length; i++) {
	    			if (flagTypes[i] == 1) {
	    				dos.writeShort(flagTable[i]);
	    			}
	    		}
	    		dos.writeInt(player.equipItems.size());
	    		Enumeration keys = player.equipItems.keys();
	    		
	    		String key;
	    		while (keys.hasMoreElements()) {
	    			key = (String) keys.nextElement();
	    			dos.writeUTF(key);
	    			System.out.println("curHero.hsEquipList->key=" + key);
	    			
	    			ItemData msgHsInfo = (ItemData) player.equipItems.get(key);
	    			DrawUtil.writeShortArray(msgHsInfo.data, dos);
	    		}
	    		
	    		dos.writeInt(player.bagItems.size());
	    		keys = player.bagItems.keys();
	    		
	    		while (keys.hasMoreElements()) {
	    			key = (String) keys.nextElement();
	    			dos.writeUTF(key);
	    			System.out.println("curHero.hsItemList->key=" + key);
	    			
	    			ItemData msgHsInfo = (ItemData) player.bagItems.get(key);
	    			DrawUtil.writeShortArray(msgHsInfo.data, dos);
	    		}
	    		
	    		dos.writeInt(count);
	    		dos.writeBoolean(doubleExp);
	    		if (growthStage) {
	    			dos.writeInt(level);
	    			dos.writeInt(player.posX);
	    			dos.writeInt(player.posY);
	    			backupLevel = level;
	    			backupHp = player.posX;
	    			backupMp = player.posY;
	    		} else {
	    			dos.writeInt(backupLevel);
	    			dos.writeInt(backupHp);
	    			dos.writeInt(backupMp);
	    		}
	    		dos.writeInt(MenuScreen.redSwordUses);
	    		dos.writeInt(MenuScreen.flySwordUses);
	    		for (int di = 0; di < MenuScreen.redSwordStats.length; di++) {
	    			dos.writeInt(MenuScreen.redSwordStats[di]);
	    			dos.writeInt(MenuScreen.flySwordStats[di]);
	    		}
	    		dos.writeInt(accountIndex);
    		} catch (Exception eio) {
    			eio.printStackTrace();
    		}
    		dos.close();
    		byte[] data = bais.toByteArray();
    		
    		if (record.getNumRecords() == 0) {
    			record.addRecord(data, 0, data.length);
    		} else {
    			record.setRecord(1, data, 0, data.length);
    		}
    		
    		record.closeRecordStore();
    		bais.close();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		return;
    	}
    }

    private static short[] readShortArray(DataInputStream is) throws Exception {
        short len = is.readShort();
        short[] arr = new short[len];
        for (int i = 0; i < len; i++) {
            arr[i] = is.readShort();
        }
        return arr;
    }

    private static void setScroll(int i, int i2) {
        if (i != 0) {
            scrollSpeed = i;
        }
        if (i2 != 0) {
            scrollFrames = i2 / 70;
        }
    }

    private static void updateScroll() {
        if (scrollFrames > 0) {
            if ((scrollFrames & 1) == 0) {
                cameraX += scrollSpeed;
            } else {
                cameraY -= scrollSpeed;
            }
            scrollFrames--;
        }
    }

    public static void drawDigits(Graphics graphics, String text, Image digits, int x, int y, int spacing, int height) {
        for (int z = 0; z < text.length(); z++) {
            int p = 0;
            switch (text.charAt(z)) {
                case ' ':
                    continue;
                case '%':
                    p = 13;
                    break;
                case '*':
                    p = 12;
                    break;
                case '+':
                    p = 10;
                    break;
                case '-':
                    p = 11;
                    break;
                case '/':
                    p = 14;
                    break;
                default:
                    p = text.charAt(z) - 48;
                    break;
            }
            int cellX = (x - (text.length() - z) * spacing) + 1;
            graphics.setClip(cellX, y, spacing, height);
            graphics.drawImage(digits, cellX - (p * spacing), y, 20);
        }
    }

    private static void loadKeyTable(int index) {
        try {
            DataInputStream inputStream = new DataInputStream("".getClass().getResourceAsStream("/bin/keyArray.bin"));
            int[] offsets = new int[inputStream.readShort() + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = inputStream.readInt();
            }
            inputStream.skip(offsets[index]);
            keyTable = new int[inputStream.readShort()][];
            for (int i = 0; i < keyTable.length; i++) {
                short k = (short) (inputStream.readShort() * 4);
                keyTable[i] = new int[k];
                for (int j = 0; j < k; j++) {
                    keyTable[i][j] = inputStream.readInt();
                }
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 重置动画索引
     * @param index animationFrames 索引
     */
    public static void resetAnimation(int index) {
        if (animationFrames == null) {
            return;
        }
        if (index < 0) {
            return;
        } else {
            animationFrames[index][0] = 0;
        }
    }

    /**
     * 画动画
     * @param g 绘制区域
     * @param index 动画帧索引
     */
    public static void updateAnimation(Graphics g, int index) {
        switch (animationFrames[index][0]) {
            case 1:
                drawEffectBox(g, animationFrames[index][1], animationFrames[index][2], animationFrames[index][3], animationFrames[index][4], 0);
                animationStep++;
                if (animationStep > 3) {
                    animationDone = true;
                    break;
                }
                break;
            case 2:
                animationStep = 0;
                animationDone = false;
                for (int i = 0; i < columnCount; i++) {
                    int m = animationFrames[index][6] * 8;
                    int n = animationFrames[index][7] * 8;
                    if (i == columnCount - 1) {
                        drawEffectBox(g, animationFrames[index][1] + m, animationFrames[index][2] + n, animationFrames[index][3] - (m * 2), animationFrames[index][4] - (n * 2), 0);
                    }
                    if (((animationFrames[index][6])) > 0) {
                        animationFrames[index][6]--;
                    }
                    if (((animationFrames[index][7])) > 0) {
                        animationFrames[index][7]--;
                    }
                    if ((((0 + ((animationFrames[index][6])))) == 0) && (((0 + ((animationFrames[index][7])))) == 0)) {
                        animationFrames[index][0] = 1;
                    }
                }
                break;
            case 3:
                animationStep = 0;
                animationDone = false;
                for (int i2 = 0; i2 < columnCount; i2++) {
                    int m2 = animationFrames[index][6] * 8;
                    int n2 = animationFrames[index][7] * 8;
                    if (i2 == columnCount - 1) {
                        drawEffectBox(g, animationFrames[index][1] + m2, animationFrames[index][2] + n2, animationFrames[index][3] - (m2 * 2), animationFrames[index][4] - (n2 * 2), 0);
                    }
                    if (((animationFrames[index][6])) < (((animationFrames[index][3]) / 2) / 8) - 1) {
                        animationFrames[index][6]++;
                    }
                    if (((animationFrames[index][7])) < (((animationFrames[index][4]) / 2) / 8) - 1) {
                        animationFrames[index][7]++;
                    }
                    if (((animationFrames[index][6])) == ((((animationFrames[index][3]) / 2) / 8) - 1) && ((animationFrames[index][7])) == ((((animationFrames[index][4]) / 2) / 8) - 1)) {
                        animationFrames[index][0] = 0;
                    }
                }
                break;
            case 4:
                animationStep = 0;
                columnCount = 3;
                if (animationFrames[index][8] == 0) {
                    for (int i3 = 0; i3 < columnCount; i3++) {
                        int m3 = animationFrames[index][6];
                        int n3 = animationFrames[index][7];
                        if (i3 == columnCount - 1) {
                            drawEffectBox(g, animationFrames[index][1] + m3, animationFrames[index][2] + n3, animationFrames[index][3] - (m3 * 2), animationFrames[index][4] - (n3 * 2), animationFrames[index][0]);
                        }
                        if (((animationFrames[index][6])) < (((animationFrames[index][3]) / 4) - 1)) {
                            animationFrames[index][6]++;
                        }
                        if (((animationFrames[index][7])) < (((animationFrames[index][4]) / 4) - 1)) {
                            animationFrames[index][7]++;
                        }
                        if (((animationFrames[index][6])) == (((animationFrames[index][3]) / 4) - 1) && ((animationFrames[index][7])) == (((animationFrames[index][4]) / 4) - 1)) {
                            animationFrames[index][8] = 1;
                        }
                    }
                    break;
                } else {
                    for (int i4 = 0; i4 < columnCount; i4++) {
                        int m4 = animationFrames[index][6];
                        int n4 = animationFrames[index][7];
                        if (i4 == columnCount - 1) {
                            drawEffectBox(g, animationFrames[index][1] + m4, animationFrames[index][2] + n4, animationFrames[index][3] - (m4 * 2), animationFrames[index][4] - (n4 * 2), animationFrames[index][0]);
                        }
                        if (((animationFrames[index][6])) > 0) {
                            animationFrames[index][6]--;
                        }
                        if (((animationFrames[index][7])) > 0) {
                            animationFrames[index][7]--;
                        }
                        if (((animationFrames[index][6])) == 0 && ((animationFrames[index][7])) == 0) {
                            animationFrames[index][8] = 0;
                        }
                    }
                    break;
                }
        }
    }

    private static void handleGameKeys() {
        if (effectActive[2] <= 0) {
            if (KeyInput.isPressed(4096)) {
                setScreen(6);
            }
            if (KeyInput.isPressed(8192)) {
                setScreen(24);
            }
        }
    }

    private static void openShop() {
        MenuScreen.pushState(101);
        MenuScreen.setPlayer(player);
    }

    private static void resetStage() {
        MenuScreen.updateState();
    }

    private static void drawStage(Graphics g) {
        drawWorld(g);
        MenuScreen.renderStates(g);
    }

    private static void loadConfirmDialog() {
        dialogLines2 = wrapText(texts[1], Tables.textFont, 230);
    }

    private static void drawConfirmDialog(Graphics g) {
        fillBackground(g, 0);
        drawTextLines(dialogLines2, 120, 0, 8421504, 0, 17);
        drawTwoLabels("确定", "取消");
    }

    private static void loadDoubleExpText() {
        dialogLines2 = wrapText(texts[2], Tables.textFont, 230);
    }

    private static void drawDoubleExpDialog(Graphics g) {
        fillBackground(g, 0);
        if (doubleExp) {
            drawTextLines(new String[]{"双倍经验已开启"}, 120, 160, 8421504, 0, 17);
        } else {
            drawTextLines(dialogLines2, 120, 0, 8421504, 0, 17);
        }
        drawTwoLabels("确定", "取消");
    }

    private static void loadSecondDialog() {
        dialogLines2 = wrapText(texts[3], Tables.textFont, 230);
    }

    private static void drawSecondDialog(Graphics g) {
        fillBackground(g, 0);
        drawTextLines(dialogLines2, 120, 0, 8421504, 0, 17);
        drawTwoLabels("确定", "取消");
    }

    private static void handleMenuKeys() {
        if (KeyInput.isPressed(4096)) {
            enterSceneNormal(0);
        } else if (KeyInput.isPressed(8192)) {
            setScreen(nextState);
        }
    }

    private static void drawDeleteConfirm(Graphics g) {
        fillBackground(g, 0);
        g.setColor(16777215);
        g.drawString("点击删除记录？", 120, 140, 17);
        g.drawString("确定", 4, 316, 36);
        g.drawString("返回", 236, 316, 40);
    }

    private static void drawPayScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        drawPagedText(texts[textIndex], 16777215, 3, 12, 126);
        g.drawString(new StringBuffer().append("您已支付").append(count).append("元").toString(), 120, 298, 33);
        g.drawString(new StringBuffer().append("仅需再付").append(maxCount - count).append("元").toString(), 120, 318, 33);
        if (count < maxCount) {
            drawTwoLabels("支付", "返回");
        } else {
            drawTwoLabels("进入游戏", "返回");
        }
    }

    /**
     * 从 /bin/l1.bin 依次读取号码、密码、内容、数量、文本、关于信息和标志
     */
    private void loadResourceData() {
        DataInputStream rms = new DataInputStream(getClass().getResourceAsStream("/bin/l1.bin"));
        try {
            int numbersLen = rms.readInt();
            System.out.println(new StringBuffer().append("number len =").append(numbersLen).toString());

            numbers = new String[numbersLen];
            for (int i = 0; i < numbersLen; i++) {
                numbers[i] = rms.readUTF();
                System.out.println(new StringBuffer().append("number=").append(numbers[i]).toString());
            }

            int passwordsLen = rms.readInt();
            System.out.println(new StringBuffer().append("PASSWORD len =").append(passwordsLen).toString());
            passwords = new String[passwordsLen];
            answers = new String[passwordsLen];
            for (int i = 0; i < passwordsLen; i++) {
                passwords[i] = rms.readUTF();
                System.out.println(new StringBuffer().append("PASSWORD[").append(i).append("]=***").toString());
                answers[i] = xorString(numbers[i], passwords[i]);
                System.out.println(new StringBuffer().append("number[").append(i).append("]=").append(answers[i]).toString());
            }

            int contentLen = rms.readInt();
            contents = new String[contentLen];
            System.out.println(new StringBuffer().append("contents len =").append(contentLen).toString());
            for (int i = 0; i < contentLen; i++) {
                contents[i] = rms.readUTF();
                System.out.println(new StringBuffer().append("contents[").append(i).append("]=").append(contents[i]).toString());
            }

            int countLen = rms.readInt();
            counts = new int[countLen];
            System.out.println(new StringBuffer().append("count len =").append(countLen).toString());
            for (int i = 0; i < countLen; i++) {
                counts[i] = rms.readInt();
                System.out.println(new StringBuffer().append("count[").append(i).append("]=").append(counts[i]).toString());
            }

            int textLen = rms.readInt();
            texts = new String[textLen];
            System.out.println(new StringBuffer().append("texts len =").append(textLen).toString());
            for (int i = 0; i < textLen; i++) {
                texts[i] = rms.readUTF();
                System.out.println(new StringBuffer().append("texts[").append(i).append("]=").append(texts[i]).toString());
            }

            int aboutLen = rms.readInt();
            aboutStrings = new String[aboutLen];
            System.out.println(new StringBuffer().append("strAbout len =").append(aboutLen).toString());
            for (int i = 0; i < aboutLen; i++) {
                aboutStrings[i] = rms.readUTF();
                System.out.println(new StringBuffer().append("strAbout[").append(i).append("]=").append(aboutStrings[i]).toString());
            }
            platformUrl = aboutStrings[2];
            optionFlag = rms.readBoolean();
            System.out.println(new StringBuffer().append("flag=").append(optionFlag).toString());
            rms.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String xorString(String text, String password) {
        byte[] textBytes = text.getBytes();
        byte[] passwordBytes = password.getBytes();
        for (int i = 0; i < textBytes.length; i++) {
            for (int j = 0; j < passwordBytes.length; j++) {
                textBytes[i] = (byte) (passwordBytes[j] ^ textBytes[i]);
            }
        }
        return new String(textBytes);
    }

    /**
     * 选择用于比较的文本，当前总是返回 answer
     */
    private static String selectText(String answer, String network, int select) {
        return answer;
    }

    /**
     * 校验指定索引的数据，成功时轮换 accountIndex
     * @param index 数据索引
     * @return 是否一致
     */
    private static boolean checkAnswer(int index) {
        if (selectText(answers[index], contents[index], counts[index]).equals(xorString(numbers[index], passwords[index]))) {
            accountIndex++;
            if (accountIndex > answers.length - 1) {
                accountIndex = 0;
            }
            return true;
        }
        return false;
    }

    private static void drawPagedText(String text, int color, int initX, int linesPerPage, int maxWidth) {
        int i = linesPerPage;
        int i2 = initX;
        if (cashLabels == null) {
            cashLabels = wrapText(text, defaultFont, maxWidth);
        }
        maxPages = (((cashLabels.length - 0) - 1) / i) + 1;
        if (pageIndex >= maxPages || pageIndex < 0) {
            pageIndex = (pageIndex + maxPages) % maxPages;
        }
        int initY = 0 + (pageIndex * i);
        int m = 0;
        while (m < i && initY + m < cashLabels.length) {
            if (!centered) {
                drawShadowText(cashLabels[initY + m], (240 - defaultFont.stringWidth(cashLabels[initY + m])) / 2, (i2 + (m * 17)) + 1, color, -1);
            } else {
                drawShadowText(cashLabels[initY + m], 10, (i2 + (m * 17)) + 1, color, -1);
            }
            m++;
        }
        backBuffer.setColor(16711680);
        if (linesPerPage == 9) {
            if (pageIndex != 0) {
                backBuffer.drawString("<<", 110, 296, 17);
            }
            if (pageIndex != maxPages - 1) {
                backBuffer.drawString(">>", 130, 296, 17);
            }
        }
    }

    private static void drawShadowText(String text, int initX, int initY, int color, int shadow) {
        if (initX == -1) {
            initX = (240 - defaultFont.stringWidth(text)) / 2;
        }
        backBuffer.setFont(defaultFont);
        backBuffer.setClip(0, 0, 240, 320);
        if (shadow >= 0) {
            backBuffer.setColor(shadow);
            backBuffer.drawString(text, initX + 1, initY, 20);
            backBuffer.drawString(text, initX - 1, initY, 20);
            backBuffer.drawString(text, initX, initY + 1, 20);
            backBuffer.drawString(text, initX, initY - 1, 20);
        }
        backBuffer.setColor(color);
        backBuffer.drawString(text, initX, initY, 20);
    }

    private static int drawClippedText(Graphics g, String str, int[] clipArgs, int initX, int y) {
        int rightEdge = g.getFont().stringWidth(str);
        g.setClip(clipArgs[0], clipArgs[1], clipArgs[2], clipArgs[3]);
        g.drawString(str, initX, y, 0);
        int initX2 = initX - (Tables.scrollSpeed / 5);
        if (clipArgs[0] - initX2 > rightEdge) {
            initX2 = clipArgs[0] + clipArgs[2];
        }
        return initX2;
    }

    private static void openPlatformUrl() {
        try {
            if (((MIDlet) CMIDlet.instance).platformRequest(platformUrl)) {
                ((MIDlet) CMIDlet.instance).notifyDestroyed();
            }
        } catch (Exception e) {
        }
    }

    public static int getLoadedCount() {
        return loadedCount;
    }

    public static int getLevel() {
        return advanceLoadStep();
    }
}

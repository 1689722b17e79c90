import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/*
 * The scripts of scene 0 and 1 as MakeData writes them (script.bin, cut-scenes in scenes.bin): west of the low wall
 * stand the old man (x 120), the signpost (168) and the teleporter (216); a save point stands on the platform the
 * hero reaches with a jump from his start (72); walking west of his start starts the cut-scene.
 */
public class ScriptTest
{
	// Classes of the seal on the low wall and of the merchant behind it (MakeData)
	private static final int SEAL = 8, MERCHANT = 15;

	// From the main menu, 新游戏 starts scene 0; play takes keys once the opening wipe is over.
	private static Emulator newGame() throws Exception
	{
		Emulator emu = new Emulator();
		emu.waitFor("currentScreen", 2);
		emu.press(Emulator.FIRE);
		assertEquals(4, emu.waitFor("currentScreen", 4));
		until(emu, "effectActive", 2, 0, 5000);
		return emu;
	}

	// Waits up to ms for the int field (element index of an int array field, or -1) to hold the value.
	private static boolean until(Emulator emu, String field, int index, int value, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Object v = emu.get(field);
			if ((index < 0 ? ((Number) v).intValue() : java.lang.reflect.Array.getInt(v, index)) == value) return true;
			Emulator.sleep(20);
		}
		return false;
	}

	private static int hero(Emulator emu, String field) throws Exception
	{
		Object player = emu.get("player");
		int value = ((Number) player.getClass().getField(field).get(player)).intValue();
		return field.startsWith("pos") ? value >> 8 : value;
	}

	// Holds LEFT or RIGHT until the hero is at x.
	private static void walkTo(Emulator emu, int x) throws Exception
	{
		int key = hero(emu, "posX") < x ? Emulator.RIGHT : Emulator.LEFT;
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		long end = System.currentTimeMillis() + 10000;
		while ((key == Emulator.RIGHT ? hero(emu, "posX") < x : hero(emu, "posX") > x) && System.currentTimeMillis() < end) Emulator.sleep(5);
		display.keyReleased(key);
		Emulator.sleep(300);
	}

	// The script runs, and those it starts: back to play (screen 4) for half a second.
	private static void settle(Emulator emu) throws Exception
	{
		long end = System.currentTimeMillis() + 20000, calm = 0;
		while (System.currentTimeMillis() < end && calm < 500) {
			calm = emu.getInt("currentScreen") == 4 ? calm + 20 : 0;
			Emulator.sleep(20);
		}
		assertEquals(4, emu.getInt("currentScreen"));
	}

	// The record of the scene's actor of this class, or -1
	private static int actorOf(Emulator emu, int cls) throws Exception
	{
		short[] data = (short[]) emu.get("actorData"), offsets = (short[]) emu.get("actorOffsets");
		for (int n = 0; n < emu.getInt("actorCount"); n++) if (data[offsets[n]] == cls) return n;
		return -1;
	}

	private static int tile(Emulator emu, String layer, int x, int y) throws Exception
	{
		return ((byte[]) emu.get("TileMap", layer))[y * ((Number) emu.get("TileMap", "mapWidth")).intValue() + x];
	}

	// The old man: 5 near him opens his two pages, then his question; the first answer has him open the low wall.
	private static void askTheOldMan(Emulator emu) throws Exception
	{
		walkTo(emu, 80);
		emu.press(Emulator.FIRE);
		assertEquals(5, emu.waitFor("currentScreen", 5));
		emu.press(Emulator.FIRE);
		emu.press(Emulator.FIRE);
		assertEquals(2, emu.getInt("dialogId"));
	}

	@Test
	public void talkingPagesTheTextAndTheAnswerPicksTheScript() throws Exception
	{
		Emulator emu = newGame();
		walkTo(emu, 80);
		emu.press(Emulator.FIRE);
		assertEquals(5, emu.waitFor("currentScreen", 5));
		assertEquals(0, emu.getInt("dialogId"));
		assertEquals(10, emu.getInt("dialogPortrait")); // the old man's portrait (PUBLIC action)
		String text = (String) emu.get("currentText");
		int first = emu.getInt("textEnd");
		assertTrue(first > 0 && first < text.length());
		emu.press(Emulator.FIRE);
		assertEquals(first, emu.getInt("scrollStart"));
		assertEquals(text.length(), emu.getInt("textEnd"));
		emu.press(Emulator.FIRE);
		assertEquals(5, emu.waitFor("currentScreen", 5));
		assertEquals(2, emu.getInt("dialogId"));
		assertEquals(1, emu.getInt("answerChoice"));
		emu.press(Emulator.DOWN);
		assertEquals(2, emu.getInt("answerChoice"));
		emu.press(Emulator.UP);
		assertEquals(1, emu.getInt("answerChoice"));
		emu.press(Emulator.FIRE);
		// Answer 1: his second script runs (quest counter 0 = 2, flag 30 = 1), then the seal's opens the wall.
		assertTrue(until(emu, "counters", 0, 2, 15000));
		assertTrue(until(emu, "flagTable", 30, 1, 5000));
		settle(emu);
		assertEquals(0, tile(emu, "layerTwoData", 17, 15));
		// Talking again runs the script that tests counter 0 and flag 31: his gift, shown rising over the hero.
		emu.press(Emulator.FIRE);
		assertEquals(5, emu.waitFor("currentScreen", 5));
		assertTrue(((String) emu.get("currentText")).contains("盘缠"));
		assertEquals(100, ((short[]) emu.get("player").getClass().getField("stats").get(emu.get("player")))[12]);
		assertEquals("属性12增加：100", ((String[]) emu.get("floatTexts"))[0]);
		emu.press(Emulator.FIRE);
		assertEquals(4, emu.waitFor("currentScreen", 4));
	}

	@Test
	public void theCutSceneShowsItsCaptionMovesTheCameraAndIsSkipped() throws Exception
	{
		Emulator emu = newGame();
		walkTo(emu, 50);
		assertTrue(until(emu, "activeGroup", -1, 0, 2000));
		assertEquals("黑影：嘿嘿……石墙那边见！", ((String[]) emu.get("dialogLines"))[0]);
		int camera = emu.getInt("cameraX");
		Emulator.sleep(1000);
		assertTrue(emu.getInt("groupFrame") > 10);
		assertTrue(emu.getInt("cameraX") > camera);
		// The left soft key plays the rest at once; play goes on (not the system menu the same key opens in play).
		emu.press(Emulator.SOFT_LEFT);
		assertEquals(-1, emu.getInt("activeGroup"));
		assertNull(emu.get("dialogLines"));
		Emulator.sleep(300);
		assertEquals(4, emu.getInt("currentScreen"));
		walkTo(emu, 80);
		assertEquals(-1, emu.getInt("activeGroup"));
	}

	@Test
	public void aSceneChangeKeepsWhatTheScriptsChanged() throws Exception
	{
		Emulator emu = newGame();
		askTheOldMan(emu);
		emu.press(Emulator.FIRE);
		assertTrue(until(emu, "counters", 0, 2, 15000));
		settle(emu);
		int seal = actorOf(emu, SEAL), merchant = actorOf(emu, MERCHANT);
		assertTrue(((short[]) emu.get("actorSlot"))[seal] < 0);
		// The teleporter's first answer: scene 1, tile (4, 15), facing right.
		walkTo(emu, 195);
		emu.press(Emulator.FIRE);
		assertEquals(5, emu.waitFor("currentScreen", 5));
		emu.press(Emulator.FIRE);
		assertEquals(1, emu.waitFor("currentIndex", 1));
		settle(emu);
		assertEquals(4 * 16 + 8, hero(emu, "posX"));
		assertEquals(0, hero(emu, "stateFlags") & 1);
		// The stone tablet west of it: back to scene 0, tile (11, 15), facing left.
		walkTo(emu, 40);
		emu.press(Emulator.FIRE);
		assertEquals(0, emu.waitFor("currentIndex", 0));
		settle(emu);
		assertEquals(11 * 16 + 8, hero(emu, "posX"));
		assertEquals(1, hero(emu, "stateFlags") & 1);
		// The wall stays open (layer 2: cleared / platform, layer 0: sky / platform), the seal dead, the merchant there.
		assertEquals(0, tile(emu, "layerTwoData", 17, 15));
		assertEquals(7, tile(emu, "layerTwoData", 17, 14));
		assertEquals(0, tile(emu, "layerZeroData", 18, 15));
		assertEquals(3, tile(emu, "layerZeroData", 18, 14));
		short[] slots = (short[]) emu.get("actorSlot");
		assertTrue(slots[seal] < 0);
		Object shown = ((Object[]) emu.get("actorPool"))[slots[merchant]];
		assertEquals(8, shown.getClass().getField("stateFlags").getInt(shown) & 8);
	}

	@Test
	public void theSavePointAsksAndTheLeftSoftKeySaves() throws Exception
	{
		Emulator emu = newGame();
		int start = emu.getInt("backupX");
		emu.press(Emulator.UP); // a jump from the start lands on the platform, at the save point
		assertTrue(until(emu, "currentScreen", -1, 4, 2000));
		Emulator.sleep(1500);
		assertEquals(191, hero(emu, "posY"));
		emu.press(Emulator.FIRE);
		assertEquals(19, emu.waitFor("currentScreen", 19));
		assertEquals("游戏存档点,", ((String[]) emu.get("messageLines"))[0]);
		emu.press(Emulator.SOFT_RIGHT);
		assertEquals(4, emu.waitFor("currentScreen", 4));
		assertEquals(start, emu.getInt("backupX"));
		emu.press(Emulator.FIRE);
		assertEquals(19, emu.waitFor("currentScreen", 19));
		int x = hero(emu, "posX");
		emu.press(Emulator.SOFT_LEFT);
		assertEquals(4, emu.waitFor("currentScreen", 4));
		assertEquals(x, emu.getInt("backupX") >> 8);
	}

	@Test
	public void theTeleportersSecondAnswerEndsTheGame() throws Exception
	{
		Emulator emu = newGame();
		walkTo(emu, 195);
		emu.press(Emulator.FIRE);
		assertEquals(5, emu.waitFor("currentScreen", 5));
		emu.press(Emulator.DOWN);
		emu.press(Emulator.FIRE);
		assertEquals(7, emu.waitFor("currentScreen", 7));
		assertTrue(((String[]) emu.get("messageLines"))[0].startsWith("结束"));
		// The credits roll up (2 px a frame), then the main menu.
		assertTrue(until(emu, "currentScreen", -1, 2, 30000));
	}
}

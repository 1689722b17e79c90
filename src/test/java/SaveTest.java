import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeSet;

import org.junit.Test;
import org.microemu.app.Config;

/*
 * Saving and continuing. Every scene start saves (store "chibiRms2"; store "r" keeps the scene as the save slot);
 * the main menu puts its cursor on 继续游戏 when a save exists, and 继续游戏 loads the saved scene and hero.
 */
public class SaveTest
{
	// From the main menu, 新游戏 (no save yet) starts scene 0; play takes keys once the opening wipe is over.
	private static Emulator newGame(Emulator emu) throws Exception
	{
		emu.waitFor("currentScreen", 2);
		emu.press(Emulator.FIRE);
		assertEquals(4, emu.waitFor("currentScreen", 4));
		long end = System.currentTimeMillis() + 5000;
		while (((int[]) emu.get("effectActive"))[2] > 0 && System.currentTimeMillis() < end) Emulator.sleep(20);
		return emu;
	}

	private static Object hero(Emulator emu, String field) throws Exception
	{
		Object player = emu.get("player");
		return player.getClass().getField(field).get(player);
	}

	private static String items(Emulator emu, String table) throws Exception
	{
		Hashtable items = (Hashtable) hero(emu, table);
		StringBuilder text = new StringBuilder();
		for (Object key : new TreeSet(items.keySet())) {
			Object item = items.get(key);
			text.append(key).append(Arrays.toString((short[]) item.getClass().getField("values").get(item)));
		}
		return text.toString();
	}

	// What a save holds and a continue must bring back: scene, level, place, stats (0..29; 30 and 31 are the tile
	// the hero last touched), equipment and bag.
	private static String state(Emulator emu) throws Exception
	{
		return "scene " + emu.getInt("currentIndex") + " level " + emu.getInt("level") + " at " + emu.heroX() + ","
			+ (((Integer) hero(emu, "posY")) >> 8) + " stats " + Arrays.toString(Arrays.copyOf((short[]) hero(emu, "stats"), 30))
			+ " equip " + items(emu, "equipItems") + " bag " + items(emu, "bagItems");
	}

	// From play, the system menu's 返回主菜单 leads back to the main menu.
	private static void toMainMenu(Emulator emu) throws Exception
	{
		emu.press(Emulator.SOFT_LEFT);
		assertEquals(6, emu.waitFor("currentScreen", 6));
		for (int i = 0; i < 3; i++) emu.press(Emulator.DOWN);
		emu.press(Emulator.FIRE);
		assertEquals(2, emu.waitFor("currentScreen", 2));
	}

	@Test
	public void continueBringsBackTheGameAsSaved() throws Exception
	{
		Emulator emu = newGame(new Emulator());
		String saved = state(emu);
		// Over the low wall and the ladder hole of MakeData's scene 0, east past the chest, the fighter and the hazard
		// to the pickup of equipment 2 (青锋剑), which the new hero does not have: the game is no longer as saved.
		Emulator.key(Emulator.RIGHT, true);
		while (emu.heroX() < 172) Emulator.sleep(10);
		emu.press(Emulator.UP);
		while (emu.heroX() < 372) Emulator.sleep(10);
		emu.press(Emulator.UP);
		long end = System.currentTimeMillis() + 30000;
		// The hero runs on, and strikes whenever something stops him.
		for (int x = -1; !((Hashtable) hero(emu, "equipItems")).containsKey("2") && System.currentTimeMillis() < end; ) {
			Emulator.sleep(150);
			if (x == (x = emu.heroX())) emu.press(Emulator.FIRE);
		}
		Emulator.key(Emulator.RIGHT, false);
		assertTrue(((Hashtable) hero(emu, "equipItems")).containsKey("2"));
		assertNotEquals(saved, state(emu));
		toMainMenu(emu);
		assertEquals(1, emu.getInt("menuSelection"));
		emu.press(Emulator.FIRE);
		assertEquals(4, emu.waitFor("currentScreen", 4));
		assertEquals(saved, state(emu));
	}

	@Test
	public void aSaveOutlivesTheMidletInFileStores() throws Exception
	{
		// MicroEmulator's file record stores live under user.home; a fresh folder in target keeps the tester's own
		// saves out.
		File home = Files.createTempDirectory(new File("target").toPath(), "save-home").toFile().getAbsoluteFile();
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		try {
			assertEquals(new File(home, ".microemulator"), Config.getConfigPath());
			Emulator emu = newGame(new Emulator("--rms", "file"));
			assertEquals(1, emu.toNextScene(0));
			assertEquals(4, emu.waitFor("currentScreen", 4));
			String saved = state(emu);
			// The MIDlet ends and starts again on the same stores: the cursor is on 继续游戏, and 新游戏 asks first.
			emu = new Emulator("--rms", "file");
			assertEquals(2, emu.waitFor("currentScreen", 2));
			assertEquals(1, emu.getInt("menuSelection"));
			emu.press(Emulator.UP);
			emu.press(Emulator.FIRE);
			assertEquals(29, emu.waitFor("currentScreen", 29));
			emu.press(Emulator.SOFT_RIGHT);
			assertEquals(2, emu.waitFor("currentScreen", 2));
			assertEquals(1, emu.getInt("menuSelection"));
			emu.press(Emulator.FIRE);
			assertEquals(4, emu.waitFor("currentScreen", 4));
			assertEquals(saved, state(emu));
		} finally {
			System.setProperty("user.home", userHome);
		}
	}
}

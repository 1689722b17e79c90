import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class PlayTest
{
	// Scene 0 as MakeData builds it: the hero starts at (72, 255), feet on the floor (tile row 16); a low
	// wall stands on the floor at tile columns 17-18 (x 272); a one-way platform hangs at row 12 (y 192).
	private static final int START_X = 72, FLOOR_Y = 255, WALL_X = 272, PLATFORM_Y = 192;

	// From the main menu without a save, 新游戏 loads scene 0 (screen 3) and play starts (screen 4).
	private static Emulator newGame() throws Exception
	{
		Emulator emu = new Emulator();
		emu.waitFor("currentScreen", 2);
		emu.press(Emulator.FIRE);
		assertEquals(3, emu.waitFor("currentScreen", 3));
		assertEquals(4, emu.waitFor("currentScreen", 4));
		return emu;
	}

	// Reads an int field of the hero (GameState.player); positions are in pixels.
	private static int hero(Emulator emu, String field) throws Exception
	{
		Object player = emu.get("player");
		int value = ((Number) player.getClass().getField(field).get(player)).intValue();
		return field.startsWith("pos") ? value >> 8 : value;
	}

	// Holds a key down for the given time, then releases it.
	private static void hold(int keyCode, long ms)
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		Emulator.sleep(ms);
		display.keyReleased(keyCode);
		Emulator.sleep(300);
	}

	@Test
	public void newGamePlaysSceneZeroWithTheHeroAtHisStart() throws Exception
	{
		Emulator emu = newGame();
		assertEquals(0, emu.getInt("currentIndex"));
		assertEquals(Boolean.TRUE, emu.get("mapReady"));
		assertEquals(START_X, hero(emu, "posX"));
		assertEquals(FLOOR_Y, hero(emu, "posY"));
		assertEquals(0, hero(emu, "moveMode"));
	}

	@Test
	public void runKeyMovesTheHeroUntilAWallStopsHim() throws Exception
	{
		Emulator emu = newGame();
		hold(Emulator.RIGHT, 4000);
		assertEquals(WALL_X - 9, hero(emu, "posX"));
		hold(Emulator.RIGHT, 500);
		assertEquals(WALL_X - 9, hero(emu, "posX"));
		assertEquals(FLOOR_Y, hero(emu, "posY"));
	}

	@Test
	public void jumpLeavesTheFloorAndLandsOnThePlatform() throws Exception
	{
		Emulator emu = newGame();
		emu.press(Emulator.UP);
		int top = FLOOR_Y;
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end && (top == FLOOR_Y || hero(emu, "moveMode") != 0)) {
			top = Math.min(top, hero(emu, "posY"));
			Emulator.sleep(20);
		}
		assertTrue(top < PLATFORM_Y);
		assertEquals(0, hero(emu, "moveMode"));
		assertEquals(PLATFORM_Y - 1, hero(emu, "posY"));
	}
}

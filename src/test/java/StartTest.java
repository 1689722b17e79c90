/*
 * Drives the game MIDlet in MicroEmulator from its start to the main menu (screen 2), then checks
 * each menu row without a save: help (9), about (10), the exit prompt (12) and the row that hands
 * the phone a platform request. A separate test raises the platform's exit flag directly. Each
 * test makes its own Emulator, reads the game's fields by name and waits for a screen number
 * rather than sleeping a fixed time. The static menuRow helpers depend on row 1 (continue) being
 * skipped while no save exists.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class StartTest
{
	@Test
	public void logoThenMenuWhoseCursorSkipsContinueWithoutSave() throws Exception
	{
		Emulator emu = new Emulator();
		assertEquals(2, emu.waitFor("currentScreen", 2));
		// With no save the cursor starts on row 0, and one DOWN lands on row 2 because row 1,
		// continue, is skipped.
		assertEquals(0, emu.getInt("menuSelection"));
		emu.press(Emulator.DOWN);
		assertEquals(2, emu.getInt("menuSelection"));
		emu.press(Emulator.UP);
		assertEquals(0, emu.getInt("menuSelection"));
	}

	// Moves the menu cursor down from 新游戏 (continue is skipped) to the given row and confirms it.
	private static Emulator menuRow(int row) throws Exception
	{
		return menuRow(new Emulator(), row);
	}

	private static Emulator menuRow(Emulator emu, int row) throws Exception
	{
		emu.waitFor("currentScreen", 2);
		// Row minus one presses, because the first press jumps over row 1: for row 4 the cursor
		// goes 0, 2, 3, 4 in three presses.
		for (int i = 0; i < row - 1; i++) emu.press(Emulator.DOWN);
		assertEquals(row, emu.getInt("menuSelection"));
		emu.press(Emulator.FIRE);
		return emu;
	}

	@Test
	public void helpPagesThroughAndReturns() throws Exception
	{
		Emulator emu = menuRow(2);
		assertEquals(9, emu.waitFor("currentScreen", 9));
		emu.press(Emulator.RIGHT);
		assertEquals(1, emu.getInt("pageIndex"));
		emu.press(Emulator.LEFT);
		assertEquals(0, emu.getInt("pageIndex"));
		emu.press(Emulator.SOFT_RIGHT);
		assertEquals(2, emu.waitFor("currentScreen", 2));
	}

	@Test
	public void aboutScrollsAndReturns() throws Exception
	{
		Emulator emu = menuRow(3);
		assertEquals(10, emu.waitFor("currentScreen", 10));
		// The about screen raises fadeStep on its own, so a larger value after 300 ms shows it is
		// animating without any key.
		int step = emu.getInt("fadeStep");
		Emulator.sleep(300);
		assertTrue(emu.getInt("fadeStep") > step);
		emu.press(Emulator.SOFT_RIGHT);
		assertEquals(2, emu.waitFor("currentScreen", 2));
	}

	@Test
	public void exitPromptReturnsOrEnds() throws Exception
	{
		Emulator emu = menuRow(4);
		assertEquals(12, emu.waitFor("currentScreen", 12));
		emu.press(Emulator.SOFT_RIGHT);
		assertEquals(2, emu.waitFor("currentScreen", 2));
		menuRow(emu, 4);
		assertEquals(12, emu.waitFor("currentScreen", 12));
		emu.press(Emulator.SOFT_LEFT);
		assertTrue(emu.ended());
	}

	@Test
	public void exitRequestWhileRunningEnds() throws Exception
	{
		Emulator emu = new Emulator();
		assertEquals(2, emu.waitFor("currentScreen", 2));
		// The flag is set on the class as the emulator's loader sees it; the game's frame loop
		// reads it and the MIDlet ends with no key pressed.
		emu.loadClass("XConnection").getField("exitRequested").setBoolean(null, true);
		assertTrue(emu.ended());
	}

	@Test
	public void moreGamesOpensTheAddressAndEnds() throws Exception
	{
		Emulator emu = new Emulator();
		// A phone that must close the MIDlet before it opens an address: it answers true and notes the address.
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		final String[] asked = new String[1];
		// Every call but platformRequest goes on to the real host, so the emulator keeps working
		// while the proxy stands in for it.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { MicroEmulator.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (!method.getName().equals("platformRequest")) return method.invoke(host, args);
				asked[0] = (String) args[0];
				return Boolean.TRUE;
			}
		}));
		try {
			assertTrue(menuRow(emu, 5).ended());
			// The request carries the third about string, so the row opens exactly what the about
			// data holds.
			assertEquals(((String[]) emu.get("aboutStrings"))[2], asked[0]);
		} finally {
			// Restored in finally so a failing assertion does not leave the proxy in place for the
			// tests that follow.
			MIDletBridge.setMicroEmulator(host);
		}
	}
}

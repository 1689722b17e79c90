import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/*
 * The system menu (screen 6) and the payment screens: buy gold (23), double exp (25) and the pay wall (30). A
 * payment is an SMS sent by the game; MicroEmulator has no SMS service, so every payment stays unpaid. The
 * test-only "sms:" protocol (org.microemu.cldc.sms.Connection) sends when a test sets it to accept.
 */
public class PayTest
{
	private static final int MONEY = 12;

	@After
	public void refuseSms()
	{
		org.microemu.cldc.sms.Connection.accept = false;
	}

	// A new game from the main menu; play takes the menu keys once the opening wipe is over.
	private static Emulator play() throws Exception
	{
		Emulator emu = new Emulator();
		emu.waitFor("currentScreen", 2);
		emu.press(Emulator.FIRE);
		assertEquals(4, emu.waitFor("currentScreen", 4));
		settle(emu);
		return emu;
	}

	// Play holds keys back for the first 12 frames of screen 4 and while the opening wipe (effect slot 2) runs.
	private static void settle(Emulator emu) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while ((emu.getInt("fadeStep") < 12 || ((int[]) emu.get("effectActive"))[2] > 0) && System.currentTimeMillis() < end) Emulator.sleep(20);
	}

	// From play, the left soft key opens the system menu (screen 6, MenuScreen 110); FIRE takes its entry.
	private static void system(Emulator emu, int entry, int screen) throws Exception
	{
		emu.press(Emulator.SOFT_LEFT);
		assertEquals(6, emu.waitFor("currentScreen", 6));
		assertEquals(110, ((Number) emu.get("MenuScreen", "currentState")).intValue());
		for (int i = 0; i < entry; i++) emu.press(Emulator.DOWN);
		emu.press(Emulator.FIRE);
		assertEquals(screen, emu.waitFor("currentScreen", screen));
	}

	// Holds a key down or lets it go.
	private static void toSceneTwo(Emulator emu) throws Exception
	{
		for (int scene = 0; scene < 2; scene++) {
			assertEquals(scene + 1, emu.toNextScene(scene));
			assertEquals(4, emu.waitFor("currentScreen", 4));
		}
	}

	private static int money(Emulator emu) throws Exception
	{
		Object player = emu.get("player");
		return ((short[]) player.getClass().getField("stats").get(player))[MONEY];
	}

	@Test
	public void unpaidPurchasesChangeNothing() throws Exception
	{
		Emulator emu = play();
		int money = money(emu);
		system(emu, 0, 23);
		emu.press(Emulator.SOFT_LEFT);
		assertEquals(23, emu.getInt("currentScreen"));
		assertEquals(money, money(emu));
		emu.press(Emulator.SOFT_RIGHT);
		assertEquals(6, emu.waitFor("currentScreen", 6));
		emu.press(Emulator.SOFT_RIGHT);
		assertEquals(4, emu.waitFor("currentScreen", 4));
		system(emu, 1, 25);
		emu.press(Emulator.SOFT_LEFT);
		assertEquals(25, emu.getInt("currentScreen"));
		assertEquals(Boolean.FALSE, emu.get("doubleExp"));
		emu.press(Emulator.SOFT_RIGHT);
		assertEquals(6, emu.waitFor("currentScreen", 6));
		emu.press(Emulator.SOFT_RIGHT);
		assertEquals(4, emu.waitFor("currentScreen", 4));
		system(emu, 2, 4);
		system(emu, 3, 2);
		assertEquals(Boolean.FALSE, emu.get("mapReady"));
	}

	@Test
	public void paidPurchasesAddGoldAndTurnDoubleExpOn() throws Exception
	{
		Emulator emu = play();
		org.microemu.cldc.sms.Connection.accept = true;
		int sent = org.microemu.cldc.sms.Connection.sent;
		int money = money(emu);
		system(emu, 0, 23);
		emu.press(Emulator.SOFT_LEFT);
		assertEquals(money + 500, money(emu));
		assertEquals(sent + 1, org.microemu.cldc.sms.Connection.sent);
		emu.press(Emulator.SOFT_RIGHT);
		emu.press(Emulator.SOFT_RIGHT);
		assertEquals(4, emu.waitFor("currentScreen", 4));
		system(emu, 1, 25);
		emu.press(Emulator.SOFT_LEFT);
		assertEquals(Boolean.TRUE, emu.get("doubleExp"));
		emu.press(Emulator.SOFT_LEFT);
		assertEquals(6, emu.waitFor("currentScreen", 6));
		assertEquals(sent + 2, org.microemu.cldc.sms.Connection.sent);
	}

	@Test
	public void payWallHoldsUntilThePriceIsPaid() throws Exception
	{
		Emulator emu = play();
		toSceneTwo(emu);
		settle(emu);
		emu.press(Emulator.FIRE);
		assertEquals(30, emu.waitFor("currentScreen", 30));
		int price = emu.getInt("maxCount");
		emu.press(Emulator.SOFT_LEFT);
		assertEquals(0, emu.getInt("count"));
		assertEquals(30, emu.getInt("currentScreen"));
		org.microemu.cldc.sms.Connection.accept = true;
		for (int i = 1; i <= price; i++) {
			emu.press(Emulator.SOFT_LEFT);
			assertEquals(i, emu.getInt("count"));
			assertEquals(30, emu.getInt("currentScreen"));
		}
		emu.press(Emulator.SOFT_LEFT);
		assertEquals(4, emu.waitFor("currentScreen", 4));
		emu.press(Emulator.FIRE);
		Emulator.sleep(300);
		assertEquals(4, emu.getInt("currentScreen"));
	}
}

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class CombatTest
{
	// Scene 0 as MakeData builds it: east of the ladder hole (x 400-415) stand a chest (actor 2, x 568; 3..7
	// coins and a pickup of action 0), coins, a stationary fighter (actor 6, x 720, 120 exp), spikes and, at
	// x 960-991, a pit down to the bottom of the map. The hero has 0 of 100 exp at level 1.
	private static final int CHEST = 2, FIGHTER = 6, COIN_CLASS = 25, PICKUP_CLASS = 21;

	private static int field(Object actor, String name) throws Exception
	{
		Class c = actor.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return ((Number) f.get(actor)).intValue();
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
	}

	private static short[] stats(Object actor) throws Exception
	{
		return (short[]) actor.getClass().getField("stats").get(actor);
	}

	// The active actor of scene record n, or null.
	private static Object actor(Emulator emu, int n) throws Exception
	{
		short slot = ((short[]) emu.get("actorSlot"))[n];
		return slot < 0 ? null : ((Object[]) emu.get("actorPool"))[slot];
	}

	// New game; the hero runs right, jumps the low wall and the ladder hole, and keeps running.
	private static Emulator runEast() throws Exception
	{
		Emulator emu = new Emulator();
		emu.waitFor("currentScreen", 2);
		emu.press(Emulator.FIRE);
		assertEquals(4, emu.waitFor("currentScreen", 4));
		Emulator.key(Emulator.RIGHT, true);
		for (int x : new int[] { 172, 372 }) {
			long end = System.currentTimeMillis() + 10000;
			while (emu.heroX() < x && System.currentTimeMillis() < end) Emulator.sleep(10);
			emu.press(Emulator.UP);
		}
		return emu;
	}

	// Stops the hero short of the actor (right of him), and strikes, standing within reach, until it is gone.
	private static void strike(Emulator emu, int n, int stopX) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (emu.heroX() < stopX && System.currentTimeMillis() < end) Emulator.sleep(10);
		Emulator.key(Emulator.RIGHT, false);
		Object target;
		while ((target = actor(emu, n)) != null && System.currentTimeMillis() < end) {
			while (field(emu.get("player"), "moveMode") != 0 && System.currentTimeMillis() < end) Emulator.sleep(10);
			emu.press((field(target, "posX") >> 8) - emu.heroX() > 36 ? Emulator.RIGHT : Emulator.FIRE);
		}
	}

	@Test
	public void killingAnEnemyGivesItsExpAndRaisesTheLevel() throws Exception
	{
		Emulator emu = runEast();
		strike(emu, FIGHTER, 684);
		assertNull(actor(emu, FIGHTER));
		short[] hero = stats(emu.get("player"));
		assertEquals(2, hero[19]);
		assertEquals(120 - 100, hero[14]);
		assertEquals(hero[5], hero[4]);
	}

	@Test
	public void chestDropsWhatItsParametersSay() throws Exception
	{
		Emulator emu = runEast();
		strike(emu, CHEST, 528);
		int coins = 0, pickups = 0;
		Object[] pool = (Object[]) emu.get("actorPool");
		int[] next = (int[]) emu.get("nextLinks");
		for (int i = emu.getInt("activeHead"); i >= 0; i = next[i]) {
			if (field(pool[i], "index") >= 0) continue;
			if (field(pool[i], "classId") == COIN_CLASS) coins++;
			if (field(pool[i], "classId") == PICKUP_CLASS && field(pool[i], "actionId") == 0) pickups++;
		}
		coins += stats(emu.get("player"))[12];
		assertTrue(coins + " coins", coins >= 3 && coins <= 7);
		assertEquals(1, pickups);
	}

	@Test
	public void heroFallingOutOfTheMapLosesAndReturnsToTheMenu() throws Exception
	{
		Emulator emu = runEast();
		for (int i = 0; i < 3 && emu.getInt("currentScreen") != 8; i++) emu.waitFor("currentScreen", 8);
		assertEquals(8, emu.getInt("currentScreen"));
		Emulator.key(Emulator.RIGHT, false);
		emu.press(Emulator.SOFT_LEFT);
		assertEquals(2, emu.waitFor("currentScreen", 2));
	}
}

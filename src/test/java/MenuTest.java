import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

public class MenuTest
{
	// Items of item.bin as MakeItems writes it: 小还丹 (price 10; the new hero has 3), 赤炎石 (a gem for the
	// red sword, price 10, attack +3) and 草鞋 (boots, level 1, price 5, dodge +2). The store sells all three.
	private static final int POTION = 0x1000, GEM = 0x1003, SANDALS = 8;
	// Hero stats: attack, dodge, money, the boots slot
	private static final int ATTACK = 1, DODGE = 8, MONEY = 12, BOOTS = 24;

	// A new game from the main menu; once play (screen 4) takes keys, the right soft key opens the hub (24).
	private static Emulator menu() throws Exception
	{
		Emulator emu = new Emulator();
		emu.waitFor("currentScreen", 2);
		emu.press(Emulator.FIRE);
		assertEquals(4, emu.waitFor("currentScreen", 4));
		// the opening wipe (effect slot 2) holds the menu keys back
		long end = System.currentTimeMillis() + 5000;
		while (((int[]) emu.get("effectActive"))[2] > 0 && System.currentTimeMillis() < end) Emulator.sleep(20);
		emu.press(Emulator.SOFT_RIGHT);
		assertEquals(24, emu.waitFor("currentScreen", 24));
		assertEquals(101, menuInt(emu, "currentState"));
		return emu;
	}

	private static int menuInt(Emulator emu, String field) throws Exception
	{
		return ((Number) emu.get("MenuScreen", field)).intValue();
	}

	private static short[] stats(Emulator emu) throws Exception
	{
		Object player = emu.get("player");
		return (short[]) player.getClass().getField("stats").get(player);
	}

	// How many of the item the hero has in equipItems or bagItems (0 if none).
	private static int owned(Emulator emu, String table, int id) throws Exception
	{
		Object player = emu.get("player");
		Object item = ((Hashtable) player.getClass().getField(table).get(player)).get(String.valueOf(id));
		return item == null ? 0 : ((short[]) item.getClass().getField("values").get(item))[2];
	}

	// Moves the grid cursor right to the row of the item (column 4 is its id).
	private static void select(Emulator emu, String cursor, String rows, int id) throws Exception
	{
		String[][] r = (String[][]) emu.get("MenuScreen", rows);
		int row = 0;
		while (!r[row][4].equals(String.valueOf(id))) row++;
		while (menuInt(emu, cursor) != row) emu.press(Emulator.RIGHT);
	}

	// From the hub (cursor on its first entry) to the items page (104).
	private static void items(Emulator emu) throws Exception
	{
		emu.press(Emulator.DOWN);
		emu.press(Emulator.FIRE);
		assertEquals(104, menuInt(emu, "currentState"));
	}

	// On the items page: sells the item; the quantity starts at 1 and RIGHT adds one, up to what is for sale.
	private static void sell(Emulator emu, int id, int count) throws Exception
	{
		select(emu, "shopIndex", "shopRows", id);
		emu.press(Emulator.FIRE);
		emu.press(Emulator.DOWN);
		emu.press(Emulator.FIRE);
		for (int i = 1; i < count; i++) emu.press(Emulator.RIGHT);
		emu.press(Emulator.FIRE);
	}

	// On the items page: the first action, which equips a piece or forges with a gem.
	private static void use(Emulator emu, int id) throws Exception
	{
		select(emu, "shopIndex", "shopRows", id);
		emu.press(Emulator.FIRE);
		emu.press(Emulator.FIRE);
	}

	// From the items page back to the hub and on to the store (106), where the goods are bought.
	private static void buy(Emulator emu, int id, int count) throws Exception
	{
		emu.press(Emulator.SOFT_RIGHT);
		emu.press(Emulator.FIRE);
		assertEquals(106, menuInt(emu, "currentState"));
		select(emu, "storeSelection", "storeRows", id);
		emu.press(Emulator.FIRE);
		for (int i = 1; i < count; i++) emu.press(Emulator.RIGHT);
		emu.press(Emulator.FIRE);
	}

	// From the store, once 购买成功 has closed by itself: back to the hub and on to the items page.
	private static void storeToItems(Emulator emu) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while (emu.get("MenuScreen", "purchaseSuccessPopup") == Boolean.TRUE && System.currentTimeMillis() < end) Emulator.sleep(20);
		emu.press(Emulator.SOFT_RIGHT);
		items(emu);
	}

	@Test
	public void hubOpensTheCharacterPageAndReturnsToPlay() throws Exception
	{
		Emulator emu = menu();
		emu.press(Emulator.UP);
		emu.press(Emulator.FIRE);
		assertEquals(102, menuInt(emu, "currentState"));
		emu.press(Emulator.FIRE);
		assertEquals(Boolean.TRUE, emu.get("MenuScreen", "equipPopupOpen"));
		emu.press(Emulator.FIRE);
		emu.press(Emulator.SOFT_RIGHT);
		assertEquals(101, menuInt(emu, "currentState"));
		emu.press(Emulator.SOFT_RIGHT);
		assertEquals(4, emu.waitFor("currentScreen", 4));
	}

	@Test
	public void sellingAddsHalfThePriceThatBuyingTakesForTheGoods() throws Exception
	{
		Emulator emu = menu();
		items(emu);
		sell(emu, POTION, 2);
		assertEquals(10, stats(emu)[MONEY]);
		assertEquals(1, owned(emu, "bagItems", POTION));
		buy(emu, SANDALS, 2);
		assertEquals(Boolean.TRUE, emu.get("MenuScreen", "purchaseSuccessPopup"));
		assertEquals(0, stats(emu)[MONEY]);
		assertEquals(2, owned(emu, "equipItems", SANDALS));
	}

	@Test
	public void tooLittleMoneyOpensTheBuyGoldPrompt() throws Exception
	{
		Emulator emu = menu();
		emu.press(Emulator.FIRE);
		emu.press(Emulator.FIRE);
		emu.press(Emulator.FIRE);
		assertEquals(23, emu.waitFor("currentScreen", 23));
		assertEquals(3, owned(emu, "bagItems", POTION));
	}

	// Of two sandals, the worn pair is not for sale: the quantity stops at the one not worn.
	@Test
	public void equippingChangesTheStatsAndTheWornPieceStaysUnsold() throws Exception
	{
		Emulator emu = menu();
		items(emu);
		sell(emu, POTION, 2);
		buy(emu, SANDALS, 2);
		storeToItems(emu);
		short dodge = stats(emu)[DODGE];
		use(emu, SANDALS);
		assertEquals(Boolean.TRUE, emu.get("MenuScreen", "equipSuccessPopup"));
		assertEquals(SANDALS, stats(emu)[BOOTS]);
		assertEquals(dodge + 2, stats(emu)[DODGE]);
		emu.press(Emulator.FIRE);
		sell(emu, SANDALS, 2);
		assertEquals(2, stats(emu)[MONEY]);
		assertEquals(1, owned(emu, "equipItems", SANDALS));
		assertEquals(SANDALS, stats(emu)[BOOTS]);
	}

	@Test
	public void forgingAddsTheGemsBonusToTheRedSwordAndTheHero() throws Exception
	{
		Emulator emu = menu();
		items(emu);
		sell(emu, POTION, 2);
		buy(emu, GEM, 1);
		storeToItems(emu);
		short attack = stats(emu)[ATTACK];
		use(emu, GEM);
		assertEquals(Boolean.TRUE, emu.get("MenuScreen", "enhanceSuccessPopup"));
		assertEquals(1, menuInt(emu, "redSwordUses"));
		assertEquals(3, ((int[]) emu.get("MenuScreen", "redSwordStats"))[ATTACK]);
		assertEquals(attack + 3, stats(emu)[ATTACK]);
		assertEquals(0, owned(emu, "bagItems", GEM));
	}
}

/*
 * Test helper: starts the game's MIDlet through MicroEmulator's own MIDlet loading (Headless mode,
 * large 240x320 device, memory record stores), presses keys on the current canvas and reads the
 * game's static fields. Each start gets a new MIDlet class loader, so every test begins afresh.
 */
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class Emulator
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static Class previous;
	private Class game;

	// Extra MicroEmulator arguments (e.g. "--rms", "file") come after Headless's own "--rms memory" and win.
	public Emulator(String... options) throws Exception
	{
		// The last test's game loop is stopped, and its MIDlet ended, before this one starts.
		if (previous != null) {
			Field open = previous.getDeclaredField("gameRunning");
			open.setAccessible(true);
			open.set(null, Boolean.FALSE);
			sleep(300);
		}
		// A game loop still waiting in serviceRepaints (its MIDlet was ended from paint) is woken and awaited, so
		// that its late notifyDestroyed does not end the MIDlet started here.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement frame : thread.getStackTrace()) {
				if (frame.getClassName().equals("GameState") && frame.getMethodName().equals("run")) {
					thread.interrupt();
					thread.join(2000);
					break;
				}
			}
		}
		String[] args = { "--device", "org/microemu/device/large/device.xml", "--appclasspath", "target/classes", "CMIDlet" };
		String[] all = new String[options.length + args.length];
		System.arraycopy(options, 0, all, 0, options.length);
		System.arraycopy(args, 0, all, options.length, args.length);
		Headless.main(all);
		long end = System.currentTimeMillis() + 10000;
		while (game == null && System.currentTimeMillis() < end) {
			Object current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
			if (current != null && current.getClass() != previous) game = current.getClass();
			else sleep(50);
		}
		previous = game;
	}

	public Class loadClass(String name) throws Exception
	{
		return game.getClassLoader().loadClass(name);
	}

	public Object get(String field) throws Exception
	{
		return get("GameState", field);
	}

	public Object get(String className, String field) throws Exception
	{
		Field f = loadClass(className).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	public int getInt(String field) throws Exception
	{
		return ((Number) get(field)).intValue();
	}

	// Waits up to ten seconds for the game's int field to reach the value, and returns what it holds then.
	public int waitFor(String field, int value) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (getInt(field) != value && System.currentTimeMillis() < end) sleep(20);
		return getInt(field);
	}

	// Waits up to five seconds for the MIDlet to be destroyed, and tells whether it was.
	public boolean ended() throws Exception
	{
		Object midlet = get("CMIDlet", "instance");
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) != null && System.currentTimeMillis() < end) sleep(20);
		return MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) == null;
	}

	// Presses and releases a key, holding it for two frames of the game's 70 ms loop.
	public void press(int keyCode)
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		sleep(150);
		display.keyReleased(keyCode);
		sleep(150);
	}

	// The hero's x in pixels.
	public int heroX() throws Exception
	{
		Object player = get("player");
		return ((Number) player.getClass().getField("posX").get(player)).intValue() >> 8;
	}

	// Scenes 0 and 1 as tools/data/MakeData builds them: the hero runs right and jumps the low wall (tile columns
	// 17-18 in scene 0, one column further left in scene 1), stops over the ladder (column 25), climbs down to the
	// cellar and runs right to the exit door. Returns the scene index the game then holds.
	public int toNextScene(int scene) throws Exception
	{
		key(RIGHT, true);
		untilX((17 - scene) * 16 - 70);
		press(UP);
		untilX(25 * 16 + 8);
		key(RIGHT, false);
		sleep(500);
		key(DOWN, true);
		sleep(2500);
		key(DOWN, false);
		key(RIGHT, true);
		int index = waitFor("currentIndex", scene + 1);
		key(RIGHT, false);
		return index;
	}

	// Waits up to five seconds for the hero to reach x.
	private void untilX(int x) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while (heroX() < x && System.currentTimeMillis() < end) sleep(10);
	}

	// Presses (down) or releases a key, to hold it while the test watches the game.
	public static void key(int keyCode, boolean down)
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		if (down) display.keyPressed(keyCode);
		else display.keyReleased(keyCode);
	}

	public static void sleep(long ms)
	{
		try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}
}

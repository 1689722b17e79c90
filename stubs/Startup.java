/*
 * Stand-in for the phone platform's start-up hook; not part of this game's code.
 * The game calls Startup.init() once while its canvas is being built; here it does nothing.
 */
public final class Startup {

	public static void init() {
	}
}

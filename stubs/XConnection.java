/*
 * Stand-in for the phone platform's connection class; not part of this game's code.
 * The game's frame loop ends when exitRequested is set; nothing here sets it.
 */
public final class XConnection {

	public static volatile boolean exitRequested = false;
}

/*
 * Debug switches and checks. With every switch off (the default) nothing is printed and nothing
 * throws: a failed check returns quietly and the caller carries on with its own fallback.
 */
public final class GameFlags
{
    public static boolean debug = false;        // checks throw, actor counts are logged
    public static boolean debugView = false;    // TileMap view debugging
    public static boolean debugOverlay = false; // TileMap draws the collision layer
    public static boolean logErrors = false;    // print load errors
    public static boolean verbose = false;      // print key events

    public static int activeActorCount = 0;

    // Reports msg when cond is false; throws only while debugging
    public static void check(boolean cond, String msg)
    {
        if (!cond && debug)
        {
            log(msg);
            throw new IllegalStateException(msg);
        }
    }

    // Counts an actor taken into the active list (GameState.deactivateActor counts it back out)
    public static void actorActivated()
    {
        activeActorCount++;
        if (debug) { log(" ++ _active_actors_count " + activeActorCount); }
    }

    public static void log(String msg)
    {
        System.out.println(msg);
    }
}

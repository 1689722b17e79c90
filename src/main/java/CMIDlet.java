/*
 * The MIDlet (MIDlet-1 in the JAD): shows the one GameState canvas, which runs the game on its own
 * thread. GameState.exitGame calls notifyDestroyed and destroyApp through instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
{
    public static CMIDlet instance;

    private GameState canvas;

    public CMIDlet()
    {
        instance = this;
    }

    public void startApp()
    {
        if (canvas == null) { canvas = new GameState(); }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp()
    {
    }

    // Called by GameState.exitGame after notifyDestroyed, so it must not call exitGame back
    public void destroyApp(boolean unconditional)
    {
        GameState.gameRunning = false;
    }
}

/*
 * A one-shot sprite effect attached to an actor (Actor.addEffect / drawEffects): animation subtype
 * of SpriteData template type, played once at the owner's screen position plus dx, dy.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect
{
    private short type;
    private short subtype;
    private int dx, dy;
    private boolean mirrored;
    private short[] frame = { 0, 0 };   // frame index, ticks in frame

    // x, y and layer are taken for the caller's signature; the effect follows its owner
    public Effect(short type, short subtype, int x, int y, int dx, int dy, boolean mirrored, byte layer)
    {
        this.type = type;
        this.subtype = subtype;
        this.dx = dx;
        this.dy = dy;
        this.mirrored = mirrored;
    }

    // Draws the current frame and advances; returns true once the last frame has been shown
    public final boolean draw(Graphics g, int x, int y, boolean flip)
    {
        SpriteData t = type >= 0 && type < SpriteData.templates.length ? SpriteData.templates[type] : null;
        if (t == null || subtype < 0 || subtype >= t.animCount) { return true; }

        t.drawFrame(g, subtype, frame[0], x + dx, y + dy, flip ^ mirrored);

        boolean last = frame[0] >= t.animLengths[subtype] - 1;
        t.advanceFrame(subtype, frame);

        // advanceFrame clears the tick count when it leaves a frame
        return last && frame[1] == 0;
    }
}

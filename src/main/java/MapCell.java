/*
 * An image module: one image with a list of frame rectangles, used as a map tile cell
 * (TileMap.cells) or as a sprite part (SpriteData.modules).
 *
 * Record layout, read by load() exactly, big-endian as DataInputStream reads it:
 *   short n                                  number of frames
 *   n x (short x, short y, short w, short h) frame rectangles in the image
 *   int len                                  length of the PNG (0 = no image, nothing is drawn)
 *   byte png[len]                            the image, a PNG file
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapCell
{
    private Image image;
    private short[] rects;  // x, y, w, h per frame

    public static MapCell load(DataInputStream in) throws Exception
    {
        MapCell cell = new MapCell();

        cell.rects = new short[in.readShort() << 2];
        for (int i = 0; i < cell.rects.length; i++) { cell.rects[i] = in.readShort(); }

        int len = in.readInt();
        if (len > 0)
        {
            byte[] png = new byte[len];
            in.readFully(png);
            cell.image = Image.createImage(png, 0, len);
        }

        return cell;
    }

    // Draws frame at x, y; transform is the engine's code 0-7 (see GameState.drawImageRotated)
    public final void draw(Graphics g, int frame, int x, int y, int anchor, int transform)
    {
        if (image == null) { return; }

        int r = frame << 2;
        GameState.drawImageRotated(g, image, rects[r], rects[r + 1], rects[r + 2], rects[r + 3], x, y, anchor, transform);
    }

    public final int getWidth(int frame)
    {
        return rects[(frame << 2) + 2];
    }

    public final int getHeight(int frame)
    {
        return rects[(frame << 2) + 3];
    }

    // Recolours this module from base with the given palette. Every module here carries its own
    // finished image, so there is nothing to do.
    public final void applyPalette(MapCell base, int palette)
    {
    }

    public final void release()
    {
        image = null;
    }
}

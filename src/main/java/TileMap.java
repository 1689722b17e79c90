/*
 * Loads a tile map and the sprite cells it draws from the packed resource /bin/map.bin, then
 * renders the map through a wrap-around offscreen image onto a 240x320 screen. loadMap fills the
 * three static byte layers, the two tile tables and the cells array, and loads or releases only
 * the cells whose need changed since the previous map. createBuffer must run before drawing:
 * updateView then paints only the tile columns and rows newly scrolled into range, and renderView
 * copies the buffer to the screen in up to four clipped pieces. getTileType and setTileValue read
 * and edit the same layer arrays, and each edit is logged in undoLog.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * Pixel size of the wrap-around buffer, set by createBuffer to 256x352, which holds 16 columns
     * by 22 rows of 16-pixel tiles, exactly the column and row span updateView keeps drawn.
     */
    public static int bufferWidth;
    public static int bufferHeight;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Number of layers redrawTiles visits per cell; only layers 0 to 2 have data and drawing code.
     */
    public static int layerCount = 3;
    /**
     * Each layer holds one byte per cell in row-major order, so cell (col, row) sits at mapWidth *
     * row + col.
     */
    public static byte[] layerZeroData;
    public static byte[] layerOneData;
    public static byte[] layerTwoData;
    /**
     * Inclusive tile range now painted into the buffer; updateView compares new ranges against it
     * to find what must be redrawn.
     */
    public static int viewStartX;
    public static int viewEndX;
    public static int viewStartY;
    public static int viewEndY;
    /**
     * Sprite cells indexed by the ids stored in the tile sets; entries stay in place across maps
     * and are replaced only when loadMap loads them again.
     */
    public static MapCell[] cells;
    /**
     * Bitset with one bit per cell index, 64 per long, marking which cells are loaded; for example
     * index 70 is bit 6 of word 1.
     */
    private static long[] loadedCells;
    /**
     * Tables for layer zero: group ids and their link lists, then tileMapA as (tile index, flags)
     * byte pairs and tileSetA as (sprite id, frame) byte pairs.
     */
    private static byte groupCountA;
    private static short[] groupIdsA;
    private static short[][] groupLinksA;
    private static byte[] tileSetA;
    private static byte[] tileMapA;
    /**
     * The same tables for layer one, read from a second table section of the resource.
     */
    private static byte groupCountB;
    private static short[] groupIdsB;
    private static short[][] groupLinksB;
    private static byte[] tileSetB;
    private static byte[] tileMapB;
    public static byte tileWidth;
    public static byte tileHeight;
    public static Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Layer numbers that redrawTiles uses to choose which array to read a cell's value from.
     */
    public static byte layerFirst = (byte) 0;
    public static byte layerSecond = (byte) 1;
    public static byte layerThird = (byte) 2;
    /**
     * Bits 4 to 7 of the layer-two byte from the most recent in-map getTileType call; out-of-map
     * calls leave it unchanged.
     */
    public static int lastTileFlags;
    /**
     * setTileValue appends four ints per change: layer, x, y and the old value, so 1000 slots hold
     * 250 records.
     */
    public static int[] undoLog;
    public static int undoLogSize;

    static {
        undoLog = new int[1000];
    }

    /**
     * Seeks through nested offset tables to map number mapIndex, reads its size, layers and two
     * table sections, then brings the cells array in line with the cells those tables name. Any
     * exception is printed and the method returns, leaving every field as it was set up to that
     * point.
     */
    public static void loadMap(int mapIndex) {
        try {
            if (loadedCells == null) {
                // Sized once, from GameState.objectCount, so one bit covers each cell index; for
                // example 100 cells need 100 / 64 + 1 = 2 longs.
                loadedCells = new long[GameState.objectCount / 64 + 1];
            }
            long[] needed = new long[loadedCells.length];
            long[] unload = new long[loadedCells.length];
            long[] load = new long[loadedCells.length];
            // The first section's offsets are read only to advance the stream past them.
            InputStream input = "".getClass().getResourceAsStream("/bin/map.bin");
            DataInputStream data;
            int[] offsetsA = new int[(data = new DataInputStream(input)).readByte() + 1];
            for (int idx = 0; idx < offsetsA.length; idx++) {
                offsetsA[idx] = data.readInt();
            }
            byte countB;
            int[] offsetsB = new int[(countB = data.readByte()) + 1];
            for (int idx = 0; idx < offsetsB.length; idx++) {
                offsetsB[idx] = data.readInt();
            }
            // Offsets count from the end of the offset table, so skipping offsetsB[mapIndex] lands
            // on the chosen map's record.
            data.skip(offsetsB[mapIndex]);
            // Width and height are read unsigned, so a stored byte of 0xC8 gives 200 rather than
            // -56.
            mapWidth = (short) (data.readByte() & 0xff);
            mapHeight = (short) (data.readByte() & 0xff);
            tileWidth = data.readByte();
            tileHeight = data.readByte();
            mapPixelWidth = (short) (mapWidth * tileWidth);
            mapPixelHeight = (short) (mapHeight * tileHeight);
            // Which entry of the third and fourth sections supplies this map's layer-zero and
            // layer-one tables.
            byte tableIndexA = data.readByte();
            byte tableIndexB = data.readByte();
            // All three layers have the same size; readFully fails unless the full width * height
            // bytes are present.
            layerZeroData = new byte[mapWidth * mapHeight];
            data.readFully(layerZeroData);
            layerOneData = new byte[mapWidth * mapHeight];
            data.readFully(layerOneData);
            layerTwoData = new byte[mapWidth * mapHeight];
            data.readFully(layerTwoData);
            // remap the stored tile types of the third layer to their runtime codes
            for (int idx = 0; idx < layerTwoData.length; idx++) {
                if (layerTwoData[idx] == 6) {
                    layerTwoData[idx] = 6;
                } else if (layerTwoData[idx] == 5) {
                    layerTwoData[idx] = 5;
                } else if (layerTwoData[idx] == 4) {
                    layerTwoData[idx] = 4;
                } else if (layerTwoData[idx] == 20) {
                    // Stored values 20, 21 and 22 become bytes with the top bit set, so
                    // getTileType returns 6, 5 and 4 for them with 128 in lastTileFlags.
                    layerTwoData[idx] = -122;
                } else if (layerTwoData[idx] == 21) {
                    layerTwoData[idx] = -123;
                } else if (layerTwoData[idx] == 22) {
                    layerTwoData[idx] = -124;
                }
                // This second chain sees values already changed by the first, but none of those
                // outputs appears here, so no cell is remapped twice; for example 10 becomes 12
                // and 12 becomes 10, and values not listed keep their stored value.
                if (layerTwoData[idx] == 9) {
                    layerTwoData[idx] = 9;
                } else if (layerTwoData[idx] == 8) {
                    layerTwoData[idx] = 8;
                } else if (layerTwoData[idx] == 17) {
                    layerTwoData[idx] = -119;
                } else if (layerTwoData[idx] == 18) {
                    layerTwoData[idx] = -120;
                } else if (layerTwoData[idx] == 10) {
                    layerTwoData[idx] = 12;
                } else if (layerTwoData[idx] == 19) {
                    layerTwoData[idx] = -116;
                } else if (layerTwoData[idx] == 0) {
                    layerTwoData[idx] = 0;
                } else if (layerTwoData[idx] == 12) {
                    layerTwoData[idx] = 10;
                } else if (layerTwoData[idx] == 15) {
                    layerTwoData[idx] = 1;
                } else if (layerTwoData[idx] == 7) {
                    layerTwoData[idx] = 7;
                } else if (layerTwoData[idx] == 14) {
                    layerTwoData[idx] = 17;
                }
            }
            // Skips from the end of the chosen map to the end of the whole map section, which
            // assumes each map record is exactly as long as its two offsets say.
            data.skip(offsetsB[countB] - offsetsB[mapIndex + 1]);
            int countC;
            // The count is read unsigned, unlike the map count above, so up to 255 tables fit.
            int[] offsetsC = new int[(countC = data.readByte() & 0xff) + 1];
            for (int idx = 0; idx < offsetsC.length; idx++) {
                offsetsC[idx] = data.readInt();
            }
            // Same seek rule as the map section: the offset counts from just after this table of
            // offsets.
            data.skip(offsetsC[tableIndexA]);
            groupCountA = data.readByte();
            groupIdsA = new short[groupCountA];
            groupLinksA = new short[groupCountA][];
            int gi;
            for (gi = 0; gi < groupCountA; gi++) {
                groupIdsA[gi] = data.readShort();
                // Each group id marks its cell as needed; for example id 130 sets bit 2 of
                // needed[2].
                needed[groupIdsA[gi] / 64] |= 1L << groupIdsA[gi] % 64;
            }
            for (gi = 0; gi < groupCountA; gi++) {
                int count = data.readShort();
                groupLinksA[gi] = new short[count];
                for (int i = 0; i < count; i++) {
                    groupLinksA[gi][i] = data.readShort();
                }
            }
            // The stored count is a number of pairs, so the byte length is twice it.
            tileSetA = new byte[(data.readByte() & 0xff) << 1];
            data.readFully(tileSetA);
            tileMapA = new byte[(data.readByte() & 0xff) << 1];
            data.readFully(tileMapA);
            // Moves to the end of the section so the next offset table can be read.
            data.skip(offsetsC[countC] - offsetsC[tableIndexA + 1]);
            int countD;
            int[] offsetsD = new int[(countD = data.readByte() & 0xff) + 1];
            for (int idx = 0; idx < offsetsD.length; idx++) {
                offsetsD[idx] = data.readInt();
            }
            data.skip(offsetsD[tableIndexB]);
            groupCountB = data.readByte();
            groupIdsB = new short[groupCountB];
            groupLinksB = new short[groupCountB][];
            for (gi = 0; gi < groupCountB; gi++) {
                groupIdsB[gi] = data.readShort();
                needed[groupIdsB[gi] / 64] |= 1L << groupIdsB[gi] % 64;
            }
            for (gi = 0; gi < groupCountB; gi++) {
                int count = data.readShort();
                groupLinksB[gi] = new short[count];
                for (int i = 0; i < count; i++) {
                    groupLinksB[gi][i] = data.readShort();
                }
            }
            tileSetB = new byte[(data.readByte() & 0xff) << 1];
            data.readFully(tileSetB);
            tileMapB = new byte[(data.readByte() & 0xff) << 1];
            data.readFully(tileMapB);
            data.skip(offsetsD[countD] - offsetsD[tableIndexB + 1]);
            // One offset per cell plus an end offset, so the byte length of cell idx's record is
            // offsetsE[idx + 1] - offsetsE[idx].
            int[] offsetsE = new int[GameState.objectCount + 1];
            for (int idx = 0; idx < offsetsE.length; idx++) {
                offsetsE[idx] = data.readInt();
            }
            // compare the currently loaded set with the one this map needs
            for (int idx = 0; idx < loadedCells.length; idx++) {
                // unload holds cells loaded but no longer needed and load holds cells needed but
                // not loaded; for loaded = 0b0110 and needed = 0b0011, unload = 0b0100 and load =
                // 0b0001.
                unload[idx] = (loadedCells[idx] ^ needed[idx]) & loadedCells[idx];
                load[idx] = (loadedCells[idx] ^ needed[idx]) & needed[idx];
                loadedCells[idx] |= load[idx];
                // Setting the load bits and clearing the unload bits leaves loadedCells equal to
                // needed; in the example above it ends as 0b0011.
                loadedCells[idx] = loadedCells[idx] & unload[idx] ^ loadedCells[idx];
            }
            // Releases run before any loads, and cells that stay needed are neither released nor
            // read again.
            for (int idx = 0; idx < GameState.objectCount; idx++) {
                if ((unload[idx / 64] & 1L << idx % 64) != 0L) {
                    cells[idx].release();
                }
            }

            // Cell records lie in index order, so skipping the length of each record not loaded
            // keeps the stream at the start of the next one.
            for (int idx = 0; idx < GameState.objectCount; idx++) {
                if ((load[idx / 64] & 1L << idx % 64) != 0L) {
                    cells[idx] = MapCell.load(data);
                } else {
                    data.skip(offsetsE[idx + 1] - offsetsE[idx]);
                }
            }
            data.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops the layers and tile tables but keeps cells and loadedCells, so the next loadMap reads
     * only the cells that map adds. With layerTwoData null, getTileType returns 0 for any
     * position.
     */
    public static void unloadMap() {
        mapWidth = 0;
        mapHeight = 0;
        layerZeroData = null;
        layerOneData = null;
        layerTwoData = null;
        groupIdsA = null;
        tileSetA = null;
        tileMapA = null;
        groupCountA = 0;
        groupIdsB = null;
        tileSetB = null;
        tileMapB = null;
        groupCountB = 0;
        System.gc();
    }

    /**
     * Must run before updateView or renderView, which draw into and copy from bufferImage.
     */
    public static void createBuffer() {
        bufferWidth = 256;
        bufferHeight = 352;
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    /**
     * x and y are the view's top-left pixel position. With force set, the whole 16 by 22 tile
     * range is painted; otherwise only the columns and then the rows that entered the range since
     * the last call are painted, each over the full new span of the other axis.
     */
    public static void updateView(int x, int y, boolean force) {
        // In the debug view renderView draws labels straight to the screen, so the buffer is not
        // kept current.
        if (GameFlags.debugView) {
            return;
        }
        int left;
        // left and top are the tile holding the view's corner; for x = 40, left is 2 and right is
        // 17.
        int right = (left = x / 16) + 15;
        int top;
        int bottom = (top = y / 16) + 20 + 1;
        // After a forced redraw the ranges match, so the two checks below find nothing to do.
        if (force) {
            redrawTiles(left, top, right, bottom);
            viewStartX = left;
            viewStartY = top;
            viewEndX = right;
            viewEndY = bottom;
        }
        if (viewStartX != left || viewEndX != right) {
            int rangeStart;
            int rangeEnd;
            // Moving right paints from the old right edge plus one to the new one; with the old
            // range 0..15 and left 2, that is columns 16..17, which wrap onto buffer columns 0..1.
            if (viewStartX < left) {
                rangeStart = viewEndX + 1;
                rangeEnd = right;
            } else {
                rangeStart = left;
                rangeEnd = viewStartX - 1;
            }
            redrawTiles(rangeStart, top, rangeEnd, bottom);
            viewStartX = left;
            viewEndX = right;
        }
        // Runs after the horizontal step so it uses the new left and right, covering the corner
        // that both moves expose.
        if (viewStartY != top || viewEndY != bottom) {
            int rangeStart;
            int rangeEnd;
            if (viewStartY < top) {
                rangeStart = viewEndY + 1;
                rangeEnd = bottom;
            } else {
                rangeStart = top;
                rangeEnd = viewStartY - 1;
            }
            redrawTiles(left, rangeStart, right, rangeEnd);
            viewStartY = top;
            viewEndY = bottom;
        }
    }

    /**
     * Paints every layer of each cell in the inclusive tile range into the buffer, clamping the
     * range to the map first. Each cell goes to its position modulo the buffer size, so a tile
     * always lands in the same buffer spot whatever the scroll.
     */
    private static void redrawTiles(int left, int top, int right, int bottom) {
        int tile = 0;
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right >= mapWidth) {
            right = mapWidth - 1;
        }
        if (bottom >= mapHeight) {
            bottom = mapHeight - 1;
        }
        // the buffer wraps around, so tile positions are taken modulo its size
        int drawY = top * 16 % bufferHeight;
        // For row 25, drawY starts at 400 % 352 = 48.
        for (int row = top; row <= bottom; row++) {
            int drawX = left * 16 % bufferWidth;
            for (int col = left; col <= right; col++) {
                // Layers are drawn in order 0, 1, 2, so later layers paint over earlier ones in
                // the same 16-pixel square.
                for (int layer = 0; layer < layerCount; layer++) {
                    int cellIndex = mapWidth * row + col;
                    int cellRow = row;
                    if (layer == layerFirst) {
                        // -1 marks an empty cell and is skipped by the tile >= 0 check; other
                        // negative bytes are read unsigned, so -56 becomes tile 200.
                        if ((tile = layerZeroData[cellIndex]) < -1) {
                            tile &= 255;
                        }
                    } else if (layer == layerSecond) {
                        if ((tile = layerOneData[cellIndex]) < -1) {
                            tile &= 255;
                        }
                    } else if (layer == layerThird) {
                        tile = getTileType(col, row);
                    }
                    if (tile >= 0) {
                        if (layer == 0) {
                            try {
                                // Two lookups: the tile's pair in tileMapA gives a tile-set index
                                // and drawing flags, and that index's pair in tileSetA gives the
                                // sprite cell id and frame.
                                int tileIndex = tileMapA[tile << 1] & 255;
                                byte flags = tileMapA[(tile << 1) + 1];
                                tile = tileIndex << 1;
                                byte spriteId = tileSetA[tile++];
                                int frame = tileSetA[tile] & 255;
                                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so drawX and drawY
                                // are the tile's top-left corner.
                                cells[spriteId].draw(bufferGraphics, frame, drawX, drawY, 20, flags);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (layer == 1) {
                            int tileIndex = tileMapB[tile << 1] & 255;
                            byte flags = tileMapB[(tile << 1) + 1];
                            tile = tileIndex << 1;
                            byte spriteId = tileSetB[tile++];
                            int frame = tileSetB[tile] & 255;
                            cells[spriteId].draw(bufferGraphics, frame, drawX, drawY, 20, flags);
                        } else if (layer == 2 && GameFlags.debugOverlay) {
                            drawCollisionTile(tile, drawX, drawY, cellRow);
                        }
                    }
                }
                drawX += 16;
                if (drawX >= bufferWidth) {
                    drawX -= bufferWidth;
                }
            }
            drawY += 16;
            if (drawY >= bufferHeight) {
                drawY -= bufferHeight;
            }
        }
    }

    /**
     * Marks a collision cell with a 15x15 fill, leaving a one-pixel gap inside the 16-pixel tile;
     * for types 3 and 10 the value argument, the tile row from redrawTiles, is written on top.
     * Types with no case draw nothing.
     */
    private static void drawCollisionTile(int tileType, int x, int y, int value) {
        bufferGraphics.setFont(labelFont);
        switch (tileType) {
            case 1:
                bufferGraphics.setColor(1193046);
                bufferGraphics.fillRect(x, y, 15, 15);
                return;
            case 3:
                bufferGraphics.setColor(255);
                bufferGraphics.fillRect(x, y, 15, 15);
                bufferGraphics.setColor(0);
                bufferGraphics.drawString(String.valueOf(value), x, y, 20);
                return;
            case 4:
            case 5:
            case 6:
                bufferGraphics.setColor(291);
                bufferGraphics.fillRect(x, y, 15, 15);
                return;
            case 8:
            case 9:
                bufferGraphics.setColor(16715270);
                bufferGraphics.fillRect(x, y, 15, 15);
                return;
            case 10:
                bufferGraphics.setColor(65280);
                bufferGraphics.fillRect(x, y, 15, 15);
                bufferGraphics.setColor(0);
                bufferGraphics.drawString(String.valueOf(value), x, y, 20);
                return;
            case 12:
                bufferGraphics.setColor(16776966);
                bufferGraphics.fillRect(x, y, 15, 15);
                return;
            case 13:
                bufferGraphics.setColor(255);
                bufferGraphics.fillRect(x, y, 15, 15);
                break;
        }
    }

    /**
     * Draws the 240x320 screen from the wrap-around buffer with viewX and viewY as the top-left
     * map pixel, or draws collision labels instead when GameFlags.debugView is set.
     */
    public static void renderView(Graphics graphics, int viewX, int viewY) {
        if (GameFlags.debugView) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(10461087);
            graphics.fillRect(0, 0, 240, 320);
            drawTileLabels(viewX, viewY, graphics);
            return;
        }
        // Until the map is ready the screen is filled with black instead of buffer contents.
        if (!GameState.mapReady) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            // When the end position wraps below the start, the visible area crosses the buffer
            // edge and is split; for viewX = 100, startX is 100 and endX is 340 % 256 = 84, so 156
            // columns come from x 100 and 84 from x 0.
            int startX = viewX % bufferWidth;
            int startY = viewY % bufferHeight;
            int endX = (viewX + 240) % bufferWidth;
            int endY = (viewY + 320) % bufferHeight;
            if (endX > startX) {
                if (endY > startY) {
                    drawClippedImage(graphics, startX, startY, 240, 320, 0, 0);
                } else {
                    drawClippedImage(graphics, startX, startY, 240, 320 - endY, 0, 0);
                    drawClippedImage(graphics, startX, 0, 240, endY, 0, 320 - endY);
                }
            } else if (endY > startY) {
                drawClippedImage(graphics, startX, startY, 240 - endX, 320, 0, 0);
                drawClippedImage(graphics, 0, startY, endX, 320, 240 - endX, 0);
            } else {
                // Wrapping on both axes needs four pieces, one for each corner of the buffer.
                drawClippedImage(graphics, startX, startY, 240 - endX, 320 - endY, 0, 0);
                drawClippedImage(graphics, startX, 0, 240 - endX, endY, 0, 320 - endY);
                drawClippedImage(graphics, 0, startY, endX, 320 - endY, 240 - endX, 0);
                drawClippedImage(graphics, 0, 0, endX, endY, 240 - endX, 320 - endY);
            }
        }
    }

    /**
     * Draws each layer-two cell in view directly to the screen as a coloured square with its type
     * number; type 10 shows its column index and types without a case show only the grey
     * background.
     */
    private static void drawTileLabels(int viewX, int viewY, Graphics graphics) {
        int startCol = viewX / 16;
        int endCol = (viewX + 240) / 16;
        int startRow = viewY / 16;
        int endRow = (viewY + 320) / 16;
        for (int row = startRow; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                int x = col * 16;
                int y = row * 16;
                graphics.setClip(0, 0, 240, 320);
                int tileType;
                // The clip is reset for every cell, since drawClippedImage may have left a smaller
                // clip on the same Graphics.
                switch (tileType = getTileType(col, row)) {
                    case 4:
                        graphics.setColor(16777184);
                        graphics.fillRect(x - viewX, y - viewY, 15, 15);
                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(4), x - viewX, y - viewY, 20);
                        break;
                    case 5:
                        graphics.setColor(16773120);
                        graphics.fillRect(x - viewX, y - viewY, 15, 15);
                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(5), x - viewX, y - viewY, 20);
                        break;
                    case 6:
                        graphics.setColor(1044704);
                        graphics.fillRect(x - viewX, y - viewY, 15, 15);
                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(6), x - viewX, y - viewY, 20);
                        break;
                    case 7:
                        graphics.setColor(61632);
                        graphics.fillRect(x - viewX, y - viewY, 15, 15);
                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(7), x - viewX, y - viewY, 20);
                        break;
                    case 8:
                        graphics.setColor(65504);
                        graphics.fillRect(x - viewX, y - viewY, 15, 15);
                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(8), x - viewX, y - viewY, 20);
                        break;
                    case 9:
                        graphics.setColor(65472);
                        graphics.fillRect(x - viewX, y - viewY, 15, 15);
                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(9), x - viewX, y - viewY, 20);
                        break;
                    case 10:
                        if ((getTileType(col, row) & 64) == 64) {
                            graphics.setColor(11141290);
                            graphics.fillRect(x - viewX, y - viewY, 15, 15);
                        } else {
                            graphics.setColor(11141120);
                            graphics.fillRect(x - viewX, y - viewY, 15, 15);
                        }
                        graphics.setColor(0);
                        graphics.drawString(String.valueOf(col), x - viewX, y - viewY, 20);
                        break;
                    case 17:
                        graphics.setColor(65262);
                        graphics.fillRect(x - viewX, y - viewY, 15, 15);
                        break;
                }
            }
        }
    }

    /**
     * Clips to the destination rectangle, then draws the whole buffer shifted by dst - src so
     * buffer point (srcX, srcY) lands on (dstX, dstY) and only that part shows.
     */
    private static void drawClippedImage(Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        graphics.setClip(dstX, dstY, width, height);
        graphics.drawImage(bufferImage, dstX - srcX, dstY - srcY, 20);
    }

    /**
     * Returns the low 7 bits of the layer-two byte for an in-map cell and stores bits 4 to 7 in
     * lastTileFlags; a stored -119 gives type 9 and flags 128. Positions outside the map give 15
     * while a map is loaded and 0 when none is.
     */
    public static int getTileType(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            byte tile;
            lastTileFlags = (tile = layerTwoData[mapWidth * y + x]) & 240;
            return tile & 127;
        } else {
            return layerTwoData == null ? 0 : 15;
        }
    }

    /**
     * Writes value into one cell of layer 0, 1 or 2 and returns true, or returns false when the
     * cell already holds it. No bounds check is made on the position or on the room left in
     * undoLog.
     */
    public static boolean setTileValue(int layer, int tileX, int tileY, int value) {
        int index = tileY * mapWidth + tileX;
        byte oldValue = 0;
        if (layer == 2) {
            oldValue = layerTwoData[index];
        } else if (layer == 0) {
            oldValue = layerZeroData[index];
        } else if (layer == 1) {
            oldValue = layerOneData[index];
        }
        if (oldValue == value) {
            return false;
        } else {
            // The old value is logged before the write so the change can be reversed.
            undoLog[undoLogSize + 0] = layer;
            undoLog[undoLogSize + 1] = tileX;
            undoLog[undoLogSize + 2] = tileY;
            undoLog[undoLogSize + 3] = oldValue;
            undoLogSize += 4;
            if (layer == 2) {
                layerTwoData[index] = (byte) value;
            } else if (layer == 0) {
                layerZeroData[index] = (byte) value;
            } else if (layer == 1) {
                layerOneData[index] = (byte) value;
            }
            // The buffer holds only the tiles in the current view range, so a tile outside it is
            // drawn later when updateView scrolls it in.
            if (viewStartX <= tileX && tileX <= viewEndX && viewStartY <= tileY && tileY <= viewEndY) {
                redrawTiles(tileX, tileY, tileX, tileY);
            }

            return true;
        }
    }

}

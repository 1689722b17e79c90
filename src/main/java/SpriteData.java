/*
 * Holds one animated sprite read by readFrom from a binary stream and drawn with MapCell modules
 * from the shared modules array. drawPosed first picks a base or alternate module and a palette
 * for each part from a pose. drawFrame then maps a state and frame index to a frame and walks its
 * packed part references to module references. It draws each MapCell with its offset and
 * transform, mirrored when flipped. advanceFrame steps a frame index and tick pair by durations
 * packed in frameEntries.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteData
{
    /**
     * Static buffers returned by getFrameRow and overwritten on its next call for any sprite, so
     * callers must copy a row they keep.
     */
    private static short[] attackBoxRow = new short[4];
    private static short[] bodyBoxRow = new short[4];

    public static MapCell[] modules;
    public static SpriteData[] templates;

    public short partCount;
    private short[] baseIndices;
    /**
     * Module chosen for each part by the last drawPosed call; findCell reads these, so a pose
     * holds until the next drawPosed.
     */
    private short[] curIndices;
    /**
     * Each entry packs an alternate index in its high byte and a palette in its low byte; readFrom
     * leaves it all zero, meaning base modules with palette 0.
     */
    private short[] defaultIndices;
    private short[][] subIndices;
    private short[][] altIndices;
    private short refCount;
    /**
     * Each int packs a module id in its high 16 bits and a module frame in its low 16.
     */
    private int[] moduleRefs;
    private short frameCount;
    /**
     * Two bytes per frame: the body box row, then the attack box row.
     */
    private byte[] frameData;
    private byte[] frameSizes;
    private short[] frameStarts;
    private short partRefCount;
    private int[] partRefs;
    public short animCount;
    public byte[] animTypes;
    public byte[] animLengths;
    public short[] animStarts;
    private short animFrameCount;
    /**
     * Two shorts per animation frame: the first holds the frame index in bits 0 to 9 and a
     * duration in bits 10 to 14, the second holds flag nibbles; animStarts gives each state's
     * offset in shorts.
     */
    public short[] frameEntries;
    private short bodyBoxCount;
    private short attackBoxCount;
    private short[] bodyBoxes;
    private short[] attackBoxes;
    public short extraCount;
    public byte[] extraData;

    /**
     * Shared by all sprites: when set, advanceFrame stays on the last frame instead of wrapping to
     * 0.
     */
    public static boolean looping = false;
    
    public final void draw(Graphics g, int state, int index, int x, int y, boolean flip)
    {
        drawPosed(g, state, index, x, y, flip, defaultIndices);
    }

    public final void drawPosed(Graphics g, int state, int index, int x, int y, boolean flip, short[] pose)
    {
        short[] actual = pose == null ? defaultIndices : pose;

        for (int part = 0; part < partCount; part++)
        {
            // A pose entry 0x0203 selects altIndices[part][1] with palette 3, while 0x0003 keeps
            // the base module with palette 3.
            int alt = (actual[part] >> 8) & 0xff;
            int palette = (actual[part] & 0xff);

            curIndices[part] = alt == 0 ? baseIndices[part] : altIndices[part][alt - 1];
            modules[curIndices[part]].applyPalette(modules[baseIndices[part]], palette);
        }
        drawFrame(g, state, index, x, y, flip);
    }

    public final void drawFrame(Graphics g, int state, int index, int px, int py, boolean flip)
    {
        int frame = (frameEntries[animStarts[state] + (index << 1)] >> 0) & 0x3ff;
        int frameParts = frameSizes[frame];

        for (int i = 0; i < frameParts; i++)
        {
            int refIndex = frameStarts[frame] + i;
            // Each part reference packs a transform in bits 28 to 30, a moduleRefs index in bits
            // 18 to 27, and 9-bit signed x and y offsets in bits 9 to 17 and 0 to 8.
            int offsIndex = (partRefs[refIndex] >> 18) & 0x3ff;
            int offsx = (partRefs[refIndex] >> 9) & 0x1ff;
            int offsy = (partRefs[refIndex] >> 0) & 0x1ff;
            int trans = (partRefs[refIndex] >> 28) & 0x7;

            // Sign-extend the 9-bit offsets, e.g. 0x1FF becomes -1 while 0x0FF stays 255.
            if ((offsx & 0x100) != 0) { offsx |= 0xfffffe00; }
            if ((offsy & 0x100) != 0) { offsy |= 0xfffffe00; }

            int val = moduleRefs[offsIndex];

            int moduleId = (val >> 16) & 0xffff;
            int moduleFrame = val & 0xffff;

            MapCell mcell = findCell(moduleId);

            // A module id that no part uses is logged and skipped; the rest of the frame still
            // draws.
            if (mcell == null)
            {
                System.out.println(">>Error: drawFrameWithNoSuit(), mlg = null, MLGID = " + moduleId + ", moudleID = " + offsIndex);
                continue;
            }
                        
            // Flipping swaps transforms 0 and 4, and 2 and 5, and sends 1 to 6 and 3 to 7. It then
            // mirrors the x offset, so a part at 10 that is 16 wide moves to -26. Transforms 6 and
            // 7 use the height instead of the width.
            if (flip)
            {
                trans = trans == 0 ? 4 : trans == 4 ? 0 : trans == 2 ? 5 : trans == 5 ? 2 : trans == 1 ? 6 : trans == 3 ? 7 : trans;

                boolean isTall = ( trans == 6 || trans == 7 );

                offsx = -offsx - ( isTall ? mcell.getHeight( moduleFrame ) : mcell.getWidth( moduleFrame ) );
            }

            mcell.draw(g, moduleFrame, px + offsx, py + offsy, Graphics.TOP | Graphics.LEFT, trans);
        }
    }

    /**
     * Finds the part whose base module is moduleId and returns the module currently chosen for it,
     * which may be an alternate.
     */
    private MapCell findCell(int moduleId)
    {
        int part = 0;
        while (part < partCount && baseIndices[part] != moduleId) { part++; }
        if (part == partCount) { return null; }
        return modules[curIndices[part]];
    }

    /**
     * Creates an all-zero default pose on first use and returns a separate copy of it.
     */
    private short[] copyDefaultPose()
    {
        if (defaultIndices == null) { defaultIndices = new short[partCount]; }

        short[] copy = new short[partCount];

        System.arraycopy(defaultIndices, 0, copy, 0, partCount);

        return copy;
    }
    
    public final short[] getFrameRow(byte table, int state, int index)
    {
        int frame = (frameEntries[animStarts[state] + (index << 1)] >> 0) & 0x3ff;

        byte[] frmData = null;
        short[] boxes = null;
        int pos = 0x0;

        switch (table)
        {
        case 1:
            frmData = frameData;
            boxes = bodyBoxes;
            pos = 0x0;
            break;
        case 2:
            frmData = frameData;
            boxes = attackBoxes;
            pos = 0x1;
            break;
        default:
            return null;
        }
     
        // The row byte is read unsigned and multiplied by four to give the box offset, e.g. frame
        // 3 with attack boxes reads frameData[7], and a value of 5 copies attackBoxes[20] to [23].
        int rowOffset = (frmData[ (frame << 1) + pos] & 0xff) << 2;

        if (table == 1) { System.arraycopy(boxes, rowOffset, bodyBoxRow, 0, 4); return bodyBoxRow; }
        if (table == 2) { System.arraycopy(boxes, rowOffset, attackBoxRow, 0, 4); return attackBoxRow; }

        return null;
    }

    public final boolean hasFlag(int state, int index)
    {
        int f;

        f = frameEntries[animStarts[state] + ((index << 1) + 1)];

        if( f != 0 ) { return true; }

        return false;
    }

    /**
     * The four getNibble methods split the flag short into 4-bit fields, lowest first; 0x1234
     * gives 4, 3, 2, 1.
     */
    public final int getNibble0( int state, int index )
    {
        short f = frameEntries[animStarts[state] + ((index << 1) + 1)];

        return f & 0xf;
    }

    public final int getNibble1( int state, int index )
    {
        short f = frameEntries[animStarts[state] + ((index << 1) + 1)];

        return (f & 0xf0) >> 4;
    }

    public final int getNibble2( int state, int index )
    {
        short f = frameEntries[animStarts[state] + ((index << 1) + 1)];

        return (f & 0xf00) >> 8;
    }

    public final int getNibble3( int state, int index )
    {
        short f = frameEntries[animStarts[state] + ((index << 1) + 1)];

        return (f & 0xf000) >> 12;
    }

    /**
     * io_index[0] is the frame index and io_index[1] the ticks spent on it; with a duration of 3
     * the frame changes on the third call, and with 0 or 1 it changes on every call.
     */
    public final void advanceFrame(short state, short[] io_index)
    {
            io_index[1]++;

            int frameDuration = ((frameEntries[animStarts[state] + (io_index[0] << 1)] >> 10) & 0x1f);
            if( io_index[1] < frameDuration ) { return; }

            io_index[1] = 0;
            io_index[0]++;

            int frameLength = animLengths[state];
            if( io_index[0] < frameLength ) { return; }

            if( looping ) { io_index[0] = (short) (frameLength - 1); return; }

            io_index[0] = 0;
    }

    /**
     * Fields are read in a fixed order that must match the stream layout; a count prefixes each
     * table, and frameStarts and animStarts hold one entry more than their counts.
     */
    public static SpriteData readFrom( DataInputStream inputStream ) throws Exception
    {
        SpriteData spr = new SpriteData();

        spr.partCount = inputStream.readShort();
        spr.baseIndices = new short[spr.partCount];
        spr.curIndices = new short[spr.partCount];
        spr.subIndices = new short[spr.partCount][];
        spr.altIndices = new short[spr.partCount][];

        for (int i = 0; i < spr.partCount; i++)
        {
            spr.baseIndices[i] = inputStream.readShort();
            spr.curIndices[i] = spr.baseIndices[i];
        }
        for (int i = 0; i < spr.partCount; i++)
        {
            short val = inputStream.readShort();
            spr.subIndices[i] = new short[val];

            for (int j = 0; j < val; j++)
            {
                spr.subIndices[i][j] = inputStream.readShort();
            }
        }
        
        for (int i = 0; i < spr.partCount; i++)
        {
            byte val = inputStream.readByte();
            spr.altIndices[i] = new short[val];

            for (int j = 0; j < val; j++)
            {
                spr.altIndices[i][j] = inputStream.readShort();
            }
        }
        
        spr.refCount = inputStream.readShort();
        spr.moduleRefs = new int[spr.refCount];
        for (int i = 0; i < spr.refCount; i++) { spr.moduleRefs[i] = inputStream.readInt(); }
        
        spr.frameCount = inputStream.readShort();
        spr.frameData = new byte[spr.frameCount << 1];
        inputStream.readFully(spr.frameData);
        
        spr.frameSizes = new byte[spr.frameCount];
        inputStream.readFully(spr.frameSizes);
        
        spr.frameStarts = new short[spr.frameCount + 1];
        for (int i = 0; i < spr.frameStarts.length; i++) { spr.frameStarts[i] = inputStream.readShort(); }
        
        spr.partRefCount = inputStream.readShort();
        spr.partRefs = new int[spr.partRefCount];
        for (int i = 0; i < spr.partRefCount; i++) { spr.partRefs[i] = inputStream.readInt(); }
        
        spr.animCount = inputStream.readShort();
        spr.animTypes = new byte[spr.animCount];
        inputStream.readFully(spr.animTypes);
        
        spr.animLengths = new byte[spr.animCount];
        inputStream.readFully(spr.animLengths);
        
        spr.animStarts = new short[spr.animCount + 1];
        for (int i = 0; i < spr.animStarts.length; i++) { spr.animStarts[i] = inputStream.readShort(); }
        
        spr.animFrameCount = inputStream.readShort();
        spr.frameEntries = new short[spr.animFrameCount << 1];
        for (int i = 0; i < spr.frameEntries.length; i++) { spr.frameEntries[i] = inputStream.readShort(); }
        
        spr.bodyBoxCount = inputStream.readShort();
        spr.attackBoxCount = inputStream.readShort();
        spr.bodyBoxes = new short[spr.bodyBoxCount << 2];
        spr.attackBoxes = new short[spr.attackBoxCount << 2];
        for (int i = 0; i < spr.bodyBoxes.length; i++) { spr.bodyBoxes[i] = inputStream.readShort(); }
        for (int i = 0; i < spr.attackBoxes.length; i++) { spr.attackBoxes[i] = inputStream.readShort(); }
        
        spr.extraCount = inputStream.readShort();
        spr.extraData = new byte[spr.extraCount * 5];
        inputStream.readFully(spr.extraData);
        
        spr.copyDefaultPose();
        
        return spr;
    }

    /**
     * Sets one bit per module used by any part, base or alternate, with 64 ids per long; e.g. id
     * 70 sets bit 6 of refs[1], so refs must reach the highest id.
     */
    public final void markReferenced(long[] refs)
    {
        for (int part = 0; part < baseIndices.length; part++)
        {
            int moduleID = baseIndices[part];
            refs[moduleID / 64] |= (1L << (moduleID % 64));

            for (int j = 0; j < altIndices[part].length; j++)
            {
                moduleID = altIndices[part][j];
                refs[moduleID / 64] |= (1L << (moduleID % 64));
            }
        }
    }

    /**
     * Drops the frame and animation tables but keeps the part indices, so markReferenced still
     * works while drawFrame, getFrameRow and advanceFrame read tables this nulls.
     */
    public final void clearData()
    {
        moduleRefs = null;
        frameData = null;
        frameSizes = null;
        partRefs = null;
        animTypes = null;
        animLengths = null;
        frameEntries = null;
        bodyBoxes = null;
        attackBoxes = null;
        extraData = null;
    }
}

import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil
{

    public static final Image loadImage(String name)
    {
        Image image = null;

        try
        {
			image = Image.createImage( "/bin/" + name + ".png" );
        }
        catch ( Exception e ) { }

        return image;
	}

    public static Random random = new Random();

    // Returns an integer between 'min' and 'max'
    public static int randomInt(int min, int max)
    {
      return ( Math.abs(random.nextInt()) % ((max - min) + 1) ) + min;
    }
    
    // Returns an angle in the range [0, 256) based on the given x and y values
    public static int angle(int x, int y)
    {
        if (x == 0 && y == 0) { return 0; }

        int a = 0;
        int rx = x >= 0 ? x : -x;// absolute value of x
        int ry = y >= 0 ? y : -y;// absolute value of y

        // Look up the ratio of the smaller to the larger component in arcTable
        // to find the approximate angle
        if (rx >= ry)
        { 
            a = findAngleIndex((ry << 12) / rx); 
        }
        else
        { 
            a = 64 - findAngleIndex((rx << 12) / ry);
        }

        // Map the first-quadrant angle onto the quadrant given by the signs of x and y
        if (x >= 0) 
        {
            if(y >= 0)
                return a;
            else
                return 256 - a;
        } 
        else 
        {
            if(y >= 0)
                return 128 - a;
            else
                return 128 + a;
        }
    }

    // Searches the arcTable for the index occupying the value closest to ratio and returns it
    private static int findAngleIndex(int ratio)
    {
        int lo, hi, m, step;

        lo = 0; hi = 32; m = 16; step = 16;

        // Binary search
        for (;;)
        {
            if (step <= 0) { break; }

            step >>= 1;

            if (Tables.arcTable[m] > ratio) { hi = m; m -= step; }
            else { lo = m; m += step; }
        }

        if ((Tables.arcTable[hi] - ratio) < (ratio - Tables.arcTable[lo]))
        {
            return hi;
        }
        else
        {
            return lo;
        }
    }

    public static int cosScaled(int scale, int angle)
    {
        int a;
    
        a = angle >= 128 ? 256 - angle : angle;
        a = a > 64 ? 128 - a : a;
        
        a = (scale * Tables.cosTable[a]) >> 12;
        a = (angle > 64 && angle < 192) ? -a : a;
        
        return a;
    }

    public static int sinScaled(int scale, int angle)
    {
        int a;

        a = angle >= 128 ? 256 - angle : angle;
        a = a > 64 ? 128 - a : a;
        a = (scale * Tables.sinTable[a]) >> 12;
        
        return (angle <= 128) ? a : -a;
    }

    public static int approxMagnitude(int x, int y)
    {
        int max, min;

        x = x >= 0 ? x : -x;
        y = y >= 0 ? y : -y;
        max = x > y ? x : y;
        min = x > y ? y : x;
        return max + min - (min >> 1) - (min >> 2) + (min >> 3);
    }
    
    // Returns true if a and b overlap or false if not
    public static boolean intersects(short[] a, short[] b)
    {
        if (a[0] == a[2] || b[0] == b[2]) { return false; }
        if (a[0] > b[2]) { return false; }
        if (a[2] < b[0]) { return false; }
        if (a[1] > b[3]) { return false; }
        if (a[3] < b[1]) { return false; }
        
        return true;
    }
    
    public static final void offsetRect(short[] rect, int x, int y)
    {
      rect[0] += x;
      rect[2] += x;
      rect[1] += y;
      rect[3] += y;
    }

    // Reads a big endian signed integer from the byte array a at offset offs and with a size of 1 (byte), 2 (short) or 4 (int)
    public static final int readIntBE(byte[] a, int offs, int size)
    { 
        int value = 0;
        int shift = 0;

        for(int i = size - 1; i >= 0; i--)
        {
            shift = ((size - 1 - i) << 3);
            value |= (a[offs + i] << shift) & (0xff << shift);
        }

        switch (size)
        {
        case 1: value = (byte)value; break;
        case 2: value = (short)value; break;
        }

        return value; 
    }
    
    private static int scrollOffset = 0;
    private static String scrollText = "";
    
    // Draws a string at x, y clipped to the given area and scrolls it horizontally
    public static final void drawScrollingText(Graphics g, String s, int x, int y, int width, int height)
    {
        if(s == null || s == "") { return; }

        if(!scrollText.equals(s))
        {
            scrollOffset = 0;
            scrollText = s;
        }

        // Scrolling speed (6)
        int speed = 6;

        // Set clipping rectangle to only fill the available space,
        // leaving a small margin at the right edge
        g.setClip( x, y, width - 3, height );

        // Draw the text
        g.drawString( s, x - scrollOffset, y, Graphics.TOP | Graphics.LEFT);

        // Adjust text scrolling offset
        scrollOffset += speed;
        if (scrollOffset > Tables.font.stringWidth(s))
        {
            scrollOffset = -width;
        }

        // Reset clipping rectangle to default
        g.setClip(0, 0, 240, 320);
    }

    // Draw a gradient inside rect from startColor to endColor horizontally or vertically
    public static final void drawGradient(Graphics g, int[] rect, int startColor, int endColor, boolean vertical)
    {
        int lines;      // Number of lines to draw
        int step;       // lines to draw per iteration
        int steps;      // number of steps to draw

        int alpha = 1024;   // from 0 - 1024

        int sa = (startColor >> 24) & 0xff;
        int sr = (startColor >> 16) & 0xff;
        int sg = (startColor >>  8) & 0xff;
        int sb = (startColor >>  0) & 0xff;

        int ea = (endColor >> 24) & 0xff;
        int er = (endColor >> 16) & 0xff;
        int eg = (endColor >>  8) & 0xff;
        int eb = (endColor >>  0) & 0xff;

        // Start at the left edge of the screen and at the top of rect
        int x = 0;
        int y = rect[2];

        // Calculate number of lines to draw
        lines = vertical ? rect[4] : 240;

        // Limit the number of lines to draw / iteration
        step = 1;

        // Calculate number of steps to draw
        steps = lines / step;

        // Alpha range covered by each line
        int divisor = 1024 / steps;

        // Alpha decrement per line
        int alphaStep = divisor / 6;
        if (alphaStep <= 0) { alphaStep = 1; }

        // Draw gradient lines
        for (int i = 0; i < steps; i++)
        {
            sa = ((sa - ea) * alpha + (ea << 10)) >> 10;
            sr = ((sr - er) * alpha + (er << 10)) >> 10;
            sg = ((sg - eg) * alpha + (eg << 10)) >> 10;
            sb = ((sb - eb) * alpha + (eb << 10)) >> 10;
            
            int color = ((sa << 24) & 0xff000000) | ((sr << 16) & 0x00ff0000) | ((sg << 8) & 0x0000ff00) | ((sb) & 0xff);
            
            g.setColor( color );
            
            g.fillRect(x, y, vertical ? 240 : 1, vertical ? 1 : rect[4]);

            // Adjust gradient for next color selection
            if (alpha > 0) { alpha -= alphaStep; }

            // Adjust line offset
            if (vertical) { y++; }
            else { x++; }
        }
    }

    // Draws the sw x sh region at sx, sy of img at dx, dy
    public static void drawImageClipped(Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy)
    {
        // Position the image so that its region at sx, sy lands on dx, dy
        int offx = dx - sx;
        int offy = dy - sy;
        
        // Set clipping rectangle
        g.setClip(dx, dy, sw, sh);
        
        // Draw image using the offset into the source image
        g.drawImage(img, offx, offy, 0);
        
        // Reset clipping rectangle
        g.setClip( 0, 0, 240, 320 );
    }

    // Draws a string with an outline
    public static final void drawOutlinedString(Graphics g, String s, int x, int y, int mode, int color, int outline)
    {
        int originalColor = g.getColor();
        
        if(mode == (Graphics.BASELINE | Graphics.HCENTER))
        {
            y += Tables.fontHeight;
        }
        
        // Draw text outline
        g.setColor( outline );
        g.drawString(s, x - 1, y, mode);
        g.drawString(s, x + 1, y, mode);
        g.drawString(s, x, y - 1, mode);
        g.drawString(s, x, y + 1, mode);

        // Draw text with normal color
        g.setColor( color );
        g.drawString(s, x, y, mode);

        // Reset color to prev text color
        g.setColor( originalColor );
    }

    // Makes dest a union between dest and src
    public static void unionRect( short[] dest, short[] src )
    {
        dest[0] = dest[0] < src[0] ? dest[0] : src[0]; // left
        dest[1] = dest[1] < src[1] ? dest[1] : src[1]; // top
        dest[2] = dest[2] > src[2] ? dest[2] : src[2]; // right
        dest[3] = dest[3] > src[3] ? dest[3] : src[3]; // bottom
    }

    public static final void writeShortArray(short[] array, DataOutputStream stream) throws Exception
    {
        int shortArrayLen = array.length;
        
        stream.writeShort(shortArrayLen);

        for (int i = 0; i < shortArrayLen; i++)
        {
            stream.writeShort(array[i]);
        }
    }
    
}

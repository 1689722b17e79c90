/*
 * Holds the game's fixed tables: the text font and its metrics, the soft-key labels, the loading-bar
 * and marquee steps, and the trigonometry tables DrawUtil uses (4096 = 1.0, 256 angle units per turn).
 */
import javax.microedition.lcdui.Font;

public final class Tables
{
    // Sine and cosine of i * 2pi/256 for i = 0..64 (one quarter turn), scaled by 4096
    public static final short[] sinTable = new short[65];
    public static final short[] cosTable = new short[65];

    // Tangent of i * 2pi/256 for i = 0..32 (up to 45 degrees), scaled by 4096; DrawUtil.angle
    // searches it to invert the tangent
    public static final short[] arcTable = new short[33];

    public static final Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    // The font all game text is drawn and measured in
    public static final Font font = fontMedium;

    // Metrics of font; the defaults stand when no device is there to measure it (plain JVM tests)
    public static int fontHeight = 16;          // font.getHeight()
    public static int lineHeight = 20;          // distance between text lines, at least 20
    public static int charWidth = 12;           // width of one full-width (CJK) character
    public static int baselineOffset = 4;       // vertical centre -> baseline, for BASELINE|HCENTER

    // Left / right soft-key labels: confirm, back
    public static final String[] labels = { "\u786e\u5b9a", "\u8fd4\u56de" };

    // Loading bar growth per frame, in percent
    public static final int loadStep = 5;

    // Marquee text moves scrollSpeed / 5 pixels per frame
    public static final int scrollSpeed = 10;

    static
    {
        for (int i = 0; i <= 64; i++)
        {
            sinTable[i] = (short) (Math.sin(i * Math.PI / 128) * 4096 + 0.5);
            cosTable[64 - i] = sinTable[i];
        }
        for (int i = 0; i <= 32; i++)
        {
            arcTable[i] = (short) (Math.tan(i * Math.PI / 128) * 4096 + 0.5);
        }

        try
        {
            fontHeight = font.getHeight();
            if (fontHeight + 2 > lineHeight) { lineHeight = fontHeight + 2; }
            charWidth = font.charWidth('\u6c49');
            baselineOffset = font.getBaselinePosition() - (fontHeight >> 1);
        }
        catch (Exception e) { }
    }
}

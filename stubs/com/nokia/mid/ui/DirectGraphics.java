/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics); not part of this game's code.
 * Only the members the game calls. Colours are 0xAARRGGBB; manipulation is 0, 90, 180 or 270
 * (counter-clockwise degrees), FLIP_HORIZONTAL (8192), FLIP_VERTICAL (16384), or
 * FLIP_HORIZONTAL combined with 90 or 270.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	void drawImage(Image img, int x, int y, int anchor, int manipulation);

	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

	void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}

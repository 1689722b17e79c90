/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.FullCanvas); not part of this game's code.
 * A Canvas that covers the whole screen, built on MIDP 2's setFullScreenMode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}

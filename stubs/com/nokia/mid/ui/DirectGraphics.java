// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves:
// only what the game calls, drawn through MIDP 2.0's own Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	public final static int FLIP_HORIZONTAL = 0x2000;

	public void drawImage(Image img, int x, int y, int anchor, int manipulation);
}

// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves:
// only what the game calls, drawn through MIDP 2.0's own Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
	public final static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				if (anchor == 0) {
					anchor = Graphics.TOP | Graphics.LEFT;
				}
				if (manipulation == FLIP_HORIZONTAL) {
					g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
				} else {
					g.drawImage(img, x, y, anchor);
				}
			}
		};
	}
}

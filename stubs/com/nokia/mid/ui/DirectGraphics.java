/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. It holds only
 * what the game calls; DirectUtils draws through MIDP 2.0's Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
	int FLIP_HORIZONTAL = 1;

	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}

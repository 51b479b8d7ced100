/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: a DirectGraphics
 * that draws through MIDP 2.0's Graphics, mirrored with drawRegion for FLIP_HORIZONTAL.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void drawImage(Image image, int x, int y, int anchor, int manipulation)
			{
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
						manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
			}
		};
	}
}

import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it starts the canvas and holds the images, the sound and the layout tables that
 * GameView and Customer read.
 */
public class RestaurantGame extends MIDlet
{
	static Random random = new Random();
	// the payment sound
	static byte[] paymentSound;
	// six sprite sets of six frames: front, side, back, sitting, sleeping, waving
	static Image[][] spriteSets;
	RestaurantCanvas canvas;

	/**
	 * Per room, rows {id, x, y, placed}: the object placed with its anchor at (x, y).
	 */
	static byte[][][] roomLayoutSets =
	{
		{ {12, 13, 3, 0}, {4, 3, 13, 0}, {23, 10, 10, 0}, {8, 7, 12, 0} },
		{ {22, 17, 8, 0}, {2, 8, 17, 0} },
		{ {4, 3, 20, 0}, {2, 14, 25, 0}, {8, 15, 28, 0}, {23, 24, 26, 0} }
	};
	/**
	 * Per room, rows {tile, x, y, anchorX, anchorY, status}: the seats of the table anchored at
	 * (anchorX, anchorY).
	 */
	static byte[][][] furnitureLayoutSets =
	{
		{ {24, 9, 8, 10, 10, 0}, {10, 10, 11, 10, 10, 0}, {20, 8, 10, 10, 10, 0}, {18, 11, 9, 10, 10, 0},
		  {24, 6, 11, 7, 12, 0}, {10, 7, 13, 7, 12, 0} },
		{ {24, 16, 5, 17, 8, 0}, {10, 16, 9, 17, 8, 0}, {20, 14, 7, 17, 8, 0}, {18, 18, 7, 17, 8, 0},
		  {18, 9, 16, 8, 17, 0}, {20, 7, 17, 8, 17, 0} },
		{ {18, 15, 24, 14, 25, 0}, {20, 13, 25, 14, 25, 0}, {24, 14, 27, 15, 28, 0}, {10, 15, 29, 15, 28, 0},
		  {24, 23, 24, 24, 26, 0}, {10, 24, 27, 24, 26, 0}, {20, 22, 26, 24, 26, 0}, {18, 25, 25, 24, 26, 0} }
	};
	/**
	 * Per room, rows {walkX, walkY, seatX, seatY, seatTile}: the free cell a customer walks to for
	 * that seat.
	 */
	static byte[][][] mapLayoutSets =
	{
		{ {9, 7, 9, 8, 24}, {10, 12, 10, 11, 10}, {7, 10, 8, 10, 20}, {12, 9, 11, 9, 18},
		  {6, 10, 6, 11, 24}, {8, 13, 7, 13, 10} },
		{ {16, 4, 16, 5, 24}, {16, 10, 16, 9, 10}, {13, 7, 14, 7, 20}, {19, 7, 18, 7, 18},
		  {10, 16, 9, 16, 18}, {6, 17, 7, 17, 20} },
		{ {16, 24, 15, 24, 18}, {12, 25, 13, 25, 20}, {14, 26, 14, 27, 24}, {16, 29, 15, 29, 10},
		  {23, 23, 23, 24, 24}, {24, 28, 24, 27, 10}, {21, 26, 22, 26, 20}, {26, 25, 25, 25, 18} }
	};
	/**
	 * Rows {id, partner}: the id is drawn as its partner's image mirrored.
	 */
	static byte[][] mirroredImageIds = { {18, 10}, {24, 20}, {48, 50}, {44, 46}, {47, 49}, {43, 45}, {28, 6} };
	/**
	 * Rows {id, job, busy}: job 2 is a waiter.
	 */
	static byte[][] staffStats = { {0, 2, 1}, {1, 2, 0} };

	protected void startApp()
	{
		if (canvas == null)
		{
			paymentSound = readResource("/d.wav");
			spriteSets = new Image[6][6];
			for (int i = 0; i < 36; i++)
				spriteSets[i / 6][i % 6] = getImage("c", String.valueOf(i));
			String level = getAppProperty("Level");
			canvas = new RestaurantCanvas(level == null ? 0 : Integer.parseInt(level));
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
		canvas.paused = false;
	}

	protected void pauseApp()
	{
		canvas.paused = true;
	}

	protected void destroyApp(boolean unconditional)
	{
		canvas.running = false;
	}

	static int randomInt(int n)
	{
		return random.nextInt(n);
	}

	static Image getImage(String folder, String name)
	{
		try
		{
			return Image.createImage("/" + folder + "/" + name + ".png");
		} catch (IOException e)
		{
			throw new RuntimeException(folder + "/" + name + ".png: " + e);
		}
	}

	static byte[] readResource(String name)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			InputStream in = RestaurantGame.class.getResourceAsStream(name);
			for (int b = in.read(); b != -1; b = in.read())
				out.write(b);
			in.close();
		} catch (IOException e)
		{
			throw new RuntimeException(name + ": " + e);
		}
		return out.toByteArray();
	}

	// Draws a region of the image; every caller passes manipulation -1, none.
	static void drawClippedImage(Graphics g, DirectGraphics dg, int x, int y, Image image, int srcX, int srcY,
			int width, int height, int manipulation)
	{
		g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// Plays the sound once (or looped) at volume 0-255; a device that can't play stays silent.
	static void playSound(byte id, byte[] data, boolean loop, int volume)
	{
		try
		{
			Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
			player.realize();
			player.setLoopCount(loop ? -1 : 1);
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null)
				control.setLevel(volume * 100 / 255);
			player.start();
		} catch (Exception e)
		{
			// no sound on this device
		}
	}
}

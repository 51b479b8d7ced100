import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator headless, once for the JVM, and gives its canvas.
 */
class Game
{
	interface Condition
	{
		boolean holds();
	}

	static RestaurantCanvas canvas;

	// The options are MicroEmulator's, such as --propertiesjad level2.jad for the Level property.
	static synchronized RestaurantCanvas start(String... options) throws InterruptedException
	{
		if (canvas == null)
		{
			List<String> args = new ArrayList<>(Arrays.asList(options));
			args.addAll(Arrays.asList("--appclassloader", "system", "RestaurantGame"));
			Headless.main(args.toArray(new String[0]));
			waitFor(20, () -> {
				MIDlet midlet = MIDletBridge.getCurrentMIDlet();
				return midlet != null && Display.getDisplay(midlet).getCurrent() instanceof RestaurantCanvas;
			});
			canvas = (RestaurantCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
		return canvas;
	}

	// Starts the game and ends its loop, so that a test alone drives the state.
	static RestaurantCanvas stopped() throws InterruptedException
	{
		start().running = false;
		Thread.sleep(200);
		return canvas;
	}

	// Paints the canvas and tells whether the map covers most of the screen's background.
	static boolean showsTheMap()
	{
		int width = canvas.getWidth(), height = canvas.getHeight();
		Image screen = Image.createImage(width, height);
		canvas.paint(screen.getGraphics());
		int[] pixels = new int[width * height];
		screen.getRGB(pixels, 0, width, 0, 0, width, height);
		int background = 0;
		for (int pixel : pixels)
			if ((pixel & 0xffffff) == 0x520000)
				background++;
		return background < pixels.length / 2;
	}

	// Follows a customer's moves from (x, y) over free cells and gives the cells it passes;
	// the customer then stands on the last one.
	static Set<String> walk(Customer customer, int x, int y)
	{
		Set<String> cells = new HashSet<>();
		for (byte direction : customer.moveScript)
		{
			x += PathFinder.colDelta[direction - 1];
			y += PathFinder.rowDelta[direction - 1];
			assertEquals("blocked cell " + x + "," + y, 0, GameView.blocked[x][y]);
			cells.add(x + "," + y);
		}
		customer.setTileAt(x, y);
		return cells;
	}

	static boolean waitFor(int seconds, Condition condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
		return true;
	}
}

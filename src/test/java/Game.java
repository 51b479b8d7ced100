import javax.microedition.lcdui.Display;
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

	static synchronized RestaurantCanvas start() throws InterruptedException
	{
		if (canvas == null)
		{
			Headless.main(new String[] {"--appclassloader", "system", "RestaurantGame"});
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

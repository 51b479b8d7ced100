/*
 * Runs against the one MIDlet that Game.start launches for the JVM, with its game loop live, so
 * each test steers the shared canvas by writing its fields and then polls with Game.waitFor until
 * the loop's effect shows. The clock test forces hour 22 and then tick 299, so the loop's next
 * tick rolls the hour to 23 and calls newDay. The pause test goes through MicroEmulator's
 * MIDletAccess, and the characters test reads sprite slots 0 to 5.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The day's clock, closing, pause and the characters updateCharacters brings, in the MIDlet
 * running headless.
 */
public class DayTest
{
	static RestaurantCanvas canvas;

	@BeforeClass
	public static void startGame() throws InterruptedException
	{
		canvas = Game.start();
	}

	static Set<Customer> customers()
	{
		// Slots 8 to 19 hold the customers. Empty slots put null into the set, so containsAll
		// fails only if a customer object appears that was not there before.
		return new HashSet<>(Arrays.asList(canvas.view.sprites).subList(8, 20));
	}

	static String positions()
	{
		StringBuilder text = new StringBuilder();
		// Writes one "x,y" pair per filled slot, so two equal strings mean no sprite changed its
		// pixel position.
		for (Customer sprite : canvas.view.sprites)
			if (sprite != null)
				text.append(sprite.pixelX).append(',').append(sprite.pixelY).append(' ');
		return text.toString();
	}

	@Test
	public void noOneComesInFromTwentyTwoAndAtTwentyThreeTheNextDayOpens() throws InterruptedException
	{
		// Tick 0 of hour 22 means the 4 s sleep, about 80 ticks of 50 ms, stays well short of the
		// 300 ticks that end the hour.
		canvas.clock[1] = 0;
		canvas.clock[2] = 22;
		Set<Customer> inside = customers();
		Thread.sleep(4000);
		assertTrue("no one new", inside.containsAll(customers()));

		GameView today = canvas.view;
		int day = canvas.dayCounter;
		// newDay leaves money alone, so the 1000 added here must still be there after the day
		// turns.
		canvas.money += 1000;
		// The next unpaused tick makes 300, which resets the tick and raises the hour to 23, so
		// run increments dayCounter and calls newDay, which builds a new view.
		canvas.clock[1] = 299;
		assertTrue(Game.waitFor(20, () -> canvas.view != today));
		assertEquals(10, canvas.clock[2]);
		assertEquals(day + 1, canvas.dayCounter);
		assertTrue(canvas.money >= 1000);
		assertArrayEquals(new int[] {12, 4, 4}, Customer.remainingMoves);
		// newDay sets the pool to 12 × dayCounter after the increment; for example, day 6 gives
		// 72.
		assertEquals(12 * canvas.dayCounter, canvas.stats[2][0]);
		assertTrue("the staff are back", Game.waitFor(5, () -> canvas.view.sprites[0] != null));
		assertTrue("customers come again", Game.waitFor(20, () -> canvas.view.countSprites(5) > 0));
	}

	@Test
	public void nothingMovesWhilePaused() throws Exception
	{
		// pauseApp sets canvas.paused, so run stops counting ticks; the 200 ms sleep lets a tick
		// already under way finish before the snapshot.
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		access.pauseApp();
		Thread.sleep(200);
		String before = positions();
		int[] clock = canvas.clock.clone();
		Thread.sleep(1500);
		assertEquals(before, positions());
		assertArrayEquals(clock, canvas.clock);
		// startApp finds the canvas already made, so it only clears paused.
		access.startApp();
		assertTrue(Game.waitFor(10, () -> !positions().equals(before)));
	}

	@Test
	public void theStaffHelpersAndVisitorComeInAndTheVisitorLeavesByTheDoor() throws InterruptedException
	{
		canvas.gameOver = true;
		assertTrue(Game.waitFor(5, () -> canvas.view.sprites[4] != null));
		Customer visitor = canvas.view.sprites[4];
		assertEquals(2, visitor.behaviorType);
		assertEquals(5, canvas.view.sprites[5].behaviorType);
		// Counts behaviour types over the waiter slots. The default flags[2] of 5 gives (5 − 1) /
		// 4 + 1 = 2 slots, one for the busy row of staffStats (type 4) and one for the free row
		// (type 3).
		int[] waiters = new int[5];
		for (int i = 0; i < 4; i++)
			if (canvas.view.sprites[i] != null)
				waiters[canvas.view.sprites[i].behaviorType]++;
		assertArrayEquals(new int[] {0, 0, 0, 1, 1}, waiters);

		// Waits until slot 4 holds another object; the old visitor keeps its last state and cell,
		// which are checked against the door cell (5, 1).
		assertTrue("goes home", Game.waitFor(120, () -> canvas.view.sprites[4] != visitor));
		assertEquals(8, visitor.state);
		assertEquals(5, visitor.tileRow);
		assertEquals(1, visitor.tileCol);
	}
}

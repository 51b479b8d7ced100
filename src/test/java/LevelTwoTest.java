/*
 * Runs level 2 with the loop live and follows one customer, and the waiter who serves it, by
 * polling their cells every 20 ms. It picks a customer in state 2 bound for room 2 at step 0 and
 * records its cells until it reaches state 3. It then waits for a waiter in state 9 whose
 * targetIndex is that slot and files the waiter's cells as going in or coming out. The customer
 * must then show its bubble and leave its slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Level 2 and its annex, in the MIDlet running headless.
 */
public class LevelTwoTest
{
	static RestaurantCanvas canvas;

	@BeforeClass
	public static void startGame() throws InterruptedException
	{
		canvas = Game.start("--propertiesjad", "level2.jad");
	}

	@Test
	public void startsAtLevelTwoShowingTheAnnexWithItsTwoOpenings()
	{
		assertEquals(2, canvas.level);
		// The 30-cell map with the annex's edge tiles. The two openings at 11,21 and 20,21 must be
		// unblocked.
		assertEquals(30, GameView.tiles.length);
		assertEquals(6, GameView.tiles[15][21]);
		assertEquals(28, GameView.tiles[10][25]);
		assertEquals(28, GameView.tiles[18][25]);
		assertEquals(15, GameView.tiles[12][21]);
		assertEquals(15, GameView.tiles[21][21]);
		assertEquals(0, GameView.blocked[11][21]);
		assertEquals(0, GameView.blocked[20][21]);
		assertTrue(Game.showsTheMap());
	}

	static boolean entry(Set<String> cells)
	{
		return cells.contains("11,21") || cells.contains("20,21");
	}

	@Test
	public void aCustomerAndItsWaiterGoInAndOutOfTheAnnexThroughItsOpenings() throws InterruptedException
	{
		// The one-element array lets the lambda hand back the slot it finds; it stays at −1 until
		// a match, and if several slots match, the last one wins.
		int[] slot = {-1};
		assertTrue(Game.waitFor(120, () -> {
			for (int i = 8; i < 20; i++)
				if (canvas.view.sprites[i] != null && canvas.view.sprites[i].state == 2
						&& canvas.view.sprites[i].room == 2 && canvas.view.sprites[i].stepIndex == 0)
					slot[0] = i;
			return slot[0] != -1;
		}));
		Customer customer = canvas.view.sprites[slot[0]];
		Set<String> walked = new HashSet<>();
		assertTrue("sits in the annex", Game.waitFor(60, () -> {
			walked.add(customer.tileRow + "," + customer.tileCol);
			return customer.state == 3;
		}));
		assertTrue("came in through an opening", entry(walked));

		Customer[] waiter = new Customer[1];
		assertTrue("a waiter comes", Game.waitFor(180, () -> {
			for (int i = 0; i < 4; i++)
				if (canvas.view.sprites[i] != null && canvas.view.sprites[i].state == 9
						&& canvas.view.sprites[i].targetIndex == slot[0])
					waiter[0] = canvas.view.sprites[i];
			return waiter[0] != null;
		}));
		Set<String> in = new HashSet<>(), out = new HashSet<>();
		// Cells seen while the waiter is in state 7 count as the way out, all others as the way
		// in, until the customer becomes visible again.
		assertTrue("serves", Game.waitFor(60, () -> {
			(waiter[0].state == 7 ? out : in).add(waiter[0].tileRow + "," + waiter[0].tileCol);
			return customer.visible;
		}));
		assertTrue("the waiter went in", entry(in));
		assertTrue("and out", entry(out));
		assertTrue("pays", Game.waitFor(60, () -> customer.showBubble));
		assertTrue("leaves", Game.waitFor(60, () -> canvas.view.sprites[slot[0]] != customer));
	}
}

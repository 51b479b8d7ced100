/*
 * Starts the game as a player would, at level 0 with the loop live, and waits on the shared canvas
 * for each job to show: the door tile at (6, 0) turning 33 and then 32, a customer in slots 8 to
 * 19 paying and leaving by (5, 1), a waiter in slots 0 to 3 serving a seated customer, and FIRE
 * flipping the moods. Game.waitFor returns false on timeout, so the assertTrue around each wait
 * fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs, through the MIDlet running headless as a player starts it.
 */
public class RestaurantGameTest
{
	static RestaurantCanvas canvas;

	@BeforeClass
	public static void startGame() throws InterruptedException
	{
		canvas = Game.start();
	}

	static boolean inGame(Customer customer)
	{
		// Compares by identity, so a slot refilled with a new Customer does not count as the old
		// one.
		for (Customer sprite : canvas.view.sprites)
			if (sprite == customer)
				return true;
		return false;
	}

	@Test
	public void startsAtLevelZeroShowingTheMapAndTheDoorLetsCustomersIn() throws InterruptedException
	{
		assertEquals(0, canvas.level);
		for (byte[] seat : RestaurantGame.furnitureLayoutSets[0])
			assertNotEquals(0, seat[5]);
		assertTrue(Game.showsTheMap());

		assertTrue("the door opens", Game.waitFor(20, () -> GameView.tiles[6][0] == 33));
		assertTrue("and closes", Game.waitFor(20, () -> GameView.tiles[6][0] == 32));
	}

	@Test
	public void aCustomersVisitEndsInPaymentAndTheCustomerLeaves() throws InterruptedException
	{
		Customer[] paying = new Customer[1];
		assertTrue(Game.waitFor(120, () -> {
			for (int i = 8; i < 20; i++)
			{
				Customer sprite = canvas.view.sprites[i];
				// State 12 with a positive pendingBonus marks a customer with payment still due;
				// the last match found wins.
				if (sprite != null && sprite.state == 12 && sprite.pendingBonus > 0)
					paying[0] = sprite;
			}
			return paying[0] != null;
		}));
		Customer customer = paying[0];
		int before = canvas.money, bonus = customer.pendingBonus;
		assertTrue("pays with the bubble", Game.waitFor(30, () -> customer.showBubble));
		assertEquals(4, customer.tileCol);
		assertTrue(customer.tileRow >= 10 && customer.tileRow <= 13);
		// "At least" leaves room for other customers paying in the same moment.
		assertTrue(canvas.money >= before + bonus);
		assertTrue("walks out", Game.waitFor(30, () -> !inGame(customer)));
		// The object keeps its last cell after it leaves the slots, here the door cell.
		assertEquals(5, customer.tileRow);
		assertEquals(1, customer.tileCol);
	}

	@Test
	public void aWaiterServesASeatedCustomer() throws InterruptedException
	{
		Customer[] pair = new Customer[2];
		assertTrue(Game.waitFor(120, () -> {
			for (int i = 0; i < 4; i++)
			{
				Customer waiter = canvas.view.sprites[i];
				// A targetIndex of 8 or more points into the customer slots, so it can index
				// sprites directly.
				if (waiter != null && waiter.state == 9 && waiter.targetIndex >= 8)
				{
					pair[0] = waiter;
					pair[1] = canvas.view.sprites[waiter.targetIndex];
				}
			}
			return pair[0] != null;
		}));
		Customer waiter = pair[0], customer = pair[1];
		// The seat cell is read before the customer leaves it. Afterwards the tile must be one of
		// the four seat tiles 10, 18, 20 or 24 found in column 0 of furnitureLayoutSets.
		int x = customer.cellRow, y = customer.cellCol;
		assertEquals(3, customer.state);
		assertTrue("goes to the booth", Game.waitFor(30, () -> waiter.state == 7));
		assertTrue("and back", Game.waitFor(30, () -> waiter.state == 6));
		assertTrue("the customer leaves the seat", Game.waitFor(60, () -> customer.visible && customer.state >= 11));
		byte tile = GameView.tiles[x][y];
		assertTrue("the seat is free again", tile == 10 || tile == 18 || tile == 20 || tile == 24);
	}

	@Test
	public void fireTogglesTheMoods()
	{
		boolean shown = Customer.highlightEnabled;
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		assertEquals(!shown, Customer.highlightEnabled);
		// keyPressed reacts to FIRE alone, so LEFT leaves the flag as it is; the second FIRE
		// restores the starting value for the other tests.
		canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
		assertEquals(!shown, Customer.highlightEnabled);
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		assertEquals(shown, Customer.highlightEnabled);
	}
}

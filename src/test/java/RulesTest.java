/*
 * Checks the rules with the loop stopped, building a fresh GameView before each test and driving
 * Customer and PathFinder by hand. The tests overwrite shared statics: GameView's grids,
 * Customer.remainingMoves, seat status in furnitureLayoutSets, staffStats and the canvas flags.
 * Only the waiter-slot test puts its values back, so later tests in the same JVM see whatever was
 * left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on a fresh level with the game loop stopped.
 */
public class RulesTest
{
	static RestaurantCanvas canvas;
	GameView view;

	@BeforeClass
	public static void startGame() throws InterruptedException
	{
		canvas = Game.stopped();
	}

	@Before
	public void newLevel()
	{
		view = new GameView(canvas, canvas.getWidth(), canvas.getHeight());
	}

	@Test(timeout = 10000)
	public void pathGoesRoundAnObstacleAndEndsWhereThereIsNone()
	{
		// An 8 × 8 grid with a wall at x 4 over y 0 to 5 leaves y 6 and 7 open, so the path from
		// (2, 2) to (6, 2) must go round.
		GameView.tiles = new byte[8][8];
		GameView.blocked = new byte[8][8];
		for (int y = 0; y < 6; y++)
			GameView.blocked[4][y] = 1;
		Customer customer = new Customer(view, (byte) 3);
		customer.setTileAt(2, 2);
		view.pathFinder.start(view, customer, 6, 2);
		view.pathFinder.search();
		Game.walk(customer, 2, 2);
		assertArrayEquals(new int[] {6, 2}, new int[] {customer.tileRow, customer.tileCol});

		// Closing y 6 and 7 seals the wall. moveScript is cleared first, so the null afterwards
		// shows that the search set no path, not that an old one stayed; the timeout stops a
		// search that never ends.
		GameView.blocked[4][6] = 1;
		GameView.blocked[4][7] = 1;
		customer.moveScript = null;
		customer.setTileAt(2, 2);
		view.pathFinder.start(view, customer, 6, 2);
		view.pathFinder.search();
		assertNull(customer.moveScript);
	}

	@Test
	public void aSeatIsReservedOnceAndReleasedWhenItsCustomerLeaves()
	{
		// Two seat quotas and a pool of 100 make the first customer take a share and the second,
		// the last, take the rest.
		Customer.remainingMoves = new int[] {2, 0, 0};
		canvas.stats[2][0] = 100;
		Customer first = new Customer(view, (byte) 0), second = new Customer(view, (byte) 0);
		first.planRandomMove();
		second.planRandomMove();
		assertEquals(2, first.state);
		assertEquals(2, second.state);
		assertNotEquals(first.slotIndex, second.slotIndex);
		byte[] seat = RestaurantGame.furnitureLayoutSets[0][first.slotIndex];
		// A reserved seat has status 2; after commitMove it is back to 1.
		assertEquals(2, seat[5]);
		assertArrayEquals(new int[] {seat[1], seat[2]}, new int[] {first.cellRow, first.cellCol});
		byte[] walkCell = RestaurantGame.mapLayoutSets[0][first.seatIndex];
		Game.walk(first, 6, 1);
		assertArrayEquals(new int[] {walkCell[0], walkCell[1]}, new int[] {first.tileRow, first.tileCol});
		// a share of the pool for the first, the rest for the last
		assertEquals(canvas.dayCounter * 4 / 5, first.pendingBonus);
		// With dayCounter 5, the first customer gets 5 × 4 / 5 = 4 and the second 100 − 4 = 96,
		// which empties the pool.
		assertEquals(100 - first.pendingBonus, second.pendingBonus);
		assertEquals(0, canvas.stats[2][0]);

		first.beginTurn();
		// beginTurn puts the tileSwapTable entry whose column 2 matches the seat tile onto the
		// seat cell, and commitMove restores the original seat tile.
		for (int[] swap : Customer.tileSwapTable)
			if (swap[2] == seat[0])
				assertEquals(swap[0], GameView.tiles[seat[1]][seat[2]]);
		first.commitMove();
		assertEquals(seat[0], GameView.tiles[seat[1]][seat[2]]);
		assertEquals(1, seat[5]);
	}

	@Test
	public void aCustomerWhoFindsNoSeatWandersOrLeaves()
	{
		// With every seat marked reserved, each of the 20 customers must turn to fallback 2 or 3,
		// and the seat quota stays at 5.
		for (byte[] seat : RestaurantGame.furnitureLayoutSets[0])
			seat[5] = 2;
		Customer.remainingMoves = new int[] {5, 0, 0};
		for (int i = 0; i < 20; i++)
		{
			Customer customer = new Customer(view, (byte) 0);
			customer.fallbackAction = 1;
			customer.planRandomMove();
			assertTrue(customer.fallbackAction == 2 || customer.fallbackAction == 3);
		}
		assertEquals(5, Customer.remainingMoves[0]);
	}

	@Test
	public void customersComeInOnlyWhileTheirQuotaLasts()
	{
		// With no seat quota and one wanderer quota, the first customer lands in slot 8 with
		// fallback 2, and a behaviour-1 customer added after it gets no slot.
		Customer.remainingMoves = new int[] {0, 1, 0};
		view.addSprite(new Customer(view, (byte) 0), (byte) 0);
		assertEquals(2, view.sprites[8].fallbackAction);
		view.addSprite(new Customer(view, (byte) 1), (byte) 1);
		assertNull(view.sprites[9]);

		Customer.remainingMoves = new int[] {1, 0, 0};
		// With one seat quota, the behaviour-1 customer is placed with fallback 1, and the quota
		// array is left as it was.
		view.addSprite(new Customer(view, (byte) 1), (byte) 1);
		assertEquals(1, view.sprites[9].fallbackAction);
		assertArrayEquals(new int[] {1, 0, 0}, Customer.remainingMoves);
	}

	String behaviours(int from, int to)
	{
		StringBuilder text = new StringBuilder();
		// One character per slot: the behaviour digit, or "-" when the slot is empty.
		for (int i = from; i < to; i++)
			text.append(view.sprites[i] == null ? "-" : String.valueOf(view.sprites[i].behaviorType));
		return text.toString();
	}

	@Test
	public void waiterSlotsAreSharedByBusyAndFreeWaitersAndFollowTheirChanges()
	{
		byte[][] staff = RestaurantGame.staffStats;
		int[] ids = canvas.staffIds;
		RestaurantGame.staffStats = new byte[][] { {0, 2, 1}, {1, 2, 0}, {2, 2, 0}, {3, 1, 0} };
		canvas.staffIds = new int[] {0, 1, 2, 3};
		// A flags[2] of 9 gives (9 − 1) / 4 + 1 = 3 waiter slots. With one busy and two free
		// waiters, plus a job-1 row that takes no slot, this gives "334-".
		canvas.flags[2] = 9;
		view.manageSprites();
		assertEquals("334-", behaviours(0, 4));

		// Once all three waiters are busy, every slot becomes type 4, and slot 0 draws with the
		// sleeping sprite set.
		RestaurantGame.staffStats[1][2] = 1;
		RestaurantGame.staffStats[2][2] = 1;
		view.manageSprites();
		assertEquals("444-", behaviours(0, 4));
		assertSame(Customer.spritesSleeping, view.sprites[0].currentSprites);

		// A flags[2] of 1 gives (1 − 1) / 4 + 1 = 1 slot.
		canvas.flags[2] = 1;
		view.manageSprites();
		assertEquals("4---", behaviours(0, 4));
		RestaurantGame.staffStats = staff;
		canvas.staffIds = ids;
		// A flags[2] of 5 is the canvas's starting value, which gives 2 slots.
		canvas.flags[2] = 5;
	}

	@Test
	public void helperSlotsFollowFlagFourUpToThree()
	{
		// flags[4] sets how many of slots 5 to 7 are filled with behaviour 5: a value of 5 fills
		// all three, and a value of 1 fills only slot 5.
		canvas.flags[4] = 5;
		view.manageSprites();
		assertEquals("555", behaviours(5, 8));
		canvas.flags[4] = 1;
		view.manageSprites();
		assertEquals("5--", behaviours(5, 8));
	}
}

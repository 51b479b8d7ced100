/*
 * Starts the MIDlet at level 2, stops its loop, and before each test builds a fresh GameView on
 * that canvas. Each test then calls path search, tile placement or booth choice by hand and reads
 * the results from GameView.tiles and the walker's cell.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of level 2, on a fresh level with the game loop stopped.
 */
public class LevelRulesTest
{
	static RestaurantCanvas canvas;
	GameView view;

	@BeforeClass
	public static void startGame() throws InterruptedException
	{
		Game.start("--propertiesjad", "level2.jad");
		// stopped calls start again without options; it gets back the same level-2 canvas and sets
		// running to false.
		canvas = Game.stopped();
	}

	@Before
	public void newLevel()
	{
		view = new GameView(canvas, canvas.getWidth(), canvas.getHeight());
	}

	@Test
	public void pathsIntoAndOutOfTheAnnexGoThroughItsEntryTiles()
	{
		Customer customer = new Customer(view, (byte) 3);
		customer.setTileAt(5, 10);
		view.pathFinder.start(view, customer, 16, 24);
		view.pathFinder.search();
		// walk fails on any blocked cell it steps on. The path from (5, 10) into the annex must
		// cross the opening at 11,21.
		assertEquals(true, Game.walk(customer, 5, 10).contains("11,21"));
		assertArrayEquals(new int[] {16, 24}, new int[] {customer.tileRow, customer.tileCol});

		view.pathFinder.start(view, customer, 26, 25);
		view.pathFinder.search();
		// Going from (16, 24) to (26, 25) leaves the annex by one opening and re-enters by the
		// other, so both 11,21 and 20,21 appear.
		Set<String> cells = Game.walk(customer, 16, 24);
		assertEquals(true, cells.contains("11,21") && cells.contains("20,21"));
		assertArrayEquals(new int[] {26, 25}, new int[] {customer.tileRow, customer.tileCol});
	}

	@Test
	public void theLevelHoldsTheRoomsBelowItAndItsOwnCellStates()
	{
		for (int room = 0; room < 2; room++)
			for (byte[] slot : RestaurantGame.roomLayoutSets[room])
				assertEquals(slot[0], GameView.tiles[slot[1]][slot[2]]);
		// {2, 2} places one table 2 and one table 8; {4, 1} the second booth
		assertEquals(2, GameView.tiles[14][25]);
		assertEquals(8, GameView.tiles[15][28]);
		assertEquals(4, GameView.tiles[3][20]);
		assertEquals(23, GameView.tiles[24][26]);
		for (byte[] seat : RestaurantGame.furnitureLayoutSets[2])
			assertEquals(seat[0], GameView.tiles[seat[1]][seat[2]]);

		// Asked again for one booth 4, the room whose first booth stands places no second one
		byte[][] room = RestaurantGame.roomLayoutSets[2];
		RestaurantGame.roomLayoutSets[2] = new byte[][] {{4, 3, 20, 1}, {4, 3, 27, 0}};
		view.applyTile(4, 1, 2, false);
		// The original layout goes back before the assertion, so a failure does not leave room 2's
		// rows changed for later tests.
		RestaurantGame.roomLayoutSets[2] = room;
		assertEquals(31, GameView.tiles[3][27]);
	}

	// Sends the waiter from (5, 15) to a booth 30 times and counts its visits to the second one.
	int secondBoothVisits(Customer waiter)
	{
		int visits = 0;
		for (int i = 0; i < 30; i++)
		{
			// Each round starts from (5, 15), asks for a booth, and follows the resulting script.
			// Row 4 is where both booths are reached, and a column past 14 marks the second booth.
			waiter.setTileAt(5, 15);
			waiter.moveToBooth();
			Game.walk(waiter, 5, 15);
			assertEquals(4, waiter.tileRow);
			if (waiter.tileCol > 14)
				visits++;
		}
		return visits;
	}

	@Test
	public void waitersUseTheSecondBoothOnlyOnceItIsOpen()
	{
		Customer waiter = new Customer(view, (byte) 3);
		assertTrue(secondBoothVisits(waiter) > 0);
		// cellStates is levelCells[2], and its row 2 is the {4, 1} that opens the second booth.
		// Setting the count to 0 closes it, and the count is put back before the assertion.
		canvas.cellStates[2][1] = 0;
		int visits = secondBoothVisits(waiter);
		canvas.cellStates[2][1] = 1;
		assertEquals(0, visits);
	}
}

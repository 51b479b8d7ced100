/*
 * Starts the game at level 1 and checks its 20-cell map, the seats of rooms 0 and 1, and room 1's
 * object 22 at (17, 8).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelOneTest
{
	@Test
	public void startsAtLevelOneWithTheTablesOfRoomsZeroAndOne() throws InterruptedException
	{
		// The options take effect only on the JVM's first Game.start.
		RestaurantCanvas canvas = Game.start("--propertiesjad", "level1.jad");
		assertEquals(1, canvas.level);
		assertEquals(20, GameView.tiles.length);
		for (int room = 0; room < 2; room++)
			for (byte[] seat : RestaurantGame.furnitureLayoutSets[room])
				assertNotEquals(0, seat[5]);
		assertEquals(22, GameView.tiles[17][8]);
		assertTrue(Game.showsTheMap());
	}
}

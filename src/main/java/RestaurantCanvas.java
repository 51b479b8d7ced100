import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the game state that GameView and Customer read, runs the game loop and paints the view.
 */
public class RestaurantCanvas extends Canvas implements Runnable
{
	static int screenWidth, screenHeight;
	// the bubble is its region at x 14, 12 x 14
	static Image bgImage;
	static boolean allEmpty;

	GameView view;
	int level;
	// [2] the waiters' slots ((flags[2] - 1) / 4 + 1), [4] the characters of behaviour 5
	int[] flags = {0, 0, 5, 0, 1};
	int[] craftedFlags = new int[11];
	// [1] counts the loop's ticks in the hour (300, 15 s), [2] is the hour
	int[] clock = new int[3];
	// [2][0] is the day's pool that seated customers pay from
	int[][] stats = new int[3][1];
	int money;
	int dayCounter = 5;
	/**
	 * Per level, {rows, cols} of the map and the cell the camera centres on.
	 */
	byte[][] levelStats = { {14, 14, 5, 5}, {20, 20, 9, 8}, {30, 30, 15, 20} };
	/**
	 * Per level, rows {id, count}: what is placed in that level's room. At level 2, row 2 opens the
	 * second booth.
	 */
	static byte[][][] levelCells =
	{
		{ {12, 1}, {4, 1}, {23, 1}, {8, 1} },
		{ {22, 1}, {2, 1} },
		{ {23, 1}, {2, 2}, {4, 1} }
	};
	byte[][] cellStates;
	// indices into RestaurantGame.staffStats
	int[] staffIds = {0, 1};
	// the cell the camera centres on
	int focusTileX, focusTileY;
	boolean paused, busy, closeReady = true, gameOver;
	boolean running = true;

	RestaurantCanvas(int level)
	{
		this.level = level;
		cellStates = levelCells[level];
		focusTileX = levelStats[level][2];
		focusTileY = levelStats[level][3];
		screenWidth = getWidth();
		screenHeight = getHeight();
		bgImage = RestaurantGame.getImage("o", "1");
		newDay();
	}

	// Opens the restaurant at 10 on a fresh level, with the staff brought in on the first frame.
	void newDay()
	{
		clock[1] = 0;
		clock[2] = 10;
		// Each seated customer pays part of the pool; the quotas are {seats, wanderers, leavers}.
		Customer.remainingMoves = new int[] {12, 4, 4};
		stats[2][0] = Customer.remainingMoves[0] * dayCounter;
		gameOver = true;
		view = new GameView(this, screenWidth, screenHeight);
	}

	// Brings the characters in line with the state: the staff and the visitor.
	void updateCharacters()
	{
		view.manageSprites();
		view.addSprite(new Customer(view, (byte) 2), (byte) 2);
	}

	public void run()
	{
		while (running)
		{
			// From 22 no one comes in; at 23 the day ends and the next one opens.
			if (!paused && ++clock[1] == 300)
			{
				clock[1] = 0;
				if (++clock[2] == 23)
				{
					dayCounter++;
					newDay();
				}
			}
			view.update();
			repaint();
			try
			{
				Thread.sleep(50);
			} catch (InterruptedException e)
			{
				return;
			}
		}
	}

	protected void paint(Graphics g)
	{
		view.render(g, DirectUtils.getDirectGraphics(g));
		g.setColor(0);
		g.drawString("$" + money, 2, 2, Graphics.TOP | Graphics.LEFT);
		g.drawString(clock[2] + (clock[1] < 50 ? ":0" : ":") + clock[1] / 5, screenWidth - 2, 2,
				Graphics.TOP | Graphics.RIGHT);
	}

	protected void keyPressed(int keyCode)
	{
		if (getGameAction(keyCode) == FIRE)
			Customer.highlightEnabled = !Customer.highlightEnabled;
	}
}

/**
 * Depth-first search over the tile grid that writes a customer's moves as direction codes 1-4 into
 * moveScript.
 */
public class PathFinder
{
	public PathFinder (GameView target)
	{
		board = target;
	}

	/********************/
	/* Instance Fields  */
	/********************/

	boolean done;
	boolean moved;
	boolean resumed;

	int width;
	int height;
	int col, row, altCol, altRow;
	int initCol, initRow;
	int targetCol, targetRow;
	int depth = -1;

	// indexed [row][col]; per-tile direction and visit bits
	byte[][] cells;
	/**
	 * cells: low 3 bits hold the chosen direction (7 = dead end), bit 8 = on the current path,
	 * bits 4-6 = arrival direction, bit 7 = abandoned. marks holds one "tried" bit per direction.
	 */
	byte[][] marks;

	// directions of the first leg, put in front of the final path
	byte[] savedPath;

	/**
	 * Direction codes 1..4 index these at dir-1: 1 = row-1, 2 = row+1, 3 = col-1, 4 = col+1.
	 */
	static int[] colDelta =
	{		0, 0,-1, 1};
	static int[] rowDelta =
	{		-1,1, 0, 0};

	GameView board;

	Customer customer;

	/*******************/
	/* Helper Methods  */
	/*******************/

	//used to check if next coordinate in direction is reachable.
	boolean advance ()
	{
		if((cells[row][col] & 7) == 7)
			return false;
		
		int dir = cells[row][col] & 7;
		int nc = col + colDelta[dir-1];
		int nr = row + rowDelta[dir-1];
		
		if(nc >= width || nc < 0 || nr >= height || nr < 0)
			return false;
		
		if((cells[nr][nc] & 8) == 8)
			return false;
		
		if((cells[nr][nc] & (1<<7)) == (1<<7))
			return false;
		
		// blocked is indexed [col][row], the opposite order from cells.
		if(GameView.blocked[nc][nr] == 1)
			return false;
		
		col = nc;
		row = nr;

		// Clear bits 4-6 before storing the arrival direction, because retreat reads them to step
		// back.
		cells[row][col] &= 0x8F;
		cells[row][col] |= (dir<<4);
		cells[row][col] |= 8;

		//marks the direction leading back as covered
		switch(dir)
		{
		case 1:
			marks[row][col] |= 4;
			break;
		case 2:
			marks[row][col] |= 1;
			break;
		case 3:
			marks[row][col] |= 0x40;
			break;
		case 4:
			marks[row][col] |= 0x10;
			break;
		}
		return true;
	}

	// steps back to the previous tile, marking the current one as a dead end.
	void retreat ()
	{
		// At the start tile there is no step back: depth -1 ends the search with no path.
		if (depth-1 == -1)
		{
			depth = -1;
			return;
		}
		int dir = (cells[row][col] >> 4) & 7;
		cells[row][col] = 0;
		// Bit 7 stops advance from ever re-entering this tile.
		cells[row][col] |= 1<<7;
		col -= colDelta[dir-1];
		row -= rowDelta[dir-1];
		--depth;
	}

	//used to choose the move the customer will take based on current position
	byte pickDirection ()
	{
		int i, j, result = 0;
		
		//just initializing arrays
		int[] dirs = new int[4];
		byte[] mask = new byte[4];

		// initialize direction array based on close scale to target tile
		for (i = 0; i < 4; ++i)
		{
			// Gives masks 1, 4, 16, 64, the marks bits for directions 1-4.
			mask[i] = (byte) (1 << (i * 2));
			
			int c = col + colDelta[i];
			int r = row + rowDelta[i];
			
			if (c >= width || c < 0 || r >= height || r < 0)
			{
				dirs[i] = -1;
				continue;
			}

			// Squared distance, e.g. from (5,5) to target (8,5): east (6,5) gives 4, west (4,5)
			// gives 16.
			dirs[i] = (c - targetCol) * (c - targetCol) + (r - targetRow)
					* (r - targetRow);
		}

		int tmpD, tmpM;

		//sort direction array
		for (i=0; i<4; i++)
		{
			for (j=0; j<3-i; j++)
			{
				// A strict > leaves ties in north, south, west, east order.
				if (dirs[j]>dirs[j+1])
				{
					tmpD = dirs[j];
					dirs[j] = dirs[j+1];
					dirs[j+1] = tmpD;

					tmpM = mask[j];
					mask[j] = mask[j+1];
					mask[j+1] = (byte)tmpM;
				}
			}
		}
		
		//finally choosing being performed here. first direction not marked as covered and open is chosen
		for (i=0; i<mask.length; i++)
		{
			
			if ((marks[row][col] & mask[i]) != mask[i])//if direction was not marked as covered yet
			{
				if (mask[i] == 1)
				{
					result = 1;
					marks[row][col] |= 1;
					break;
				}
				//cardinal direction for south
				else if (mask[i] == 4)
				{
					result = 2;
					marks[row][col] |= 4;
					break;
				}
				//cardinal direction for west
				else if (mask[i] == 16)
				{
					result = 3;
					marks[row][col] |= 0x10;
					break;
				}
				//cardinal direction for east
				else if (mask[i] == 64)
				{
					result = 4;
					marks[row][col] |= 0x40;
					break;
				}
			}
		}
		
		//dead ends here
		if (result == 0) result = 7;

		return (byte) result;
	}

	//once the target is reached, builds the customer's move script from the traced path
	void finishPath ()
	{
		try{
			if(col == targetCol && row == targetRow)
			{
				done = true;
				moved = true;
				if(resumed)
				{
					col = initCol;
					row = initRow;
				} else
				{
					// The walk starts at the customer's tile, with col taken from tileRow as in
					// start.
					col = customer.tileRow;
					row = customer.tileCol;
				}
				// One slot per step. depth counts steps from the start tile.
				customer.moveScript = new byte[depth+1];
				customer.stepIndex = 0;
	
				for(int i = 0; i < customer.moveScript.length; ++i)
				{
					if(col == targetCol && row == targetRow)
						break;
					byte b = (byte) (cells[row][col] & 7);
					col += colDelta[b-1];
					row += rowDelta[b-1];
					customer.moveScript[i] = b;
				}
	
				if(resumed)
				{
					if(savedPath.length != 0)
					{
						if(customer.moveScript.length != 0)
						{
							// The first leg (savedPath) goes before the leg from the entry tile.
							byte[] nPath = new byte[customer.moveScript.length + savedPath.length];
							System.arraycopy(savedPath, 0, nPath, 0, savedPath.length);
							System.arraycopy(customer.moveScript, 0, nPath, savedPath.length, customer.moveScript.length);
							customer.moveScript = nPath;
						} else
							customer.moveScript = savedPath;
					}
					
					resumed = false;
					altCol = 0;
					altRow = 0;
					initCol = 0;
					initRow = 0;
					savedPath = null;
				}
	
				// A final target is still pending, so the search runs again from the entry tile to
				// it with fresh grids.
				if(altCol != 0 && altRow != 0)
				{
					col = targetCol;
					row = targetRow;
					targetCol = altCol;
					targetRow = altRow;
					altCol = 0;
					altRow = 0;
					depth = -1;
					done = false;
					moved = false;
					cells = new byte[height][width];
					marks = new byte[height][width];
					savedPath = customer.moveScript;
					resumed = true;
					search();
				}
	
				if (customer != null && customer.ready)
				{
					if ( customer.behaviorType == 0 || customer.behaviorType == 1
							|| customer.behaviorType == 2)
					{
						customer.ready = false;
						GameView.tiles[6][0] = 33;
					}
				}
			}
				
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/*******************/
	/* Search Methods  */
	/*******************/

	//path is found by repeating logic until path is found
	public synchronized void search ()
	{
		try{
			if(col == targetCol && row == targetRow)
			{
				finishPath();
				return;
			}
	
			//first tile marked as covered
			cells[row][col] |= 8;
			
			while(!done)
			{
				// depth rises once for each tile the path advances into.
				++depth;
				moved = false;
				
				while(!moved)
				{
					byte d = pickDirection();
	
					if(d != 0)
					{
						cells[row][col] &= 0xF8;
						cells[row][col] |= d;
					}
	
					if(advance())
					{
						finishPath();
						moved = true;
					} else {
						if((cells[row][col] & 7) == 7 )
							retreat();
					}
					
					if(depth < 0)
					{
						done = true;
						moved = true;
					}
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	//sets up a search from the customer's current tile to the target tile
	synchronized void start (GameView target, Customer customer, int targetC, int targetR)
	{
		customer.setTileAt(customer.tileRow, customer.tileCol);

		customer.stepIndex = 0;
		col = customer.tileRow;
		row = customer.tileCol;
		altCol = 0;
		altRow = 0;
		initCol = 0;
		initRow = 0;
		resumed = false;
		savedPath = null;

		//paths into or out of this area first go through an entry tile
		if(10 < targetC
				&& targetC < 30
				&& 21 < targetR
				&& targetR < 30)
		{
			if(10 < targetC && targetC < 18)
			{
				targetCol = 11;
				targetRow = 21;
			} else
			{
				targetCol = 20;
				targetRow = 21;
			}
			initCol = targetCol;
			initRow = targetRow;
			altCol = targetC;
			altRow = targetR;
		} else if(10 < col
				&& col < 30
				&& 21 < row
				&& row < 30)
		{
			if(10 < col && col < 18)
			{
				targetCol = 11;
				targetRow = 21;
			} else
			{
				targetCol = 20;
				targetRow = 21;
			}
			initCol = targetCol;
			initRow = targetRow;
			altCol = targetC;
			altRow = targetR;
		} else
		{
			targetCol = targetC;
			targetRow = targetR;
		}

		depth = -1;
		done = false;
		moved = false;
		// tiles is indexed [col][row], so width comes from its first dimension.
		width = GameView.tiles.length;
		height = GameView.tiles[0].length;
		board = target;
		this.customer = customer;
		cells = new byte[height][width];
		marks = new byte[height][width];
		resumed = false;
		savedPath = null;
	}

}

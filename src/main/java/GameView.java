/*
 * Builds and draws an isometric restaurant map: a per-level grid of tile ids with a parallel grid
 * of blocked cells, a 20-slot table of Customer sprites kept in fixed ranges by behavior, and a
 * camera eased toward a focus point. initLevel lays a parity floor, walls and fixed tiles, then
 * places room layouts and their furniture through applyTile. update moves the camera, advances or
 * removes sprites and spawns customers, while manageSprites fits the staff-driven slots to game
 * flags. render paints floor tiles, then the other tiles interleaved with sprites in grid order,
 * into an offscreen buffer copied to the screen.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameView
{
        /**
         * Constructed before initLevel builds this level's grids.
         */
        PathFinder pathFinder;
        /**
         * Tile id per cell, indexed [x][y] with x below rows and y below cols; 0 marks a cell
         * covered by a larger tile's footprint, which is drawn only from its anchor cell.
         */
        static byte[][] tiles;
        /**
         * Images indexed by tile id, loaded on first use with getImage("s", id) and dropped
         * whenever initLevel reallocates the array.
         */
        static Image[] tileImages;
        RestaurantCanvas game;
        /**
         * Twenty slots split by behavior: 0-3 hold types 3 and 4, 4 holds type 2, 5-7 hold type 5,
         * 8-19 hold types 0 and 1; addSprite, countSprites and manageSprites rely on these ranges.
         */
        Customer[] sprites;
        Graphics graphics;
        private long lastSpawnTime;
        /**
         * Offscreen image of the view's size; render draws into it through graphics and then
         * copies it to the screen in one call.
         */
        Image buffer;
        /**
         * centerX is the map-pixel x of grid cell 0,0 (tileWidth*cols/2); focusX and focusY are
         * the map-pixel point the camera centres on. One grid step moves half a tile: 10 px across
         * and 5 px down.
         */
        static int centerX, focusX, focusY,
                        tileWidth = 20,
                        tileHeight = 10;
        /**
         * smoothX and smoothY are the map-pixel top-left of the view, eased by updateCamera; width
         * and height are the view size in pixels.
         */
        int cols, rows, smoothX, smoothY, height, width;
        /**
         * Rows of {tile id, x, y} written into the grid by initLevel on every level; that write
         * does not mark the cells blocked.
         */
        byte[][] fixedTiles =
        {
            {32, 6, 0},
            {34, 4, 1},
            {35, 5, 1},
            {36, 6, 1},
            {37, 6, 2},
            {38, 5, 2},
            {39, 4, 2}
        };
        /**
         * Last four camera targets, oldest first, averaged by updateCamera; they start at zero, so
         * the first calls are pulled toward 0,0.
         */
        private int[][] recentPositions = new int[4][2];
        /**
         * Per tile id: {cells along x, cells along y, x draw offset, y draw offset, floor flag}.
         * Footprint sizes drive applyTile and the tall-tile redraw in drawTiles; the offsets are
         * subtracted from a cell's screen point to place the image; flag 1 tiles are drawn in
         * render's floor pass and flag 0 tiles in drawTiles. Id 0 has flag 1 and is drawn by
         * neither.
         */
        static byte[][] tileInfo =
        {
            {0, 0, -1, 0, 1},
            {1, 3, 10, 46, 0},
            {1, 2, 12, 29, 0},
            {2, 2, 19, 56, 0},
            {1, 5, 10, 52, 0},
            {1, 1, 10, 37, 0},
            
            {1, 1, 10, 52, 0},
            {3, 7, 30, 88, 0},
            {2, 1, 20, 29, 0},
            {1, 2, 10, 45, 0},
            {1, 1, 10, 27, 0},
            
            {1, 1, 19, 28, 0},
            {4, 1, 40, 56, 0},
            {2, 1, 20, 45, 0},
            {1, 1, 10, 56, 1},
            {2, 1, 20, 57, 0},
            
            {1, 1, 10, 38, 0},
            {1, 1, 10, 56, 1},
            {1, 1, 10, 27, 0},
            {3, 1, 30, 60, 0},
            {1, 1, 10, 31, 0},
            
            {1, 1, 4, 56, 1},
            {3, 3, 30, 56, 0},
            {2, 2, 23, 36, 0},
            {1, 1, 10, 31, 0},
            {3, 4, 30, 75, 0},

            {1, 1, 10, 33, 0},
            {1, 2, 15, 29, 0},
            {1, 1, 10, 52, 0},
            {1, 1, 10, 9, 1},
            {4, 1, 40, 54, 0},

            {1, 1, 10, 9, 1},
            {3, 1, 33, 68, 1},
            {3, 1, 33, 68, 1},
            {1, 1, 10, 9, 1},
            {1, 1, 10, 9, 1},

            {1, 1, 10, 9, 1},
            {1, 1, 10, 9, 1},
            {1, 1, 10, 9, 1},
            {1, 1, 10, 9, 1},
            {1, 1, 10, 9, 1},

            {1, 2, 10, 33, 0},
            {2, 1, 24, 33, 0},
            {2, 1, 19, 29, 0},
            {1, 1, 10, 33, 0},
            {1, 1, 10, 32, 0},

            {1, 1, 10, 33, 0},
            {1, 1, 10, 32, 0},
            {1, 1, 10, 33, 0},
            {1, 1, 10, 32, 0},
            {1, 1, 10, 33, 0},

            {1, 1, 10, 32, 0}
        };
        /**
         * Same shape as tiles; 1 marks a blocked cell. Apart from fresh allocation, only the two
         * level-2 door cells are ever set back to 0.
         */
        static byte[][] blocked;

        /**
         * Allocates the buffer and sprite table, then builds the level; initLevel comes last
         * because it reads game and needs the sprite table and images array ready.
         */
        public GameView(RestaurantCanvas game, int width, int height)
        {
                this.game = game;
                buffer = Image.createImage(width, height);
                graphics = buffer.getGraphics();
                this.width = width;
                this.height = height;
                // Starting the spawn clock here delays the first customer by one full spawn gap.
                lastSpawnTime = System.currentTimeMillis();
                sprites = new Customer[20];
                pathFinder = new PathFinder(this);
                initLevel();
        }

        /**
         * Places, or with undoing clears, the first count entries of the room's layout whose id
         * matches, in list order. Entries already flagged as placed are skipped but still count,
         * so applyTile(5, 2, r, false) with the first id-5 entry already placed handles just the
         * second. Each handled entry blocks its whole footprint ending at the entry's x,y; placing
         * zeroes the covered cells and writes the id at the anchor, undoing writes floor there.
         */
        void applyTile(int id, int count, int room, boolean undoing)
        {
            // Without this return a count of 0 would drop below zero and never reach 0 again, so
            // every matching entry would be handled.
            if (count == 0) return;
            // A request for two of id 2 becomes one of id 8.
            if (id == 2 && count == 2) { id = 8; count = 1; }
            // Each layout entry is {id, anchor x, anchor y, placed flag}.
            byte[][] tileData = RestaurantGame.roomLayoutSets[room];
            for (int i = 0; i < tileData.length; i++) {
                    if (tileData[i][0] == id) {
                        if (tileData[i][3] == 0) {
                            // Ids 2, 8, 22 and 23 carry furniture: rows of furnitureLayoutSets
                            // whose columns 3 and 4 equal this entry's anchor and whose flag in
                            // column 5 is still 0 are written at their own x,y (columns 1 and 2)
                            // with the tile id from column 0.
                            if (id == 2 || id == 8 || id == 22 || id == 23) {
                                byte[][] furnitureData = RestaurantGame.furnitureLayoutSets[room];
                                byte x, y;
                                for (int j = 0; j < furnitureData.length; j++) {
                                    if (furnitureData[j][3] == tileData[i][1]) {
                                        if (furnitureData[j][4] == tileData[i][2] && furnitureData[j][5] == 0) {
                                            x = furnitureData[j][1];
                                            y = furnitureData[j][2];
                                            tiles[x][y] = furnitureData[j][0];
                                            furnitureData[j][5] = 1;
                                            blocked[x][y] = 1;
                                            // Furniture in this region blocks only its own cell.
                                            if (x > 10 && y > 21) {
                                                // Undoing writes parity floor back and clears the
                                                // furniture flag so the piece can be placed again;
                                                // the block set above stays.
                                                if (undoing) {
                                                    // Parity floor: 31 when x and y are both odd or both
                                                    // even, else 29; for example 3,5 gives 31 and 2,5
                                                    // gives 29.
                                                    tiles[x][y] = (byte)(x % 2 == 1 && y % 2 == 1 ||
                                                         x % 2 == 0 && y % 2 == 0 ? 31 : 29);
                                                    furnitureData[j][5] = 0;
                                                }
                                            } else {
                                                // These furniture ids also block the one
                                                // neighbouring cell they face.
                                                if (tiles[x][y] == 10) {
                                                    // Precondition: the facing neighbour must lie inside
                                                    // the grid, as the index is used unchecked.
                                                    blocked[x][y - 1] = 1;
                                                } else if (tiles[x][y] == 18) {
                                                    blocked[x - 1][y] = 1;
                                                } else if (tiles[x][y] == 20) {
                                                    blocked[x + 1][y] = 1;
                                                } else if (tiles[x][y] == 24) {
                                                    blocked[x][y + 1] = 1;
                                                }
                                                // Same undo as in the other branch; the facing
                                                // neighbour also stays blocked.
                                                if (undoing) {
                                                    tiles[x][y] = (byte)(x % 2 == 1 && y % 2 == 1 ||
                                                         x % 2 == 0 && y % 2 == 0 ? 31 : 29);
                                                    furnitureData[j][5] = 0;
                                                }
                                            }
                                            
                                        }
                                    }
                                }
                            }
                            // For an anchor at 8,6 with sizes 3 and 2, x runs 6..8 and y 5..6, six
                            // cells; the anchor is the cell with the largest x and y.
                            for (int x = tileData[i][1] - tileInfo[id][0] + 1
                                    ; x < tileData[i][1] + 1; x++) {
                                for (int y = tileData[i][2] - tileInfo[id][1] + 1
                                        ; y < tileData[i][2] + 1; y++) {
                                    // Placing zeroes the covered cells so drawTiles draws the
                                    // image once, from the anchor; undoing leaves their ids as
                                    // they are.
                                    if (!undoing) {
                                        tiles[x][y] = 0;
                                    }
                                     blocked[x][y] = 1;
                                }
                            }
                            
                            // Anchor cell: the id when placing; when undoing, id 14 on the y=0
                            // edge, as initLevel lays along that edge, and parity floor elsewhere.
                            if (!undoing) tiles[tileData[i][1]][tileData[i][2]] = (byte)id;
                            else {
                                if (tileData[i][2] == 0) {
                                    tiles[tileData[i][1]][tileData[i][2]] = 14;
                                } else {
                                    tiles[tileData[i][1]][tileData[i][2]] = (byte)(tileData[i][1] % 2 == 1 && tileData[i][2] % 2 == 1 ||
                                         tileData[i][1] % 2 == 0 && tileData[i][2] % 2 == 0 ? 31 : 29);
                                }
                            }
                            // Flagged even when undoing; initLevel clears these flags after its
                            // undo pass.
                            tileData[i][3] = 1;
                            
                            // Loads the image now so the first render does not have to.
                            if (!undoing && tileImages[id] == null)
                                tileImages[id] = RestaurantGame.getImage("s", String.valueOf(id));
                            blocked[tileData[i][1]][tileData[i][2]] = 1;
                            // Returns once count entries are done; otherwise the scan goes on to
                            // the next matching entry.
                            count--;
                            if (count == 0) {
                                return; //done
                            }
                        } else if (--count == 0) {
                            return;
                        }
                    }
            }
        }

        /**
         * Stores sprite in the first free slot of the range for its behavior; if that range is
         * full, or behavior is outside 0 to 5, it is not stored. Types 0 and 1 also need a move
         * kind: from a random start among three, the first with remainingMoves above 0 is taken,
         * its count lowered (kind 0 is never lowered) and fallbackAction set to kind+1. With no
         * moves left in any kind, the sprite is dropped.
         */
        public final void addSprite(Customer sprite, byte behavior) {
            try {
                if (behavior == 0 || behavior == 1) {
                    for (int i = 8; i < 20; i++) {
                        if (sprites[i] == null) {
                            int a = RestaurantGame.randomInt(3);
                            int pa = a;
                            // Each kind is tried once before giving up: for pa 1 the order is 1,
                            // 2, then 0, and the a % 3 == pa test returns after the third miss.
                            for (int j = 0; j < 3; j++) {
                                if (Customer.remainingMoves[a % 3] > 0) {
                                    sprites[i] = sprite;
                                    if (a%3 != 0) Customer.remainingMoves[a%3]--;
                                    sprites[i].fallbackAction = (a%3+1);
                                    return;
                                } else {
                                    a++;
                                    if (a > 2) {
                                        if (a % 3 == pa) {
                                            return;
                                        }
                                    }
                                }
                            }
                            return;
                        }
                    }
                } else if (behavior == 2) {
                    // Slot 4 holds a single type 2 sprite; another one is ignored while it is
                    // taken.
                    if (sprites[4] == null) {
                        sprites[4] = sprite;
                    }
                } else if (behavior == 3 || behavior == 4) {
                    for (int i = 0; i < 4; i++) {
                        if (sprites[i] == null) {
                            sprites[i] = sprite;
                            return;
                        }
                    }
                } else if (behavior == 5) {
                    for (int i = 5; i < 8; i++) {
                        if (sprites[i] == null) {
                            sprites[i] = sprite;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the call after this message.
                System.out.println("error***");
            }
        }

        /**
         * Turns the point x,y into the view top-left that would centre it, then eases smoothX and
         * smoothY toward the mean of the last four such targets by averaging with the previous
         * value. From zeros, repeated targets of 100 give smoothX 12, 31, 53, 76, then 88 and 94
         * once the history is full.
         */
        public final void updateCamera(int x, int y) {
            int cursor = recentPositions.length - 1;
            int newX = x - (width >> 1);
            int newY = y - (height >> 1);

            // Shift the array to the left
            for (int i = 0; i < cursor; i++) {
                recentPositions[i][0] = recentPositions[i + 1][0];
                recentPositions[i][1] = recentPositions[i + 1][1];
            }

            // The short cast keeps only the low 16 bits, so targets outside that range wrap.
            recentPositions[cursor][0] = (short) newX;
            recentPositions[cursor][1] = (short) newY;
            int sumX = 0;
            int sumY = 0;

            for (int i = 0; i <= cursor; i++) {
                sumX += recentPositions[i][0];
                sumY += recentPositions[i][1];
            }

            sumX /= cursor + 1;
            sumY /= cursor + 1;

            smoothX = (sumX + smoothX) / 2;
            smoothY = (sumY + smoothY) / 2;
        }

        /**
         * Clears the first slot holding this exact instance and lowers Customer.counter;
         * forceReset ends up true while the counter is nonzero and false once it reaches zero. A
         * sprite not in the table changes nothing.
         */
        public final void removeSprite(Customer sprite) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] == sprite) {
                    sprites[i] = null;
                    Customer.forceReset = --Customer.counter != 0;
                    return;
                }
            }
        }

        /**
         * Paints the frame into buffer, then copies it to g. The order sets the layering:
         * background fill, floor-flagged tiles, then drawTiles for the other tiles with sprites in
         * grid order, then an overlay pass for every live sprite.
         */
        public final void render(Graphics g, DirectGraphics g2d) {
            // This DirectGraphics view of the buffer is used only to draw mirrored tiles.
            DirectGraphics d = DirectUtils.getDirectGraphics(graphics);
            graphics.setColor(82, 0, 0);
            // Fills the full screen size; anything beyond the buffer's size is clipped.
            graphics.fillRect(0, 0, RestaurantCanvas.screenWidth, RestaurantCanvas.screenHeight);

            // Visible tile range from the isometric projection of the view
            int firstXTile = (smoothY + (smoothX - centerX) * tileHeight / tileWidth) / tileHeight;
            // Each bound maps a view corner back to the grid: pixel px,py lies on x index (py +
            // (px-centerX)/2)/10 and y index (py - (px-centerX)/2)/10, as tileHeight/tileWidth is
            // one half.
            int lastXTile = (smoothY + height + (smoothX + width - centerX) * tileHeight / tileWidth) / tileHeight + 1;
            int firstYTile = (smoothY - (smoothX + width - centerX) * tileHeight / tileWidth) / tileHeight;
            // The extra 5 extends the y range five cells past the view's lower corner.
            int lastYTile = (smoothY + height - (smoothX - centerX) * tileHeight / tileWidth) / tileHeight + 1 + 5;
            if (firstXTile < 0) {
                    firstXTile = 0;
            }
            if (firstYTile < 0) {
                    firstYTile = 0;
            }
            // x indexes rows and y indexes cols, as in tiles[x][y].
            if (lastXTile > rows) {
                    lastXTile = rows;
            }
            if (lastYTile > cols) {
                    lastYTile = cols;
            }
            //***DRAWING***\\
            int id;
            int drawX, drawY;
            int offsetX;
            int offsetY;
            //Draw Floor first
            offsetX = 10;
            offsetY = 5;
            for (int x = firstXTile; x < lastXTile; x++) {
                    // Screen point of cell x,firstYTile is 10*(x-y)+centerX-smoothX across and
                    // 5*(x+y)+tileHeight-smoothY down; the inner loop then steps it per y. For x
                    // 4, y 2 the grid terms are 20 and 30.
                    int rowX = offsetX * (x - firstYTile) + centerX - smoothX;
                    int rowY = offsetY * (x + firstYTile) + tileHeight - smoothY;
                    for (int y = firstYTile; y < lastYTile; y++) {
                            id = tiles[x][y];
                            if (id > 0 && tileInfo[id][4] == 1) {
                                    drawX = rowX - tileInfo[id][2];
                                    drawY = rowY - tileInfo[id][3];

                                    // Culling test; the lower bound uses the view height, not the
                                    // tile height, so tiles starting up to a view height above the
                                    // top still pass.
                                    if (drawY < height && drawX < width && drawX + tileWidth > 0 && drawY + height > 0) {
                                        // Ids listed in mirroredImageIds are drawn with their
                                        // partner's image mirrored.
                                        int mirrorId = findImageIndex(id);
                                        // -1 means no mirror partner, so the tile's own image is
                                        // drawn.
                                        if (mirrorId == -1) {
                                            if (tileImages[id] == null)
                                                tileImages[id] = RestaurantGame.getImage("s", String.valueOf(id));
                                            graphics.drawImage(tileImages[id], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                                        } else {
                                            if (tileImages[mirrorId] == null)
                                                tileImages[mirrorId] = RestaurantGame.getImage("s", String.valueOf(mirrorId));
                                            d.drawImage(tileImages[mirrorId], drawX, drawY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                                        }
                                    }
                            }
                            rowX -= offsetX;
                            rowY += offsetY;
                    }

            }

            //Now draw the remaining
            drawTiles(graphics, d, firstXTile, firstYTile,
                    lastXTile, lastYTile);
            // Overlay pass for every sprite not yet done, after all tiles.
            for (int i = 0; i < sprites.length; i++) {
                    Customer sprite = sprites[i];
                    if (sprite != null && !sprite.turnDone) {
                            sprite.paintOverlay(graphics, d, false);
                    }
            }

            // Copies the finished frame to the screen in one draw.
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

            g.setColor(0xff0000);
    }
    /**
     * Draws the flag-0 tiles of the range, with the first grid index (named y here, render's x)
     * outer and the second inner, so cells lower on the screen are drawn later and cover earlier
     * ones. Sprites standing on a cell are painted just before that cell's tile. After a tile
     * spanning more than one cell along the first index, the cells to its right in the rows it
     * spans are drawn again by a recursive call, so they are painted after it.
     */
    private final void drawTiles(Graphics g, DirectGraphics d,
                                       int firstYTile, int firstXTile, int lastYTile, int lastXTile) {
        int drawX, drawY;
        byte id, nextId;

        // The recursive call passes y - height + 1, which is negative for a tall tile near the
        // top, so the range is clamped again here.
        if (firstYTile < 0)
            firstYTile = 0;
        if (firstXTile < 0)
            firstXTile = 0;
        if (lastYTile > rows)
            lastYTile = rows;
        if (lastXTile > cols)
            lastXTile = cols;

        for (int y = firstYTile; y < lastYTile; y++) {
            for (int x = firstXTile; x < lastXTile; x++) {
                    id = tiles[y][x];
                    for (int i = 0; i < sprites.length; i++) {
                            Customer sprite = sprites[i];
                            // tileRow and tileCol are compared with the first and second grid
                            // indices.
                            if (sprite != null && y == sprite.tileRow && x == sprite.tileCol) {
                                    sprite.paintOverlay(g, d, true);
                            }
                    }

                    // Floor-flagged tiles were drawn by render; only id 0 cells and flag-0 tiles
                    // go further.
                    if (tileInfo[id][4] != 1 || id == 0) {
                        // Covered cell: the next cell in the row decides whether the rest of the
                        // row is skipped.
                        if (id == 0) {
                            int a = x + 1;
                            // break ends this row only; the outer loop goes on with the next one.
                            if (a >= lastXTile) {
                                break;
                            }
                            nextId = tiles[y][a];
                            if (nextId == 0) {
                                continue;
                            }
                            // Next cell is floor-flagged: this column is scanned from the current
                            // row down, and if any tile there spans more than one cell along the
                            // first index, the rest of the row is skipped.
                            if (tileInfo[nextId][4] != 0) {
                                byte height = 0;
                                for (int j = y; j < lastYTile; j++) {
                                    byte h1 = tiles[j][a-1];
                                        if (h1 != 0) {
                                            if (h1 > 0) height = tileInfo[h1][0];
                                            if (height > 1) break;
                                        }
                                }
                                if (height > 1) {
                                    break;
                                }
                            } else {
                                // Next cell is a flag-0 tile less than two cells deep along the
                                // second index: the rest of the row is skipped.
                                if (tileInfo[nextId][1] < 2) 
                                {
                                    break;
                                }
                            }
                        }

                        // Only flag-0 tiles are drawn; id 0 has flag 1, so covered cells that
                        // reach here draw nothing.
                        if (tileInfo[id][4] == 0) {
                                drawX = ((tileWidth * (y - x)) >> 1)
                                                + centerX - smoothX - tileInfo[id][2];
                                drawY = ((tileHeight * (y + x)) >> 1)
                                                + tileHeight - smoothY
                                                - tileInfo[id][3];
                        int mirrorId = findImageIndex(id);
                        if (mirrorId == -1) {
                            if (tileImages[id] == null)
                                tileImages[id] = RestaurantGame.getImage("s", String.valueOf(id));
                            g.drawImage(tileImages[id], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            if (tileImages[mirrorId] == null)
                                tileImages[mirrorId] = RestaurantGame.getImage("s", String.valueOf(mirrorId));
                            d.drawImage(tileImages[mirrorId], drawX, drawY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                        }

                        // Tiles taller than one row also cover the rows above them
                        byte height = 0;
                        if (id > 0)
                                height = tileInfo[id][0];
                        if (height > 1) {
                                // Redraws rows y-height+1 to y-1 from column x+1 on; for a tile of
                                // size 3 at 7,4 that is rows 5 and 6 from column 5.
                                drawTiles(g, d, y - height + 1, x + 1, y, lastXTile);
                                }
                        }
                    }
            }
        }
    }
    /**
     * Counts occupied slots in one range: filter 2 counts slots 0-3, 4 counts 5-7, 5 counts 8-19,
     * and any other filter gives 0. Filters are not the behavior numbers held in those slots.
     */
    int countSprites(int filter) {
        int a = 0;
        int b = 0;
        int nrSprites = 0;
        if (filter == 2) {
            a = 0;
            b = 4;
        }
        if (filter == 4) {
            a = 5;
            b = 8;
        }
        if (filter == 5) {
            a = 8;
            b = 20;
        }
        for (int i = a; i < b; i++) {
            if (sprites[i] != null) {
                nrSprites++;
            }
        }
        return nrSprites;
    }
    public void spawnSprite() {
        // Spawn gap is 3000 - level*1000 ms: 3 s, 2 s, then 1 s. From level 3 on it spawns on
        // every call.
        if (System.currentTimeMillis() - lastSpawnTime > 3000-(game.level) * 1000) {
                // Reset before adding, so a sprite that addSprite drops still uses up this gap.
                lastSpawnTime = System.currentTimeMillis();
                // Values above 1 make a type 0 customer, all others a type 1.
                int behavior = RestaurantGame.randomInt(5);
                behavior = behavior > 1 ? 0 : 1;
                addSprite(new Customer(this, (byte) behavior), (byte) behavior);
        }
    }
    /**
     * Fits slots 0-3 and 5-7 to game settings. Staff whose stats column 1 is 2 count as free when
     * column 2 is 0, else busy; the slot total from flags[2] is split between them, and slots 0-3
     * are filled, kept, switched between types 3 and 4, or emptied to match. Slots 5-7 are then
     * grown or shrunk toward flags[4].
     */
    void manageSprites() {
        int freeWaiters = 0;
        int busyWaiters = 0;
        int busySlots = 0;
        int freeSlots = 0;
        for (int i = 0; i < game.staffIds.length; i++) {
            if (RestaurantGame.staffStats[game.staffIds[i]][1] == 2) {
                if (RestaurantGame.staffStats[game.staffIds[i]][2] == 0) {
                    freeWaiters++;
                } else {
                    busyWaiters++;
                }
            }
        }
        // Splits the slot total (flags[2]-1)/4+1 between types 4 and 3 in proportion to busy
        // staff. For example, flags[2]=9 gives 3 slots; with 1 busy and 2 free, busySlots=1 and
        // freeSlots=2.
        busySlots = busyWaiters * ((game.flags[2] - 1) / 4 + 1) / (freeWaiters + busyWaiters);
        freeSlots = (game.flags[2] - 1) / 4 + 1 - busySlots;
        // Occupied slots first use up counts of their own type, and empty slots are filled with
        // type 3 before type 4. A slot is left empty only once both counts are zero, so each added
        // sprite lands in slot i.
        for (int i = 0; i < 4; i++) {
            if (sprites[i] == null) {
                if (freeSlots > 0) {
                    addSprite(new Customer(this, (byte) 3), (byte) 3);
                    freeSlots--;
                } else if (busySlots > 0) {
                    addSprite(new Customer(this, (byte) 4), (byte) 4);
                    busySlots--;
                }
            } else {
                if (sprites[i].behaviorType == 3) {
                    if (freeSlots > 0) {
                        freeSlots--;
                    } else if (busySlots > 0) {
                        // Too many of type 3 but room for type 4: the sprite switches in place to
                        // the sleeping sheet, and its frame width (sheet width over spawnLimit),
                        // frame height (twice the sheet height over initialCount) and halfWidth
                        // are recomputed from that sheet.
                        busySlots--;
                        sprites[i].behaviorType = 4;
                        sprites[i].currentSprites = Customer.spritesSleeping;
                        sprites[i].frameWidth = sprites[i].currentSprites[0].getWidth() / sprites[i].spawnLimit;
                        sprites[i].frameHeight = sprites[i].currentSprites[0].getHeight() * 2 / sprites[i].initialCount;
                        sprites[i].halfWidth = sprites[i].frameWidth >> 1;
                    } else {
                        // No count left: the sprite at its targetIndex is released before the slot
                        // is cleared.
                        sprites[sprites[i].targetIndex].claimed = false;
                        sprites[i] = null;
                    }
                } else if (sprites[i].behaviorType == 4) {
                    if (busySlots > 0) {
                        busySlots--;
                    } else if (freeSlots > 0) {
                        freeSlots--;
                        sprites[i].behaviorType = 3;
                        sprites[i].currentSprites = Customer.spritesSitting;
                        sprites[i].frameWidth = sprites[i].currentSprites[0].getWidth() / sprites[i].spawnLimit;
                        sprites[i].frameHeight = sprites[i].currentSprites[0].getHeight() * 2 / sprites[i].initialCount;
                        sprites[i].halfWidth = sprites[i].frameWidth >> 1;
                    } else {
                        sprites[sprites[i].targetIndex].claimed = false;
                        sprites[i] = null;
                    }
                }
            }
        }
        // Grows slots 5-7 toward flags[4]; addSprite fills at most those three, so with flags[4]
        // above 3 the loop just makes three tries. With flags[4] 2 and one present, one is added.
        if ((game.flags[4] > 3 && 3 > countSprites(4)) || (game.flags[4] > countSprites(4))) {
            for (int i = 5; i < 8; i++) {
                if (countSprites(4) == game.flags[4]) {
                    break;
                }
                addSprite(new Customer(this, (byte) 5), (byte) 5);
            }
        } else if (game.flags[4] < 4 && countSprites(4) != game.flags[4]) {
            // Otherwise clears slots 7, 6 then 5 until the count matches; with flags[4] 1 and
            // three present, slots 7 and 6 are cleared.
            for (int i = 7; i > 4; i--) {
                if (countSprites(4) == game.flags[4]) {
                    break;
                }
                sprites[i] = null;
            }
        }

    }
    /**
     * Rebuilds the grid for game.level. It clears every placed flag, allocates tiles and blocked
     * at levelStats size, lays a parity floor with wall edges along x 0 and y 0, fixed tiles and
     * blocks, and on level 2 extra walls. Rooms up to the current one are undone and their flags
     * cleared, rooms below it are placed entry by entry, and cellStates pairs {id, count} are
     * placed in the current room. Last it derives centerX and the focus point and loads the grid's
     * images.
     */
    void initLevel() {
        for (int a = 0; a < RestaurantGame.roomLayoutSets.length; a++) {
            for (int i = 0; i < RestaurantGame.roomLayoutSets[a].length; i++) {
                RestaurantGame.roomLayoutSets[a][i][3] = 0;
            }
        }
        for (int a = 0; a < RestaurantGame.furnitureLayoutSets.length; a++) {
            for (int i = 0; i < RestaurantGame.furnitureLayoutSets[a].length; i++) {
                RestaurantGame.furnitureLayoutSets[a][i][5] = 0;
            }
        }
        rows = game.levelStats[game.level][0];
        cols = game.levelStats[game.level][1];
        // Fresh arrays: the previous level's grids and images are discarded.
        tiles = new byte[game.levelStats[game.level][0]][game.levelStats[game.level][1]];
        blocked = new byte[game.levelStats[game.level][0]][game.levelStats[game.level][1]];
        tileImages = new Image[tileInfo.length];
        for (int x = 0; x < game.levelStats[game.level][0]; x++) {
            tiles[x] = new byte[game.levelStats[game.level][1]];
            blocked[x] = new byte[game.levelStats[game.level][1]];
        }
        for (int x = 0; x < game.levelStats[game.level][0]; x++) {
            for (int y = 0; y < game.levelStats[game.level][1]; y++) {
                tiles[x][y] = (byte)(x % 2 == 1 && y % 2 == 1 ||
                         x % 2 == 0 && y % 2 == 0 ? 31 : 29);
            }
        }
        // Precondition: levelStats gives at least 14 rows and 8 cols, as cells up to 13,2 and 1,7
        // are written unchecked here and below.
        blocked[0][0] = 1;
        blocked[1][3] = 1;
        blocked[1][7] = 1;
        // Row x 0 becomes tile 21 and column y 0 tile 14, all blocked; 0,0 keeps its floor.
        for (int y = 1; y < game.levelStats[game.level][1]; y++) {
            tiles[0][y] = 21;
            blocked[0][y] = 1;
        }
        for (int x = 1; x < game.levelStats[game.level][0]; x++) {
            tiles[x][0] = 14;
            blocked[x][0] = 1;
        }
        for (int i = 0; i < fixedTiles.length; i++) {
            tiles[fixedTiles[i][1]][fixedTiles[i][2]] = fixedTiles[i][0];
        }
        blocked[4][5] = 1;
        blocked[5][5] = 1;
               blocked[6][5] = 1;

        // Level 2 walls reach index 29 in both directions, so that level needs at least 30 rows
        // and 30 cols.
        if (game.level == 2) {
            for (int x = 11; x < 30; x++) {
                tiles[x][21] = 6;
                blocked[x][21] = 1;
            }
            for (int y = 22; y < 30; y++) {
                tiles[10][y] = 28;
                tiles[18][y] = 28;
                blocked[10][y] = 1;
                blocked[18][y] = 1;
            }
            tiles[12][21] = 15;
            tiles[21][21] = 15;
            // Puts back the checkerboard floor (11+21 even gives 31, 20+21 odd gives 29) where the
            // wall loop wrote 6, and frees both cells.
            tiles[11][21] = 31;
            tiles[20][21] = 29;
            // 10,21 is outside the wall loops, so it is blocked here on its own.
            blocked[10][21] = 1;
            blocked[11][21] = 0;
            blocked[20][21] = 0;
            blocked[19][27] = 1;
            blocked[19][23] = 1;
            blocked[1][26] = 1;
        }
        //clear the layouts of all rooms up to the current level
        for (int i = 0; i < game.level + 1; i++) {
            byte[][] tileData = RestaurantGame.roomLayoutSets[i];
            for (int j = 0; j < tileData.length; j++) {
                // With count 1 only the first entry of each id is reached; a repeated id finds it
                // already flagged and stops.
                applyTile(tileData[j][0], 1, i, true);
            }
            //reset tileData
            for (int j = 0; j < RestaurantGame.roomLayoutSets[i].length; j++) {
                // Undo flagged its entries as placed, so the flags are cleared before the placing
                // pass.
                RestaurantGame.roomLayoutSets[i][j][3] = 0;
            }
        }
        //now set it right
        for (int i = 0; i < game.level; i++) {
            byte[][] tileData = RestaurantGame.roomLayoutSets[i];
            for (int j = 0; j < tileData.length; j++) {
                // Only rooms below the current level are placed here; the current room comes from
                // cellStates.
                applyTile(tileData[j][0], 1, i, false);
            }
        }
        //unlock tiles
        for (int i = 0; i < game.cellStates.length; i++) {
            // Two of id 2 is placed as one of id 2 and one of id 8, where applyTile alone would
            // turn it into a single id 8.
            if (game.cellStates[i][0] == 2 && game.cellStates[i][1] == 2) {
                applyTile(2, 1, game.level, false);
                applyTile(8, 1, game.level, false);
            } else {
                applyTile(game.cellStates[i][0], game.cellStates[i][1], game.level, false);
            }
        }
        // 10 px per column puts cell 0,0 mid-map: 300 for 30 columns.
        centerX = (tileWidth * cols >> 1);
        focusX = ((tileWidth * (game.focusTileX - game.focusTileY)) >> 1);
        focusX += centerX;
        // For example, with focusTileX 12 and focusTileY 8: focusX = 40 + centerX and focusY = 100 +
        // 5 = 105.
        focusY = ((tileHeight * (game.focusTileX + game.focusTileY)) >> 1);
        focusY += tileHeight >> 1;
        // Images 26 and 4 are loaded whether or not the grid holds them.
        tileImages[26] = RestaurantGame.getImage("s", "26");
        tileImages[4] = RestaurantGame.getImage("s", "4");
        for (int x = 0; x < rows; x++) {
            for (int y = 0; y < cols; y++) {
                byte f = tiles[x][y];
                if (f > 0) {
                    if (tileImages[f] == null)
                        tileImages[f] = RestaurantGame.getImage("s", String.valueOf(f));
                }
            }
        }
        // More cells blocked by hand, after all placements.
        blocked[0][0] = 1;
        blocked[7][1] = 1;
        blocked[8][1] = 1;
        blocked[9][1] = 1;
        blocked[10][1] = 1;
        blocked[10][2] = 1;
        blocked[11][1] = 1;
        blocked[11][2] = 1;
        blocked[12][1] = 1;
        blocked[12][2] = 1;
        blocked[13][1] = 1;
        blocked[13][2] = 1;
    }
    /**
     * Looks id up in the {id, image id} rows of mirroredImageIds and returns the first match's
     * image id, or -1 when none matches; callers draw that image flipped.
     */
    int findImageIndex(int id) {
        byte imgId = -1;
        for (int i = 0; i < RestaurantGame.mirroredImageIds.length; i++) {
            if (id == RestaurantGame.mirroredImageIds[i][0]) {
                imgId = RestaurantGame.mirroredImageIds[i][1];
                break;
            }
        }
        return imgId;
    }
    /**
     * Switches tile 6,0 from 33 to 32 once two seconds have passed since Customer.lastTickTime and
     * eases the camera toward the focus point. Unless paused, it runs the game-over hand-off and
     * then, unless busy, removes finished sprites, advances the rest and spawns customers while
     * clock[2] is below 22.
     */
    public final void update() {
        if (tiles[6][0] == 33) {
                if ((System.currentTimeMillis() - Customer.lastTickTime
                                >= 2000)) {
                        tiles[6][0] = 32;
                }
        }
        updateCamera(focusX, focusY);
        if (!game.paused) {
            if ( game.closeReady && game.gameOver) {
                    game.updateCharacters();
                    // Cleared after updateCharacters, so the hand-off runs once per game over.
                    game.gameOver = false;
            }
            if (!game.busy) {
                for (int i = 0; i < sprites.length; i++) {
                        Customer sprite = sprites[i];
                        if (sprite != null) {
                                // removeSprite only nulls the slot, so the loop can go on over the
                                // same array.
                                if (sprite.turnDone) {
                                        removeSprite(sprite);
                                } else {
                                        sprite.updateFrame();
                                }
                        }
                }
                if (game.clock[2] < 22) {
                    spawnSprite();
                }
            }
        }
    }
}

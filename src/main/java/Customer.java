/*
 * Animates one walking character on an isometric tile grid and drives it through a numeric state
 * machine. updateFrame is the per-tick entry point. It fires timed transitions, steps along the
 * direction codes in moveScript, and calls decideNextAction once the walk is used up; that method
 * picks the next destination through view.pathFinder and sets a new state. planRandomMove reserves
 * a layout slot, and after walking there the customer hides in state 3 until a type 3 or 4
 * customer finds it in view.sprites and sets its state to 4. It then leaves, collects pendingBonus
 * and walks home. Customers share GameView.tiles, GameView.blocked, the status column of
 * RestaurantGame.furnitureLayoutSets, and the static sprite arrays, tile sheet and counters.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Customer {

    /**
     * Shared by every customer. setMode adds one for each type 0 or 1 customer and advanceStep
     * zeroes it at hour 22; as a byte it wraps to -128 after 127.
     */
    static byte counter = 0;

    // Animation frame sequences per walking direction
    protected static final byte[] pathLeft = new byte[]{8, 7, 8, 6};
    /**
     * drawSprite draws codes 6 to 11 as mirrored copies of 2 to 0 and 5 to 3, so pathLeft shows
     * the images of pathUp flipped and pathRight shows those of pathDown flipped.
     */
    protected static final byte[] pathRight = new byte[]{11, 10, 11, 9};
    protected static final byte[] pathDown = new byte[]{3, 4, 3, 5};
    protected static final byte[] pathUp = new byte[]{0, 1, 0, 2};

    // Step pixel offsets per frame
    protected final byte[][] walkSteps = new byte[][]{
        {2, 1}, {3, 2}, {2, 1}, {3, 1}
    };

    /**
     * Indexed by direction code minus one, so moveScript codes 1 to 4 select pathUp, pathDown,
     * pathLeft and pathRight. decideNextAction and commitMove also index it 0 to 3 directly to
     * turn the customer in place.
     */
    protected static final byte[][] moveSequences = new byte[][]{pathUp, pathDown, pathLeft, pathRight};
    public static Image[] spritesWaving;
    /**
     * Each row pairs two tile codes with a third. commitMove turns a cell holding column 0 or 1
     * into column 2, and restoreTile turns column 2 back into column 0 for behavior type 0 or
     * column 1 otherwise; for example {50, 46, 10} maps 10 to 50 or 46.
     */
    static int[][] tileSwapTable = new int[][]{
        {50, 46, 10},
        {48, 44, 18},
        {49, 45, 20},
        {47, 43, 24}
    };
    static int remainingMoves[];
    public static Image tileSheet;
    public static Image[] spritesSide;
    public static Image[] spritesSleeping;
    public static Image[] spritesBack;
    public static Image[] spritesFront;
    public static Image[] spritesSitting;
    static boolean highlightEnabled = false;
    static long lastTickTime = 0;
    GameView view;
    int spawnLimit = 3;
    /**
     * The reserved layout cell. commitMove resets it to 0,0, which paintOverlay treats as no cell.
     */
    byte cellRow, cellCol;
    boolean turnDone, ready;
    int targetRow, targetCol;
    int tileRow, tileCol;
    int targetIndex;
    /**
     * State codes as used here: 0 idle timer, 1 wandering, 2 walking to a reserved cell, 3 hidden,
     * 4 released by another customer, 5 going home, 6, 7, 9 and 14 the seeker legs, 8 done, 10
     * about to hide, 11 just released, 12 walking to collect, 13 collected.
     */
    byte state;
    byte expression, room, seatIndex;
    int frameWidth, frameHeight, halfWidth, footOffset;
    /**
     * delayMs is measured by timerElapsed from lastActionTime. pendingBonus is set when a slot is
     * reserved and added to gameState.money at the end of state 12.
     */
    int delayMs, pendingBonus;
    long lastActionTime, prevTime;
    byte nextCellX, nextCellY;
    /**
     * moveScript holds one direction code from 1 to 4 per walked segment and is indexed by
     * stepIndex. actionScript is the four-frame animation in play and is indexed by moveIndex.
     * stepOffset is the walkSteps row for the current frame.
     */
    byte[] actionScript, moveScript, stepOffset;
    Image[] currentSprites;
    byte moveIndex;
    int stepIndex;
    /**
     * Chosen in state 0 for types 0 and 1 when the timer fires. planRandomMove sets it to 2
     * (wander) or 3 (go home) once every layout entry has failed.
     */
    int fallbackAction, initialCount = 4;
    byte currentFrame;
    int maxFrame = 12;
    /**
     * Stays 0 until the first walk step, which keeps paintOverlay from drawing the sprite;
     * afterwards it holds 1 to 4.
     */
    byte currentDirection;
    boolean visible, showBubble;
    /**
     * waiting makes updateFrame hold a walk until delayMs has passed. claimed marks a sprite that
     * a seeker has already picked.
     */
    boolean waiting, claimed;
    int slotIndex;
    /**
     * Cycles from -12 to 12; shifted right by 2 it gives a vertical bob of -3 to 3 pixels, and by
     * 1 a sway of -6 to 6.
     */
    int pixelX, pixelY, bobPhase = -12, shiftX, shiftY;
    static int indicatorX, indicatorY;
    byte behaviorType;
    static boolean forceReset;
    byte spareFlag, spareCounter;
    RestaurantCanvas gameState;

    /**
     * gameState must be assigned before setMode, which reads level and craftedFlags.
     */
    public Customer(GameView view, byte behaviorType) {
        slotIndex = -1;
        ready = true;
        this.view = view;
        this.gameState = this.view.game;
        this.behaviorType = behaviorType;
        // setMode also places the customer and picks its first animation, so it must run before
        // anything reads pixelX, pixelY or actionScript.
        setMode(behaviorType);
        // These are static, so every new customer writes the same fixed indicator position for all
        // of them.
        indicatorX = GameView.centerX + 90;
        indicatorY = 70;

        // Loaded once and shared by all instances.
        if (tileSheet == null) {
            tileSheet = RestaurantGame.getImage("o", "3");
        }

        // Allocated only once. Later customers keep the counts already stored there.
        if (remainingMoves == null) {
            remainingMoves = new int[3];
        }
    }

    // Called when the current walk script is finished - decides what to do next
    void decideNextAction() {
        // Clears the finished walk and shows the first frame of the current animation, so the
        // customer stands still while a branch below picks what comes next.
        stepIndex = 0;
        moveScript = null;
        moveIndex = 0;
        setFrame(actionScript[moveIndex]);

        if (state == 5) {
            // Arrived home
            setScript(moveSequences[0]);
            state = 8;
            // The tile next to the start cell (6,1) gets code 33. State 8 makes the next
            // updateFrame hide the customer and set turnDone.
            GameView.tiles[6][0] = 33;
            lastTickTime = System.currentTimeMillis();
        } else if (state == 12) {
            // Collect the pending bonus and show the bubble
            lastActionTime = System.currentTimeMillis();
            // A wait of 800 ms plus a random extra before updateFrame leaves state 13.
            delayMs = RestaurantGame.randomInt(500) + 800;
            setScript(moveSequences[0]);
            state = 13;
            gameState.money += pendingBonus;
            RestaurantGame.playSound((byte) 2, RestaurantGame.paymentSound, false, 255);
            pendingBonus = 0;
            showBubble = true;
        } else if (state == 2) {
            // Face the reserved cell
            if (tileCol > cellCol) {
                setScript(moveSequences[0]);
            }
            if (tileCol < cellCol) {
                setScript(moveSequences[1]);
            }
            if (tileRow > cellRow) {
                setScript(moveSequences[2]);
            }
            if (tileRow < cellRow) {
                setScript(moveSequences[3]);
            }
            // State 10 waits 200 ms before updateFrame calls beginTurn.
            lastActionTime = System.currentTimeMillis();
            delayMs = 200;
            state = 10;
        } else if (state == 9) {
            // Face the target sprite, then walk on
            waiting = true;
            lastActionTime = System.currentTimeMillis();
            delayMs = 500;
            if (tileCol > view.sprites[targetIndex].cellCol) {
                setScript(moveSequences[0]);
            }
            if (tileCol < view.sprites[targetIndex].cellCol) {
                setScript(moveSequences[1]);
            }
            if (tileRow > view.sprites[targetIndex].cellRow) {
                setScript(moveSequences[2]);
            }
            if (tileRow < view.sprites[targetIndex].cellRow) {
                setScript(moveSequences[3]);
            }
            // Replaces state 9 with 7, so the end of that walk leads to moveToTarget.
            moveToBooth();
        } else if (state == 6) {
            // Face the target sprite and wait
            lastActionTime = System.currentTimeMillis();
            delayMs = 400;
            if (tileCol > view.sprites[targetIndex].cellCol) {
                setScript(moveSequences[0]);
            }
            if (tileCol < view.sprites[targetIndex].cellCol) {
                setScript(moveSequences[1]);
            }
            if (tileRow > view.sprites[targetIndex].cellRow) {
                setScript(moveSequences[2]);
            }
            if (tileRow < view.sprites[targetIndex].cellRow) {
                setScript(moveSequences[3]);
            }
            // updateFrame acts on state 14 after the 400 ms set above.
            state = 14;
        } else if (state == 7) {
            moveToTarget();
        } else if (state == 1) {
            // Arrived at a destination - roll how to behave next
            if (behaviorType == 0 || behaviorType == 1) {
                // Roll bands: 0 to 4 wander, 5 to 8 pause through state 0, and 9 or more go home.
                int roll = RestaurantGame.randomInt(30);
                if (-1 < roll && roll < 5) {
                    moveToRandomCell();
                } else if (4 < roll && roll < 9) {
                    // Stay where we are for a short while
                    resetTimer();
                } else if (8 < roll || countPieces() > 11) {
                    // Otherwise walk home
                    returnHome();
                }
            }
            if (behaviorType == 2) {
                if (gameState.flags[4] > 0) {
                    // With flags[4] set: 0 pauses, 1 to 3 go home, and 4 to 9 wander.
                    int roll = RestaurantGame.randomInt(10);
                    if (roll == 0) {
                        resetTimer();
                    } else if (roll > 3) {
                        moveToRandomCell();
                    } else {
                        returnHome();
                    }
                } else {
                    returnHome();
                }
            }
            if (behaviorType == 3 || behaviorType == 4) {
                // Pick a target sprite to interact with
                selectTargetPiece();
            }
            if (behaviorType == 5) {
                // Waving behavior: usually keeps walking to a random cell
                if (RestaurantGame.randomInt(10) > 2) {
                    moveToRandomCell();
                } else {
                    resetTimer();
                }
            }
        }
    }

    // Pick an unclaimed target sprite (or wander if none is available)
    void selectTargetPiece() {
        // Scans view.sprites 8 to 19 in order and claims the first sprite that is in state 3, not
        // already claimed, and standing on a tile code from 43 to 50, the codes restoreTile
        // writes. claimed keeps a second seeker off the same sprite until that sprite clears the
        // flag itself when it is committed in state 4.
        targetIndex = -1;
        for (int idx = 8; idx < 20; idx++) {
            boolean skip = false;
            if (view.sprites[idx] == null || view.sprites[idx].state != 3) {
                skip = true;
            }
            if (!skip && view.sprites[idx].claimed) {
                skip = true;
            }
            if (!skip && (GameView.tiles[view.sprites[idx].cellRow][view.sprites[idx].cellCol] <= 42 || GameView.tiles[view.sprites[idx].cellRow][view.sprites[idx].cellCol] >= 51)) {
                skip = true;
            }
            if (!skip) {
                targetIndex = idx;
                view.sprites[idx].claimed = true;
                break;
            }
        }
        if (targetIndex == -1) {
            moveToRandomCell();
        } else {
            // Pick a free neighbour cell of the target
            chooseNextCell((byte) tileRow, (byte) tileCol, GameView.tiles[view.sprites[targetIndex].cellRow][view.sprites[targetIndex].cellCol],
                    view.sprites[targetIndex].cellRow, view.sprites[targetIndex].cellCol);
            view.pathFinder.start(view, this, view.sprites[targetIndex].targetRow, view.sprites[targetIndex].targetCol);
            view.pathFinder.search();
            // At the end of this path, decideNextAction turns toward the target and calls
            // moveToBooth.
            state = 9;
        }
    }

    // If both neighbours along the tile's axis are free, stop at the closer one
    void chooseNextCell(byte fromRow, byte fromCol, byte tile, byte cellX, byte cellY) {
        // A tie picks the neighbour with the lower index.
        // Tiles 10 and 24 look along the first index, tiles 18 and 20 along the second.
        if (tile == 10 || tile == 24) {
            if (GameView.blocked[cellX - 1][cellY] != 1 && inBounds(cellX - 1, cellY) && GameView.blocked[cellX + 1][cellY] != 1 && inBounds(cellX + 1, cellY)) {
                // Example: from (5,7) with the target at (3,7), the neighbours (2,7) and (4,7)
                // score 9 and 1, so nextCellX becomes 4.
                if (distanceSquared(fromRow, fromCol, cellX - 1, cellY) <= distanceSquared(fromRow, fromCol, cellX + 1, cellY)) {
                    nextCellX = (byte) (cellX - 1);
                } else {
                    nextCellX = (byte) (cellX + 1);
                }
                nextCellY = cellY;
                return;
            }
        }
        if (tile == 18 || tile == 20) {
            if (GameView.blocked[cellX][cellY - 1] != 1 && inBounds(cellX - 1, cellY) && GameView.blocked[cellX][cellY + 1] != 1 && inBounds(cellX + 1, cellY)) {
                if (distanceSquared(fromRow, fromCol, cellX, cellY - 1) <= distanceSquared(fromRow, fromCol, cellX, cellY + 1)) {
                    nextCellY = (byte) (cellY - 1);
                } else {
                    nextCellY = (byte) (cellY + 1);
                }
                nextCellX = cellX;
                return;
            }
        }
        // Used when the tile is on neither axis or a neighbour is unavailable.
        nextCellX = (byte) view.sprites[targetIndex].targetRow;
        nextCellY = (byte) view.sprites[targetIndex].targetCol;
    }

    void beginTurn() {
        // Hides the customer at its reserved cell. restoreTile swaps that cell's tile code, and
        // state 3 is what seekers look for. cellRow and cellCol stay set, so paintOverlay keeps a
        // mood icon over the cell.
        visible = false;
        restoreTile();
        stepIndex = 0;
        moveIndex = 0;
        setFrame(actionScript[moveIndex]);
        state = 3;
    }

    // Draws the sprite, or the mood icon and bubble above it
    public final void paintOverlay(Graphics graphics, DirectGraphics directGraphics, boolean inSprite) {
        bobPhase = (bobPhase == 12) ? -12 : bobPhase + 1;

        // Mood icon over the reserved cell while the sprite is hidden
        if (!inSprite && !visible && highlightEnabled && (behaviorType == 0 || behaviorType == 1)
                && cellRow != 0 && cellCol != 0 && GameView.tiles[cellRow][cellCol] != 10 && GameView.tiles[cellRow][cellCol] != 18 && GameView.tiles[cellRow][cellCol] != 20 && GameView.tiles[cellRow][cellCol] != 24) {
            // The icon is placed from cellRow and cellCol at 10 pixels across and 5 down per cell,
            // shifted by the view scroll. expression selects a 17 by 21 pixel cell of tileSheet.
            RestaurantGame.drawClippedImage(graphics, directGraphics, (GameView.centerX + 10 * (cellRow - cellCol)) - view.smoothX - halfWidth + (frameWidth - 20 >> 1), 5 * (cellRow + cellCol + 1) + (bobPhase >> 2) - view.smoothY - 52, tileSheet, 17 * expression, 0, 17, 21, -1);
        }

        // Culls the sprite when it is hidden, has not taken a step yet, or its frame box
        // (halfWidth left of pixelX, footOffset above pixelY) lies wholly outside the screen at
        // the scroll offset.
        if (!visible || currentSprites == null || currentDirection == 0 || pixelX + frameWidth - halfWidth < view.smoothX || pixelX - halfWidth > view.smoothX + RestaurantCanvas.screenWidth || pixelY + frameHeight - footOffset < view.smoothY || pixelY - footOffset > view.smoothY + RestaurantCanvas.screenHeight) {
            return;
        }
        if (inSprite) {
            drawSprite(graphics, directGraphics, currentSprites, (pixelX - view.smoothX) - halfWidth, (pixelY - view.smoothY) - footOffset, currentFrame);
        } else if (visible) {
            if (highlightEnabled && (behaviorType == 0 || behaviorType == 1)) {
                RestaurantGame.drawClippedImage(graphics, directGraphics, (pixelX - view.smoothX) - halfWidth + (frameWidth - 20 >> 1), pixelY + (bobPhase >> 2) - view.smoothY - 46, tileSheet, 17 * expression, 0, 17, 21, -1);
            }
            if (showBubble) {
                // The bubble sits at the shared indicator position, not at the customer, and sways
                // and bobs with bobPhase.
                RestaurantGame.drawClippedImage(graphics, directGraphics, (indicatorX - view.smoothX) - halfWidth + 9 + (bobPhase >> 1), (indicatorY - view.smoothY) - 46 + (bobPhase >> 2), RestaurantCanvas.bgImage, 14, 0, 12, 14, -1);
            }
        }
    }

    /**
     * Frames 0-5 are drawn as stored and frames 6-11 reuse them mirrored, so each sprite set needs
     * only six images. Frames 6, 7 and 8 map to 2, 1 and 0, and frames 9, 10 and 11 map to 5, 4
     * and 3.
     */
    void drawSprite(Graphics graphics, DirectGraphics directGraphics, Image[] images, int x, int y, int frame) {
        if (frame > 5) {
            byte mirrorIndex;
            if (frame - 6 < 3) {
                mirrorIndex = (byte) (8 - frame);
            } else {
                mirrorIndex = (byte) (14 - frame);
            }
            directGraphics.drawImage(images[mirrorIndex], x, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            graphics.drawImage(images[frame], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Reserve a free layout slot and walk next to it
    void planRandomMove() {
        // A random room from 0 to gameState.level, so higher levels open more layout sets.
        room = (byte) RestaurantGame.randomInt(gameState.level + 1);
        byte[][] layout = RestaurantGame.mapLayoutSets[room];
        // Starts at a random entry and wraps with the modulo below, so every entry is tried once.
        int start = RestaurantGame.randomInt(layout.length);
        int first = start;
        int length = layout.length;

        for (int step = 0; step < length; step++) {
            byte pick = (byte) (start % length);
            // Layout entry columns: 0 and 1 are the cell to stand on, 2 and 3 the cell to reserve,
            // and 4 the tile code that cell must still hold.
            slotIndex = findSequenceIndex(room, layout[pick][2], layout[pick][3], 1);

            // An entry is taken only if its standing cell is on the map and unblocked, the
            // reserved cell still holds the expected code, and the furniture slot there has status
            // 1.
            if (inBounds(layout[pick][0], layout[pick][1])
                    && GameView.tiles[layout[pick][2]][layout[pick][3]] == layout[pick][4]
                    && slotIndex != -1
                    && GameView.blocked[layout[pick][0]][layout[pick][1]] == 0) {

                cellRow = layout[pick][2];
                cellCol = layout[pick][3];
                seatIndex = pick;
                remainingMoves[0]--;

                // The last one takes the whole remaining pool, the others a share of it
                if (remainingMoves[0] == 0) {
                    pendingBonus = gameState.stats[2][0];
                    gameState.stats[2][0] = 0;
                } else if (remainingMoves[0] > 0) {
                    // Example: with dayCounter 50 the share is 40 plus randomInt(10), and it is
                    // taken out of the stats[2][0] pool.
                    pendingBonus = gameState.dayCounter * 4 / 5
                            + RestaurantGame.randomInt(gameState.dayCounter / 5);
                    gameState.stats[2][0] -= pendingBonus;
                }

                // Status 2 marks the slot as reserved, so other customers' lookups for status 1
                // skip it. commitMove sets it back to 1.
                RestaurantGame.furnitureLayoutSets[room][slotIndex][5] = 2;
                view.pathFinder.start(view, this, layout[pick][0], layout[pick][1]);
                view.pathFinder.search();
                state = 2;
                return;
            }

            // Example: with 4 entries and a start of 2, the loop tries 2, 3, 0 and 1. After the
            // fourth failure start is 6, and 6 % 4 equals first, so a fallback is chosen.
            if (++start >= length && first == start % length) {
                fallbackAction = RestaurantGame.randomInt(5) > 2 ? 2 : 3;
                break;
            }
        }
    }

    void startBubble() {
        // Targets a random row from 10 to 13 in column 4. State 12 pays out pendingBonus when the
        // walk ends.
        int row = RestaurantGame.randomInt(4) + 10;
        view.pathFinder.start(view, this, row, 4);
        view.pathFinder.search();
        state = 12;
    }

    void returnHome() {
        // Cell (5,1) is beside the start cell (6,1), and arriving there in state 5 leads to state
        // 8.
        view.pathFinder.start(view, this, 5, 1);
        view.pathFinder.search();
        state = 5;
    }

    // Walk to a random free cell
    void moveToRandomCell() {
        int attemptRow = 0;
        int attemptCol = 0;

        do {
            // Rerolls until an unblocked cell comes up, and keeps looping while none
            // does.
            attemptRow = RestaurantGame.randomInt(gameState.levelStats[gameState.level][0]);
            attemptCol = RestaurantGame.randomInt(gameState.levelStats[gameState.level][1]);

            // Type 2 customers with flags[4] set stay inside rows 3 to 9 and columns 2 to 4.
            if (gameState.flags[4] > 0 && behaviorType == 2) {
                attemptRow = RestaurantGame.randomInt(7) + 3;
                attemptCol = RestaurantGame.randomInt(3) + 2;
            }
        } while (GameView.blocked[attemptRow][attemptCol] != 0);

        view.pathFinder.start(view, this, attemptRow, attemptCol);
        view.pathFinder.search();
        state = 1;
    }

    // Roll a mood weighted by the crafted flags
    void rollMood() {
        // The sum of the craftedFlags at flagIndices widens the bands of
        // expressions 1 and 3 downward, and because the bands are tested in order, expression 0
        // shrinks. Counting rolls 0-99, a total of 0 gives 5/5/10/80 rolls for expressions
        // 1/3/0/2, and a total of 5 gives 10/10/5/75. From a total of 10 on, expression 0 cannot
        // occur.
        int roll = RestaurantGame.randomInt(100);
        int total = 0;
        byte[] flagIndices = new byte[]{7, 4, 6, 0, 10};
        for (int idx = 0; idx < flagIndices.length; idx++) {
            total += gameState.craftedFlags[flagIndices[idx]];
        }

        if (94 - total < roll && roll < 100) {
            expression = 1;
        } else if (79 - total < roll && roll < 85) {
            expression = 3;
        } else if (84 - total < roll && roll < 95) {
            expression = 0;
        } else {
            expression = 2;
        }
    }

    // Find the furniture slot index matching a row/col and required status
    int findSequenceIndex(int room, int first, int second, int mark) {
        // Returns the first slot whose columns 1 and 2 equal first and second and whose status
        // column 5 equals mark, or -1. planRandomMove asks for status 1 and commitMove asks for
        // status 2.
        int found = -1;
        byte[][] layout = RestaurantGame.furnitureLayoutSets[room];
        for (int idx = 0; idx < layout.length; idx++) {
            if (layout[idx][1] == first && layout[idx][2] == second && layout[idx][5] == mark) {
                found = idx;
                break;
            }
        }
        return found;
    }

    int distanceSquared(int x1, int y1, int x2, int y2) {
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
    }

    void moveToBooth() {
        stepIndex = 0;
        // The roll picks one of three adjacent columns in row 4.
        int roll = RestaurantGame.randomInt(3);

        if (gameState.level == 0 || gameState.level == 1 || (gameState.level == 2 && gameState.cellStates[2][1] == 0)) {
            view.pathFinder.start(view, this, 4, roll + 10);
        }

        // When cellStates[2][1] is 1 on level 2, rolls 4 to 9 (six in ten) keep columns 10 to 12
        // and the rest use 17 to 19.
        if (gameState.level == 2 && gameState.cellStates[2][1] == 1) {
            if (RestaurantGame.randomInt(10) > 3) {
                view.pathFinder.start(view, this, 4, roll + 10);
            } else {
                view.pathFinder.start(view, this, 4, roll + 17);
            }
        }

        view.pathFinder.search();
        state = 7;
    }

    // Picks the pose and script by behavior type, then samples frame dimensions
    void setMode(int mode) {
        switch (mode) {
            case 0:
            case 1:
            case 2:
                // The sprite arrays are stored in static fields, so every customer of the same
                // type shares one array.
                if (mode == 0 || mode == 1) {
                    if (mode == 0) {
                        spritesFront = RestaurantGame.spriteSets[0];
                        currentSprites = spritesFront;
                    }
                    if (mode == 1) {
                        spritesSide = RestaurantGame.spriteSets[1];
                        currentSprites = spritesSide;
                    }
                    // A roll of 9 starts an idle delay of 800 ms or more. Without it, delayMs and
                    // lastActionTime stay 0 and the state 0 timer fires on the first updateFrame.
                    if (RestaurantGame.randomInt(10) > 8) {
                        resetTimer();
                    }
                    counter++;
                } else {
                    spritesBack = RestaurantGame.spriteSets[2];
                    currentSprites = spritesBack;
                }

                // Types 0 to 2 start at (6,1) facing down. Types 3 to 5 start in row 4, at column
                // 17, 18 or 19 on half of level 2 spawns and otherwise at 11, 10 or 12.
                setTileAt(6, 1);
                setScript(moveSequences[1]);
                lastTickTime = System.currentTimeMillis();
                break;
            case 3:
                spritesSitting = RestaurantGame.spriteSets[3];
                currentSprites = spritesSitting;
                if (RestaurantGame.randomInt(2) == 0 && gameState.level == 2) {
                    setTileAt(4, 17);
                } else {
                    setTileAt(4, 11);
                }
                setScript(moveSequences[3]);
                break;
            case 4:
                spritesSleeping = RestaurantGame.spriteSets[4];
                currentSprites = spritesSleeping;
                if (RestaurantGame.randomInt(2) == 0 && gameState.level == 2) {
                    setTileAt(4, 18);
                } else {
                    setTileAt(4, 10);
                }
                setScript(moveSequences[3]);
                break;
            case 5:
                spritesWaving = RestaurantGame.spriteSets[5];
                currentSprites = spritesWaving;
                if (RestaurantGame.randomInt(2) == 0 && gameState.level == 2) {
                    setTileAt(4, 19);
                } else {
                    setTileAt(4, 12);
                }
                setScript(moveSequences[3]);
                break;
        }

        visible = true;
        // Frame 0 alone sets the size used to centre and cull the sprite, and footOffset is a
        // fixed 23.
        frameWidth = currentSprites[0].getWidth();
        frameHeight = currentSprites[0].getHeight();
        halfWidth = frameWidth >> 1;
        footOffset = 23;
        rollMood();
    }

    private final boolean timerElapsed(int ms) {
        // Restarting the clock when it fires means a state set later in the same updateFrame call
        // cannot fire its own timer on that call.
        if (System.currentTimeMillis() - lastActionTime >= ms) {
            lastActionTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    boolean inBounds(int row, int col) {
        // levelStats[level] holds the row count at index 0 and the column count at index 1.
        if (-1 < row && row < gameState.levelStats[gameState.level][0] && -1 < col && col < gameState.levelStats[gameState.level][1]) {
            return true;
        }
        return false;
    }

    public final void moveBy(int dx, int dy) {
        pixelX += dx;
        pixelY += dy;
        // Inverse of setTileAt. With tileWidth 20 and tileHeight 10, pixel offsets (30, 30) from
        // centreX give row (30 + 15) / 10 = 4 and column (30 - 15) / 10 = 1. The half-tile offset
        // in pixelY keeps the division inside the cell.
        tileRow = (pixelY + (pixelX - GameView.centerX) * GameView.tileHeight / GameView.tileWidth) / GameView.tileHeight;
        tileCol = (pixelY - (pixelX - GameView.centerX) * GameView.tileHeight / GameView.tileWidth) / GameView.tileHeight;
        targetRow = tileRow;
        targetCol = tileCol;
    }

    private final void advanceStep() {
        if (actionScript == null) {
            return;
        }

        // moveIndex walks the four animation frames. Each wrap consumes one moveScript entry
        // through stepIndex.
        moveIndex++;

        if (moveIndex >= actionScript.length || moveIndex < 0) {
            moveIndex = 0;
            stepIndex++;

            // Seekers drop their walk at hour 22 and wander instead.
            if ((behaviorType == 4 || behaviorType == 3) && gameState.clock[2] == 22) {
                // At hour 22 stop and walk to a random cell instead
                forceReset = false;
                counter = 0;
                stepIndex = 0;
                moveScript = null;
                moveIndex = 0;
                setFrame(actionScript[moveIndex]);
                moveToRandomCell();
                return;
            }

            // forceReset sends a wandering seeker to look for a target at the end of the current
            // segment.
            if (forceReset && (behaviorType == 4 || behaviorType == 3) && state == 1) {
                stepIndex = 0;
                moveScript = null;
                moveIndex = 0;
                setFrame(actionScript[moveIndex]);
                selectTargetPiece();
                return;
            }
        }

        setFrame(actionScript[moveIndex]);
    }

    byte countPieces() {
        byte count = 0;
        // Counts every non-null sprite from index 8 to the end of the array.
        for (int idx = 8; idx < view.sprites.length; idx++) {
            if (view.sprites[idx] != null) {
                count++;
            }
        }
        return count;
    }

    void moveToTarget() {
        // State 6 makes decideNextAction face the target at the end of this walk and wait in state
        // 14.
        view.pathFinder.start(view, this, view.sprites[targetIndex].targetRow, view.sprites[targetIndex].targetCol);
        view.pathFinder.search();
        state = 6;
    }

    public final void setTileAt(int row, int col) {
        tileRow = row;
        targetRow = row;
        tileCol = col;
        targetCol = col;
        // Example with tileWidth 20 and tileHeight 10: row 4, column 1 gives pixelX = centreX + 30
        // and pixelY = 25 + 5 = 30, the middle of the cell.
        pixelX = GameView.tileWidth * (tileRow - tileCol) >> 1;
        pixelX += GameView.centerX;
        pixelY = GameView.tileHeight * (tileRow + tileCol) >> 1;
        pixelY += GameView.tileHeight >> 1;
    }

    public final void setCellCoords(int row, int col) {
        cellRow = (byte) row;
        cellCol = (byte) col;
    }

    public final void setFrame(int frame) {
        // Any code outside 0 to maxFrame - 1 shows frame 0.
        if (frame >= 0 && frame < maxFrame) {
            currentFrame = (byte) frame;
        } else {
            currentFrame = 0;
        }
    }

    public final void setScript(byte[] newScript) {
        actionScript = newScript;
        moveIndex = 0;
        // Restarting at index 0 and showing that frame at once turns the customer immediately,
        // even in the middle of a walk.
        currentFrame = actionScript[moveIndex];
    }

    void resetTimer() {
        lastActionTime = System.currentTimeMillis();
        // State 0 waits 800 ms plus a random extra before the fallback for this type runs.
        delayMs = RestaurantGame.randomInt(500) + 800;
        state = 0;
    }

    // Occupy the reserved cell and mark its layout slot as free again
    void commitMove() {
        // Turns the hidden-cell tile code back into its column 2 code from tileSwapTable.
        byte tile = GameView.tiles[cellRow][cellCol];
        for (int idx = 0; idx < tileSwapTable.length; idx++) {
            if (tile == tileSwapTable[idx][0] || tile == tileSwapTable[idx][1]) {
                GameView.tiles[cellRow][cellCol] = (byte) tileSwapTable[idx][2];
                break;
            }
        }

        stepIndex = 0;
        moveIndex = 0;

        // Faces the cell through the opposite index pairing from decideNextAction state 2, and a
        // later test overrides an earlier one.
        if (tileCol > cellCol) {
            setScript(moveSequences[1]);
        }
        if (tileCol < cellCol) {
            setScript(moveSequences[0]);
        }
        if (tileRow > cellRow) {
            setScript(moveSequences[3]);
        }
        if (tileRow < cellRow) {
            setScript(moveSequences[2]);
        }

        lastActionTime = System.currentTimeMillis();
        delayMs = 200;

        // Frees the reserved furniture slot by changing its status from 2 back to 1.
        slotIndex = findSequenceIndex(room, cellRow, cellCol, 2);
        if (slotIndex != -1) {
            RestaurantGame.furnitureLayoutSets[room][slotIndex][5] = 1;
        }

        // Clearing the cell ends the mood icon over it in paintOverlay, and any later restoreTile
        // call then reads cell (0,0).
        room = 0;
        seatIndex = 0;
        cellRow = 0;
        cellCol = 0;
        visible = true;
    }

    // Puts the tile back to its unoccupied state when the customer leaves
    void restoreTile() {
        for (int idx = 0; idx < tileSwapTable.length; idx++) {
            // Only a cell holding a column 2 code is changed. Type 0 gets the column 0 variant and
            // all other types the column 1 variant.
            if (GameView.tiles[cellRow][cellCol] == tileSwapTable[idx][2]) {
                GameView.tiles[cellRow][cellCol] = (byte) (behaviorType == 0 ? tileSwapTable[idx][0] : tileSwapTable[idx][1]);
                break;
            }
        }
    }

    // Advances the state machine and the walk animation
    public final void updateFrame() {
        // Any exception is printed and swallowed, so a bad index only skips the rest of this tick.
        try {
            if (state == 8) {
                visible = false;
                turnDone = true;
            }

            // Timed states are checked in a fixed order. Because timerElapsed restarts the clock,
            // a state entered here waits at least until a later call.
            if (state == 0 && timerElapsed(delayMs)) {
                delayMs = 0;
                lastActionTime = System.currentTimeMillis();
                if (behaviorType == 0 || behaviorType == 1) {
                    if (fallbackAction == 1) {
                        planRandomMove();
                    } else if (fallbackAction == 2) {
                        moveToRandomCell();
                    } else if (fallbackAction == 3) {
                        returnHome();
                    }
                }
                if (behaviorType == 2 || behaviorType == 5) {
                    moveToRandomCell();
                }
                if (behaviorType == 3 || behaviorType == 4) {
                    selectTargetPiece();
                }
            }

            if (state == 10 && timerElapsed(delayMs)) {
                beginTurn();
                rollMood();
            }

            // Rolls 2 to 9 wait another 300 ms. Only 0 or 1 release the customer.
            if (state == 4 && timerElapsed(delayMs)) {
                if (RestaurantGame.randomInt(10) > 1) {
                    // Usually wait a bit more
                    lastActionTime = System.currentTimeMillis();
                    delayMs = 300;
                } else {
                    commitMove();
                    state = 11;
                    claimed = false;
                    rollMood();
                }
            }

            // Before hour 22 the target is released with a 500 ms hold, and then a new target is
            // sought at once.
            if (state == 14 && timerElapsed(delayMs)) {
                if (gameState.clock[2] < 22) {
                    view.sprites[targetIndex].state = 4;
                    view.sprites[targetIndex].delayMs = 500;
                    view.sprites[targetIndex].waiting = true;
                }
                targetIndex = 0;
                selectTargetPiece();
            }

            // When RestaurantCanvas.allEmpty is set, the bonus walk is skipped and the customer
            // goes straight home.
            if (state == 11 && timerElapsed(delayMs)) {
                if (RestaurantCanvas.allEmpty) {
                    returnHome();
                } else {
                    startBubble();
                    state = 12;
                }
                rollMood();
            }

            if (state == 13 && timerElapsed(delayMs)) {
                showBubble = false;
                returnHome();
                rollMood();
            }

            // Without a walk script, a wandering customer drops back to idle.
            if (moveScript == null) {
                if (state == 1) {
                    state = 0;
                }
                return;
            }

            // Only the walking states 1, 2, 5, 6, 7, 9 and 12 advance along moveScript.
            if (state != 2 && state != 1 && state != 5 && state != 9 && state != 6 && state != 7 && state != 12) {
                return;
            }

            if (waiting) {
                if (!timerElapsed(delayMs)) {
                    return;
                }
                waiting = false;
            }

            // A walk ends once every segment is used and the animation is back at frame 0. An
            // empty script ends at once.
            if ((stepIndex == moveScript.length && moveIndex == 0) || (stepIndex == 0 && moveScript.length == 0 && moveIndex == 0)) {
                decideNextAction();
            } else {
                if (moveIndex == 0) {
                    currentDirection = moveScript[stepIndex];
                    // A new segment starts only at frame 0, so a direction change never cuts a
                    // step cycle short.
                    setScript(moveSequences[currentDirection - 1]);
                }
                // The four walkSteps rows add up to 10 pixels across and 5 vertically per segment.
                stepOffset = walkSteps[moveIndex];

                // Isometric movement - each direction moves along its own diagonal axis
                if (currentDirection == 3) {
                    moveBy(-stepOffset[0], -stepOffset[1]);
                } else if (currentDirection == 4) {
                    moveBy(stepOffset[0], stepOffset[1]);
                } else if (currentDirection == 1) {
                    moveBy(stepOffset[0], -stepOffset[1]);
                } else if (currentDirection == 2) {
                    moveBy(-stepOffset[0], stepOffset[1]);
                }

                if (!waiting) {
                    advanceStep();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

/*
 * Runs a 4x4 sliding-tile puzzle on an MIDP Canvas: a level image is cut into sixteen tiles, a row
 * from a fixed shuffle table fills the board, and key presses move a cursor and slide the tile
 * under it into the neighbouring blank. board is indexed [column][row] and holds tile numbers 0 to
 * 15, with 15 as the blank; tile number y*4+x is the image slice at column x, row y, so the solved
 * board has board[x][y] == y*4+x. A background thread from startThread animates each slide in
 * 3-pixel steps and, once checkSolved flags the board, stops itself and asks the MIDlet to show
 * its win form. Two record stores persist data, each in record 1 as big-endian ints: one holds the
 * saved board, move count and level, the other the counts of games played and won.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PuzzleCanvas extends Canvas implements Runnable {
    private Thread thread;
    /**
     * Loop condition of run; cleared by stopThread or finishThread, after which startThread can
     * launch a fresh thread once the old one has ended.
     */
    private boolean running;
    private PuzzleMIDlet midlet;
    /**
     * Screen size, level image size, one tile's size, the board's top-left offset inside the
     * frame, and the margins that centre the 10-pixel cursor in a tile; all but the screen size
     * are set by loadLevel.
     */
    private int width, height, imageWidth, imageHeight, tileWidth, tileHeight,
            offsetX, offsetY, marginX, marginY;
    /**
     * offscreen is a back buffer made only when the platform does not double-buffer; frame is the
     * background drawn under the tiles.
     */
    private Image offscreen, frame;
    /**
     * Cursor cell as column and row, with -1 meaning no cursor is drawn; emptyCol and emptyRow
     * track where tile 15 sits and must stay in step with board for tryMove.
     */
    private int cursorCol, cursorRow, emptyRow = 0, emptyCol = 0;
    private boolean solved = false;
    /**
     * Set once a board is dealt or loaded; newGame returns early and key actions are accepted only
     * while it is true, and resetBoard clears it.
     */
    public boolean gameReady = false;
    private int[][] board = new int[][] { {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
    /**
     * Pixel left edge of each column and top edge of each row on screen, filled by loadLevel.
     */
    private int[] tileX = new int[4],
            tileY = new int[4];
    /**
     * Tile images by tile number; index 15 is a solid black tile drawn for the blank.
     */
    private Image tiles[] = new Image[16];
    /**
     * Count of successful slides; stored with the save and cleared by resetBoard.
     */
    public int moves = 0;
    private RecordStore saveStore;
    /**
     * Level number, used as the image folder name and stored with the save.
     */
    private int level = 0;
    /**
     * True when there is nothing new to save; saveGame returns at once while it is set, and
     * newGame and each move clear it.
     */
    public boolean saved = true;
    
    // stat stuff:
    private boolean statsLoaded = false;
    /**
     * Cached counts; once statsLoaded is set they are used instead of rereading the record.
     */
    protected int gamesPlayed;
    protected int gamesWon;

    // animation stuff:
    private int slidingTile = -1, slideX, slideY, targetX, targetY;
    
    public PuzzleCanvas(PuzzleMIDlet midlet) {
        width = getWidth();
        height = getHeight();
        // The loops count i and j down from 3 while cur drops from 15, so board[3][3] gets 15 and
        // board[0][0] gets 0, which is solved order.
        int i = 4;
        int cur = 15;
        while (--i >= 0) {
            int j = 4;
            while (--j >= 0) {
                board[j][i] = cur;
                cur--;
            }
            tileX[i] = 0;
            tileY[i] = 0;
        }
        this.midlet = midlet;
        // paint draws into this back buffer and then copies it to the screen in one call.
        if (!isDoubleBuffered()) {
            offscreen = Image.createImage(width, height);
        } else {
            offscreen = null;
        }
        // -1 hides the cursor until a game is dealt or loaded.
        cursorCol = cursorRow = -1;
        loadFrame();
        // The save store stays open after construction so hasSavedGame and loadGame can read it.
        openPuzzleStore();
    }
    
    /**
     * If the image fails to load, frame stays null and the failure is ignored.
     */
    private final void loadFrame() {
        try {
            frame = Image.createImage("/sq_frame.png");
        } catch (Exception e) {
            
        }
    }
    
    /**
     * Opens or creates the stats store and, when it is empty, writes two zero ints so record 1
     * exists for readStats and recordResult; that path also zeroes the in-memory counts. The
     * caller must close the returned store.
     */
    private final RecordStore openStats() throws RecordStoreException, IOException {
        RecordStore statsStore = RecordStore.openRecordStore("ssstats", true);
        // add a new empty placeholder if none exists:
        if (statsStore.getNumRecords() < 1) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            gamesPlayed = 0;
            gamesWon = 0;
            dos.writeInt(gamesPlayed);
            dos.writeInt(gamesWon);
            dos.flush();
            byte[] b = baos.toByteArray();
            dos.close();
            statsStore.addRecord(b, 0, b.length);
        }
        return statsStore;
    }
    
    /**
     * Does nothing and returns false unless newGame is set. Otherwise it loads the counts if they
     * are not cached, adds one game played and, when solved, one win, then overwrites record 1
     * with the two ints. Returns true only if the write got through; any failure is swallowed, and
     * the store, once opened, is closed whatever happens.
     */
    protected final boolean recordResult(boolean newGame, boolean solved) {
        boolean result = false;
        RecordStore rs = null;
        if (newGame) {
            try {
                rs = openStats();
                readStats(rs);
                gamesPlayed++;
                if (solved) {
                    gamesWon++;
                }
                
                // Build up new record:
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(gamesPlayed);
                dos.writeInt(gamesWon);
                dos.flush();
                byte[] b = baos.toByteArray();
                dos.close();
                
                // Record result:
                rs.setRecord(1, b, 0, b.length);
                result = true;
            } catch (Exception e) {
                
            } finally {
                try {
                    if (rs != null) rs.closeRecordStore();
                } catch (Exception e) {
                    
                }
            }
        }
        return result;
    }
    
    /**
     * Reads played then won, the order recordResult writes them; statsLoaded is set only after
     * both ints were read, so a failed read is retried next time.
     */
    private final void readStats(RecordStore rs) {
        if (!statsLoaded) {
            try {
                byte[] buffer = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                DataInputStream dis = new DataInputStream(bais);
                gamesPlayed = dis.readInt();
                gamesWon = dis.readInt();
                dis.close();
                statsLoaded = true;
            } catch (Exception e) {
                
            }
        }
    }

    /**
     * Opens the stats store only to fill the cache; once the counts are loaded it does nothing.
     */
    protected final void loadStats() {
        if (!statsLoaded) {
            RecordStore rs = null;
            try {
                rs = openStats();
                readStats(rs);
            } catch (Exception e) {

            } finally {
                try {
                    if (rs != null) rs.closeRecordStore();
                } catch (Exception e) {

                }
            }
        }
    }
    
    /**
     * On failure saveStore keeps its previous value, which may be null.
     */
    private final void openPuzzleStore() {
        try {
            saveStore = RecordStore.openRecordStore("puzzlestore", true);
        } catch (Exception e) {
            
        }
    }
    
    /**
     * saveStore is nulled only after a successful close; callers reopen it before use.
     */
    private final void closePuzzleStore() {
        try {
            saveStore.closeRecordStore();
            saveStore = null;
        } catch (Exception e) {
            
        }
    }
    
    /**
     * Reopens the save store when it was closed and leaves it open, so a following loadGame can
     * read it; any store error reads as no saved game.
     */
    public final boolean hasSavedGame() {
        if (saveStore == null) {
            openPuzzleStore();
        }
        try {
            return saveStore.getNumRecords() > 0;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Reads the 16 cells in the order saveGame writes them (row 3 down to row 0, and column 3 down
     * to 0 within each row), then the move count and level, and rebuilds the tiles through
     * loadLevel. The save store must already be open; if it is null the read throws and the result
     * is false. The store is closed afterwards either way.
     */
    public final boolean loadGame() {
        // Set before reading, so it stays true even when the load fails, and newGame then returns
        // early.
        gameReady = true;
        boolean result = true;
        try {
            byte[] buffer = saveStore.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream dis = new DataInputStream(bais);
            int i = 4;
            while (--i >= 0) {
                int j = 4;
                while (--j >= 0) {
                    board[j][i] = dis.readInt();
                }
            }
            moves = dis.readInt();
            int levelPack = dis.readInt();
            if (!loadLevel(levelPack)) result = false;
        } catch (Exception e) {
            result = false;
        } finally {
            closePuzzleStore();
        }
        // The blank is searched for only when the board and level image loaded; otherwise
        // emptyCol/emptyRow keep their earlier values.
        if (result) {
            int i = 4;
            while (--i >= 0) {
                int j = 4;
                while (--j >= 0) {
                    // Here board[i][j] puts the first index into emptyCol, matching tryMove.
                    if (board[i][j] == 15) {
                        emptyCol = i;
                        emptyRow = j;
                    }
                }
            }
        }
        // Shows the cursor at the top-left cell.
        cursorCol = cursorRow = 0;
        return result;
    }
    
    /**
     * Writes the board, move count and level in the order loadGame reads them. When a save already
     * exists it first counts one more game played and not won, then overwrites record 1; otherwise
     * the first record is added. saved becomes true even if writing failed, in which case the
     * MIDlet shows string 26 as an alert.
     */
    public final void saveGame() {
        if (saved) return;

        // Reopened because loadGame and closePuzzleStore leave it closed.
        openPuzzleStore();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            int i = 4;
            while (--i >= 0) {
                int j = 4;
                while (--j >= 0) {
                    dos.writeInt(board[j][i]);
                }
            }
            dos.writeInt(moves);
            dos.writeInt(level);
            byte[] b = baos.toByteArray();
            if (saveStore.getNumRecords() >= 1) {
                recordResult(true, false);
                saveStore.setRecord(1, b, 0, b.length);
            } else {
                saveStore.addRecord(b, 0, b.length);
            }
        } catch (Exception e) {
            midlet.showAlert(midlet.strings[26], this);
        } finally {
            saved = true;
            closePuzzleStore();
        }
    }
    
    /**
     * Loads /<level>/main.png and slices it into tiles. level is updated even if the image is
     * missing; then nothing else changes and false is returned.
     */
    public final boolean loadLevel(int l) {
        boolean result = false;
        Image imgMain = null;
        Image temp = null;
        level = l;

        try {
            imgMain = Image.createImage("/" + level + "/main.png");
            result = true;
        } catch (Exception e) {
            
        }

        if (result) {
            imageWidth = imgMain.getWidth();
            imageHeight = imgMain.getHeight();

            offsetX = 14;
            offsetY = 0;
            // Example: a 160x160 image gives 40x40 tiles and margins of (40-10)>>1 = 15, and with
            // offsetX 14 the columns start at x = 14, 54, 94 and 134. Integer division drops any
            // pixels beyond four whole tiles.
            tileWidth = imageWidth / 4;
            tileHeight = imageHeight / 4;
            marginX = (tileWidth - 10) >> 1;
            marginY = (tileHeight - 10) >> 1;

            int i = 4;
            while (--i >= 0) {
                tileX[i] = tileWidth * i + offsetX;
                tileY[i] = tileHeight * i + offsetY;
            }

            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 4; x++) {
                    // Each tile is drawn into a mutable image with the main image shifted left and
                    // up by the slice's offset, so only slice (x,y) lands inside it; slot 15, the
                    // blank, is filled black instead.
                    temp = Image.createImage(tileWidth, tileHeight);
                    Graphics g = temp.getGraphics();
                    if ((y * 4 + x) == 15) {
                        g.setColor(0x000000);
                        g.fillRect(0,0,tileWidth,tileHeight);
                    } else {
                        g.drawImage(imgMain, -(x * tileWidth), -(y * tileHeight), Graphics.TOP | Graphics.LEFT);
                    }
                    // createImage(Image) keeps an immutable copy of the slice for drawing.
                    tiles[y * 4 + x] = Image.createImage(temp);
                }
            }
            System.gc();
        }
        return result;
    }
    
    /**
     * Deals one row of shuffleTable, chosen by BoundedRandom.nextPercent, whose value must be a
     * valid row index. Each row lists tiles in reading order, cell = row*4 + column. moves and
     * solved are not touched here; resetBoard clears them.
     */
    public final void newGame() {
        if (gameReady) {
            return; // don't bother creating a new game if a game has already been loaded.
        }
        int cell = 0;
        BoundedRandom br = new BoundedRandom();
        // Example: the first row has 15 at cell 13, so the blank starts at column 1, row 3.
        int[] shuffle = shuffleTable[br.nextPercent()];
        int i, j;
        for (i = 0; i < 4; i++) {
            for (j = 0; j < 4; j++) {
                board[j][i] = shuffle[cell];
                // Records where the blank (15) lands; emptyCol gets the x index j and emptyRow the
                // y index i, as tryMove expects.
                if (shuffle[cell] == 15) {
                    emptyRow = i;
                    emptyCol = j;
                }
                cell++;
            }
        }
        cursorCol = cursorRow = 0;
        saved = false;
        gameReady = true;
        repaint();
    }
    
    /**
     * Starts the loop only when no thread exists or the old one has ended; running is set before
     * start so the loop does not exit at once.
     */
    public final void startThread() {
        if (thread == null || !thread.isAlive()) {
            running = true;
            thread = new Thread(this);
            thread.setPriority(Thread.MIN_PRIORITY + 1);
            thread.start();
        }
    }
    
    /**
     * Draws the frame, then every cell at tileX[column], tileY[row]. While a tile slides, its
     * destination cell is drawn as the black blank and the tile is drawn on top at slideX, slideY,
     * so it does not appear twice.
     */
    public final void paint(Graphics g) {
        Graphics bg = g;
        if (offscreen != null) {
            g = offscreen.getGraphics();
        }
        g.setColor(0x000000);
        g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
        int i, j;
        for (i = 4; --i >= 0;) {
            for (j = 4; --j >= 0;) {
                if (board[i][j] == slidingTile) {
                    g.drawImage(tiles[15], tileX[i], tileY[j], Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(tiles[board[i][j]], tileX[i], tileY[j], Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (slidingTile >= 0) {
            g.drawImage(tiles[slidingTile], slideX, slideY, Graphics.TOP | Graphics.LEFT);
        }
        // The cursor is three nested squares, 10, 8 and 6 pixels across, in white, black and
        // white, centred by the margins. During a slide it follows the moving tile, since tryMove
        // has already moved the cursor onto the tile's destination.
        if (cursorCol != -1 && cursorRow != -1) {
            int x = tileX[cursorCol] + marginX;
            int y = tileY[cursorRow] + marginY;
            if (slidingTile >= 0) {
                x = slideX + marginX;
                y = slideY + marginY;
            }
            int w = 10;
            int h = w;
            g.setColor(0xffffff);
            g.drawRect(x, y, w, h);
            g.setColor(0x000000);
            x++; y++; w -= 2; h -= 2;
            g.drawRect(x, y, w, h);
            g.setColor(0xffffff);
            x++; y++; w -= 2; h -= 2;
            g.drawRect(x, y, w, h);
        }
        // True only when drawing went to the back buffer.
        if (g != bg) {
            bg.drawImage(offscreen, 0, 0, 0);
        }
    }
    
    /**
     * Only clears the flag; run exits after its current pass.
     */
    public final void stopThread() {
        running = false;
    }
    
    /**
     * Acts at most once per thread: it returns if running is already false, otherwise it stops the
     * loop and shows the MIDlet's win form.
     */
    private final void finishThread() {
        if (!running) {
            return;
        }
        running = false;
        midlet.showWinForm();
    }
    
    /**
     * Puts tiles back in solved order, hides the cursor and clears gameReady so the next newGame
     * deals a fresh board; emptyCol and emptyRow keep their old values until newGame or loadGame
     * sets them.
     */
    public final void resetBoard() {
        solved = false;
        int i, j, counter = 15;
        for (i = 4; --i >= 0;) {
            for (j = 4; --j >= 0;) {
                board[j][i] = counter;
                counter--;
            }
        }
        gameReady = false;
        moves = 0;
        cursorCol = cursorRow = -1;
    }
    
    /**
     * Moves the sliding tile 3 pixels per call toward its target and ends the slide by setting
     * slidingTile to -1 once either coordinate reaches or passes its target. Example: from x 54 to
     * 14, fourteen steps take x to 12; from then on the board draws the tile in its own cell.
     */
    protected final void animateTile() {
        if (slideX > targetX) {
            slideX -= 3;
            if (slideX <= targetX) slidingTile = -1;
        } else if (slideX < targetX) {
            slideX += 3;
            if (slideX >= targetX) slidingTile = -1;
        }
        if (slideY > targetY) {
            slideY -= 3;
            if (slideY <= targetY) slidingTile = -1;
        } else if (slideY < targetY) {
            slideY += 3;
            if (slideY >= targetY) slidingTile = -1;
        }
    }
    
    /**
     * Each pass queues a repaint and advances an active slide, hands a solved board to
     * finishThread, which ends the loop, then sleeps 1 ms.
     */
    public final void run() {
        while (running) {
            if (slidingTile >= 0) {
                repaint();
                animateTile();
            }
            if (solved) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    
                }
                finishThread();
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                
            }
        }
    }
    
    protected void onPause() {
        
    }
    
    /**
     * Keys with no game action (0) fall back to number keys 2, 4, 6 and 8 for up, left, right and
     * down; any other key stays 0, and handleAction only repaints.
     */
    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == 0) {
            switch (keyCode) {
                case KEY_NUM2:
                    action = UP;
                    break;
                case KEY_NUM4:
                    action = LEFT;
                    break;
                case KEY_NUM6:
                    action = RIGHT;
                    break;
                case KEY_NUM8:
                    action = DOWN;
                    break;
            }
        }
        handleAction(action);
    }
    
    /**
     * Ignored until gameReady. The arrows move the cursor within columns and rows 0 to 3; FIRE
     * tries to slide the selected tile and then checks for a win.
     */
    private final synchronized void handleAction(int action) {
        if (!gameReady) return;
        switch (action) {
            case UP:
                if (cursorRow > 0) cursorRow--;
                break;
            case DOWN:
                if (cursorRow < 3) cursorRow++;
                break;
            case LEFT:
                if (cursorCol > 0) cursorCol--;
                break;
            case RIGHT:
                if (cursorCol < 3) cursorCol++;
                break;
            case FIRE:
                tryMove();
                checkSolved();
                break;
        }
        repaint();
    }
    
    /**
     * Walks the board in the constructor's order and returns at the first cell that differs from
     * solved order; only a full match sets solved, which run then turns into the win form.
     */
    private final void checkSolved() {
        int cur = 15;
        int i, j;
        for (i = 4; --i >= 0;) {
            for (j = 4; --j >= 0;) {
                if (board[j][i] != cur) {
                    return;
                } else {
                    cur--;
                }
            }
        }
        solved = true;
    }
    
    /**
     * emptyCol holds the first board index (the x column, compared with cursorCol) and emptyRow
     * the second (the y row, compared with cursorRow); only a cell directly left, right, above or
     * below the blank passes.
     */
    private final void tryMove() {
        if ((cursorRow == emptyRow &&
                (cursorCol + 1 == emptyCol || cursorCol - 1 == emptyCol)) ||
                (cursorCol == emptyCol &&
                (cursorRow + 1 == emptyRow || cursorRow - 1 == emptyRow))) {
            
                    // The slide starts at the selected cell's pixel position; choosing the blank
                    // itself fails the test above, since no ±1 offset matches.
                    slidingTile = board[cursorCol][cursorRow];
                    slideX = tileX[cursorCol];
                    slideY = tileY[cursorRow];
            // The tile and the blank swap cells. Then the blank takes the cursor's old cell and
            // the cursor moves to the blank's old cell, where the tile now sits and where the
            // slide ends. Example: cursor at column 1 and blank at column 2 of row 3 gives slideX
            // = tileX[1] and targetX = tileX[2], and leaves the blank at column 1 with the cursor
            // at column 2.
            int temp = board[cursorCol][cursorRow];
            board[cursorCol][cursorRow] = board[emptyCol][emptyRow];
            board[emptyCol][emptyRow] = temp;
            
            temp = emptyCol;
            emptyCol = cursorCol;
            cursorCol = temp;
            
            temp = emptyRow;
            emptyRow = cursorRow;
            cursorRow = temp;
            targetX = tileX[cursorCol];
            targetY = tileY[cursorRow];
            moves++;
            saved = false;
        }
    }
    
    /**
     * Each row of 16 tile numbers lists a starting board in reading order; newGame picks one by
     * row index out of the 100 rows.
     */
    static final int[][] shuffleTable = new int[][] {
        {0,5,3,14,10,2,1,6,8,12,11,7,4,15,9,13},
        {15,0,2,6,3,5,4,9,8,11,1,14,12,13,7,10},
        {2,12,15,3,1,4,0,9,8,13,7,5,14,6,11,10},
        {3,7,15,14,0,1,10,2,12,4,11,8,9,5,6,13},
        {1,3,5,7,12,15,2,0,4,9,8,11,6,10,13,14},
        {12,0,8,1,9,4,11,6,15,13,14,7,5,3,10,2},
        {1,9,0,3,6,2,11,10,5,13,7,4,8,15,12,14},
        {0,10,12,2,9,1,8,7,13,6,15,14,5,4,3,11},
        {4,8,5,1,0,12,7,3,9,10,11,14,13,15,2,6},
        {1,3,6,7,9,10,2,15,13,12,5,11,0,4,8,14},
        {6,3,15,10,4,1,2,11,13,8,12,7,5,0,9,14},
        {6,0,7,11,3,1,10,15,8,2,5,14,12,13,4,9},
        {8,0,10,3,5,14,12,7,4,2,15,6,1,13,9,11},
        {8,5,3,0,12,11,4,2,13,10,7,1,9,6,14,15},
        {2,5,10,7,6,15,1,9,0,12,4,11,13,14,8,3},
        {1,2,9,3,0,4,11,6,5,13,7,12,8,15,10,14},
        {7,4,15,6,2,0,5,1,12,9,10,14,13,3,11,8},
        {15,7,1,6,5,12,3,11,2,4,8,0,13,9,14,10},
        {5,10,1,3,9,2,11,0,4,7,15,12,13,8,6,14},
        {13,0,2,4,9,3,1,6,12,8,7,5,10,11,14,15},
        {3,0,7,5,1,14,6,10,15,11,8,13,2,9,4,12},
        {5,6,0,2,8,1,4,3,15,11,14,7,13,10,12,9},
        {3,14,9,6,5,15,13,2,0,4,1,7,12,10,11,8},
        {0,6,10,7,4,5,14,2,8,13,15,3,9,12,11,1},
        {5,3,6,1,12,0,8,10,4,7,2,14,9,13,11,15},
        {1,4,0,12,9,5,3,7,8,2,14,6,13,15,10,11},
        {3,7,2,1,0,9,13,12,4,6,15,5,8,14,11,10},
        {4,7,9,6,3,1,0,5,15,14,8,12,13,10,2,11},
        {12,3,6,8,4,14,5,11,2,0,15,7,1,13,10,9},
        {0,2,6,13,4,15,10,7,1,8,9,11,3,12,14,5},
        {0,9,10,14,8,5,11,7,15,6,3,2,4,1,12,13},
        {7,3,11,6,9,15,13,2,0,5,4,14,12,1,8,10},
        {12,0,3,11,8,5,2,15,4,1,9,6,13,7,10,14},
        {3,7,15,1,0,8,10,6,11,14,2,13,9,4,12,5},
        {4,13,15,2,0,9,11,6,8,1,3,10,12,5,14,7},
        {0,13,7,14,6,11,3,15,10,1,8,2,9,5,4,12},
        {13,1,0,3,5,9,6,7,4,8,2,14,12,15,11,10},
        {9,14,15,1,12,6,11,8,2,3,7,5,0,13,4,10},
        {4,7,0,2,13,6,3,9,15,1,12,11,8,14,5,10},
        {4,2,11,7,0,5,3,6,12,8,15,1,13,9,10,14},
        {13,4,9,11,3,1,6,15,12,2,0,7,8,5,10,14},
        {1,4,8,0,6,11,5,2,13,9,15,10,12,3,14,7},
        {4,0,2,10,13,6,1,15,8,11,3,14,7,5,9,12},
        {3,6,4,8,11,15,1,7,9,12,13,0,2,14,5,10},
        {5,12,1,6,0,2,13,14,3,7,8,11,9,15,10,4},
        {6,0,11,2,13,4,5,12,8,7,3,9,10,15,14,1},
        {0,1,10,9,5,2,14,11,8,3,15,6,12,7,4,13},
        {3,12,9,6,13,15,1,11,2,4,8,7,0,5,14,10},
        {11,13,8,6,5,9,4,2,0,10,7,1,12,15,3,14},
        {9,12,5,3,4,15,6,13,0,11,2,1,8,10,14,7},
        {4,3,1,14,9,12,11,13,5,2,8,0,7,15,6,10},
        {3,13,0,8,1,12,9,15,5,4,6,11,7,2,10,14},
        {14,1,4,0,12,5,3,13,6,10,7,11,9,15,2,8},
        {8,12,9,11,1,10,13,3,5,6,4,7,2,0,14,15},
        {4,2,7,13,8,6,10,12,1,3,0,5,11,15,9,14},
        {0,2,3,1,10,15,8,7,14,11,5,12,4,9,13,6},
        {7,4,6,10,5,15,12,9,14,8,0,11,13,1,2,3},
        {7,5,2,0,13,4,9,3,6,8,15,12,1,10,11,14},
        {14,0,5,2,3,9,11,1,6,12,13,10,4,15,8,7},
        {11,2,10,9,0,13,8,6,5,7,14,3,1,15,12,4},
        {8,14,2,5,13,1,10,15,3,12,6,4,0,9,11,7},
        {5,13,4,3,6,1,14,10,2,7,15,0,12,8,11,9},
        {12,11,3,5,9,7,4,0,10,14,8,6,2,15,1,13},
        {6,2,9,7,8,12,10,13,11,4,15,1,14,3,5,0},
        {10,1,9,8,7,3,14,15,4,11,2,0,13,5,6,12},
        {15,9,13,3,6,7,0,2,1,5,14,10,11,12,4,8},
        {15,5,8,3,6,13,12,7,4,14,10,0,9,1,2,11},
        {4,1,6,0,3,2,13,11,5,14,9,10,12,8,7,15},
        {1,6,4,14,0,7,10,5,3,9,2,8,12,15,11,13},
        {0,1,11,7,13,10,2,4,12,9,8,5,6,15,14,3},
        {5,7,3,1,10,13,12,4,15,8,6,9,14,2,0,11},
        {10,8,6,3,4,13,2,15,12,9,1,7,0,11,5,14},
        {6,0,8,10,2,15,11,5,14,12,4,1,13,3,7,9},
        {0,4,1,9,8,6,11,13,15,7,2,10,5,3,14,12},
        {3,5,11,7,10,2,0,14,15,12,13,6,9,1,8,4},
        {4,5,3,0,12,6,8,11,10,7,15,1,13,2,9,14},
        {14,6,1,3,5,15,10,12,7,8,11,9,0,4,13,2},
        {3,0,11,2,12,9,13,10,15,1,8,6,14,5,7,4},
        {2,12,4,1,13,11,6,15,10,7,0,3,9,5,8,14},
        {15,6,2,11,14,1,13,5,3,8,7,12,4,10,9,0},
        {2,7,6,5,1,15,11,4,13,8,0,9,3,12,10,14},
        {6,14,9,11,12,10,1,15,5,4,13,0,3,8,7,2},
        {6,12,2,3,1,11,4,14,15,0,13,7,8,5,10,9},
        {7,9,0,1,12,10,5,13,3,6,4,14,2,11,8,15},
        {6,10,15,3,1,0,11,8,12,4,7,9,13,14,2,5},
        {9,1,6,0,8,3,13,5,15,7,4,2,12,14,10,11},
        {5,7,6,3,13,0,14,12,10,8,15,11,1,4,9,2},
        {1,5,0,7,3,15,6,9,4,13,12,2,14,8,10,11},
        {5,3,7,2,9,13,12,10,6,11,15,4,8,14,0,1},
        {9,6,14,3,8,1,10,2,15,5,0,7,12,13,11,4},
        {1,8,4,3,5,10,0,12,15,7,6,9,2,11,13,14},
        {1,9,5,6,0,14,11,8,10,4,13,12,2,15,7,3},
        {15,11,7,4,1,8,3,6,13,5,9,14,10,2,12,0},
        {1,8,5,6,11,2,10,14,3,12,15,4,0,9,7,13},
        {0,1,15,2,3,8,6,13,7,9,11,5,12,4,10,14},
        {5,11,1,10,0,15,2,9,8,6,14,13,3,4,7,12},
        {7,8,9,13,12,5,6,14,1,4,15,10,2,3,11,0},
        {11,7,3,12,1,5,4,2,8,0,15,14,9,13,10,6},
        {5,9,4,10,7,2,11,13,12,14,1,3,8,0,6,15},
        {9,7,3,1,10,2,6,0,15,11,4,12,5,14,8,13}
    };
    
    /**
     * Lets other classes request a redraw without calling repaint directly.
     */
    public void refresh() {
        repaint();
    }
}

/*
 * Tests that start PuzzleMIDlet headless in MicroEmulator with an in-memory record store and play
 * it by firing the current screen's commands, found by their label text, and by sending key
 * presses. Results are checked by painting the board into an offscreen image and sampling pixels,
 * and by reading the ints stored in the "puzzlestore" and "ssstats" records. launch fills the
 * shared midlet and display fields, and exit destroys the app and clears midlet. Each test begins
 * at the menu, because the setup waits for its Play command. Every wait polls for up to five
 * seconds and then fails.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Each test starts PuzzleMIDlet in MicroEmulator, headless and with a fresh memory record store,
 * and plays it through its screens' commands and key presses.
 */
public class PuzzleMIDletTest {
    // strings.sam entries, by their index
    static final int HELP = 1, INFO = 2, BACK = 3, PLAY = 4, SHUFFLE = 5, SAVE = 6, RESUME = 7,
            QUIT = 8, CONTINUE = 9, SAVED_GAME = 11, LOAD_ERROR = 12, HELP_TITLE = 13,
            INFO_TITLE = 15, CONFIRM_TITLE = 17, LEAVE_TEXT = 20, WIN_TITLE = 23, MOVES = 24;

    /** Layout saveGame writes: cells from the bottom-right one backwards, solved is 15..0. */
    static final int[] ONE_FROM_SOLVED = {14, 15, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
    /**
     * Stored index i holds cell 15 - i, and tile 15 is the gap. Here the gap is at cell 13, with
     * tiles 13 and 14 in cells 14 and 15. Sliding cell 14 and then cell 15 left solves it, and
     * after the first slide the layout equals ONE_FROM_SOLVED.
     */
    static final int[] TWO_FROM_SOLVED = {14, 13, 15, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};

    /**
     * Set by launch; exit sets midlet to null so a second exit in the same test does not destroy
     * the app again.
     */
    PuzzleMIDlet midlet;
    DisplayAccess display;

    @Before
    public void start() {
        launch();
        // A test's own steps assume the menu is showing, which is known once its Play command
        // exists.
        waitFor(() -> hasCommand(PLAY));
    }

    void launch() {
        // The system class loader makes the emulator run the test's own PuzzleMIDlet class, which
        // the cast below and direct field reads such as board.moves depend on.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "PuzzleMIDlet"});
        midlet = (PuzzleMIDlet) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    @After
    public void exit() throws Exception {
        if (midlet != null) MIDletBridge.getMIDletAccess().destroyApp(true);
        midlet = null;
    }

    @Test
    public void startShowsTheMenuAfterTheSplash() throws Exception {
        // The setup already waited past the splash, so the app is restarted to catch the splash
        // screen.
        exit();
        launch();
        waitFor(() -> display.getCurrent() instanceof SplashCanvas);
        // a key moves on at once; a second one before the menu shows must not stop the phone
        display.keyPressed(Canvas.KEY_NUM5);
        display.keyPressed(Canvas.KEY_NUM5);
        waitFor(() -> display.getCurrent() instanceof Form);
        assertTrue(hasCommand(HELP) && hasCommand(INFO) && hasCommand(PLAY));
    }

    @Test
    public void helpShowsHowToPlayAndBackReturns() {
        press(HELP);
        waitFor(() -> midlet.strings[HELP_TITLE].equals(display.getCurrent().getTitle()));
        backToMenu();
    }

    @Test
    public void infoShowsTheStatsOfAFreshRecordStore() {
        // A fresh store has no games, and the line shows 0% rather than failing on a division by
        // zero.
        assertEquals("0/0 (0%)", info());
        backToMenu();
    }

    @Test
    public void puzzleListShowsEachPuzzleAndASavedGameRowWhileOneIsStored() throws Exception {
        press(PLAY);
        javax.microedition.lcdui.List list = list();
        assertEquals(2, list.size());
        assertTrue(list.getImage(0) != null && list.getImage(1) != null);
        press(BACK);
        waitFor(() -> hasCommand(INFO));
        // Stores 16 cells, then 0 moves and level 0; this saved game adds a third row at the top
        // of the list.
        store("puzzlestore", ONE_FROM_SOLVED, 0, 0);
        press(PLAY);
        assertEquals(3, list().size());
        assertEquals(midlet.strings[SAVED_GAME], list().getString(0));
    }

    @Test
    public void openingAPuzzleShowsItsPictureWithTheBottomRightTileBlack() {
        PuzzleCanvas board = open(0);
        assertEquals(Arrays.asList(15), blanks(board));
        assertTrue(hasCommand(SHUFFLE) && hasCommand(BACK));
    }

    @Test
    public void shuffleThenPlayMovesTheTileBesideTheGapAndCountsIt() throws Exception {
        PuzzleCanvas board = open(0);
        // Before a shuffle, keys neither move a tile nor draw a cursor, which cursor reports as
        // -1.
        keys(board, Canvas.UP, Canvas.FIRE);
        pause();
        assertEquals(0, board.moves);
        assertEquals(-1, cursor(board));
        assertEquals(Arrays.asList(15), blanks(board));

        press(SHUFFLE);
        waitFor(() -> hasCommand(SAVE) && !hasCommand(SHUFFLE));
        int blank = blanks(board).get(0);
        // the cursor starts top left: walk to the cell left of the gap, or right of it in column 0
        int col = blank % 4 == 0 ? 1 : blank % 4 - 1;
        for (int i = 0; i < col; i++) keys(board, Canvas.RIGHT);
        for (int i = 0; i < blank / 4; i++) keys(board, Canvas.DOWN);
        keys(board, Canvas.FIRE);
        waitFor(() -> board.moves == 1 && blanks(board).equals(Arrays.asList(blank / 4 * 4 + col)));
    }

    @Test
    public void winningShowsTheWinFormAndCountsAPlayedAndSolvedGame() throws Exception {
        // The stored game has its gap at cell 14 and 4 moves. Row 0 is that saved game, and the
        // cursor walks to cell 15 to slide the last tile, which makes the count 5.
        store("puzzlestore", ONE_FROM_SOLVED, 4, 0);
        PuzzleCanvas board = open(0);
        keys(board, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN,
                Canvas.FIRE);
        waitFor(() -> midlet.strings[WIN_TITLE].equals(display.getCurrent().getTitle()));
        assertTrue(formText().contains(midlet.strings[MOVES] + 5));
        // ssstats holds games played, then games solved.
        assertArrayEquals(new int[] {1, 1}, read("ssstats"));

        press(CONTINUE);
        waitFor(() -> display.getCurrent() == board && hasCommand(SHUFFLE));
        leave();
        // The same keys win again, so row 0 still brings back the stored one-from-solved game
        // after a win.
        open(0);
        keys(board, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN,
                Canvas.FIRE);
        waitFor(() -> midlet.strings[WIN_TITLE].equals(display.getCurrent().getTitle()));
        backToMenu();
    }

    @Test
    public void savingDuringAGameStoresItAndPlayGoesOnToAWin() throws Exception {
        store("puzzlestore", TWO_FROM_SOLVED, 0, 0);
        PuzzleCanvas board = open(0);
        // the gap is the second cell of the bottom row: the cursor goes to the tile on its right
        keys(board, Canvas.RIGHT, Canvas.RIGHT, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN);

        // RESUME on the confirm screen returns to the board; the saved record checked later shows
        // the slide made afterwards.
        press(SAVE);
        waitFor(() -> midlet.strings[CONFIRM_TITLE].equals(display.getCurrent().getTitle()));
        press(RESUME);
        waitFor(() -> display.getCurrent() == board);
        keys(board, Canvas.FIRE);
        waitFor(() -> board.moves == 1);
        pause();
        assertEquals(Arrays.asList(14), blanks(board));

        press(SAVE);
        waitFor(() -> midlet.strings[CONFIRM_TITLE].equals(display.getCurrent().getTitle()));
        // This is the confirm screen's own Save command, which stores the game and returns to the
        // board.
        press(SAVE);
        waitFor(() -> display.getCurrent() == board);
        int[] saved = read("puzzlestore");
        // The 16 cells come first, then the move count at index 16.
        assertArrayEquals(ONE_FROM_SOLVED, Arrays.copyOf(saved, 16));
        assertEquals(1, saved[16]);
        // The cursor is still on cell 14: one RIGHT reaches cell 15, and the second is stopped by
        // the edge.
        keys(board, Canvas.RIGHT, Canvas.RIGHT, Canvas.FIRE);
        waitFor(() -> midlet.strings[WIN_TITLE].equals(display.getCurrent().getTitle()));
    }

    @Test
    public void leavingAnUnsavedGameAsksToSaveOrQuitAndOtherwiseGoesStraightBack() throws Exception {
        open(0);
        // An unshuffled board goes straight back to the menu without asking.
        leave();

        open(0);
        press(SHUFFLE);
        waitFor(() -> hasCommand(SAVE));
        press(BACK);
        waitFor(() -> formText().contains(midlet.strings[LEAVE_TEXT]));
        press(SAVE);
        waitFor(() -> hasCommand(INFO));
        // 18 ints are stored: 16 cells, the move count and the level.
        assertEquals(18, read("puzzlestore").length);

        open(1);
        press(SHUFFLE);
        waitFor(() -> hasCommand(SAVE));
        press(BACK);
        waitFor(() -> hasCommand(QUIT));
        press(QUIT);
        waitFor(() -> hasCommand(INFO));
        // After the saved game and the quit game, the stats show one game played and none solved.
        assertArrayEquals(new int[] {1, 0}, read("ssstats"));

        open(1);
        press(SHUFFLE);
        waitFor(() -> hasCommand(SAVE));
        press(SAVE);
        waitFor(() -> hasCommand(RESUME));
        press(SAVE);
        waitFor(() -> hasCommand(SAVE) && !hasCommand(RESUME));
        // A game saved just before leaving goes straight back to the menu, with no prompt.
        leave();
    }

    @Test
    public void continuingASavedGameBringsBackItsBoardMovesAndLevel() throws Exception {
        store("puzzlestore", TWO_FROM_SOLVED, 7, 1);
        PuzzleCanvas board = open(0);
        assertEquals(Arrays.asList(13), blanks(board));
        assertEquals(7, board.moves);
        // The stored level decides which picture is drawn; cell 0 is sampled to check it.
        assertEquals(0x3caa50, pixel(board, 0, 3));
        assertTrue(hasCommand(SAVE));
    }

    @Test
    public void exitStopsTheBoardThread() throws Exception {
        PuzzleCanvas board = open(0);
        // The board's private thread field is read by reflection to watch it stop after
        // destroyApp.
        java.lang.reflect.Field field = PuzzleCanvas.class.getDeclaredField("thread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(board);
        assertTrue(thread.isAlive());
        exit();
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void aTileSlidesOnlyFromBesideTheGapAndTheCursorStaysOnTheBoard() throws Exception {
        store("puzzlestore", TWO_FROM_SOLVED, 0, 0);
        PuzzleCanvas board = open(0);
        // the gap is the second cell of the bottom row; the cursor stops at the board's edges
        keys(board, Canvas.UP, Canvas.LEFT, Canvas.FIRE);
        waitFor(() -> cursor(board) == 0);
        keys(board, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.DOWN, Canvas.DOWN,
                Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
        waitFor(() -> cursor(board) == 15);
        // two cells from the gap, in its row and then in its column, nothing slides
        keys(board, Canvas.LEFT, Canvas.LEFT, Canvas.UP, Canvas.UP, Canvas.FIRE);
        waitFor(() -> cursor(board) == 5);
        pause();
        assertEquals(0, board.moves);
        assertEquals(Arrays.asList(13), blanks(board));

        // the 2/4/6/8 keys steer too
        for (int i = 0; i < 4; i++) display.keyPressed(Canvas.KEY_NUM4);
        for (int i = 0; i < 4; i++) display.keyPressed(Canvas.KEY_NUM8);
        waitFor(() -> cursor(board) == 12);
        keys(board, Canvas.FIRE);
        waitFor(() -> board.moves == 1 && blanks(board).equals(Arrays.asList(12)));
    }

    @Test
    public void aShuffleUsesEachTileOnceAndMakesTheGameReady() throws Exception {
        PuzzleCanvas board = open(0);
        press(SHUFFLE);
        waitFor(() -> board.gameReady);
        press(SAVE);
        waitFor(() -> hasCommand(RESUME));
        press(SAVE);
        waitFor(() -> display.getCurrent() == board);
        int[] saved = read("puzzlestore");
        // The first 16 ints are the layout; sorted, they must be 0 to 15 exactly once each.
        int[] tiles = Arrays.copyOf(saved, 16);
        Arrays.sort(tiles);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, tiles);
        int gap = 0;
        while (saved[gap] != 15) gap++;
        // Value 15 at stored index i means the gap is in cell 15 - i.
        assertEquals(Arrays.asList(15 - gap), blanks(board));
        // every row of shuffleTable can be drawn
        BoundedRandom random = new BoundedRandom();
        int highest = 0;
        for (int i = 0; i < 500; i++) {
            int row = random.nextPercent();
            assertTrue(row >= 0 && row < PuzzleCanvas.shuffleTable.length);
            highest = Math.max(highest, row);
        }
        // Over 500 draws, some rows above 31 must come up, not just the low ones.
        assertTrue(highest > 31);
    }

    @Test
    public void infoShowsTheStoredStatsAsSolvedOverPlayedWithARoundedPercentage() throws Exception {
        // the record holds the games played, then those solved
        store("ssstats", new int[] {3, 2});
        // 2 / 3 is 66.7%, shown rounded as 67.
        assertEquals("2/3 (67%)", info());
    }

    @Test
    public void aSavedGameOfAMissingLevelShowsTheLoadErrorThenTheMenu() throws Exception {
        // A stored level of 9 has no puzzle to load.
        store("puzzlestore", ONE_FROM_SOLVED, 0, 9);
        press(PLAY);
        list().setSelectedIndex(0, true);
        press(PLAY);
        waitFor(() -> display.getCurrent() instanceof Alert);
        Alert alert = (Alert) display.getCurrent();
        assertEquals(midlet.strings[LOAD_ERROR], alert.getString());
        display.commandAction(Alert.DISMISS_COMMAND, alert);
        waitFor(() -> hasCommand(INFO));
    }

    // --- driving the phone ---

    static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms and fails with "timed out" after five seconds; checks that something
        // stays unchanged use pause instead.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void pause() {
        // Gives the board's thread time to act on earlier keys before a check that nothing
        // changed.
        pause(300);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Matches a command on the current screen by its label against midlet.strings, returning the
     * first match, or null if there is no match or no screen.
     */
    Command command(int label) {
        Displayable current = display.getCurrent();
        if (current == null) return null;
        for (Object ui : display.getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(midlet.strings[label])) return c;
        }
        return null;
    }

    boolean hasCommand(int label) {
        return command(label) != null;
    }

    /** Presses the command as a player would, at a player's pace. */
    void press(int label) {
        // The screen is taken before the lookup, so the action goes to the screen that carried the
        // command.
        Displayable screen = display.getCurrent();
        Command c = command(label);
        assertTrue("no command " + midlet.strings[label], c != null);
        display.commandAction(c, screen);
        // Leaves time for the screen change the command starts.
        pause(150);
    }

    void keys(PuzzleCanvas board, int... actions) {
        // board only turns each game action into a key code; the key goes to whatever screen is
        // current.
        for (int action : actions) display.keyPressed(board.getKeyCode(action));
    }

    javax.microedition.lcdui.List list() {
        waitFor(() -> display.getCurrent() instanceof javax.microedition.lcdui.List);
        return (javax.microedition.lcdui.List) display.getCurrent();
    }

    /** Opens a list row: from the menu, through the puzzle list, to the board. */
    PuzzleCanvas open(int row) {
        press(PLAY);
        // With a saved game stored, row 0 is that game and the puzzles follow it.
        list().setSelectedIndex(row, true);
        press(PLAY);
        waitFor(() -> display.getCurrent() instanceof PuzzleCanvas);
        return (PuzzleCanvas) display.getCurrent();
    }

    void leave() {
        press(BACK);
        waitFor(() -> hasCommand(INFO));
    }

    void backToMenu() {
        press(BACK);
        waitFor(() -> hasCommand(PLAY) && hasCommand(HELP));
    }

    String formText() {
        Form form = (Form) display.getCurrent();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            // Only StringItems add text; other items are skipped.
            if (form.get(i) instanceof StringItem) text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    /** Opens Info and returns its stats line. */
    String info() {
        press(INFO);
        waitFor(() -> midlet.strings[INFO_TITLE].equals(display.getCurrent().getTitle()));
        Form form = (Form) display.getCurrent();
        // The stats line is the form's last item.
        return ((StringItem) form.get(form.size() - 1)).getText();
    }

    /** The board as the player sees it: the colour at (inset, inset) in the cell, cells row by row. */
    int pixel(PuzzleCanvas board, int cell, int inset) {
        Image screen = Image.createImage(board.getWidth(), board.getHeight());
        board.paint(screen.getGraphics());
        int[] rgb = new int[1];
        // Cells are 40-pixel squares, with the board starting 14 pixels from the left and at the
        // top. For example, cell 6 at inset 3 is sampled at x = 14 + 80 + 3 = 97, y = 40 + 3 = 43.
        // The mask drops the alpha byte.
        screen.getRGB(rgb, 0, 1, 14 + 40 * (cell % 4) + inset, 40 * (cell / 4) + inset, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The cells that are drawn black. */
    List<Integer> blanks(PuzzleCanvas board) {
        List<Integer> blanks = new ArrayList<Integer>();
        for (int cell = 0; cell < 16; cell++) {
            // Near a cell's corner, the gap is the only part drawn black.
            if (pixel(board, cell, 3) == 0) blanks.add(cell);
        }
        return blanks;
    }

    /** The cell under the cursor: its outer white square sits 15 pixels into the cell. */
    int cursor(PuzzleCanvas board) {
        for (int cell = 0; cell < 16; cell++) {
            if (pixel(board, cell, 15) == 0xffffff) return cell;
        }
        // Returned when no cell shows the cursor, as on a board that has not been shuffled.
        return -1;
    }

    // The emulator's memory stores hand every opener one shared store, which a close would close
    // for the game too: the tests leave them open.
    static void store(String name, int[] board, int... more) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // For puzzlestore, the extra ints are the move count and then the level; for ssstats, the
        // record is only the ints passed as board.
        for (int i : board) out.writeInt(i);
        for (int i : more) out.writeInt(i);
        RecordStore.openRecordStore(name, true).addRecord(bytes.toByteArray(), 0, bytes.size());
    }

    static int[] read(String name) throws Exception {
        // In a fresh store, the first record added gets ID 1, so this reads the game's single
        // record.
        byte[] record = RecordStore.openRecordStore(name, true).getRecord(1);
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(record));
        int[] ints = new int[record.length / 4];
        for (int i = 0; i < ints.length; i++) ints[i] = in.readInt();
        return ints;
    }
}

/*
 * Runs the puzzle game's screen flow. startApp hands control to a splash canvas, which later calls
 * init and checkScreenSize to load text, images and commands and to show the main menu. From
 * there, the single commandAction method compares the incoming command with each stored Command.
 * It switches between the menu, the puzzle list, help, statistics, confirmation forms and the
 * PuzzleCanvas board, starting and stopping the board's thread around each switch. Help, info and
 * the puzzle list are built lazily and cached, while menuForm is set to null on some paths and
 * rebuilt on demand. UI text comes by index from a string table read from a bundled resource, and
 * static fixed-point helpers with 11 fractional bits compute the win percentage.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class PuzzleMIDlet extends MIDlet implements CommandListener {
	
	public static String errorMessage = null;

	
	/**
	 * Mask to extract only the integer value from a fixed-point number.
	 */
	public static final long integerMask;
	
	/**
	 * Mask to extract only the fractional value from a fixed-point number.
	 */
	public static final long fractionMask;
	
	static {
		// -1L >>> 53 leaves only the low 11 bits set, so these numbers carry 11 fractional bits
		// and 1.0 is 1 << 11 = 2048.
		fractionMask = (-1L >>> 53);
		integerMask = ~fractionMask;
	}

	/**
	 * Reads a resource holding a big-endian int count followed by that many DataInputStream UTF
	 * strings. Every exception is swallowed: the result is null if the count was never read, and
	 * entries after a failed read stay null.
	 */
	public final static String[] readStringArray(Object owner, String res){
		String[] array = null;
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(owner.getClass().getResourceAsStream(res));
			int count = dis.readInt();
			array = new String[count];
			
			for (int i = 0; i < count; i++){
	            array[i] = dis.readUTF();		
			}
		}
		catch (Exception e){
		}
		finally {
			try {
				// For a missing resource, dis wraps a null stream and close throws; the catch
				// absorbs that as well.
				dis.close();
			}
			catch (Exception e){
			}
		}
		
		return array;
	}

	protected Display display;
	
	private PuzzleCanvas board;
	
	private Command backCommand;
	
	private Command helpCommand;
	
	private Command infoCommand;
	
	private Command puzzleListCommand;
	
	private Command continueCommand;	
	
	private Command shuffleCommand;

	private Command saveCommand;
	
	private Command saveAndLeaveCommand;
	
	private Command saveAndResumeCommand;	
	
	private Command leaveCommand;
	
	private Command resumeCommand;	
	
	private Command quitCommand;

	private Command openPuzzleCommand;
	
	private Form menuForm;
	
	private Form helpForm = null;
	
	private Form infoForm = null;
	
	private StringItem infoItem;
	
	private List puzzleList = null;
	
	private Screen pendingScreen;
	
	private Image savedGameIcon = null;

	private Image congratsImage = null;
	
	/**
	 * Field initializers run before the constructor body, so the string table is filled from
	 * construction on; indices 1 to 27 are used below.
	 */
	protected String[] strings = readStringArray(this, "strings.sam");
	
	protected String[] puzzleNames;
	
	public PuzzleMIDlet() {
		display = Display.getDisplay( this );
	}

	/**
	 * Loads images, puzzle names, the board and all commands.
	 */
	protected final void init() {
		
		try {
			savedGameIcon = Image.createImage("/saved_game_icon.png");
			congratsImage = Image.createImage("/sq_congra.png");
		}
		catch (Exception e){}
		
		puzzleNames = readStringArray(this, "puzzles.sam");

		board = new PuzzleCanvas(this);
		
		// Both use strings[4] but are separate objects, so commandAction can tell opening the list
		// from the menu apart from opening an entry in it. The three save commands likewise share
		// strings[6] with different types and priorities.
		puzzleListCommand = new Command(strings[4], Command.OK, 1);
		openPuzzleCommand = new Command(strings[4], Command.OK, 1);
		helpCommand = new Command(strings[1], Command.SCREEN, 20);
		infoCommand = new Command(strings[2], Command.SCREEN, 30);
		backCommand = new Command(strings[3], Command.BACK, 2);
		shuffleCommand = new Command(strings[5], Command.OK, 1);	
		saveCommand = new Command(strings[6], Command.SCREEN, 10);	
		saveAndLeaveCommand = new Command(strings[6], Command.SCREEN, 20);
		saveAndResumeCommand = new Command(strings[6], Command.OK, 1);
		leaveCommand = new Command(strings[3], Command.SCREEN, 2);	
		resumeCommand = new Command(strings[7], Command.BACK, 2);
		quitCommand = new Command(strings[8], Command.SCREEN, 2);
		continueCommand = new Command(strings[9], Command.SCREEN, 2);
		
		board.addCommand(leaveCommand);
		board.setCommandListener(this);		
	}

	private void showPuzzle(int puzzle){
		boolean loaded;
		
		// When the list holds more rows than puzzle names, row 0 is the saved-game entry and every
		// level row sits one lower. For example, with 3 names and a saved game, row 0 loads the
		// saved game and row 2 loads level 1.
		int firstLevel = 0;
        			
		if (puzzleList.size() > puzzleNames.length) {
			firstLevel++;
		}
        			
		if ((puzzle - firstLevel) < 0) {
			// A resumed saved game gets Save at once, while a fresh level gets the shuffle
			// command, which commandAction later swaps for Save.
			board.addCommand(saveCommand);
			loaded =board.loadGame();
		}
		else {
			loaded = board.loadLevel(puzzle-firstLevel);
			board.addCommand(shuffleCommand);
		}
        			
		if (loaded) {
			display.setCurrent(board);
			board.startThread();
		}
		else {
			// On a failed load the alert text strings[12] is shown, then the menu, which is
			// rebuilt first if it was discarded.
			if (menuForm == null) {
				buildMenu();
			}
			showAlert(strings[12], menuForm);
		}
        

	}
	
    /**
     * Rounds half away from zero: the magnitude gets 0.5 (1 << 10) added and its fraction bits
     * cleared, then the sign is restored. For example, 68200 (about 33.30) becomes 67584, exactly
     * 33.
     */
    public static final long roundFixed(long val)
    {
        boolean neg = false;
        if(val < 0)
        {
            neg = true;
            val = -val;
        }
        val += 1L << 10;
        if(neg)
        {
            return -(val & PuzzleMIDlet.integerMask);
        } else
        {
            return val & PuzzleMIDlet.integerMask;
        }
    }
	
    public static long divideFixed(long a, long b){
        // Shifting a by 33 and b by 11 yields the quotient scaled by 2^22, and the final shift
        // brings it back to 11 fractional bits. For example, 1 and 3 give 8589934592 / 6144 =
        // 1398101, then 682, about 0.333.
        return ((a << 11) << 22) / (b << 11) >> 11;
    }
    
    public static long multiplyFixed(long a, long b){
        // Both operands carry 11 fractional bits, so the product carries 22 and one shift of 11
        // restores the format; 682 times 100 << 11 gives 68200.
        return a * b >> 11;
    }
    
	/**
	 * Rounded whole-number percentage of part/whole, with 0 for a zero whole. For example, 3 and 4
	 * give 0.75 * 100 = 75. The byte cast passes only 0..127 through unchanged.
	 */
	private final byte percentFixed(long part, long whole){
		if (whole == 0){
			return 0;
		}
		else {
			// part and whole are plain counts, not fixed-point values; their ratio still comes out
			// in fixed point because the common scale cancels in divideFixed. Traced through, 1
			// and 3 give 33.
			return (byte)(roundFixed(multiplyFixed(divideFixed(part, whole), (100 << 11))) >> 11);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,
	 *      javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command c, Displayable s) {

		// continueCommand is only added to the win form, after the board was reset; it drops the
		// cached menu and restarts play with the shuffle command offered.
		if (c == continueCommand) {

			pendingScreen = null;
			menuForm = null;
			board.addCommand(shuffleCommand);
			display.setCurrent(board);
			board.startThread();

		} 
		else if (c == openPuzzleCommand) {
            showPuzzle(puzzleList.getSelectedIndex());
		}
		else if (c == puzzleListCommand) {

			pendingScreen = null;
			menuForm = null;

			// The list is built once. An image that fails to load ends the loop, so the puzzles
			// after it are not listed.
			if (puzzleList == null) {

				puzzleList = new List( strings[10], List.IMPLICIT);
				
				try{
                    for( int i = 0; i < puzzleNames.length; i++){
                        puzzleList.append(puzzleNames[i], Image.createImage("/" + i + "/preview.png"));
                    }
                }
                catch( Exception e ){
                }

				puzzleList.addCommand(openPuzzleCommand);
				puzzleList.addCommand(backCommand);
				puzzleList.setCommandListener(this);
			}

			// The list size shows whether the saved-game row at index 0 is present. It is inserted
			// or removed here so the list matches hasSavedGame, which the index mapping in
			// showPuzzle relies on.
			if (board.hasSavedGame()) {
				
				if (puzzleList.size() <= puzzleNames.length) {
					puzzleList.insert(0, strings[11], savedGameIcon);
				}
			}
			else {

				if (puzzleList.size() > puzzleNames.length) {
					puzzleList.delete(0);
				}
			}

			display.setCurrent(puzzleList);

		} 
		else if (c == List.SELECT_COMMAND) {
			// A row chosen in the implicit list arrives as SELECT_COMMAND; puzzleList is the only
			// List given this listener, so the cast holds.
			showPuzzle(((List)s).getSelectedIndex());
		} 
		else if (c == shuffleCommand) {

			board.newGame();
			// Once shuffled, the board offers Save instead of the shuffle command.
			board.removeCommand(shuffleCommand);
			board.addCommand(saveCommand);
		} 
		else if (c == backCommand) {

			// backCommand is shared by the puzzle list, help, info and win forms, and each use
			// returns to the menu.
			board.stopThread();

			if (menuForm == null) {
				buildMenu();
			}

			display.setCurrent(menuForm);
		} 
		else if (c == helpCommand) {

			if (helpForm == null) {
				helpForm = new Form(strings[13]);
				helpForm.append(strings[14]);
				helpForm.addCommand(backCommand);
				helpForm.setCommandListener(this);
			}

			display.setCurrent(helpForm);
		} 
		else if (c == infoCommand) {
			
			// Refreshes gamesWon and gamesPlayed before they are printed below.
			board.loadStats();

			if (infoForm == null) {
				
				String version = "";
				String tag = "";
				
				StringBuffer txt = new StringBuffer(strings[16]);
				// getAppProperty returns null for an absent attribute and trim then throws. A
				// missing version therefore skips the tag too, and whichever values were not read
				// stay empty strings.
				try{
                    version = getAppProperty("MIDlet-Version").trim();
                    tag = getAppProperty("Device-id").trim();
                }
                catch( Exception e){}
                txt.append(version);
                txt.append(tag);
                txt.append("\n\n");
				infoForm = new Form(strings[15]);
				infoForm.append(txt.toString());
				infoItem = new StringItem(strings[27], "");				
				infoForm.append(infoItem);
				infoForm.addCommand(backCommand);
				infoForm.setCommandListener(this);
			}

			// The statistics line is rebuilt on every visit, for example 3/4 (75%).
			StringBuffer txt = new StringBuffer("");
			txt.append(board.gamesWon);
			txt.append("/");
			txt.append(board.gamesPlayed);
			txt.append(" (");
			txt.append(percentFixed(board.gamesWon, board.gamesPlayed));
			txt.append("%)");			
			infoItem.setText(txt.toString());
			display.setCurrent(infoForm);
		}
		else if (c == saveCommand) {

			board.stopThread();

			// A new confirmation form is built each time. Save stores the game and restarts the
			// thread, while Resume only restarts the thread and redraws the board.
			Form form = new Form(strings[17]);
			form.append(strings[18]);
			form.addCommand(saveAndResumeCommand);
			form.addCommand(resumeCommand);
			form.setCommandListener(this);

			display.setCurrent(form);
		}
		else if (c == saveAndResumeCommand) {
			board.saveGame();
			board.startThread();
			board.refresh();
			display.setCurrent(board);
		}
		else if (c == resumeCommand) {
			board.startThread();
			board.refresh();
			display.setCurrent(board);
		}
		else if (c == leaveCommand) {

			// Save is removed before the prompt, so the board shows it again only after a game is
			// loaded or shuffled.
			board.stopThread();
			board.removeCommand(saveCommand);

			// Only a ready, unsaved game asks whether to save or quit. Otherwise the board is
			// cleared at once.
			if (!board.saved && board.gameReady) {

				Form form = new Form(strings[17]);
				form.append(strings[20]);
				form.addCommand(saveAndLeaveCommand);
				form.addCommand(quitCommand);
				form.setCommandListener(this);

				display.setCurrent(form);

			}
			else {

				board.resetBoard();
				board.removeCommand(saveCommand);

				if (menuForm == null) {
					buildMenu();
				}

				display.setCurrent(menuForm);
			}
		} 
		else if (c == saveAndLeaveCommand) {

			board.saveGame();
			board.stopThread();
			board.resetBoard();
			board.removeCommand(saveCommand);

			if (menuForm == null) {
				buildMenu();
			}

			display.setCurrent(menuForm);

		} 
		else if (c == quitCommand) {

			// Quitting an unsaved game still records a result, with false as the second argument
			// where the win path passes true.
			board.recordResult(true, false);
			board.stopThread();
			board.resetBoard();
			board.removeCommand(saveCommand);

			if (menuForm == null) {
				buildMenu();
			}

			display.setCurrent(menuForm);

		}
	}

	/**
	 * Shows an alert with the given text, followed by the next screen.
	 */
	public final void showAlert(String text, Displayable next) {

		// setCurrent with a next screen shows next once the alert is dismissed or times out.
		Alert alert = new Alert( strings[21]);
		alert.setString(text);
		display.setCurrent(alert, next);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public void destroyApp( boolean unconditional ) {

		display.setCurrent( null );
		board.stopThread();
		board.onPause();
		pendingScreen = null;
		helpForm = null;
		menuForm = null;
		board = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public void pauseApp() {
		//Nothing to do
	}

	/**
	 * Shows the menu, or an error form if the screen is smaller than 40x40.
	 */
	protected final void checkScreenSize() {		
		// The error form for small screens gets no commands, so it offers no way onward.
		if ((board.getHeight() >= 40) && (board.getWidth() >= 40)){
			
			buildMenu();
			display.setCurrent(menuForm);
			System.gc();
		}
		else {

			menuForm = new Form(strings[21]);
			menuForm.append(strings[22]);
			menuForm.setCommandListener(this);
			display.setCurrent(menuForm);
			System.gc();

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public void startApp() {
        // The splash canvas makes itself current and, once it advances past its image, calls init
        // and checkScreenSize.
        new SplashCanvas(this);
	}

	private final void buildMenu(){

        menuForm = new Form(null);
        try {
            menuForm.append(Image.createImage("/sq_splash.png"));
        }
        catch (Exception e){
        }
        
        menuForm.addCommand(helpCommand);
        menuForm.addCommand(puzzleListCommand);
        menuForm.addCommand(infoCommand);
        
        menuForm.setCommandListener(this);
        
	}
	
	public void showWinForm(){

		// When recordResult returns false the error alert is shown instead. On success the form is
		// displayed first and the board is reset afterwards, so continueCommand starts from a
		// cleared board.
		if (board.recordResult(true, true)) {

			board.removeCommand(saveCommand);

			Form form = new Form(strings[23]);
			form.append(new ImageItem("",  congratsImage, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, ""));
			form.append(strings[25]);
			form.append(strings[24] + board.moves);
			form.addCommand(continueCommand);
			form.addCommand(backCommand);
			form.setCommandListener(this);

			display.setCurrent(form);

			board.resetBoard();
			
		} 
		else {
			showErrorAlert();
		}
	}
	
	public void showErrorAlert() {
		// errorMessage is a static field that may still be null here; a FOREVER alert waits for
		// the user, then returns to the screen that was current before it.
		Alert alert=new Alert("Error", errorMessage, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	}

}

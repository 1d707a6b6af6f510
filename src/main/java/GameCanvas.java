/*
 * Runs a whole MIDP game on one Canvas: a splash and loading screen, LCDUI menus, MMAPI sound
 * slots under a prefetch budget, and an isometric room game with agents, beams, portals, shots, an
 * inventory and menus drawn on the canvas. The constructor builds it all through init, initGame,
 * initMenus, initSound and initSplash, and enterState then switches screen states. run() serves
 * three threads: the UI thread loads resources and blinks the splash, a view thread applies menu
 * choices, and the game thread calls tick and then redraw each frame. Key events become bitmasks
 * that the game thread reads, and a thread ends once stopThreads clears the field its loop checks.
 */
import com.siemens.mp.game.Light;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public
 class GameCanvas extends Canvas
implements
	PlayerListener,
	Runnable,
	CommandListener
{

	/**
	 * Owning MIDlet; it supplies texts, settings and highscores, and the sound and music switches
	 * that playSound reads.
	 */
	public
	 GameApp app;
	/**
	 * Pixel buffer of width * (height + 1) ints. allocatePixels builds it on demand, and
	 * setViewport drops it when the size changes.
	 */
	public int pixels[];
	/**
	 * One row of width ints, allocated next to pixels only while useLight is set.
	 */
	public int lightPixels[];
	public int width, height, offsetX, offsetY;
	public boolean useLight = true;

	/**
	 * Bit i is the mask for keyCodes[i]. keyMask ORs together the bits of every index whose code
	 * matches, so a code listed twice sets two bits.
	 */
	private final static int keyBits[] = {	1<<0, 1<<1, 1<<2, 1<<3, 1<<4, 1<<5, 1<<6, 1<<7, 1<<8, 1<<9, 1<<10,
						1<<11, 1<<12, 1<<13, 1<<14, 1<<15, 1<<16, 1<<17, 1<<18, 1<<19, 1<<20, 1<<21, 1<<22, 1<<23, 1<<24};
	/**
	 * gameLoop keeps running only while its thread is the one named here, so setting this to null
	 * or to a new thread ends the old loop.
	 */
	protected Thread gameThread;
	/**
	 * Milliseconds per frame, set by setFrameRate; at zero gameLoop yields instead of sleeping.
	 */
	private int frameDelay;
	/**
	 * gameLoop checks this once per frame; when it is true the game switches to getPauseState()
	 * and the loop returns.
	 */
	public static boolean paused;
	/**
	 * When set, a game thread restarted after suspend keeps playing instead of going back to the
	 * menu.
	 */
	public static boolean resumePending;
	public byte[] sineTable;
	Thread uiThread;
	public Image splashImage;
	public Image splashImageSmall;
	public Image bar;
	public int loadingProgress;
	/**
	 * Set only when loadResources finished without an exception; the splash accepts keys only
	 * after that.
	 */
	boolean resourcesReady;
	/**
	 * Screen state: 1 main menu, 2 game, 3 highscores, 4 help, 5 about, 6 settings, 7 splash and
	 * loading, 8 main menu without the command swap of state 1, 9 exit screen.
	 */
	int state = DEFAULT_STATE;
	/**
	 * State that formBack, cancel and returnToPreviousState go back to; enterState stores the
	 * state being left here before it switches.
	 */
	int nextStateValue = DEFAULT_STATE;
	/**
	 * True while a game session exists, so choosing the game from the menu continues it instead of
	 * starting a new one or resuming from the save.
	 */
	boolean gameInProgress;
	/**
	 * Progress bar colours and geometry, set by initSplash and used by paintSplash and loadSplash.
	 */
	protected int progressColor;
	protected int progressX;
	protected int progressY;
	protected int progressWidth;
	protected int progressHeight;
	protected int backgroundColor;
	/**
	 * Box of the blinking arrow at the bottom right corner, also set by initSplash.
	 */
	int arrowX;
	int arrowY;
	int arrowWidth;
	int arrowHeight;
	/**
	 * Toggles every 250 ms, flipped by the UI thread or derived from elapsedTime by gameLoop, and
	 * blinks the splash arrow.
	 */
	boolean blink;
	/**
	 * Device key codes, matched by index against keyBits. Entries 0 to 9 are the MIDP number key
	 * codes 48 to 57, entry 10 is 42 (star) and entry 11 is 35 (pound). Entries 22 to 24 list 42,
	 * 48 and 35 again, so star, 0 and pound also set bits 22 to 24. initSplash overwrites entries
	 * 14 to 20.
	 */
	private int[] keyCodes = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 0, 0, -3, -4, -1, -2, -5, -5, 42, 48,
					35 };

	private int[] keyMasks = { 8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304,
					16777216 };

	Command continueCommand;
	Command skipCommand;
	/**
	 * Option indexes into optionStates, -1 when the option is absent. createOptions assigns 0 to
	 * sound and 1 to music; vibration and light stay -1.
	 */
	protected int soundOption = -1;
	protected int musicOption = -1;
	protected int vibrationOption = -1;
	protected int lightOption = -1;
	/**
	 * Labels of the options that follow the built-in ones, both in optionStates and in the
	 * settings list.
	 */
	String extraOptions[];
	/**
	 * On or off state for each option index; saveOptions stores it as one '1' or '0' per entry.
	 */
	boolean optionStates[];

	private
	 Vector eventQueue = new Vector();
	/**
	 * Total milliseconds the game loop has run; it is used only to derive blink.
	 */
	long elapsedTime;
	/**
	 * Time of the previous frame. resetClock moves it to now, so a long piece of work isn't
	 * counted as one frame.
	 */
	long lastTickMillis;
	/**
	 * True while this canvas is the current displayable; suspend does nothing otherwise.
	 */
	boolean canvasShown;
	Displayable currentDisplayable;
	/**
	 * Bits of the keys that are down now. keyPressed and keyReleased keep it, and state changes
	 * clear it.
	 */
	protected long keysHeld;
	/**
	 * Bits pressed since the last frame; gameLoop clears them after each tick.
	 */
	protected long keysPressed;
	/**
	 * Screen state that suspend saves for resume and gameLoop; -1 once it has been consumed.
	 */
	int suspendedState;
	/**
	 * Parallel to SOUND_MIME_TYPES: one type index picks both the file extension tried and the
	 * MIME type passed to Manager.createPlayer.
	 */
	static final String[] SOUND_EXTENSIONS = { "mid", "wav", "amr", "mmf", "spf", "mp3" };
	static final String[] SOUND_MIME_TYPES =
		{ "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3" };
	/**
	 * Sound slots. These arrays are parallel, soundCount slots are in use and soundCapacity is
	 * their length; a slot whose id is not positive can be reused.
	 */
	Player players[];
	InputStream soundStreams[];
	int soundTypes[];
	short soundIds[];
	short soundUseCounts[];
	boolean soundReleaseOnEnd[];
	int soundCapacity;
	int soundCount;
	/**
	 * Budgets for prefetchSound: at most maxPrefetched players hold resources, and soundBytes
	 * counts loaded sound data against maxSoundBytes.
	 */
	public int maxPrefetched;
	public int prefetchedCount;
	public int maxSoundBytes;
	public int soundBytes;
	/**
	 * When true, freeSound only deallocates a player instead of closing it, unless the byte budget
	 * is exceeded.
	 */
	boolean keepDeallocated;
	/**
	 * Only one sound plays at a time. playSound returns while this is set, and playerUpdate or
	 * stopSounds clears it.
	 */
	boolean soundPlaying;
	/**
	 * Menu labels; handleMenuCommand compares the selected entry against these with ==.
	 */
	String startLabel, newGameLabel, titleLabel, helpLabel, aboutLabel, highscoreLabel, settingsLabel, exitLabel;
	public Command formBackCommand;
	public Command confirmCommand;
	public Command cancelCommand;
	public Command extraMenuCommand;
	public Command menuBackCommand;
	Form aboutForm;
	Form infoForm;
	Form confirmForm;
	List settingsList;
	public List menuList;
	/**
	 * Seven icons from resources 6 to 12, null where loading failed. Icons 5 and 6 mark an option
	 * as off and on in the settings list.
	 */
	Image menuIcons[];
	/**
	 * Short-lived thread started by startView; run() recognises it and applies pendingView.
	 */
	Thread viewThread;
	int pendingView;
	public static final int DEFAULT_STATE = 7;
	/**
	 * Read at construction. screenHeight is always 130 because getHeight is overridden.
	 */
	public final int screenWidth = getWidth();
	public final int screenHeight = getHeight();
	/**
	 * Layout of the level band: the level image is levelWidth by levelHeight and sits at levelX,
	 * levelY. loadLevelData sets the width and x.
	 */
	public static int centerOffset, levelHeight = 100, levelY = 10, levelWidth, levelX;
	public static Font smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	public static Font boldFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
	public static
	 Sprite tileSprite, socketSprite, gateSprite, objectSprite, playerSprite, agentSprites[], iconSprite, portalSprites[];
	/**
	 * Agent id held by each helper slot, -99 when the slot is free.
	 */
	public static int[] agentSlots = new int[2];
	/**
	 * Room, level and start data; -99 means none or not loaded.
	 */
	public byte hintState, nextLevel, levelIndex = -99, savedLevel = -99, startRoom = -99, currentRoom = -99,
		startPosition[] = new byte[2], startDirection = 0;
	public byte[] levelData;
	protected Image levelImage, directionImage;
	protected Graphics levelGraphics;
	protected Vector agents, actionQueue;
	/**
	 * player is always in agents. The two helpers are reusable agents that are in agents only
	 * while their slot is taken.
	 */
	protected PathAgent player, helpers[];
	protected LevelLoader level;
	/**
	 * requestedMove holds a direction for the next updatePlay, -99 when none. gameState is the
	 * inner game state: 1 playing, 2 item menu, 4 panels opening, 5 panels closing, 6 loading, 7
	 * end screen.
	 */
	protected int repeatCount, leftHandedOption, lastSound, requestedMove = -99, gameState, portalIds[];
	/**
	 * actionReady gates the queue of action steps, levelRestart asks checkLevelRestart to redraw
	 * the level image, actionRequested opens the item menu, and saveRequested defers a save to the
	 * end of updateGame.
	 */
	protected boolean actionReady = true, levelRestart, drawingEnabled = true,
		actionRequested, inputEnabled, levelStarted, hasSavedGame, playerActionRequested, saveRequested;
	/**
	 * Load requests read by updateGame in game state 6: levelLoadPending loads nextLevel,
	 * fullRestart picks a full reload, and skipResume makes the next resumeGame keep the current
	 * session.
	 */
	public boolean fullRestart, skipResume, levelLoadPending, warpRequested;
	/**
	 * handledKeys holds the held keys already acted on, for key repeat in updatePlay. dirtyRooms
	 * has bit n set when map room n must be redrawn.
	 */
	public long handledKeys, gameTime, frameClock, dirtyRooms;
	/**
	 * Four beam slots in parallel arrays. The low four bits of beamType are the direction (2 or
	 * 3), and addBeam adds 0x10 for a rising and falling beam, 0x20 for a sliding one and 0x40 for
	 * one that blinks on and off; addBeam treats -99 as a free slot.
	 */
	protected boolean[] beamActive, beamVisible, beamReverse;
	protected long lastBeamHit;
	protected int[] beamTimer, beamAction;
	protected short[] beamScreenX, beamScreenY, beamMax, beamMin, beamSpeed;
	protected byte[] beamFrame, beamTileX, beamTileY, beamLength, beamOffsetX, beamOffsetY,
		beamHeight, beamShift, beamType, beamStepX, beamStepY, beamPixelLength, inventory, inventoryOrder;
	protected byte menuType, menuNext, menuBack;
	/**
	 * worldData holds the item records that getItemValue reads; menuTargets are the menu types
	 * opened by the entries of the root menu.
	 */
	protected byte[] worldData, menuTargets, itemCounts;
	/**
	 * Item indexes, -99 for none. completedItem runs its action on the next updatePlay,
	 * selectedItem opens its detail menu, and shownItem is the item in the open detail menu.
	 */
	protected int completedItem = -99, textBase, selectedItem = -99, shownItem, savedSelection, selection;
	protected Vector collectedItems;
	protected Command rightCommand, leftCommand, useCommand, selectCommand, backCommand;
	/**
	 * While set, helpers lock on the player and drawAlarm pulses two red lines along the back
	 * edges of the room.
	 */
	protected boolean alarmActive;
	protected int alarmLevel;
	protected int alarmColor = 0xFF0000,
		waitTime;
	/**
	 * Portal that updatePortalAnimations keeps at state 16 while a helper is about to come through
	 * it; -99 for none.
	 */
	protected byte blockedPortal = -99;
	// data bytes that follow each step type's byte in an action, as runStep reads them
	public byte[] recordLengths = { 0, 0, 0, 2, 2, 2, 1, 1, 2, 0, 0, 1, 1, 0, 0, 0, 1, 1, 2, 1, 2, 0, 0 };
	/**
	 * Last key digits for checkCheatCode, four bits each, with the newest in the low bits.
	 */
	long cheatSequence = 0L;
	Image bufferImage = null;
	Graphics bufferGraphics = null;
	int flags = 0;
	private
	 int[] tilePosition = new int[2];
	boolean redrawAll = false;
	int[] beamTilePosition = new int[2];
	int[] beamStartPosition = new int[2];
	/**
	 * Clip saved by saveClip. drawText narrows the clip for each character, so callers restore it
	 * before each call.
	 */
	private int savedClipX, savedClipY, savedClipWidth = screenWidth, savedClipHeight = screenHeight;
	private int[] portalPosition = new int[2];
	Command pendingCommand = null;
	private Image topPanelImage, bottomPanelImage, portalImage, beamImage, mapImage, fontImage;

	/**
	 * Three pending helper slots, ten shot slots (direction -99 when free), and the four
	 * directions requested by the movement keys, which setLeftHanded swaps.
	 */
	protected byte
		pendingRoom[] = new byte[3],
		shotDirection[] = new byte[10],
		shotTileX[] = new byte[10],
		shotTileY[] = new byte[10],
		shotCount = 0,
		upDirection = 1,
		rightDirection = 3,
		downDirection = 2,
		leftDirection = 0;

	/**
	 * Stored width of each bitmap font glyph, indexed by getCharIndex (0 to 103); getCharWidth
	 * subtracts 2.
	 */
	protected byte[] charWidths = new byte[104];
	/**
	 * Characters of the bitmap font after '?', in glyph order starting at index 68.
	 */
	protected String fontChars;
	/**
	 * Shot pixel offsets and owners, four floating message slots (id -99 when free), and the
	 * countdown and agent id of each pending helper.
	 */
	protected short[]
		shotX = new short[10],
		shotY = new short[10],
		shotOwner = new short[10],
		messageTimer = new short[4],
		messageIds = new short[4],
		pendingTimer = new short[3],
		pendingAgent = new short[3];
	protected static Sprite hintSprite, backgroundSprite;
	protected static final Font largeFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE );
	protected Vector tickerLines;
	protected int tickerTimeout;
	protected boolean tickerVisible;
	private byte[] spawnPosition = new byte[2];
	protected Image messageBackground, logoImage, backIcon, selectIcon, useIcon, scrollArrowImage, smallItemsImage, largeItemsImage;
	protected Sprite menuFrameSprite;
	protected boolean inventoryRotating = false, alarmRising = true;
	/**
	 * Horizontal pixel position of each inventory slot: the front slot at 14, the others at 2 and
	 * 26.
	 */
	protected byte[] inventoryX = new byte[3];
	/**
	 * lastInventorySlot is the slot filled last, which updateInventory turns to the front;
	 * highlightedRoom and blinkRoom drive the map highlight.
	 */
	protected byte lastInventorySlot = -99, highlightedRoom = -99, blinkRoom = -99;
	protected boolean roomBlinking = false, roomBlinkChanged = false, roomBlinkOn = false;
	protected long roomBlinkTimer = 0L, roomBlinkTime = 0L;
	protected byte[] messageSpeed = new byte[4];
	protected short[] messageX = new short[4], messageY = new short[4], messageOffset = new short[4];
	/**
	 * menuMode is 1 for fixed entries, 2 for the collected item list and 3 for wrapped text;
	 * selectionStep is the pending move of the selection.
	 */
	protected byte menuMode, visibleRows, firstRow, selectionStep;
	protected int menuAreaHeight = 0;
	/**
	 * Width of the menu text area: the screen width less 34 px of frame.
	 */
	protected int menuTextWidth = screenWidth - 20 - 10 - 4;
	/**
	 * popupTimer counts the popup down and is -99 when there is none; savedSelections keeps the
	 * last selection for each menu type.
	 */
	protected
	 int rowHeight, popupTimer = -99, titleScroll, titleScrollMax, titleScrollTimer, itemScroll, itemScrollMax, itemScrollTimer,
	 	savedSelections[] = new int[10];
	protected
	 boolean menuScrollable, titleScrolling, titleScrollForward, itemScrolling, itemScrollForward, showUpArrow = false,
	 	showDownArrow = false;
	protected String menuTitle;
	protected
	 Vector menuItems = new Vector(), popupLines = new Vector();
	protected String tickerLine = null;
	/**
	 * Ticker typing state: the current line, its index, the characters shown and the time to the
	 * next character.
	 */
	protected int tickerLineIndex = 0, tickerChars = 0, tickerCharTimer = 0;
	protected boolean tickerTyping = false;
	/**
	 * transition is 0 for none, 1 opening, 2 closing and 3 held closed while loading.
	 * transitionOffset is half the screen height when the panels are closed and 0 when they are
	 * open.
	 */
	protected int transition = -99, transitionSpeed = 0, transitionOffset = 0;
	Vector wrappedLines;
	int[] shotPosition = new int[2];
	/**
	 * Square root table from resource 4, read as unsigned bytes.
	 */
	short[] sqrtTable;
	private List helpList;
	private Form helpForm;
	private byte roomPosition[] = new byte[2];

/**
 * Full screen mode is set before the viewport is taken from getWidth and getHeight, since it can
 * change the canvas width.
 */
public void attach( GameApp app )
{
	this.app = app;
	setFullScreenMode( true );
	setViewport( 0, 0, getWidth(), getHeight() );
}

/**
 * serviceRepaints blocks until paint has run, so each caller's frame is drawn before the caller
 * continues.
 */
public void redraw()
{
	repaint();
	serviceRepaints();
}

/**
 * Exceptions are logged through the app and don't reach the platform's paint call.
 */
public void paint( Graphics g ) { try { paintFrame( g ); } catch ( Exception e ) { app.log( "paintFrame: " + e ); } }

/**
 * A new size drops both pixel buffers so allocatePixels rebuilds them; the same size keeps them.
 */
public void setViewport( int x, int y, int w, int h )
{
	offsetX = x;
	offsetY = y;
	if ( w != this.width || h != this.height )
	{
		lightPixels = null;
		pixels = null;
	}
	this.width = w;
	this.height = h;
}

/**
 * The extra row gives width * (height + 1) ints; the 30 by 40 viewport set in loadGame gets 1230.
 */
protected void allocatePixels()
{
	if ( pixels == null )
	{
		pixels = new int[ width * ( height + 1 ) ];
		if ( useLight )
			lightPixels = new int[ width ];
	}
}

/**
 * Fixed height used for all layout, whatever the device reports.
 */
public int getHeight()
{
	return 130;
}

// type 0 switches the display light
public void setDeviceFeature( int type, boolean on )
{
	// Other feature types are ignored.
	if ( 0 == type )
	{
		if ( on )
			Light.setLightOn();
		else
			Light.setLightOff();
	}
}

/**
 * Lays out the splash for the 130 px high canvas: the progress bar takes the middle third of the
 * width at y 110 and is 6 px high, and the 10 by 7 arrow sits in the bottom right corner.
 */
public
 void initSplash( GameApp app ) throws IOException
{
	attach( app );
	sineTable = GameApp.loadResource( 5 );
	progressX = getWidth() / 3;
	progressY = getHeight() - 20;
	progressWidth = getWidth() / 3;
	progressHeight = 6;
	progressColor = 0xFFFFFF;
	backgroundColor = 0;
	arrowWidth = 10;
	arrowHeight = 7;
	arrowX = getWidth() - arrowWidth;
	arrowY = getHeight() - arrowHeight;
	// Replaces the device key codes at bit indexes 14 to 20, so keyMask maps these codes to those
	// bits.
	keyCodes[ 14 ] = -4;
	keyCodes[ 15 ] = -1;
	keyCodes[ 16 ] = -61;
	keyCodes[ 17 ] = -62;
	keyCodes[ 18 ] = -59;
	keyCodes[ 19 ] = -60;
	keyCodes[ 20 ] = -26;
	createOptions();
}

/**
 * Always builds a new, all-false optionStates, with sound at 0, music at 1 and the extras after
 * them; with one extra option it returns 3.
 */
int createOptions()
{
	int count = 0;
	soundOption = count++;
	musicOption = count++;
	if ( extraOptions != null )
		count += extraOptions.length;
	optionStates = new boolean[ count ];
	return count;
}

public boolean[] getOptions()
{
	return optionStates;
}

void loadOptions()
{
	// Reads one '1' or '0' per option from setting cfg, defaulting to "1111". A shorter string
	// leaves the later options false, and extra characters are ignored.
	String v = app.loadSetting( "cfg" );
	if ( v == null )
		v = "1111";
	for ( int i = 0; i < Math.min( v.length(), optionStates.length ); i++ )
		optionStates[ i ] = v.charAt( i ) == '1';
	applyOptions( optionStates );
}

/**
 * Writes one character per option in index order, the format that loadOptions reads.
 */
void saveOptions()
{
	String v = "";
	for ( int i = 0; i < optionStates.length; i++ )
		v += optionStates[ i ] ? '1' : '0';
	app.saveSetting( "cfg", v, true );
}

/**
 * Rebuilds optionStates with room for the extras, keeps the earlier states, and returns the index
 * of the first extra: with sound, music and one extra that is 3 - 1 = 2. optionStates must already
 * exist, as initSplash creates it.
 */
public int addOptions( String[] options )
{
	extraOptions = options;
	boolean[] old = optionStates;
	int count = createOptions();
	for ( int i = 0; i < old.length; i++ )
		optionStates[ i ] = old[ i ];
	applyOptions( optionStates );
	return count - options.length;
}

/**
 * Goes from the last index to the first. s is optionStates itself: enabling sound or music
 * switches the other off through updateOption, so applying one entry can change an entry read
 * later in this loop.
 */
public
 void applyOptions( boolean[] s )
{
	for ( int i = s.length - 1; i >= 0; i-- )
		changeOption( i, s[ i ] );
}

/**
 * Sound and music exclude each other: enabling one while the other is on turns the other off
 * through changeOption, which also updates the settings list. stopSounds ignores its level
 * argument, so switching either one off stops every player.
 */
public void setOption( int i, boolean state )
{
	optionStates[ i ] = state;
	if ( i == soundOption )
	{
		app.soundEnabled = state;
		if ( state && musicOption != -1 && app.musicEnabled )
			changeOption( musicOption, false );
		if ( !state )
			stopSounds( 1 );
	}
	else if ( i == musicOption )
	{
		app.musicEnabled = state;
		if ( state && soundOption != -1 && app.soundEnabled )
			changeOption( soundOption, false );
		if ( !state )
			stopSounds( 0 );
	}
	else if ( i == vibrationOption )
	{
		app.vibrationEnabled = state;
	}
	else if ( i == lightOption )
	{
		app.lightEnabled = state;
		setDeviceFeature( 0, state );
	}
}

public boolean isOptionSet( int i )
{
	return optionStates[ i ];
}

/**
 * Tries a PNG named from the id in upper-case hex, so 79 reads /_4F.png. On any failure it falls
 * back to packed bytes from GameApp.loadResource, and it throws IOException when those are missing
 * too.
 */
public Image loadImage( int id ) throws IOException
{
	try
	{
		return Image.createImage( "/_" + Integer.toHexString( id ).toUpperCase() + ".png" );
	}
	catch ( Exception e )
	{
		byte[] b = GameApp.loadResource( id );
		if ( b != null )
			return Image.createImage( b, 0, b.length );
		throw new IOException();
	}
}

/**
 * Integer division: 14 fps gives 71 ms, and 0 fps throws ArithmeticException.
 */
public void setFrameRate( int fps )
{
	frameDelay = 1000 / fps;
}

// body of the UI thread and the game thread
public void runThreads()
{
	Thread ct = Thread.currentThread();
	if ( ct == uiThread )
	{
		// The exit screen only shows the splash image that enterState has already loaded.
		if ( state == 9 )
			return;
		// Loading happens once, so a later UI thread started after resume goes straight to
		// blinking. A failed load leaves resourcesReady false, and the splash then ignores keys.
		if ( !resourcesReady )
		{
			loadSplash();
			try
			{
				loadResources();
				resourcesReady = true;
			}
			catch ( Exception e )
			{
			}

			if ( skipCommand != null )
				addCommand( skipCommand );
		}

		int c = 0;
		// Runs until stopThreads or a new uiThread replaces the field. The thread is not
		// interrupted, so it may finish one more sleep first.
		while ( Thread.currentThread() == uiThread )
		{
			try
			{
				Thread.sleep( 250L );
			}
			catch ( Exception e )
			{
			}
			blink = !blink;
			redraw();
		}
	}
	else if ( ct == gameThread )
	{
		// free UI resources that won't be used any more
		synchronized ( this )
		{
			// Synchronized with paintSplash, so the images are not dropped in the middle of a
			// paint.
			bar = null;
			splashImageSmall = null;
			System.gc();
		}

		gameLoop();
	}
}

/**
 * Repaints at once, so the progress shows while loading runs on the same thread.
 */
public void setLoadingProgress( int progress )
{
	loadingProgress = progress;
	redraw();
}

public void paintOther( Graphics g )
{
}

private final void paintSplashBackground( Graphics g )
{
	g.setColor( backgroundColor );
	g.fillRect( 0, 0, getWidth(), getHeight() );
	if ( splashImage != null )
	{
		g.drawImage( splashImage, 0, 0, Graphics.TOP | Graphics.LEFT );
	}
}

/**
 * Synchronized with the game thread's cleanup of the splash images in runThreads.
 */
public synchronized void paintSplash( Graphics g )
{
	g.setClip( 0, 0, getWidth(), getHeight() );
	if ( state == 7 )
	{
		if ( splashImage != null )
			paintSplashBackground( g );
		if ( resourcesReady )
		{
			// Once loading is done, the bar is covered with its cut-out of the splash and the
			// arrow appears.
			if ( splashImageSmall != null )
				g.drawImage( splashImageSmall, progressX, progressY, Graphics.TOP | Graphics.LEFT );
			paintArrow( g );
		}
		else if ( loadingProgress > 0 )
		{
			g.setColor( progressColor );
			// The fill is (progress - 1) percent of the bar: with progressWidth 42 and progress 50
			// it is 49 * 42 / 100 = 20 px, and progress 0 draws nothing.
			g.fillRect( progressX, progressY, ( loadingProgress - 1 ) * progressWidth / 100, progressHeight );
			g.setColor( backgroundColor );
			g.drawRect( progressX, progressY, progressWidth - 1, progressHeight - 1 );
		}
	}
	else if ( state == 9 )
	{
		paintSplashBackground( g );
	}
	else
	{
		paintOther( g );
	}
}

/**
 * On blink frames it draws a triangle of five lines with a one-pixel shadow. Otherwise it draws
 * bar, the saved background under the arrow, which erases the arrow. Nothing is drawn while a
 * continue command exists.
 */
public void paintArrow( Graphics g )
{
	if ( blink && continueCommand == null )
	{
		for ( int i = 0; i < 5; i++ )
		{
			g.setColor( backgroundColor );
			g.drawLine( arrowX + i + 1, arrowY + i + 1, arrowX + 9 - i, arrowY + i + 1 );
			g.setColor( progressColor );
			g.drawLine( arrowX + i, arrowY + i, arrowX + 8 - i, arrowY + i );
		}
	}
	else if ( bar != null )
	{
		g.drawImage( bar, arrowX, arrowY, Graphics.TOP | Graphics.LEFT );
	}
}

/**
 * Shows image 0 for two seconds, then image 2. From image 2, placed as if centred on the screen,
 * it cuts the parts behind the progress bar and the arrow so they can later be painted over those
 * areas. Failures are ignored.
 */
public void loadSplash()
{
	try
	{
		splashImage = loadImage( 0 );
		redraw();
		Thread.sleep( 2000L );
	}
	catch ( Exception e )
	{
	}
	try
	{
		splashImage = loadImage( 2 );

		// small splash and bar
		splashImageSmall = Image.createImage( progressWidth, progressHeight );
		Graphics g = splashImageSmall.getGraphics();
		g.setColor( backgroundColor );
		g.fillRect( 0, 0, progressWidth, progressHeight );
		g.drawImage( splashImage,
			( getWidth() - splashImage.getWidth() ) / 2 - progressX,
			( getHeight() - splashImage.getHeight() ) / 2 - progressY,
			Graphics.TOP | Graphics.LEFT );

		bar = Image.createImage( arrowWidth, arrowHeight );
		Graphics g1 = bar.getGraphics();
		g1.setColor( backgroundColor );
		g1.fillRect( 0, 0, arrowWidth, arrowHeight );
		g1.drawImage( splashImage,
			( getWidth() - splashImage.getWidth() ) / 2 - arrowX,
			( getHeight() - splashImage.getHeight() ) / 2 - arrowY,
			Graphics.TOP | Graphics.LEFT );

		redraw();
	}
	catch ( Exception e )
	{
	}
}

/**
 * Called after long work, such as a level redraw, so the next frame's delta doesn't include that
 * work.
 */
public void resetClock()
{
	lastTickMillis = System.currentTimeMillis();
}

/**
 * After a suspend during play, the menu is shown unless resumePending asks to keep playing.
 */
public void gameLoop()
{
	lastTickMillis = System.currentTimeMillis();
	if ( suspendedState == 2 )
	{
		suspendedState = -1;
		if ( !resumePending )
		{
			changeState( 8 );
			return;
		}
		resumePending = false;
	}

	while ( Thread.currentThread() == gameThread )
	{
		long t = System.currentTimeMillis();
		// Frame delta in ms. From the running total, blink is on for 250 ms and off for the next
		// 250.
		long d = (int) ( t - lastTickMillis );
		lastTickMillis = t;
		elapsedTime += d;
		blink = ( elapsedTime / 250L & 1L ) == 0L;
		// A pause switches the screen and ends this thread, with state 1 stored as the state to
		// return to.
		if ( paused )
		{
			changeState( getPauseState() );
			nextStateValue = 1;
			return;
		}
		try
		{
			// An exception from tick ends the game thread, and nothing restarts it here.
			tick( d );
		}
		catch ( Exception e )
		{
			return;
		}
		// Cleared after the tick, so each press is seen by one frame only.
		keysPressed = 0L;
		redraw();
		try
		{
			// Sleeps for what is left of the frame, at least 5 ms: with frameDelay 71 and 30 ms of
			// work it sleeps 41 ms, and with 80 ms of work it sleeps 5 ms.
			if ( frameDelay > 0 )
				Thread.sleep( Math.max( 5L, frameDelay - ( System.currentTimeMillis() - t ) ) );
			else
				Thread.yield();
		}
		catch ( Exception e )
		{
		}
	}
}

public int getState()
{
	return state;
}

/**
 * canvasShown records whether this canvas is the current displayable, which suspend relies on.
 */
public void show( Displayable nextDisplayable )
{
	Display d = Display.getDisplay( app );
	currentDisplayable = nextDisplayable;
	canvasShown = nextDisplayable == this;
	if ( d != null )
		d.setCurrent( nextDisplayable );
}

/**
 * Every switch stops the running threads and clears the keys and the pause flag, and the old state
 * becomes the one to return to.
 */
public void enterState( int newState )
{
	nextStateValue = state;
	stopThreads();
	keysPressed = 0L;
	keysHeld = 0L;
	paused = false;
	switch ( newState )
	{
		// State 1 swaps an installed skip command for the continue command, then builds and shows
		// the menu the same way as state 8.
		case 1:
			if ( skipCommand != null )
			{
				removeCommand( skipCommand );
				addCommand( continueCommand );
			}
			// no break
		case 8:
			splashImage = null;
			createMainMenu();
			showMainMenu();
			break;
		case 2:
			// With a game in progress, coming back from the menu continues it without
			// a restart or reload.
			if ( !gameInProgress )
			{
				if ( !canResume() )
					startNewGame();
				else
					resumeGame();
			}
			// Going back from the game leads to state 8, the menu without the command swap.
			nextStateValue = 8;
			showGame();
			gameInProgress = true;
			// The game thread starts before state is set at the end of this method; gameLoop
			// doesn't read state.
			startGameThread();
			break;
		case 3:
			showHighscores();
			break;
		case 4:
			showHelp();
			break;
		case 5:
			showAbout();
			break;
		case 6:
			showSettings();
			break;
		// The exit screen sets its state early so the redraw paints it, then starts a UI thread,
		// which returns at once in state 9.
		case 9:
			try
			{
				splashImage = loadImage( 0 );
			}
			catch ( Exception e )
			{
			}
			state = newState;
			redraw();
			// no break
		case 7: // start the resource loading and main ui thread asynchronously
			show( this );
			uiThread = new Thread( this );
			uiThread.start();
			break;
		default:
			break;
	}

	state = newState;
}

public void handleKey( long keys )
{
	handleSplashKey( keys );
}

public void handleKeyRelease( long keys )
{
}

/**
 * On the splash, any key leaves once loading has finished. In the game, key bits 0x2000 or 0x4000
 * open the menu. On the exit screen, any key quits.
 */
public void handleSplashKey( long keys )
{
	if ( state == 7 )
	{
		if ( resourcesReady )
			changeState( 1 );
	}
	else if ( state == 2 && ( ( keys & 0x4000L ) > 0L || ( keys & 0x2000L ) > 0L ) )
		changeState( 8 );
	else if ( state == 9 )
		app.destroyApp( true );
}

public
 long getKeysHeld()
{
	return keysHeld;
}

/**
 * A code may match several indexes: 48 matches indexes 0 and 23, giving 0x800001. Unknown codes
 * give 0.
 */
int keyMask( int k )
{
	int mask = 0;
	for ( int i = 0; i < keyCodes.length; i++ )
		if ( k == keyCodes[ i ] )
			mask |= keyBits[ i ];

	return mask;
}

/**
 * Runs on the event thread; keys that have no bit are ignored.
 */
public void keyPressed( int k )
{
	int m = keyMask( k );

	keysPressed |= m;
	keysHeld |= m;
	if ( m != 0 )
		onKeyPressed( m );
}

/**
 * Only keysHeld is cleared here; keysPressed keeps the bit until the frame ends.
 */
public void keyReleased( int k )
{
	int m = keyMask( k );

	keysHeld &= ~m;
	if ( m != 0 )
		handleKeyRelease( m );
}

public void keyRepeated( int k )
{
}

/**
 * Each call creates a fresh thread; an older one stops at its next loop check, because the field
 * no longer names it.
 */
void startGameThread()
{
	gameThread = new Thread( this );
	gameThread.setPriority( Thread.MIN_PRIORITY );
	gameThread.start();
}

public void returnToPreviousState()
{
	changeState( nextStateValue );
}

/**
 * The threads are not interrupted; each loop ends at its next check of these fields.
 */
public void stopThreads()
{
	gameThread = null;
	uiThread = null;
}

public void exit()
{
	app.destroyApp( true );
}

/**
 * The splash and exit screens get a new UI thread, and a suspended game gets a new game thread
 * only if none is running. Other states are left as they are.
 */
public void resume()
{
	if ( suspendedState != 7 && suspendedState != 9 )
	{
		if ( suspendedState == 2 && gameThread == null )
			startGameThread();
	}
	else
	{
		uiThread = new Thread( this );
		uiThread.start();
		suspendedState = -1;
	}
}

/**
 * Acts only while this canvas is shown, so suspending while a form or list is current leaves
 * suspendedState unchanged.
 */
public void suspend()
{
	if ( canvasShown )
	{
		stopThreads();
		suspendedState = state;
		canvasShown = false;
	}
}

public String getText( int i )
{
	return app.getText( i );
}

/**
 * Clearing gameInProgress makes the next start from the menu go through canResume and then
 * startNewGame or resumeGame.
 */
public
 void returnToMenu()
{
	gameInProgress = false;
	changeState( 1 );
}

/**
 * Continue and skip act like key bit 0x4000 on the splash.
 */
public void handleGameCommand( Command c, Displayable d )
{
	if ( c == continueCommand || c == skipCommand )
		handleSplashKey( 16384L );
}

/**
 * Starts with five sound slots, one prefetched player at a time, and a 32000 byte budget for
 * loaded sound data.
 */
public
 void initSound( GameApp app ) throws IOException
{
	initSplash( app );

	this.app = app;

	growSoundArrays( 5 );
	maxPrefetched = 1;
	keepDeallocated = false;
	maxSoundBytes = 32000;
}

public void playSound( int level, int id, int loopCount, boolean releaseOnEnd )
{
	playSound( level, id, loopCount, releaseOnEnd, 100 );
}

/**
 * Level 0 is music, 1 or more is a sound effect, and a level below 0 plays whenever either switch
 * is on. Any failure is swallowed.
 */
public void playSound( int level, int id, int loopCount, boolean releaseOnEnd, int volume )
{
	if ( level == 0 && !app.musicEnabled || level >= 1 && !app.soundEnabled || !app.musicEnabled && !app.soundEnabled )
		return;
	if ( soundPlaying )
		return;
	try
	{
		// prepareSound returns a slot whose player exists and, if the budget allows, is
		// prefetched.
		int i = prepareSound( id );
		soundReleaseOnEnd[ i ] = releaseOnEnd;

		players[ i ].setLoopCount( loopCount );
		try
		{
			( (VolumeControl) players[ i ].getControl( "VolumeControl" ) ).setLevel( volume );
		}
		catch ( Exception e )
		{
		}
		try
		{
			// Rewinds a reused player; a failure here is ignored.
			players[ i ].setMediaTime( 0L );
		}
		catch ( Exception e )
		{
		}
		players[ i ].start();
		// Use counts decide which sound is least used when prefetchSound must free one.
		soundUseCounts[ i ]++;
		soundPlaying = true;
	}
	catch ( Exception e )
	{
	}
}

/**
 * The level is ignored: every player stops.
 */
public void stopSounds( int level )
{
	for ( int j = 0; j < soundCount; j++ )
	{
		if ( players[ j ] != null )
		{
			try
			{
				players[ j ].stop();
			}
			catch ( MediaException e )
			{
			}
		}
	}

	soundPlaying = false;
}

public void stopAllSounds()
{
	stopSounds( 0 );
}

/**
 * Called by each player for its events. Any end, stop or loss clears soundPlaying, and a slot
 * marked releaseOnEnd is released.
 */
public void playerUpdate( Player aPlayer, String aEventString, Object aObject )
{
	if ( aEventString.equals( PlayerListener.END_OF_MEDIA )
		|| aEventString.equals( PlayerListener.STOPPED )
		|| aEventString.equals( PlayerListener.DEVICE_UNAVAILABLE )
		|| aEventString.equals( PlayerListener.CLOSED ) )
	{
		int i;
		for ( i = 0; i < soundCount && players[ i ] != aPlayer; i++ );
		if ( i < soundCount && soundReleaseOnEnd[ i ] )
		{
			soundReleaseOnEnd[ i ] = false;
			releaseSound( soundIds[ i ] );
		}
		soundPlaying = false;
	}
}

/**
 * Reuses the slot holding id, or takes a new slot with use count 0.
 */
public int prepareSound( int id ) throws MediaException, IOException
{
	int i = findSound( id );

	// already used -> just rewind, reuse Player
	if ( i == -1 )
	{
		i = allocateSoundSlot();
		soundIds[ i ] = (short) id;
		soundUseCounts[ i ] = 0;
	}

	// The bytes come from a packed resource, whose type is app.getSoundFormat() - 3, or else from
	// the first of /_<HEX>.mid, .wav, .amr, .mmf, .spf or .mp3 that exists, whose position in the
	// list gives the type.
	if ( soundStreams[ i ] == null )
	{
		// first use: create input stream
		byte[] b = GameApp.loadResource( id );
		int type;
		if ( b == null )
		{
			for ( type = 0; type < SOUND_EXTENSIONS.length; type++ )
			{
				b = GameApp.readFile( "/_" + Integer.toHexString( id ).toUpperCase() + "." + SOUND_EXTENSIONS[ type ] );
				if ( b != null )
					break;
			}
			if ( b == null )
				throw new IOException();
		}
		else
		{
			type = app.getSoundFormat() - 3;
		}
		soundBytes += b.length;
		soundStreams[ i ] = new ByteArrayInputStream( b );
		soundTypes[ i ] = type;
	}

	// reset moves the ByteArrayInputStream back to its start, so a new player reads the whole
	// sound.
	soundStreams[ i ].reset();

	// A player closed by freeSound is rebuilt here from the kept stream.
	if ( players[ i ] == null )
	{
		// first use (or removed due to memory need)
		players[ i ] = Manager.createPlayer( soundStreams[ i ], SOUND_MIME_TYPES[ soundTypes[ i ] ] );
		players[ i ].addPlayerListener( this );
	}

	prefetchSound( i );

	return i;
}

/**
 * Closes the player and forgets the stream. Id 0 marks the slot reusable, and soundCount shrinks
 * only when this is the last slot.
 */
public void releaseSound( int id )
{
	int index = findSound( id );
	if ( index != -1 )
	{
		try
		{
			freeSound( index, false );

			soundStreams[ index ] = null;
			soundIds[ index ] = 0;

			// remove unused players from list for memory reasons
			if ( index == soundCount - 1 )
				soundCount--;
		}
		catch ( Exception e )
		{
		}
	}
}

/**
 * Copies the first soundCount entries into arrays of the new size.
 */
private void growSoundArrays( int size )
{
	Player[] oldPlayers = players;
	boolean[] oldRelease = soundReleaseOnEnd;
	short[] oldIds = soundIds;
	short[] oldUseCounts = soundUseCounts;
	InputStream[] oldStreams = soundStreams;
	int[] oldTypes = soundTypes;
	players = new Player[ size ];
	soundIds = new short[ size ];
	soundReleaseOnEnd = new boolean[ size ];
	soundUseCounts = new short[ size ];
	soundStreams = new InputStream[ size ];
	soundTypes = new int[ size ];
	if ( oldPlayers != null )
	{
		System.arraycopy( oldPlayers, 0, players, 0, soundCount );
		System.arraycopy( oldRelease, 0, soundReleaseOnEnd, 0, soundCount );
		System.arraycopy( oldIds, 0, soundIds, 0, soundCount );
		System.arraycopy( oldUseCounts, 0, soundUseCounts, 0, soundCount );
		System.arraycopy( oldStreams, 0, soundStreams, 0, soundCount );
		System.arraycopy( oldTypes, 0, soundTypes, 0, soundCount );
	}
	soundCapacity = size;
}

/**
 * Linear search over the used slots; -1 when the id is absent.
 */
private int findSound( int id )
{
	int slot;
	for ( slot = 0; slot < soundCount && soundIds[ slot ] != id; slot++ );
	if ( slot < soundCount )
		return slot;

	return -1;
}

/**
 * Reuses the first used slot whose id is not positive, or else appends one, growing the arrays by
 * 5 when they are full: 5 slots all in use become 10.
 */
private int allocateSoundSlot()
{
	int slot;
	for ( slot = 0; slot < soundCount && soundIds[ slot ] > 0; slot++ );
	if ( slot == soundCount )
	{
		if ( soundCount == soundCapacity )
			growSoundArrays( soundCapacity + 5 );
		soundCount++;
	}

	return slot;
}

/**
 * Frees other sounds until the limits hold, then prefetches this one. When nothing can be freed it
 * returns without prefetching, and start then prefetches the player itself.
 */
private void prefetchSound( int slot )
{
	// free resources of other sounds unless this one is already prefetched
	int st = players[ slot ].getState();
	if ( st != Player.PREFETCHED && st != Player.STARTED )
	{
		// Example: with maxPrefetched 1 and sound A prefetched, preparing sound B frees A first,
		// closing it because keepDeallocated is false.
		while ( prefetchedCount >= maxPrefetched || soundBytes > maxSoundBytes )
		{
			// find least used sound to release its resources
			int victim = -1;
			int minUse = Integer.MAX_VALUE;
			for ( int k = 0; k < soundCount; k++ )
			{
				if ( slot != k && players[ k ] != null )
				{
					int other = players[ k ].getState();
					// Over the byte budget, any other slot with a player may be freed; otherwise
					// only slots holding resources.
					if ( ( other == Player.PREFETCHED || other == Player.STARTED || soundBytes > maxSoundBytes )
						&& soundUseCounts[ k ] < minUse )
					{
						victim = k;
						minUse = soundUseCounts[ k ];
					}
				}
			}

			if ( victim == -1 )
				return;
			freeSound( victim, keepDeallocated );
		}

		try
		{
			players[ slot ].prefetch();
			prefetchedCount++;
		}
		catch ( Exception e )
		{
		}
	}
}

/**
 * Keeps prefetchedCount equal to the number of players in PREFETCHED or STARTED.
 */
private void freeSound( int slot, boolean deallocateOnly )
{
	int st = players[ slot ].getState();
	if ( st == Player.PREFETCHED || st == Player.STARTED )
		prefetchedCount--;

	// Over the byte budget the player is always closed and its stream dropped. After reset,
	// available() is the full sound length, so soundBytes falls by exactly that size.
	if ( soundBytes > maxSoundBytes )
		deallocateOnly = false;

	if ( deallocateOnly )
	{
		try
		{
			players[ slot ].stop();
			players[ slot ].deallocate();
		}
		catch ( Exception e )
		{
		}
	}
	else
	{
		players[ slot ].close();
		players[ slot ] = null;
	}

	if ( soundBytes > maxSoundBytes )
	{
		try
		{
			soundStreams[ slot ].reset();
			soundBytes -= soundStreams[ slot ].available();
			soundStreams[ slot ] = null;
		}
		catch ( Exception e )
		{
		}
	}
}

/**
 * Runs the rest of the init chain first, then builds the commands, labels, confirm form, icons,
 * info form and about form.
 */
public void initMenus( GameApp app ) throws IOException
{
	initSound( app );
	createCommands();

	titleLabel = app.getText( 0 );
	helpLabel = app.getText( 2 );
	settingsLabel = app.getText( 19 );
	highscoreLabel = app.getText( 1 );
	exitLabel = app.getText( 9 );
	newGameLabel = app.getText( 40 );
	createConfirmForm();
	menuIcons = new Image[ 7 ];
	for ( int idx = 0; idx < menuIcons.length; idx++ )
		menuIcons[ idx ] = loadImageOrNull( 6 + idx );

	createInfoForm( app.getText( 200 ) );

	aboutLabel = app.getText( 10 );
	aboutForm = new Form( app.getText( 10 ) );
	aboutForm.append( app.getText( 42 ) + app.getAppProperty( "MIDlet-Version" ) + "\n(2004/11/01 12:35h)" );
	aboutForm.setCommandListener( this );
	aboutForm.addCommand( formBackCommand );
}

public void createConfirmForm()
{
	confirmForm = new Form( app.getText( 40 ) );
	confirmForm.append( app.getText( 41 ) );
	confirmForm.addCommand( confirmCommand );
	confirmForm.addCommand( cancelCommand );
	confirmForm.setCommandListener( this );
}

/**
 * confirm and formBack share a label but differ in type; menuBack has an empty label.
 */
public void createCommands()
{
	confirmCommand = new Command( app.getText( 35 ), Command.OK, 0 );
	cancelCommand = new Command( app.getText( 12 ), Command.BACK, 0 );
	formBackCommand = new Command( app.getText( 35 ), Command.BACK, 0 );
	menuBackCommand = new Command( "", Command.BACK, 0 );
}

/**
 * Rebuilt on each menu visit. The first entry reads text 0 while a game runs, 13 when a save can
 * be resumed, and 31 otherwise; New game is offered only when a save or a running game exists.
 */
public void createMainMenu()
{
	boolean resumable = canResume();

	menuList = new List( app.getText( 201 ), List.IMPLICIT );
	startLabel = app.getText( gameInProgress ? 0 : ( resumable ? 13 : 31 ) );
	menuList.append( startLabel, menuIcons[ 0 ] );
	if ( resumable || gameInProgress )
		menuList.append( newGameLabel, menuIcons[ 0 ] );
	// entries come in triples: label, icon, flags
	Vector extraEntries = getExtraMenuEntries();
	if ( extraEntries != null )
	{
		for ( int i = 0; i < extraEntries.size() / 3; i++ )
		{
			int entryFlags = ( (Integer) extraEntries.elementAt( i * 3 + 2 ) ).intValue();
			// Flag bit 1 shows the entry when no game is running, and bit 2 shows it while one is.
			if ( !gameInProgress && ( entryFlags & 1 ) == 1 || gameInProgress && ( entryFlags & 2 ) == 2 )
				menuList.append( (String) extraEntries.elementAt( i * 3 ), (Image) extraEntries.elementAt( i * 3 + 1 ) );
		}
	}
	menuList.append( helpLabel, menuIcons[ 1 ] );
	menuList.append( settingsLabel, menuIcons[ 2 ] );
	menuList.append( aboutLabel, menuIcons[ 1 ] );
	menuList.append( exitLabel, menuIcons[ 4 ] );

	menuList.setCommandListener( this );
	if ( extraMenuCommand != null )
		menuList.addCommand( extraMenuCommand );
	menuList.addCommand( menuBackCommand );
}

public Vector getExtraMenuEntries()
{
	return null;
}

Image loadImageOrNull( int i )
{
	try
	{
		return loadImage( i );
	}
	catch ( Exception ex )
	{
		return null;
	}
}

/**
 * Lists each highscore as "n. name score" on its own line.
 */
public void showHighscores()
{
	Form b = new Form( app.getText( 1 ) );
	StringBuffer items = new StringBuffer();
	for ( int i = 0; i < app.highscoreCount; i++ )
	{
		items.append( i + 1 );
		items.append( ". " );
		items.append( app.highscoreNames[ i ] );
		items.append( " " );
		items.append( app.highscoreScores[ i ] );
		items.append( "\n" );
	}
	b.append( items.toString() );

	b.addCommand( formBackCommand );
	b.setCommandListener( this );
	show( b );
}

public void createInfoForm( String s )
{
	infoForm = new Form( app.getText( 2 ) );
	infoForm.append( s );
	infoForm.setCommandListener( this );
	infoForm.addCommand( formBackCommand );
}

public
 void showMainMenu()
{
	show( menuList );
}

public
 void showGame()
{
	show( this );
}

public
 void showAbout()
{
	show( aboutForm );
}

/**
 * Rebuilt each time. The entries follow option index order, which updateOption and
 * handleMenuCommand rely on, since both use the list index as the option index.
 */
public
 void showSettings()
{
	settingsList = new List( app.getText( 19 ), List.IMPLICIT );
	if ( soundOption != -1 )
		settingsList.append( app.getText( 3 ), null );
	if ( musicOption != -1 )
		settingsList.append( app.getText( 4 ), null );
	if ( vibrationOption != -1 )
		settingsList.append( app.getText( 5 ), null );
	if ( lightOption != -1 )
		settingsList.append( app.getText( 6 ), null );
	if ( extraOptions != null )
		for ( int i = 0; i < extraOptions.length; i++ )
			settingsList.append( extraOptions[ i ], null );
	settingsList.setCommandListener( this );
	settingsList.addCommand( formBackCommand );

	// Re-applies every option so that each entry gets its on or off icon.
	applyOptions( optionStates );
	show( settingsList );
}

/**
 * Icon 6 marks an option as on, icon 5 as off.
 */
public void updateOption( int index, boolean value )
{
	setOption( index, value );
	if ( settingsList != null )
	{
		String text = settingsList.getString( index );
		settingsList.set( index, text, value ? menuIcons[ 6 ] : menuIcons[ 5 ] );
	}
}

public void handleMenuEntry( String cmd )
{
}

/**
 * Screen changes go through startView, which applies them on a new thread.
 */
public void handleMenuCommand( Command c, Displayable d )
{
	handleGameCommand( c, d );
	// Back or cancel returns to the state stored when this screen was entered.
	if ( c == formBackCommand || c == cancelCommand )
		startView( nextStateValue );
	else if ( c == confirmCommand )
	{
		// Confirming on the confirm form starts a new game at once and enters it; confirm anywhere
		// else returns to the menu.
		if ( d == confirmForm )
		{
			startNewGame();
			gameInProgress = true;
			startView( 2 );
		}
		else
			changeState( 1 );
	}

	if ( d == settingsList && c == List.SELECT_COMMAND )
	{
		int index = settingsList.getSelectedIndex();
		changeOption( index, !isOptionSet( index ) );
	}
	else if ( d == menuList )
	{
		// Back on the main menu resumes a running game, or quits.
		if ( c == menuBackCommand )
		{
			if ( gameInProgress )
				startView( 2 );
			else
				exit();
			return;
		}

		String cmd = menuList.getString( menuList.getSelectedIndex() );
		if ( cmd == startLabel )
			startView( 2 );
		else if ( cmd == newGameLabel )
		{
			// Cancelling the confirm form then returns to the main menu.
			nextStateValue = 1;
			show( confirmForm );
		}
		else if ( cmd == helpLabel )
			startView( 4 );
		else if ( cmd == highscoreLabel )
			startView( 3 );
		else if ( cmd == aboutLabel )
			startView( 5 );
		else if ( cmd == settingsLabel )
			startView( 6 );
		else if ( cmd == exitLabel )
			changeState( 9 );
		else
			handleMenuEntry( cmd );
	}
}

/**
 * Each call starts its own thread, and run() applies pendingView on it.
 */
void startView( int view )
{
	pendingView = view;
	viewThread = new Thread( this );
	viewThread.start();
}

/**
 * One body for three threads, told apart by which field holds the current thread.
 */
public void run()
{
	if ( Thread.currentThread() == viewThread )
		changeState( pendingView );
	else
		runThreads();
}

public
 void initGame( GameApp app ) throws IOException
{
	initMenus( app );
}

public void init( GameApp app ) throws IOException
{
	initGame( app );
}

/**
 * State 0 falls into enterState's default case, which only records it.
 */
public
 int getPauseState()
{
	return 0;
}

/**
 * Picks the level and loop count for each sound id.
 */
protected
 void playEffect( int sound )
{
	switch ( sound )
	{
		case 192:
			// The alarm plays as a sound effect, repeated five times.
			playSound( 1, sound, 5, false );
			return;
		case 208:
			// Plays once at level -1, so either switch allows it, and becomes lastSound.
			playSound( -1, sound, 1, false );
			lastSound = sound;
			return;
		case 209:
		case 210:
		case 211:
		case 212:
			// Background loops are not restarted while already playing. A loop that doesn't start,
			// because another sound plays or music is off, isn't recorded, so the next request plays it.
			if ( lastSound != sound && !soundPlaying )
			{
				// A loop count of -1 repeats until the player is stopped.
				playSound( 0, sound, -1, false );
				if ( soundPlaying )
					lastSound = sound;
			}
			return;
		default:
			playSound( 1, sound, 1, false );
			return;
	}
}

protected
 void prepareMenuItems( int ids[], byte targets[] )
{
}

/**
 * No save can be resumed while nextLevel is -99, which nextLevel() sets after the last level.
 */
public boolean canResume()
{
	if ( nextLevel == -99 )
		return false;
	return level.getSavedLevel() != -99;
}

/**
 * Resets progress and asks for level 0 in game state 6; skipResume makes the next resumeGame keep
 * this session.
 */
public void startNewGame()
{
	nextLevel = 0;
	levelLoadPending = true;
	fullRestart = true;
	skipResume = true;
	clearCollected();
	fillBytes( level.collectedFlags );
	fillBytes( level.usedFlags );
	resetRoomState();
	stopAllSounds();
	setGameState( 6 );
}

public
 final static
 void fillBytes( byte b[] )
{
	for ( int i = 0; i < b.length; i++ )
		b[ i ] = 0;
}

/**
 * Loads the saved level without a full restart, unless startNewGame has just run; that request is
 * consumed here once.
 */
public void resumeGame()
{
	if ( !skipResume )
	{
		nextLevel = savedLevel;
		levelLoadPending = true;
		fullRestart = false;
		setGameState( 6 );
		stopAllSounds();
	}
	else
	{
		skipResume = false;
	}
}

/**
 * Every screen change goes through here, so quitting can stop the sound and save first.
 */
public void changeState( int i )
{
	if ( i == 9 )
	{
		stopAllSounds();
		// without a level there is no game to save, and the saved one stays
		if ( levelStarted )
			saveGame();
	}

	enterState( i );
}

/**
 * Runs the leave hook of the old state and the enter hook of the new one, then drops held keys so
 * a held key doesn't carry into the new state.
 */
public void setGameState( int i )
{
	onLeaveGameState( gameState );
	gameState = i;
	onEnterGameState( gameState );
	keysHeld = 0L;
}

/**
 * Fallback hook for states the enter and leave hooks don't handle themselves: entering or leaving
 * state 1 makes the action queue ready again.
 */
protected
 void onGameState( int i )
{
	switch ( i )
	{
		case 1:
			actionReady = true;
			break;
		case 4:
			setGameState( 1 );
			break;
		case 5:
			setGameState( 6 );
			break;
		default:
			break;
	}
}

/**
 * Fills both ammo values to the 15 that the energy bars show as full.
 */
protected
 void resetPlayerStats()
{
	player.shots = 15;
	player.bullets = 15;
}

/**
 * Header bytes 1 and 2 form a big-endian text base: 0x01, 0x2C gives 300.
 */
protected
 void loadWorld()
{
	collectedItems = new Vector();
	worldData = GameApp.readFile( getText( 220 ) );
	textBase = worldData[ 1 ] << 8 & 0xff00 | worldData[ 2 ] & 0xff;
}

// items are stored in records of 5 bytes after a 3 byte header
protected
 int getItemValue( int item, int field )
{
	// Fields 0 to 2 are signed text offsets from textBase. Byte 3 packs the unit in bits 6 and 7,
	// a usable flag in bit 5 and a value in bits 0 to 4, so 0x65 gives unit 1, usable 1 and value
	// 5. Field 6 is the action index, and field 7 is 1 until item flag 0 is set, which openMenu
	// does when the item's details are shown.
	int x = item * 5 + 3;
	switch ( field )
	{
		case 0:
		case 1:
		case 2:
			return worldData[ x + field ] + textBase;
		case 3:
			return worldData[ x + 3 ] >> 6 & 3;
		case 4:
			return worldData[ x + 3 ] >> 5 & 1;
		case 5:
			return worldData[ x + 3 ] & 0x1f;
		case 6:
			return worldData[ x + 4 ];
		case 7:
			return level.hasItemFlag( item, 0 ) ? 0 : 1;
		default:
			return -99;
	}
}

/**
 * Writes the active helpers back into the level records before saving, so their state is saved
 * too.
 */
private
 void saveGame()
{
	for ( int i = 0; i < helpers.length; i++ )
	{
		if ( helpers[ i ] != null && agentSlots[ i ] != -99 )
			level.storeAgent( helpers[ i ] );
	}
	level.saveState();
}

/**
 * Synchronized with paintScreen and paintGame, so a frame never draws a half-updated state.
 */
public synchronized
 void updateGame( long t )
{
	try
	{
		switch ( gameState )
		{
			case 1:
				updateRunning( t );
				break;
			case 6:
				// A pending load starts the level, saves after a full restart and opens the panels
				// in state 4; it then makes the next load full again by default.
				if ( levelLoadPending )
				{
					levelLoadPending = false;
					startLevel( nextLevel, fullRestart );
					if ( fullRestart )
						saveGame();
					setGameState( 4 );
					fullRestart = true;
				}
				checkLevelRestart();
				break;
			default:
				break;
		}
	}
	catch ( Exception e )
	{
	}

	// A save asked for by an action step is done here, after the update pass.
	if ( saveRequested )
	{
		saveRequested = false;
		saveGame();
	}
}

/**
 * In the item menu, dialog commands are tried first; the rest go to the LCDUI menu handler.
 */
public
 void dispatchCommand( Command c, Displayable d )
{
	if ( c == null )
		return;
	if ( gameState == 2 && handleDialogCommand( c ) )
		return;
	handleMenuCommand( c, d );
}

/**
 * Returns true when the command was consumed. Any command first closes an open popup.
 */
protected
 boolean handleDialogCommand( Command c )
{
	clearPopup();
	// In the root menu, the left soft key closes the menu and the right one opens the menu that
	// the selected entry targets.
	if ( menuType == 1 )
	{
		if ( c == leftCommand )
		{
			leftCommand = null;
			selectedItem = -99;
			setGameState( 1 );
			playEffect( 195 );
			return true;
		}
		if ( c == rightCommand )
		{
			rightCommand = null;
			selectMenu( menuTargets[ selection ] );
			playEffect( 195 );
			return true;
		}
	}
	else
	{
		if ( c == leftCommand )
		{
			leftCommand = null;
			selectMenu( menuBack );
			playEffect( 195 );
			return true;
		}
		// Using an item marks it used, shows a popup and stores it in completedItem, so updatePlay
		// runs its action on the next frame; the popup's timeout then returns to play.
		if ( c == useCommand )
		{
			if ( completedItem == -99 )
			{
				completedItem = shownItem;
				level.setItemFlag( shownItem, 2, true );
				rightCommand = null;
				showPopup( getText( 384 ) );
				playEffect( 195 );
				return true;
			}
		}
		else if ( c == rightCommand )
		{
			rightCommand = null;
			if ( menuNext != -99 )
			{
				selectMenu( menuNext );
				playEffect( 195 );
				return true;
			}
		}
	}
	return false;
}

/**
 * Layer 0 is the objects; anything else is the wall tiles. The redraw test uses the loader's
 * selected room, so a caller editing another room must select it first, as openExits does.
 */
public
 void changeLevelTile( int x, int y, int layer, int tile )
{
	if ( layer == 0 )
		level.setObject( x, y, tile, true );
	else
		level.setWallTile( x, y, tile, true );
	// if current room -> redraw the level
	if ( level.selectedRoom == currentRoom )
		levelRestart = true;
}

/**
 * Runs each frame in game state 1 in this order: the queued player action, key repeat, moves,
 * warp, the level redraw and the subsystems, then item menus and item actions.
 */
protected
 void updatePlay( long t ) throws Exception
{
	gameTime += t;
	if ( playerActionRequested )
	{
		playerActionRequested = false;
		player.tryActOnTile();
	}

	if ( inputEnabled && hintState != 2 )
	{
		long keys = getKeysHeld();
		if ( keys != 0L )
		{
			// New keys act at once. Keys that stay held act again every third frame, as
			// handledKeys is cleared after two repeats; at 14 fps that is about every 214 ms.
			if ( ( handledKeys & keys ) != keys )
			{
				handleMoveKey( keys );
				handledKeys |= keys;
				repeatCount = 0;
			}
			else
			{
				repeatCount++;
				if ( repeatCount >= 2 )
				{
					handledKeys = 0L;
					repeatCount = 0;
				}
			}
		}
	}

	if ( requestedMove != -99 )
	{
		int move = requestedMove;
		requestedMove = -99;
		player.requestMove( move );
	}

	// A warp sends the player back to the level's start room, with input and movement cleared.
	if ( warpRequested )
	{
		warpRequested = false;
		inputEnabled = false;
		keysPressed = 0L;
		player.moveDir = -1;
		player.queuedDir = -1;
		startInRoom( startRoom );
	}

	checkLevelRestart();
	updateHint( t );
	updateAgents( t );
	updateActions( t );
	updateBeams( t );
	updateAlarm( t );
	updateMessages( t );
	updatePortalAnimations( t );

	// A request opens the detail menu of the selected item, menu 4 or 5 by its unit, or the root
	// menu when no item is selected.
	if ( actionRequested )
	{
		actionRequested = false;
		if ( selectedItem != -99 )
		{
			int unit = getItemValue( selectedItem, 3 );
			if ( unit != -99 )
			{
				selection = 0;
				if ( unit == 0 )
					selectMenu( (byte) 4 );
				else
					selectMenu( (byte) 5 );
			}
			selectedItem = -99;
		}
		else
		{
			selectMenu( (byte) 1 );
		}
	}

	if ( completedItem != -99 )
	{
		runAction( getItemValue( completedItem, 6 ) );
		completedItem = -99;
	}
}

protected
 final
 void checkLevelRestart() throws Exception
{
	// The clock is reset after the redraw, so the redraw time isn't counted in the next frame's
	// delta.
	if ( levelRestart )
	{
		levelRestart = false;
		predrawLevel();
		resetClock();
	}
}

/**
 * A type 2 beam runs along y at column tileX + shift, and a type 3 beam runs along x at row tileY
 * - shift; u is the agent's distance along the beam. Example: type 2 with tileX 3, shift 1, tileY
 * 2 and length 5, and an agent at (4, 6), gives u 4, which is a hit.
 */
public
 void checkBeamHit( PathAgent agent )
{
	for ( int i = 0; i < 4; i++ )
	{
		if ( beamActive[ i ] && beamVisible[ i ] && beamType[ i ] != -99 )
		{
			int u = -99;
			switch ( beamType[ i ] & 0xf )
			{
				case 2:
					if ( beamTileX[ i ] + beamShift[ i ] == agent.cell[ 0 ] )
						u = agent.cell[ 1 ] - beamTileY[ i ];
					break;
				case 3:
					if ( beamTileY[ i ] - beamShift[ i ] == agent.cell[ 1 ] )
						u = agent.cell[ 0 ] - beamTileX[ i ];
					break;
				default:
					break;
			}
			// Beams whose upper bits are exactly 0x10 hit only while |height| < 20, and all beams
			// share a limit of one hit per second.
			if ( u != -99 && u >= 0 && u <= beamLength[ i ]
				&& ( ( beamType[ i ] & 0xf0 ) != 16 || Math.abs( beamHeight[ i ] ) < 20 )
				&& System.currentTimeMillis() - lastBeamHit > 1000L )
			{
				runAction( beamAction[ i ] );
				lastBeamHit = System.currentTimeMillis();
			}
		}
	}
}

/**
 * Advances the three kinds of beam motion by t ms.
 */
private
 void updateBeams( long t )
{
	for ( int i = 0; i < 4; i++ )
	{
		if ( beamType[ i ] != -99 && beamActive[ i ] )
		{
			int ms = 0;
			// Rising and sliding beams move in steps of beamSpeed ms. With speed 10 a step is 100
			// ms, so t 250 gives 2 steps and keeps 50 ms.
			if ( ( beamType[ i ] & 0x30 ) != 0 )
			{
				beamTimer[ i ] = (int) ( beamTimer[ i ] + t );
				ms = beamTimer[ i ] / beamSpeed[ i ];
				beamTimer[ i ] %= beamSpeed[ i ];
			}
			if ( ( beamType[ i ] & 0x10 ) > 0 )
			{
				if ( beamReverse[ i ] )
					beamHeight[ i ] -= ms;
				else
					beamHeight[ i ] += ms;
				// The height bounces between -29 and -3.
				if ( beamHeight[ i ] <= -29 )
					beamReverse[ i ] = false;
				else if ( beamHeight[ i ] >= -3 )
					beamReverse[ i ] = true;
			}
			// Blinking beams stay visible for beamSpeed * 300 ms and hidden for beamMax * 300 ms.
			// addBeam stores range and speed in those fields, so range 2 and speed 3 give 600 and
			// 900 ms.
			if ( ( beamType[ i ] & 0x40 ) > 0 )
			{
				beamTimer[ i ] = (int) ( beamTimer[ i ] - t );
				if ( beamTimer[ i ] <= 0 )
				{
					beamVisible[ i ] = !beamVisible[ i ];
					if ( beamVisible[ i ] )
						beamTimer[ i ] = beamSpeed[ i ] * 300;
					else
						beamTimer[ i ] = beamMax[ i ] * 300;
				}
			}
			if ( ( beamType[ i ] & 0x20 ) > 0 )
			{
				int fwd = 0;
				switch ( beamType[ i ] & 0xf )
				{
					case 2:
						fwd = -1;
						break;
					case 3:
						fwd = 1;
						break;
					default:
						break;
				}
				// Slides offsetX between beamMin and beamMax by 2 px per step, and offsetY by the
				// direction's forward step.
				if ( beamOffsetX[ i ] >= beamMax[ i ] )
					beamReverse[ i ] = false;
				else if ( beamOffsetX[ i ] <= beamMin[ i ] )
					beamReverse[ i ] = true;
				if ( beamReverse[ i ] )
				{
					beamOffsetX[ i ] += 2 * ms;
					beamOffsetY[ i ] -= fwd * ms;
				}
				else
				{
					beamOffsetX[ i ] -= 2 * ms;
					beamOffsetY[ i ] += fwd * ms;
				}
				// The shift in tiles is offsetX / 10, rounded, with its sign: -16 gives -2.
				int fc = ( Math.abs( beamOffsetX[ i ] ) + 5 ) / 10;
				int d = 1;
				if ( beamOffsetX[ i ] != 0 )
					d = beamOffsetX[ i ] / Math.abs( beamOffsetX[ i ] );
				if ( fc * d != beamShift[ i ] )
				{
					beamShift[ i ] = (byte) ( fc * d );
					// recalculate the number of tiles to fill
					int bx = beamTileX[ i ];
					int by = beamTileY[ i ];
					switch ( beamType[ i ] & 0xf )
					{
						case 2:
							bx += beamShift[ i ];
							break;
						case 3:
							by += -beamShift[ i ];
							break;
						default:
							break;
					}
					// The free length, at most 7 tiles of 5 px each, is counted again from the
					// shifted start.
					beamLength[ i ] = (byte) countFreeTiles( bx, by, beamType[ i ] & 0xf, 7 );
					beamPixelLength[ i ] = (byte) ( beamLength[ i ] * 5 );
				}
			}
		}
	}
}

/**
 * Sorting first keeps the agents in drawing order.
 */
private
 void updateAgents( long t )
{
	sortAgents( agents );
	Enumeration e = agents.elements();
	while ( e.hasMoreElements() )
		( (PathAgent) e.nextElement() ).update( t );
}

protected PathAgent findAgentAt( int x, int y )
{
	Enumeration e = agents.elements();
	while ( e.hasMoreElements() )
	{
		PathAgent p = (PathAgent) e.nextElement();
		if ( p.occupies( x, y ) )
			return p;
	}

	return null;
}

/**
 * Keys go to handleKey first. In play they may be taken by the cheat check, the hint or
 * handleGameKeyPress, and a key taken there counts as handled for the key repeat in updatePlay. In
 * state 7 any key returns to the menu. Keys not taken reach handleKey a second time.
 */
public
 void handleGameKey( long keys )
{
	handleKey( keys );
	switch ( gameState )
	{
		case 1:
			if ( checkCheatCode( keys ) )
				return;
			if ( hintState == 2 )
				return;
			keysPressed = 0L;
			if ( handleGameKeyPress( keys ) )
			{
				handledKeys |= keys;
				repeatCount = 0;
				return;
			}
			break;
		case 7:
			returnToMenu();
			return;
		default:
			break;
	}
	handleKey( keys );
}

// key sequences of '#', '*' and '0' trigger special actions
private boolean checkCheatCode( long keys )
{
	// '#' sets bit 11, '*' bit 10 and '0' bit 0, giving digits 1, 2 and 3; any other key gives 0.
	// The low 28 bits hold the last seven digits and are compared with four fixed values; a match
	// clears the sequence and consumes the key.
	int d = 0;
	if ( ( keys & 0x800L ) != 0L )
		d = 1;
	else if ( ( keys & 0x400L ) != 0L )
		d = 2;
	else if ( ( keys & 1L ) != 0L )
		d = 3;

	cheatSequence <<= 4;
	cheatSequence |= d;
	if ( ( cheatSequence & 0xfffffffL ) == 34804273L )
	{
		nextLevel();
		cheatSequence = 0L;
		return true;
	}
	if ( ( cheatSequence & 0xfffffffL ) == 20066865L )
	{
		changePlayerStat( 0, 15 );
		changePlayerStat( 1, 15 );
		cheatSequence = 0L;
		return true;
	}
	if ( ( cheatSequence & 0xfffffffL ) == 52630307L )
	{
		addItem( 2 );
		addItem( 1 );
		cheatSequence = 0L;
		return true;
	}
	if ( ( cheatSequence & 0xfffffffL ) == 52630306L )
	{
		addItem( 3 );
		addItem( 4 );
		cheatSequence = 0L;
		return true;
	}
	return false;
}

/**
 * Needs inputEnabled, which predrawLevel sets. Bits 5 or 20 act on the tile in front, bit 3
 * advances a shown hint or opens the item menu, and bit 7 switches the weapon. Bit 1 clears
 * alarmActive but doesn't consume the key.
 */
protected
 boolean handlePlayerKey( long keys )
{
	if ( !inputEnabled )
		return false;
	if ( handleMoveKey( keys ) )
		return true;
	if ( ( 0x100020L & keys ) > 0L )
	{
		playerActionRequested = true;
		return true;
	}
	if ( ( keys & 8L ) > 0L )
	{
		if ( hintState == 1 )
			hintState = 2;
		else
			actionRequested = true;
		return true;
	}
	if ( ( keys & 0x80L ) > 0L )
	{
		player.switchWeapon();
		return true;
	}
	if ( ( keys & 2L ) != 0L )
		alarmActive = false;
	return false;
}

/**
 * Losing the display suspends the threads; showNotify restarts them.
 */
public
 void hideNotify()
{
	suspend();
}

public
 void showNotify()
{
	resume();
}

/**
 * Screens other than the game draw the splash.
 */
public
 synchronized void paintScreen( Graphics g )
{
	if ( getState() != 2 )
	{
		paintSplash( g );
		return;
	}

	paintGameScreen( g );
}

/**
 * Draws the level and HUD during play and during the panel transitions; state 7 is a black screen
 * with text 242. An error skips the rest of the frame.
 */
public
 synchronized void paintGame( Graphics g )
{
	try
	{
		switch ( gameState )
		{
			case 1:
			case 4:
			case 5:
				drawLevelScreen( g );
				drawHudOverlay( g );
				drawAlarm( g );
				break;
			case 7:
				g.setClip( 0, 0, screenWidth, screenHeight );
				g.setColor( 0 );
				g.fillRect( 0, 0, screenWidth, screenHeight );
				g.setFont( boldFont );
				g.setColor( 0xFFFFFF );
				g.drawString( getText( 242 ), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE );
				break;
			default:
				break;
		}
	}
	catch ( Exception e )
	{
	}
}

public void onRoomHighlighted( int room )
{
}

/**
 * Black bands above and below the level band: with levelY 10 and levelHeight 100 they cover y 0 to
 * 10 and 110 to 130.
 */
protected
 void paintLevel( Graphics g )
{
	g.setClip( 0, 0, screenWidth, screenHeight );
	g.setColor( 0 );
	g.fillRect( 0, 0, screenWidth, levelY );
	g.fillRect( 0, levelY + levelHeight, screenWidth, screenHeight - levelY - levelHeight );
	paintLevelImage( g );
	drawPortals( g );
	drawAgents( g );
	drawBeams( g );
	drawMessages( g );
}

/**
 * 4063 asks drawBackground for every layer and HUD part except the full-screen black fill (0x20).
 */
protected
 void paintHud( Graphics g )
{
	drawBackground( g, 0, 0, 4063 );
}

/**
 * Centres the level image. When the screen is wider, black strips of half the difference plus one
 * cover the sides: 176 - 140 = 36 gives 19 px strips.
 */
private final void paintLevelImage( Graphics g )
{
	g.setClip( 0, 0, screenWidth, screenHeight );
	int a = screenWidth - levelImage.getWidth();
	if ( a > 0 )
	{
		g.setColor( 0 );
		g.fillRect( 0, levelY, ( a >> 1 ) + 1, levelImage.getHeight() );
		g.fillRect( screenWidth - ( ( a >> 1 ) + 1 ), levelY, ( a >> 1 ) + 1, levelImage.getHeight() );
	}
	g.drawImage( levelImage, screenWidth >> 1, levelY, Graphics.TOP | Graphics.HCENTER );
}

// pre-draw the level in a single image
public void predrawLevel() throws Exception
{
	// Paints the background layers, the black fill and the map (parts 63) shifted by -levelX,
	// -levelY so they line up with the screen, then the walls and then the floor. Input is enabled
	// only once the image is ready.
	drawingEnabled = false;
	drawBackground( levelGraphics, -levelX, -levelY, 63 );
	drawingEnabled = true;

	drawWalls( levelGraphics, levelWidth >> 1, 40 - levelY - 30 );
	drawFloor( levelGraphics, levelWidth >> 1, 40 - levelY );
	inputEnabled = true;
}

/**
 * Isometric layout: each column adds (10, 5) and each row adds (-10, 5), so tile (c, r) is at left
 * + 10 * (c - r - 1), top + 5 * (c + r + 2); tile (2, 1) lands at left, top + 25. Each object is
 * drawn with its tile, using frame object - 1.
 */
public void drawFloor( Graphics g, int left, int top )
{
	g.setClip( 0, 0, screenWidth, screenHeight );
	for ( int row = 0; row < level.getHeight(); row++ )
	{
		int x = left - 10 * ( 1 + row );
		int y = top + 5 * ( 2 + row );
		for ( int col = 0; col < level.getWidth(); col++ )
		{
			drawTile( g, col, row, x, y, level.getFloorTile( col, row ) );
			int object = level.getObject( col, row );
			if ( object > 0 )
			{
				objectSprite.setFrame( object - 1 );
				objectSprite.paintAt( g, x, y );
			}
			x += 10;
			y += 5;
		}
	}
	// small arrows
	int x = left - 10 * ( 1 + level.getHeight() );
	int y = top + 5 * ( 2 + level.getHeight() );
	// Side 2 portals mark the tile below the last row of their column.
	for ( int col = 0; col < level.getWidth(); col++ )
	{
		if ( level.getPortalAt( 2, col ) > 0 )
		{
			tileSprite.setFrame( 0 );
			tileSprite.paintAt( g, x, y );
		}
		x += 10;
		y += 5;
	}
	// Side 3 portals mark the tile past the last column of their row.
	for ( int row = 0; row < level.getHeight(); row++ )
	{
		if ( level.getPortalAt( 3, row ) > 0 )
		{
			int x2 = left - 10 * ( 1 + row ) + level.getWidth() * 10;
			int y2 = top + 5 * ( 2 + row ) + level.getWidth() * 5;
			tileSprite.setFrame( 0 );
			tileSprite.paintAt( g, x2, y2 );
		}
	}
}

protected
 void drawTile( Graphics g, int x, int y, int left, int top, int tile )
{
	tileSprite.setFrame( tile );
	tileSprite.paintAt( g, left, top );

	drawWire( g, x, y, left, top );
}

/**
 * A switch whose action has type 5 sets a colour from the action's parameter (0 to 4) and returns
 * true, so drawWire draws the wire; any other parameter keeps the current colour.
 */
protected
 boolean setWireColor( Graphics g, int x1, int y1, int x2, int y2 )
{
	int sw = level.getSwitchAt( x1, y1 );

	if ( sw > -1 )
	{
		int action = level.getSwitchAction( sw );
		if ( level.getActionType( action ) == 5 )
		{
			switch ( level.getActionParam( action ) )
			{
				case 0:
					g.setColor( 10790052 );
					break;
				case 1:
					g.setColor( 0x00FF00 );
					break;
				case 2:
					g.setColor( 0x0000FF );
					break;
				case 3:
					g.setColor( 0xFFFF00 );
					break;
				case 4:
					g.setColor( 0xFF0000 );
					break;
				default:
					break;
			}
			return true;
		}
	}
	return false;
}

/**
 * Only sides 0 and 1 get sockets: side 0 steps left along the height and side 1 steps right along
 * the width. Sockets are left out where a portal stands. Gate tiles follow, at the same positions
 * on their side.
 */
public
 void drawWalls( Graphics g, int x, int y ) throws Exception
{
	g.setClip( 0, 0, screenWidth, screenHeight );
	for ( int side = 0; side < 2; side++ )
	{
		int dir = ( side == 0 | side == 3 ) ? -1 : 1;
		int anim = ( side == 0 | side == 3 ) ? 0 : 1;
		socketSprite.setAnimation( anim );
		int x2 = x + dir * 5 - dir * 10;
		int y2 = y + 30;

		byte count = side != 0 && side != 3 ? level.getWidth() : level.getHeight();
		for ( int s = 0; s < count; s++ )
		{
			x2 += dir * 10;
			y2 += 5;

			int frame = level.getWallFrame( side, s );
			if ( level.getPortalAt( side, s ) <= 0 )
			{
				socketSprite.setFrame( frame );
				socketSprite.paintAt( g, x2, y2 );
			}
		}
	}

	int gates = level.getWallTileCount();
	for ( int i = 0; i < gates; i++ )
	{
		int frame = level.getWallTileFrame( i );
		if ( frame != -99 )
		{
			int side = level.getWallTileSide( i );
			int s = level.getWallTileIndex( i );
			// Tile s of a side lies s + 1 steps of (dir * 10, 5) from the start of the side.
			int dir = side == 0 ? -1 : 1;
			int x2 = x + dir * 5 - dir * 10;
			int y2 = y + 30;
			int gx = x2 + ( s + 1 ) * dir * 10;
			int gy = y2 + ( s + 1 ) * 5;
			gateSprite.setAnimation( side );
			gateSprite.setFrame( frame );
			gateSprite.paintAt( g, gx, gy );
		}
	}
}

private final void drawAgents( Graphics g )
{
	Enumeration e = agents.elements();
	while ( e.hasMoreElements() )
		( (PathAgent) e.nextElement() ).paint( g );
}

// redraws the objects in front of an agent
public
 void redrawAroundAgent( Graphics g, PathAgent a )
{
	// The clip is a 20 by 24 box over the agent. Objects in up to three diagonal rows ahead are
	// redrawn, because they lie in front in the isometric order.
	g.setClip( a.screenX + a.offsetX, a.screenY + a.offsetY - 24, 20, 24 );
	for ( int i = 1; i < 4; i++ )
	{
		if ( i >= 2 )
		{
			drawObject( g, a.cell[ 0 ] + i, a.cell[ 1 ] + i - 2, false );
			drawObject( g, a.cell[ 0 ] + i - 2, a.cell[ 1 ] + i, false );
		}
		drawObject( g, a.cell[ 0 ] + i, a.cell[ 1 ] + i - 1, false );
		drawObject( g, a.cell[ 0 ] + i - 1, a.cell[ 1 ] + i, false );
		drawObject( g, a.cell[ 0 ] + i, a.cell[ 1 ] + i, false );
	}
}

/**
 * Redraws the portal cell and three cells in front of it inside a 10 by 36 column; d picks the
 * neighbouring column on the portal's side.
 */
public
 void redrawAroundPortal( Graphics g, int x, int y, int left, int top, int d )
{
	g.setClip( left + x - 5, top - 36, 10, 36 );
	drawObject( g, x, y, false );
	for ( int i = 1; i < 4; i++ )
	{
		if ( d == 0 )
			drawObject( g, x + i - 1, y + i, false );
		else
			drawObject( g, x + i, y + i - 1, false );
		drawObject( g, x + i, y + i, false );
	}
}

/**
 * Cells outside the room are skipped; withAgent also repaints the agent standing in the cell.
 */
public
 void drawObject( Graphics g, int x, int y, boolean withAgent )
{
	if ( x >= 0 && y >= 0 && x < level.getWidth() && y < level.getHeight() )
	{
		int e = level.getObject( x, y );
		if ( e > 0 )
		{
			level.toScreen( x, y, tilePosition );
			objectSprite.setFrame( e - 1 );
			objectSprite.paintAt( g, tilePosition[ 0 ], tilePosition[ 1 ] );
		}
		if ( withAgent && level.hasAgent( x, y ) )
		{
			PathAgent p = findAgentAt( x, y );
			if ( p != null )
				p.paint( g );
		}
		return;
	}
}

/**
 * Draws two lines from the room's top corner along its back edges, as long as the width and the
 * height; three copies are stacked one pixel apart, with the middle one lighter.
 */
private final
 void drawAlarm( Graphics g )
{
	if ( !alarmActive )
		return;

	int x = screenWidth >> 1;
	int y = 10;
	int x1 = x + level.getWidth() * 10;
	int x2 = x - level.getHeight() * 10;
	int y1 = y + level.getWidth() * 5;
	int y2 = y + level.getHeight() * 5;

	g.setClip( 0, 0, screenWidth, screenHeight );

	// make the lines three pixels wide
	for ( int i = 0; i < 3; i++ )
	{
		if ( i == 1 )
		{
			// alarmLevel - 53, clamped to 0..204, lightens the middle line: level 204 gives 151 in
			// green and blue.
			int k = Math.max( Math.min( alarmLevel - 53, 204 ), 0 );
			g.setColor( 0xFF0000 | k << 8 & 0xFF00 | k & 0xFF );
		}
		else
		{
			g.setColor( alarmColor );
		}

		g.drawLine( x - 1, y - i, x1 - 1, y1 - i );
		g.drawLine( x, y - i, x2, y2 - i );
	}
}

public
 void drawEnergyBars( Graphics g, int x, int y )
{
	// Two 30 by 4 bars at the bottom right, shots at y 112 and bullets at y 124 on the 130 px
	// screen.
	g.setClip( 0, 0, screenWidth, screenHeight );
	int bx = x + screenWidth - 2 - 30;
	int by = y + screenHeight - 14 - 4;
	// 28 px at full shots (15); shots 8 gives 14.
	int l = 28 * player.shots / 15;
	g.setColor( 0 );
	g.drawRect( bx, by, 29, 3 );
	iconSprite.setAnimation( 0 );
	iconSprite.setPosition( bx + 3, by - iconSprite.getFrameHeight() );
	iconSprite.paint( g );
	g.setColor( 10275315 );
	g.fillRect( bx + 1, by + 1, l, 2 );

	g.setClip( 0, 0, screenWidth, screenHeight );
	int bx2 = x + screenWidth - 2 - 30;
	int by2 = y + screenHeight - 2 - 4;
	int l2 = 28 * player.bullets / 15;
	g.setColor( 0 );
	g.drawRect( bx2, by2, 29, 3 );
	iconSprite.setAnimation( 2 );
	iconSprite.setPosition( bx2 + 3, by2 - iconSprite.getFrameHeight() );
	iconSprite.paint( g );
	g.setColor( 11526851 );
	g.fillRect( bx2 + 1, by2 + 1, l2, 2 );

	// frame around the selected bar
	int sy;
	int sx;
	if ( player.weapon == 0 )
	{
		sy = y + screenHeight - 14 - 4;
		sx = x + screenWidth - 2 - 30 - 1;
	}
	else
	{
		sy = y + screenHeight - 2 - 4;
		sx = x + screenWidth - 2 - 30 - 1;
	}
	g.setColor( 14019530 );
	g.setClip( 0, 0, screenWidth, screenHeight );
	// Clipping the same rectangle to its first and last four pixels leaves only its two ends,
	// drawn as brackets.
	g.setClip( sx, sy - 1, 4, 6 );
	g.drawRect( sx, sy - 1, 31, 5 );
	g.setClip( sx + 30 - 1, sy - 1, 4, 6 );
	g.drawRect( sx, sy - 1, 31, 5 );
}

/**
 * Loading order matters: the options exist before loadOptions, loadLevelData sets levelWidth
 * before createLevelImage uses it, and the beam arrays and level buffers come last. Progress runs
 * from 0 to 60, and loadResources continues from there.
 */
public void loadGame() throws IOException
{
	setProgress( 0 );
	setFrameRate( 14 );
	leftHandedOption = addOptions( new String[] { getText( 290 ) } );
	// loaded once every option and the left-handed index exist
	loadOptions();
	playEffect( 208 );
	useCommand = new Command( getText( 405 ), Command.OK, 0 );
	selectCommand = new Command( getText( 406 ), Command.OK, 0 );
	backCommand = new Command( getText( 407 ), Command.BACK, 0 );
	setProgress( 2 );
	loadLevelData();
	loadWorld();
	setProgress( 3 );
	objectSprite = Sprite.load( this, 42 );
	setProgress( 5 );
	gameTime = System.currentTimeMillis();
	frameClock = gameTime;
	agents = new Vector();
	actionQueue = new Vector();
	setProgress( 10 );
	level = new LevelLoader( this );
	setProgress( 15 );
	createLevelImage();
	setProgress( 20 );
	setProgress( 25 );
	tileSprite = Sprite.load( this, 40 );
	socketSprite = Sprite.load( this, 41 );
	setProgress( 35 );
	gateSprite = Sprite.load( this, 45 );
	setProgress( 40 );
	createAgents();
	setProgress( 45 );
	iconSprite = Sprite.load( this, 117 );
	setProgress( 50 );
	// A 30 by 40 viewport, so the pixel buffer holds 30 * 41 ints.
	setViewport( 0, 0, 30, 40 );
	allocatePixels();
	setProgress( 53 );
	loadInventory();
	createPortals();
	setProgress( 54 );
	setProgress( 55 );
	savedLevel = level.getSavedLevel();
	setProgress( 58 );
	hasSavedGame = savedLevel != -99;
	beamActive = new boolean[ 4 ];
	beamVisible = new boolean[ 4 ];
	beamReverse = new boolean[ 4 ];
	beamTimer = new int[ 4 ];
	beamAction = new int[ 4 ];
	beamScreenX = new short[ 4 ];
	beamScreenY = new short[ 4 ];
	beamMax = new short[ 4 ];
	beamMin = new short[ 4 ];
	beamSpeed = new short[ 4 ];
	beamFrame = new byte[ 4 ];
	beamTileX = new byte[ 4 ];
	beamTileY = new byte[ 4 ];
	beamLength = new byte[ 4 ];
	beamOffsetX = new byte[ 4 ];
	beamOffsetY = new byte[ 4 ];
	beamHeight = new byte[ 4 ];
	beamShift = new byte[ 4 ];
	beamType = new byte[ 4 ];
	beamStepX = new byte[ 4 ];
	beamStepY = new byte[ 4 ];
	beamPixelLength = new byte[ 4 ];
	itemCounts = new byte[ 2 ];
	setProgress( 59 );
	level.allocateBuffers();
	setProgress( 60 );
}

public void setProgress( int progress )
{
	setLoadingProgress( progress );
}

protected void createLevelImage()
{
	levelImage = Image.createImage( levelWidth, levelHeight );
	levelGraphics = levelImage.getGraphics();
}

/**
 * 0x40 draws the energy bars, 0x80 the time bar and 0x100 drawDirection.
 */
public void drawHudParts( Graphics g, int x, int y, int parts )
{
	if ( ( parts & 0x40 ) != 0 )
		drawEnergyBars( g, x, y );
	if ( ( parts & 0x80 ) != 0 )
		drawTimeBar( g, x, y );
	if ( ( parts & 0x100 ) != 0 )
		drawDirection( g, x, y );
}

/**
 * All slots start empty (-99); slot order 1 is the front, and 2 and 3 are behind it.
 */
protected void resetInventory()
{
	inventory = new byte[ 3 ];
	inventoryOrder = new byte[ 3 ];
	for ( byte b = 0; b < 3; b++ )
	{
		inventoryOrder[ b ] = (byte) ( 1 + b );
		inventory[ b ] = -99;
	}
}

/**
 * Stores the item's kind in the low four bits, with 0x20 in the front slot and 0x10 elsewhere. An
 * item already held returns -99 and frees any slot this call had taken: with item 2 in slot 1 and
 * slot 0 empty, slot 0 is taken and then given back.
 */
public int addToInventory( int item )
{
	int result = -99;
	for ( int slot = 0; slot < 3; slot++ )
	{
		if ( ( inventory[ slot ] & 0xf ) == item )
		{
			if ( result != -99 )
				inventory[ result ] = -99;
			return -99;
		}
		if ( inventory[ slot ] == -99 && result == -99 )
		{
			inventory[ slot ] = (byte) ( item | ( inventoryOrder[ slot ] == 1 ? 32 : 16 ) );
			result = slot;
		}
	}
	return result;
}

public void clearInventory()
{
	for ( int i = 0; i < 3; i++ )
		inventory[ i ] = -99;
}

/**
 * A 30 px bar at the bottom left, at y 126.
 */
private void drawTimeBar( Graphics g, int x, int y )
{
	g.setClip( 0, 0, screenWidth, screenHeight );
	g.setColor( 0 );
	g.drawRect( x + 2 - 1, y + 126 - 1, 31, 3 );
	iconSprite.setAnimation( 1 );
	iconSprite.setPosition( x + 2 + 3, y + 126 - iconSprite.getFrameHeight() - 1 );
	iconSprite.paint( g );
	g.setColor( 15440801 );
	// 30 px at energy 100.
	g.fillRect( x + 2, y + 126, 30 * player.energy / 100, 2 );
}

/**
 * Counts the item under its unit, keeps the collection order and starts the hint; pressing key bit
 * 3 then plays the hint out and opens the item's details.
 */
public void collectItem( int item )
{
	itemCounts[ getItemValue( item, 3 ) ]++;
	collectedItems.addElement( new Integer( item ) );
	level.setItemFlag( item, 1, true );
	selectedItem = item;
	setHintState( 1 );
}

/**
 * A new, zeroed array of the same size.
 */
public void clearCollected()
{
	itemCounts = new byte[ itemCounts.length ];
	if ( collectedItems != null )
		collectedItems.removeAllElements();
}

/**
 * Newest first. The array is sized by itemCounts[unit], which collectItem keeps in step with the
 * list.
 */
protected int[] getCollectedItems( int unit )
{
	int[] items = new int[ itemCounts[ unit ] ];
	int count = 0;
	for ( int i = collectedItems.size() - 1; i >= 0; i-- )
	{
		int item = ( (Integer) collectedItems.elementAt( i ) ).intValue();
		if ( getItemValue( item, 3 ) == unit )
		{
			items[ count ] = item;
			count++;
		}
	}
	return items;
}

/**
 * Returns the index-th newest item of the unit, counted from 0, or -99 when there are fewer.
 */
protected int getCollectedItem( int unit, int index )
{
	int count = 0;
	for ( int i = collectedItems.size() - 1; i >= 0; i-- )
	{
		int item = ( (Integer) collectedItems.elementAt( i ) ).intValue();
		if ( getItemValue( item, 3 ) == unit && count++ >= index )
			return item;
	}
	return -99;
}

protected int getItemTitleId( int unit, int item )
{
	if ( getItemValue( item, 3 ) == unit )
		return getItemValue( item, 1 );
	return -99;
}

protected String getItemDescription( int unit, int item )
{
	if ( getItemValue( item, 3 ) == unit )
		return getText( getItemValue( item, 2 ) );
	return "";
}

/**
 * Type 1 is the root menu, whose two entries open types 2 and 3. Types 2 and 3 list the collected
 * items of unit 0 or 1 and open type 4 or 5. Types 4 and 5 show the text of the savedSelection-th
 * item. Opening the details marks the item viewed and offers Use only when the item is usable and
 * unused.
 */
public void openMenu( byte type )
{
	Command select = selectCommand;
	Command back = backCommand;
	int item = -99;
	menuType = type;
	int titleId;
	byte next;
	byte previous;
	switch ( type )
	{
		case 1:
			titleId = 401;
			next = -99;
			previous = -99;
			menuTargets = new byte[] { 2, 3 };
			setMenuEntries( new int[] { 402, 403 }, menuTargets );
			break;
		case 2:
		case 3:
		{
			int unit = type - 2;
			titleId = 402 + unit;
			int[] items = getCollectedItems( unit );
			if ( items.length <= 0 )
				select = null;
			next = (byte) ( 4 + unit );
			previous = 1;
			setMenuItemList( items );
			break;
		}
		case 4:
		case 5:
		{
			int unit = type - 4;
			item = getCollectedItem( unit, savedSelection );
			// If there is no item at that position, nothing changes.
			if ( item == -99 )
				return;
			titleId = getItemTitleId( unit, item );
			next = -99;
			previous = (byte) ( 2 + unit );
			select = null;
			if ( getItemValue( item, 4 ) == 1 && !level.hasItemFlag( item, 2 ) )
				select = useCommand;
			level.setItemFlag( item, 0, true );
			setMenuText( getItemDescription( unit, item ), getText( 400 ) + " " + getText( getItemValue( item, 0 ) ) );
			break;
		}
		default:
			return;
	}
	shownItem = item;
	setMenuTitle( getText( titleId ), select, back, next, previous );
	// Moving between menus stays in state 2 without running the state hooks again.
	if ( gameState != 2 )
		setGameState( 2 );
}

protected void setMenuCommands( String title, Command right, Command left, byte next, byte previous )
{
	rightCommand = right;
	leftCommand = left;
	menuNext = next;
	menuBack = previous;
}

/**
 * The player gets id 1234 and room 0; the two helpers use copies of sprite 88 and start with free
 * slots.
 */
protected void createAgents() throws IOException
{
	System.gc();
	playerSprite = Sprite.load( this, 80 );
	player = new PathAgent( this, playerSprite );
	player.id = 1234;
	player.room = 0;
	player.guard = false;
	player.reset();
	agents.addElement( player );
	agentSprites = new Sprite[ 2 ];
	helpers = new PathAgent[ 2 ];
	Sprite template = Sprite.load( this, 88 );
	for ( int i = 0; i < helpers.length; i++ )
	{
		agentSprites[ i ] = new Sprite( template );
		helpers[ i ] = new PathAgent( this, agentSprites[ i ] );
		helpers[ i ].guard = true;
		helpers[ i ].reset();
		agentSlots[ i ] = -99;
	}
	System.gc();
}

/**
 * Helpers are stored and removed before the level loads, and the player starts in the level's
 * start room.
 */
public void startLevel( byte levelId, boolean full )
{
	removeHelpers();
	resetRoomState();
	resetPlayer();
	level.loadLevel( levelId, full );
	startInRoom( startRoom );
	levelStarted = true;
}

private void resetPlayer()
{
	player.deadline = 0L;
	player.starved = false;
	player.energyLevel = 3;
	player.setSpeedLevel( 1 );
	player.energy = 100;
	player.moveDir = -1;
	clearInventory();
	alarmActive = false;
	actionReady = true;
}

/**
 * Also resets the player's dying flag and direction, asks for a redraw of the level image, and
 * starts music loop 210.
 */
public void enterRoom( byte room )
{
	currentRoom = room;
	level.selectRoom( currentRoom, true );
	player.placeAt( startPosition[ 0 ], startPosition[ 1 ] );
	player.setDirection( startDirection );
	player.setRoom( currentRoom );
	player.dying = false;
	player.respawn();
	levelRestart = true;
	keysHeld = 0L;
	playEffect( 210 );
}

/**
 * levelWidth is capped at 140. On a 176 px screen levelX and centerOffset are both 18; on a 128 px
 * screen levelX is 0 and centerOffset is -6.
 */
protected void loadLevelData()
{
	levelData = GameApp.readFile( getText( 221 ) );
	centerOffset = screenWidth - 140 >> 1;
	levelWidth = Math.min( 140, screenWidth );
	levelX = screenWidth - levelWidth >> 1;
}

/**
 * Takes the first free slot and restores the agent's saved state. If the agent's deadline has
 * already passed, its record is reset, and if its room is then another room the slot is freed and
 * -99 returned. Returns -1 when both slots are taken.
 */
public int spawnHelper( int agentId )
{
	for ( int slot = 0; slot < agentSlots.length; slot++ )
	{
		if ( agentSlots[ slot ] == -99 )
		{
			agentSlots[ slot ] = agentId;
			level.restoreAgent( helpers[ slot ], agentId );
			if ( helpers[ slot ].deadline > 0L && gameTime - helpers[ slot ].deadline > 0L )
			{
				helpers[ slot ].detach();
				level.resetAgent( helpers[ slot ].id );
				if ( level.getAgentRoom( helpers[ slot ].id ) != currentRoom )
				{
					helpers[ slot ].reset();
					agentSlots[ slot ] = -99;
					return -99;
				}
				level.restoreAgent( helpers[ slot ], agentId );
			}
			helpers[ slot ].helperSlot = slot;
			helpers[ slot ].reset();
			agents.addElement( helpers[ slot ] );
			return slot;
		}
	}
	return -1;
}

public void removeHelpers()
{
	for ( int i = 0; i < helpers.length; i++ )
		removeHelper( i );
}

/**
 * A single-use switch is disabled before its action runs.
 */
public void triggerSwitch( int sw )
{
	if ( level.isSwitchEnabled( sw ) )
	{
		if ( level.isSingleUse( sw ) )
			level.setSwitchEnabled( sw, false );
		runAction( level.getSwitchAction( sw ) );
	}
}

/**
 * Action indexes outside 0 to count - 1 are ignored.
 */
public void runAction( int action )
{
	if ( action <= -1 )
		return;
	if ( action >= level.getActionCount() )
		return;
	switch ( level.getActionType( action ) )
	{
		case 0:
			runAllSteps( action );
			break;
		// Queued steps run one at a time through updateActions.
		case 1:
		{
			int steps = level.getStepCount( action );
			for ( int i = 0; i < steps; i++ )
				actionQueue.addElement( new int[] { action, i } );
			break;
		}
		// Runs all steps once the counter reaches the parameter, and on every trigger after that:
		// with parameter 3, the third and fourth triggers both run them.
		case 2:
			level.setActionCounter( action, level.getActionCounter( action ) + 1 );
			if ( level.getActionCounter( action ) >= level.getActionParam( action ) )
				runAllSteps( action );
			break;
		// Alternates between the two steps: step 0 first, then step 1, then step 0 again.
		case 3:
			if ( level.getActionCounter( action ) == 1 )
			{
				level.setActionCounter( action, 2 );
				runStep( action, 1 );
				break;
			}
			level.setActionCounter( action, 1 );
			runStep( action, 0 );
			break;
		// Runs only once; the counter then stays at 3.
		case 4:
			if ( level.getActionCounter( action ) == 0 )
			{
				level.setActionCounter( action, 3 );
				runAllSteps( action );
			}
			break;
		// Runs all steps once for each of the three inventory slots holding the parameter's item
		// kind.
		case 5:
			for ( int i = 0; i < 3; i++ )
			{
				if ( ( inventory[ i ] & 0xf ) == level.getActionParam( action ) )
					runAllSteps( action );
			}
			break;
		default:
			break;
	}
}

/**
 * Each queued step clears actionReady, and steps that finish set it again, so the next step runs
 * in the same frame. A wait step holds the queue until waitTime runs out; any other step that
 * leaves actionReady false holds it until something sets it, such as entering game state 1.
 */
private void updateActions( long t )
{
	while ( actionReady && actionQueue.size() > 0 )
	{
		int[] step = (int[]) actionQueue.elementAt( 0 );
		actionQueue.removeElementAt( 0 );
		actionReady = false;
		runStep( step[ 0 ], step[ 1 ] );
	}
	if ( waitTime > 0 && ( waitTime = (int) ( waitTime - t ) ) <= 0 )
		actionReady = true;
}

/**
 * Runs every step now, regardless of actionReady.
 */
private void runAllSteps( int action )
{
	int steps = level.getStepCount( action );
	for ( int i = 0; i < steps; i++ )
		runStep( action, i );
}

/**
 * Operands follow the step's type byte in level.levelData at the step's offset; recordLengths
 * gives how many there are.
 */
private void runStep( int action, int step )
{
	int offset = level.getStepOffset( action, step );
	byte[] data = level.levelData;
	switch ( level.getStepType( action, step ) )
	{
		case 1:
			nextLevel();
			break;
		case 2:
			restartLevel();
			break;
		// Operands: the room, then the zero-based portal.
		case 3:
		case 4:
			changeDoor( data[ offset + 0 ], data[ offset + 1 ], 0 );
			break;
		// Operands: the beam index, then the room. Step 20 turns the beam on and step 5 turns it
		// off.
		case 5:
			setBeamState( data[ offset + 1 ], data[ offset + 0 ], false );
			break;
		case 6:
			runAction( data[ offset + 0 ] );
			actionReady = true;
			break;
		case 7:
		{
			showMessage( data[ offset + 0 ] );
			actionReady = true;
			break;
		}
		case 8:
			changeDoor( data[ offset + 0 ], data[ offset + 1 ], 1 );
			break;
		case 11:
			addItem( data[ offset + 0 ] );
			break;
		// Removes the item kind from every slot that holds it.
		case 12:
			for ( int i = 0; i < 3; i++ )
			{
				if ( ( inventory[ i ] & 0xf ) == data[ offset + 0 ] )
					inventory[ i ] = -99;
			}
			flags |= 0x504;
			actionReady = true;
			break;
		case 13:
			startAlarm();
			break;
		case 14:
			selectMenu( (byte) 1 );
			break;
		case 16:
			collectItem( data[ offset ] );
			actionReady = true;
			break;
		// Selects the item and plays the second phase of the hint, which ends by opening the
		// item's details.
		case 17:
			selectedItem = data[ offset ];
			setHintState( 2 );
			break;
		case 18:
			changePlayerStat( data[ offset ], data[ offset + 1 ] );
			break;
		// Seconds to wait; 0 becomes 1 ms, so the wait still ends on the next frame.
		case 19:
			waitTime = Math.max( 1, data[ offset ] * 1000 );
			break;
		case 20:
			setBeamState( data[ offset + 1 ], data[ offset + 0 ], true );
			break;
		// The save itself runs at the end of updateGame.
		case 22:
			saveRequested = true;
			break;
		default:
			actionReady = true;
			break;
	}
}

private final void changePlayerStat( int stat, int value )
{
	player.addAmmo( stat, value );
	showMessage( stat == 0 ? 391 : 392 );
	playEffect( 215 );
	actionReady = true;
}

/**
 * setPortalState numbers portals from one, so portal 0 here is portal 1 there. A door in another
 * room is highlighted on the map.
 */
private final void changeDoor( int room, int portal, int doorState )
{
	setPortalState( room, portal + 1, doorState );
	showMessage( doorState == 0 ? 381 : 382 );
	if ( room != currentRoom )
		highlightRoom( room );
	actionReady = true;
}

/**
 * After level index 7 the game ends in state 7, and nextLevel -99 blocks resuming. Otherwise the
 * next level loads behind the closing transition (state 5, then 6).
 */
protected final void nextLevel()
{
	if ( levelIndex == 7 )
	{
		actionReady = true;
		nextLevel = -99;
		setGameState( 7 );
		return;
	}
	nextLevel = (byte) ( levelIndex + 1 );
	levelLoadPending = true;
	actionReady = true;
	setGameState( 5 );
}

/**
 * Reloads the saved level when one exists, or else fully restarts nextLevel.
 */
protected final void restartLevel()
{
	savedLevel = level.getSavedLevel();
	if ( savedLevel != -99 )
	{
		nextLevel = savedLevel;
		levelLoadPending = true;
		fullRestart = false;
		actionReady = true;
	}
	else
	{
		fullRestart = true;
		levelLoadPending = true;
	}
	setGameState( 5 );
}

/**
 * A beam in the current room switches its live slot. A beam elsewhere is only stored, with a
 * message and a map highlight.
 */
private final void setBeamState( int room, int beam, boolean on )
{
	level.setBeamOn( room, beam, on );
	if ( room == currentRoom )
	{
		beamActive[ beam ] = on;
	}
	else
	{
		showMessage( on ? 385 : 386 );
		highlightRoom( room );
	}
	actionReady = true;
}

/**
 * Item 0 also opens the exits and highlights the exit room. Its message is 383; other items show
 * 386 + item, so item 1 shows 387.
 */
private final void addItem( int item )
{
	pickUpItem( item );
	if ( item == 0 )
	{
		openExits();
		highlightRoom( level.getExitRoom() );
	}
	showMessage( item == 0 ? 383 : 386 + item );
	playEffect( item == 0 ? 213 : 214 );
	actionReady = true;
}

/**
 * The alarm sound starts only on the first call, and every active helper locks on.
 */
private final void startAlarm()
{
	if ( !alarmActive )
		playEffect( 192 );
	alarmActive = true;
	for ( int i = 0; i < helpers.length; i++ )
	{
		if ( agentSlots[ i ] != -99 )
			helpers[ i ].lockOnPlayer();
	}
	actionReady = true;
}

/**
 * Selects the exit room so changeLevelTile edits it, then selects the current room again.
 * changeLevelTile's redraw check therefore matches only when the exit room is the current room.
 */
private void openExits()
{
	byte exitSide = level.getExitSide();
	level.selectRoom( level.getExitRoom(), false );
	changeLevelTile( exitSide, level.getExitIndex( 0 ), 1, 30 );
	changeLevelTile( exitSide, level.getExitIndex( 1 ), 1, 31 );
	level.selectRoom( currentRoom, false );
}

/**
 * Counts the open, in-bounds cells along the direction (0 is -x, 1 is -y, 2 is +y, 3 is +x),
 * starting with the start cell itself, up to max: if the start and the next two cells are open and
 * the fourth is blocked, it returns 3.
 */
public int countFreeTiles( int x, int y, int direction, int max )
{
	int dx = 0;
	int dy = 0;
	switch ( direction )
	{
		case 0:
			dx = -1;
			break;
		case 1:
			dy = -1;
			break;
		case 2:
			dy = 1;
			break;
		case 3:
			dx = 1;
			break;
		default:
			break;
	}
	for ( int i = 0; i < max; i++ )
	{
		if ( !level.isInBounds( x, y ) || !level.isCellOpen( x, y ) )
			return i;
		x += dx;
		y += dy;
	}
	return max;
}

/**
 * For each visible beam it advances the frame through 0, 1 and 2 and draws the ray. It then
 * redraws objects and agents in the three cells around each covered tile, and in four diagonal
 * rows past the end, so that things in front hide the ray.
 */
private final void drawBeams( Graphics g )
{
	for ( int i = 0; i < 4; i++ )
	{
		if ( beamType[ i ] != -99 && beamActive[ i ] && beamVisible[ i ] && beamLength[ i ] > 0 )
		{
			if ( ++beamFrame[ i ] > 2 )
				beamFrame[ i ] = 0;
			int x = beamScreenX[ i ] + beamOffsetX[ i ];
			int y = beamScreenY[ i ] + beamOffsetY[ i ] + beamHeight[ i ] - 1;
			int tx = beamTileX[ i ];
			int ty = beamTileY[ i ];
			int stepX = 0;
			int stepY = 0;
			int rayStep = 0;
			if ( ( beamType[ i ] & 0xf ) == 3 )
			{
				stepX++;
				ty += -beamShift[ i ];
				rayStep--;
			}
			else
			{
				stepY++;
				tx += beamShift[ i ];
				rayStep++;
			}
			g.setClip( 0, 0, screenWidth, screenHeight );
			drawBeam( g, x, y, i, rayStep );
			for ( int k = 0; k < beamLength[ i ]; k++ )
			{
				level.toScreen( beamTileX[ i ] + k * stepX, beamTileY[ i ] + k * stepY, beamTilePosition );
				g.setClip( beamTilePosition[ 0 ] + beamOffsetX[ i ] - 20, beamTilePosition[ 1 ] + beamOffsetY[ i ] + beamHeight[ i ] - 20, 40, 20 );
				for ( int n = 0; n < 3; n++ )
				{
					int ox;
					int oy;
					if ( ( beamType[ i ] & 0xf ) == 3 )
					{
						ox = tx + n - 1;
						oy = ty + n;
					}
					else
					{
						ox = tx + n;
						oy = ty + n - 1;
					}
					drawObject( g, ox, oy, true );
				}
				tx += stepX;
				ty += stepY;
			}
			for ( int k = 0; k < 4; k++ )
			{
				drawObject( g, tx + k, ty + k - 1, true );
				drawObject( g, tx + k - 1, ty + k, true );
				drawObject( g, tx + k, ty + k, true );
			}
		}
	}
}

/**
 * Draws two lines, one pixel above and one below the ray, then one short line per pixel step in a
 * random shade of red so the ray flickers.
 */
protected void drawBeamRay( Graphics g, int x, int y, int beam, int dx )
{
	g.setColor( 13901654 );
	for ( int i = 0; i < 2; i++ )
		g.drawLine( x, y + 2 * i - 1, x + beamStepX[ beam ] * beamPixelLength[ beam ], y + 2 * i - 1 + beamStepY[ beam ] * beamPixelLength[ beam ] );
	for ( int i = 0; i < beamPixelLength[ beam ] + 1; i++ )
	{
		int shade = GameApp.random( 128 );
		if ( GameApp.random( 2 ) == 1 )
			g.setColor( 255 - shade << 16 );
		else
			g.setColor( 0xFF0000 | shade << 8 | shade );
		g.drawLine( x, y, x + dx, y );
		x += beamStepX[ beam ];
		y += beamStepY[ beam ];
	}
}

/**
 * Takes the first free slot, or returns -1. type is direction | 8 << mode: mode 1 adds 0x10, mode
 * 2 adds 0x20 and mode 3 adds 0x40.
 */
public int addBeam( int x, int y, int direction, int mode, int range, int speed, int action, boolean active )
{
	int slot = -1;
	for ( int i = 0; i < beamType.length; i++ )
	{
		if ( beamType[ i ] == -99 )
		{
			slot = i;
			break;
		}
	}
	if ( slot == -1 )
		return -1;
	level.toScreen( x, y, beamStartPosition );
	beamStartPosition[ 0 ] += 10;
	beamStartPosition[ 1 ] -= 5;
	int type = direction;
	if ( mode > 0 )
		type |= 8 << mode;
	beamStartPosition[ 1 ] -= 2;
	beamStepY[ slot ] = 1;
	// Slide range in pixels; range 3 gives 20. Direction 2 draws its ray left and down and slides
	// over 0..20, while other directions draw right and down and slide over -20..0.
	int extent = ( range - 1 ) * 10;
	if ( ( type & 0xf ) == 2 )
	{
		beamStartPosition[ 0 ] += 5;
		beamStepX[ slot ] = -2;
		beamMax[ slot ] = (short) extent;
		beamMin[ slot ] = 0;
	}
	else
	{
		beamStartPosition[ 0 ] -= 5;
		beamStepX[ slot ] = 2;
		beamMax[ slot ] = 0;
		beamMin[ slot ] = (short) -extent;
	}
	// Milliseconds per motion step; speed 0 throws. Mode 3 instead stores range and speed as the
	// on and off times, in units of 300 ms.
	beamSpeed[ slot ] = (short) ( 1000 / speed );
	if ( mode == 3 )
	{
		beamSpeed[ slot ] = (short) range;
		beamMax[ slot ] = (short) speed;
	}
	beamVisible[ slot ] = true;
	beamType[ slot ] = (byte) type;
	beamScreenX[ slot ] = (short) beamStartPosition[ 0 ];
	beamScreenY[ slot ] = (short) beamStartPosition[ 1 ];
	beamTileX[ slot ] = (byte) x;
	beamTileY[ slot ] = (byte) y;
	beamOffsetX[ slot ] = 0;
	beamOffsetY[ slot ] = 0;
	beamHeight[ slot ] = -9;
	beamShift[ slot ] = 0;
	beamLength[ slot ] = (byte) countFreeTiles( x, y, type & 0xf, 7 );
	beamPixelLength[ slot ] = (byte) ( beamLength[ slot ] * 5 );
	beamAction[ slot ] = action;
	beamActive[ slot ] = active;
	return slot;
}

public void saveClip( Graphics g )
{
	savedClipX = g.getClipX();
	savedClipY = g.getClipY();
	savedClipWidth = g.getClipWidth();
	savedClipHeight = g.getClipHeight();
}

public void restoreClip( Graphics g )
{
	g.setClip( savedClipX, savedClipY, savedClipWidth, savedClipHeight );
}

// cocktail sort by drawing depth
private void sortAgents( Vector vector )
{
	// Alternates forward and backward swap passes over a shrinking range and stops once a pass
	// swaps nothing. Agents with a smaller positionKey end up first, so they are drawn behind.
	int stop = 0;
	int size = vector.size();
	int start = -1;
	while ( start < size )
	{
		int swapped = 0;
		start++;
		size--;
		for ( int i = start; i < size; i++ )
		{
			if ( stop != 0 )
				return;
			if ( ( (PathAgent) vector.elementAt( i ) ).positionKey() > ( (PathAgent) vector.elementAt( i + 1 ) ).positionKey() )
			{
				Object o = vector.elementAt( i );
				vector.setElementAt( vector.elementAt( i + 1 ), i );
				vector.setElementAt( o, i + 1 );
				swapped = 1;
			}
		}
		if ( swapped == 0 )
			return;
		int i = size;
		while ( --i >= start )
		{
			if ( stop != 0 )
				return;
			if ( ( (PathAgent) vector.elementAt( i ) ).positionKey() > ( (PathAgent) vector.elementAt( i + 1 ) ).positionKey() )
			{
				Object o = vector.elementAt( i );
				vector.setElementAt( vector.elementAt( i + 1 ), i );
				vector.setElementAt( o, i + 1 );
				swapped = 1;
			}
		}
		if ( swapped == 0 )
			return;
	}
}

/**
 * Four portal sprites copied from sprite 44, all marked unused with -99.
 */
private final void createPortals() throws IOException
{
	portalIds = new int[ 4 ];
	portalSprites = new Sprite[ 4 ];
	Sprite template = Sprite.load( this, 44 );
	for ( int i = 0; i < portalSprites.length; i++ )
	{
		portalSprites[ i ] = new Sprite( template );
		portalIds[ i ] = -99;
	}
}

/**
 * Fills the sprite slots with the room's portals side by side, at most four. The animation is kind
 * * 4, plus 2 on sides 1 and 2, plus 1 when the low four bits of the state are set: kind 1 on side
 * 2 with state 1 gives 7. Positions are in tiles, and spare slots move to -99.
 */
protected void updatePortals()
{
	int count = 0;
	for ( int side = 0; side < 4; side++ )
	{
		byte length = side != 0 && side != 3 ? level.getWidth() : level.getHeight();
		for ( int s = 0; s < length; s++ )
		{
			int portal = level.getPortalAt( side, s );
			if ( portal > 0 )
			{
				if ( count >= portalSprites.length )
					break;
				int horizontal = side != 0 && side != 3 ? 1 : 0;
				int anim = level.getPortalKind( portal ) * 4 + horizontal * 2;
				if ( ( level.getPortalState( portal ) & 0xf ) != 0 )
					anim++;
				switch ( side )
				{
					case 0:
						portalSprites[ count ].setPosition( 0, s );
						break;
					case 1:
						portalSprites[ count ].setPosition( s, 0 );
						break;
					case 2:
						portalSprites[ count ].setPosition( s, level.getHeight() - 1 );
						break;
					case 3:
						portalSprites[ count ].setPosition( level.getWidth() - 1, s );
						break;
					default:
						break;
				}
				portalSprites[ count ].setAnimation( anim );
				portalSprites[ count ].setFrame( portalSprites[ count ].getFrameCount() - 1 );
				portalIds[ count ] = portal;
				count++;
			}
		}
	}
	for ( int i = count; i < portalSprites.length; i++ )
	{
		portalSprites[ i ].setPosition( -99, -99 );
		portalIds[ i ] = -99;
	}
}

/**
 * In the current room it acts only when the portal has a sprite and the state is new: both ends
 * change, the wall tiles next to each end update, and the animation follows. In another room, both
 * ends are stored while that room is selected.
 */
public void setPortalState( int room, int portal, int portalState )
{
	if ( room == currentRoom )
	{
		for ( int k = 0; k < portalIds.length; k++ )
		{
			if ( portalIds[ k ] == portal )
			{
				if ( level.getPortalState( portal ) != portalState )
				{
					level.setCurrentPortalState( portal, portalState );
					updateNeighbourTiles( room, portal );
					byte linkedRoom = level.getLinkedRoom( portal );
					byte linkedPortal = level.getLinkedPortal( portal );
					level.setRoomPortalState( linkedRoom, linkedPortal, portalState );
					updateNeighbourTiles( linkedRoom, linkedPortal );
					int anim = level.getPortalKind( portal ) * 4
						+ ( level.getPortalSide( portal ) != 0 && level.getPortalSide( portal ) != 3 ? 2 : 0 );
					if ( ( level.getPortalState( portal ) & 0xf ) != 0 )
						anim++;
					portalSprites[ k ].setAnimation( anim );
				}
				return;
			}
		}
	}
	else
	{
		level.selectRoom( room, false );
		byte linkedRoom = level.getLinkedRoom( portal );
		byte linkedPortal = level.getLinkedPortal( portal );
		level.setRoomPortalState( level.selectedRoom, portal, portalState );
		level.setRoomPortalState( linkedRoom, linkedPortal, portalState );
		level.selectRoom( currentRoom, false );
	}
}

/**
 * Each frame, portals whose state has bit 0x10 switch to 17 when their cell is free and they
 * aren't blockedPortal, and to 16 otherwise.
 */
private final void updatePortalAnimations( long t )
{
	for ( int i = 0; i < portalSprites.length; i++ )
	{
		if ( portalIds[ i ] != -99 )
		{
			if ( ( level.getPortalState( portalIds[ i ] ) & 0x10 ) != 0 )
			{
				if ( !level.hasAgent( portalSprites[ i ].getX(), portalSprites[ i ].getY() ) && blockedPortal != portalIds[ i ] )
					setPortalState( currentRoom, portalIds[ i ], 17 );
				else
					setPortalState( currentRoom, portalIds[ i ], 16 );
			}
			portalSprites[ i ].update( t );
		}
	}
}

/**
 * Portals on sides 2 and 3 are static images. Those on sides 0 and 1 use the animated sprite and
 * redraw whatever stands in front of it.
 */
private final void drawPortals( Graphics g )
{
	for ( int i = 0; i < portalSprites.length; i++ )
	{
		if ( portalIds[ i ] != -99 && ( portalSprites[ i ].getX() != -99 || portalSprites[ i ].getY() != -99 ) )
		{
			level.toScreen( portalSprites[ i ].getX(), portalSprites[ i ].getY(), portalPosition );
			if ( level.getPortalSide( portalIds[ i ] ) != 0 && level.getPortalSide( portalIds[ i ] ) != 1 )
			{
				drawPortalImage( g, i, portalPosition );
			}
			else
			{
				portalPosition[ 0 ] += 10;
				portalPosition[ 1 ] -= 5 + portalSprites[ i ].getY();
				int side;
				if ( portalSprites[ i ].getAnimation() / 2 % 2 == 1 )
				{
					portalPosition[ 0 ] += 5 - portalSprites[ i ].getX();
					side = 1;
				}
				else
				{
					portalPosition[ 0 ] -= 5;
					side = 0;
				}
				g.setClip( 0, 0, screenWidth, screenHeight );
				portalSprites[ i ].paintOn( this, g, portalPosition[ 0 ], portalPosition[ 1 ] );
				redrawAroundPortal( g, portalSprites[ i ].getX(), portalSprites[ i ].getY(), portalPosition[ 0 ], portalPosition[ 1 ], side );
			}
		}
	}
}

// opens or closes the wall tiles next to a portal
private final void updateNeighbourTiles( int room, int portal )
{
	// Only sides 0 and 1 have such tiles. States 1 and 2 turn neighbouring tiles 18 into 17, and
	// other states turn 17 into 18; a portal at the room's edge has only one neighbour.
	level.selectRoom( room, false );
	byte side = level.getPortalSide( portal );
	byte index = level.getPortalIndex( side, portal );
	int portalState = level.getPortalState( portal );
	if ( side == 0 || side == 1 )
	{
		int fromTile;
		int toTile;
		switch ( portalState )
		{
			case 1:
			case 2:
				fromTile = 18;
				toTile = 17;
				break;
			default:
				fromTile = 17;
				toTile = 18;
				break;
		}
		int last;
		if ( side == 0 )
			last = level.getHeight() - 1;
		else
			last = level.getWidth() - 1;
		if ( index != last && level.getWallTile( side, index + 1 ) == fromTile )
			changeLevelTile( side, index + 1, 1, toTile );
		if ( index != 0 && level.getWallTile( side, index - 1 ) == fromTile )
			changeLevelTile( side, index - 1, 1, toTile );
	}
	level.selectRoom( currentRoom, false );
}

/**
 * Everything, including the sound and menu setup, is built here through init.
 */
public GameCanvas( GameApp app ) throws IOException
{
	init( app );
}

/**
 * Runs on the UI thread behind the progress bar; the clock reset at the end keeps the loading time
 * out of the first frame.
 */
public void loadResources() throws IOException
{
	loadGame();
	tickerLines = new Vector();
	setProgress( 60 );
	beamImage = loadImage( 79 );
	topPanelImage = loadImage( 128 );
	bottomPanelImage = loadImage( 129 );
	portalImage = loadImage( 74 );
	logoImage = loadImage( 123 );
	mapImage = loadImage( 35 );
	directionImage = loadImage( 76 );
	setProgress( 65 );
	clearShots();
	loadFont();
	setProgress( 70 );
	clearPendingAgents();
	setProgress( 75 );
	loadMenuGraphics();
	setProgress( 80 );
	createHelp();
	setProgress( 85 );
	loadSqrtTable();
	setProgress( 90 );
	clearMessages();
	setProgress( 100 );
	loadHintSprites();
	resetClock();
	setProgress( 0 );
}

private final void clearPendingAgents()
{
	for ( int i = 0; i < 3; i++ )
		pendingAgent[ i ] = -99;
}

/**
 * The exit screen adds text 241, and the splash adds text 240 while splashImageSmall is null.
 */
public void paintFrame( Graphics g )
{
	paintScreen( g );
	if ( getState() != 2 )
	{
		if ( getState() == 9 )
			drawMessageScreen( g, 1 );
		if ( getState() == 7 && splashImageSmall == null )
			drawMessageScreen( g, 0 );
		return;
	}
}

/**
 * The item menu, the panel transition and the end text are layered over the game, in that order.
 */
public void paintGameScreen( Graphics g )
{
	paintGame( g );
	if ( gameState == 2 )
		drawMenu( g );
	if ( transition != 0 )
		drawTransition( g );
	if ( gameState == 7 )
	{
		drawMessageScreen( g, 2 );
		return;
	}
}

/**
 * Menu input is handled before the game update, and the transition advances after it.
 */
public void tick( long t )
{
	if ( gameState == 2 )
		updateMenu( t );
	updateGame( t );
	if ( transition != 0 )
		updateTransition( t );
}

protected void updateRunning( long t ) throws Exception
{
	updatePlay( t );
	updateInventory( t );
	updateRoomBlink( t );
	updatePendingAgents( t );
	updateTicker( t );
	updateShots();
}

/**
 * For each pending helper: it is dropped when its target room is the current room. It is dropped
 * and reset, with bit 0x80 of its 7-byte record cleared, once the player has left the room it was
 * queued in. From 500 ms before arrival its portal becomes blockedPortal. At 0 it spawns on the
 * portal cell if that cell is free, or tries again next frame. Dropping one helper ends the scan
 * for this frame.
 */
private void updatePendingAgents( long t )
{
	for ( int i = 0; i < 3; i++ )
	{
		if ( pendingAgent[ i ] != -99 )
		{
			pendingTimer[ i ] = (short) ( pendingTimer[ i ] - t );
			if ( level.getTargetRoom( pendingAgent[ i ] ) == currentRoom )
			{
				pendingAgent[ i ] = -99;
				return;
			}
			if ( pendingRoom[ i ] != currentRoom )
			{
				int offset = pendingAgent[ i ] * 7;
				level.agentRecords[ offset + 4 ] &= ~0x80;
				level.resetAgent( pendingAgent[ i ] );
				pendingAgent[ i ] = -99;
				return;
			}
			if ( pendingTimer[ i ] <= 500 )
				blockedPortal = (byte) level.findPortal( level.getTargetRoom( pendingAgent[ i ] ) );
			if ( pendingTimer[ i ] <= 0 )
			{
				int portal = level.findPortal( level.getTargetRoom( pendingAgent[ i ] ) );
				if ( portal == -1 )
				{
					pendingAgent[ i ] = -99;
				}
				else
				{
					level.getPortalPosition( portal, spawnPosition );
					if ( findAgentAt( spawnPosition[ 0 ], spawnPosition[ 1 ] ) == null )
					{
						blockedPortal = -99;
						int slot = spawnHelper( pendingAgent[ i ] );
						pendingAgent[ i ] = -99;
						if ( slot >= 0 )
						{
							helpers[ slot ].resetPlan();
							helpers[ slot ].room = currentRoom;
							helpers[ slot ].placeAt( spawnPosition[ 0 ], spawnPosition[ 1 ] );
							helpers[ slot ].setDirection( LevelLoader.oppositeSide( level.getPortalSide( portal ) ) );
							helpers[ slot ].following = false;
							helpers[ slot ].target = null;
							helpers[ slot ].headForPortal( portal );
							pendingTimer[ i ] = 0;
						}
					}
				}
			}
		}
	}
}

/**
 * Shots move 8 by 4 px per frame. The offset maps back to a tile with dx = x / 10 and dy = y / 5,
 * giving tile x + (dx + dy) / 2 and tile y - (dx - dy) / 2. Direction 3 after three frames is at
 * (24, 12), two tiles along x.
 */
private final void updateShots()
{
	for ( int i = 0; i < 10; i++ )
	{
		if ( shotDirection[ i ] != -99 )
		{
			switch ( shotDirection[ i ] )
			{
				case 1:
					shotX[ i ] += 8;
					shotY[ i ] -= 4;
					break;
				case 2:
					shotX[ i ] -= 8;
					shotY[ i ] += 4;
					break;
				case 3:
					shotX[ i ] += 8;
					shotY[ i ] += 4;
					break;
				default:
					shotX[ i ] -= 8;
					shotY[ i ] -= 4;
					break;
			}
			int dx = shotX[ i ] / 10;
			int dy = shotY[ i ] / 5;
			int tx = shotTileX[ i ] + ( dx + dy ) / 2;
			int ty = shotTileY[ i ] - ( dx - dy ) / 2;
			// A shot ends when it leaves the room or reaches an object, or when it reaches an
			// agent other than its owner, which loses energy.
			if ( tx >= 0 && ty >= 0 && tx < level.getWidth() && ty < level.getHeight() && level.getObject( tx, ty ) <= 0 )
			{
				if ( level.hasAgent( tx, ty ) )
				{
					PathAgent target = findAgentAt( tx, ty );
					if ( target != null && target.id != shotOwner[ i ] )
					{
						target.drainEnergy();
						shotDirection[ i ] = -99;
					}
				}
			}
			else
			{
				shotDirection[ i ] = -99;
			}
		}
	}
}

/**
 * Clears the map highlight and the pending helpers, and refills the ammo.
 */
protected void resetRoomState()
{
	roomBlinking = false;
	highlightedRoom = -99;
	resetPlayerStats();
	for ( int i = 0; i < 3; i++ )
	{
		pendingAgent[ i ] = -99;
		pendingTimer[ i ] = -99;
	}
}

/**
 * Room (rx, ry) sits at left + 15 + (rx - ry) * 6, top + 5 + (rx + ry) * 3 as a 12 by 6 cell, so
 * (2, 1) gives left + 21, top + 14. The row taken from mapImage is the room's marker, or 3 for the
 * current room and 4 for a highlighted one.
 */
protected void drawMapRoom( Graphics g, boolean current, int left, int top )
{
	int x = left + 15 + ( level.getRoomX() - level.getRoomY() ) * 6;
	int y = top + 5 + ( level.getRoomX() + level.getRoomY() ) * 3;
	byte frame = level.roomMarkers[ level.selectedRoom ];
	if ( current )
		frame = 3;
	else if ( level.selectedRoom == highlightedRoom )
		frame = 4;
	g.setClip( x, y, 12, 6 );
	g.drawImage( mapImage, x, y - frame * 6, Graphics.TOP | Graphics.LEFT );
	drawRoomExits( g, x, y );
}

/**
 * Selects each room in turn, then the current room again.
 */
public void drawMap( Graphics g, int x, int y )
{
	for ( int room = 0; room < level.getRoomCount(); room++ )
	{
		level.selectRoom( room, false );
		drawMapRoom( g, room == currentRoom, x, y );
	}
	level.selectRoom( currentRoom, false );
}

/**
 * Redraws only the rooms whose dirty bit is set, drawn at the screen origin.
 */
public void drawDirtyRooms( Graphics g )
{
	for ( int room = 0; room < level.getRoomCount(); room++ )
	{
		if ( ( dirtyRooms & 1 << room ) != 0L )
		{
			if ( room == currentRoom )
			{
				drawMapRoom( g, true, 0, 0 );
			}
			else
			{
				level.selectRoom( room, false );
				drawMapRoom( g, false, 0, 0 );
				level.selectRoom( currentRoom, false );
			}
		}
	}
}

/**
 * Portal numbers start at one; each portal's side gets a small red mark in the room's cell.
 */
public void drawRoomExits( Graphics g, int x, int y )
{
	g.setColor( 0xFF0000 );
	for ( int i = 0; i < level.getPortalCount(); i++ )
	{
		switch ( level.getPortalSide( i + 1 ) )
		{
			case 0:
				g.drawLine( x + 3, y + 1, x + 2, y + 2 );
				g.drawLine( x + 3, y + 2, x + 3, y + 2 );
				break;
			case 1:
				g.drawLine( x + 8, y + 1, x + 9, y + 2 );
				g.drawLine( x + 8, y + 2, x + 8, y + 2 );
				break;
			case 2:
				g.drawLine( x + 3, y + 4, x + 3, y + 4 );
				break;
			case 3:
				g.drawLine( x + 8, y + 4, x + 8, y + 4 );
				break;
			default:
				break;
		}
	}
}

protected void loadHintSprites() throws IOException
{
	hintSprite = Sprite.load( this, 113 );
	backgroundSprite = Sprite.load( this, 64 );
}

/**
 * Bits of parts: 0x20 is the black fill, 0x1 to 0x8 the four background layers, 0x200 the logo and
 * hint, 0x10 the map, 0x400 the inventory, and 0x40, 0x80 and 0x100 go through drawHudParts.
 */
public void drawBackground( Graphics g, int x, int y, int parts )
{
	if ( ( parts & 0x20 ) != 0 )
	{
		g.setClip( 0, 0, screenWidth, screenHeight );
		g.setColor( 0 );
		g.fillRect( 0, 0, screenWidth, screenHeight );
	}
	for ( int layer = 0; layer < 4; layer++ )
	{
		if ( ( layer != 0 || ( parts & 1 ) != 0 ) && ( layer != 1 || ( parts & 2 ) != 0 ) && ( layer != 2 || ( parts & 4 ) != 0 )
			&& ( layer != 3 || ( parts & 8 ) != 0 ) )
		{
			backgroundSprite.setAnimation( layer );
			// Each layer paints every frame of its animation at the same spot.
			for ( int frame = 0; frame < backgroundSprite.getFrameCount(); frame++ )
			{
				backgroundSprite.setFrame( frame );
				backgroundSprite.paintAt( g, x, y );
			}
		}
	}
	if ( ( parts & 0x200 ) != 0 )
		g.drawImage( logoImage, screenWidth - 1, 1, Graphics.TOP | Graphics.RIGHT );
	if ( ( parts & 0x200 ) != 0 )
		drawHint( g );
	if ( ( parts & 0x10 ) != 0 )
		drawMap( g, x, y );
	if ( ( parts & 0x400 ) != 0 )
		drawInventory( g );
	drawHudParts( g, x, y, parts );
}

protected void drawBeam( Graphics g, int x, int y, int beam, int dx )
{
	if ( beamImage != null )
		g.drawImage( beamImage, x - 1, y - 2, Graphics.TOP | Graphics.LEFT );
	drawBeamRay( g, x, y, beam, dx );
}

/**
 * The menu area is the screen below the 34 px title and above the soft key row: with 10 px icons
 * it is 130 - 34 - 8 - 10 - 2 = 76. A failure leaves it at 0.
 */
protected void loadMenuGraphics()
{
	try
	{
		menuFrameSprite = Sprite.load( this, 159 );
		selectIcon = loadImage( 160 );
		backIcon = loadImage( 161 );
		useIcon = loadImage( 162 );
		scrollArrowImage = loadImage( 150 );
		menuAreaHeight = screenHeight - 34 - 8 - selectIcon.getHeight() - 2;
	}
	catch ( Exception e )
	{
	}
}

/**
 * Item lists and entry menus remember their selection for each menu type, and it is restored when
 * they reopen.
 */
public void selectMenu( byte type )
{
	savedSelection = selection;
	switch ( menuMode )
	{
		case 1:
		case 2:
			savedSelections[ menuType ] = savedSelection;
			break;
		default:
			break;
	}
	openMenu( type );
}

/**
 * Counts the rows that fit the area: 76 / 16 gives 4. A title wider than the 104 px clip scrolls.
 */
protected void setMenuTitle( String title, Command right, Command left, byte next, byte previous )
{
	setMenuCommands( title, right, left, next, previous );
	menuTitle = title;
	menuScrollable = rowHeight * menuItems.size() > menuAreaHeight;
	visibleRows = (byte) ( menuAreaHeight / rowHeight );
	titleScrolling = getTextWidth( menuTitle, 2 ) > 104;
	titleScrollMax = getTextWidth( menuTitle, 2 ) - 104;
	titleScrollForward = true;
	titleScroll = 0;
}

/**
 * Header lines and a blank line come first. In mode 3, selection is the first visible line.
 */
protected void setMenuText( String text, String header )
{
	menuItems.removeAllElements();
	if ( header != null )
	{
		wrapText( header, menuItems, 15, screenWidth, 0 );
		menuItems.addElement( "" );
	}
	wrapText( text, menuItems, 15, screenWidth, 0 );
	menuMode = 3;
	rowHeight = getFontHeight( 0 );
	selection = 0;
}

/**
 * Rows are 16 px, and the remembered selection is restored. An empty list, or a remembered
 * selection past its end, falls into the catch with scrolling off.
 */
protected void setMenuItemList( int[] items )
{
	menuItems.removeAllElements();
	for ( int i = 0; i < items.length; i++ )
		menuItems.addElement( new Integer( items[ i ] ) );
	rowHeight = getFontHeight( 0 ) + 4;
	menuMode = 2;
	firstRow = 0;
	selection = savedSelections[ menuType ];
	try
	{
		String text = getText( getItemValue( ( (Integer) menuItems.elementAt( selection ) ).intValue(), 1 ) );
		itemScrolling = getTextWidth( text, 0 ) > menuTextWidth;
		itemScrollMax = getTextWidth( text, 0 ) - menuTextWidth;
		itemScrollForward = true;
		itemScroll = 0;
	}
	catch ( Exception e )
	{
		itemScrolling = false;
		itemScroll = 0;
	}
}

/**
 * Rows share the area evenly but are at least the bold font's height plus 2.
 */
protected void setMenuEntries( int[] ids, byte[] targets )
{
	prepareMenuItems( ids, targets );
	menuItems.removeAllElements();
	for ( int i = 0; i < ids.length; i++ )
		menuItems.addElement( getText( ids[ i ] ) );
	rowHeight = menuAreaHeight / menuItems.size();
	rowHeight = Math.max( rowHeight, getFontHeight( 3 ) + 2 );
	menuMode = 1;
	selection = savedSelections[ menuType ];
}

/**
 * Draws the background, all frames of the frame sprite, the shadowed title, the mode's content,
 * the scroll arrows, the popup, the separator and the soft keys.
 */
protected void drawMenu( Graphics g )
{
	g.setClip( 0, 0, screenWidth, screenHeight );
	g.setColor( 8096858 );
	g.fillRect( 0, 0, screenWidth, screenHeight );
	int animations = menuFrameSprite.getAnimationCount();
	for ( int i = 0; i < animations; i++ )
	{
		menuFrameSprite.setAnimation( i );
		int frames = menuFrameSprite.getFrameCount();
		for ( int f = 0; f < frames; f++ )
		{
			menuFrameSprite.setFrame( f );
			menuFrameSprite.paint( g );
		}
	}
	g.setClip( 11, 0, 104, screenHeight );
	// The title is centred but never left of the 11 px clip edge.
	int titleX = Math.max( 11, screenWidth - getTextWidth( menuTitle, 2 ) >> 1 );
	g.setFont( largeFont );
	g.setColor( 7044203 );
	g.drawString( menuTitle, titleX - titleScroll - 1, 7, Graphics.TOP | Graphics.LEFT );
	g.setColor( 13298634 );
	g.drawString( menuTitle, titleX - titleScroll, 8, Graphics.TOP | Graphics.LEFT );
	g.setClip( 8, 34, screenWidth - 16, screenHeight - 34 - 8 - selectIcon.getHeight() - 2 );
	showUpArrow = false;
	showDownArrow = false;
	switch ( menuMode )
	{
		case 1:
			drawMenuEntries( g );
			break;
		case 2:
			drawMenuItemList( g );
			break;
		case 3:
			drawMenuText( g );
			break;
		default:
			break;
	}
	if ( showUpArrow )
	{
		g.setClip( 107, 35, 11, 6 );
		g.drawImage( scrollArrowImage, 107, 35, Graphics.TOP | Graphics.LEFT );
	}
	if ( showDownArrow )
	{
		g.setClip( 107, 90, 11, 6 );
		g.drawImage( scrollArrowImage, 107, 84, Graphics.TOP | Graphics.LEFT );
	}
	drawPopup( g );
	g.setClip( 0, 0, screenWidth, screenHeight );
	g.setColor( 13298634 );
	g.drawLine( 8, screenHeight - 8 - selectIcon.getHeight() - 2, screenWidth - 8, screenHeight - 8 - selectIcon.getHeight() - 2 );
	g.setFont( smallFont );
	if ( leftCommand != null )
		drawSoftKey( g, leftCommand, true );
	if ( rightCommand != null )
		drawSoftKey( g, rightCommand, false );
}

/**
 * Shows for five seconds. The margin leaves a 120 px line, matching the box in drawPopup: on a 176
 * px screen the margin is 28.
 */
protected void showPopup( String text )
{
	popupTimer = 5000;
	wrapText( text, popupLines, screenWidth - 120 >> 1, screenWidth, 0 );
}

protected void clearPopup()
{
	popupLines.removeAllElements();
}

/**
 * The box is lines + 2 font rows high and 120 px wide, at y 50.
 */
protected void drawPopup( Graphics g )
{
	if ( popupLines.size() > 0 )
	{
		int boxHeight = ( popupLines.size() + 2 ) * getFontHeight( 0 );
		int boxWidth = 120;
		int x = screenWidth - 120 >> 1;
		int y = 50;
		g.setClip( 0, 0, screenWidth, screenHeight );
		g.setColor( 8096858 );
		g.fillRect( x, y, boxWidth, boxHeight );
		g.setColor( 0 );
		g.drawRect( x, y, boxWidth, boxHeight );
		int size = popupLines.size();
		int offset = 0;
		for ( int i = 0; i < size; i++ )
		{
			offset += getFontHeight( 0 );
			g.setClip( 0, 0, screenWidth, screenHeight );
			drawText( g, (String) popupLines.elementAt( i ), x + 4, y + offset );
		}
	}
}

/**
 * Only back, select and use have icons; other commands draw nothing.
 */
protected void drawSoftKey( Graphics g, Command command, boolean left )
{
	Image icon;
	if ( command == backCommand )
	{
		icon = backIcon;
	}
	else if ( command == selectCommand )
	{
		icon = selectIcon;
	}
	else
	{
		if ( command != useCommand )
			return;
		icon = useIcon;
	}
	if ( left )
		g.drawImage( icon, 8, screenHeight - 8, Graphics.BOTTOM | Graphics.LEFT );
	else
		g.drawImage( icon, screenWidth - 8, screenHeight - 8, Graphics.BOTTOM | Graphics.RIGHT );
}

/**
 * Each baseline is at the middle of its row. The two halves of the row are added separately, so a
 * 17 px row adds 8 and then 9.
 */
private void drawMenuEntries( Graphics g )
{
	int x = 18;
	int y = 34;
	g.setColor( 13298634 );
	g.setFont( boldFont );
	int size = menuItems.size();
	for ( int i = 0; i < size; i++ )
	{
		int center = y + ( rowHeight >> 1 );
		g.drawString( (String) menuItems.elementAt( i ), x, center, Graphics.BASELINE | Graphics.LEFT );
		if ( selection == i )
			g.drawRoundRect( 12, center - getFontHeight( 3 ) - 2, menuTextWidth, getFontHeight( 3 ) + 6, 8, 8 );
		y = center + ( rowHeight - ( rowHeight >> 1 ) );
	}
}

/**
 * Draws the rows from firstRow; the selected row scrolls sideways and gets a rounded box. Items
 * not yet viewed are drawn twice, one pixel apart, so they look bold.
 */
private void drawMenuItemList( Graphics g )
{
	int x = 18;
	int y = 34;
	g.setColor( 13298634 );
	int last = firstRow + visibleRows;
	int end = Math.min( menuItems.size(), last );
	g.setClip( 12, y, menuTextWidth + 1, screenHeight );
	saveClip( g );
	if ( firstRow > 0 )
		showUpArrow = true;
	if ( end < menuItems.size() )
		showDownArrow = true;
	for ( int row = firstRow; row < end; row++ )
	{
		y += rowHeight;
		int item = ( (Integer) menuItems.elementAt( row ) ).intValue();
		if ( selection == row )
		{
			restoreClip( g );
			drawText( g, getText( getItemValue( item, 1 ) ), x - itemScroll, y - 12 + 2 );
			if ( getItemValue( item, 7 ) == 1 )
			{
				restoreClip( g );
				drawText( g, getText( getItemValue( item, 1 ) ), x - itemScroll + 1, y - 12 + 3 );
			}
			restoreClip( g );
			g.drawRoundRect( 12, y - getFontHeight( 0 ) - 2, menuTextWidth, getFontHeight( 0 ) + 4, 8, 8 );
		}
		else
		{
			restoreClip( g );
			drawText( g, getText( getItemValue( item, 1 ) ), x, y - 12 + 2 );
			if ( getItemValue( item, 7 ) == 1 )
			{
				restoreClip( g );
				drawText( g, getText( getItemValue( item, 1 ) ), x + 1, y - 12 + 3 );
			}
		}
	}
}

/**
 * selection is the first line shown, and lines stop at the height of the area.
 */
private void drawMenuText( Graphics g )
{
	int x = 10;
	int y = 34;
	int offset = 0;
	int end = Math.min( selection + visibleRows, menuItems.size() );
	showUpArrow = selection > 0;
	showDownArrow = end < menuItems.size();
	saveClip( g );
	for ( int row = selection; row < end; row++ )
	{
		offset += getFontHeight( 0 );
		if ( offset >= menuAreaHeight )
			break;
		restoreClip( g );
		drawText( g, (String) menuItems.elementAt( row ), x, y + offset - getFontHeight( 0 ) );
	}
}

/**
 * Runs on the event thread. On the exit screen any key quits, and in the item menu keys go to
 * handleMenuKey first.
 */
public void onKeyPressed( long keys )
{
	if ( getState() == 9 )
	{
		exit();
		return;
	}
	if ( gameState == 2 && handleMenuKey( keys ) )
		return;
	handleGameKey( keys );
}

/**
 * Key bit 9 cycles the player's speed.
 */
protected boolean handleGameKeyPress( long keys )
{
	if ( ( keys & 0x200L ) > 0L )
	{
		player.cycleSpeed();
		return true;
	}
	return handlePlayerKey( keys );
}

/**
 * Soft keys only record pendingCommand, which updateMenu runs on the game thread. Up and down set
 * selectionStep, bit 3 closes the menu, and bit 1 is swallowed.
 */
protected boolean handleMenuKey( long keys )
{
	if ( ( keys & 0x4000L ) > 0L )
	{
		pendingCommand = rightCommand;
		return true;
	}
	if ( ( keys & 0x8000L ) > 0L || ( keys & 0x10L ) > 0L )
	{
		pendingCommand = leftCommand;
		return true;
	}
	if ( ( keys & 0x40000L ) > 0L || ( keys & 4L ) > 0L )
	{
		selectionStep = -1;
		return true;
	}
	if ( ( keys & 0x80000L ) > 0L || ( keys & 0x100L ) > 0L )
	{
		selectionStep = 1;
		return true;
	}
	if ( ( keys & 8L ) > 0L )
	{
		clearPopup();
		setGameState( 1 );
		return true;
	}
	if ( ( keys & 2L ) > 0L )
		return true;
	return false;
}

/**
 * Held up or down keys move the selection every frame, about 14 rows a second at 14 fps.
 */
protected void updateMenu( long t )
{
	if ( pendingCommand != null )
	{
		Command command = pendingCommand;
		pendingCommand = null;
		// commandAction with no displayable reaches handleDialogCommand through dispatchCommand.
		commandAction( command, null );
	}
	long keys = getKeysHeld();
	if ( ( keys & 4L ) > 0L || ( keys & 0x40000L ) > 0L )
		selectionStep = -1;
	else if ( ( keys & 0x100L ) > 0L || ( keys & 0x80000L ) > 0L )
		selectionStep = 1;
	if ( selectionStep != 0 )
	{
		selection += selectionStep;
		// Clamped to the list; an empty list gives 0.
		selection = (byte) Math.max( 0, Math.min( menuItems.size() - 1, selection ) );
		selectionStep = 0;
		if ( menuItems.size() > 0 )
		{
			String text;
			switch ( menuMode )
			{
				case 2:
					text = getText( getItemValue( ( (Integer) menuItems.elementAt( selection ) ).intValue(), 1 ) );
					break;
				default:
					text = (String) menuItems.elementAt( selection );
					break;
			}
			itemScrolling = getTextWidth( text, 0 ) > menuTextWidth;
			itemScrollMax = getTextWidth( text, 0 ) - menuTextWidth;
			itemScrollForward = true;
			itemScroll = 0;
		}
	}
	// The title scrolls 1 px per 50 ms and turns around 10 px beyond each end.
	if ( titleScrolling )
	{
		titleScrollTimer = (int) ( titleScrollTimer + t );
		int step = titleScrollTimer / 50;
		titleScrollTimer %= 50;
		if ( titleScroll >= titleScrollMax + 10 )
			titleScrollForward = false;
		else if ( titleScroll <= -10 )
			titleScrollForward = true;
		if ( titleScrollForward )
			titleScroll += step;
		else
			titleScroll -= step;
	}
	switch ( menuMode )
	{
		case 2:
			updateMenuScroll( t );
			break;
		case 3:
			// Text mode keeps the last page full.
			selection = Math.max( 0, Math.min( selection, menuItems.size() - visibleRows ) );
			break;
		default:
			break;
	}
	// When the popup closes, the menu closes too.
	if ( popupTimer != -99 && ( popupTimer = (int) ( popupTimer - t ) ) <= 0 )
	{
		popupTimer = -99;
		clearPopup();
		setGameState( 1 );
	}
}

/**
 * firstRow follows the selection by one row per frame and stays within the list.
 */
private void updateMenuScroll( long t )
{
	if ( itemScrolling )
	{
		itemScrollTimer = (int) ( itemScrollTimer + t );
		int step = itemScrollTimer / 50;
		itemScrollTimer %= 50;
		if ( itemScroll >= itemScrollMax + 10 )
			itemScrollForward = false;
		else if ( itemScroll <= -10 )
			itemScrollForward = true;
		if ( itemScrollForward )
			itemScroll += step;
		else
			itemScroll -= step;
	}
	if ( selection >= firstRow + visibleRows - 1 )
		firstRow++;
	else if ( selection <= firstRow )
		firstRow--;
	firstRow = (byte) Math.max( 0, Math.min( firstRow, menuItems.size() - visibleRows ) );
}

private void clearMessages()
{
	for ( int i = 0; i < 4; i++ )
	{
		messageIds[ i ] = -99;
		messageTimer[ i ] = 0;
	}
}

/**
 * Wraps the text with 15 px margins, with text 359 in front when asked. Characters then appear
 * every 100 ms, and the ticker hides 3 s after the last one.
 */
public void showTicker( int textId, boolean withPrefix )
{
	tickerLines.removeAllElements();
	String text = getText( textId );
	if ( withPrefix )
		text = getText( 359 ) + text;
	wrapText( text, tickerLines, 15, screenWidth, 1 );
	tickerTimeout = 3000;
	tickerVisible = true;
	if ( tickerLines.size() <= 0 )
		return;
	tickerChars = 0;
	tickerLineIndex = 0;
	tickerCharTimer = 100;
	tickerLine = (String) tickerLines.elementAt( 0 );
	tickerTyping = true;
}

/**
 * While typing, finished lines move up and the next line begins; after the last line, the timeout
 * counts down.
 */
private void updateTicker( long t )
{
	if ( tickerTyping && tickerLine != null )
	{
		tickerCharTimer = (int) ( tickerCharTimer - t );
		if ( tickerCharTimer <= 0 )
		{
			tickerCharTimer += 100;
			tickerChars++;
			if ( tickerChars >= tickerLine.length() )
			{
				if ( tickerLineIndex >= tickerLines.size() - 1 )
				{
					tickerTyping = false;
					tickerTimeout = 3000;
					tickerChars = tickerLine.length();
				}
				else
				{
					tickerChars = 0;
					tickerLineIndex++;
					tickerLine = (String) tickerLines.elementAt( tickerLineIndex );
				}
			}
		}
		return;
	}
	if ( tickerVisible )
	{
		tickerTimeout = (int) ( tickerTimeout - t );
		if ( tickerTimeout < 0 )
			hideTicker();
	}
}

protected void hideTicker()
{
	tickerVisible = false;
	tickerLines.removeAllElements();
}

/**
 * The current line sits at baseline 92, with earlier lines stacked above it.
 */
protected void drawTicker( Graphics g )
{
	if ( tickerVisible && tickerLine != null )
	{
		g.setClip( 0, 0, screenWidth, screenHeight );
		if ( tickerLineIndex > 0 )
		{
			for ( int i = 0; i < tickerLineIndex; i++ )
				drawShadowText( g, (String) tickerLines.elementAt( i ), 92 - ( tickerLineIndex - i ) * getFontHeight( 1 ) );
		}
		drawShadowText( g, tickerLine.substring( 0, tickerChars ), 92 );
	}
}

protected void drawShadowText( Graphics g, String text, int y )
{
	g.setFont( smallFont );
	g.setColor( 0 );
	g.drawString( text, 16, y + 1, Graphics.BASELINE | Graphics.LEFT );
	g.setColor( 0xFFFFFF );
	g.drawString( text, 15, y, Graphics.BASELINE | Graphics.LEFT );
}

/**
 * The front slot sits at x 14, the next at 2 and the last at 26.
 */
protected void loadInventory()
{
	try
	{
		smallItemsImage = loadImage( 62 );
		largeItemsImage = loadImage( 63 );
	}
	catch ( Exception e )
	{
	}
	resetInventory();
	for ( int i = 0; i < 3; i++ )
	{
		switch ( inventoryOrder[ i ] )
		{
			case 1:
				inventoryX[ i ] = 14;
				break;
			case 2:
				inventoryX[ i ] = 2;
				break;
			case 3:
				inventoryX[ i ] = 26;
				break;
			default:
				break;
		}
	}
}

public int pickUpItem( int item )
{
	int slot = addToInventory( item );
	// an item that isn't added leaves the last added slot as it was
	if ( slot != -99 )
		lastInventorySlot = (byte) slot;
	return slot;
}

/**
 * Shrinks every item to the small size (0x10) for the turn.
 */
protected void startInventoryRotation()
{
	for ( int i = 0; i < 3; i++ )
	{
		if ( inventory[ i ] != -99 )
		{
			inventory[ i ] &= ~0x20;
			inventory[ i ] |= 0x10;
		}
	}
	inventoryRotating = true;
}

/**
 * Turns the three slots until the last filled slot is in front.
 */
protected void updateInventory( long t )
{
	int front = -99;
	for ( int i = 0; i < 3; i++ )
	{
		switch ( inventoryOrder[ i ] )
		{
			case 1:
				front = i;
				break;
			default:
				break;
		}
	}
	if ( !inventoryRotating )
	{
		// Rotation starts whenever the last added slot isn't in front; -99 means none was added yet.
		if ( lastInventorySlot != -99 && lastInventorySlot != front )
			startInventoryRotation();
		return;
	}
	// Per frame the front slot moves left 2 px, order 2 moves right 4 px and order 3 moves left 2
	// px. After six frames, slots starting at 14, 2 and 26 reach 2, 26 and 14; the orders then
	// rotate 1 to 2, 2 to 3 and 3 to 1, and the new front grows to size 0x20.
	for ( int i = 0; i < 3; i++ )
	{
		switch ( inventoryOrder[ i ] )
		{
			case 1:
				inventoryX[ i ] -= 2;
				front = i;
				break;
			case 2:
				inventoryX[ i ] += 4;
				break;
			case 3:
				inventoryX[ i ] -= 2;
				break;
			default:
				break;
		}
	}
	if ( inventoryX[ front ] <= 2 )
	{
		for ( int i = 0; i < 3; i++ )
		{
			switch ( inventoryOrder[ i ] )
			{
				case 1:
					inventoryOrder[ i ] = 2;
					break;
				case 2:
					inventoryOrder[ i ] = 3;
					break;
				case 3:
					inventoryOrder[ i ] = 1;
					if ( inventory[ i ] == -99 )
						break;
					inventory[ i ] &= ~0x10;
					inventory[ i ] |= 0x20;
					break;
				default:
					break;
			}
		}
		inventoryRotating = false;
	}
}

/**
 * Drawn in order 2, then 3, then the front slot last, so the front item overlaps the others.
 */
protected void drawInventory( Graphics g )
{
	g.setClip( 0, 0, screenWidth, screenHeight );
	g.setColor( 13421772 );
	g.fillArc( 2, getHeight() - 36, 24, 16, 0, 360 );
	g.setColor( 0 );
	g.fillArc( 3, getHeight() - 36 + 1, 22, 14, 0, 360 );
	// draw back to front
	int order = 2;
	for ( int i = 0; i < 3; i++ )
	{
		for ( int slot = 0; slot < 3; slot++ )
		{
			if ( inventory[ slot ] != -99 && inventoryOrder[ slot ] == order )
			{
				drawInventoryItem( g, inventory[ slot ], inventoryX[ slot ], screenHeight - 30 );
				break;
			}
		}
		if ( ++order > 3 )
			order = 1;
	}
}

/**
 * Kinds 1 to 4 fall through to frames 0 to 3. Small items are 3 by 8 px cells and large ones 4 by
 * 12 px cells, cut from a strip.
 */
protected void drawInventoryItem( Graphics g, int item, int x, int y )
{
	int size = item & 0xf0;
	int kind = item & 0xf;
	int frame = 0;
	g.setClip( 0, 0, screenWidth, screenHeight );
	switch ( kind )
	{
		case 4:
			frame++;
		case 3:
			frame++;
		case 2:
			frame++;
		case 1:
			if ( size == 16 )
			{
				x--;
				y -= 4;
				g.setClip( x, y, 3, 8 );
				g.drawImage( smallItemsImage, x - frame * 3, y, Graphics.TOP | Graphics.LEFT );
			}
			else
			{
				x -= 2;
				y -= 6;
				g.setClip( x, y, 4, 12 );
				g.drawImage( largeItemsImage, x - frame * 4, y, Graphics.TOP | Graphics.LEFT );
			}
			break;
		default:
			break;
	}
}

/**
 * Panels: state 4 starts closed (offset half the screen) and opens, state 5 starts open and
 * closes, and state 6 holds them closed.
 */
protected void onEnterGameState( int i )
{
	switch ( i )
	{
		case 2:
			popupTimer = -99;
			break;
		case 4:
			transitionOffset = screenHeight >> 1;
			transitionSpeed = 0;
			transition = 1;
			break;
		case 5:
			transitionOffset = 0;
			transitionSpeed = 0;
			transition = 2;
			break;
		case 6:
			transitionOffset = screenHeight >> 1;
			transition = 3;
			break;
		case 7:
			break;
		default:
			onGameState( i );
			break;
	}
}

protected void onLeaveGameState( int i )
{
	switch ( i )
	{
		case 4:
			// Leaving the opening shows the level's intro text 360 + nextLevel, with prefix text
			// 359 for level 0 while fullRestart is set.
			showTicker( 360 + nextLevel, nextLevel == 0 && fullRestart );
			// no break
		case 5:
		case 6:
			transition = 0;
			break;
		default:
			onGameState( i );
			break;
	}
}

/**
 * The speed grows by one each frame, so the panels accelerate; they cover 65 px in about a dozen
 * frames.
 */
protected void updateTransition( long t )
{
	transitionSpeed++;
	switch ( transition )
	{
		case 1:
			if ( transitionOffset <= 0 )
			{
				transitionOffset = 0;
				setGameState( 1 );
				break;
			}
			transitionOffset -= transitionSpeed;
			break;
		case 2:
			if ( transitionOffset >= screenHeight >> 1 )
			{
				transitionOffset = screenHeight >> 1;
				setGameState( 6 );
				break;
			}
			transitionOffset += transitionSpeed;
			break;
		default:
			break;
	}
}

protected void drawTransition( Graphics g )
{
	// Parts 460 draw layers 2 and 3 and the three HUD bars shifted up by the offset, and parts 3
	// draw layers 0 and 1 shifted down by it.
	drawBackground( g, 0, -transitionOffset, 460 );
	g.setClip( 0, 0, screenWidth, screenHeight );
	g.drawImage( bottomPanelImage, 0, screenHeight - transitionOffset, Graphics.TOP | Graphics.LEFT );
	drawBackground( g, 0, transitionOffset, 3 );
	g.setClip( 0, 0, screenWidth, screenHeight );
	g.drawImage( topPanelImage, 0, transitionOffset, Graphics.BOTTOM | Graphics.LEFT );
}

/**
 * Type 0 is the loading text, 1 the exit text and 2 the end text (text 240 + type), centred with a
 * shadow below y 100. The background image is loaded on the first call and shown from the next
 * one.
 */
protected void drawMessageScreen( Graphics g, int type )
{
	if ( wrappedLines == null )
		wrappedLines = new Vector();
	g.setFont( smallFont );
	int y = 100 + getFontHeight( 1 ) + 3;
	if ( messageBackground == null )
	{
		try
		{
			messageBackground = loadImage( 0 );
		}
		catch ( Exception e )
		{
		}
	}
	else
	{
		g.setClip( 0, 0, screenWidth, screenHeight );
		g.drawImage( messageBackground, 0, 0, Graphics.TOP | Graphics.LEFT );
	}
	int textId = 240 + type;
	if ( type == 2 )
	{
		g.setFont( largeFont );
		y = 100 + getFontHeight( 2 ) + 15;
	}
	wrappedLines.removeAllElements();
	wrapText( getText( textId ), wrappedLines, 10, screenWidth, 1 );
	g.setClip( 0, 100, screenWidth, screenHeight - 100 );
	g.setColor( 0 );
	g.fillRect( 0, 100, screenWidth, screenHeight - 100 );
	for ( int i = 0; i < wrappedLines.size(); i++ )
	{
		String line = (String) wrappedLines.elementAt( i );
		g.setColor( 1118481 );
		g.drawString( line, ( screenWidth >> 1 ) + 1, y + 1, Graphics.HCENTER | Graphics.BASELINE );
		g.setColor( 0xFFFFFF );
		g.drawString( line, screenWidth >> 1, y, Graphics.HCENTER | Graphics.BASELINE );
		y += getFontHeight( 1 );
	}
}

/**
 * The level bounces between 0 and 204 in steps of 48 (0, 48, 96, 144, 192, 204, then back down)
 * and tints the red lines paler.
 */
protected void updateAlarm( long t )
{
	if ( !alarmActive )
		return;
	if ( alarmLevel >= 204 )
		alarmRising = false;
	else if ( alarmLevel <= 0 )
		alarmRising = true;
	if ( alarmRising )
		alarmLevel += 48;
	else
		alarmLevel -= 48;
	alarmLevel = Math.max( Math.min( alarmLevel, 204 ), 0 );
	alarmColor = 0xFF0000 | alarmLevel << 8 & 0xFF00 | alarmLevel & 0xFF;
}

/**
 * Blinks the room on the map for 10 seconds.
 */
public void highlightRoom( int room )
{
	if ( room == -99 )
		return;
	onRoomHighlighted( room );
	highlightedRoom = (byte) room;
	roomBlinkTime = 10000L;
	roomBlinking = true;
	blinkRoom = highlightedRoom;
}

/**
 * Toggles every 500 ms and ends once roomBlinkTime runs out.
 */
protected void updateRoomBlink( long t )
{
	if ( !roomBlinking )
		return;
	if ( blinkRoom == -99 )
		return;
	if ( ( roomBlinkTime -= t ) < 0L )
	{
		highlightedRoom = -99;
		blinkRoom = -99;
		roomBlinking = false;
		roomBlinkChanged = true;
		roomBlinkOn = true;
	}
	if ( ( roomBlinkTimer += t ) > 500L )
	{
		roomBlinkTimer = 0L;
		roomBlinkOn = !roomBlinkOn;
		roomBlinkChanged = true;
	}
}

/**
 * The HUD is repainted every frame outside transitions, and the blinking room is redrawn only when
 * its phase has changed.
 */
protected void drawHudOverlay( Graphics g )
{
	if ( transition != 0 )
		return;
	paintHud( g );
	if ( blinkRoom != -99 && roomBlinkChanged )
	{
		roomBlinkChanged = false;
		if ( roomBlinkOn )
			highlightedRoom = blinkRoom;
		else
			highlightedRoom = -99;
		level.selectRoom( blinkRoom, false );
		drawMapRoom( g, false, 0, 0 );
		level.selectRoom( currentRoom, false );
	}
}

/**
 * Dirty map rooms are drawn first, then cleared.
 */
protected void drawLevelScreen( Graphics g )
{
	if ( dirtyRooms != 0L )
	{
		drawDirtyRooms( g );
		dirtyRooms = 0L;
	}
	paintLevel( g );
	drawShots( g );
	drawTicker( g );
}

/**
 * Each shot is a 6 by 3 px red line, starting at its tile's screen point plus (10, -21) plus its
 * offset.
 */
private final void drawShots( Graphics g )
{
	for ( int i = 0; i < 10; i++ )
	{
		if ( shotDirection[ i ] != -99 )
		{
			int dx = 0;
			int dy = 0;
			switch ( shotDirection[ i ] )
			{
				case 1:
					dx += 6;
					dy -= 3;
					break;
				case 2:
					dx -= 6;
					dy += 3;
					break;
				case 3:
					dx += 6;
					dy += 3;
					break;
				default:
					dx -= 6;
					dy -= 3;
					break;
			}
			level.toScreen( shotTileX[ i ], shotTileY[ i ], shotPosition );
			shotPosition[ 0 ] += 10;
			shotPosition[ 1 ] -= 21;
			g.setColor( 0xFF0000 );
			g.setClip( 0, 0, screenWidth, screenHeight );
			g.drawLine( shotPosition[ 0 ] + shotX[ i ], shotPosition[ 1 ] + shotY[ i ], shotPosition[ 0 ] + shotX[ i ] + dx, shotPosition[ 1 ] + shotY[ i ] + dy );
		}
	}
}

private final void clearShots()
{
	for ( int i = 0; i < 10; i++ )
		shotDirection[ i ] = -99;
}

/**
 * When none of the ten slots is free, the shot is dropped.
 */
protected final void fireShot( int x, int y, int direction, int owner )
{
	for ( int i = 0; i < 10; i++ )
	{
		if ( shotDirection[ i ] == -99 )
		{
			shotDirection[ i ] = (byte) direction;
			shotTileX[ i ] = (byte) x;
			shotTileY[ i ] = (byte) y;
			shotX[ i ] = 0;
			shotY[ i ] = 0;
			shotOwner[ i ] = (short) owner;
			return;
		}
	}
}

/**
 * Takes the first free slot of four, and returns -99 when all are full or the same text is already
 * shown. x is clamped so the text fits: centred, but at least half the text's width from each
 * edge.
 */
public int showMessage( int textId )
{
	int slot = -99;
	int centerX = screenWidth >> 1;
	int centerY = screenHeight >> 1;
	int i = 0;
	while ( i < 4 )
	{
		if ( messageIds[ i ] != -99 )
		{
			i++;
			continue;
		}
		// the same message is not shown twice
		for ( int k = 0; k < 4; k++ )
		{
			if ( messageIds[ k ] == textId )
				return -99;
		}
		messageTimer[ i ] = 0;
		messageIds[ i ] = (short) textId;
		slot = i;
		break;
	}
	if ( slot != -99 )
	{
		int textWidth = getTextWidth( getText( messageIds[ slot ] ), 1 );
		messageX[ slot ] = (short) Math.max( Math.min( screenWidth - ( textWidth >> 1 ), centerX ), textWidth >> 1 );
		messageY[ slot ] = (short) centerY;
		messageTimer[ slot ] = 0;
		messageOffset[ slot ] = 0;
		messageSpeed[ slot ] = 5;
	}
	return slot;
}

/**
 * The left-handed option also remaps the movement keys.
 */
public void changeOption( int index, boolean value )
{
	if ( index == leftHandedOption )
		setLeftHanded( value );
	updateOption( index, value );
}

/**
 * Swaps which direction each group of movement keys requests.
 */
public void setLeftHanded( boolean leftHanded )
{
	if ( !leftHanded )
	{
		upDirection = 1;
		rightDirection = 3;
		downDirection = 2;
		leftDirection = 0;
	}
	else
	{
		upDirection = 0;
		rightDirection = 1;
		downDirection = 3;
		leftDirection = 2;
	}
}

/**
 * Each direction accepts two key bits: 0x40004 up, 0x20040 right, 0x10010 left and 0x80100 down.
 */
protected boolean handleMoveKey( long keys )
{
	if ( ( 0x40004L & keys ) != 0L )
	{
		requestedMove = upDirection;
		return true;
	}
	if ( ( 0x20040L & keys ) != 0L )
	{
		requestedMove = rightDirection;
		return true;
	}
	if ( ( 0x10010L & keys ) != 0L )
	{
		requestedMove = leftDirection;
		return true;
	}
	if ( ( 0x80100L & keys ) != 0L )
	{
		requestedMove = downDirection;
		return true;
	}
	return false;
}

/**
 * After one second a message slides right, speeding up by 2 each frame, so its offsets run 5, 12,
 * 21 and so on; it is freed once it passes the screen width.
 */
protected void updateMessages( long t )
{
	for ( int i = 0; i < 4; i++ )
	{
		if ( messageIds[ i ] != -99 )
		{
			messageTimer[ i ] = (short) ( messageTimer[ i ] + t );
			if ( messageTimer[ i ] >= 1000 )
			{
				messageOffset[ i ] += messageSpeed[ i ];
				if ( Math.abs( messageOffset[ i ] ) > messageSpeed[ i ] / 10 )
					messageSpeed[ i ] += 2;
			}
			if ( messageOffset[ i ] >= screenWidth )
				messageIds[ i ] = -99;
		}
	}
}

protected void drawMessages( Graphics g )
{
	g.setClip( 0, 0, screenWidth, screenHeight );
	g.setFont( smallFont );
	for ( int i = 0; i < 4; i++ )
	{
		if ( messageIds[ i ] != -99 )
		{
			String text = getText( messageIds[ i ] );
			g.setColor( 0 );
			g.drawString( text, messageX[ i ] + messageOffset[ i ] + 1, messageY[ i ] + 1, Graphics.BOTTOM | Graphics.HCENTER );
			g.setColor( 0xFFFFFF );
			g.drawString( text, messageX[ i ] + messageOffset[ i ], messageY[ i ], Graphics.BOTTOM | Graphics.HCENTER );
		}
	}
}

/**
 * Draws five short diagonal strokes on the tile. The switch's direction picks which edge, and each
 * stroke moves one pixel sideways and, on every second stroke, one pixel up or down.
 */
protected boolean drawWire( Graphics g, int xr, int yr, int x, int y )
{
	if ( setWireColor( g, xr, yr, x, y ) )
	{
		int sw = level.getSwitchAt( xr, yr );
		int direction = level.getSwitchDirection( sw );
		for ( int i = 0; i < 5; i++ )
		{
			switch ( direction )
			{
				case 0:
					g.drawLine( x, y - 5, x + 10, y - 10 );
					x++;
					y += i % 2 == 1 ? 1 : 0;
					break;
				case 1:
					g.drawLine( x + 10, y - 10, x + 20, y - 5 );
					x--;
					y += i % 2 == 1 ? 1 : 0;
					break;
				case 2:
					g.drawLine( x, y - 5, x + 10, y );
					x++;
					y -= i % 2 == 1 ? 1 : 0;
					break;
				case 3:
					g.drawLine( x + 10, y, x + 20, y - 5 );
					x--;
					y -= i % 2 == 1 ? 1 : 0;
					break;
				default:
					break;
			}
		}
		return true;
	}
	return false;
}

/**
 * Reads the bytes as unsigned values from 0 to 255.
 */
public void loadSqrtTable()
{
	byte[] b = GameApp.loadResource( 4 );
	sqrtTable = new short[ b.length ];
	for ( int i = 0; i < b.length; i++ )
		sqrtTable[ i ] = (short) ( b[ i ] + ( b[ i ] < 0 ? 256 : 0 ) );
}

// integer square root using a lookup table and Newton steps
public long sqrt( long l )
{
	// Each range shifts l right so the table index stays within 0..255, and scales the looked-up
	// value back by half that shift, since sqrt(4n) = 2 * sqrt(n). Below 256 the table value is
	// used directly. Other ranges are refined by a final check, with one Newton step from 65536
	// and two from 16777216. Inputs from 4294836225 = 65535 * 65535 upward return 65535.
	if ( l >= 65536L )
	{
		if ( l >= 16777216L )
		{
			long l1;
			if ( l >= 268435456L )
			{
				if ( l >= 1073741824L )
				{
					if ( l >= 4294836225L )
						return 65535L;
					l1 = sqrtTable[ (int) ( l >> 24 ) ] << 8;
				}
				else
				{
					l1 = sqrtTable[ (int) ( l >> 22 ) ] << 7;
				}
			}
			else if ( l >= 67108864L )
			{
				l1 = sqrtTable[ (int) ( l >> 20 ) ] << 6;
			}
			else
			{
				l1 = sqrtTable[ (int) ( l >> 18 ) ] << 5;
			}
			long l2 = ( l1 + 1L + l / l1 ) / 2L;
			long l3 = ( l2 + 1L + l / l2 ) / 2L;
			if ( l3 * l3 > l )
				l3 -= 1L;
			return l3;
		}
		long l1;
		if ( l >= 1048576L )
		{
			if ( l >= 4194304L )
				l1 = sqrtTable[ (int) ( l >> 16 ) ] << 4;
			else
				l1 = sqrtTable[ (int) ( l >> 14 ) ] << 3;
		}
		else if ( l >= 262144L )
		{
			l1 = sqrtTable[ (int) ( l >> 12 ) ] << 2;
		}
		else
		{
			l1 = sqrtTable[ (int) ( l >> 10 ) ] << 1;
		}
		long l2 = ( l1 + 1L + l / l1 ) / 2L;
		if ( l2 * l2 > l )
			l2 -= 1L;
		return l2;
	}
	if ( l >= 256L )
	{
		long l1;
		if ( l >= 4096L )
		{
			if ( l >= 16384L )
				l1 = ( sqrtTable[ (int) ( l >> 8 ) ] >> 0 ) + 1;
			else
				l1 = ( sqrtTable[ (int) ( l >> 6 ) ] >> 1 ) + 1;
		}
		else if ( l >= 1024L )
		{
			l1 = ( sqrtTable[ (int) ( l >> 4 ) ] >> 2 ) + 1;
		}
		else
		{
			l1 = ( sqrtTable[ (int) ( l >> 2 ) ] >> 3 ) + 1;
		}
		if ( l1 * l1 > l )
			l1 -= 1L;
		return l1;
	}
	return sqrtTable[ (int) l ] >> 4;
}

/**
 * Nine topics, with titles 300 to 308 and pages 320 to 328.
 */
private void createHelp()
{
	helpList = new List( getText( 404 ), List.IMPLICIT );
	for ( int i = 0; i < 9; i++ )
		helpList.append( getText( 300 + i ), null );
	helpList.addCommand( backCommand );
	helpList.addCommand( selectCommand );
	helpList.setCommandListener( this );
	helpForm = new Form( "" );
	helpForm.addCommand( selectCommand );
	helpForm.addCommand( backCommand );
	helpForm.setCommandListener( this );
}

/**
 * Sets the form's title to the topic and appends the topic's page text.
 */
private void showHelpPage( int item )
{
	for ( int j = 0; j < helpForm.size(); j++ )
		helpForm.delete( 0 );
	helpForm.setTitle( getText( 300 + item ) );
	helpForm.append( getText( 320 + item ) );
}

/**
 * LCDUI calls this, and so does updateMenu with no displayable; the help screens have their own
 * handler.
 */
public
 void commandAction( Command c, Displayable d )
{
	if ( d != helpList && d != helpForm )
		dispatchCommand( c, d );
	else
		handleHelpCommand( c, d );
}

/**
 * Selecting a topic opens its page, back returns to the main menu, and any command on a page
 * returns to the list.
 */
private
 void handleHelpCommand( Command c, Displayable d )
{
	if ( d == helpList )
	{
		if ( c == selectCommand || c == List.SELECT_COMMAND )
		{
			showHelpPage( helpList.getSelectedIndex() );
			show( helpForm );
		}
		else if ( c == backCommand )
		{
			changeState( 1 );
			return;
		}
	}
	else if ( d == helpForm )
	{
		showHelp();
	}
}

public void showHelp()
{
	show( helpList );
}

/**
 * Marks the room as visited on the map (marker 1) before entering it.
 */
public void startInRoom( byte room )
{
	hideTicker();
	markRoomDirty( room );
	setRoomMarker( room, (byte) 1 );
	enterRoom( room );
}

public
 void setRoomMarker( int room, byte marker )
{
	level.roomMarkers[ room ] = marker;
	markRoomDirty( room );
}

/**
 * Sets bit n of dirtyRooms for room n.
 */
public
 final void markRoomDirty( int room )
{
	dirtyRooms |= 1 << room;
}

/**
 * Side 2 portals shift left and use frame 0, and side 3 portals shift right and use frame 1;
 * states 1 and 2 use frame 2 instead. Frames are 20 by 10 px cells.
 */
protected
 void drawPortalImage( Graphics g, int i, int[] p )
{
	p[ 1 ] -= 5;
	int frame;
	if ( level.getPortalSide( portalIds[ i ] ) == 2 )
	{
		p[ 0 ] -= 10;
		frame = 0;
	}
	else
	{
		p[ 0 ] += 10;
		frame = 1;
	}
	switch ( level.getPortalState( portalIds[ i ] ) )
	{
		case 1:
		case 2:
			frame = 2;
			break;
		default:
			break;
	}
	g.setClip( p[ 0 ], p[ 1 ], 20, 10 );
	g.drawImage( portalImage, p[ 0 ] - frame * 20, p[ 1 ], Graphics.TOP | Graphics.LEFT );
}

// splits text into lines; '\n' and '\\' force a line break
protected void wrapText( String str, Vector lines, int margin, int maxWidth, int font )
{
	// Lines are maxWidth - 2 * margin wide, so 130 and 15 give 100 px. A break character is used
	// only when the text before it fits. Otherwise whole words are added while the text up to the
	// next word still fits, and text without spaces is split by characters.
	String text = str.replace( '\n', '\\' );
	int length;
	for ( int pos = 0; pos < text.length(); pos += length )
	{
		int lineWidth = maxWidth - margin * 2;
		String rest = text.substring( pos );
		int breakIndex;
		String line;
		if ( ( breakIndex = rest.indexOf( '\\' ) ) != -1 && getTextWidth( rest.substring( 0, breakIndex ), font ) < lineWidth )
		{
			length = breakIndex;
			line = rest.substring( 0, length );
			length++;
		}
		else
		{
			int wordEnd;
			// only split when full words can be added
			if ( ( wordEnd = rest.indexOf( ' ' ) ) != -1 )
			{
				do
				{
					length = wordEnd;
					int nextSpace;
					if ( wordEnd < rest.length() && ( nextSpace = rest.substring( wordEnd ).indexOf( ' ' ) ) != -1 )
						wordEnd += nextSpace + 1;
					else
						wordEnd = rest.length();
				}
				while ( length < rest.length() && getTextWidth( rest.substring( 0, wordEnd ), font ) < lineWidth );
			}
			// otherwise append single characters
			else
			{
				length = 0;
				do
				{
					length++;
				}
				while ( length < rest.length() && rest.charAt( length - 1 ) == '\\'
					|| length < rest.length() && getTextWidth( rest.substring( 0, length ), font ) < lineWidth );
				if ( getTextWidth( rest.substring( 0, length ), font ) >= lineWidth )
					length--;
			}
			line = rest.substring( 0, length );
		}
		lines.addElement( line );
	}
}

/**
 * A helper that follows the player and isn't starved is scheduled to come back through a portal. A
 * starved helper whose own room differs from its stored room is queued with the time left to its
 * deadline. Either way it then leaves the agent list.
 */
public
 void removeHelper( int slot )
{
	if ( agentSlots[ slot ] != -99 )
	{
		PathAgent p = helpers[ slot ];
		if ( p.id >= 0 )
		{
			level.storeAgent( p );
			if ( p.following && !p.starved )
			{
				scheduleHelperReturn( slot );
			}
			else if ( p.starved && p.room != level.getAgentRoom( p.id ) )
			{
				// Time left until arrival: deadline - gameTime.
				int time = (int) ( p.deadline - gameTime );
				addPendingAgent( p.id, time, currentRoom );
			}
		}
		p.detach();
		p.helperSlot = -99;
		agents.removeElement( p );
		agentSlots[ slot ] = -99;
	}
}

/**
 * The delay comes from the Manhattan distance in tiles to the position of the portal found for
 * currentRoom.
 */
private
 void scheduleHelperReturn( int slot )
{
	int portal = level.findPortal( currentRoom );
	level.getPortalPosition( portal, roomPosition );
	// 800 ms per tile
	int delay = ( Math.abs( helpers[ slot ].cell[ 0 ] - roomPosition[ 0 ] ) + Math.abs( helpers[ slot ].cell[ 1 ] - roomPosition[ 1 ] ) ) * 8 * 100;
	// 5 tiles give 4000 ms; speedLevel 0 makes that 5000 and speedLevel 2 makes it 2000.
	switch ( helpers[ slot ].speedLevel )
	{
		case 0:
			delay = delay * 125 / 100;
			break;
		case 2:
			delay /= 2;
			break;
		default:
			break;
	}
	addPendingAgent( helpers[ slot ].id, delay, currentRoom );
}

/**
 * The request is dropped when all three slots are taken.
 */
private
 final void addPendingAgent( int id, int delay, int room )
{
	for ( int i = 0; i < 3; i++ )
	{
		if ( pendingAgent[ i ] == -99 )
		{
			pendingAgent[ i ] = (short) id;
			pendingTimer[ i ] = (short) delay;
			pendingRoom[ i ] = (byte) room;
			return;
		}
	}
}

/**
 * Phase 1 shows the hint and plays its sound; updateHint runs phases 2 and 3.
 */
protected
 void setHintState( int type )
{
	hintState = (byte) type;
	switch ( hintState )
	{
		case 1:
			hintSprite.setAnimation( 0 );
			playEffect( 194 );
			break;
		default:
			break;
	}
}

protected
 void drawHint( Graphics g )
{
	switch ( hintState )
	{
		case 1:
		case 2:
			g.setClip( 0, 0, screenWidth, screenHeight );
			hintSprite.paintAt( g, screenWidth - 8, 4 );
			break;
		default:
			break;
	}
}

/**
 * Phase 2 plays animation 1 to its end. Phase 3 then opens the item menu through actionRequested
 * and clears the hint.
 */
protected
 void updateHint( long t )
{
	hintSprite.update( t );
	switch ( hintState )
	{
		case 1:
			if ( hintSprite.getAnimation() != 0 )
				hintSprite.setAnimation( 0 );
			break;
		case 2:
			if ( hintSprite.getAnimation() == 0 )
				hintSprite.setAnimation( 1 );
			if ( hintSprite.isFinished() )
				hintState = 3;
			break;
		case 3:
			hintState = 0;
			actionRequested = true;
			break;
		default:
			break;
	}
}

protected
 void drawDirection( Graphics g, int x, int y )
{
	g.setClip( x + 59, y + screenHeight - 1 - directionImage.getHeight(), directionImage.getWidth() / 3, directionImage.getHeight() );
	// directionImage holds three frames side by side; player.speedLevel picks one.
	g.drawImage( directionImage, x + 59 - directionImage.getWidth() / 3 * player.speedLevel, y + screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT );
}

/**
 * Resource 17 holds pairs of a character index and a signed width change: (5, -2) makes
 * charWidths[5] 6, which is a 4 px advance after getCharWidth subtracts 2.
 */
protected
 void loadFont() throws IOException
{
	byte b[] = GameApp.loadResource( 17 );
	fontImage = loadImage( 16 );
	// default widths
	for ( int i = 0; i < charWidths.length; i++ )
		charWidths[ i ] = 8;
	// pairs of character index and width correction
	for ( int i = 0; i < b.length; i += 2 )
		charWidths[ b[ i ] ] += b[ i + 1 ];
	// special characters of the font
	fontChars = getText( 222 );
}

// font image: 26 columns of 8x12 pixel characters
private void drawChar( Graphics g, int idx, int x, int y )
{
	// clipRect narrows the caller's clip to the glyph. Glyph 30 is column 4, row 1, at (32, 12) in
	// the image.
	g.clipRect( x, y, 8, 12 );
	int cx = idx % 26 * 8;
	int cy = idx / 26 * 12;
	g.drawImage( fontImage, x - cx, y - cy, Graphics.TOP | Graphics.LEFT );
}

/**
 * Each glyph narrows the clip, so the caller's clip is restored before the next glyph.
 */
protected
 void drawText( Graphics g, String str, int x, int y )
{
	int l = str.length();
	int x1 = g.getClipX();
	int y1 = g.getClipY();
	int w = g.getClipWidth();
	int h = g.getClipHeight();
	int cx = 0;
	for ( int i = 0; i < l; i++ )
	{
		byte idx = getCharIndex( str.charAt( i ) );
		g.setClip( x1, y1, w, h );
		drawChar( g, idx, x + cx, y );
		cx += getCharWidth( idx );
	}
}

/**
 * Font 0 is the bitmap font, summed from its glyph widths; fonts 1, 2 and 3 are the small, large
 * and bold system fonts.
 */
protected
 int getTextWidth( String str, int f )
{
	switch ( f )
	{
		case 0:
		{
			int l = str.length();
			int x = 0;
			for ( int i = 0; i < l; i++ )
				x += getCharWidth( getCharIndex( str.charAt( i ) ) );
			return x;
		}
		case 1:
			return smallFont.stringWidth( str );
		case 2:
			return largeFont.stringWidth( str );
		case 3:
			return boldFont.stringWidth( str );
		default:
			return 0;
	}
}

/**
 * Rows of the bitmap font are 12 px.
 */
protected
 int getFontHeight( int f )
{
	switch ( f )
	{
		case 0:
			return 12;
		case 1:
			return smallFont.getHeight();
		case 2:
			return largeFont.getHeight();
		case 3:
			return boldFont.getHeight();
		default:
			return 0;
	}
}

/**
 * The advance is the stored width minus 2, so the default 8 gives 6.
 */
public int getCharWidth( int id )
{
	return charWidths[ id ] - 2;
}

/**
 * 'A' to 'Z' map to 0..25, 'a' to 'z' to 26..51 and '0' to '?' to 52..67 ('5' is 57), then
 * fontChars from 68. Quote marks give 100 and anything else gives 103.
 */
public
 final byte getCharIndex( char c )
{
	// A-Z, a-z, 0-9 and following, specials
	if ( c >= 'A' && c <= 'Z' )
		return (byte) ( c - 'A' );
	if ( c >= 'a' && c <= 'z' )
		return (byte) ( c - 'a' + 26 );
	if ( c >= '0' && c <= '?' )
		return (byte) ( c - '0' + 52 );
	for ( int i = 0; i < fontChars.length(); i++ )
	{
		if ( fontChars.charAt( i ) == c )
			return (byte) ( 68 + i );
	}
	if ( c != '\'' && c != '\u201e' && c != '\u201c' && c != '\u201d' && c != '\u2018' && c != '\u2019' )
		return 103;
	return 100;
}


}

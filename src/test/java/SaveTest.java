/*
 * Drives the game in one emulator across exits and restarts, with every test sharing the same
 * canvas field and the screen the previous test left behind, so the name order fixed by the
 * annotation is required. The first test builds a varied game state, restarts and checks that
 * Continue restores all of it. The second replaces that state with a confirmed new game. The third
 * pauses and hides the program and checks that the loop stops and resumes from the menu. The last
 * checks that settings and the save survive restarts.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The program exits and starts again in one emulator, whose record stores are kept in memory.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class SaveTest
{
	/**
	 * MIDP key codes of the number keys 2, 8, 4 and 6.
	 */
	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;
	/**
	 * Reassigned after every restart, since the canvas held before a restart is no longer the one
	 * on screen.
	 */
	static GameCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception
	{
		canvas = Emulator.startGame();
		// Starts from a known option value, so turning Left-handed on later in Settings shows up
		// as a change.
		canvas.changeOption( canvas.leftHandedOption, false );
	}

	static void play( String entry ) throws Exception
	{
		Emulator.choose( entry );
		// Returns only once the canvas is shown, in play, with the loop thread running; otherwise
		// the following steps could act before play resumes.
		Emulator.waitFor( () -> Emulator.current() == canvas && canvas.getState() == 2 && canvas.gameState == 1 && canvas.gameThread != null );
	}

	@Test
	public void a_exitSavesAndContinueResumes() throws Exception
	{
		// beam off, portal opened, exits opened, a single-use switch used, a document and an item
		// collected and the item used, an object changed, ammo spent, a guard gone to another room
		canvas.runAction( 1 );
		// Run twice, as in RulesTest, where action 5 gives its item only on the second call.
		canvas.runAction( 5 );
		canvas.runAction( 5 );
		// Lets the queued steps of action 1 finish before more state is changed.
		Emulator.run( 1500 );
		canvas.changeLevelTile( 2, 4, 0, 3 );
		canvas.player.bullets = 6;
		for ( int key : new int[] { RIGHT, UP, RIGHT, RIGHT, RIGHT, RIGHT } )
			Emulator.step( key );
		Emulator.enterBlind( 4, 4, 0 );
		// Waits up to 5000 ms for portal 3's target room to become 2.
		Emulator.blind( () -> canvas.level.getTargetRoom( 3 ) == 2, 5000 );
		Emulator.enter( 1, 2, 3 );
		for ( int key : new int[] { RIGHT, UP } )
			Emulator.step( key );
		canvas.level.setItemFlag( 2, 2, true );
		// Everything set above must come back through the saved game.
		canvas = Emulator.restart();
		assertArrayEquals( new String[] { "Continue", "New game", "Help", "Settings", "About", "Exit" }, Emulator.menu() );
		play( "Continue" );
		// Stops the loop so the state cannot move while it is checked; the sleep lets the threads
		// end.
		canvas.stopThreads();
		Thread.sleep( 300 );
		LevelLoader level = canvas.level;
		assertEquals( 1, canvas.currentRoom );
		assertTrue( canvas.player.cell[ 0 ] == 3 && canvas.player.cell[ 1 ] == 2 && canvas.player.dir == 1 );
		assertEquals( 6, canvas.player.bullets );
		assertFalse( level.isSwitchEnabled( 1 ) );
		assertTrue( canvas.collectedItems.contains( Integer.valueOf( 0 ) ) && canvas.collectedItems.contains( Integer.valueOf( 2 ) ) );
		assertTrue( level.hasItemFlag( 2, 2 ) );
		assertEquals( 0, canvas.inventory[ 0 ] & 15 );
		assertEquals( 2, level.getTargetRoom( 3 ) );
		assertFalse( level.isBeamOn( 0, 0 ) );
		assertEquals( 0, level.portalStates[ 1 ] );
		// Object and wall tile are only checked after entering room 0.
		Emulator.enter( 0, 1, 3 );
		assertEquals( 3, level.getObject( 2, 4 ) );
		assertEquals( 30, level.getWallTile( 1, 4 ) );
	}

	@Test
	public void b_newGameAsksFirstAndStartsFromScratch() throws Exception
	{
		Emulator.key( -4 );
		Emulator.waitFor( () -> Emulator.current() == canvas.menuList );
		Emulator.choose( "New game" );
		Emulator.waitFor( () -> Emulator.current() == canvas.confirmForm );
		assertEquals( canvas.getText( 40 ), ( (Form) Emulator.current() ).getTitle() );
		// Cancel returns to the menu with the game unchanged, so New game is chosen again to reach
		// confirmation.
		Emulator.command( canvas.cancelCommand );
		Emulator.waitFor( () -> Emulator.current() == canvas.menuList );
		Emulator.choose( "New game" );
		Emulator.waitFor( () -> Emulator.current() == canvas.confirmForm );
		Emulator.command( canvas.confirmCommand );
		Emulator.waitFor( () -> canvas.gameState == 1 && canvas.levelIndex == 0 && canvas.currentRoom == 0 );
		assertTrue( canvas.player.cell[ 0 ] == 1 && canvas.player.cell[ 1 ] == 3 );
		assertTrue( canvas.collectedItems.isEmpty() );
		assertFalse( canvas.level.hasItemFlag( 2, 2 ) );
		assertTrue( canvas.level.isBeamOn( 0, 0 ) );
	}

	@Test
	public void c_pauseStopsTheLoopAndResumeGoesOnFromTheMenu() throws Exception
	{
		// the MIDlet paused: the loop leaves play; started again: the main menu, and back to the game
		MIDletBridge.getMIDletAccess( Emulator.app ).pauseApp();
		Emulator.waitFor( () -> canvas.getState() == 0 && canvas.gameThread == null );
		long time = canvas.gameTime;
		Thread.sleep( 300 );
		// An unchanged game time after 300 ms shows the loop stopped.
		assertEquals( time, canvas.gameTime );
		MIDletBridge.getMIDletAccess( Emulator.app ).startApp();
		Emulator.waitFor( () -> Emulator.current() == canvas.menuList );
		play( "Back to game" );
		Thread.sleep( 300 );
		assertTrue( canvas.gameTime > time );
		// the canvas hidden: the loop stops; shown again: the main menu
		canvas.hideNotify();
		Emulator.waitFor( () -> canvas.gameThread == null );
		canvas.showNotify();
		Emulator.waitFor( () -> Emulator.current() == canvas.menuList );
		play( "Back to game" );
		assertEquals( 0, canvas.levelIndex );
	}

	@Test
	public void d_optionsAndTheSaveSurviveARestart() throws Exception
	{
		Emulator.key( -4 );
		Emulator.waitFor( () -> Emulator.current() == canvas.menuList );
		Emulator.choose( "Settings" );
		Emulator.waitFor( () -> Emulator.current() == canvas.settingsList );
		Emulator.choose( "Music" );
		Emulator.choose( "Left-handed" );
		Emulator.command( canvas.formBackCommand );
		Emulator.waitFor( () -> Emulator.current() == canvas.menuList );
		canvas = Emulator.restart();
		assertTrue( canvas.app.musicEnabled && !canvas.app.soundEnabled );
		assertTrue( canvas.isOptionSet( 2 ) );
		assertEquals( 0, canvas.upDirection );
		// exiting before playing keeps the saved game
		canvas = Emulator.restart();
		assertEquals( "Continue", Emulator.menu()[ 0 ] );
	}
}

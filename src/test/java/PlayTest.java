/*
 * Plays level 0 in the emulator with the game loop stopped, driving it by key presses and 70 ms
 * ticks from Emulator. The game is started once for the class, and newGame before each test
 * restarts level 0, so the tests share one canvas but each begins from a fresh level. The tests
 * cover walking, portals, switches, objects, beams, the in-game menu, level ends, the right soft
 * key and key sequences; the numbers asserted are the game's own state codes.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest
{
	/**
	 * Digit key codes 50, 56, 52 and 54 move; the negative codes are the fire and soft keys as the
	 * emulator's device delivers them.
	 */
	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = -26, SOFT_RIGHT = -4, SOFT_LEFT = -1;
	static GameCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception
	{
		canvas = Emulator.startGame();
		// every option starts on; these tests walk with the right-handed keys
		canvas.changeOption( canvas.leftHandedOption, false );
	}

	@Before
	public void level0()
	{
		Emulator.newGame();
	}

	/**
	 * Each field gets its own label, so a failure names the coordinate that differs.
	 */
	static void at( int room, int x, int y )
	{
		assertEquals( "room", room, canvas.currentRoom );
		assertEquals( "x", x, canvas.player.cell[ 0 ] );
		assertEquals( "y", y, canvas.player.cell[ 1 ] );
	}

	@Test
	public void startShowsIntroPlayerAndRoom()
	{
		// gameState 1 is the state startGame waits for once a level runs.
		assertEquals( 1, canvas.gameState );
		assertEquals( 0, canvas.levelIndex );
		at( 0, 1, 3 );
		assertEquals( 3, canvas.player.dir );
		assertEquals( 1, canvas.level.roomMarkers[ 0 ] );
		assertTrue( canvas.tickerVisible );
		// The ticker lines joined with no separator must give the whole intro sentence, so
		// splitting it into lines adds no characters.
		assertEquals( "A new mission. Level 1: the entrance.", String.join( "", canvas.tickerLines ) );
	}

	@Test
	public void walkIsBlockedByEdgesAndObjects()
	{
		// From x = 1 the first step reaches x = 0 and the next two run into the room's left edge.
		Emulator.walk( LEFT, LEFT, LEFT );
		at( 0, 0, 3 );
		Emulator.walk( RIGHT, RIGHT, DOWN );
		// the object at (2, 4) blocks
		at( 0, 2, 3 );
		canvas.changeOption( canvas.leftHandedOption, true );
		// left-handed, 2 walks along x
		Emulator.walk( UP );
		at( 0, 1, 3 );
		canvas.changeOption( canvas.leftHandedOption, false );
		// Two presses of key 9 take speedLevel to 2, then to 0.
		Emulator.press( 57 );
		assertEquals( 2, canvas.player.speedLevel );
		Emulator.press( 57 );
		assertEquals( 0, canvas.player.speedLevel );
		// Key 7 changes the weapon bar; from a new game one press gives 1.
		Emulator.press( 55 );
		assertEquals( 1, canvas.player.weapon );
	}

	@Test
	public void portalsLeadToTheLinkedRoomOrRefuse()
	{
		// the step-on switch at (2, 2) turns the beam off on the way
		Emulator.walk( RIGHT, UP, RIGHT, RIGHT, RIGHT, RIGHT );
		// The portal puts the player at (0, 2) of room 1, and one step left brings them back to
		// (5, 2) of room 0.
		at( 1, 0, 2 );
		assertEquals( 3, canvas.player.dir );
		Emulator.walk( LEFT );
		at( 0, 5, 2 );
		// the locked portal on the front side
		Emulator.walk( LEFT, DOWN, DOWN, DOWN, LEFT, LEFT, LEFT, DOWN );
		at( 0, 1, 5 );
		// The refusal shows message 393 in the first message slot.
		assertTrue( java.util.Arrays.asList( 393 ).contains( (int) canvas.messageIds[ 0 ] ) );
		// the door opens while the player stands in it
		Emulator.walk( UP, LEFT );
		at( 0, 0, 4 );
		// Portal 3 then reads 16, and the next step left takes the player through to (4, 3) of
		// room 2.
		assertEquals( 16, canvas.level.getPortalState( 3 ) );
		Emulator.walk( LEFT );
		at( 2, 4, 3 );
	}

	/**
	 * collectedItems holds item ids as Integer objects, so the int is boxed before the lookup.
	 */
	static boolean collected( int item )
	{
		return canvas.collectedItems.contains( Integer.valueOf( item ) );
	}

	@Test
	public void switchesOfEachKind()
	{
		// Beam 0 is on in a new level.
		assertTrue( canvas.beamActive[ 0 ] );
		// kind 0, stepped on
		Emulator.walk( RIGHT, UP );
		assertFalse( canvas.beamActive[ 0 ] );
		// kind 2, used while facing up, and not while facing another way
		Emulator.walk( LEFT, UP );
		at( 0, 1, 1 );
		Emulator.press( FIRE );
		Emulator.run( 140 );
		assertTrue( canvas.beamActive[ 0 ] );
		Emulator.press( LEFT );
		Emulator.run( 140 );
		Emulator.press( FIRE );
		// The long run lets any effect of this press show before the check.
		Emulator.run( 1100 );
		assertTrue( canvas.beamActive[ 0 ] );
		// kind 1, used with 5: its queued steps open the locked portal after a second
		Emulator.walk( DOWN, RIGHT, RIGHT, DOWN, RIGHT, DOWN );
		at( 0, 4, 4 );
		// Portal 2 reads 1 while locked; 280 ms after key 5 it is unchanged, and 1400 ms later it
		// reads 0.
		assertEquals( 1, canvas.level.getPortalState( 2 ) );
		Emulator.press( 53 );
		Emulator.run( 280 );
		assertEquals( 1, canvas.level.getPortalState( 2 ) );
		Emulator.run( 1400 );
		assertEquals( 0, canvas.level.getPortalState( 2 ) );
		// The raw array at index 4 * 2 + 0 = 8 holds 0 as well.
		assertEquals( 0, canvas.level.portalStates[ 4 * 2 + 0 ] );
	}

	@Test
	public void singleUseSwitchRunsOnce()
	{
		// Ten steps reach (3, 3) of room 1 with items 0 and 2 collected.
		Emulator.walk( RIGHT, UP, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, DOWN );
		at( 1, 3, 3 );
		assertTrue( collected( 0 ) && collected( 2 ) );
		// The switch is disabled after its one use, so stepping off and back on adds no third
		// item.
		assertFalse( canvas.level.isSwitchEnabled( 1 ) );
		Emulator.walk( UP, DOWN );
		assertEquals( 2, canvas.collectedItems.size() );
	}

	@Test
	public void objectsInFrontChange()
	{
		// At (2, 5) the UP step is blocked by the object at (2, 4), so the player only turns to
		// face it before FIRE changes it to 3.
		Emulator.walk( DOWN, DOWN, RIGHT, UP );
		at( 0, 2, 5 );
		Emulator.press( FIRE );
		Emulator.run( 140 );
		assertEquals( 3, canvas.level.getObject( 2, 4 ) );
		// Likewise the last LEFT is blocked by the object at (0, 2), and FIRE changes that one to
		// 34.
		Emulator.walk( LEFT, UP, UP, UP, LEFT );
		at( 0, 1, 2 );
		Emulator.press( FIRE );
		Emulator.run( 140 );
		assertEquals( 34, canvas.level.getObject( 0, 2 ) );
	}

	@Test
	public void beamTouchRunsItsAction()
	{
		assertFalse( canvas.alarmActive );
		// Reaching (3, 3) with beam 0 still on runs the beam's action, which raises the alarm.
		Emulator.walk( RIGHT, RIGHT );
		at( 0, 3, 3 );
		assertTrue( canvas.alarmActive );
	}

	@Test
	public void inGameMenuListsPagesAndUse()
	{
		// The same walk as singleUseSwitchRunsOnce ends at (3, 3) of room 1 with hintState set to
		// 1.
		Emulator.walk( RIGHT, UP, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, DOWN );
		assertEquals( 1, canvas.hintState );
		// 3 takes the hint: the new item's page opens
		Emulator.press( 51 );
		Emulator.run( 700 );
		assertEquals( 2, canvas.gameState );
		assertEquals( 5, canvas.menuType );
		assertEquals( 2, canvas.shownItem );
		// The item page puts the use command on the right soft key; 5100 ms after using it the
		// game is back in state 1.
		assertSame( canvas.useCommand, canvas.rightCommand );
		Emulator.press( SOFT_RIGHT );
		Emulator.run( 5100 );
		assertEquals( 1, canvas.gameState );
		// the key card's action opened the portal to room 0
		assertEquals( 0, canvas.level.getPortalState( 2 ) );
		// Key 3 opens menu type 1, and each right soft key goes a level deeper: type 2 with one
		// entry, then type 4 showing item 0.
		Emulator.press( 51 );
		Emulator.run( 140 );
		assertEquals( 1, canvas.menuType );
		Emulator.press( SOFT_RIGHT );
		Emulator.run( 140 );
		assertEquals( 2, canvas.menuType );
		assertEquals( 1, canvas.menuItems.size() );
		Emulator.press( SOFT_RIGHT );
		Emulator.run( 140 );
		assertEquals( 4, canvas.menuType );
		assertEquals( 0, canvas.shownItem );
		Emulator.press( 56 );
		Emulator.run( 140 );
		// Down and the left soft key step back to type 2, then key 4 back to type 1.
		Emulator.press( SOFT_LEFT );
		Emulator.run( 140 );
		assertEquals( 2, canvas.menuType );
		Emulator.press( 52 );
		Emulator.run( 140 );
		assertEquals( 1, canvas.menuType );
		// Down and the right soft key open type 3, and a further right soft key opens the item
		// page.
		Emulator.press( 56 );
		Emulator.run( 140 );
		Emulator.press( SOFT_RIGHT );
		Emulator.run( 140 );
		assertEquals( 3, canvas.menuType );
		Emulator.press( SOFT_RIGHT );
		Emulator.run( 140 );
		// used once: the page offers no use any more
		assertEquals( 5, canvas.menuType );
		assertNull( canvas.rightCommand );
		Emulator.press( 51 );
		Emulator.run( 140 );
		assertEquals( 1, canvas.gameState );
	}

	@Test
	public void levelsEndAndTheGameEnds() throws Exception
	{
		// Eight steps from the start reach the counted switch at (2, 2) of room 1.
		Emulator.walk( RIGHT, UP, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT );
		at( 1, 2, 2 );
		// the counted switch gives item 0 on its second use, which opens the exit
		Emulator.press( 53 );
		Emulator.run( 140 );
		// The first press leaves roomBlinking off; only the second sets it.
		assertFalse( canvas.roomBlinking );
		Emulator.press( 53 );
		Emulator.run( 140 );
		assertTrue( canvas.roomBlinking );
		Emulator.walk( LEFT, LEFT, LEFT );
		// Wall tile (1, 4) reads 30 once the exit is open; walking up through it sets gameState 5,
		// and 3 s later level 1 runs.
		assertEquals( 30, canvas.level.getWallTile( 1, 4 ) );
		Emulator.walk( UP, UP );
		assertEquals( 5, canvas.gameState );
		Emulator.run( 3000 );
		assertEquals( 1, canvas.levelIndex );
		assertEquals( 1, canvas.gameState );
		// Each of levels 1 to 7 ends after two steps right and a 3 s wait, and after the seventh
		// gameState is 7.
		for ( int level = 1; level <= 7; level++ )
		{
			Emulator.walk( RIGHT, RIGHT );
			Emulator.run( 3000 );
		}
		assertEquals( 7, canvas.gameState );
		// the end screen's line stands above the bottom edge
		assertTrue( 100 + canvas.getFontHeight( 2 ) + 15 < canvas.getHeight() );
		// Key 5 leaves the end screen for the main menu, which offers Start game again rather than
		// Back to game.
		Emulator.press( 53 );
		Emulator.waitFor( () -> Emulator.current() == canvas.menuList );
		assertEquals( "Start game", canvas.menuList.getString( 0 ) );
	}

	@Test
	public void rightSoftKeyLeavesAndStartGoesOn() throws Exception
	{
		// One step right moves to (2, 3); the right soft key then leaves for the main menu, which
		// now starts with Back to game.
		Emulator.walk( RIGHT );
		Emulator.press( SOFT_RIGHT );
		Emulator.waitFor( () -> Emulator.current() == canvas.menuList );
		assertEquals( "Back to game", canvas.menuList.getString( 0 ) );
		Emulator.choose( "Back to game" );
		// Back to game starts the canvas threads again; they are stopped, as startGame does, so
		// the test reads state with no loop running, and the player is still at (2, 3).
		Emulator.waitFor( () -> Emulator.current() == canvas && canvas.gameThread != null );
		canvas.stopThreads();
		Thread.sleep( 300 );
		assertEquals( 1, canvas.gameState );
		at( 0, 2, 3 );
	}

	/**
	 * Presses every key with no tick between them, then runs 140 ms so the game handles the whole
	 * sequence.
	 */
	static void keys( int... codes )
	{
		for ( int k : codes )
			Emulator.press( k );
		Emulator.run( 140 );
	}

	@Test
	public void cheatCodes()
	{
		// shots is set to 2 first, so the jump to 15 can only come from the first sequence.
		canvas.player.shots = 2;
		keys( 35, 48, 42, 48, 42, 48, 35 );
		assertEquals( 15, canvas.player.shots );
		// Together the next two sequences set the low four bits of the first three inventory slots
		// to 2, 1 and 3.
		keys( 48, 42, 48, 35, 48, 42, 48 );
		keys( 48, 42, 48, 35, 48, 42, 42 );
		assertArrayEquals( new byte[] { 2, 1, 3 }, new byte[] { (byte) ( canvas.inventory[ 0 ] & 15 ), (byte) ( canvas.inventory[ 1 ] & 15 ), (byte) ( canvas.inventory[ 2 ] & 15 ) } );
		// The last sequence ends level 0; after 3 s level 1 runs.
		keys( 42, 35, 48, 35, 42, 48, 35 );
		Emulator.run( 3000 );
		assertEquals( 1, canvas.levelIndex );
	}
}

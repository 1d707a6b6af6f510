import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the play rests on, run on level 0's own actions, beams and portals.
 */
public class RulesTest
{
	static GameCanvas canvas;
	static LevelLoader level;

	@BeforeClass
	public static void startGame() throws Exception
	{
		canvas = Emulator.startGame();
	}

	@Before
	public void level0()
	{
		Emulator.newGame();
		level = canvas.level;
	}

	static boolean shown( int text )
	{
		for ( int i = 0; i < 4; i++ )
			if ( canvas.messageIds[ i ] == text )
				return true;
		return false;
	}

	static boolean holds( int item )
	{
		for ( int i = 0; i < 3; i++ )
			if ( ( canvas.inventory[ i ] & 15 ) == item )
				return true;
		return false;
	}

	@Test
	public void actionTypes()
	{
		// 0: every step at once
		canvas.runAction( 0 );
		assertTrue( shown( 100 ) );
		assertFalse( canvas.beamActive[ 0 ] );
		// 1: queued, one step after another, the wait holding the rest
		canvas.runAction( 1 );
		assertEquals( 3, canvas.actionQueue.size() );
		Emulator.run( 140 );
		assertTrue( shown( 101 ) );
		assertEquals( 1, level.getPortalState( 2 ) );
		Emulator.run( 1000 );
		assertEquals( 0, level.getPortalState( 2 ) );
		// 2: runs once the count reaches its parameter
		canvas.runAction( 5 );
		assertFalse( holds( 0 ) );
		canvas.runAction( 5 );
		assertTrue( holds( 0 ) );
		// 3: alternates its two steps
		canvas.runAction( 2 );
		assertTrue( canvas.beamActive[ 0 ] );
		canvas.runAction( 2 );
		assertFalse( canvas.beamActive[ 0 ] );
		canvas.runAction( 2 );
		assertTrue( canvas.beamActive[ 0 ] );
		// 4: once only
		canvas.runAction( 6 );
		canvas.runAction( 6 );
		assertEquals( 2, canvas.collectedItems.size() );
		// -1 and indexes past the table are no action
		canvas.runAction( -1 );
		canvas.runAction( 16 );
		// 5: only with its item in the inventory
		canvas.runAction( 12 );
		assertFalse( shown( 105 ) );
		canvas.runAction( 3 );
		assertEquals( 5, canvas.gameState );
	}

	@Test
	public void stepTypes() throws Exception
	{
		// 4 opens a portal of another room, whose map cell blinks; both sides open
		canvas.runAction( 8 );
		assertTrue( shown( 102 ) );
		assertEquals( 0, level.portalStates[ 4 * 1 + 1 ] );
		assertEquals( 0, level.portalStates[ 4 * 0 + 3 ] );
		assertEquals( 1, canvas.highlightedRoom );
		// 11 item, 18 stat, 5 beam off in another room
		canvas.player.bullets = 1;
		canvas.runAction( 13 );
		assertTrue( holds( 1 ) );
		assertEquals( 15, canvas.player.bullets );
		assertFalse( level.isBeamOn( 1, 0 ) );
		// 12 takes the item, 20 beam on in another room
		canvas.runAction( 12 );
		assertFalse( holds( 1 ) );
		assertTrue( level.isBeamOn( 1, 1 ) );
		// 13 alarm, 14 menu
		canvas.runAction( 4 );
		assertTrue( canvas.alarmActive );
		canvas.runAction( 14 );
		assertEquals( 2, canvas.gameState );
		assertEquals( 1, canvas.menuType );
		Emulator.press( 51 );
		Emulator.run( 70 );
		// 16 and 17: a document and its hint, which opens its page
		canvas.runAction( 7 );
		assertTrue( canvas.collectedItems.contains( Integer.valueOf( 1 ) ) );
		Emulator.run( 700 );
		assertEquals( 4, canvas.menuType );
		assertEquals( 1, canvas.shownItem );
		Emulator.press( 51 );
		Emulator.run( 70 );
		// 8 closes and 3 opens after the wait, queued
		canvas.runAction( 15 );
		Emulator.run( 140 );
		assertEquals( 1, level.getPortalState( 1 ) );
		Emulator.run( 2100 );
		assertEquals( 0, level.getPortalState( 1 ) );
		// 6 chains another action, 22 saves after the update
		canvas.app.flushStore();
		canvas.runAction( 10 );
		assertTrue( shown( 104 ) );
		Emulator.run( 70 );
		assertEquals( 0, canvas.app.loadBlock( 9 )[ 3 ] );
		// 2 restarts the level from the save
		canvas.runAction( 9 );
		assertEquals( 5, canvas.gameState );
		assertFalse( canvas.fullRestart );
		Emulator.run( 3000 );
		assertEquals( 1, canvas.gameState );
	}

	@Test
	public void beamHits()
	{
		// a beam hits once a second, anywhere along its length
		canvas.lastBeamHit = 0;
		canvas.player.placeAt( 3, 5 );
		canvas.checkBeamHit( canvas.player );
		assertTrue( canvas.alarmActive );
		canvas.alarmActive = false;
		canvas.checkBeamHit( canvas.player );
		assertFalse( canvas.alarmActive );
		canvas.lastBeamHit = 0;
		canvas.player.placeAt( 2, 5 );
		canvas.checkBeamHit( canvas.player );
		assertFalse( canvas.alarmActive );
		// a bobbing beam only near the floor, a blinking one only while shown
		Emulator.enter( 1, 2, 2 );
		canvas.player.placeAt( 2, 4 );
		assertEquals( 0x13, canvas.beamType[ 0 ] );
		assertEquals( 0x42, canvas.beamType[ 1 ] );
		canvas.beamHeight[ 0 ] = -25;
		canvas.lastBeamHit = 0;
		canvas.checkBeamHit( canvas.player );
		assertEquals( 1, canvas.gameState );
		canvas.player.placeAt( 4, 2 );
		canvas.beamVisible[ 1 ] = false;
		canvas.checkBeamHit( canvas.player );
		assertEquals( 0, level.getPortalState( 1 ) );
		canvas.beamVisible[ 1 ] = true;
		canvas.checkBeamHit( canvas.player );
		Emulator.run( 140 );
		assertEquals( 1, level.portalStates[ 0 ] );
		// a sliding beam hits the row it has slid to
		assertEquals( 0x23, canvas.beamType[ 2 ] );
		canvas.beamShift[ 2 ] = -1;
		canvas.player.placeAt( 2, 1 );
		canvas.lastBeamHit = 0;
		canvas.checkBeamHit( canvas.player );
		assertTrue( shown( 106 ) );
	}

	static int[] picture()
	{
		Image image = Image.createImage( 176, 130 );
		canvas.paint( image.getGraphics() );
		int[] rgb = new int[ 176 * 130 ];
		image.getRGB( rgb, 0, 176, 0, 0, 176, 130 );
		return rgb;
	}

	static int beamPixels()
	{
		int[] on = picture();
		boolean[] active = canvas.beamActive.clone();
		java.util.Arrays.fill( canvas.beamActive, false );
		int[] off = picture();
		System.arraycopy( active, 0, canvas.beamActive, 0, 4 );
		int n = 0;
		for ( int i = 0; i < on.length; i++ )
			if ( on[ i ] != off[ i ] )
				n++;
		return n;
	}

	@Test
	public void beamsOfEachModeAreDrawn()
	{
		// still
		assertTrue( beamPixels() > 20 );
		// bobbing, blinking and sliding, after it has moved
		Emulator.enter( 1, 2, 2 );
		Emulator.run( 700 );
		assertTrue( canvas.beamOffsetX[ 2 ] != 0 );
		assertTrue( beamPixels() > 60 );
	}

	@Test
	public void portalStates()
	{
		// from the file: open, locked 1, door, locked 2
		assertEquals( 0, level.getPortalState( 1 ) );
		assertEquals( 1, level.getPortalState( 2 ) );
		assertEquals( 17, level.getPortalState( 3 ) );
		assertEquals( 2, level.getPortalState( 4 ) );
		// a locked portal refuses
		canvas.player.placeAt( 3, 0 );
		canvas.player.setDirection( 1 );
		assertEquals( -1, canvas.player.requestMove( 1 ) );
		assertTrue( shown( 393 ) );
		// opening it opens the linked one and turns the wall tile beside it
		assertEquals( 17, level.getWallTile( 1, 2 ) );
		canvas.setPortalState( 0, 2, 0 );
		assertEquals( 0, level.portalStates[ 4 * 2 + 0 ] );
		assertEquals( 18, level.getWallTile( 1, 2 ) );
		canvas.setPortalState( 0, 2, 1 );
		assertEquals( 17, level.getWallTile( 1, 2 ) );
		// a door is open only while someone stands in it
		canvas.player.placeAt( 0, 4 );
		Emulator.run( 70 );
		assertEquals( 16, level.getPortalState( 3 ) );
		canvas.player.placeAt( 1, 4 );
		Emulator.run( 70 );
		assertEquals( 17, level.getPortalState( 3 ) );
	}
}

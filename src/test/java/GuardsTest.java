import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Guards of level 0: rooms 3 and 4 hold two each, room 2 none.
 */
public class GuardsTest
{
	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;
	static GameCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception
	{
		canvas = Emulator.startGame();
		canvas.changeOption( canvas.leftHandedOption, false );
	}

	@Before
	public void level0()
	{
		Emulator.newGame();
	}

	// the guard of this agent table entry in a helper slot, or null
	static PathAgent guard( int id )
	{
		for ( int i = 0; i < 2; i++ )
			if ( GameCanvas.agentSlots[ i ] == id )
				return canvas.helpers[ i ];
		return null;
	}

	static boolean at( PathAgent a, int x, int y )
	{
		return a.cell[ 0 ] == x && a.cell[ 1 ] == y;
	}

	@Test
	public void guardsWalkTheirRoutes()
	{
		Emulator.enterBlind( 3, 4, 0 );
		PathAgent g0 = guard( 0 ), g3 = guard( 1 );
		assertTrue( at( g0, 1, 1 ) && g0.dir == 3 );
		assertTrue( at( g3, 0, 0 ) );
		// waypoints, a look-around, then back the other way
		Emulator.blind( () -> at( g0, 3, 1 ) && g0.choosing, 3000 );
		Emulator.blind( () -> at( g0, 3, 3 ) && !g0.forward, 15000 );
		// a route that stops
		assertTrue( at( g3, 1, 2 ) );
		assertEquals( -99, g3.route );
		// a route that starts over, and one that chains into another leaving through a portal
		Emulator.enterBlind( 4, 3, 0 );
		PathAgent g1 = guard( 2 ), g2 = guard( 3 );
		Emulator.blind( () -> g2.route == 2, 5000 );
		Emulator.blind( () -> guard( 3 ) == null, 5000 );
		assertEquals( 2, canvas.level.getTargetRoom( 3 ) );
		Emulator.blind( () -> g1.pathIndex == 4, 15000 );
		Emulator.blind( () -> g1.pathIndex == 1, 5000 );
		// the guard that walked out is in the other room, and walks no route there
		Emulator.enter( 2, 2, 2 );
		assertTrue( at( guard( 3 ), 0, 2 ) );
		assertTrue( guard( 3 ).route < 0 );
	}

	@Test
	public void guardSeesThePlayerInItsViewOrRunning()
	{
		// standing in front of the guard: seen
		Emulator.enter( 4, 4, 4 );
		Emulator.until( () -> guard( 2 ).following, 1500 );
		// moving slowly is not noticed, at walking speed it is, anywhere in the room
		Emulator.enterBlind( 3, 4, 0 );
		Emulator.press( 57 );
		Emulator.press( 57 );
		Emulator.press( DOWN );
		canvas.tick( 70 );
		Emulator.press( DOWN );
		Emulator.blind( () -> canvas.player.cell[ 1 ] == 1, 1500 );
		assertFalse( guard( 0 ).following || guard( 1 ).following );
		Emulator.press( 57 );
		Emulator.press( DOWN );
		Emulator.blind( () -> canvas.player.moveDir != -1, 140 );
		assertTrue( guard( 0 ).following && guard( 1 ).following );
	}

	@Test
	public void guardChasesAndShootsOnceASecondUntilTheLevelRestarts()
	{
		Emulator.enter( 3, 4, 0 );
		Emulator.step( DOWN );
		Emulator.until( () -> canvas.player.energy < 100, 8000 );
		int energy = canvas.player.energy;
		Emulator.run( 910 );
		assertTrue( canvas.player.energy >= energy - 34 );
		// out of energy the player goes down and the level restarts from its save
		Emulator.until( () -> canvas.gameState == 5, 10000 );
		Emulator.until( () -> canvas.gameState == 1, 5000 );
		assertEquals( 0, canvas.currentRoom );
		assertTrue( canvas.player.cell[ 0 ] == 1 && canvas.player.cell[ 1 ] == 3 && canvas.player.energy == 100 );
	}

	// the player shoots with the selected bar, once the last shot's second has passed
	static void shoot()
	{
		Emulator.press( 53 );
		Emulator.run( 1050 );
	}

	@Test
	public void playerShootsAGuardDownAndItGetsUpAndGoesBack()
	{
		Emulator.enterBlind( 3, 4, 0 );
		PathAgent g3 = guard( 1 );
		Emulator.blind( () -> at( g3, 1, 2 ) && g3.route == -99, 5000 );
		Emulator.blind( () -> g3.heading == g3.targetHeading, 2000 );
		// beside the guard, facing it
		Emulator.enter( 3, 1, 3 );
		Emulator.press( UP );
		Emulator.run( 70 );
		assertEquals( 1, canvas.player.dir );
		// bar 0 hits the guard in front, which plays its hit animation
		if ( canvas.player.weapon != 0 )
			Emulator.press( 55 );
		Emulator.press( 53 );
		Emulator.run( 70 );
		assertEquals( 14, canvas.player.shots );
		assertEquals( 62, g3.energy );
		assertTrue( g3.dying && g3.view.getAnimation() == g3.dir + 4 );
		Emulator.run( 1000 );
		// bar 1 fires a shot that flies to the guard
		Emulator.press( 55 );
		shoot();
		assertEquals( 14, canvas.player.bullets );
		assertTrue( g3.energy < 30 );
		Emulator.press( 55 );
		shoot();
		// out of energy it goes down for 20 seconds, then walks back to its post and its route
		assertTrue( g3.starved && g3.view.getAnimation() == g3.dir + 12 );
		Emulator.run( 15000 );
		assertTrue( g3.starved );
		Emulator.until( () -> !g3.starved, 6000 );
		Emulator.until( () -> at( g3, 0, 0 ), 15000 );
		Emulator.until( () -> g3.route == 1, 1000 );
	}

	@Test
	public void shotStopsAtAnObject()
	{
		if ( canvas.player.weapon != 1 )
			Emulator.press( 55 );
		Emulator.walk( RIGHT, DOWN );
		Emulator.press( 53 );
		Emulator.run( 70 );
		assertEquals( 2, canvas.shotDirection[ 0 ] );
		Emulator.run( 140 );
		assertEquals( -99, canvas.shotDirection[ 0 ] );
	}

	@Test
	public void chasingGuardFollowsThroughAPortalAndGoesHome()
	{
		Emulator.enterBlind( 3, 1, 4 );
		PathAgent g0 = guard( 0 ), g3 = guard( 1 );
		Emulator.blind( () -> at( g3, 1, 2 ) && g3.heading == g3.targetHeading, 5000 );
		Emulator.until( () -> g0.following, 15000 );
		assertFalse( g3.following );
		// sneaking out unheard, at speed 0
		Emulator.press( 57 );
		Emulator.press( 57 );
		Emulator.press( DOWN );
		Emulator.run( 70 );
		Emulator.press( DOWN );
		Emulator.until( () -> canvas.currentRoom == 2, 1500 );
		assertEquals( 0, canvas.pendingAgent[ 0 ] );
		assertEquals( -99, canvas.pendingAgent[ 1 ] );
		// hidden behind the object at (2, 1)
		Emulator.press( 57 );
		Emulator.walk( DOWN, DOWN, RIGHT );
		// it comes out of the linked portal after a delay, looks around and, not seeing the player, goes home
		Emulator.until( () -> guard( 0 ) != null, 10000 );
		assertTrue( guard( 0 ).hasTask );
		Emulator.until( () -> guard( 0 ) == null, 20000 );
		assertEquals( 3, canvas.level.getTargetRoom( 0 ) );
	}

	@Test
	public void guardDownInAnotherRoomIsBackAtItsPostLater()
	{
		Emulator.enterBlind( 4, 4, 0 );
		Emulator.blind( () -> guard( 3 ) == null, 8000 );
		// below the guard, out of its view
		Emulator.enter( 2, 0, 3 );
		PathAgent g2 = guard( 3 );
		assertTrue( at( g2, 0, 2 ) );
		Emulator.press( UP );
		Emulator.run( 70 );
		if ( canvas.player.weapon != 0 )
			Emulator.press( 55 );
		shoot();
		shoot();
		shoot();
		assertTrue( g2.starved );
		// its time runs out while the player is away: it is back at its post
		Emulator.enter( 0, 1, 3 );
		assertEquals( 3, canvas.pendingAgent[ 0 ] );
		Emulator.enter( 1, 2, 2 );
		assertEquals( 4, canvas.level.getTargetRoom( 3 ) );
		Emulator.enterBlind( 4, 4, 0 );
		assertTrue( at( guard( 3 ), 0, 0 ) && !guard( 3 ).starved );
		// the record after the file's entries has a one-second deadline
		canvas.level.restoreAgent( guard( 3 ), canvas.level.getAgentCount() );
		assertEquals( canvas.gameTime + 1000, guard( 3 ).deadline );
	}

	@Test
	public void alarmCallsTheGuards()
	{
		// with no guard in the room, the lines show and the next guard to arrive chases
		Image image = Image.createImage( 176, 130 );
		canvas.paint( image.getGraphics() );
		int[] before = new int[ 176 ];
		image.getRGB( before, 0, 176, 0, 10, 176, 1 );
		canvas.runAction( 4 );
		assertTrue( canvas.alarmActive );
		canvas.paint( image.getGraphics() );
		int[] after = new int[ 176 ];
		image.getRGB( after, 0, 176, 0, 10, 176, 1 );
		assertFalse( java.util.Arrays.equals( before, after ) );
		Emulator.enter( 4, 4, 0 );
		assertTrue( guard( 2 ).following );
		assertFalse( canvas.alarmActive );
		// in a room with guards, they all chase
		Emulator.enter( 3, 4, 0 );
		canvas.runAction( 4 );
		assertTrue( guard( 0 ).following && guard( 1 ).following );
	}
}

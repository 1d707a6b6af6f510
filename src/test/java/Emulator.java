import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator in this JVM, as the README's start command does, and drives it
 * with key codes and commands as the emulator delivers them.
 */
public class Emulator
{
	static GameApp app;
	static GameCanvas canvas;

	static GameCanvas start() throws Exception
	{
		System.setProperty( "java.awt.headless", "true" );
		Headless.main( new String[] { "--device", "org/microemu/device/default/siemens.xml", "--appclassloader", "system",
			"--propertiesjad", "Program.jad", "GameApp" } );
		waitFor( () -> MIDletBridge.getCurrentMIDlet() instanceof GameApp && ( (GameApp) MIDletBridge.getCurrentMIDlet() ).canvas != null );
		app = (GameApp) MIDletBridge.getCurrentMIDlet();
		canvas = app.canvas;
		waitFor( () -> canvas.resourcesReady );
		return canvas;
	}

	// exits by the menu's Exit and a key on the exit splash, then starts the program again
	static GameCanvas restart() throws Exception
	{
		GameApp old = app;
		if ( current() != canvas.menuList )
		{
			key( -4 );
			waitFor( () -> current() == canvas.menuList );
		}
		choose( "Exit" );
		waitFor( () -> canvas.getState() == 9 && current() == canvas );
		// the exit runs on the display's event thread, which ends once the emulator is back at its launcher
		Thread[] events = new Thread[ 1 ];
		display().getDisplay().callSerially( () -> events[ 0 ] = Thread.currentThread() );
		waitFor( () -> events[ 0 ] != null );
		key( 53 );
		waitFor( () -> !events[ 0 ].isAlive() );
		( (Common) MIDletBridge.getMicroEmulator() ).initMIDlet( true );
		waitFor( () -> MIDletBridge.getCurrentMIDlet() instanceof GameApp && MIDletBridge.getCurrentMIDlet() != old
			&& ( (GameApp) MIDletBridge.getCurrentMIDlet() ).canvas != null );
		app = (GameApp) MIDletBridge.getCurrentMIDlet();
		canvas = app.canvas;
		waitFor( () -> canvas.resourcesReady );
		key( -26 );
		waitFor( () -> current() == canvas.menuList );
		return canvas;
	}

	// from the splash to the main menu
	static GameCanvas startToMenu() throws Exception
	{
		start();
		key( -26 );
		waitFor( () -> current() == canvas.menuList );
		return canvas;
	}

	// from the main menu into level 0; the test then runs the game loop itself with run()
	static GameCanvas startGame() throws Exception
	{
		startToMenu();
		choose( "Start game" );
		waitFor( () -> canvas.gameState == 1 );
		canvas.stopThreads();
		Thread.sleep( 300 );
		return canvas;
	}

	// a new game of level 0, started as the new game entry does
	static void newGame()
	{
		canvas.startNewGame();
		run( 2000 );
		// beams hit once a second of real time, which these quick ticks don't pass
		canvas.lastBeamHit = 0;
	}

	static Image screen;

	// the game's own ticks of 70 ms, each followed by a frame as gameLoop draws it
	static void run( int ms )
	{
		for ( int t = 0; t < ms; t += 70 )
			tick();
	}

	static void tick()
	{
		canvas.tick( 70 );
		if ( screen == null )
			screen = Image.createImage( 176, 130 );
		canvas.paint( screen.getGraphics() );
	}

	// into a room as a portal puts the player there
	static void enter( int room, int x, int y )
	{
		warp( room, x, y );
		run( 70 );
	}

	static void warp( int room, int x, int y )
	{
		canvas.startRoom = (byte) room;
		canvas.startPosition[ 0 ] = (byte) x;
		canvas.startPosition[ 1 ] = (byte) y;
		canvas.warpRequested = true;
	}

	// ticks with no frame drawn: a guard's view cone is made as its rays are drawn, so then it sees
	// only a player who moves
	static void blind( BooleanSupplier condition, int ms )
	{
		for ( int i = 0; i < 2; i++ )
			canvas.helpers[ i ].polygon = new int[ 3 ][ 2 ];
		for ( int t = 0; !condition.getAsBoolean(); t += 70 )
		{
			if ( t > ms )
				throw new AssertionError( "not within " + ms + " ms" );
			canvas.tick( 70 );
		}
	}

	static void enterBlind( int room, int x, int y )
	{
		warp( room, x, y );
		blind( () -> !canvas.warpRequested, 70 );
	}

	// ticks until the condition holds, at most ms
	static void until( BooleanSupplier condition, int ms )
	{
		for ( int t = 0; !condition.getAsBoolean(); t += 70 )
		{
			if ( t > ms )
				throw new AssertionError( "not within " + ms + " ms" );
			tick();
		}
	}

	static void walk( int... keys )
	{
		for ( int k : keys )
			step( k );
	}

	// the entries of the main menu
	static String[] menu()
	{
		String[] entries = new String[ canvas.menuList.size() ];
		for ( int i = 0; i < entries.length; i++ )
			entries[ i ] = canvas.menuList.getString( i );
		return entries;
	}

	static void press( int code )
	{
		canvas.keyPressed( code );
		canvas.keyReleased( code );
	}

	// one cell in the direction of the key: the first press may only turn the player
	static void step( int code )
	{
		int room = canvas.currentRoom, x = canvas.player.cell[ 0 ], y = canvas.player.cell[ 1 ];
		press( code );
		run( 70 );
		if ( canvas.player.moveDir == -1 && room == canvas.currentRoom && x == canvas.player.cell[ 0 ] && y == canvas.player.cell[ 1 ] )
			press( code );
		run( 490 );
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess( app ).getDisplayAccess();
	}

	static Displayable current()
	{
		return display().getCurrent();
	}

	static void key( int code )
	{
		DisplayAccess d = display();
		d.keyPressed( code );
		d.keyReleased( code );
	}

	// after the display changes already posted to the event thread, as a key on the phone comes
	static void command( Command c ) throws InterruptedException
	{
		boolean[] reached = new boolean[ 1 ];
		display().getDisplay().callSerially( () -> reached[ 0 ] = true );
		waitFor( () -> reached[ 0 ] );
		display().commandAction( c, current() );
	}

	// picks the entry with this text in the current list, as the select key does
	static void choose( String text ) throws InterruptedException
	{
		List list = (List) current();
		for ( int i = 0; i < list.size(); i++ )
			if ( list.getString( i ).equals( text ) )
			{
				list.setSelectedIndex( i, true );
				command( List.SELECT_COMMAND );
				return;
			}
		throw new AssertionError( "no entry " + text );
	}

	static void waitFor( BooleanSupplier condition ) throws InterruptedException
	{
		for ( long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep( 20 ) )
			if ( System.currentTimeMillis() > end )
				throw new AssertionError( "timed out" );
	}
}

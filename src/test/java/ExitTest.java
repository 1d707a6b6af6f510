/*
 * Starts the game at the main menu, exits through the menu and the exit splash, then checks the
 * options record "cfg" that destroyApp saves on the way out.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	@Test
	public void exitShowsTheExitSplashAndAKeyEndsTheMidlet() throws Exception
	{
		GameCanvas canvas = Emulator.startToMenu();
		Emulator.choose( "Exit" );
		Emulator.waitFor( () -> canvas.getState() == 9 && Emulator.current() == canvas );
		Emulator.key( 53 );
		// Another MIDlet being current means this GameApp has ended.
		Emulator.waitFor( () -> MIDletBridge.getCurrentMIDlet() != Emulator.app );
		// the options are saved on the way out
		assertEquals( "101", Emulator.app.loadSetting( "cfg" ) );
	}
}

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MainMenuTest
{
	static GameCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception
	{
		canvas = Emulator.start();
	}

	@Test
	public void a_splashKeyShowsMainMenu() throws Exception
	{
		// The canvas is current in state 7 right after start(); -26 is the key startToMenu also
		// uses to reach the menu.
		assertEquals( 7, canvas.getState() );
		assertSame( canvas, Emulator.current() );
		Emulator.key( -26 );
		Emulator.waitFor( () -> Emulator.current() == canvas.menuList );
		assertArrayEquals( new String[] { "Start game", "Help", "Settings", "About", "Exit" }, Emulator.menu() );
	}

	@Test
	public void b_helpListsTopicsAndOpensAPage() throws Exception
	{
		Emulator.choose( "Help" );
		Emulator.waitFor( () -> Emulator.current() instanceof List && Emulator.current() != canvas.menuList );
		List help = (List) Emulator.current();
		assertEquals( 9, help.size() );
		assertEquals( "Doors", help.getString( 2 ) );
		Emulator.choose( "Doors" );
		Emulator.waitFor( () -> Emulator.current() instanceof Form );
		Form page = (Form) Emulator.current();
		assertEquals( "Doors", page.getTitle() );
		// The page's first item must equal text 322 as the canvas gives it, so the check follows
		// the text file rather than a fixed string.
		assertEquals( canvas.getText( 322 ), ( (StringItem) page.get( 0 ) ).getText() );
		// Back twice: from the page to the topic list, then from the list to the main menu.
		Emulator.command( canvas.backCommand );
		Emulator.waitFor( () -> Emulator.current() == help );
		Emulator.command( canvas.backCommand );
		Emulator.waitFor( () -> Emulator.current() == canvas.menuList );
	}

	@Test
	public void c_settingsToggleAndSoundExcludesMusic() throws Exception
	{
		Emulator.choose( "Settings" );
		Emulator.waitFor( () -> Emulator.current() == canvas.settingsList );
		// every option starts on, so sound wins over music
		assertTrue( canvas.app.soundEnabled );
		assertFalse( canvas.app.musicEnabled );
		Emulator.choose( "Music" );
		assertTrue( canvas.app.musicEnabled );
		assertFalse( canvas.app.soundEnabled );
		// Option indices 0, 1 and 2 follow sound, music and left-handed: each reads false once its
		// setting is turned off.
		assertFalse( canvas.isOptionSet( 0 ) );
		Emulator.choose( "Sound" );
		assertTrue( canvas.app.soundEnabled );
		assertFalse( canvas.isOptionSet( 1 ) );
		assertTrue( canvas.isOptionSet( 2 ) );
		assertEquals( 0, canvas.upDirection );
		Emulator.choose( "Left-handed" );
		assertFalse( canvas.isOptionSet( 2 ) );
		// Turning left-handed off changes upDirection from 0 to 1, the mapping PlayTest's
		// right-handed keys rely on.
		assertEquals( 1, canvas.upDirection );
		// Settings and About leave by formBackCommand, the help screens by backCommand.
		Emulator.command( canvas.formBackCommand );
		Emulator.waitFor( () -> Emulator.current() == canvas.menuList );
	}

	@Test
	public void d_aboutShowsTheVersion() throws Exception
	{
		Emulator.choose( "About" );
		Emulator.waitFor( () -> Emulator.current() == canvas.aboutForm );
		// Only the start of the first item is checked, so text after the version number may
		// change.
		assertTrue( ( (StringItem) canvas.aboutForm.get( 0 ) ).getText().startsWith( "Version 1.0.0" ) );
		Emulator.command( canvas.formBackCommand );
		Emulator.waitFor( () -> Emulator.current() == canvas.menuList );
	}
}

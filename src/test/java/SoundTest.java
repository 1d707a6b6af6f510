import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game's sounds through MicroEmulator's Manager. Where the machine has no audio device,
 * MicroEmulator's MIDI player opens no sequencer and goes through its states silently.
 */
public class SoundTest
{
	static GameCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception
	{
		canvas = Emulator.startGame();
	}

	@Before
	public void quiet()
	{
		canvas.stopAllSounds();
	}

	static Player player( int id )
	{
		for ( int i = 0; i < canvas.soundCount; i++ )
			if ( canvas.soundIds[ i ] == id )
				return canvas.players[ i ];
		return null;
	}

	static int uses( int id )
	{
		for ( int i = 0; i < canvas.soundCount; i++ )
			if ( canvas.soundIds[ i ] == id )
				return canvas.soundUseCounts[ i ];
		return 0;
	}

	static void options( boolean sound, boolean music )
	{
		canvas.changeOption( 0, sound );
		canvas.changeOption( 1, music );
	}

	@Test
	public void effectsPlayWithSoundOnOneAtATime()
	{
		options( true, false );
		canvas.playEffect( 197 );
		assertEquals( Player.STARTED, player( 197 ).getState() );
		assertEquals( "audio/midi", player( 197 ).getContentType() );
		// another sound while one plays is dropped
		canvas.playEffect( 196 );
		assertEquals( 0, uses( 196 ) );
		canvas.stopAllSounds();
		canvas.playEffect( 196 );
		assertEquals( 1, uses( 196 ) );
		canvas.stopAllSounds();
		// no effects with the sound off; 208 plays while either is on
		options( false, true );
		canvas.playEffect( 195 );
		assertEquals( 0, uses( 195 ) );
		canvas.playEffect( 208 );
		assertEquals( Player.STARTED, player( 208 ).getState() );
		canvas.stopAllSounds();
		options( false, false );
		canvas.playEffect( 208 );
		assertEquals( Player.PREFETCHED, player( 208 ).getState() );
	}

	@Test
	public void musicLoopsAreNotRestartedAndStopWhenMusicGoesOff()
	{
		// 208 changes the last loop played, so the next loop starts
		options( false, true );
		canvas.playEffect( 208 );
		canvas.stopAllSounds();
		int used = uses( 210 );
		canvas.playEffect( 210 );
		assertEquals( used + 1, uses( 210 ) );
		canvas.stopAllSounds();
		canvas.playEffect( 210 );
		assertEquals( used + 1, uses( 210 ) );
		canvas.playEffect( 211 );
		assertEquals( Player.STARTED, player( 211 ).getState() );
		canvas.changeOption( 1, false );
		assertFalse( canvas.soundPlaying );
		assertNotEquals( Player.STARTED, player( 211 ).getState() );
	}

	@Test
	public void playersAreReusedAndTheBudgetsFreeTheLeastUsed()
	{
		options( true, false );
		canvas.playEffect( 193 );
		Player p = player( 193 );
		canvas.stopAllSounds();
		canvas.playEffect( 193 );
		assertSame( p, player( 193 ) );
		assertEquals( 2, uses( 193 ) );
		canvas.stopAllSounds();
		// one player prefetched at a time: the least used one is closed, its bytes kept
		canvas.playEffect( 194 );
		assertNull( player( 193 ) );
		assertEquals( Player.CLOSED, p.getState() );
		int bytes = canvas.soundBytes;
		canvas.stopAllSounds();
		canvas.playEffect( 193 );
		assertNotNull( player( 193 ) );
		assertEquals( bytes, canvas.soundBytes );
		canvas.stopAllSounds();
		// over the byte budget the least used sound's bytes go too
		canvas.maxSoundBytes = bytes;
		canvas.playEffect( 215 );
		assertTrue( canvas.soundBytes <= bytes );
		canvas.maxSoundBytes = 32000;
		// a released sound frees its slot for the next id
		canvas.stopAllSounds();
		int count = canvas.soundCount;
		canvas.releaseSound( 215 );
		canvas.playEffect( 213 );
		assertEquals( count, canvas.soundCount );
		assertEquals( 213, canvas.soundIds[ count - 1 ] );
	}
}

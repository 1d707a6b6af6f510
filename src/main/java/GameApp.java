import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the one GameCanvas and keeps the texts, the settings and the saved game
 * blocks in record stores.
 */
public class GameApp extends MIDlet
{
	public boolean soundEnabled, musicEnabled, vibrationEnabled, lightEnabled;
	public int highscoreCount;
	public String highscoreNames[] = new String[ 0 ];
	public int highscoreScores[] = new int[ 0 ];
	GameCanvas canvas;
	// texts by id, read from "/texts.txt": one "id=text" a line
	Hashtable texts = new Hashtable();
	// blocks given to storeBlock and not yet written by flushStore
	Hashtable blocks = new Hashtable();
	static Random rng = new Random();

	public void startApp()
	{
		// A second call resumes after pauseApp.
		if ( canvas != null )
		{
			canvas.returnToPreviousState();
			return;
		}
		try
		{
			String s = new String( readFile( "/texts.txt" ), "UTF-8" );
			for ( int pos = 0; pos < s.length(); )
			{
				int end = s.indexOf( '\n', pos );
				if ( end == -1 )
					end = s.length();
				String line = s.substring( pos, end );
				int eq = line.indexOf( '=' );
				if ( eq > 0 )
					texts.put( Integer.valueOf( line.substring( 0, eq ) ), line.substring( eq + 1 ) );
				pos = end + 1;
			}
			canvas = new GameCanvas( this );
			canvas.changeState( GameCanvas.DEFAULT_STATE );
		}
		catch ( Exception e )
		{
			log( "startApp: " + e );
			notifyDestroyed();
		}
	}

	public void pauseApp()
	{
		GameCanvas.paused = true;
	}

	public void destroyApp( boolean unconditional )
	{
		canvas.saveOptions();
		notifyDestroyed();
	}

	public void log( String s )
	{
		System.out.println( s );
	}

	public String getText( int id )
	{
		return (String) texts.get( new Integer( id ) );
	}

	// the sounds are MIDI files: index 0 of GameCanvas.SOUND_MIME_TYPES, plus 3
	public int getSoundFormat()
	{
		return 3;
	}

	public String loadSetting( String name )
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore( name, false );
			byte[] b = rs.getRecord( 1 );
			rs.closeRecordStore();
			return new String( b, "UTF-8" );
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	public void saveSetting( String name, String value, boolean create )
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore( name, create );
			byte[] b = value.getBytes( "UTF-8" );
			if ( rs.getNumRecords() == 0 )
				rs.addRecord( b, 0, b.length );
			else
				rs.setRecord( 1, b, 0, b.length );
			rs.closeRecordStore();
		}
		catch ( Exception e )
		{
			log( "saveSetting: " + e );
		}
	}

	public void storeBlock( int id, byte[] data, boolean flush )
	{
		blocks.put( new Integer( id ), data );
		if ( flush )
			flushStore();
	}

	/**
	 * Block ids are record ids of the store "save"; a block never stored gives null.
	 */
	public byte[] loadBlock( int id )
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore( "save", false );
			byte[] b = null;
			if ( id <= rs.getNumRecords() )
			{
				b = new byte[ rs.getRecordSize( id ) ];
				rs.getRecord( id, b, 0 );
			}
			rs.closeRecordStore();
			return b;
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	public void flushStore()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore( "save", true );
			for ( Enumeration e = blocks.keys(); e.hasMoreElements(); )
			{
				Integer id = (Integer) e.nextElement();
				byte[] b = (byte[]) blocks.get( id );
				// records are numbered from 1 in the order they are added
				while ( rs.getNumRecords() < id.intValue() )
					rs.addRecord( null, 0, 0 );
				rs.setRecord( id.intValue(), b, 0, b.length );
			}
			rs.closeRecordStore();
			blocks.clear();
		}
		catch ( Exception e )
		{
			log( "flushStore: " + e );
		}
	}

	/**
	 * Resource id 128 is "/_80"; null when there is none.
	 */
	public static byte[] loadResource( int id )
	{
		return readFile( "/_" + Integer.toHexString( id ).toUpperCase() );
	}

	public static byte[] readFile( String name )
	{
		try
		{
			InputStream in = GameApp.class.getResourceAsStream( name );
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[ 1024 ];
			for ( int n; ( n = in.read( buf ) ) > 0; )
				out.write( buf, 0, n );
			in.close();
			return out.toByteArray();
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	// 0 to n - 1; 0 when n is 0 or less
	public static int random( int n )
	{
		return n > 0 ? rng.nextInt( n ) : 0;
	}
}

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image and its animations of frames, read from the data resource of the same id as the image:
 * a count of animations, then for each its frame count, frame time in 10 ms (0 holds the frame)
 * and a loop flag, then for each frame 8 bytes: the source x and y (two bytes each), width and
 * height in the image, and the signed offset from the sprite's point at which it is drawn.
 */
public class Sprite
{
	Image image;
	short frames[][][];
	int frameTimes[];
	boolean loops[];
	int animation, frame, x, y;
	long time;
	boolean finished;

	Sprite()
	{
	}

	// shares the image and the frames, keeps its own animation state
	public Sprite( Sprite template )
	{
		image = template.image;
		frames = template.frames;
		frameTimes = template.frameTimes;
		loops = template.loops;
	}

	public static Sprite load( GameCanvas canvas, int id ) throws IOException
	{
		Sprite s = new Sprite();
		s.image = canvas.loadImage( id );
		byte[] b = GameApp.loadResource( id );
		int p = 0;
		int count = b[ p++ ];
		s.frames = new short[ count ][][];
		s.frameTimes = new int[ count ];
		s.loops = new boolean[ count ];
		for ( int a = 0; a < count; a++ )
		{
			s.frames[ a ] = new short[ b[ p++ ] ][ 6 ];
			s.frameTimes[ a ] = ( b[ p++ ] & 0xff ) * 10;
			s.loops[ a ] = b[ p++ ] != 0;
			for ( int f = 0; f < s.frames[ a ].length; f++ )
			{
				short[] r = s.frames[ a ][ f ];
				r[ 0 ] = (short) ( ( b[ p ] & 0xff ) << 8 | b[ p + 1 ] & 0xff );
				r[ 1 ] = (short) ( ( b[ p + 2 ] & 0xff ) << 8 | b[ p + 3 ] & 0xff );
				r[ 2 ] = (short) ( b[ p + 4 ] & 0xff );
				r[ 3 ] = (short) ( b[ p + 5 ] & 0xff );
				r[ 4 ] = b[ p + 6 ];
				r[ 5 ] = b[ p + 7 ];
				p += 8;
			}
		}
		return s;
	}

	public void setAnimation( int a )
	{
		animation = a;
		frame = 0;
		time = 0;
		finished = false;
	}

	public int getAnimationCount()
	{
		return frames.length;
	}

	// the current animation
	public int getAnimation()
	{
		return animation;
	}

	public void setFrame( int f )
	{
		frame = f;
	}

	public int getFrameCount()
	{
		return frames[ animation ].length;
	}

	public int getFrameHeight()
	{
		return frames[ animation ][ frame ][ 3 ];
	}

	public void setPosition( int x, int y )
	{
		this.x = x;
		this.y = y;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public void paint( Graphics g )
	{
		paintAt( g, x, y );
	}

	public void paintOn( GameCanvas canvas, Graphics g, int px, int py )
	{
		paintAt( g, px, py );
	}

	public void paintAt( Graphics g, int px, int py )
	{
		short[] r = frames[ animation ][ frame ];
		g.drawRegion( image, r[ 0 ], r[ 1 ], r[ 2 ], r[ 3 ], 0, px + r[ 4 ], py + r[ 5 ], Graphics.TOP | Graphics.LEFT );
	}

	// advances the frames by t ms; an animation that doesn't loop stops on its last frame
	public void update( long t )
	{
		if ( frameTimes[ animation ] == 0 || finished )
			return;
		for ( time += t; time >= frameTimes[ animation ] && !finished; time -= frameTimes[ animation ] )
		{
			if ( frame < getFrameCount() - 1 )
				frame++;
			else if ( loops[ animation ] )
				frame = 0;
			else
				finished = true;
		}
	}

	public boolean isFinished()
	{
		return finished;
	}
}

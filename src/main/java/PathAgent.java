/*
 * Moves one grid agent, either a guard or, when guard is false, the player, cell by cell, with a
 * pixel offset that grows each frame. update drives each frame. It runs down timers, plays the hit
 * and down animations, regains energy and advances the current move in moveStep. For guards it
 * then runs watchForPlayer, turnToward, tick, chooseTurn and followPath in that order. Every move
 * goes through requestMove, which marks the next cell as taken in world.level's agent flags.
 * placeAt later moves the agent onto that cell and sets its screen position. Plans are queued as
 * packed direction and step-count bytes in the trail ring buffer, which tick drains one cell at a
 * time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PathAgent
{
	/**
	 * True for guards. False selects the player branches: turn-before-step in requestMove, world
	 * warps at portals, ammo spending and level restart on death.
	 */
	public boolean 	guard = true;
	public boolean 	moving;
	public boolean	starved;
	public boolean	dying;
	public boolean	respawned;
	public boolean 	forward = true;
	public boolean 	choosing;
	public boolean	clockwise = true;
	public boolean	hasTask;
	
	public boolean	following;
	public PathAgent target = null;

	/**
	 * Current grid cell as x, y. Set to -1, -1 by detach.
	 */
	public byte[]	cell = new byte[2];
	/**
	 * Cell being entered while moveDir is not -1. occupies counts it only during that move.
	 */
	public byte[]	nextCell = new byte[2];
	public byte[] 	goalCell = new byte[2];

	/**
	 * Ring buffer of up to 7 planned legs, each packing the direction in the high nibble and the
	 * cell count in the low nibble. clearTrail fills it with -99.
	 */
	public byte[]	trail = new byte[7];
	public byte		trailHead;
	public byte		trailTail;
	public byte		trailCount;
	/**
	 * Pixel offsets added to screenX and screenY during a move. moveStep and placeAt put them back
	 * to 0 on arrival.
	 */
	public byte		offsetX;
	public byte		offsetY;
	
	public byte		dir;
	/**
	 * Direction of the move in progress, or -1 when standing on a cell.
	 */
	public byte		moveDir 		= -1;
	/**
	 * Direction requested during the last step of a move. moveStep replays it on arrival.
	 */
	public byte		queuedDir 		= -1;
	/**
	 * Direction refused because a live guard was in the way. tick retries it before any trail leg.
	 */
	public byte		pendingDir 		= -1;
	public byte		stepCount;
	/**
	 * Frames per cell, 10 / speed: 10 at level 0, 5 at level 1, 3 at level 2.
	 */
	public byte		stepsPerMove;
	public byte		speed;
	public byte		stepSpeed;
	public byte		room;
	/**
	 * -99 means no route plan, and detach sets -1. followPath runs only while it is 0 or more.
	 */
	public byte 	route 			= -99;
	public byte		pathIndex;
	public byte		weapon;
	public byte		speedLevel = 1;
	/**
	 * 0 to 100. energyLevel is energy / 34 and caps speedLevel in setSpeedLevel.
	 */
	public byte		energy = 100;
	public byte		energyLevel = 3;
	public byte		targetPortal = -99;
	/**
	 * Portal task stage: 0 after headForPortal, 1 while scanning, 2 while walking to the portal, 3
	 * while stepping through.
	 */
	public byte		phase = -99;
		
	/**
	 * Turning-scan state from startMode. Bit n of modeMask allows direction n. modeStep counts
	 * reversals, and maxSteps (-1 for no limit) caps them.
	 */
	public byte		modeKind;
	public byte		modeMask;
	public byte		modeStep;
	public byte		modeDelay = 5;
	public byte		maxSteps = -1;
	public byte		shots = 15;
	public byte		bullets = 15;
	
	public int helperSlot;
	public int id;
	
	int screenX;
	int screenY;
	int regenTimer;
	int heading;
	int targetHeading;
	int routeOffset;
	/**
	 * Three screen points of the view cone: vertex 0 is the apex, and vertices 1 and 2 are the two
	 * ray ends written by drawLine. inPolygon reads the points set by the latest paint.
	 */
	int polygon[ ][ ];
	/**
	 * world.gameTime at which a starved agent respawns. duration holds the length of the current
	 * down time so the energy bar can show progress.
	 */
	public long deadline = -1;
	long duration;
	long elapsed;
	long lastTime;
	/**
	 * Milliseconds left before tryActOnTile may shoot again.
	 */
	long cooldown;
	long shotCooldown;
	
	private static Image chaseIcon;
	
	public Sprite view;
	
	GameCanvas world;
	
	int[ ] scratch = new int[2];
	byte[] tmpCell = new byte[2];
	byte[] tmpGoal = new byte[2];
	
	int[ ] screenPos = new int[2];	
	int[ ] trailPos  = new int[2];
	
	byte[] scratchCell = new byte[2];
	
	int[ ] spareCoords = new int[2];
	int[ ] labelPos    = new int[2];
	int[ ] delta = new int[2];
	
	int[ ] sideA = new int[2];
	int[ ] sideB = new int[2];
	
	/**
	 * The chase icon is a static field, so only the first agent loads it. A load failure is
	 * ignored and leaves it null. setSpeedLevel(1) with the starting energyLevel of 3 gives speed
	 * 2 and 5 steps per cell.
	 */
	public PathAgent ( GameCanvas world, Sprite view )
	{
		this.view  = view;
		this.world = world;
		
		if ( chaseIcon == null )
		{
			try
			{
				chaseIcon = this.world.loadImage( 75 );
			}
			catch ( Exception e ){}
		}
		
		polygon = new int [3][2];
		
		setSpeedLevel( 1 );
	}
	
	/**
	 * Brings state back in line after a level (re)load. When energy is already gone, a guard is
	 * frozen on the last frame of its down animation (dir + 12). The first guard reset while
	 * world.alarmActive is set takes the alarm: it follows the player and clears the flag, so
	 * guards reset after it do not.
	 */
	public void reset ( )
	{
		if ( route == -1 ) clearTrail( );

		starved = ( energy <= 0 );
		
		if ( starved && guard )
		{
			setAnimation( dir + 12 );
			view.setFrame( view.getFrameCount( ) -1 );
		}
		
		if ( guard )
		{
			if ( world.alarmActive )
			{
				following 		= true;	 
				target    		= world.player;
				world.alarmActive = false;
			}
		}
	}
	
	public void detach ( )
	{
		// Both cell flags are cleared before the coordinates become -1. Clearing them afterwards
		// would leave the old cells marked as taken.
		world.level.setCellAgent( cell[0], cell[1], false );
		world.level.setCellAgent( nextCell[0], nextCell[1], false );
		
		cell[0]			= -1;
		cell[1]			= -1;
		nextCell[0]		= -1;
		nextCell[1]		= -1;
		
		moveDir 	   	= -1;
		queuedDir 		= -1;
		stepCount		= 0;
		route 			= -1;
		pathIndex		= 0;
		routeOffset			= 0;
		moving 			= false;
		starved 		= false;
		dying			= false;
		respawned			= false;
		forward			= true;
		choosing		= false;
		clockwise		= true;
		following 		= false;
		target			= null;
		
		// The helper is reused for other agents, so none of this one's steps may be left.
		pendingDir		= -1;
		clearTrail( );
	}

	/**
	 * Loads the route's data offset and at once queues a trail toward the next waypoint through
	 * stepForward.
	 */
	public void startRoute ( int route, int pathIndex, boolean forward )
	{
		this.route		= (byte) route;
		this.pathIndex	= (byte) pathIndex;
		routeOffset			= world.level.getRouteOffset( this.route );
		this.forward	= forward;
		choosing		= false;
		
		stepForward( );
	}

	public void resetPlan ( )
	{
		route	  = -99;
		pathIndex = 0;
		forward   = true;
		
		clearTrail( );
	}
	
	/**
	 * Used for looping routes. The agent jumps straight to the first waypoint (forward) or the
	 * last one (backward) through placeAt, with no walk.
	 */
	private void enterRouteNode ( )
	{
		pathIndex = forward ? 0 : (byte) (world.level.getRouteLength( routeOffset ) -1);
		
		int[ ] pos = new int[2];
		world.level.getWaypointPosition( routeOffset, pathIndex, pos );
		
		placeAt( pos[0], pos[1] );
	}
	
	/**
	 * Reads the waypoint at pathIndex and either queues a walk toward it, advances past it, or
	 * starts a turning scan.
	 */
	private void followPath ( )					
	{
		if ( route < 0 ) return;
		
		// A plan may be set while a move is under way only in its final step, the same window in
		// which requestMove queues input.
		if ( moveDir != -1 )
		{
			int rem = stepsPerMove - stepCount;
			
			if ( rem >= 2 ) return;
		}
		
		if ( choosing ) return;

		int slot  = world.level.getWaypoint( routeOffset, pathIndex );
		
		// Bit 7 set: the slot holds a turning mode instead of a cell
		
		if ( ( slot & 0x80 ) > 0 )
		{
			// Mode slot layout: bits 4 to 6 give the mode kind and the low nibble the
			// allowed-direction mask. For example 0x9E gives kind 1 with mask 14.
			int m = ( slot >> 4 ) & 0x7;
			int e =   slot 	  	  & 0xF;
	
			startMode( m, e );
			
			// A scan started from a waypoint gives up after its third reversal (modeStep > 2) and
			// calls tryRetreat.
			maxSteps = 2;
			lastTime = System.currentTimeMillis( );
			
			pathIndex += forward ? 1 : -1;
			return;
		}
		
		scratch[0] = ( slot >> 4 ) & 0xF;
		scratch[1] =   slot 	   & 0xF;
		
		world.level.getWaypointPosition( routeOffset, pathIndex, scratch );
		
		boolean match0 = cell[0] == scratch[0] 	   && cell[1] == scratch[1];
		boolean match1 = nextCell[0] == scratch[0] && nextCell[1] == scratch[1];
		
		// Being on the waypoint, or already entering it, counts as reached. The agent then either
		// steers to the next waypoint or, at the route's end, runs actOnCell.
		if ( match0 || match1 )
		{
			int count = world.level.getRouteLength( routeOffset );
			
			if ( forward )
			{
				if ( pathIndex < count -1 )
				{
					stepForward( );
					pathIndex++;
				}
				else
					actOnCell( );
			}
			else
			{
				if ( pathIndex > 0 )
				{
					stepForward( );
					pathIndex--;
				}
				else
					actOnCell( );
			}
		}
		else if ( trailCount == 0 ) steerToward( scratch[0], scratch[1] );
	}

	/**
	 * Runs the kind-1 scan. setDirectionSoft changes only targetHeading here, because choosing is
	 * true. dir then follows the heading through turnToward.
	 */
	private void chooseTurn ( )
	{
		if ( !choosing ) return;
		
		if ( modeKind == 1 )
		{
			// With all four directions allowed, the guard keeps rotating clockwise each time the
			// heading catches up and never stops on its own.
			if ( modeMask == ( 1 << 0 | 1 << 1 | 1 << 2 | 1 << 3 ) )
			{
				if ( heading == targetHeading )
					setDirectionSoft( directionFor( dir, true ) );				
			}
			else if ( heading == targetHeading )
			{	
				int next = directionFor( dir, clockwise );
				int bit	 = 1 << next;
							
				// The next direction in the current sense is not allowed, so the sense flips and
				// the flip counts toward maxSteps.
				if ( ( modeMask & bit ) == 0 )
				{
					clockwise = !clockwise;
					modeStep++;
					
					next = directionFor( dir, clockwise );
					
					if ( maxSteps != -1 && modeStep > maxSteps )
					{
						modeDelay = 3;
						choosing  = false;
						
						tryRetreat( );
						return;
					}
				}
				
				setDirectionSoft( next );
			}
		}
	}

	/**
	 * true gives the next direction 90° clockwise in heading terms: 0 (315°) to 1 (45°) to 3
	 * (135°) to 2 (225°) and back to 0. false returns LevelLoader.oppositeSide of that result.
	 */
	private int directionFor ( int dirIn, boolean mirror )
	{
		byte b1;
		
		switch ( dirIn )
		{
			case 1:  b1 = 3; break;
			case 2:  b1 = 0; break;
			case 3:  b1 = 2; break;
			default: b1 = 1;
		}

		if ( !mirror ) b1 = LevelLoader.oppositeSide( b1 );
		return b1;
	}
	
	private void actOnCell ( )
	{
		// Route end action: 1 loops back to the first or last node, 0 ends the plan, 2 reverses
		// travel so the next followPath walks back.
		int action = world.level.getRouteEnd( routeOffset );
	
		switch ( action )
		{
			case 1:
				
				enterRouteNode( );
				break;
				
			case 0:
			
				resetPlan( );
				
				// Bit 0 of the route flags makes the agent try the cell ahead, which only matters
				// when that cell is a portal outside the grid. Bit 1 chains straight into another
				// route.
				if ( world.level.testBit( routeOffset, 0 ) )
				{
					LevelLoader.adjacentCell( cell, dir, tmpCell );
					tryEnterCell( tmpCell );
				}			
				
				if ( world.level.testBit( routeOffset, 1 ) )
				{
					int m = world.level.getNextRoute( routeOffset );
					startRoute( m, 0, true );
				}
				
				break;
			
			case 2:
			
				forward = !forward;
		}
	}

	/**
	 * Looks one waypoint ahead in the travel direction. A mode slot there is skipped, because
	 * followPath handles it on arrival.
	 */
	private void stepForward ( )
	{
		int slot = 0;
		
		if ( forward ) 	slot = world.level.getWaypoint( routeOffset, pathIndex +1 );
		else 			slot = world.level.getWaypoint( routeOffset, pathIndex -1 );
		
		if ( ( slot & 0x80 ) > 0 ) return;
		
		int x = ( slot >> 4 ) & 0xF;
		int y =   slot 	      & 0xF;
		
		steerToward( x, y );
	}
	
	/**
	 * Only targets in line with the current cell get a leg. A diagonal target queues nothing.
	 * Example: cell (5,3) and target (2,3) give x2 = 3, so direction 0 for 3 cells. Directions: 0
	 * is -x, 3 is +x, 1 is -y, 2 is +y.
	 */
	private void steerToward ( int x, int y )							// Calculates a 'lite' path out of trails
	{
		int x2 = cell[0] - x;
		int y2 = cell[1] - y;
		
		int sideDir;
		int steps;
		
		if ( x2 == 0 )
		{
			steps = Math.abs( y2 );
			sideDir = y2 > 0 ? 1 : 2;
		}
		else if ( y2 == 0 )
		{
			steps = Math.abs( x2 );
			sideDir = x2 > 0 ? 0 : 3;
		}
		else return;
		
		pushTrail( sideDir, steps );
	}

	private void clearTrail ( )
	{
		trailCount = 0;
		trailTail  = 0;
		trailHead  = 0;
		
		for ( int i = 0; i < trail.length; i++ )
		{
			trail[i] = -99;
		}
	}
	
	/**
	 * A full buffer drops the new leg. Only the low four bits of steps are kept, so the count
	 * packs into one byte.
	 */
	public final void pushTrail ( int sideDir, int steps )
	{
		if ( trailCount < trail.length )
		{
			trail[ trailTail ] = (byte) ( ( ( sideDir & 0xf ) << 4 ) | ( steps & 0xf ) );
			
			trailCount++;
			trailTail++;
			
			if ( trailTail >= trail.length ) trailTail = 0;
		}
	}

	/**
	 * Returns the direction of the oldest leg and uses up one of its cells. Example: entry 0x23
	 * returns 2 and becomes 0x22. The entry is removed once its count reaches 0. An empty buffer
	 * returns -1.
	 */
	public int popTrail ( )
	{	
		if ( trailCount > 0 )
		{ 
			int sideDir = ( trail[ trailHead ] >> 4 ) & 0xf;
			int steps   =   trail[ trailHead ] & 0xf;

			steps--;
			
			if ( steps <= 0 )
			{
				trailCount--;
				trailHead++;
				
				if ( trailHead >= trail.length ) trailHead = 0;
			}
			else trail[ trailHead ] = ( byte ) ( ( ( sideDir & 0xf ) << 4 ) | ( steps & 0xf ) );

			return sideDir;
		}
		
		return -1;
	}

	public void addAmmo ( int ammo, int val )
	{
		// Ammo type 0 adds to shots and type 1 to bullets. Both are then capped at 15.
		if ( ammo == 0 ) shots   +=  val;
		if ( ammo == 1 ) bullets +=  val;
		
		bullets = (byte) Math.min( 15, bullets );
		shots   = (byte) Math.min( 15, shots );
	}
	
	public void update ( long time )
	{
		// cooldown runs down even while dying or starved, so tryActOnTile's 1000 ms limit keeps
		// counting through those states.
		if ( cooldown > 0 ) cooldown -= time;
		
		if ( dying ) 					// Dying animation
		{
			advanceClock( time );

			// A hit ends when its animation finishes. Only then does a guard with no energy left
			// go down through die.
			if ( view.isFinished( ) )
			{
				if ( energy <= 0 )
					die( );
					
				dying = false;
			}
			return;
		}
		else if ( starved ) 			// Dead animation once starved, wait for respawn
		{
			setAnimation( dir + 12 );
			advanceClock( time );

			// A starved agent stays down until world.gameTime passes the deadline that die set.
			if ( world.gameTime - deadline > 0 ) respawn( );
			return;
		}
		else if ( respawned ) 			// First update after respawn
		{
			respawned = false;
		}
		
		if ( energy < 100 ) 			// Check energy regen
		{
			regenTimer += time;
			
			int gain = 0;
			
			// Energy regrows by 1 per 450 ms built up. Example: regenTimer 0 and time 1000 give
			// gain 2, with 100 ms carried over.
			if ( regenTimer >= 450 )
			{
				gain 		= regenTimer / 450;
				regenTimer %= 450;
			}
			
			if ( gain > 0 )
			{
				energy += gain;
				
				energy 	   = (byte) Math.min( energy, 100 );
				energyLevel = (byte) ( energy / 34 );
				
				// A lower energyLevel pulls the speed down. The raise to 1 for guards is still
				// capped by energyLevel inside setSpeedLevel.
				if ( speedLevel > energyLevel )
					setSpeedLevel( speedLevel );
				
				if ( guard )
				{
					if ( speedLevel < 1 ) setSpeedLevel( 1 );
				}
			}
		}
		
		moveStep( time );
		
		if ( guard )
		{
			watchForPlayer( time );

			// Any exception thrown while turning is swallowed, so the rest of the guard's frame
			// still runs.
			try
			{	
				turnToward( time );
			} catch ( Exception e )
			{	
			}
			
			tick( time );
			chooseTurn( );
			followPath( );
		}
		else
			world.checkBeamHit( this );
		
		// Puts the walk animation back for the current direction after hits or facing changes.
		if ( view.getAnimation( ) != dir ) setAnimation( dir );
	}
	
	/**
	 * Maps a direction to the centre of its heading quadrant: 0 to 315, 1 to 45, 2 to 225, 3 to
	 * 135. quadrantDir turns these back into the same direction.
	 */
	private int headingFor ( int d )
	{
		if ( ( d & 1 ) == ( ( d >> 1 ) & 1 ) )
			return d == 3 ? 135 : 315;
		
		return d == 2 ? 225 : 45;
	}

	private void advanceClock ( long time )
	{
		long adj = time;

		// Animations 0-3 run at 75% speed at level 0 and double speed at level 2.
		if ( view.getAnimation( ) <= 3 )
		{
			if ( speedLevel    == 0 ) adj =  75 * time / 100;
			else if ( speedLevel == 2 ) adj *= 2;
		}

		view.update( adj );
	}

	private void setAnimation ( int anim )
	{
		if ( view.getAnimation( ) != anim ) view.setAnimation( anim );
	}

	/**
	 * Moves the sprite by speed pixels sideways and stepSpeed pixels vertically per frame. At
	 * level 1, five frames of 2 and 1 make the full 10 by 5 pixels of a cell.
	 */
	private void moveStep ( long time )
	{	
		int speedAdj;
			
		if ( moveDir != -1 )
		{
			switch ( speedLevel )
			{
				// Level 0 alternates vertical steps of 0 and 1 over 10 frames, and level 2
				// alternates 1 and 2 over 3 frames. Level 1 uses the stepSpeed of 1 set in
				// setSpeedLevel.
				case 0:  stepSpeed = (byte) ( stepCount % 2 ); 	 	break;
				case 2:  stepSpeed = (byte) ( 1 + stepCount % 2 ); 	break;
			}
		
			boolean sign0 = ( moveDir & 2 ) ==  2;
			boolean sign1 = ( moveDir & 1 ) ==  1;
			
			// Bit 1 of the direction gives the vertical sign, bit 0 the horizontal one
			speedAdj = sign0 ? stepSpeed  : -stepSpeed;
			offsetY += speedAdj;
			
			speedAdj = sign1 ? speed       : -speed;
			offsetX += speedAdj;

			stepCount++;
			advanceClock( time );

			if ( stepCount >= stepsPerMove ) 
			{
				moveDir  = -1;
				offsetX  =  0;
				offsetY  =  0;
				
				// The arrival order matters. placeAt commits the cell, then a queued request
				// starts from the new cell, then checkCell runs switches and portal-task steps.
				placeAt( nextCell[0], nextCell[1] );
				setAnimation( dir );
	
				if ( queuedDir != -1 )
				{
					requestMove( queuedDir );
					queuedDir = -1;
				}
			
				checkCell( );
			}
		}
	}

	/**
	 * Begins a portal task. The first step moves away from the portal's side, and arriving from
	 * that step makes checkCell start the phase-1 scan.
	 */
	public void headForPortal ( int portal )
	{
		hasTask 	= true;
		targetPortal 	= (byte) portal;
		phase 		= 0;
		
		int d = world.level.getPortalSide( portal );
		requestMove( LevelLoader.oppositeSide( d ) );
	}
	
	/**
	 * True only for cells next to each other along one axis. A diagonal neighbour or the same cell
	 * gives diff 0 or an absolute value that is not 1, so false.
	 */
	private boolean isNeighbor ( PathAgent other )
	{
		int dx = other.cell[0] - cell[0];
		int dy = other.cell[1] - cell[1];
		
		int diff = 0;
		
		if ( dx == 0 )
			diff = dy;
		else if ( dy == 0 )
			diff = dx;
		
		if ( Math.abs( diff ) == 1 ) return true;
		
		return false;
	}
	
	/**
	 * Follows the same direction codes as steerToward. The x difference wins when it is non-zero,
	 * and dy == 0 with dx == 0 gives 1.
	 */
	private int directionTo ( PathAgent other )
	{
		int dx = other.cell[0] - cell[0];
		int dy = other.cell[1] - cell[1]; 
		
		if ( dx == 0 )
		{
			if ( dy > 0 ) return 2;  
			else return 1;
		}
		else if ( dx > 0 ) 
			return 3; 
		else return 0;
	}
	
	/**
	 * Guard decision step: shoot an adjacent target, then, when standing still, take a blocked
	 * retry or a trail leg, or else plan more of the walk to goalCell.
	 */
	private void tick ( long time )
	{
		if ( speedLevel < 1 ) setSpeedLevel( 1 );
		
		if ( shotCooldown > 0 ) shotCooldown -= time;
		
		if ( following && shots > 0 ) 																	// Shoot at the followed target when adjacent
		{
			if ( isNeighbor( target ) && shotCooldown <= 0 )
			{
				setDirection( directionTo( target ) );
				weapon = 0;
				
				tryActOnTile( );
				// Sets the next adjacent shot 700 ms plus GameApp.random(500) away. This is
				// separate from the 1000 ms cooldown in tryActOnTile.
				shotCooldown = GameApp.random( 500 ) + 700;
			}
		}
		
		if ( moveDir == -1 )
		{
			int pending = -1;
			
			if ( pendingDir != -1 )
			{
				pending = pendingDir;
				pendingDir = -1;
			}
			else if ( trailCount > 0 )
			{
				pending = popTrail( );
			}
			
			if ( pending != -1 )
			{
				int result = requestMove( pending );
				
				// Only a block by a live guard (-2) is kept for a retry. Refusals (-1) are
				// dropped.
				if ( result == -2 ) pendingDir = (byte) pending;
			}
			else
			{		
				if ( moving )
				{
					if ( atGoal( ) )
					{
						moving = false;
						
						if ( !following )
						{
							// getAgentRoute uses 0 for no home route and otherwise the route
							// number plus one.
							int homeRoute = world.level.getAgentRoute( id );
							if ( homeRoute > 0 ) startRoute( homeRoute - 1, 0, true );
						}
					}
					else pathToGoal( );
				}		
				
				if ( following )
				{
					// The goal is reset only when the target has left goalCell. noticeGoal ignores
					// a target in another room.
					if ( target.cell[0] != goalCell[0] || target.cell[1] != goalCell[1] )
						noticeGoal( target.room, target.cell[0], target.cell[1] );
				}
			}
		}
	}

	public void checkCell ( )
	{
		if ( !guard ) 
		{
			// Only the player triggers kind-0 switches, by stepping onto them.
			int sw = world.level.getSwitchAt( cell[0], cell[1] );
			
			if ( sw != -1 )
			{
				if ( world.level.getSwitchKind( sw ) == 0 ) world.triggerSwitch( sw );
			}
		}
		
		if ( hasTask )
		{
			if ( phase == 0 )
			{
				phase = 1;
				
				// Starts a scan with every direction except the bit for
				// LevelLoader.oppositeSide(dir). Phase 1 ends in tryRetreat, which moves on to phase
				// 2 or 3.
				startMode( 1, 15 & ~( 1 << LevelLoader.oppositeSide( dir ) ) );
				// Allows between one and three reversals, depending on GameApp.random(3), before
				// the scan ends in tryRetreat.
				maxSteps = (byte) ( GameApp.random( 3 ) +1 );
			}
			else if ( phase == 2 )															// Head for the portal
			{
				byte d = world.level.getPortalSide( targetPortal );
				
				phase = 3;
				requestMove( d );
			}
		}
	}
	
	/**
	 * Called when a scan gives up. In phase 1 the guard steps through the portal if it already
	 * stands on the portal's cell, and otherwise walks there in phase 2.
	 */
	private void tryRetreat ( )
	{
		if ( !guard || !hasTask ) return;

		if ( phase == 1 )
		{
			world.level.getPortalPosition( targetPortal, tmpGoal );
			
			if ( cell[0] == tmpGoal[0] && cell[1] == tmpGoal[1] )
			{
				byte d = world.level.getPortalSide( targetPortal );
				
				phase = 3;
				requestMove( d );
			}
			else
			{	 
				phase = 2;
				noticeGoal( room, tmpGoal[0], tmpGoal[1] );	
			}
		}
	}

	/**
	 * Draws the sprite at its cell position plus the move offset, then lets world redraw the tiles
	 * around it. A live guard also shows its view cone, or the chase icon while following.
	 */
	public void paint ( Graphics g )
	{
		try
		{
			g.setClip( 0, 0, world.screenWidth, world.screenHeight );
			view.paintOn( world, g, screenX + offsetX, screenY + offsetY );
		}
		catch ( Exception e )
		{}

		world.redrawAroundAgent( g, this );

		if ( guard && !starved )
		{
			if ( !following )
				drawViewCone( g );
			else
				drawChaseIcon( g );
		}

		if ( starved ) drawEnergyBar( g );
	}
	
	public void drawChaseIcon ( Graphics g )
	{
		g.setClip( 0, 0, world.screenWidth, world.screenHeight );
		// Centres the icon over the 20-pixel-wide cell, with its bottom 30 pixels above the
		// sprite's screen y.
		g.drawImage( chaseIcon, screenX + offsetX + ( ( 20 - chaseIcon.getWidth( ) ) >> 1 ), screenY + offsetY - 24 - 6, Graphics.BOTTOM | Graphics.LEFT );
	}
	
	private void drawEnergyBar ( Graphics g )
	{
		if ( !guard ) return;
		
		world.level.toScreen( cell[0], cell[1], screenPos );
		screenPos[1] -= 24;

		g.setClip( 0, 0, world.screenWidth, world.screenHeight );
		g.setColor( 0 );

		g.drawRect( screenPos[0], screenPos[1], 20, 3 );

		// The green fill grows as the down time passes: 18 × (duration − timeLeft) / duration.
		// Example: duration 20000 and timeLeft 5000 give 13 pixels.
		int timeLeft  = (int) ( deadline - world.gameTime );
		int energyDiv = (int) ( duration - timeLeft );

		energyDiv = (int) ( 18 * energyDiv / duration );

		g.setColor( 0xff<<8 );
		g.drawLine( screenPos[0] +1, screenPos[1] +1, screenPos[0] + energyDiv, screenPos[1] +1 );
		g.drawLine( screenPos[0] +1, screenPos[1] +2, screenPos[0] + energyDiv, screenPos[1] +2 );
	}
	
	/**
	 * Tests screen point (x, y) against the view-cone triangle, then requires a clear grid line
	 * from cell (x1, y1). Each edge is the line y = m·x/500 + c, with the slope scaled by 500. The
	 * triangle's centroid decides which side of each edge counts as inside.
	 */
	private boolean inPolygon ( int x, int y, int x1, int y1 )
	{
		final int origin = 500;
		
		boolean res = true;
		
		int pX = 0;
		int pY = 0;
		
		for ( int i = 0; i < polygon.length; i++ )
		{
			pX += polygon[ i ][ 0 ];
			pY += polygon[ i ][ 1 ];
		}
		
		pX /= polygon.length;
		pY /= polygon.length;
		
		for ( int i = 0; res && i < polygon.length; i++ )
		{
			res = false;
			
			int pX0 = polygon[ i ][ 0 ];
			int pY0 = polygon[ i ][ 1 ];
			
			int pX1;
			int pY1;
			
			if ( i == polygon.length - 1 )
			{
				pX1 = polygon[ 0 ][ 0 ];
				pY1 = polygon[ 0 ][ 1 ];
			}
			else
			{
				pX1 = polygon[ i + 1 ][ 0 ];
				pY1 = polygon[ i + 1 ][ 1 ];
			}

			int m = 0;
			int c = 0;

			boolean vert = false, reversed = false;

			if ( pX1 - pX0 != 0 )
			{
				m = ( pY1 - pY0 ) * origin / ( pX1 - pX0 );
				c = pY0 - ( m * pX0  ) / origin;
			}
			else
				vert = true;

			if ( ( m * pX / origin + c ) < pY )
				reversed = true;

			if ( vert )
			{
				// A vertical edge passes only when x and the centroid lie on the same side of it.
				// x exactly on the edge fails.
				if ( pX0 < x )
				{
					if ( pX0 < pX ) res = true;
				}
				else if ( pX0 > x )
				{
					if ( pX0 > pX ) res = true;
				}
			}
			else if ( reversed )
			{
				if ( y >= ( m * x / origin ) + c ) res = true;
			}
			else
			{
				if ( y <= ( m * x / origin ) + c ) res = true;
			}
		}

		if ( res ) res = clearPath( x1, y1, -1 );
		
		return res;
	}

	/**
	 * Walks from (x, y) toward this agent over |dx| + |dy| cells, the start cell not included. It
	 * fails at the first cell that world.level.isCellOpen rejects. A maxRange of 0 or more also
	 * rejects any Manhattan distance above it. -1 means no limit.
	 */
	public boolean clearPath ( int x, int y, int maxRange )
	{
		int x1 		= cell[0] - x;
		int y1 		= cell[1] - y;

		boolean rot   = false;
		
		int userDelta 	  = 0;
		
		int xx = x;
		int yy = y;
		
		int xDir = ( x1 > 0 ) ? 1 : -1;
		int yDir = ( y1 > 0 ) ? 1 : -1;
		
		int dropoutStep = 0;
		
		int diff = Math.abs( x1 ) + Math.abs( y1 );
		
		if ( maxRange >= 0 )									// Ranged check
		{
			if ( diff > maxRange ) return false;
		}
		
		if ( x1 == 0 )
		{
			rot   = true;
			dropoutStep = Math.abs( y1 );
		}
		else if ( y1 == 0 )
		{
			dropoutStep = Math.abs( x1 );
		}
		else if ( Math.abs( x1 ) > Math.abs( y1 ) )
		{
			// Steps along the longer axis, with a step on the shorter one after each run of
			// dropoutStep + 1. Example: x1 = 4 and y1 = 2 give dropoutStep 1 and the moves x, x,
			// y, x, y, x, which end 4 and 2 cells away.
			dropoutStep = ( Math.abs( x1 ) / Math.abs( y1 ) ) >> 1;
		}
		else
		{
			rot 		= true;
			dropoutStep = ( Math.abs( y1 ) / Math.abs( x1 ) ) >> 1;
		}
		
		if ( dropoutStep == 0 ) dropoutStep = 1;
		
		// Walk from (x, y) towards this agent, stepping sideways every dropoutStep cells
		for ( int i = 0; i < diff; i++ )
		{
			if ( userDelta > dropoutStep )
			{
				if ( !rot )
					yy += yDir;
				else
					xx += xDir;
				
				userDelta = 0;
			}
			else
			{
				if ( !rot )
					xx += xDir;
				else
					yy += yDir;
			}

			userDelta++;
			
			if ( !world.level.isCellOpen( xx, yy ) ) return false;
		}

		return true;
	}

	public void setRoom( byte room )
	{
		this.room = room;
	}
	
	/**
	 * nextCell counts only while a move is under way, so cells left over after a finished move do
	 * not block.
	 */
	public boolean occupies ( int x, int y )
	{
		if ( cell[0] == x && cell[1] == y ) return true;
		
		if ( moveDir != -1 )
		{
			if ( nextCell[0] == x && nextCell[1] == y )
				return true;
		}
		
		return false;
	}
	
	public void weaken ( )
	{
		// Guards lose 38 per hit, the player 34. energyLevel is energy/34: 0-33 gives 0, 34-67
		// gives 1, 68-100 gives 2.
		energy -= guard ?  38 : 34;
		energyLevel = (byte) ( energy / 34 );
		
		if ( !starved )
		{
			setAnimation( dir +4 );
			dying = true;
		}
		else
		{
			deadline += 5000;
			duration += 5000;
		}
	}
	
	/**
	 * Same loss as weaken, with no hit animation. An agent that is not yet starved goes down at
	 * once when energy reaches 0 or below.
	 */
	public void drainEnergy ( )
	{
		energy -= guard ? 38 : 34;
		energyLevel = (byte) ( energy / 34 );

		if ( starved )
		{
			deadline += 5000;
			duration += 5000;
		}
		else if ( energy <= 0 )
			die( );
	}

	/**
	 * Starts a 20-second down time. For the player the level restarts at once. A guard shows its
	 * down animation until update calls respawn.
	 */
	public void die ( )
	{
		deadline = world.gameTime + 20000;
		duration = 20000;
		starved  = true;
		
		clearTrail( );
		
		if ( !guard )
		{
			setAnimation( dir );
			world.restartLevel( );
		}
		else
			setAnimation( dir + 12 );
	}

	/**
	 * A guard walks back to its stored start cell through noticeGoal.
	 */
	public void respawn ( )
	{
		starved   = false;
		respawned   = true;
		following = false;
		target    = null;

		setAnimation( dir );

		if ( guard )
		{
			world.level.getAgentPosition( id, trailPos );
			noticeGoal( world.level.getAgentRoom( id ), trailPos[0], trailPos[1] );
		}
	}
	
	/**
	 * Return codes: -1 refused, -2 blocked by a live guard, -3 accepted, queued or turned only.
	 * tryEnterCell's -3 for a portal passes through as is.
	 */
	public int requestMove( int d )      //d = direction (up, down, etc, etc)
	{
		if ( starved ) return -1;
		
		if ( moveDir != -1 )
		{
			// Example: stepsPerMove 5 and stepCount 4 give rem 1, so the direction is queued for
			// arrival. Earlier in the move it is dropped.
			int rem = stepsPerMove - stepCount;
			
			if ( rem >= 2 )
			{
				return -1;		// Ignore request (still at beginning of cell)
			}
			else
			{
				queuedDir = (byte) d;
				return -3;		// Request queued for later
			}
		}
		
		// The player only turns when the direction changes. It needs another
		// request to actually step.
		if ( !guard && d != dir )
		{
			setDirectionSoft( d );
			return -3;
		}
		
		// dir must be set before adjacentCell, because the next cell comes from the facing
		// direction.
		setDirectionSoft( d );
		LevelLoader.adjacentCell( cell, dir, nextCell );
		
		int result = tryEnterCell( nextCell );
		
		if ( result != -4 ) return result;

		if ( !world.level.isInBounds( nextCell[ 0 ], nextCell[ 1 ] ) ) 
			return -1;		
		if ( !world.level.isCellOpen( nextCell[ 0 ], nextCell[ 1 ] ) ) 
			return -1;

		if ( world.level.hasAgent( nextCell[ 0 ], nextCell[ 1 ] ) )
		{
			PathAgent obj = world.findAgentAt( nextCell[ 0 ], nextCell[ 1 ] );

			// The player blocks for good (-1). A live guard returns -2, so tick keeps
			// the direction in pendingDir and retries. A starved agent is walked over.
			if ( obj != null )
			{
				if ( !obj.guard )
					return -1;
		
				if ( !obj.starved )
					return -2;
			}
		}
		
		// The cell is marked before the move starts, so other agents' hasAgent checks see it as
		// taken during the walk.
		world.level.setCellAgent( nextCell[ 0 ], nextCell[ 1 ], true );
		
		moveDir   = dir;
		stepCount = 0;
		offsetX   = 0;
		offsetY   = 0;
		elapsed   = 0;

		return -3;
	}
	
	/**
	 * Returns -4 for a normal cell. Cells at -1 or at the grid's width or height are checked as
	 * portal exits, and those are handled here with -1 or -3.
	 */
	private int tryEnterCell ( byte[] cell )
	{
		int portal;
		
		if ( cell[0] != -1 && cell[1] != -1 )
		{
			if ( cell[0] != world.level.getWidth( ) && cell[1] != world.level.getHeight( ) )
				return -4;
		}
		
		portal = world.level.getPortalOutside( cell[ 0 ], cell[ 1 ] );
		
		if ( portal > 0 )
		{
			int side = world.level.getPortalSide( portal );
			
			if ( side == dir )
			{				
				// Low-nibble portal states 1 and 2 refuse passage. The player also gets message
				// 393.
				if ( ( world.level.getPortalState( portal ) & 15 ) == 1 ) 
				{
					if ( !guard )
						world.showMessage( 393 );
							
					return -1;
				}	
				
				if ( ( world.level.getPortalState( portal ) & 15 ) == 2 ) 
				{
					if ( !guard )
						world.showMessage( 393 );
								
					return -1;		
				}
				
				int linkedRoom = world.level.getLinkedRoom( portal );
				
				world.level.setCellAgent( this.cell[ 0 ], this.cell[ 1 ], false );
				
				// The player only records the target room, cell and facing for world to warp. A
				// guard changes room itself and drops its helper slot.
				if ( !guard )
				{	
					world.level.getLinkedPosition( portal, world.startPosition );
					
					world.startRoom = (byte) linkedRoom;	
					world.startDirection 	  = dir;
					world.warpRequested  = true;
					
					moveDir = dir;
				}
				else
				{
					resetPlan( );
					
					room = (byte) linkedRoom;
					world.level.getLinkedPosition( portal, this.cell );

					world.removeHelper( helperSlot );
					
					if ( hasTask )
					{
						// A guard that has finished a portal task (phase 3) is taken off the grid
						// and reset from its stored level data.
						if ( phase == 3 )
						{
							detach( ); 
						
							world.level.resetAgent( id );
							reset( );
						}
					}
				}
				
				return -3;
			}
		}
			
		return -4;
	}

	/**
	 * The player first tries facing-tile objects and switches on the current cell. Switch actions
	 * return before the cooldown check, so they are not limited by it. Resetting elapsed also
	 * delays turnToward's idle glance.
	 */
	public boolean tryActOnTile ( )
	{	
		elapsed = 0;

		LevelLoader.adjacentCell( cell, dir, scratchCell );
		
		if ( !guard )
		{	
			setSpeedLevel( Math.min( speedLevel, 1 ) );

			if ( world.level.isInBounds( scratchCell[0], scratchCell[1] ) )
			{
				int object = world.level.getObject( scratchCell[0], scratchCell[1] );
				
				if ( object == 2 && dir == 1 )
					world.changeLevelTile( scratchCell[0], scratchCell[1], 0, 3 );
				else if ( object == 33 && dir == 0 )
					world.changeLevelTile( scratchCell[0], scratchCell[1], 0, 34 );
			}

			int spawnIdx = world.level.getSwitchAt( cell[0], cell[1] );

			if ( spawnIdx != -1 )
			{
				int kind = world.level.getSwitchKind( spawnIdx );
				
				if ( kind == 1 )
				{
					world.triggerSwitch( spawnIdx );
					return true;
				}

				// A kind-2 switch responds only when the player faces its stored direction. Kind 1
				// responds to any facing.
				if ( kind == 2 && world.level.getSwitchDirection( spawnIdx ) == this.dir )
				{
					world.triggerSwitch( spawnIdx );
					return true;
				}
			}
		}
		
		// At most one action per 1000 ms. weapon 0 shoots the agent in front, 1 fires a shot in the facing direction.
		// Ammo is spent only by the player.
		if ( cooldown > 0 ) return false; 
		cooldown = 1000;
		
		if ( weapon == 0 && shots > 0 )		// Shoot 
		{
			PathAgent other = world.findAgentAt( scratchCell[0], scratchCell[1] );
			
			if ( other != null && other.id != this.id )
			{
				if ( !guard ) shots--;
				
				// Hits only an agent standing on the cell in front with a different id. With no
				// one there, the 1000 ms cooldown is still started.
				other.weaken( );
				world.playEffect( 197 );
				return true;
			}
		}
		
		if ( weapon == 1 && bullets > 0 )
		{	
			if ( !guard ) bullets--;
			
			world.fireShot( cell[ 0 ], cell[ 1 ], dir, id );
			world.playEffect( 196 );
			return true;
		}
		
		return false;
	}
	
	/**
	 * Grows with x + y, the same sum that sets screenY, so agents lower on screen get larger keys.
	 * offsetY orders agents within a move.
	 */
	public int positionKey ( )
	{
		return ( ( cell[0] + cell[1] ) * 10 ) + offsetY;
	}
	
	/**
	 * Snaps both headings, so the view cone turns at once, unlike setDirectionSoft.
	 */
	public void setDirection( int d ) // Up, down, et cetera
	{
		dir 		  = (byte) d;
		targetHeading = headingFor( d );
		heading 	  = headingFor( d );
	}

	/**
	 * While a scan is running, only the target heading changes. dir then follows the actual
	 * heading in turnToward.
	 */
	public void setDirectionSoft( int d )
	{
		if ( !choosing ) dir = (byte) d;
		targetHeading = headingFor( d );
	}
	
	/**
	 * modeDelay 10 makes turnToward turn slowly during the scan.
	 */
	public void startMode( int kind, int mask )
	{
		modeKind  = (byte) kind;
		modeMask  = (byte) mask;
		modeStep  = 0;
		modeDelay = 10;
		maxSteps  = -1;
		choosing  = true;
	}

	public void placeAt( int x, int y )
	{
		// The old cell's flag is cleared only when world.currentRoom matches room; the new
		// one is always set.
		if ( world.currentRoom == this.room && world.level.isInBounds( cell[0], cell[1] ) )
			world.level.setCellAgent( cell[0], cell[1], false );
		
		cell[0]  = ( byte ) x;
		cell[1]  = ( byte ) y;
		
		world.level.setCellAgent( cell[0], cell[1], true );
		
		offsetX  = 0;
		offsetY  = 0;

		// Isometric projection. Cell (2,1) lands at centerOffset+70, 65. Each step in x or y moves 10
		// pixels sideways and 5 down.
		screenX = GameCanvas.centerOffset + ( ( ( cell[0] - cell[1] ) + 6 ) *10 );
		screenY = 40 + ( ( cell[0] + cell[1] + 2 ) * 5 );
	}

	/**
	 * The requested level is capped by energyLevel. Example: energyLevel 1 and a request for 2
	 * give level 1, speed 2 and 5 steps per cell.
	 */
	public void setSpeedLevel ( int level )
	{
		speedLevel = (byte) Math.min ( level, energyLevel );
		
		switch ( speedLevel )
		{
			case 0:   speed = 1;  break;
			case 2:   speed = 3;  break;
			default:  speed = 2; stepSpeed = 1;
		}

		stepsPerMove = (byte) ( 10 / speed );
	}

	/**
	 * Cycles 0, 1, 2, 0. The energy cap may hold the result lower.
	 */
	public void cycleSpeed ( )
	{
		if ( speedLevel < 2 )
			setSpeedLevel( speedLevel +1 );
		else
			setSpeedLevel( 0 );
	}

	
	public void switchWeapon ( )
	{
		weapon++;
		if ( weapon >= 2 ) weapon = 0;
	}
	
	public void noticeGoal ( int room, int x, int y )
	{
		// Goals in another room, or on a closed cell, are ignored and leave the current plan
		// intact.
		if ( room != this.room ) return;
		if ( !world.level.isCellOpen( x, y ) ) return;
		
		resetPlan( );
		choosing = false;
		
		goalCell[0] = (byte) x;
		goalCell[1] = (byte) y;
		
		moving     = true;
		// modeDelay 3 makes turnToward turn faster while heading for a goal.
		modeDelay  = 3;
	}
	
	private final boolean atGoal ( )
	{
		return goalCell[0] == cell[0] && goalCell[1] == cell[1];
	}
	
	/**
	 * Queues one leg toward goalCell. In line with the goal, the leg is cut to
	 * world.countFreeTiles for that direction.
	 */
	private void pathToGoal ( )
	{
		int dx = goalCell[0] - cell[0];
		int dy = goalCell[1] - cell[1];
		
		int steps   = 0;
		int sideDir = -1;
		
		if ( dx == 0 )
		{
			sideDir = dy < 0 ? 1 : 2;
			steps   = dy < 0 ? -dy : dy;
		}
		else if ( dy == 0 )
		{
			sideDir = dx < 0 ? 0 : 3;
			steps   = dx < 0 ? -dx : dx;
		}
		
		if ( sideDir != -1 )
		{
			pushTrail( sideDir, world.countFreeTiles( cell[0], cell[1], sideDir, steps ) );
			return;
		}
		
		// Goal is off both axes: try the longer axis, then the other one, then a random one
		boolean searching = true;
		boolean triedX    = false;
		boolean triedY    = false;
		
		while ( searching )
		{
			// Equal distances on both axes skip straight to a random axis. The random choice ends
			// the search and is pushed even if countFreeTiles finds nothing free.
			if ( Math.abs( dx ) > Math.abs( dy ) && !triedX )
			{
				sideDir = 0;
				steps   = dx;
				triedX  = true;
			}
			else if ( Math.abs( dx ) < Math.abs( dy ) && !triedY )
			{
				sideDir = 1;
				steps   = dy;
				triedY  = true;
			}
			else
			{
				sideDir   = GameApp.random( 2 );
				steps     = sideDir == 0 ? dx : dy;
				searching = false;
			}
			
			// Directions 0 and 1 stand for the negative sides. A positive delta switches to
			// LevelLoader.oppositeSide, and a negative one is made positive.
			if ( steps > 0 )
				sideDir = LevelLoader.oppositeSide( sideDir );
			else
				steps = -steps;
			
			// Legs of 2 or more cells are randomly shortened. A partial leg lets the next
			// pathToGoal call try the other axis.
			if ( steps >= 2 ) steps -= GameApp.random( steps - 2 );
			
			if ( world.countFreeTiles( cell[0], cell[1], sideDir, steps ) > 0 ) searching = false;
		}
		
		pushTrail( sideDir, steps );
	}
	
	/**
	 * Each frame closes delta/modeDelay of the gap, plus one degree in its direction. Example:
	 * heading 315 to 45 gives delta 90, so a turn of 10 at modeDelay 10, then the rest in
	 * shrinking steps.
	 */
	private final void turnToward ( long time )
	{
		if ( !guard ) return;
		
		elapsed += time;
		
		if ( heading != targetHeading )
		{
			int delta = angleDelta ( heading, targetHeading );
			int adj   = delta / modeDelay;
			
			if ( adj < 0 )  adj--;
			if ( adj > 0 )  adj++;
			
			if ( adj != 0 )
				heading += adj;
			else
				heading = targetHeading;
			
			if ( heading > 360 )
				heading -= 360;
			else if ( heading < 0 ) heading += 360;
			
			if ( choosing ) dir = quadrantDir( heading );
		}
		else
		{
			// After 10 s with a settled heading, the guard glances up to 45° off the centre of its
			// direction. Setting elapsed to 8000 brings the next glance 2 s later.
			if ( elapsed >= 10000 )
			{	
				targetHeading = headingFor( dir ) + ( GameApp.random( 90 ) - 45 );
				elapsed 	  = 8000;
			}
		}
	}
	
	/**
	 * Two rays at heading ±25° start 24 pixels above the cell's screen centre. They fill polygon
	 * vertices 1 and 2 for inPolygon.
	 */
	private final void drawViewCone( Graphics g ) 
	{
		world.level.toScreen( cell[0], cell[1], labelPos );
		
		labelPos[0] += 10;
		labelPos[1] -= 5;
		
		labelPos[0] += offsetX;
		labelPos[1] += offsetY;
		
		drawRay( g, heading - 25, labelPos, -24, 1 );
		drawRay( g, heading + 25, labelPos, -24, 2 );
	}
	
	private final void watchForPlayer ( long time ) 
	{
		if ( following ) return;
		
		// A moving player at speed level 1 or more is spotted anywhere on the grid, with no cone
		// or line-of-sight test.
		if ( world.player.speedLevel >= 1 && world.level.isInBounds( world.player.cell[0], world.player.cell[1] ) && world.player.moveDir != -1 )				
		{	
			lockOnPlayer( );
			return;
		}
		
		// Otherwise the player's head point, 24 pixels above its cell centre, must fall inside the
		// cone with a clear grid line.
		if ( inPolygon( world.player.screenX + world.player.offsetX + 10,   world.player.screenY + world.player.offsetY - 5 - 24,
				 	    world.player.cell[0], 												    world.player.cell[1] ) )
		{
			lockOnPlayer( );
			return;
		}
	}
	
	/**
	 * Drops any route plan and portal task in favour of chasing. tick keeps goalCell on the
	 * player.
	 */
	public void lockOnPlayer ( )
	{
		world.alarmActive = false;
		
		target    = world.player;
		following = true;
		
		resetPlan( );
		
		choosing  = false;
		hasTask	  = false;
		
		world.playEffect( 211 );
		world.playEffect( 193 );
	}
	
	/**
	 * Shortest signed turn from a to b. Example: a = 350 and b = 10 give diff −340, returned as
	 * 20.
	 */
	private final int angleDelta ( int a, int b ) 
	{
		int diff = b - a;

		if ( diff > 180 ) 
		{
				return -( 360 - diff );
		} 
		else if ( diff < -180 ) 
		{	
				return 360 + diff;
		} 

		return diff;
	}
	
	private final byte quadrantDir( int angle )
	{
		if ( angle >= 0 && angle < 90 )
			return 1; 			
		if ( angle >= 90 && angle < 180 )
			return 3; 			
		if ( angle >= 180 && angle < 270 )
			return 2; 			
		if ( angle >= 270 && angle < 360 )
			return 0; 			
		
		return 0;
	}

	 /**
	  * Screen position of a grid corner cell with pixel nudges: 0 is (0,0), 1 is (0, h−1), 2 is
	  * (w−1, 0), 3 is (w−1, h−1).
	  */
	 private final void gridCorner( int side, int[] outPoint )
	 {
		 switch( side )
		 {
		 	case 0:
		 		
		 		world.level.toScreen( 0, 0, outPoint );
		 		outPoint[0] += 10;
		 		outPoint[1] -= 10;
		 		
		 		break;
		 		
		 	case 1:
		 		
		 		world.level.toScreen( 0, world.level.getHeight( ) -1, outPoint );
		 		outPoint[1] -= 5;
		 		
		 		break;
		 		
		 	case 2:
		 		
		 		world.level.toScreen( world.level.getWidth( ) -1, 0, outPoint );
		 		outPoint[0] += 20;
		 		outPoint[1] -= 5;
		 		
		 		break;
		 		 		
		 	case 3:
		 		
		 		world.level.toScreen( world.level.getWidth( ) -1, world.level.getHeight( ) -1, outPoint );
		 		outPoint[0] += 10;
		 		
		 		break;
		 }
	 }
	 
	 private final void drawLine( Graphics g, int x, int y, int angle, int distance, int color, int vertex )
	 {
		 headingVector( angle, distance, delta );
		 
		 // A vertex of -1 only draws. Otherwise the ray start becomes polygon vertex 0 and its end
		 // the given vertex.
		 if ( vertex != -1 )
		 {
			 polygon[0][0]      = x; 
			 polygon[0][1]      = y;
			 polygon[vertex][0] = x + delta[0];
			 polygon[vertex][1] = y + delta[1];
		 }
		 
		 g.setClip( 0, 0, world.screenWidth, world.screenHeight );
		 g.setColor( color );
		 g.drawLine( x, y, x + delta[0], y + delta[1] ); 
	 }
	
	 /**
	  * Builds a screen vector of the given length from world.sineTable. The angle within its 90°
	  * quadrant and the complementary angle give the two table indices (255 × degrees / 360). Each
	  * entry is scaled by length / 128, and the result is then swapped or negated for the
	  * quadrant.
	  */
	 private final void headingVector( int angleIn, int length, int[] out )
	 {
		int angle = angleIn;
		 
	 	if ( angle < 0 ) angle += 360;
	 	else if ( angle >= 360 ) angle -= 360;
	 	
	 	int rem   = angle % 90;
	 	int idxA = 255 * ( rem )      / 360;
	 	int idxB = 255 * ( 90 - rem ) / 360;
	 	
	 	out[0] = ( world.sineTable[ idxA ] * length ) / 128;
	 	out[1] = ( world.sineTable[ idxB ] * length ) / 128;
	 	
	 	if ( angle >= 270 )
		{
			int delta = out[0];
			out[0] = -out[1];
			out[1] = -delta;
		}
		else if ( angle >= 180 )
		 		out[0] = -out[0];
		else if ( angle >= 90 )
		{
			int delta = out[0];
			out[0] = out[1];
			out[1] = delta;
		}
		else
			out[1] = -out[1];
	 }
	 
	 /**
	  * Distance in cells from cell (x, y) to grid side 0 to 3. drawRay tests only sides within 3
	  * cells.
	  */
	 private final int edgeCoord( int x, int y, int side )
	 {
		switch( side )
		{
			case 0: 
				
				return x;	
		
			case 1:
				
				return y;	
		
			case 2:
				
				return (world.level.getWidth( ) - 1) - y;
			
			case 3:
				
				return (world.level.getHeight( ) - 1) - x;
		}
		
		return -99;
	}

	/**
	 * Ray length is the nearest valid hit on a nearby grid side, capped at 60 pixels. With no
	 * nearby side it stays MAX_VALUE and so becomes 60.
	 */
	private final void drawRay( Graphics g, int angleIn, int[] origin, int offset, int vertex )
	{
		 int closest = Integer.MAX_VALUE;
		 int d;
		 
		 int angle = angleIn;
		 
		 if  ( angle < 0 ) angle += 360;
		 else if ( angle >= 360 ) angle -= 360;
		 
		 for ( int side = 0; side <= 3; side++ )
		 {
			 if ( edgeCoord( cell[0], cell[1], side ) <= 3 )
			 {
				 d = scanSide( g, origin, side, angle );
				 
				 if ( d != -99 )
				 {
					 if ( d < closest ) closest = d;
				 }
			 }
		 }
		 
		 closest = Math.min( closest, 60 );
		 
		 drawLine( g, origin[0], origin[1] + offset, angle, closest, 0x00ffff, vertex );
	}
	
	private final int sign( int v )
	{
		if ( v == 0 ) return 0;
		if ( v <  0 ) return -1;
		if ( v >  0 ) return 1;
		
		return 0;
	}
	
	/**
	 * Picks the two corners that bound each grid side: side 0 uses corners 0 and 1, side 1 uses 0
	 * and 2, side 2 uses 3 and 1, side 3 uses 3 and 2.
	 */
	private final int scanSide( Graphics g, int[] origin, int side, int angle )
	{
		int res = -99;
		
		switch( side )
		{
			case 0:
				
				gridCorner( 0, sideA );
				gridCorner( 1, sideB );
				break;
				
			case 1:
				
				gridCorner( 0, sideA );
				gridCorner( 2, sideB );
				break;
				
			case 2:
				
				gridCorner( 3, sideA );
				gridCorner( 1, sideB );
				break;
				
			case 3:
				
				gridCorner( 3, sideA );
				gridCorner( 2, sideB );
				break;
				
			default:
				
				return res;
		}
			
		return rayDistance( g, origin, sideA, sideB, angle );
	}
	 
	/**
	 * Intersects the ray from origin with the line through two corners, using slopes scaled by
	 * 100. It returns the pixel distance through world.sqrt, or -99 when the hit lies behind the
	 * ray on both axes.
	 */
	private final int rayDistance( Graphics g, int[] origin, int[] side, int[] otherSide, int angle )
	{
		int res = -99;
		
		try
		{
			 final int dist = 60;
			 // The angle shifted back by 90° and kept positive. Example: 30 becomes 300, giving
			 // the second table index for the ray's other component.
			 int angle90 = ( -90 + angle ) + ( ( angle < 90 ) ? 360 : 0 );
			 
			 int idx0 = ( 255 * ( angle ) / 360 );
			 int idx1 = ( 255 * ( angle90 ) / 360 );

			 int incX = ( ( world.sineTable[ idx0 ] * ( dist ) ) / 128 );
			 int incY = ( ( world.sineTable[ idx1 ] * ( dist ) ) / 128 );
			 
			 byte cY  = world.sineTable[ idx0 ];
			 int x, y;
			 
			 int cX  = ( otherSide[1] - side[1] ) * 100 / ( otherSide[0] - side[0] );
			
			//	Find intersect 
			
			 if ( cY == 0 ) x = origin[0]; else
			 {
				 int dy2 = world.sineTable[ idx1 ] * 100 / cY;	
				x = ( cX *  side[0] - ( 100 *  side[1] ) - ( dy2 * origin[0] ) + ( 100 * origin[1] ) ) / ( cX - dy2 );
			 }
			 	y = ( x - side[0] ) * cX / 100 + side[1];
			 
			 int hitX = x - origin[0];
			 int hitY = y - origin[1];

			//	Check quadrants to make sure the intersection lies in the ray's direction
			 
			 int sXlt0 = sign( hitX ); 
			 int sYlt0 = sign( hitY ); 
			 
			 int iX    = sign( incX );
			 int iY    = sign( incY );
			 
			 if ( sXlt0 == iX || sYlt0 == iY )
			 {
				 int d = (int) world.sqrt( hitX * hitX + hitY * hitY );
				 res = d;
			 }
		}
		catch ( Exception e )
		{
			// Any exception, such as the ArithmeticException from a zero divisor when the side
			// line is vertical or parallel to the ray, counts as no hit.
			res = -99;
		}
		
		return res;
	}
}

import java.util.Vector;

public class LevelLoader {
	private GameCanvas game;
	public byte[] levelData;
	private byte[][] roomObjects;
	private int roomOffset;
	private int actionTableOffset;
	private int agentTableOffset;
	private int headerOffset;
	private int cellOffset;
	private int tileOffset;
	private int objectOffset;
	private int wallTileOffset;
	private int portalOffset;
	private int switchOffset;
	private int beamOffset;
	private int routeOffset;
	public byte[] roomMarkers;
	public byte[] portalStates;
	public byte[] actionCounters;
	public byte[] switchFlags;
	public byte[] beamFlags;
	public byte[] agentRecords;
	public byte[] seenFlags;
	public byte[] collectedFlags;
	public byte[] usedFlags;
	private Vector tileChanges;
	public int selectedRoom;

	public void loadFile(int index) {
		// The old array is dropped, collected and given a short pause before the next level file
		// is read, so the two arrays need not be held at the same time.
		levelData = null;
		System.gc();
		try {
			Thread.sleep(150);
		} catch (Exception ex) {
		}
		levelData = GameApp.readFile("/_" + Integer.toHexString(96 + index) + ".xlv");

		if (levelData == null)
			levelData = GameApp.loadResource(96 + index);

		// Byte 0 is the room count, followed by a two-byte offset for each room, then three
		// big-endian offsets. With 3 rooms, base is 7 and actionTableOffset is read from bytes 7 and 8;
		// the bytes 0x01, 0x2C give 300.
		int base = 1 + getRoomCount()*2;		
		actionTableOffset = (levelData[base+0] << 8) & 0xff00 | (levelData[base+1] & 0xff);
		agentTableOffset = (levelData[base+2] << 8) & 0xff00 | (levelData[base+3] & 0xff);
		headerOffset = (levelData[base+4] << 8) & 0xff00 | (levelData[base+5] & 0xff);			
	}

	public LevelLoader(GameCanvas game) {
		this.game = game;
	}

	public void allocateBuffers() {
		roomMarkers = new byte[25];
		portalStates = new byte[100];
		actionCounters = new byte[30];
		switchFlags = new byte[13];
		beamFlags = new byte[14];
		agentRecords = new byte[175];
		seenFlags = new byte[13];
		collectedFlags = new byte[13];
		usedFlags = new byte[13];
		tileChanges = new Vector();
		roomObjects = new byte[7][7];
	}

	public boolean loadLevel(int index, boolean fresh) {
		boolean ok = true;
		game.actionQueue.removeAllElements();
		game.resetRoomState();
		tileChanges.removeAllElements();
		for (int slot = 0; slot < 4; slot++)
			game.beamType[slot] = -99;
		loadFile(index);
		if (fresh) {
			initDefaults();
			game.startRoom = getStartRoom();
			getStartPosition(game.startPosition);
			game.startDirection = getStartDirection();
			game.levelIndex = (byte) index;
			resetAgents(true);
		} else {
			try {
				GameCanvas.fillBytes(collectedFlags);
				GameCanvas.fillBytes(usedFlags);
				restoreState();
			} catch (Exception ex) {
				initDefaults();
				ok = false;
			}
		}
		game.clearCollected();
		for (int n = 0; n < 100; n++) {
			if (hasItemFlag(n, 1)) {
				game.collectItem(n);
				setItemFlag(n, 0, true);
			}
		}
		game.selectedItem = -99;
		game.hintState = 0;
		// replay the recorded changes: {room, key, value, 0 = object / 1 = wall tile}
		for (int n = 0; n < tileChanges.size(); n++) {
			byte[] entry = (byte[]) tileChanges.elementAt(n);
			selectRoom(entry[0], false);
			if (entry[3] == 0)
				setObject((entry[1] >> 4) & 0xf, entry[1] & 0xf, entry[2], false);
			else
				setWallTile((entry[1] >> 7) & 1, (entry[1] >> 4) & 7, entry[2], false);
		}
		return ok;
	}

	protected void saveState() {
		game.app.storeBlock(1, roomMarkers, false);
		game.app.storeBlock(2, portalStates, false);
		game.app.storeBlock(3, actionCounters, false);
		game.app.storeBlock(4, switchFlags, false);
		game.app.storeBlock(5, beamFlags, false);
		game.app.storeBlock(6, agentRecords, false);
		game.app.storeBlock(7, seenFlags, false);
		game.app.storeBlock(10, collectedFlags, false);
		game.app.storeBlock(11, usedFlags, false);
		byte[] changes = new byte[tileChanges.size() * 3];
		int pos = 0;
		for (int n = 0; n < tileChanges.size(); n++) {
			byte[] entry = (byte[]) tileChanges.elementAt(n);
			// Each tile change is packed into three bytes: the room in the low six bits
			// (0..63) and the object/wall tile type in bit 7. For example, room 5 with a wall tile
			// gives 0x85. restoreState unpacks this into the four-byte form.
			changes[pos++] = (byte) (entry[0] & 0x3f | (entry[3] << 7) & 0x80);
			changes[pos++] = entry[1];
			changes[pos++] = entry[2];
		}
		game.app.storeBlock(8, changes, false);
		game.app.storeBlock(9, buildSaveBlock(), false);
		game.app.flushStore();
	}

	public byte getSavedLevel() {
		byte[] block = game.app.loadBlock(9);
		if (block == null)
			return -99;
		return block[3];
	}

	private void restoreState() throws Exception {
		byte[] markerBlock = game.app.loadBlock(1);
		// Only the shorter length is copied, so a short stored block leaves the rest of the buffer
		// as it was and a long one is cut off. A missing block throws, and loadLevel then falls
		// back to defaults.
		System.arraycopy(markerBlock, 0, roomMarkers, 0, Math.min(markerBlock.length, roomMarkers.length));
		byte[] portalBlock = game.app.loadBlock(2);
		System.arraycopy(portalBlock, 0, portalStates, 0, Math.min(portalBlock.length, portalStates.length));
		byte[] counterBlock = game.app.loadBlock(3);
		System.arraycopy(counterBlock, 0, actionCounters, 0, Math.min(counterBlock.length, actionCounters.length));
		byte[] switchBlock = game.app.loadBlock(4);
		System.arraycopy(switchBlock, 0, switchFlags, 0, Math.min(switchBlock.length, switchFlags.length));
		byte[] beamBlock = game.app.loadBlock(5);
		System.arraycopy(beamBlock, 0, beamFlags, 0, Math.min(beamBlock.length, beamFlags.length));
		byte[] agentBlock = game.app.loadBlock(6);
		System.arraycopy(agentBlock, 0, agentRecords, 0, Math.min(agentBlock.length, agentRecords.length));
		byte[] seenBlock = game.app.loadBlock(7);
		System.arraycopy(seenBlock, 0, seenFlags, 0, Math.min(seenBlock.length, seenFlags.length));
		byte[] collectedBlock = game.app.loadBlock(10);
		System.arraycopy(collectedBlock, 0, collectedFlags, 0, Math.min(collectedBlock.length, collectedFlags.length));
		byte[] usedBlock = game.app.loadBlock(11);
		System.arraycopy(usedBlock, 0, usedFlags, 0, Math.min(usedBlock.length, usedFlags.length));
		byte[] changeBlock = game.app.loadBlock(8);
		for (int i = 0; i < changeBlock.length; i += 3) {
			byte[] entry = new byte[4];
			entry[0] = (byte) (changeBlock[i + 0] & 0x3f);
			entry[1] = changeBlock[i + 1];
			// Replaying these edits is what restores them: loadFile replaces levelData with the
			// bytes from the file, so values written in place by setObject and setWallTile
			// are lost on every load. Passing false keeps the replay from appending each record a
			// second time. The replay leaves selectedRoom on the last record's room.
			entry[2] = changeBlock[i + 2];
			entry[3] = (byte) ((changeBlock[i + 0] >> 7) & 1);
			tileChanges.addElement(entry);
		}
		applySaveBlock(game.app.loadBlock(9));
	}

	private byte[] buildSaveBlock() {
		// Layout: 0 room, 1 cell as x<<4|y, 2 direction, 3 level index (read by
		// getSavedLevel), 4 inventory bitmask, 6 shots, 7 bullets, 10..17 clock and 20..27
		// frameClock. The clocks are little-endian, so a clock of 0x0102 stores 0x02 at 10 and
		// 0x01 at 11.
		byte[] block = new byte[30];
		block[0] = game.player.room;
		block[1] = (byte) ((game.player.cell[0] << 4) & 0xf0 | game.player.cell[1] & 0xf);
		block[2] = game.player.dir;
		block[3] = game.levelIndex;
		block[5] = 0;
		block[6] = game.player.shots;
		block[7] = game.player.bullets;
		block[4] = 0;
		for (int i = 0; i < 3; i++)
			block[4] |= (1 << (game.inventory[i] & 15));
		for (int i = 7; i >= 0; i--) {
			block[10 + i] = (byte) ((game.gameTime >> (i * 8)) & 0xffL);
			block[20 + i] = (byte) ((game.frameClock >> (i * 8)) & 0xffL);
		}
		return block;
	}

	private void applySaveBlock(byte[] block) {
		game.player.room = block[0];
		game.player.cell[0] = (byte) ((block[1] >> 4) & 0xf);
		game.player.cell[1] = (byte) (block[1] & 0xf);
		game.player.dir = block[2];
		game.player.shots = block[6];
		game.player.bullets = block[7];
		game.startPosition[0] = (byte) ((block[1] >> 4) & 0xf);
		game.startPosition[1] = (byte) (block[1] & 0xf);
		game.startDirection = block[2];
		game.levelIndex = block[3];
		game.startRoom = block[0];
		for (int i = 0; i < 5; i++)
			if ((block[4] & (1 << i)) != 0)
				game.pickUpItem(i);
		game.gameTime = 0;
		game.frameClock = 0;
		for (int i = 7; i >= 0; i--) {
			// The mask removes the sign extension of a negative byte. Without it, the byte 0xFF at
			// i = 1 would set every bit from 8 upward instead of just 0xFF00.
			game.gameTime |= ((long) block[10 + i] << (i * 8)) & (255L << (i * 8));
			game.frameClock |= ((long) block[20 + i] << (i * 8)) & (255L << (i * 8));
		}
	}

	private void initDefaults() {
		for (int i = 0; i < switchFlags.length; i++)
			switchFlags[i] |= 0xff;
		GameCanvas.fillBytes(roomMarkers);
		GameCanvas.fillBytes(actionCounters);
		GameCanvas.fillBytes(seenFlags);
		GameCanvas.fillBytes(beamFlags);
		resetAgents(true);
		for (int i = 0; i < getRoomCount(); i++) {
			selectRoom(i, false);
			for (int n = 0; n < getPortalCount(); n++) {
				int startState = getPortalStartState(n + 1);
				// Bits 1 and 2 give statuses 1 and 2, and 3 gives 17. Bits 0 shifts by -1, which
				// Java treats as 31, and the cast to byte then leaves 0.
				if (startState == 3)
					setCurrentPortalState(n + 1, 17);
				else
					setCurrentPortalState(n + 1, 1 << (startState - 1));
			}
			for (int n = 0; n < getBeamCount(); n++)
				setBeamOn(i, n, getBeamStartState(n) == 1);
		}
	}

	protected void resetAgents(boolean fromFile) {
		for (int i = 0; i < agentRecords.length; i++)
			agentRecords[i] = 0;
		if (fromFile) {
			for (int i = 0; i < getAgentCount(); i++)
				resetAgent(i);
			// An extra record follows the file's entries. restoreAgent reads it as room -1, energy
			// level 3 and a one-second deadline. There are room for only 25 records in 175 bytes,
			// so getAgentCount must stay at 24 or below.
			int base = getAgentCount() * 7;
			agentRecords[base + 0] = -1;
			agentRecords[base + 1] = 0;
			agentRecords[base + 2] = 48;
			agentRecords[base + 3] = 0;
			agentRecords[base + 4] = 0;
			agentRecords[base + 6] = 1;
		}
	}

	public void resetAgent(int index) {
		int dst = index * 7;
		int src = agentTableOffset + 1 + index * 4;
		agentRecords[dst + 0] = levelData[src + 0];
		agentRecords[dst + 1] = levelData[src + 1];
		// 0x30 forces energy level 3. Byte 3 moves its low three bits into the route field and
		// sets the forward bit, so a file value of 2 becomes 0xA0, which restoreAgent reads as
		// startRoute(1, 0, true).
		agentRecords[dst + 2] = (byte) (levelData[src + 2] | 0x30);
		agentRecords[dst + 3] = (byte) (((levelData[src + 3] << 4) & 0x70) | 0x80);
		agentRecords[dst + 4] = 0;
		agentRecords[dst + 5] = 0;
		agentRecords[dst + 6] = 0;
	}

	public boolean selectRoom(int index, boolean fresh) {
		if (index < 0)
			return false;
		if (index >= levelData[0])
			return false;
		if (fresh) {
			game.removeHelpers();
			// This runs before selectedRoom changes so that beam states are saved against the
			// room being left.
			for (int slot = 0; slot < 4; slot++)
				if (game.beamType[slot] != -99)
					setBeamOn(selectedRoom, slot, game.beamActive[slot]);
		}
		selectedRoom = index;
		// the room's sections follow its header one after another
		roomOffset = (levelData[index * 2 + 1] << 8) & 0xff00 | levelData[index * 2 + 2] & 0xff;
		// Header of 4 bytes (width, height, two more), then width*height cells and
		// 2*(width+height) edge tiles. Each counted section has its count in the byte before it.
		// With the room at 100, width 5 and height 4: cells start at 104, tiles at 124, and the object
		// count is at 142 with objects at 143.
		cellOffset = roomOffset + 4;
		tileOffset = cellOffset + getWidth() * getHeight();
		objectOffset = 1 + tileOffset + getWidth() * 2 + getHeight() * 2;
		wallTileOffset = 1 + objectOffset + getObjectCount() * 2;
		portalOffset = 1 + wallTileOffset + getWallTileCount() * 2;
		switchOffset = 1 + portalOffset + getPortalCount() * 3;
		beamOffset = switchOffset + getSwitchCount() * 3;
		routeOffset = 2 + beamOffset + getBeamCount() * 4;
		if (fresh) {
			game.updatePortals();
			for (int i = 0; i < roomObjects.length; i++)
				for (int j = 0; j < roomObjects[i].length; j++)
					roomObjects[i][j] = 0;
			int objectCount = getObjectCount();
			for (int i = 0; i < objectCount; i++) {
				int p = objectOffset + i * 2;
				int x = (levelData[p + 1] >> 4) & 0xf;
				int y = levelData[p + 1] & 0xf;
				if ((x < 7) && (y < 7)) {
					// roomObjects is 7x7, so objects outside it are skipped. The value is stored plus
					// one, so 0 means no object; setObject writes value - 1 back into the file
					// bytes.
					roomObjects[y][x] = (byte) (levelData[p] + 1);
					setCellClosed(x, y, true);
				}
			}
			for (int i = 0; i < 4; i++)
				game.beamType[i] = -99;
			for (int i = 0; i < getBeamCount(); i++) {
				int p = beamOffset + 1 + 4 * i;
				int slot = game.addBeam((levelData[p] & 0xf0) >> 4, levelData[p] & 0xf, (levelData[p + 2] & 0xc0) >> 6,
				        (levelData[p + 2] & 0x30) >> 4, levelData[p + 2] & 7, levelData[p + 3] & 127, levelData[p + 1],
				        isBeamOn(selectedRoom, i));
				// When addBeam has no free slot, the remaining beams are not placed.
				if (slot == -1)
					break;
				game.beamActive[slot] = isBeamOn(selectedRoom, i);
			}
			for (int i = 0; i < getAgentCount(); i++)
				if (agentRecords[i * 7] == selectedRoom)
					game.spawnHelper(i);
			return true;
		}
		return true;
	}

	public void storeAgent(PathAgent agent) {
		int base = agent.id * 7;
		agentRecords[base] = agent.room;
		agentRecords[base + 1] = (byte) ((agent.cell[0] << 4) & 0xf0 | agent.cell[1] & 0xf);
		// Energy is clamped at 0 and kept in two bits. The route is stored plus one in three
		// bits, so routes 0..6 fit, and 0 means no route.
		agentRecords[base + 2] = (byte) ((agent.dir << 6) & 0xc0 | (Math.max(agent.energyLevel, 0) << 4) & 0x30);
		agentRecords[base + 3] = agent.route >= 0 ? (byte) (((agent.forward ? 1: 0) << 7) & 0x80 | ((agent.route + 1) << 4) & 0x70 | agent.pathIndex & 0xf) : 0;
		agentRecords[base + 4] = (byte) (((agent.following ? 1 : 0) << 7) & 0x80);
		long value = 0;
		if (agent.starved)
			value = (agent.deadline - game.gameTime) / 1000L;
		agentRecords[base + 5] = (byte) ((value >> 8) & 0xffL);
		agentRecords[base + 6] = (byte) (value & 0xffL);
	}

	public void restoreAgent(PathAgent agent, int id) {
		agent.id = id;
		int base = id * 7;
		// agent.room is -99 while placeAt runs; the stored room is set only afterwards.
		agent.room = -99;
		agent.placeAt((byte) ((agentRecords[base + 1] >> 4) & 0xf), (byte) (agentRecords[base + 1] & 0xf));
		agent.room = agentRecords[base + 0];
		agent.setDirectionSoft((agentRecords[base + 2] & 0xc0) >> 6);
		agent.energyLevel = (byte) ((agentRecords[base + 2] & 0x30) >> 4);
		// Energy levels 1, 2 and 3 give 34, 68 and 100.
		agent.energy = (byte) Math.min(agent.energyLevel * 34, 100);
		if (((agentRecords[base + 3] >> 4) & 7) > 0)
			agent.startRoute(((agentRecords[base + 3] >> 4) & 7) - 1, agentRecords[base + 3] & 0xf, ((agentRecords[base + 3] >> 7) & 1) == 1);
		agent.following = ((agentRecords[base + 4] >> 7) & 1) == 1;
		if (agent.following)
			agent.target = game.player;
		agent.deadline = (agentRecords[base + 5] << 8) & 0xff00 | agentRecords[base + 6] & 0xff;
		if (agent.deadline > 0L) {
			agent.deadline *= 1000L;
			agent.deadline += game.gameTime;
			agent.duration = 20000L;
			agent.starved = true;
		} else
			agent.starved = false;
	}

	public final void getAgentPosition(int index, int[] pos) {
		int base = agentTableOffset + 1 + index * 4;
		pos[0] = (levelData[base + 1] >> 4) & 0xf;
		pos[1] = (levelData[base + 1] & 0xf);
	}

	public final int getAgentRoom(int index) {
		return levelData[agentTableOffset + 1 + index * 4];
	}

	public final int getAgentRoute(int index) {
		int base = agentTableOffset + 1 + index * 4;
		return levelData[base + 3] & 0xf;
	}

	public final int getTargetRoom(int index) {
		return agentRecords[index * 7];
	}

	public final byte getStartRoom() {
		return levelData[headerOffset];
	}

	public final void getStartPosition(byte[] position) {
		position[0] = (byte) ((levelData[headerOffset + 1] >> 4) & 0xf);
		position[1] = (byte) (levelData[headerOffset + 1] & 0xf);
	}

	public final byte getStartDirection() {
		return levelData[headerOffset + 2];
	}

	public final byte getExitRoom() {
		return levelData[headerOffset + 3];
	}

	public final byte getExitSide() {
		return levelData[headerOffset + 4];
	}

	public final byte getExitIndex(int index) {
		if (index == 0)
			return (byte) (levelData[headerOffset + 5] & 0xf);
		return (byte) ((levelData[headerOffset + 5] >> 4) & 0xf);
	}

	public final int getFloorTile(int x, int y) {
		return levelData[cellOffset + y * getWidth() + x] & 0xf;
	}

	public final void setCellClosed(int x, int y, boolean closed) {
		if (!isInBounds(x, y))
			return;
		if (closed)
			levelData[cellOffset + y * getWidth() + x] |= 0x10;
		else
			levelData[cellOffset + y * getWidth() + x] &= ~0x10;
	}

	public final boolean isCellOpen(int x, int y) {
		return (levelData[cellOffset + y * getWidth() + x] & 0x10) == 0;
	}

	public final void setCellAgent(int x, int y, boolean taken) {
		if (!isInBounds(x, y))
			return;
		if (taken)
			levelData[cellOffset + y * getWidth() + x] |= 0x20;
		else
			levelData[cellOffset + y * getWidth() + x] &= ~0x20;
	}

	public final boolean hasAgent(int x, int y) {
		return (levelData[cellOffset + y * getWidth() + x] & 0x20) != 0;
	}

	public final int getObject(int x, int y) {
		// Returned unsigned, 0..255.
		if (roomObjects[y][x] < 0)
			return roomObjects[y][x] + 256;
		return roomObjects[y][x];
	}

	public final void setObject(int x, int y, int value, boolean record) {
		roomObjects[y][x] = (byte) value;
		int count = getObjectCount();
		byte key = (byte) ((x << 4) & 0xf0 | y & 0xf);
		for (int n = 0; n < count; n++) {
			int p = objectOffset + n * 2;
			if (levelData[p + 1] == key) {
				levelData[p] = (byte) (value - 1);
				break;
			}
		}
		if (record)
			tileChanges.addElement(new byte[] { (byte) selectedRoom, key, (byte) value, 0 });
	}

	public int getWallFrame(int side, int index) {
		int pos = tileOffset + index;
		// sides 0 and 3 hold one tile per row, sides 1 and 2 one per column
		switch (side) {
			case 3:
				// Case fall-through is needed: side 3 adds width twice plus height. With width 5
				// and height 4, side 2 index 1 reads tile byte 1 + 4 + 5 = 10.
				pos += getWidth();
			case 2:
				pos += getWidth();
			case 1:
				pos += getHeight();
				break;
			default:
				break;
		}
		// The high nibble is the top value and the low nibble, read by getPortalAt, is the
		// bottom value.
		return (levelData[pos] >> 4) & 0xf;
	}

	public final byte getWidth() {
		return levelData[roomOffset];
	}

	public final byte getHeight() {
		return levelData[roomOffset + 1];
	}

	public final byte getRoomX() {
		return levelData[roomOffset + 2];
	}

	public final byte getRoomY() {
		return levelData[roomOffset + 3];
	}

	public final byte getRoomCount() {
		return levelData[0];
	}

	public int getPortalAt(int side, int index) {
		int pos = index;
		switch (side) {
			case 3:
				pos += getWidth();
			case 2:
				pos += getWidth();
			case 1:
				pos += getHeight();
				break;
			default:
				break;
		}
		return levelData[tileOffset + pos] & 0xf;
	}

	public int getSwitchCount() {
		return levelData[switchOffset - 1];
	}

	public int getSwitchAt(int x, int y) {
		byte key = (byte) ((x << 4) & 0xf0 | y & 0xf);
		int count = getSwitchCount();
		int found = -1;
		// With no break, the last matching switch wins.
		for (int i = 0; i < count; i++)
			if (levelData[switchOffset + i * 3] == key)
				found = i;
		return found;
	}

	public final int getSwitchKind(int index) {
		return levelData[switchOffset + index * 3 + 1] & 0xf;
	}

	public final int getSwitchDirection(int index) {
		return (levelData[switchOffset + index * 3 + 1] >> 5) & 3;
	}

	public void setSwitchEnabled(int index, boolean enabled) {
		// Four bits per room, so index must be 0..3. Room 3 index 1 is bit 13, which is byte 1
		// mask 0x20.
		int bit = selectedRoom * 4 + index;
		int mask = 1 << (bit % 8);
		if (enabled)
			switchFlags[bit / 8] |= mask;
		else
			switchFlags[bit / 8] &= ~mask;
	}

	public boolean isSwitchEnabled(int index) {
		int bit = selectedRoom * 4 + index;
		int mask = 1 << (bit % 8);
		return (switchFlags[bit / 8] & mask) == mask;
	}

	public void setBeamOn(int room, int beam, boolean on) {
		// beam is 0..3. A larger beam spills into the next room's bits.
		int bit = room * 4 + beam;
		int mask = 1 << (bit % 8);
		if (on)
			beamFlags[bit / 8] |= mask;
		else
			beamFlags[bit / 8] &= ~mask;
	}

	public boolean isBeamOn(int room, int beam) {
		int bit = room * 4 + beam;
		int mask = 1 << (bit % 8);
		return (beamFlags[bit / 8] & mask) == mask;
	}

	public void setItemFlag(int index, int kind, boolean on) {
		byte[] f;
		int mask = 1 << (index % 8);
		// Kind 1 selects collectedFlags, 2 selects usedFlags, and any other value selects
		// seenFlags. Each holds 104 bits.
		switch(kind) {
			case 1:
				f = collectedFlags;
				break;
			case 2:
				f = usedFlags;
				break;
			default:
				f = seenFlags;
				break;
		}
		if (on)
			f[index / 8] |= mask;
		else
			f[index / 8] &= ~mask;
	}

	public boolean hasItemFlag(int index, int kind) {
		byte[] f;
		switch(kind) {
			case 1:
				f = collectedFlags;
				break;
			case 2:
				f = usedFlags;
				break;
			default:
				f = seenFlags;
				break;
		}
		int mask = 1 << (index % 8);
		return (f[index / 8] & mask) == mask;
	}

	public final boolean isSingleUse(int index) {
		return (levelData[switchOffset + index * 3 + 1] & 0x80) == 0x80;
	}

	public final int getSwitchAction(int index) {
		return levelData[switchOffset + index * 3 + 2];
	}

	public final int getActionCount() {
		return levelData[actionTableOffset];
	}

	public final int getActionType(int index) {
		return levelData[getActionOffset(index)] & 0xf;
	}

	public final int getActionParam(int index) {
		return (levelData[getActionOffset(index)] >> 4) & 0xf;
	}

	public final int getStepCount(int index) {
		return levelData[getActionOffset(index)+1];
	}
		
	public final byte getActionCounter(int index) {
		return actionCounters[index];
	}
	
	public final void setActionCounter(int index, int value) {
		actionCounters[index] = (byte) value;
	}
	
	private final int getActionOffset(int index) {
		// The index table is a count byte followed by two-byte big-endian offsets.
		return (levelData[actionTableOffset+index*2+1] << 8) & 0xff00 | levelData[actionTableOffset+index*2+2] & 0xff;
	}
	
	public final int getStepType(int action, int step) {
		return levelData[getStepOffset(action, step)-1];
	}
	
	public final int getStepOffset(int action, int step) {
		int p = getActionOffset(action) + 2;
		// skip the preceding steps, each a type byte followed by its data
		for (int k = 0; k < step; k++)
			p += 1 + game.recordLengths[levelData[p]];
		return p+1;
	}
	
	public final int getRouteLength(int index) {
		return levelData[index] & 0xf;
	}
	
	public final int getRouteEnd(int index) {
		return ((levelData[index] >> 6) & 3);
	}
	
	public final boolean testBit(int index, int bit) {
		return ((levelData[index] >> (4+bit)) & 1) == 1;
	}
	
	public final int getWaypoint(int route, int i) {
		return levelData[route + 2 + i];
	}
	
	public final void getWaypointPosition(int route, int i, int[] pos) {
		pos[0] = (levelData[route + 2 + i] >> 4) & 0xf;
		pos[1] = levelData[route + 2 + i] & 0xf;
	}
	
	public final int getNextRoute(int index) {
		return levelData[index + 1];
	}
	
	public final byte getLinkedRoom(int index) {
		return this.levelData[this.portalOffset + (index - 1) * 3];
	}
	
	public final byte getLinkedPortal(int index) {
		return this.levelData[this.portalOffset + (index - 1) * 3 + 1];
	}
	
	public final int getPortalKind(int index) {
		return this.levelData[this.portalOffset + (index - 1) * 3 + 2] & 0xf;
	}
	
	public final byte getPortalSide(int index) {
		return (byte) ((this.levelData[this.portalOffset + (index - 1) * 3 + 2] >> 6) & 3);
	}
	
	public final int getPortalStartState(int index) {
		return (this.levelData[this.portalOffset + (index - 1) * 3 + 2] >> 4) & 3;
	}
	
	public final int getPortalState(int index) {
		return this.portalStates[4 * selectedRoom + (index - 1)];
	}
	
	public final void setRoomPortalState(int room, int index, int value) {
		this.portalStates[4 * room + (index - 1)] = (byte) value;
	}
	
	public final void setCurrentPortalState(int index, int value) {
		this.portalStates[4 * selectedRoom + (index - 1)] = (byte) value;
	}
	
	public byte getPortalIndex(int side, int portal) {
		byte limit = side != 0 && side != 3 ? getWidth() : getHeight();
		for (byte pos = 0; pos < limit; pos++)
			if (getPortalAt(side, pos) == portal)
				return pos;
		return -1;
	}
	
	public void getPortalPosition(int index, byte[] pair) {
		byte dir = getPortalSide(index);
		byte found = getPortalIndex(dir, index);
		switch(dir) {
			case 0:
				pair[0] = 0;
				pair[1] = found;
				break;
			case 1:
				pair[0] = found;
				pair[1] = 0;
				break;
			case 2:
				pair[0] = found;
				pair[1] = (byte) (getHeight() - 1);
				break;
			case 3:
				pair[0] = (byte) (getWidth() - 1);
				pair[1] = found;
				break;
		}
	}
	
	public int getPortalOutside(int x, int y) {
		int side = -1;
		// Later tests override earlier ones, so a corner such as (-1, -1) counts as side 1. Sides
		// 1 and 2 index by x and sides 0 and 3 by y.
		if (x == -1)
			side = 0;
		if (y == -1)
			side = 1;
		if (x >= getWidth())
			side = 3;
		if (y >= getHeight())
			side = 2;
		int index = side != 0 && side != 3 ? x : y;
		return side != -1 ? getPortalAt(side, index) : -1;
	}

	public int findPortal(int room) {
		for (int i = 0; i < getPortalCount(); i++)
			if (getLinkedRoom(i + 1) == room)
				return i + 1;
		return -1;
	}
	
	public final int getPortalCount() {
		return levelData[portalOffset - 1];
	}
	
	public void getLinkedPosition(int index, byte[] pair) {
		byte linkedPortal = getLinkedPortal(index);
		// The loader switches to the linked room to find the edge position and then moves to
		// game.currentRoom, not necessarily the room that was selected before.
		selectRoom(getLinkedRoom(index), false);
		getPortalPosition(linkedPortal, pair);
		selectRoom(game.currentRoom, false);
	}
	
	public static void adjacentCell(byte[] cell, int i, byte[] pair) {
		pair[0] = cell[0];
		pair[1] = cell[1];
		// i = 0 gives x - 1, 3 gives x + 1, 1 gives y - 1 and 2 gives y + 1, matching the sides in
		// getPortalOutside.
		if ((i & 1) == ((i >> 1) & 1))
			pair[0] += i == 0 ? -1 : 1;
		else
		    pair[1] += i == 1 ? -1 : 1;		
	}
	
	public void toScreen(int x, int y, int[] pos) {
		// Isometric projection: each x step moves +10,+5 and each y step moves -10,+5. With a 240
		// screen, (2,1) gives (120, 65).
		pos[0] = (game.screenWidth >> 1) - 10;
		pos[1] = 50;
		pos[0] += (x - y) * 10;
		pos[1] += (x + y) * 5;		
	}
	
	public boolean isInBounds(int x, int y) {
		if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight())
			return false;
		return true;
	}
	
	public static final byte oppositeSide(int value) {
		// Maps 0 to 3 and 1 to 2, the opposite edge in getPortalOutside's numbering.
		return (byte) (~value & 3);
	}
	
	public final int getWallTileCount() {
		return levelData[wallTileOffset - 1];
	}

	public final int getWallTileIndex(int index) {
		return (levelData[wallTileOffset + index * 2] >> 4) & 7;
	}

	public final int getWallTileSide(int index) {
		return (levelData[wallTileOffset + index * 2] >> 7) & 1;
	}

	public final int getWallTileFrame(int index) {
		byte value = levelData[wallTileOffset + index * 2 + 1];
		// A negative stored byte means no value and is reported as -99.
		if (value < 0)
			return -99;
		return value;
	}

	public final int getWallTile(int side, int index) {
		// The key has the side in bit 7, the index in bits 4..6 and a zero low nibble.
		byte key = (byte) ((side & 1) << 7 | (index & 7) << 4);
		for (int i = 0; i < getWallTileCount(); i++)
			if (key == levelData[wallTileOffset + i * 2])
				return getWallTileFrame(i);
		return -99;
	}

	public final void setWallTile(int side, int index, int value, boolean record) {
		byte key = (byte) ((side & 1) << 7 | (index & 7) << 4);
		for (int i = 0; i < getWallTileCount(); i++)
			if (key == levelData[wallTileOffset + i * 2]) {
				levelData[wallTileOffset + i * 2 + 1] = (byte) value;
				break;
			}
		if (record)
			tileChanges.addElement(new byte[] { (byte) selectedRoom, key, (byte) value, 1 });
	}

	public final int getRouteOffset(int index) {
		int offset = routeOffset;
		for (int i = 0; i < index; i++)
			offset += 2 + (levelData[offset] & 0xf);
		return offset;
	}

	private final int getBeamStartState(int index) {
		int startPos = beamOffset + 1 + 4 * index + 3;
		return (levelData[startPos] & 0x80) >> 7;
	}
	
	private final int getObjectCount() {
		return levelData[objectOffset-1];
	}

	public final int getAgentCount() {
		return levelData[agentTableOffset];
	}

	public final int getBeamCount() {
		return levelData[beamOffset];
	}
}

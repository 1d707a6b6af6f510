import java.util.Vector;

public class LevelLoader {
	private GameCanvas game;
	public byte[] levelData;
	private byte[][] cellValues;
	private int levelOffset;
	private int indexOffset;
	private int entryTableOffset;
	private int infoOffset;
	private int cellOffset;
	private int tileOffset;
	private int pairOffset;
	private int triggerOffset;
	private int actorOffset;
	private int spawnOffset;
	private int itemOffset;
	private int extraOffset;
	public byte[] resourceOne;
	public byte[] cellState;
	public byte[] counters;
	public byte[] visitedFlags;
	public byte[] revealedFlags;
	public byte[] entryRecords;
	public byte[] flagsC;
	public byte[] flagsB;
	public byte[] flagsD;
	private Vector pendingRecords;
	public int currentIndex;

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

		// Byte 0 is the level count, followed by a two-byte offset for each level, then three
		// big-endian offsets. With 3 levels, base is 7 and indexOffset is read from bytes 7 and 8;
		// the bytes 0x01, 0x2C give 300.
		int base = 1 + getRowCount()*2;		
		indexOffset = (levelData[base+0] << 8) & 0xff00 | (levelData[base+1] & 0xff);
		entryTableOffset = (levelData[base+2] << 8) & 0xff00 | (levelData[base+3] & 0xff);
		infoOffset = (levelData[base+4] << 8) & 0xff00 | (levelData[base+5] & 0xff);			
	}

	public LevelLoader(GameCanvas game) {
		this.game = game;
	}

	public void allocateBuffers() {
		resourceOne = new byte[25];
		cellState = new byte[100];
		counters = new byte[30];
		visitedFlags = new byte[13];
		revealedFlags = new byte[14];
		entryRecords = new byte[175];
		flagsC = new byte[13];
		flagsB = new byte[13];
		flagsD = new byte[13];
		pendingRecords = new Vector();
		cellValues = new byte[7][7];
	}

	public boolean loadLevel(int index, boolean fresh) {
		boolean ok = true;
		game.actionQueue.removeAllElements();
		game.resetRoomState();
		pendingRecords.removeAllElements();
		for (int slot = 0; slot < 4; slot++)
			game.beamType[slot] = -99;
		loadFile(index);
		if (fresh) {
			initDefaults();
			game.startRoom = getHeaderA();
			getHeaderPair(game.startPair);
			game.startDirection = getHeaderC();
			game.levelIndex = (byte) index;
			rebuildEntries(true);
		} else {
			try {
				GameCanvas.fillBytes(flagsB);
				GameCanvas.fillBytes(flagsD);
				restoreState();
			} catch (Exception ex) {
				initDefaults();
				ok = false;
			}
		}
		game.clearCollected();
		for (int n = 0; n < 100; n++) {
			if (isFlagByKind(n, 1)) {
				game.collectItem(n);
				setItemFlag(n, 0, true);
			}
		}
		game.selectedItem = -99;
		game.hintState = 0;
		// replay the recorded changes: {level, key, value, 0 = cell / 1 = trigger}
		for (int n = 0; n < pendingRecords.size(); n++) {
			byte[] entry = (byte[]) pendingRecords.elementAt(n);
			selectRoom(entry[0], false);
			if (entry[3] == 0)
				setCellValue((entry[1] >> 4) & 0xf, entry[1] & 0xf, entry[2], false);
			else
				setTriggerValue((entry[1] >> 7) & 1, (entry[1] >> 4) & 7, entry[2], false);
		}
		return ok;
	}

	protected void saveState() {
		game.app.storeBlock(1, resourceOne, false);
		game.app.storeBlock(2, cellState, false);
		game.app.storeBlock(3, counters, false);
		game.app.storeBlock(4, visitedFlags, false);
		game.app.storeBlock(5, revealedFlags, false);
		game.app.storeBlock(6, entryRecords, false);
		game.app.storeBlock(7, flagsC, false);
		game.app.storeBlock(10, flagsB, false);
		game.app.storeBlock(11, flagsD, false);
		byte[] pending = new byte[pendingRecords.size() * 3];
		int pos = 0;
		for (int n = 0; n < pendingRecords.size(); n++) {
			byte[] entry = (byte[]) pendingRecords.elementAt(n);
			// Each pending record is packed into three bytes: the level in the low six bits
			// (0..63) and the cell/trigger type in bit 7. For example, level 5 with a trigger
			// gives 0x85. restoreState unpacks this into the four-byte form.
			pending[pos++] = (byte) (entry[0] & 0x3f | (entry[3] << 7) & 0x80);
			pending[pos++] = entry[1];
			pending[pos++] = entry[2];
		}
		game.app.storeBlock(8, pending, false);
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
		byte[] resourceBlock = game.app.loadBlock(1);
		// Only the shorter length is copied, so a short stored block leaves the rest of the buffer
		// as it was and a long one is cut off. A missing block throws, and loadLevel then falls
		// back to defaults.
		System.arraycopy(resourceBlock, 0, resourceOne, 0, Math.min(resourceBlock.length, resourceOne.length));
		byte[] cellBlock = game.app.loadBlock(2);
		System.arraycopy(cellBlock, 0, cellState, 0, Math.min(cellBlock.length, cellState.length));
		byte[] counterBlock = game.app.loadBlock(3);
		System.arraycopy(counterBlock, 0, counters, 0, Math.min(counterBlock.length, counters.length));
		byte[] visitedBlock = game.app.loadBlock(4);
		System.arraycopy(visitedBlock, 0, visitedFlags, 0, Math.min(visitedBlock.length, visitedFlags.length));
		byte[] revealedBlock = game.app.loadBlock(5);
		System.arraycopy(revealedBlock, 0, revealedFlags, 0, Math.min(revealedBlock.length, revealedFlags.length));
		byte[] recordBlock = game.app.loadBlock(6);
		System.arraycopy(recordBlock, 0, entryRecords, 0, Math.min(recordBlock.length, entryRecords.length));
		byte[] flagsCBlock = game.app.loadBlock(7);
		System.arraycopy(flagsCBlock, 0, flagsC, 0, Math.min(flagsCBlock.length, flagsC.length));
		byte[] flagsBBlock = game.app.loadBlock(10);
		System.arraycopy(flagsBBlock, 0, flagsB, 0, Math.min(flagsBBlock.length, flagsB.length));
		byte[] flagsDBlock = game.app.loadBlock(11);
		System.arraycopy(flagsDBlock, 0, flagsD, 0, Math.min(flagsDBlock.length, flagsD.length));
		byte[] pendingBlock = game.app.loadBlock(8);
		for (int i = 0; i < pendingBlock.length; i += 3) {
			byte[] entry = new byte[4];
			entry[0] = (byte) (pendingBlock[i + 0] & 0x3f);
			entry[1] = pendingBlock[i + 1];
			// Replaying these edits is what restores them: loadFile replaces levelData with the
			// bytes from the file, so values written in place by setCellValue and setTriggerValue
			// are lost on every load. Passing false keeps the replay from appending each record a
			// second time. The replay leaves currentIndex on the last record's level.
			entry[2] = pendingBlock[i + 2];
			entry[3] = (byte) ((pendingBlock[i + 0] >> 7) & 1);
			pendingRecords.addElement(entry);
		}
		applySaveBlock(game.app.loadBlock(9));
	}

	private byte[] buildSaveBlock() {
		// Layout: 0 item kind, 1 cell as x<<4|y, 2 direction, 3 level index (read by
		// getSavedLevel), 4 slot-kind bitmask, 6 shots, 7 bullets, 10..17 clock and 20..27
		// frameClock. The clocks are little-endian, so a clock of 0x0102 stores 0x02 at 10 and
		// 0x01 at 11.
		byte[] block = new byte[30];
		block[0] = game.player.itemKind;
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
		game.player.itemKind = block[0];
		game.player.cell[0] = (byte) ((block[1] >> 4) & 0xf);
		game.player.cell[1] = (byte) (block[1] & 0xf);
		game.player.dir = block[2];
		game.player.shots = block[6];
		game.player.bullets = block[7];
		game.startPair[0] = (byte) ((block[1] >> 4) & 0xf);
		game.startPair[1] = (byte) (block[1] & 0xf);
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
		for (int i = 0; i < visitedFlags.length; i++)
			visitedFlags[i] |= 0xff;
		GameCanvas.fillBytes(resourceOne);
		GameCanvas.fillBytes(counters);
		GameCanvas.fillBytes(flagsC);
		GameCanvas.fillBytes(revealedFlags);
		rebuildEntries(true);
		for (int i = 0; i < getRowCount(); i++) {
			selectRoom(i, false);
			for (int n = 0; n < getActorCount(); n++) {
				int actorBits = getActorBits(n + 1);
				// Bits 1 and 2 give statuses 1 and 2, and 3 gives 17. Bits 0 shifts by -1, which
				// Java treats as 31, and the cast to byte then leaves 0.
				if (actorBits == 3)
					setStatusForCurrent(n + 1, 17);
				else
					setStatusForCurrent(n + 1, 1 << (actorBits - 1));
			}
			for (int n = 0; n < getRecordCount(); n++)
				setRevealed(i, n, getItemFlag(n) == 1);
		}
	}

	protected void rebuildEntries(boolean fresh) {
		for (int i = 0; i < entryRecords.length; i++)
			entryRecords[i] = 0;
		if (fresh) {
			for (int i = 0; i < getEntryTotal(); i++)
				readEntry(i);
			// An extra record follows the file's entries. applyRecord reads it as level -1, energy
			// level 3 and a one-second deadline. There are room for only 25 records in 175 bytes,
			// so getEntryTotal must stay at 24 or below.
			int base = getEntryTotal() * 7;
			entryRecords[base + 0] = -1;
			entryRecords[base + 1] = 0;
			entryRecords[base + 2] = 48;
			entryRecords[base + 3] = 0;
			entryRecords[base + 4] = 0;
			entryRecords[base + 6] = 1;
		}
	}

	public void readEntry(int index) {
		int dst = index * 7;
		int src = entryTableOffset + 1 + index * 4;
		entryRecords[dst + 0] = levelData[src + 0];
		entryRecords[dst + 1] = levelData[src + 1];
		// 0x30 forces energy level 3. Byte 3 moves its low three bits into the route field and
		// sets the forward bit, so a file value of 2 becomes 0xA0, which applyRecord reads as
		// startRoute(1, 0, true).
		entryRecords[dst + 2] = (byte) (levelData[src + 2] | 0x30);
		entryRecords[dst + 3] = (byte) (((levelData[src + 3] << 4) & 0x70) | 0x80);
		entryRecords[dst + 4] = 0;
		entryRecords[dst + 5] = 0;
		entryRecords[dst + 6] = 0;
	}

	public boolean selectRoom(int index, boolean fresh) {
		if (index < 0)
			return false;
		if (index >= levelData[0])
			return false;
		if (fresh) {
			game.removeHelpers();
			// This runs before currentIndex changes so that slot states are saved against the
			// level being left.
			for (int slot = 0; slot < 4; slot++)
				if (game.beamType[slot] != -99)
					setRevealed(currentIndex, slot, game.beamActive[slot]);
		}
		currentIndex = index;
		// the level's sections follow its header one after another
		levelOffset = (levelData[index * 2 + 1] << 8) & 0xff00 | levelData[index * 2 + 2] & 0xff;
		// Header of 4 bytes (width, height, two more), then width*height cells and
		// 2*(width+height) edge tiles. Each counted section has its count in the byte before it.
		// With level at 100, width 5 and height 4: cells start at 104, tiles at 124, and the pair
		// count is at 142 with pairs at 143.
		cellOffset = levelOffset + 4;
		tileOffset = cellOffset + getWidth() * getHeight();
		pairOffset = 1 + tileOffset + getWidth() * 2 + getHeight() * 2;
		triggerOffset = 1 + pairOffset + getPairCount() * 2;
		actorOffset = 1 + triggerOffset + getTriggerCount() * 2;
		spawnOffset = 1 + actorOffset + getActorCount() * 3;
		itemOffset = spawnOffset + getSpawnCount() * 3;
		extraOffset = 2 + itemOffset + getRecordCount() * 4;
		if (fresh) {
			game.updatePortals();
			for (int i = 0; i < cellValues.length; i++)
				for (int j = 0; j < cellValues[i].length; j++)
					cellValues[i][j] = 0;
			int pairCount = getPairCount();
			for (int i = 0; i < pairCount; i++) {
				int p = pairOffset + i * 2;
				int x = (levelData[p + 1] >> 4) & 0xf;
				int y = levelData[p + 1] & 0xf;
				if ((x < 7) && (y < 7)) {
					// cellValues is 7x7, so pairs outside it are skipped. The value is stored plus
					// one, so 0 means no pair; setCellValue writes value - 1 back into the file
					// bytes.
					cellValues[y][x] = (byte) (levelData[p] + 1);
					setCellFlag16(x, y, true);
				}
			}
			for (int i = 0; i < 4; i++)
				game.beamType[i] = -99;
			for (int i = 0; i < getRecordCount(); i++) {
				int p = itemOffset + 1 + 4 * i;
				int slot = game.addBeam((levelData[p] & 0xf0) >> 4, levelData[p] & 0xf, (levelData[p + 2] & 0xc0) >> 6,
				        (levelData[p + 2] & 0x30) >> 4, levelData[p + 2] & 7, levelData[p + 3] & 127, levelData[p + 1],
				        isRevealed(currentIndex, i));
				// When addBeam has no free slot, the remaining records are not placed.
				if (slot == -1)
					break;
				game.beamActive[slot] = isRevealed(currentIndex, i);
			}
			for (int i = 0; i < getEntryTotal(); i++)
				if (entryRecords[i * 7] == currentIndex)
					game.spawnHelper(i);
			return true;
		}
		return true;
	}

	public void removePath(PathAgent agent) {
		int base = agent.id * 7;
		entryRecords[base] = agent.itemKind;
		entryRecords[base + 1] = (byte) ((agent.cell[0] << 4) & 0xf0 | agent.cell[1] & 0xf);
		// Energy is clamped at 0 and kept in two bits. The route mode is stored plus one in three
		// bits, so modes 0..6 fit, and 0 means no route.
		entryRecords[base + 2] = (byte) ((agent.dir << 6) & 0xc0 | (Math.max(agent.energyLevel, 0) << 4) & 0x30);
		entryRecords[base + 3] = agent.mode >= 0 ? (byte) (((agent.forward ? 1: 0) << 7) & 0x80 | ((agent.mode + 1) << 4) & 0x70 | agent.pathIndex & 0xf) : 0;
		entryRecords[base + 4] = (byte) (((agent.following ? 1 : 0) << 7) & 0x80);
		long value = 0;
		if (agent.starved)
			value = (agent.deadline - game.gameTime) / 1000L;
		entryRecords[base + 5] = (byte) ((value >> 8) & 0xffL);
		entryRecords[base + 6] = (byte) (value & 0xffL);
	}

	public void applyRecord(PathAgent agent, int id) {
		agent.id = id;
		int base = id * 7;
		// itemKind is -99 while placeAt runs; the stored kind is set only afterwards.
		agent.itemKind = -99;
		agent.placeAt((byte) ((entryRecords[base + 1] >> 4) & 0xf), (byte) (entryRecords[base + 1] & 0xf));
		agent.itemKind = entryRecords[base + 0];
		agent.setDirectionSoft((entryRecords[base + 2] & 0xc0) >> 6);
		agent.energyLevel = (byte) ((entryRecords[base + 2] & 0x30) >> 4);
		// Energy levels 1, 2 and 3 give 34, 68 and 100.
		agent.energy = (byte) Math.min(agent.energyLevel * 34, 100);
		if (((entryRecords[base + 3] >> 4) & 7) > 0)
			agent.startRoute(((entryRecords[base + 3] >> 4) & 7) - 1, entryRecords[base + 3] & 0xf, ((entryRecords[base + 3] >> 7) & 1) == 1);
		agent.following = ((entryRecords[base + 4] >> 7) & 1) == 1;
		if (agent.following)
			agent.target = game.player;
		agent.deadline = (entryRecords[base + 5] << 8) & 0xff00 | entryRecords[base + 6] & 0xff;
		if (agent.deadline > 0L) {
			agent.deadline *= 1000L;
			agent.deadline += game.gameTime;
			agent.duration = 20000L;
			agent.starved = true;
		} else
			agent.starved = false;
	}

	public final void getEntryPos(int index, int[] pos) {
		int base = entryTableOffset + 1 + index * 4;
		pos[0] = (levelData[base + 1] >> 4) & 0xf;
		pos[1] = (levelData[base + 1] & 0xf);
	}

	public final int getEntryType(int index) {
		return levelData[entryTableOffset + 1 + index * 4];
	}

	public final int getEntryFlags(int index) {
		int base = entryTableOffset + 1 + index * 4;
		return levelData[base + 3] & 0xf;
	}

	public final int getTargetRoom(int index) {
		return entryRecords[index * 7];
	}

	public final byte getHeaderA() {
		return levelData[infoOffset];
	}

	public final void getHeaderPair(byte[] pair) {
		pair[0] = (byte) ((levelData[infoOffset + 1] >> 4) & 0xf);
		pair[1] = (byte) (levelData[infoOffset + 1] & 0xf);
	}

	public final byte getHeaderC() {
		return levelData[infoOffset + 2];
	}

	public final byte getExitRoom() {
		return levelData[infoOffset + 3];
	}

	public final byte getHeaderE() {
		return levelData[infoOffset + 4];
	}

	public final byte getExitY(int index) {
		if (index == 0)
			return (byte) (levelData[infoOffset + 5] & 0xf);
		return (byte) ((levelData[infoOffset + 5] >> 4) & 0xf);
	}

	public final int getCell(int x, int y) {
		return levelData[cellOffset + y * getWidth() + x] & 0xf;
	}

	public final void setCellFlag16(int x, int y, boolean fresh) {
		if (!isInBounds(x, y))
			return;
		if (fresh)
			levelData[cellOffset + y * getWidth() + x] |= 0x10;
		else
			levelData[cellOffset + y * getWidth() + x] &= ~0x10;
	}

	public final boolean isCellOpen(int x, int y) {
		return (levelData[cellOffset + y * getWidth() + x] & 0x10) == 0;
	}

	public final void setCellFlag32(int x, int y, boolean fresh) {
		if (!isInBounds(x, y))
			return;
		if (fresh)
			levelData[cellOffset + y * getWidth() + x] |= 0x20;
		else
			levelData[cellOffset + y * getWidth() + x] &= ~0x20;
	}

	public final boolean hasAgent(int x, int y) {
		return (levelData[cellOffset + y * getWidth() + x] & 0x20) != 0;
	}

	public final int getObject(int x, int y) {
		// Returned unsigned, 0..255.
		if (cellValues[y][x] < 0)
			return cellValues[y][x] + 256;
		return cellValues[y][x];
	}

	public final void setCellValue(int x, int y, int value, boolean fresh) {
		cellValues[y][x] = (byte) value;
		int count = getPairCount();
		byte key = (byte) ((x << 4) & 0xf0 | y & 0xf);
		for (int n = 0; n < count; n++) {
			int p = pairOffset + n * 2;
			if (levelData[p + 1] == key) {
				levelData[p] = (byte) (value - 1);
				break;
			}
		}
		if (fresh)
			pendingRecords.addElement(new byte[] { (byte) currentIndex, key, (byte) value, 0 });
	}

	public int getTileTop(int side, int index) {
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
		// The high nibble is the top value and the low nibble, read by getTileBottom, is the
		// bottom value.
		return (levelData[pos] >> 4) & 0xf;
	}

	public final byte getWidth() {
		return levelData[levelOffset];
	}

	public final byte getHeight() {
		return levelData[levelOffset + 1];
	}

	public final byte getRoomX() {
		return levelData[levelOffset + 2];
	}

	public final byte getRoomY() {
		return levelData[levelOffset + 3];
	}

	public final byte getRowCount() {
		return levelData[0];
	}

	public int getTileBottom(int side, int index) {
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

	public int getSpawnCount() {
		return levelData[spawnOffset - 1];
	}

	public int findSpawn(int x, int y) {
		byte key = (byte) ((x << 4) & 0xf0 | y & 0xf);
		int count = getSpawnCount();
		int found = -1;
		// With no break, the last matching spawn wins.
		for (int i = 0; i < count; i++)
			if (levelData[spawnOffset + i * 3] == key)
				found = i;
		return found;
	}

	public final int getSpawnNibble(int index) {
		return levelData[spawnOffset + index * 3 + 1] & 0xf;
	}

	public final int getSpawnKind(int index) {
		return (levelData[spawnOffset + index * 3 + 1] >> 5) & 3;
	}

	public void setGlobalFlag(int index, boolean fresh) {
		// Four bits per level, so index must be 0..3. Level 3 index 1 is bit 13, which is byte 1
		// mask 0x20.
		int bit = currentIndex * 4 + index;
		int mask = 1 << (bit % 8);
		if (fresh)
			visitedFlags[bit / 8] |= mask;
		else
			visitedFlags[bit / 8] &= ~mask;
	}

	public boolean isGlobalFlag(int index) {
		int bit = currentIndex * 4 + index;
		int mask = 1 << (bit % 8);
		return (visitedFlags[bit / 8] & mask) == mask;
	}

	public void setRevealed(int x, int y, boolean fresh) {
		// x is a level and y is 0..3. A larger y spills into the next level's bits.
		int bit = x * 4 + y;
		int mask = 1 << (bit % 8);
		if (fresh)
			revealedFlags[bit / 8] |= mask;
		else
			revealedFlags[bit / 8] &= ~mask;
	}

	public boolean isRevealed(int x, int y) {
		int bit = x * 4 + y;
		int mask = 1 << (bit % 8);
		return (revealedFlags[bit / 8] & mask) == mask;
	}

	public void setItemFlag(int index, int kind, boolean fresh) {
		byte[] f;
		int mask = 1 << (index % 8);
		// Kind 1 selects flagsB, 2 selects flagsD, and any other value selects flagsC. Each holds
		// 104 bits.
		switch(kind) {
			case 1:
				f = flagsB;
				break;
			case 2:
				f = flagsD;
				break;
			default:
				f = flagsC;
				break;
		}
		if (fresh)
			f[index / 8] |= mask;
		else
			f[index / 8] &= ~mask;
	}

	public boolean isFlagByKind(int index, int kind) {
		byte[] f;
		switch(kind) {
			case 1:
				f = flagsB;
				break;
			case 2:
				f = flagsD;
				break;
			default:
				f = flagsC;
				break;
		}
		int mask = 1 << (index % 8);
		return (f[index / 8] & mask) == mask;
	}

	public final boolean isSpawnFlipped(int index) {
		return (levelData[spawnOffset + index * 3 + 1] & 0x80) == 0x80;
	}

	public final int getSwitchAction(int index) {
		return levelData[spawnOffset + index * 3 + 2];
	}

	public final int getTableCount() {
		return levelData[indexOffset];
	}

	public final int getActionType(int index) {
		return levelData[getTableEntryOffset(index)] & 0xf;
	}

	public final int getActionParam(int index) {
		return (levelData[getTableEntryOffset(index)] >> 4) & 0xf;
	}

	public final int getStepCount(int index) {
		return levelData[getTableEntryOffset(index)+1];
	}
		
	public final byte getActionCounter(int index) {
		return counters[index];
	}
	
	public final void setActionCounter(int index, int value) {
		counters[index] = (byte) value;
	}
	
	private final int getTableEntryOffset(int index) {
		// The index table is a count byte followed by two-byte big-endian offsets.
		return (levelData[indexOffset+index*2+1] << 8) & 0xff00 | levelData[indexOffset+index*2+2] & 0xff;
	}
	
	public final int getSlotCount(int index, int sub) {
		return levelData[findSlotOffset(index, sub)-1];
	}
	
	public final int findSlotOffset(int index, int sub) {
		int p = getTableEntryOffset(index) + 2;
		// skip the preceding records, each a type byte followed by its payload
		for (int k = 0; k < sub; k++)
			p += 1 + game.recordLengths[levelData[p]];
		return p+1;
	}
	
	public final int getLowNibble(int index) {
		return levelData[index] & 0xf;
	}
	
	public final int getTypeBits(int index) {
		return ((levelData[index] >> 6) & 3);
	}
	
	public final boolean testBit(int index, int bit) {
		return ((levelData[index] >> (4+bit)) & 1) == 1;
	}
	
	public final int getSlotByte(int index, int sub) {
		return levelData[index + 2 + sub];
	}
	
	public final void readSlotPair(int index, int sub, int[] pos) {
		pos[0] = (levelData[index + 2 + sub] >> 4) & 0xf;
		pos[1] = levelData[index + 2 + sub] & 0xf;
	}
	
	public final int getSlotSecond(int index) {
		return levelData[index + 1];
	}
	
	public final byte getActorCode(int index) {
		return this.levelData[this.actorOffset + (index - 1) * 3];
	}
	
	public final byte getActorParam(int index) {
		return this.levelData[this.actorOffset + (index - 1) * 3 + 1];
	}
	
	public final int getPortalKind(int index) {
		return this.levelData[this.actorOffset + (index - 1) * 3 + 2] & 0xf;
	}
	
	public final byte getActorDir(int index) {
		return (byte) ((this.levelData[this.actorOffset + (index - 1) * 3 + 2] >> 6) & 3);
	}
	
	public final int getActorBits(int index) {
		return (this.levelData[this.actorOffset + (index - 1) * 3 + 2] >> 4) & 3;
	}
	
	public final int getPortalState(int index) {
		return this.cellState[4 * currentIndex + (index - 1)];
	}
	
	public final void setRoomPortalState(int cell, int index, int value) {
		this.cellState[4 * cell + (index - 1)] = (byte) value;
	}
	
	public final void setStatusForCurrent(int index, int value) {
		this.cellState[4 * currentIndex + (index - 1)] = (byte) value;
	}
	
	public byte findDirIndex(int dir, int target) {
		int found = 0;
		byte limit = dir != 0 && dir != 3 ? getWidth() : getHeight();
		for (byte pos = 0; pos < limit; pos++)
			if (getTileBottom(dir, pos) == target)
				return pos;
		return -1;
	}
	
	public void writeDirPair(int index, byte[] pair) {
		byte dir = getActorDir(index);
		byte found = findDirIndex(dir, index);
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
	
	public int lookupMove(int x, int y) {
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
		return side != -1 ? game.level.getTileBottom(side, index) : -1;
	}

	public int findPortal(int code) {
		for (int i = 0; i < getActorCount(); i++)
			if (getActorCode(i + 1) == code)
				return i + 1;
		return -1;
	}
	
	public final int getActorCount() {
		return levelData[actorOffset - 1];
	}
	
	public void writeActorPair(int index, byte[] pair) {
		byte param = getActorParam(index);
		// The loader switches to the actor's level to find the edge position and then moves to
		// game.currentRoom, not necessarily the level that was current before.
		selectRoom(getActorCode(index), false);
		writeDirPair(param, pair);
		selectRoom(game.currentRoom, false);
	}
	
	public static void adjustPair(byte[] block, int i, byte[] pair) {
		pair[0] = block[0];
		pair[1] = block[1];
		// i = 0 gives x - 1, 3 gives x + 1, 1 gives y - 1 and 2 gives y + 1, matching the sides in
		// lookupMove.
		if ((i & 1) == ((i >> 1) & 1))
			pair[0] += i == 0 ? -1 : 1;
		else
		    pair[1] += i == 1 ? -1 : 1;		
	}
	
	public void computeScreenPos(int x, int y, int[] pos) {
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
	
	public static final byte invertBits(int value) {
		// Maps 0 to 3 and 1 to 2, the opposite edge in lookupMove's numbering.
		return (byte) (~value & 3);
	}
	
	public final int getTriggerCount() {
		return levelData[triggerOffset - 1];
	}

	public final int getTriggerKind(int index) {
		return (levelData[triggerOffset + index * 2] >> 4) & 7;
	}

	public final int getTriggerFlag(int index) {
		return (levelData[triggerOffset + index * 2] >> 7) & 1;
	}

	public final int getTriggerValue(int index) {
		byte value = levelData[triggerOffset + index * 2 + 1];
		// A negative stored byte means no value and is reported as -99.
		if (value < 0)
			return -99;
		return value;
	}

	public final int getWallTile(int flag, int kind) {
		// The key has the flag in bit 7, the kind in bits 4..6 and a zero low nibble.
		byte key = (byte) ((flag & 1) << 7 | (kind & 7) << 4);
		for (int i = 0; i < getTriggerCount(); i++)
			if (key == levelData[triggerOffset + i * 2])
				return getTriggerValue(i);
		return -99;
	}

	public final void setTriggerValue(int flag, int kind, int value, boolean fresh) {
		byte key = (byte) ((flag & 1) << 7 | (kind & 7) << 4);
		for (int i = 0; i < getTriggerCount(); i++)
			if (key == levelData[triggerOffset + i * 2]) {
				levelData[triggerOffset + i * 2 + 1] = (byte) value;
				break;
			}
		if (fresh)
			pendingRecords.addElement(new byte[] { (byte) currentIndex, key, (byte) value, 1 });
	}

	public final int getItemOffset(int index) {
		int offset = extraOffset;
		for (int i = 0; i < index; i++)
			offset += 2 + (levelData[offset] & 0xf);
		return offset;
	}

	private final int getItemFlag(int index) {
		int flagPos = itemOffset + 1 + 4 * index + 3;
		return (levelData[flagPos] & 0x80) >> 7;
	}
	
	private final int getPairCount() {
		return levelData[pairOffset-1];
	}

	public final int getEntryTotal() {
		return levelData[entryTableOffset];
	}

	public final int getRecordCount() {
		return levelData[itemOffset];
	}
}

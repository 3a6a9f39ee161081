import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 implements Runnable {
	// members of GameCanvas2 from pieces .7-.11, to be folded into GameCanvas2.java

	final void updateView() {
		this.rootRng.updateElapsed();
	}

	final void tick() {
		if (this.menuState >= this.bestTime)
			this.pressKey(38);
		int row;
		this.dispatch((row = this.tileAt(0, this.stepCount, 0)) & 255);
		if (this.inputLocked) {
			if (!this.scrolling) {
				this.scrolling = true;
				this.dispatch(row >>> 24);
			}

			if (!this.scrollDone) {
				this.scrollDone = true;
				// Bits 8-15 of column 1 name a thread to start, and 255 means none. The dirty flag
				// makes this happen once.
				int thread = this.tileAt(0, this.stepCount, 1) >> 8 & 255;
				if (thread != 255)
					this.startThread(thread);
			}
		}

		if (this.activeLayer != null) {
			this.activeLayer.handleKey();
			this.updateStatus();
		}

	}

	/**
	 * -128 means no state, in which case triggers are re-evaluated instead of setting a slot.
	 */
	private void updateStatus() {
		if (this.activeLayer != null) {
			int state = this.activeLayer.getAlpha();
			if (this.lastKey != state) {
				this.removeSlot(this.menuItems[0]);
				this.removeSlot(this.menuItems[5]);
				if (state != -128) {
					this.lastKey = state;
					this.setSlot(state);
				} else {
					this.lastKey = -128;
					this.applyTriggers();
				}

				this.markDirty(true);
			}
		}
	}

	/**
	 * The scan stops at the first trigger whose slot state disagrees with its condition. Then
	 * every slot is rebuilt from scratch rather than patched.
	 */
	final void applyTriggers() {
		if (!this.debugMode) {
			boolean changed = false;
			long bits = this.positions[this.stepCount];
			int index = 0;

			// each set bit marks a trigger whose condition is checked against its slot
			while (bits != 0L) {
				if (bits % 2L != 0L) {
					if (checkCondition(this.lookupFlag(index) & 255)) {
						if (!this.hasSlot(index)) {
							changed = true;
							break;
						}
					} else if (this.hasSlot(index)) {
						changed = true;
						break;
					}
				}

				++index;
				bits >>= 1;
			}

			if (changed) {
				this.resetSlots();
				this.applyEffects();
				this.markDirty(true);
			}
		}
	}

	/**
	 * The key packs the slot into the low 16 bits and the trigger index above them. A missing
	 * entry returns 0, which checkCondition treats as true.
	 */
	private int lookupFlag(int index) {
		int key = this.stepCount | index << 16;
		int size = this.levelColumns(4);
		int found = -1;

		for (int row = 0; row < size; ++row) {
			if (this.tileAt(4, row, 0) == key) {
				found = row;
				break;
			}
		}

		return found != -1 ? this.tileAt(4, found, 1) : 0;
	}

	private void applyEffects() {
		int index = 0;

		for (long bits = this.positions[this.stepCount]; bits != 0L; bits >>= 1) {
			if (bits % 2L != 0L
					&& checkCondition(this.lookupFlag(index) & 255))
				this.setSlot(index);

			// Index 35 is also inserted at queue position 2. Entries from there up to baseValue
			// shift one place up, but baseValue itself is unchanged.
			if (index == 35) {
				for (int pos = this.menuOffset; pos > 1; --pos)
					this.scoreTable[pos] = this.scoreTable[pos - 1];

				this.scoreTable[2] = index;
			}

			++index;
		}

		int selected;
		// The selected queue position is clamped so it stays within the rebuilt queue.
		if ((selected = this.headings[this.stepCount]) > 0
				&& selected > this.menuOffset - 1)
			this.headings[this.stepCount] = this.menuOffset - 1;

		this.lastKey = -128;
		this.updateStatus();
	}

	/**
	 * Kind 2 entries are appended to the queue. Any other kind occupies the slot numbered by its
	 * kind.
	 */
	private void setSlot(int value) {
		int kind;
		if ((kind = this.tileAt(1, value, 0)) == 2) {
			this.scoreTable[this.menuOffset++] = value;
		} else {
			this.menuItems[kind] = value;
		}

	}

	/**
	 * -128 marks an empty slot and is ignored. Removing a queued entry shifts the rest of the
	 * queue down.
	 */
	private void removeSlot(int value) {
		if (value != -128) {
			int kind;
			if ((kind = this.tileAt(1, value, 0)) == 2) {
				for (int pos = 0; pos < this.menuOffset; ++pos) {
					if (this.scoreTable[pos] == value) {
						System.arraycopy(this.scoreTable, pos + 1, this.scoreTable, pos,
								this.scoreTable.length - (pos + 1));
						--this.menuOffset;
						break;
					}
				}
			} else {
				this.menuItems[kind] = -128;
			}

		}
	}

	private boolean hasSlot(int value) {
		int kind;
		if ((kind = this.tileAt(1, value, 0)) == 2) {
			boolean found = false;

			for (int pos = 0; pos < this.menuOffset; ++pos)
				if (this.scoreTable[pos] == value) {
					found = true;
					break;
				}

			if (!found)
				return true;
		} else {
			if (this.menuItems[kind] == value)
				return true;
		}

		return false;
	}

	final void resetSlots() {
		this.menuOffset = 0;

		for (int pos = 0; pos < this.menuItems.length; ++pos) {
			this.menuItems[pos] = -128;
		}

	}

	/**
	 * This multiplies by 2048, so 3 becomes 6144 and fromFixed(6144) gives 3 again. Inputs above
	 * about 43690 overflow int before the division.
	 */
	static final int toFixed2(int value) {
		return value * 49152 / 24;
	}

	static int fromFixed(int value) {
		return value * 24 / 49152;
	}

	/**
	 * Returns false only for action 0. -3 is accepted without doing anything.
	 */
	private boolean runAction(int action) {
		if (action == 0)
			return false;
		if (action == -3)
			return true;

		if (action == -2) {
			this.pressKey(this.scoreTable[this.headings[this.stepCount]]);
		} else if (action == -1) {
			this.quitGame();
		} else if (action == -4) {
			this.switchScreen(this.speeds[this.stepCount], true);
		} else {
			// Codes of 73 and above index action lists. Each step packs the condition in bits 0-7,
			// a card in bits 8-15 and a follow-up action in the upper 16 bits. A list must contain
			// a step whose condition holds, since the loop has no other exit.
			if (action >= 73) {
				// walk the action list until the first entry whose condition holds
				int row = this.tileAt(2, action - 73, 0);
				while (true) {
					int step;
					if (checkCondition((step = this.tileAt(3, row, 0)) & 255)) {
						dispatch(step >> 8 & 255);
						this.runAction(step >>> 16);
						return true;
					}
					row++;
				}
			}
			this.switchScreen(action, false);
		}

		return true;
	}

	private void quitGame() {
		this.stepCount = 0;
		this.resetSlots();
		// Data is saved before the platform request and app destruction. Any failure of the
		// request is ignored so that shutdown still happens.
		this.saveGameData("gamedata");
		if (this.soundReady) {
			System.out.println("need connection");
			try {
				((MIDlet) this.entry).platformRequest("http://wap.portal.example");
			} catch (Throwable e) {
			}
		}
		this.entry.destroyApp(true);
		((MIDlet) this.entry).notifyDestroyed();
	}

	/**
	 * The low 7 bits select the condition and bit 128 negates it. Unknown codes, including 0,
	 * count as true.
	 */
	private static boolean checkCondition(int value) {
		boolean result = true;
		switch (value & 127) {
		case 1:
			result = instance.missionFailed;
			break;
		case 2:
			result = instance.textVisible;
			break;
		case 3:
			result = instance.mission >= 7;
			break;
		case 4:
			result = instance.textChanged;
			break;
		case 5:
			result = instance.missionDone;
			break;
		case 6: {
			GameCanvas2 game = instance;
			result = game.weaponMode == 2
					|| game.weaponMode == 1
					|| game.weaponMode == 4;
			break;
		}
		case 7: {
			GameCanvas2 game = instance;
			int start = TextBuilder.getIndexValue(game.highScore);
			int end = TextBuilder.getIndexValue(game.highScore + 1);
			result = game.totalScore == end - start - 1;
			break;
		}
		case 8:
			result = instance.isBusy();
			break;
		case 9:
			result = instance.dialogConfirmed;
			break;
		case 10:
			result = instance.money != 0;
			break;
		case 11:
			result = instance.routeActive;
			break;
		case 12:
			result = false;
			break;
		case 13:
			result = true;
			break;
		case 14:
			result = instance.trailsOn;
			break;
		case 15:
			result = instance.routeBlocked;
			break;
		case 16:
			result = instance.hudDirty;
			break;
		default:
			break;
		}

		// values above 127 negate the condition
		return value > 127 ? !result : result;
	}

	final Hero getFirstEntity() {
		return this.currentNode;
	}

	private void resetEntities() {
		this.nodesDirty = false;
		Hero next;
		// next is read before reset, since reset may change the links.
		for (Hero entity = this.currentNode; entity != null; entity = next) {
			next = entity.next();
			entity.reset();
		}
	}

	/**
	 * This loop only ends because remove() unlinks the entity and advances firstEntity.
	 */
	final void removeAllEntities() {
		while (this.currentNode != null) {
			this.currentNode.remove();
		}
	}

	/**
	 * When all 127 nodes are used, one removable entity is evicted first. If none can be removed,
	 * the new entity is silently not added.
	 */
	final void addEntity(Hero entity) {
		if (this.nodeCount >= 127) {
			// table full: drop the first entity that may be removed
			Hero next;
			for (Hero other = this.currentNode; other != null; other = next) {
				next = other.next();
				if (other.canRemove()) {
					other.remove();
					break;
				}
			}
		}
		boolean added;
		if (this.nodeCount < 127) {
			while (this.nodeTable[this.nodeMode] != null) {
				this.nodeMode++;
				// The free slot search wraps at 127. It always ends because nodeCount < 127
				// guarantees a null slot.
				if (this.nodeMode == 127) {
					this.nodeMode = 0;
				}
			}
			this.nodeTable[this.nodeMode] = entity;
			// Node ids are stored as -(index + 1), giving -1..-127. They stay negative so cellData
			// can tell an entity from a terrain value, which is never negative. entityById
			// reverses this mapping.
			entity.nodeId = (byte) -(this.nodeMode + 1);
			this.nodeCount++;
			this.placeInGrid(entity);
			added = true;
		} else {
			added = false;
		}
		if (added) {
			this.insertSorted(entity, null, this.currentNode);
			entity.active = true;
			Hero.count++;
		}
	}

	final void removeEntity(Hero entity) {
		this.removeFromCell(entity, entity.cellX, entity.cellY);
		this.nodeTable[-(entity.nodeId + 1)] = null;
		this.nodeCount--;
		this.unlinkEntity(entity);
		entity.active = false;
		entity.sprite = null;
		entity.frameData = null;
		Hero.count--;
	}

	// keeps the entity list ordered by depth
	final void insertSorted(Hero entity, Hero before, Hero after) {
		int depth = entity.depth();
		for (; after != null && after.depth() < depth; after = after.next()) {
			before = after;
		}
		for (; before != null && before.depth() > depth; before = before.prev()) {
			after = before;
		}
		Hero.link(before, entity);
		Hero.link(entity, after);
		if (before == null) {
			this.currentNode = entity;
		}
	}

	final void unlinkEntity(Hero entity) {
		if (entity == this.currentNode) {
			this.currentNode = entity.next();
		}
		Hero.link(entity.prev(), entity.next());
	}

	final Hero entityById(byte id) {
		return this.nodeTable[-(id + 1)];
	}

	final void moveEntity(Hero entity, long pos) {
		int x = toCell((int) (pos >> 32));
		int oldX = entity.cellX;
		int y = toCell((int) pos);
		int oldY = entity.cellY;
		if (oldX != x || oldY != y) {
			this.removeFromCell(entity, x, y);
			this.placeInGrid(entity);
		}
	}

	/**
	 * The entity covers its cell. The value it hides is kept in savedCell so the cell can be
	 * restored when the entity leaves; stacked entities chain through these saved values.
	 */
	private void placeInGrid(Hero entity) {
		int x = entity.cellX;
		int y = entity.cellY;
		byte below = x >= 0 && x < 110 && y >= 0 && y < 80
				? this.packedGrid[y * 110 + x] : (byte) 0;
		entity.savedCell = below;
		this.setCell(x, y, entity.nodeId);
	}

	/**
	 * This walks the stack of entities on the cell. If the entity is on top, the cell gets back
	 * the value it hid. Otherwise the entity above inherits that value, so the chain stays intact.
	 */
	private void removeFromCell(Hero entity, int x, int y) {
		Hero current = this.entityAt(x, y);
		Hero above = null;
		for (; current != entity; current = current.nextInCell()) {
			above = current;
		}
		if (above == null) {
			this.setCell(x, y, entity.savedCell);
		} else {
			above.savedCell = entity.savedCell;
		}
		entity.savedCell = 0;
	}

	/**
	 * Cell 2 gives 2 * 49152 + 24576 = 122880, the midpoint of that cell.
	 */
	static int toCellCenter(int cell) {
		return cell * 49152 + 24576;
	}

	final long cellCenter(int x, int y) {
		return packLong(toCellCenter(x), toCellCenter(y));
	}

	/**
	 * Negative values are shifted down one cell before dividing, so -1 maps to cell -1 rather than
	 * 0 and off-map positions stay out of bounds. With 49152 units per cell, 98304 maps to cell 2.
	 */
	static int toCell(int value) {
		if (value < 0) {
			return (value - 49152) / 49152;
		}
		return value / 49152;
	}

	final boolean isInsideMap(long pos) {
		int x = toCell((int) (pos >> 32));
		return inBounds(x, toCell((int) pos));
	}

	private static boolean inBounds(int x, int y) {
		if (x >= 0 && x < 110 && y >= 0 && y < 80) {
			return true;
		}
		return false;
	}

	// negative cell values hold the id of the entity standing there
	final Hero entityAt(int x, int y) {
		if (!inBounds(x, y)) {
			return null;
		}
		byte cell;
		if ((cell = this.packedGrid[y * 110 + x]) >= 0) {
			return null;
		}
		return this.entityById(cell);
	}

	final int cellKind(int x, int y) {
		// Only the low 6 bits give the kind.
		return this.cellValue(x, y) & 0x3f;
	}

	final boolean isCellBlocked(int x, int y) {
		int kind;
		// Kind 0 never blocks, so the attribute is not looked up for it.
		byte attribute = (kind = this.cellKind(x, y)) == 0 ? (byte) 0
				: instance.cellAttribute(x, y);
		return isBlocking(kind, attribute);
	}

	final byte cellValue(int x, int y) {
		if (x >= 0 && x < 110 && y >= 0 && y < 80) {
			byte cell;
			if ((cell = this.packedGrid[y * 110 + x]) < 0) {
				return this.entityById(cell).cellValue();
			}
			return cell;
		}
		return 0;
	}

	/**
	 * There is no bounds check, so callers must pass coordinates inside the 110 x 80 map.
	 */
	final byte cellValueUnchecked(int x, int y) {
		byte cell;
		if ((cell = this.packedGrid[y * 110 + x]) < 0) {
			return this.entityById(cell).cellValue();
		}
		return cell;
	}

	private void setCell(int x, int y, byte value) {
		this.packedGrid[y * 110 + x] = value;
	}

	final Graphics getGraphics() {
		return this.graphics;
	}

	private void invalidateAll() {
		this.fullRedraw = true;
		this.dirty4 = true;
	}

	private void markTileDirty(int x, int y) {
		if (this.isOutsideView(x, y)) {
			return;
		}
		// Dirty flags form an 11 x 15 grid indexed modulo the view size, so each visible tile has
		// exactly one entry. Tiles outside the view are not recorded here but always report dirty.
		this.visited[y % 15 * 11 + x % 11] = true;
		this.dirty4 = true;
	}

	final boolean isTileDirty(int x, int y) {
		if (this.fullRedraw) {
			return true;
		}
		if (this.isOutsideView(x, y)) {
			return true;
		}
		return this.visited[y % 15 * 11 + x % 11];
	}

	private boolean isOutsideView(int x, int y) {
		if (y >= this.viewY2 && x >= this.viewX2 && y < this.viewY2 + 15
				&& x < this.viewX2 + 11) {
			return false;
		}
		return true;
	}

	private void enterModeState() {
		this.startTrack(4 + this.effectCount);
	}

	private void resetRound(boolean storeOption) {
		this.textChanged = false;
		this.weaponMode = 0;
		this.textMode = 0;
		this.textVisible = true;
		this.routeActive = false;
		this.routeBlocked = false;
		for (int i = 0; i < 6; i++) {
			this.weaponsOwned[i] = false;
			this.weaponAmmo[i] = Integer.MIN_VALUE;
		}
		if (storeOption) {
			instance.soundLevel = this.dialogOpen ? 1 : 0;
		}
	}

	private void removeEffects() {
		for (int i = 0; i < 3; i++) {
			if (this.playerUnits[i] != null && this.playerUnits[i].active) {
				this.playerUnits[i].remove();
			}
		}
	}

	/**
	 * The x1 == x2 case divides by zero and throws ArithmeticException.
	 */
	private static boolean isBelowLine(int px, int py, int x1, int y1,
			int x2, int y2) {
		if ((px - x1) * (y2 - y1) / (x2 - x1) > py - y1) {
			return true;
		}
		return false;
	}

	private void addMessage(String text, byte kind) {
		// Messages beyond 15 are dropped.
		if (this.unitIndex >= 15) {
			return;
		}
		this.labels[this.unitIndex] = text;
		this.labelColors[this.unitIndex] = kind;
		this.unitIndex++;
	}

	final int slideOffset(int time) {
		return clampInt(time * 93 / 300, 0, 93);
	}

	// slides the message in, holds it, then slides it out
	final int messageOffset() {
		if (this.unitIndex > 0) {
			int time;
			if ((time = clampInt(this.levelRng.elapsed() - this.unitCount,
					0, 2600)) < 300) {
				return this.slideOffset(time) - 22;
			}
			if (time < 2300) {
				return 71;
			}
			return this.slideOffset(300 - (time - 300 - 2000)) - 22;
		}
		return 0;
	}

	final void createPlayer() {
		this.currentEffect = new Player2(instance);
	}

	/**
	 * The coordinate is truncated to a byte.
	 */
	final byte getPlayerX() {
		return (byte) this.currentEffect.x;
	}

	final byte getPlayerY() {
		return (byte) this.currentEffect.y;
	}

    // Level loading, tile access and the per-frame world update.

    /**
     * The first call parses the level buffer and builds all tables; later calls only reset
     * transient tiles and high bits, so the parsed tables are reused.
     */
    final void loadLevel()
    {
        if (overlayOn)
        {
            // clear the transient tiles inside every stored rectangle
            for (int l = 0; l < 10; l++)
            {
                int len = missionRewards[l];
                for (int i = 0; i < len; i++)
                {
                    int rect = missionData[l][i];
                    // Each rectangle packs four bytes as x0, y0, x1, y1 from high to low; x0 takes
                    // no mask, so a top byte of 128 or more gives a negative column.
                    int x0 = (rect >> 24);
                    int y0 = (rect >> 16) & 0xff;
                    int x1 = (rect >> 8) & 0xff;
                    int y1 = rect & 0xff;
                    for (int x = x0; x <= x1; x++)
                        for (int y = y0; y <= y1; y++)
                        {
                            byte tile;
                            if ((tile = baseTileAt(x, y)) == 1 || tile == 2 || tile == 67 || tile >= 71 && tile <= 78)
                                setTile(x, y, (byte)0);
                        }

                }

            }

            // 8799 is the last index of the 110 by 80 grid (110 * 80 = 8800); this clears the high
            // bit of every tile, which isCompatible treats as never joining a region.
            for (int j = 8799; j >= 0; j--)
                overlayGrid[j] &= 127;

        } else
        {
            // The level buffer is read strictly in order: header triples, 8800 cell values, 8800
            // tile bytes, grid size, codes, frames, then ten sequences. Reordering any read shifts
            // every later field.
            loadHeader("/levels", 0, false);
            int i = 2;
            // Bytes are stored by column: each of four header columns takes one byte for each of
            // the three rows.
            for (int header = 0; header < 4; header++)
            {
                this.headers[0][header] = dataBuffer[i++];
                this.headers[1][header] = dataBuffer[i++];
                this.headers[2][header] = dataBuffer[i++];
            }

            for (int header = 0; header < 3; header++)
            {
                int count1 = 0;
                for (int layer = 0; layer < 3; layer++)
                    count1 += this.headers[header][layer];

                // Array size is the sum of the first three header bytes of that row, e.g. 2 + 3 +
                // 1 gives 6.
                this.masks[header] = new byte[count1];
                this.colTable[header] = new byte[count1];
            }

            // The fourth header byte of each row sets how many leading entries start at -1; a
            // value above the row's array size would index past its end.
            int max1 = maxInt(this.headers[0][3], maxInt(this.headers[1][3], this.headers[2][3]));
            for (int header = 0; header < max1; header++)
            {
                for (int layer = 0; layer < 3; layer++)
                {
                    if (header < this.headers[layer][3])
                    {
                        this.masks[layer][header] = -1;
                        this.colTable[layer][header] = -1;
                    }
                }

            }

            for (int row = 0; row < 80; row++)
            {
                for (int col2 = 0; col2 < 110; col2++)
                {
                    byte val = dataBuffer[i];
                    int row2 = row;
                    int col = col2;
                    Hero lj;
                    if ((lj = entityAt(col, row2)) != null)
                    {
                        // follow the chain to its last node and store the value there
                        byte next;
                        // A negative nextIndex links to another node; the value is written into
                        // the last node, whose index is still non-negative.
                        while ((next = lj.nextIndex) < 0)
                            lj = entityById(next);
                        lj.nextIndex = val;
                    } else
                    {
                        packedGrid[row2 * 110 + col] = val;
                    }
                    markTileDirty(col, row2);
                    i++;
                }

            }

            for (byte row = 0; row < 80; row++)
            {
                for (byte col = 0; col < 110; col++)
                {
                    byte idx = dataBuffer[i];
                    overlayGrid[row * 110 + col] = idx;
                    // Tile codes 26 to 28 mark the three spawn points; 29 to 37 are three groups
                    // of three unit entries, split by group and slot.
                    if (idx >= 26 && idx <= 28)
                    {
                        teamColors[idx - 26] = col;
                        teamFlags[idx - 26] = row;
                    } else if (idx >= 29 && idx <= 37)
                        if (idx >= 29 && idx <= 31)
                            addUnitEntry(0, idx - 29, col, row);
                        else if (idx >= 32 && idx <= 34)
                            addUnitEntry(1, idx - 32, col, row);
                        else if (idx >= 35 && idx <= 37)
                            addUnitEntry(2, idx - 35, col, row);
                    i++;
                }

            }

            mapLeft = dataBuffer[i++];
            mapTop = dataBuffer[i++];
            int cells = mapLeft * mapTop;
            // Integer division, so a 110 by 80 grid with cellW 4 gives stepX 27 and drops the
            // remainder; cellW or cellH of 0 throws ArithmeticException.
            mapRight = 110 / mapLeft;
            mapBottom = 80 / mapTop;
            byte val;
            // With the high bit set the count is the low seven bits plus 128, e.g. byte 0x85 gives
            // 133; otherwise the byte is the count itself.
            if (((val = dataBuffer[i++]) & 0x80) != 0)
                mapSeed = (val & 0x7f) + 128;
            else
                mapSeed = val;
            mapBounds = new int[mapSeed];
            mapData = new byte[mapSeed];
            for (int code = 0; code < mapSeed; code++)
            {
                // Buffer bytes are signed and are not masked, so a negative lower byte
                // sign-extends over the higher bytes of the result.
                mapBounds[code] = (dataBuffer[i++] << 24) | (dataBuffer[i++] << 16) | (dataBuffer[i++] << 8) | dataBuffer[i++];
                mapData[code] = dataBuffer[i++];
            }

            mapRows = new byte[cells][];
            for (int f = 0; f < cells; f++)
            {
                // Signed lengths: a length byte of 128 or more is negative and array creation
                // throws NegativeArraySizeException.
                int len = dataBuffer[i++];
                mapRows[f] = new byte[len];
                for (int j = 0; j < len; j++)
                    mapRows[f][j] = dataBuffer[i++];

            }

            for (int h = 0; h < 10; h++)
            {
                int len = dataBuffer[i++];
                missionData[h] = new int[len];
                missionRewards[h] = len;
                for (int k = 0; k < len; k++)
                    missionData[h][k] = (dataBuffer[i++] << 24) | (dataBuffer[i++] << 16) | (dataBuffer[i++] << 8) | dataBuffer[i++];

            }


            // Runs only after both grids are loaded, because matchesTile reads neighbours of every
            // cell.
            for (int row = 0; row < 80; row++)
            {
                for (int col2 = 0; col2 < 110; col2++)
                {
                    int tile = cellValue(col2, row) & 0x3f;
                    // first diagonal neighbour (1..4) that does not match this tile, 0 if all match
                    int corner = !matchesTile(col2 - 1, row - 1, tile, false) ? 1
                            : !matchesTile(col2 + 1, row - 1, tile, false) ? 2
                            : !matchesTile(col2 + 1, row + 1, tile, false) ? 3
                            : !matchesTile(col2 - 1, row + 1, tile, false) ? 4 : 0;
                    int bits = 0;
                    if (matchesTile(col2, row - 1, tile, false))
                        bits |= 1;
                    if (matchesTile(col2 + 1, row, tile, false))
                        bits |= 2;
                    if (matchesTile(col2 - 1, row, tile, false))
                        bits |= 8;
                    if (matchesTile(col2, row + 1, tile, false))
                        bits |= 4;
                    // High nibble holds the first mismatching diagonal (1 to 4), low nibble the
                    // matching sides: 1 up, 2 right, 4 down, 8 left. Example: corner 2 with up and
                    // left matching gives 0x29.
                    fogGrid[row * 110 + col2] = (byte)((corner << 4) + bits);

                }

            }

            // These set-up calls run once per session, after the tables they may read are filled.
            GameInit.initBuffers();

            GameInit.buildRotationTable();

            GameInit.initSlots();

            GameInit.initParticles();

            GameInit.initEffects();

            overlayOn = true;
        }
    }

    static boolean isWalkable(int i, int cellVal)
    {
        // With i == 0 or any i from 0 to 36 the result is true whatever cellVal is; otherwise
        // cellVal 63 to 70 or 71 to 78 decides it.
        if (i == 0 || i >= 0 && i <= 36 || cellVal >= (67 - 4) && cellVal <= (67 + 3) || cellVal >= 71 && cellVal <= 78)
            return true;
        return false;
    }

    // Whether the tile at (col, row) joins a region of the given tile type; tiles with the high bit set never do.
    private boolean isCompatible(int col, int row, int tileType)
    {
        byte tile;
        // A negative byte means the high bit is set, the mark left by stampTile during a fill, so
        // filled tiles stop the recursion.
        if ((tile = tileAt(col, row)) < 0)
            return false;
        if (tileType == tile)
            return true;
        if (tileType == 11)
        {
            if (tile >= 20 && tile <= 25)
                return true;
            else
                return false;
        }
        if (tileType == 20)
        {
            if (tile == 11 || tile == 20 || tile == 24 || tile == 25)
                return true;
            else
                return false;
        }
        if (tileType == 21)
        {
            if (tile == 11 || tile == 21 || tile == 22 || tile == 23)
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * Recursive four-way fill; it ends because each stamped tile gets its high bit set, and its
     * depth grows with the region size.
     */
    private void fillRegion(int col, int row, long cix, boolean flag, boolean flag1)
    {
        int tileIdx = tileAt(col, row) & 0x7f;
        stampTile(tileIdx, col, row, flag, flag1);
        if (isCompatible(col - 1, row, tileIdx))
            fillRegion(col - 1, row, cix, false, flag1);
        if (isCompatible(col + 1, row, tileIdx))
            fillRegion(col + 1, row, cix, false, flag1);
        if (isCompatible(col, row - 1, tileIdx))
            fillRegion(col, row - 1, cix, false, flag1);
        if (isCompatible(col, row + 1, tileIdx))
            fillRegion(col, row + 1, cix, false, flag1);
    }

    final void applyTile(int tileIdx, int col, int row, long cix, boolean flag, boolean flag1)
    {
        // Tiles 9, 10 and 11 spread over their whole connected region; every other tile is stamped
        // at one cell.
        if (tileIdx != 11 && tileIdx != 10 && tileIdx != 9)
            stampTile(tileIdx, col, row, flag, flag1);
        else
            fillRegion(col, row, 0L, flag, flag1);
    }

    final byte tileAt(int col, int row)
    {
        // No bounds check: col must be 0 to 109 and row 0 to 79, or a neighbouring row is read or
        // the array index throws.
        return overlayGrid[col + row * 110];
    }

    private byte baseTileAt(int col, int row)
    {
        return (byte)(tileAt(col, row) & 0x7f);
    }

    private void setTile(int col, int row, byte tile)
    {
        overlayGrid[col + row * 110] = tile;
    }

    private void update(boolean countTick, boolean spawnExtras, boolean updateWorld)
    {
        mapLoaded = false;
        if (countTick)
        {
            // After 3840 ticks with no change to lastTick, state 42 is queued; lastTick must be
            // reset elsewhere to avoid this.
            if (mapState - missionTarget >= 3840)
                selectedIndex = 42;
            mapState++;
        }
        if (spawnExtras && activeEffectCount < 2)
        {
            int cellX = toCell((int)(updateInterval >> 32));
            int cellY = toCell((int)updateInterval);
            int col = cellX - 5;
            int row = cellY - 7;
            // try one spot on each side of the cursor
            for (int attempt = 0; attempt < 4; attempt++)
            {
                int x;
                int y;
                if (attempt == 0)
                {
                    x = col + randomBelow(11);
                    y = cellY - 10;
                } else
                if (attempt == 1)
                {
                    x = col + randomBelow(11);
                    y = cellY + 10;
                } else
                if (attempt == 2)
                {
                    x = cellX - 8;
                    y = row + randomBelow(15);
                } else
                {
                    x = cellX + 8;
                    y = row + randomBelow(15);
                }
                // Keeps a three-cell margin from every edge, so the neighbour scans below, which
                // reach four cells from x or y, stay inside the grid.
                if (x > 2 && x < 107 && y > 2 && y < 77)
                {
                    boolean placed = false;
                    if (activeEffectCount < 2)
                    {
                        int side;
                        if (isSpecialTile(cellKind(x, y), true))
                        {
                            int vert = 0;
                            int horiz = 0;
                            // Bit 7 is the farthest cell left or above, bit 0 the farthest right
                            // or below, and the centre cell is skipped, so eight bits cover
                            // offsets -4 to +4.
                            for (int i = 7, k = 0; k <= 8; k++)
                            {
                                if (k == 4)
                                    continue;
                                if (isSpecialTile(cellKind(x - 4 + k, y), false))
                                    horiz |= 1 << i;
                                if (isSpecialTile(cellKind(x, y - 4 + k), false))
                                    vert |= 1 << i;
                                i--;
                            }

                            // Long runs are tested before short ones, and horizontal before
                            // vertical; the first matching pattern sets the side flag (1, 4, 2 or
                            // 8).
                            if ((horiz & 0xfc) == 120)
                                side = 1;
                            else
                            if ((horiz & 0x3f) == 30)
                                side = 4;
                            else
                            if ((vert & 0xfc) == 120)
                                side = 2;
                            else
                            if ((vert & 0x3f) == 30)
                                side = 8;
                            else
                            if ((horiz & 0x78) == 48)
                                side = 1;
                            else
                            if ((horiz & 0x1e) == 12)
                                side = 4;
                            else
                            if ((vert & 0x78) == 48)
                                side = 2;
                            else
                            if ((vert & 0x1e) == 12)
                                side = 8;
                            else
                                side = 0;
                        } else
                            side = 0;
                        if (side != 0 && isAreaClear(x, y, 1) && isFreeSpace(toCellCenter(x), toCellCenter(y), 98304, null, false, false))
                        {
                            // Only two actor and two item slots exist, matching the limits of 2
                            // checked before.
                            for (int slot = 1; slot >= 0; slot--)
                                if (!activeEffects[slot].active)
                                {
                                    activeEffects[slot].activate(3, 3, x, y, 0, side, true, 0, 0, GameCanvas2.instance.randomBelow(3));
                                    activeEffectCount++;
                                    placed = true;
                                    break;
                                }

                        }
                    }
                    // An item is tried only where no actor was placed at this spot.
                    if (!placed && panelIndex < 2 && isMoveableTile(x, y) && isAreaClear(x, y, 0)
                            && isFreeSpace(toCellCenter(x), toCellCenter(y), 98304, null, false, false))
                    {
                        for (int slot = 1; slot >= 0; slot--)
                            if (!panels[slot].active)
                            {
                                panels[slot].place(cellCenter(x, y), 1 << randomBelow(4), 0);
                                panelIndex++;
                                break;
                            }

                    }
                }
            }

        }
        updateActors();
        resolveOverlaps(true);
        if (updateWorld)
        {
            if (!mapLoaded)
            {
                for (int unit = 0; unit < headerCount; unit++)
                    if (++itemPrices[unit] >= 2560)
                    {
                        int damage = applyDamage(unit, false, true);
                        Effects.playEffect(52, 0, 0L, ((Hero) (currentEffect)).heroId, 2000, damage);
                    }

                if (mapState >= shopState)
                    spawnUnit(true);
                if (headerCount < tileAt(21, mission, 8))
                    spawnUnit(true);
            }
            // msgBase -1 means a message was just dropped; one update passes before the next is
            // shown.
            if (unitCount == -1)
            {
                unitCount = 0;
            } else
            if (unitIndex > 0)
            {
                if (unitCount == 0)
                {
                    if (unitsReady)
                    {
                        unitCount = levelRng.getElapsed();
                        labelsDirty = false;
                        ScrollingText text;
                        if ((text = currentScrollingText()) != null)
                            text.setText(TextBuilder.getTitleText());
                    }
                } else
                {
                    int elapsed;
                    // The message is drawn from 300 to 2300 after it starts and removed at 2600;
                    // between 2300 and 2600 nothing changes.
                    if ((elapsed = levelRng.getElapsed() - unitCount) >= 300 && elapsed <= 2300)
                    {
                        if (!labelsDirty)
                        {
                            markDirty(true);
                            labelsDirty = true;
                        }
                    } else
                    if (elapsed >= 2600)
                    {
                        // drop the oldest message
                        for (int l = 1; l < unitIndex; l++)
                        {
                            labels[l - 1] = labels[l];
                            labelColors[l - 1] = labelColors[l];
                        }

                        // Clearing the last slot releases the string and leaves count slots in
                        // use.
                        labels[unitIndex - 1] = null;
                        unitIndex--;
                        unitCount = -1;
                    }
                }
            }
            updateCamera();
        }
    }

    // Pushes overlapping players apart until no pair collides any more.
    private void resolveOverlaps(boolean checkSettled) {
        boolean changed = true;
        int bumps = 0;
        // Any collision restarts the whole scan from the first entity, so each pass ends at the
        // first overlapping pair; after 20 bumps both players are bounced as well so the loop can
        // make progress.
        while (changed) {
            changed = false;
            Hero cur = currentNode;
            while (cur != null && !changed) {
                if (cur.kind >= 0 && cur.kind <= 4) {
                    Player2 pa = (Player2) cur;
                    Hero other = cur.next();
                    while (other != null && !changed) {
                        if (other.kind >= 0 && other.kind <= 4) {
                            Player2 pb = (Player2) other;
                            int dx = absInt((int) (pa.position >> 32) - (int) (pb.position >> 32)),
                                    dy = absInt((int) pa.position - (int) pb.position);
                            // The cheap box test on the high and low halves of the packed position
                            // gates the collides calls, which run both ways since collision may
                            // not be symmetric.
                            boolean prox = dx <= 125000 && dy <= 125000,
                                    coll = prox && (pa.collides(pb) || pb.collides(pa));
                            if (coll) {
                                changed = true;
                                if (!pa.settled) pa.settle();
                                if (!pb.settled) pb.settle();
                                bumps++;
                                if (bumps > 20) {
                                    pa.bounce();
                                    pb.bounce();
                                }
                            }
                        }
                        other = other.next();
                    }
                }
                cur = cur.next();
            }
        }
        // Players that never collided are finished here, so every player in kinds 0 to 4 leaves
        // this method settled one way or the other.
        for (Hero cur = currentNode; cur != null; cur = cur.next()) {
            if (cur.kind >= 0 && cur.kind <= 4) {
                Player2 p = (Player2) cur;
                if (!p.settled) p.finish();
            }
        }
        // The recursive call passes false, so the stop and re-resolve happen at most once per
        // outer call.
        if (checkSettled && currentEffect.settled) {
            currentEffect.stop();
            resolveOverlaps(false);
        }
    }

    private void stampTile(int tileType, int cellX, int cellY, boolean withSound, boolean withFx) {
        // ORing in -128 sets the sign bit of the stored tile byte while keeping the type in the
        // low bits.
        byte tile = (byte) (tileType | -128);
        setTile(cellX, cellY, tile);
        markTileDirty(cellX, cellY);
        if (withFx) {
            int base = 0, ext = 0;
            // Types 1 to 11 take effect values from row tileType - 1 of table 12, types 20 to 25
            // share row 11; any other type spawns the effect with base 0 plus 64.
            if (tileType >= 1 && tileType <= 11) {

                int idx = 12, i = tileType - 1, j = 1;
                base = tileAt(idx, i, j);
                idx = 12;
                i = tileType - 1;
                j = 2;
                ext = tileAt(idx, i, j);
                if (withSound) {
                    int score = -5;
                    long pos = cellCenter(cellX, cellY);
                    addScore(score, pos);
                }
            } else if (tileType >= 20 && tileType <= 25) {
                int idx = 12, i = 11, j = 1;
                base = tileAt(idx, i, j);
                idx = 12;
                i = 11;
                j = 2;
                ext = tileAt(idx, i, j);
            }
            int tile2 = base + 64, ext2 = ext;
            long pos = cellCenter(cellX, cellY);
            Effects.spawn(tile2, 0, 0L, pos, ext2, ElapsedTimer.nextRandom());
            // Type 4 adds three extra effects of kind 51 at the same cell centre.
            if (tileType == 4) {
                pos = cellCenter(cellX, cellY);
                for (int i = 0; i < 3; i++) {
                    tile2 = 51;
                    int dir = Effects.randomValue(),
                            sp = Effects.randomValue(),
                            timer = Effects.randomValue();
                    Effects.spawn(tile2, dir, 0L, pos, sp, timer);
                }
            }
        }
    }

    // Bit 1 up, 2 right, 4 down, 8 left; diagonal keys count only when diagonals is set.
    final int readDirections(boolean diagonals) {
        int dirs = 0;
        // The && and || mix groups as (diagonals && 7) || 8 || (diagonals && 9), so the plain key
        // always counts and the corner keys only with diagonals; the first test assigns instead of
        // ORing because dirs is still zero.
        if (diagonals && instance.isKeyHeld(55) || instance.isKeyHeld(56) || diagonals && instance.isKeyHeld(57)) {
            dirs = 4;
        }
        // This one line calls isKeyHeld on this object rather than instance, unlike its
        // neighbours.
        if (diagonals && isKeyHeld(49) || instance.isKeyHeld(50) || diagonals && instance.isKeyHeld(51)) {
            dirs |= 1;
        }
        if (diagonals && instance.isKeyHeld(51) || instance.isKeyHeld(54) || diagonals && instance.isKeyHeld(57)) {
            dirs |= 2;
        }
        if (diagonals && instance.isKeyHeld(49) || instance.isKeyHeld(52) || diagonals && instance.isKeyHeld(55)) {
            dirs |= 8;
        }
        return dirs;
    }

    static boolean isPaused2() {
        return instance.isInputBitSet(8) || instance.isKeyHeld(53);
    }

    // Writes the amount right-aligned into cs with thousands separators; returns the first used index.
    final int formatCash(int amount, char[] cs, boolean withSign) {
        char separator = textAt(118).charAt(0);
        // abs of Integer.MIN_VALUE stays negative, so that amount would print only the sign and
        // symbol.
        int value = absInt(amount);
        int digits = 0;
        int pos = cs.length;
        // Zero still gets one digit, because the loop below only writes while value is above zero.
        if (value == 0) {
            pos--;
            cs[pos] = '0';
        }
        for (; value > 0; value /= 10) {
            // A separator goes in before every fourth, seventh, and later digit counting from the
            // right, so 1234567 becomes $1,234,567 with the separator taken from text 118.
            if (digits != 0 && digits % 3 == 0) {
                pos--;
                cs[pos] = separator;
            }
            digits++;
            pos--;
            cs[pos] = (char) (48 + value % 10);
        }
        // cs must hold the digits, separators, the dollar sign and an optional sign; otherwise the
        // index goes below zero.
        pos--;
        cs[pos] = '$';
        if (amount < 0) {
            pos--;
            cs[pos] = '-';
        } else if (withSign) {
            pos--;
            cs[pos] = '+';
        }
        return pos;
    }

    private void resetState() {
        MidiPlayer.stopTrack();
        levelCounter = 0;
        pointBuffer[0] = 3;
        pointBuffer[1] = 1;
    }

    private boolean isFirstPhase() {
        return levelCounter == 1;
    }

    private boolean isLongPhase() {
        return levelCounter > 1 && getElapsedTime() > 1000;
    }

    private void advancePhase() {
        // The second progress entry counts only the first two phase steps.
        if (levelCounter < 2) pointBuffer[1]++;
        levelCounter++;
    }

    private void updatePhase() {
        // Phase 1 saves both slots once; later phases switch state to 45 only after a second has
        // elapsed.
        if (isFirstPhase()) {
            textChanged = true;
            saveGameData("gamedata");
            saveGameData("emmagf");
        } else if (isLongPhase()) selectedIndex = 45;
        advancePhase();
    }

    // Takes n bits from the random bit buffer, refilling it when it runs out.
    final int readBits(int n) {
        // n must stay below 32 or the mask overflows; with bitPos 28 and n 5, three old bits are
        // read and bitPos ends at 2.
        int mask = (1 << n) - 1;
        int result = (randomSeed >> randomIndex) & mask;
        if (randomIndex + n > 31) {
            // When fewer than n bits remain, the low bits of the fresh word are ORed in above...
            // actually into the low bits of result, so the old and new bits overlap rather than
            // concatenate; bitPos becomes the count of bits taken from the new word.
            randomSeed = ElapsedTimer.nextRandom();
            randomIndex = n - (31 - randomIndex);
            result |= randomSeed & ((1 << randomIndex) - 1);
        } else randomIndex += n;
        return result;
    }

    final void flushQueue() {
        while (unitTotal != 0) units[0].release();
        Effects.queued = 0;
    }

    static int nextRandom() {
        return ElapsedTimer.nextRandom();
    }

    final void paintSlots(Graphics graphics, int x, int y, int w, int h, boolean fresh) {
        GameEngine.canvas.saveClip(graphics);
        GameEngine.clipRect(graphics, x, 0, w, 320);
        for (int i = 0; i < 10; i++) {
            switch (effectTypes[i]) {
                case 1:
                    long cellPos = effectVelocities[i];
                    int cx = (int) (cellPos >> 32), cy = (int) cellPos;
                    int drawX = projectX(0, cx - stepY),
                            drawY = projectY(0, cy - stepX);
                    // Only on fresh frames does the target move and the drawn position step toward
                    // it.
                    if (fresh) {
                        long target = packLong(drawX, drawY);
                        effectPositions[i] = addFixed(target, effectPositions[i]);
                        effectVelocities[i] = target;
                    }
                    GameEngine.drawSprite(graphics, 62, fromFixed((int) (effectPositions[i] >> 32)), fromFixed((int) effectPositions[i]), effectTimers[i]);
                    int sx = fromFixed((int) (effectPositions[i] >> 32)), sy = fromFixed((int) effectPositions[i]);
                    // A sprite that leaves the 260 by 340 area on any side frees its slot.
                    if (sy > 340 || sx > 260) effectTypes[i] = 0;
                    if (sx < 0 || sy < 0) effectTypes[i] = 0;
                    break;
            }
        }
        GameEngine.canvas.restoreClip(graphics);
    }

    public final boolean isBusy() {
        return effectCursor != 0;
    }

    private int computeHeight() {
        // Shift binds looser than addition, so the whole sum is shifted: levelIndex 4 gives (20 +
        // 10) << 4 = 480, while level 9 is fixed at 720.
        return camSpeed == 9 ? 720 : 20 + ((camSpeed / 2) * 5) << 4;
    }

    private void startBusy() {
        effectRng.pause();
        effectCursor = 3;
    }

    private void setupLevel() {
        hudX = -1;
        hudY = hudOffset = camY = 0;
        switch (camX) {
            case 0:
                camZoom = 50 * tileAt(20, camSpeed, 0);
                GameInit.setupType0();
                return;
            case 1:
                camZoom = 50 * tileAt(16, camSpeed, 0);
                GameInit.instance.setupType1();
                return;
            case 2:
                camZoom = 50 * tileAt(18, camSpeed, 0) + (1 + camSpeed / 2) * 50;
                GameInit.setupType2();
                return;
            case 3:
                camZoom = 50 * tileAt(19, camSpeed, 0);
                GameInit.setupType3();
                return;
            case 4:
                camZoom = 50 * tileAt(15, camSpeed, 0);
                GameInit.setupType4();
                return;
            case 5:
                camZoom = tileAt(17, camSpeed, 0) * 50;
                GameInit.setupType5();
                return;
        }
    }

    public final void updateAll() {
        Hero cur = currentNode;
        while (cur != null) {
            Hero next = cur;
            cur = cur.next();
            // next is read before releasing, so the walk survives removal; kinds 9, 12 and 17 are
            // kept.
            if (next.kind != 9 && next.kind != 12 && next.kind != 17) next.release();
        }
    }

    final void nextTurn() {
        hudX = -1;
        hudY = hudOffset;
        cursorX--;
        camTargetY++;
        int x = 72 + ((instance.missionTimer + instance.camTargetY - 1) * 10);
        Effects.spawn(68, 0, 0L, packLong(instance.hudWidth + toFixed2(x), instance.hudHeight + toFixed2(34)), 0, 0);
        Effects.queued++;
    }

    final void addScore(long pos, int value) {
        int points = value * 5;
        camY += points;
        Effects.showScore((int) (pos >> 32), (int) pos, points);
    }

    final void applyBonus() {
        int sum = 0;
        // A bonus fires when baseOffset - 3 is a multiple of 720 / (count + 1), so a count of 2
        // spawns every 240 steps; a count of zero skips the test and avoids division by zero.
        if (tileAt(20, camSpeed, 3) != 0) if ((hudOffset - 3) % (720 / (tileAt(20, camSpeed, 3) + 1)) == 0) {
            Actor.spawnBonus(instance, 15);
            sum = 1;
        }
        if (tileAt(20, camSpeed, 2) != 0) if ((hudOffset - 3) % (720 / (tileAt(20, camSpeed, 2) + 1)) == 0)
            sum += Actor.spawnBonus(instance, 14);
        if (tileAt(20, camSpeed, 4) != 0) if ((hudOffset - 3) % (720 / (tileAt(20, camSpeed, 4) + 1)) == 0)
            sum += Actor.spawnBonus(instance, 13);
        targetY += sum;
    }

    final void removeItem(Actor item) {
        int variant = item.variant;
        Hero cur = currentNode;
        outer:
        while (cur != null) {
            if (cur instanceof Actor) {
                Actor a2 = (Actor) cur;
                if (a2.kind == 11) if (!cur.equals(item)) if (((Actor) cur).variant == variant) break outer;
            }
            cur = cur.next();
        }
        if (cur == null) targetFlags[variant] = 0;
        item.release();
        targetX--;
    }

    final void discardItem(Actor item) {
        item.release();
        targetY--;
    }

    final void setSelection(long pos, boolean dir) {
        int y = fromFixed((int) (pos >> 32)) - statusX;
        targetTimer = (int) pos;
        // Rows are 43 pixels tall starting at 34; points above 34 round toward zero into row 0.
        targetIndex = (y - 34) / 43;
        this.targetLocked = dir;
    }

    public final boolean isSelected(long pos, boolean dir) {
        int y = fromFixed((int) (pos >> 32)) - statusX;
        int key = (int) pos;
        int row = (y - 34) / 43;
        // A later key matches counter-clockwise selection and an earlier key clockwise; dir picks
        // which of the two must hold.
        boolean ccw = key > targetTimer && !targetLocked,
                cw = key < targetTimer && targetLocked;
        return row == targetIndex && (dir ? cw : ccw);
    }

    public final int getPrimaryCount() {
        return tileAt(14, 5, 0);
    }

    public final int getSecondaryCount() {
        return tileAt(14, 5, 2);
    }

    public final int getTertiaryCount() {
        return tileAt(14, 5, 1);
    }

    private void placeTile(int col, int row, int value) {
        int slot;
        if ((slot = findSlot(col, row)) == -1) {
            Effects.spawnAt(packLong(hudWidth + toFixed2(col), hudHeight + toFixed2(row)), value, 47);
            return;
        }
        // Hitting the slot that is currently hovered ends the turn first.
        if (hudX == slot) nextTurn();
        int slotVal = hudValues[slot];
        if (routeDir == 1 && slot == routeLength) if (slotVal == 0) routeCost--;
        if (slotVal == 0) {
            Effects.spawnAt(packLong(hudWidth + toFixed2(col), hudHeight + toFixed2(row)), 0, 47);
            return;
        }
        // Slot values pack kind in the top byte, a middle byte, and a 16-bit count in the low
        // half.
        int kindBits = slotVal >> 24,
                mid = (slotVal >> 16) & 0xff,
                low = slotVal & 0xffff;
        switch (kindBits) {
            case 1:
                low--;
                // A kind-1 slot is cleared when its count drops to zero or to 58; otherwise the
                // reduced count is written back.
                if (low <= 0 || low == 58) {
                    releaseSlot(slot);
                    // The extra score for the target slot is paid only once the last slot clears
                    // at the target count and slot phase is not 2.
                    if (routeX == 0 && routeY == tileAt(16, camSpeed, 1)) if (routeDir != 2) {
                        int col8 = routeLength & 0x00000003;
                        int row9 = routeLength >> 2;
                        int col7 = 40 + col8 * 42 + 2;
                        int row7 = 52 + row9 * 83;
                        addScore(packLong(hudWidth + toFixed2(col7 + 14), hudHeight + toFixed2(row7)), tileAt(14, 1, 1) * routeY);
                    }


                    addScore(packLong(hudWidth + toFixed2(col), hudHeight + toFixed2(row)), tileAt(14, 1, 0));
                } else hudValues[slot] = (kindBits << 24) | (mid << 16) | low;
                break;
        }
        Effects.spawnAnimated(packLong(hudWidth + toFixed2(col), hudHeight + toFixed2(row)), value, 65, 6 + readBits(5) % 5);
    }

    private void releaseSlot(int slot) {
        routeX--;
        hudValues[slot] = 0;
        // Slot phase 1 moves to 3 when the last slot clears with the target count reached, and
        // clearTick records when.
        if (routeX == 0) if (routeDir == 1 && routeY == tileAt(16, camSpeed, 1)) {
            routeDir = 3;
            routeStep = hudOffset;
        }
    }

    // Maps a screen point to one of the 4x3 slots, or -1 when it hits none.
    static int findSlot(int col, int row) {
        for (int i = 0; i < 4; i++) {
            int col8 = 40 + i * 42 + 2;
            if (col > col8 && col < col8 + 29) for (int j = 0; j < 3; j++) {
                int row9 = 52 + j * 83;
                // The index packs row in bits 2 and up and column in the low two bits, so column
                // 2, row 1 gives 6; hit boxes are 29 wide and 42 tall with open edges.
                if (row > row9 && row < row9 + 42) return j << 2 | i;
            }
        }
        return -1;
    }

    final void drawSparkles(long pos) {
        int sx = fromFixed((int) (pos >> 32) - hudWidth),
                sy = fromFixed((int) pos - hudHeight) - fromFixed(maxSlots / 2),
                sizeX = fromFixed(maxSlots) * 200 >> 8,
                sizeY = sizeX * 190 >> 8;
        for (int k = 0; k < 4; k++) {
            int angle = readBits(12) % 360,
                    dist = 100 + readBits(12) % 156;
            int px = sx + cosScaled(angle, sizeX * dist >> 8),
                    py = sy + sinScaled(angle, sizeY * dist >> 8);
            // Sparkle k is drawn with k & 3 lines going upward, but the loop stops after the
            // width-2 line, so k 3 draws two lines.
            for (int r = k & 3; r > 0; r--) {
                int color = readBits(2) == 1 ? 0x88C602 : 0x9ADE07;
                graphics.setColor(color);
                GameEngine.drawHLine(graphics, px - r, py--, px + r - 1);
                if (r == 2) break;
            }
        }
    }

    public final int getCountB() {
        return tileAt(14, 3, 2);
    }

    public final int getCountC() {
        return tileAt(14, 3, 0);
    }

    final void spawnTile(int kind) {
        // The cap of 11 keeps at least one of the 12 slots free, since the pick loop below would
        // spin forever with none free.
        if (maxAmmo >= 11) return;
        int slot;
        while (hudValues[slot = readBits(7) % 12] != 0 || hudX == slot) ;
        maxAmmo++;
        int value = kind | randomBelow(3) << 24;
        hudValues[slot] = value;
    }

    final int getSlotOffset(int slot) {
        int baseRow = 52 + 83 * (slot >> 2),
                state = hudValues[slot],
                kindBits = state & 7,
                level = (state & 0xff0) >> 4,
                extra = 0;
        // Bit 8 of the state selects which offset rule applies; the level sits in bits 4 to 11.
        if ((state & 8) != 0) {
            switch (kindBits) {
                case 1:
                case 2:
                case 4:
                    int t = 37 - (30 - level) + 1;
                    extra = t + (t >> 2);
                    break;
            }
        } else {
            if (level < 4) extra = ((4 - level) * 37) >> 2;
            if ((state & 8) == 0 && (kindBits == 2 || kindBits == 4)) {
                if (level > 42) extra = ((4 - (46 - level)) * 37) >> 2;
            } else if (level > 26) extra = ((4 - (30 - level)) * 37) >> 2;
        }
        return baseRow + extra;
    }

    final void updateSmoothing() {
        // Ease the smoothed coordinates towards the anchor (8.8 fixed point).
        bonusX = (spawnIndex << 8) + ((bonusX - (spawnIndex << 8)) * 110 >> 8);
        // Same easing as X but keeps 130/256 of the gap per call, so Y settles more slowly than X.
        bonusY = (hp << 8) + ((bonusY - (hp << 8)) * 130 >> 8);
        // A second easing stage chases the already smoothed value, giving a two-pole lag instead
        // of a single exponential step.
        spawnX = bonusX + ((spawnX - bonusX) * 110 >> 8);
        spawnY = bonusY + ((spawnY - bonusY) * 130 >> 8);
        // The 8.8 values are scaled by 42 and 83 here, so a one-unit move of the anchor shifts the
        // view by 42/256 and 83/256 pixels respectively.
        int sx = 10240 + 42 * spawnX + 512;
        int sy = 13312 + 83 * spawnY;
        int constX = 3712;
        int constY = 8064;
        sx += constX;
        sy += constY;
        // When a timer runs out, pick a new random jitter target.
        spawnTimer -= 15;
        // Each call drops the timer by 15 from 90, so a new X target is picked on every seventh
        // call.
        if (spawnTimer < 0) {
            spawnTimer = 90;
            spawnCount = spawnType;
            // readBits(12) gives 0..4095; modulo 1024 minus 512 keeps the target in -512..511,
            // which is at most two pixels after the final shift.
            spawnType = readBits(12) % 1024 - 512;
        }
        spawnDelay -= 15;
        if (spawnDelay < 0) {
            spawnDelay = 90;
            spawnLimit = spawnDir;
            spawnDir = readBits(12) % 1024 - 512;
        }
        // Blend from the previous jitter target to the current one.
        int f = cosScaled(spawnTimer, 255);
        int jitterX = spawnCount + ((spawnType - spawnCount) * f >> 8);
        int f2 = cosScaled(spawnDelay, 255);
        int jitterY = spawnLimit + ((spawnDir - spawnLimit) * f2 >> 8);
        sx += jitterX;
        sy += jitterY;
        // The 8.8 sum is turned into whole pixels here; everything above stays in fixed point to
        // keep sub-pixel motion.
        maxHp = sx >> 8;
        ammo = sy >> 8;
    }

    // Tries up to three random slots and takes a free one that lies at least 5 away from every occupied slot.
    final void fillSlot(int flags) {
        int iterations = 0;
        int strayMask = 0;
        // The mask records which of the four slots were drawn, so the loop also stops once every
        // slot has been seen, although at most three draws happen anyway.
        while (strayMask != 0xF && iterations < 3) {
            int candidate = readBits(2);
            strayMask |= 1 << candidate;
            ++iterations;
            if (hudValues[candidate] == 0) {
                int minDist = Integer.MAX_VALUE;
                for (int row = 4; --row >= 0; ) {
                    if (row != candidate && slotX[row] != 0) {
                        // The slot position is baseOffset + (candidate + 1) * 13 + 41; for
                        // candidate 0 that is baseOffset + 54. The occupied distance is measured
                        // against this position.
                        minDist = minInt(absInt(slotX[row]
                                        - (hudOffset + ((candidate + 1) * 13 + 31 + 10))),
                                minDist);
                    }
                }
                if (minDist >= 5) {
                    // Bit 16 marks the slot as taken, so even a zero flags value leaves enemyX
                    // non-zero and the slot counts as occupied.
                    hudValues[candidate] = 0x10000 | flags;
                    slotX[candidate] = hudOffset + ((candidate + 1) * 13 + 31 + 10);
                    return;
                }
            }
        }
    }

    final int getScoreFlag() {
        return missionState;
    }

    final void resetCounters() {
        this.mission = 0;
        this.missionState = 0;
        this.missionTimer = 0;
        this.missionTarget = 0;
        for (int ai = 0; ai < 7; ai++) {
            this.missionStats[ai] = 0;
        }
        if (this.currentEffect != null && this.currentEffect.active) {
            this.currentEffect.deactivate();
        }
        this.headerCount = 0;
        this.shopIndex = 0;
        this.shopMode = 0;
    }

    final boolean isFinished() {
        // Finished once the money reaches the weight stored for the current level in column 7 of
        // table 21.
        if (this.missionState >= this.getWeight(this.mission)) {
            return true;
        }
        return false;
    }

    public final boolean isDone() {
        return this.missionDone;
    }

    final int getWeight(int i) {
        return tileAt(21, i, 7);
    }

    private void playSetA() {
        this.playStep(81);
        this.playStep(82);
        this.playStep(83);
        this.playStep(84);
    }

    private void playSetB() {
        this.playStep(85);
        this.playStep(86);
        this.playStep(87);
        this.playStep(88);
    }

    final void playSequence() {
        // Levels 5 and 6 replay the level 1 and 2 steps before their own set, so higher levels
        // build on the lower layouts.
        switch (this.mission) {
            default:
                break;
            case 2: {
                this.playStep(80);
                break;
            }
            case 1: {
                this.playStep(79);
                break;
            }
            case 3: {
                this.playSetB();
                break;
            }
            case 4: {
                this.playSetA();
                break;
            }
            case 5: {
                this.playStep(79);
                this.playStep(80);
                this.playSetB();
                break;
            }
            case 6: {
                this.playStep(79);
                this.playStep(80);
                this.playSetA();
                break;
            }
            case 0: {
                break;
            }
        }
    }

    private void fillRect(int x1, int y1, int x2, int y2, byte value) {
        for (int x = x1; x <= x2; ++x) {
            for (int y = y1; y <= y2; ++y) {
                // Floor tiles are never overwritten, so rectangles only paint over non-floor
                // cells.
                if (this.isFloorTile(x, y)) continue;
                this.setTile(x, y, value);
            }
        }
    }

    private void playStep(int step) {
        // Step numbers start at 79, so 79 indexes row 0 of the sequence tables.
        int count = this.missionRewards[step - 79];
        for (int i = 0; i < count; ++i) {
            int code;
            int cityA;
            int num2A;
            int cityB;
            int num2B;
            // Each entry packs x1, y1, x2, y2 into one byte each.
            cityA = (code = this.missionData[step - 79][i]) >> 24;
            num2A = code >> 16 & 0xFF;
            cityB = code >> 8 & 0xFF;
            num2B = code & 0xFF;
            if (step == 80) {
                // Step 80 draws a framed box: horizontal edges use value 2, vertical edges value
                // 1, and the inside is filled with 67.
                this.fillRect(cityA + 1, num2A, cityB - 1, num2A, (byte) 2);
                this.fillRect(cityA + 1, num2B, cityB - 1, num2B, (byte) 2);
                this.fillRect(cityA, num2A + 1, cityA, num2B - 1, (byte) 1);
                this.fillRect(cityB, num2A + 1, cityB, num2B - 1, (byte) 1);
                this.fillRect(cityA + 1, num2A + 1, cityB - 1, num2B - 1, (byte) 67);
                continue;
            }
            if (step == 79) {
                // A plain strip gets value 2 when it is wider than it is tall, and 1 otherwise.
                this.fillRect(cityA, num2A, cityB, num2B, cityB - cityA > num2B - num2A ? (byte) 2 : 1);
                continue;
            }
            if (step == 82 || step == 86 || step == 84 || step == 88) {
                byte byA;
                byte byB;
                if (step == 82 || step == 86) {
                    byA = 74;
                    byB = 72;
                } else {
                    byA = 71;
                    byB = 73;
                }
                for (int j = num2A; j <= num2B; ++j) {
                    int n;
                    // Odd rows start one cell to the right, so the two values alternate in a
                    // checker pattern.
                    for (int k = n = cityA + ((j & 1) != 0 ? 1 : 0); k <= cityB; ++k) {
                        byte aByte = (k - n & 1) == 0 ? byA : byB;
                        // The last column is written only when it would get the second value, so
                        // the first value never ends a row.
                        if (k != cityB || k == cityB && aByte == byB) {
                            this.setTile(k, j, aByte);
                        }
                    }
                }
                continue;
            }
            byte byA;
            byte byB;
            if (step == 81 || step == 85) {
                byA = 75;
                byB = 77;
            } else {
                byA = 78;
                byB = 76;
            }
            for (int j = cityA; j <= cityB; ++j) {
                int n;
                // This is the same checker pattern with the axes swapped: the alternation runs
                // along y for each column.
                for (int k = n = num2A + ((j & 1) != 0 ? 1 : 0); k <= num2B; ++k) {
                    byte aByte = (k - n & 1) == 0 ? byA : byB;
                    if (k != num2B || k == num2B && aByte == byB) {
                        this.setTile(j, k, aByte);
                    }
                }
            }
        }
    }

    final int getLastIndex() {
        // Zero means no index is stored, so the player's kind is returned instead; stored values
        // are offset by one.
        if (this.weaponIndex == 0) {
            return this.currentEffect.kind;
        }
        return this.weaponIndex - 1;
    }

    static int sumPrefix(int[] ints, int steps, int n) {
        for (int i = 0; i <= steps; ++i) {
            // MIN_VALUE entries are skipped as blanks. The bound is inclusive, so steps + 1
            // elements are read.
            if (ints[i] == Integer.MIN_VALUE) continue;
            n += ints[i];
        }
        return n;
    }

    final int getLevel(boolean fin) {
        int n2;
        int n3;
        int n;
        if (this.highScore < 7) {
            n3 = this.tileAt(21, this.highScore, 13);
        } else {
            // This fixed packed value stands in for levelA 7 and above, which are not in table 21.
            n3 = 136942619;
        }
        // Three bits per sub-level.
        for (n2 = 7, n = 0; n < this.totalScore; ++n) {
            n2 <<= 3;
        }
        // For example, with levelB 2 the mask is 7 << 6 = 448, and the field read is bits 6..8.
        n3 = (n3 & n2) >> this.totalScore * 3;
        // Values 4..7 mean the same sub-level with a finished bit set; fin removes that bit.
        if (fin && n3 >= 4) {
            return n3 - 4;
        }
        return n3;
    }

    private void updateState() {
        int cityA;
        int cityB;
        if (this.highScore < 7) {
            cityA = this.tileAt(21, this.highScore, 11);
            cityB = this.tileAt(21, this.highScore, 12);
        } else {
            cityA = 0x3D;
            cityB = 0x1D;
        }
        long l = this.cellCenter(cityA, cityB);
        // The heavy reload runs only when the level key changes, so repeated calls for the same
        // level just refresh the text and the win flag.
        if (this.sessionStart != l) {
            GameInit.beginReload();
            this.clearActors();
            this.flushQueue();
            this.clearBlocks();
            this.clearItems();
            this.lastUpdate = 0L;
            this.moveCursor(l);
            this.updateViewport();
            this.invalidateAll();
            GameInit.endReload();
            this.sessionStart = l;
        }
        Label font;
        if ((font = this.currentScrollingText()) != null) {
            font.setText(TextBuilder.getDifficultyName());
        }
        // A raw field value of 4 or more, with the finished bit, marks the level as won.
        if (this.getLevel(false) >= 4) {
            this.sessionActive = true;
        }
        this.markDirty(true);
    }

    private void initState() {
        this.sessionActive = false;
        this.sessionStart = 0L;
        this.fogEnabled = true;
        this.levelRng.resume();
        this.drainList();
        this.updateState();
    }

    final void updateUnits() {
        for (int i = 0; i < this.headerCount; ++i) {
            Unit h2 = this.shopUnits[i];
            switch (this.stepCount) {
                default:
                    break;
                case 5: {
                    // Only units near the player react.
                    if (h2.posX - 49152 <= this.currentEffect.posX
                            && h2.posX + 49152 >= this.currentEffect.posX
                            && h2.posY - 49152 <= ((Actor) this.currentEffect).posY
                            && h2.posY + 49152 >= ((Actor) this.currentEffect).posY) {
                        if (h2.kind - 6 == this.currentEffect.kind) {
                            // A 2000 ms cooldown since the last action stops one unit from
                            // triggering twice in a row.
                            if (this.levelRng.getElapsed() - this.shopIndex > 2000) {
                                int n = h2.getIndex();
                                this.cursorBlink = n;
                                this.camX = this.itemCounts[n];
                                if (this.mission == 6) {
                                    // Level 6 is treated as level 5 for this index.
                                    this.camSpeed = this.mission - 1;
                                } else {
                                    this.camSpeed = this.mission;
                                }
                                // Zoom starts at 720 for ages up to 853 and falls linearly to 240
                                // at age 2559; for example, age 1706 gives 240 + 480 * 853 / 1706
                                // = 480. Beyond that age the value drops below 240.
                                this.camShake = 240 + 480 * (1706 - maxInt(0, this.itemPrices[n] - 853)) / 1706;
                                int n3 = typeToGroup(this.itemCounts[n]);
                                byte byA = this.itemTypes[n];
                                byte byB = this.masks[n3][byA];
                                byte byC = this.colTable[n3][byA];
                                int nInt = byB;
                                int nInt2 = byC;
                                // Search outwards ring by ring for the nearest floor tile.
                                int radius = 1;
                                int cNum;
                                // This loop has no bound: it ends only if some ring holds a floor
                                // tile.
                                while (true) {
                                    if (this.isFloorTile(nInt - radius, nInt2)) {
                                        cNum = this.cellGroup(nInt - radius, nInt2);
                                        break;
                                    }
                                    if (this.isFloorTile(nInt + radius, nInt2)) {
                                        cNum = this.cellGroup(nInt + radius, nInt2);
                                        break;
                                    }
                                    if (this.isFloorTile(nInt, nInt2 - radius)) {
                                        cNum = this.cellGroup(nInt, nInt2 - radius);
                                        break;
                                    }
                                    if (this.isFloorTile(nInt, nInt2 + radius)) {
                                        cNum = this.cellGroup(nInt, nInt2 + radius);
                                        break;
                                    }
                                    if (this.isFloorTile(nInt - radius, nInt2 - radius)) {
                                        cNum = this.cellGroup(nInt - radius, nInt2 - radius);
                                        break;
                                    }
                                    if (this.isFloorTile(nInt - radius, nInt2 + radius)) {
                                        cNum = this.cellGroup(nInt - radius, nInt2 + radius);
                                        break;
                                    }
                                    if (this.isFloorTile(nInt + radius, nInt2 + radius)) {
                                        cNum = this.cellGroup(nInt + radius, nInt2 + radius);
                                        break;
                                    }
                                    if (!this.isFloorTile(nInt + radius, nInt2 - radius)) {
                                        radius++;
                                        continue;
                                    }
                                    cNum = this.cellGroup(nInt + radius, nInt2 - radius);
                                    break;
                                }
                                this.cursorY = cNum;
                                this.mapLoaded = true;
                                this.selectedIndex = 0x29;
                                return;
                            }
                        } else {
                            // Repeat the message only for another unit or after a pause.
                            int n = h2.posX << 16 | h2.posY;
                            if (n != this.shopCount || this.levelRng.getElapsed() - this.shopScroll > 4600) {
                                this.shopScroll = this.levelRng.getElapsed();
                                this.shopCount = n;
                                this.addMessage(textAt(119), typeToGroup(this.itemCounts[h2.getIndex()]));
                            }
                        }
                    }
                }
            }
        }
    }

    private void syncUnits() {
        for (int i = 0; i < this.headerCount; ++i) {
            int n = typeToGroup(this.itemCounts[i]);
            byte byB = this.itemTypes[i];
            this.shopUnits[i].init(n + 6, this.masks[n][byB], this.colTable[n][byB], i);
            this.shopUnits[i].setIndex(i);
        }
    }

    final void spawnUnits() {
        int cNum = tileAt(21, this.mission, 8);
        for (int i = 0; i < cNum; ++i) {
            this.spawnUnit(false);
        }
    }

    final void clearUnits() {
        for (int i = 0; i < 5; ++i) {
            if (this.shopUnits[i].active) {
                this.shopUnits[i].deactivate();
            }
        }
        this.headerCount = 0;
    }

    private void addUnitEntry(int group, int index, byte x, byte y) {
        int o = 0;
        for (int m = 0; m < index; ++m) {
            o += this.headers[group][m];
        }
        for (; this.masks[group][o] != -1; ++o) {
        }
        this.masks[group][o] = x;
        this.colTable[group][o] = y;
    }

    final int countUnitsOfType(int inType) {
        int count = 0;
        for (int k = 0; k < this.headerCount; ++k) {
            if (typeToGroup(this.itemCounts[k]) != inType) continue;
            ++count;
        }
        return count;
    }

    final void spawnUnit(boolean stageSpawn) {
        int n;
        // After 1280 ticks without a reset of lastTick the cap rises to 5; level 0 waits until
        // three attempts are done first.
        int n2 = this.mapState > this.missionTarget + 3840 - 2560
                && (this.mission != 0 || this.mission == 0 && this.shopMode >= 3) ? 5 : tileAt(21, this.mission, 9);
        if (this.headerCount < n2) {
            if (this.mission == 0 && this.shopMode < 3) {
                // The first three units of level 0 come in a fixed order of types 0, 2, 1, then
                // the rest are random.
                n = this.shopMode == 0 ? 0 : (this.shopMode == 1 ? 2 : 1);
            } else {
                int roll = randomBelow(100);
                n = 0;
                // Columns 1..7 of table 21 hold rising cumulative thresholds, and the type is how
                // many of them the 0..99 roll has passed.
                for (int jj = 0; jj <= 6 && roll >= this.tileAt(21, this.mission, jj + 1); ++jj) {
                    ++n;
                }
            }
            byte n3 = typeToGroup(n);
            // Higher levels unlock more entries of the group: one header block per two levels, up
            // to three blocks.
            int n4 = clampInt(this.mission / 2, 0, 2);
            int mm = 0;
            for (int m = 0; m <= n4; ++m) {
                mm += this.headers[n3][m];
            }
            // Pick a random unused entry of the group that is not right next to the player.
            int o = -1;
            // This keeps drawing until a free entry lies more than 5 cells from the player on some
            // axis; if every entry is excluded it never returns.
            while (true) {
                int n11 = randomBelow(mm);
                boolean bl = false;
                int k = 0;
                while (k < this.headerCount) {
                    if (typeToGroup(this.itemCounts[k]) == n3 && this.itemTypes[k] == n11) {
                        bl = true;
                        break;
                    }
                    ++k;
                }
                if (!bl && (absInt(this.masks[n3][n11] - this.getPlayerX()) > 5 || absInt(this.colTable[n3][n11] - this.getPlayerY()) > 5)) {
                    o = n11;
                }
                if (o != -1) break;
            }
            byte byA = (byte) o;
            this.itemTypes[this.headerCount] = byA;
            this.itemCounts[this.headerCount] = (byte) n;
            this.itemPrices[this.headerCount] = 0;
            byte cell = this.masks[n3][byA];
            byte cellB = this.colTable[n3][byA];
            this.shopUnits[this.headerCount].init(n3 + 6, cell, cellB, this.headerCount);
            ++this.headerCount;
            if (stageSpawn) {
                TextBuilder.lookupString(textAt(n3 + 142));
                TextBuilder.replacePlaceholder(this.textBuffer, 0, textAt(cell >= 40 && cell <= 70 && cellB >= 25 && cellB <= 55 ? 137 : (cell <= 40 && !isBelowLine(cell, cellB, 0, 0, 40, 25) && isBelowLine(cell, cellB, 0, 80, 40, 55) ? 141 : (cell >= 70 && !isBelowLine(cell, cellB, 70, 25, 110, 0) && isBelowLine(cell, cellB, 70, 55, 110, 80) ? 139 : (cellB <= 25 ? 138 : 140)))));
                this.addMessage(this.textBuffer.toString(), n3);
            }
        }
        n = this.mapState > this.missionTarget + 3840 - 2560 ? 1 : 0;
        // The next spawn comes 16 * (base + 0..10) ticks later, three times sooner once the idle
        // threshold is passed.
        this.shopState = this.mapState + 16 * (tileAt(21, this.mission, 10) + randomBelow(11)) / (n != 0 ? 3 : 1);
    }

    final int getUnitLevel(int idx) {
        int n = this.itemPrices[idx];
        int n2 = 1;
        // Ages of 853 and 1706 raise the level to 2 and 3; this matches the zoom ramp above.
        for (int i = 0; i < 2 && n >= thresholds[i]; ++i) {
            n2++;
        }
        return n2;
    }

    static byte typeToGroup(int group) {
        byte by;
        switch (group) {
            default: {
                by = 2;
                break;
            }
            case 2:
            case 5: {
                by = 1;
                break;
            }
            case 0:
            case 3: {
                by = 0;
                break;
            }
        }
        return by;
    }

    private int applyDamage(int idx, boolean castle, boolean angry) {
        int n;
        if (castle) {
            ++this.shopMode;
            n = this.camY;
            this.missionTimer += this.camTargetY;
        } else {
            // A failed delivery costs 450..750 in steps of 50.
            n = -(9 + randomBelow(7)) * 50;
        }
        if (angry && !castle) {
            byte byA = typeToGroup(this.itemCounts[idx]);
            this.addMessage(textAt(120), byA);
        }
        // Remove the unit and move the freed one to the end of the pool.
        Unit h2 = this.shopUnits[idx];
        if (h2.active) {
            h2.deactivate();
        }
        // Later entries move down one place so the arrays stay packed in 0..unitCount-1, and each
        // unit's stored index is updated to its new place.
        for (int i = idx + 1; i < this.headerCount; ++i) {
            this.itemPrices[i - 1] = this.itemPrices[i];
            this.itemTypes[i - 1] = this.itemTypes[i];
            this.itemCounts[i - 1] = this.itemCounts[i];
            this.shopUnits[i - 1] = this.shopUnits[i];
            this.shopUnits[i - 1].setIndex(i - 1);
        }
        // The removed Unit object is put back at the end, so the pool keeps every instance for
        // reuse.
        this.shopUnits[this.headerCount - 1] = h2;
        --this.headerCount;
        this.missionState += n;
        return n;
    }

    private boolean isFloorTile(int x, int y) {
        int v;
        if ((v = cellKind(x, y)) >= 1 && v <= 36) {
            return true;
        }
        return false;
    }

    private int cellGroup(int x, int y) {
        return groupOf(cellKind(x, y));
    }

    final void steerActors(long target, int x, int y) {
        for (int i = 1; i >= 0; i--) {
            if (activeEffects[i].active) {
                long rel = subFixed(((Hero) activeEffects[i]).position, target);
                // Either axis within 6 tiles is enough, so actors in the same row or column band
                // are steered too. The direction change is a random multiple of 20 in -100..100.
                if (absInt(activeEffects[i].tileX - x) <= 6 || absInt(activeEffects[i].tileY - y) <= 6) {
                    long angle = polarVector(-angleOf(rel), 45000);
                    activeEffects[i].direction += ((instance.randomBelow(11) * 5) + -25) << 2;
                    ((Hero) activeEffects[i]).velocity = angle;
                    activeEffects[i].state = 2;
                }
            }
        }
    }

    private void clearActors() {
        for (int i = 1; i >= 0; i--) {
            if (activeEffects[i].active) {
                activeEffects[i].deactivate();
            }
        }
        activeEffectCount = 0;
    }

    final boolean isFreeSpace(int x, int y, int range, Hero hero, boolean skipType5, boolean skipIdle) {
        Hero mainHero = currentNode;
        while (mainHero != null) {
            int kind = mainHero.kind;
            if (mainHero != hero && (!skipType5 || kind != 5) && (kind >= 0 && kind <= 4 || kind == 5) && (!skipIdle || kind != 4 || mainHero.state != 0) && mainHero.posX >= x - range && mainHero.posX <= x + range && mainHero.posY >= y - range && mainHero.posY <= y + range) {
                return false;
            }
            mainHero = mainHero.next();
        }
        return true;
    }

    private boolean isAreaClear(int x, int y, int radius) {
        int maxY = y + radius;
        int maxX = x + radius;
        int cy = y - radius;
        while (cy <= maxY) {
            int cx = x - radius;
            while (cx <= maxX) {
                byte tile;
                if ((tile = tileAt(cx, cy)) >= 1 && tile <= 11 || tile == 62 || tile >= 71 && tile <= 78) {
                    return false;
                }
                ++cx;
            }
            ++cy;
        }

        return true;
    }

    static boolean isSpecialTile(int tile, boolean strict) {
        boolean b = tile >= 37 && tile <= 45;
        if (strict && tile == 42) {
            return false;
        }

        return b;
    }

    final boolean removeActor(Player2 actor, boolean force) {
        long cursor3 = this.updateInterval;
        // tileSlot is applied to each fixed-point half of the packed cursor. An actor within 11
        // columns and 13 rows of it is treated as on screen.
        int tsx = toCell((int) (cursor3 >> 32));
        int tsy = toCell((int) cursor3);
        // Unless forced, keep pinned actors and actors close to the cursor.
        if (!force) {
            if (actor.pinned) {
                return false;
            }
            if (absInt(actor.tileX - tsx) < 11) {
                if (absInt(actor.tileY - tsy) < 13) {
                    return false;
                }
            }
        }
        actor.deactivate();
        --activeEffectCount;
        return true;
    }

    final int axisDelta(int input, boolean horizontal) {
        return horizontal ? turnLeft(input) : turnRight(input);
    }

    final void randomizeTable() {
        int i;
        i = 15;
        do {
            saveBuffer[i] = (byte) randomBelow(3);
            --i;
        } while (i >= 0);
    }

    final void removeFromBlocks(Player2 actor, boolean restoreTiles) {
        for (int i = 0; i < queuedEffectCount; i++) {
            if (queuedEffects[i] == actor) {
                queuedEffects[i].deactivate();
                // The two tiles under the block get their high flag bit cleared only when nothing
                // else is within range of it and its state is 0. The second tile is found by
                // stepping from the first along the base tile's direction.
                if (restoreTiles && isFreeSpace(queuedEffects[i].posX, ((Hero) queuedEffects[i]).posY, 98304, actor, false, true) && queuedEffects[i].state == 0) {
                    int hx = actor.tileX;
                    int hy = actor.tileY;
                    byte tile = baseTileAt(hx, hy);
                    clearTileFlag(hx, hy);
                    markTileDirty(hx, hy);
                    int nx = stepX(tile, hx);
                    int ny = stepY(tile, hy);
                    clearTileFlag(nx, ny);
                    markTileDirty(nx, ny);
                }
                // The removed entry is shifted out and the actor is parked just past the live
                // range, so the block pool keeps all its objects and spawnActor can reuse
                // blocks[blockCount].
                for (int next = i + 1; next < queuedEffectCount; next++) {
                    queuedEffects[next - 1] = queuedEffects[next];
                }
                queuedEffects[queuedEffectCount - 1] = actor;
                --queuedEffectCount;
                return;
            }
        }
    }

    private void clearBlocks() {
        for (int i = 0; i < queuedEffectCount; i++) {
            if (queuedEffects[i].active) {
                queuedEffects[i].deactivate();
            }
        }
        queuedEffectCount = 0;
    }

    static int stepY(int dir, int y) {
        if (dir == 75) {
            return y + 1;
        } else if (dir == 77) {
            return y - 1;
        } else if (dir == 76) {
            return y - 1;
        } else if (dir == 78) {
            return y + 1;
        } else {
            return y;
        }
    }

    static int stepX(int dir, int x) {
        if (dir == 72) {
            return x - 1;
        } else if (dir == 74) {
            return x + 1;
        } else if (dir == 71) {
            return x + 1;
        } else if (dir == 73) {
            return x - 1;
        } else {
            return x;
        }
    }

    final boolean spawnActor(int x, int y, int dir) {
        // Only four blocks can be live at once. Past that the spawn is refused and no tiles are
        // flagged.
        if (queuedEffectCount >= 4) {
            return false;
        }
        int nx = stepX(dir, x);
        int ny = stepY(dir, y);
        // Directions 71, 72, 75 and 76 anchor the block on the given cell. The others anchor it on
        // the stepped neighbour.
        int col = dir == 71 || dir == 72 || dir == 75 || dir == 76 ? 1 : 0;
        int cx = col != 0 ? x : nx;
        int cy = col != 0 ? y : ny;
        int table = tableValue(cx, cy);
        int horz = dir >= 71 && dir <= 74 ? 1 : 0;
        int side = horz == 0 && (dir == 76 || dir == 78) ? 1 : 0;
        int negSide = horz != 0 && (dir == 74 || dir == 72) ? 1 : 0;
        setTileFlag(x, y);
        setTileFlag(nx, ny);
        // The mode bits follow the direction: horizontal gives 2 or 8, vertical gives 4 or 1. The
        // velocity passed below has the sign of the step side, at 24576 on the moving axis.
        int mode = horz != 0 ? (negSide != 0 ? 2 : 8) : (side != 0 ? 4 : 1);
        queuedEffects[queuedEffectCount].spawn(4, 3, cx, cy, 0, mode, false, horz != 0 ? (negSide != 0 ? -24576 : 24576) : 0, horz != 0 ? 0 : (side != 0 ? -24576 : 24576), table);
        ++queuedEffectCount;
        return true;
    }

    private void setTileFlag(int px, int py) {
        // Bit 7 of a tile byte is used as an occupancy flag. It is set here, cleared in
        // clearTileFlag, and the low 7 bits keep the tile id.
        setTile(px, py, (byte) (tileAt(px, py) | 0xffffff80));
        markTileDirty(px, py);
    }

    private void clearTileFlag(int px, int py) {
        setTile(px, py, (byte) (tileAt(px, py) & 127));
        markTileDirty(px, py);
    }

    final int tableValue(int px, int py) {
        // Index example: px=3, py=5 gives 105 % 16 = 9. Negative coordinates would give a negative
        // index.
        return saveBuffer[((px * py * 7) % 16)];
    }

    private void clearItems() {
        for (int i = 1; i >= 0; i--) {
            if (panels[i].active) {
                panels[i].deactivate();
            }
        }
        panelIndex = 0;
    }

    final boolean isMoveableTile(int x, int y) {
        int v;
        if ((v = cellKind(x, y)) == 0) {
            return false;
        }
        byte grid = tileAt(x, y);
        if (v == (47) && (grid < (63) || grid > (70)) && (grid < (71) || grid > (78))) {
            return true;
        } else {
            return false;
        }
    }

    final boolean removeItem(Tower item, boolean force) {
        long cursor3 = this.updateInterval;
        int tsx = toCell((int) (cursor3 >> 32));
        int tsy = toCell((int) cursor3);
        // Unless forced, keep pinned items and items close to the cursor.
        if (!force) {
            if (item.pinned) {
                return false;
            }
            if (absInt(item.tileX - tsx) < 11) {
                if (absInt(item.tileY - tsy) < 13) {
                    return false;
                }
            }
        }
        item.deactivate();
        --panelIndex;
        return true;
    }

    private void handleCheat(String s) {
        if (s.equals("gamedata")) {
            resetRound(true);
            return;
        } else {
            if (s.equals("lunavk")) {
                resetCounters();
            }
            return;
        }
    }

    static int groupOf(int cellvalue) {
        // Values 1..18 map to groups 0..5 in steps of three, and the pattern repeats every 18. A
        // value of 0 gives group 0, because Java's remainder keeps the sign.
        return (cellvalue - 1) % 18 / 3;
    }

    final int lookupCell(int index, boolean flipped) {
        return tileAt(11, groupOf(index), flipped ? 0 : 1);
    }

    final int neighbourMask(int x, int y, int type, boolean horzOnly, boolean vertOnly) {
        int m = 0;
        // Only one axis is tested. vertOnly selects up (1) and down (4); otherwise it is right (2)
        // and left (8). horzOnly is not read.
        if (!vertOnly) {
            if (matchesTile(x + 1, y, type, false)) {
                m = 0 | 2;
            }

            if (matchesTile(x - 1, y, type, false)) {
                m |= 8;
            }
        } else {
            if (matchesTile(x, y - 1, type, false)) {
                m = 1;
            }
            if (matchesTile(x, y + 1, type, false)) {
                m |= 4;
            }
        }
        return m;
    }

    final int lowNibble(int px, int py) {
        // The cell arrays are 110 cells wide, and each byte packs two 4-bit values.
        return (fogGrid[py * 110 + px] & 0x0F);
    }

    final int highNibble(int px, int py) {
        return (fogGrid[py * 110 + px] & 0xF0) >> 4;
    }

    private boolean matchesTile(int x, int y, int flag, boolean onlyIfDiff) {
        // Only the low 6 bits hold the tile type. An empty cell (0) always counts as a match.
        int tile = (cellValue(x, y) & ((1 << 6) - 1));
        if (onlyIfDiff || flag != tile) {
            if (tile == 0) {
                return true;
            }
            switch (flag) {
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                    return (tile >= 37 && tile <= 45);
                case 49:
                    return tile != 48;
                default:
                    return false;
            }
        }
        return true;
    }

    final void addScore(int value, long pos) {
        if (value == 0) {
            return;
        }
        missionState += value;
        Effects.spawn(45, 0, 0L, addFixed(pos, packLong(0, -49152)), 700 + instance.randomBelow(400), value);
    }

    final void updateCamera() {
        lastUpdate = divScalar(addFixed(((Hero) currentEffect).velocity, lastUpdate), 2);
        moveCursor(addFixed(((Hero) currentEffect).position, scaleBy(lastUpdate, 3)));
        updateViewport();
    }

    final void resetCameraTick() {
        lastUpdate = 0;
    }

    final void moveCursor(long pos) {
        long cursor3 = this.updateInterval;
        // The cursor is stored in fixed point with the column in the high 32 bits and the row in
        // the low 32 bits. The old view cell is taken before the update so a change of cell can be
        // detected.
        int curCol = (fromFixed((int) (cursor3 >> 32)) - (240 >> 1)) / 24;
        int curRow = (fromFixed((int) cursor3) - (320 >> 1)) / 24;
        // The clamp keeps the cursor far enough from the map edges that a half-screen (240 by 320
        // pixels) view around it stays on the map.
        int col = clampInt((int) (pos >> 32), 245760, 5160960);
        int row = clampInt((int) (pos), 327680, 3604480);
        long packPos;
        if ((packPos = packLong(col, row)) != (this.updateInterval)) {
            this.updateInterval = packPos;
            // dirty4 is set only when the top-left view cell changes, not on every sub-cell move,
            // so a redraw follows only a change of cell.
            if (curCol != (fromFixed(col) - (240 >> 1)) / 24 || curRow != (fromFixed(row) - (320 >> 1)) / 24) {
                dirty4 = true;
            }
        }
    }

    final void updateViewport() {
        long cursor3 = this.updateInterval;
        statusWidth = fromFixed((int) (cursor3 >> 32));
        statusHeight = fromFixed((int) cursor3);
        statusX = statusWidth - (240 >> 1);
        statusY = statusHeight - (320 >> 1);
        fogX = statusY / 24;
        fogY = gridEnd(fogX, statusY, 320 - fogLevel);
        fogWidth = statusX / 24;
        fogHeight = gridEnd(fogWidth, statusX, 240);
        // The offsets are clamped only after the grid ranges are computed, so the grid start cells
        // come from the unclamped values.
        statusX = maxInt(statusX, 0);
        statusY = maxInt(statusY, 0);
    }

    // Last grid cell covered when a span of the given length starts at the given pixel offset.
    private static int gridEnd(int start, int offset, int span) {
        int remaining;
        // Example: offset 30 and span 240 leave 18 pixels in the first cell. Then 240 - 18 = 222,
        // which is 9 whole cells plus a remainder, so the result is start + 10.
        int cells = (remaining = span - (24 - offset % 24)) / 24;
        if (remaining % 24 != 0) {
            cells++;
        }
        return start + cells;
    }

    final int computeColor(int index, int phase, int level) {
        int r = 255;
        int g = 0;
        int b = 0;

        // Only the red channel can be non-zero. Its brightness follows phase/2 modulo 180, and
        // index and level are not read.
        int alpha = (phase / 2) % 180;
        int mult = sinScaled(alpha, 1000);

        int rA = r * mult / 1000;
        int gA = g * mult / 1000;
        int bA = b * mult / 1000;
        return rA << 16 | gA << 8 | bA;
    }

    final int smoothValue(int target) {
        if (statusCount == Integer.MAX_VALUE) {
            statusCount = target;
        }
        if (statusCount != target) {
            if (absInt(statusCount - target) <= 3) {
                statusCount = target;
            } else {
                // Each step moves a quarter of the remaining gap, and the gap closes at once when
                // it is 3 or less. Integer.MAX_VALUE marks "unset", so the first call jumps
                // straight to the target.
                statusCount += target - statusCount >> 2;
            }
        }
        return statusCount;
    }

    final void resetSmooth() {
        statusCount = Integer.MAX_VALUE;
    }

    final void setSmooth(int value) {
        statusCount = value;
    }

    // Maps device soft-key codes to the game's own key codes.
    private int mapKey(int key) {
        // Key -6 passes through unchanged only when soft keys are enabled. Otherwise it acts like
        // key 21.
        if (key == -6) {
            if (exitRequested) {
                return key;
            } else {
                return 1024;
            }
        } else if (key == -21 || key == 21) {
            return 1024;
        } else if (key == -22 || key == 22 || key == -7) {
            return 1025;
        }
        return key;
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 implements Runnable {

	final void updateView() {
		this.clock2.updateElapsed();
	}

	final void tick() {
		if (this.pending >= this.limit2)
			this.pressKey(38);
		int row;
		this.pushCard((row = this.tileAt(0, this.currentSlot, 0)) & 255);
		if (this.flagE) {
			if (!this.flagC) {
				this.flagC = true;
				this.pushCard(row >>> 24);
			}

			if (!this.dirty) {
				this.dirty = true;
				// Bits 8-15 of column 1 name a thread to start, and 255 means none. The dirty flag
				// makes this happen once.
				int thread = this.tileAt(0, this.currentSlot, 1) >> 8 & 255;
				if (thread != 255)
					this.startThread(thread);
			}
		}

		if (this.board != null) {
			this.board.handleKey();
			this.updateStatus();
		}

	}

	/**
	 * -128 means no state, in which case triggers are re-evaluated instead of setting a slot.
	 */
	private void updateStatus() {
		if (this.board != null) {
			int state = this.board.getAlpha();
			if (this.lastState != state) {
				this.removeSlot(this.slots[0]);
				this.removeSlot(this.slots[5]);
				if (state != -128) {
					this.lastState = state;
					this.setSlot(state);
				} else {
					this.lastState = -128;
					this.applyTriggers();
				}

				this.renderMapView(true);
			}
		}
	}

	/**
	 * The scan stops at the first trigger whose slot state disagrees with its condition. Then
	 * every slot is rebuilt from scratch rather than patched.
	 */
	final void applyTriggers() {
		if (!this.locked) {
			boolean changed = false;
			long bits = this.flags[this.currentSlot];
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
				this.renderMapView(true);
			}
		}
	}

	/**
	 * The key packs the slot into the low 16 bits and the trigger index above them. A missing
	 * entry returns 0, which checkCondition treats as true.
	 */
	private int lookupFlag(int index) {
		int key = this.currentSlot | index << 16;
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

		for (long bits = this.flags[this.currentSlot]; bits != 0L; bits >>= 1) {
			if (bits % 2L != 0L
					&& checkCondition(this.lookupFlag(index) & 255))
				this.setSlot(index);

			// Index 35 is also inserted at queue position 2. Entries from there up to baseValue
			// shift one place up, but baseValue itself is unchanged.
			if (index == 35) {
				for (int pos = this.baseValue; pos > 1; --pos)
					this.queue[pos] = this.queue[pos - 1];

				this.queue[2] = index;
			}

			++index;
		}

		int selected;
		// The selected queue position is clamped so it stays within the rebuilt queue.
		if ((selected = this.colBuffer[this.currentSlot]) > 0
				&& selected > this.baseValue - 1)
			this.colBuffer[this.currentSlot] = this.baseValue - 1;

		this.lastState = -128;
		this.updateStatus();
	}

	/**
	 * Kind 2 entries are appended to the queue. Any other kind occupies the slot numbered by its
	 * kind.
	 */
	private void setSlot(int value) {
		int kind;
		if ((kind = this.tileAt(1, value, 0)) == 2) {
			this.queue[this.baseValue++] = value;
		} else {
			this.slots[kind] = value;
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
				for (int pos = 0; pos < this.baseValue; ++pos) {
					if (this.queue[pos] == value) {
						System.arraycopy(this.queue, pos + 1, this.queue, pos,
								this.queue.length - (pos + 1));
						--this.baseValue;
						break;
					}
				}
			} else {
				this.slots[kind] = -128;
			}

		}
	}

	private boolean hasSlot(int value) {
		int kind;
		if ((kind = this.tileAt(1, value, 0)) == 2) {
			boolean found = false;

			for (int pos = 0; pos < this.baseValue; ++pos)
				if (this.queue[pos] == value) {
					found = true;
					break;
				}

			if (!found)
				return true;
		} else {
			if (this.slots[kind] == value)
				return true;
		}

		return false;
	}

	final void resetSlots() {
		this.baseValue = 0;

		for (int pos = 0; pos < this.slots.length; ++pos) {
			this.slots[pos] = -128;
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
			this.pressKey(this.queue[this.colBuffer[this.currentSlot]]);
		} else if (action == -1) {
			this.quitGame();
		} else if (action == -4) {
			this.switchScreen(this.screenIds[this.currentSlot], true);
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
						pushCard(step >> 8 & 255);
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
		this.currentSlot = 0;
		this.resetSlots();
		// Data is saved before the platform request and app destruction. Any failure of the
		// request is ignored so that shutdown still happens.
		this.saveRecords("gamedata");
		if (this.needsConnection) {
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
			result = instance.bossDefeated;
			break;
		case 2:
			result = instance.flipped;
			break;
		case 3:
			result = instance.level >= 7;
			break;
		case 4:
			result = instance.gameLoaded;
			break;
		case 5:
			result = instance.finished;
			break;
		case 6: {
			GameCanvas2 game = instance;
			result = game.lastLevel == 2
					|| game.lastLevel == 1
					|| game.lastLevel == 4;
			break;
		}
		case 7: {
			GameCanvas2 game = instance;
			int start = TextBuilder.getIndexValue(game.levelA);
			int end = TextBuilder.getIndexValue(game.levelA + 1);
			result = game.levelB == end - start - 1;
			break;
		}
		case 8:
			result = instance.isBusy();
			break;
		case 9:
			result = instance.canExit;
			break;
		case 10:
			result = instance.cursor != 0;
			break;
		case 11:
			result = instance.bonusOn;
			break;
		case 12:
			result = false;
			break;
		case 13:
			result = true;
			break;
		case 14:
			result = instance.hasTrigger;
			break;
		case 15:
			result = instance.extraLife;
			break;
		case 16:
			result = instance.inputLocked;
			break;
		default:
			break;
		}

		// values above 127 negate the condition
		return value > 127 ? !result : result;
	}

	final Hero getFirstEntity() {
		return this.firstEntity;
	}

	private void resetEntities() {
		this.entitiesActive = false;
		Hero next;
		// next is read before reset, since reset may change the links.
		for (Hero entity = this.firstEntity; entity != null; entity = next) {
			next = entity.next();
			entity.reset();
		}
	}

	/**
	 * This loop only ends because remove() unlinks the entity and advances firstEntity.
	 */
	final void removeAllEntities() {
		while (this.firstEntity != null) {
			this.firstEntity.remove();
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
			for (Hero other = this.firstEntity; other != null; other = next) {
				next = other.next();
				if (other.canRemove()) {
					other.remove();
					break;
				}
			}
		}
		boolean added;
		if (this.nodeCount < 127) {
			while (this.nodeTable[this.nextNodeIndex] != null) {
				this.nextNodeIndex++;
				// The free slot search wraps at 127. It always ends because nodeCount < 127
				// guarantees a null slot.
				if (this.nextNodeIndex == 127) {
					this.nextNodeIndex = 0;
				}
			}
			this.nodeTable[this.nextNodeIndex] = entity;
			// Node ids are stored as -(index + 1), giving -1..-127. They stay negative so cellData
			// can tell an entity from a terrain value, which is never negative. entityById
			// reverses this mapping.
			entity.nodeId = (byte) -(this.nextNodeIndex + 1);
			this.nodeCount++;
			this.placeInGrid(entity);
			added = true;
		} else {
			added = false;
		}
		if (added) {
			this.insertSorted(entity, null, this.firstEntity);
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
			this.firstEntity = entity;
		}
	}

	final void unlinkEntity(Hero entity) {
		if (entity == this.firstEntity) {
			this.firstEntity = entity.next();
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
				? this.cellData[y * 110 + x] : (byte) 0;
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
		return packPos(toCellCenter(x), toCellCenter(y));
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
		if ((cell = this.cellData[y * 110 + x]) >= 0) {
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
			if ((cell = this.cellData[y * 110 + x]) < 0) {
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
		if ((cell = this.cellData[y * 110 + x]) < 0) {
			return this.entityById(cell).cellValue();
		}
		return cell;
	}

	private void setCell(int x, int y, byte value) {
		this.cellData[y * 110 + x] = value;
	}

	final Graphics getGraphics() {
		return this.graphics;
	}

	private void invalidateAll() {
		this.fullRedraw = true;
		this.needsRepaint = true;
	}

	private void markTileDirty(int x, int y) {
		if (this.isOutsideView(x, y)) {
			return;
		}
		// Dirty flags form an 11 x 15 grid indexed modulo the view size, so each visible tile has
		// exactly one entry. Tiles outside the view are not recorded here but always report dirty.
		this.dirtyTiles[y % 15 * 11 + x % 11] = true;
		this.needsRepaint = true;
	}

	final boolean isTileDirty(int x, int y) {
		if (this.fullRedraw) {
			return true;
		}
		if (this.isOutsideView(x, y)) {
			return true;
		}
		return this.dirtyTiles[y % 15 * 11 + x % 11];
	}

	private boolean isOutsideView(int x, int y) {
		if (y >= this.viewY && x >= this.viewX && y < this.viewY + 15
				&& x < this.viewX + 11) {
			return false;
		}
		return true;
	}

	private void enterModeState() {
		this.enterState(4 + this.modeOffset);
	}

	private void resetRound(boolean storeOption) {
		this.gameLoaded = false;
		this.lastLevel = 0;
		this.phase = 0;
		this.flipped = true;
		this.bonusOn = false;
		this.extraLife = false;
		for (int i = 0; i < 6; i++) {
			this.busyFlags[i] = false;
			this.lastValues[i] = Integer.MIN_VALUE;
		}
		if (storeOption) {
			instance.optionValue = this.optionEnabled ? 1 : 0;
		}
	}

	private void removeEffects() {
		for (int i = 0; i < 3; i++) {
			if (this.effects[i] != null && this.effects[i].active) {
				this.effects[i].remove();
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
		if (this.messageCount >= 15) {
			return;
		}
		this.msgTexts[this.messageCount] = text;
		this.msgKinds[this.messageCount] = kind;
		this.messageCount++;
	}

	final int slideOffset(int time) {
		return clamp(time * 93 / 300, 0, 93);
	}

	// slides the message in, holds it, then slides it out
	final int messageOffset() {
		if (this.messageCount > 0) {
			int time;
			if ((time = clamp(this.messageClock.elapsed() - this.messageStart,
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
		this.player = new Player2(instance);
	}

	/**
	 * The coordinate is truncated to a byte.
	 */
	final byte getPlayerX() {
		return (byte) this.player.x;
	}

	final byte getPlayerY() {
		return (byte) this.player.y;
	}

	boolean running;
	Image endImage;
	private boolean needsConnection;
	__Entry entry;
	static GameCanvas2 instance;
	public int[] counters = new int[72];
	private int optionValue = 1;
	private long lastStamp;
	byte[][] layers;
	byte[][] tileData;
	private byte[] mapBytes;
	private long startTime;
	private long pauseTime;
	private long lastFrameTime;
	private long nextFrameTime;
	int[][] levelData;
	int[] counts;
	private int[] ids;
	final ScrollingText[] scrollers;
	short[] lineLengths;
	private String[] levelNames;
	char marker;
	private int[] costs;
	private Thread[] workers;
	long[] flags;
	private int[] colBuffer;
	private ElapsedTimer clock2;
	int currentSlot;
	private int[] slots;
	private int[] queue;
	private int baseValue;
	private int limit2;
	int pending;
	boolean gameLock;
	private ScrollingText board;
	private boolean flagC;
	private boolean dirty;
	boolean flagE;
	private boolean locked;
	private int lastState;
	private int[] screenIds;
	boolean[] dirtyTiles;
	final int maxSlots;
	private Hero firstEntity;
	private boolean entitiesActive;
	// 110 x 80 map grid
	private byte[] cellData;
	private Hero[] nodeTable;
	private byte nextNodeIndex;
	private int nodeCount;
	Graphics graphics;
	int viewX;
	int viewY;
	boolean needsRepaint;
	boolean fullRedraw;
	StringBuffer textBuffer;
	boolean flipped;
	boolean gameLoaded;
	private byte phase;
	private boolean optionEnabled;
	private boolean canExit;
	private boolean suspended;
	Effects[] effects;
	int messageCount;
	int messageStart;
	final String[] msgTexts;
	final byte[] msgKinds;
	private boolean loaded;
	Player2 player;
	boolean hasTrigger;
	private boolean inTick;
	final byte[] stateBytes;
	int pendingScore;
	private boolean drawPending;
	final ElapsedTimer messageClock;
	private long[] timestamps;
	private int modeOffset;
	final ElapsedTimer clock;
	private boolean inputLocked;
	int pendingKey;
	long inputTime;
	Actor hud;
	int[] enemyType;
	boolean bonusOn;
	private boolean extraLife;
	private boolean[] busyFlags;
	int[] lastValues;
	public int cursor;
	byte lastLevel;
	int level;
	private boolean finished;
	private boolean bossDefeated;
	public int levelA;
	public int levelB;
	private byte[][] cellFlags;
	byte[] mapFlags;

}

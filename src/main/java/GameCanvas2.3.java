import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas2 implements Runnable {

	boolean inEndScreen;
	boolean active;
	Image endImage;
	private boolean finished2;
	private boolean paused;
	
	__Entry entry;
	
	static GameCanvas2 instance;
	
	protected GameScreen display;
	
	public final Object inputLock = new Object();
	
	public MidiPlayer screen;
	
     public String[] midiFiles = {
        	"/res000.mid",
        	"/res001.mid",
			"/res002.mid",
			"/res003.mid",
        	"/res004.mid",
        	"/res005.mid",
        	"/res006.mid",
        	"/res007.mid",
			"/res008.mid"
    };
	
	 public int[] midiLengths = { 1964, 324, 1239, 5547, 2876, 3442, 5329, 2220, 576 };
	
	private int difficulty = 1;
	
	protected final byte[] buffer;
	
	private long cursorPos;
	
	byte[][] tileData;
	int paletteCount;
	
	Image[] frameImages;
	
	byte[] frameNeeded;
	private byte[] mapFlags;
	
	private long inputState;
	
	private long inputReleased;
	
	private long frameStart;
	private long elapsed;
	private long pressedLatch;
	private long elapsed2;
	
	private int lastPressTime;
	private int lastReleaseTime;
	
	private int lastPressFrame;
	
	private int confirmKey;
	

	int[] counts;

	private int[] ids;
	
	private String[] levelNames;

	int frameCount3;

	private ElapsedTimer clock2;

	int currentSlot;

	private int baseValue;
	
	private int bitShift;

	private boolean dirty;

	private boolean locked;

	final int mapWidth;
	final int height;
	
	private byte cursorTile;

	boolean dirty4;
	
	boolean flipped;
	boolean gameLoaded;
	
	private byte cursorRow2;
	
	private boolean canExit;
	
	Player2 player;
	
	int[] codes;
	byte[] codeTypes;
	
	int tick;
	private boolean drawPending;

	int[] enemyX;
	public int frameCount;
	int[] enemyY;
	
	boolean bonusOn;
	private boolean extraLife;
	
	private boolean[] busyFlags;
	int[] lastValues;
	
	byte lastLevel;
	
	int level;
	int saveMoney;
	int comboCount;
	
	int lastTick;
	
	int[] counters;
	byte unitCount;
	byte[] cellFlags;
	byte[] cellValues;
	int[] ages;
	
	private int lastActionTime;
	
	byte attemptCount;
	
	private long cameraTick;
	
	/**
	 * Only one direction is reported, in the priority order of the checks, so diagonals collapse
	 * to the first direction that matches.
	 */
	final int getDpadMask() {
		int dir = 0;
		if (isInputBitSet(1)) dir = 1; // up
		else if (isInputBitSet(6)) dir = 4;
		else if (isInputBitSet(2)) dir = 8; // left
		else if (isInputBitSet(5)) dir = 2;
		return dir;
	}
	
	final int readDpadMask() {
		int mask = 0;
		if (isInputBitSet(1)) mask = 1;
		else if (isInputBitSet(6)) mask = 4;
		else if (isInputBitSet(2)) mask = 8;
		else if (isInputBitSet(5)) mask = 2;
		return mask;
	}
	
	// negative key codes are tracked in a separate mask
	final boolean isKeyHeld(int key) {
		if (key >= 0) {
			if ((frameStart & 1L << key) > 0L)
				return true;
			return false;
		}
		if ((elapsed & 1L << -key) > 0L)
			return true;
		return false;
	}
	
	final boolean isInputBitSet(int bit) {
		if ((inputState & 1L << bit) > 0L)
			return true;
		return false;
	}
	
	final void clearInputState() {
		inputState = 0;
	}
	
	final void clearHeldKeys() {
		frameStart = 0;
		elapsed = 0;
	}
	
	/**
	 * Returns the press time negated when the same key was pressed last and either it has since
	 * been released or under 800 ms have passed. For example, a press at 5000 checked at 5300
	 * gives -5000. The sign marks a repeat of the last key.
	 */
	final int getHoldDelay(int key, int reserved) {
		int currentTime = clock2.getElapsed();
		int lastPress = lastPressTime;
		int lastRelease = lastReleaseTime;
		if (key == lastPress && (lastPress < lastRelease || currentTime - lastPress < 800))
			return -lastPress;
		return lastPress;
	}
	
	/**
	 * Applies releases deferred by onKeyReleased. Each state mask loses the latched bits, and the
	 * latch is then emptied, so a deferred release takes effect only once.
	 */
	final void releaseKeyLatches() {
		inputState &= ~ inputReleased;
		inputReleased = 0;
		frameStart &= ~ pressedLatch;
		pressedLatch = 0;
		elapsed &= ~ elapsed2;
		elapsed2 = 0;
	}
	
	final void onKeyPressed(final int keyCode) {
		final int key = mapKey(keyCode);
		final int action = this.mapKeyToGameAction(key);
		// On the end screen and in the active state, the two soft keys are consumed here and never
		// reach the held-key masks.
		if (this.inEndScreen) {
			if (key == 1024) {
				this.finished2 = true;
				this.paused = true;
				return;
			}
			if (key == 1025) {
				this.inEndScreen = false;
				this.endImage = null;
				this.markDirty(true);
				return;
			}
			return;
		} else if (this.active) {
			if (key == 1024) {
				this.finished2 = true;
				this.paused = true;
				return;
			}
			if (key == 1025) {
				this.finished2 = false;
				this.paused = true;
				return;
			}
			return;
		} else if (this.currentSlot == 32 && this.getCurrentValue() == 2 && (action == 8 || key == 1024)) {
			this.inEndScreen = true;
			try {
				this.endImage = Image.createImage("/last.png");
			}
			catch (Exception ex) { }
			return;
		} else
			synchronized (this.inputLock) {
			this.lastPressFrame = this.frameCount3;
			
			if (key == 0)
				return;
			
			this.lastPressTime = this.clock2.getElapsed();
			
			// Setting the held bit also cancels any pending latched release of the same key, so a
			// quick re-press is not dropped by the next releaseKeyLatches.
			if (key >= 0 && key <= 63) {
				this.frameStart |= 1L << key;
				this.pressedLatch &= ~ (1L << key);
			} else if (key < 0 && key >= -63) {
				this.elapsed |= 1L << -key;
				this.elapsed2 &= ~ (1L << -key);
			}
			
			boolean handled = false;
			final int pressedKey = key;
			final GameCanvas2 target = instance;
			if (target.isPaused()) {
				if (pressedKey == 1024 || pressedKey == target.confirmKey || pressedKey == '5') {
					final int lastTrack = MidiPlayer.lastTrack;
					MidiPlayer.currentTrack = -1;
					// Music resumes on unpause only outside the listed slots, and only when
					// difficulty is non-zero. The last track is read before currentTrack is reset
					// to -1.
					if (target.currentSlot != 31 && target.currentSlot != 55 && target.currentSlot != 54 && target.currentSlot != 16 && target.currentSlot != 10 && target.currentSlot != 1 && target.currentSlot != 3 && target.currentSlot != 11 && target.currentSlot != 41 && target.currentSlot != 7 && target.currentSlot != 67 && target.currentSlot != 45 && target.currentSlot != 46 && target.currentSlot != 29 && target.currentSlot != 40 && target.currentSlot != 23 && target.currentSlot != 24 && target.currentSlot != 26 && target.currentSlot != 34 && target.currentSlot != 35 && target.currentSlot != 36 && target.currentSlot != 27 && target.currentSlot != 28 && target.currentSlot != 25 && target.difficulty != 0) {
						MidiPlayer.playTrack(lastTrack);
					}
					GameEngine.canvas.currentSlot = target.getElapsedTime();
					target.resumeGame();
					target.markDirty(true);
				}
				handled = true;
			} else if (pressedKey == 1024) {
				if (!target.fireKeyIfBound(0)) {
					target.fireKeyIfBound(5);
				}
				handled = true;
			} else if (pressedKey == 1025) {
				if (!target.fireKeyIfBound(1)) {
					target.fireKeyIfBound(3);
				}
				handled = true;
			} else if (pressedKey == 0) {
				target.fireKeyIfBound(3);
				handled = true;
			}
			if (!handled) {
				
				if (action != 0) {
					this.inputState |= 1L << action;
					this.inputReleased &= ~ (1L << action);
				}
				
				// A stored key that fires ends handling, so it takes precedence over the cursor
				// overlay and normal key dispatch.
				if (this.fireStoredKey()) {
					return;
				}
				
				boolean handledOverlay = false;
				if (this.baseValue != 0) {
					final int value1 = this.getCurrentValue();
		            int newValue = value1;
		            final GameCanvas2 self = this;
		            switch (self.currentSlot) {
		                case 32:
		                case 27:
		                case 13:
		                case 10:
		                case 8: {
		                    newValue = self.advanceCursor(self.getCurrentValue(), self.baseValue, true);
		                    break;
		                }
		            }
		            if (newValue != value1) {
		                self.setCurrentValue(newValue);
		                handledOverlay = true;
		            }
		        }
				
				if (handledOverlay) return;
				
				// Action 8 first tries binding 5 and action -8 tries binding 4. Otherwise the
				// negated action is pressed. Key 39 is the fallback when none of these handle it.
				if (action != 0 && ((action == 8 && fireIfPresent(5)) || (action == -8 && fireIfPresent(4)) || pressKey(-action))) return;
				
				pressKey(39);
			} else {
				return;
			}
		}
	}
	
	final void onKeyReleased(final int keyCode) {
		final int key = mapKey(keyCode);
		
		synchronized (this.inputLock) {
			if (key == 0) return;
			
			this.lastReleaseTime = this.clock2.getElapsed();
			
			// A release in the same frame as its press is deferred to a latch so the press stays
			// visible for at least one frame. releaseKeyLatches later clears the latched bits.
			if (this.frameCount3 > this.lastPressFrame) {
				if (key >= 0 && key <= 63) {
					this.frameStart &= ~ (1L << key);
				} else if (key < 0 && key >= -63) {
					this.elapsed &= ~ (1L << -key);
				}
			} else if (key >= 0 && key <= 63) {
				this.pressedLatch |= 1L << key;
			} else if (key < 0 && key >= -63) {
				this.elapsed2 |= 1L << -key;
			}
			
			int action;
			if ((action = this.mapKeyToGameAction(key)) != 0) {
				if (this.frameCount3 > this.lastPressFrame) {
					this.inputState &= ~ (1L << action);
				} else {
					this.inputReleased |= 1L << action;
				}
			}
		}
	}
			
			
	/**
	 * Moves the value by one direction step, wrapping within 0..count-1. With count 5, value 4
	 * plus 1 becomes 0, and value 0 minus 1 becomes 4. The wrap flag is fixed at 1, so the
	 * clamping branches never run.
	 */
	private int advanceCursor(int value, final int count, final boolean wrap) {
		final int directionDelta = directionDelta(this.getDpadMask());
		int wrapFlag = 1;
		int left = count;
		int result = value;
		if(directionDelta != 0) {
			result += directionDelta;
			--left;
			if (result < 0) {
				result = wrapFlag != 0 ? left : 0;
			}
			if (result > left) {
				result = wrapFlag != 0 ? 0 : left;
			}
			// Clearing the game action bits makes one key press move the cursor only one step.
			this.inputState = 0;
		}
		return result;
	}
	
	/**
	 * Key 0 maps to action 8. The soft key codes 1024 and 1025 map to 0, so they never set a game
	 * action bit.
	 */
	private int mapKeyToGameAction(int key) {
		if (key == 0)
			return 8;
		if (key == 1024)
			return 0;
		if (key == 1025)
			return 0;
		return ((Canvas) display).getGameAction(key);
	}
	
	/**
	 * Reads record 1 into buffer. The byte layout must match saveGameData exactly, field for
	 * field. A missing or empty store, or any exception, goes to handleCheat.
	 */
	final void loadGameData(String name) {
		try {
			RecordStore rec;
			if ((rec = RecordStore.openRecordStore(name, false)) == null) {
				instance.handleCheat(name);
				return;
			}
			if (rec.getNumRecords() == 0) {
				instance.handleCheat(name);
				return;
			}
			
			rec.getRecord(1, this.buffer, 0);
			
			final GameCanvas2 self = instance;
			
			final byte[] data = this.buffer;
			
			// The gamedata layout is 7 single bytes, then 6 pairs of a flag byte and a 4-byte int,
			// 37 bytes in all.
			if (name.equals("gamedata")) {
				int pos = 0;
				self.lastLevel = data[pos++];
				self.cursorRow2 = data[pos++];
				instance.difficulty = data[pos++];
				self.gameLoaded = data[pos++] != 0;
				self.flipped = data[pos++] != 0;
				self.bonusOn = data[pos++] != 0;
				self.extraLife = data[pos++] != 0;
				for (int i = 0; i < 6; ++i) {
					self.busyFlags[i] = data[pos++] != 0;
					// Ints are stored little-endian, lowest byte first. Masking each shifted byte
					// stops sign extension from spreading into higher bytes.
					self.lastValues[i] = ((data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00) | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000));
				}
			} else if (name.equals("emmagf")) {
				int pos = 0;
				self.level = data[pos++];
				self.saveMoney = ((data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00) | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000));
				self.comboCount = ((data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00) | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000));
				// The save holds the ticks elapsed since lastTick, not lastTick itself. The value
				// is rebased on the current tick. For example, a saved 100 with tick 50 gives
				// lastTick -50.
				self.lastTick = self.tick - ((data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00) | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000));
				for (int i = 0; i < 7; ++i) {
					self.counters[i] = ((data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00) | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000));
				}
				// saved player state follows only when the flag byte is set
                if (data[pos++] != 0) {
                	final int kind = (data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00) | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000);
                    final int posX = (data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00) | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000);
                    final int posY = (data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00) | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000);
                    final int stateHigh = (data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00) | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000);
                    final int stateLow = (data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00) | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000);
                    self.player.spawn(kind, kind, 0, 0, posX, posY, 0, 0);
                    // The 64-bit state was saved as its high and low 32-bit halves, and makeLong
                    // joins them back in that order.
                    self.player.setState(makeLong(stateHigh, stateLow));
                    self.player.savedState = ((Hero) self.player).state;
                    self.player.refresh();
                    // Tiles are refreshed in a 7x7 window around the player, clamped to columns
                    // 0..109 and rows 0..79.
                    final int minX = clampMin(0, self.player.tileX - 3);
                    final int maxX = clampMax(109, self.player.tileX + 3);
                    final int minY = clampMin(0, self.player.tileY - 3);
                    final int maxY = clampMax(79, self.player.tileY + 3);
                    for (int x = minX; x <= maxX; ++x) {
                        for (int y = minY; y <= maxY; ++y) {
                            byte baseTileAt;
                            if ((baseTileAt = self.baseTileAt(x, y)) >= 1 && baseTileAt <= 11) {
                                self.applyTile(baseTileAt, x, y, 0L, false, false);
                            }
                            else if (baseTileAt >= 71 && baseTileAt <= 78) {
                                // OR with 0xFFFFFF80 sets the top bit of the tile byte. The tile
                                // at the step target is marked the same way.
                                self.setTile(x, y, (byte) (baseTileAt | 0xFFFFFF80));
                                final int nextX = stepX(baseTileAt, x);
                                final int nextY = stepY(baseTileAt, y);
                                self.setTile(nextX, nextY, (byte) (self.baseTileAt(nextX, nextY) | 0xFFFFFF80));
                            }
                        }
                    }
                    // Resetting cameraTick before updateCamera makes the camera update start from
                    // tick 0.
                    self.cameraTick = 0L;
                    self.updateCamera();
                    self.refreshView();
                }
                self.unitCount = data[pos++];
                self.attemptCount = data[pos++];
                for (int i = 0; i < 5; ++i) {
                    self.cellFlags[i] = data[pos++];
                    self.cellValues[i] = data[pos++];
                    self.ages[i] = ((data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00) | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000));
                }
                // Cell counters are rebuilt from the loaded cell arrays, and lastActionTime is
                // restarted from 0.
                self.resetCellCounters();
                self.lastActionTime = 0;
            }
			rec.closeRecordStore();
		} catch (final Exception ex) {
			instance.handleCheat(name);
		}
	}
	
	/**
	 * Writes the same layout loadGameData reads, into buffer, which must hold at least 94 bytes.
	 * Any exception is swallowed, so a failed save leaves no trace.
	 */
	final void saveGameData(String name) {
		try {
            int length = 0;
            final GameCanvas2 gameCanvas = instance;
            final byte[] array = this.buffer;
            if (name.equals("gamedata")) {
            	int pos = 0;
                array[pos++] = gameCanvas.lastLevel;
                array[pos++] = gameCanvas.cursorRow2;
                array[pos++] = (byte)instance.difficulty;
                array[pos++] = (byte)(gameCanvas.gameLoaded ? 1 : 0);
                array[pos++] = (byte)(gameCanvas.flipped ? 1 : 0);
                array[pos++] = (byte)(gameCanvas.bonusOn ? 1 : 0);
                array[pos++] = (byte)(gameCanvas.extraLife ? 1 : 0);
                for (int i = 0; i < 6; ++i) {
                    array[pos++] = (byte)(gameCanvas.busyFlags[i] ? 1 : 0);
                    pos = writeInt(array, pos, gameCanvas.lastValues[i]);
                }
                length = pos;
            }
            else if (name.equals("emmagf")) {
            	int pos = 0;
                array[pos++] = (byte)gameCanvas.level;
                // Nested writeInt calls write saveMoney, then comboCount, then the elapsed ticks,
                // in that order.
                pos = writeInt(array, writeInt(array, writeInt(array, pos, gameCanvas.saveMoney), gameCanvas.comboCount), gameCanvas.tick - gameCanvas.lastTick);
                for (int i = 0; i < 7; ++i) {
                    pos = writeInt(array, pos, gameCanvas.counters[i]);
                }
                // The player block is written only when the player is in use, matching the flag
                // the loader checks.
                array[pos++] = (byte)(gameCanvas.player.inUse ? 1 : 0);
                if (gameCanvas.player.inUse) {
                    pos = writeInt(array, pos, gameCanvas.player.kind);
                    pos = writeInt(array, pos, gameCanvas.player.posX);
                    pos = writeInt(array, pos, gameCanvas.player.posY);
                    pos = writeInt(array, pos, (int)(((Hero)gameCanvas.player).state >> 32));
                    pos = writeInt(array, pos, (int)((Hero)gameCanvas.player).state);
                }
				array[pos++] = gameCanvas.unitCount;
                array[pos++] = gameCanvas.attemptCount;
                for (int i = 0; i < 5; ++i) {
					array[pos++] = gameCanvas.cellFlags[i];
                    array[pos++] = gameCanvas.cellValues[i];
                    pos = writeInt(array, pos, gameCanvas.ages[i]);
                }
                length = pos;
            }
            // The first save adds the record, which becomes record 1. Later saves overwrite record
            // 1, the only record the loader reads.
            final RecordStore open = RecordStore.openRecordStore(name, true);
            if (open.getNumRecords() == 0) {
				open.addRecord(this.buffer, 0, length);
            }
			else {
				open.setRecord(1, this.buffer, 0, length);
            }
            open.closeRecordStore();
        }
        catch (final Exception ex) { }
	}
	
}

import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 implements Runnable {
    boolean inEndScreen;
    boolean active;
    Image endImage;
    private boolean paused;
    __Entry entry;
    static GameCanvas2 instance;
    int frameBudgetMs = 100;
    protected GameScreen display;
    public final Object inputLock = new Object();
    public MidiPlayer screen;
    public int[] slotData = new int[72];
    private int difficulty = 1;
    private DataInputStream input;
    private boolean waiting;
    private boolean inTick;
    Image[] frameImages;
    int frameTotal;
    private boolean chunkPending;
    Font[] fonts;
    private long inputState;
    private long frameStart;
    private long elapsed;
    private int lastPressTime;
    private int lastReleaseTime;
    int[] keyCodes;
    private int[] keyMap;
    private String[] levelNames;
    private Thread[] workers;
    int frameCount;
    volatile int state;
    private int[] colBuffer;
    private ElapsedTimer clock2;
    int currentSlot;
    private int nextState;
    private int[] slots;
    private int timeStart;
    private int limit2;
    int pending;
    boolean dirty2;
    boolean dirty3;
    private ScrollingText board;
    private int rowHeight;
    private int bitShift;
    private boolean leaveActionDone;
    private boolean screenReady;
    boolean transitionDone;
    private boolean locked;
    // Screen that was shown before each screen, for going back
    private int[] ids;
    final int width;
    final int height;
    final int mapWidth;
    final int mapHeight;
    final long seed;
    final int[] constants;
    private byte[] cellData;
    boolean gameLoaded;
    StringBuffer buffer2;
    boolean fullRedraw;
    boolean hasTrigger;
    private byte cursorRow2;
    private boolean paused2;
    private boolean locked2;
    private boolean canExit;
    final String[] labels;
    private boolean drawing;
    boolean selectionFixed;
    int[] counts;
    byte[] codeTypes;
    Effects[] effectList;
    char[] charBuffer;
    int selectedIndex;
    int spent;
    int[] enemyX;
    int[] enemyY;
    boolean bonusOn;
    int[] prices;
    int level;
    int saveMoney;
    int[] lastValues;

    /**
     * Thread body shared by all workers; the slot index in workers (0-3) that holds the calling
     * thread picks the job, and a thread found in no slot returns at once.
     */
    public final void run() {
        int thread = -1;
        synchronized (workers) {
            Thread me = Thread.currentThread();
            for (int i = 0; i < 4; i++) {
                if (workers[i] == me) {
                    thread = i;
                    break;
                }
            }
            if (thread == -1) {
                return;
            }
        }

        try {
            switch(thread) {
                // Loading screen: initialise resources, then show the menu
                case 2:
                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {}
                    GameInit.loadFonts();
                    GameInit.loadOutfits();
                    GameInit.attachSlot(new ScrollingText(0), 0, 2533785906053275L, 1, 0, 12);
                    GameInit.attachSlot(createFont(), 1, 18859931552251933L, 1, 1, -128);
                    GameInit.attachSlot(new ScrollingText(2), 2, 18859931552251933L, 1, 1, 12);
                    GameInit.attachSlot(createFont(), 3, 23926481130684445L, 1, 1, -128);

                    // Keep the loading screen up for at least 3 seconds
                    int wait = 3000 - getElapsedTime();
                    // Waits shorter than 100 ms are skipped; a negative value here would make
                    // Thread.sleep throw.
                    if (wait >= 100) {
                        try {
                            Thread.sleep(wait);
                        } catch (Exception e) {}
                    }
                    // Key presses run under inputLock so they do not interleave with input
                    // handling on other threads.
                    synchronized (inputLock) {
                        pressKey(48);
                    }
                    break;
                // Frame loop
                case 3:
                    // The loop runs until workers[3] no longer holds this thread, so
                    // clearThread(3) or a new startThread(3) ends it without interrupting it.
                    while (!isThreadRetired(3)) {
                        try {
                            // While paused the try block falls through to the break below, so the
                            // frame loop exits instead of spinning.
                            if (!paused) {
                                long start = System.currentTimeMillis();
                                frameCount++;
                                // Measured right after start, so dt covers only the counter
                                // increment, not drawFrame.
                                int dt = (int)(System.currentTimeMillis() - start);
                                display.drawFrame();
                                // Sleep for what remains of the frame budget, passed through
                                // clampDelay with 10 as its first argument; with the default 100
                                // ms budget and dt of 0 the remaining time is 100.
                                int delay = clampDelay(10, frameBudgetMs - dt);
                                try {
                                    Thread.sleep(delay);
                                    continue;
                                } catch (Exception e) {
                                    continue;
                                }
                            }
                        }
                        catch (Throwable t) {
                            t.printStackTrace();
                            continue;
                        }
                        break;
                    }
                    if (paused) {
                        quitGame();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}

        // A thread frees only the slot that still holds it, so a replacement started in the same
        // slot is not cleared.
        synchronized (workers) {
            if (!isThreadRetired(thread)) {
                clearThread(thread);
            }
        }
    }

    /**
     * True when slot i holds some other thread or none, which is how a worker learns it has been
     * replaced or stopped.
     */
    private boolean isThreadRetired(int i) {
        boolean retired;
        synchronized (workers) {
            retired = workers[i] != Thread.currentThread();
        }
        return retired;
    }

    private void clearThread(int i) {
        synchronized (workers) {
            workers[i] = null;
        }
    }

    /**
     * Publishes the thread in its slot before starting it, so run() finds its own index when it
     * looks itself up.
     */
    private void startThread(int i) {
        Thread t = new Thread(instance);
        t.setPriority(Thread.MIN_PRIORITY);
        synchronized (workers) {
            workers[i] = t;
        }
        t.start();
    }

    final void resetTimers() {
        GameInit.initFlags();
    }

    final void saveGame() {
        if (this.difficulty != 0 && this.screen != null) {
            MidiPlayer.play(MidiPlayer.current);
        }
        // Outside the end screen a resume only records progress and redraws; otherwise music is
        // replayed and the whole screen is marked for redraw.
        if (!this.inEndScreen && !this.active) {
            Hud.instance.progress = getElapsedTime();
            synchronized (this.inputLock) {
                if (display != null) {
                    display.drawFrame();
                }
            }
            return;
        }
        if (this.difficulty != 0) {
            MidiPlayer.replay(MidiPlayer.current);
        }
        markDirty(true);
    }

    final void suspendGame() {
        MidiPlayer.stopAll();
        if (!this.inEndScreen && !this.active) {
            synchronized (inputLock) {
                pauseGame();
            }
        }
    }

    /**
     * state 1 is running, 2 is paused.
     */
    final boolean isPaused() {
        return state == 2;
    }

    /**
     * Held keys and input bits are cleared so a key held across the pause does not fire on return;
     * the frame thread is restarted only when leaving the paused state.
     */
    final void resumeGame() {
        inputState = 0L;
        clearHeldKeys();
        if (state == 2) {
            state = 1;
            clock2.resume();
            instance.startThread(3);
            markDirty(true);
            display.drawFrame();
        }
    }

    /**
     * Clearing slot 3 makes the frame thread see itself retired and leave its loop.
     */
    final void pauseGame() {
        if (state == 1) {
            state = 2;
            inputState = 0L;
            clearHeldKeys();
            markDirty(true);
            clock2.pause();
            instance.clearThread(3);
        }
    }

    final int getClockTime() {
        return clock2.getElapsed();
    }

    // Time spent on the current screen, scaled against its time limit
    final int getElapsedTime() {
        return progressOf(clock2.getElapsed() - timeStart, limit2 - timeStart);
    }

    final int getScreenId() {
        return currentSlot;
    }

    /**
     * -128 marks an unbound slot; the left soft key falls back from slot 0 to slot 5, and null
     * means no label.
     */
    final String getLeftSoftLabel() {
        int key = slots[0];
        if (key == -128) {
            key = slots[5];
        }
        if (key == -128) {
            return null;
        }
        // Key values are offset by 3 into the shared text table.
        return UiStrings.texts[key + 3];
    }

    /**
     * The right soft key falls back from slot 1 to slot 3.
     */
    final String getRightSoftLabel() {
        int key = slots[1];
        if (key == -128) {
            key = slots[3];
        }
        if (key == -128) {
            return null;
        }
        return UiStrings.texts[key + 3];
    }

    private boolean fireKeyIfBound(int key) {
        int state = slots[key];
        if (state == -128) {
            return false;
        }
        pressKey(state);
        return true;
    }

    private int getColumn() {
        return colBuffer[currentSlot];
    }

    private void setColumn(int value) {
        colBuffer[currentSlot] = value;
        markDirty(false);
    }

    /**
     * dirty3 is sticky: a later call with false never clears a pending full request.
     */
    final void markDirty(boolean requests) {
        dirty2 = true;
        dirty3 = dirty3 || requests;
    }

    final boolean needsRepaint() {
        // Screens with a nonzero animation byte, and the paused state, always repaint.
        int animated = (tileAt(0, currentSlot, 1) & 0xff) != 0 ? 1 : 0;
        if (!dirty2 && animated == 0 && !isPaused()) {
            return false;
        }
        return true;
    }

    final void tickClock() {
        clock2.tick();
    }

    /**
     * When not shown as a dialog, the old screen is recorded in ids as the one to go back to;
     * locked is held for the whole switch.
     */
    final void switchScreen(int newSlot, boolean showInDialog) {
        int oldSlot = this.currentSlot;
        if (!showInDialog) {
            this.ids[newSlot] = oldSlot;
        }
        this.locked = true;
        int info = tileAt(0, this.currentSlot, 0);
        // Leave actions of the current screen
        if (!this.leaveActionDone) {
            runCommand(info >>> 24);
            this.leaveActionDone = true;
        }
        runCommand(info >> 8 & 0xff);
        if (this.board != null) {
            ScrollingText.dispose();
        }
        this.board = null;
        this.rowHeight = 0;
        this.bitShift = 0;
        resetScreenState();
        this.lastPressTime = 0;
        this.lastReleaseTime = 0;
        // Slot 37 is entered as slot 31 after entering the active session, and slot 34 as slot 36
        // with the end image loaded; a failed image load leaves endImage as it was.
        if (newSlot == 37) {
            newSlot = 31;
            enter(Session.active.entry);
        }
        if (newSlot == 34) {
            newSlot = 36;
            this.active = true;
            try {
                this.endImage = Image.createImage("/last.png");
            } catch (Exception e) {}
        }
        // Per-screen flags are reset only after the leave actions, so those actions still see the
        // old screen state.
        this.currentSlot = newSlot;
        this.leaveActionDone = false;
        this.transitionDone = false;
        this.screenReady = false;
        // Enter action of the new screen
        runCommand(tileAt(0, this.currentSlot, 0) >> 16 & 0xff);
        int kind;
        // Kind 1 screens show scrolling text, kind 2 screens show a row list.
        if ((kind = tileAt(0, this.currentSlot, 2) & 0xff) == 1) {
            ScrollingText text = newBoard();
            int textId = tileAt(0, this.currentSlot, 2) >> 16 & 0xff;
            String s;
            // Text id 0 means the text is built per screen from game state; other ids index the
            // fixed texts from 59 on.
            if (textId == 0) {
                // Text built from the game state
                switch (instance.currentSlot) {
                    case 3:
                        {
                            int id;
                            if (Texts.mode == 0) {
                                id = 53;
                            } else {
                                id = 51;
                            }
                            s = text(id);
                            break;
                        }
                    case 4:
                        s = Texts.scoreText();
                        break;
                    case 5:
                        s = Texts.statusText();
                        break;
                    case 7:
                        if (instance.selectionFixed) {
                            s = text(101 + instance.selectedIndex);
                            break;
                        }
                        Texts.setTemplate(text(99));
                        Texts.fill(instance.buffer2, 0, Texts.number(instance.prices[instance.selectedIndex]));
                        s = instance.buffer2.toString();
                        break;
                    case 18:
                        Texts.setTemplate(text(92 + instance.level));
                        Texts.fill(instance.buffer2, 1, text(109));
                        Texts.fill(instance.buffer2, 0, Texts.number(instance.amountAt(instance.level)));
                        s = instance.buffer2.toString();
                        break;
                    case 19:
                        s = Texts.statusText();
                        break;
                    case 21:
                        s = Texts.statusText();
                        break;
                    case 23:
                        {
                            Texts.setTemplate(text(110));
                            int amount = instance.amountAt(instance.level);
                            Texts.fill(instance.buffer2, 0, Texts.number(amount));
                            Texts.fill(instance.buffer2, 1, Texts.number(instance.saveMoney));
                            Texts.fill(instance.buffer2, 2, Texts.number(instance.saveMoney - amount));
                            int rate = rateFor(instance.lastValues, instance.level - 1, instance.saveMoney);
                            Texts.fill(instance.buffer2, 4, Texts.number(rate));
                            Texts.fill(instance.buffer2, 5, "");
                            s = instance.buffer2.toString();
                            break;
                        }
                    case 24:
                        {
                            int rate = rateFor(instance.lastValues, 6, 0);
                            int total = 0;
                            for (int i = 0; i < 7; i++) {
                                total += instance.amountAt(i);
                            }
                            int index = 0;
                            Texts.setTemplate(text(114));
                            // index counts the placeholders already filled; the loop below blanks
                            // the rest up to 4, so the optional bonus line is left empty when
                            // bonusOn is set.
                            index++;
                            Texts.fill(instance.buffer2, 0, Texts.number(total));
                            index++;
                            Texts.fill(instance.buffer2, 1, Texts.number(rate));
                            if (!instance.bonusOn) {
                                index++;
                                Texts.fill(instance.buffer2, 2, new StringBuffer().append("||").append(text(116)).toString());
                            }
                            for (; index <= 4; index++) {
                                Texts.fill(instance.buffer2, index, "");
                            }
                            s = instance.buffer2.toString();
                            break;
                        }
                    case 29:
                        {
                            Texts.setTemplate(text(108));
                            // formatNumber writes right-aligned into charBuffer and returns the
                            // first used index; 11 is the end of the digits, so 11 - start is
                            // their count.
                            int start = instance.formatNumber(instance.saveMoney - instance.spent, instance.charBuffer, false);
                            Texts.fill(instance.buffer2, 0, String.valueOf(instance.charBuffer, start, 11 - start));
                            start = instance.formatNumber(instance.spent, instance.charBuffer, false);
                            Texts.fill(instance.buffer2, 1, String.valueOf(instance.charBuffer, start, 11 - start));
                            start = instance.formatNumber(instance.saveMoney, instance.charBuffer, false);
                            Texts.fill(instance.buffer2, 2, String.valueOf(instance.charBuffer, start, 11 - start));
                            start = instance.formatNumber(instance.amountAt(instance.level), instance.charBuffer, false);
                            Texts.fill(instance.buffer2, 3, String.valueOf(instance.charBuffer, start, 11 - start));
                            start = instance.formatNumber(instance.saveMoney - instance.tileAt(21, instance.level, 7), instance.charBuffer, false);
                            Texts.fill(instance.buffer2, 4, String.valueOf(instance.charBuffer, start, 11 - start));
                            s = instance.buffer2.toString();
                            break;
                        }
                    case 42:
                        s = Texts.infoText();
                        break;
                    case 43:
                        s = Texts.infoText();
                        break;
                    case 45:
                        s = text(54 + (instance.selectionFixed ? instance.selectedIndex : Texts.choice));
                        break;
                    case 50:
                        s = Texts.summaryText();
                        break;
                    case 58:
                        s = text(51 + Texts.option);
                        break;
                    case 60:
                        {
                            Texts.setTemplate(text(77));
                            String result = instance.buffer2.toString();
                            int capacity = instance.buffer2.capacity();
                            // Drop a buffer that has grown too large
                            if (capacity > 100) {
                                instance.buffer2 = new StringBuffer(100);
                            }
                            s = result;
                            break;
                        }
                    default:
                        s = null;
                        break;
                }
            } else {
                s = text(textId + 59);
            }
            text.setText(s);
            this.board = text;
        } else if (kind == 2) {
            this.rowHeight = rowCount();
            this.bitShift = selectedRow();
            // Keeps the restored selection inside the current row count.
            if (this.bitShift >= this.rowHeight) {
                this.bitShift = this.rowHeight - 1;
                selectRow(this.bitShift);
            }
        }
        applyEffects();
        // The time limit window starts at entry; when flag 38 fails its check, limit2 is kept from
        // the previous screen.
        this.clock2.updateElapsed();
        this.timeStart = this.clock2.getElapsed();
        if (checkCondition(lookupFlag(38) & 0xff)) {
            int timeLimit;
            if ((timeLimit = tileAt(0, this.currentSlot, 1) >>> 16) > 0) {
                this.limit2 = this.timeStart + timeLimit;
            } else {
                this.limit2 = Integer.MAX_VALUE;
            }
        }
        this.locked = false;
        // Only a change to a different screen requests a full redraw.
        markDirty(oldSlot != newSlot);
    }

    private boolean fireIfPresent(int key) {
        if (slots[key] != -128) {
            fireKeyIfBound(key);
            clearHeldKeys();
            return true;
        }
        return false;
    }

    final boolean fireStoredKey() {
        if (nextState != -1) {
            return pressKey(nextState);
        }
        return false;
    }

    /**
     * Any key press clears the stored key and advances the list cursor when the screen has rows.
     */
    private boolean pressKey(int i) {
        nextState = -1;
        if (rowHeight > 0) {
            int column = bitShift;
            bitShift = advanceCursor(bitShift, rowHeight, true);
            if (bitShift != column) {
                markDirty(false);
                selectRow(bitShift);
            }
        }
        // A key equal to the board's alpha value pages the text instead of acting as a command.
        if (board != null && board.getAlpha() == i) {
            board.step();
            updateStatus();
            return true;
        }
        int slot = currentSlot;
        int flags;
        if (!checkCondition((flags = lookupFlag(i)) & 0xff)) {
            return false;
        }
        runCommand(flags >> 8 & 0xff);
        // The key's action runs only when its command did not already switch screens.
        if (slot == currentSlot) {
            return runAction(flags >> 16);
        }
        return false;
    }
}

/**
 * Implements a family of game objects that share one class. The `kind` value (9 to 20) picks each
 * object's behaviour, and `subtype` holds its current phase. Static factories create each kind,
 * and update runs one tick of that kind's phase machine. Timed phases compare roundTick with
 * stateStartTick, which setState resets on every phase change. canCollideWith, interactWith,
 * bumpFrom and releaseFrom handle contacts between actors. render, renderShadow and getPriority
 * draw the actors and order them. Static fields hold state shared by all actors: a two-bit state
 * per grid cell in occupancy, selectedSlot for the selector or platform, cursorCount with
 * usedVariants for cursors, and pendingPush. pendingPush is raised during update and cleared by
 * render.
 */
final class Actor extends Hero
{
    /**
     * Set from the sign of the start velocity's vertical part, true when it is positive. It is
     * passed to isSelected and drawMarker for kind 11. It is only assigned at creation, so later
     * velocity changes do not update it.
     */
    private boolean movingDown;
    /**
     * Width and height returned for kind 14.
     */
    private static int bounceSpriteFrame = 12288;
    /**
     * Collision size returned for the kind 9 selector.
     */
    private static int selectorRadius = 16384;
    /**
     * Its effect depends on kind. A kind 11 marker skips its next move and clears it. A kind 10
     * unit in phase 3 loses time only on odd ticks. A kind 17 arrow holds a collected cursor while
     * it is set. Kind 18 rings start with it set.
     */
    private boolean idle = false;
    /** Grid cell for kinds 10 and 16; last processed tick for kinds 11 and 17. */
    private int lastCell = -1;
    /**
     * Width for kind 13 and for any kind without its own width case; also the height of kind 13.
     */
    private static int moverExtent;
    /**
     * Width and height of the kind 12 platform.
     */
    private static int platformExtent;
    /**
     * Bit mask tested against a kind 18 ring's one-bit variant (1, 2 or 4). A ring updates and has
     * a nonzero size only while its bit is present.
     */
    static byte slotMask;
    /**
     * Latched by the fire key while the selector is on a state 2 cell, and cleared by any left or
     * right move. While it stays set, the selector keeps raising pushes.
     */
    private static boolean fireHeld;
    /**
     * Heading from a kind 10 unit to its reserved cell, computed on the first phase 1 tick. Zero
     * means it has not been computed yet.
     */
    private int flightHeading;
    /**
     * roundTick at which the current phase began, written by setState. Captured kinds 11 and 13 to
     * 15 also overwrite it with the capture tick, which drives their drawn offset.
     */
    private int stateStartTick;
    /**
     * Collision size for kind 10 units and kind 16 markers.
     */
    private static int cellUnitRadius;
    /**
     * Shared by two kinds. For the selector it is a grid cell from 0 to 4; for the platform it is
     * a spawnTarget index from 0 to 7. spawnSelector and spawnPlatform both set it to 3.
     */
    static int selectedSlot;
    /**
     * Number of live kind 20 cursors. spawnCursor refuses to make more than five, and bumpFrom
     * lowers the count when an arrow collects one.
     */
    static int cursorCount;
    /**
     * Default height, kind 15 width, and kind 15 height while that kind is moving.
     */
    private static int idleSpriteFrame;
    /**
     * Raised by handleInput and read by canCollideWith when the selector sits on a unit. render
     * clears it, so a push lasts one update and render pass.
     */
    private static boolean pendingPush;
    /**
     * Holds two bits per grid cell and is read and written only through getCellState and
     * setCellState. findFreeCell treats state 0 as free. State 1 marks a reserved or finishing
     * cell, and state 2 marks a settled unit that the selector can push.
     */
    static int occupancy;
    /** Bit set of used unique IDs (variants) to prevent duplicates. */
    static int usedVariants;
    /**
     * Meaning depends on kind. For kind 18 it is the ring's bit; for kind 20 it is the cursor
     * code, from -6 to 6 but never 0. For a kind 10 unit in phase 3 it is a frame counter. For a
     * captured arrow it holds the marker's vertical speed.
     */
    int variant;
    /**
     * Set when a piece, marker or arrow is hit. Captured pieces ignore their random motion changes
     * and use a raised draw depth.
     */
    private boolean captured;
    /**
     * Remaining time of a kind 10 unit. It starts at duration * 150 / 100, drops by 2 per tick in
     * phase 3, and rises by 18 per push up to 150. For kind 11 it is only passed to drawMarker.
     */
    int timer;
    /**
     * Width and height of the kind 17 arrow.
     */
    private static int arrowExtent;

    /**
     * Creates an actor of the given type at a fixed X and a random height, and returns 1 once one
     * fits. Kind 13 gets a horizontal speed of pixelsToWorld(-43) / 10. When randomBelow(100) is
     * above 50, kind 13 also starts 43 pixels further right. Every other type moves at leftDrift.
     */
    static int spawnRandom(GameCanvas2 canvas, int type)
    {
        int startX = GameCanvas2.pixelsToWorld(240) + GameCanvas2.instance.playOriginX;
        long target;
        long startVelocity;
        Actor actor;

        // Each pass draws a new Y and builds a new actor, and the loop only ends when collidesAt
        // reports the target clear. The Y offset is 90 * (r % 100) >> 8 pixels, with the
        // multiplication done before the shift. A remainder of 50 gives 4500 >> 8 = 17, so Y is
        // 169 pixels; remainders 0 to 99 give offsets of 0 to 34.
        do
        {
            int startY = GameCanvas2.pixelsToWorld(152 + (90 * (ElapsedTimer.nextRandom() % 100) >> 8)) + GameCanvas2.instance.playOriginY;
            int shift = 0;

            if (type == 13)
            {
                if (GameCanvas2.instance.randomBelow(100) > 50)
                {
                    shift = GameCanvas2.pixelsToWorld(43);
                }
            }

            target = GameCanvas2.packLong(startX + shift, startY);

            if (type == 13)
            {
                startVelocity = GameCanvas2.packLong(GameCanvas2.pixelsToWorld(-43) / 10, 0);
            }
            else
            {
                startVelocity = GameConstants.leftDrift;
            }
        }
        while ((actor = new Actor(canvas, type, startVelocity, 0)).collidesAt(target));

        actor.setPosition(target);
        return 1;
    }

    /**
     * Creates a kind 11 marker with the given velocity and variant. If the target collides, the
     * marker is never positioned and the method simply returns.
     */
    static void spawnAt(GameCanvas2 canvas, long target, long startVelocity, int startVariant)
    {
        Actor actor;

        if ((actor = new Actor(canvas, 11, startVelocity, startVariant)).collidesAt(target))
        {
            return;
        }

        // movingDown is recomputed from the start velocity, matching what the constructor did:
        // downward motion means movingDown.
        actor.movingDown = GameCanvas2.loInt(startVelocity) > 0;
        actor.timer = GameCanvas2.hiInt(ElapsedTimer.nextRandom() & 3);
        actor.setPosition(target);
    }

    /**
     * Places a kind 16 marker with zero velocity straight at the target, without any collision
     * test.
     */
    static void spawnAtCell(GameCanvas2 canvas, long target)
    {
        new Actor(canvas, 16).setPosition(target);
    }

    /**
     * Reserves a random free cell and builds a kind 10 unit for it that drifts at rightDrift. It
     * returns null when all five cells are taken or when the target collides. Example: a duration
     * of 40 gives a timer of 40 * 150 / 100 = 60.
     */
    static Actor spawnUnit(GameCanvas2 canvas, long target, boolean startIdle, int duration)
    {
        long startVelocity = GameConstants.rightDrift;
        Actor actor;
        int cell;

        if ((cell = findFreeCell()) == -1)
        {
            return null;
        }

        (actor = new Actor(canvas, 10, startIdle, startVelocity, cell)).timer = duration * 150 / 100;

        // A refused move returns null and frees the cell the constructor marked state 1.
        if (actor.collidesAt(target))
        {
            setCellState(cell, 0);
            actor = null;
        }
        else
        {
            actor.setPosition(target);
        }

        return actor;
    }

    /**
     * Creates the kind 9 selector on cell 3's centre. A cell that is not settled pushes the
     * selector off-centre by markerOffset.
     */
    static Actor spawnSelector(GameCanvas2 canvas)
    {
        Actor actor = new Actor(canvas, 9);
        // Resets the shared selectedSlot, so only one selector or platform should rely on it at a time.
        selectedSlot = 3;
        long target = cellCenterPosition(3);

        // Cells not in state 2 are offset by markerOffset. The same rule is used in handleInput for kind
        // 9.
        if (getCellState(selectedSlot) != 2)
        {
            target = GameCanvas2.addFixed(target, GameConstants.markerOffset);
        }

        actor.setPosition(target);
        return actor;
    }

    /**
     * Creates the kind 12 platform on spawnTarget slot 3, the last column of the top row.
     */
    static Actor spawnPlatform(GameCanvas2 canvas)
    {
        Actor actor = new Actor(canvas, 12);
        selectedSlot = 3;
        actor.setPosition(spawnTarget(3));
        return actor;
    }

    /**
     * Creates the kind 17 arrow with zero velocity; reset then gives it its start position,
     * heading and phase.
     */
    static Actor spawnArrow(GameCanvas2 canvas)
    {
        Actor actor;
        (actor = new Actor(canvas, 17)).reset();
        return actor;
    }

    /**
     * Puts the arrow 21 pixels right of the board's bottom-right X and 9 pixels above the middle
     * of the board's Y span. It also clears captured, sets a leftward velocity and restarts phase
     * 0. Example: board Y values of 100 and 200 give a middle of 150, so the arrow's Y is 141
     * pixels.
     */
    public final void reset()
    {
        captured = false;
        int left = GameCanvas2.hiInt(GameCanvas2.instance.boardBottomRight) + 21;
        // Vertical midpoint between the two board corners' Y values. >> applies after the sum.
        int middle = GameCanvas2.loInt(GameCanvas2.instance.boardBottomRight) + GameCanvas2.loInt(GameCanvas2.instance.boardTopLeft) >> 1;

        // An actor already in the world moves through updatePosition, while one not yet in it is
        // placed with setPosition.
        if (inWorld)
        {
            updatePosition(GameCanvas2.packLong(GameCanvas2.pixelsToWorld(left) + GameCanvas2.instance.playOriginX, GameCanvas2.pixelsToWorld(middle - 9) + GameCanvas2.instance.playOriginY));
        }
        else
        {
            setPosition(GameCanvas2.packLong(GameCanvas2.pixelsToWorld(left) + GameCanvas2.instance.playOriginX, GameCanvas2.pixelsToWorld(middle - 9) + GameCanvas2.instance.playOriginY));
        }

        // The velocity is stepSize to the left with no vertical part, so direction code 8 is drawn
        // until the player steers.
        data = GameCanvas2.packLong(-GameConstants.stepSize, 0);
        setState(0);
    }

    /**
     * Creates a kind 18 ring at the play area's left edge, starting idle. Side 2 gets variant 4,
     * side 1 gets 2, and any other side gets 1. Y is 160 pixels for side 1, 258 (320 - 62) for
     * side 2, and 62 otherwise.
     */
    static Actor spawnRing(GameCanvas2 canvas, int side)
    {
        Actor actor;
        (actor = new Actor(canvas, 18)).variant = side == 2 ? 4 : side == 1 ? 2 : 1;
        int y = side == 1 ? 160 : 62;

        if (side == 2)
        {
            y = 320 - y;
        }

        actor.setPosition(GameCanvas2.packLong(GameCanvas2.pixelsToWorld(0) + GameCanvas2.instance.playOriginX, GameCanvas2.pixelsToWorld(y) + GameCanvas2.instance.playOriginY));
        actor.idle = true;
        return actor;
    }

    /**
     * Creates a kind 19 drop at pixel (x, y) falling straight down at speed pixels per tick. Its
     * later phases come from update.
     */
    static Actor spawnDrop(GameCanvas2 canvas, int x, int y, int speed)
    {
        Actor actor;
        (actor = new Actor(canvas, 19)).data = GameCanvas2.packLong(0, GameCanvas2.pixelsToWorld(speed));
        actor.setPosition(GameCanvas2.packLong(GameCanvas2.pixelsToWorld(x) + GameCanvas2.instance.playOriginX, GameCanvas2.pixelsToWorld(y) + GameCanvas2.instance.playOriginY));
        return actor;
    }

    /**
     * Creates a kind 20 cursor at X 246 pixels moving left by one pixel per tick, each with a
     * distinct code. It returns null once five are alive.
     */
    static Actor spawnCursor(GameCanvas2 canvas)
    {
        if (cursorCount >= 5)
        {
            return null;
        }

        cursorCount++;
        Actor actor;
        (actor = new Actor(canvas, 20)).data = GameCanvas2.packLong(GameCanvas2.pixelsToWorld(-1), 0);

        // Draws a code from 1 to 6 (readBits(8) % 6 + 1) and negates it when the next bit is 0. It
        // redraws while bit 7 + code is already in usedVariants. The addition binds before the
        // shift, so codes -6 to 6 map to bits 1 to 13 and code -2 tests bit 5.
        do
        {
            actor.variant = GameCanvas2.instance.readBits(8) % 6 + 1;

            if (GameCanvas2.instance.readBits(1) == 0)
            {
                actor.variant = -actor.variant;
            }
        }
        while ((usedVariants & 1 << 7 + actor.variant) != 0);

        usedVariants |= 1 << 7 + actor.variant;
        // Y is 160 + 17 * code pixels, so codes -6 to 6 place cursors on separate rows from 58 to
        // 262 pixels.
        actor.setPosition(GameCanvas2.packLong(GameCanvas2.pixelsToWorld(246) + GameCanvas2.instance.playOriginX, GameCanvas2.pixelsToWorld(160 + actor.variant * 17) + GameCanvas2.instance.playOriginY));
        return actor;
    }

    /**
     * Example: a start of 3 checks cells 3, 4, 0, 1 and 2 in that order and returns the first one
     * in state 0.
     */
    private static int findFreeCell()
    {
        int start;

        // Scanning begins at a random cell from 0 to 4 (randomBelow(500) / 100) and moves upward,
        // wrapping past cell 4 to cell 0, so -1 means no cell is free.
        for (int cell = start = GameCanvas2.instance.randomBelow(500) / 100; cell < start + 5; ++cell)
        {
            if (getCellState(cell % 5) == 0)
            {
                return cell % 5;
            }
        }

        return -1;
    }

    /**
     * Applies the player's direction keys to the three steered kinds: the selector (9) over five
     * cells, the platform (12) over eight slots, and the arrow (17) in four directions. The key
     * bits follow the code here: 2 moves right, 8 left, 1 toward the top row, and 4 toward the
     * bottom row.
     */
    private void handleInput()
    {
        int keys;

        switch (kind)
        {
            case 9:
                // Key bit 2 moves right and bit 8 moves left. selectedSlot stays within 0 to 4: the early
                // return skips the move entirely at either edge.
                if (((keys = GameCanvas2.instance.readDirections(false) | GameCanvas2.instance.readDpadMask()) & 2) != 0)
                {
                    fireHeld = false;

                    if (selectedSlot == 4)
                    {
                        return;
                    }

                    ++selectedSlot;
                }
                else if ((keys & 8) != 0)
                {
                    fireHeld = false;

                    if (selectedSlot == 0)
                    {
                        return;
                    }

                    --selectedSlot;
                }

                // Every tick that gets past the edge returns re-aims the selector at the chosen
                // cell. The selector therefore also follows a change in that cell's state, such as
                // a unit settling.
                long target = cellCenterPosition(selectedSlot);

                if (getCellState(selectedSlot) != 2)
                {
                    target = GameCanvas2.addFixed(target, GameConstants.markerOffset);
                }
                else
                {
                    if (GameCanvas2.isFireHeld())
                    {
                        fireHeld = true;
                    }

                    // A push is raised only on two of every four ticks while fireHeld stays set.
                    // render clears it after each frame.
                    if (fireHeld && (GameCanvas2.instance.roundTick / 2 & 1) == 0)
                    {
                        pendingPush = true;
                    }
                }

                updatePosition(target);
                GameCanvas2.instance.clearInputState();
                GameCanvas2.instance.clearHeldKeys();
                return;

            case 12:
                // Nothing is read or cleared unless some direction bit is down.
                if ((keys = GameCanvas2.instance.readDirections(false) | GameCanvas2.instance.readDpadMask()) != 0)
                {
                    int previousMode = selectedSlot;

                    // Right wins over left. Example: slot 5 (bottom row, column 1) pressing left
                    // goes to 4. Slot 3 pressing right stays put, because column 3 ends the row.
                    if ((keys & 2) != 0)
                    {
                        // Slots 0 to 7 form two rows of four. selectedSlot % 4 is the column, and selectedSlot < 4
                        // is the top row. Bits 2 and 8 move within the row.
                        if (selectedSlot % 4 != 3)
                        {
                            ++selectedSlot;
                        }
                    }
                    else if ((keys & 8) != 0 && selectedSlot % 4 != 0)
                    {
                        --selectedSlot;
                    }

                    // Up wins over down, and both axes can change in one tick. Example: slot 5
                    // pressing left and up goes to 4 and then to 0.
                    if ((keys & 1) != 0)
                    {
                        if (selectedSlot > 3)
                        {
                            selectedSlot -= 4;
                        }
                    }
                    else if ((keys & 4) != 0 && selectedSlot < 4)
                    {
                        selectedSlot += 4;
                    }

                    if (previousMode != selectedSlot)
                    {
                        int savedTick = stateStartTick;
                        int savedPhase = subtype;

                        // When the new slot is refused, selectedSlot, velocity, start tick and phase are
                        // restored, so the rejected move leaves no trace.
                        if (collidesAt(spawnTarget(selectedSlot)))
                        {
                            selectedSlot = previousMode;
                            data = 0L;
                            stateStartTick = savedTick;
                            subtype = savedPhase;
                        }
                        else
                        {
                            updatePosition(spawnTarget(selectedSlot));
                        }
                    }

                    GameCanvas2.instance.clearHeldKeys();
                    GameCanvas2.instance.clearInputState();
                }

                return;

            case 17:
                // Keys are only read while some direction is down. In phase 0 they are ignored
                // until more than 15 ticks have passed since the phase began; the first accepted
                // key switches to phase 1. Any horizontal key masks the keys to bits 2 and 8, so a
                // diagonal press becomes a horizontal move. The velocity is stepSize times dirX
                // and dirY of the remaining keys.
                if ((keys = GameCanvas2.instance.readDirections(false) | GameCanvas2.instance.readDpadMask()) != 0)
                {
                    if (subtype != 0 || (GameCanvas2.instance.roundTick - stateStartTick > 15 && keys != 0))
                    {
                        if (subtype == 0)
                        {
                            setState(1);
                        }

                        if (GameCanvas2.dirX(keys) != 0)
                        {
                            keys &= 10;
                        }

                        data = GameCanvas2.packLong(GameCanvas2.dirX(keys) * GameConstants.stepSize, GameCanvas2.dirY(keys) * GameConstants.stepSize);
                    }

                    GameCanvas2.instance.clearHeldKeys();
                    GameCanvas2.instance.clearInputState();
                }

                break;

            default:
                break;
        }
    }

    /**
     * Handles a platform's contact with another actor. It is reached from canCollideWith for kind
     * 12, and from a kind 11 marker that touches a platform. A marker that isSelected accepts is
     * captured: its velocity is scaled by 4 and rotated by 180 + randomBelow(60) - 30, a score is
     * added, and the capture tick is stored. An unselected marker instead gives its velocity to
     * the platform, which enters phase 1 unless it is in phase 2. A kind 16 marker advances the
     * turn and is removed. Only markers return true.
     */
    private boolean interactWith(Actor other)
    {
        if (other.kind == 11)
        {
            if (GameCanvas2.instance.isSelected(other.position, other.movingDown))
            {
                other.captured = true;
                other.stateStartTick = GameCanvas2.instance.roundTick;
                long bounced = GameCanvas2.scaleBy(other.data, 4);
                GameCanvas2.instance.addScore(position, GameCanvas2.instance.getTertiaryCount());
                other.data = GameCanvas2.instance.rotateVec(bounced, 180 + GameCanvas2.instance.randomBelow(60) - 30);
            }
            else if (subtype != 2)
            {
                data = other.data;
                setState(1);
            }

            return true;
        }

        if (other.kind == 16)
        {
            world.nextTurn();
            other.removeFromWorld();
        }

        return false;
    }

    /**
     * Returns false for kinds 11 to 15, 17 and 18, and true for 9, 10, 16, 19, 20 and any other
     * kind. Of the kinds returning true, getCollisionSize is nonzero only for 9, 10 and 16.
     */
    final boolean usesRadiusCollision()
    {
        switch (kind)
        {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
                return false;
        }

        return true;
    }

    /**
     * Width in world units per kind. A ring has a width only while its bit is in slotMask and it
     * is in phase 2; otherwise it is 0.
     */
    final int getWidth()
    {
        switch (kind)
        {
            case 11:
                return GameCanvas2.pixelsToWorld(45);

            case 13:
            default:
                return moverExtent;

            case 12:
                return platformExtent;

            case 14:
                return bounceSpriteFrame;

            case 15:
                return idleSpriteFrame;

            case 17:
                return arrowExtent;

            case 18:
                return (variant & slotMask) != 0 && subtype == 2 ? GameCanvas2.pixelsToWorld(63) : 0;

            case 20:
                return GameCanvas2.pixelsToWorld(12);
        }
    }

    /**
     * Height in world units per kind. A kind 15 track is 32 pixels tall when stopped (data 0) and
     * idleSpriteFrame tall while moving. Rings follow the same rule as in getWidth.
     */
    final int getHeight()
    {
        switch (kind)
        {
            case 11:
                return GameCanvas2.pixelsToWorld(25);

            case 12:
                return platformExtent;

            default:
                return idleSpriteFrame;

            case 13:
                return moverExtent;

            case 14:
                return bounceSpriteFrame;

            case 15:
                return data == 0L ? GameCanvas2.pixelsToWorld(32) : idleSpriteFrame;

            case 17:
                return arrowExtent;

            case 18:
                return (variant & slotMask) != 0 && subtype == 2 ? GameCanvas2.pixelsToWorld(43) : 0;

            case 20:
                return GameCanvas2.pixelsToWorld(12);
        }
    }

    public final void setIdle(boolean value)
    {
        idle = value;
    }

    public final void updateAiming()
    {
    }

    /**
     * Advances the actor's kind-specific phase machine by one tick, then refreshes visibility.
     * Each timed test subtracts stateStartTick from roundTick, so a phase's age always counts from
     * its own setState call.
     */
    public final void update()
    {
        states:
        switch (kind)
        {
            case 9:
                // handleInput runs before collidesAt. A push raised this tick is therefore already
                // set when canCollideWith finds the unit under the selector.
                handleInput();
                collidesAt(position);
                break;

            // Unit phases: 0 drifts right into the grid and 1 flies to the reserved cell. Phase 2
            // settles for 10 ticks, and phase 3 counts down while accepting pushes. Phases 4 and 7
            // carry a completed unit away, and phases 5 and 6 are the expiry fade that render
            // advances.
            case 10:
                switch (subtype)
                {
                    case 0:
                    {
                        long next = GameCanvas2.addFixed(position, data);

                        if (!collidesAt(next))
                        {
                            // Moves only when collidesAt finds nothing in the way. A blocked unit
                            // stays where it is this tick.
                            updatePosition(next);
                        }

                        // Switches to flight once the next X passes the grid's left edge. The test
                        // uses next even when the move was blocked, so a blocked unit can still
                        // start flying.
                        if (GameCanvas2.hiInt(next) > GameCanvas2.instance.gridLeft + GameCanvas2.instance.playOriginX)
                        {
                            setState(1);
                        }

                        break;
                    }

                    case 1:
                    {
                        if (flightHeading == 0)
                        {
                            flightHeading = GameCanvas2.instance.angleOf(GameCanvas2.subFixed(cellToPosition(lastCell), position));
                        }

                        // Steps flightStep along the heading, taking X from the cosine and Y from
                        // the sine.
                        long next = GameCanvas2.addFixed(position, GameCanvas2.packLong(GameCanvas2.instance.cosScaled(flightHeading, GameConstants.flightStep), GameCanvas2.instance.sinScaled(flightHeading, GameConstants.flightStep)));
                        // The snap needs both conditions: the next point must be within 7 pixels
                        // of the centre of the cell under it, and that cell must be lastCell.
                        // Passing near any other cell's centre does not stop the unit.
                        int cell = positionToCell(next);
                        long cellCenter = cellToPosition(positionToCell(next));

                        // snap into the target cell once close enough to its centre
                        if (GameCanvas2.withinRadius(GameCanvas2.hiInt(next), GameCanvas2.loInt(next), GameCanvas2.hiInt(cellCenter), GameCanvas2.loInt(cellCenter), GameCanvas2.pixelsToWorld(7)) && cell == lastCell)
                        {
                            next = cellToPosition(cell);
                            setState(2);
                        }

                        if (inView)
                        {
                            updatePosition(next);
                            break;
                        }

                        // A unit that leaves the view while flying removes itself and frees its
                        // reserved cell.
                        releaseCell(this);
                        break;
                    }

                    case 2:
                        // After more than 10 ticks the cell becomes state 2, which lets the
                        // selector's fire key push this unit.
                        if (GameCanvas2.instance.roundTick - stateStartTick > 10)
                        {
                            setCellState(lastCell, 2);
                            setState(3);
                        }

                        break;

                    case 3:
                    {
                        // When idle, even ticks are skipped, so the countdown runs at half speed.
                        // Example: a timer of 150 falls below zero on the 76th counting tick (150
                        // - 76 * 2 = -2), which takes about twice as many ticks when idle.
                        if (idle && (GameCanvas2.instance.roundTick & 1) == 0)
                        {
                            break;
                        }

                        timer -= 2;

                        if (timer < 0)
                        {
                            long scorePosition = GameCanvas2.addFixed(position, GameCanvas2.packLong(0, GameCanvas2.pixelsToWorld(72)));
                            GameCanvas2.instance.addScore(scorePosition, -GameCanvas2.instance.getCountB());
                            setState(5);
                            // Expiry costs points and marks the cell as state 1 until the fade-out
                            // in render frees it.
                            setCellState(lastCell, 1);
                        }

                        break;
                    }

                    case 4:
                    {
                        // Moves by 1 pixel in X and -2 pixels in Y each tick. It switches to phase
                        // 7 once more than 10 ticks have passed.
                        long drift = GameCanvas2.packLong(GameCanvas2.pixelsToWorld(1), GameCanvas2.pixelsToWorld(-2));
                        updatePosition(GameCanvas2.addFixed(position, drift));

                        if (GameCanvas2.instance.roundTick - stateStartTick > 10)
                        {
                            setState(7);
                        }

                        break;
                    }

                    case 7:
                        // Drifts off by driftDownStep each tick until out of view, then frees the
                        // cell.
                        updatePosition(GameCanvas2.addFixed(position, GameConstants.driftDownStep));

                        if (!inView)
                        {
                            releaseCell(this);
                        }

                        break;

                    default:
                        break;
                }

                break;

            // lastCell holds the last tick processed, so a marker moves at most once per
            // roundTick. An idle marker skips that tick's move and clears idle, so a collision
            // that sets idle costs exactly one step.
            case 11:
            {
                if (!idle && lastCell != GameCanvas2.instance.roundTick)
                {
                    lastCell = GameCanvas2.instance.roundTick;
                    long next = GameCanvas2.addFixed(position, data);

                    if (!inView)
                    {
                        // Out of view, level type 0 removes the marker through world.removeItem,
                        // and other types use removeFromWorld.
                        if (GameCanvas2.instance.miniGameType == 0)
                        {
                            world.removeItem(this);
                            break;
                        }

                        removeFromWorld();
                        break;
                    }

                    // A captured unit skips the collidesAt check and always moves.
                    if (!captured && collidesAt(next))
                    {
                        break;
                    }

                    updatePosition(next);
                    break;
                }

                idle = false;
                break;
            }

            // Platform phases: 0 and 2 take input, and 1 flies on the velocity taken from a
            // marker. A platform that flies out of view returns to slot 3 in phase 2, and phase 0
            // resumes 30 ticks later.
            case 12:
                switch (subtype)
                {
                    case 0:
                        break;

                    case 1:
                    {
                        long next = GameCanvas2.addFixed(position, data);

                        if (!inView)
                        {
                            setState(2);
                            selectedSlot = 3;
                            updatePosition(spawnTarget(selectedSlot));
                            // Leaving through the labelled break skips handleInput and
                            // setSelection while the platform is in flight.
                            break states;
                        }

                        updatePosition(next);
                        break states;
                    }

                    case 2:
                        if (stateStartTick + 30 < GameCanvas2.instance.roundTick)
                        {
                            setState(0);
                        }

                        break;

                    default:
                        break states;
                }

                handleInput();
                // Reports the platform's position and whether its slot is in the top row.
                world.setSelection(position, selectedSlot < 4);
                break;

            // Mover logic. An uncaptured mover alternates between phase 0 (moving) and phase 1
            // (paused), and may reverse when a pause ends. A captured mover just travels on its
            // captured velocity.
            case 13:
            {
                if (!captured)
                {
                    // Phase 1 ends after more than 15 ticks, phase 0 after more than 20. When a
                    // pause ends, a 7-bit roll is compared with 20 if the mover heads left and 80
                    // otherwise. If the roll is below that and the mover is at or right of the
                    // board's left X, it reverses and restarts phase 1. Otherwise the phase flips
                    // through subtype ^ 1.
                    if (stateStartTick + (subtype == 1 ? 15 : 20) < GameCanvas2.instance.roundTick)
                    {
                        int roll = GameCanvas2.instance.readBits(7);
                        int chance = GameCanvas2.hiInt(data) < 0 ? 20 : 80;

                        if (subtype == 1 && roll < chance && GameCanvas2.worldToPixels(pixelX - GameCanvas2.instance.playOriginX) >= GameCanvas2.hiInt(GameCanvas2.instance.boardTopLeft))
                        {
                            setState(1);
                            data = GameCanvas2.instance.rotateVec(data, 180);

                            // Past the boardBottomRight X a mover that would head right is turned back left
                            // again.
                            if (GameCanvas2.worldToPixels(pixelX - GameCanvas2.instance.playOriginX) > GameCanvas2.hiInt(GameCanvas2.instance.boardBottomRight) && GameCanvas2.hiInt(data) > 0)
                            {
                                data = GameCanvas2.instance.rotateVec(data, 180);
                            }

                            break;
                        }

                        setState(subtype ^ 1);
                    }

                    // A paused, uncaptured mover does not move at all this tick.
                    if (subtype == 1)
                    {
                        break;
                    }
                }

                // A zero step is used on the tick where phase 0 has lasted exactly 20 ticks, the
                // last tick before it flips. Captured movers always step by data.
                long next = GameCanvas2.addFixed(position, !captured && GameCanvas2.instance.roundTick - stateStartTick >= 20 ? 0L : data);

                // Points are given only on the tick the mover crosses the boardTopLeft X line moving left.
                if (GameCanvas2.worldToPixels(pixelX) - GameCanvas2.instance.viewLeft > GameCanvas2.hiInt(GameCanvas2.instance.boardTopLeft) && GameCanvas2.worldToPixels(GameCanvas2.hiInt(next)) - GameCanvas2.instance.viewLeft <= GameCanvas2.hiInt(GameCanvas2.instance.boardTopLeft))
                {
                    GameCanvas2.instance.addScore(GameCanvas2.addFixed(position, GameCanvas2.packLong(0, GameCanvas2.pixelsToWorld(20))), GameCanvas2.instance.getPrimaryCount());
                }

                // A captured mover is discarded once it leaves the view. Any mover whose X is left
                // of the play origin is discarded too.
                if (!inView && captured)
                {
                    world.discardItem(this);
                    break;
                }

                if (GameCanvas2.worldToPixels(pixelX - GameCanvas2.instance.playOriginX) < 0)
                {
                    world.discardItem(this);
                    break;
                }

                if (!collidesAt(next))
                {
                    updatePosition(next);
                }

                break;
            }

            // On each tick an uncaptured blob toggles between stopped and leftDrift when
            // randomBelow(100) is below 10. It then moves at twice its velocity.
            case 14:
            {
                if (!captured)
                {
                    int roll = GameCanvas2.instance.randomBelow(100);

                    if (data == 0L && roll < 10)
                    {
                        data = GameConstants.leftDrift;
                    }
                    else if (data != 0L && roll < 10)
                    {
                        data = 0L;
                    }
                }

                long next = GameCanvas2.addFixed(position, GameCanvas2.scaleBy(data, 2));

                // Gives the same left-crossing score as kind 13, but tests position's X instead of
                // pixelX and places the score 23 pixels lower.
                if (GameCanvas2.worldToPixels(GameCanvas2.hiInt(position)) - GameCanvas2.instance.viewLeft > GameCanvas2.hiInt(GameCanvas2.instance.boardTopLeft) && GameCanvas2.worldToPixels(GameCanvas2.hiInt(next)) - GameCanvas2.instance.viewLeft <= GameCanvas2.hiInt(GameCanvas2.instance.boardTopLeft))
                {
                    GameCanvas2.instance.addScore(GameCanvas2.addFixed(position, GameCanvas2.packLong(0, GameCanvas2.pixelsToWorld(23))), GameCanvas2.instance.getPrimaryCount());
                }

                if (!inView)
                {
                    world.discardItem(this);
                    break;
                }

                if (!collidesAt(next))
                {
                    updatePosition(next);
                }

                break;
            }

            case 15:
            {
                long next = GameCanvas2.addFixed(position, data);

                // An uncaptured track may change motion only after more than 10 ticks in its
                // current state. It starts moving when randomBelow(100) is below 12 and stops when
                // it is below 3, and each change restarts the clock. next was computed before the
                // change, so a new velocity takes effect on the following tick.
                if (!captured && GameCanvas2.instance.roundTick - stateStartTick > 10)
                {
                    int roll = GameCanvas2.instance.randomBelow(100);

                    if (data == 0L && roll < 12)
                    {
                        data = GameConstants.leftDrift;
                        stateStartTick = GameCanvas2.instance.roundTick;
                    }
                    else if (data != 0L && roll < 3)
                    {
                        data = 0L;
                        stateStartTick = GameCanvas2.instance.roundTick;
                    }
                }

                if (GameCanvas2.worldToPixels(pixelX) - GameCanvas2.instance.viewLeft > GameCanvas2.hiInt(GameCanvas2.instance.boardTopLeft) && GameCanvas2.worldToPixels(GameCanvas2.hiInt(next)) - GameCanvas2.instance.viewLeft <= GameCanvas2.hiInt(GameCanvas2.instance.boardTopLeft))
                {
                    GameCanvas2.instance.addScore(GameCanvas2.addFixed(position, GameCanvas2.packLong(0, GameCanvas2.pixelsToWorld(40))), GameCanvas2.instance.getPrimaryCount());
                }

                if (!inView)
                {
                    world.discardItem(this);
                    break;
                }

                if (!collidesAt(next))
                {
                    updatePosition(next);
                }

                break;
            }

            case 16:
                switch (subtype)
                {
                    // Phase 0 lasts one tick. On level type 2 it reserves a free cell, or removes
                    // the marker if there is none, and moves to that cell's centre plus
                    // markerOffset. Other level types go straight to phase 1.
                    case 0:
                        if (GameCanvas2.instance.miniGameType == 2)
                        {
                            int cell;

                            if ((cell = findFreeCell()) == -1)
                            {
                                removeFromWorld();
                                break;
                            }

                            setCellState(cell, 1);
                            lastCell = cell;
                            updatePosition(GameCanvas2.addFixed(cellCenterPosition(cell), GameConstants.markerOffset));
                            setState(1);
                            break;
                        }

                        setState(1);
                        break;

                    case 1:
                        // Each phase's time is measured from its own setState, so phases last
                        // markerLifetime/5, 4*markerLifetime/5 and markerLifetime ticks.
                        if (GameCanvas2.instance.roundTick - stateStartTick > GameConstants.markerLifetime / 5)
                        {
                            setState(2);
                        }

                        break;

                    case 2:
                        if (GameCanvas2.instance.roundTick - stateStartTick > (GameConstants.markerLifetime << 2) / 5)
                        {
                            setState(3);
                        }

                        break;

                    case 3:
                        if (GameCanvas2.instance.roundTick - stateStartTick > GameConstants.markerLifetime)
                        {
                            // An expired marker frees the cell it reserved on level type 2.
                            if (GameCanvas2.instance.miniGameType == 2)
                            {
                                setCellState(lastCell, 0);
                            }

                            removeFromWorld();
                        }

                        break;

                    default:
                        break;
                }

                break;

            // Arrow phases: 0 waits for steering input and 1 moves once per tick. Phase 2 is the
            // 15-tick pause after a marker hits the arrow, followed by reset.
            case 17:
                switch (subtype)
                {
                    case 0:
                        handleInput();
                        break;

                    case 1:
                        // lastCell acts as a per-tick guard here, as it does for kind 11.
                        if (lastCell != GameCanvas2.instance.roundTick)
                        {
                            lastCell = GameCanvas2.instance.roundTick;
                            handleInput();
                            long next = GameCanvas2.addFixed(position, data);
                            int screenX = GameCanvas2.worldToPixels(GameCanvas2.hiInt(next) - GameCanvas2.instance.playOriginX);
                            int screenY = GameCanvas2.worldToPixels(GameCanvas2.loInt(next) - GameCanvas2.instance.playOriginY);
                            int left = GameCanvas2.hiInt(GameCanvas2.instance.boardTopLeft);

                            // Moves only when the next point stays within screen X from boardTopLeft X +
                            // 21 to 240 and screen Y from 0 to 320.
                            if (screenX >= left + 21 && screenY >= 0 && screenX <= 240 && screenY <= 320 && inWorld)
                            {
                                // The result of collidesAt is ignored here, and the move is made
                                // either way.
                                collidesAt(next);
                                updatePosition(next);
                            }
                        }

                        break;

                    case 2:
                        if (GameCanvas2.instance.roundTick - stateStartTick > 15)
                        {
                            // reset already restarts phase 0 and clears captured. Clearing idle
                            // drops any cursor the arrow was carrying.
                            reset();
                            idle = false;
                            setState(0);
                        }

                        break;

                    default:
                        break;
                }

                break;

            // A ring acts only while its variant bit is in slotMask. Phases: 0 slides in and 1
            // counts 4 ticks. Phase 2 stays open until releaseFrom starts phase 3, which counts 4
            // ticks. Phase 4 slides back, and 5 waits for the bit.
            case 18:
                if ((variant & slotMask) != 0)
                {
                    switch (subtype)
                    {
                        case 0:
                        {
                            // Slides in from the origin at boardTopLeft X / 16 per tick and reaches it
                            // after 16 ticks.
                            int x = GameCanvas2.pixelsToWorld(GameCanvas2.hiInt(GameCanvas2.instance.boardTopLeft)) / 16 * (GameCanvas2.instance.roundTick - stateStartTick) + GameCanvas2.instance.playOriginX;
                            updatePosition(GameCanvas2.packLong(x, pixelY));

                            // Example: with a board left X of 32 pixels, each step is
                            // pixelsToWorld(32) / 16. The phase ends on tick 17, one step past
                            // that X.
                            if (GameCanvas2.instance.roundTick - stateStartTick > 16)
                            {
                                setState((variant & slotMask) != 0 ? 1 : 5);
                            }

                            break;
                        }

                        case 1:
                            if (GameCanvas2.instance.roundTick - stateStartTick >= 4)
                            {
                                setState(2);
                            }

                            break;

                        case 3:
                            if (GameCanvas2.instance.roundTick - stateStartTick >= 4)
                            {
                                setState(4);
                            }

                            break;

                        case 4:
                        {
                            // Slides back at the same rate. At tick 16 the ring is back at the
                            // origin, and at tick 26 it is 10 steps left of it when phase 0
                            // restarts.
                            int x = GameCanvas2.pixelsToWorld(GameCanvas2.hiInt(GameCanvas2.instance.boardTopLeft)) - GameCanvas2.pixelsToWorld(GameCanvas2.hiInt(GameCanvas2.instance.boardTopLeft)) / 16 * (GameCanvas2.instance.roundTick - stateStartTick) + GameCanvas2.instance.playOriginX;
                            updatePosition(GameCanvas2.packLong(x, pixelY));

                            if (GameCanvas2.instance.roundTick - stateStartTick > 25)
                            {
                                setState(0);
                            }

                            break;
                        }

                        case 5:
                            if ((variant & slotMask) != 0)
                            {
                                setState(1);
                            }

                            break;

                        default:
                            break;
                    }
                }

                break;

            // Drop phases: 0 falls, 1 bounces with pulses, 2 waits, and 3 flies off at an angle
            // until it leaves the bounds.
            case 19:
                if (subtype == 0)
                {
                    long next = GameCanvas2.addFixed(position, data);
                    int nextY = GameCanvas2.loInt(next);

                    // Below 274 pixels the drop bursts: one pulse is aimed at -90 minus or -270
                    // plus a 5-bit amount. The velocity then becomes (vy / 6, vy / 5), taken from
                    // the old vertical speed. Example: vy 60 gives (10, 12). The drop still moves
                    // to next on this tick.
                    if (nextY > GameCanvas2.pixelsToWorld(274) + GameCanvas2.instance.playOriginY)
                    {
                        if (GameCanvas2.instance.readBits(1) == 0)
                        {
                            Effects.spawnPulse(position, -90 - GameCanvas2.instance.readBits(5));
                        }
                        else
                        {
                            Effects.spawnPulse(position, -270 + GameCanvas2.instance.readBits(5));
                        }

                        data = GameCanvas2.packLong(GameCanvas2.loInt(data) / 6, GameCanvas2.loInt(data) / 5);
                        setState(1);
                    }

                    updatePosition(next);
                    break;
                }

                if (subtype == 1)
                {
                    // Pulses fire in groups of four at elapsed ticks 1, 11 and 21. On tick 21 the
                    // phase also changes to 2, after those pulses.
                    if ((GameCanvas2.instance.roundTick - stateStartTick - 1) % 10 == 0)
                    {
                        Effects.spawnPulse(position, -90 - GameCanvas2.instance.readBits(5));
                        Effects.spawnPulse(position, -270 + GameCanvas2.instance.readBits(5));
                        Effects.spawnPulse(position, -90 - GameCanvas2.instance.readBits(6));
                        Effects.spawnPulse(position, -270 + GameCanvas2.instance.readBits(6));
                    }

                    if (GameCanvas2.instance.roundTick - stateStartTick > 20)
                    {
                        setState(2);
                    }

                    updatePosition(GameCanvas2.addFixed(position, data));
                    break;
                }

                if (subtype == 2)
                {
                    if (GameCanvas2.instance.roundTick - stateStartTick > 20)
                    {
                        // After more than 20 ticks, picks an angle of 20 + randomBelow(50). The
                        // drop then moves 2 pixels per tick, with X from the sine and Y from the
                        // cosine.
                        int angle = GameCanvas2.instance.randomBelow(50) + 20;
                        data = GameCanvas2.packLong(GameCanvas2.instance.sinScaled(angle, GameCanvas2.pixelsToWorld(2)), GameCanvas2.instance.cosScaled(angle, GameCanvas2.pixelsToWorld(2)));
                        setState(3);
                    }

                    break;
                }

                if (subtype == 3)
                {
                    long next = GameCanvas2.addFixed(position, data);
                    updatePosition(next);

                    // The drop stays while next is at most 364 pixels down and its X minus 13 is
                    // at most 240 pixels; otherwise it is removed.
                    if (GameCanvas2.worldToPixels(GameCanvas2.loInt(next) - GameCanvas2.instance.playOriginY) <= 364 && GameCanvas2.worldToPixels(GameCanvas2.hiInt(next) - GameCanvas2.instance.playOriginX) - 13 <= 240)
                    {
                        break;
                    }

                    removeFromWorld();
                }

                break;

            // Moves by data, which spawnCursor sets to one pixel left per tick. It stops for good
            // once screen X is below 231 plus a fresh 0 to 4, so cursors halt between 231 and 235.
            case 20:
            {
                long next = GameCanvas2.addFixed(position, data);
                updatePosition(next);

                if (GameCanvas2.worldToPixels(GameCanvas2.hiInt(next) - GameCanvas2.instance.playOriginX) < 231 + GameCanvas2.instance.readBits(6) % 5)
                {
                    data = 0L;
                }

                break;
            }

            default:
                break;
        }

        // Every branch reaches this call, including those that removed the actor during this tick.
        updateVisibility(tileX, tileY);
    }

    /**
     * Nonzero only for the selector, units and kind 16 markers.
     */
    public final int getCollisionSize()
    {
        switch (kind)
        {
            case 9:
                return selectorRadius;

            case 10:
            case 16:
                return cellUnitRadius;

            default:
                return 0;
        }
    }

    /**
     * A unit can collide only once settled or counting down (phases 2 and 3). Drops never collide,
     * and every other kind always can.
     */
    public final boolean isCollidable()
    {
        if (kind == 10)
        {
            if (subtype != 2 && subtype != 3)
            {
                return false;
            }

            return true;
        }

        if (kind == 19)
        {
            return false;
        }

        return true;
    }

    /**
     * Handles contact between this actor and another Hero, and returns a boolean for the caller. A
     * non-Actor hero returns false with no effect.
     */
    public final boolean canCollideWith(Hero other)
    {
        if (!(other instanceof Actor))
        {
            return false;
        }

        Actor actor = (Actor) other;

        switch (kind)
        {
            case 9:
                // Touching a kind 16 marker frees its cell, removes it and advances the turn.
                if (actor.kind == 16)
                {
                    setCellState(actor.lastCell, 0);
                    actor.removeFromWorld();
                    world.nextTurn();
                }
                else if (actor.kind == 10 && actor.lastCell == selectedSlot)
                {
                    // A pending push adds 18 to a unit that is counting down, capped at 150.
                    // Example: a timer of 140 becomes 158, then 150, which completes the unit. Its
                    // cell goes to state 1, it enters phase 4 at rightDrift, and a score is added
                    // 72 pixels below it.
                    if (pendingPush && actor.subtype == 3)
                    {
                        actor.timer += 18;
                        // Resets the track frame counter that render advances in phase 3.
                        actor.variant = 0;
                        actor.timer = GameCanvas2.minInt(150, actor.timer);

                        if (actor.timer == 150)
                        {
                            setCellState(actor.lastCell, 1);
                            actor.setState(4);
                            actor.data = GameConstants.rightDrift;
                            long scorePosition = GameCanvas2.addFixed(actor.position, GameCanvas2.packLong(0, GameCanvas2.pixelsToWorld(72)));
                            GameCanvas2.instance.addScore(scorePosition, GameCanvas2.instance.getCountC());
                        }

                        if ((GameCanvas2.instance.roundTick & 1) == 0)
                        {
                            long sparklePosition = GameCanvas2.packLong(actor.pixelX, actor.pixelY - GameCanvas2.pixelsToWorld(9));
                            GameCanvas2.instance.drawSparkles(sparklePosition);
                        }
                    }

                    // The unit under the selector is stored as backupRoute whether or not a push
                    // happened.
                    GameCanvas2.instance.backupRoute = actor;
                    return true;
                }

                return false;

            case 11:
            {
                int otherKind;

                // An already captured piece counts only while its Y velocity is negative.
                // Otherwise the marker costs a score and idles for one step. It also captures the
                // piece with the marker's velocity and the Y part doubled, so (3, -4) becomes (3,
                // -8).
                if ((otherKind = actor.kind) == 13 || otherKind == 14 || otherKind == 15)
                {
                    if (actor.captured)
                    {
                        return GameCanvas2.loInt(actor.data) < 0;
                    }

                    GameCanvas2.instance.addScore(position, -GameCanvas2.instance.getSecondaryCount());
                    idle = true;
                    actor.captured = true;
                    actor.stateStartTick = GameCanvas2.instance.roundTick;
                    long push = data;
                    actor.data = GameCanvas2.packLong(GameCanvas2.hiInt(push), GameCanvas2.loInt(push) << 1);
                    return true;
                }

                // A captured platform counts only while its Y velocity is negative. Otherwise the
                // marker idles and lets the platform react through interactWith.
                if (otherKind == 12)
                {
                    if (actor.captured)
                    {
                        return GameCanvas2.loInt(actor.data) < 0;
                    }

                    idle = true;
                    actor.interactWith(this);
                    return true;
                }

                // Two markers touching: this marker idles and copies the velocity of the other,
                // uncaptured marker.
                if (otherKind == 11 && !actor.captured)
                {
                    idle = true;
                    data = actor.data;
                    return true;
                }

                if (actor.kind == 17)
                {
                    return actor.bumpFrom(this);
                }

                if (actor.kind == 11 && !actor.captured)
                {
                    idle = true;
                    data = actor.data;
                    return true;
                }

                return false;
            }

            case 12:
                return interactWith(actor);

            case 13:
            case 14:
            case 15:
                // When two tracks touch, the one with the smaller pixelX starts moving left at
                // leftDrift and restarts its clock. On a tie it is this actor that moves.
                if (actor.kind == 15 && kind == 15)
                {
                    if (pixelX > actor.pixelX)
                    {
                        actor.data = GameConstants.leftDrift;
                        actor.stateStartTick = GameCanvas2.instance.roundTick;
                    }
                    else
                    {
                        data = GameConstants.leftDrift;
                        stateStartTick = GameCanvas2.instance.roundTick;
                    }

                    return true;
                }

                return false;

            case 16:
                return false;

            case 17:
                return bumpFrom(actor);

            case 18:
                return releaseFrom(actor);

            default:
                return false;
        }
    }

    /**
     * Draws by kind and phase, and also moves some state forward. The selector's push is cleared
     * here, and a phase 3 unit advances its frame counter. A unit's expiry fade moves from phase 5
     * to 6 and ends in releaseCell.
     */
    public final void render()
    {
        switch (kind)
        {
            case 9:
                GameEngine.instance.drawCursor(position, pendingPush, getCellState(selectedSlot) == 2);
                pendingPush = false;
                return;

            case 10:
            {
                int screenX = GameCanvas2.worldToPixels(GameCanvas2.hiInt(position));
                int screenY = GameCanvas2.worldToPixels(GameCanvas2.loInt(position));

                switch (subtype)
                {
                    case 0:
                    case 1:
                        GameEngine.instance.drawSelection(screenX, screenY, data);
                        break;

                    case 2:
                        GameEngine.instance.drawShadowAt(screenX, screenY, false);
                        GameEngine.instance.drawOverlay(screenX, screenY);
                        break;

                    case 3:
                        GameEngine.instance.drawShadowAt(screenX, screenY, true);
                        // The token gets true only for the first three frames after variant
                        // reaches 0, which happens at creation and on each push.
                        GameEngine.instance.drawToken(screenX, screenY, variant < 3);
                        GameEngine.instance.drawAt(this, screenX, screenY);
                        ++variant;
                        break;

                    case 4:
                        GameEngine.instance.drawShadowAt(screenX, screenY, false);
                        GameEngine.instance.drawTimerMark(screenX, screenY, stateStartTick);
                        break;

                    case 5:
                    {
                        int elapsed = GameCanvas2.instance.roundTick - stateStartTick;
                        boolean finished = GameEngine.instance.fadeBar(screenX, screenY, elapsed, true);
                        GameEngine.instance.drawToken(screenX, screenY, false);

                        if (finished)
                        {
                            setState(6);
                        }

                        break;
                    }

                    case 6:
                    {
                        int elapsed = GameCanvas2.instance.roundTick - stateStartTick;
                        boolean finished = GameEngine.instance.fadeBar(screenX, screenY, elapsed, false);
                        GameEngine.instance.beginShrinkClip(screenX, screenY, stateStartTick);
                        // The token sinks elapsed / 3 pixels inside a shrinking clip. Example: 30
                        // ticks in, it is drawn 10 pixels lower.
                        GameEngine.instance.drawToken(screenX, screenY + elapsed / 3, false);
                        GameEngine.instance.endShrinkClip();

                        if (finished)
                        {
                            // The fade-out ends by removing the unit, freeing its cell and
                            // lowering the spawned-unit count.
                            releaseCell(this);
                        }

                        break;
                    }

                    case 7:
                        GameEngine.instance.drawIcon(screenX, screenY);
                        break;

                    default:
                        break;
                }

                return;
            }

            case 11:
                // A captured marker whose Y velocity is negative is drawn with (elapsed ticks <<
                // 12) added to its packed position. Kinds 13 to 15 use the same rule, while
                // renderShadow applies it when the Y velocity is positive.
                GameEngine.instance.drawMarker(captured && GameCanvas2.loInt(data) < 0 ? GameCanvas2.addFixed(position, (long) (GameCanvas2.instance.roundTick - stateStartTick << 12)) : position, movingDown, timer);
                return;

            case 12:
                GameEngine.instance.drawPlatform(position, selectedSlot < 4, subtype);
                return;

            case 13:
                GameEngine.instance.drawPiece(captured && GameCanvas2.loInt(data) < 0 ? GameCanvas2.addFixed(position, (long) (GameCanvas2.instance.roundTick - stateStartTick << 12)) : position, stateStartTick, captured || subtype == 0, !captured, GameCanvas2.hiInt(data) > 0);
                return;

            case 14:
                GameEngine.instance.drawPiece(captured && GameCanvas2.loInt(data) < 0 ? GameCanvas2.addFixed(position, (long) (GameCanvas2.instance.roundTick - stateStartTick << 12)) : position, stateStartTick);
                return;

            case 15:
                GameEngine.instance.drawTrack(captured && GameCanvas2.loInt(data) < 0 ? GameCanvas2.addFixed(position, (long) (GameCanvas2.instance.roundTick - stateStartTick << 12)) : position, data == 0L || captured);
                return;

            case 16:
                // Phase 2 markers are always drawn. In other phases they blink, shown only on odd
                // frames.
                if (subtype == 2 || (GameCanvas2.instance.frameNumber & 1) != 0)
                {
                    GameEngine.instance.drawCount(GameCanvas2.worldToPixels(pixelX), GameCanvas2.worldToPixels(pixelY));
                }

                return;

            case 17:
                // Drawn every tick while moving (phase 1) or after 15 ticks of phase 0. In phase 2
                // and early phase 0 it blinks, shown when roundTick / 2 is odd.
                if ((subtype != 2 && (subtype != 0 || GameCanvas2.instance.roundTick - stateStartTick >= 15)) || GameCanvas2.instance.roundTick / 2 % 2 != 0)
                {
                    // The direction uses the key bit codes: Y > 0 gives 4, Y < 0 gives 1, X > 0
                    // gives 2, and X < 0 or no velocity gives 8.
                    int direction = 8;

                    if (GameCanvas2.hiInt(data) == 0)
                    {
                        if (GameCanvas2.loInt(data) > 0)
                        {
                            direction = 4;
                        }
                        else if (GameCanvas2.loInt(data) < 0)
                        {
                            direction = 1;
                        }
                    }
                    else if (GameCanvas2.hiInt(data) < 0)
                    {
                        direction = 8;
                    }
                    else
                    {
                        direction = 2;
                    }

                    GameEngine.instance.drawSymbol(pixelX, pixelY, direction, idle);
                    return;
                }

                break;

            case 18:
                // The counter shows 3 down to 0 through phase 1, 0 while open, the elapsed ticks
                // in phase 3, and -1 otherwise.
                GameEngine.instance.drawCounter(pixelX, pixelY, subtype == 1 ? 3 - (GameCanvas2.instance.roundTick - stateStartTick) : subtype == 2 ? 0 : subtype == 3 ? GameCanvas2.instance.roundTick - stateStartTick : -1);
                return;

            case 19:
                if (subtype != 3)
                {
                    int lift = 0;

                    if (subtype == 1)
                    {
                        // Bounces the drop with an angle growing by 18 per tick and an amplitude
                        // of (20 - elapsed) >> 1, the shift applying after the subtraction.
                        // Example: at elapsed 4 the amplitude is 8.
                        int angle = (GameCanvas2.instance.roundTick - stateStartTick) * 18;
                        lift = -GameCanvas2.hiInt(GameCanvas2.instance.sinScaled(angle, 20 - (GameCanvas2.instance.roundTick - stateStartTick) >> 1));
                    }

                    GameEngine.instance.drawCursor(GameCanvas2.worldToPixels(pixelX), GameCanvas2.worldToPixels(pixelY) + lift);
                    return;
                }

                GameEngine.instance.drawSelectionWith(GameCanvas2.worldToPixels(pixelX), GameCanvas2.worldToPixels(pixelY), data, false);
                return;

            case 20:
                GameEngine.instance.drawFlag(GameCanvas2.worldToPixels(pixelX), GameCanvas2.worldToPixels(pixelY), data != 0L);
                break;

            default:
                break;
        }
    }

    /**
     * Draws shadows for markers, pieces, blobs, tracks and drops. Captured kinds are offset only
     * while their Y velocity is positive.
     */
    public final void renderShadow()
    {
        switch (kind)
        {
            case 11:
                GameEngine.instance.drawBox(captured && GameCanvas2.loInt(data) > 0 ? GameCanvas2.addFixed(position, (long) (GameCanvas2.instance.roundTick - stateStartTick << 12)) : position);
                return;

            case 13:
                GameEngine.instance.drawPieceShadow(captured && GameCanvas2.loInt(data) > 0 ? GameCanvas2.addFixed(position, (long) (GameCanvas2.instance.roundTick - stateStartTick << 12)) : position, stateStartTick, captured || subtype == 0, !captured);
                return;

            case 14:
                GameEngine.instance.drawBlob(captured && GameCanvas2.loInt(data) > 0 ? GameCanvas2.addFixed(position, (long) (GameCanvas2.instance.roundTick - stateStartTick << 12)) : position);
                return;

            case 15:
                GameEngine.instance.drawGroundShadow(captured && GameCanvas2.loInt(data) > 0 ? GameCanvas2.addFixed(position, (long) (GameCanvas2.instance.roundTick - stateStartTick << 12)) : position);
                return;

            case 19:
                GameEngine.instance.drawShadow(GameCanvas2.worldToPixels(GameCanvas2.hiInt(position)), GameCanvas2.worldToPixels(GameCanvas2.loInt(position)));
                break;

            default:
                break;
        }
    }

    /**
     * Depth key built from pixelY. The selector adds 2, and a captured marker adds 1000.
     */
    public final int getPriority()
    {
        switch (kind)
        {
            case 9:
                return pixelY + 2;

            case 11:
                if (captured)
                {
                    return 1000 + pixelY;
                }

                return pixelY;

            case 13:
                // Captured objects below the boardTopLeft Y jump 1000 in depth. The small 10, 11 and 20
                // offsets order the kinds among themselves.
                return pixelY + (captured ? 10 + (pixelY > GameCanvas2.loInt(GameCanvas2.instance.boardTopLeft) ? 1000 : 0) : 0);

            case 14:
                return pixelY + (captured ? 11 + (pixelY > GameCanvas2.loInt(GameCanvas2.instance.boardTopLeft) ? 1000 : 0) : 0);

            case 15:
                return pixelY + (captured ? 20 + (pixelY > GameCanvas2.loInt(GameCanvas2.instance.boardTopLeft) ? 1000 : 0) : 0);

            default:
                return pixelY;
        }
    }

    public final boolean isIdle()
    {
        return idle;
    }

    /** Each cell uses two bits of the occupancy word. */
    public static final int getCellState(int cell)
    {
        // Example: an occupancy of 0b100001 gives cell 0 state 1, cell 1 state 0 and cell 2 state
        // 2.
        return occupancy >> (cell << 1) & 3;
    }

    private static void setCellState(int cell, int state)
    {
        // Clears the cell's two bits and then ORs in the state, so a state above 3 would spill
        // into the next cell. Example: occupancy 0b1001 with setCellState(1, 0) gives 0b0001.
        occupancy = occupancy & ~(3 << (cell << 1)) | state << (cell << 1);
    }

    /**
     * Platform slot position. The column is index & 3 at a 43-pixel pitch, starting 21 pixels
     * right of the board's left X. The row is Y 107 for indices 0 to 3 and 197 above that.
     * Example: index 6 gives X = left + 21 + 86 and Y 197.
     */
    static final long spawnTarget(int index)
    {
        int left = GameCanvas2.hiInt(GameCanvas2.instance.boardTopLeft) + 21 + (index & 3) * 43;
        int top;

        if (index < 4)
        {
            top = 107;
        }
        else
        {
            top = 197;
        }

        return GameCanvas2.packLong(GameCanvas2.pixelsToWorld(left) + GameCanvas2.instance.playOriginX, GameCanvas2.pixelsToWorld(top) + GameCanvas2.instance.playOriginY);
    }

    static final long currentTarget()
    {
        return spawnTarget(selectedSlot);
    }

    public static final long cellCenterPosition(int cell)
    {
        // Cell index to grid point: column is cell % 5 and row is cell / 5, using height as the
        // column pitch and gridRowHeight as the row pitch.
        return GameCanvas2.addFixed(GameCanvas2.packLong(cell % 5 * GameCanvas2.instance.gridColumnWidth + GameCanvas2.instance.gridLeft + GameCanvas2.instance.gridColumnWidth / 2, cell / 5 * GameCanvas2.instance.gridRowHeight + GameCanvas2.instance.gridTop + GameCanvas2.instance.gridRowHeight / 2), GameCanvas2.packLong(GameCanvas2.instance.playOriginX, GameCanvas2.instance.playOriginY));
    }

    /**
     * Gives the same centre as cellCenterPosition, with the play origin added in a different
     * order. The unit's flight and snap use it.
     */
    private static final long cellToPosition(int cell)
    {
        int column = cell % 5 * GameCanvas2.instance.gridColumnWidth;
        int row = cell / 5 * GameCanvas2.instance.gridRowHeight;
        int x = column + (GameCanvas2.instance.gridColumnWidth / 2 + GameCanvas2.instance.playOriginX);
        int y = row + (GameCanvas2.instance.gridRowHeight / 2 + GameCanvas2.instance.playOriginY);
        return GameCanvas2.packLong(x + GameCanvas2.instance.gridLeft, y + GameCanvas2.instance.gridTop);
    }

    /**
     * Inverts cellToPosition for points inside the grid. Division truncates toward zero, so a
     * point less than one column left of gridLeft still maps to column 0. Example: with a column
     * width of 20, an offset of 45 gives column 2.
     */
    private static int positionToCell(long cellPosition)
    {
        int column = (GameCanvas2.hiInt(cellPosition) - GameCanvas2.instance.gridLeft - GameCanvas2.instance.playOriginX) / GameCanvas2.instance.gridColumnWidth;
        int row = (GameCanvas2.loInt(cellPosition) - GameCanvas2.instance.gridTop - GameCanvas2.instance.playOriginY) / GameCanvas2.instance.gridRowHeight;
        return row * 5 + column;
    }

    /**
     * Removes the given actor but frees this actor's lastCell; every call in this class passes
     * this.
     */
    private void releaseCell(Actor actor)
    {
        actor.removeFromWorld();
        setCellState(lastCell, 0);
        // Undoes one count of the game's spawned-unit counter (liveUnits) for each freed unit.
        GameCanvas2.instance.liveUnits--;
    }

    /**
     * Arrow-side contact. A marker hit captures the arrow once, stores the marker's Y speed in
     * variant, and starts phase 2 with a penalty that depends on idle. A second hit while captured
     * just idles the marker. Rings are handed to releaseFrom, kind 16 markers advance the turn,
     * and cursors are collected.
     */
    private final boolean bumpFrom(Actor other)
    {
        if (other.kind == 11)
        {
            if (captured)
            {
                other.idle = true;
                return true;
            }

            captured = true;
            variant = GameCanvas2.loInt(other.data);
            setState(2);
            GameCanvas2.instance.addScore(position, -GameCanvas2.instance.tableCell(14, 2, idle ? 2 : 3));
            return true;
        }

        if (other.kind == 18)
        {
            return other.releaseFrom(this);
        }

        if (other.kind == 16)
        {
            world.nextTurn();
            other.removeFromWorld();
        }
        else if (other.kind == 20)
        {
            // An arrow carries at most one cursor and ignores cursors while idle. Collecting one
            // clears the cursor's bit so spawnCursor can reuse its code, lowers cursorCount,
            // scores, and removes the cursor.
            if (!idle)
            {
                idle = true;
                --cursorCount;
                usedVariants ^= 1 << 7 + other.variant;
                GameCanvas2.instance.addScore(position, GameCanvas2.instance.tableCell(14, 2, 0));
                other.removeFromWorld();
            }
        }

        return false;
    }

    /**
     * A ring accepts an arrow carrying a cursor (idle). The arrow is emptied, tableCell(14, 2, 1)
     * plus twice roundLevel is scored, and the ring starts phase 3 to close. Example: roundLevel 3
     * adds 6 to the base score.
     */
    private final boolean releaseFrom(Actor other)
    {
        if (other.kind == 17 && other.idle)
        {
            other.idle = false;
            GameCanvas2.instance.addScore(other.position, GameCanvas2.instance.tableCell(14, 2, 1) + (GameCanvas2.instance.roundLevel << 1));
            setState(3);
            return true;
        }

        return false;
    }

    /**
     * Stores the new phase and its start tick together. All phase timers depend on this pair
     * changing at the same time.
     */
    final void setState(int newPhase)
    {
        stateStartTick = GameCanvas2.instance.roundTick;
        subtype = newPhase;
    }

    /**
     * Unit constructor: the kind is always 10, whatever type holds. It reserves the cell as state
     * 1 and records it in lastCell, so a caller that drops the unit must free the cell.
     */
    private Actor(GameCanvas2 canvas, int type, boolean startIdle, long startVelocity, int cell)
    {
        super(canvas, 10, 0, startVelocity);
        idle = startIdle;
        setCellState(cell, 1);
        lastCell = cell;
    }

    /**
     * General constructor for actors with a start velocity and variant. It sets movingDown from
     * the velocity stored by the superclass.
     */
    private Actor(GameCanvas2 canvas, int type, long startVelocity, int startVariant)
    {
        super(canvas, type, 0, startVelocity);

        if (type == 13)
        {
            setState(0);
            // Backdates the start by randomBelow(10) ticks so movers do not switch phase in step.
            stateStartTick -= GameCanvas2.instance.randomBelow(10);
        }

        movingDown = GameCanvas2.loInt(data) > 0;
        variant = startVariant;
        captured = false;
    }

    /**
     * Constructor with zero velocity; callers set data or position afterwards.
     */
    private Actor(GameCanvas2 canvas, int type)
    {
        super(canvas, type, 0, 0L);
    }

    /**
     * Sets the shared sizes and resets the input flags and selectedSlot when the class loads.
     */
    static
    {
        platformExtent = 16384;
        moverExtent = 14336;
        idleSpriteFrame = 24576;
        arrowExtent = 24576;
        cellUnitRadius = 14336;
        fireHeld = false;
        pendingPush = false;
        selectedSlot = 3;
    }
}

/**
 * Moves a tile-bound unit through a grid of 49152-unit tiles in fixed-point steps, turning at
 * blocked tiles and steering around other units. Each updateAiming call chooses a velocity in data
 * from subtype (0 moving, 3 paused, 2 held). updateMotion may then replace that velocity with a
 * nearby unit's computeNext answer and add nudges away from tile edges and centre blocks, and the
 * result is added to position. computeNext works the other way round: other units call it to get
 * their own velocity when this tower is close to them. respawn resets heading, state and velocity
 * before the unit moves again.
 */
public final class Tower extends Hero
{
	/**
	 * An eighth of the 49152 tile size; an offset from a tile edge below this gets the full 3000
	 * push in speedForZone.
	 */
	private static final int nearLimit = 6144;
    /**
     * A third of a tile; offsets from nearLimit up to this get a push of 1000, and larger ones get
     * none.
     */
    private static final int midLimit = 16384;

    /**
     * Built from half a tile, 24576, on both factors. getReachSquared returns it as the limit other
     * units compare against in their updateMotion.
     */
    private static final int reachSquared = GameCanvas2.fixedMul(24576, 24576);

    /**
     * Heading, kept as one of the four codes 1, 2, 4 and 8 that render, readyToTurn and the
     * steering tests check for.
     */
    private int direction;

    Tower(final GameCanvas2 canvas)
    {
        super(canvas, 5, 0, 0L);
    }

    /**
     * Returns the unit to moving (subtype 0) with zero velocity and the given heading. Units
     * already in the world go through updatePosition and others through setPosition, and
     * visibility is then refreshed for the new tile.
     */
    final void respawn(final long spawnPosition, final int newDir, final int startDir)
    {
    	this.data = 0;
    	this.direction = newDir;
        this.subtype = 0;

        if (this.inWorld) updatePosition(spawnPosition);
        		else setPosition(spawnPosition);

        updateVisibility(this.tileX, this.tileY);
    }

    public final void updateAiming()
    {
        // When removeItem with false returns true, the tick ends before any movement.
        if (GameCanvas2.instance.removeItem(this, false)) return;

        switch (this.subtype)
        {
            // moving
            case 0:
            	// Standing on a solid cell calls removeItem with true; the rest of this case still
            	// runs this tick.
            	if (GameCanvas2.isSolid(GameCanvas2.instance.cellKind(this.tileX, this.tileY), GameCanvas2.instance.tileAt(this.tileX, this.tileY)))
                    GameCanvas2.instance.removeItem(this, true);

                // Offsets within the current tile, from 0 to 49151. For example, pixelY 100000
                // gives offsetY 1696.
                final int offsetY = this.pixelY % 49152;
                final int offsetX = this.pixelX % 49152;

                // Only pick a new direction once far enough into the tile for the current one
                boolean readyToTurn = (this.direction == 1) ? (offsetY < (49152 - 12288)) :
                                      (this.direction == 4) ? (offsetY > 12288) :
                                      (this.direction == 2) ? (offsetX > 12288) :
                                      (offsetX < (49152 - 12288));

                // For example, heading 4 with offsetY 20000 is past 12288 and may turn, while
                // heading 1 with offsetY 40000 is not below 36864 and keeps going.
                if (readyToTurn)
                {
                    // The unit turns only when the tile ahead is not movable; a free tile ahead
                    // keeps the heading.
                    if (!Tower.isWalkable(this.tileX, this.tileY, this.direction))
                    {
                        boolean turned = false;
                        // A coin flip picks which side is tried first, so where both sides are
                        // open each is taken about half the time.
                        boolean viaRight = (GameCanvas2.instance.randomBelow(2) == 0);

                        final int right = GameCanvas2.turnRight(this.direction);
                        final int left = GameCanvas2.turnLeft(this.direction);
                        
                        if (viaRight)
                        {
                            if (Tower.isWalkable(this.tileX, this.tileY, right))
                            {
                                this.direction = right;
                                turned = true;
                            }
                            else if (Tower.isWalkable(this.tileX, this.tileY, left))
                            {
                                this.direction = left;
                                turned = true;
                            }
                        }
                        else
                        {
                            if (Tower.isWalkable(this.tileX, this.tileY, left))
                            {
                                this.direction = left;
                                turned = true;
                            }
                            else if (Tower.isWalkable(this.tileX, this.tileY, right))
                            {
                                this.direction = right;
                                turned = true;
                            }
                        }

                        // With both sides blocked the unit reverses if it can; if the way back is
                        // blocked too, the heading is left unchanged.
                        if (!turned) { int back = GameCanvas2.oppositeDir(this.direction); if(Tower.isWalkable(this.tileX, this.tileY, back)) this.direction = back; }
                    }
                }
                
                final int speed = 3000;
                // Uses the same step values that isSolid adds to tile coordinates, scaled by
                // 3000, so the tower moves along a single axis.
                this.data = GameCanvas2.packLong(speed * GameCanvas2.dirX(this.direction), speed * GameCanvas2.dirY(this.direction));

                // updateMotion may overwrite this velocity with a neighbour's computeNext result,
                // and it then adds the edge and centre nudges.
                updateMotion();

                // About one tick in 1024 switches the unit to the paused state.
                if (GameCanvas2.instance.randomBelow(1024) < 1) this.subtype = 3;
                break;

            // paused, may start moving again
            case 3:
            	// A paused unit starts each tick from zero velocity, so only neighbours and nudges
            	// move it.
            	this.data = 0;

                updateMotion();

                // A chance of 20 in 1024 per tick, roughly one tick in 51, sets the unit moving
                // again.
                if (GameCanvas2.instance.randomBelow(1024) < 20) this.subtype = 0;
                break;

            // held still
            case 2:
            	// Nothing in this class leaves this state except respawn, which sets subtype back
            	// to 0.
            	this.data = 0;
                updateMotion();
                break;
        }

        // data works as the velocity for each tick: it is added to the packed position every tick,
        // whatever the state.
        updatePosition(GameCanvas2.addFixed(this.position, this.data));
    }

    /**
     * Checks the neighbouring tile one step along dir, using the same dirX and dirY steps as the
     * velocity.
     */
    private static boolean isWalkable(final int tx, final int ty, final int dir)
    {
        final int nx = tx + GameCanvas2.dirX(dir);
        final int ny = ty + GameCanvas2.dirY(dir);

        return GameCanvas2.instance.isMoveableTile(nx, ny);
    }

    private void updateMotion()
    {
    	// Every other removable active unit within reach may set this unit's velocity. Because the
    	// value is assigned, not added, the last match found in list order wins.
    	for (Hero other = GameCanvas2.instance.getFirstEntity(); other != null; other = other.getNextActive())
	    {
	        if (other == this || !other.isRemovable()) { continue; }

	        final int dX = GameCanvas2.absInt(this.tileX - other.tileX);
	        final int dY = GameCanvas2.absInt(this.tileY - other.tileY);

	        // A nearby hero within its own reach and speed limit decides this tower's velocity
	        final int limit = other.getTileReach();

	        // The test is strict, so a reach of 1, as Tower returns, matches only units on the
	        // very same tile.
	        if (dX < limit && dY < limit)
	        {
	            final long diff = GameCanvas2.subFixed(this.position, other.position);
	            final long diffSpeed = Player2.speedOf(diff);

	            // The limit comes from the other unit, not from this one, so each kind of unit
	            // decides how close it must be before it steers others.
	            if (diffSpeed <= other.getReachSquared())
	                this.data = other.computeNext(this, diff);
	        }
	    }
    	
    	final int tx = this.tileX;
        final int ty = this.tileY;

        final int ground = GameCanvas2.instance.cellKind(tx, ty);
        // Ground kinds 37 to 45 mark an inset tile, and isFreeTile then stops neighbouring inset
        // tiles from counting as free.
        final boolean isTileInset = (ground >= 37 && ground <= 45);

        final int offsetX = this.pixelX % 49152;
        final int offsetY = this.pixelY % 49152;

        // Only one of top or bottom applies per tick. For example, offsetY = 5000 adds +3000 to y, away
        // from tile ty-1, and offsetY = 10000 adds +1000.
        if (offsetY < midLimit && Tower.isFreeTile(GameCanvas2.instance.cellKind(tx, ty - 1), GameCanvas2.instance.tileAt(tx, ty - 1), isTileInset)) this.data = GameCanvas2.addFixed(this.data, GameCanvas2.packLong(0, Tower.speedForZone(offsetY)));
        else if ((49152 - offsetY) < midLimit && Tower.isFreeTile(GameCanvas2.instance.cellKind(tx, ty + 1), GameCanvas2.instance.tileAt(tx, ty + 1), isTileInset)) this.data = GameCanvas2.addFixed(this.data, GameCanvas2.packLong(0, -Tower.speedForZone(49152 - offsetY)));

        // The same rule applies left and right. For example, offsetX 45000 leaves 4152 to the
        // right edge, which is under nearLimit, so if the tile to the right is free the x velocity
        // gets -3000.
        if (offsetX < midLimit && Tower.isFreeTile(GameCanvas2.instance.cellKind(tx - 1, ty), GameCanvas2.instance.tileAt(tx - 1, ty), isTileInset)) this.data = GameCanvas2.addFixed(this.data, GameCanvas2.packLong(Tower.speedForZone(offsetX), 0));
        else if ((49152 - offsetX) < midLimit && Tower.isFreeTile(GameCanvas2.instance.cellKind(tx + 1, ty), GameCanvas2.instance.tileAt(tx + 1, ty), isTileInset)) this.data = GameCanvas2.addFixed(this.data, GameCanvas2.packLong(-Tower.speedForZone(49152 - offsetX), 0));

        // Tiles 1..11 (a block at the tile's centre) push the tower off the centre line of its tile,
        // the same way computeNext steers it off a neighbour
        final byte tile = GameCanvas2.instance.tileAt(tx, ty);
        // Only tiles 1 to 11 at the unit's own cell cause the centre push; any other tile ends the
        // method here.
        if (tile < 1 || tile > 11) return;

        // Signed distances from the tile centre at 24576, positive while the offset is below the
        // centre.
        final int dx = 24576 - offsetX;
        final int dy = 24576 - offsetY;

        final boolean nearDir =
        ((this.direction == 1) && dx > 0) ||
        ((this.direction == 4) && dx < 0) ||
        ((this.direction == 2) && dy > 0) ||
        ((this.direction == 8) && dy < 0);

        final int heading = Player2.turnAngleFor(this.direction) / 4;

        // Headings 1 and 4 measure along x and headings 2 and 8 along y, as direction & 5 selects.
        final int centerDist = ((this.direction & 5) != 0) ?
        GameCanvas2.absInt(dx) : GameCanvas2.absInt(dy);

        // drift is the distance back to the nearer tile edge on that axis. For example, offsetX
        // 20000 on heading 1 gives dx 4576, drift 20000 and adjust 16928, capped to 3000, while
        // offsetX 2000 gives drift 2000 and no push.
        final int drift = (24576 - centerDist);

        if (drift > 3072)
        {
            int adjust = (GameCanvas2.absInt(24576 - centerDist) - 3072);
            adjust = GameCanvas2.minInt(3000, adjust);

            // The push is added at the heading plus or minus SEEK_SIDE_ANGLE, with the side chosen
            // by nearDir.
            this.data = GameCanvas2.addFixed(this.data, GameCanvas2.instance.polarVector(heading + (nearDir ? +SEEK_SIDE_ANGLE : -SEEK_SIDE_ANGLE), adjust));
        }
    }

    /**
     * Maps a distance from a tile edge to a push speed: 0 to 6143 gives 3000, 6144 to 16383 gives
     * 1000, and anything larger gives 0.
     */
    private static int speedForZone(int offset)
    {
        if (offset < nearLimit) return 3000;
        if (offset < midLimit)  return 1000;
        return 0;
    }

    /**
     * ground 0 to 36 and ground 48 are always free. ground 37 to 45 is free only when the tower's own tile is
     * outside that range. tile 63 to 70 is free whatever ground is.
     */
    private static boolean isFreeTile(final int ground, final int tile, final boolean fromInset)
    {
        // Negative ground values fit none of the ground ranges, so they count as free only through
        // tile 63 to 70.
        return ((!fromInset && (ground >= 37 && ground <= 45)) ||
                           (ground == 48) || (ground >= 0 && ground <= 36) ||
                           (tile >= 63 && tile <= 70));
    }

    public final void update()
    {
		// Only refreshes visibility for the current tile; movement happens in updateAiming.
		updateVisibility(this.tileX, this.tileY);
    }

    public final void render()
    {
        // Sprite frames come in blocks of four per heading, in the order 1, 2, 4, 8.
        final int framesPerDir = 4;

        int spriteOffset = 0;

        if (2 == this.direction)      spriteOffset = framesPerDir;
        else if (4 == this.direction)  spriteOffset = framesPerDir << 1;
        else if (8 == this.direction)  spriteOffset = framesPerDir * 3;

        // A moving unit changes frame every 150 units of currentTick(). For example, heading 4 at
        // tick 1000 draws 8 + (6 % 4) = 10. A paused or held unit shows the first frame of its
        // block.
        GameEngine.instance.drawMarker(this, ((this.subtype == 0) ? spriteOffset + (currentTick() / 150) % framesPerDir : spriteOffset));
    }

    /**
     * Returning true is what makes updateMotion in other units consider a tower at all.
     */
    public final boolean isRemovable() { return true; }
    /**
     * A reach of 1, together with the strict test in updateMotion, limits steering to units on
     * this tower's own tile.
     */
    public final int getTileReach() { return 1; }

    public final int getReachSquared() { return Tower.reachSquared; }

    public final long computeNext(final Hero other, final long diff)
    {
        // A paused or held tower returns zero, so the unit it steers has its velocity reset to
        // zero before that unit's own nudges are added.
        if (this.subtype == 3 || this.subtype == 2) return 0;
        else
        {
            // These hold the steered unit's pixel position minus this tower's, and their signs
            // tell nearDir which side of the heading that unit is on.
            final int diffX = other.pixelX - this.pixelX;
            final int diffY = other.pixelY - this.pixelY;

            final boolean nearDir =
                ((this.direction == 1) && diffX <  0) ||
                ((this.direction == 4) && diffX >  0) ||
                ((this.direction == 2) && diffY <  0) ||
                ((this.direction == 8) && diffY >  0);

            // Leans 75 either side of the heading, depending on which side other is on, at speed 3000.
            return GameCanvas2.instance.polarVector((Player2.turnAngleFor(this.direction) / 4) + (nearDir ? AVOID_GLANCING_ANGLE : -AVOID_GLANCING_ANGLE), SEEK_REACTIVE_SPEED);
        }
    }

    /**
     * Speed of the glancing push that computeNext returns, the same 3000 as a moving tower's own
     * step.
     */
    private static final int SEEK_REACTIVE_SPEED = 3000;

    private static final int AVOID_GLANCING_ANGLE = 75;

    /**
     * Angle used by the centre push in updateMotion, added to or taken from the heading.
     */
    private static final int SEEK_SIDE_ANGLE = 90;
}

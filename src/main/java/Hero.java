/**
 * Base for world entities, held in a linked list that updatePosition keeps ascending by
 * getPriority and reachable per cell through entityAt. updatePosition turns a packed position into
 * pixel, tile and view coordinates and, for entities in the world, re-sorts the list and reports
 * the move with moveEntity. A negative savedCell links an entity to another found by entityById,
 * and collidesAt follows those links over the 3 by 3 cells around a point. tick runs update, then
 * updateAiming only if the entity is still in the world.
 */
abstract class Hero {

    // === Linked-list and spatial references ===
    Hero prev;
    Hero next;
    long position;
    byte nodeId;
    byte savedCell;
    static int instanceCount;

    /**
     * Skips neighbours whose inWorld is false by recursing, so the result is the nearest attached
     * entity toward the list head, or null.
     */
    final Hero getPrevActive() {
        if (prev == null) {
            return null;
        }
        if (prev.inWorld) {
            return prev;
        }
        return prev.getPrevActive();
    }

    final Hero getNextActive() {
        if (next == null) {
            return null;
        }
        if (next.inWorld) {
            return next;
        }
        return next.getNextActive();
    }

    /**
     * Chooses roundClock while the canvas is busy and levelClock otherwise, so elapsed-time checks
     * switch clocks with the busy state.
     */
    static int currentTick() {
        if (GameCanvas2.instance.isBusy()) {
            return GameCanvas2.instance.roundClock.getElapsed();
        } else {
            return GameCanvas2.instance.levelClock.getElapsed();
        }
    }

    protected boolean inView;
    protected GameCanvas2 world;
    protected int kind;
    protected int subtype;
    protected long data;

    Hero(GameCanvas2 world, int kind, int subtype, long data) {
        this.world = world;
        this.kind = kind;
        this.subtype = subtype;
        this.data = data;
        inView = true;
    }

    boolean usesRadiusCollision() {
        return true;
    }

    boolean inWorld;
    int tileX;
    int tileY;
    int pixelX;
    int pixelY;
    int viewX;
    int viewY;
    int getWidth() {
        return 0;
    }

    int getHeight() {
        return 0;
    }

    public void renderShadow() {
    }

    void setPosition(long position) {
        // Coordinates are set before addEntity runs.
        updatePosition(position);
        GameCanvas2.instance.addEntity(this);
    }

    final void updatePosition(long position) {
        // An unchanged position returns before anything, including the priority re-sort below.
        if (this.position == position) {
            return;
        }
        long oldPos = this.position;
        this.position = position;
        pixelX = GameCanvas2.hiInt(this.position);
        pixelY = GameCanvas2.loInt(this.position);
        // Tiles are 49152 units wide and division truncates toward zero: 100000 gives tile 2, and
        // -1 gives tile 0 just as 1 does.
        tileX = GameCanvas2.hiInt(this.position) / 49152;
        tileY = GameCanvas2.loInt(this.position) / 49152;
        viewX = GameEngine.screenX(this.position);
        viewY = GameEngine.screenY(this.position);
        // Detached entities only get their coordinates; list order and the cell lookup are left
        // alone.
        if (!inWorld) {
            return;
        }
        Hero prevActive = getPrevActive();
        Hero nextActive = getNextActive();
        int priority = getPriority();
        // Re-insert into the sorted list when a neighbour's priority is out of order
        if (nextActive != null && nextActive.getPriority() < priority || prevActive != null && prevActive.getPriority() > priority) {
            GameCanvas2.instance.unlinkEntity(this);
            GameCanvas2.instance.insertSorted(this, prevActive, nextActive);
        }
        // The cell update runs after the list fix and also receives the old position.
        GameCanvas2.instance.moveEntity(this, oldPos);
    }

    void placeAt(int x, int y) {
        setPosition(GameCanvas2.instance.cellCenter(x, y));
    }

    final byte getTerrainBelow() {
        // A negative savedCell refers to another node through entityById. Depth comes from the first
        // node in the chain with a nonnegative index.
        if (savedCell < 0) {
            return GameCanvas2.instance.entityById(savedCell).getTerrainBelow();
        } else {
            return savedCell;
        }
    }

    /**
     * Null when savedCell is nonnegative, else the entity it refers to; collidesAt follows these
     * links down each cell's stack.
     */
    final Hero getEntityBelow() {
        if (savedCell >= 0) {
            return null;
        } else {
            return GameCanvas2.instance.entityById(savedCell);
        }
    }

    void removeFromWorld() {
        GameCanvas2.instance.removeEntity(this);
    }

    public boolean isCollidable() {
        return false;
    }

    final void tick() {
        update();
        // update may remove the entity, as Effects does on expiry, so updateAiming runs only while
        // it is still in the world.
        if (!inWorld) {
            return;
        }
        updateAiming();
    }

    public abstract void update();

    /**
     * Either side may be null at a list end; only the non-null side gets its pointer set.
     */
    static final void link(Hero before, Hero after) {
        if (before != null) {
            before.next = after;
        }
        if (after != null) {
            after.prev = before;
        }
    }

    public boolean canCollideWith(Hero other) {
        return true;
    }

    public boolean isRemovable() {
        return false;
    }

    public int getTileReach() {
        return 0;
    }

    public int getReachSquared() {
        return 0;
    }

    public long computeNext(Hero other, long offset) {
        return 0L;
    }

    public boolean isBlocking() {
        return false;
    }

    public int getCollisionSize() {
        return 0;
    }

    public int getPriority() {
        return 1;
    }

    protected int getSize() {
        return 1;
    }

    public final void updateVisibility(int cellX, int cellY) {
        int margin = getSize();
        // Bounds are inclusive and widened by getSize cells: with viewColStart 10 and viewColEnd 20 and size 1,
        // columns 9 to 21 count as in view.
        inView = cellX >= GameCanvas2.instance.viewColStart - margin && cellX <= GameCanvas2.instance.viewColEnd + margin && cellY >= GameCanvas2.instance.viewRowStart - margin && cellY <= GameCanvas2.instance.viewRowEnd + margin;
    }

    public abstract void render();

    final boolean collidesAt(long position) {
        // Scans the proposed position's cell and its eight neighbours, checking every entity down
        // each cell's stack except this one, and returns on the first hit.
        int baseCellX = GameCanvas2.toCell(GameCanvas2.hiInt(position));
        int baseCellY = GameCanvas2.toCell(GameCanvas2.loInt(position));
        for (int cellY = baseCellY - 1; cellY <= baseCellY + 1; cellY++) {
            for (int cellX = baseCellX - 1; cellX <= baseCellX + 1; cellX++) {
                Hero hero = GameCanvas2.instance.entityAt(cellX, cellY);
                while (hero != null) {
                    if (hero != this && canInteractWithLinked(this, hero, position)) {
                        return true;
                    }
                    hero = hero.getEntityBelow();
                }
            }
        }
        return false;
    }

    private boolean canInteractWithLinked(Hero mover, Hero other, long target) {
        if (!other.isCollidable()) {
            return false;
        }
        // Base usesRadiusCollision returns true, so subclasses that keep it use the distance test and the
        // others use the box test.
        if (mover.usesRadiusCollision()) {
            // The radius test needs the other entity both in the world and in view; the box test
            // below needs only inWorld.
            if (!other.inWorld) {
                return false;
            } else if (!other.inView) {
                return false;
            } else {
                return GameCanvas2.instance.withinRadius(GameCanvas2.subFixed(target, other.position), mover.getCollisionSize() + other.getCollisionSize()) && mover.canCollideWith(other);
            }
        }
        // Box test: distance per axis against half the summed extents
        if (other.inWorld &&
                GameCanvas2.absInt(other.pixelX - GameCanvas2.hiInt(target)) < (mover.getWidth() + other.getWidth()) / 2 &&
                        GameCanvas2.absInt(other.pixelY - GameCanvas2.loInt(target)) < (mover.getHeight() + other.getHeight()) / 2 &&
                        mover.canCollideWith(other)) {
            // Half sums truncate and the test is strict: widths 3 and 4 give 3, so a horizontal
            // gap of 3 is no hit while 2 is.
            return true;
        }
        return false;
    }

    public abstract void updateAiming();
}

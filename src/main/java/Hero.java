/**
 * Base for world objects. Each sits in a doubly linked list ordered by getPriority and in a grid
 * keyed by position, and inWorld marks list membership.
 */
abstract class Hero {

    // === Linked-list and spatial references ===
    Hero prev;
    Hero next;
    long position;
    byte auxByte;
    byte linkIndex;
    static int instanceCount;

    /**
     * Skips neighbours not in the world. Recursion depth grows with the run of skipped nodes.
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

    static int currentTick() {
        // While the world is busy, time comes from the renderer instead of the clock.
        if (GameCanvas2.instance.isBusy()) {
            return GameCanvas2.instance.effectRng.getElapsed();
        } else {
            return GameCanvas2.instance.levelRng.getElapsed();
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
        // Starts in view so nothing is treated as offscreen before the first updateVisibility.
        inView = true;
    }

    boolean isPlayer() {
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

    public void onSpawn() {
    }

    void setPosition(long position) {
        // Coordinates are set before addEntity runs.
        updatePosition(position);
        GameCanvas2.instance.addEntity(this);
    }

    final void updatePosition(long position) {
        // The same position is a no-op: nothing is recomputed and the list is not re-sorted.
        if (this.position == position) {
            return;
        }
        long oldPos = this.position;
        this.position = position;
        pixelX = GameCanvas2.hiInt(this.position);
        pixelY = GameCanvas2.loInt(this.position);
        // 49152 units per tile: a cell coordinate of 98304 is tile 2.
        tileX = GameCanvas2.hiInt(this.position) / 49152;
        tileY = GameCanvas2.loInt(this.position) / 49152;
        viewX = GameEngine.screenX(this.position);
        viewY = GameEngine.screenY(this.position);
        // Objects not yet in the world only get their coordinates.
        if (!inWorld) {
            return;
        }
        Hero prev = getPrevActive();
        Hero next = getNextActive();
        int priority = getPriority();
        // Re-insert into the sorted list when a neighbour's priority is out of order
        if (next != null && next.getPriority() < priority || prev != null && prev.getPriority() > priority) {
            GameCanvas2.instance.unlinkEntity(this);
            GameCanvas2.instance.insertSorted(this, prev, next);
        }
        GameCanvas2.instance.moveEntity(this, oldPos);
    }

    void placeAt(int x, int y) {
        setPosition(GameCanvas2.instance.cellCenter(x, y));
    }

    final byte getLinkDepth() {
        // A negative linkIndex refers to another node through entityById. Depth comes from the first
        // node in the chain with a nonnegative index.
        if (linkIndex < 0) {
            return GameCanvas2.instance.entityById(linkIndex).getLinkDepth();
        } else {
            return linkIndex;
        }
    }

    final Hero getLinkTarget() {
        if (linkIndex >= 0) {
            return null;
        } else {
            return GameCanvas2.instance.entityById(linkIndex);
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
        // update may remove the object, and aiming is then skipped.
        if (!inWorld) {
            return;
        }
        updateAiming();
    }

    public abstract void update();

    static final void link(Hero hero1, Hero hero2) {
        // Either end may be null, marking the head or tail of the list.
        if (hero1 != null) {
            hero1.next = hero2;
        }
        if (hero2 != null) {
            hero2.prev = hero1;
        }
    }

    public boolean canCollideWith(Hero hero) {
        return true;
    }

    public boolean isRemovable() {
        return false;
    }

    public int getScore() {
        return 0;
    }

    public int getHealth() {
        return 0;
    }

    public long computeNext(Hero hero, long l) {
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

    public final void updateVisibility(int i, int j) {
        int k = getSize();
        // Bounds are inclusive and widened by getSize cells: with viewGridX 10 to 20 and size 1,
        // columns 9 to 21 count as in view.
        inView = i >= GameCanvas2.instance.fogWidth - k && i <= GameCanvas2.instance.fogHeight + k && j >= GameCanvas2.instance.fogX - k && j <= GameCanvas2.instance.fogY + k;
    }

    public abstract void render();

    final boolean collidesAt(long position) {
        int baseCellX = GameCanvas2.toCell(GameCanvas2.hiInt(position));
        int baseCellY = GameCanvas2.toCell(GameCanvas2.loInt(position));
        // Checks the 3x3 block of cells around the position, following each cell's chain of linked
        // nodes. The first hit ends the search.
        for (int pairedCellsY = baseCellY - 1; pairedCellsY <= baseCellY + 1; pairedCellsY++) {
            for (int pairedCellsX = baseCellX - 1; pairedCellsX <= baseCellX + 1; pairedCellsX++) {
                Hero hero = GameCanvas2.instance.entityAt(pairedCellsX, pairedCellsY);
                while (hero != null) {
                    if (hero != this && canInteractWithLinked(this, hero, position)) {
                        return true;
                    }
                    hero = hero.getLinkTarget();
                }
            }
        }
        return false;
    }

    private boolean canInteractWithLinked(Hero hero, Hero hero1, long l) {
        if (!hero1.isCollidable()) {
            return false;
        }
        // Base isPlayer returns true, so subclasses that keep it use the distance test and the
        // others use the box test.
        if (hero.isPlayer()) {
            if (!hero1.inWorld) {
                return false;
            } else if (!hero1.inView) {
                return false;
            } else {
                // Only objects in the world and in view count. Reach is the sum of both collision
                // sizes.
                return GameCanvas2.instance.withinRadius(GameCanvas2.subFixed(l, hero1.position), hero.getCollisionSize() + hero1.getCollisionSize()) && hero.canCollideWith(hero1);
            }
        }
        // Box test: distance per axis against half the summed extents
        if (hero1.inWorld &&
                GameCanvas2.absInt(hero1.pixelX - GameCanvas2.hiInt(l)) < (hero.getWidth() + hero1.getWidth()) / 2 &&
                        GameCanvas2.absInt(hero1.pixelY - GameCanvas2.loInt(l)) < (hero.getHeight() + hero1.getHeight()) / 2 &&
                        hero.canCollideWith(hero1)) {
            // Strict <, checked on both axes: widths 10 and 6 give 8, so a horizontal gap of 7
            // collides and a gap of 8 does not.
            return true;
        }
        return false;
    }

    public abstract void updateAiming();
}

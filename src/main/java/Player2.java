/**
 * Simulates one vehicle body on a 110 by 80 tile grid whose cells are 49152 units wide: kinds 0..2
 * are the driven body, kind 3 follows lane markings and kind 4 only coasts. setupMove or
 * initialize loads per-type tuning from table 8 and places the body. Each tick, updateAiming turns
 * input or lane logic into throttle, brakeDrag and turnSpeed through adjustSpeed and steer. update
 * then integrates the velocity in data and the heading, builds a proposed location with eight
 * probe points, and tests them against tiles and blocks; a blocked step runs rejectMove, otherwise
 * the proposal waits in location for commitMove. checkCollision resolves body contact through
 * pushAgainst, render draws skid marks and the sprite, and the static fields share lock, skid,
 * cruise and stall state across every instance.
 */
public final class Player2 extends Hero {
    /**
     * Committed heading, 1440 steps per turn; heading is the working copy that update moves and
     * rejectMove restores from this value.
     */
    int baseFacing;
    private int unitType, heading;
    /**
     * Proposed next position, packed with x in the high int and y in the low int, as every
     * packLong in this class uses.
     */
    long location;
    /**
     * turnSpeed is added to angularVelocity each tick; snapHeading is heading rounded to the
     * nearest multiple of 90, one of 16 directions.
     */
    private int turnSpeed, snapHeading;
    /**
     * Accumulates turnSpeed and is added to heading each tick, then decays by spinDecay toward
     * zero.
     */
    int angularVelocity;
    /**
     * One-shot heading offset set by bounces and collisions, added to heading in update and
     * cleared by commitMove.
     */
    private int drift;
    /**
     * When set, thrust is applied along moveAngle plus 180, and cruiseSpeed is recorded as
     * negative.
     */
    private boolean reversing;
    /**
     * throttle is this tick's thrust magnitude; brakeDrag is extra drag on top of the base drag of
     * 100.
     */
    private int throttle,brakeDrag;
    boolean moveRejected;
    private int maxSpeed;
    /**
     * Set to one and a half times maxSpeed, for example 4000 gives 6000; above it the body brakes.
     */
    private int overspeedLimit;
    private int sideGrip;
    private boolean gripGrowsWithSpeed;
    /**
     * Tuning read from table 8 columns 2, 8, 9, 7 and 5 in initialize.
     */
    private int steerRate,lowSpeedThrust,highSpeedThrust,safeSpeed,dampening;
    /**
     * mass comes from table 8 column 3 and weights every impulse in pushAgainst.
     */
    private int mass,reachSquared;
    /**
     * Body outline points rebuilt from location and heading by updateProbes; collision and lane
     * tests read them.
     */
    private long probeForward,probeBack,probeLeft,probeRight;
    private long probeFrontLeft,probeFrontRight,probeBackLeft;
    long probeBackRight;
    /**
     * Static, so skid state and skid start points are shared by all bodies, and only kinds 0..2
     * write them.
     */
    private static boolean skidding;
    private static long leftSkidStart,rightSkidStart;
    /**
     * Tick at which the body was first seen stopped, or 0 while it moves; adjustSpeed uses it to
     * decide when to flip direction.
     */
    private int idleSince;
    /**
     * orientation is the lane heading in 1440 steps, lastCell packs y<<16|x of the last marking
     * used, and travelDir is a code 1, 2, 4 or 8 moving toward -y, +x, +y or -x.
     */
    private int orientation,lastCell,travelDir;
    /**
     * Lane line coordinate on the axis across travelDir: x for codes 1 and 4, y for codes 2 and 8.
     */
    private int targetOffset;
    private int renderFlags;
    /**
     * LOCK_WAIT values are lock durations in cityTick for kind 0, kind 1 and other kinds;
     * SENSE_RADIUS is explained in bounceOffCell.
     */
    private static final int LOCK_WAIT_A=80,LOCK_WAIT_B=48,LOCK_WAIT_C=16, SENSE_RADIUS=13824;
    /**
     * Hero.currentTick value when the lock began, or -1; render passes the elapsed time to
     * drawShip.
     */
    static int lockStartTick;

    /**
     * Placement and tuning come later from setupMove or initialize.
     */
    Player2(GameCanvas2 canvas) {
	super(canvas,-1,-1,0L);
    }

    /**
     * Zeroes velocity, thrust, drag, spin and drift; only kinds 0..2 also restart the camera tick.
     */
    public final void reset() {
	throttle=0; brakeDrag=0; data=0; drift=0; reversing=false; turnSpeed=0;
	snapHeading=0; angularVelocity=0; moveRejected=false;
	if (kind >= 0 && kind <= 2) GameCanvas2.instance.resetCameraTick();
	}

    /**
     * Maps a direction code to a 1440-step heading: 1 gives 360, 2 gives 0, 4 gives 1080, and 8 or
     * any other code gives 720.
     */
    static final int turnAngleFor(int dir) {
	if (dir == 1) return 360;
	if (dir == 2) return 0;
	return dir == 4 ? 1080 : 720;
    }

    /**
     * Lane line for a direction: codes 1 and 4 use the cell centre's x, others its y, each shifted
     * a quarter cell by directionBias; for code 2 that is the centre y minus 12288.
     */
    private static final int sideOffsetFor(int dir,int cellX,int cellY) {
	if (dir == 1 || dir == 4) return GameCanvas2.hiInt(GameCanvas2.instance.cellCenter(cellX, cellY)) + directionBias(true, dir);
	return GameCanvas2.loInt(GameCanvas2.instance.cellCenter(cellX, cellY)) + directionBias(false, dir);
    }

 /**
  * Returns a quarter cell, 12288 of 49152, negative for code 1 on x or code 2 on y, positive for
  * code 4 on x or code 8 on y, and 0 on the other axis or for other codes.
  */
 private static final int directionBias(boolean vertical,int dir) {
    if(vertical && dir==1) return -12288;
    if(!vertical && dir==2) return -12288;
    if(vertical && dir==4) return 12288;
    if(!vertical && dir==8) return 12288;
    return 0;
}

    /**
     * Places a body at a cell heading along dir, optionally shifted a quarter cell toward the lane
     * side; kind 3 also gets a lane line and a starting velocity of 10000 along dir.
     */
    public final void setupMove(int kind,int unitType,int cellX,int cellY
	    ,int subtype,int dir,boolean biased,int offsetX,int offsetY, int renderFlags) {
	this.renderFlags=renderFlags;
	int angle=turnAngleFor(dir);
	if (biased) {// direction bias into start x/y
	    offsetX+=directionBias(true,dir);
	    offsetY+=directionBias(false,dir);
	}
	// initialize sets kind, so the kind 3 test below must come after this call.
	initialize(kind,unitType,cellX,cellY,subtype,angle,offsetX,offsetY);
	travelDir=dir; orientation=angle;
	// With lastCell 0, the gap to the first marking is measured from cell 0,0.
	lastCell=0;
	if (this.kind == 3) {
	    targetOffset=sideOffsetFor(dir,cellX,cellY);
	    // initial velocity along the travel direction
	    if (dir == 1) data=GameCanvas2.packLong(0, -10000);
	    else if (dir == 2) data=GameCanvas2.packLong(10000, 0);
	    else if (dir == 4) data=GameCanvas2.packLong(0, 10000);
	    else if (dir == 8) data=GameCanvas2.packLong(-10000, 0);
	}
    }

    /**
     * Chooses the effect from the ground under the end point: 37..45 or 47 draws a trail, 46
     * dispatches a particle effect, and other ground draws nothing.
     */
    private static void drawSkidMark(long from,long to) {
	int ground=GameCanvas2.instance.cellKind(GameCanvas2.toCell(GameCanvas2.hiInt(to)),
		GameCanvas2.toCell(GameCanvas2.loInt(to)));
	if (ground>=37&&ground<=45||ground==47)
	    GameEngine.instance.drawTrail(3681838, from, to);
	else if (ground==46) Effects.dispatch(49, 0, 0L, to, GameCanvas2.nextRandom(), 5539617);
    }

    /**
     * Loads tuning from table 8 for unitType, places the body at cell centre plus offset, rebuilds
     * probes and clears motion; kinds 0..2 also reset the shared lock, skid, cruise and camera
     * state.
     */
    public final void initialize(int kind,int unitType,int cellX,int cellY
	    ,int subtype,int facing,int xOffset,int yOffset) {
	this.unitType=unitType; this.kind=kind; this.subtype=subtype;
	baseFacing =facing; heading=facing; lastHitTick=0;
	maxSpeed=GameCanvas2.instance.tableCell(8,this.unitType,6);
	overspeedLimit=maxSpeed*3/2;
	sideGrip=GameCanvas2.instance.tableCell(8,this.unitType,4);
	gripGrowsWithSpeed=GameCanvas2.instance.tableCell(8,this.unitType,10)==1;
	steerRate=GameCanvas2.instance.tableCell(8,this.unitType,2);
	lowSpeedThrust=GameCanvas2.instance.tableCell(8,this.unitType,8);
	highSpeedThrust=GameCanvas2.instance.tableCell(8,this.unitType,9);
	safeSpeed=GameCanvas2.instance.tableCell(8,this.unitType,7);
	dampening=GameCanvas2.instance.tableCell(8,this.unitType,5);
	mass=GameCanvas2.instance.tableCell(8,this.unitType,3);
	int width=GameCanvas2.instance.tableCell(8,this.unitType,0);
	int length=GameCanvas2.instance.tableCell(8,this.unitType,1);
	// This is the sum of the squared halves of table columns 0 and 1, in the same scale as
	// speedOf. getReachSquared returns it.
	reachSquared=GameCanvas2.fixedMul(length/2,length/2)+
	    GameCanvas2.fixedMul(width/2,width/2);
	// Start position is the cell centre plus the packed offset, using the same x high, y low
	// layout.
	long startPosition=GameCanvas2.addFixed(GameCanvas2.instance.cellCenter(cellX,cellY),
		GameCanvas2.packLong(xOffset, yOffset));
	// A body not yet in the world is placed with setPosition; one already placed moves with
	// updatePosition.
	if (!inWorld) {
	    setPosition(startPosition);
	} else updatePosition(startPosition);
	// location must equal position before updateProbes, or the probes would be built from a stale
	// proposal.
	location=position;
	updateProbes(); reset();
	if (isActiveMode()) {
	    skidding=false;
	    leftSkidStart=rightSkidStart=0;
	    GameCanvas2.instance.resetCameraTick();
	    GameCanvas2.instance.updateCamera();
	    lockTick=lockStartTick=-1;
	    trafficFrozen=false; lastPenaltyTick=0; speedInput=false; cruiseSpeed=0; stallCount=0;
	}
	updateVisibility(tileX,tileY);
    }

    /**
     * Coasting step used when there is no drive input: thrust and turning are dropped, and below
     * squared speed 1000 the body stops outright through reset.
     */
    private void updateIdle() {
	if (data!=0) {
	    int speed=speedOf(data);
	    // Non-active bodies keep their turnSpeed while still moving.
	    if (isActiveMode() || speed ==0) turnSpeed=0;
	    throttle=0; brakeDrag=0;
	    if (speed < 1000) {
		reset(); return;
	    }
	    // Passing reversing itself always lands in the matching branch of adjustSpeed. That branch
	    // only sets brakeDrag, so this brakes and never flips direction.
	    adjustSpeed(reversing, speed,false,1);
	}
	else if (!isActiveMode()) turnSpeed=0;
    }

    private boolean isActiveMode() {
	return kind>=0&&kind<=2;
    }

    /**
     * Loops, so any int is brought into 0..1439; for example -90 becomes 1350.
     */
    private static int normalize1440(int angle) {
	while (angle<0) angle+=1440;
	while (angle>=1440) angle-=1440;
	return angle;
    }

    /**
     * Same wrap on a 360-step circle; for example 370 becomes 10.
     */
    private static int normalize360(int angle) {
	while (angle<0) angle+=360;
	while (angle>=360) angle-=360;
	return angle;
    }

    /**
     * Squared magnitude from fixedMul products with no square root, so every threshold it meets,
     * such as 1000, 3000 or maxSpeed, compares squared values; update takes fixedSqrt when it
     * needs a length.
     */
    static final int speedOf(long vector) {
	int x=GameCanvas2.hiInt(vector); int y=GameCanvas2.loInt(vector);
	return GameCanvas2.fixedMul(x,x)+GameCanvas2.fixedMul(y,y);
    }

    /**
     * Signed shortest turn from baseAngle to targetAngle on 0..359; base 350 and target 10 give
     * 360-350+10 = 20, base 10 and target 350 give -20.
     */
    private static int angleDiff360(int baseAngle,int targetAngle) {
	int diff;
	if(baseAngle>180&&targetAngle<baseAngle-180)
		diff=360-baseAngle+targetAngle;
	else if(targetAngle>180&&baseAngle<targetAngle-180)
		diff=-(360-targetAngle+baseAngle);
	else diff=targetAngle-baseAngle;
	return diff;
    }

    /**
     * The same shortest signed turn on the 1440 circle; base 1400 and target 40 give 80.
     */
    private static int angleDiff1440(int base,int target) {
	int diff;
	if(base>720&&target<base-720)
		diff=1440-base+target;
	else if(target>720&&base<target-720)
		diff=-(1440-target+base);
	else diff=target-base;
	return diff;
    }

    /**
     * Must run after any change to location or heading; the offsets come from outlinePoints for
     * unitType at one of 16 heading sectors.
     */
    private final void updateProbes() {
	int index=toTableIndex(normalize1440(heading));
	// eight probe points around the body, offsets taken from the per-direction table
	probeForward=GameCanvas2.addFixed(location,
		GameCanvas2.instance.outlinePoints[unitType][index][0]);
	probeLeft=GameCanvas2.addFixed(location,
		GameCanvas2.instance.outlinePoints[unitType][index][1]);
	probeRight=GameCanvas2.addFixed(location,
		GameCanvas2.instance.outlinePoints[unitType][index][2]);
	probeBack=GameCanvas2.addFixed(location,
		GameCanvas2.instance.outlinePoints[unitType][index][3]);
	probeFrontRight=GameCanvas2.addFixed(location,
		GameCanvas2.instance.outlinePoints[unitType][index][4]);
	probeFrontLeft=GameCanvas2.addFixed(location,
		GameCanvas2.instance.outlinePoints[unitType][index][5]);
	probeBackLeft=GameCanvas2.addFixed(location,
		GameCanvas2.instance.outlinePoints[unitType][index][6]);
	probeBackRight=GameCanvas2.addFixed(location,
		GameCanvas2.instance.outlinePoints[unitType][index][7]);
    }
    
    /**
     * This reloads lowSpeedThrust values from the table after the kind-1 lock scaled them.
     */
    final void endLock() {
    // Clears both lock ticks so a new lock can start; kind 0 releases frozen traffic, and kind 1
    // restores thrust and, with driveAssist, restarts cruise at maxSpeed.
    lockTick=-1; lockStartTick=-1;
    if (kind==0) {
	trafficFrozen=false; 
    } else if (kind==1) {
	lowSpeedThrust=GameCanvas2.instance.tableCell(8,unitType,8);
	highSpeedThrust=GameCanvas2.instance.tableCell(8,unitType,9);
	if(GameCanvas2.instance.driveAssist)
		cruiseSpeed=maxSpeed;
    }
}

    /**
     * Makes the proposed location the real position and the working heading the committed one;
     * drift is cleared so a bounce's spin applies only once.
     */
    final void commitMove() {
	updatePosition(location);
	baseFacing =heading; drift=0;
    }

    /**
     * Kind 3 is removed from the actors, kind 4 from the blocks, and any other kind only loses its
     * velocity.
     */
    final void stop() {
	if (kind == 3) GameCanvas2.instance.removeActor(this, true);
	else if (kind == 4) GameCanvas2.instance.removeFromBlocks(this, false);
	else data=0;
    }

    // maps a 0..1439 heading to one of 16 sprite directions
    private static int toTableIndex(int angle) {
	// Adding 45 centres each 90-step sector on its direction; 44 maps to 0, 45 to 1, and 1400
	// wraps to 5 and maps to 0.
	return ((((angle+45)%1440)<<4) / 1440);
    }
    
    /**
     * True when the velocity direction is more than 90 of 360 away from baseFacing/4; with no
     * velocity it falls back to the reversing flag.
     */
    private final boolean isFacingAway() {
	if (data==0) return reversing;
	int diff=GameCanvas2.absInt(angleDiff360(-GameCanvas2.instance.angleOf(data),
	    	GameCanvas2.normalizeAngle(baseFacing /4)));
	// Folds the difference into 0..180 so both sides of the facing compare alike.
	if (diff>=360) diff-=360;
	if (diff>=180) diff=360-diff;
	if (diff>90) return true;
	return false;
    }

    /**
     * One simulation step: it applies grip, spin, heading correction, thrust, drag and side grip
     * to data, then proposes location, builds probes and tests tiles, blocks and walls, rejecting
     * the move when any of them blocks.
     */
    public final void update() {
	if (isActiveMode()) {
	    // Skid starts sit three quarters of the way from position to each side probe,
	    // (3*probe+position)/4, taken before the move so render can draw from old to new.
	    leftSkidStart=GameCanvas2.divScalar(GameCanvas2.addFixed(GameCanvas2.scaleBy(probeLeft,3),
		    position),4);
	    rightSkidStart=GameCanvas2.divScalar(GameCanvas2.addFixed(GameCanvas2.scaleBy(probeRight,3),
		    position),4);
	}
	int cellX=tileX;
	int cellY=tileY;
	int ground=GameCanvas2.instance.cellKind(cellX,cellY);
	// slippery ground: only three quarters of the grip
	int grip=4;
	if (ground==46||ground==49) grip=3;
	// On slippery ground throttle and brakeDrag drop to three quarters, 100 becoming 75, and
	// turnSpeed grows by one step in its own direction.
	if (grip!=4) {
	    throttle*=3; throttle>>=2;
	    brakeDrag*=3; brakeDrag>>=2;
	    turnSpeed+=GameCanvas2.signOf(turnSpeed);
	}
	updateVisibility(cellX,cellY);
	// A resting non-active body with no velocity, drift, turn or throttle skips the whole step.
	if (isActiveMode()||data!=0||drift!=0||turnSpeed!=0||throttle!=0) {
	    int moveAngle;
	    // moveAngle is on the 360 scale: heading/4 plus a quarter of turnSpeed.
	    if (turnSpeed!=0) moveAngle=GameCanvas2.addAngle(heading>>2,turnSpeed>>2);
	    else moveAngle=heading>>2;
	    angularVelocity+=turnSpeed;
	    heading+=angularVelocity;
	    heading+=drift;
	    // Rounds heading to the nearest of 16 sectors; heading 130 gives (130+45)/90 = 1 and
	    // snapHeading 90, while 1395 gives 16 and 1440, which normalize1440 below wraps to 0.
	    int quadrant=(normalize1440(heading)+45)/90;
	    snapHeading=quadrant*90;
	    // The heading aims at the velocity direction once squared speed passes 10, otherwise at
	    // the committed facing.
	    int targetAngle=speedOf(data)>10
		    ?GameCanvas2.addAngle(0,-GameCanvas2.instance.angleOf(data))
		    :normalize1440(baseFacing)>>2;
	    int headingError=angleDiff1440(normalize1440(snapHeading),targetAngle<<2);
	    boolean backward=isFacingAway();
	    if (data!=0) GameCanvas2.instance.angleOf(data);
	    // Going backward, errors past 360 are folded by 720 so the rear lines up with the
	    // velocity; forward only folds past 680. Heading then moves 4 steps, or 1 when within 4,
	    // toward the target.
	    if (backward&&headingError>360||headingError>680) headingError-=720;
	    else if (backward&&headingError<-360||headingError<-680) headingError+=720;
	    if (headingError>4) heading-=4;
	    else if (headingError>0) heading--;
	    else if (headingError<-4) heading+=4;
	    else if (headingError<0) heading++;
	    int slip=angleDiff360(normalize1440(heading)>>2,targetAngle);
	    // Moving more than 90 of 360 off the heading adds 100 to brakeDrag this tick.
	    if (slip>90||slip<-90) brakeDrag+=100;
	    if (throttle!=0&&throttle!=100+brakeDrag)
		data=GameCanvas2.addFixed(data,GameCanvas2.instance.polarVector(
			reversing?GameCanvas2.addAngle(180,moveAngle):moveAngle,throttle));
	    // When throttle exactly equals the drag 100+brakeDrag, both thrust and drag are skipped, and
	    // the velocity carries over unchanged.
	    if (throttle!=100+brakeDrag) {
		// drag against the current velocity, never reversing an axis
		int dragAngle=-GameCanvas2.instance.angleOf(data);
		// Drag has magnitude 100+brakeDrag and points against the current velocity.
		long drag=GameCanvas2.instance.polarVector(dragAngle,-(100+brakeDrag));
		int vx=GameCanvas2.hiInt(data);
		int vy=GameCanvas2.loInt(data);
		int nx=vx+GameCanvas2.hiInt(drag);
		int ny=vy+GameCanvas2.loInt(drag);
		// An axis that drag would carry through zero, or that was already zero, becomes 0; vx 60
		// with drag -80 gives -20, so vx becomes 0.
		if (nx*vx<=0) nx=0;
		if (ny*vy<=0) ny=0;
		data=GameCanvas2.packLong(nx,ny);
	    }
	    int sideAngle=moveAngle+90;
	    int speed=speedOf(data);
	    // The speed variable keeps the pre-cut value for the rest of the step.
	    if (speed<10) data=0;
	    // Records the speed as cruiseSpeed while speed input is held, except for kind 1 during a
	    // lock; it is negative when reversing.
	    if (isActiveMode()&&speedInput&&(kind!=1||lockTick==-1)) {
		cruiseSpeed=speed;
		if (reversing) cruiseSpeed=-cruiseSpeed;
	    }
	    int slideAngle=0;
	    // Angle between the velocity and moveAngle; zero means no sideways slide to correct.
	    if (data!=0)
		slideAngle=GameCanvas2.absInt(GameCanvas2.addAngle(-GameCanvas2.instance.angleOf(data),-moveAngle));
	    if (slideAngle!=0) {
		// The sideways part of the velocity, sin(slide) times its length, is clamped to the grip
		// limit and pushed back along sideAngle+180.
		int magnitude=GameCanvas2.instance.fixedSqrt(speed);
		if (GameCanvas2.absInt(slideAngle)>180) slideAngle-=360;
		int limit=sideGrip;
		if (gripGrowsWithSpeed)
		    limit=GameCanvas2.fixedMul(limit,4096+GameCanvas2.fixedMul(
			    GameCanvas2.fixedDiv(speed,maxSpeed),GameCanvas2.instance.fixedRatio(50,100)));
		// Slippery ground keeps three quarters of the limit.
		if (grip!=4) limit=limit*grip>>2;
		int correction=GameCanvas2.clampInt(GameCanvas2.instance.sinScaled(slideAngle,magnitude),-limit,limit);
		long push=GameCanvas2.instance.polarVector(sideAngle+180,correction);
		data=GameCanvas2.addFixed(data,push);
	    }
	    // Spin decays toward zero by steerRate - throttle/lowSpeedThrust without crossing zero.
	    int spinDecay=steerRate-throttle/lowSpeedThrust;
	    // For example steerRate 8, throttle 100 and lowSpeedThrust 50 give a decay of 8-2 = 6 per
	    // tick.
	    if (GameCanvas2.absInt(angularVelocity)<spinDecay) angularVelocity=0;
	    else if (angularVelocity<0) angularVelocity+=spinDecay;
	    else angularVelocity-=spinDecay;
	    // location is only the proposed position, and probes are built from it. commitMove
	    // commits it with updatePosition; rejectMove discards it.
	    if (speed>=1) location=GameCanvas2.addFixed(position,data);
	    else location=position;
	    updateProbes();
	    boolean blocked;
	    // With no velocity nothing is tested and the move is not blocked.
	    if (data==0) blocked=false;
	    else if (!GameCanvas2.instance.isInsideMap(location)) {
		data=0;
		blocked=true;
	    } else {
		if (kind>=0&&kind<=2) GameCanvas2.instance.updateCamera();
		boolean checkForward=true,checkBack=true,checkLeft=true,checkRight=true;
		boolean checkFrontRight=true,checkFrontLeft=true,checkBackLeft=true,checkBackRight=true;
		if (isActiveMode()&&speedOf(data)<=2000) {
		    // slow movement: only test the probes on the side we are moving to
		    int turn=GameCanvas2.angleDiff(normalize1440(-GameCanvas2.instance.angleOf(data)<<2)>>2,
			    normalize1440(heading)>>2);
		    // Within 90 of 360 of the heading, only forward, back and back-left are tested; beyond
		    // 90 either way only left, right and back-right; exactly 90 keeps all eight.
		    if (turn<90&&turn>-90) {
			checkLeft=false; checkRight=false; checkFrontLeft=false;
			checkFrontRight=false; checkBackRight=false;
		    } else if (turn>90||turn<-90) {
			checkForward=false; checkBack=false; checkFrontLeft=false;
			checkFrontRight=false; checkBackLeft=false;
		    }
		}
		// Probe cells come from dividing each coordinate by the 49152 cell size.
		int fx=GameCanvas2.hiInt(probeForward)/49152, fy=GameCanvas2.loInt(probeForward)/49152;
		int bx=GameCanvas2.hiInt(probeBack)/49152, by=GameCanvas2.loInt(probeBack)/49152;
		int lx=GameCanvas2.hiInt(probeLeft)/49152, ly=GameCanvas2.loInt(probeLeft)/49152;
		int rx=GameCanvas2.hiInt(probeRight)/49152, ry=GameCanvas2.loInt(probeRight)/49152;
		int frx=GameCanvas2.hiInt(probeFrontRight)/49152, fry=GameCanvas2.loInt(probeFrontRight)/49152;
		int flx=GameCanvas2.hiInt(probeFrontLeft)/49152, fly=GameCanvas2.loInt(probeFrontLeft)/49152;
		int blx=GameCanvas2.hiInt(probeBackLeft)/49152, bly=GameCanvas2.loInt(probeBackLeft)/49152;
		int brx=GameCanvas2.hiInt(probeBackRight)/49152, bry=GameCanvas2.loInt(probeBackRight)/49152;
		// The block scan covers the box around the four main probes, clamped to the 110 by 80
		// grid.
		int minX=GameCanvas2.clampInt(GameCanvas2.minInt(GameCanvas2.minInt(fx,bx),GameCanvas2.minInt(lx,rx)),0,109);
		int minY=GameCanvas2.clampInt(GameCanvas2.minInt(GameCanvas2.minInt(fy,by),GameCanvas2.minInt(ly,ry)),0,79);
		int maxX=GameCanvas2.clampInt(GameCanvas2.maxInt(GameCanvas2.maxInt(fx,bx),GameCanvas2.maxInt(lx,rx)),0,109);
		int maxY=GameCanvas2.clampInt(GameCanvas2.maxInt(GameCanvas2.maxInt(fy,by),GameCanvas2.maxInt(ly,ry)),0,79);
		boolean hitBlock=false;
		for (int cx=minX; cx<=maxX; cx++) {
		    for (int cy=minY; cy<=maxY; cy++) {
			byte tile=GameCanvas2.instance.tileAt(cx,cy);
			if (inView&&tile>=71&&tile<=78)
			    GameCanvas2.instance.setTile(cx,cy,(byte)(tile&0x7f));
			byte current=GameCanvas2.instance.tileAt(cx,cy);
			boolean hit;
			// Tiles 1..11 are blocks whose type tile-1 indexes table 12: column 0 is the overlap
			// margin, column 3 the mass and column 4 the impulse scale.
			if ((current&~0x7f)==0&&current>=1&&current<=11) {
			    int blockType=current-1;
			    if (isInsideBody(this,GameCanvas2.instance.cellCenter(cx,cy),
				    GameCanvas2.instance.tableCell(12,blockType,0))) {
				// A block acts as a fixed mass with zero velocity and break threshold 10000; when
				// pushAgainst reports a break, applyTile handles the tile.
				if (pushAgainst(GameCanvas2.instance.tableCell(12,blockType,3),0L,true,10000,
					GameCanvas2.instance.tableCell(12,blockType,4),null))
				    GameCanvas2.instance.applyTile(current,cx,cy,0L,isActiveMode(),true);
				hit=true;
			    } else hit=false;
			} else hit=false;
			if (hit) hitBlock=true;
		    }
		}
		// These are non-short-circuit ORs, so every enabled probe calls bounceOffCell even after one
		// already reports a hit. Each call rewrites data and drift, so several touching probes
		// bounce the velocity several times. Changing these to || would change the result.
		blocked=(checkForward&&bounceOffCell(fx,fy,probeForward))
			|(checkBack&&bounceOffCell(bx,by,probeBack))
			|(checkLeft&&bounceOffCell(lx,ly,probeLeft))
			|(checkRight&&bounceOffCell(rx,ry,probeRight))
			|(checkFrontRight&&bounceOffCell(frx,fry,probeFrontRight))
			|(checkFrontLeft&&bounceOffCell(flx,fly,probeFrontLeft))
			|(checkBackLeft&&bounceOffCell(blx,bly,probeBackLeft))
			|(checkBackRight&&bounceOffCell(brx,bry,probeBackRight))
			|hitBlock;
	    }
	    // Only kinds 0..2 touch the shared skid flag.
	    if (blocked) {
		rejectMove();
		if (isActiveMode()) skidding=false;
	    } else {
		moveRejected=false;
		if (isActiveMode()) {
		    int slide=GameCanvas2.absInt(slideAngle);
		    // Skid trails are drawn while sliding sideways, accelerating hard from low
		    // speed, or braking.
		    skidding=!reversing&&slide>35&&slide<125||speed<maxSpeed/3&&throttle>=lowSpeedThrust*grip/4
			    ||!reversing&&slide<125&&brakeDrag>0||reversing&&brakeDrag>100;
		}
	    }
	    // Three rejected ticks in a row drop cruiseSpeed to 0 so drive assist stops pushing into a
	    // wall.
	    if (isActiveMode()) {
		if (moveRejected) {
		    if (++stallCount>=3) {
			cruiseSpeed=0;
			return;
		    }
		} else stallCount=0;
	    }
	}
    }
    
 /**
  * Static flag set by a kind 0 lock and cleared in endLock; while set every kind 3 body only
  * coasts.
  */
 private static boolean trafficFrozen;
 /**
  * cityTick of the last computeNext charge, shared by all bodies.
  */
 private static int lastPenaltyTick; 
/**
 * Tests this body's forward, back, left and right probes in that order against the other body's
 * outline; on a hit both are pushed, markers appear when both have cooled down, contact may cost
 * money, and only this body's lastHitTick is updated.
 */
final boolean checkCollision(Player2 other) {
	// data is captured before the first pushAgainst changes it, so other is pushed by this body's
	// pre-collision velocity. Only the first probe that overlaps other counts.
	boolean hit=false; long oldVelocity=data;
	if (isInsideBody(other,probeForward,0)) {
	    pushAgainst(other.mass,other.data,false,0,CONTACT_IMPULSE_SCALE,other);
	    other.pushAgainst(mass,oldVelocity,false,0,CONTACT_IMPULSE_SCALE,this);
	    if (isCooledDown()&&other.isCooledDown())
		Effects.spawnMarkers(probeForward);
	    penalizeContact(other); hit=true;
	} else if (isInsideBody(other,probeBack,0)) {
	    pushAgainst(other.mass,other.data,false,0,CONTACT_IMPULSE_SCALE,other);
	    other.pushAgainst(mass,oldVelocity,false,0,CONTACT_IMPULSE_SCALE,this);
	    if (isCooledDown()&&other.isCooledDown())
		Effects.spawnMarkers(probeBack);
	    penalizeContact(other); hit=true;
	} else if (isInsideBody(other,probeLeft,0)) {
	    pushAgainst(other.mass,other.data,false,0,CONTACT_IMPULSE_SCALE,other);
	    other.pushAgainst(mass,oldVelocity,false,0,CONTACT_IMPULSE_SCALE,this);
	    if (isCooledDown()&&other.isCooledDown())
		Effects.spawnMarkers(probeLeft);
	    penalizeContact(other); hit=true;
	} else if (isInsideBody(other,probeRight,0)) {
	    pushAgainst(other.mass,other.data,false,0,CONTACT_IMPULSE_SCALE,other);
	    other.pushAgainst(mass,oldVelocity,false,0,CONTACT_IMPULSE_SCALE,this);
	    if (isCooledDown()&&other.isCooledDown())
		Effects.spawnMarkers(probeRight);
	    penalizeContact(other);hit=true;
	}
	if(hit) lastHitTick=GameCanvas2.instance.cityTick;
	return hit;
    }

    // true when the point lies inside the quad spanned by the other body's four main probes
    private boolean isInsideBody(Player2 other,long point,int margin) {
	// Each test pairs one corner of the other body's quad with an edge direction; outside any of
	// the four edges means outside the body.
	if (isOutsideEdge(GameCanvas2.subFixed(other.probeForward,other.probeBack),other.probeBack,point,margin))
	    return false;
	if (isOutsideEdge(GameCanvas2.subFixed(other.probeBack,other.probeRight),other.probeRight,point,margin))
	    return false;
	if (isOutsideEdge(GameCanvas2.subFixed(other.probeLeft,other.probeForward),other.probeForward,point,margin))
	    return false;
	if (isOutsideEdge(GameCanvas2.subFixed(other.probeRight,other.probeLeft),other.probeLeft,point,margin))
	    return false;
	return true;
    }

    /**
     * Decides which side of the edge through origin the point lies on by comparing the slope from
     * origin to the point with the edge's slope, after shifting the point by margin according to
     * the edge direction's signs.
     */
    private static boolean isOutsideEdge(long edge,long origin,long point,int margin) {
	int dx=GameCanvas2.hiInt(point)-GameCanvas2.hiInt(origin);
	int dy=GameCanvas2.loInt(point)-GameCanvas2.loInt(origin);
	int ex=GameCanvas2.hiInt(edge);
	int ey=GameCanvas2.loInt(edge);
	int py,px;
	if (ex<0) {
	    py=dy+margin;
	    if (ey<0) px=dx-margin;
	    else px=dx+margin;
	} else {
	    py=dy-margin;
	    if (ey<0) px=dx-margin;
	    else px=dx+margin;
	}
	// A point straight above or below origin is judged by the sign of its y offset and the edge's
	// x direction, so no division by zero is made.
	if (px==0) {
	    if (ex>0) return py>0;
	    if (ex<0) return py<0;
	    return false;
	}
	int slope=GameCanvas2.fixedDiv(py,px);
	// A vertical edge is judged by the sign of px alone.
	if (ex==0) {
	    if (ey<0) return px>0;
	    return px<0;
	}
	int edgeSlope=GameCanvas2.fixedDiv(ey,ex);
	if (px>0&&ex>0||px<0&&ex<0) return slope>edgeSlope;
	return slope<edgeSlope;
    }
    
    /**
     * With cancelOwnVel, only this body slows, to mass/(mass+targetMass) of its velocity. It
     * returns true when the impact exceeds breakThreshold, and the block caller then destroys the
     * block.
     */
    private boolean pushAgainst(int targetMass,long targetVel,
	    boolean cancelOwnVel,int breakThreshold
	    ,int impulseScale,Player2 other) {
	// The impulse is the velocity difference times impulseScale, divided by the sum of the inverse
	// masses and negated.
	long impulse=GameCanvas2.subFixed(data,targetVel);
	impulse=GameCanvas2.instance.mulFixed(impulse, impulseScale);
	impulse=GameCanvas2.negateFixed(GameCanvas2.instance.divFixed(impulse,
	    GameCanvas2.fixedDiv(4096,mass)+GameCanvas2.fixedDiv(4096,targetMass)));
	if (cancelOwnVel) {
	    // The impact is measured as impulse over targetMass; with masses 3 and 1, data is scaled
	    // by 3/4.
	    long impact=GameCanvas2.instance.divFixed(impulse,targetMass);
	    data=GameCanvas2.instance.mulFixed(data,GameCanvas2.fixedDiv(mass,mass+targetMass));
	    if (speedOf(impact) > breakThreshold) return true;
	    return false;
	}
	// The impulse is rotated half way toward the line between the two bodies' positions, so pushes
	// lean apart as well as along the impact.
	long locDelta=GameCanvas2.subFixed(position,other.position);
	int diffAngle=angleDiff360(normalize360(-GameCanvas2.instance.angleOf(locDelta)),
		normalize360(-GameCanvas2.instance.angleOf(impulse)));
	impulse=GameCanvas2.instance.rotateVec(impulse,diffAngle/2);
	long vel1=GameCanvas2.instance.divFixed(impulse,mass);
	long vel2=GameCanvas2.instance.divFixed(GameCanvas2.negateFixed(impulse),
		other.mass);
	// Each body gets at least a 3000 push in its impulse direction, compared in squared scale, so
	// touching bodies always separate.
	if (speedOf(vel1)<GameCanvas2.fixedMul(3000,3000))
	    vel1=GameCanvas2.instance.polarVector(-GameCanvas2.instance.angleOf(vel1),3000);
	if (speedOf(vel2)<GameCanvas2.fixedMul(3000,3000))
	    vel2=GameCanvas2.instance.polarVector(-GameCanvas2.instance.angleOf(vel2),3000);
	// The integer division truncates first; for example, masses other=1 and this=3 give 10*1/4 = 2,
	// then times the squared impulse over 10000.
	drift+=10*other.mass/(other.mass+mass)*speedOf(vel1)/10000;
	other.drift += 10*mass/(other.mass+mass)*speedOf(vel2)/10000;
	// Both bodies take their velocity change at once; the drift lines above give the lighter body
	// more spin.
	data=GameCanvas2.addFixed(data,vel1);
	other.data=GameCanvas2.addFixed(other.data,vel2);
	return false;
    }
    
    /**
     * More than 3 cityTicks must pass after a hit, so a hit at tick 100 allows effects again from
     * tick 104; kinds 3 and 4 with subtype 1 never qualify.
     */
    private final boolean isCooledDown() {
	if (GameCanvas2.instance.cityTick-lastHitTick>3 &&
		(isActiveMode() || subtype != 1)) return true;
	return false;
    }
    
    /**
     * Signed cruise target shared by all bodies, negative for reversing; stallCount counts
     * consecutive rejected ticks.
     */
    static int cruiseSpeed;
private static int stallCount;

    /**
     * Returns true when the probe's cell is solid and the hit counts; it then rewrites data and
     * drift, spawns effects and stamps lastHitTick.
     */
    private final boolean bounceOffCell(int cellx,int celly,long probe) {
	int ground=GameCanvas2.instance.cellKind(cellx,celly);
	// Ground 0 is treated as having no tile.
	byte tile=(ground==0)?0:GameCanvas2.instance.tileAt(cellx,celly);
	if (GameCanvas2.isSolid(ground,tile)) {
	    if (tile!=0) { // concave block walls
		int x=GameCanvas2.hiInt(probe),y=
			GameCanvas2.loInt(probe);
		int cx=GameCanvas2.toCellCenter(cellx),cy=
			GameCanvas2.toCellCenter(celly);
		    // SENSE_RADIUS is 13824, a bit over a quarter of a 49152 cell. Past it, on a side
		    // whose neighbour isCellBlocked rejects, the probe does not count as a hit.
		    if(x<=cx-SENSE_RADIUS) {if(y<cy-SENSE_RADIUS||y>cy+SENSE_RADIUS||!GameCanvas2.instance.isCellBlocked(cellx-1,celly)) return false;}
				else if(x>=cx+SENSE_RADIUS) {if(y<cy-SENSE_RADIUS||y>cy+SENSE_RADIUS||!GameCanvas2.instance.isCellBlocked(cellx+1,celly)) return false;}
				else if(y<=cy-SENSE_RADIUS) {if(!GameCanvas2.instance.isCellBlocked(cellx,celly-1)) return false;}
				else if(y>=cy+SENSE_RADIUS) if(!GameCanvas2.instance.isCellBlocked(cellx,celly+1)) return false;
	    }
	    // The bounce axis follows the larger velocity component: mostlyVertical when |vx| is
	    // smaller than |vy|.
	    boolean mostlyVertical; long velocity=data;
	    int vx=GameCanvas2.hiInt(velocity),vy=GameCanvas2.loInt(velocity);
	    int lengthX=GameCanvas2.absInt(vx);
	    int lengthY=GameCanvas2.absInt(vy);
	    mostlyVertical=lengthX<lengthY;
	    int angle, spin;
		// For a diagonal velocity, angle becomes the deviation from the bounce axis and spin takes
		// its sign from the quadrant; exact axis directions give 0 for both.
		if (((angle=GameCanvas2.instance.angleOf(velocity))!=90&&angle!=0
			&&angle!=180&&angle!=270)) {
		    if (mostlyVertical) { // will bounce by going vertically
			if (vy<0&&vx>0) angle-=270;
			else if (vy<0&&vx<0) angle=270-angle;
			else if (vy>0&&vx<0) angle-=90;
			else if (vy>0&&vx>0) angle=90-angle;
		    }
		    else if (vy<0&&vx>0) angle=360-angle; // bounce horizontally
			else if (vy<0&&vx<0) angle-=180;
			else if (vy>0&&vx<0) angle=180-angle;
		    if (mostlyVertical) {
			spin=(vy<0&&vx>0||vy>0&&vx<0)?angle:-angle;
		    }
		    else spin=(vy<0&&vx<0||vy>0&&vx>0)?angle:-angle;
		}
		else {
		    angle=0; spin=0;
		}
	    boolean backward;
	    long newVelocity;
	    // A glancing hit, on a side probe while moving forward or on the front or back probe while
	    // moving backward, keeps the velocity; otherwise the smaller component is negated.
	    if (!(backward=isFacingAway())&&(probe==probeLeft||probe==probeRight)
		    ||backward&&(probe==probeForward||probe==probeBack)) {
		newVelocity=data;
	    } else {
		newVelocity=GameCanvas2.packLong(vx*(mostlyVertical?-1:1),vy*(mostlyVertical?1:-1));
	    }
	    // landing equals the probe point moved by the new velocity, since location cancels out.
	    long landing=GameCanvas2.addFixed(GameCanvas2.addFixed(location,newVelocity),
		    GameCanvas2.subFixed(probe,location));
	    int landingX=GameCanvas2.hiInt(landing)/49152;
	    int landingY=GameCanvas2.loInt(landing)/49152;
	    int landingGround=GameCanvas2.instance.cellKind(landingX,landingY);
	    byte landingTile=(landingGround==0)?0:
			GameCanvas2.instance.tileAt(landingX,landingY);
		// If the landing cell is solid too, the larger component is negated instead and the result
		// halved; otherwise speed is kept at (90-angle/2)%, so angle 40 keeps 70%.
		if (GameCanvas2.isSolid(landingGround,landingTile))
		    newVelocity=GameCanvas2.instance.mulFixed(GameCanvas2.packLong(
			    vx*(mostlyVertical?1:-1),vy*(mostlyVertical?-1:1)),
			GameCanvas2.instance.fixedRatio(5,10));
		else newVelocity=GameCanvas2.instance.mulFixed(newVelocity,
			GameCanvas2.instance.fixedRatio(90-(angle>>1),100));
		if (isActiveMode()) {
		    // A near-axis hit while steering, rest under 20 or over 70 but not 0, may slide along
		    // the wall.
		    int rest=angle%90;
		    if (turnSpeed != 0 && rest != 0 && (rest > 70||rest<20)) {
			boolean leftBlocked,rightBlocked,aboveBlocked,belowBlocked;
			ground=GameCanvas2.instance.cellKind(landingX-1,landingY);
			tile=(ground==0)?0:GameCanvas2.instance.tileAt(landingX-1,landingY);
			leftBlocked=GameCanvas2.isSolid(ground,tile);
			ground=GameCanvas2.instance.cellKind(landingX+1,landingY);
			tile=(ground==0)?0:GameCanvas2.instance.tileAt(landingX+1,landingY);
			rightBlocked=GameCanvas2.isSolid(ground,tile);
			ground=GameCanvas2.instance.cellKind(landingX,landingY-1);
			tile=(ground==0)?0:GameCanvas2.instance.tileAt(landingX,landingY-1);
			aboveBlocked=GameCanvas2.isSolid(ground,tile);
			ground=GameCanvas2.instance.cellKind(landingX,landingY+1);
			tile=(ground==0)?0:GameCanvas2.instance.tileAt(landingX,landingY+1);
			belowBlocked=GameCanvas2.isSolid(ground,tile);
			int bounce=Player2.MIN_SLIDE_SPEED;
			// When the bounce axis is walled and at least one side is open, the minor component is
			// set to MIN_SLIDE_SPEED with its own sign and spin is cleared.
			if (mostlyVertical && (aboveBlocked || belowBlocked)
				&& (!rightBlocked || !leftBlocked) && lengthX<bounce) {
			    newVelocity=GameCanvas2.packLong(
					    GameCanvas2.signOf(
						    GameCanvas2.hiInt(newVelocity))*bounce,
					    GameCanvas2.loInt(newVelocity));
			    spin=0;
			} else if (!mostlyVertical && (leftBlocked || rightBlocked)
				&& (!aboveBlocked || !belowBlocked) && lengthY<bounce) {
			    newVelocity=GameCanvas2.packLong(GameCanvas2.hiInt(newVelocity),
					    GameCanvas2.signOf(
						    GameCanvas2.loInt(newVelocity))*bounce);
			    spin=0;
			}
		    }
		}
	// drift is spin*32/10, so a spin of 20 gives 64 heading steps.
	data=newVelocity; drift=(spin<<5)/10;
	if (isCooledDown()) {
	    // Landing on tile 70 dispatches 16 particles, four at each corner half a cell from the
	    // landing cell centre.
	    if (landingTile==70) {
		long landingCenter=GameCanvas2.instance.cellCenter(landingX,landingY);
		for (int i=0; i<4; i++) {
		    Effects.dispatch(50, 0, 0L, GameCanvas2.addFixed(landingCenter,
			    GameCanvas2.packLong(24576, 24576)), GameCanvas2.nextRandom(), 5539617);
		    Effects.dispatch(50, 0, 0L, GameCanvas2.addFixed(landingCenter,
			    GameCanvas2.packLong(24576, -24576)), GameCanvas2.nextRandom(), 5539617);
		    Effects.dispatch(50, 0, 0L, GameCanvas2.addFixed(landingCenter,
			    GameCanvas2.packLong(-24576, 24576)), GameCanvas2.nextRandom(), 5539617);
		    Effects.dispatch(50, 0, 0L, GameCanvas2.addFixed(landingCenter,
			    GameCanvas2.packLong(-24576, -24576)), GameCanvas2.nextRandom(), 5539617);
		}
	    } else Effects.spawnMarkers(probe);
	}
	lastHitTick=GameCanvas2.instance.cityTick;
	return true;
    }
	return false;
    }

    /**
     * Discards the proposal by returning location and heading to the committed values, then
     * rebuilds probes so the next tests start from the real position.
     */
    final void rejectMove() {
	moveRejected=true; location=position; heading=baseFacing;
	updateProbes();
	if (kind == 3 || kind == 4) {
	    // This runs on every blocked tick, so sideGrip halves again each time and reaches 0 by
	    // integer division. subtype 1 also stops the ally score penalty in penalizeContact.
	    gripGrowsWithSpeed=false; sideGrip/=2;
	    subtype=1;
	}
    }

    /**
     * Kinds 0..2 draw skid marks from the saved starts to the current three-quarter points, then
     * the sprite with lock state and lock age; kinds 3 and 4 draw the plain body.
     */
    public final void render() {
	switch (kind) {
	case 0: case 1: case 2: {
	    if (skidding) {
		drawSkidMark(leftSkidStart,GameCanvas2.divScalar(GameCanvas2.addFixed(
			GameCanvas2.scaleBy(probeLeft,3),position),4));
		drawSkidMark(rightSkidStart,GameCanvas2.divScalar(GameCanvas2.addFixed(
			GameCanvas2.scaleBy(probeRight,3),position),4));
	    }
		GameEngine.instance.drawShip(this,toTableIndex(normalize1440(baseFacing)),
				lockTick!=-1,Hero.currentTick()-lockStartTick);
	}
	break;
	case 3: case 4:
		GameEngine.instance.drawBody(this, toTableIndex(normalize1440(baseFacing)), renderFlags);
	break;
	default: break;
	}
}

public final boolean isRemovable() {
return true;
}

/**
 * Kind 2 reaches three tiles, every other kind two.
 */
public final int getTileReach() {
 if (kind==2) return 3;
 return 2;
}

    public final int getReachSquared() {
	return reachSquared;
    }

/**
 * A moving active body pays 10 when more than 16 cityTicks have passed since the last charge, then
 * returns its velocity turned 20 toward the side of offset.
 */
public final long computeNext(Hero other,long offset) {
 if(isActiveMode()&&GameCanvas2.instance.cityTick-lastPenaltyTick>16&&data!=0) {
	lastPenaltyTick=GameCanvas2.instance.cityTick;
  	GameCanvas2.instance.addMoney(-10,other.position);
 }
 int angleDiff=angleDiff360(GameCanvas2.instance.angleOf(data),GameCanvas2.instance.angleOf(offset));
 return GameCanvas2.instance.rotateVec(data,(angleDiff>0)?20:-20);
}

/**
 * MIN_SLIDE_SPEED is the wall slide speed in bounceOffCell; CONTACT_IMPULSE_SCALE scales body
 * contact impulses.
 */
final private static int MIN_SLIDE_SPEED=10240,CONTACT_IMPULSE_SCALE=5120;

/**
 * cityTick of the last wall or body hit; isCooledDown compares against it.
 */
private int lastHitTick;

/**
 * Sets this tick's drive controls by kind: subtype 0 of kinds 0..2 reads input, subtype 2 coasts,
 * kind 3 follows lanes, and kind 4 coasts or leaves once out of view.
 */
public final void updateAiming() {
	switch (kind) {
	case 0: case 1: case 2: {
	    switch (subtype) {
	    case 0: { // player controlled
		Player2 body=this;
		// A lock ends once cityTick reaches lockTick+lockWait.
		if (lockTick != -1 && GameCanvas2.instance.cityTick >= lockTick+lockWait)
		    body.endLock();
		int speed=speedOf(body.data);
		// Throttle 100 with brakeDrag 0 equals the base drag, which update treats as carrying the
		// velocity unchanged; above squared speed 1000 the halved throttle lets drag win.
		if (body.data!=0) {
		    body.throttle=100;
		    if (speed>1000) body.throttle/=2;
		}
		boolean stopped=false;
		// A stopped body records the tick it first stopped so adjustSpeed can flip direction after
		// a wait.
		if (speed<=0) {
		    stopped=true;
		    if (body.idleSince==0) body.idleSince=Hero.currentTick();
		} else body.idleSince=0;
		int inputs=GameCanvas2.instance.readDirections(true)|GameCanvas2.instance.readDpadMask();
			// Each lock consumes one comboCount. Kind 1 scales lowSpeedThrust by toFixed(5) until
			// endLock reloads it from the table. trafficFrozen is static, so it sends every
			// kind-3 body to case 2.
			if (GameCanvas2.instance.isKeyHeld(42) && lockTick == -1) {
			    if (GameCanvas2.instance.comboCount!=0) {
				GameCanvas2.instance.comboCount--;
				lockTick=GameCanvas2.instance.cityTick; lockStartTick = Hero.currentTick();
				if (body.kind == 0) {trafficFrozen=true; lockWait = LOCK_WAIT_A;}
				    else if (body.kind == 1) {
					body.lowSpeedThrust = GameCanvas2.fixedMul(
						body.lowSpeedThrust, GameCanvas2.toFixed(5));
					body.highSpeedThrust = GameCanvas2.fixedMul(
						body.highSpeedThrust, GameCanvas2.toFixed(5));
					lockWait = LOCK_WAIT_B;
				    } else {
					GameCanvas2.instance.steerActors(body.position, body.tileX, body.tileY);
					lockWait = LOCK_WAIT_C;
				    }
			    }
			}
			speedInput=false;
			if ((inputs & 4) != 0) {
			    body.adjustSpeed(false, speed, stopped, 1);
			    speedInput = true;
			}
			// Kind 1 during a lock also calls adjustSpeed(true) whenever input bit 4 is clear.
			if (lockTick != -1 && body.kind == 1 && (inputs & 4) == 0
			    || (inputs & 1) != 0
			    || GameCanvas2.instance.isInputBitSet(8)
			    || GameCanvas2.instance.isKeyHeld(53)) {
			    body.adjustSpeed(true, speed, stopped, 1);
			    speedInput = true;
			}
			// With no input in flipped mode, speed is steered back toward the recorded
			// cruiseSpeed.
			if (!speedInput && GameCanvas2.instance.driveAssist) {
			    // For forward cruise 5000 at speed 3000, the flag passed adds throttle at half
			    // rate; above the target the opposite flag brakes at full rate.
			    if (cruiseSpeed>0&&cruiseSpeed>speed
				||cruiseSpeed<0&&GameCanvas2.absInt(cruiseSpeed)>speed)
				body.adjustSpeed(cruiseSpeed>0,speed,stopped,2);
			    else if (cruiseSpeed>0&&cruiseSpeed<speed
				||cruiseSpeed<0&&GameCanvas2.absInt(cruiseSpeed)<speed)
				body.adjustSpeed(cruiseSpeed<0,speed,stopped,1);
			}
			// Releasing speed input drops braking and the idle timer.
			if (!speedInput) {
			    body.brakeDrag = 0;
			    body.idleSince = 0;
			}
		body.isFacingAway();
		boolean steering=false;
		if ((inputs & 2) != 0) {
		    body.steer(true, speed, 1, true);
		    steering=true;
		}
		if ((inputs & 8) != 0) {
		    body.steer(false, speed, 1, true);
		    steering = true;
		}
		// Without steer input turning stops at once.
		if(!steering) body.turnSpeed=0;
		// Above overspeedLimit this applies half dampening as brake while moving forward.
		if (speed>body.overspeedLimit)
		    body.adjustSpeed(false, speed, false, 2);
	    }
	    break;
	    case 2: updateIdle(); break;
	    default: {
	    }
	    break;
	    }
	}
	break;
	case 3: {
	    Player2 body = this;
	    // removeActor with false decides whether the body is gone this tick; only a kept body runs
	    // the lane logic.
	    if (!GameCanvas2.instance.removeActor(body,false)) {
		int state = body.subtype;
		if (trafficFrozen) state=2;
		switch (state) {
		case 0: // follow the lane
			// When neither its tile nor any main probe is on a lane tile, the body switches to
			// subtype 2 and coasts from then on.
			if (!GameCanvas2.isLaneTile(GameCanvas2.instance.cellKind(body.tileX,
					body.tileY),false) &&
				!GameCanvas2.isLaneTile(GameCanvas2.instance.cellKind(GameCanvas2.toCell(
						GameCanvas2.hiInt(body.probeForward)),
				GameCanvas2.toCell(GameCanvas2.loInt(body.probeForward))),false) &&
				!GameCanvas2.isLaneTile(GameCanvas2.instance.cellKind(GameCanvas2.toCell(
						GameCanvas2.hiInt(body.probeBack)),
				GameCanvas2.toCell(GameCanvas2.loInt(body.probeBack))),false) &&
				!GameCanvas2.isLaneTile(GameCanvas2.instance.cellKind(GameCanvas2.toCell(
						GameCanvas2.hiInt(body.probeLeft)),
				GameCanvas2.toCell(GameCanvas2.loInt(body.probeLeft))),false) &&
				!GameCanvas2.isLaneTile(GameCanvas2.instance.cellKind(GameCanvas2.toCell(
						GameCanvas2.hiInt(body.probeRight)),
				GameCanvas2.toCell(GameCanvas2.loInt(body.probeRight))),false)) {
			    body.subtype=2;
			    break;
			}
			    int speed=Player2.speedOf(body.data);
			    if (body.data!=0) {
				body.throttle=100;
				if (speed>1000) body.throttle/=2;
			    }
			    // The cell ahead is one step along travelDir, with code 4 and unknown codes
			    // stepping +y.
			    int aheadX=body.tileX,aheadY=body.tileY;
			    if (body.travelDir==1) aheadY--;
			    else if (body.travelDir==8) aheadX--;
			    else if (body.travelDir==2) aheadX++;
			    else aheadY++;
			    // lane markings in the cell ahead may turn or shift the lane
			    if (aheadX>=0&&aheadX<110&&aheadY>=0&&aheadY<80) {
				byte tile=GameCanvas2.instance.tileAt(aheadX,aheadY);
				// The cell key stops one marking from being used twice in a row.
				int cell=aheadY<<16|aheadX;
				// Each direction reads its own six-tile range: 38..43 for code 2, 44..49 for 8,
				// 50..55 for 4 and 56..61 for 1, so (tile-38)%6 yields the type 0..5.
				if (tile!=0&&body.lastCell!=cell &&
					((body.travelDir==1 && tile>=56 && tile<=61)
				    ||(body.travelDir==4 && tile>=50 && tile<=55)
				    ||(body.travelDir==8 && tile>=44 && tile<=49)
				    ||(body.travelDir==2 && tile>=38 && tile<=43))) {
				    // Manhattan distance in cells from the previous marking to this one.
				    int markingGap=GameCanvas2.absInt(((body.lastCell&0xffff)-aheadX))
				    		+GameCanvas2.absInt(((body.lastCell>>16)-aheadY));
				    body.lastCell=cell;
				    // Types 0..1 always apply. Types 2..5 need 3 or more cells since the last
				    // marking and bit 0x40 of randomBelow(128) clear. Types 0..3 turn and types 4..5
				    // shift the lane, with even types picking the side.
				    int markingType=(tile-38)%6;
					boolean optional=markingType>=2;
					if (!optional||(markingGap>=3&&((GameCanvas2.instance
						    .randomBelow(128))&0x40)==0)) {
						boolean shiftsLane=markingType>=4;
					    boolean evenType=markingType%2==0;
					    if (shiftsLane) {
						// Only one of dx and dy is nonzero, one cell sideways, doubled when that
						// neighbour is not a lane; for code 1 with an even type the lane line
						// moves 49152 toward -x.
						int dx=0, dy=0;
						if (body.travelDir==1)
						    dx=(evenType)?-1:1;
						else if (body.travelDir==8)
						    dy=(evenType)?1:-1;
						else if (body.travelDir==2)
						    dy=(evenType)?-1:1;
						else dx=(evenType)?1:-1;
						if (!GameCanvas2.isLaneTile(
							GameCanvas2.instance.cellKind(aheadX+dx,aheadY+dy),true))
						    {dx<<=1; dy<<=1;}
						body.targetOffset+=dx*49152+
							dy*49152;
					    } else {
					    	// Turning takes the new code from axisDelta, then resets orientation
					    	// and the lane line for it at the cell ahead.
					    	body.travelDir=GameCanvas2.instance.axisDelta(body.travelDir,evenType);
					    body.orientation=turnAngleFor(body.travelDir);
					    body.targetOffset=sideOffsetFor(body.travelDir,aheadX,aheadY);
					    }
					}
				}
			    }
		    // Signed error in 1440 steps between the facing and the lane heading.
		    int angleDiff=angleDiff1440(normalize1440(body.baseFacing),
		    		body.orientation);
		    int absDiff=GameCanvas2.absInt(angleDiff);
			int laneError;
			// Horizontal travel measures the lane error in y, vertical travel in x; for code 1
			// sitting on the cell centre the error is +12288, which is not past the line.
			if (body.travelDir!=1&&body.travelDir!=4)
			    laneError=GameCanvas2.loInt(body.position)-body.targetOffset;
			else laneError=GameCanvas2.hiInt(body.position)-body.targetOffset;
		    // laneError is the signed distance from the lane line. pastLine means the body is past the
		    // line on the side its direction moves away from.
		    int dist=GameCanvas2.absInt(laneError);
			boolean pastLine=laneError<0&&(body.travelDir==1||body.travelDir==2)
				||laneError>0&&(body.travelDir==4||body.travelDir==8);
			boolean braking=false;
		    probe: {
		    // Nearly aligned, under 80 of 1440, the body brakes when the cell two cells ahead is
		    // off the grid or holds tiles 1..11, 63..70 or 71..78, and skips the free space
		    // checks.
		    if (absDiff<80) {
			// the cell two lengths ahead must be free of blocks
			int nextx=GameCanvas2.toCell(body.pixelX+
					GameCanvas2.instance.cosScaled(body.baseFacing>>2,49152<<1)),
			nexty=GameCanvas2.toCell(body.pixelY-
					GameCanvas2.instance.sinScaled(body.baseFacing>>2,49152<<1));
			byte tile;
			if (nextx<0||nextx>=110||nexty<0||nexty>=80
				||(tile=GameCanvas2.instance.tileAt(nextx, nexty))>=1&&tile<=11||
			    (tile>=71&&tile<=78)||(tile>=63&&tile<=70)) {
			    braking=true;
			    body.updateIdle();
			    break probe;
			}
		    }
		    // Facing more than 180 of 1440 off the lane heading.
		    boolean turningAway=absDiff>180;
		    boolean obstructed;
		    // Free space is tested in order at about 2.06 cells and 1.00 cell at 14 of 360 to one
		    // side and 3.20 cells at 51, stopping at the first blocked point; turning back past
		    // the line adds a check at 2.06 cells on the other side.
		    if (!turningAway||pastLine) {
			long point=GameCanvas2.addFixed(GameCanvas2.instance.polarVector(body.baseFacing/4-14,
				GameCanvas2.fixedDiv(GameCanvas2.fixedMul(GameCanvas2.toFixed(206),49152),
					GameCanvas2.toFixed(100))),body.position);
			boolean clear=GameCanvas2.instance.isFreeSpace(GameCanvas2.hiInt(point),
				GameCanvas2.loInt(point),49152*11/10,body,true,true);
			if (clear) {
			    point=GameCanvas2.addFixed(GameCanvas2.instance.polarVector(body.baseFacing/4-14,
				    GameCanvas2.fixedDiv(GameCanvas2.fixedMul(GameCanvas2.toFixed(100),49152),
					    GameCanvas2.toFixed(100))),body.position);
			    clear=GameCanvas2.instance.isFreeSpace(GameCanvas2.hiInt(point),
				    GameCanvas2.loInt(point),49152*12/10,body,true,true);
			}
			if (clear) {
			    point=GameCanvas2.addFixed(GameCanvas2.instance.polarVector(body.baseFacing/4-51,
				    GameCanvas2.fixedDiv(GameCanvas2.fixedMul(GameCanvas2.toFixed(320),49152),
					    GameCanvas2.toFixed(100))),body.position);
			    clear=GameCanvas2.instance.isFreeSpace(GameCanvas2.hiInt(point),
				    GameCanvas2.loInt(point),49152*11/10,body,true,true);
			}
			if (clear&&turningAway&&pastLine) {
			    point=GameCanvas2.addFixed(GameCanvas2.instance.polarVector(body.baseFacing/4+14,
				    GameCanvas2.fixedDiv(GameCanvas2.fixedMul(GameCanvas2.toFixed(206),49152),
					    GameCanvas2.toFixed(100))),body.position);
			    clear=GameCanvas2.instance.isFreeSpace(GameCanvas2.hiInt(point),
				    GameCanvas2.loInt(point),49152<<1,body,true,true);
			}
			obstructed=!clear;
		    } else obstructed=false;
		    if (obstructed) {
			braking=true;
			body.updateIdle();
		    }
		    }
		    // Far off course, more than 45 and more than one cell away, it does not steer and
		    // holds speed between maxSpeed/4 and maxSpeed/2 unless braking.
		    if (absDiff>45&&dist>49152) {
		    	if (!braking) {
			    if (speed<body.maxSpeed/4)
				body.adjustSpeed(true, speed, speed<=0, 1);
			    if (speed>body.maxSpeed/2)
			        body.adjustSpeed(false, speed, speed<=0, 1);
			}
			} else if (absDiff<=25&&
				(dist>=12288||absDiff<=60)) {
			    // Within a quarter cell of the line it stops turning; otherwise the divisor is 9
			    // minus one per 6144 of error, so 24576 gives 4 and divisor 5.
			    if (dist > 6144) {
				int steps=GameCanvas2.clampInt(GameCanvas2.absInt(laneError)/6144,1,8);
			    if (speed!=0)
				body.steer(pastLine, speed,9-steps,speed!=0);
			    } else body.turnSpeed=0;
			    if (!braking)
				    body.adjustSpeed(true, speed, speed<=0, 1);
			} else {
			    // Otherwise it turns at full rate toward the lane heading and keeps speed between
			    // maxSpeed/8 and maxSpeed/4.
			    if (speed!=0) body.steer(angleDiff<0,
					speed,1,speed!=0);
			    if (!braking) {
				if (speed < body.maxSpeed/8)
				    body.adjustSpeed(true, speed, speed<=0, 1);
			    if (speed > body.maxSpeed/4)
				body.adjustSpeed(false, speed, speed<=0, 1);
			    }
			}
			// Overspeed brakes with the full dampening value, unlike the player's half.
			if (speed>body.overspeedLimit)
			    body.adjustSpeed(false, speed, false, 1);
		    return;
		// Subtype 1 coasts and returns, subtype 2 coasts and leaves the switch.
		case 1: body.updateIdle(); return;
		case 2: body.updateIdle(); break;
		default: break;
		}
	    }
	}
	break;
	case 4: {
		Player2 body = this;
		// A kind 4 body out of view is removed from the blocks instead of moving.
		if (!inView) {
		    GameCanvas2.instance.removeFromBlocks(body,true);
		    return;
		}
		body.updateIdle();
	}
	break;
	default: break;
	}
    }

/**
 * When wantBackward differs from reversing, throttle is added up to maxSpeed (half when
 * reversing). When they match, brakeDrag is raised to dampening, which adds to the drag. With repair
 * set, reversing is flipped once brakeDrag is 0 or the body has been stopped 125/250 ticks.
 */
private final void adjustSpeed(boolean wantBackward,int speed,boolean repair,int ratio) {
	if (wantBackward&&!reversing||!wantBackward&&reversing) {
	    // Reverse top speed is half, so maxSpeed 4000 allows 2000 backward; at or above the top no
	    // throttle is added.
	    brakeDrag=0; int topSpeed=(reversing)?maxSpeed>>1:maxSpeed;
	    if (speed<topSpeed) {
		if(speed<=safeSpeed) {
		    // Reversing gets three quarters of the rate; for example, lowSpeedThrust 40 adds 30, or 15
		    // with ratio 2.
		    throttle+=reversing?(lowSpeedThrust*3>>2)/ratio:lowSpeedThrust/ratio;
		    return;
		}
	        // Past safeSpeed the high speed rate is used, with the same three-quarter cut when
	        // reversing.
	        throttle+=reversing?(highSpeedThrust*3>>2)/ratio:highSpeedThrust/ratio;
	        return;
	    }
	} else {
	    // The wait is measured from idleSince; a stopped body flips after 125 ticks when reversing
	    // or 250 going forward.
	    if (repair&&(brakeDrag==0||Hero.currentTick()-idleSince>((reversing)?125:250))) {
		reversing=!wantBackward;
	    	brakeDrag=0;	idleSince=0; return;
	    }
	    // ratio 2 halves the brake, as the overspeed check in updateAiming uses.
	    brakeDrag=dampening/ratio;
	}
    }

    /**
     * The turn rate is steerRate/divisor, cut to three quarters below squared speed 3000.
     */
    private final void steer(boolean turnLeft,int speed,int divisor,boolean nudge) {
	// Left turns are negative; steerRate 12 with divisor 1 below squared speed 3000 gives -9.
	int rate=(turnLeft?-steerRate:steerRate)/divisor;
	turnSpeed=rate;
	if(speed<3000)
	    turnSpeed=rate*3/4;
	else turnSpeed=rate;
	// At low speed, when stopped or not facing away, a nudge clears reversing and adds 200
	// throttle so the turn has motion.
	if(nudge&&speed<1000&&(speed==0||!isFacingAway())) {
	    reversing=false; throttle+=200;
	}
    }
    
    /**
     * speedInput marks that the player held speed input this tick; lockTick is the cityTick a lock
     * began or -1, and lockWait its length.
     */
    private static boolean speedInput;
    private static int lockTick,lockWait;
    
    /**
     * An active body touching a kind 3 or 4 body whose subtype is not 1, in either order, costs 10
     * money at this body's position.
     */
    private final void penalizeContact(Player2 other) {
	if ((isActiveMode()&&(other.kind==3||other.kind==4)&&other.subtype!=1)
		||(other.isActiveMode()&&(kind==3||kind==4)&&subtype!=1))
	    GameCanvas2.instance.addMoney(-10,position);
    }
}

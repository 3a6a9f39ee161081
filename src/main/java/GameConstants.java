/**
 * Fixed motion and marker values, several packed into a long by GameCanvas2.packLong, and a marker
 * lifetime.
 */
final class GameConstants
{
	

	static final long leftDrift = GameCanvas2.packLong(-2730, 0);
	static final int flightStep = 8192;
	static final long rightDrift = GameCanvas2.packLong(8192, 0);
	static final long seedC = GameCanvas2.packLong(27306, 0);
	static final long markerOffset = GameCanvas2.packLong(-13653, -40960);
	static final int stepSize = 10922;
	/**
	 * Scales stepSize by 190/256 with a shift: 10922 * 190 = 2075180, which shifted right by 8
	 * gives 8106.
	 */
	static final int driftDownStep = stepSize * 190 >> 8;
	static final int markerLifetime = 48;

}

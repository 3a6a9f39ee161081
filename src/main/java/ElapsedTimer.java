import java.util.Random;

final class ElapsedTimer {
	private int state = 0;
	private int elapsed;
	private ElapsedTimer parent;
	private static Random random = new Random();
	private long pausedAt;
	private long startedAt;
	private long pausedTotal;

	ElapsedTimer(final ElapsedTimer parent) {
		this.parent = parent;
	}

	final int getElapsed() {
		return this.elapsed;
	}

	final static int nextRandom() {
		return random.nextInt();
	}

	/**
	 * State 0 is unstarted, 1 running and 2 paused. Resuming from pause adds the paused span to
	 * pausedTotal so that elapsed leaves it out.
	 */
	final void resume() {
		final long now = now();
		switch (state) {
			case 0:
				startedAt = now;
				break;
			case 2:
				pausedTotal += now - pausedAt;
		}
		state = 1;
		updateElapsed();
	}

	final void pause() {
		// Elapsed is frozen before the pause starts, so it stops advancing while paused. Only a
		// running timer pauses: a second pause keeps the first one's start, and an unstarted
		// timer stays unstarted.
		if (state != 1)
			return;
		updateElapsed();
		pausedAt = now();
		state = 2;
	}

	final void reset() {
		elapsed = 0;
		pausedAt = 0;
		startedAt = 0;
		pausedTotal = 0;
		state = 0;
	}

	final void updateElapsed() {
		if (state == 1)
			elapsed = (int) (now() - startedAt - pausedTotal);
	}

	// a nested timer uses its parent's elapsed time as its clock
	private final long now() {
		if (parent == null)
			return System.currentTimeMillis();
		return parent.elapsed;
	}
}

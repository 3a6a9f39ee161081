/*
 * Exercises how ElapsedTimer accounts for pauses and how timers nest. A timer built with a parent
 * counts the parent's elapsed value rather than wall time, so pausing the parent freezes the child
 * as well. The timing checks allow for sleep jitter with lower bounds and 20 ms of slack above.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ElapsedTimerTest {

	@Test
	public void pausedSpanIsLeftOutOfElapsed() throws InterruptedException {
		ElapsedTimer timer = new ElapsedTimer(null);
		long start = System.currentTimeMillis();
		timer.resume();
		Thread.sleep(100);
		timer.pause();
		long paused = System.currentTimeMillis();
		Thread.sleep(400);
		long resumed = System.currentTimeMillis();
		timer.resume();
		Thread.sleep(100);
		timer.updateElapsed();
		// Wall time since the start, less the 400 ms pause: about 600 - 400 = 200 ms, which
		// elapsed may exceed by at most 20 ms.
		long running = System.currentTimeMillis() - start - (resumed - paused);
		assertTrue("elapsed " + timer.getElapsed(), timer.getElapsed() >= 200);
		assertTrue("elapsed " + timer.getElapsed() + " ran " + running, timer.getElapsed() <= running + 20);
	}

	@Test
	public void nestedTimerRunsOnItsParentsElapsed() throws InterruptedException {
		ElapsedTimer parent = new ElapsedTimer(null);
		ElapsedTimer child = new ElapsedTimer(parent);
		parent.resume();
		child.resume();
		Thread.sleep(60);
		parent.updateElapsed();
		child.updateElapsed();
		assertTrue(parent.getElapsed() >= 60);
		// the child starts at the parent's elapsed, 1 when a millisecond passed inside parent.resume()
		int lag = parent.getElapsed() - child.getElapsed();
		assertTrue("lag " + lag, lag == 0 || lag == 1);

		// While the parent is paused, the child reads a frozen parent value, so 100 ms of sleep
		// add nothing and the lag measured above still holds.
		parent.pause();
		Thread.sleep(100);
		child.updateElapsed();
		assertEquals(parent.getElapsed() - lag, child.getElapsed());
	}

	@Test
	public void aSecondPauseOrAPauseBeforeTheStartAddsNoTime() throws InterruptedException {
		ElapsedTimer parent = new ElapsedTimer(null);
		ElapsedTimer child = new ElapsedTimer(parent);
		ElapsedTimer unstarted = new ElapsedTimer(parent);
		parent.resume();
		child.resume();
		Thread.sleep(30);
		parent.updateElapsed();
		// atPause is read after the first pause. Neither the later second pause nor the pause of a
		// timer that never ran may add the 30 ms spans that follow.
		child.pause();
		unstarted.pause();
		int atPause = child.getElapsed();
		Thread.sleep(30);
		parent.updateElapsed();
		child.pause();
		Thread.sleep(30);
		parent.updateElapsed();
		child.resume();
		unstarted.resume();
		assertEquals(atPause, child.getElapsed());
		assertEquals(0, unstarted.getElapsed());
	}
}

/*
 * Checks HandlerTimeoutManager's scheduling on Robolectric's main Looper: one-shot and periodic
 * timeouts fire at their delays, removing them cancels them, and bad arguments are refused. Time
 * moves only through run(), which advances the main Looper's clock by the given milliseconds, so
 * each assertion sees exactly the callbacks due by then.
 */
package ch.zalvorio.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandlerTimeoutManagerTest {
	private final HandlerTimeoutManager timeouts = new HandlerTimeoutManager(new Handler(Looper.getMainLooper()));
	private final AtomicInteger runs = new AtomicInteger();
	private final Runnable count = new Runnable() {
		@Override
		public void run() {
			runs.incrementAndGet();
		}
	};

	private void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void oneShotAndPeriodicRunUntilRemoved() {
		timeouts.addTimeout(100, false, count);
		// At 99 ms the 100 ms timeout is not yet due; 500 ms more fires it once and never again,
		// since it is not periodic.
		run(99);
		assertEquals(0, runs.get());
		run(500);
		assertEquals(1, runs.get());

		Object periodic = timeouts.addTimeout(100, true, count);
		// A 100 ms period fires at 100, 200 and 300 ms, so the count goes from 1 to 4.
		run(300);
		assertEquals(4, runs.get());
		timeouts.removeTimeout(periodic);
		timeouts.addTimeout(50, false, count);
		// This also cancels the pending 50 ms timeout, so the count stays at 4 after 1000 ms.
		timeouts.removeAllTimeouts();
		run(1000);
		assertEquals(4, runs.get());
	}

	@Test
	public void refusesBadArguments() {
		// A negative delay, and a zero period for a repeating timeout, give null instead of a
		// handle.
		assertNull(timeouts.addTimeout(-1, false, count));
		assertNull(timeouts.addTimeout(0, true, count));
		assertFalse(timeouts.addTimeout(10, false, null, count));
		Object token = new Object();
		timeouts.addTimeout(10, false, token, count);
		// A token that is still pending is refused, so only one of the two 10 ms timeouts runs.
		assertFalse(timeouts.addTimeout(10, false, token, count));
		run(100);
		assertEquals(1, runs.get());
	}
}

package ch.zalvorio.android.util;

import android.os.Handler;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;

public class HandlerTimeoutManager implements TimeoutManager{
	private final Handler mHandler;
	private final Set<Object> mTokens = new HashSet<Object>();

	public HandlerTimeoutManager(Handler handler) {
		this.mHandler = handler;
	}

	/**
	 * Removes all running timeouts.
	 */
	@Override
	public void removeAllTimeouts() {
		// Iterates over a copy because removeTimeout() changes mTokens, and removing from the set
		// while iterating it directly would throw ConcurrentModificationException.
		for (Object token : mTokens.toArray()) {
			removeTimeout(token);
		}
	}

	/**
	 * Remove an (periodic) timeout event
	 * 
	 */
	@Override
	public void removeTimeout(Object token) {
		if (mTokens.contains(token)) {
			mHandler.removeCallbacksAndMessages(token);
			mTokens.remove(token);
		}
	}

	/**
	 * Add a timeout
	 * 
	 * @param delayMs
	 *            Duration of timeout in ms. If zero timeout will delivered
	 *            immediately.
	 * @param periodic
	 *            true -> activate a (drifting) periodic timeout
	 * @param task
	 *            Task that should be executed after the timeout
	 * @return token in order to remove the timeout
	 */
	@Override
	public Object addTimeout(long delayMs, boolean periodic, Runnable task) {
		Object token = new Object();
		if (addTimeout(delayMs, periodic, token, task)) {
			return token;
		} else {
			return null;
		}
	}

	/**
	 * Add a timeout
	 * 
	 * @param delayMs
	 *            Duration of timeout in ms. If zero timeout will delivered
	 *            immediately.
	 * @param periodic
	 *            true -> activate a (drifting) periodic timeout
	 * @param token
	 *            Token of that timeout (necessary to delete it). Must be not
	 *            null.
	 * @param task
	 *            Task that should be executed after the timeout
	 * @return true if the timeout was added
	 */
	@Override
	public boolean addTimeout(long delayMs, boolean periodic,
			final Object token, final Runnable task) {
		if (delayMs < 0) {
			return false;
		}
		// A periodic timeout with zero delay would repost itself for the current time after every
		// run, so it is refused.
		if (delayMs == 0 && periodic) {
			return false;
		}
		if (token == null) {
			return false;
		}
		if (mTokens.contains(token)) {
			return false;
		}
		// One-element array so the Runnable can carry the next due time from run to run.
		final long nextTime[] = new long[] { SystemClock.uptimeMillis()
				+ delayMs };
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				task.run();
				// The task may have removed its own timeout. In that case it is not rescheduled.
				if (!mTokens.contains(token)) {
					return;
				}

				boolean removeEntry = true;

				if (periodic) {
					// The next time counts from the last scheduled time, not from now. If that
					// time has passed, it is clamped to now so missed periods don't fire in a
					// burst. Example: delay 100, due 1000, run ends at 1250, so 1100 becomes 1250.
					nextTime[0] += delayMs;
					long now = SystemClock.uptimeMillis();
					if (nextTime[0] < now) {
						nextTime[0] = now;
					}

					if (mHandler.postAtTime(this, token, nextTime[0])) {
						removeEntry = false;
					}
				}

				if (removeEntry) {
					mTokens.remove(token);
				}
			}
		};

		// The token is registered only after the post succeeds. If it was registered in the
		// meantime, the post is withdrawn and false is returned.
		if (mHandler.postAtTime(r, token, nextTime[0])) {
			if (!mTokens.add(token)) {
				mHandler.removeCallbacksAndMessages(token);
			} else {
				return true;
			}
		}

		return false;
	}
}

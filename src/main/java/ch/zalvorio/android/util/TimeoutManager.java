package ch.zalvorio.android.util;

/**
 * Runs tasks after a delay, once or periodically; each timeout is known by its token.
 */
public interface TimeoutManager {
	void removeAllTimeouts();

	void removeTimeout(Object token);

	Object addTimeout(long delayMs, boolean periodic, Runnable task);

	boolean addTimeout(long delayMs, boolean periodic, Object token, Runnable task);
}

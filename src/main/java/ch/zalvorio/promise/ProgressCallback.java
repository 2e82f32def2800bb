/*
 * Receives the progress values a Promise passes on while still pending.
 */
package ch.zalvorio.promise;

public interface ProgressCallback<P> {
	void progress(P progress);
}

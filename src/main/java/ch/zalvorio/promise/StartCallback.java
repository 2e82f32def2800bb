package ch.zalvorio.promise;

/**
 * The work of a Promise, run once; it settles the promise through the Deferred it is given.
 */
public interface StartCallback<D, F, P> {
	void start(Deferred<D, F, P> deferred);
}

package ch.zalvorio.promise;

/**
 * The settling side of a Promise: the first resolve or reject counts, progress only before it.
 */
public interface Deferred<D, F, P> {
	void resolve(D result);

	void reject(F failure);

	void progress(P progress);
}

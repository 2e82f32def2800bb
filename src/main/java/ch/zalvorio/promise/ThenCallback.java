/*
 * Receives the result when a Promise resolves, once per registration.
 */
package ch.zalvorio.promise;

public interface ThenCallback<D> {
	void then(D result);
}

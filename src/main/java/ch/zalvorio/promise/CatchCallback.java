package ch.zalvorio.promise;

/**
 * capture() receives a rejection. exception() is called when the work threw instead: what it
 * returns goes on to capture(), what it throws propagates.
 */
public interface CatchCallback<F> {
	void capture(F failure);

	F exception(RuntimeException e);
}

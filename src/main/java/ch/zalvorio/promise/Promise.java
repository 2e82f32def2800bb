/*
 * Holds the single outcome of work run from its constructor: the private Deferred settles it as
 * resolved or rejected, a RuntimeException from the work marks it failed, and the first settling
 * wins. then() stores callbacks under the promise's lock. notifyOutcome() copies and clears them
 * under the lock, then calls them outside it, so each registration is called at most once and
 * callbacks added after settling run at once. Progress reaches only callbacks registered while
 * pending.
 */
package ch.zalvorio.promise;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its StartCallback once when built. then() may be called before or after the outcome is in:
 * a result, a failure, or an exception thrown by the work.
 */
public class Promise<D, F, P> {
	private enum State {
		PENDING, RESOLVED, REJECTED, FAILED
	}

	private State state = State.PENDING;
	private D result;
	private F failure;
	private RuntimeException exception;
	private final List<ThenCallback<D>> thens = new ArrayList<ThenCallback<D>>();
	private final List<CatchCallback<F>> catches = new ArrayList<CatchCallback<F>>();
	private final List<ProgressCallback<P>> progresses = new ArrayList<ProgressCallback<P>>();

	private final Deferred<D, F, P> deferred = new Deferred<D, F, P>() {
		@Override
		public void resolve(D r) {
			synchronized (Promise.this) {
				if (state != State.PENDING) {
					return;
				}
				result = r;
				state = State.RESOLVED;
			}
			notifyOutcome();
		}

		@Override
		public void reject(F f) {
			synchronized (Promise.this) {
				if (state != State.PENDING) {
					return;
				}
				failure = f;
				state = State.REJECTED;
			}
			notifyOutcome();
		}

		@Override
		public void progress(P p) {
			List<ProgressCallback<P>> receivers;
			synchronized (Promise.this) {
				if (state != State.PENDING) {
					return;
				}
				receivers = new ArrayList<ProgressCallback<P>>(progresses);
			}
			for (ProgressCallback<P> cb : receivers) {
				cb.progress(p);
			}
		}
	};

	public Promise(final StartCallback<D, F, P> startCallback) {
		launch(new Runnable() {
			@Override
			public void run() {
				try {
					startCallback.start(deferred);
				} catch (RuntimeException e) {
					synchronized (Promise.this) {
						// If the work settled the promise and then threw, the exception is
						// rethrown to the constructor's caller instead of being recorded.
						if (state != State.PENDING) {
							throw e;
						}
						exception = e;
						state = State.FAILED;
					}
					notifyOutcome();
				}
			}
		});
	}

	/**
	 * Runs the work; here at once, on the building thread.
	 */
	protected void launch(Runnable work) {
		work.run();
	}

	public Promise<D, F, P> then(ThenCallback<D> onResult, CatchCallback<F> onFailure) {
		return then(onResult, onFailure, null);
	}

	public Promise<D, F, P> then(ThenCallback<D> onResult, CatchCallback<F> onFailure,
			ProgressCallback<P> onProgress) {
		synchronized (this) {
			if (onResult != null) {
				thens.add(onResult);
			}
			if (onFailure != null) {
				catches.add(onFailure);
			}
			if (onProgress != null) {
				progresses.add(onProgress);
			}
			// While still pending, the callbacks wait for resolve, reject or a thrown exception.
			if (state == State.PENDING) {
				return this;
			}
		}
		notifyOutcome();
		return this;
	}

	/**
	 * Hands the outcome to each callback not yet told, each once.
	 */
	private void notifyOutcome() {
		List<ThenCallback<D>> t;
		List<CatchCallback<F>> c;
		State s;
		synchronized (this) {
			s = state;
			t = new ArrayList<ThenCallback<D>>(thens);
			c = new ArrayList<CatchCallback<F>>(catches);
			thens.clear();
			catches.clear();
			// Progress callbacks are dropped too, since progress after settling is ignored.
			progresses.clear();
		}
		if (s == State.RESOLVED) {
			for (ThenCallback<D> cb : t) {
				cb.then(result);
			}
		} else if (s == State.REJECTED) {
			for (CatchCallback<F> cb : c) {
				cb.capture(failure);
			}
		} else {
			// Failed: each catch callback converts the exception through its exception() and
			// receives the value in capture(). If exception() throws, later callbacks in the copy
			// are not called.
			for (CatchCallback<F> cb : c) {
				cb.capture(cb.exception(exception));
			}
		}
	}
}

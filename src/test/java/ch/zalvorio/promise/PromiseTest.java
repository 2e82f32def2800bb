/*
 * Checks how a Promise handles a RuntimeException thrown by its start callback: then() hands it to
 * the CatchCallback's exception(), passes the value that returns to capture(), and lets an
 * exception thrown from exception() itself leave then() unchanged.
 */
package ch.zalvorio.promise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PromiseTest {
	private final List<String> seen = new ArrayList<String>();

	private final CatchCallback<String> recover = new CatchCallback<String>() {
		@Override
		public void capture(String failure) {
			seen.add("capture " + failure);
		}

		@Override
		public String exception(RuntimeException e) {
			return "from " + e.getMessage();
		}
	};

	private Promise<String, String, Void> throwing() {
		return new Promise<String, String, Void>(new StartCallback<String, String, Void>() {
			@Override
			public void start(Deferred<String, String, Void> d) {
				throw new IllegalStateException("work");
			}
		});
	}

	@Test
	public void anExceptionOfTheWorkGoesThroughExceptionToCapture() {
		// The exception "work" becomes "from work" in exception() and reaches capture as that
		// failure; the success callback is null.
		throwing().then(null, recover);
		assertEquals("capture from work", seen.get(0));

		final IllegalStateException rethrown = new IllegalStateException("again");
		RuntimeException e = assertThrows(RuntimeException.class, () -> throwing().then(null, new CatchCallback<String>() {
			@Override
			public void capture(String failure) {
				seen.add("not reached");
			}

			@Override
			public String exception(RuntimeException cause) {
				throw rethrown;
			}
		}));
		// The same instance comes out of then(), and capture was never called, so seen still holds
		// its one entry.
		assertSame(rethrown, e);
		assertEquals(1, seen.size());
	}
}

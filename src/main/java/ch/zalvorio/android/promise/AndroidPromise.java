package ch.zalvorio.android.promise;

import android.os.Handler;
import android.os.Looper;

import ch.zalvorio.promise.Promise;
import ch.zalvorio.promise.StartCallback;

/**
 * A Promise whose work runs on the main Looper, so that it may create Handlers and talk to
 * Android's Bluetooth stack.
 */
public class AndroidPromise<D, F, P> extends Promise<D, F, P> {
	public AndroidPromise(StartCallback<D, F, P> startCallback) {
		super(startCallback);
	}

	@Override
	protected void launch(Runnable work) {
		new Handler(Looper.getMainLooper()).post(work);
	}
}

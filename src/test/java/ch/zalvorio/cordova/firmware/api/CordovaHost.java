package ch.zalvorio.cordova.firmware.api;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Cordova's Android host under Robolectric with the plug-in loaded, driven as the WebView's
 * JavaScript would: cordova.exec(success, error, "ZalvorioFirmwareApi", action, args).
 */
class CordovaHost {
	static final String SERVICE = "ZalvorioFirmwareApi";

	final Activity activity;
	final CordovaWebViewImpl webView;
	/** every result, by callback id, as JavaScript receives them */
	final Map<String, List<PluginResult>> results = new HashMap<String, List<PluginResult>>();
	private int callbacks = 0;

	CordovaHost(final boolean print) {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The host's part: Bluetooth switched on, with the LE feature and the location permission.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

		CordovaPreferences preferences = new CordovaPreferences();
		webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, preferences)) {
			@Override
			public void sendPluginResult(PluginResult result, String callbackId) {
				results.computeIfAbsent(callbackId, k -> new ArrayList<PluginResult>()).add(result);
				if (print) {
					System.out.println(callbackId + " <- " + PluginResult.Status.values()[result.getStatus()]
							+ " " + result.getMessage() + " keepCallback=" + result.getKeepCallback());
				}
			}
		};
		webView.init(new CordovaInterfaceImpl(activity),
				Collections.singletonList(new PluginEntry(SERVICE, new ZalvorioFirmwareApiPlugin())), preferences);
	}

	/** @return the callback id, under which the results arrive */
	String exec(String action, Object... args) {
		String callbackId = SERVICE + (++callbacks);
		webView.getPluginManager().exec(SERVICE, action, callbackId, new JSONArray(Arrays.asList(args)).toString());
		return callbackId;
	}

	/** Runs the main Looper for ms, as Android's main thread would. */
	void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	PluginResult last(String callbackId) {
		List<PluginResult> list = results.get(callbackId);
		return list == null ? null : list.get(list.size() - 1);
	}

	JSONObject lastMessage(String callbackId) throws Exception {
		return new JSONObject(last(callbackId).getMessage());
	}
}

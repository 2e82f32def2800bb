/*
 * Runs the plug-in's whole flow for a person to read, with CordovaHost printing every result
 * instead of any assertion. A FirmwareDeviceStandIn advertises, a BleScanner finds it, and the
 * plug-in then connects, subscribes, passes one request per method, lists the connected devices
 * and disconnects. Replies that need the device arrive only while host.run advances the main
 * Looper, so each step runs the Looper before the next one reads what the earlier step returned.
 */
package ch.zalvorio.cordova.firmware.api;

import ch.zalvorio.android.firmware.api.ble.BleScanner;
import ch.zalvorio.android.firmware.api.channels.BleByteStreamChannel;
import ch.zalvorio.android.firmware.api.link.config.ZalvorioBleByteStreamTransmissionConfig;
import ch.zalvorio.firmware.api.ble.BleError;
import ch.zalvorio.firmware.api.ble.BleScannedDevice;
import ch.zalvorio.promise.CatchCallback;
import ch.zalvorio.promise.ThenCallback;
import ch.zalvorio.standin.FirmwareDeviceStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: the plug-in in Cordova's host, reaching the stand-in device. Run it with
 * mvn -q test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

	@Test
	public void run() throws Exception {
		CordovaHost host = new CordovaHost(true);
		FirmwareDeviceStandIn device = new FirmwareDeviceStandIn("C0:FF:EE:00:00:01", "Zalvorio stand-in",
				new ZalvorioBleByteStreamTransmissionConfig());
		device.startAdvertising();

		host.exec("version");

		final List<BleScannedDevice> found = new ArrayList<BleScannedDevice>();
		new BleScanner(host.activity, 1, Collections.singletonList(BleByteStreamChannel.SERVICE_UUID.toString()))
				.start().then(new ThenCallback<List<BleScannedDevice>>() {
					@Override
					public void then(List<BleScannedDevice> devices) {
						System.out.println("scan found " + devices);
						found.addAll(devices);
					}
				}, new CatchCallback<BleError>() {
					@Override
					public void capture(BleError error) {
						System.out.println("scan failed: " + error);
					}

					@Override
					public BleError exception(RuntimeException e) {
						throw e;
					}
				});
		// The scan's then callback fills found only while the Looper runs; found.get(0) below
		// needs at least one device found within these 1100 ms.
		host.run(1100);

		String connect = host.exec("connect", found.get(0).address, new JSONObject());
		// run(0) runs what is already due without moving the clock, so the connect result holding
		// the handle is there before lastMessage reads it.
		host.run(0);
		String handle = host.lastMessage(connect).getString("handle");
		// Subscribing before the 200 ms run lets this callback id receive the connect event and
		// every later event.
		host.exec("subscribe", handle);
		host.run(200);

		// Each pass gets 200 ms, enough for the write, the device's 20 ms processing delay and its
		// reply to arrive before the next request.
		host.exec("pass", handle, new JSONObject().put("method", "READ").put("uri", "/info"));
		host.run(200);
		host.exec("pass", handle, new JSONObject().put("method", "CREATE").put("uri", "/notes").put("value", "{\"text\":\"hello\"}"));
		host.run(200);
		host.exec("pass", handle, new JSONObject().put("method", "UPDATE").put("uri", "/notes/1").put("value", "{\"text\":\"bye\"}"));
		host.run(200);
		host.exec("pass", handle, new JSONObject().put("method", "DELETE").put("uri", "/notes/1"));
		host.run(200);
		host.exec("connected_devices");
		host.exec("disconnect", handle);
		host.run(200);
	}
}

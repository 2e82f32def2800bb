/*
 * Tests the plug-in's actions through CordovaHost against FirmwareDeviceStandIn devices, checking
 * the JSON each callback id receives. The helpers share one pattern: exec an action, run the main
 * Looper long enough for the device to reply, then read the last result, or all results, under
 * that callback id. connect() keeps the order the plug-in needs: connect, let the connect result
 * carry the handle back, subscribe with that handle, then expect "connect" as the newest event.
 * The host and the device at ADDRESS are instance fields, so each test starts with fresh ones; a
 * device at OTHER exists only in tests that build one.
 */
package ch.zalvorio.cordova.firmware.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ch.zalvorio.android.firmware.api.link.config.ZalvorioBleByteStreamTransmissionConfig;
import ch.zalvorio.standin.FirmwareDeviceStandIn;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZalvorioFirmwareApiPluginTest {
	private static final String ADDRESS = "C0:FF:EE:00:00:01";
	private static final String OTHER = "C0:FF:EE:00:00:02";

	private final CordovaHost host = new CordovaHost(false);
	private final FirmwareDeviceStandIn device = new FirmwareDeviceStandIn(ADDRESS, "one", new ZalvorioBleByteStreamTransmissionConfig());

	/**
	 * Maps the numeric status of the callback's last result to its PluginResult.Status name, such
	 * as "OK" or "ERROR".
	 */
	private String status(String callbackId) {
		return PluginResult.Status.values()[host.last(callbackId).getStatus()].toString();
	}

	/** connect, then subscribe before the connect event; @return {handle, events callback id} */
	private String[] connect(String address, JSONObject config) throws Exception {
		String connect = host.exec("connect", address, config);
		// run(0) delivers the connect result; the 100 ms run after subscribing gives the link time
		// to come up.
		host.run(0);
		assertEquals("OK", status(connect));
		String handle = host.lastMessage(connect).getString("handle");
		String events = host.exec("subscribe", handle);
		host.run(100);
		assertEquals("connect", host.lastMessage(events).getString("event"));
		return new String[] {handle, events};
	}

	/** the events since index from, as "event data" */
	private List<String> events(String callbackId, int from) throws Exception {
		List<String> list = new ArrayList<String>();
		// Each result is a JSON object with "event" and optional "data"; a missing data prints as
		// "null". from skips results that came before the part under test.
		List<PluginResult> results = host.results.get(callbackId);
		for (PluginResult r : results.subList(from, results.size())) {
			JSONObject o = new JSONObject(r.getMessage());
			list.add(o.getString("event") + " " + o.optJSONObject("data"));
		}
		return list;
	}

	private JSONObject pass(String handle, String method, String uri, String value) throws Exception {
		String cb = host.exec("pass", handle, new JSONObject().put("method", method).put("uri", uri).put("value", value));
		// 100 ms covers the device's 20 ms processing delay and its reply.
		host.run(100);
		return host.lastMessage(cb);
	}

	@Test
	public void versionAndEcho() throws Exception {
		assertEquals("1.2.0", host.lastMessage(host.exec("version")).getString("version"));
		assertEquals("hello", host.last(host.exec("echo", "hello")).getStrMessage());
		// An empty message is refused with status ERROR and the text "Empty message!".
		String empty = host.exec("echo", "");
		assertEquals("ERROR", status(empty));
		assertEquals("Empty message!", host.last(empty).getStrMessage());
	}

	@Test
	public void connectWithDefaultAndCustomTransmissionConfig() throws Exception {
		// an empty transmissionConfig keeps every default, and the defaults pass the checks
		connect(ADDRESS, new JSONObject().put("transmissionConfig", new JSONObject()));
		// Both sides need the same link settings: the device gets them as a config object, the
		// plug-in as transmissionConfig keys of the same names.
		ZalvorioBleByteStreamTransmissionConfig small = new ZalvorioBleByteStreamTransmissionConfig();
		small.MAX_PAYLOAD = 9;
		small.SYNC_LENGTH = 16;
		small.SYNC_THRESHOLD = 16;
		new FirmwareDeviceStandIn(OTHER, "two", small);
		String handle = connect(OTHER, new JSONObject().put("transmissionConfig",
				new JSONObject().put("MAX_PAYLOAD", 9).put("SYNC_LENGTH", 16).put("SYNC_THRESHOLD", 16)))[0];
		// Reading /info from device "two" shows requests and replies get through with the smaller
		// MAX_PAYLOAD of 9.
		assertEquals("{\"name\":\"two\"}", pass(handle, "READ", "/info", "").getString("response"));
	}

	@Test
	public void connectRefusals() throws Exception {
		// A refused transmissionConfig is answered without running the Looper, with reason
		// INVALID_ARGUMENT and an empty handle.
		String bad = host.exec("connect", ADDRESS, new JSONObject().put("transmissionConfig", new JSONObject().put("MAX_PENDING_FRAMES", 33)));
		JSONObject error = host.lastMessage(bad);
		assertEquals("INVALID_ARGUMENT", error.getString("reason"));
		assertEquals("", error.getString("handle"));

		String invalid = host.exec("connect", "not an address", new JSONObject());
		host.run(0);
		// reason_string puts the reason in brackets ahead of the message.
		assertEquals("[INVALID_ARGUMENT]: Invalid address: not an address", host.lastMessage(invalid).getString("reason_string"));

		String handle = connect(ADDRESS, new JSONObject())[0];
		// A second connect to an address that is already connected is refused and returns the
		// existing handle.
		JSONObject again = host.lastMessage(host.exec("connect", ADDRESS, new JSONObject()));
		assertEquals("ALREADY_CONNECTED", again.getString("reason"));
		assertEquals(handle, again.getString("handle"));
	}

	@Test
	public void passEachMethodWithItsEvents() throws Exception {
		String[] c = connect(ADDRESS, new JSONObject());
		String handle = c[0];
		// Counting the events already seen lets events() return only what the passes below cause.
		int seen = host.results.get(c[1]).size();
		assertEquals("{\"name\":\"one\"}", pass(handle, "READ", "/info", "").getString("response"));
		// CREATE answers with the uri the device made for the new entry, here /notes/1 as the
		// first one created.
		assertEquals("/notes/1", pass(handle, "CREATE", "/notes", "{\"t\":1}").getString("response"));
		assertEquals(20, pass(handle, "UPDATE", "/notes/1", "{\"t\":2}").getInt("status_code"));
		assertEquals("{\"t\":2}", pass(handle, "READ", "/notes/1", "").getString("response"));
		assertEquals("OK", pass(handle, "DELETE", "/notes/1", "").getString("status_message"));
		// After the DELETE the same READ fails: reason request_error, with the device's code 44
		// under data.
		JSONObject missing = pass(handle, "READ", "/notes/1", "");
		assertEquals("request_error", missing.getString("reason"));
		assertEquals(44, missing.getJSONObject("data").getInt("status_code"));
		// PATCH is not a known method, so it is refused with unknown_method.
		assertEquals("unknown_method", pass(handle, "PATCH", "/info", "").getString("reason"));

		// Six requests reach the device, each logging one line, and three of them (CREATE, UPDATE,
		// DELETE) change the store, so nine events. The device sends a change before its log line,
		// so after the READ log (0) and the CREATE change (1) and log (2), index 3 is the UPDATE's
		// change of /notes/1.
		List<String> events = events(c[1], seen);
		assertEquals("data_change {\"uri\":\"\\/notes\\/1\"}", events.get(3));
		assertEquals(9, events.size());
		// The first new event is the log line of the first READ.
		JSONObject log = new JSONObject(host.results.get(c[1]).get(seen).getMessage()).getJSONObject("data");
		assertEquals("MESSAGE", log.getString("level"));
		assertEquals("GET  /info -> 20", log.getString("message"));
	}

	@Test
	public void passBeforeTheConnectEventAndUnknownHandles() throws Exception {
		String connect = host.exec("connect", ADDRESS, new JSONObject());
		host.run(0);
		String handle = host.lastMessage(connect).getString("handle");
		// Only run(0) has passed and nobody has subscribed, so no connect event has come yet and
		// the pass is refused with no_client.
		String early = host.exec("pass", handle, new JSONObject().put("method", "READ").put("uri", "/info"));
		assertEquals("no_client", host.lastMessage(early).getString("reason"));

		for (String action : new String[] {"pass", "subscribe", "disconnect"}) {
			// A handle the plug-in never gave out is refused the same way by all three actions.
			String cb = host.exec(action, "nobody", new JSONObject());
			assertEquals("handle_not_found", host.lastMessage(cb).getString("reason"));
		}
	}

	@Test
	public void connectedDevicesAndDisconnect() throws Exception {
		String[] c = connect(ADDRESS, new JSONObject());
		JSONObject devices = host.lastMessage(host.exec("connected_devices"));
		assertEquals(ADDRESS, devices.getJSONArray("devices").getJSONObject(0).getString("address"));

		// disconnect answers at once with the handle; the close event follows once the Looper
		// runs.
		assertEquals(c[0], host.lastMessage(host.exec("disconnect", c[0])).getString("handle"));
		host.run(100);
		assertEquals("close", host.lastMessage(c[1]).getString("event"));
		assertEquals("STOPPED", host.lastMessage(c[1]).getJSONObject("data").getString("reason"));
		// keepCallback false on the close event ends the events callback.
		assertFalse(host.last(c[1]).getKeepCallback());
		assertEquals(0, host.lastMessage(host.exec("connected_devices")).getJSONArray("devices").length());
	}

	@Test
	public void theDeviceDroppingTheConnectionClosesIt() throws Exception {
		String[] c = connect(ADDRESS, new JSONObject());
		// A connection lost on the device's side closes with reason DISCONNECTED instead of
		// STOPPED and leaves the device list.
		device.dropConnection();
		host.run(100);
		assertEquals("DISCONNECTED", host.lastMessage(c[1]).getJSONObject("data").getString("reason"));
		assertEquals(0, host.lastMessage(host.exec("connected_devices")).getJSONArray("devices").length());
	}

	@Test
	public void onDestroyClosesEveryConnection() throws Exception {
		new FirmwareDeviceStandIn(OTHER, "two", new ZalvorioBleByteStreamTransmissionConfig());
		String[] one = connect(ADDRESS, new JSONObject());
		String[] two = connect(OTHER, new JSONObject());
		// Destroying the plug-in sends close to both events callbacks and empties the device list.
		host.webView.getPluginManager().onDestroy();
		host.run(100);
		assertEquals("close", host.lastMessage(one[1]).getString("event"));
		assertEquals("close", host.lastMessage(two[1]).getString("event"));
		assertEquals(0, host.lastMessage(host.exec("connected_devices")).getJSONArray("devices").length());
	}
}

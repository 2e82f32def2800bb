/*
 * Bridges JavaScript calls from a Cordova web view to REST clients that run over BLE byte-stream
 * channels, one client per device address. execute dispatches each action. connect validates the
 * transmission settings, reserves a random handle in both maps under the plugin lock, then starts
 * the BLE connection with a ClientContext as its callback receiver. A ClientContext stores its
 * RestClient once onConnected fires and relays connect, log, change and close events to every
 * subscribed callback. On connect failure or close, both map entries are removed so the address
 * can be connected again. pass needs onConnected to have run first, or it replies no_client.
 */
package ch.zalvorio.cordova.firmware.api;

import android.content.Context;
import android.widget.Toast;

import ch.zalvorio.android.firmware.api.channels.BleByteStreamChannel;
import ch.zalvorio.android.firmware.api.channels.ConnectFailInfo;
import ch.zalvorio.android.firmware.api.link.config.ZalvorioBleByteStreamTransmissionConfig;
import ch.zalvorio.firmware.api.ble.BleChannelAssets;
import ch.zalvorio.firmware.api.ble.BleConnectionPriorityManager;
import ch.zalvorio.firmware.api.rest.RestClient;
import ch.zalvorio.firmware.api.rest.RestRequest;
import ch.zalvorio.firmware.api.rest.RestRequestError;
import ch.zalvorio.json.JsonArray;
import ch.zalvorio.json.JsonObject;
import ch.zalvorio.log.Log;
import ch.zalvorio.log.LogConfig;
import ch.zalvorio.promise.CatchCallback;
import ch.zalvorio.promise.ThenCallback;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZalvorioFirmwareApiPlugin extends CordovaPlugin {
	/**
	 * Returned unchanged by the "version" action.
	 */
	public final static String PLUGIN_VERSION = "1.2.0";

	/**
	 * Formats device-log timestamps in UTC to the minute, followed by a literal Z; one instance is
	 * shared by all clients.
	 */
	public static final DateFormat iso8601;
	static {
		iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
		iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * The no-argument form keeps the base class defaults; the JSON form overrides only the keys
	 * present, because optInt falls back to the current field value.
	 */
	static class ConfigurableTransmissionConfig extends ZalvorioBleByteStreamTransmissionConfig {
		public ConfigurableTransmissionConfig(){}
		public ConfigurableTransmissionConfig(JSONObject config) throws JSONException{
			this.MAX_QUEUED_FRAMES = config.optInt("MAX_QUEUED_FRAMES", this.MAX_QUEUED_FRAMES);
			this.MAX_PENDING_BYTES = config.optInt("MAX_PENDING_BYTES", this.MAX_PENDING_BYTES);
			this.MAX_PENDING_FRAMES = config.optInt("MAX_PENDING_FRAMES", this.MAX_PENDING_FRAMES);
			this.MAX_TRANSMIT_RETRIES = config.optInt("MAX_TRANSMIT_RETRIES", this.MAX_TRANSMIT_RETRIES);
			this.ACKNOWLEDGE_TIMEOUT = config.optInt("ACKNOWLEDGE_TIMEOUT", this.ACKNOWLEDGE_TIMEOUT);
			this.MAX_PAYLOAD = config.optInt("MAX_PAYLOAD", this.MAX_PAYLOAD);
			this.SYNC_LENGTH = config.optInt("SYNC_LENGTH", this.SYNC_LENGTH);
			this.SYNC_THRESHOLD = config.optInt("SYNC_THRESHOLD", this.SYNC_THRESHOLD);
			this.OVERLOAD_PAUSE_DURATION = config.optInt("OVERLOAD_PAUSE_DURATION", this.OVERLOAD_PAUSE_DURATION);
			// Always set equal to the resulting MAX_PENDING_FRAMES, so it cannot be configured on
			// its own.
			this.SEQ_NUM_HISTORY_LENGTH = this.MAX_PENDING_FRAMES;
			
			// Checks run after all overrides, so they also apply to defaults that were not
			// overridden; the first failing check throws, and connect reports it as
			// INVALID_ARGUMENT.
			if(this.MAX_QUEUED_FRAMES <= 0) {
				throw new JSONException("MAX_QUEUED_FRAMES must be larger than 0");
			}

			// Accepted values are 257 through 30000 inclusive.
			if (this.MAX_PENDING_BYTES <= 256 || this.MAX_PENDING_BYTES > 30000) {
				throw new JSONException("MAX_PENDING_BYTES must be (<= 256) and (> 30000)");
			}
			
			// Accepted values are 1 through 32 inclusive.
			if (this.MAX_PENDING_FRAMES <= 0 || this.MAX_PENDING_FRAMES > 32) {
				throw new JSONException("MAX_PENDING_FRAMES must be (<= 0) and (> 32)");
			}
			
			if(this.MAX_TRANSMIT_RETRIES <= 0) {
				throw new JSONException("MAX_TRANSMIT_RETRIES must be larger than 0");
			}
			
			if(this.ACKNOWLEDGE_TIMEOUT <= 0) {
				throw new JSONException("ACKNOWLEDGE_TIMEOUT must be larger than 0");
			}

			// Accepted values are 9 through 249 inclusive.
			if (this.MAX_PAYLOAD <= 8 || this.MAX_PAYLOAD > 249) {
				throw new JSONException("MAX_PAYLOAD must be (<= 8) and (> 249)");
			}
	
			// SYNC_LENGTH must be larger than MAX_PAYLOAD + 6 and below 256; with MAX_PAYLOAD 100,
			// values 107 through 255 pass.
			if (this.SYNC_LENGTH <= this.MAX_PAYLOAD + 6 || this.SYNC_LENGTH >= 256) {
				throw new JSONException("SYNC_LENGTH must be (<= MAX_PAYLOAD + 6) and (>= 256=");
			}
			
			// SYNC_THRESHOLD must be at least SYNC_LENGTH and below 256; with SYNC_LENGTH 107,
			// values 107 through 255 pass.
			if (this.SYNC_THRESHOLD < this.SYNC_LENGTH || this.SYNC_THRESHOLD >= 256) {
				throw new JSONException("SYNC_THRESHOLD must be (< SYNC_LENGTH) and (>= 256)");
			}
			
			if(this.OVERLOAD_PAUSE_DURATION <= 0) {
				throw new JSONException("OVERLOAD_PAUSE_DURATION must be larger than 0");
			}
		}
	}

	/**
	 * The Activity stored by initialize, passed to each BLE connect.
	 */
	private Context context;

	/**
	 * Handle to context, with deviceAddressMapping mapping address to handle; both are guarded by
	 * the plugin monitor and changed together, so an address holds at most one handle.
	 */
	private final Map<String, ClientContext> clients = new HashMap<String, ClientContext>();
	private final Map<String, String> deviceAddressMapping = new HashMap<String, String>();

	/**
	 * Per-connection state, and the RestClient.Callbacks receiver for that connection.
	 */
	class ClientContext implements RestClient.Callbacks {
		/**
		 * Copy-on-write lets event delivery iterate while subscribe adds callbacks from another
		 * thread.
		 */
		final List<CallbackContext> cordovaCbs = new CopyOnWriteArrayList<CallbackContext>();
		public final String address;
		public final String handle;
		/**
		 * Null until onConnected and again after onClosed; read and written only under this
		 * object's lock.
		 */
		private RestClient client;
		
		public ClientContext(String address, String handle) {
			this.address = address;
			this.handle = handle;
			this.client = null;
		}
		
		synchronized RestClient getClient(){
			return this.client;
		}
		
		/**
		 * Converts the event once and sends a separate PluginResult to each subscriber;
		 * keepCallback true keeps the JavaScript callback open for further events, while false is
		 * used only for the final close event.
		 */
		void sendPluginResult(JsonObject jsonObject, boolean keepCallback){
			JSONObject o = toJSONObject(jsonObject);
			for (CallbackContext cb : this.cordovaCbs){
				PluginResult result = new PluginResult(PluginResult.Status.OK, o);
				result.setKeepCallback(keepCallback);
				cb.sendPluginResult(result);
			}
		}
		
		public void subscribe(CallbackContext cb) {
			this.cordovaCbs.add(cb);
		}
		
		/**
		 * Success is sent as soon as stop returns; removing the map entries happens only in
		 * onClosed, not here. cb is null when called from onDestroy.
		 */
		public void disconnect(CallbackContext cb){
			RestClient c = this.getClient();
			if(c != null){
				c.stop();
				if(cb != null){
					cb.success(toJSONObject(new JsonObject()
						.put("handle", this.handle)
					));
				}
			} else {
				if(cb != null){
					cb.error(toJSONObject(new JsonObject()
						.put("handle", this.handle)
						.put("reason", "no_client")
					));
				}
			}
		}
		
		/**
		 * A missing "method", "uri" or "value" makes getString throw JSONException, which
		 * propagates out of execute.
		 */
		public void pass(JSONObject instruction, final CallbackContext cb) throws JSONException{
			RestClient c = this.getClient();
			if(c != null){
				String method = instruction.getString("method");
				// Shared by all four methods: request errors carry the device status code, while
				// runtime exceptions are reported as 500 and then rethrown so the promise chain
				// still sees them.
				final CatchCallback<RestRequestError> defaultErrorCb = new CatchCallback<RestRequestError>(){
					@Override
					public void capture(RestRequestError error) {
						cb.error(toJSONObject(new JsonObject()
							.put("handle", ClientContext.this.handle)
							.put("reason", "request_error")
							.put("data", new JsonObject()
								.put("status_code", error.statusCode.getCode())
								.put("status_message", error.statusMessage)
							)
						));
					}

					@Override
					public RestRequestError exception(RuntimeException e) {
						cb.error(toJSONObject(new JsonObject()
							.put("handle", ClientContext.this.handle)
							.put("reason", "request_error")
							.put("data", new JsonObject()
								.put("status_code", 500)
								.put("status_message", e.getMessage())
							)
						));
						throw e;
					}
				};
				// Matching is case-sensitive, so "read" falls to the default branch.
				switch(method){
				case "READ":
					// Success returns the raw response string under "response".
					c.read_string(instruction.getString("uri")).then(new ThenCallback<String>(){
						@Override
						public void then(String data) {
							cb.success(toJSONObject(new JsonObject()
								.put("handle", ClientContext.this.handle)
								.put("response", data)
							));
						}
					}, defaultErrorCb);
					break;
				case "CREATE":
					// Success returns the uri string produced by create.
					c.create(instruction.getString("uri"), instruction.getString("value")).then(new ThenCallback<String>(){
						@Override
						public void then(String uri) {
							cb.success(toJSONObject(new JsonObject()
								.put("handle", ClientContext.this.handle)
								.put("response", uri)
							));
						}
					}, defaultErrorCb);
					break;
				case "UPDATE":
					// UPDATE and DELETE report the returned status code and message instead of a
					// body.
					c.update(instruction.getString("uri"), instruction.getString("value")).then(new ThenCallback<RestRequest.StatusCode>(){
						@Override
						public void then(RestRequest.StatusCode code) {
							cb.success(toJSONObject(new JsonObject()
								.put("handle", ClientContext.this.handle)
								.put("status_code", code.getCode())
								.put("status_message", code.getMessage())
							));
						}
					}, defaultErrorCb);
					break;
				case "DELETE":
					c.delete(instruction.getString("uri")).then(new ThenCallback<RestRequest.StatusCode>(){
						@Override
						public void then(RestRequest.StatusCode code) {
							cb.success(toJSONObject(new JsonObject()
								.put("handle", ClientContext.this.handle)
								.put("status_code", code.getCode())
								.put("status_message", code.getMessage())
							));
						}
					}, defaultErrorCb);
					break;
				// Any other method name is answered with status 400 and reason unknown_method.
				default:
					cb.error(toJSONObject(new JsonObject()
						.put("handle", this.handle)
						.put("reason", "unknown_method")
						.put("data", new JsonObject()
							.put("status_code", 400)
							.put("status_message", "Unknown method")
						)
					));
					break;
				}
			} else {
				cb.error(toJSONObject(new JsonObject()
					.put("handle", this.handle)
					.put("reason", "no_client")
					.put("data", new JsonObject()
						.put("status_code", 400)
						.put("status_message", "Client is not ready")
					)
				));
			}
		}

		@Override
		public void onConnected(RestClient client) {
			// The client is stored before the connect event is sent, so a subscriber that calls
			// pass on that event finds it set.
			synchronized(this) {
				this.client = client;
			}
			sendPluginResult(new JsonObject()
				.put("handle", handle)
				.put("event", "connect"),
			true);
		}

		@Override
		public void onDeviceLog(RestClient client, String levelStr, Date time, String timeStr,
				String msg) {
			sendPluginResult(new JsonObject()
				.put("handle", handle)
				.put("event", "device_log")
				.put("data", new JsonObject()
					.put("level", levelStr)
					.put("time", iso8601.format(time))
					.put("time_str", timeStr)
					.put("message", msg)
				), 
				true
			);
		}

		@Override
		public void onChangeNotification(RestClient restClient, String uri) {
			sendPluginResult(new JsonObject()
				.put("handle", handle)
				.put("event", "data_change")
				.put("data", new JsonObject()
					.put("uri", uri)
				), 
				true
			);
		}

		/**
		 * Order matters: the map entries go first, so the address can be connected again; then the
		 * client is cleared, so pass replies no_client; the close event, sent last, ends every
		 * subscription.
		 */
		@Override
		public void onClosed(RestClient client, RestClient.Callbacks.StopReason reason) {
			//remove client
			synchronized (ZalvorioFirmwareApiPlugin.this) {
				clients.remove(handle);
				deviceAddressMapping.remove(address);
			}
			synchronized(this) {
				this.client = null;
			}
			sendPluginResult(new JsonObject()
				.put("handle", handle)
				.put("event", "close")
				.put("data", new JsonObject()
					.put("reason", reason.toString())
				), 
				false
			);
		}
	}
	
	/**
	 * Re-serialises the library JsonObject into org.json form; a parse failure yields an empty
	 * object instead of an exception.
	 */
	static JSONObject toJSONObject(JsonObject json){
		try {
			return new JSONObject(json.toString());
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	 /**
	  * Initialises logging at level 1 with no packages or classes muted, and keeps the Activity as
	  * the context for BLE connections.
	  */
	 @Override
	    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
	        Log.init(new StringReader("showLogs = true\n" +
					"logClassSimpleName = true\n" +
					"dateFormat = \n"), new LogConfig() {

			@Override
			public byte getLogLevel() {
				return 1;
			}

			@Override
			public HashSet<String> getPackagesToMute() {
				return null;
			}

			@Override
			public HashSet<Class<?>> getClassesToMute() {
				return null;
			}
		});
	        this.context = cordova.getActivity();
	    }

	/**
	 * Handles are copied under the lock, then each is looked up again and disconnected without
	 * holding the plugin lock, which onClosed also takes; handles removed in the meantime are
	 * skipped.
	 */
	@Override
	public void onDestroy() {
		List<String> previousHandles = null;
		synchronized (this) {
			previousHandles = new ArrayList<String>(this.clients.keySet());
		}
		for(String handle : previousHandles) {
			ClientContext c = null;
			synchronized(this){
				c = this.clients.get(handle);
			}
			if(c != null){
				c.disconnect(null);
			}
		}
	}

	/**
	 * A null or empty message is answered with an error; any other message is shown as a toast and
	 * echoed back.
	 */
	private boolean echo(final String message, final CallbackContext callbackContext) {
        if (message == null || message.length() == 0) {
            callbackContext.error("Empty message!");
        } else {
            Toast.makeText(webView.getContext(), message, Toast.LENGTH_LONG).show();
            callbackContext.success(message);
        }
        return true;
	}

	/**
	 * Always returns true so that Cordova treats the action as handled; every outcome is delivered
	 * through callbackContext. requestTimeout defaults to 5000 ms.
	 */
	private boolean connect(final String address, JSONObject jsonConfig, final CallbackContext callbackContext) {
		final int requestTimeout;
		final ConfigurableTransmissionConfig transmissionConfig;
		try{
			requestTimeout = jsonConfig.optInt("requestTimeout", 5000);
			if(jsonConfig.has("transmissionConfig")){
				transmissionConfig = new ConfigurableTransmissionConfig(jsonConfig.getJSONObject("transmissionConfig"));
			} else {
				transmissionConfig = new ConfigurableTransmissionConfig();
			}
		} catch(JSONException e){
			callbackContext.error(toJSONObject(new JsonObject()
			.put("handle", "")
			.put("reason", "INVALID_ARGUMENT")
			.put("reason_message", "Parsing config: " + e.getMessage())
			.put("reason_string", "[INVALID_ARGUMENT]: " + ("Parsing config: " + e.getMessage()))
			));
			return true;
		}
		final String handle;
		final ClientContext clientContext;
		// Checking and reserving happen in one locked block, so when two connects for the same
		// address race, the second receives ALREADY_CONNECTED together with the first handle. The
		// handle is reserved before the BLE connection exists.
		synchronized(this){
			if(this.deviceAddressMapping.containsKey(address)){
				callbackContext.error(toJSONObject(new JsonObject()
					.put("handle", this.deviceAddressMapping.get(address))
					.put("reason", "ALREADY_CONNECTED")
					.put("reason_message", "Device is already connected.")
					.put("reason_string", "[ALREADY_CONNECTED]: " + "Device is already connected.")
					));
				return true;
			}
			handle = UUID.randomUUID().toString();
			clientContext = new ClientContext(address, handle);
			this.clients.put(handle, clientContext);
			this.deviceAddressMapping.put(address, handle);
		}

		// clientContext receives onConnected, onDeviceLog, onChangeNotification and onClosed for
		// this connection.
		BleByteStreamChannel.connect(this.context, address, BleConnectionPriorityManager.ConnectionPriority.HIGH,
				transmissionConfig, "client:pjt", new RestClient.Config() {

					@Override
					public int requestTimeout() {
						return requestTimeout;
					}
				}, clientContext).then(
				new ThenCallback<BleChannelAssets>() {

					@Override
					public void then(BleChannelAssets assets) {
						// Only the handle is returned; events reach JavaScript only after a
						// subscribe call for that handle.
						callbackContext.success(toJSONObject(new JsonObject()
							.put("handle", handle)
							));
					}
				}, new CatchCallback<ConnectFailInfo>() {
					// Releases the reservation so that a later connect to the same address is not
					// refused.
					@Override
					public void capture(ConnectFailInfo t) {
						synchronized (ZalvorioFirmwareApiPlugin.this) {
							clients.remove(handle);
							deviceAddressMapping.remove(address);
						}
						callbackContext.error(toJSONObject(new JsonObject()
								.put("handle", handle)
								.put("reason", t.reason.toString())
								.put("reason_message", t.reasonMessage)
								.put("reason_string", t.toString())));
					}

					// Performs the same cleanup, reports INTERNAL_ERROR, then rethrows.
					@Override
					public ConnectFailInfo exception(RuntimeException e) {
						synchronized (ZalvorioFirmwareApiPlugin.this) {
							clients.remove(handle);
							deviceAddressMapping.remove(address);
						}
						callbackContext.error(toJSONObject(new JsonObject()
								.put("handle", handle)
								.put("reason", "INTERNAL_ERROR")
								.put("reason_message", e.getMessage())
								.put("reason_string", e.getMessage())));
						throw e;
					}
				});
		return true;
	}

	/**
	 * The snapshot also lists handles that are reserved but not yet connected.
	 */
	private boolean connectedDevices(final CallbackContext callbackContext) {
		JsonArray list = new JsonArray();
		synchronized(this){
			for (ClientContext c : this.clients.values()){
				list.add(new JsonObject()
					.put("handle", c.handle)
					.put("address", c.address)
				);
			}
		}
		callbackContext.success(toJSONObject(new JsonObject()
			.put("devices", list)
		));
		return true;
	}

	/**
	 * No immediate result is sent; the callback stays registered until the close event is
	 * delivered with keepCallback false.
	 */
	private boolean subscribe(final String handle, final CallbackContext callbackContext) {
		ClientContext c = null;
		synchronized(this){
			c = clients.get(handle);
		}
		if(c != null){
			c.subscribe(callbackContext);
		} else {
			callbackContext.error(toJSONObject(new JsonObject()
				.put("handle", handle)
				.put("reason", "handle_not_found")
			));
		}
		return true;
	}

	private boolean disconnect(final String handle, final CallbackContext callbackContext) {
		ClientContext c = null;
		synchronized(this){
			c = clients.get(handle);
		}
		if(c != null){
			c.disconnect(callbackContext);
		} else {
			callbackContext.error(toJSONObject(new JsonObject()
				.put("handle", handle)
				.put("reason", "handle_not_found")
			));
		}
		return true;
	}

	private boolean pass(final String handle, JSONObject instruction, final CallbackContext callbackContext) throws JSONException {
		ClientContext c = null;
		synchronized(this){
			c = clients.get(handle);
		}
		if(c != null){
			c.pass(instruction, callbackContext);
		} else {
			callbackContext.error(toJSONObject(new JsonObject()
				.put("handle", handle)
				.put("reason", "handle_not_found")
				.put("data", new JsonObject()
					.put("status_code", 400)
					.put("status_message", "Handle not found")
				)
			));
		}
		return true;
	}
	
	/**
	 * A missing or mistyped argument makes args.get* throw JSONException; returning false for an
	 * unknown action lets Cordova report it as invalid.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		switch(action){
		case "version":
			callbackContext.success(toJSONObject(new JsonObject()
				.put("version", PLUGIN_VERSION)
			));
			return true;
		case "echo":
			return this.echo(args.getString(0), callbackContext);
		case "connect": //connect(address: string, config: JsonObject)
			return this.connect(args.getString(0), args.getJSONObject(1), callbackContext);
		case "subscribe": //subscribe(handle: string)
			return this.subscribe(args.getString(0), callbackContext);
		case "disconnect": //disconnect(handle: string)
			return this.disconnect(args.getString(0), callbackContext);
		case "pass": //pass(handle: string, instruction: JsonObject)
			return this.pass(args.getString(0), args.getJSONObject(1), callbackContext);
		case "connected_devices":
			return this.connectedDevices(callbackContext);
		default:
			return false;
		}
	}
}

package ch.zalvorio.firmware.api.rest;

import ch.zalvorio.android.promise.AndroidPromise;
import ch.zalvorio.android.util.TimeoutManager;
import ch.zalvorio.firmware.api.link.Packet;
import ch.zalvorio.firmware.api.link.PacketJsonTransfer;
import ch.zalvorio.firmware.api.link.PacketLog;
import ch.zalvorio.promise.Deferred;
import ch.zalvorio.promise.Promise;
import ch.zalvorio.promise.StartCallback;
import ch.zalvorio.util.Function;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * REST-like requests to a device over a packet link. Each request travels as a PacketJsonTransfer
 * with a 16-bit session id, which the answer carries back. Requests, incoming packets and the
 * link's events are handled on the main Looper, the thread that runs the TimeoutManager.
 */
public class RestClient {

  public interface Config {
    /** ms to wait for an answer */
    int requestTimeout();
  }

  public interface Callbacks {
    enum StopReason {
      /** stop() was called */
      STOPPED,
      /** the device or the Bluetooth connection went away */
      DISCONNECTED,
      /** the link gave up resending */
      LINK_FAILED
    }

    void onConnected(RestClient client);

    void onDeviceLog(RestClient client, String levelStr, Date time, String timeStr, String msg);

    void onChangeNotification(RestClient client, String uri);

    /** once; pending requests have been rejected */
    void onClosed(RestClient client, StopReason reason);
  }

  /**
   * What carries the packets: the link and the connection under it.
   */
  public interface Transport {
    /** false when the packet can't be queued */
    boolean send(Packet packet);

    /** closes the link and the connection; the client hears of it through onLinkClosed() */
    void close();
  }

  private static final Function<PacketJsonTransfer, String> BODY = new Function<PacketJsonTransfer, String>() {
    @Override
    public String apply(PacketJsonTransfer answer) { return answer.getBody(); }
  };
  private static final Function<PacketJsonTransfer, String> URI = new Function<PacketJsonTransfer, String>() {
    @Override
    public String apply(PacketJsonTransfer answer) { return answer.getUri(); }
  };
  private static final Function<PacketJsonTransfer, RestRequest.StatusCode> CODE =
      new Function<PacketJsonTransfer, RestRequest.StatusCode>() {
        @Override
        public RestRequest.StatusCode apply(PacketJsonTransfer answer) {
          return RestRequest.StatusCode.fromCode(answer.getMethod());
        }
      };

  private final Transport transport;
  private final TimeoutManager timeouts;
  private final Config config;
  private final Callbacks callbacks;
  private final Map<Integer, RestRequest<?>> requests = new HashMap<Integer, RestRequest<?>>();
  private int lastSessionId = 0;
  private volatile boolean stopped = false;
  private boolean closed = false;

  public RestClient(Transport transport, TimeoutManager timeouts, Config config, Callbacks callbacks) {
    this.transport = transport;
    this.timeouts = timeouts;
    this.config = config;
    this.callbacks = callbacks;
  }

  /** GET; resolves with the answer's body. */
  public Promise<String, RestRequestError, Void> read_string(final String uri) {
    return request(BODY, new Function<Integer, PacketJsonTransfer>() {
      @Override
      public PacketJsonTransfer apply(Integer sessionId) { return PacketJsonTransfer.newGetInstance(sessionId, uri); }
    });
  }

  /** POST; resolves with the uri of the resource the device made. */
  public Promise<String, RestRequestError, Void> create(final String uri, final String value) {
    return request(URI, new Function<Integer, PacketJsonTransfer>() {
      @Override
      public PacketJsonTransfer apply(Integer sessionId) { return PacketJsonTransfer.newPostInstance(sessionId, uri, value); }
    });
  }

  /** PUT; resolves with the answer's code. */
  public Promise<RestRequest.StatusCode, RestRequestError, Void> update(final String uri, final String value) {
    return request(CODE, new Function<Integer, PacketJsonTransfer>() {
      @Override
      public PacketJsonTransfer apply(Integer sessionId) { return PacketJsonTransfer.newPutInstance(sessionId, uri, value); }
    });
  }

  /** DELETE; resolves with the answer's code. */
  public Promise<RestRequest.StatusCode, RestRequestError, Void> delete(final String uri) {
    return request(CODE, new Function<Integer, PacketJsonTransfer>() {
      @Override
      public PacketJsonTransfer apply(Integer sessionId) { return PacketJsonTransfer.newDeleteInstance(sessionId, uri); }
    });
  }

  /**
   * Closes the link and the connection; onClosed(STOPPED) follows.
   */
  public void stop() {
    stopped = true;
    transport.close();
  }

  private <R> Promise<R, RestRequestError, Void> request(final Function<PacketJsonTransfer, R> result,
      final Function<Integer, PacketJsonTransfer> packet) {
    return new AndroidPromise<R, RestRequestError, Void>(new StartCallback<R, RestRequestError, Void>() {
      @Override
      public void start(Deferred<R, RestRequestError, Void> deferred) {
        lastSessionId = (lastSessionId + 1) & 0xFFFF;
        final RestRequest<R> request = new RestRequest<R>(lastSessionId, deferred, result);
        if (stopped || closed) {
          request.fail(RestRequest.StatusCode.NOT_READY, "Client is stopped");
          return;
        }
        if (!transport.send(packet.apply(request.sessionId))) {
          request.fail(RestRequest.StatusCode.NOT_READY, "Link queue is full");
          return;
        }
        requests.put(request.sessionId, request);
        request.timeout = timeouts.addTimeout(config.requestTimeout(), false, new Runnable() {
          @Override
          public void run() {
            if (requests.remove(request.sessionId) != null) {
              request.fail(RestRequest.StatusCode.TIMEOUT, RestRequest.StatusCode.TIMEOUT.getMessage());
            }
          }
        });
      }
    });
  }

  public void onLinkUp() {
    callbacks.onConnected(this);
  }

  public void onPacket(Packet packet) {
    if (packet instanceof PacketLog) {
      PacketLog log = (PacketLog) packet;
      callbacks.onDeviceLog(this, log.getLevelString(), log.getTime(), log.getTimeString(), log.getMessage());
    } else if (packet instanceof PacketJsonTransfer) {
      PacketJsonTransfer p = (PacketJsonTransfer) packet;
      if (p.isUpdate()) {
        callbacks.onChangeNotification(this, p.getUri());
      } else if (p.isAnswer()) {
        RestRequest<?> request = requests.remove(p.getSessionId());
        if (request != null) {
          timeouts.removeTimeout(request.timeout);
          request.answer(p);
        }
      }
    }
  }

  /**
   * The link is closed: pending requests are rejected and onClosed() is called, once.
   */
  public void onLinkClosed(Callbacks.StopReason reason) {
    if (closed) {
      return;
    }
    closed = true;
    for (RestRequest<?> request : new ArrayList<RestRequest<?>>(requests.values())) {
      timeouts.removeTimeout(request.timeout);
      request.fail(RestRequest.StatusCode.NOT_READY, "Connection closed");
    }
    requests.clear();
    callbacks.onClosed(this, stopped ? Callbacks.StopReason.STOPPED : reason);
  }
}

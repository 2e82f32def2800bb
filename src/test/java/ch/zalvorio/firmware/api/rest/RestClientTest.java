/*
 * Tests RestClient's request bookkeeping with no device: the Transport keeps each sent
 * PacketJsonTransfer in sent, answer() feeds back a reply with the same session id and uri, and
 * record() writes each promise's outcome into outcomes, either the body or "status message".
 * Timeouts run on the main Looper through HandlerTimeoutManager with a request timeout of 1000 ms,
 * so run() decides when an unanswered request expires.
 */
package ch.zalvorio.firmware.api.rest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import ch.zalvorio.android.util.HandlerTimeoutManager;
import ch.zalvorio.firmware.api.link.Packet;
import ch.zalvorio.firmware.api.link.PacketJsonTransfer;
import ch.zalvorio.promise.CatchCallback;
import ch.zalvorio.promise.Promise;
import ch.zalvorio.promise.ThenCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {
  private final List<PacketJsonTransfer> sent = new ArrayList<PacketJsonTransfer>();
  private final List<String> outcomes = new ArrayList<String>();

  private final RestClient client = new RestClient(new RestClient.Transport() {
    @Override
    public boolean send(Packet packet) {
      // ArrayList.add always returns true, so every send counts as accepted.
      return sent.add((PacketJsonTransfer) packet);
    }

    @Override
    public void close() {
    }
  }, new HandlerTimeoutManager(new Handler(Looper.getMainLooper())), new RestClient.Config() {
    @Override
    public int requestTimeout() {
      return 1000;
    }
  }, new RestClient.Callbacks() {
    @Override
    public void onConnected(RestClient c) {
    }

    @Override
    public void onDeviceLog(RestClient c, String levelStr, Date time, String timeStr, String msg) {
    }

    @Override
    public void onChangeNotification(RestClient c, String uri) {
    }

    @Override
    public void onClosed(RestClient c, StopReason reason) {
    }
  });

  private void record(Promise<String, RestRequestError, Void> promise) {
    promise.then(new ThenCallback<String>() {
      @Override
      public void then(String body) {
        outcomes.add(body);
      }
    }, new CatchCallback<RestRequestError>() {
      @Override
      public void capture(RestRequestError error) {
        outcomes.add(error.statusCode + " " + error.statusMessage);
      }

      @Override
      public RestRequestError exception(RuntimeException e) {
        throw e;
      }
    });
  }

  private void answer(int request, int code, String body) {
    // The reply copies the request's session id, which the client uses to match it to the right
    // pending promise.
    client.onPacket(new PacketJsonTransfer(sent.get(request).getSessionId(), code, sent.get(request).getUri(), body) {});
  }

  private void run(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void noAnswerWithinTheTimeoutRejects() {
    record(client.read_string("/slow"));
    // At 999 ms the request is still pending; the 1000th ms rejects it with TIMEOUT and the text
    // "Request timeout".
    run(999);
    assertEquals(0, outcomes.size());
    run(1);
    assertEquals("[TIMEOUT Request timeout]", outcomes.toString());
  }

  @Test
  public void anErrorAnswerRejectsWithTheDevicesCodeAndText() {
    record(client.read_string("/a"));
    record(client.read_string("/b"));
    run(0);
    // 43 rejects as FORBIDDEN with the device's text; 44 with an empty body falls back to the text
    // "Not found".
    answer(0, 43, "locked");
    answer(1, 44, "");
    assertEquals("[FORBIDDEN locked, NOT_FOUND Not found]", outcomes.toString());
  }

  @Test
  public void requestsInFlightGetTheirOwnAnswers() {
    record(client.read_string("/a"));
    record(client.read_string("/b"));
    run(0);
    // Answers in reverse order still reach their own promises, by session id.
    answer(1, 20, "b");
    answer(0, 20, "a");
    // Running past the 1000 ms timeout shows answered requests do not time out as well: outcomes
    // holds only the two bodies.
    run(2000);
    assertEquals("[b, a]", outcomes.toString());
  }
}

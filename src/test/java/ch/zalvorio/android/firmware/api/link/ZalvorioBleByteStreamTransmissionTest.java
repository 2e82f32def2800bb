/*
 * Robolectric tests of ZalvorioBleByteStreamTransmission with two links wired back to back: each
 * End posts its link's writes to the peer's receive() on the main Looper, can drop or duplicate
 * payload frames, and records link events. Advancing simulated time, the tests check reassembly,
 * resends, duplicate suppression, retry exhaustion, the queue limit, overload pauses and resync.
 */
package ch.zalvorio.android.firmware.api.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import ch.zalvorio.android.firmware.api.link.config.ZalvorioBleByteStreamTransmissionConfig;
import ch.zalvorio.android.util.HandlerTimeoutManager;
import ch.zalvorio.firmware.api.link.Packet;
import ch.zalvorio.firmware.api.link.PacketLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZalvorioBleByteStreamTransmissionTest {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * JUnit builds a new instance for each test, so a test that changes these fields does not
     * affect the others.
     */
    private final ZalvorioBleByteStreamTransmissionConfig config = new ZalvorioBleByteStreamTransmissionConfig();

    /** One end of a link; what it writes reaches the peer on the next turn of the main Looper. */
    private class End implements ZalvorioBleByteStreamTransmission.Callbacks {
        final ZalvorioBleByteStreamTransmission link = new ZalvorioBleByteStreamTransmission(config,
                new HandlerTimeoutManager(handler), this);
        End peer;
        final List<byte[]> writes = new ArrayList<byte[]>();
        final List<Packet> packets = new ArrayList<Packet>();
        boolean up;
        /**
         * Stays null until onLinkClosed, so assertNull means the link never closed.
         */
        Boolean failed;
        /** DATA frames with a payload still to drop, then to deliver twice */
        int drop;
        int repeat;

        @Override
        public void write(final byte[] bytes) {
            writes.add(bytes);
            // A payload frame has the marker and type 1 checked by frames() plus a nonzero byte 3;
            // only such frames are dropped or repeated.
            boolean data = bytes[0] == (byte) 0xA5 && bytes[1] == 1 && bytes[3] != 0;
            if (data && drop > 0) {
                drop--;
                return;
            }
            // repeat-- runs only when data is true and repeat > 0, so repeat 1 doubles the first
            // payload frame alone.
            int times = data && repeat > 0 && repeat-- > 0 ? 2 : 1;
            for (int i = 0; i < times; i++) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        peer.link.receive(bytes);
                    }
                });
            }
        }

        @Override
        public void onLinkUp() {
            up = true;
        }

        @Override
        public void onPacket(Packet packet) {
            packets.add(packet);
        }

        @Override
        public void onLinkClosed(boolean f) {
            failed = f;
        }

        /**
         * Counts writes with the frame marker and the given type byte; the tests read 1 as DATA
         * and 2 as acknowledgements.
         */
        int frames(int type) {
            int n = 0;
            for (byte[] w : writes) {
                n += w[0] == (byte) 0xA5 && w[1] == type ? 1 : 0;
            }
            return n;
        }
    }

    private End a;
    private End b;

    private void connect() {
        a = new End();
        b = new End();
        a.peer = b;
        b.peer = a;
        a.link.start();
        b.link.start();
        run(0);
        assertTrue(a.up && b.up);
    }

    private void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append((char) ('a' + sb.length() % 26));
        }
        return sb.toString();
    }

    @Test
    public void aPacketLongerThanMaxPayloadArrivesWhole() {
        connect();
        // Three payloads' worth of text cannot fit in one frame, yet b must get exactly one
        // packet.
        String message = text(3 * config.MAX_PAYLOAD);
        assertTrue(a.link.send(new PacketLog(PacketLog.LEVEL_DEBUG, message)));
        run(0);
        assertEquals(1, b.packets.size());
        assertEquals(message, ((PacketLog) b.packets.get(0)).getMessage());
    }

    @Test
    public void aLostFrameIsResentAndArrivesOnce() {
        connect();
        a.drop = 1;
        a.link.send(new PacketLog(PacketLog.LEVEL_DEBUG, "lost once"));
        // The resend is due exactly at ACKNOWLEDGE_TIMEOUT, so one millisecond earlier nothing has
        // arrived.
        run(config.ACKNOWLEDGE_TIMEOUT - 1);
        assertEquals(0, b.packets.size());
        run(1);
        assertEquals(1, b.packets.size());
        // Five more timeouts show the acknowledged frame is not sent again and the link stays
        // open.
        run(5 * config.ACKNOWLEDGE_TIMEOUT);
        assertEquals(1, b.packets.size());
        assertNull(a.failed);
    }

    @Test
    public void aRepeatedFrameIsAcknowledgedAgainButDeliveredOnce() {
        connect();
        int acks = b.frames(2);
        a.repeat = 1;
        a.link.send(new PacketLog(PacketLog.LEVEL_DEBUG, "twice"));
        run(0);
        assertEquals(acks + 2, b.frames(2));
        assertEquals(1, b.packets.size());
    }

    @Test
    public void exhaustedRetriesFailTheLink() {
        connect();
        a.drop = Integer.MAX_VALUE;
        a.link.send(new PacketLog(PacketLog.LEVEL_DEBUG, "never"));
        // After MAX_TRANSMIT_RETRIES timeouts the link is still open; the next timeout closes it
        // as failed, and send() then refuses.
        run((long) config.MAX_TRANSMIT_RETRIES * config.ACKNOWLEDGE_TIMEOUT);
        assertNull(a.failed);
        run(config.ACKNOWLEDGE_TIMEOUT);
        assertTrue(a.failed);
        assertFalse(a.link.send(new PacketLog(PacketLog.LEVEL_DEBUG, "closed")));
    }

    @Test
    public void theQueueLimitRefuses() {
        config.MAX_QUEUED_FRAMES = 3;
        config.MAX_PENDING_FRAMES = 1;
        connect();
        a.drop = Integer.MAX_VALUE;
        // one frame waits for its ACK, three wait in the queue, a fifth is refused
        assertTrue(a.link.send(new PacketLog(PacketLog.LEVEL_DEBUG, "sent")));
        // At twenty characters short of three payloads, this packet is expected to take all three
        // queue places.
        assertTrue(a.link.send(new PacketLog(PacketLog.LEVEL_DEBUG, text(3 * config.MAX_PAYLOAD - 20))));
        assertFalse(a.link.send(new PacketLog(PacketLog.LEVEL_DEBUG, "refused")));
    }

    @Test
    public void overloadPausesSending() {
        connect();
        b.link.requestPause();
        run(0);
        int data = a.frames(1);
        a.link.send(new PacketLog(PacketLog.LEVEL_DEBUG, "later"));
        // For OVERLOAD_PAUSE_DURATION - 1 ms a writes no DATA frame; the packet goes out and
        // arrives on the last millisecond.
        run(config.OVERLOAD_PAUSE_DURATION - 1);
        assertEquals(data, a.frames(1));
        run(1);
        assertEquals(1, b.packets.size());
    }

    @Test
    public void bytesBeforeSyncAreIgnored() {
        a = new End();
        a.peer = new End();
        a.peer.peer = a;
        a.link.start();
        // The Looper is not advanced, so a's peer never sees this; the second write is taken as
        // the start frame.
        byte[] startFrame = a.writes.get(1);
        b = new End();
        // Before any sync run, b ignores the frame and writes nothing.
        b.link.receive(startFrame);
        assertEquals(0, b.writes.size());
        b.link.receive(new byte[config.SYNC_LENGTH]);
        b.link.receive(startFrame);
        // After SYNC_LENGTH zero bytes, the same frame gets one type-2 reply.
        assertEquals(1, b.frames(2));
    }
}

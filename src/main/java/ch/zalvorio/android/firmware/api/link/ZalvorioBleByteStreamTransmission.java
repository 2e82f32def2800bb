package ch.zalvorio.android.firmware.api.link;

import android.os.SystemClock;

import ch.zalvorio.android.firmware.api.link.config.ZalvorioBleByteStreamTransmissionConfig;
import ch.zalvorio.android.util.TimeoutManager;
import ch.zalvorio.firmware.api.link.Packet;
import ch.zalvorio.log.Log;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

/**
 * Carries packets both ways over a byte stream (a BLE characteristic pair), with acknowledgements
 * and resends. Both ends run this class. It is not thread-safe: feed it from one thread, the one
 * that runs its TimeoutManager.
 *
 * <pre>
 * Frame: 0xA5, type, seq, payload length (at most MAX_PAYLOAD), payload, CRC-16 (CCITT: polynomial
 *        0x1021, start 0xFFFF, high byte first) over type to payload. A frame is at most
 *        MAX_PAYLOAD + 6 bytes, shorter than SYNC_LENGTH.
 * Types: DATA (1): packet bytes; ACK (2): acknowledges frame seq and every frame sent before it;
 *        OVERLOAD (3): the peer asks for a pause of OVERLOAD_PAUSE_DURATION ms in DATA frames.
 * Sync:  before its first frame and before each resend a sender writes SYNC_THRESHOLD zero bytes.
 *        A receiver is in sync after SYNC_LENGTH zero bytes in a row and drops all it reads before.
 *        A bad CRC, an unknown type or a length over MAX_PAYLOAD puts it out of sync again.
 * Send:  a packet's wire form is cut into DATA frames of at most MAX_PAYLOAD bytes; a packet that
 *        would make more than MAX_QUEUED_FRAMES frames wait is refused. At most MAX_PENDING_FRAMES
 *        frames and MAX_PENDING_BYTES payload bytes wait for their ACK; seq counts modulo 256.
 *        When the oldest has waited ACKNOWLEDGE_TIMEOUT ms, all unacknowledged frames go again, in
 *        order, after a sync run; after MAX_TRANSMIT_RETRIES resends without an ACK the link fails.
 * Receive: DATA with the expected seq is acknowledged and its bytes go to packet reassembly; a seq
 *        among the last SEQ_NUM_HISTORY_LENGTH received is acknowledged again and dropped; any
 *        other is dropped unanswered.
 * Start: a sync run and an empty DATA frame; its ACK means the peer is there and the link is up.
 * </pre>
 */
public class ZalvorioBleByteStreamTransmission {

    public interface Callbacks {
        /** bytes for the peer, in order */
        void write(byte[] bytes);

        void onLinkUp();

        void onPacket(Packet packet);

        /** once, after close() or a failure */
        void onLinkClosed(boolean failed);
    }

    private static final int START = 0xA5;
    private static final int DATA = 1;
    private static final int ACK = 2;
    private static final int OVERLOAD = 3;
    private static final byte[] EMPTY = new byte[0];

    private static class Frame {
        final int seq;
        final byte[] payload;
        long sentAt;

        Frame(int seq, byte[] payload) {
            this.seq = seq;
            this.payload = payload;
        }
    }

    private final ZalvorioBleByteStreamTransmissionConfig config;
    private final TimeoutManager timeouts;
    private final Callbacks callbacks;

    private final LinkedList<byte[]> queue = new LinkedList<byte[]>();
    private final LinkedList<Frame> pending = new LinkedList<Frame>();
    private int pendingBytes = 0;
    private int nextSeq = 0;
    private int retries = 0;
    private Object ackTimer = null;
    private Object overloadTimer = null;
    private boolean up = false;
    private boolean closed = false;

    private boolean inSync = false;
    private int zeroRun = 0;
    private final byte[] frame;
    private int frameLength = 0;
    private int expectedSeq = 0;
    private final LinkedList<Integer> history = new LinkedList<Integer>();
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

    public ZalvorioBleByteStreamTransmission(ZalvorioBleByteStreamTransmissionConfig config,
            TimeoutManager timeouts, Callbacks callbacks) {
        this.config = config;
        this.timeouts = timeouts;
        this.callbacks = callbacks;
        this.frame = new byte[config.MAX_PAYLOAD + 6];
    }

    public void start() {
        writeSync();
        queue.add(EMPTY);
        pump();
    }

    /**
     * @return false when the link is closed or the packet would overfill the queue
     */
    public boolean send(Packet packet) {
        byte[] bytes = packet.toBytes();
        int frames = (bytes.length + config.MAX_PAYLOAD - 1) / config.MAX_PAYLOAD;
        if (closed || queue.size() + frames > config.MAX_QUEUED_FRAMES) {
            return false;
        }
        for (int i = 0; i < bytes.length; i += config.MAX_PAYLOAD) {
            byte[] part = new byte[Math.min(config.MAX_PAYLOAD, bytes.length - i)];
            System.arraycopy(bytes, i, part, 0, part.length);
            queue.add(part);
        }
        pump();
        return true;
    }

    /**
     * Asks the peer to hold back its DATA frames for its OVERLOAD_PAUSE_DURATION.
     */
    public void requestPause() {
        writeFrame(OVERLOAD, 0, EMPTY);
    }

    public void close() {
        finish(false);
    }

    public void receive(byte[] bytes) {
        for (int i = 0; i < bytes.length && !closed; i++) {
            receiveByte(bytes[i] & 0xFF);
        }
    }

    private void finish(boolean failed) {
        if (closed) {
            return;
        }
        closed = true;
        timeouts.removeTimeout(ackTimer);
        timeouts.removeTimeout(overloadTimer);
        queue.clear();
        pending.clear();
        callbacks.onLinkClosed(failed);
    }

    private void pump() {
        while (!closed && overloadTimer == null && !queue.isEmpty()
                && pending.size() < config.MAX_PENDING_FRAMES
                && pendingBytes + queue.peek().length <= config.MAX_PENDING_BYTES) {
            Frame f = new Frame(nextSeq, queue.poll());
            nextSeq = (nextSeq + 1) & 0xFF;
            pending.add(f);
            pendingBytes += f.payload.length;
            f.sentAt = SystemClock.uptimeMillis();
            writeFrame(DATA, f.seq, f.payload);
        }
        if (!closed && ackTimer == null && overloadTimer == null && !pending.isEmpty()) {
            long due = pending.peek().sentAt + config.ACKNOWLEDGE_TIMEOUT;
            ackTimer = timeouts.addTimeout(Math.max(0, due - SystemClock.uptimeMillis()), false, new Runnable() {
                @Override
                public void run() {
                    ackTimer = null;
                    resend();
                }
            });
        }
    }

    private void resend() {
        if (retries >= config.MAX_TRANSMIT_RETRIES) {
            Log.d("no ACK after " + retries + " resends, link failed");
            finish(true);
            return;
        }
        retries++;
        writeSync();
        for (Frame f : pending) {
            f.sentAt = SystemClock.uptimeMillis();
            writeFrame(DATA, f.seq, f.payload);
        }
        pump();
    }

    private void onAck(int seq) {
        int acked = -1;
        for (int i = 0; i < pending.size(); i++) {
            if (pending.get(i).seq == seq) {
                acked = i;
            }
        }
        if (acked < 0) {
            return;
        }
        for (int i = 0; i <= acked; i++) {
            pendingBytes -= pending.removeFirst().payload.length;
        }
        retries = 0;
        timeouts.removeTimeout(ackTimer);
        ackTimer = null;
        if (!up) {
            up = true;
            callbacks.onLinkUp();
        }
        pump();
    }

    private void onOverload() {
        timeouts.removeTimeout(ackTimer);
        ackTimer = null;
        timeouts.removeTimeout(overloadTimer);
        overloadTimer = timeouts.addTimeout(config.OVERLOAD_PAUSE_DURATION, false, new Runnable() {
            @Override
            public void run() {
                overloadTimer = null;
                pump();
            }
        });
    }

    private void onData(int seq, int offset, int length) {
        if (seq == expectedSeq) {
            writeFrame(ACK, seq, EMPTY);
            expectedSeq = (seq + 1) & 0xFF;
            history.add(seq);
            if (history.size() > config.SEQ_NUM_HISTORY_LENGTH) {
                history.removeFirst();
            }
            reassemble(frame, offset, length);
        } else if (history.contains(seq)) {
            writeFrame(ACK, seq, EMPTY);
        }
    }

    /**
     * Hands on each whole packet, known by the length in its own header.
     */
    private void reassemble(byte[] bytes, int offset, int count) {
        incoming.write(bytes, offset, count);
        byte[] all = incoming.toByteArray();
        int used = 0;
        while (!closed && all.length - used >= Packet.HEADER_SIZE) {
            int size = Packet.HEADER_SIZE + (((all[used + 1] & 0xFF) << 8) | (all[used + 2] & 0xFF));
            if (all.length - used < size) {
                break;
            }
            Packet packet = Packet.parse(all, used, size);
            used += size;
            if (packet != null) {
                callbacks.onPacket(packet);
            } else {
                Log.d("dropping a packet of type " + (all[used - size] & 0xFF));
            }
        }
        incoming.reset();
        incoming.write(all, used, all.length - used);
    }

    private void receiveByte(int b) {
        if (!inSync) {
            zeroRun = (b == 0) ? zeroRun + 1 : 0;
            if (zeroRun >= config.SYNC_LENGTH) {
                inSync = true;
                frameLength = 0;
            }
            return;
        }
        if (frameLength == 0 && b == 0) {
            // the rest of a sync run
            return;
        }
        if (frameLength == 0 && b != START) {
            loseSync();
            return;
        }
        frame[frameLength++] = (byte) b;
        if (frameLength < 4) {
            return;
        }
        int type = frame[1] & 0xFF;
        int length = frame[3] & 0xFF;
        if ((type != DATA && type != ACK && type != OVERLOAD) || length > config.MAX_PAYLOAD) {
            loseSync();
            return;
        }
        if (frameLength < length + 6) {
            return;
        }
        frameLength = 0;
        int crc = ((frame[length + 4] & 0xFF) << 8) | (frame[length + 5] & 0xFF);
        if (crc != crc16(frame, 1, length + 3)) {
            loseSync();
            return;
        }
        int seq = frame[2] & 0xFF;
        if (type == ACK) {
            onAck(seq);
        } else if (type == OVERLOAD) {
            onOverload();
        } else {
            onData(seq, 4, length);
        }
    }

    private void loseSync() {
        Log.d("out of sync");
        inSync = false;
        zeroRun = 0;
        frameLength = 0;
    }

    private void writeSync() {
        callbacks.write(new byte[config.SYNC_THRESHOLD]);
    }

    private void writeFrame(int type, int seq, byte[] payload) {
        byte[] f = new byte[payload.length + 6];
        f[0] = (byte) START;
        f[1] = (byte) type;
        f[2] = (byte) seq;
        f[3] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 4, payload.length);
        int crc = crc16(f, 1, payload.length + 3);
        f[payload.length + 4] = (byte) (crc >> 8);
        f[payload.length + 5] = (byte) crc;
        callbacks.write(f);
    }

    private static int crc16(byte[] bytes, int offset, int count) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + count; i++) {
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}

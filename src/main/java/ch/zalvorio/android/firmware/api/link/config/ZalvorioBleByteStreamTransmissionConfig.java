package ch.zalvorio.android.firmware.api.link.config;

/**
 * Settings of ZalvorioBleByteStreamTransmission; times in milliseconds. The defaults pass the
 * plug-in's checks.
 */
public class ZalvorioBleByteStreamTransmissionConfig {
    /** frames that may wait to be sent */
    public int MAX_QUEUED_FRAMES = 64;
    /** payload bytes sent and not yet acknowledged */
    public int MAX_PENDING_BYTES = 1024;
    /** frames sent and not yet acknowledged */
    public int MAX_PENDING_FRAMES = 8;
    /** resends of unacknowledged frames before the link fails */
    public int MAX_TRANSMIT_RETRIES = 5;
    public int ACKNOWLEDGE_TIMEOUT = 500;
    /** payload bytes in one frame */
    public int MAX_PAYLOAD = 128;
    /** zero bytes in a row that put a receiver in sync; longer than any frame */
    public int SYNC_LENGTH = 140;
    /** zero bytes a sender writes to sync the receiver, at least SYNC_LENGTH */
    public int SYNC_THRESHOLD = 160;
    public int OVERLOAD_PAUSE_DURATION = 1000;
    /** received sequence numbers remembered to spot repeated frames */
    public int SEQ_NUM_HISTORY_LENGTH = MAX_PENDING_FRAMES;
}

/*
 * Encodes and decodes a timestamped log line: a level byte, a four-byte field written as zero and
 * skipped on read, whole seconds, a one-byte fraction of a second in 1/256 steps, and a
 * zero-terminated UTF-8 message. A shared UTC formatter renders the time as hours down to
 * milliseconds, and each use of it is wrapped in a lock on the formatter because SimpleDateFormat
 * keeps mutable state.
 */
package ch.zalvorio.firmware.api.link;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PacketLog extends Packet {

  public static final int LEVEL_DEBUG = 18;
  public static final int LEVEL_ERROR = 1;
  public static final int LEVEL_FATAL = 0;
  public static final int LEVEL_MESSAGE = 16;
  public static final int LEVEL_TIME = 32;
  public static final int LEVEL_VERBOSE = 17;
  public static final int LEVEL_WARNING = 2;
  private static final SimpleDateFormat SDF = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);

  static {
    SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  private int level = 0;
  private long time = 0L;
  private int ms = 0;
  private String message = null;

  public String getLevelString() {
    switch (level) {
      case LEVEL_FATAL:
        return "FATAL";
      case LEVEL_ERROR:
        return "ERROR";
      case LEVEL_WARNING:
        return "WARNING";
      case LEVEL_TIME:
        return "TIME";
      case LEVEL_MESSAGE:
        return "MESSAGE";
      case LEVEL_VERBOSE:
        return "VERBOSE";
      case LEVEL_DEBUG:
        return "DEBUG";
      default:
        return "INVALID";
    }
  }

  public PacketLog() {
    super(80);
  }

  public PacketLog(int level, String message, long ms) {
    super(80);
    this.level = level;
    this.message = message;
    // Epoch milliseconds are split into whole seconds and a 0 to 999 remainder; 1500 gives time 1
    // and ms 500.
    time = ms / 1000;
    this.ms = (int) (ms % 1000);
  }

  public PacketLog(int level, String message) {
    this(level, message, System.currentTimeMillis());
  }

  public Date getTime() {
    return new Date(time * 1000 + ms);
  }

  public String getTimeString() {
    synchronized (SDF) {
      return SDF.format(getTime());
    }
  }

  public String getMessage() {
    return (message == null) ? "" : message;
  }

  @Override
  public String toString() {
    Date t = getTime();
    synchronized (SDF) {
      return SDF.format(t) + " " + getLevelString() + ": " + message;
    }
  }

  @Override
  protected int getPayloadSize() { return 10 + message.getBytes(Charset.forName("UTF-8")).length + 1; }

  @Override
  protected void payloadToBuffer(ByteBuffer buffer) {
    buffer.put((byte) level);
    buffer.putInt(0);
    buffer.putInt((int) time);
    // milliseconds scaled to 1/256 s
    buffer.put((byte) (ms * 33555L >> 16 >> 1));
    buffer.put(message.getBytes(Charset.forName("UTF-8")));
    buffer.put((byte) 0);
  }

  @Override
  protected boolean parseBuffer(int length, ByteBuffer buffer) {
    // The length counts the 10 header bytes plus the message and its terminator, so at least 11
    // bytes are needed; the last message byte is dropped as the terminator without being checked.
    if (length < 11 || length > buffer.remaining()) {
      return false;
    }
    byte[] utf8msg = new byte[length - 10];
    level = buffer.get();
    buffer.getInt();
    time = buffer.getInt();
    // Reverses the 1/256 scaling with truncation: 128 gives 500 ms and 255 gives 996 ms, so up to
    // a few milliseconds of the sent value are lost.
    ms = (buffer.get() & 0xFF) * 1000 / 256;
    buffer.get(utf8msg);
    message = new String(utf8msg, 0, utf8msg.length - 1, Charset.forName("UTF-8"));
    return true;
  }


}

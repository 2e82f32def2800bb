package ch.zalvorio.firmware.api.link;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A packet on the link. Wire form: type byte, 16-bit payload length (big-endian), payload.
 */
public abstract class Packet {
  public static final int HEADER_SIZE = 3;

  private final int type;

  protected Packet(int type) {
    this.type = type;
  }

  protected abstract int getPayloadSize();

  protected abstract void payloadToBuffer(ByteBuffer buffer);

  /**
   * Reads length payload bytes; false when they don't form a valid packet of this type.
   */
  protected abstract boolean parseBuffer(int length, ByteBuffer buffer);

  public byte[] toBytes() {
    int size = getPayloadSize();
    ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + size);
    buffer.put((byte) type);
    buffer.putShort((short) size);
    payloadToBuffer(buffer);
    return buffer.array();
  }

  /**
   * Builds the packet whose wire form starts at offset; null for an unknown type, too few bytes or
   * a payload that the type refuses.
   */
  public static Packet parse(byte[] bytes, int offset, int count) {
    if (count < HEADER_SIZE) {
      return null;
    }
    int length = ((bytes[offset + 1] & 0xFF) << 8) | (bytes[offset + 2] & 0xFF);
    if (count < HEADER_SIZE + length) {
      return null;
    }
    Packet packet;
    switch (bytes[offset] & 0xFF) {
      case 50:
        packet = new PacketJsonTransfer();
        break;
      case 80:
        packet = new PacketLog();
        break;
      default:
        return null;
    }
    try {
      ByteBuffer payload = ByteBuffer.wrap(bytes, offset + HEADER_SIZE, length).slice();
      return packet.parseBuffer(length, payload) ? packet : null;
    } catch (BufferUnderflowException e) {
      return null;
    }
  }
}

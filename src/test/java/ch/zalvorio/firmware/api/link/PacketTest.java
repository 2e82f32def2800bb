/*
 * Checks Packet's wire form: toBytes followed by Packet.parse gives back a packet of the same
 * subclass and field values, and parse gives null for an unknown type or a payload it refuses.
 */
package ch.zalvorio.firmware.api.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PacketTest {
  private static Packet roundTrip(Packet p) {
    byte[] bytes = p.toBytes();
    return Packet.parse(bytes, 0, bytes.length);
  }

  @Test
  public void eachTypeRoundTripsThroughItsWireForm() {
    // A session id of 40000 and a non-ASCII character in the body have to survive the round trip;
    // a put has method 3.
    PacketJsonTransfer put = (PacketJsonTransfer) roundTrip(PacketJsonTransfer.newPutInstance(40000, "/a", "{\"x\":\"ü\"}"));
    assertEquals(3, put.getMethod());
    assertEquals(40000, put.getSessionId());
    assertEquals("/a", put.getUri());
    assertEquals("{\"x\":\"ü\"}", put.getBody());

    PacketLog log = (PacketLog) roundTrip(new PacketLog(PacketLog.LEVEL_WARNING, "hot", 1234000L));
    assertEquals("WARNING", log.getLevelString());
    assertEquals("hot", log.getMessage());
    assertEquals(1234000L, log.getTime().getTime());
  }

  @Test
  public void unknownTypesAndRefusedPayloadsParseToNull() {
    // 99 is no known packet type.
    assertNull(Packet.parse(new byte[] {99, 0, 0}, 0, 3));
    // a json transfer whose uri lacks its terminating zero
    byte[] bytes = PacketJsonTransfer.newGetInstance(1, "/a").toBytes();
    bytes[3 + 4 + 2] = 'x';
    assertNull(Packet.parse(bytes, 0, bytes.length));
    // a log shorter than its header
    assertNull(Packet.parse(new byte[] {80, 0, 2, 1, 0}, 0, 5));
  }
}

/*
 * Encodes and decodes a link packet that carries a JSON-style request or reply: a one-byte method
 * code, a 16-bit session id, a URI and a body, each string written as UTF-8 followed by a zero
 * byte. Static factories build requests with codes 1 to 4, while the no-argument constructor
 * leaves an empty instance for parseBuffer to fill from received bytes. The isUpdate, isAnswer and
 * isError checks and both string forms all read the same method code, and getPayloadSize must
 * agree byte for byte with what payloadToBuffer writes.
 */
package ch.zalvorio.firmware.api.link;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class PacketJsonTransfer extends Packet {

  private static final String TAG = "PacketJsonTransfer";
  private static final Charset UTF8 = Charset.forName("UTF-8");

  /**
   * The HTTP-like method, defines if the operation is successful
   */
  private int method = 0x00;

  /**
   * Sent as a 16-bit value and read back unsigned, so ids above 65535 lose their high bits on the
   * wire.
   */
  private int session_id = 0x00;

  /**
   * The URI to identify the resource
   */
  private String uri = "";
  /**
   * The body of the message
   */
  private String body = "";

  public PacketJsonTransfer() {
    super(50);
  }

  protected PacketJsonTransfer(int session_id, int method, String uri, String body) {
    super(50);
    this.method = method;
    this.session_id = session_id;
    this.uri = uri;
    this.body = body;
  }

  /**
   * Requests without a body send the JSON object "{}" rather than an empty string.
   */
  public static PacketJsonTransfer newGetInstance(int session_id, String uri) {
    return newGetInstance(session_id, uri, "{}");
  }

  public static PacketJsonTransfer newGetInstance(int session_id, String uri, String body) {
    return new PacketJsonTransfer(session_id, 1, uri, body);
  }

  public static PacketJsonTransfer newPostInstance(int session_id, String uri, String body) {
    return new PacketJsonTransfer(session_id, 2, uri, body);
  }

  public static PacketJsonTransfer newPutInstance(int session_id, String uri, String body) {
    return new PacketJsonTransfer(session_id, 3, uri, body);
  }

  public static PacketJsonTransfer newDeleteInstance(int session_id, String uri) {
    return newDeleteInstance(session_id, uri, "{}");
  }

  public static PacketJsonTransfer newDeleteInstance(int session_id, String uri, String body) {
    return new PacketJsonTransfer(session_id, 4, uri, body);
  }

  public boolean isUpdate() { return method == 29; }

  /**
   * Every code other than INVALID (0), the request codes 1 to 4 and UPDATE (29) counts as an
   * answer, so the error codes 40 and above are answers too.
   */
  public boolean isAnswer() {
    return method != 0 && method != 1 && method != 2 &&
        method != 3 && method != 4 && method != 29;
  }

  /**
   * Unlike isAnswer, code 0 counts as an error here; only the request codes, UPDATE and the
   * success answers 20 to 22 are excluded.
   */
  public boolean isError() {
    return method != 1 && method != 2 && method != 3 && method != 4 &&
        method != 20 && method != 21 && method != 22 && method != 29;
  }

  public String getUri() { return uri; }

  public String getBody() { return body; }

  public int getMethod() { return method; }

  public int getSessionId() { return session_id; }

  public String getMethodAsString() {
    switch (getMethod()) {
      case 0:
        return "INVALID";
      case 1:
        return "GET";
      case 2:
        return "POST";
      case 3:
        return "PUT";
      case 4:
        return "DELETE";
      case 29:
        return "UPDATE";
      case 20:
        return "OK";
      case 21:
        return "CREATED";
      case 22:
        return "ACCEPTED";
      case 41:
        return "UNAUTH";
      case 40:
        return "BADREQ";
      case 43:
        return "FORBID";
      case 44:
        return "NOTFND";
      case 50:
        return "INTERR";
      case 51:
        return "NOTIMP";
      case 53:
        return "NOTRDY";
      default:
        return "invalid";
    }
  }

  @Override
  public String toString() {
    switch (method) {
      case 0:
        return "INVALID";
      case 1:
        return "GET  " + uri;
      case 2:
        return "POST " + uri;
      case 3:
        return "PUT  " + uri;
      case 4:
        return "DEL  " + uri;
      case 29:
        return "UPD  " + uri;
      case 20:
        return "OK   " + uri;
      case 21:
        return "CRT  " + uri;
      case 22:
        return "ACC  " + uri;
      case 41:
        return "UNAUTH " + uri;
      case 40:
        return "BADREQ " + uri;
      case 43:
        return "FORBID " + uri;
      case 44:
        return "NOTFND " + uri;
      case 50:
        return "INTERR " + uri;
      case 51:
        return "NOTIMP " + uri;
      case 53:
        return "NOTRDY " + uri;
      default:
        return "invalid";
    }
  }

  @Override
  protected int getPayloadSize() {
    // Four header bytes (method, two session bytes, URI length) plus each string's UTF-8 bytes and
    // its zero terminator; uri "/a" with body "{}" gives 4 + 3 + 3 = 10.
    return 4 + (uri.getBytes(UTF8).length + 1) + (body.getBytes(UTF8).length + 1);
  }

  @Override
  protected void payloadToBuffer(ByteBuffer buffer) {
    buffer.put((byte) method);
    buffer.putShort((short) session_id);
    // The length byte counts the URI terminator, so the URI must be at most 254 UTF-8 bytes to fit
    // in one byte; "/a" is sent as 3.
    int uriLength = uri.getBytes(UTF8).length + 1;
    buffer.put((byte) uriLength);
    buffer.put(uri.getBytes(UTF8));
    buffer.put((byte) 0);
    buffer.put(body.getBytes(UTF8));
    buffer.put((byte) 0);
  }

  @Override
  protected boolean parseBuffer(int length, ByteBuffer buffer) {
    method = buffer.get();
    session_id = buffer.getShort() & 0xFFFF;
    // Masked to 0 to 255 so a long URI length is not read as negative.
    int uriLength = buffer.get() & 0xFF;
    // The body takes whatever follows the 4 header bytes and the URI; length 9 with uriLength 2
    // gives bodyLength 3.
    int bodyLength = length - uriLength - 4;
    // Both parts need at least their terminator byte, and together they must fit in what remains
    // of the buffer, before any string bytes are read.
    if (uriLength < 1 || bodyLength < 1 || uriLength + bodyLength > buffer.remaining()) {
      return false;
    }
    byte[] utf8uri = new byte[uriLength];
    byte[] utf8body = new byte[bodyLength];
    buffer.get(utf8uri);
    buffer.get(utf8body);
    // Each string must end in its zero byte; that terminator is then left out when decoding.
    if (utf8uri[uriLength - 1] != 0) {
      return false;
    }
    if (utf8body[bodyLength - 1] != 0) {
      return false;
    }
    uri = new String(utf8uri, 0, uriLength - 1, UTF8);
    body = new String(utf8body, 0, bodyLength - 1, UTF8);
    return true;
  }
}

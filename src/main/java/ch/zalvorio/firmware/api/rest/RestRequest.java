package ch.zalvorio.firmware.api.rest;

import ch.zalvorio.firmware.api.link.PacketJsonTransfer;
import ch.zalvorio.promise.Deferred;
import ch.zalvorio.util.Function;

/**
 * A request in flight, known by its session id until its answer or its timeout.
 */
public class RestRequest<R> {

  /**
   * The answer codes of PacketJsonTransfer, and TIMEOUT when no answer came.
   */
  public enum StatusCode {
    OK(20, "OK"),
    CREATED(21, "Created"),
    ACCEPTED(22, "Accepted"),
    BAD_REQUEST(40, "Bad request"),
    UNAUTHORIZED(41, "Unauthorized"),
    FORBIDDEN(43, "Forbidden"),
    NOT_FOUND(44, "Not found"),
    INTERNAL_ERROR(50, "Internal error"),
    NOT_IMPLEMENTED(51, "Not implemented"),
    NOT_READY(53, "Not ready"),
    TIMEOUT(408, "Request timeout");

    private final int code;
    private final String message;

    StatusCode(int code, String message) {
      this.code = code;
      this.message = message;
    }

    public int getCode() { return code; }

    public String getMessage() { return message; }

    /** An unknown code counts as INTERNAL_ERROR. */
    static StatusCode fromCode(int code) {
      for (StatusCode c : values()) {
        if (c.code == code) {
          return c;
        }
      }
      return INTERNAL_ERROR;
    }
  }

  final int sessionId;
  private final Deferred<R, RestRequestError, Void> deferred;
  private final Function<PacketJsonTransfer, R> result;
  Object timeout;

  RestRequest(int sessionId, Deferred<R, RestRequestError, Void> deferred,
      Function<PacketJsonTransfer, R> result) {
    this.sessionId = sessionId;
    this.deferred = deferred;
    this.result = result;
  }

  /**
   * An error answer rejects with its code and body, or the code's message where the body is empty.
   */
  void answer(PacketJsonTransfer answer) {
    if (answer.isError()) {
      StatusCode code = StatusCode.fromCode(answer.getMethod());
      fail(code, answer.getBody().isEmpty() ? code.getMessage() : answer.getBody());
    } else {
      deferred.resolve(result.apply(answer));
    }
  }

  void fail(StatusCode code, String message) {
    deferred.reject(new RestRequestError(code, message));
  }
}

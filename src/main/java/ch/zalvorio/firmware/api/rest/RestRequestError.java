package ch.zalvorio.firmware.api.rest;

/**
 * Why a request failed: the device's answer code and text, or the client's own code.
 */
public class RestRequestError {
  public final RestRequest.StatusCode statusCode;
  public final String statusMessage;

  public RestRequestError(RestRequest.StatusCode statusCode, String statusMessage) {
    this.statusCode = statusCode;
    this.statusMessage = statusMessage;
  }
}

/*
 * Wraps one scan ErrorCode; toString returns just the code's name.
 */
package ch.zalvorio.firmware.api.ble;

/**
 * Why a BLE scan failed.
 */
public class BleError {
  public enum ErrorCode {
    NO_BLE, BLE_OFF, NO_COARSE_LOCATION_PERM, ALREADY_STARTED, INTERNAL_ERROR
  }

  public final ErrorCode code;

  public BleError(ErrorCode code) {
    this.code = code;
  }

  @Override
  public String toString() {
    return code.toString();
  }
}

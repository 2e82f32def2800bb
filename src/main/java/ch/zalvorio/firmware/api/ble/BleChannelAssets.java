package ch.zalvorio.firmware.api.ble;

import ch.zalvorio.firmware.api.rest.RestClient;

/**
 * What a connected BLE channel hands its caller.
 */
public class BleChannelAssets {
  public final RestClient restClient;

  public BleChannelAssets(RestClient restClient) {
    this.restClient = restClient;
  }
}

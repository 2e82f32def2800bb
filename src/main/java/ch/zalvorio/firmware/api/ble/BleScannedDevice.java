package ch.zalvorio.firmware.api.ble;

import java.util.List;

/**
 * A device seen by a scan: its address, its name (null when none was advertised) and the service
 * UUIDs it advertised.
 */
public class BleScannedDevice {
  public final String address;
  public final String name;
  public final List<String> services;

  public BleScannedDevice(String address, String name, List<String> services) {
    this.address = address;
    this.name = name;
    this.services = services;
  }

  /**
   * True for a null or empty filter, else when the device advertises one of its UUIDs, compared
   * without regard to case.
   */
  public boolean filter(List<String> serviceFilter) {
    if (serviceFilter == null || serviceFilter.isEmpty()) {
      return true;
    }
    for (String wanted : serviceFilter) {
      for (String service : services) {
        if (service.equalsIgnoreCase(wanted)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return address + " " + name + " " + services;
  }
}

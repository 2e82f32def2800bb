package ch.zalvorio.firmware.api.ble;

import android.bluetooth.BluetoothGatt;

/**
 * The connection priorities a channel may ask for, mapped onto BluetoothGatt's.
 */
public final class BleConnectionPriorityManager {
  public enum ConnectionPriority {
    LOW_POWER(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER),
    BALANCED(BluetoothGatt.CONNECTION_PRIORITY_BALANCED),
    HIGH(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

    public final int gattPriority;

    ConnectionPriority(int gattPriority) {
      this.gattPriority = gattPriority;
    }
  }

  private BleConnectionPriorityManager() {
  }
}

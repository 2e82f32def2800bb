/*
 * Holds why BleByteStreamChannel.connect rejected: a Reason plus a readable message.
 */
package ch.zalvorio.android.firmware.api.channels;

/**
 * Why a connect failed.
 */
public class ConnectFailInfo {
    /**
     * NO_BLE, BLE_OFF and INVALID_ARGUMENT come from the checks before connecting, the others from
     * the GATT steps.
     */
    public enum Reason {
        NO_BLE, BLE_OFF, INVALID_ARGUMENT, CONNECT_FAILED, SERVICE_NOT_FOUND
    }

    public final Reason reason;
    public final String reasonMessage;

    public ConnectFailInfo(Reason reason, String reasonMessage) {
        this.reason = reason;
        this.reasonMessage = reasonMessage;
    }

    /** "[REASON]: message" */
    @Override
    public String toString() {
        return "[" + reason + "]: " + reasonMessage;
    }
}

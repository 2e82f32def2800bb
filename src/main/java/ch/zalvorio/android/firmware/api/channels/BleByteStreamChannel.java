/*
 * Opens a BLE GATT connection to a device and turns its write and notify characteristics into a
 * byte stream for a ZalvorioBleByteStreamTransmission and a RestClient. connect checks the adapter
 * and address, then open starts connectGatt, and every GATT callback is posted to the main-Looper
 * handler, so all steps and the timeouts run on one thread. The steps follow in order: connected,
 * priority requested and services discovered, both characteristics found, notifications enabled
 * through the client config descriptor, then link and client are built, the promise resolves and
 * the link starts. Outgoing bytes are cut into 20-byte chunks and queued, and each
 * characteristic-write callback sends the next one. When the link closes, onLinkClosed shuts the
 * GATT once, guarded by gattClosed, and tells the client.
 */
package ch.zalvorio.android.firmware.api.channels;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ch.zalvorio.android.firmware.api.link.ZalvorioBleByteStreamTransmission;
import ch.zalvorio.android.firmware.api.link.config.ZalvorioBleByteStreamTransmissionConfig;
import ch.zalvorio.android.promise.AndroidPromise;
import ch.zalvorio.android.util.HandlerTimeoutManager;
import ch.zalvorio.firmware.api.ble.BleChannelAssets;
import ch.zalvorio.firmware.api.ble.BleConnectionPriorityManager.ConnectionPriority;
import ch.zalvorio.firmware.api.link.Packet;
import ch.zalvorio.firmware.api.rest.RestClient;
import ch.zalvorio.log.Log;
import ch.zalvorio.promise.Deferred;
import ch.zalvorio.promise.StartCallback;

import java.util.LinkedList;
import java.util.UUID;

/**
 * A byte stream to a device over BLE GATT: the app writes to WRITE_CHARACTERISTIC_UUID and the
 * device notifies on NOTIFY_CHARACTERISTIC_UUID, both in the service SERVICE_UUID. A
 * ZalvorioBleByteStreamTransmission runs over the stream, and a RestClient over that.
 *
 * GATT callbacks come on Binder threads; they are posted to one Handler on the main Looper, which
 * also runs the timeouts of the link and the client.
 */
public class BleByteStreamChannel implements ZalvorioBleByteStreamTransmission.Callbacks, RestClient.Transport {
    public static final UUID SERVICE_UUID = UUID.fromString("7a6c0001-8f3e-4c2a-9d1b-5e2f0a3c4b10");
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("7a6c0002-8f3e-4c2a-9d1b-5e2f0a3c4b10");
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("7a6c0003-8f3e-4c2a-9d1b-5e2f0a3c4b10");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the device send notifications.
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** bytes in one characteristic write */
    private static final int MAX_WRITE = 20;

    private final String name;
    private final String address;
    private final ConnectionPriority priority;
    private final ZalvorioBleByteStreamTransmissionConfig config;
    private final RestClient.Config restConfig;
    private final RestClient.Callbacks callbacks;
    /**
     * Resolved in notificationsEnabled and rejected through fail.
     */
    private final Deferred<BleChannelAssets, ConnectFailInfo, Void> deferred;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HandlerTimeoutManager timeouts = new HandlerTimeoutManager(handler);

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Chunks of at most MAX_WRITE bytes waiting for the stack; cleared by closeGatt.
     */
    private final LinkedList<byte[]> writes = new LinkedList<byte[]>();
    /**
     * True while a chunk has been handed to the stack and its onCharacteristicWrite has not yet
     * run.
     */
    private boolean writing = false;
    /**
     * Set once by closeGatt; after it, state changes and writes are ignored.
     */
    private boolean gattClosed = false;
    /**
     * Null until notifications are on, which lets connectionStateChanged tell a failed connect
     * from a later disconnect.
     */
    private ZalvorioBleByteStreamTransmission link;
    private RestClient client;

    /**
     * Resolves once notifications are on; the link starts then, and callbacks.onConnected()
     * follows when the device answers. A disconnection before that rejects.
     */
    public static AndroidPromise<BleChannelAssets, ConnectFailInfo, Void> connect(final Context context,
            final String address, final ConnectionPriority priority,
            final ZalvorioBleByteStreamTransmissionConfig config, final String name,
            final RestClient.Config restConfig, final RestClient.Callbacks callbacks) {
        // The start callback runs on the main Looper through AndroidPromise; the checks go
        // adapter, then enabled, then address, and each rejects with its own reason.
        return new AndroidPromise<BleChannelAssets, ConnectFailInfo, Void>(new StartCallback<BleChannelAssets, ConnectFailInfo, Void>() {
            @Override
            public void start(Deferred<BleChannelAssets, ConnectFailInfo, Void> d) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null) {
                    d.reject(new ConnectFailInfo(ConnectFailInfo.Reason.NO_BLE, "Bluetooth is not available"));
                } else if (!adapter.isEnabled()) {
                    d.reject(new ConnectFailInfo(ConnectFailInfo.Reason.BLE_OFF, "Bluetooth is switched off"));
                } else if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
                    d.reject(new ConnectFailInfo(ConnectFailInfo.Reason.INVALID_ARGUMENT, "Invalid address: " + address));
                } else {
                    new BleByteStreamChannel(name, address, priority, config, restConfig, callbacks, d)
                            .open(context, adapter.getRemoteDevice(address));
                }
            }
        });
    }

    private BleByteStreamChannel(String name, String address, ConnectionPriority priority,
            ZalvorioBleByteStreamTransmissionConfig config, RestClient.Config restConfig,
            RestClient.Callbacks callbacks, Deferred<BleChannelAssets, ConnectFailInfo, Void> deferred) {
        this.name = name;
        this.address = address;
        this.priority = priority;
        this.config = config;
        this.restConfig = restConfig;
        this.callbacks = callbacks;
        this.deferred = deferred;
    }

    private void open(Context context, BluetoothDevice device) {
        Log.d(name + ": connecting to " + address);
        // autoConnect is false, so this is one direct attempt, not a background wait for the
        // device.
        gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, final int status, final int newState) {
                // GATT callbacks arrive on Binder threads; posting puts them on the handler thread
                // with the link and the timeouts.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectionStateChanged(status, newState);
                    }
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, final int status) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        servicesDiscovered(status);
                    }
                });
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notificationsEnabled(status);
                    }
                });
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        writeNext();
                    }
                });
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                // The value is copied here on the Binder thread, because the posted runnable runs
                // later and the characteristic's value may have changed by then.
                final byte[] value = characteristic.getValue().clone();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Notifications that arrive before the link exists are dropped.
                        if (link != null) {
                            link.receive(value);
                        }
                    }
                });
            }
        });
    }

    private void connectionStateChanged(int status, int newState) {
        // Callbacks that come after closeGatt are ignored.
        if (gattClosed) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.requestConnectionPriority(priority.gattPriority);
            if (!gatt.discoverServices()) {
                fail(ConnectFailInfo.Reason.SERVICE_NOT_FOUND, "Service discovery failed");
            }
        } else if (link == null) {
            fail(ConnectFailInfo.Reason.CONNECT_FAILED, "Connection failed, status " + status);
        } else {
            Log.d(name + ": disconnected from " + address);
            link.close();
        }
    }

    private void servicesDiscovered(int status) {
        // A failed discovery, a missing service and a missing characteristic all end as
        // SERVICE_NOT_FOUND.
        BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(SERVICE_UUID) : null;
        BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
        writeCharacteristic = service == null ? null : service.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
        if (notify == null || writeCharacteristic == null) {
            fail(ConnectFailInfo.Reason.SERVICE_NOT_FOUND, "No byte-stream service on " + address);
            return;
        }
        BluetoothGattDescriptor clientConfig = notify.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);
        // setCharacteristicNotification only enables delivery on this side; the descriptor write
        // below is what asks the device to notify.
        if (clientConfig == null || !gatt.setCharacteristicNotification(notify, true)) {
            fail(ConnectFailInfo.Reason.CONNECT_FAILED, "Notifications can't be enabled");
            return;
        }
        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(clientConfig)) {
            fail(ConnectFailInfo.Reason.CONNECT_FAILED, "Notifications can't be enabled");
        }
    }

    private void notificationsEnabled(int status) {
        // The descriptor write is the only one made, so this callback answers it; the link check
        // ignores a repeated callback.
        if (gattClosed || link != null) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(ConnectFailInfo.Reason.CONNECT_FAILED, "Notifications can't be enabled, status " + status);
            return;
        }
        // Link and client are built before resolving so the caller receives a working client;
        // link.start then writes the sync run and the empty first frame, and its ACK brings
        // onLinkUp.
        link = new ZalvorioBleByteStreamTransmission(config, timeouts, this);
        client = new RestClient(this, timeouts, restConfig, callbacks);
        Log.d(name + ": connected to " + address);
        deferred.resolve(new BleChannelAssets(client));
        link.start();
    }

    /**
     * Closes the GATT before rejecting, so the caller never sees a rejection while the connection
     * is still open.
     */
    private void fail(ConnectFailInfo.Reason reason, String message) {
        Log.d(name + ": " + message);
        closeGatt();
        deferred.reject(new ConnectFailInfo(reason, message));
    }

    private void closeGatt() {
        if (!gattClosed) {
            gattClosed = true;
            // Dropping queued chunks stops writeNext from sending anything after the close.
            writes.clear();
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Sends one queued chunk; writing drops to false when the queue is empty or the GATT is
     * closed, so the next write() starts the chain again.
     */
    private void writeNext() {
        byte[] chunk = writes.poll();
        writing = chunk != null && !gattClosed;
        if (writing) {
            writeCharacteristic.setValue(chunk);
            // If the stack refuses, the next attempt comes from a posted call rather than a direct
            // recursive one.
            if (!gatt.writeCharacteristic(writeCharacteristic)) {
                Log.d(name + ": a write was refused");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        writeNext();
                    }
                });
            }
        }
    }

    @Override
    public void write(byte[] bytes) {
        // Example: 45 bytes become chunks of 20, 20 and 5, queued in order.
        for (int i = 0; i < bytes.length; i += MAX_WRITE) {
            byte[] chunk = new byte[Math.min(MAX_WRITE, bytes.length - i)];
            System.arraycopy(bytes, i, chunk, 0, chunk.length);
            writes.add(chunk);
        }
        // While a chunk is in flight, its write callback picks up the rest of the queue.
        if (!writing) {
            writeNext();
        }
    }

    @Override
    public void onLinkUp() {
        client.onLinkUp();
    }

    @Override
    public void onPacket(Packet packet) {
        client.onPacket(packet);
    }

    @Override
    public void onLinkClosed(boolean failed) {
        // The GATT is shut before the client hears of it; a failed link maps to LINK_FAILED, a
        // plain close to DISCONNECTED.
        closeGatt();
        client.onLinkClosed(failed ? RestClient.Callbacks.StopReason.LINK_FAILED : RestClient.Callbacks.StopReason.DISCONNECTED);
    }

    @Override
    public boolean send(Packet packet) {
        // False when the link is closed or its frame queue would overflow.
        return link.send(packet);
    }

    @Override
    public void close() {
        // Posted so that link.close runs on the handler thread like every other link call,
        // whichever thread calls close.
        handler.post(new Runnable() {
            @Override
            public void run() {
                link.close();
            }
        });
    }
}

/*
 * STAND-IN: a plain firmware device for tests and the example, not the real firmware. It lives on
 * Robolectric's Bluetooth shadows: it answers connectGatt for its address, runs the device's side
 * of ZalvorioBleByteStreamTransmission, serves REST-like requests from an in-memory store and
 * advertises the byte-stream service to scans.
 */
package ch.zalvorio.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import ch.zalvorio.android.firmware.api.channels.BleByteStreamChannel;
import ch.zalvorio.android.firmware.api.link.ZalvorioBleByteStreamTransmission;
import ch.zalvorio.android.firmware.api.link.config.ZalvorioBleByteStreamTransmissionConfig;
import ch.zalvorio.android.util.HandlerTimeoutManager;
import ch.zalvorio.firmware.api.link.Packet;
import ch.zalvorio.firmware.api.link.PacketJsonTransfer;
import ch.zalvorio.firmware.api.link.PacketLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class FirmwareDeviceStandIn {
    /** what the device takes to process what it received, as over the air */
    public static final int DELAY_MS = 20;
    public static final int ADVERTISING_INTERVAL_MS = 100;

    public final String address;
    public final String name;
    private final ZalvorioBleByteStreamTransmissionConfig config;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> store = new HashMap<String, String>();
    private int created = 0;
    private boolean advertising = false;
    private BluetoothGatt gatt;
    private ZalvorioBleByteStreamTransmission link;

    /**
     * The device holds one resource at first, "/info", with its name. Its link runs with config,
     * which must match the app's.
     */
    public FirmwareDeviceStandIn(String address, String name, ZalvorioBleByteStreamTransmissionConfig config) {
        this.address = address;
        this.name = name;
        this.config = config;
        store.put("/info", "{\"name\":\"" + name + "\"}");
        ShadowBluetoothDevice device = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        device.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
    }

    /**
     * Advertises its name and the byte-stream service until stopAdvertising() or a connection:
     * once for scans still to start, then every ADVERTISING_INTERVAL_MS to running scans. The
     * adapter must be on.
     */
    public void startAdvertising() {
        advertising = true;
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ShadowBluetoothLeScanner shadow = shadowOf(scanner);
        shadow.addScanResult(advertisement());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!advertising) {
                    return;
                }
                for (ScanCallback callback : shadow.getScanCallbacks()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement());
                }
                handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
            }
        }, ADVERTISING_INTERVAL_MS);
    }

    public void stopAdvertising() {
        advertising = false;
    }

    /** Drops the Bluetooth connection, as a device going out of range. */
    public void dropConnection() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    private ScanResult advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[] {2, 0x01, 0x06});
        record.put((byte) 17).put((byte) 0x07);
        UUID uuid = BleByteStreamChannel.SERVICE_UUID;
        record.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        record.put((byte) (1 + nameBytes.length)).put((byte) 0x09).put(nameBytes);
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(record.array()), -60, SystemClock.elapsedRealtimeNanos());
    }

    private void accept(final BluetoothGatt newGatt) {
        advertising = false;
        gatt = newGatt;
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(BleByteStreamChannel.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
                BleByteStreamChannel.WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                BleByteStreamChannel.NOTIFY_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BleByteStreamChannel.CLIENT_CONFIG_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);

        final BluetoothGattCallback app = shadow.getGattCallback();
        final ZalvorioBleByteStreamTransmission deviceLink = new ZalvorioBleByteStreamTransmission(
                config, new HandlerTimeoutManager(handler),
                new ZalvorioBleByteStreamTransmission.Callbacks() {
                    @Override
                    public void write(byte[] bytes) {
                        for (int i = 0; i < bytes.length; i += 20) {
                            byte[] chunk = new byte[Math.min(20, bytes.length - i)];
                            System.arraycopy(bytes, i, chunk, 0, chunk.length);
                            notify.setValue(chunk);
                            app.onCharacteristicChanged(newGatt, notify);
                        }
                    }

                    @Override
                    public void onLinkUp() {
                    }

                    @Override
                    public void onPacket(Packet packet) {
                        if (packet instanceof PacketJsonTransfer) {
                            serve((PacketJsonTransfer) packet);
                        }
                    }

                    @Override
                    public void onLinkClosed(boolean failed) {
                    }
                });
        link = deviceLink;
        // Robolectric hands each write to onCharacteristicWrite with the written value.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    deviceLink.close();
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
                later(new Runnable() {
                    @Override
                    public void run() {
                        deviceLink.start();
                    }
                });
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] value = c.getValue().clone();
                later(new Runnable() {
                    @Override
                    public void run() {
                        deviceLink.receive(value);
                    }
                });
                app.onCharacteristicWrite(g, c, status);
            }
        });
        shadow.notifyConnection(address);
    }

    private void later(Runnable r) {
        handler.postDelayed(r, DELAY_MS);
    }

    /**
     * GET answers the stored body (or 44); POST stores under a new uri and answers 21 with it; PUT
     * replaces (or 44) and DELETE removes (or 44), both answering 20. Each change is followed by an
     * update (29) for its uri, each request by a log line.
     */
    private void serve(PacketJsonTransfer request) {
        String uri = request.getUri();
        String body = "";
        String changed = null;
        int code;
        switch (request.getMethod()) {
            case 1:
                body = store.get(uri);
                code = body == null ? 44 : 20;
                break;
            case 2:
                uri = uri + "/" + (++created);
                store.put(uri, request.getBody());
                code = 21;
                changed = uri;
                break;
            case 3:
                code = store.containsKey(uri) ? 20 : 44;
                if (code == 20) {
                    store.put(uri, request.getBody());
                    changed = uri;
                }
                break;
            case 4:
                code = store.remove(uri) != null ? 20 : 44;
                changed = code == 20 ? uri : null;
                break;
            default:
                code = 40;
        }
        link.send(new PacketJsonTransfer(request.getSessionId(), code, uri, body == null ? "" : body) {});
        if (changed != null) {
            link.send(new PacketJsonTransfer(0, 29, changed, "{}") {});
        }
        link.send(new PacketLog(PacketLog.LEVEL_MESSAGE, request + " -> " + code));
    }
}

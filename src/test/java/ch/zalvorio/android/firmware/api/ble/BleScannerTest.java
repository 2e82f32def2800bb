/*
 * Robolectric tests of BleScanner in which every scan records its progress, its result or its
 * error code as text in outcomes. The main Looper is advanced by hand, so scans run in simulated
 * time. Setup switches the shadow adapter on, declares BLE and grants coarse location; tests then
 * drive scan callbacks directly.
 */
package ch.zalvorio.android.firmware.api.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import ch.zalvorio.android.firmware.api.channels.BleByteStreamChannel;
import ch.zalvorio.android.firmware.api.link.config.ZalvorioBleByteStreamTransmissionConfig;
import ch.zalvorio.firmware.api.ble.BleError;
import ch.zalvorio.firmware.api.ble.BleScannedDevice;
import ch.zalvorio.promise.CatchCallback;
import ch.zalvorio.promise.ProgressCallback;
import ch.zalvorio.promise.ThenCallback;
import ch.zalvorio.standin.FirmwareDeviceStandIn;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one string per callback, in call order, across every scan of a test.
     */
    private final List<String> outcomes = new ArrayList<String>();

    @Before
    public void switchBluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private void scan(String filter) {
        start(new BleScanner(app, 1, Collections.singletonList(filter)));
    }

    private void start(BleScanner scanner) {
        scanner.start().then(new ThenCallback<List<BleScannedDevice>>() {
            @Override
            public void then(List<BleScannedDevice> devices) {
                outcomes.add("found " + devices);
            }
        }, new CatchCallback<BleError>() {
            @Override
            public void capture(BleError error) {
                outcomes.add(error.code.toString());
            }

            @Override
            public BleError exception(RuntimeException e) {
                // Rethrowing lets an exception from the scan propagate instead of being recorded
                // as a failure.
                throw e;
            }
        }, new ProgressCallback<BleScannedDevice>() {
            @Override
            public void progress(BleScannedDevice device) {
                outcomes.add("progress " + device.name);
            }
        });
    }

    private void run(long ms) {
        // Runs every main-Looper task due within ms of simulated time; 0 runs only what is due
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aScanResolvesWithTheDevicesThatPassItsFilter() {
        new FirmwareDeviceStandIn("C0:FF:EE:00:00:01", "one", new ZalvorioBleByteStreamTransmissionConfig()).startAdvertising();
        // The filter is the service UUID in upper case, and the advertising device is still
        // expected to pass it.
        scan(BleByteStreamChannel.SERVICE_UUID.toString().toUpperCase());
        run(500);
        // the same device under another name counts as changed, and so does its next advertisement
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            // The record is one advertising structure of length 4 and type 0x09, the complete
            // local name, carrying the name new.
            callback.onScanResult(1, new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:01"),
                    ScanRecord.parseFromBytes(new byte[] {4, 0x09, 'n', 'e', 'w'}), -60, 0));
        }
        run(500);
        // The found list holds the device once, under the name it advertised last.
        assertEquals("[progress one, progress new, progress one, found [C0:FF:EE:00:00:01 one [" + BleByteStreamChannel.SERVICE_UUID + "]]]",
                outcomes.toString());

        outcomes.clear();
        // This filter does not match the advertising device, so after a second the scan resolves
        // empty with no progress.
        scan("0000180d-0000-1000-8000-00805f9b34fb");
        run(1000);
        assertEquals("[found []]", outcomes.toString());
    }

    @Test
    public void refusals() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        scan(null);
        run(0);
        // Permission is still denied here, so getting BLE_OFF shows that the adapter being off is
        // reported first.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        scan(null);
        run(0);
        assertEquals("[NO_COARSE_LOCATION_PERM, BLE_OFF]", outcomes.toString());
    }

    @Test
    public void aFailedScanCanBeStartedAgainOnTheSameScanner() {
        BleScanner scanner = new BleScanner(app, 1, null);
        start(scanner);
        run(500);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            // Failing each registered callback rejects the first scan with INTERNAL_ERROR.
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        start(scanner);
        // the failed scan's stop, due at 1 s, must not end the new scan, due at 1.5 s
        run(600);
        assertEquals("[INTERNAL_ERROR]", outcomes.toString());
        // The clock reaches 1.6 s, past the new scan's stop at 1.5 s, so the new scan resolves
        // with no devices.
        run(500);
        assertEquals("[INTERNAL_ERROR, found []]", outcomes.toString());
    }

    @Test
    public void beforeLollipopServiceUuidsAreReadLittleEndian() {
        int sdk = Build.VERSION.SDK_INT;
        // Reports KitKat as the SDK level, so the scanner is driven through the adapter's single
        // LE scan callback below.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            scan(BleByteStreamChannel.SERVICE_UUID.toString());
            run(0);
            UUID uuid = BleByteStreamChannel.SERVICE_UUID;
            ByteBuffer bigEndian = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
            // Holds two advertising structures: length 3, type 0x03, with a little-endian 16-bit
            // UUID read back as 180D; then length 17, type 0x07, filled by the loop.
            byte[] record = {3, 0x03, 0x0D, 0x18, 17, 0x07, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            for (int i = 0; i < 16; i++) {
                // Copying the big-endian bytes last to first puts the UUID little-endian into
                // bytes 6 to 21.
                record[6 + i] = bigEndian.get(15 - i);
            }
            shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(
                    BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:02"), -60, record);
            run(1000);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The record carries no name, so both the progress entry and the found device show null.
        assertEquals("[progress null, found [C0:FF:EE:00:00:02 null [180D, 7A6C0001-8F3E-4C2A-9D1B-5E2F0A3C4B10]]]", outcomes.toString());
    }
}

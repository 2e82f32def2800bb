/*
 * Runs a timed Bluetooth LE scan and reports what it finds through a promise. start() checks for
 * an adapter, that it is enabled and, on Android 6.0 and later, the coarse location permission. It
 * then scans with either the BluetoothLeScanner API (API 21+) or the older LeScanCallback API,
 * whose raw advertisement bytes are parsed here. Each sighting from either path goes into
 * handleScanResult, which merges it into a map keyed by address and sends progress for new or
 * changed devices that match the filter. A Handler runnable posted scanTime seconds ahead stops
 * the scan and calls finish, which resolves the promise and clears the shared deferred field.
 */
package ch.zalvorio.android.firmware.api.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;

import ch.zalvorio.android.promise.AndroidPromise;
import ch.zalvorio.firmware.api.ble.BleError;
import ch.zalvorio.firmware.api.ble.BleScannedDevice;
import ch.zalvorio.log.Log;
import ch.zalvorio.promise.Deferred;
import ch.zalvorio.promise.Promise;
import ch.zalvorio.promise.StartCallback;
import ch.zalvorio.util.CollectionHelpers;
import ch.zalvorio.util.Function;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class performs a scan for BLE devices.
 */
public class BleScanner {

    /**
     * Used in start() to reach the PackageManager and to check the location permission.
     */
    private final Context context;
    private final int scanTime;
    private final List<String> serviceFilter;

    /**
     * Created on each start() and used as the carrier of the delayed stop runnable; finish removes
     * pending runnables posted with this scanner as token.
     */
    private Handler scanHandler = null;
    /**
     * Keyed by Bluetooth address so repeated sightings of one device merge into one entry; the map
     * is never cleared, so a second start() on the same instance begins with the devices seen by
     * the first.
     */
    private Map<String,BleScannedDevice> devices = new HashMap<String,BleScannedDevice>();
    /**
     * Set once the scan is about to start and nulled by finish, so progress and resolve only reach
     * the promise of the scan in progress.
     */
    private Deferred<List<BleScannedDevice>, BleError, BleScannedDevice> deferred;

    /**
     * Synchronized with finish on this instance, so callbacks and the stop runnable do not
     * interleave their reads and writes of devices and deferred.
     */
    private synchronized void handleScanResult(BluetoothDevice device, String deviceName, List<String> service_uuids) {

        boolean deviceChanged = false;
        String address = device.getAddress();
        BleScannedDevice newDevice, oldDevice;

        // A device counts as changed if it is unseen, gains a service UUID or reports a different
        // non-null name; re-sightings with nothing new send no progress.
        oldDevice = devices.get(address);

        if (oldDevice == null) {
            // new device
            deviceChanged = true;

            // Copies the list before sorting so the caller's list is left as it was.
            ArrayList<String> services = new ArrayList<String>(service_uuids);

            // sort for a stable order
            Collections.sort(services);

            newDevice = new BleScannedDevice(address, deviceName, services);
        }
        else {
            // re-discovered device, check for deltas
            Set<String> services = new HashSet<String>(oldDevice.services);
            // The stored set is the union of all UUIDs seen so far, because one advertisement may
            // carry only part of the list. Example: old [A], new sighting [B] gives [A, B].
            services.addAll(service_uuids);
            ArrayList<String> sorted = new ArrayList<String>(services);

            // sort for a stable order
            Collections.sort(sorted);

            // A sighting without a name keeps the earlier name instead of wiping it.
            newDevice = new BleScannedDevice(oldDevice.address, deviceName == null ? oldDevice.name : deviceName, sorted);

            // Any UUID in the new set but not in the old one, such as B in the example above,
            // marks the device as changed.
            services = new HashSet<String>(newDevice.services);
            services.removeAll(oldDevice.services);

            if (services.size() > 0) {
                deviceChanged = true;
            }

            // check for a changed name or removed services
            services = new HashSet<String>(oldDevice.services);
            services.removeAll(newDevice.services);

            // The name only counts when this sighting supplied one; a null name already fell back
            // to the old name above.
            if ((newDevice.name != null && !newDevice.name.equals(oldDevice.name)) || services.size() > 0) {
                deviceChanged = true;
            }
        }

        // Unchanged devices are not stored again, so the map entry stays the same object.
        if (deviceChanged) {
            devices.put(address, newDevice);

            // Devices that fail the service filter are still stored, so they are ready if a later
            // sighting adds a matching UUID, but they produce no progress.
            if (deferred != null && newDevice.filter(serviceFilter)) {

                // send progress update
                deferred.progress(newDevice);
            }
        }
    }

    /**
     * Called with true by the stop runnable and with false by onScanFailed, which has already
     * rejected the promise.
     */
    private synchronized void finish(boolean result) {

        // resolve promise only when a scan was performed successfully
        if (deferred != null && result) {
            // The function maps devices that fail the filter to null; the list handed in is sized
            // to all devices, matching or not.
            deferred.resolve(CollectionHelpers.transform(devices.values(), new Function<BleScannedDevice, BleScannedDevice>() {
                @Override
                public BleScannedDevice apply(BleScannedDevice from) {
                    return from.filter(serviceFilter) ? from : null;
                }
            }, new ArrayList<BleScannedDevice>(devices.size())));
        }

        // we are done.
        deferred = null;

        // Removes the pending stop runnable posted with this scanner as its token, so after a
        // failure the timer does not call stopScan and finish again.
        if (null != scanHandler) {
            scanHandler.removeCallbacksAndMessages(this);
        }
    }

    /**
     * @param service UUID list to be used for device filtering
     * @param scanTime time to scan for, in seconds
     */
    public BleScanner(Context ctx, int scanTime, List<String> service) {
        this.context = ctx;
        this.scanTime = scanTime;
        this.serviceFilter = service;
    }

    /*
     * Returns a promise which resolves to a List&lt;BleScannedDevice&gt; with
     * all detected devices.
     *
     * When the scan failed, the promise is rejected with a BleError.
     *
     * When a filter service UUID was specified, then the resulting
     * List&lt;BleScannedDevice&gt; also only contains devices with the requested
     * service UUID.
     *
     * On each new or changed device matching the filter a progress update is sent.
     */
    public Promise<List<BleScannedDevice>, BleError, BleScannedDevice> start() {
        // Each call builds a new promise; its StartCallback does the checks and starts the scan,
        // rejecting early on any failed check.
        return new AndroidPromise<List<BleScannedDevice>, BleError, BleScannedDevice>(new StartCallback<List<BleScannedDevice>, BleError, BleScannedDevice>() {
            @Override
            public void start (Deferred<List<BleScannedDevice>, BleError, BleScannedDevice> d) {

                final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                PackageManager packageManager = context.getPackageManager();

                // Missing adapter or missing LE feature is reported as NO_BLE before the enabled
                // check, so a device without LE never reports BLE_OFF.
                if (bluetoothAdapter == null || !packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    d.reject(new BleError(BleError.ErrorCode.NO_BLE));
                    return;
                }

                if (!bluetoothAdapter.isEnabled()) {
                    d.reject(new BleError(BleError.ErrorCode.BLE_OFF));
                    return;
                }

                // The no-argument Handler binds to the Looper of the thread running this callback,
                // and the stop runnable runs there.
                scanHandler = new Handler();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // On Android >= 6.0 we also need COARSE_LOCATION
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                        // Without this permission the scan is refused before deferred is set, so
                        // no callback can report to it.
                        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            d.reject(new BleError(BleError.ErrorCode.NO_COARSE_LOCATION_PERM));
                            return;
                        }
                    }

                    // Set before startScan so that results arriving at once already find a promise
                    // to report progress to.
                    deferred = d;

                    final BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();

                    final ScanCallback scanCallback = new ScanCallback() {

                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {

                            // Results without a ScanRecord carry no name or UUIDs and are dropped
                            // with a log line instead of being merged.
                            if (null != result.getScanRecord()) {
                                List<ParcelUuid> service_uuids = result.getScanRecord().getServiceUuids();

                                // Devices that advertise no service list get an empty list, so
                                // handleScanResult still records the address and name.
                                if (service_uuids == null) {
                                    service_uuids = Collections.emptyList();
                                }

                                // UUIDs are passed on as ParcelUuid strings, collected into a
                                // fresh list.
                                handleScanResult(result.getDevice(), result.getScanRecord().getDeviceName(), CollectionHelpers.transform(service_uuids, new Function<ParcelUuid, String>() {
                                    @Override
                                    public String apply(ParcelUuid from) {
                                        return from.toString();
                                    }
                                }, new ArrayList<String>()));
                            }
                            else {
                                Log.d(String.format("discarding %s due to missing ScanRecord", result.getDevice().getAddress()));
                            }
                        }

                        @Override
                        public void onBatchScanResults(List<ScanResult> results) {

                            // Batched results go through the same per-result path; the callback
                            // type is not used there, so 0 is passed.
                            for (ScanResult sr : results) {
                                this.onScanResult(0, sr);
                            }
                        }

                        @Override
                        public void onScanFailed(int errorCode) {

                            // ALREADY_STARTED is reported separately; every other scanner error
                            // code becomes INTERNAL_ERROR.
                            if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                                deferred.reject(new BleError(BleError.ErrorCode.ALREADY_STARTED));
                            }
                            else {
                                deferred.reject(new BleError(BleError.ErrorCode.INTERNAL_ERROR));
                            }

                            finish(false);
                        }
                    };

                    // Low latency mode scans most aggressively for the short, fixed scan window.
                    ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

                    // No ScanFilter is given, so every device is reported and serviceFilter is
                    // applied later by BleScannedDevice.filter.
                    scanner.startScan(null, settings, scanCallback);

                    // schedule a stop for the scan
                    scanHandler.postAtTime(new Runnable() {
                        @Override
                        public void run() {
                            // Runs scanTime seconds after start, for example 10 gives uptimeMillis
                            // plus 10000 ms; the scan is stopped before finish resolves the
                            // promise.
                            scanner.stopScan(scanCallback);
                            finish(true);
                        }
                    }, BleScanner.this, SystemClock.uptimeMillis() + (scanTime * 1000));
                }

                else {
                    // Fallback if SDK_INT < 21

                    BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                            // The record is a series of structures, each a length byte, a type
                            // byte and length minus one data bytes.
                            ByteBuffer recordBuffer = ByteBuffer.wrap(scanRecord);
                            ArrayList<String> service_uuids = new ArrayList<String>();
                            String deviceName = null;

                            try {

                                while (recordBuffer.hasRemaining()) {
                                    // Masked with 0xff so length bytes above 127 are not read as
                                    // negative.
                                    int length = recordBuffer.get() & 0xff;

                                    // a zero length marks the end of the significant part
                                    if (length == 0) {
                                        break;
                                    }

                                    // skip counts data bytes of this structure not yet consumed;
                                    // every case lowers it by what it reads.
                                    int skip = length - 1;

                                    // Types without a case read nothing here, and all their data
                                    // is consumed by the skip step below.
                                    switch (recordBuffer.get() & 0xff) {

                                        case LEADV_DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                                        case LEADV_DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL: {

                                            byte[] b = new byte[2];

                                            // Reads whole 2-byte UUIDs while enough remain.
                                            // Example: length 4 gives skip 3, one UUID is read,
                                            // and the leftover byte is skipped below.
                                            while (skip >= 2) {
                                                skip -= 2;
                                                recordBuffer.get(b);
                                                // Bytes arrive little-endian and are formatted
                                                // last first, giving 4 hex digits here, 8 for
                                                // 32-bit and a dashed 32-digit form for 128-bit.
                                                // The Lollipop path instead reports ParcelUuid
                                                // strings, so the two paths may format the same
                                                // service differently.
                                                service_uuids.add(String.format("%02X%02X", b[1]&0xff, b[0]&0xff));
                                            }
                                            break;
                                        }

                                        case LEADV_DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                                        case LEADV_DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                                        {

                                            byte[] b = new byte[4];

                                            // Same pattern for 4-byte UUIDs, printed last byte
                                            // first as 8 hex digits.
                                            while (skip >= 4) {
                                                skip -= 4;
                                                recordBuffer.get(b);
                                                service_uuids.add(String.format("%02X%02X%02X%02X", b[3]&0xff, b[2]&0xff, b[1]&0xff, b[0]&0xff));
                                            }
                                            break;
                                        }

                                        case LEADV_DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                                        case LEADV_DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                                        {
                                            byte[] b = new byte[16];

                                            // Each 16-byte UUID is printed last byte first in the
                                            // dashed 8-4-4-4-12 layout.
                                            while (skip >= 16) {
                                                skip -= 16;
                                                recordBuffer.get(b);
                                                service_uuids.add(String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
                                                        b[15]&0xff, b[14]&0xff, b[13]&0xff, b[12]&0xff, b[11]&0xff, b[10]&0xff, b[9]&0xff, b[8]&0xff,
                                                        b[7]&0xff, b[6]&0xff, b[5]&0xff, b[4]&0xff, b[3]&0xff, b[2]&0xff, b[1]&0xff, b[0]&0xff));
                                            }
                                            break;
                                        }

                                        case LEADV_DATA_TYPE_LOCAL_NAME_COMPLETE:
                                        case LEADV_DATA_TYPE_LOCAL_NAME_SHORT:
                                        {
                                            // The whole data part is the name; a later name
                                            // structure in the same record overwrites an earlier
                                            // one.
                                            byte[] b = new byte[skip];
                                            recordBuffer.get(b);

                                            try {
                                                deviceName = new String(b,"utf-8");
                                            } catch (UnsupportedEncodingException e) {
                                                // should not happen ...
                                            }

                                            // All data was read into the name, so the skip step
                                            // below must not consume more.
                                            skip = 0;
                                            break;
                                        }
                                    }

                                    // Moves the buffer to the next length byte, keeping structures
                                    // aligned even when a case read only part of its data.
                                    if (skip > 0) {
                                        byte[] b = new byte[skip];
                                        recordBuffer.get(b);
                                    }
                                }

                            }
                            catch (BufferUnderflowException e) {
                                // there is no need to do anything.
                            }

                            // Reached after a zero length, the end of the buffer or a truncated
                            // record, so whatever was parsed before the underflow is still merged.
                            handleScanResult(device, deviceName, service_uuids);
                        }
                    };

                    // Set before startLeScan so the first callbacks can already report progress.
                    deferred = d;

                    // This API reports failure only through its return value, so the stop is
                    // scheduled only on success.
                    if (bluetoothAdapter.startLeScan(leScanCallback)) {

                        // schedule a stop for the scan
                        scanHandler.postAtTime(new Runnable() {
                            @Override
                            public void run() {
                                bluetoothAdapter.stopLeScan(leScanCallback);
                                finish(true);
                            }
                        }, BleScanner.this, SystemClock.uptimeMillis() + (scanTime * 1000));
                    } else {

                        // deferred is cleared here because finish is never called when the scan
                        // did not start.
                        d.reject(new BleError(BleError.ErrorCode.INTERNAL_ERROR));
                        deferred = null;
                    }
                }
            }
        });
    }

    /**
     * Advertisement data type codes matched in onLeScan; only the service list and name types have
     * cases there.
     */
    private static final int LEADV_DATA_TYPE_FLAGS = 0x01;
    private static final int LEADV_DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int LEADV_DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int LEADV_DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int LEADV_DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int LEADV_DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int LEADV_DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int LEADV_DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int LEADV_DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    /**
     * Types without a case, such as this one, are consumed by the generic skip step in onLeScan.
     */
    private static final int LEADV_DATA_TYPE_TX_POWER_LEVEL = 0x0A;
    private static final int LEADV_DATA_TYPE_SERVICE_DATA = 0x16;
    private static final int LEADV_DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;
}

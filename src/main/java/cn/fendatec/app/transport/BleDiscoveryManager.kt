package cn.fendatec.app.transport

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log

import androidx.core.content.ContextCompat

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Manages BLE advertising and scanning for emergency discovery.
 *
 * Usage:
 * ```
 * manager.startAdvertising()   // Provider side — beacons the emergency service UUID
 * manager.startScanning()      // Seeker side
 * ```
 *
 * All BLE operations check for permissions on start.
 * Required permissions (Android 12+ / API 31+):
 * - [Manifest.permission.BLUETOOTH_SCAN]
 * - [Manifest.permission.BLUETOOTH_ADVERTISE]
 *
 * For Android < 12, [Manifest.permission.ACCESS_FINE_LOCATION] is required
 * (legacy BLE scanning requires location on older devices).
 */
class BleDiscoveryManager(
    private val context: Context,
    private val callback: BleDiscoveryCallback
) {

    companion object {
        private const val TAG = "BleDiscoveryManager"

        /**
         * Emergency service UUID used to identify emergency peers
         * in BLE advertisements and scan filters. Fixed across all phones.
         */
        private const val SERVICE_UUID_STRING = "a1b2c3d4-0000-1000-8000-00805f9b34fb"
    }

    // ── Adapter / Scanner / Advertiser handles ──

    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        // A missing BluetoothManager yields a null adapter, and every BLE handle derived from it
        // is then null too.
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        manager?.adapter
    }

    private val bleAdvertiser: BluetoothLeAdvertiser? by lazy {
        bluetoothAdapter?.bluetoothLeAdvertiser
    }

    private val bleScanner: BluetoothLeScanner? by lazy {
        bluetoothAdapter?.bluetoothLeScanner
    }

    // ── Public state ──

    /** True if the device supports BLE. */
    val isBleSupported: Boolean by lazy {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    }

    /** Whether Bluetooth is currently enabled on the device. */
    fun isBluetoothEnabled(): Boolean = bluetoothAdapter?.isEnabled == true

    /** Whether BLE is supported and all required permissions are granted. */
    val canOperate: Boolean get() = isBleSupported && hasBlePermissions()

    /** Whether BLE advertising is active. */
    var isAdvertising: Boolean = false
        private set

    /** Whether BLE scanning is active. */
    var isScanning: Boolean = false
        private set

    // ── Discovered devices ──

    private val _discoveredDevices = CopyOnWriteArrayList<BleDiscoveredDevice>()

    /** List of devices discovered in the current or most recent scan. */
    val discoveredDevices: List<BleDiscoveredDevice>
        get() = _discoveredDevices.toList()

    // ── Internal ──

    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Advertising data and the scan filter both use this UUID. Phones only find each other when
     * both sides use the same value.
     */
    private val emergencyServiceUuid: UUID = UUID.fromString(SERVICE_UUID_STRING)

    /** BLE advertising settings — low power, medium TX power, non-connectable. */
    private val advertisingSettings: AdvertiseSettings = AdvertiseSettings.Builder()
        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
        .setConnectable(false)
        .build()

    /** Advertising data — the service UUID; with the device name it would outgrow 31 bytes. */
    private val advertiseData: AdvertiseData = AdvertiseData.Builder()
        .addServiceUuid(ParcelUuid(emergencyServiceUuid))
        .build()

    /** Scan response — the device name, so scanners can identify us. */
    private val scanResponse: AdvertiseData = AdvertiseData.Builder()
        .setIncludeDeviceName(true)
        .build()

    /** BLE scan filters — only match devices advertising our service UUID. */
    private val scanFilters: List<ScanFilter> = listOf(
        ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(emergencyServiceUuid))
            .build()
    )

    /** BLE scan settings — low power, reporting the first match per device. */
    private val scanSettings: ScanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
        .setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH)
        .build()

    private val advertiseCallback = object : AdvertiseCallback() {

        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            // Advertising counts as active only once the stack confirms it here, so isAdvertising
            // stays false between startAdvertising returning and this callback.
            isAdvertising = true
            callback.onAdvertisingStarted()
        }

        override fun onStartFailure(errorCode: Int) {
            isAdvertising = false
            val errorMessage = when (errorCode) {
                // The 128-bit service UUID and the device name each travel in their own legacy
                // 31-byte payload, so only a name of more than 29 bytes exceeds it.
                AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE ->
                    "Advertisement data exceeds maximum size"
                AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS ->
                    "Too many BLE advertisers active"
                AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED ->
                    "Advertising already started"
                AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR ->
                    "Internal BLE advertising error"
                AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED ->
                    "BLE advertising not supported on this device"
                else ->
                    "Unknown BLE advertising error (code=$errorCode)"
            }
            callback.onAdvertisingFailed(errorMessage)
        }
    }

    private val scanCallback = object : ScanCallback() {

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            // Every result without an address shares the "unknown" id and therefore collapses into
            // a single entry.
            val deviceId = device.address ?: "unknown"

            // On Android, device.name may be null for BLE-advertised devices
            // without a local name — fall back to a placeholder
            // Without BLUETOOTH_CONNECT on Android 12+, reading the name or bond state throws.
            val name = try { device.name } catch (e: SecurityException) { null } ?: "Unknown"

            val discovered = BleDiscoveredDevice(
                deviceId = deviceId,
                name = name,
                rssi = result.rssi,
                timestampMillis = result.timestampNanos / 1_000_000L,
                isBonded = try { device.bondState != BluetoothDevice.BOND_NONE } catch (e: SecurityException) { false }
            )

            // Entries are keyed by address. A repeat sighting replaces the entry in place with the
            // newer RSSI and timestamp, so each device appears once and keeps its first-seen
            // position.
            val existingIndex = _discoveredDevices.indexOfFirst { it.deviceId == deviceId }
            if (existingIndex >= 0) {
                _discoveredDevices[existingIndex] = discovered
            } else {
                _discoveredDevices.add(discovered)
            }

            // Fires for every result, including repeat sightings of a device already in the list.
            callback.onDeviceDiscovered(discovered)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            // Batched results go through the same merge path. onScanResult ignores the
            // callbackType argument.
            results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_FIRST_MATCH, it) }
        }

        override fun onScanFailed(errorCode: Int) {
            val errorMessage = when (errorCode) {
                ScanCallback.SCAN_FAILED_ALREADY_STARTED -> "Scan already started"
                ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED ->
                    "BLE scan registration failed"
                ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> "Internal BLE scan error"
                ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED ->
                    "BLE scanning not supported on this device"
                ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES ->
                    "Out of BLE hardware resources"
                ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY ->
                    "BLE scanning too frequent — back off and retry"
                else -> "Unknown BLE scan error (code=$errorCode)"
            }
            // The flag is reset before notifying, so the callback can call startScanning again
            // right away.
            isScanning = false
            callback.onScanFailed(errorMessage)
        }
    }

    // ── Public API ──

    /**
     * Starts BLE advertising as an emergency provider.
     * Beacons the well-known service UUID so seekers can find this phone.
     */
    fun startAdvertising() {
        // checkPrerequisites has already reported any failure through the callback, so the caller
        // only returns.
        if (!checkPrerequisites(forAdvertising = true)) return
        if (isAdvertising) {
            callback.onAdvertisingFailed("Already advertising")
            return
        }
        // The adapter returns no advertiser while Bluetooth is off. checkPrerequisites has already
        // confirmed the adapter is enabled before this lazy value is first read.
        val advertiser = bleAdvertiser
        if (advertiser == null) {
            callback.onAdvertisingFailed("BLE advertiser not available")
            return
        }

        try {
            advertiser.startAdvertising(advertisingSettings, advertiseData, scanResponse, advertiseCallback)
        } catch (e: SecurityException) {
            isAdvertising = false
            callback.onAdvertisingFailed(
                "Missing BLE permission: ${e.localizedMessage}"
            )
        } catch (e: Exception) {
            isAdvertising = false
            callback.onAdvertisingFailed(
                "Failed to start advertising: ${e.localizedMessage}"
            )
        }
    }

    /** Stops BLE advertising. No-op if not currently advertising. */
    fun stopAdvertising() {
        if (!isAdvertising) return
        try {
            bleAdvertiser?.stopAdvertising(advertiseCallback)
        } catch (e: Exception) {
            Log.w(TAG, "stopAdvertising failed", e)
        }
        // The flag is cleared even if stopping throws, so a later startAdvertising is not rejected
        // as "Already advertising".
        isAdvertising = false
    }

    /**
     * Starts BLE scanning as a seeker.
     * Discovers nearby emergency providers and populates [discoveredDevices].
     */
    fun startScanning() {
        if (!checkPrerequisites(forAdvertising = false)) return
        if (isScanning) {
            callback.onScanFailed("Already scanning")
            return
        }
        // As with the advertiser, the enabled check above runs before the lazy scanner is first
        // read.
        val scanner = bleScanner
        if (scanner == null) {
            callback.onScanFailed("BLE scanner not available")
            return
        }

        // Results from an earlier scan are dropped here. stopScanning keeps the list, so it still
        // holds the most recent scan after stopping.
        _discoveredDevices.clear()

        // ScanCallback has no start-success callback, so the flag is set before startScan and
        // rolled back on a throw or in onScanFailed.
        isScanning = true
        try {
            scanner.startScan(scanFilters, scanSettings, scanCallback)
            callback.onScanningStarted()
        } catch (e: SecurityException) {
            isScanning = false
            callback.onScanFailed(
                "Missing BLE permission: ${e.localizedMessage}"
            )
        } catch (e: Exception) {
            isScanning = false
            callback.onScanFailed(
                "Failed to start scanning: ${e.localizedMessage}"
            )
        }
    }

    /** Stops BLE scanning. No-op if not currently scanning. */
    fun stopScanning() {
        if (!isScanning) return
        try {
            // The scan is identified by the same callback instance that was passed to startScan.
            bleScanner?.stopScan(scanCallback)
        } catch (e: Exception) {
            Log.w(TAG, "stopScanning failed", e)
        }
        // Cleared regardless of a thrown stop, so startScanning can run again.
        isScanning = false
    }

    /**
     * Releases all BLE resources. Stops advertising and scanning, clears
     * discovered devices.
     */
    fun destroy() {
        // Both stops are no-ops when the matching operation is inactive, so destroy can be called
        // more than once.
        stopAdvertising()
        stopScanning()
        _discoveredDevices.clear()
    }

    // ── Permission checks ──

    /** Android 12+ — BLE scan and advertise permissions. */
    private fun hasApi31BlePermissions(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) ==
            PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun hasBlePermissions(): Boolean {
        // On API 31+ both BLUETOOTH_SCAN and BLUETOOTH_ADVERTISE must be granted, even when only
        // scanning or only advertising.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hasApi31BlePermissions()
        } else {
            // Android < 12 — ACCESS_FINE_LOCATION is legacy BLE scan prerequisite
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * The parameter only selects which callback receives the message.
     * Checks run in the order support, enabled, permissions, and only the first failure is
     * reported.
     */
    private fun checkPrerequisites(forAdvertising: Boolean): Boolean {
        if (!isBleSupported) {
            val msg = "BLE is not supported on this device"
            if (forAdvertising) callback.onAdvertisingFailed(msg)
            else callback.onScanFailed(msg)
            return false
        }
        if (!isBluetoothEnabled()) {
            val msg = "Bluetooth is not enabled"
            if (forAdvertising) callback.onAdvertisingFailed(msg)
            else callback.onScanFailed(msg)
            return false
        }
        if (!hasBlePermissions()) {
            val msg = "Bluetooth permissions not granted"
            if (forAdvertising) callback.onAdvertisingFailed(msg)
            else callback.onScanFailed(msg)
            return false
        }
        return true
    }
}

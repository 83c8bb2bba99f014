/*
 * Drives BleDiscoveryManager against Robolectric's Bluetooth shadows. Every callback is recorded
 * as a string in reports, so a test can check both which events came and how many. The first test
 * starts advertising and scanning, then feeds three scan results straight into the single
 * registered scan callback. The second test covers the radio being off, a denied scan permission,
 * and a device whose name lookup throws because the connect permission is missing.
 */
package cn.fendatec.app.transport

import android.Manifest
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import cn.fendatec.app.app
import cn.fendatec.app.enableBluetooth
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class BleDiscoveryManagerTest {
    /**
     * JUnit makes a new instance per test method, so each test starts with an empty list.
     */
    private val reports = mutableListOf<String>()
    private val callback = object : BleDiscoveryCallback {
        override fun onAdvertisingStarted() { reports += "advertising" }
        override fun onAdvertisingFailed(error: String) { reports += "advertising failed: $error" }
        override fun onDeviceDiscovered(device: BleDiscoveredDevice) { reports += "found ${device.deviceId} ${device.rssi}" }
        override fun onScanningStarted() { reports += "scanning" }
        override fun onScanFailed(error: String) { reports += "scan failed: $error" }
    }

    @Test
    fun advertisingAndScanningReportAndEachAddressIsListedOnce() {
        val adapter = enableBluetooth()
        adapter.name = "Ada" // the name travels in the 31-byte advertisement
        val manager = BleDiscoveryManager(app, callback)
        manager.startAdvertising()
        manager.startScanning()
        // Idling the main looper delivers the start callbacks; they are sorted because their order
        // is not fixed.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("advertising", "scanning"), reports.sorted())

        // single() also checks that scanning registered exactly one callback.
        val scan = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        // The first address comes twice, the second time with a stronger -50.
        for ((address, rssi) in listOf("00:11:22:33:44:01" to -70, "00:11:22:33:44:02" to -80, "00:11:22:33:44:01" to -50)) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_FIRST_MATCH, ScanResult(ShadowBluetoothDevice.newInstance(address), null, rssi, 0))
        }
        // A repeated address updates its entry in place: first-seen order is kept, and the latest
        // RSSI wins.
        assertEquals(listOf("00:11:22:33:44:01" to -50, "00:11:22:33:44:02" to -80), manager.discoveredDevices.map { it.deviceId to it.rssi })
        // Two start events plus three found events make 5, so the repeated address is still
        // reported.
        assertEquals(5, reports.size)
        manager.destroy()
    }

    @Test
    fun bluetoothOffAndMissingPermissionsReportTheirMessagesAndAFoundDeviceNeedsNoConnectPermission() {
        val adapter = enableBluetooth()
        shadowOf(adapter).setEnabled(false)
        // With the adapter off, scanning fails at once; the adapter is switched back on before the
        // next case.
        BleDiscoveryManager(app, callback).startScanning()
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        // Denying only the scan permission is enough for advertising to report missing
        // permissions.
        BleDiscoveryManager(app, callback).startAdvertising()
        // Neither failed start produced a start event.
        assertEquals(
            listOf("scan failed: Bluetooth is not enabled", "advertising failed: Bluetooth permissions not granted"),
            reports,
        )

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val manager = BleDiscoveryManager(app, callback)
        manager.startScanning()
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:03")
        shadowOf(device).setShouldThrowSecurityExceptions(true) // as Android 12+ does without the permission
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(ScanSettings.CALLBACK_TYPE_FIRST_MATCH, ScanResult(device, null, -60, 0))
        // The name lookup throws, yet the device is still listed, under "Unknown".
        assertEquals("Unknown", manager.discoveredDevices.single().name)
        manager.destroy()
    }
}

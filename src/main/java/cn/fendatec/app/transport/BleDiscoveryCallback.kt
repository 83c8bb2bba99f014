package cn.fendatec.app.transport

/** Callback interface for receiving BLE discovery events. */
interface BleDiscoveryCallback {

    /** BLE advertising started successfully. */
    fun onAdvertisingStarted()

    /**
     * BLE advertising failed to start.
     *
     * @param error Human-readable error description.
     */
    fun onAdvertisingFailed(error: String)

    /**
     * A BLE device has been discovered during scanning.
     *
     * @param device The discovered device metadata.
     */
    fun onDeviceDiscovered(device: BleDiscoveredDevice)

    /** BLE scanning started successfully. */
    fun onScanningStarted()

    /**
     * BLE scanning failed to start.
     *
     * @param error Human-readable error description.
     */
    fun onScanFailed(error: String)
}

package cn.fendatec.app.transport

/** A BLE device discovered during scanning. */
data class BleDiscoveredDevice(
    val deviceId: String,
    val name: String,
    val rssi: Int,
    val timestampMillis: Long,
    /** Whether the device has already been bonded/paired via the Android system. */
    val isBonded: Boolean = false
)

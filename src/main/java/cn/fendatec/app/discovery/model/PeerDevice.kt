package cn.fendatec.app.discovery.model

/**
 * 发现到的对等设备
 */
data class PeerDevice(
    val id: String,
    val name: String,
    val wifiMac: String? = null,
    val capabilities: Int = 0
)

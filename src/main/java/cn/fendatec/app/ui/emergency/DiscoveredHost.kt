/*
 * Holds one found endpoint's id and name; signal strength may be null.
 */
package cn.fendatec.app.ui.emergency

data class DiscoveredHost(
    val endpointId: String,
    val endpointName: String,
    val signalStrength: Int? = null  // 可选信号强度
)

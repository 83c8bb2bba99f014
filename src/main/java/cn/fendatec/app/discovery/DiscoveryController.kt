/*
 * Declares suspending calls to enable discovery with local device info or disable it, plus a state
 * flag and a peer flow.
 */
package cn.fendatec.app.discovery

import cn.fendatec.app.discovery.model.PeerDevice
import kotlinx.coroutines.flow.Flow

/**
 * 设备发现控制接口。
 */
interface DiscoveryController {
    suspend fun enableDiscovery(localInfo: PeerDevice)
    suspend fun disableDiscovery()
    val isActive: Boolean
    val discovered: Flow<PeerDevice>
}

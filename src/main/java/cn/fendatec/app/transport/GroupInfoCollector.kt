/*
 * Starts one TCP session for each formed Wi-Fi P2P group, keyed by the owner role and the owner
 * address.
 */
package cn.fendatec.app.transport

import android.net.wifi.p2p.WifiP2pInfo
import android.util.Log

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

class GroupInfoCollector(private val transport: WifiDirectTransport) : FlowCollector<WifiP2pInfo?> {
    override suspend fun emit(info: WifiP2pInfo?) {
        if (info != null && info.groupFormed) {
            val groupId = "${info.isGroupOwner}_${info.groupOwnerAddress?.hostAddress}"
            if (transport.currentTcpGroupId == groupId) return

            Log.i("WifiDirectTransport", "WiFi P2P Group Ready. Starting TCP Session: $groupId")
            transport.currentTcpGroupId = groupId

            if (!info.isGroupOwner) {
                // Only non-owners wait 1.5 seconds before connecting.
                delay(1500)
            }
            transport.startTcpConnection()
        } else if (info == null) {
            // A null info clears the key so the next formed group starts a session; an unformed
            // non-null info leaves the key unchanged.
            transport.currentTcpGroupId = ""
        }
    }
}

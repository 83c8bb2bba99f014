/*
 * Turns discovered-peer lists into target-peer devices, emitting the first matching device from
 * each list that contains one.
 */
package cn.fendatec.app.transport

import android.net.wifi.p2p.WifiP2pDevice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PeerFlow(private val flow: Flow<List<WifiP2pDevice>>, private val transport: WifiDirectTransport) : Flow<WifiP2pDevice> {
    override suspend fun collect(collector: FlowCollector<WifiP2pDevice>) {
        flow.collect(TargetPeerCollector(collector, transport))
    }
}

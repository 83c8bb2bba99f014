package cn.fendatec.app.transport

import android.net.wifi.p2p.WifiP2pDevice

import kotlinx.coroutines.flow.FlowCollector

class TargetPeerCollector(
    private val collector: FlowCollector<WifiP2pDevice>,
    private val transport: WifiDirectTransport
) : FlowCollector<List<WifiP2pDevice>> {
    override suspend fun emit(value: List<WifiP2pDevice>) {
        // First peer whose name equals the target, or where either name contains the
        // other ignoring case; an empty peer name contains no target.
        val match = value.find { it.deviceName == transport.targetP2pName || it.deviceName.contains(transport.targetP2pName, true) || (it.deviceName.isNotEmpty() && transport.targetP2pName.contains(it.deviceName, true)) }
        // Lists with no match emit nothing.
        if (match != null) {
            collector.emit(match)
        }
    }
}

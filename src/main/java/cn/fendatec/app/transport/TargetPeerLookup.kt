/*
 * Suspends until discovery yields a peer matching the target name, then returns that first match.
 */
package cn.fendatec.app.transport

import android.net.wifi.p2p.WifiP2pDevice

import kotlinx.coroutines.flow.first

class TargetPeerLookup(private val transport: WifiDirectTransport) {
    suspend operator fun invoke(): WifiP2pDevice {
        return PeerFlow(transport.wifiDirectManager.discoveredPeers, transport).first()
    }
}

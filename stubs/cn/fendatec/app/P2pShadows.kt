package cn.fendatec.app

import android.content.Intent
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager

/**
 * Test stand-in for the Wi-Fi P2P radio: completes Robolectric's shadow with the calls the app
 * makes that it leaves out. Peer discovery starts, and reports [peers] as a device would.
 */
@Implements(WifiP2pManager::class)
class P2pRadioShadow : ShadowWifiP2pManager() {
    @Implementation
    protected fun discoverPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
        listener?.onSuccess()
        if (peers.isNotEmpty()) {
            RuntimeEnvironment.getApplication().sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION))
        }
    }

    @Implementation
    protected fun requestPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.PeerListListener) {
        listener.onPeersAvailable(WifiP2pDeviceList(ArrayList(peers)))
    }

    companion object {
        /** The P2P devices in range. */
        val peers = mutableListOf<WifiP2pDevice>()
    }
}

/** Robolectric's P2P channel has no link to the system service; closing it has nothing to do. */
@Implements(WifiP2pManager.Channel::class)
class P2pChannelShadow {
    @Implementation
    protected fun close() = Unit
}

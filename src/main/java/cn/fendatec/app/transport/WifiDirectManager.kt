/*
 * Wraps Android's Wi-Fi Direct (P2P) API so coroutine callers can scan for peers, host a group or
 * join one, and watch the results through StateFlows. A broadcast receiver registered at
 * construction keeps four flows current: P2P enabled, the peer list, connection info and this
 * device's name. Each suspend method turns an ActionListener callback into one resumed value, so
 * it returns once the system accepts or rejects a request, not when the link is up. createGroup
 * and connect first drop the station Wi-Fi link and any existing group, then retry on BUSY or
 * ERROR after stopping discovery and removing the group. close unregisters the receiver and closes
 * the channel.
 */
package cn.fendatec.app.transport

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

@SuppressLint("MissingPermission")
class WifiDirectManager(private val context: Context) {

    /**
     * Null when the system service is not a WifiP2pManager; every public method checks this and
     * returns false.
     */
    private val manager: WifiP2pManager? = context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
    /**
     * Because the channel uses the main looper, every ActionListener and request callback below
     * runs on the main thread and resumes its coroutine from there.
     */
    private val channel = manager?.initialize(context, context.mainLooper) {
        Log.e("WifiDirectManager", "WifiP2p channel lost! Re-initializing...")
    }

    /**
     * Non-null only after a connected CONNECTION_CHANGED broadcast and the requestConnectionInfo
     * answer that follows it; any other connection broadcast resets it to null.
     */
    private val _connectionInfo = MutableStateFlow<WifiP2pInfo?>(null)
    val connectionInfo: StateFlow<WifiP2pInfo?> = _connectionInfo

    /**
     * Stays empty until the first THIS_DEVICE_CHANGED broadcast arrives.
     */
    private val _thisDeviceName = MutableStateFlow("")
    val thisDeviceName: StateFlow<String> = _thisDeviceName

    private val _p2pEnabled = MutableStateFlow(false)
    val p2pEnabled: StateFlow<Boolean> = _p2pEnabled

    /**
     * Replaced with a fresh list copy on each peers broadcast, so collectors never see the
     * system's own collection.
     */
    private val _discoveredPeers = MutableStateFlow<List<WifiP2pDevice>>(emptyList())
    val discoveredPeers: StateFlow<List<WifiP2pDevice>> = _discoveredPeers

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                    // A missing extra gives -1, which is not WIFI_P2P_STATE_ENABLED, so it counts
                    // as disabled.
                    val state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                    _p2pEnabled.value = state == WifiP2pManager.WIFI_P2P_STATE_ENABLED
                    Log.d("WifiDirectManager", "P2P state changed: ${_p2pEnabled.value}")
                }
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                    // This broadcast carries no device list, so the list is fetched asynchronously
                    // with requestPeers.
                    manager?.requestPeers(channel) { peers ->
                        _discoveredPeers.value = peers.deviceList.toList()
                        Log.d("WifiDirectManager", "Peers changed: ${peers.deviceList.size} found")
                    }
                }
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                    val networkInfo = intent.getParcelableExtra<NetworkInfo>(WifiP2pManager.EXTRA_NETWORK_INFO)
                    // A missing NetworkInfo extra falls to the else branch and clears the
                    // connection info.
                    if (networkInfo != null && networkInfo.isConnected) {
                        manager?.requestConnectionInfo(channel) { info ->
                            _connectionInfo.value = info
                            Log.i("WifiDirectManager", "P2P Connected: GroupFormed=${info.groupFormed}, IsOwner=${info.isGroupOwner}, GO_Addr=${info.groupOwnerAddress?.hostAddress}")
                        }
                    } else {
                        _connectionInfo.value = null
                        Log.i("WifiDirectManager", "P2P Disconnected")
                    }
                }
                WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                    val device = intent.getParcelableExtra<WifiP2pDevice>(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)
                    // A missing device extra leaves the name empty rather than keeping the old
                    // value.
                    _thisDeviceName.value = device?.deviceName ?: ""
                    Log.d("WifiDirectManager", "This device name updated: ${_thisDeviceName.value}")
                }
            }
        }
    }

    init {
        val intentFilter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        }
        // Registering here makes the flows live from construction; close must be called to undo
        // it.
        context.registerReceiver(receiver, intentFilter)
    }

    /**
     * Returns true once the scan request is accepted; peers then arrive through discoveredPeers.
     * Only BUSY is retried: three BUSY replies mean three calls, 2.4 s of waiting in total, then
     * false.
     */
    suspend fun discoverPeers(): Boolean {
        if (manager == null || channel == null) {
            Log.e("WifiDirectManager", "Cannot discoverPeers: manager or channel is null")
            return false
        }

        var attempt = 0
        while (attempt < 3) {
            Log.d("WifiDirectManager", "Calling discoverPeers...")
            // -1 marks success, since failure reasons start at 0 (ERROR)
            val result = suspendCancellableCoroutine<Int> { cont ->
                manager.discoverPeers(channel, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        Log.d("WifiDirectManager", "Discovery initiated (ActionListener.onSuccess)")
                        cont.resume(-1)
                    }

                    override fun onFailure(reason: Int) {
                        cont.resume(reason)
                    }
                })
            }

            if (result == -1) return true
            // Any failure other than BUSY ends the loop at once with false.
            if (result != WifiP2pManager.BUSY) {
                val reasonStr = when(result) {
                    WifiP2pManager.ERROR -> "Internal Error"
                    WifiP2pManager.P2P_UNSUPPORTED -> "P2P Unsupported"
                    WifiP2pManager.NO_SERVICE_REQUESTS -> "No Service Requests"
                    else -> "Unknown ($result)"
                }
                Log.e("WifiDirectManager", "Discovery failed (ActionListener.onFailure): $reasonStr")
                break
            }
            attempt++
            Log.w("WifiDirectManager", "Radio busy, retrying discoverPeers ($attempt/3)...")
            delay(800)
        }
        return false
    }

    suspend fun createGroup(): Boolean {
        if (manager == null || channel == null) return false
        
        // Clear any existing connection or group before creating a new one
        preConnectCleanup(waitForGroupRemoval = true)

        // Only ERROR and BUSY increase the counter and try again; any other reason returns false
        // at once. For example, ERROR, BUSY, ERROR uses all three tries and returns false.
        var retry = 0
        while (retry < 3) {
            // -1 marks success, since failure reasons start at 0 (ERROR)
            val result = suspendCancellableCoroutine<Int> { cont ->
                manager.createGroup(channel, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        Log.d("WifiDirectManager", "Group creation initiated")
                        cont.resume(-1)
                    }
                    override fun onFailure(reason: Int) {
                        Log.e("WifiDirectManager", "Group creation failed: $reason")
                        cont.resume(reason)
                    }
                })
            }

            if (result == -1) return true
            
            // On ERROR or BUSY, clean up aggressively and retry
            when (result) {
                WifiP2pManager.ERROR -> {
                    retry++
                    Log.w("WifiDirectManager", "P2P stack returned ERROR during createGroup, retrying ($retry/3)...")
                    // The group removal is awaited, so the next createGroup call starts only after
                    // removeGroup has answered.
                    aggressiveCleanup(waitForGroupRemoval = true)
                    delay(1200)
                }
                WifiP2pManager.BUSY -> {
                    retry++
                    Log.w("WifiDirectManager", "Radio busy, retrying createGroup ($retry/3)...")
                    aggressiveCleanup(waitForGroupRemoval = true)
                    delay(1000)
                }
                else -> return false
            }
        }
        return false
    }

    /**
     * attempt only appears in the log line; retries happen inside this method. A true result means
     * the request was accepted, and the actual link shows up later in connectionInfo.
     */
    suspend fun connect(device: WifiP2pDevice, attempt: Int = 1): Boolean {
        if (manager == null || channel == null) return false
        
        Log.d("WifiDirectManager", "[Attempt $attempt/3] Connecting to ${device.deviceAddress} (${device.deviceName})...")
        preConnectCleanup(waitForGroupRemoval = true)

        // This pause comes after a cleanup that already waited for the removeGroup answer.
        delay(500)

        // WPS PBC (Push Button Configuration)
        val config = WifiP2pConfig().apply {
            deviceAddress = device.deviceAddress
            wps.setup = WpsInfo.PBC
            // On the 0–15 scale, 0 asks the framework to let the other device become group owner.
            groupOwnerIntent = 0 // Bias towards being the client
        }

        // Allows two connect calls in total; the same config is reused on the retry.
        var retry = 0
        while (retry < 2) {
            // -1 marks success, since failure reasons start at 0 (ERROR)
            val result = suspendCancellableCoroutine<Int> { cont ->
                manager.connect(channel, config, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        Log.i("WifiDirectManager", "Connect initiation SUCCESS. Awaiting system dialog/auth...")
                        cont.resume(-1)
                    }
                    override fun onFailure(reason: Int) {
                        Log.e("WifiDirectManager", "Connect initiation FAILED: $reason")
                        cont.resume(reason)
                    }
                })
            }

            if (result == -1) return true

            // For "ERROR" (0) or "BUSY" (2), we try an aggressive stack reset
            when (result) {
                WifiP2pManager.ERROR, WifiP2pManager.BUSY -> {
                    retry++
                    Log.w("WifiDirectManager", "P2P connect returned $result, retrying after cleanup...")
                    aggressiveCleanup(waitForGroupRemoval = true)
                    // Its result is ignored, and when it meets BUSY it can itself wait up to 2.4 s
                    // before this delay begins.
                    discoverPeers() // Re-scan to refresh device metadata
                    delay(1200)
                }
                else -> return false
            }
        }
        return false
    }

    /**
     * Disconnects from the current WiFi network and removes an existing P2P group.
     * 
     * @param waitForGroupRemoval If true, waits for removeGroup to resolve before returning.
     */
    private suspend fun preConnectCleanup(waitForGroupRemoval: Boolean) {
        // Every exception is caught and logged, so cleanup never stops createGroup or connect from
        // going on.
        try {
            // 1. Disconnect from any active WiFi network to free up the radio
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            // The station link is dropped only when Wi-Fi is on; the call's result is not checked.
            if (wm != null && wm.isWifiEnabled) {
                Log.i("WifiDirectManager", "Cleanup: Disconnecting current WiFi to focus radio...")
                wm.disconnect()
            }

            // 2. Clear any legacy P2P group - wait for it if requested
            if (waitForGroupRemoval) {
                // The returned code is only logged and does not change what happens next.
                val before = removeGroupIfPossible()
                Log.d("WifiDirectManager", "Pre-connect group cleanup result: $before")
            } else {
                // Without waiting, removal is started and this method returns before the group is
                // gone; failure is ignored.
                manager?.removeGroup(channel, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() { Log.d("WifiDirectManager", "Pre-connect: removed existing group") }
                    override fun onFailure(reason: Int) {}
                })
            }
        } catch (e: Exception) {
            Log.e("WifiDirectManager", "Cleanup failed: ${e.message}")
        }
    }

    /**
     * Discovery is stopped without a listener, so that call is never awaited; only the group
     * removal can be awaited.
     */
    private suspend fun aggressiveCleanup(waitForGroupRemoval: Boolean) {
        try {
            manager?.stopPeerDiscovery(channel, null)
            if (waitForGroupRemoval) {
                removeGroupIfPossible()
            } else {
                manager?.removeGroup(channel, null)
            }
            Log.i("WifiDirectManager", "Aggressive cleanup performed (StopDiscovery + RemoveGroup)")
        } catch (e: Exception) {
            Log.e("WifiDirectManager", "Aggressive cleanup failed", e)
        }
    }

    /**
     * Returns 0 when manager or channel is null or when removal succeeds, otherwise the failure
     * reason. The value 0 is the same as ERROR, so callers cannot tell these cases apart.
     */
    private suspend fun removeGroupIfPossible(): Int {
        val mgr = manager ?: return 0
        val ch = channel ?: return 0
        return suspendCancellableCoroutine { cont ->
            mgr.removeGroup(ch, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    Log.d("WifiDirectManager", "Pre-connect: removed existing group")
                    cont.resume(0)
                }
                override fun onFailure(reason: Int) {
                    Log.d("WifiDirectManager", "Pre-connect: removeGroup ignored ($reason)")
                    cont.resume(reason)
                }
            })
        }
    }

    /**
     * Returns true when removeGroup is accepted; connectionInfo turns null only when the later
     * disconnect broadcast arrives.
     */
    suspend fun disconnect(): Boolean = suspendCancellableCoroutine { cont ->
        if (manager == null || channel == null) {
            cont.resume(false)
            return@suspendCancellableCoroutine
        }
        manager.removeGroup(channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                Log.d("WifiDirectManager", "Disconnect/RemoveGroup initiated")
                cont.resume(true)
            }
            override fun onFailure(reason: Int) {
                Log.e("WifiDirectManager", "RemoveGroup failed: $reason")
                cont.resume(false)
            }
        })
    }

    /**
     * Unregistering a receiver that is not registered, for example on a second close, throws; that
     * exception is swallowed here.
     */
    fun close() {
        try {
            context.unregisterReceiver(receiver)
        } catch (_: Exception) {}
        channel?.close()
    }
}

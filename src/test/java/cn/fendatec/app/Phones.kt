package cn.fendatec.app

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import cn.fendatec.app.persistence.MessageDatabase
import cn.fendatec.app.transport.TransportEvent
import cn.fendatec.app.transport.WifiDirectTransport
import cn.fendatec.app.ui.emergency.EmergencyViewModel
import cn.fendatec.app.ui.emergency.SessionState
import java.net.InetAddress
import java.time.Duration
import java.util.Collections
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** Test helpers: phones are EmergencyViewModels in one process, linked over loopback TCP. */
internal val app: Application get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper, moving its clock [stepMs] a round, until [done] holds. */
internal fun waitFor(timeoutMs: Long = 15_000, stepMs: Long = 20, done: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        if (done()) return
        check(System.nanoTime() < end) { "condition not met within $timeoutMs ms" }
        Thread.sleep(5)
    }
}

/** Moves the main looper's clock by [ms]. */
internal fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The shared Room database starts empty (Room refuses the main thread). */
internal fun clearDatabase() = thread { MessageDatabase.getInstance(app).clearAllTables() }.join()

internal val EmergencyViewModel.wifi: WifiDirectTransport
    get() = transport.activeTransport.value as WifiDirectTransport

/** Gives each phone's WifiDirectManager a formed group whose owner is on loopback. */
internal fun giveGroupInfo(vararg phones: Pair<EmergencyViewModel, Boolean>) {
    val p2p = app.getSystemService(WifiP2pManager::class.java)!!
    for ((vm, owner) in phones) {
        val manager = vm.wifi.wifiDirectManager
        val channel = manager.javaClass.getDeclaredField("channel").apply { isAccessible = true }.get(manager)
        shadowOf(p2p).setConnectionInfo(channel as WifiP2pManager.Channel, WifiP2pInfo().apply {
            groupFormed = true
            isGroupOwner = owner
            groupOwnerAddress = InetAddress.getLoopbackAddress()
        })
    }
    val info = ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED,
    )
    app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info))
}

/** Two phones linked over the Wi-Fi Direct TCP link, both ready to chat. */
internal fun linkedPhones(): Pair<EmergencyViewModel, EmergencyViewModel> {
    val host = EmergencyViewModel(app)
    val joiner = EmergencyViewModel(app)
    advance(100)
    giveGroupInfo(host to true, joiner to false)
    waitFor { listOf(host, joiner).all { it.sessionState.value == SessionState.CONNECTED && it.uiReadyToChat.value } }
    return host to joiner
}

/** Closes the phones' transports so no socket outlives the test. */
internal fun hangUp(vararg phones: EmergencyViewModel) {
    CoroutineScope(Dispatchers.Main).launch { phones.forEach { it.transport.disconnect() } }
    waitFor { phones.all { it.wifi.tcpConnection?.isConnected() != true } }
}

/** Bluetooth LE present, on and permitted (before the phones are made). */
internal fun enableBluetooth(): android.bluetooth.BluetoothAdapter {
    shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true)
    shadowOf(app).grantPermissions(
        android.Manifest.permission.BLUETOOTH_CONNECT,
        android.Manifest.permission.BLUETOOTH_SCAN,
        android.Manifest.permission.BLUETOOTH_ADVERTISE,
        android.Manifest.permission.ACCESS_FINE_LOCATION,
    )
    val adapter = app.getSystemService(android.bluetooth.BluetoothManager::class.java)!!.adapter
    shadowOf(adapter).setEnabled(true)
    shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
    return adapter
}

/** The GATT server a phone's BLE transport opened when it started hosting. */
internal val EmergencyViewModel.gattServer: android.bluetooth.BluetoothGattServer?
    get() = wifi.bleTransport.javaClass.getDeclaredField("gattServer").apply { isAccessible = true }
        .get(wifi.bleTransport) as android.bluetooth.BluetoothGattServer?

/** Keeps the main looper running for [ms] of real time, so what is in flight lands. */
internal fun settle(ms: Long) {
    val end = System.currentTimeMillis() + ms
    waitFor { System.currentTimeMillis() >= end }
}

/** The events of [type] that the phone's transport delivers, as they come. */
internal fun <T : TransportEvent> EmergencyViewModel.eventsOf(type: Class<T>): List<T> {
    val events = Collections.synchronizedList(mutableListOf<T>())
    CoroutineScope(Dispatchers.Unconfined).launch {
        transport.events.collect { if (type.isInstance(it)) events += type.cast(it) }
    }
    return events
}

/** The WebView in [view]'s hierarchy, if one is shown. */
internal fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}

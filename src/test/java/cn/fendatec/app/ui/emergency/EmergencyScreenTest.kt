/*
 * Drives the Emergency Link screen through MainActivity with Compose test finders: it launches the
 * activity, takes its view model and switches to the tab. One test shows that hosting and joining
 * are blocked while Bluetooth is off and a hotspot is on. The others move the virtual clock to
 * reach the advertising and discovery time-outs, and feed scan results to the shadow scanner's
 * callback by hand.
 */
package cn.fendatec.app.ui.emergency

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import cn.fendatec.app.MainActivity
import cn.fendatec.app.advance
import cn.fendatec.app.app
import cn.fendatec.app.enableBluetooth
import cn.fendatec.app.gattServer
import cn.fendatec.app.transport.BleTransport
import cn.fendatec.app.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBuild

/** The Emergency Link screen as the user reaches it from its tab. */
@RunWith(RobolectricTestRunner::class)
class EmergencyScreenTest {
    /**
     * The rule is empty because ActivityScenario launches the activity itself; the rule only finds
     * and clicks nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var model: EmergencyViewModel

    private fun openEmergencyLink() {
        // The view model is taken from the activity's provider, so it is the same instance the
        // screen uses.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity {
            model = ViewModelProvider(it)[EmergencyViewModel::class.java]
        }
        // The second selectable node is taken as the Emergency Link tab.
        compose.onAllNodes(isSelectable())[1].performClick()
        compose.waitForIdle()
    }

    @After
    fun close() {
        scenario?.close()
    }

    private fun showsText(text: String) = compose.onNodeWithText(text).assertIsDisplayed()

    @Test
    fun entryWarnsOfBluetoothOffBlocksHostAndJoinOnHotspotAndGuidesOemDevices() {
        // Sets the manufacturer that makes the screen show its OEM guidance dialog, which is
        // dismissed just below.
        ShadowBuild.setManufacturer("Xiaomi")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        // The broadcast is sticky, so a receiver registered later in the activity still gets it.
        // The state sent is one the screen reads as hotspot on, as the warning below shows.
        app.sendStickyBroadcast(Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13))
        openEmergencyLink()

        showsText("后台保活建议")
        compose.onNodeWithText("稍后再说").performClick()
        assertEquals(false, model.showOemGuidance.value)

        showsText("Bluetooth is off. Turn it on to use the Emergency Link.")
        val hotspot = "检测到热点已开启。请先关闭热点，否则WLAN传输功能可能无法正常使用。"
        // Both buttons show the hotspot warning and leave the session IDLE; the warning is
        // dismissed before the next button is tried.
        for (action in listOf("Host", "Join")) {
            compose.onNodeWithText(action).performClick()
            compose.waitForIdle()
            showsText(hotspot)
            assertEquals(SessionState.IDLE, model.sessionState.value)
            compose.onNodeWithText("Dismiss").performClick()
        }
        // Neither refused attempt started a service.
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun hostAdvertisesItsGattServiceAndTimesOutAfter25Seconds() {
        val adapter = enableBluetooth()
        openEmergencyLink()
        compose.onNodeWithText("Host").performClick()
        waitFor { model.sessionState.value == SessionState.ADVERTISING && model.gattServer != null }
        // A short clock step lets the screen settle into its waiting text.
        advance(300)
        showsText("Waiting for a peer to join…")
        showsText("Session: ${model.sessionId.value}")
        // The GATT server offers one service, BleTransport.SERVICE_UUID, and exactly one
        // advertisement was requested.
        assertEquals(listOf(BleTransport.SERVICE_UUID), model.gattServer!!.services.map { it.uuid })
        assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)

        // 25 s of virtual time ends advertising and returns the session to IDLE.
        advance(25_000)
        compose.waitForIdle()
        showsText("Advertising timed out.")
        assertEquals(SessionState.IDLE, model.sessionState.value)
    }

    @Test
    fun joinListsHostsWithSignalTimesOutWithoutOneAndConnectsOnATap() {
        val adapter = enableBluetooth()
        openEmergencyLink()
        compose.onNodeWithText("Join").performClick()
        waitFor { model.sessionState.value == SessionState.DISCOVERING }
        // 12 s without finding a host ends discovery.
        advance(12_000)
        compose.waitForIdle()
        showsText("Discovery timed out.")
        assertEquals(SessionState.IDLE, model.sessionState.value)

        compose.onNodeWithText("Join").performClick()
        waitFor { model.sessionState.value == SessionState.DISCOVERING }
        // The second Join starts one fresh scan, and its callback is fed results by hand.
        val scan = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        fun seen(address: String, name: String, rssi: Int) {
            val device = ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, rssi, 0))
        }
        // Each name reads as a label, a colon and a session id; tapping "Ada:ab12cd34" later sets
        // sessionId to ab12cd34.
        seen("00:11:22:33:44:01", "Ada:ab12cd34", -61)
        seen("00:11:22:33:44:02", "Bo:ff00ee11", -80)
        waitFor { model.discoveredHosts.size == 2 }
        // Rows show the name and RSSI joined by "  ·  ".
        showsText("Ada:ab12cd34  ·  -61 dBm")
        showsText("Bo:ff00ee11  ·  -80 dBm")

        compose.onNodeWithText("Ada:ab12cd34  ·  -61 dBm").performClick()
        waitFor { model.sessionState.value == SessionState.CONNECTING }
        showsText("Connecting…")
        assertEquals("ab12cd34", model.sessionId.value)
        // Tapping a host opens a GATT connection to its address.
        assertTrue(shadowOf(adapter.getRemoteDevice("00:11:22:33:44:01")).bluetoothGatts.isNotEmpty())
    }
}

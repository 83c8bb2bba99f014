/*
 * Checks how the view model keeps a session alive and when it gives up. It covers ping-based
 * signal strength, the idle time-out, the foreground transport service, transport errors and the
 * cap on reconnect attempts. Some tests drive a real linked pair; others push transport states and
 * events into a lone view model by hand and step the virtual clock.
 */
package cn.fendatec.app.ui.emergency

import android.app.Notification
import cn.fendatec.app.advance
import cn.fendatec.app.app
import cn.fendatec.app.clearDatabase
import cn.fendatec.app.hangUp
import cn.fendatec.app.linkedPhones
import cn.fendatec.app.transport.TransportEvent
import cn.fendatec.app.transport.TransportService
import cn.fendatec.app.transport.TransportState
import cn.fendatec.app.waitFor
import cn.fendatec.app.wifi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkHealthTest {
    @Before
    fun setUp() = clearDatabase()

    @Test
    fun answeredPingsSetTheSignalAndTwoIdleMinutesEndTheSession() {
        val (host, joiner) = linkedPhones()
        waitFor { host.peerSignalStrength.value != null && joiner.peerSignalStrength.value != null }
        assertEquals(-55, host.peerSignalStrength.value) // loopback answers fast and loses nothing

        // 121,000 ms is two minutes and one second, just past the two idle minutes named in the
        // test.
        val idleSince = System.currentTimeMillis() - 121_000
        // The private field is set by reflection, so the session looks idle without any waiting.
        EmergencyViewModel::class.java.getDeclaredField("lastActivityTimeMs").apply { isAccessible = true }.setLong(host, idleSince)
        // Moving the clock on by 15 s gives the idle check a chance to run.
        advance(15_000)
        waitFor { host.sessionState.value != SessionState.CONNECTED }
        assertEquals("Session idle timeout.", host.timeoutMessage.value)
        hangUp(host, joiner)
    }

    @Test
    fun sessionStartKeepsTheLinkAliveInTheForegroundUntilDisconnect() {
        val phone = EmergencyViewModel(app)
        phone.startDiscovery()
        val started = shadowOf(app).nextStartedService
        assertEquals(TransportService::class.java.name, started.component!!.className)
        // The service is built from the very intent the view model sent and then started, so its
        // foreground notification can be read.
        val service = Robolectric.buildService(TransportService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)

        phone.disconnect()
        // Disconnect stops the TransportService that the session started.
        assertEquals(TransportService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        waitFor { phone.sessionState.value == SessionState.IDLE }
    }

    @Test
    fun aTransportErrorIsShownAndEndsAConnectAttempt() {
        val phone = EmergencyViewModel(app)
        // A short step lets the view model begin collecting the Wi-Fi transport's state.
        advance(100)
        // An error is shown even when no session is under way.
        phone.wifi._state.value = TransportState.Error("Wi-Fi handover timed out")
        waitFor { phone.errorMessage.value == "Wi-Fi handover timed out" }
        phone.wifi._state.value = TransportState.Connecting("Handshaking...")
        waitFor { phone.sessionState.value == SessionState.CONNECTING }
        // The same kind of error during CONNECTING also drops the session back to IDLE.
        phone.wifi._state.value = TransportState.Error("TCP Handshake Failed")
        waitFor { phone.sessionState.value == SessionState.IDLE && phone.errorMessage.value == "TCP Handshake Failed" }
    }

    @Test
    fun reconnectingStopsAfterThreeAttemptsThatEachEndInAnotherDrop() {
        val phone = EmergencyViewModel(app)
        phone.updateSessionState(TransportState.Connected("peer", "Peer"))
        // Each round is one reconnect attempt that ends in another drop.
        repeat(3) {
            phone.handleTransportEvent(TransportEvent.Disconnected)
            advance(20_000) // the attempt's back-off passes and it looks for the peer again
            phone.updateSessionState(TransportState.Connecting("peer")) // it reaches the peer, and that link drops too
        }
        // After three such rounds, this fourth drop ends reconnecting with the failure message.
        phone.handleTransportEvent(TransportEvent.Disconnected)
        assertEquals("Reconnection failed. Please restart discovery.", phone.timeoutMessage.value)
        phone.disconnect() // and the scan that the attempts started stops
        waitFor { phone.sessionState.value == SessionState.IDLE }
    }
}

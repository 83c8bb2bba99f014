package cn.fendatec.app.transport.connection

import cn.fendatec.app.advance
import cn.fendatec.app.app
import cn.fendatec.app.giveGroupInfo
import cn.fendatec.app.hangUp
import cn.fendatec.app.settle
import cn.fendatec.app.ui.emergency.EmergencyViewModel
import cn.fendatec.app.waitFor
import cn.fendatec.app.wifi
import java.io.DataOutputStream
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The group owner's end of the TCP link, with a bare socket as the peer. */
@RunWith(RobolectricTestRunner::class)
class TcpLinkTest {
    private fun ownerWaitingForAPeer(): EmergencyViewModel {
        val owner = EmergencyViewModel(app)
        advance(100)
        giveGroupInfo(owner to true)
        // CONNECTING here means the owner is waiting for a peer on its port.
        waitFor { owner.wifi.tcpConnection?.state?.value == ConnectionState.CONNECTING }
        return owner
    }

    private fun peerOf(owner: EmergencyViewModel): Socket {
        var peer: Socket? = null
        // Keeps retrying until the owner's listening socket accepts the connection.
        waitFor { runCatching { Socket("127.0.0.1", 8888) }.onSuccess { peer = it }.isSuccess }
        waitFor { owner.wifi.tcpConnection!!.isConnected() }
        return peer!!
    }

    @Test
    fun aTextFrameDeclaringAHugeLengthDropsTheLinkWithoutCrashingTheApp() {
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects uncaught exceptions from any thread; the finally block puts the earlier handler
        // back for later tests.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val owner = ownerWaitingForAPeer()
            val peer = peerOf(owner)
            // A type byte of 0 followed by a length of Int.MAX_VALUE; the owner has to drop the
            // link instead of trying to read that much.
            DataOutputStream(peer.getOutputStream()).apply { writeByte(0); writeInt(Int.MAX_VALUE); flush() }
            waitFor { !owner.wifi.tcpConnection!!.isConnected() }
            // Gives other threads time to fail, if they were going to.
            settle(200)
            assertEquals(emptyList<Throwable>(), crashes)
            peer.close()
            hangUp(owner)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun aPeerSilentPastTheHeartbeatTimeoutHasItsSocketClosed() {
        val owner = ownerWaitingForAPeer()
        // A 10 s read timeout bounds the wait below in case the owner never closes.
        val peer = peerOf(owner).apply { soTimeout = 10_000 }
        // Sets the last read 46 s into the past, beyond the heartbeat timeout.
        owner.wifi.tcpConnection!!.lastSuccessfulReadMs = System.currentTimeMillis() - 46_000
        val input = peer.getInputStream()
        while (input.read() == 2) Unit // heartbeats, until the owner closes its end
        assertEquals(ConnectionState.DISCONNECTED, owner.wifi.tcpConnection!!.state.value)
        peer.close()
        hangUp(owner)
    }

    @Test
    fun anOwnerThatNoPeerReachesInAMinuteFailsAndFreesThePort() {
        val owner = ownerWaitingForAPeer()
        // A minute with no peer must fail the owner's connection.
        advance(60_000)
        waitFor { owner.wifi.tcpConnection!!.state.value == ConnectionState.FAILED }
        // Binding port 8888 again succeeds only once the owner has released it.
        ServerSocket(8888).close()
        hangUp(owner)
    }
}

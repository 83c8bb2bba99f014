/*
 * Checks how often ConnectionLifecycle reconnects, using a fake TransportConnection. Each connect
 * moves the fake to CONNECTING and then, 100 ms later on the main dispatcher, to FAILED. The
 * lifecycle watches that state and calls connect again after a failure. attempts counts every
 * call, including the test's own first one.
 */
package cn.fendatec.app.transport.connection

import cn.fendatec.app.advance
import cn.fendatec.app.discovery.model.PeerDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionLifecycleTest {
    /** A link whose every attempt fails a moment after it starts, as an unreachable peer's does. */
    private class UnreachablePeer : TransportConnection {
        var attempts = 0
        override val id = "peer"
        override val remoteDevice = PeerDevice("peer", "Peer")
        override val state = MutableStateFlow(ConnectionState.IDLE)
        override val incomingBytes = emptyFlow<ByteArray>()
        override suspend fun connect(target: PeerDevice) {
            attempts++
            state.value = ConnectionState.CONNECTING
            // Running on Main puts the delay on Robolectric's main looper, so advance() decides
            // when FAILED arrives.
            CoroutineScope(Dispatchers.Main).launch { delay(100); state.value = ConnectionState.FAILED }
        }
        override suspend fun send(bytes: ByteArray) = Unit
        override suspend fun disconnect() = Unit
        override fun close() = Unit
    }

    @Test
    fun failedConnectionIsConnectedAgainAtMostThreeTimes() {
        val peer = UnreachablePeer()
        val lifecycle = ConnectionLifecycle(peer, CoroutineScope(Dispatchers.Main))
        lifecycle.start()
        // The first attempt is made by the test itself.
        runBlocking { peer.connect(peer.remoteDevice) }
        advance(1_050) // fails at 100 ms; the first retry waits 1 s
        assertEquals(1, peer.attempts)
        advance(100)
        // The first retry starts at 1100 ms, making 2 attempts.
        assertEquals(2, peer.attempts)
        advance(60_000)
        // One attempt plus three retries make 4, and even a further minute brings no more.
        assertEquals(4, peer.attempts)
        lifecycle.stop()
    }
}

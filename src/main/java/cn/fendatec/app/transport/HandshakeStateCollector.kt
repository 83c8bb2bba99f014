/*
 * Reacts only to BLE becoming connected: a device in the client role sends HANDSHAKE_PING over the
 * control channel after a 1.2-second delay, while a host only logs and waits for that ping.
 */
package cn.fendatec.app.transport

import android.util.Log

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

class HandshakeStateCollector(private val transport: WifiDirectTransport) : FlowCollector<TransportState> {
    override suspend fun emit(state: TransportState) {
        if (state is TransportState.Connected) {
            if (!transport.isHostRole) {
                Log.i("WifiDirectTransport", "[Client] BLE Ready. Initiating handover...")
                delay(1200)
                transport.bleTransport.sendControlMessage("HANDSHAKE_PING")
            } else {
                Log.i("WifiDirectTransport", "[Host] Client connected via BLE. Waiting for its ping...")
            }
        }
    }
}

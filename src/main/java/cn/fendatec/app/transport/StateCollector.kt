/*
 * Mirrors BLE link states into the transport's own state, and only while the transport is still in
 * an early phase.
 */
package cn.fendatec.app.transport

import android.util.Log

import kotlinx.coroutines.flow.FlowCollector

class StateCollector(private val transport: WifiDirectTransport) : FlowCollector<TransportState> {
    override suspend fun emit(bleState: TransportState) {
        // An Idle BLE state is dropped during a handover, so the handover's state is not reset.
        if (transport.isHandingOver && bleState is TransportState.Idle) {
            Log.d("WifiDirectTransport", "Ignoring BLE Idle state during active handover.")
            return
        }

        // BLE Connected moves only an Idle or Discovering transport to
        // Connecting("Handshaking..."); in any other state it changes nothing.
        if (bleState is TransportState.Connected) {
            if (transport._state.value is TransportState.Idle || transport._state.value is TransportState.Discovering) {
                transport._state.value = TransportState.Connecting("Handshaking...")
            }
        } else {
            // Other BLE states are copied only while the transport is Idle, Discovering or
            // Connecting; for example, a BLE Error during Connecting becomes the transport state.
            if (
                transport._state.value is TransportState.Idle ||
                transport._state.value is TransportState.Discovering ||
                transport._state.value is TransportState.Connecting ||
                (transport._state.value is TransportState.Advertising && bleState is TransportState.Connected)
            ) {
                transport._state.value = bleState
            }
        }
    }
}

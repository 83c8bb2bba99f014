/*
 * Maps TCP connection states onto WifiDirectTransport's state and handover bookkeeping. CONNECTED
 * publishes Connected and ends the handover. FAILED always publishes an Error. A DISCONNECTED
 * arriving mid-handover is treated as transient and leaves state untouched. All three stop the
 * handover watchdog, and any other state is ignored.
 */
package cn.fendatec.app.transport

import android.util.Log

import cn.fendatec.app.transport.connection.ConnectionState

import kotlinx.coroutines.flow.FlowCollector

class TcpStateCollector(
    private val roleId: String,
    private val transport: WifiDirectTransport,
    private val peerName: String
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        Log.d("WifiDirectTransport", "TCP State changed: $value for role: $roleId")
        when (value) {
            ConnectionState.CONNECTED -> {
                transport._state.value = TransportState.Connected(roleId, peerName)
                transport.isHandingOver = false
                transport.handoverTimeoutJob?.cancel()
            }

            ConnectionState.DISCONNECTED -> {
                // Only a drop outside a handover resets to Idle, emits Disconnected and clears the
                // group id; during a handover the state is kept.
                if (!transport.isHandingOver) {
                    transport._state.value = TransportState.Idle
                    transport._events.emit(TransportEvent.Disconnected)
                    transport.currentTcpGroupId = ""
                }
                // The watchdog is cancelled in both cases, so a drop during handover no longer
                // ends in the watchdog's timeout error.
                transport.handoverTimeoutJob?.cancel()
            }

            ConnectionState.FAILED -> {
                transport.isHandingOver = false
                transport._state.value = TransportState.Error("TCP Handshake Failed")
                transport.currentTcpGroupId = ""
                transport.handoverTimeoutJob?.cancel()
            }

            else -> {
            }
        }
    }
}

/*
 * Forwards each transport state to the session state; a Connected state also triggers replay of
 * unacknowledged messages, after the session update.
 */
package cn.fendatec.app.ui.emergency

import cn.fendatec.app.transport.TransportState
import kotlinx.coroutines.flow.FlowCollector

internal class TransportStateCollector(
    private val model: EmergencyViewModel
) : FlowCollector<TransportState> {
    override suspend fun emit(value: TransportState) {
        model.updateSessionState(value)
        if (value is TransportState.Connected) {
            model.replayUnackedMessages()
        }
    }
}

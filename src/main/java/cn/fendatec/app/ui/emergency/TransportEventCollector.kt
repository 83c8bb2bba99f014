/*
 * Adapts the view model as a flow collector, handing each transport event to handleTransportEvent
 * in arrival order.
 */
package cn.fendatec.app.ui.emergency

import cn.fendatec.app.transport.TransportEvent
import kotlinx.coroutines.flow.FlowCollector

internal class TransportEventCollector(
    private val model: EmergencyViewModel
) : FlowCollector<TransportEvent> {
    override suspend fun emit(value: TransportEvent) {
        model.handleTransportEvent(value)
    }
}

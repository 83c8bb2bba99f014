/*
 * Collects the current TCP connection's incoming events through a TcpIncomingEventCollector,
 * suspending until that flow ends or the calling job is cancelled.
 */
package cn.fendatec.app.transport

class TcpIncomingEventsReader(
    private val transport: WifiDirectTransport,
    private val roleId: String
) {
    suspend operator fun invoke() {
        // If tcpConnection is null when this runs, the safe calls skip collect and invoke returns
        // at once.
        transport.tcpConnection?.incomingEvents?.collect(
            TcpIncomingEventCollector(
                transport = transport,
                roleId = roleId
            )
        )
    }
}

/*
 * Collects the current TCP connection's state flow through a TcpStateCollector, suspending until
 * cancelled; it does nothing if tcpConnection is null when invoked.
 */
package cn.fendatec.app.transport

class TcpStateObserver(
    private val transport: WifiDirectTransport,
    private val roleId: String,
    private val peerName: String
) {
    suspend operator fun invoke() {
        transport.tcpConnection?.state?.collect(
            TcpStateCollector(
                roleId = roleId,
                transport = transport,
                peerName = peerName
            )
        )
    }
}

package cn.fendatec.app.transport

/**
 * Lifecycle state of a transport, as ITransport.state reports it.
 */
sealed class TransportState {
    object Idle : TransportState()
    object Advertising : TransportState()
    object Discovering : TransportState()
    data class Connecting(val id: String) : TransportState()
    data class Connected(val remoteId: String, val remoteName: String) : TransportState()
    data class Error(val message: String) : TransportState()
}

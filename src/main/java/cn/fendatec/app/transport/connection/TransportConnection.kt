/*
 * Contract for a connection to one peer device: connect to a target, send byte arrays, observe
 * connection state and incoming bytes as flows, then disconnect or close.
 */
package cn.fendatec.app.transport.connection

import cn.fendatec.app.discovery.model.PeerDevice

import java.io.Closeable
import java.io.IOException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface TransportConnection : Closeable {
    val id: String
    val remoteDevice: PeerDevice?
    val state: StateFlow<ConnectionState>
    val incomingBytes: Flow<ByteArray>

    suspend fun connect(target: PeerDevice)

    @Throws(IOException::class)
    suspend fun send(bytes: ByteArray)

    suspend fun disconnect()
}

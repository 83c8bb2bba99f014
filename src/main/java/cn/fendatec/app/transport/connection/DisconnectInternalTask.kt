/*
 * Forwards directly to disconnectInternal on the connection, adding no logic of its own.
 */
package cn.fendatec.app.transport.connection

/**
 * 在协程中执行内部断开连接。
 */
internal fun TcpTransportConnection.disconnectInternalTask() {
    disconnectInternal()
}

/*
 * Picks server or client mode from the current WiFi Direct group info and runs it, turning any
 * failure into a FAILED state unless shutdown is underway.
 */
package cn.fendatec.app.transport.connection

import android.util.Log
import java.io.IOException

/**
 * 根据 WiFi Direct 组角色建立连接：GO 端作为服务端，其余作为客户端连接 GO 地址。
 * 失败时（非主动关闭）将状态置为 FAILED。
 */
internal suspend fun TcpTransportConnection.runConnection() {
    try {
        val wifiInfo = wifiDirectManager.connectionInfo.value
            ?: throw IOException("WiFi Direct group not formed")

        if (wifiInfo.isGroupOwner) runServer()
        else {
            val hostAddress = wifiInfo.groupOwnerAddress?.hostAddress
                ?: throw IOException("GO address not available")
            runClient(hostAddress)
        }
    } catch (e: Exception) {
        // Errors during a deliberate close are not logged and leave the state unchanged.
        if (!isClosing.get()) {
            Log.e("TcpTransportConnection", "Connection failed for $id", e)
            _state.value = ConnectionState.FAILED
        }
    }
}

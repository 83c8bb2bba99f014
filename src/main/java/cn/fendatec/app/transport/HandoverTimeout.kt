/*
 * Waits 45 seconds, then, if a handover is still in progress, clears that flag, sets an error
 * state and forgets the current TCP group key.
 */
package cn.fendatec.app.transport

import android.util.Log

import kotlinx.coroutines.delay

class HandoverTimeout(private val transport: WifiDirectTransport) {
    suspend operator fun invoke() {
        delay(45000)
        if (transport.isHandingOver) {
            Log.w("WifiDirectTransport", "Handover timed out after 45s - resetting")
            transport.isHandingOver = false
            transport._state.value = TransportState.Error("WiFi handover timed out")
            transport.currentTcpGroupId = ""
        }
    }
}

/*
 * Runs one delayed reconnect try: after waiting, it rediscovers the service only if the scope is
 * live and the session is still DISCONNECTED, recording the attempt number first.
 */
package cn.fendatec.app.ui.emergency

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class ReconnectAttempt(
    private val delayMs: Long,
    private val model: EmergencyViewModel,
    private val attempt: Int
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        delay(delayMs)
        if (!scope.isActive || model._sessionState.value != SessionState.DISCONNECTED) return
        model.reconnectAttempts = attempt
        model._discoveredHosts.clear()
        model.transport.disconnect()
        delay(500)
        model.transport.discover(EmergencyViewModel.SERVICE_ID)
    }
}

/*
 * Retries a failed transport connection with exponential backoff by watching its state flow. start
 * launches one collector in the given scope, where each FAILED state waits and then calls connect
 * again on the remote device, and CONNECTED resets the attempt count. stop cancels the collector
 * so start can launch a new one.
 */
package cn.fendatec.app.transport.connection

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlin.math.min
import kotlin.math.pow

private const val TAG = "ConnectionLifecycle"

class ConnectionLifecycle(
    private val connection: TransportConnection,
    private val scope: CoroutineScope
) {
    private var lifecycleJob: Job? = null
    
    // 重連配置
    private val maxRetries = 3
    private var retryCount = 0
    private val baseDelay = 1000L
    private val maxDelay = 30000L

    fun start() {
        // A second start while a collector is running does nothing.
        if (lifecycleJob != null) return
        
        lifecycleJob = scope.launch {
            // collectLatest cancels a handleFailure still waiting in delay when a newer state
            // arrives, so that pending retry is dropped.
            connection.state.collectLatest { state ->
                when (state) {
                    ConnectionState.FAILED -> {
                        handleFailure()
                    }
                    ConnectionState.CONNECTED -> {
                        retryCount = 0 // 連線成功，重置重試計數
                    }
                    else -> {}
                }
            }
        }
    }

    private suspend fun handleFailure() {
        if (retryCount < maxRetries) {
            // Waits are 1000, 2000 and 4000 ms for attempts one to three, so the 30000 cap is not
            // reached with three retries.
            val delayMs = min(maxDelay, baseDelay * 2.0.pow(retryCount.toDouble()).toLong())
            Log.i(TAG, "Connection failed for ${connection.id}. Retrying in ${delayMs}ms (Attempt ${retryCount + 1}/$maxRetries)")
            
            // The count goes up before the delay, so an attempt cancelled by a new state still
            // counts toward the limit.
            retryCount++
            delay(delayMs)
            
            try {
                // With no remoteDevice nothing is retried, but the attempt is still counted.
                connection.remoteDevice?.let { connection.connect(it) }
            } catch (e: Exception) {
                Log.e(TAG, "Reconnection attempt failed", e)
            }
        } else {
            Log.e(TAG, "Max retries reached for connection ${connection.id}. Giving up.")
        }
    }

    fun stop() {
        lifecycleJob?.cancel()
        lifecycleJob = null
    }
}

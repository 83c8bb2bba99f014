/*
 * Wraps a set of peer-to-peer transports behind the same ITransport interface, picks one as active
 * and forwards every call to it. At construction it builds a BLE and a Wi-Fi Direct transport,
 * keeps those that report availability, and selects one, preferring the entry named "WiFi-Direct",
 * then "BLE", then any other. A long-running collector mirrors the active transport's state and
 * events into this manager's own flows, restarts whenever the active transport changes, and
 * disconnects the transport it replaced. With no active transport, calls emit an error event,
 * return a failed Result or do nothing; release cancels the collector and releases each held
 * transport.
 */
package cn.fendatec.app.transport

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
import cn.fendatec.app.protocol.ReliablePacket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * The default scope pairs a SupervisorJob with the main dispatcher, so one failing child coroutine
 * does not cancel the others; the same scope is handed to both transports.
 */
class TransportManager(context: Context, private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)) : ITransport {

    /**
     * Holds only transports that reported isAvailable at construction, added in the order BLE then
     * Wi-Fi Direct.
     */
    private val transports = mutableListOf<ITransport>()
    /**
     * Null when no transport is held; each new value restarts the mirroring collector in init.
     */
    private val _activeTransport = MutableStateFlow<ITransport?>(null)
    val activeTransport: StateFlow<ITransport?> = _activeTransport.asStateFlow()

    override val name: String = "TransportManager"
    
    /**
     * Starts Idle and afterwards changes only through the mirror of the active transport's state.
     */
    private val _state = MutableStateFlow<TransportState>(TransportState.Idle)
    override val state: StateFlow<TransportState> = _state.asStateFlow()

    /**
     * The extra buffer lets emit return without suspending while up to 64 events wait for slow
     * collectors; with no subscribers, emitted events are dropped.
     */
    private val _events = MutableSharedFlow<TransportEvent>(extraBufferCapacity = 64)
    override val events: SharedFlow<TransportEvent> = _events.asSharedFlow()

    private val observerJobs = mutableListOf<Job>()

    init {
        // Throws ClassCastException if the application context is not an Application.
        val bleTransport = BleTransport(context.applicationContext as Application, scope)
        if (bleTransport.isAvailable) transports.add(bleTransport)

        val wifiDirectTransport = WifiDirectTransport(context.applicationContext as Application, scope)
        if (wifiDirectTransport.isAvailable) transports.add(wifiDirectTransport)

        // Runs before the collector is launched, but because a StateFlow hands its current value
        // to new collectors, the chosen transport is still observed.
        selectBestTransport()
        
        // Mirror the active transport's state and events; on a switch, the previous transport is disconnected.
        observerJobs += scope.launch {
            var previousTransport: ITransport? = null
            // collectLatest cancels the previous block, including both inner collectors, when a
            // new value arrives, so only the current transport is mirrored.
            _activeTransport.collectLatest { transport ->
                val old = previousTransport
                if (old != null && old != transport) {
                    // Launched separately in the outer scope so a suspending disconnect neither
                    // delays mirroring of the new transport nor is cancelled by the next restart.
                    scope.launch {
                        Log.d(name, "Transport switched, disconnecting old: ${old.name}")
                        old.disconnect()
                    }
                }
                previousTransport = transport
                
                if (transport != null) {
                    // Suspends until collectLatest cancels it, because collecting a StateFlow
                    // never completes; a failure in one child does not cancel the other.
                    supervisorScope {
                        launch {
                            transport.state.collect { 
                                _state.value = it
                            }
                        }
                        launch {
                            transport.events.collect {
                                try {
                                    _events.emit(it)
                                } catch (e: CancellationException) {
                                    // Rethrown so that cancellation from collectLatest still stops
                                    // this collector.
                                    throw e
                                } catch (_: Exception) {
                                    // Forwarding failures are ignored.
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-reads availability on each access, so it can differ from what was seen at construction.
     */
    override val isAvailable: Boolean
        get() = transports.any { it.isAvailable }

    val initializationError: String?
        get() = if (!isAvailable) {
            "No peer-to-peer transport is available on this device."
        } else {
            null
        }

    private fun selectBestTransport() {
        // Matching is by name, so with both held, Wi-Fi Direct wins even though BLE comes first in
        // the list.
        val selected = transports.firstOrNull { it.name == "WiFi-Direct" } 
                     ?: transports.firstOrNull { it.name == "BLE" }
                     ?: transports.firstOrNull()
        Log.i(name, "Selecting best transport: ${selected?.name ?: "None"} (out of ${transports.size} available)")
        _activeTransport.value = selected
    }

    /**
     * advertise, discover and connect report a missing transport as an Error event, while
     * acceptConnection and disconnect silently do nothing.
     */
    override suspend fun advertise(serviceId: String, localName: String) {
        val active = _activeTransport.value
        if (active != null) {
            active.advertise(serviceId, localName)
        } else {
            _events.emit(TransportEvent.Error("No available transport"))
        }
    }

    override suspend fun discover(serviceId: String) {
        val active = _activeTransport.value
        if (active != null) {
            active.discover(serviceId)
        } else {
            _events.emit(TransportEvent.Error("No available transport"))
        }
    }

    override suspend fun connect(endpointId: String, localName: String) {
        val active = _activeTransport.value
        if (active != null) {
            active.connect(endpointId, localName)
        } else {
            _events.emit(TransportEvent.Error("No available transport"))
        }
    }

    override suspend fun acceptConnection(endpointId: String) {
        _activeTransport.value?.acceptConnection(endpointId)
    }

    override suspend fun disconnect() {
        _activeTransport.value?.disconnect()
    }

    /**
     * Each send method returns a failed Result holding IllegalStateException, rather than
     * throwing, when no transport is active.
     */
    override suspend fun sendControlMessage(text: String): Result<Unit> {
        return _activeTransport.value?.sendControlMessage(text) ?: Result.failure(IllegalStateException("No active transport"))
    }

    override suspend fun sendReliablePacket(packet: ReliablePacket): Result<Unit> {
        return _activeTransport.value?.sendReliablePacket(packet) ?: Result.failure(IllegalStateException("No active transport"))
    }

    override suspend fun sendSignalingMessage(text: String): Result<Unit> {
        return _activeTransport.value?.sendSignalingMessage(text) ?: Result.failure(IllegalStateException("No active transport"))
    }

    override suspend fun sendAudioFrame(sequence: Int, timestampMs: Long, payload: ByteArray): Result<Unit> {
        return _activeTransport.value?.sendAudioFrame(sequence, timestampMs, payload) ?: Result.failure(IllegalStateException("No active transport"))
    }

    override suspend fun sendFile(uri: Uri): Result<Unit> {
        return _activeTransport.value?.sendFile(uri) ?: Result.failure(IllegalStateException("No active transport"))
    }

    override suspend fun sendVideoFrame(sequence: Int, timestampMs: Long, payload: ByteArray): Result<Unit> {
        return _activeTransport.value?.sendVideoFrame(sequence, timestampMs, payload) ?: Result.failure(IllegalStateException("No active transport"))
    }

    override fun release() {
        // Cancelling the mirror first means state and events stop updating before the transports
        // are released.
        observerJobs.forEach { it.cancel() }
        observerJobs.clear()
        
        transports.forEach { it.release() }
    }
}

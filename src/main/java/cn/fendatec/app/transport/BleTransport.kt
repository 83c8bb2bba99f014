/*
 * Moves short UTF-8 text messages between two Android devices over one custom GATT service with a
 * single characteristic, acting either as a peripheral that hosts the service or as a central that
 * connects to it. In host mode, advertise opens a GATT server and advertises the service UUID.
 * Incoming single or prepared writes become ControlMessageReceived events, and outgoing text goes
 * out as notifications to the most recently connected client. In client mode, discover scans for
 * the service UUID and expires devices that stop appearing. connect opens a GATT link that must
 * pass an MTU request, delayed service discovery and a CCCD write before it is marked ready, and
 * outgoing text is queued on a channel read by one coroutine that issues one characteristic write
 * at a time. Connection state is published through a StateFlow and everything else through a
 * buffered SharedFlow of events, while isHost decides which send path sendControlMessage takes.
 */
package cn.fendatec.app.transport

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import cn.fendatec.app.protocol.ReliablePacket
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Bluetooth Low Energy transport implementation using Android BLE APIs.
 *
 * Carries control/text messages only. File transfers, reliable protocol packets
 * and realtime audio/video frames are not supported.
 *
 *   - GATT notification-based server-to-client communication
 *   - Scanning with expiration of devices that are no longer seen
 *   - MTU negotiation
 */
@Suppress("DEPRECATION")
class BleTransport(
    private val application: Application,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) : ITransport {

    /**
     * Both devices must use the same UUIDs: the scanner filters on SERVICE_UUID, and both the
     * server and the client look up the characteristic by MESSAGE_CHAR_UUID.
     */
    companion object {
        private const val TAG = "BleTransport"
        private const val SERVICE_UUID_STRING = "a1b2c3d4-0000-1000-8000-00805f9b34fb"
        private const val MESSAGE_CHAR_STRING = "a1b2c3d4-0001-1000-8000-00805f9b34fb"
        /**
         * Upper bound in bytes of the UTF-8 encoding, not in characters, checked in
         * sendControlMessage before either send path runs.
         */
        private const val MAX_MESSAGE_SIZE = 512
        /**
         * Wait between a finished MTU exchange and the discoverServices call posted from
         * onMtuChanged.
         */
        private const val SERVICE_DISCOVERY_DELAY_MS = 800L
        private const val GATT_CLOSE_DELAY_MS = 400L

        val SERVICE_UUID: UUID = UUID.fromString(SERVICE_UUID_STRING)
        val MESSAGE_CHAR_UUID: UUID = UUID.fromString(MESSAGE_CHAR_STRING)
        /**
         * Standard Client Characteristic Configuration Descriptor; the server attaches it to the
         * message characteristic, and the client writes it to turn on notifications.
         */
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    override val name: String = "BLE"

    /**
     * Set once in init, and true only when the device reports the BLE feature and an adapter
     * exists; when false, the lifecycle calls return early and sends fail.
     */
    override val isAvailable: Boolean
    /**
     * Explains why isAvailable is false, and stays null when it is true.
     */
    val initializationError: String?

    private val _state = MutableStateFlow<TransportState>(TransportState.Idle)
    override val state: StateFlow<TransportState> = _state.asStateFlow()

    /**
     * The 64-slot buffer lets emits launched from Bluetooth callbacks finish without waiting for
     * slow collectors until it fills; with no collector, events are dropped.
     */
    private val _events = MutableSharedFlow<TransportEvent>(extraBufferCapacity = 64)
    override val events: SharedFlow<TransportEvent> = _events.asSharedFlow()

    /**
     * Lazy, so the system service is first looked up by the availability check in init.
     */
    private val bluetoothManager: BluetoothManager? by lazy {
        application.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    }

    private val bluetoothAdapter: BluetoothAdapter?
        get() = bluetoothManager?.adapter

    /**
     * Current client link; ClientCallback compares every callback's gatt against it to detect
     * stale instances, so it must be replaced or nulled whenever the link is dropped.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    private var gattServer: BluetoothGattServer? = null
    private var messageCharacteristic: BluetoothGattCharacteristic? = null
    private var advertiseCallback: AdvertiseCallback? = null
    private var scanCallback: ScanCallback? = null
    /**
     * Chooses the send path in sendControlMessage: notifications as server when true, queued
     * writes as client when false.
     */
    private var isHost = false
    /**
     * Target of host notifications; the server callback overwrites it on each client connect, so
     * with several clients only the latest one receives messages.
     */
    private var connectedDeviceAddress: String? = null
    /**
     * Clients connected to the GATT server, keyed by address; a notification needs the
     * BluetoothDevice object, which is looked up here through connectedDeviceAddress.
     */
    private val serverConnectedDevices = ConcurrentHashMap<String, BluetoothDevice>()
    private val serverCallback = ServerCallback()

    // ========== Coroutine-based Queue for Writes ==========
    private var isClientServicesReady = AtomicBoolean(false)
    private var clientServicesDiscovered = AtomicBoolean(false)
    /**
     * Unbounded, so trySend in sendViaGattWrite does not fail while the channel is open; the
     * channel outlives each link, and a request taken after readiness is lost completes with
     * NOT_READY.
     */
    private val writeChannel = Channel<WriteRequest>(Channel.UNLIMITED)
    private var writeQueueJob: Job? = null
    // Specifically for our queue to wait for system onCharacteristicWrite
    private val pendingWriteCompleter = AtomicReference<CompletableDeferred<WriteResult>?>(null)
    /**
     * Starts at 23, the default BLE ATT MTU, and is overwritten with the value reported to
     * onMtuChanged.
     */
    private var negotiatedMtu = 23
    private val clientCallback = ClientCallback()

    // ========== RSSI Scanning with Coroutine-based Expiration ==========
    private val isAdvertising = AtomicBoolean(false)
    /**
     * Set only after startScan is called and cleared by stopBleScanning, so stopScan is issued
     * only for a scan this class started.
     */
    private val isScanning = AtomicBoolean(false)
    /**
     * Wall-clock millisecond time at which each device address last appeared in a scan result; the
     * cleanup job reads it to decide when to emit DeviceLost.
     */
    private val discoveredDevicesTimestamps = ConcurrentHashMap<String, Long>()
    private var cleanupJob: Job? = null

    /**
     * The feature is checked before the adapter: a device that has the feature but no adapter ends
     * with isAvailable false and the error Bluetooth not available.
     */
    init {
        var available = false
        var error: String? = null

        if (!application.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            error = "BLE not supported"
        } else if (bluetoothAdapter == null) {
            error = "Bluetooth not available"
        } else {
            available = true
        }

        isAvailable = available
        initializationError = error
    }

    // ========== Lifecycle ==========

    override suspend fun advertise(serviceId: String, localName: String) {
        if (!isAvailable) return
        // Set first, so a send issued while setup is still running already takes the notification
        // path.
        isHost = true
        // A scan left over from an earlier discover is stopped, so the device does not scan and
        // advertise at the same time.
        stopBleScanning()
        // When Bluetooth is off the call returns silently: the state is unchanged and no error
        // event is emitted.
        if (!ensureBluetoothEnabled()) return
        startGattServer()
        // Advertising starts after a short delay once the GATT server is set up
        mainHandler.postDelayed({
            // Runs on the main looper 200 ms later, after advertise has already returned; success
            // shows only as the Advertising state and the AdvertisingStarted event.
            startBleAdvertising()
        }, 200)
    }

    override suspend fun discover(serviceId: String) {
        if (!isAvailable) return
        isHost = false
        // Discovery drops host mode, an earlier scan and any client link so scan results are not
        // mixed with an active connection.
        stopBleAdvertising()
        stopBleScanning()
        disconnectGatt()
        if (!ensureBluetoothEnabled()) return
        if (!ensureLocationServicesEnabled()) return
        // discover returns once the scan has started; each device is then reported through
        // DeviceFound events.
        startBleScanning()
    }

    override suspend fun connect(endpointId: String, localName: String) {
        if (!isAvailable) return
        // Stopping the scan also clears the seen-device timestamps, and the earlier client link is
        // dropped so that its late callbacks count as stale.
        stopBleScanning()
        disconnectGatt()
        if (!ensureBluetoothEnabled()) return
        // endpointId is passed to getRemoteDevice, so it must be a Bluetooth MAC address; the
        // state becomes Connecting now and turns Connected only after the CCCD handshake.
        connectToRemoteDevice(endpointId)
    }

    override suspend fun acceptConnection(endpointId: String) {
        // BLE auto-accepts; no separate accept step
        Log.d(TAG, "acceptConnection($endpointId) — auto-accepted")
    }

    /**
     * Tears down both roles whichever one is active; each helper does nothing when its part is not
     * running.
     */
    override suspend fun disconnect() {
        stopBleAdvertising()
        stopBleScanning()
        disconnectGatt()
        stopGattServer()
        isHost = false
        connectedDeviceAddress = null
        _state.value = TransportState.Idle
    }

    override suspend fun sendControlMessage(text: String): Result<Unit> {
        // Empty text is refused with the same Not available failure as a missing adapter.
        if (!isAvailable || text.isEmpty()) return Result.failure(Exception("Not available"))
        val data = text.toByteArray(Charsets.UTF_8)
        // The limit applies to encoded bytes: 200 characters that each take three UTF-8 bytes make
        // 600 bytes and are refused.
        if (data.size > MAX_MESSAGE_SIZE) return Result.failure(Exception("Too long"))

        // As host, success only means the stack accepted the notification. As client, the call
        // suspends until onCharacteristicWrite or a disconnect completes the queued request, and a
        // null deferred (link not ready) counts as not sent.
        val sent = if (isHost) {
            sendViaGattNotification(data)
        } else {
            sendViaGattWrite(data)?.await() == WriteResult.SUCCESS
        }
        // Without a connection, before the link is ready, or when the stack refuses the write, the
        // message is not sent and the caller is told so.
        return if (sent) Result.success(Unit) else Result.failure(Exception("Not sent"))
    }

    override suspend fun sendReliablePacket(packet: ReliablePacket): Result<Unit> {
        return Result.failure(Exception("BLE transport does not support reliable protocol packets"))
    }

    /**
     * Signaling text shares the control path, so it is bound by the same size limit and readiness
     * checks.
     */
    override suspend fun sendSignalingMessage(text: String): Result<Unit> {
        return sendControlMessage(text)
    }

    override suspend fun sendAudioFrame(sequence: Int, timestampMs: Long, payload: ByteArray): Result<Unit> {
        return Result.failure(Exception("BLE transport does not support realtime audio frames"))
    }

    override suspend fun sendVideoFrame(sequence: Int, timestampMs: Long, payload: ByteArray): Result<Unit> {
        return Result.failure(Exception("BLE transport does not support realtime video frames"))
    }

    override suspend fun sendFile(uri: Uri): Result<Unit> {
        return Result.failure(Exception("BLE does not support file transfer"))
    }

    /**
     * disconnect runs in a launched coroutine, so release returns before teardown ends; the write
     * consumer is cancelled at once, and the scope itself keeps running.
     */
    override fun release() {
        scope.launch { disconnect() }
        writeQueueJob?.cancel()
    }

    // ========== Server (Peripheral) ==========

    private fun startGattServer() {
        // The guard keeps one server instance across repeated advertise calls, so the service is
        // added only when the server is first opened.
        if (gattServer != null) return
        try {
            // serverCallback receives connection, write and descriptor events for every client of
            // this server.
            gattServer = bluetoothManager?.openGattServer(application, serverCallback)
            val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            // Notify lets the host push messages and write lets the client send them; no read
            // permission is granted on the value.
            val msgChar = BluetoothGattCharacteristic(
                MESSAGE_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE
            )
            // Without this descriptor the client finds no CCCD in onServicesDiscovered, writes
            // nothing, and never becomes ready.
            val cccd = BluetoothGattDescriptor(
                CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE
            )
            msgChar.addDescriptor(cccd)
            service.addCharacteristic(msgChar)
            gattServer?.addService(service)
        } catch (e: Exception) {
            // Failures reach callers of advertise only as an Error event, not as an exception.
            dispatchError("Server error: ${e.message}")
        }
    }

    /**
     * Closing the server also forgets every connected client, so host notifications fail until a
     * new server and a new connection exist.
     */
    private fun stopGattServer() {
        gattServer?.close()
        gattServer = null
        serverConnectedDevices.clear()
    }

    /**
     * Each lookup returns false when its piece is missing, for example before any client has
     * connected or after the target client has left.
     */
    private fun sendViaGattNotification(data: ByteArray): Boolean {
        val server = gattServer ?: return false
        val address = connectedDeviceAddress ?: return false
        val device = serverConnectedDevices[address] ?: return false
        val service = server.getService(SERVICE_UUID) ?: return false
        val characteristic = service.getCharacteristic(MESSAGE_CHAR_UUID) ?: return false
        // The bytes are set on the server's own characteristic and sent as a notification, which
        // the client does not confirm.
        characteristic.value = data
        return server.notifyCharacteristicChanged(device, characteristic, false)
    }

    // ========== Client (Central) ==========

    private data class WriteRequest(val data: ByteArray, val completer: CompletableDeferred<WriteResult>)
    private enum class WriteResult { SUCCESS, FAILURE, NOT_READY, STALE_GATT }

    /**
     * Starts the coroutine that consumes [writeChannel].
     * This serializes all writes at the application level.
     */
    private fun startWriteQueueConsumer() {
        // A consumer from an earlier link is cancelled first, so only one coroutine reads the
        // channel.
        writeQueueJob?.cancel()
        // The gatt and the characteristic are captured once, so each new link needs a new call,
        // which onDescriptorWrite makes.
        val gatt = bluetoothGatt ?: return
        val char = messageCharacteristic ?: return
        writeQueueJob = scope.launch(Dispatchers.IO) {
            for (request in writeChannel) {
                // Readiness is checked again for each request, because it drops on disconnect
                // while requests may still be waiting in the channel.
                if (!isClientServicesReady.get()) {
                    request.completer.complete(WriteResult.NOT_READY)
                    continue
                }
                
                char.value = request.data
                char.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                // The completer is published before the write is issued, so onCharacteristicWrite,
                // which runs on a Bluetooth binder thread, can find it.
                pendingWriteCompleter.set(request.completer)
                
                if (!gatt.writeCharacteristic(char)) {
                    // When the stack refuses the write, no callback follows, so the slot is
                    // cleared here.
                    pendingWriteCompleter.set(null)
                    request.completer.complete(WriteResult.FAILURE)
                } else {
                    // The stack takes one write at a time, so the next waits for this one's callback.
                    request.completer.await()
                }
            }
        }
    }

    /**
     * Both flags are reset before the new GATT object exists, so a send made during connection
     * setup is refused.
     */
    private fun connectToRemoteDevice(address: String) {
        val device = bluetoothAdapter?.getRemoteDevice(address) ?: return
        isClientServicesReady.set(false)
        clientServicesDiscovered.set(false)
        // autoConnect false asks for a direct connection attempt; the outcome arrives in
        // clientCallback.onConnectionStateChange.
        bluetoothGatt = device.connectGatt(
            application,
            false,
            clientCallback,
            BluetoothDevice.TRANSPORT_LE
        )
        _state.value = TransportState.Connecting(address)
    }

    /**
     * The object is not closed here: because bluetoothGatt is already null when its disconnect
     * callback arrives, the stale-callback branch closes it.
     */
    private fun disconnectGatt() {
        bluetoothGatt?.disconnect()
        bluetoothGatt = null
        isClientServicesReady.set(false)
    }

    private fun sendViaGattWrite(data: ByteArray): CompletableDeferred<WriteResult>? {
        // Messages sent before the CCCD handshake completes are dropped here, with no completer.
        if (!isClientServicesReady.get()) return null
        val completer = CompletableDeferred<WriteResult>()
        // trySend on an unlimited channel does not fail while the channel is open, so the request
        // is always queued.
        writeChannel.trySend(WriteRequest(data, completer))
        return completer
    }

    // ========== Scanning & Advertising ==========

    private fun startBleAdvertising() {
        // With no advertiser, which happens when Bluetooth is off, nothing is advertised and no
        // event follows.
        val advertiser = bluetoothAdapter?.bluetoothLeAdvertiser ?: return
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(true)
            .build()
        // Only the service UUID is advertised; the localName argument of advertise is not
        // included.
        val data = AdvertiseData.Builder()
            .addServiceUuid(ParcelUuid(SERVICE_UUID))
            .build()
        // Only success is handled, so the Advertising state appears only when the stack confirms
        // the start.
        advertiseCallback = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                isAdvertising.set(true)
                _state.value = TransportState.Advertising
                scope.launch { _events.emit(TransportEvent.AdvertisingStarted) }
            }
        }
        advertiser.startAdvertising(settings, data, advertiseCallback)
    }

    private fun stopBleAdvertising() {
        // getAndSet stops at most once for each confirmed start; if the start was never confirmed,
        // stopAdvertising is not called.
        if (isAdvertising.getAndSet(false)) {
            bluetoothAdapter?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
        }
    }

    private fun startBleScanning() {
        val scanner = bluetoothAdapter?.bluetoothLeScanner
        if (scanner == null) {
            Log.e(TAG, "Cannot start scan: bluetoothLeScanner is null (is BT enabled?)")
            return
        }
        // The filter makes the stack report only devices that advertise this service UUID.
        val filters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build())
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        
        // Timestamps from an earlier scan are discarded, so expiry starts from scratch.
        discoveredDevicesTimestamps.clear()
        scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Every result refreshes the timestamp and emits DeviceFound again, so collectors
                // see repeated events for a device, each with its current RSSI.
                val address = result.device.address
                // Update timestamp for this device
                discoveredDevicesTimestamps[address] = System.currentTimeMillis()
                
                Log.d(TAG, "BLE Scan Result: Found ${address} (${result.device.name ?: "Unknown"}), rssi=${result.rssi}")
                scope.launch { 
                    _events.emit(TransportEvent.DeviceFound(address, result.device.name ?: "Unknown", result.rssi)) 
                }
            }

            // Failure is only logged; isScanning stays true and the state stays Discovering.
            override fun onScanFailed(errorCode: Int) {
                Log.e(TAG, "BLE Scan Failed: Error code $errorCode")
            }
        }
        
        Log.d(TAG, "Starting BLE scan...")
        scanner.startScan(filters, settings, scanCallback)
        isScanning.set(true)
        _state.value = TransportState.Discovering

        // Coroutine-based expiration (remove after no RSSI update for 12 seconds)
        cleanupJob?.cancel()
        // Every 2.5 s, entries older than 12 s are removed and reported with DeviceLost. A device
        // last seen 1 s after the scan started survives the check at 12.5 s (11.5 s old) and is
        // removed at 15 s (14 s old).
        cleanupJob = scope.launch {
            while (isActive) {
                delay(2500)
                val now = System.currentTimeMillis()
                val it = discoveredDevicesTimestamps.iterator()
                while (it.hasNext()) {
                    val entry = it.next()
                    // If we are connecting, don't remove the device we are trying to connect to
                    if (_state.value is TransportState.Connecting && entry.key == connectedDeviceAddress) continue
                    
                    if (now - entry.value > 12000) {
                        Log.d(TAG, "Removing stale device: ${entry.key}")
                        // emit suspends only while the 64-slot buffer is full; the concurrent
                        // map's iterator allows scan results to be added during the sweep.
                        _events.emit(TransportEvent.DeviceLost(entry.key))
                        it.remove()
                    }
                }
            }
        }
        scope.launch { _events.emit(TransportEvent.DiscoveryStarted) }
    }

    private fun stopBleScanning() {
        // The cleanup job and the timestamps go with the scan, so no DeviceLost events follow for
        // devices collectors still list.
        if (isScanning.getAndSet(false)) {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
            cleanupJob?.cancel()
            cleanupJob = null
            discoveredDevicesTimestamps.clear()
        }
    }

    // ========== Callbacks ==========

    private fun ensureBluetoothEnabled(): Boolean {
        // Reports only whether the adapter is switched on; it does not ask the user to enable it.
        return bluetoothAdapter != null && bluetoothAdapter!!.isEnabled
    }

    private fun ensureLocationServicesEnabled(): Boolean {
        return true
    }

    inner class ServerCallback : BluetoothGattServerCallback() {
        /**
         * Fragments of prepared writes for each client address, held until onExecuteWrite.
         */
        private val preparedWrites = ConcurrentHashMap<String, ByteArrayOutputStream>()

        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            Log.d(TAG, "Server: Service added status=$status, UUID=${service.uuid}")
        }

        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            Log.d(TAG, "Server: Connection change from ${device.address}, status=$status, newState=$newState")
            when (newState) {
                // Each new client becomes the notification target, and the state turns Connected
                // at once, without waiting for the client to enable notifications.
                BluetoothProfile.STATE_CONNECTED -> {
                    serverConnectedDevices[device.address] = device
                    connectedDeviceAddress = device.address
                    _state.value = TransportState.Connected(device.address, device.name ?: "Client")
                    Log.i(TAG, "Server: Client ${device.address} connected physically.")
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.w(TAG, "Server: Client ${device.address} disconnected.")
                    serverConnectedDevices.remove(device.address)
                    // Only the loss of the current target resets the state; any other client
                    // leaving is just removed from the map.
                    if (connectedDeviceAddress == device.address) {
                        connectedDeviceAddress = null
                        _state.value = TransportState.Idle
                        scope.launch { _events.emit(TransportEvent.Disconnected) }
                    }
                }
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray
        ) {
            Log.d(TAG, "Server: Write request from ${device.address}, char=${characteristic.uuid}")
            // Writes to other characteristics are ignored and get no response, even when one was
            // requested.
            if (characteristic.uuid == MESSAGE_CHAR_UUID) {
                if (preparedWrite) {
                    // A long write comes in fragments; they are joined and delivered once the
                    // client executes the write.
                    preparedWrites.getOrPut(device.address) { ByteArrayOutputStream() }.write(value)
                    // Fragments are appended in arrival order; the offset is only echoed back in
                    // the response, together with the received bytes.
                    if (responseNeeded) gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
                    return
                }
                // A plain write carries the whole message, decoded as UTF-8.
                val message = String(value, Charsets.UTF_8)
                Log.i(TAG, "Server: Received Message: $message")
                scope.launch { _events.emit(TransportEvent.ControlMessageReceived(device.address, message)) }
                if (responseNeeded) {
                    Log.d(TAG, "Server: Sending write response SUCCESS")
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
                }
            }
        }

        override fun onExecuteWrite(device: BluetoothDevice, requestId: Int, execute: Boolean) {
            // The buffer is removed whether the client executes or cancels, so a cancelled long
            // write leaves nothing behind; a response is sent in both cases.
            val message = preparedWrites.remove(device.address)?.toByteArray()
            if (execute && message != null) {
                scope.launch { _events.emit(TransportEvent.ControlMessageReceived(device.address, String(message, Charsets.UTF_8))) }
            }
            gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray
        ) {
            Log.d(TAG, "Server: Descriptor write request (CCCD) from ${device.address}")
            // The written value is not inspected and no per-client subscription is kept; host
            // notifications are sent to the target either way.
            if (descriptor.uuid == CCCD_UUID) {
                Log.i(TAG, "Server: Client is ENABLING notifications. Responding SUCCESS.")
                if (responseNeeded) {
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value)
                }
            }
        }
    }

    inner class ClientCallback : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // ========== Ignore stale GATT callbacks ==========
            // Callbacks from a GATT instance other than the current one must not
            // reset the state of the current connection.
            if (gatt != bluetoothGatt) {
                Log.w(TAG, "Client GATT Callback: Ignoring stale connection change (status=$status, newState=$newState)")
                // Still close the orphaned GATT to prevent resource leak
                gatt.disconnect()
                gatt.close()
                return
            }

            Log.d(TAG, "Client GATT Connection: status=$status, newState=$newState")
            when (newState) {
                // The link is not yet ready here; readiness comes only at the end of the MTU,
                // discovery and CCCD chain.
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.d(TAG, "GATT Physical Link Established. Requesting MTU...")
                    // Negotiate MTU first; service discovery follows in onMtuChanged.
                    gatt.requestMtu(512)
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Readiness drops first, so the write consumer refuses anything still queued.
                    isClientServicesReady.set(false)
                    // A write in flight gets no callback once the link is gone.
                    pendingWriteCompleter.getAndSet(null)?.complete(WriteResult.FAILURE)
                    // Closing releases the client interface, and the null reference makes any
                    // later callback from this object count as stale.
                    gatt.close()
                    bluetoothGatt = null
                    _state.value = TransportState.Idle
                    scope.launch { _events.emit(TransportEvent.Disconnected) }
                }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            Log.d(TAG, "MTU Changed to $mtu, status=$status. Discovering services...")
            // Discovery follows whatever the status, so a refused MTU request still leads on to a
            // ready link.
            negotiatedMtu = mtu
            
            // Service discovery is started after a delay following the MTU change
            mainHandler.postDelayed({
                gatt.discoverServices()
            }, SERVICE_DISCOVERY_DELAY_MS)
        }

        /**
         * The discovery status is not used; the service lookup alone decides whether the handshake
         * goes on.
         */
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            Log.d(TAG, "Services Discovered: status=$status")
            val service = gatt.getService(SERVICE_UUID)
            val char = service?.getCharacteristic(MESSAGE_CHAR_UUID)
            if (char != null) {
                Log.d(TAG, "Handshake characteristic found. Enabling notifications...")
                messageCharacteristic = char
                // Local registration routes incoming notifications to onCharacteristicChanged, and
                // the CCCD write asks the server to send them.
                gatt.setCharacteristicNotification(char, true)
                val d = char.getDescriptor(CCCD_UUID)
                if (d != null) {
                    d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    gatt.writeDescriptor(d)
                }
            } else {
                // Without the characteristic the link stays connected but never becomes ready, and
                // the state remains Connecting.
                Log.e(TAG, "Handshake service/char NOT FOUND!")
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            Log.d(TAG, "Descriptor Write (CCCD): status=$status")
            // A failed CCCD write leaves the link not ready, so every client send fails.
            if (descriptor.uuid == CCCD_UUID && status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "BLE GATT FULLY READY for communication.")
                isClientServicesReady.set(true)
                // Report connected only once notifications are enabled
                _state.value = TransportState.Connected(gatt.device.address, gatt.device.name ?: "Host")
                // The consumer starts only now and captures this link's gatt and
                // messageCharacteristic.
                startWriteQueueConsumer()
            }
        }

        /**
         * This two-argument callback reads char.value, which holds the bytes of the notification
         * just received.
         */
        override fun onCharacteristicChanged(gatt: BluetoothGatt, char: BluetoothGattCharacteristic) {
            if (char.uuid == MESSAGE_CHAR_UUID) {
                val message = String(char.value, Charsets.UTF_8)
                scope.launch { _events.emit(TransportEvent.ControlMessageReceived(gatt.device.address, message)) }
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, char: BluetoothGattCharacteristic, status: Int) {
            // getAndSet hands the completer to only one of this callback and the disconnect path,
            // so it is completed once.
            val completer = pendingWriteCompleter.getAndSet(null)
            completer?.complete(if (status == BluetoothGatt.GATT_SUCCESS) WriteResult.SUCCESS else WriteResult.FAILURE)
        }
    }

    /**
     * Runs the delayed steps, the advertising start and service discovery, on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Errors reach callers only as Error events; nothing is thrown.
     */
    private fun dispatchError(msg: String) {
        scope.launch { _events.emit(TransportEvent.Error(msg)) }
    }
}

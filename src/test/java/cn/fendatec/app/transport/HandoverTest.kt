/*
 * Runs two EmergencyViewModel instances in one process as host and joiner. linkThroughBle performs
 * the whole join by hand. The host advertises and opens a GATT server, and the joiner connects
 * through a shadow GATT client. The test replays the joiner's ping write on the server and the
 * host's reply notification on the client, adds the host as a Wi-Fi Direct peer, and hands both
 * sides group info until both are CONNECTED. Other tests reuse the link for replay and peer loss,
 * or drive the GATT server and discovery directly. setUp and tearDown clear the database and the
 * shared peer list between tests.
 */
package cn.fendatec.app.transport

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattServer
import android.net.wifi.p2p.WifiP2pDevice
import android.os.Build
import cn.fendatec.app.P2pRadioShadow
import cn.fendatec.app.advance
import cn.fendatec.app.app
import cn.fendatec.app.clearDatabase
import cn.fendatec.app.enableBluetooth
import cn.fendatec.app.gattServer
import cn.fendatec.app.giveGroupInfo
import cn.fendatec.app.hangUp
import cn.fendatec.app.persistence.DeliveryStatus
import cn.fendatec.app.persistence.MessageDatabase
import cn.fendatec.app.persistence.MessagePersister
import cn.fendatec.app.ui.emergency.DiscoveredHost
import cn.fendatec.app.ui.emergency.EmergencyViewModel
import cn.fendatec.app.ui.emergency.MessageType
import cn.fendatec.app.ui.emergency.SessionState
import cn.fendatec.app.waitFor
import cn.fendatec.app.wifi
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Two phones: BLE link, HANDSHAKE_PING / WIFI_INFO over GATT, Wi-Fi Direct group, TCP on loopback; then the host leaves. */
@RunWith(RobolectricTestRunner::class)
class HandoverTest {
    @Before
    fun setUp() = clearDatabase()

    @After
    fun tearDown() = P2pRadioShadow.peers.clear()

    @Test
    fun joinersReadyGattLinkHandsOverToWifiDirectAndReplaysAPendingMessage() {
        // A message persisted before any link exists, left pending for the new session to deliver.
        val db = MessageDatabase.getInstance(app)
        val persister = MessagePersister(db.messageDao(), db.sequenceStateDao())
        val leftOver = UUID.randomUUID()
        runBlocking { persister.persistMessage(leftOver, persister.getNextSequenceNumber(), "left over".toByteArray()) }

        val (host, joiner) = linkThroughBle()
        // Both sides use the host's session id as the group id.
        assertEquals(host.sessionId.value, joiner.sessionGroup.value!!.groupId)
        assertEquals(host.sessionId.value, host.sessionGroup.value!!.groupId)
        // The joiner learns the host's name as Build.MODEL, the device name Robolectric reports.
        assertEquals(Build.MODEL, joiner.sessionGroup.value!!.hostName)

        // Polls until the pending message is marked DELIVERED, which shows it was sent again over
        // the new link.
        waitFor { runBlocking { persister.findMessageById(leftOver) }?.status == DeliveryStatus.DELIVERED }
        hangUp(host, joiner)
    }

    @Test
    fun peerDropShowsDisconnectedAndReconnectsWhileDisconnectReturnsToIdle() {
        val (host, joiner, gatt) = linkThroughBle()
        // After the host's own disconnect, the host returns to IDLE with no group and no error,
        // while the joiner sees the peer vanish.
        host.disconnect()
        waitFor { host.sessionState.value == SessionState.IDLE && joiner.sessionState.value == SessionState.DISCONNECTED }
        assertNull(host.sessionGroup.value)
        assertNull(host.errorMessage.value)
        assertEquals("对方已离线", joiner.errorMessage.value)
        // The joiner also logs a SYSTEM message about the lost session.
        assertEquals("Disconnected from session", joiner.messages.last { it.type == MessageType.SYSTEM }.content)

        // The host's leaving also drops the BLE link that the handover left open.
        shadowOf(gatt).notifyDisconnection(gatt.device.address)
        // The joiner closes its GATT client when that link drops.
        assertTrue(shadowOf(gatt).isClosed)
        // The loss starts one reconnect attempt, which sends the joiner back to discovering.
        waitFor { joiner.sessionState.value == SessionState.DISCOVERING }
        assertEquals(1, joiner.reconnectAttempts)
        // An explicit disconnect stops reconnecting and returns to IDLE.
        joiner.disconnect()
        waitFor { joiner.sessionState.value == SessionState.IDLE }
        hangUp(host, joiner)
    }

    @Test
    fun aPingWrittenInPreparedFragmentsIsAnsweredWhileAMessageWithNoClientFails() {
        val adapter = enableBluetooth()
        val host = EmergencyViewModel(app)
        // Gives the new view model 100 ms of looper time before it is told to advertise.
        advance(100)
        val server = gattServerOnceHosting(host)
        val hostChar = server.getService(BleTransport.SERVICE_UUID).getCharacteristic(BleTransport.MESSAGE_CHAR_UUID)
        // With no client connected yet, a control message cannot be sent and the result is a
        // failure.
        assertTrue(runBlocking { host.wifi.bleTransport.sendControlMessage("WIFI_INFO|early") }.isFailure)

        val joinerDevice = adapter.getRemoteDevice("00:11:22:33:44:66")
        shadowOf(server).notifyConnection(joinerDevice)
        // Prepared writes: "HANDSHAKE_" at offset 0 and "PING" at offset 10, the length of the
        // first fragment. Together they form "HANDSHAKE_PING" only when executed.
        shadowOf(server).notifyOnCharacteristicWriteRequest(joinerDevice, 1, hostChar, true, true, 0, "HANDSHAKE_".toByteArray())
        shadowOf(server).notifyOnCharacteristicWriteRequest(joinerDevice, 2, hostChar, true, true, 10, "PING".toByteArray())
        // Executing the write commits the buffered fragments, and the host answers the joined ping
        // with WIFI_INFO and its model name.
        shadowOf(server).gattServerCallback.onExecuteWrite(joinerDevice, 3, true)
        waitFor { hostChar.value?.decodeToString() == "WIFI_INFO|${Build.MODEL}" }
        host.disconnect()
        // Disconnecting closes the GATT server and clears the field.
        waitFor { host.gattServer == null }
    }

    @Test
    fun discoveringAgainReplacesTheScanAndAnUnnamedPeerIsNotTheHost() {
        val adapter = enableBluetooth()
        val joiner = EmergencyViewModel(app)
        advance(100)
        // Two discover calls leave one scan callback, so the second replaces the first.
        runBlocking { repeat(2) { joiner.wifi.bleTransport.discover("scan") } }
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)

        joiner.wifi.targetP2pName = "Pixel 7"
        val chosen = mutableListOf<String>()
        val nearby = listOf("", "Pixel 7").map { name -> WifiP2pDevice().apply { deviceName = name } }
        // Only the peer named like the target is passed on; the peer with an empty name is not
        // taken for the host.
        runBlocking { TargetPeerCollector({ chosen += it.deviceName }, joiner.wifi).emit(nearby) }
        assertEquals(listOf("Pixel 7"), chosen)
        joiner.disconnect()
        // Disconnecting stops the scan.
        waitFor { shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty() }
    }

    /** Starts [host] advertising; returns its GATT server once advertising has begun. */
    private fun gattServerOnceHosting(host: EmergencyViewModel): BluetoothGattServer {
        host.startAdvertising()
        waitFor { host.sessionState.value == SessionState.ADVERTISING && host.gattServer != null }
        // Lets advertising run for 300 ms before the server is handed back.
        advance(300)
        return host.gattServer!!
    }

    /** Links a host and a joiner as the app does; returns them with the joiner's GATT client. */
    private fun linkThroughBle(): Triple<EmergencyViewModel, EmergencyViewModel, BluetoothGatt> {
        val adapter = enableBluetooth()
        val host = EmergencyViewModel(app)
        val joiner = EmergencyViewModel(app)
        advance(100)
        val server = gattServerOnceHosting(host)
        val hostService = server.getService(BleTransport.SERVICE_UUID)
        val hostChar = hostService.getCharacteristic(BleTransport.MESSAGE_CHAR_UUID)

        val hostAddress = "00:11:22:33:44:55"
        val joinerDevice = adapter.getRemoteDevice("00:11:22:33:44:66")
        // The discovered name is a display name, a colon and the host's session id.
        joiner.connectToHost(DiscoveredHost(hostAddress, "Ada:${host.sessionId.value}", -50))
        // Waits until the joiner has opened a GATT client to the host's address.
        waitFor { shadowOf(adapter.getRemoteDevice(hostAddress)).bluetoothGatts.isNotEmpty() }
        val gatt = shadowOf(adapter.getRemoteDevice(hostAddress)).bluetoothGatts.last()
        // No real service discovery happens, so the shadow client is told the host's service and
        // that its characteristic may notify.
        shadowOf(gatt).addDiscoverableService(hostService)
        shadowOf(gatt).allowCharacteristicNotification(hostChar)
        // Each end is told of the connection: the server sees the joiner's device, and the client
        // sees the host.
        shadowOf(server).notifyConnection(joinerDevice)
        shadowOf(gatt).notifyConnection(hostAddress)

        // The joiner's GATT link becomes ready and it sends the ping; the host answers with its Wi-Fi name.
        waitFor { shadowOf(gatt).latestWrittenBytes?.decodeToString() == "HANDSHAKE_PING" }
        // The joiner's write does not reach the server through the shadows, so the test replays it
        // as a plain, non-prepared write request.
        shadowOf(server).notifyOnCharacteristicWriteRequest(joinerDevice, 1, hostChar, false, true, 0, "HANDSHAKE_PING".toByteArray())
        waitFor { hostChar.value?.decodeToString()?.startsWith("WIFI_INFO|") == true }
        assertEquals("WIFI_INFO|${Build.MODEL}", hostChar.value.decodeToString())
        // Answering the ping moves the host to CONNECTING.
        assertEquals(SessionState.CONNECTING, host.sessionState.value)

        // Makes the host visible as a Wi-Fi Direct peer under the name the joiner learned from
        // WIFI_INFO.
        P2pRadioShadow.peers += WifiP2pDevice().apply { deviceName = Build.MODEL; deviceAddress = "02:00:00:00:00:01" }
        // Delivers the host's reply to the joiner, which then starts the Wi-Fi Direct handover.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, hostChar)
        waitFor { joiner.wifi.isHandingOver }

        // The host gets the group-owner flag and the joiner the client flag, and the TCP link is
        // then made on loopback.
        giveGroupInfo(host to true, joiner to false)
        waitFor { listOf(host, joiner).all { it.sessionState.value == SessionState.CONNECTED && it.sessionGroup.value != null } }
        return Triple(host, joiner, gatt)
    }
}

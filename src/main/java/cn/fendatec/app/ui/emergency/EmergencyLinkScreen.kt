/*
 * Builds the Emergency Link screen from EmergencyViewModel state. On first composition it checks
 * hardware and maker guidance, requests any missing transport, microphone and camera permissions,
 * and reports grants back to the view model. A lifecycle observer pauses and resumes the view
 * model with the screen. The body switches on sessionState: start buttons, a waiting or discovery
 * list, a connecting spinner, or the connected session with call controls, chat, transfer progress
 * and pickers.
 */
package cn.fendatec.app.ui.emergency

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.fendatec.app.ui.components.OemGuidanceDialog

/** Permissions the BLE and Wi-Fi Direct transports need. */
private fun transportPermissions(): List<String> = buildList {
    // Fine location is asked on every release; the three Bluetooth permissions are added only from
    // Android 12 (S) and the nearby Wi-Fi permission only from Android 13, so on Android 11 the
    // list is just fine location.
    add(Manifest.permission.ACCESS_FINE_LOCATION)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        add(Manifest.permission.BLUETOOTH_SCAN)
        add(Manifest.permission.BLUETOOTH_CONNECT)
        add(Manifest.permission.BLUETOOTH_ADVERTISE)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        add(Manifest.permission.NEARBY_WIFI_DEVICES)
    }
}

/**
 * True only for a current grant; a denied or never-requested permission both give false.
 */
private fun Context.granted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Transports count as granted only when every permission from transportPermissions is held, while
 * microphone and camera are reported separately. It re-checks the system rather than reading a
 * launcher result, so grants made earlier also count.
 */
private fun reportPermissions(context: Context, vm: EmergencyViewModel) {
    vm.setPermissionsGranted(transportPermissions().all { context.granted(it) })
    vm.setMicrophonePermissionGranted(context.granted(Manifest.permission.RECORD_AUDIO))
    vm.setCameraPermissionGranted(context.granted(Manifest.permission.CAMERA))
}

/**
 * The Emergency Link: hosting or joining a session over BLE and Wi-Fi Direct, then chat, files and
 * calls with the peer.
 */
@Composable
fun EmergencyLinkScreen(emergencyViewModel: EmergencyViewModel) {
    val vm = emergencyViewModel
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // The callback ignores the result map and calls reportPermissions, which re-reads each
    // permission from the system.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { reportPermissions(context, vm) }

    // Keyed on Unit, so this runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        vm.checkHardwareState()
        vm.checkOemGuidance()
        val all = transportPermissions() + Manifest.permission.RECORD_AUDIO + Manifest.permission.CAMERA
        val missing = all.filterNot { context.granted(it) }
        // When nothing is missing the launcher is skipped and grants are reported directly, so the
        // view model still learns them.
        if (missing.isEmpty()) reportPermissions(context, vm) else permissionLauncher.launch(missing.toTypedArray())
    }

    // The observer is added while the screen is composed and removed on dispose or when the
    // lifecycle owner changes, so an old owner stops reaching the view model.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> vm.pauseDueToLifecycle()
                Lifecycle.Event.ON_RESUME -> {
                    // Hardware is re-checked on resume because Bluetooth or location can be
                    // switched in settings while the screen is paused.
                    vm.resumeDueToLifecycle()
                    vm.checkHardwareState()
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Emergency Link", style = MaterialTheme.typography.headlineSmall)

        // Each warning reads a Compose State, so it appears or vanishes as soon as the view model
        // changes the flag.
        if (!vm.permissionsGranted.value) {
            Text("Bluetooth, location and nearby-device permissions are needed.", color = MaterialTheme.colorScheme.error)
        }
        if (!vm.isBluetoothEnabled.value) {
            Text("Bluetooth is off. Turn it on to use the Emergency Link.", color = MaterialTheme.colorScheme.error)
        }
        if (!vm.isLocationEnabled.value) {
            Text("Location is off. Turn it on to find nearby devices.", color = MaterialTheme.colorScheme.error)
        }
        // Each notice shows while its message is non-null; Dismiss calls the matching clear
        // method.
        vm.errorMessage.value?.let { Notice(it, vm::clearError) }
        vm.timeoutMessage.value?.let { Notice(it, vm::clearTimeoutMessage) }

        when (vm.sessionState.value) {
            // IDLE and DISCONNECTED share the start buttons, so after a session ends the user can
            // host or join again directly.
            SessionState.IDLE, SessionState.DISCONNECTED -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = vm::startAdvertising) { Text("Host") }
                Button(onClick = vm::startDiscovery) { Text("Join") }
            }
            SessionState.ADVERTISING -> {
                Text("Waiting for a peer to join…")
                Text("Session: ${vm.sessionId.value}")
                CancelButton(vm)
            }
            SessionState.DISCOVERING -> {
                Text("Searching for hosts…")
                // A null signal strength shows as no signal; tapping a row starts a connection to
                // that host.
                vm.discoveredHosts.forEach { host ->
                    Text(
                        "${host.endpointName}  ·  ${host.signalStrength?.let { "$it dBm" } ?: "no signal"}",
                        modifier = Modifier.fillMaxWidth().clickable { vm.connectToHost(host) }.padding(vertical = 8.dp),
                    )
                }
                CancelButton(vm)
            }
            SessionState.CONNECTING -> {
                CircularProgressIndicator()
                Text("Connecting…")
                CancelButton(vm)
            }
            SessionState.CONNECTED -> ConnectedSession(vm)
        }
    }

    // These dialogs sit outside the Column, so they can show over any session state.
    if (vm.showOemGuidance.value) {
        OemGuidanceDialog(onDismiss = vm::dismissOemGuidance)
    }
    vm.previewMedia.value?.let { MediaPreview(it, vm::hideMediaPreview) }
}

@Composable
private fun Notice(text: String, onDismiss: () -> Unit) {
    Row {
        Text(text, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
        TextButton(onClick = onDismiss) { Text("Dismiss") }
    }
}

@Composable
private fun CancelButton(vm: EmergencyViewModel) {
    OutlinedButton(onClick = vm::disconnect) { Text("Cancel") }
}

@Composable
private fun ColumnScope.ConnectedSession(vm: EmergencyViewModel) {
    // The draft lives only while this composable does, so it is lost when the session leaves
    // CONNECTED.
    var draft by remember { mutableStateOf("") }
    val statuses by vm.messageStatuses.collectAsState()
    // A picked document is passed to persistPickedUri before it is sent; a cancelled picker gives
    // null and nothing happens.
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { vm.persistPickedUri(it); vm.sendFile(it) }
    }
    val mediaLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { vm.persistPickedUri(it); vm.sendImage(it) }
    }

    vm.sessionGroup.value?.let { group ->
        Text("Session ${group.groupId} · host ${group.hostName} · ${group.getParticipantCount()} participants")
    }
    vm.peerSignalStrength.value?.let { Text("Signal: $it dBm") }

    CallPanel(vm)

    LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
        // Rows are keyed by messageId, so each keeps its identity as messages are added.
        items(vm.messages, key = { it.messageId }) { message ->
            if (message.type == MessageType.SYSTEM) {
                Text(message.content, fontStyle = FontStyle.Italic, modifier = Modifier.padding(vertical = 4.dp))
            } else {
                // Only the user's own messages show a delivery status, as the status enum name in
                // brackets; a message with no entry in statuses shows nothing.
                val status = if (message.isMe) statuses[message.messageId]?.let { "  [${it.name}]" }.orEmpty() else ""
                // Every non-text message, files and images alike, opens the preview on tap; text
                // rows are not clickable.
                val opensPreview = message.type != MessageType.TEXT
                Text(
                    "${message.sender}: ${message.content}$status",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = opensPreview) { vm.showMediaPreview(message) }
                        .padding(vertical = 4.dp),
                )
            }
        }
    }

    val progress = vm.transferProgress.value
    // The bar shows only strictly between 0 and 1, so 0 and 1 hide it; at 0.5 it is drawn half
    // full.
    if (progress > 0f && progress < 1f) {
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = draft,
            onValueChange = { draft = it },
            label = { Text("Message") },
            modifier = Modifier.weight(1f),
        )
        // The draft is sent as it is, blank included, and the field is cleared on every tap.
        Button(onClick = { vm.sendMessage(draft); draft = "" }) { Text("Send") }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = {
            vm.markExternalActivityLaunch()
            fileLauncher.launch(arrayOf("*/*"))
        }) { Text("File") }
        OutlinedButton(onClick = {
            vm.markExternalActivityLaunch()
            mediaLauncher.launch(arrayOf("image/*", "video/*"))
        }) { Text("Photo/Video") }
        OutlinedButton(onClick = vm::disconnect) { Text("Disconnect") }
    }
}

@Composable
private fun CallPanel(vm: EmergencyViewModel) {
    // The status text is shown in every call state; in IDLE and ENDED only when not empty.
    val status = vm.callStatusText.value
    when (vm.callState.value) {
        CallState.IDLE, CallState.ENDED -> {
            if (status.isNotEmpty()) Text(status)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = vm::startAudioCall) { Text("Audio call") }
                Button(onClick = vm::startVideoCall) { Text("Video call") }
            }
        }
        CallState.INCOMING -> {
            Text(status)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = vm::acceptCall) { Text("Accept") }
                OutlinedButton(onClick = vm::rejectCall) { Text("Reject") }
            }
        }
        CallState.OUTGOING, CallState.IN_CALL -> {
            Text(status)
            val micOn = vm.callMicrophoneEnabled.value
            val cameraOn = vm.callCameraEnabled.value
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Labels follow state: while the microphone is on the button reads Mute and a tap
                // turns it off.
                OutlinedButton(onClick = { vm.setCallMicrophoneEnabled(!micOn) }) { Text(if (micOn) "Mute" else "Unmute") }
                // Camera controls and video frames appear only for video calls.
                if (vm.callIsVideo.value) {
                    OutlinedButton(onClick = { vm.setCallCameraEnabled(!cameraOn) }) { Text(if (cameraOn) "Camera off" else "Camera on") }
                    OutlinedButton(onClick = vm::switchCallCamera) { Text("Switch camera") }
                }
                Button(onClick = vm::endCall) { Text("End") }
            }
            if (vm.callIsVideo.value) {
                val remote by vm.remoteVideoFrame.collectAsState()
                val local by vm.localVideoFrame.collectAsState()
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Weights 2 and 1 give the remote frame two thirds of the row width and the
                    // local frame one third.
                    JpegFrame(remote, "Remote video", Modifier.weight(2f))
                    JpegFrame(local, "Local video", Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun JpegFrame(jpeg: ByteArray?, description: String, modifier: Modifier) {
    // Decoding is remembered per array instance, so each new frame is decoded once; a null frame
    // or bytes that fail to decode leave nothing drawn.
    val bitmap = remember(jpeg) { jpeg?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
    if (bitmap != null) {
        Image(bitmap.asImageBitmap(), contentDescription = description, modifier = modifier.height(160.dp))
    }
}

@Composable
private fun MediaPreview(message: ChatMessage, onClose: () -> Unit) {
    val context = LocalContext.current
    // Only IMAGE messages with an attachment are decoded, once per uri; any failure, including a
    // null stream, leaves bitmap null and the dialog falls back to the file name or the content
    // text.
    val bitmap = remember(message.attachmentUri) {
        message.attachmentUri?.takeIf { message.type == MessageType.IMAGE }?.let { uri ->
            runCatching { context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) }.getOrNull()
        }
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
        title = { Text(message.fileName ?: message.content) },
        text = {
            if (bitmap != null) {
                Image(bitmap.asImageBitmap(), contentDescription = message.fileName ?: "Image")
            } else {
                Text(message.fileName ?: message.content)
            }
        },
    )
}

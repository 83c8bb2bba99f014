/*
 * Runs a blocking read loop on a socket and splits the byte stream into frames, each starting with
 * a one-byte type tag whose body layout depends on the tag. Text and signaling frames carry an int
 * length and UTF-8 bytes. File frames are copied into the app cache and announced through a
 * content URI. Reliable packets go to a callback. Audio and video frames carry sequence, timestamp
 * and payload. The loop shares `isClosing`, `lastSuccessfulReadMs` and `_state` with the
 * connection, and it always ends by calling `finishSocket`.
 */
package cn.fendatec.app.transport.connection

import android.util.Log
import androidx.core.content.FileProvider
import cn.fendatec.app.protocol.ReliablePacket
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.net.Socket
import java.net.SocketException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.readSocket(newSocket: Socket, connection: TcpTransportConnection) {
    try {
        val input =
            DataInputStream(
                BufferedInputStream(newSocket.inputStream),
            )
        // `isActive` and `isClosing` are checked only between frames. Cancelling the coroutine
        // does not interrupt a read that is already blocked.
        while (isActive) {
            if (connection.isClosing.get()) break
            val packetType =
                try {
                    input.readByte().toInt()
                } catch (e: EOFException) {
                    Log.i(
                        "TcpTransportConnection",
                        "[${connection.id}] Remote peer closed connection (EOF)",
                    )
                    break
                } catch (e: SocketException) {
                    Log.i(
                        "TcpTransportConnection",
                        "[${connection.id}] Socket connection lost (peer killed): ${e.message}",
                    )
                    break
                }
            // The read time is stamped as soon as the tag byte arrives, before the frame body is
            // read, so a stalled body still counts as recent activity.
            connection.lastSuccessfulReadMs = System.currentTimeMillis()

            // Packet type tags: 0 control text, 1 file, 3 reliable packet, 4 signaling, 5 audio, 6 video
            when (packetType) {
                FRAME_TYPE_APP_PLAINTEXT.toInt() -> {
                    val length = input.readInt()
                    // The length is validated before the buffer is allocated. An out-of-range
                    // value throws to the outer catch, which marks the connection DISCONNECTED. A
                    // length of 0 reads nothing and emits no event.
                    if (length !in 0..ReliablePacket.MAX_PAYLOAD_SIZE) throw IOException("Invalid text length: $length")
                    val bytes = ByteArray(length)
                    input.readFully(bytes)
                    if (bytes.isNotEmpty()) {
                        connection._incomingEvents.emit(TcpIncomingEvent.Control(String(bytes, Charsets.UTF_8)))
                    }
                }
                FRAME_TYPE_SIGNALING_PLAINTEXT.toInt() -> {
                    val length = input.readInt()
                    if (length !in 0..ReliablePacket.MAX_PAYLOAD_SIZE) throw IOException("Invalid signaling length: $length")
                    val bytes = ByteArray(length)
                    input.readFully(bytes)
                    if (bytes.isNotEmpty()) {
                        connection._incomingEvents.emit(TcpIncomingEvent.Signaling(String(bytes, Charsets.UTF_8)))
                    }
                }
                FRAME_TYPE_FILE.toInt() -> {
                    // `readUTF` expects a two-byte length prefix followed by modified UTF-8, and
                    // `readLong` reads a big-endian 64-bit size.
                    val fileName = input.readUTF()
                    val fileSize = input.readLong()

                    Log.i("TcpTransportConnection", "Receiving file: $fileName ($fileSize bytes)")

                    // Create a cache directory for files if it doesn't exist
                    val cacheDir = File(connection.appContext.cacheDir, "received_files")
                    cacheDir.mkdirs()

                    // Only the part after the last '/' is kept. An empty result, for example from
                    // a name ending in '/', falls back to a generated name.
                    val safeFileName = fileName.substringAfterLast('/').ifBlank { "received_${System.currentTimeMillis()}" }
                    // The millisecond prefix keeps files with the same name received at different
                    // times apart.
                    val destFile = File(cacheDir, "${System.currentTimeMillis()}_$safeFileName")

                    destFile.outputStream().use { outputStream ->
                        var remaining = fileSize
                        // For fileSize 70000, the loop reads 32768, 32768 and then 4464 bytes. If
                        // fileSize is 0 or negative, an empty file is created.
                        val buffer = ByteArray(32768) // 32KB buffer

                        while (remaining > 0) {
                            // The value is converted to Int only when remaining is at most 32768,
                            // so the conversion cannot overflow.
                            val toRead = if (remaining > buffer.size) buffer.size else remaining.toInt()
                            input.readFully(buffer, 0, toRead)
                            outputStream.write(buffer, 0, toRead)
                            remaining -= toRead
                        }
                    }

                    Log.i("TcpTransportConnection", "File received successfully: ${destFile.absolutePath}")

                    // The authority must match a FileProvider declared for the app that covers
                    // this cache path. Otherwise the call throws, and the outer catch treats it as
                    // a lost connection.
                    val contentUri = FileProvider.getUriForFile(
                        connection.appContext,
                        "${connection.appContext.packageName}.emergencylink.fileprovider",
                        destFile,
                    )

                    // The callback receives the name as the sender sent it, not the trimmed name
                    // used on disk.
                    connection.onFileReceived.invoke(fileName, contentUri)
                }
                FRAME_TYPE_RELIABLE_BINARY.toInt() -> {
                    // Parse errors here are logged and the loop continues. An EOF inside a packet
                    // is also caught, and the next `readByte` then ends the loop.
                    try {
                        val packet = ReliablePacket.fromStream(input)
                        // Every packet type reaches this callback, including non-DATA types.
                        connection.onReliablePacketReceived.invoke(packet)
                        // Only DATA packets are forwarded to the incoming byte stream.
                        if (packet.type == ReliablePacket.PacketType.DATA) {
                            connection._incomingBytes.emit(packet.payload)
                        }
                    } catch (e: IOException) {
                        Log.w("TcpTransportConnection", "[${connection.id}] Dropped malformed reliable packet: ${e.message}")
                    }
                }
                FRAME_TYPE_AUDIO_RAW.toInt() -> {
                    // Media frames use the layout int sequence, long timestamp, int length, then
                    // the payload bytes. Their size limits differ from the text limit.
                    val sequence = input.readInt()
                    val timestampMs = input.readLong()
                    val length = input.readInt()
                    if (length !in 0..MAX_AUDIO_FRAME_BYTES) throw IOException("Invalid audio frame length: $length")
                    val bytes = ByteArray(length)
                    input.readFully(bytes)
                    if (bytes.isNotEmpty()) {
                        connection._incomingEvents.emit(
                            TcpIncomingEvent.AudioFrame(
                                sequence = sequence,
                                timestampMs = timestampMs,
                                payload = bytes,
                            ),
                        )
                    }
                }
                FRAME_TYPE_VIDEO_RAW.toInt() -> {
                    val sequence = input.readInt()
                    val timestampMs = input.readLong()
                    val length = input.readInt()
                    if (length !in 0..MAX_VIDEO_FRAME_BYTES) throw IOException("Invalid video frame length: $length")
                    val bytes = ByteArray(length)
                    input.readFully(bytes)
                    if (bytes.isNotEmpty()) {
                        connection._incomingEvents.emit(
                            TcpIncomingEvent.VideoFrame(
                                sequence = sequence,
                                timestampMs = timestampMs,
                                payload = bytes,
                            ),
                        )
                    }
                }
            }
        }
    } catch (exception: Exception) {
        // During a deliberate close, the socket errors raised by shutting down are expected, so
        // they are not logged and the state is left unchanged.
        if (!connection.isClosing.get()) {
            Log.e("TcpTransportConnection", "[${connection.id}] Connection lost: ${exception.message}")
            connection._state.value = ConnectionState.DISCONNECTED
        }
    } finally {
        // Cleanup runs even when the coroutine is cancelled.
        withContext(NonCancellable) {
            // `NonCancellable` lets this cleanup run even after the scope is cancelled.
            finishSocket(connection)
        }
    }
}

/**
 * Cleanup after the read loop ends: unless the connection is closing on purpose, it is closed down.
 */
internal fun finishSocket(connection: TcpTransportConnection) {
    // `disconnectInternal` runs only when no close is already in progress, so it is not triggered
    // a second time during a deliberate shutdown.
    if (!connection.isClosing.get()) connection.disconnectInternal()
}

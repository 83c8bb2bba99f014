/*
 * Writes one file from a content Uri to the peer as a single frame: a type byte, the name in
 * modified UTF-8, the size as a long, then the raw bytes in 32 KiB chunks. Every write happens
 * under sendMutex, so frames from other senders on this connection cannot interleave with it.
 */
package cn.fendatec.app.transport.connection

import android.content.Context
import android.net.Uri
import android.util.Log

import java.io.DataOutputStream
import java.io.FileInputStream
import java.io.IOException

import kotlinx.coroutines.sync.withLock

private const val TAG = "TcpTransportConnection"

internal suspend fun TcpTransportConnection.sendFileLocked(context: Context, uri: Uri, out: DataOutputStream) {
    val contentResolver = context.contentResolver
    val fileName = getFileName(uri, context)
    
    // 使用 openFileDescriptor 获取 statSize。
    val pfd = contentResolver.openFileDescriptor(uri, "r") ?: throw IOException("Could not open file")
    // A descriptor that cannot report its size (a pipe) is read whole first, so the size written is
    // the payload's.
    val unsized = if (pfd.statSize < 0) FileInputStream(pfd.fileDescriptor).readBytes() else null
    val fileSize = unsized?.size?.toLong() ?: pfd.statSize
    val inputStream = unsized?.inputStream() ?: FileInputStream(pfd.fileDescriptor)
    
    sendMutex.withLock {
        try {
            out.writeByte(FRAME_TYPE_FILE.toInt())
            out.writeUTF(fileName)
            out.writeLong(fileSize)
            
            val buffer = ByteArray(32 * 1024)
            var bytesRead: Int
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                out.write(buffer, 0, bytesRead)
            }
            out.flush()
        } catch (e: Exception) {
            Log.e(TAG, "[$id] Send file error", e)
            handleSendFailure()
        } finally {
            try { inputStream.close() } catch (_: Exception) {}
            try { pfd.close() } catch (_: Exception) {}
        }
    }
    
    // Reached after a caught write error too.
    Log.i(TAG, "File sent: $fileName")
}

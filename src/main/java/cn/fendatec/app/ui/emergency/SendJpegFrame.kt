package cn.fendatec.app.ui.emergency

import android.util.Log

// Sends one captured JPEG frame with the next sequence number and logs a failed send.
internal suspend fun AudioCallManager.sendJpegFrame(capturedAtMs: Long, jpegData: ByteArray) {
    // The number is used up before sending, so a failed send leaves a gap in the sequence.
    val seq = videoSequence++
    sendVideoFrame(
        seq,
        capturedAtMs,
        jpegData
    ).onFailure { error ->
        Log.w(tag, "Failed to send JPEG video frame", error)
    }
}

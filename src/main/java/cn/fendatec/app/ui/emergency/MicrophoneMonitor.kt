/*
 * Reads 16-bit mono PCM at 16 kHz from the microphone and publishes a normalized peak level, a
 * running flag and a status text as StateFlows. start checks permission, sizes and builds an
 * AudioRecord, starts it and launches a read loop on the scope; the loop writes each buffer's peak
 * into audioLevel until isMonitoring turns false or its job is cancelled. stop cancels the loop,
 * resets all three flows and stops and releases the recorder. release runs stop and then cancels
 * the scope that runs the loop.
 */
package cn.fendatec.app.ui.emergency

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.abs

class MicrophoneMonitor(
    private val context: Context
) {
    /**
     * SupervisorJob keeps a failing child from cancelling the scope, and Dispatchers.Default keeps
     * the blocking reads off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private var audioRecord: AudioRecord? = null
    private var monitorJob: Job? = null

    /**
     * Also the loop's run condition: once stop sets it false, the loop ends at its next check.
     */
    private val _isMonitoring = MutableStateFlow(false)
    val isMonitoring: StateFlow<Boolean> = _isMonitoring.asStateFlow()

    private val _audioLevel = MutableStateFlow(0f)
    val audioLevel: StateFlow<Float> = _audioLevel.asStateFlow()

    private val _status = MutableStateFlow("Microphone idle")
    val status: StateFlow<String> = _status.asStateFlow()

    fun hasRecordPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Reports every failure through the Result rather than throwing; a call while already
     * monitoring succeeds without touching the recorder.
     */
    fun start(): Result<Unit> {
        if (!hasRecordPermission()) {
            return Result.failure(
                IllegalStateException("Microphone permission not granted")
            )
        }

        if (_isMonitoring.value) return Result.success(Unit)

        val sampleRate = 16_000
        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT

        val minBufferSize = AudioRecord.getMinBufferSize(
            sampleRate,
            channelConfig,
            audioFormat
        )

        // getMinBufferSize returns a negative error code for an unsupported configuration, so any
        // non-positive value ends start here.
        if (minBufferSize <= 0) {
            return Result.failure(
                IllegalStateException("Failed to get minimum AudioRecord buffer size")
            )
        }

        return try {
            // This early return leaves the try block directly, so neither catch below sees it.
            if (!hasRecordPermission()) {
                return Result.failure(
                    SecurityException("Microphone permission not granted")
                )
            }

            val record = createAudioRecord(
                sampleRate = sampleRate,
                channelConfig = channelConfig,
                audioFormat = audioFormat,
                minBufferSize = minBufferSize
            )

            // The recorder is released before throwing, and the catch below turns the exception
            // into a failed Result.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                throw IllegalStateException("AudioRecord initialization failed")
            }

            record.startRecording()

            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                record.release()
                throw IllegalStateException("Microphone recording did not start")
            }

            audioRecord = record
            _isMonitoring.value = true
            _status.value = "Microphone monitoring"

            // isMonitoring was false to get here, so this cancels only a job that is still left
            // over.
            monitorJob?.cancel()
            monitorJob = scope.launch {
                // minBufferSize counts bytes but sizes a ShortArray, with a floor of 1024
                // elements; 1280 bytes gives 1280 shorts.
                val buffer = ShortArray(minBufferSize.coerceAtLeast(1024))

                while (isActive && _isMonitoring.value) {
                    val read = try {
                        // Permission is checked again on every pass, so revoking it mid-run stops
                        // the monitor and ends the loop through break.
                        if (!hasRecordPermission()) {
                            throw SecurityException("Microphone permission revoked")
                        }

                        record.read(buffer, 0, buffer.size)
                    } catch (e: SecurityException) {
                        _status.value = "Microphone permission revoked"
                        stop()
                        break
                    }

                    // The level is the largest absolute sample over 32767; samples -12000 and 3000
                    // give 12000 / 32767 ≈ 0.366. abs(-32768) is 32768, which would give just over
                    // 1, so coerceIn caps it at 1.
                    if (read > 0) {
                        var peak = 0
                        for (i in 0 until read) {
                            val amplitude = abs(buffer[i].toInt())
                            if (amplitude > peak) peak = amplitude
                        }

                        _audioLevel.value = (peak / Short.MAX_VALUE.toFloat())
                            .coerceIn(0f, 1f)
                    } else {
                        // A zero or negative read is treated as silence; the 30 ms delay keeps a
                        // failing recorder from spinning and is also a point where cancellation
                        // takes effect.
                        _audioLevel.value = 0f
                        delay(30)
                    }
                }
            }

            Result.success(Unit)
        } catch (e: SecurityException) {
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * API 31 and later use the builder, and older versions use the deprecated constructor; both
     * ask for twice the minimum buffer size.
     */
    private fun createAudioRecord(
        sampleRate: Int,
        channelConfig: Int,
        audioFormat: Int,
        minBufferSize: Int
    ): AudioRecord {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.MIC)
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(audioFormat)
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelConfig)
                        .build()
                )
                .setBufferSizeInBytes(minBufferSize * 2)
                .build()
        }

        @Suppress("DEPRECATION")
        return AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            channelConfig,
            audioFormat,
            minBufferSize * 2
        )
    }

    /**
     * It can also run when idle: the null-safe calls skip a missing recorder, and runCatching
     * swallows errors from stop or release. When called from inside the loop, cancelling the
     * loop's own job does not halt that call; the loop exits through its own break.
     */
    fun stop() {
        monitorJob?.cancel()
        monitorJob = null

        _isMonitoring.value = false
        _audioLevel.value = 0f
        _status.value = "Microphone idle"

        runCatching { audioRecord?.stop() }
        runCatching { audioRecord?.release() }
        audioRecord = null
    }

    /**
     * After scope.cancel, the scope launches no more coroutines.
     */
    fun release() {
        stop()
        scope.cancel()
    }
}

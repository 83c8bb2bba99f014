/*
 * Runs audio and video calls between two linked phones and checks the call state on both ends.
 * Each phone reads its microphone from one shared AudioRecord shadow source, which replays [voice]
 * at microphone pace; it is installed before each test and removed after. Frames the joiner hears
 * are compared byte for byte with that source. The tests step through ringing, accepting, muting,
 * ending, rejecting, disconnecting and losing audio focus, and they check the permission errors
 * that stop a call before it starts.
 */
package cn.fendatec.app.ui.emergency

import android.Manifest
import android.media.AudioManager
import androidx.camera.lifecycle.ProcessCameraProvider
import cn.fendatec.app.advance
import cn.fendatec.app.app
import cn.fendatec.app.clearDatabase
import cn.fendatec.app.eventsOf
import cn.fendatec.app.hangUp
import cn.fendatec.app.linkedPhones
import cn.fendatec.app.settle
import cn.fendatec.app.transport.TransportEvent
import cn.fendatec.app.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Calls between two linked phones; the microphone is Robolectric's AudioRecord shadow. */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    /** One 20 ms frame of 16 kHz mono PCM, as the microphone stand-in delivers it. */
    private val voice = ByteArray(640) { (it * 7).toByte() }

    @Before
    fun setUp() {
        clearDatabase()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(20) // a microphone hands over a frame every 20 ms
                // Each read returns at most what is left of the current frame, so it never runs
                // past [voice]. For offset 700 and size 1280, it copies voice[60..640) and returns
                // 580.
                val n = minOf(sizeInBytes, voice.size - offsetInBytes % voice.size)
                voice.copyInto(audioData, offsetInBytes, offsetInBytes % voice.size, offsetInBytes % voice.size + n)
                return n
            }
        })
    }

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    /**
     * Waits until every given phone reports [state], in whichever order they reach it.
     */
    private fun bothIn(state: CallState, vararg phones: EmergencyViewModel) =
        waitFor { phones.all { it.callState.value == state } }

    @Test
    fun audioCallCarriesTheMicrophoneToThePeerUntilMutedEndedOrRejected() {
        val (host, joiner) = linkedPhones()
        listOf(host, joiner).forEach { it.setMicrophonePermissionGranted(true) }
        val heard = joiner.eventsOf(TransportEvent.AudioFrameReceived::class.java)

        host.startAudioCall()
        waitFor { joiner.callState.value == CallState.INCOMING }
        assertEquals(CallState.OUTGOING, host.callState.value)
        assertEquals("Incoming audio call", joiner.callStatusText.value)
        joiner.acceptCall()
        bothIn(CallState.IN_CALL, host, joiner)

        waitFor { heard.size >= 3 }
        // The newest frame equals [voice], so a frame crosses the link with its bytes unchanged.
        assertArrayEquals(voice, heard.last().payload)

        host.setCallMicrophoneEnabled(false)
        waitFor { !host.callMicrophoneEnabled.value }
        // The first pause lets frames already under way arrive. The count taken after it must then
        // stay the same for another 300 ms while muted.
        settle(300)
        val before = heard.size
        settle(300)
        assertEquals(before, heard.size)

        host.endCall()
        bothIn(CallState.ENDED, host, joiner)
        assertEquals("Call ended", host.callStatusText.value)
        // The phone that ends the call and its peer show different status texts.
        assertEquals("通话已结束", joiner.callStatusText.value)
        // Moving the virtual clock on by 2.5 s lets the ended call fall back to IDLE, so the next
        // call starts from there.
        advance(2_500)
        bothIn(CallState.IDLE, host, joiner)

        host.startAudioCall()
        waitFor { joiner.callState.value == CallState.INCOMING }
        joiner.rejectCall()
        bothIn(CallState.ENDED, host, joiner)
        assertEquals("Call rejected", joiner.callStatusText.value)
        assertEquals("对方已拒绝", host.callStatusText.value)

        advance(2_500)
        // Without microphone permission the call is refused up front: an error is shown and the
        // state never leaves IDLE.
        host.setMicrophonePermissionGranted(false)
        host.startAudioCall()
        assertEquals("Microphone permission is required for audio calls.", host.errorMessage.value)
        assertEquals(CallState.IDLE, host.callState.value)
        hangUp(host, joiner)
    }

    @Test
    fun disconnectingDuringACallStopsTheMicrophone() {
        val (host, joiner) = linkedPhones()
        listOf(host, joiner).forEach { it.setMicrophonePermissionGranted(true) }
        host.startAudioCall()
        waitFor { joiner.callState.value == CallState.INCOMING }
        joiner.acceptCall()
        bothIn(CallState.IN_CALL, host, joiner)
        // Waiting for the microphone to be on first means the check below proves that disconnect
        // turned it off.
        waitFor { host.callMicrophoneEnabled.value }
        host.disconnect()
        waitFor { host.sessionState.value == SessionState.IDLE && !host.callMicrophoneEnabled.value }
        hangUp(host, joiner)
    }

    @Test
    fun videoCallShowsThePeersJpegFrameAndTheCameraToggleStopsLocalVideo() {
        val (host, joiner) = linkedPhones()
        listOf(host, joiner).forEach { it.setMicrophonePermissionGranted(true) }
        host.startVideoCall()
        // The microphone is already granted, so the missing camera permission alone blocks the
        // video call.
        assertEquals("Camera permission is required for video calls.", host.errorMessage.value)
        listOf(host, joiner).forEach { it.setCameraPermissionGranted(true) }
        host.startVideoCall()
        waitFor { joiner.callState.value == CallState.INCOMING }
        assertTrue(joiner.callIsVideo.value)
        joiner.acceptCall()
        bothIn(CallState.IN_CALL, host, joiner)
        // Only the text before " ·" is compared, since the status carries more after it.
        assertEquals("Video call connected", host.callStatusText.value.substringBefore(" ·"))

        // Eight bytes framed by the JPEG start (FF D8) and end (FF D9) markers; the joiner must
        // show exactly these bytes.
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 4, 0xFF.toByte(), 0xD9.toByte())
        CoroutineScope(Dispatchers.Main).launch { host.transport.sendVideoFrame(1, System.currentTimeMillis(), jpeg) }
        waitFor { joiner.remoteVideoFrame.value != null }
        assertArrayEquals(jpeg, joiner.remoteVideoFrame.value)

        // The capture start runs its course on the camera stand-in, then the user toggles the camera.
        val camera = ProcessCameraProvider.getInstance(app)
        // The camera toggles wait until the camera provider future has completed.
        waitFor { camera.isDone }
        host.setCallCameraEnabled(true)
        waitFor { host.callCameraEnabled.value }
        host.setCallCameraEnabled(false)
        waitFor { !host.callCameraEnabled.value }
        // Turning the camera off clears the local preview frame.
        assertNull(host.localVideoFrame.value)

        // Another app takes the audio focus for good: the joiner's media stops and its call ends.
        val audio = app.getSystemService(AudioManager::class.java)!!
        // Both phones share the app's AudioManager, so this reaches the listener of whichever
        // phone asked for focus last.
        shadowOf(audio).lastAudioFocusRequest.audioFocusRequest.onAudioFocusChangeListener!!.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        waitFor { joiner.callState.value == CallState.ENDED }
        assertEquals("Call ended", joiner.callStatusText.value)
        hangUp(host, joiner)
    }
}

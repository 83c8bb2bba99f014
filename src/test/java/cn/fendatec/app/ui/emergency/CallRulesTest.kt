/*
 * Checks the JSON form of a call signal and the microphone level monitor on their own.
 * Hand-written JSON pins which signal fields are optional and which input the parser rejects. The
 * monitor runs against Robolectric's AudioRecord shadow, which is fed a fixed loud waveform, first
 * with the record permission granted and then with it denied.
 */
package cn.fendatec.app.ui.emergency

import android.Manifest
import cn.fendatec.app.app
import cn.fendatec.app.waitFor
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class CallRulesTest {
    @Test
    fun callSignalJsonLeavesOutNullsAndRejectsMissingTypeOrUnknownMedia() {
        val ice = CallSignal(type = "ice", media = CallMediaType.VIDEO, candidate = "cand", sdpMid = "0", sdpMLineIndex = 0)
        val json = JSONObject(ice.toJson())
        // A null sdp is left out of the JSON rather than written as null.
        assertFalse(json.has("sdp"))
        assertEquals(ice, CallSignal.fromJson(ice.toJson()))
        // A blank sdp parses as no sdp, so the result equals a signal built from the type alone.
        assertEquals(CallSignal("offer"), CallSignal.fromJson("""{"type":"offer","sdp":" "}"""))
        assertThrows(JSONException::class.java) { CallSignal.fromJson("""{"media":"AUDIO"}""") }
        // An unknown media name throws IllegalArgumentException, while a missing type throws
        // JSONException first.
        assertThrows(IllegalArgumentException::class.java) { CallSignal.fromJson("""{"type":"offer","media":"HOLOGRAM"}""") }
    }

    @Test
    fun microphoneMonitorLevelRisesWithLoudSamplesAndNeedsPermission() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(10)
                // ±24,000 is about 73% of the 16-bit maximum of 32,767, so a level scaled to full
                // scale lands above the 0.7 waited for below.
                for (i in offsetInShorts until offsetInShorts + sizeInShorts) audioData[i] = if (i % 2 == 0) 24_000 else -24_000
                return sizeInShorts
            }
        })
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val monitor = MicrophoneMonitor(app)
        assertTrue(monitor.start().isSuccess)
        waitFor { monitor.audioLevel.value > 0.7f }
        assertEquals("Microphone monitoring", monitor.status.value)
        monitor.release()
        assertEquals(0f, monitor.audioLevel.value)

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val denied = MicrophoneMonitor(app).start()
        assertEquals("Microphone permission not granted", denied.exceptionOrNull()?.message)
        // The shadow source is static, so it is cleared here to keep it out of later tests.
        ShadowAudioRecord.clearSource()
    }
}

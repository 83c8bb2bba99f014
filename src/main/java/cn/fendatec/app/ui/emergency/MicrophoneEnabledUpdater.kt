/*
 * Copies the reported microphone flag straight into the view model's microphone state.
 */
package cn.fendatec.app.ui.emergency

internal class MicrophoneEnabledUpdater(
    private val model: EmergencyViewModel
) {
    suspend operator fun invoke(enabled: Boolean) {
        model._callMicrophoneEnabled.value = enabled
    }
}

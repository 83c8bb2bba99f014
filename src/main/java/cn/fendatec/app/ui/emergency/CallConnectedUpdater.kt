/*
 * Turns a connected flag into call state changes on the view model, acting only when the flag
 * disagrees with whether the state is IN_CALL.
 */
package cn.fendatec.app.ui.emergency

internal class CallConnectedUpdater(
    private val model: EmergencyViewModel
) {
    suspend operator fun invoke(connected: Boolean) {
        when {
            // Repeated true reports fall through here, so the call timer is not restarted.
            connected && model._callState.value != CallState.IN_CALL -> {
                model.cancelCallEndedReset()
                model._callState.value = CallState.IN_CALL
                model._callStatusText.value =
                    if (model._callIsVideo.value) "Video call connected" else "Audio call connected"
                model.startCallTimer()
            }

            !connected && model._callState.value == CallState.IN_CALL -> {
                model.showEndedCallStatus("Call ended")
            }
        }
    }
}

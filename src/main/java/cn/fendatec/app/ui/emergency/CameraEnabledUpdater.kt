/*
 * Copies the reported camera flag straight into the view model's camera state.
 */
package cn.fendatec.app.ui.emergency

internal class CameraEnabledUpdater(
    private val model: EmergencyViewModel
) {
    suspend operator fun invoke(enabled: Boolean) {
        model._callCameraEnabled.value = enabled
    }
}

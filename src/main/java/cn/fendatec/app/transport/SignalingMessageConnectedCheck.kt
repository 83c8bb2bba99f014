/*
 * Reports whether a transport state is Connected; every other state yields false.
 */
package cn.fendatec.app.transport

class SignalingMessageConnectedCheck {
    operator fun invoke(state: TransportState): Boolean = state is TransportState.Connected
}

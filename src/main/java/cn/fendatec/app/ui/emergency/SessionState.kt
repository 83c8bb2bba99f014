/*
 * Names six session phases, from IDLE through DISCONNECTED.
 */
package cn.fendatec.app.ui.emergency

enum class SessionState {
    IDLE,
    ADVERTISING,
    DISCOVERING,
    CONNECTING,
    CONNECTED,
    DISCONNECTED
}

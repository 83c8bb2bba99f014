/*
 * Lists the possible states of a call, from idle to ended.
 */
package cn.fendatec.app.ui.emergency

enum class CallState {
    IDLE,
    OUTGOING,
    INCOMING,
    IN_CALL,
    ENDED
}

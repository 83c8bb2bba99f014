package cn.fendatec.app.protocol

/**
 * Result of a reliable send.
 */
sealed class SendResult {
    /** The message was delivered. */
    data object Delivered : SendResult()
    /** Send failed — [reason] describes the error. */
    data class Failed(val reason: String) : SendResult()
}

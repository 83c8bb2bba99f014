package cn.fendatec.app.persistence

/**
 * Sequence number state: the next outbound sequence number and the last
 * acknowledged remote sequence number.
 */
data class SequenceStateEntity(
    val id: Int = 1,
    val nextSequenceNumber: Long,
    val lastAckedRemoteSeq: Long = 0,
)

/*
 * Tracks sent packets that are still waiting for acknowledgement, keyed by sequence number in a
 * concurrent map. ack, ackBatch and clear each complete an entry's completer when they take it out
 * of the map.
 */
package cn.fendatec.app.protocol

import java.util.concurrent.ConcurrentHashMap

/**
 * 发送端可靠队列。
 * 管理已发送但尚未收到ACK的待发队列。
 */
class ReliableSendQueue {

    private val pending = ConcurrentHashMap<Long, PendingSend>()

    /** 将发送条目加入待发队列 */
    fun enqueue(entry: PendingSend) {
        // If the sequence number is already pending, the new entry replaces the old one, and the
        // old entry's completer is not completed here.
        pending[entry.sequenceNumber] = entry
    }

    /** 处理ACK */
    fun ack(sequenceNumber: Long) {
        // The completer is completed only when remove returns the entry, so a duplicate ACK does
        // nothing.
        pending.remove(sequenceNumber)?.let { entry ->
            // 完成发送的completer
            entry.completer.complete(SendResult.Delivered)
        }
    }

    /** 处理批量ACK */
    fun ackBatch(upToSequenceNumber: Long) {
        val iterator = pending.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // Cumulative: with keys 3, 5 and 9 pending and upToSequenceNumber 5, entries 3 and 5
            // are delivered and 9 stays.
            if (entry.key <= upToSequenceNumber) {
                entry.value.completer.complete(SendResult.Delivered)
                iterator.remove()
            }
        }
    }

    /** 获取所有待发条目（按序列号排序） */
    fun pendingEntries(): List<PendingSend> {
        // Returns a sorted snapshot; for keys 7, 3 and 5 the result is in order 3, 5, 7.
        return pending.values.sortedBy { it.sequenceNumber }
    }

    /** 清空队列，将所有待发条目标记为失败 */
    fun clear(reason: String = "Queue cleared") {
        // Each entry is removed as it is failed, so one enqueued meanwhile is either failed or kept.
        for (sequenceNumber in pending.keys) {
            pending.remove(sequenceNumber)?.completer?.complete(SendResult.Failed(reason))
        }
    }

    /** 获取指定条目 */
    fun get(sequenceNumber: Long): PendingSend? = pending[sequenceNumber]

    /** 移除指定条目 */
    fun remove(sequenceNumber: Long): PendingSend? = pending.remove(sequenceNumber)
}

package cn.fendatec.app.persistence

/**
 * 消息投递状态枚举。
 */
enum class DeliveryStatus {
    /**
     * Names are stored as text and matched literally in MessageDao queries.
     */
    PENDING,    // 等待发送
    SENT,       // 已发送，等待确认
    DELIVERED,  // 已确认（可删除）
    FAILED      // 发送失败
}

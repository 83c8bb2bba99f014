package cn.fendatec.app.transport.connection

/**
 * TransportConnection 生命週期狀態
 */
enum class ConnectionState {
    IDLE,           // 初始狀態
    CONNECTING,     // 正在建立連線
    CONNECTED,      // 通道已就緒
    RECONNECTING,   // 重連中
    DISCONNECTED,   // 已斷開連線
    /**
     * ConnectionLifecycle retries on this state, up to three times.
     */
    FAILED          // 錯誤狀態
}

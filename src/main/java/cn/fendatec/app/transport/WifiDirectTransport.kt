package cn.fendatec.app.transport

/**
 * Log tag. It matches the literal used in TcpStateCollector's state logging.
 */
private const val TAG = "WifiDirectTransport"

/*
 * Publishes one FileReceived event on the transport's shared event flow, tagged with the role and
 * carrying the file name and URI it was built with.
 */
package cn.fendatec.app.transport

import android.net.Uri

class FileReceivedEmitter(
    private val transport: WifiDirectTransport,
    private val roleId: String,
    private val fileName: String,
    private val uri: Uri
) {
    suspend operator fun invoke() {
        transport._events.emit(
            TransportEvent.FileReceived(
                roleId = roleId,
                fileName = fileName,
                uri = uri
            )
        )
    }
}

/*
 * Holds one chat message; attachment fields default to null.
 */
package cn.fendatec.app.ui.emergency

import android.net.Uri
import java.util.UUID

/**
 * Each instance gets a new random UUID id unless one is given.
 */
data class ChatMessage(
    val messageId: String = UUID.randomUUID().toString(),
    val sender: String,
    val content: String,
    val isMe: Boolean,
    val type: MessageType = MessageType.TEXT,
    val attachmentUri: Uri? = null,
    val fileName: String? = null,
    val mimeType: String? = null
)

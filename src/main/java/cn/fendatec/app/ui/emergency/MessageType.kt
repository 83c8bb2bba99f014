/*
 * Kinds of chat message; sendMessageBody creates only TEXT ones.
 */
package cn.fendatec.app.ui.emergency

enum class MessageType {
    TEXT,
    IMAGE,
    VIDEO,
    FILE,
    SYSTEM
}

/*
 * Names the two kinds of media a call can carry.
 */
package cn.fendatec.app.ui.emergency

enum class CallMediaType {
    AUDIO,
    VIDEO
}

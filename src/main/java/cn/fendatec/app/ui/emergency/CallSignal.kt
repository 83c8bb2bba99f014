/*
 * Holds one call signaling message and converts it to and from a JSON string. toJson always writes
 * type and writes each other field only when it is non-null. fromJson reads them back, turning a
 * blank or absent string into null and an absent index into null, so fields that were null stay
 * null after a round trip.
 */
package cn.fendatec.app.ui.emergency

import org.json.JSONObject

data class CallSignal(
    val type: String,
    val media: CallMediaType? = null,
    val sdpType: String? = null,
    val sdp: String? = null,
    val candidate: String? = null,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int? = null
) {
    fun toJson(): String {
        return JSONObject()
            .put("type", type)
            .apply {
                // Null fields are left out of the JSON, so the blank and has() checks in fromJson
                // read them back as null.
                media?.let { put("media", it.name) }
                sdpType?.let { put("sdpType", it) }
                sdp?.let { put("sdp", it) }
                candidate?.let { put("candidate", it) }
                sdpMid?.let { put("sdpMid", it) }
                sdpMLineIndex?.let { put("sdpMLineIndex", it) }
            }
            .toString()
    }

    companion object {
        /**
         * Throws JSONException if the text is not a JSON object or has no type, and
         * IllegalArgumentException from valueOf if media is not a CallMediaType name. A
         * non-numeric sdpMLineIndex reads as 0 through optInt.
         */
        fun fromJson(text: String): CallSignal {
            val obj = JSONObject(text)
            return CallSignal(
                type = obj.getString("type"),
                media = obj.optString("media").takeIf { it.isNotBlank() }?.let(CallMediaType::valueOf),
                sdpType = obj.optString("sdpType").takeIf { it.isNotBlank() },
                sdp = obj.optString("sdp").takeIf { it.isNotBlank() },
                candidate = obj.optString("candidate").takeIf { it.isNotBlank() },
                sdpMid = obj.optString("sdpMid").takeIf { it.isNotBlank() },
                sdpMLineIndex = if (obj.has("sdpMLineIndex")) obj.optInt("sdpMLineIndex") else null
            )
        }
    }
}

/*
 * Footer payload mapped by Moshi; both fields may be missing or null in the JSON.
 */
package cn.fendatec.app.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FooterInfo(
    @Json(name = "presidentEmail")
    val presidentEmail: String?,
    @Json(name = "statement")
    val statement: String?
)

/*
 * The site name and short name, both required non-null strings.
 */
package cn.fendatec.app.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SiteInfo(
    @Json(name = "name") val name: String,
    @Json(name = "shortName") val shortName: String,
)

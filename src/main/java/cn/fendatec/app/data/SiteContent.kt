/*
 * Pairs the site and footer sections of a JSON object mapped with Moshi; both are required.
 */
package cn.fendatec.app.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SiteContent(
    @Json(name = "site") val site: SiteInfo,
    @Json(name = "footer") val footer: FooterInfo,
)

/*
 * Reads and writes SiteContent as a JSON object with the keys "site" and "footer", handing each
 * value to the Moshi adapter for SiteInfo or FooterInfo. fromJson accepts the keys in any order
 * and skips unknown keys. It builds SiteContent only after the object is closed. toJson always
 * writes both keys, site first.
 */
package cn.fendatec.app.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("ClassName", "REDUNDANT_PROJECTION", "RedundantVisibilityModifier")
public class SiteContentJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SiteContent>() {
    /**
     * The key order here fixes the indexes that selectName returns: 0 for site, 1 for footer and
     * -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("site", "footer")

    private val siteInfoAdapter: JsonAdapter<SiteInfo> =
        moshi.adapter(SiteInfo::class.java, emptySet(), "site")

    private val footerInfoAdapter: JsonAdapter<FooterInfo> =
        moshi.adapter(FooterInfo::class.java, emptySet(), "footer")

    public override fun toString(): String = buildString(33) {
            append("GeneratedJsonAdapter(").append("SiteContent").append(')')
        }

    public override fun fromJson(reader: JsonReader): SiteContent {
        var site: SiteInfo? = null
        var footer: FooterInfo? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // An explicit JSON null for either key throws at once instead of being treated as
            // absent; if a key repeats, the later value wins.
            when (reader.selectName(this.options)) {
                0 -> site = this.siteInfoAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("site", "site", reader)
                1 -> footer = this.footerInfoAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("footer", "footer", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key that never appeared leaves its local null, so construction fails with a
        // missing-property error, e.g. {"site":{...}} alone throws for footer.
        return SiteContent(
            site = site ?: throw Util.missingProperty("site", "site", reader),
            footer = footer ?: throw Util.missingProperty("footer", "footer", reader)
        )
    }

    /**
     * A null value is rejected; callers that need null support wrap this adapter with nullSafe().
     */
    public override fun toJson(writer: JsonWriter, value_: SiteContent?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("site")
        this.siteInfoAdapter.toJson(writer, value_.site)
        writer.name("footer")
        this.footerInfoAdapter.toJson(writer, value_.footer)
        writer.endObject()
    }
}

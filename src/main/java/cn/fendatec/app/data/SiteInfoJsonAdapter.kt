/*
 * Maps SiteInfo to and from a JSON object with the string keys "name" and "shortName". One shared
 * Moshi String adapter reads and writes both values. Parsing accepts the keys in any order and
 * ignores unknown keys. It fails if either key is absent or null. Writing emits name, then
 * shortName.
 */
package cn.fendatec.app.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("ClassName", "REDUNDANT_PROJECTION", "RedundantVisibilityModifier")
public class SiteInfoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SiteInfo>() {
    /**
     * Index 0 selects name and 1 selects shortName; any other key gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "shortName")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "name")

    public override fun toString(): String = buildString(30) {
            append("GeneratedJsonAdapter(").append("SiteInfo").append(')')
        }

    public override fun fromJson(reader: JsonReader): SiteInfo {
        var name: String? = null
        var shortName: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // With duplicate keys, the later value overwrites the earlier one.
            when (reader.selectName(this.options)) {
                0 -> name = this.stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("name", "name", reader)
                1 -> shortName = this.stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("shortName", "shortName", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing-property errors are raised only after endObject, so {"name":"A"} fails on
        // shortName once the whole object has been read.
        return SiteInfo(
            name = name ?: throw Util.missingProperty("name", "name", reader),
            shortName = shortName ?: throw Util.missingProperty("shortName", "shortName", reader)
        )
    }

    /**
     * Writing a null SiteInfo throws NullPointerException unless the adapter is wrapped in
     * nullSafe().
     */
    public override fun toJson(writer: JsonWriter, value_: SiteInfo?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        this.stringAdapter.toJson(writer, value_.name)
        writer.name("shortName")
        this.stringAdapter.toJson(writer, value_.shortName)
        writer.endObject()
    }
}

/*
 * Reads and writes FooterInfo as a JSON object with Moshi, in the shape generated adapters take.
 * fromJson matches names through a prebuilt Options table, hands each value to a nullable String
 * adapter and skips unknown names, so a missing key stays null and a repeated key keeps its last
 * value. toJson always writes both keys in a fixed order.
 */
package cn.fendatec.app.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class FooterInfoJsonAdapter(moshi: Moshi) : JsonAdapter<FooterInfo>() {
    /**
     * Index order here must match the when branches in fromJson: 0 is presidentEmail, 1 is
     * statement.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("presidentEmail", "statement")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "presidentEmail")

    override fun toString(): String {
        return buildString(32) {
            append("GeneratedJsonAdapter(").append("FooterInfo").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): FooterInfo {
        var presidentEmail: String? = null
        var statement: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> presidentEmail = nullableStringAdapter.fromJson(reader)
                1 -> statement = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both name and value keeps the reader aligned on the next entry.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return FooterInfo(
            presidentEmail = presidentEmail,
            statement = statement,
        )
    }

    override fun toJson(writer: JsonWriter, value_: FooterInfo?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("presidentEmail")
        nullableStringAdapter.toJson(writer, value_.presidentEmail)
        writer.name("statement")
        nullableStringAdapter.toJson(writer, value_.statement)
        writer.endObject()
    }
}

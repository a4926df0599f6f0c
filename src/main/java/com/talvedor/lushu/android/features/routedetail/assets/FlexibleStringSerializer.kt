/*
 * Lets a String property accept numbers or booleans from JSON as text, so such fields decode
 * without type errors. Encoding always writes a plain string.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Reads any JSON primitive as its string content; JSON null and non-primitive values become an empty string. */
internal object FlexibleStringSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexibleString", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String {
        // Outside JSON formats there is no element tree to inspect, so the decoder's own string
        // reading is used and non-string input is not tolerated.
        val jsonDecoder = decoder as? JsonDecoder ?: return decoder.decodeString()
        val element = jsonDecoder.decodeJsonElement()
        // content drops JSON quoting, so 42 becomes "42", true becomes "true" and "a" becomes a.
        return (element as? JsonPrimitive)?.contentOrNull ?: ""
    }

    override fun serialize(encoder: Encoder, value: String) {
        encoder.encodeString(value)
    }
}

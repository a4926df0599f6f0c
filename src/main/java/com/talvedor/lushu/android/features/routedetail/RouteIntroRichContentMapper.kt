/*
 * Turns a rich-content JSON object into RouteIntroBlock values. It returns an empty list when the
 * input is not an object or declares an unsupported schemaVersion. parse walks the blocks array
 * and passes each entry to block, which chooses by type. Paragraphs go through segment, lists
 * through items, and text fields through text. Malformed or unknown blocks are skipped one by one,
 * so they never fail the whole parse.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.image.ImageVariantSelector
import com.talvedor.lushu.android.core.image.ImageVariantTarget
import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

object RouteIntroRichContentMapper {
    private const val SUPPORTED_SCHEMA_VERSION = "managed-rich-content/v1"

    fun parse(element: JsonElement?): List<RouteIntroBlock> {
        val root = element as? JsonObject ?: return emptyList()
        val schemaVersion = root["schemaVersion"]?.jsonPrimitive?.contentOrNull ?: return emptyList()
        if (schemaVersion != SUPPORTED_SCHEMA_VERSION) return emptyList()
        // A missing or non-array blocks field yields no blocks, so the result is empty.
        val blocks = (root["blocks"] as? JsonArray)
            ?.mapNotNull { block(it) }
            .orEmpty()
        // Content made only of dividers (or nothing) counts as empty.
        return if (blocks.all { it is RouteIntroBlock.Divider }) emptyList() else blocks
    }

    /**
     * Returns null for whatever must be dropped: non-objects, missing or unknown types, and blocks
     * left with no usable content.
     */
    private fun block(element: JsonElement): RouteIntroBlock? {
        val block = element as? JsonObject ?: return null
        return when (block["type"]?.jsonPrimitive?.contentOrNull) {
            "paragraph" -> {
                val segments = (block["segments"] as? JsonArray)
                    ?.mapNotNull { segment(it) }
                    .orEmpty()
                // A paragraph whose segments all fail to parse is dropped.
                if (segments.isEmpty()) null else RouteIntroBlock.Paragraph(segments)
            }

            "heading" -> {
                val text = block.text("text") ?: return null
                // Only levels 2 and 3 are accepted; anything else falls back to 2.
                val level = block["level"]?.jsonPrimitive?.intOrNull?.takeIf { it in 2..3 } ?: 2
                RouteIntroBlock.Heading(level, text)
            }

            "quote" -> block.text("text")?.let(RouteIntroBlock::Quote)
            "bulletList" -> block.items()?.let(RouteIntroBlock::BulletList)
            "orderedList" -> block.items()?.let(RouteIntroBlock::OrderedList)
            "image" -> ImageVariantSelector.select(
                block,
                variantsKey = "imageVariants",
                target = ImageVariantTarget.Display,
                "assetPath",
            )?.let { image -> RouteIntroBlock.Image(image, block.text("alt").orEmpty(), block.text("caption")) }
            "divider" -> RouteIntroBlock.Divider
            else -> null
        }
    }

    private fun segment(element: JsonElement): RouteIntroBlock.Segment? {
        val segment = element as? JsonObject ?: return null
        // Empty text drops the segment; unlike text(), it is not trimmed, so spacing between
        // adjacent segments is kept.
        val text = segment["text"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() } ?: return null
        // Unknown marks are ignored, e.g. ["bold","underline"] gives bold=true, emphasis=false.
        val marks = (segment["marks"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
        return RouteIntroBlock.Segment(
            text = text,
            bold = marks.contains("bold"),
            emphasis = marks.contains("emphasis"),
        )
    }

    /**
     * Trims entries and drops blank ones, e.g. [" a ", "  "] gives ["a"]; null when none remain,
     * so the list block is skipped.
     */
    private fun JsonObject.items(): List<String>? {
        val items = (this["items"] as? JsonArray)
            ?.mapNotNull { it.jsonPrimitive.contentOrNull?.trim()?.takeIf(String::isNotEmpty) }
            .orEmpty()
        return items.ifEmpty { null }
    }

    /**
     * Whitespace-only or missing values become null, so callers treat them alike.
     */
    private fun JsonObject.text(key: String): String? =
        JsonUtils.string(this, key)?.trim()?.takeIf(String::isNotEmpty)
}

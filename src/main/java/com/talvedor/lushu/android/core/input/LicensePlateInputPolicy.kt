/*
 * Normalizes licence plate text and applies edits at a selection, returning the new text and a
 * cursor shifted for trimmed leading whitespace. normalize and insert share the step that turns
 * full-width forms into half-width and upper-cases letters, and delete works through insert with
 * empty text.
 */
package com.talvedor.lushu.android.core.input

import kotlin.ranges.coerceIn

object LicensePlateInputPolicy {
    val provinces: List<String> = "京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼".map(Char::toString)

    fun normalize(value: String): String = normalizeCharacters(value).trim()

    fun limited(value: String, length: Int): String {
        // Only 7 or 8 is accepted; any other length throws IllegalArgumentException.
        require(length == 7 || length == 8)
        return normalize(value).take(length)
    }

    fun suggestedLength(value: String): Int {
        val normalized = normalize(value)
        // 8 is suggested only for eight normalized characters whose first is in provinces and
        // whose rest are A–Z or 0–9.
        val isEnergy = normalized.length == 8 &&
            normalized.take(1) in provinces &&
            normalized.drop(1).all { it in 'A'..'Z' || it in '0'..'9' }
        return if (isEnergy) 8 else 7
    }

    fun insert(value: String, start: Int, end: Int, inserted: String): PlateEdit {
        val safeStart = minOf(start, end).coerceIn(0, value.length)
        val safeEnd = maxOf(start, end).coerceIn(safeStart, value.length)
        val prefix = value.substring(0, safeStart)
        val suffix = value.substring(safeEnd)
        val combined = normalizeCharacters(prefix + inserted + suffix)
        // Counts the whitespace that trim drops from the front so the cursor moves back with it;
        // e.g. inserting " A" at 0 into "B" gives "AB" and cursor 0 + 2 - 1 = 1.
        val leadingTrim = combined.length - combined.trimStart().length
        val text = combined.trim()
        return PlateEdit(
            text = text,
            cursor = (safeStart + inserted.length - leadingTrim).coerceIn(0, text.length),
        )
    }

    fun delete(value: String, start: Int, end: Int): PlateEdit {
        val safeStart = minOf(start, end).coerceIn(0, value.length)
        val safeEnd = maxOf(start, end).coerceIn(safeStart, value.length)
        if (safeStart != safeEnd) return insert(value, safeStart, safeEnd, "")
        if (safeStart == 0) return PlateEdit(value, 0)
        // With no selection, removes the single code point before the cursor, so a surrogate pair
        // is deleted whole.
        val previous = Character.offsetByCodePoints(value, safeStart, -1)
        return insert(value, previous, safeStart, "")
    }

    // Maps full-width ASCII to half-width, then upper-cases Latin letters.
    private fun normalizeCharacters(value: String): String = buildString(value.length) {
        value.forEach { character ->
            var code = character.code
            if (code in 0xFF01..0xFF5E) code -= 0xFEE0
            if (code in 'a'.code..'z'.code) code -= 'a' - 'A'
            append(code.toChar())
        }
    }
}

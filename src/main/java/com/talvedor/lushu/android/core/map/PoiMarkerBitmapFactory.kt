/*
 * Breaks label text into at most maxLines lines, using the caller's measure function for width,
 * and maps a label placement to a horizontal anchor fraction for an expanded card. Both are pure
 * functions with no shared state. Wrapping splits at any character, not only at spaces.
 */
package com.talvedor.lushu.android.core.map

internal fun wrapTextLines(
    text: String,
    maxWidth: Float,
    maxLines: Int,
    measure: (String) -> Float,
): List<String> {
    val source = text.trim()
    if (source.isEmpty() || maxLines <= 0) return emptyList()
    val lines = mutableListOf<String>()
    var start = 0
    while (start < source.length && lines.size < maxLines) {
        // Always take at least one character, then grow while the line still fits.
        var bestEnd = start + 1
        while (bestEnd < source.length && measure(source.substring(start, bestEnd + 1)) <= maxWidth) {
            bestEnd += 1
        }
        // On the last allowed line, with text still left over, this shrinks the line until it fits
        // with an ellipsis, but keeps at least one character.
        if (bestEnd < source.length && lines.size == maxLines - 1) {
            var fitted = bestEnd
            while (fitted > start + 1 && measure("${source.substring(start, fitted)}…") > maxWidth) {
                fitted -= 1
            }
            lines += "${source.substring(start, fitted).trimEnd()}…"
            return lines
        }
        lines += source.substring(start, bestEnd)
        start = bestEnd
        // Spaces after a break are skipped, so a wrapped line never starts with a space.
        while (start < source.length && source[start] == ' ') start += 1
    }
    return lines
}

internal fun expandedCardAnchorX(placement: MapLabelPlacement): Float = when (placement) {
    MapLabelPlacement.HorizontalFlip -> 0.82f
    MapLabelPlacement.Below -> 0.5f
    else -> 0.18f
}

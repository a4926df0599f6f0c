/*
 * Builds and parses string references to a guide's offline map preview, keyed by a positive guide
 * id.
 */
package com.talvedor.lushu.android.features.offline

object OfflineMapPreviewReference {
    private const val PREFIX = "ptls-offline-map-preview://guide/"

    fun forGuideId(guideId: Int): String {
        require(guideId > 0)
        return "$PREFIX$guideId"
    }

    /**
     * This checks a shorter prefix than PREFIX, so a true result does not guarantee that guideId
     * returns a value.
     */
    fun isReference(value: String): Boolean = value.startsWith("ptls-offline-map-preview:")

    fun guideId(value: String): Int? {
        if (!value.startsWith(PREFIX)) return null
        val raw = value.removePrefix(PREFIX)
        // The digit check rejects signs and spaces, and toIntOrNull then rejects values too large
        // for Int. For example, "42" gives 42 and "0" gives null.
        if (raw.isEmpty() || !raw.all(Char::isDigit)) return null
        return raw.toIntOrNull()?.takeIf { it > 0 }
    }
}

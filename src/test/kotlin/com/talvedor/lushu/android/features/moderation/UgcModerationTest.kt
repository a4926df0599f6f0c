/*
 * Tests the moderation helpers that build per-item keys, cap and filter lists of hidden keys,
 * parse stored key JSON, and compose report text. Each check calls a pure function on
 * UgcModeration directly, so no Android context is needed.
 */
package com.talvedor.lushu.android.features.moderation

import org.junit.Assert.assertEquals
import org.junit.Test

class UgcModerationTest {
    @Test
    fun keysPreferIdsAndHiddenListsKeepTheNewest() {
        assertEquals("7", UgcModeration.itemKey(" 7 ", "t", "c"))
        // When the id is blank, the key becomes the second argument, a bar, and the third argument
        // cut to 32 characters. The 40-character input shows the cut.
        assertEquals("t|" + "x".repeat(32), UgcModeration.itemKey(" ", "t", "x".repeat(40)))
        assertEquals("", UgcModeration.itemKey(null, null, null))
        // When the list already holds MAX_HIDDEN keys, appending drops the oldest key, k1. The
        // size stays at the cap, with k2 first and the new key last.
        val full = (1..UgcModeration.MAX_HIDDEN).map { "k$it" }
        val grown = UgcModeration.appendHidden(full, "new")
        assertEquals(UgcModeration.MAX_HIDDEN, grown.size)
        assertEquals(listOf("k2", "new"), listOf(grown.first(), grown.last()))
        assertEquals(listOf("b"), UgcModeration.filterVisible(listOf("a", "b"), listOf("a")) { it })
        // Only non-empty string elements are kept. Malformed JSON returns an empty list instead of
        // throwing.
        assertEquals(listOf("a"), UgcModeration.parseKeys("""["a", 1, ""]"""))
        assertEquals(emptyList<String>(), UgcModeration.parseKeys("{"))
    }

    @Test
    fun reportTextMasksLongDigitRunsAndFillsUnknowns() {
        // A long digit run is replaced by the mask marker. The blank and null arguments and the
        // signed-out flag each produce fixed placeholder wording.
        val text = UgcModeration.reportText(UgcKind.ROAD_COMMENT, "电话 13800000000", " ", null, "k", "now", signedIn = false)
        assertEquals(true, "内容摘要：电话 [已打码]" in text && "发布时间：未知" in text && "举报人：未登录" in text)
    }
}

/*
 * Remembers the last PDF page viewed per guide and per signed-in token in private
 * SharedPreferences. Keys join a SHA-256 hex digest of the token with the guide id, so the raw
 * token never appears in a key. With no usable token, load returns page 0 and save does nothing.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import android.content.Context
import com.talvedor.lushu.android.core.auth.TokenStore
import java.security.MessageDigest
import kotlin.ranges.coerceAtLeast

internal object PdfReadingPositionStore {
    private const val PREFS_NAME = "ptls_pdf_reading_position"

    fun load(context: Context, guideId: Int, pageCount: Int): Int {
        val key = key(context, guideId) ?: return 0
        // A stored 15 with 10 pages yields 9. With 0 pages the range is 0..0, so the result is 0.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(key, 0)
            .coerceIn(0, (pageCount - 1).coerceAtLeast(0))
    }

    fun save(context: Context, guideId: Int, pageIndex: Int) {
        val key = key(context, guideId) ?: return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(key, pageIndex.coerceAtLeast(0))
            .apply()
    }

    private fun key(context: Context, guideId: Int): String? {
        val token = TokenStore.shared(context).readToken()?.takeIf { it.isNotBlank() } ?: return null
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return "$digest:$guideId"
    }
}

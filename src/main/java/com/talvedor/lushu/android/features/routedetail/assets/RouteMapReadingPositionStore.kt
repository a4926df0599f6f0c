/*
 * Stores one reading position per asset in private shared preferences, keyed by SHA-256 digests of
 * the current token and the asset name. The token digest is taken once at construction. Load and
 * save then do nothing if there was no token at that point, or if the token has changed since.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import android.content.Context
import com.talvedor.lushu.android.core.auth.TokenStore
import java.security.MessageDigest

class RouteMapReadingPositionStore(
    private val context: Context,
    private val asset: String,
) {
    private val account = tokenDigest()
    private val key = "$account:${digest(asset)}"
    private val preferences = context.getSharedPreferences("ptls_route_map_reading_position", Context.MODE_PRIVATE)

    fun load(): RouteMapReadingPosition? {
        val owner = account ?: return null
        if (owner != tokenDigest()) return null
        return RouteMapReadingPosition.decode(preferences.getString(key, null))
    }

    fun save(position: RouteMapReadingPosition) {
        val owner = account ?: return
        if (owner != tokenDigest() || !position.valid()) return
        preferences.edit().putString(key, position.encode()).apply()
    }

    private fun tokenDigest(): String? = TokenStore.shared(context).readToken()?.takeIf { it.isNotBlank() }?.let(::digest)

    /**
     * Returns the hash as lowercase hex with two digits per byte, giving 64 characters for
     * SHA-256.
     */
    private fun digest(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }
}

/*
 * Holds one POI comment and derives the shown name and avatar text from the phone tail, with
 * fallbacks.
 */
package com.talvedor.lushu.android.features.routedetail.poi

data class RoutePoiComment(
    val id: String,
    val content: String,
    val createdAt: String,
    val avatarUrl: String?,
    val imageUrl: String?,
    val phoneTail: String?,
    val imageUrls: List<String> = listOfNotNull(imageUrl),
) {
    /**
     * Only exactly four digits count, so "12345" or "12a4" gives null.
     */
    private val validPhoneTail: String?
        get() = phoneTail?.takeIf { it.length == 4 && it.all(Char::isDigit) }

    val displayIdentity: String
        get() = validPhoneTail?.let { "尾号 $it" } ?: "路书用户"

    val displayAvatarText: String
        get() = validPhoneTail ?: "路"

    val isAnonAvatar: Boolean
        get() = validPhoneTail == null
}

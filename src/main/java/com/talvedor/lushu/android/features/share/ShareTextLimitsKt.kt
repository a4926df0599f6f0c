/*
 * Cleans share-card text and caps it by character count, 512 for titles and 1024 for descriptions,
 * with the ellipsis counted inside the limit.
 */
package com.talvedor.lushu.android.features.share

/**
 * 空白折叠为单空格并去掉首尾空白后，按字符数从头截取，
 * 超限时在末尾追加省略号 `…`（结果总长度不超过 [maxLength]）。
 */
fun truncateForWeChatShare(text: String, maxLength: Int): String {
    require(maxLength > 0) { "maxLength 必须为正数" }
    val flattened = text.replace(Regex("\\s+"), " ").trim()
    if (flattened.length <= maxLength) return flattened
    // With room for only one character, only the ellipsis fits.
    if (maxLength == 1) return "\u2026"
    // For example, "hello world" with a limit of 5 gives "hell" plus the ellipsis, five characters
    // in all.
    return flattened.substring(0, maxLength - 1) + "\u2026"
}

/** 分享卡片标题，按字符数限制长度并折叠空白。 */
fun truncateShareTitle(title: String): String =
    truncateForWeChatShare(title, 512)

/** 分享卡片描述，按字符数限制长度并折叠空白。 */
fun truncateShareDescription(description: String): String =
    truncateForWeChatShare(description, 1024)

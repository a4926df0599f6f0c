/*
 * Builds a title and body pair: null for no arrivals, the single title for one, a count plus
 * joined titles otherwise.
 */
package com.talvedor.lushu.android.features.gifting

fun giftArrivalNoticeText(arrivals: List<GiftArrival>): Pair<String, String>? =
    if (arrivals.isEmpty()) {
        null
    } else if (arrivals.size == 1) {
        "朋友送你一条线路：${arrivals.single().title}" to "朋友送的，就在你的账号里，点开就能查看和使用。"
    } else {
        "朋友送你 ${arrivals.size} 条线路：${arrivals.joinToString("、") { it.title }}" to
            "朋友送的，都在你的账号里，点开就能查看和使用。"
    }

/*
 * Pairs each gift category with its backend value, display label and yearly rule text.
 */
package com.talvedor.lushu.android.features.gifting

enum class GiftCategory(val backendValue: String, val label: String, val rule: String) {
    Premium("PREMIUM", "精品线路", "每自然年可赠 1 条精品线路"),
    Nearby("NEARBY", "周边线路", "每自然年可赠 2 条周边线路")
}

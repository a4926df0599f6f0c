/*
 * Describes how a product may be bought and guards the legacy path.
 */
package com.talvedor.lushu.android.features.commerce

data class CommercePurchaseRoute(
    val productId: Int,
    val mode: CommercePurchaseMode,
    val legacyAllowed: Boolean,
    val reason: String?,
) {
    /**
     * Passes only when mode is LEGACY and legacyAllowed is also true.
     */
    fun requireLegacy() = commerceRequire(mode == CommercePurchaseMode.LEGACY && legacyAllowed, "购买方式已变化，请返回商品详情重新确认")
}

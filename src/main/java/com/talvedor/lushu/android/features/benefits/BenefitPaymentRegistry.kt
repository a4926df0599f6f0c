/*
 * Persists two things in private preferences: remembered order ids, and each payment id's order.
 * bind accepts only ids that remember has stored.
 */
package com.talvedor.lushu.android.features.benefits

import android.content.Context
import android.content.SharedPreferences
import com.talvedor.lushu.android.features.commerce.commerceRequire
import com.talvedor.lushu.android.features.commerce.isCommerceOrderId

class BenefitPaymentRegistry(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("benefit_payment_versions", Context.MODE_PRIVATE)

    fun contains(id: String): Boolean =
        isCommerceOrderId(id) && preferences.getBoolean(id, false)

    /**
     * Returns null when no mapping exists, or when the mapped id is not remembered or is not a
     * valid order id.
     */
    fun orderForPayment(paymentId: String): String? =
        preferences.getString("payment:$paymentId", null)?.takeIf(::contains)

    fun bind(paymentId: String, id: String) {
        commerceRequire(contains(id))
        commerceRequire(
            preferences.edit().putString("payment:$paymentId", id).commit(),
            "支付状态暂时未能保存，请稍后重试"
        )
    }

    fun remember(id: String) {
        commerceRequire(isCommerceOrderId(id))
        commerceRequire(
            preferences.edit().putBoolean(id, true).commit(),
            "订单状态暂时未能保存，请稍后重试"
        )
    }
}

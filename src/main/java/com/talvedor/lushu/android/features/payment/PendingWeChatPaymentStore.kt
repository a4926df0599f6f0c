/*
 * Persists one pending WeChat payment in private shared preferences as an order number plus an
 * optional app id. Writes and the compare-then-clear step run under a lock shared by every
 * instance. commit() writes synchronously and reports success, which save and savePaidOrder return
 * to the caller. Readers treat blank values as absent.
 */
package com.talvedor.lushu.android.features.payment

import android.content.Context
import android.content.SharedPreferences

/**
 * Stores the pending WeChat payment's order number and app id.
 */
class PendingWeChatPaymentStore(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(
            "wechat_app_payment",
            Context.MODE_PRIVATE,
        )

    fun save(params: WeChatPayLaunchParams): Boolean =
        synchronized(lock) {
            preferences.edit()
                .putString(KEY_OUT_ORDER_NO, params.outOrderNo)
                .putString(KEY_APP_ID, params.appId)
                .commit()
        }

    /** Saves the paid order number and drops any stored app id. */
    fun savePaidOrder(outOrderNo: String): Boolean =
        synchronized(lock) {
            preferences.edit()
                .putString(KEY_OUT_ORDER_NO, outOrderNo)
                .remove(KEY_APP_ID)
                .commit()
        }

    fun orderNo(): String? =
        preferences.getString(KEY_OUT_ORDER_NO, null)?.takeIf(String::isNotBlank)

    fun appId(): String? =
        preferences.getString(KEY_APP_ID, null)?.takeIf(String::isNotBlank)

    fun clearIfOrderNo(expected: String) {
        synchronized(lock) {
            // The check runs inside the lock, so a save for a different order cannot slip in
            // between check and clear and be wiped; a mismatched or absent order leaves everything
            // untouched.
            if (orderNo() != expected) {
                return
            }
            // clear() drops the app id too, not just the order number.
            preferences.edit().clear().commit()
        }
    }

    private companion object {
        const val KEY_OUT_ORDER_NO = "out_order_no"
        const val KEY_APP_ID = "app_id"

        /**
         * This lives in the companion, so every store instance in the process serializes on the
         * same monitor.
         */
        val lock = Any()
    }
}

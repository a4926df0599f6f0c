/*
 * Remembers the order number and login token behind the latest payment launch and the latest
 * verification. Later events are acted on only if both the order and the current token still
 * match. The methods are synchronized because they share these two mutable slots.
 */
package com.talvedor.lushu.android.features.payment

internal class PaymentEventOwners(private val currentToken: () -> String?) {
    private var launch: Pair<String, String>? = null
    private var verification: Pair<String, String>? = null

    @Synchronized
    fun recordLaunch(orderNo: String, token: String) { launch = orderNo to token }

    @Synchronized
    fun takeLaunchToken(orderNo: String): String? {
        val value = launch ?: return null
        if (value.first != orderNo) return null
        // The slot is cleared once the order matches, even if the token check below fails, so a
        // launch is consumed at most once.
        launch = null
        return value.second.takeIf { it == currentToken() }
    }

    @Synchronized
    fun recordVerification(orderNo: String, token: String) { verification = orderNo to token }

    @Synchronized
    fun canShowVerification(orderNo: String): Boolean {
        val value = verification
        return value?.first == orderNo && value.second == currentToken()
    }
}

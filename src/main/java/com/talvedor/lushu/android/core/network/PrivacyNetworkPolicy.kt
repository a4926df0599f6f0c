/*
 * Blocks exactly when consent is not accepted.
 */
package com.talvedor.lushu.android.core.network

object PrivacyNetworkPolicy {
    fun shouldBlock(accepted: Boolean): Boolean = !accepted
}

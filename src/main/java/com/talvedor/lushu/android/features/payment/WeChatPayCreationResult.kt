/*
 * Result of the creation step: either a finished verification or the parameters needed to launch
 * WeChat payment.
 */
package com.talvedor.lushu.android.features.payment

sealed interface WeChatPayCreationResult {
    data class Verified(val result: WeChatPayVerification) : WeChatPayCreationResult
    data class Launch(val params: WeChatPayLaunchParams) : WeChatPayCreationResult
}

/*
 * Launches WeChat payment through the open SDK after guarding against account changes and
 * recording the order. pay runs its steps in a fixed order: token check, SDK client setup, a
 * second token check, the pending record, then sendReq. runCatching turns every thrown failure
 * into a failed Result, so callers read the message from the Result instead of catching
 * exceptions. The pending record is written before WeChat is opened, so an order that reaches
 * WeChat is already on record.
 */
package com.talvedor.lushu.android.features.payment

import android.content.Context
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.UserFacingMessageException
import com.talvedor.lushu.android.core.network.WeChatNotInstalledException
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

internal object WeChatPayService {
    /**
     * Only checks that the WeChat package has a launchable entry; it creates and registers no SDK
     * client.
     */
    fun isAvailable(context: Context): Boolean =
        context.packageManager.getLaunchIntentForPackage("com.tencent.mm") != null

    fun pay(context: Context, params: WeChatPayLaunchParams, expectedToken: String): Result<Unit> = runCatching {
        // The stored token must equal the caller's expected token, or payment is refused before
        // any SDK work.
        if (TokenStore.shared(context).readToken() != expectedToken) {
            throw UserFacingMessageException("账号有变化，请重新登录后到「我的订单」查看订单状态")
        }
        val repository = WeChatPayRepository(context)
        val api = WXAPIFactory.createWXAPI(context.applicationContext, params.appId, true)
        if (!api.isWXAppInstalled) throw WeChatNotInstalledException()
        if (!api.registerApp(params.appId)) throw UserFacingMessageException("暂时无法打开微信，请稍后再试")
        // The account may have switched while the SDK was being set up; check again before recording the order.
        if (TokenStore.shared(context).readToken() != expectedToken) {
            throw UserFacingMessageException("账号有变化，请重新登录后到「我的订单」查看订单状态")
        }
        // A false return stops payment here, so WeChat is never opened for an order that could not
        // be recorded; the message tells the user not to pay again.
        if (!repository.recordPending(params)) {
            throw UserFacingMessageException("订单状态暂时没记录下来。请勿重复支付，稍后到「我的订单」查看。")
        }
        val request = PayReq().apply {
            appId = params.appId
            partnerId = params.partnerId
            prepayId = params.prepayId
            packageValue = params.packageValue
            nonceStr = params.nonceStr
            timeStamp = params.timeStamp
            sign = params.sign
        }
        // If sendReq fails, the pending record already written stays in place.
        if (!api.sendReq(request)) throw UserFacingMessageException("没能打开微信，请稍后再试")
    }
}

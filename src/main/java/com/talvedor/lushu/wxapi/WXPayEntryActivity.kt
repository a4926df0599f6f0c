/*
 * Receives WeChat payment results. The app ID that WeChatPayRepository holds as pending builds the
 * SDK API, and that API dispatches the intent back to onReq or onResp. Pay responses go to
 * WeChatPayCallbackCenter with their error code and message. The activity finishes after any
 * response, and also when no app ID is pending or the SDK declines the intent.
 */
package com.talvedor.lushu.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.talvedor.lushu.android.features.payment.WeChatPayCallbackCenter
import com.talvedor.lushu.android.features.payment.WeChatPayRepository
import com.tencent.mm.opensdk.constants.ConstantsAPI.COMMAND_PAY_BY_WX
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onReq(req: BaseReq) = Unit

    override fun onResp(resp: BaseResp) {
        // Responses of other types are not published but still close the activity.
        if (resp.type == COMMAND_PAY_BY_WX) {
            // A null errStr is published as an empty string.
            WeChatPayCallbackCenter.publish(resp.errCode, resp.errStr.orEmpty())
        }
        finish()
    }

    private fun handleIntent(intent: Intent) {
        val appId = WeChatPayRepository(applicationContext).pendingAppId()
        // Without a pending app ID the intent cannot be dispatched, so the activity closes at
        // once.
        if (appId.isNullOrBlank()) {
            finish()
            return
        }
        val handled = WXAPIFactory.createWXAPI(this, appId, false).handleIntent(
            intent,
            this,
        )
        if (!handled) {
            finish()
        }
    }
}

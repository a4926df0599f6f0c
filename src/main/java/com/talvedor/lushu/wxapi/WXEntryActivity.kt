/*
 * Routes WeChat Open SDK callbacks: every launch or new intent is passed to the SDK's
 * handleIntent, which calls back onReq or onResp on this activity. The activity closes after
 * logging a response, or at once when the SDK reports that the intent went unhandled.
 */
package com.talvedor.lushu.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXEntryActivity : Activity(), IWXAPIEventHandler {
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
        Log.i("WXEntryActivity", "share resp type=${resp.type} errCode=${resp.errCode} errStr=${resp.errStr}")
        finish()
    }

    private fun handleIntent(intent: Intent) {
        val handled = runCatching {
            WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false).handleIntent(intent, this)
        }.getOrDefault(false)
        // getOrDefault(false) turns a thrown exception into "unhandled", so the activity never
        // stays open with nothing to show.
        if (!handled) finish()
    }
}

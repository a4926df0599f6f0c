/*
 * Robolectric tests of WXPayEntryActivity. In the first test, an intent built the way WeChat
 * returns a payment reply must reach the shared WeChatPayCallbackCenter as a WeChatSdkCallback,
 * and the activity must finish. In the second test, an intent with no reply data must also finish
 * it. Both tests save a pending payment first, and AndroidKeyStoreStandIn is installed before each
 * test so it is in place before any store is created.
 */
package com.talvedor.lushu.wxapi

import android.content.Intent
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.talvedor.lushu.android.features.payment.PendingWeChatPaymentStore
import com.talvedor.lushu.android.features.payment.WeChatPayCallbackCenter
import com.talvedor.lushu.android.features.payment.WeChatPayLaunchParams
import com.talvedor.lushu.android.features.payment.WeChatSdkCallback
import com.talvedor.lushu.keystore.AndroidKeyStoreStandIn
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WXPayEntryActivityTest {
    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun payResponseFromWeChatReachesThePaymentFlow() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The app id "wx-app" matches the appid in the reply content built below.
        PendingWeChatPaymentStore(context).save(WeChatPayLaunchParams("PTLS1", "wx-app", "p", "prepay", "Sign=WXPay", "n", "1", "s"))
        // UNDISPATCHED starts collecting before the activity is created, so the callback the
        // activity emits during create is not missed.
        val received = async(start = CoroutineStart.UNDISPATCHED) { WeChatPayCallbackCenter.callbacks.first() }
        // The intent as WeChat sends it back: the response's Bundle form, the sender, and the SDK's checksum of them.
        val response = Bundle().also { PayResp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL; errStr = "用户取消" }.toBundle(it) }
        val content = "weixin://sendresp?appid=wx-app"
        // The three _mmessage extras and the checksum must agree. The checksum is computed by the
        // SDK's own routine from the same content, SDK version and package.
        val intent = Intent(context, WXPayEntryActivity::class.java).putExtras(response)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, Build.SDK_INT, "com.tencent.mm"))
        val activity = Robolectric.buildActivity(WXPayEntryActivity::class.java, intent).create().get()
        // withTimeout makes a missing callback fail the test after 5 s instead of blocking
        // runBlocking.
        assertEquals(WeChatSdkCallback(BaseResp.ErrCode.ERR_USER_CANCEL, "用户取消"), withTimeout(5_000) { received.await() })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anIntentWeChatDidNotSendClosesThePayPage() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        PendingWeChatPaymentStore(context).save(WeChatPayLaunchParams("PTLS1", "wx-app", "p", "prepay", "Sign=WXPay", "n", "1", "s"))
        // A bare intent, with no reply bundle and no checksum extras.
        val activity = Robolectric.buildActivity(WXPayEntryActivity::class.java, Intent(context, WXPayEntryActivity::class.java)).create().get()
        assertTrue(activity.isFinishing)
    }
}

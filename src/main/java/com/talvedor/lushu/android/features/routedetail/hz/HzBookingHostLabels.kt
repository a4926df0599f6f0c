/*
 * Supplies fixed Chinese text as composable lambdas for a dialog asking consent to share the
 * user's phone number, and any entered real name, with Huazhu, plus a name-field placeholder and
 * button labels.
 */
package com.talvedor.lushu.android.features.routedetail.hz

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talvedor.lushu.android.ui.theme.PtlsColors

internal object HzBookingHostLabels {
    @JvmField
    val shareWithHuazhuTitle: @Composable () -> Unit = {
        Text("向华住会提供信息")
    }

    @JvmField
    val shareWithHuazhuConsentText: @Composable () -> Unit = {
        Text(
            text = "协议价酒店由华住会提供。为确认您的会员身份并完成订房，我们需要向华住会提供您的手机号码；如需实名订房，还会提供您填写的真实姓名。是否同意？"
        )
    }

    @JvmField
    val realNamePlaceholder: @Composable () -> Unit = {
        Text("请输入真实姓名")
    }

    /**
     * Button labels take a RowScope receiver so they can be passed straight into Material3 button
     * content slots.
     */
    @JvmField
    val confirmLabel: @Composable RowScope.() -> Unit = {
        Text("确认")
    }

    @JvmField
    val agreeLabel: @Composable RowScope.() -> Unit = {
        Text("同意")
    }

    @JvmField
    val disagreeLabel: @Composable RowScope.() -> Unit = {
        Text("不同意")
    }

    @JvmField
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消", color = PtlsColors.brandGreen)
    }
}

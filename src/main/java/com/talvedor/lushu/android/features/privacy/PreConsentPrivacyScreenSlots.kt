/*
 * Holds the pre-consent privacy screen's static header and button-label content as composable
 * lambdas, exposed through getters. The header is a LazyItemScope extension for use as a lazy list
 * item. The labels are RowScope extensions, which matches the content slot of Material 3 buttons.
 */
package com.talvedor.lushu.android.features.privacy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.talvedor.lushu.android.ui.theme.PtlsColors

@Suppress("TestFunctionName")
internal object PreConsentPrivacyScreenSlots {
    /**
     * Built once and kept in this object, so each composition reuses the same lambda instance.
     */
    private var introHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "隐私保护说明",
            color = PtlsColors.bodyText,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = "以下是本 App 会处理的信息摘要。阅读本页不会启用高德地图、微信等第三方功能。",
            modifier = Modifier.padding(top = 8.dp),
            color = PtlsColors.secondaryText,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    internal fun getIntroHeader(): @Composable LazyItemScope.() -> Unit =
        introHeader

    /**
     * Label for the action that opens the user agreement in the system browser.
     */
    private var agreementInBrowserLabel: @Composable RowScope.() -> Unit = {
        Text(text = "在系统浏览器查看用户协议")
    }

    internal fun getAgreementInBrowserLabel(): @Composable RowScope.() -> Unit =
        agreementInBrowserLabel

    /**
     * These slots are declared as var, but nothing in this object reassigns them, so each getter
     * returns its initial lambda.
     */
    private var backLabel: @Composable RowScope.() -> Unit = {
        Text(text = "返回")
    }

    internal fun getBackLabel(): @Composable RowScope.() -> Unit =
        backLabel
}

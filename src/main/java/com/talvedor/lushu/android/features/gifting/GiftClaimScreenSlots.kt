/*
 * Holds the claim screen's fixed icons and texts as top-level composable lambdas. Each one is
 * stored in a val that is created once, so every use passes the same instance instead of a new
 * lambda on each recomposition. None of them reads parameters or outside state. The ones with a
 * RowScope receiver fit button content slots that lay out their children in a row.
 */
package com.talvedor.lushu.android.features.gifting

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * Extracted non-capturing composable lambdas for GiftClaimScreen.
 *
 * Contains:
 * - the close icon of the top bar
 * - the claim code hint and notice texts
 * - the welfare tab icon and the text button labels
 */
internal val closeIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "关闭",
        tint = PtlsColors.bodyText,
    )
}

/**
 * Asks the user to enter or paste the claim code a friend sent. No style is set, so it takes the
 * surrounding text style.
 */
internal val claimHintLambda: @Composable () -> Unit = {
    Text(text = "输入或粘贴朋友发来的领取凭证")
}

/**
 * Fixed at 20 dp and tinted brand green, matching the green labels in this file.
 */
internal val tabWelfareIconLambda: @Composable () -> Unit = {
    PtlsFinalIcon(icon = PtlsFinalIcon.TabWelfare, modifier = Modifier.size(20.dp), tint = PtlsColors.brandGreen)
}

/**
 * At 12 sp this is the only label here that sets a size. The others inherit the size from their
 * slot.
 */
internal val pasteLabelLambda: @Composable RowScope.() -> Unit = {
    Text(text = "粘贴", color = PtlsColors.brandGreen, fontSize = 12.sp)
}

/**
 * States that the claim code is used only for this claim, goes into no link and is not kept on the
 * phone.
 */
internal val claimNoticeLambda: @Composable () -> Unit = {
    Text(text = "领取凭证只在这次领取时使用，不会写进链接，也不会保存在手机上。")
}

internal val useOtherCodeLabelLambda: @Composable RowScope.() -> Unit = {
    Text(text = "使用其他领取凭证", color = PtlsColors.brandGreen)
}

/**
 * SemiBold weight sets this label apart from the other green labels.
 */
internal val viewMyRoutesLabelLambda: @Composable RowScope.() -> Unit = {
    Text(text = "去「我的线路」查看", color = PtlsColors.brandGreen, fontWeight = FontWeight.SemiBold)
}

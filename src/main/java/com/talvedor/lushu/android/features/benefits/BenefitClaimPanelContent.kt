/*
 * Renders the body of one benefit claim's panel inside a column scope. A header row shows the
 * claim kind and state label, then the goods summary, then an optional primary button. Whether a
 * coupon is present on the claim's policy decides the kind label, the subtitle and the button text
 * for claimed items. The button passes the claim id to onPrimary through a remembered
 * BenefitClaimPrimaryAction.
 */
package com.talvedor.lushu.android.features.benefits

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * Implemented as a composable function object taking the column scope as receiver, so it can be
 * handed to a panel as its content lambda.
 */
private class BenefitClaimPanelContent(
    private val claim: BenefitClaim,
    private val onPrimary: (String) -> Unit
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(panelScope: ColumnScope) = with(panelScope) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The kind label is the coupon label when the policy carries a coupon, otherwise
                // the member free benefit label.
                Text(
                    if (claim.policy.coupon != null) "优惠券" else
                        "会员免费福利",
                    color = PtlsColors.secondaryText,
                    fontSize = 12.sp
                )
                Text(
                    claim.state.label,
                    color = PtlsColors.brandGreen,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        // The subtitle is the coupon validity range when a coupon exists, otherwise the claim's
        // creation time formatted by benefitLocalTime followed by the applied suffix.
        BenefitGoods(
                claim.title,
                claim.cover,
                claim.policy.coupon?.let {
                    "有效期 ${it.validFrom} 至 ${it.validUntil}"
                } ?: "${benefitLocalTime(claim.createdAt)} 申请"
            )
        // The button text depends on state. For CLAIMED it is view code with a coupon and go use
        // without one. PENDING and UNKNOWN both offer a refresh, and REJECTED offers reapply. Any
        // other state yields null.
        val action = when (claim.state) {
                BenefitClaimState.CLAIMED -> if (claim.policy.coupon != null) {
                    "查看券码"
                } else {
                    "去使用"
                }
                BenefitClaimState.PENDING,
                BenefitClaimState.UNKNOWN -> "刷新结果"
                BenefitClaimState.REJECTED -> "重新申请"
                else -> null
            }
        // The action row is omitted entirely when no action text applies.
        if (action != null) Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                BenefitButton(
                    action,
                    remember(onPrimary, claim) { BenefitClaimPrimaryAction(onPrimary, claim) },
                    primary = true
                )
            }
    }
}

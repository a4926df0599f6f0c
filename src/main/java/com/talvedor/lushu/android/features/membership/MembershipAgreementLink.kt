/*
 * Compose footer that shows two centered, underlined text links, one for the service agreement and
 * one for the privacy policy. Each link calls its own callback and carries a test tag for UI
 * tests. When confirmationRequired is true, a line of consent text appears below the links.
 */
package com.talvedor.lushu.android.features.membership

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
internal fun MembershipAgreementLink(
    onClick: () -> Unit,
    onPrivacy: () -> Unit,
    confirmationRequired: Boolean,
) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            // Both links are built from label, tag and action triples so they share one style;
            // FlowRow moves the second link onto a new line when the width is too narrow.
            listOf(
                Triple("《用户服务协议》", "membership_service_agreement", onClick),
                Triple("《隐私政策》", "membership_privacy_policy", onPrivacy),
            ).forEach { (label, tag, action) ->
                TextButton(
                    onClick = action,
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .testTag(tag),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = Color(0xFFDEC08F),
                    ),
                ) { Text(label, fontSize = 13.sp, textDecoration = TextDecoration.Underline) }
            }
        }
        // The consent note sits in the same centered column under the links; when
        // confirmationRequired is false, only the links are shown.
        if (confirmationRequired) Text(
            "点击“同意协议并开通”即表示您已阅读并同意《用户服务协议》《隐私政策》",
            color = Color(0xFFFFFDF8),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}

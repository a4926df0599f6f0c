/*
 * Builds the static About page: a fixed top bar with a back button, then a scrolling column with
 * the app logo, name, version text, a short description, a card of legal-document links, a
 * compliance footer and a closing note. The screen keeps no state of its own. Every tap is passed
 * straight to the caller's lambdas, so the caller owns all navigation. The link card shows two
 * fixed rows with their own callbacks, followed by one generic row per remaining entry of
 * resourceLegalDocuments, and each generic row reports its document's url through
 * onOpenLegalDocument.
 */
package com.talvedor.lushu.android.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.features.terms.LegalDocument
import com.talvedor.lushu.android.features.terms.resourceLegalDocuments
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsTopBar
import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * onUserAgreementClick and onPrivacyPolicyClick fire with no argument, while onOpenLegalDocument
 * receives the url of whichever extra document row was tapped.
 */
@Composable
fun AboutScreen(
    onBack: () -> Unit,
    onUserAgreementClick: () -> Unit,
    onPrivacyPolicyClick: () -> Unit,
    onOpenLegalDocument: (String) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PtlsColors.pageBackground)
            .testTag("about_page")
    ) {
        // The click handler is applied before the padding, so the whole 44dp box takes touches,
        // while the arrow draws in the inner 18dp (44 minus 2 × 13).
        PtlsTopBar(
            title = "关于平头路书",
            leading = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                    tint = PtlsColors.bodyText,
                    modifier = Modifier
                        .size(44.dp)
                        .clickable(onClick = onBack)
                        .padding(13.dp)
                )
            }
        )
        // Only this inner column scrolls, so the top bar stays in place. Because the padding comes
        // after verticalScroll, it sits inside the scrolled content and moves with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The clip comes before the background, so the gradient is cut to the rounded 22dp
            // corners. The 38dp icon centred in the 76dp tile leaves a 19dp margin on each side.
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(
                        Brush.linearGradient(
                            listOf(PtlsColors.brandGreen, PtlsColors.brandPanel)
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                PtlsFinalIcon(
                    icon = PtlsFinalIcon.Map,
                    tint = PtlsColors.brandGreenPale,
                    modifier = Modifier.size(38.dp)
                )
            }
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = "平头路书",
                    color = PtlsColors.bodyText,
                    fontSize = 25.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Text(
                    text = "自驾攻略 · 青禾出品",
                    color = PtlsColors.secondaryText,
                    fontSize = 13.sp
                )
                // The test tag lets UI tests find the version line without matching its text.
                Text(
                    text = "版本 2.0.5 (219)",
                    color = PtlsColors.tertiaryText,
                    fontSize = 12.sp,
                    modifier = Modifier.testTag("about_version")
                )
            }

            Text(
                text = "为自驾旅行提供真实线路、逐日行程、沿途游玩点与导航参考。线路内容和账号权益以 App 内实际显示为准。",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                color = PtlsColors.secondaryText,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )

            // The card sets only horizontal padding. Each row sets its own height through
            // AboutRow's 52dp minimum, so the card grows with the number of rows.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(PtlsColors.secondaryBackground)
                    .padding(horizontal = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                AboutRow(text = "用户服务协议", onClick = onUserAgreementClick)
                AboutRow(text = "隐私政策", onClick = onPrivacyPolicyClick)
                // The first two documents are the agreement and policy rows above
                resourceLegalDocuments
                    .drop(2)
                    .forEach { document: LegalDocument ->
                        AboutRow(text = document.title) {
                            onOpenLegalDocument(document.url)
                        }
                    }
            }

            // This 4dp top padding adds to the column's 16dp spacing, giving a 20dp gap above the
            // footer.
            ComplianceFooter(
                modifier = Modifier.padding(top = 4.dp)
            )

            Text(
                text = "应用版本与合规信息以当前安装包和协议页面为准。",
                color = PtlsColors.tertiaryText,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
            )
        }
    }
}

/**
 * The whole row is clickable, not just its text, and heightIn keeps it at least 52dp tall. Taller
 * content, such as a wrapped title, can still make it grow.
 */
@Composable
private fun AboutRow(
    text: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight of 1f gives the text all the width the arrow doesn't take, which pins the
        // arrow to the trailing edge. A long title wraps instead of pushing the arrow off screen.
        Text(
            text = text,
            color = PtlsColors.bodyText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f)
        )
        // The content description is null because the row's text already labels the action, so
        // screen readers skip the arrow as decoration.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = null,
            tint = PtlsColors.tertiaryText,
            modifier = Modifier.size(17.dp)
        )
    }
}

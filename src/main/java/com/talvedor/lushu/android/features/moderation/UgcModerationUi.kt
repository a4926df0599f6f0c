/*
 * Drives a report-or-block flow for user-generated content: UgcMoreButton opens it, and
 * UgcModerationDialogs shows whichever sheet the shared UgcModerationState asks for. The action
 * sheet appears while the state has a target, and its report, block and dismiss taps call back
 * into that state. The support sheet appears while showSupport is true and receives the state's
 * report text.
 */
package com.talvedor.lushu.android.features.moderation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.features.profile.CustomerSupportSheet
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors

@Composable
fun rememberUgcModeration(kind: UgcKind, enabled: Boolean): UgcModerationState {
    val context = LocalContext.current
    // The key includes all three inputs, so a change of context, kind or enabled flag builds a new
    // state instead of reusing the old one.
    return remember(context, kind, enabled) { UgcModerationState(context, kind, enabled) }
}

@Composable
fun UgcModerationDialogs(state: UgcModerationState) {
    // The sheet only needs a target to be set; the target's value is not passed down.
    state.target?.let {
        UgcActionSheet(
            onReport = state::report,
            onBlock = state::block,
            onDismiss = state::dismiss,
        )
    }
    // This check is separate from the target check, so both sheets are composed together if the
    // state sets both.
    if (state.showSupport) {
        CustomerSupportSheet(
            onDismiss = state::dismissSupport,
            riskNotice = "举报信息已复制，请粘贴发给客服",
            reportCopyText = state.reportText,
        )
    }
}

@Composable
fun UgcMoreButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 44dp box is the tap target around an 18dp icon, and its content description tells screen
    // readers what the bare icon is for.
    Box(
        modifier = modifier
            .size(44.dp)
            .clickable(onClick = onClick)
            .semantics { contentDescription = "举报或屏蔽这条内容" }
            .testTag("ugc_more"),
        contentAlignment = Alignment.Center,
    ) {
        PtlsFinalIcon(
            icon = PtlsFinalIcon.MoreHoriz,
            modifier = Modifier.size(18.dp),
            tint = PtlsColors.tertiaryText,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UgcActionSheet(
    onReport: () -> Unit,
    onBlock: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The sheet opens fully expanded because partial expansion is skipped. A transparent container
    // without a drag handle or tonal elevation leaves only the card and the cancel button visible.
    // Swiping the sheet down or tapping the scrim calls onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.Transparent,
        contentColor = PtlsColors.bodyText,
        tonalElevation = 0.dp,
        dragHandle = null,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 10.dp, end = 10.dp, bottom = 14.dp)
                .testTag("ugc_action_sheet"),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(18.dp, RoundedCornerShape(16.dp))
                    .clip(RoundedCornerShape(16.dp))
                    .background(PtlsColors.raisedSurface),
            ) {
                Text(
                    text = "这条内容怎么处理？",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp, bottom = 10.dp),
                    color = PtlsColors.bodyText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                )
                UgcActionRow(
                    title = "举报此内容",
                    subtitle = "复制举报信息，发给客服后由我们处理",
                    tag = "ugc_report",
                    onClick = onReport,
                )
                UgcActionRow(
                    title = "屏蔽此内容",
                    subtitle = "仅在本机隐藏，不影响其他人",
                    tag = "ugc_block",
                    onClick = onBlock,
                )
            }
            // The leading padding is the gap from the card. Clickable comes after the clip, so its
            // ripple stays inside the rounded corners. The trailing padding lies inside the
            // clickable area and makes the tap target taller.
            Text(
                text = "取消",
                modifier = Modifier
                    .padding(top = 9.dp)
                    .fillMaxWidth()
                    .shadow(12.dp, RoundedCornerShape(8.dp))
                    .clip(RoundedCornerShape(8.dp))
                    .background(PtlsColors.raisedSurface)
                    .clickable(onClick = onDismiss)
                    .testTag("ugc_cancel")
                    .padding(vertical = 14.dp),
                color = if (PtlsColors.isDarkTheme()) {
                    PtlsColors.brandGreenPale
                } else {
                    Color(0xFF244039)
                },
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun UgcActionRow(
    title: String,
    subtitle: String,
    tag: String,
    onClick: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // A hairline divider is drawn above every row, including the first, so it also separates
        // that row from the title.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(Color(0x141A2D28)),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .testTag(tag)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                color = PtlsColors.bodyText,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 2.dp),
                color = PtlsColors.secondaryText,
                fontSize = 12.sp,
            )
        }
    }
}

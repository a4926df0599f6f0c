/*
 * Renders the account deletion confirmation page and routes the user's choices to
 * AccountDeletionViewModel or to the caller's callbacks. The screen reads the view model's state
 * flow (acknowledged, isDeleting, error, deleted) and keeps two local values of its own: a
 * ten-second countdown and whether the support sheet is open. Deletion is only possible once the
 * user has ticked the acknowledgement row and the countdown has reached zero. When the state
 * reports deleted, control leaves through onDeleted. Signing out instead and the back action are
 * turned off while a deletion request is running.
 */
package com.talvedor.lushu.android.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsLightTopBar
import com.talvedor.lushu.android.ui.theme.PtlsColors
import kotlinx.coroutines.delay

/**
 * Shared red accent for the warning icon, impact icon backgrounds, checkbox and delete button,
 * taken from the theme's error color.
 */
private val DeletionErr = PtlsColors.error
/**
 * Divider color used between the impact rows.
 */
private val DeletionHairline = Color(0x121A2D28)

@Composable
fun AccountDeletionScreen(
    viewModel: AccountDeletionViewModel,
    onBack: () -> Unit,
    onSignOutInstead: () -> Unit,
    onDeleted: () -> Unit,
) {
    // Recomposes the screen on every state emission from the view model, so all enabled flags
    // below follow isDeleting and acknowledged directly.
    val state by viewModel.state.collectAsState()
    // Countdown that gates the delete button. It lives in plain remember, so it restarts at 10
    // whenever the screen re-enters composition, including after a configuration change.
    var secondsRemaining by remember { mutableIntStateOf(10) }
    // Local flag for the customer support sheet, which the view model does not track.
    var showSupportSheet by remember { mutableStateOf(false) }

    // Keyed on deleted, so the effect re-runs only when that flag changes and calls onDeleted once
    // it turns true, not on every recomposition.
    LaunchedEffect(state.deleted) {
        if (state.deleted) onDeleted()
    }
    // Keyed on Unit, so one coroutine runs for the screen's lifetime and stops at zero. From 10 it
    // takes about ten one-second ticks to unlock the button, and it is cancelled if the screen
    // leaves composition.
    LaunchedEffect(Unit) {
        while (secondsRemaining > 0) {
            delay(1_000)
            secondsRemaining--
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(PtlsColors.pageBackground)) {
        // While a deletion is in flight the bar is given null instead of onBack, so no back action
        // is offered mid-request.
        PtlsLightTopBar("注销账号", if (state.isDeleting) null else onBack)
        Column(
            modifier = Modifier.fillMaxSize().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier.size(52.dp).background(DeletionErr.copy(alpha = 0.10f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    PtlsFinalIcon(
                        icon = PtlsFinalIcon.ToastAlert,
                        modifier = Modifier.size(24.dp),
                        tint = PtlsColors.errInk,
                    )
                }
                Text(
                    "注销后，当前账号将被停用",
                    color = PtlsColors.bodyText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 8.dp),
                )
                Text(
                    "App 内不可恢复，请确认这是你的真实意愿",
                    color = PtlsColors.tertiaryText,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // Card listing three consequences of deletion, each drawn by DeletionImpact and
            // separated by hairline dividers.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(PtlsColors.raisedSurface, RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 4.dp),
            ) {
                DeletionImpact(
                    icon = PtlsFinalIcon.Crown,
                    title = "会员与已购线路",
                    description = "账号停用后，账号下的会员和线路将无法继续使用",
                )
                HorizontalDivider(color = DeletionHairline, thickness = 0.5.dp)
                DeletionImpact(
                    icon = PtlsFinalIcon.Map,
                    title = "出行计划与个人内容",
                    description = "当前账号将无法再登录查看或编辑",
                )
                HorizontalDivider(color = DeletionHairline, thickness = 0.5.dp)
                DeletionImpact(
                    icon = PtlsFinalIcon.Document,
                    title = "必要的交易记录",
                    description = "可能按退款、财务和合规规定保留",
                )
            }

            // Green panel offering sign-out as the non-destructive alternative to deleting.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(PtlsColors.success.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 13.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(
                    modifier = Modifier.size(30.dp).background(PtlsColors.success.copy(alpha = 0.14f), RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    PtlsFinalIcon(
                        icon = PtlsFinalIcon.SignOut,
                        modifier = Modifier.size(15.dp),
                        tint = PtlsColors.okInk,
                    )
                }
                Column(Modifier.weight(1f)) {
                    Text("只是暂时不想用了？", color = PtlsColors.okInk, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                    Text("退出登录即可保留账号数据", color = PtlsColors.okInk, fontSize = 12.sp)
                }
                // The sign-out pill is disabled while deleting, so the user cannot leave through
                // onSignOutInstead during the request.
                Text(
                    "退出登录",
                    color = PtlsColors.brandGreen,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .border(1.5.dp, PtlsColors.brandGreen.copy(alpha = 0.35f), RoundedCornerShape(999.dp))
                        .clickable(enabled = !state.isDeleting, role = Role.Button, onClick = onSignOutInstead)
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                )
            }

            // The whole row acts as one checkbox. Tapping anywhere passes the negated acknowledged
            // value to setAcknowledged, and the row is locked while deleting.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = state.acknowledged,
                        enabled = !state.isDeleting,
                        role = Role.Checkbox,
                        onValueChange = viewModel::setAcknowledged,
                    )
                    .padding(horizontal = 3.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Shape shared by the filled and outlined checkbox states.
                val shape = RoundedCornerShape(7.dp)
                Box(
                    modifier = Modifier
                        .padding(top = 1.dp)
                        .size(19.dp)
                        .then(
                            if (state.acknowledged) {
                                Modifier.background(DeletionErr, shape)
                            } else {
                                Modifier.border(1.5.dp, DeletionErr.copy(alpha = 0.5f), shape)
                            },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    if (state.acknowledged) {
                        PtlsFinalIcon(
                            icon = PtlsFinalIcon.Check,
                            modifier = Modifier.size(11.dp),
                            tint = Color.White,
                        )
                    }
                }
                Text(
                    "我已阅读并知晓以上后果，确认注销",
                    color = PtlsColors.secondaryText,
                    fontSize = 12.sp,
                    lineHeight = 19.sp,
                )
            }

            // All three conditions must hold at once. For example, if the user ticks the box with
            // 4 seconds left, the button already turns solid red but stays unclickable until
            // secondsRemaining reaches 0.
            val canDelete = state.acknowledged && secondsRemaining == 0 && !state.isDeleting
            // The fill follows acknowledged rather than canDelete, so the button looks armed
            // during the countdown. It also stays filled while deleting, so the spinner sits on
            // solid red.
            val filled = state.acknowledged || state.isDeleting
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (filled) DeletionErr else DeletionErr.copy(alpha = 0.14f))
                    .clickable(enabled = canDelete, role = Role.Button, onClick = viewModel::deleteAccount),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner replaces the label for the whole request. Otherwise the label shows
                // the remaining seconds until the countdown ends.
                if (state.isDeleting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        text = if (secondsRemaining > 0) {
                            "确认注销（$secondsRemaining 秒后可用）"
                        } else {
                            "确认注销"
                        },
                        color = if (filled) Color.White else DeletionErr.copy(alpha = 0.55f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }

            // The error message from the view model is shown only while it is non-null.
            state.error?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Support link row; the second span is styled as a link, but the whole text is
            // clickable.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                Text(
                    buildAnnotatedString {
                        append("遇到问题想先聊聊？")
                        withStyle(SpanStyle(color = PtlsColors.brandGreen, fontWeight = FontWeight.Bold)) {
                            append("联系我们")
                        }
                    },
                    color = PtlsColors.tertiaryText,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clickable { showSupportSheet = true }
                        .padding(8.dp),
                )
            }
        }
    }

    // Composed outside the page Column so it is not laid out inside the scrolling content.
    // Dismissing it clears the local flag.
    if (showSupportSheet) {
        CustomerSupportSheet(onDismiss = { showSupportSheet = false })
    }
}

/**
 * Draws one consequence row: a tinted icon tile on the left and a bold title over a muted
 * description that takes the remaining width through weight(1f).
 */
@Composable
private fun DeletionImpact(
    icon: PtlsFinalIcon,
    title: String,
    description: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .background(DeletionErr.copy(alpha = 0.08f), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            PtlsFinalIcon(
                icon = icon,
                modifier = Modifier.size(15.dp),
                tint = PtlsColors.errInk,
            )
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = PtlsColors.bodyText, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                description,
                color = PtlsColors.tertiaryText,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 1.dp),
            )
        }
    }
}

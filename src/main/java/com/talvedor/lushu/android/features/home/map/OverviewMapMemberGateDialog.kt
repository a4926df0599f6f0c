/*
 * Shows a modal card telling the user that the overview map needs a membership, with a "later"
 * button and an "open membership" button. The public composable opens a Dialog, sets that dialog
 * window's dim amount after each composition, and provides the host's density again before drawing
 * the card, so its dp and sp sizes match the calling screen. GateContent lays out the icon, title,
 * subtitle and two equal-width pill buttons, and each button only forwards to the caller's
 * callbacks. Back presses and outside taps reach onDismiss through onDismissRequest under the
 * default DialogProperties.
 */
package com.talvedor.lushu.android.features.home.map

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes

/** 弹窗窗口的幕布透明度 */
private const val MEMBER_GATE_DIM = 0.38f

/**
 * 总览地图会员门槛弹窗，沿用宿主的 Density。
 */
@Composable
fun OverviewMapMemberGateDialog(
    onDismiss: () -> Unit,
    onOpenMembership: () -> Unit,
) {
    // Read outside the Dialog so the value comes from the host composition rather than the
    // dialog's own window, and provided again inside the dialog content below.
    val hostDensity = LocalDensity.current
    // Turning off usePlatformDefaultWidth lets the card's fixed 312dp width decide the dialog size
    // instead of the platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        val view = LocalView.current
        // The as? cast yields null when the view's parent is not a DialogWindowProvider, and in
        // that case the dim step is simply skipped.
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        // SideEffect runs after every successful composition, so the 0.38 dim amount is applied
        // again on each recomposition rather than only once.
        SideEffect {
            dialogWindow?.let { w ->
                w.setDimAmount(MEMBER_GATE_DIM)
            }
        }

        // Without this provider, GateContent would read the dialog's density, and its fontScale
        // check and all sizes could differ from the host screen.
        CompositionLocalProvider(LocalDensity provides hostDensity) {
            GateContent(
                onDismiss = onDismiss,
                onOpenMembership = onOpenMembership,
            )
        }
    }
}

@Composable
private fun GateContent(
    onDismiss: () -> Unit,
    onOpenMembership: () -> Unit,
) {
    val isDark = PtlsColors.isDarkTheme
    val brand = if (isDark) PtlsColors.brandGreenPale else PtlsColors.brandGreen
    val cardWidth = 312.dp
    val cardRadius = 16.dp
    // Reads the host density provided above, so a fontScale of 1.3 gives 54dp buttons and 1.0
    // gives 50dp, leaving room for the enlarged 15sp labels.
    val bottomBtnH = if (LocalDensity.current.fontScale >= 1.2f) 54.dp else 50.dp

    // The 2dp top padding plus the icon box's own 22dp top padding puts 24dp of space above the
    // icon.
    Column(
        modifier = Modifier
            .width(cardWidth)
            .clip(RoundedCornerShape(cardRadius))
            .background(PtlsColors.secondaryBackground)
            .padding(start = 20.dp, top = 2.dp, end = 20.dp, bottom = 20.dp)
            .testTag("overview_member_gate"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The circle behind the icon is the brand colour at 14% alpha in dark theme and 10% in
        // light theme.
        Box(
            modifier = Modifier
                .padding(top = 22.dp)
                .size(56.dp)
                .background(brand.copy(alpha = if (isDark) 0.14f else 0.1f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            PtlsFinalIcon(
                icon = PtlsFinalIcon.Map,
                modifier = Modifier.size(28.dp),
                tint = brand,
            )
        }
        Spacer(Modifier.height(12.dp))
        // maxLines = 1 keeps the title on one line, so at large font scales it is cut off rather
        // than wrapped.
        Text(
            text = "总览地图是会员专属",
            color = PtlsColors.bodyText,
            fontSize = 19.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
        Text(
            text = "全国线路一屏看遍",
            color = PtlsColors.secondaryText,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
            modifier = Modifier.padding(top = 6.dp),
        )

        // Both buttons have weight 1f with an 11dp gap. The inner width is 312 − 40 = 272dp, so
        // each button gets (272 − 11) / 2 = 130.5dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The border colours are ARGB literals whose 0x14 alpha byte gives a faint outline of
            // about 8% opacity.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(bottomBtnH)
                    .clip(PtlsShapes.pill)
                    .background(PtlsColors.surfaceSoft)
                    .border(
                        1.dp,
                        Color(if (isDark) 0x14FFFDF8 else 0x141A2D28),
                        PtlsShapes.pill,
                    )
                    .clickable(onClick = onDismiss)
                    .testTag("overview_member_gate_later"),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "先不用",
                    color = brand,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                )
            }
            // shadow with clip = false comes before clip, so the gold shadow is drawn outside the
            // pill instead of being cut off by the clip that follows.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(bottomBtnH)
                    .shadow(
                        elevation = 6.dp,
                        shape = PtlsShapes.pill,
                        clip = false,
                        ambientColor = PtlsColors.brandGoldEnd,
                        spotColor = PtlsColors.brandGoldEnd,
                    )
                    .clip(PtlsShapes.pill)
                    .background(
                        Brush.linearGradient(
                            listOf(PtlsColors.brandGoldLight, PtlsColors.brandGoldEnd),
                        ),
                    )
                    .clickable(onClick = onOpenMembership)
                    .testTag("overview_member_gate_open"),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The crown icon and the label share conversionText as their colour and are
                // centred together as one group, with a 6dp gap between them.
                PtlsFinalIcon(
                    icon = PtlsFinalIcon.Crown,
                    modifier = Modifier.size(17.dp),
                    tint = PtlsColors.conversionText,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = "开通会员",
                    color = PtlsColors.conversionText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                )
            }
        }
    }
}

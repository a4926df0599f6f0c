/*
 * Shows a modal bottom sheet of customer-support contacts: a landline card, a mobile number that
 * is also used for WeChat, and buttons to dial or copy. The caller controls visibility, and
 * onDismiss fires from the close icon and from the sheet's own dismiss request. The sheet holds no
 * state beyond its scroll and sheet state. An optional risk notice, and with it a button that
 * copies report text again, appears only when the caller passes non-blank strings. Taps go to
 * file-private helpers that write to the system clipboard or open the dialer, and each reports its
 * outcome with a toast. At a font scale of 1.3 or more, side-by-side rows stack into columns.
 */
package com.talvedor.lushu.android.features.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation
import com.talvedor.lushu.android.ui.theme.PtlsShapes

/**
 * Leaving riskNotice and reportCopyText at null, or passing blank strings, hides the whole notice
 * block. reportCopyText alone never shows the copy-report button; it also needs a non-blank
 * riskNotice.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomerSupportSheet(
    onDismiss: () -> Unit,
    riskNotice: String? = null,
    reportCopyText: String? = null,
) {
    // The context is captured here because the clipboard, toast and dial lambdas below run outside
    // composition and cannot read LocalContext themselves.
    val context = LocalContext.current
    val appBackground = PtlsColors.secondaryBackground
    val cardBackground = PtlsColors.surfaceCard
    val softCard = PtlsColors.surfaceSoft
    val decorativeAccent = PtlsColors.brandPanel
    // Secondary text, tertiary text and the card stroke are all the brand panel color at 62%, 45%
    // and 8% alpha, so they stay in one hue and differ only in strength.
    val textSecondary = decorativeAccent.copy(alpha = 0.62f)
    val textTertiary = decorativeAccent.copy(alpha = 0.45f)
    val stroke = decorativeAccent.copy(alpha = 0.08f)
    val green = PtlsColors.brandGreen
    // The font scale is read once and drives both layout switches below, at the contact row and at
    // the button pair.
    val fontScale = LocalDensity.current.fontScale
    // Skipping the partially expanded state makes the sheet open straight to full height, with no
    // half-open resting point.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The built-in drag handle is turned off, and a custom bar is drawn as the first child of the
    // column instead.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("customer_support_sheet"),
        sheetState = sheetState,
        shape = PtlsShapes.sheet,
        containerColor = appBackground,
        contentColor = decorativeAccent,
        scrimColor = Color(0xFF0F1715).copy(alpha = 0.38f),
        dragHandle = null,
    ) {
        // Vertical scrolling lets the content stay reachable when large fonts or the stacked
        // layouts make it taller than the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 30.dp),
        ) {
            // This 38 by 4 dp pill stands in for the disabled drag handle. It is drawn only and
            // has no gesture of its own.
            Box(
                modifier = Modifier
                    .size(width = 38.dp, height = 4.dp)
                    .background(decorativeAccent.copy(alpha = 0.18f), RoundedCornerShape(2.dp))
                    .align(Alignment.CenterHorizontally),
            )
            // The expression resolves to a 6 dp gap between the handle and the title row.
            Spacer(Modifier.height(14.dp - 8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title takes weight 1, which pushes the close box to the trailing edge.
                Text(
                    text = "联系我们",
                    modifier = Modifier.weight(1f),
                    color = decorativeAccent,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                // The close box keeps a 44 dp touch target, while the icon inside it draws at only
                // 17 dp.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = "关闭联系我们",
                        modifier = Modifier.size(17.dp),
                        tint = textTertiary,
                    )
                }
            }
            // isNullOrBlank smart-casts riskNotice to a non-null String inside this branch, so it
            // can be passed straight to Text.
            if (!riskNotice.isNullOrBlank()) {
                Text(
                    text = riskNotice,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                        .testTag("customer_support_notice"),
                    color = textSecondary,
                    fontSize = 12.sp,
                )
                // This check is nested, so the copy-report button depends on both strings being
                // non-blank.
                if (!reportCopyText.isNullOrBlank()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .defaultMinSize(minHeight = 44.dp)
                            .clickable {
                                // reportCopyText is smart-cast to non-null here by the enclosing
                                // check.
                                copyReportText(context, reportCopyText)
                            }
                            .testTag("customer_support_copy_report"),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Text(
                            text = "再次复制举报内容",
                            color = decorativeAccent,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            // The expression resolves to a 10 dp gap before the landline card.
            Spacer(Modifier.height(18.dp - 8.dp))
            val cardShape = RoundedCornerShape(16.dp)
            // The shadow is drawn with clip off, and the background and border are then painted
            // with the same shape, so the shadow shows outside the rounded card.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(
                        elevation = PtlsElevation.soft,
                        shape = cardShape,
                        clip = false,
                        ambientColor = Color(0x142B2418),
                        spotColor = Color(0x142B2418),
                    )
                    .background(cardBackground, cardShape)
                    .border(1.dp, stroke, cardShape)
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "客服固定电话",
                    color = textSecondary,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(5.dp))
                // The tnum feature uses tabular digits so each figure takes equal width. maxLines
                // 1 keeps the number on one line at large scales.
                Text(
                    text = "0000-00000000",
                    color = green,
                    fontSize = 25.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.sp,
                    maxLines = 1,
                    style = TextStyle(fontFeatureSettings = "tnum"),
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    text = "工作时间：周一至周五 9:00–18:00",
                    color = textSecondary,
                    fontSize = 12.sp,
                )
            }
            Spacer(Modifier.height(12.dp))
            val contactShape = RoundedCornerShape(12.dp)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(cardBackground, contactShape)
                    .border(1.dp, stroke, contactShape)
                    .padding(horizontal = 14.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .background(green.copy(alpha = 0.10f), RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    PtlsFinalIcon(
                        icon = PtlsFinalIcon.Wechat,
                        modifier = Modifier.size(16.dp),
                        tint = green,
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    // For example, a font scale of 1.3 stacks the number above the tag, while 1.15
                    // keeps them on one row separated by 6 dp.
                    if (fontScale >= 1.3f) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            ContactNumberText()
                            WechatAccountTag()
                        }
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            ContactNumberText()
                            Spacer(Modifier.width(6.dp))
                            WechatAccountTag()
                        }
                    }
                    Spacer(Modifier.height(1.dp))
                    Text(
                        text = "复制号码添加微信，响应更快",
                        color = textSecondary,
                        fontSize = 11.sp,
                    )
                }
                // This inline copy target and the larger copy button below both call copyMobile,
                // so they copy the same value.
                Box(
                    modifier = Modifier
                        .defaultMinSize(minWidth = 44.dp, minHeight = 44.dp)
                        .clickable { copyMobile(context) }
                        .testTag("customer_support_inline_copy"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "复制",
                        color = green,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            // The two buttons are held as lambdas that take a Modifier, so each layout branch can
            // give them fillMaxWidth or a row weight without repeating their setup.
            val callButton: @Composable (Modifier) -> Unit = { modifier ->
                SupportButton(
                    text = "拨打固定电话",
                    modifier = modifier,
                    backdrop = Modifier.background(
                        Brush.linearGradient(
                            listOf(Color(0xFF3B8172), Color(0xFF2A5C51)),
                            Offset.Zero,
                            Offset.Infinite,
                        ),
                        CircleShape,
                    ),
                    color = Color.White,
                    onClick = {
                        runCatching {
                            // ACTION_DIAL only opens the dialer with the number filled in and
                            // places no call, so no call permission is needed. What number it gets
                            // depends entirely on CustomerSupportPolicy.dialUriText().
                            context.startActivity(
                                Intent(Intent.ACTION_DIAL, Uri.parse(CustomerSupportPolicy.dialUriText())),
                            )
                        }.onFailure {
                            // Any exception from startActivity, such as a device with no app to
                            // handle the dial intent, ends here as a short toast instead of a
                            // crash.
                            Toast.makeText(context, "暂时无法打开拨号应用", Toast.LENGTH_SHORT).show()
                        }
                    },
                    icon = PtlsFinalIcon.Phone,
                )
            }
            val copyButton: @Composable (Modifier) -> Unit = { modifier ->
                SupportButton(
                    text = "复制手机号",
                    modifier = modifier,
                    backdrop = Modifier
                        .background(softCard, CircleShape)
                        .border(1.dp, stroke, CircleShape),
                    color = green,
                    onClick = { copyMobile(context) },
                    icon = null,
                )
            }
            // The button order differs by layout: stacked at large scale puts dial first, while
            // side by side puts copy on the left and dial on the right, each at half the width.
            if (fontScale >= 1.3f) {
                Column(verticalArrangement = Arrangement.spacedBy(11.dp)) {
                    callButton(Modifier.fillMaxWidth())
                    copyButton(Modifier.fillMaxWidth())
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(11.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    copyButton(Modifier.weight(1f))
                    callButton(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * These digits match the ones copyMobile puts on the clipboard; changing one without the other
 * would show one number and copy a different one.
 */
@Composable
private fun ContactNumberText() {
    Text(
        text = "13000000000",
        color = PtlsColors.brandPanel,
        fontSize = 13.sp,
        maxLines = 1,
        style = TextStyle(fontFeatureSettings = "tnum"),
    )
}

@Composable
private fun WechatAccountTag() {
    // A 999 dp corner radius is clamped to half the tag's height, so the background always draws
    // as a full pill whatever the text size.
    Text(
        text = "微信同号",
        modifier = Modifier
            .background(PtlsColors.brandGreen.copy(alpha = 0.10f), RoundedCornerShape(999.dp))
            .padding(horizontal = 7.dp, vertical = 1.dp),
        color = PtlsColors.brandGreen,
        fontSize = 11.sp,
        maxLines = 1,
    )
}

/**
 * The caller supplies the outer modifier for sizing and weight and a separate backdrop for fill
 * and border, so both buttons share the pill shape, minimum height and text style.
 */
@Composable
private fun SupportButton(
    text: String,
    modifier: Modifier,
    backdrop: Modifier,
    color: Color,
    onClick: () -> Unit,
    icon: PtlsFinalIcon? = null,
) {
    // The order matters here. Clipping to a circle before the backdrop and clickable keeps the
    // fill and the ripple inside the pill. Padding after clickable makes the padded area tappable
    // too. The caller's modifier comes first so parent-scope weight applies to the outer bounds.
    Row(
        modifier = modifier
            .heightIn(min = 50.dp)
            .clip(CircleShape)
            .then(backdrop)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no icon, the text alone is centered. With an icon, a 16 dp glyph and a 7 dp gap
        // come before the text.
        if (icon != null) {
            PtlsFinalIcon(icon, modifier = Modifier.size(16.dp), tint = color)
            Spacer(Modifier.width(7.dp))
        }
        Text(
            text = text,
            color = color,
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Copies the fixed mobile number to the clipboard and confirms with a toast.
 */
private fun copyMobile(context: Context) {
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    // If the clipboard service is missing or not a ClipboardManager, the safe cast yields null,
    // and the user gets the failure toast instead of the success one.
    if (manager == null) {
        Toast.makeText(context, "暂时无法复制", Toast.LENGTH_SHORT).show()
        return
    }
    manager.setPrimaryClip(
        ClipData.newPlainText(
            "平头路书客服手机",
            "13000000000",
        ),
    )
    Toast.makeText(context, "手机号已复制，可前往微信添加", Toast.LENGTH_SHORT).show()
}

/**
 * Copies the caller's report text. A missing manager and an exception from setPrimaryClip both
 * lead to the same failure toast.
 */
private fun copyReportText(context: Context, text: String) {
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    // With a null manager the safe call makes the whole expression null, and null == true is
    // false. A throwing setPrimaryClip gives isSuccess false. Only a completed copy sets copied to
    // true.
    val copied = manager?.runCatching {
        setPrimaryClip(ClipData.newPlainText("内容举报", text))
    }?.isSuccess == true
    Toast.makeText(
        context,
        if (copied) "举报内容已复制，可粘贴发给客服" else "暂时无法复制",
        Toast.LENGTH_SHORT,
    ).show()
}

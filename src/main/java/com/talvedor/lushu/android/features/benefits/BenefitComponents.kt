/*
 * Shared Compose building blocks for the benefit screens: a pill button, a page scaffold whose
 * body is a lazy list, panels, a footer, key-value rows, a state header, an empty state and a
 * labeled text field. BenefitPage takes LazyListScope content and a bottom-bar slot, and the
 * panel, row and footer composables here can be placed in those slots. Extension functions on
 * BenefitOrder and BenefitClaim turn a state and policy into user-facing Chinese labels and notes.
 * None of these composables keeps state of its own: values and callbacks come from the caller.
 */
package com.talvedor.lushu.android.features.benefits

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.SyncStatusBarIcons
import com.talvedor.lushu.android.ui.components.keepEditorVisible
import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * Pill-shaped button whose look is chosen in a fixed priority: disabled beats raised, raised beats
 * warm, and the green gradient is the fallback. For example, enabled=false with warm=true still
 * gets the flat disabled fill and tertiary text.
 */
@Composable
fun BenefitButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    raised: Boolean = false,
    warm: Boolean = false,
) {
    // An Int passed to RoundedCornerShape is a percent, so 50 rounds each end into a half circle
    // at any button height.
    val shape = RoundedCornerShape(50)
    val background =
        when {
            // A two-stop gradient of one color gives a flat fill while keeping every branch a
            // Brush, so one background call covers all cases.
            !enabled -> Brush.linearGradient(listOf(Color(0xFFE5E1D9), Color(0xFFE5E1D9)))
            raised -> Brush.linearGradient(listOf(PtlsColors.RaisedSurface, PtlsColors.RaisedSurface))
            warm -> Brush.linearGradient(listOf(Color(0xFFFFD685), Color(0xFFF5AE45)))
            else -> Brush.linearGradient(listOf(Color(0xFF376E64), Color(0xFF244039)))
        }
    // Clip comes before background so the fill follows the pill shape. The border depends only on
    // raised, so a raised button that is disabled still gets the outline. The padding comes last,
    // so it sits inside the clickable area.
    Box(
        modifier =
            modifier
                .heightIn(min = 46.dp)
                .clip(shape)
                .background(background)
                .then(if (raised) Modifier.border(1.dp, PtlsColors.SecondaryText.copy(alpha = 0.2f), shape) else Modifier)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .padding(horizontal = 20.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Text color follows the same priority as the background: disabled first, then dark text
        // on the light raised or warm fills, else white on the green gradient.
        Text(
            text = text,
            color = if (!enabled) PtlsColors.TertiaryText else if (raised || warm) PtlsColors.BodyText else Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

/**
 * Page scaffold for the benefit screens. A non-null title draws a top bar with a back button. A
 * null title drops the top bar and, when showBack is set, overlays a round back button on the list
 * instead.
 */
@Composable
fun BenefitPage(
    title: String?,
    onBack: () -> Unit,
    dark: Boolean = false,
    compact: Boolean = false,
    showBack: Boolean = true,
    bottomBar: @Composable () -> Unit = {},
    content: LazyListScope.() -> Unit,
) {
    // Given the same color as the top bar's background, so it matches whether dark is set or not.
    SyncStatusBarIcons(if (dark) Color(0xFF244039) else PtlsColors.PageBackground)
    Scaffold(
        containerColor = PtlsColors.PageBackground,
        bottomBar = bottomBar,
        topBar = {
            if (title != null) {
                // statusBarsPadding is applied after the background, so the colored bar extends
                // behind the status bar while its content sits below it.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(if (dark) Color(0xFF244039) else PtlsColors.PageBackground)
                        .statusBarsPadding()
                        .heightIn(min = 50.dp)
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onBack) {
                        PtlsFinalIcon(
                            icon = PtlsFinalIcon.Back,
                            modifier = Modifier.size(20.dp),
                            tint = if (dark) Color.White else PtlsColors.BodyText,
                        )
                    }
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f).testTag("commerce_page_title"),
                        textAlign = TextAlign.Center,
                        color = if (dark) Color.White else PtlsColors.BodyText,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Balances the back button on the left so the weighted title is centered
                    // across the row rather than across the leftover space.
                    Spacer(Modifier.width(48.dp))
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding), contentAlignment = Alignment.TopStart) {
            // consumeWindowInsets on the parent means imePadding here only adds the part of the
            // keyboard height that the scaffold padding does not already cover. In compact mode
            // only a 16dp bottom pad is kept, and items get 8dp gaps instead of 10dp.
            LazyColumn(
                modifier = Modifier.fillMaxSize().imePadding().testTag("commerce_page"),
                contentPadding = if (compact) PaddingValues(bottom = 16.dp) else PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 10.dp),
                content = content,
            )
            // Declared after the list inside the Box, so it is drawn on top of the list at the
            // top-start corner. It also gets statusBarsPadding because no top bar is there to
            // offset it.
            if (title == null && showBack) {
                IconButton(
                    onClick = onBack,
                    Modifier
                        .statusBarsPadding()
                        .padding(8.dp)
                        .background(PtlsColors.RaisedSurface.copy(alpha = 0.94f), CircleShape),
                ) {
                    PtlsFinalIcon(
                        icon = PtlsFinalIcon.Back,
                        modifier = Modifier.size(20.dp),
                        tint = PtlsColors.BodyText,
                    )
                }
            }
        }
    }
}

/**
 * Rounded card on the raised surface. An optional bold title goes first, and the caller's content
 * follows in the same 10dp-spaced column.
 */
@Composable
fun BenefitPanel(
    title: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(PtlsColors.RaisedSurface)
                .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (title != null) {
            Text(
                text = title,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        content()
    }
}

/**
 * Bottom bar body for BenefitPage. Navigation-bar and keyboard padding are applied before the
 * inner padding, so the actions rise above the keyboard.
 */
@Composable
fun BenefitFooter(content: @Composable ColumnScope.() -> Unit) =
    Column(
        Modifier.fillMaxWidth().background(PtlsColors.RaisedSurface).navigationBarsPadding().imePadding().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )

/**
 * Icon-over-label support button. The minimum width and height give it a usable touch target even
 * though the icon is only 18dp.
 */
@Composable
fun BenefitSupport(onClick: () -> Unit) =
    Column(
        Modifier.widthIn(min = 44.dp).heightIn(min = 46.dp).clickable(role = Role.Button, onClick = onClick).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PtlsFinalIcon(
            icon = PtlsFinalIcon.Headset,
            modifier = Modifier.size(18.dp),
            tint = PtlsColors.SecondaryText,
        )
        Text("客服", color = PtlsColors.SecondaryText, fontSize = 12.sp)
    }

/**
 * Label and value share the row in a 35/65 split. A long value wraps within its share, and
 * Alignment.Top keeps the label level with the value's first line.
 */
@Composable
fun BenefitKeyValue(label: String, value: String) =
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, Modifier.weight(0.35f), color = PtlsColors.SecondaryText, fontSize = 13.sp)
        Text(value, Modifier.weight(0.65f), fontSize = 13.sp)
    }

/**
 * Full-width colored banner with a title and a softer note. The dark flag only switches which
 * fixed background color is used.
 */
@Composable
fun BenefitStateHeader(title: String, note: String, dark: Boolean = false) =
    Column(
        Modifier.fillMaxWidth().background(Color(if (dark) 0xFF6A5227 else 0xFF244039)).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Text(note, color = Color.White.copy(alpha = 0.88f), fontSize = 13.sp)
    }

/**
 * Empty-state block with an icon, a label and a button whose click is handed to onExplore.
 */
@Composable
fun BenefitEmpty(label: String, onExplore: () -> Unit) =
    Column(
        Modifier.fillMaxWidth().padding(vertical = 50.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        PtlsFinalIcon(
            icon = PtlsFinalIcon.BizCoupon,
            modifier = Modifier.size(38.dp),
            tint = PtlsColors.TertiaryText,
        )
        Text(label, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // Reuses the default green BenefitButton, so the empty state and the other pages share one
        // button style.
        BenefitButton("去看看福利", onExplore)
    }

/**
 * SHIPPING and MANUAL_ACTIVATION get their own labels. Every other method falls into the else
 * branch and gets the code label.
 */
fun BenefitOrder.kindLabel() =
    when (policy.method) {
        BenefitMethod.SHIPPING -> "寄到家"
        BenefitMethod.MANUAL_ACTIVATION -> "代开通"
        else -> "兑换码"
    }

/**
 * Chooses the caption shown before the amount. AWAITING_PAYMENT gets the to-pay caption, and any
 * state after payment gets the paid caption.
 */
fun BenefitOrder.amountLabel() =
    when {
        state == BenefitOrderState.AWAITING_PAYMENT -> "待付"
        // Cancelled and unknown orders show a neutral order-amount caption, since neither can be
        // said to have been paid.
        state == BenefitOrderState.CANCELLED || state == BenefitOrderState.UNKNOWN -> "订单金额"
        else -> "实付"
    }

/**
 * The when over state has no else branch, so adding a BenefitOrderState value makes this stop
 * compiling until a note is given for it.
 */
fun BenefitOrder.statusNote() =
    when (state) {
        // The note's second half depends on the method: SHIPPING mentions shipping, CODE mentions
        // staff sending a code, and any other method mentions staff activating it.
        BenefitOrderState.AWAITING_PAYMENT ->
            "订单已保留，支付后${if (policy.method == BenefitMethod.SHIPPING) "安排发货" else if (policy.method == BenefitMethod.CODE) "工作人员给你发码" else "工作人员为你开通"}。"
        BenefitOrderState.AWAITING_SHIPMENT -> "已支付，工作人员会尽快安排发货。"
        BenefitOrderState.SHIPPED -> "运输中，收到后请点「确认收货」。"
        BenefitOrderState.RECEIVED -> "已确认收货，感谢购买。"
        BenefitOrderState.AWAITING_CODE -> "已支付，工作人员发码后会显示在这里。"
        BenefitOrderState.CODE_DELIVERED -> "按每份下面的方法激活。"
        BenefitOrderState.AWAITING_ACTIVATION -> "已支付，工作人员正在按你填的资料开通。"
        BenefitOrderState.ACTIVATION_COMPLETED -> "已经开通好了，开通结果在下面。"
        BenefitOrderState.CANCELLED -> "订单已取消，这笔没有支付。"
        // Physical orders get only the reply sentence. Any other category first says that codes
        // and activation results are hidden for now.
        BenefitOrderState.AFTER_SALE ->
            "${if (policy.category == BenefitCategory.PHYSICAL) "" else "激活码、开通结果暂时收起，"}工作人员处理后会在这里答复。"
        BenefitOrderState.UNKNOWN -> "暂时查不准这笔订单的状态。刷新看看，或联系客服确认。"
    }

/**
 * Maps a claim's state to its note. As with the order notes, there is no else branch, so every
 * BenefitClaimState must be listed.
 */
fun BenefitClaim.statusNote() =
    when (state) {
        BenefitClaimState.PENDING -> "申请已提交，处理完成后会更新。"
        BenefitClaimState.UNKNOWN -> "提交结果待确认，刷新看看。"
        // A claimed benefit with a coupon tells the user to show the code to the partner. Without
        // one, it points to the button that opens the partner page.
        BenefitClaimState.CLAIMED -> if (policy.coupon != null) "到合作方出示券码。" else "点「去使用」打开合作方页面，可以反复打开。"
        // A rejection message from the claim is shown as is. Only when it is null does the generic
        // re-apply hint appear.
        BenefitClaimState.REJECTED -> rejectionMessage ?: "可以重新申请，有疑问联系客服。"
        BenefitClaimState.USED -> "已经用过了，券码收起。"
        // The start date is put before the sentence. If the coupon or its validFrom is null, the
        // sentence starts with no date.
        BenefitClaimState.NOT_YET_VALID -> "${policy.coupon?.validFrom ?: ""} 起可用，到时候这里显示券码。"
        BenefitClaimState.EXPIRED -> "已过期，券码收起。"
    }

/**
 * Labeled text field drawn with BasicTextField, with an underline or a card style depending on
 * multiline. An error is shown by a red underline plus a message line.
 */
@Composable
fun BenefitInputField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    errorText: String? = null,
    multiline: Boolean = false,
) {
    val density = LocalDensity.current
    // Label sits beside the field unless large fonts or a long label call for the stacked layout.
    val sideBySide = density.fontScale < 1.3f && label.length <= 8
    // Wrapped in a lambda so both layouts share one field setup and only the sizing modifier
    // changes. The testTag includes the label, so fields on the same page get distinct tags only
    // when their labels differ.
    val fieldBody = @Composable { fieldModifier: Modifier ->
        BasicTextField(
            value = value,
            onValueChange = onChange,
            enabled = enabled,
            modifier =
                fieldModifier
                    .heightIn(min = 44.dp)
                    .keepEditorVisible()
                    .testTag("commerce_field_$label")
                    .padding(vertical = 10.dp),
            textStyle = TextStyle(color = PtlsColors.BodyText, fontSize = 15.sp),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = singleLine,
            maxLines = if (singleLine) 1 else 4,
            cursorBrush = SolidColor(PtlsColors.BrandGreen),
        )
    }
    // In multiline mode the whole field becomes a rounded raised card, and the underline below is
    // left out.
    var outer = Modifier.fillMaxWidth()
    if (multiline) {
        outer =
            outer
                .clip(RoundedCornerShape(14.dp))
                .background(PtlsColors.RaisedSurface)
                .padding(14.dp)
    }
    Column(outer, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // For example, a 3-character label at fontScale 1.0 takes this branch and sits in a fixed
        // 80dp column. At fontScale 1.3 or above it moves to the stacked branch.
        if (sideBySide) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(label, Modifier.width(80.dp), color = PtlsColors.SecondaryText, fontSize = 13.sp)
                fieldBody(Modifier.weight(1f))
            }
        } else {
            Text(label, color = PtlsColors.SecondaryText, fontSize = 13.sp)
            // The 100dp minimum height only applies in the stacked layout, so a short multiline
            // label at normal font scale gets no taller box.
            fieldBody(if (multiline) Modifier.fillMaxWidth().heightIn(min = 100.dp) else Modifier.fillMaxWidth())
        }
        // The underline takes on the error color when errorText is set. Multiline fields have no
        // underline, so for them only the message line below shows the error.
        if (!multiline) {
            HorizontalDivider(
                color = if (errorText != null) MaterialTheme.colorScheme.error else PtlsColors.SecondaryText.copy(alpha = 0.15f),
            )
        }
        // Any non-null errorText is shown, even an empty one.
        if (errorText != null) {
            Text(errorText, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
    }
}

/**
 * BenefitPanel with a 14dp side inset, for use where the surrounding content has no horizontal
 * padding of its own.
 */
@Composable
fun BenefitInsetPanel(title: String? = null, content: @Composable ColumnScope.() -> Unit) =
    BenefitPanel(title, Modifier.padding(horizontal = 14.dp), content)

/*
 * Renders the second step of creating a blank trip plan: an optional name, a day count capped by
 * the account's quota, an optional start and end date, and a create button. Every value shown
 * comes from the view model's state flow, and every edit goes back through a view model method, so
 * the screen holds no form data of its own. The only local state is which date field the picker
 * dialog is editing. Loading the capabilities runs once on entry and fills the quota fields that
 * gate the stepper and the button. The plan is treated as created when the state exposes a
 * non-null id, which is then handed to `onCreated`.
 */
package com.talvedor.lushu.android.features.tripplans

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsBrandPillButton
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsSecondaryButton
import com.talvedor.lushu.android.ui.components.SyncStatusBarIcons
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation
import java.time.Instant
import java.time.ZoneOffset
import kotlin.text.isBlank

/**
 * One day. The stepper's minus button also stops at 1, so the view model's starting value and the
 * stepper's lower bound line up.
 */
const val TRIP_PLAN_BLANK_DEFAULT_INITIAL_DAYS: Int = 1

/**
 * Entry point of the screen. `onBack` is reachable only from the top-bar arrow and only when not
 * submitting. `onCreated` gets the new plan's id. `onLearnMoreMembership` is wired only into the
 * quota lock notice.
 */
@Composable
fun TripPlanBlankCreateScreen(
    viewModel: TripPlanBlankCreateViewModel,
    onBack: () -> Unit,
    onCreated: (Long) -> Unit,
    onLearnMoreMembership: () -> Unit,
) {
    // Each emission of the view model's state recomposes the screen. All the checks below read
    // this one snapshot, so the enabled flags and the texts always agree within a frame.
    val state by viewModel.state.collectAsState()

    // Block system Back while the plan is being created; a short toast
    // tells the user to wait.
    val context = LocalContext.current
    // While the plan is not being submitted the handler is disabled, and system Back goes to the
    // next registered back callback as usual. During submission Back is swallowed and only the
    // toast appears.
    BackHandler(enabled = state.isSubmitting) {
        Toast.makeText(
            context,
            "计划正在创建，请稍候",
            Toast.LENGTH_SHORT,
        ).show()
    }

    // Fetch capabilities once on entry.
    LaunchedEffect(viewModel) { viewModel.loadCapabilities() }
    // Hand the created plan id to the caller.
    LaunchedEffect(state.createdPlanId) {
        // The effect is keyed on the id, so it runs again only when the id changes. A null id does
        // nothing, and recompositions with the same id do not call `onCreated` again.
        state.createdPlanId?.let(onCreated)
    }

    // Three states in one value. Null means the picker is closed, true means it edits the start
    // date, and false means it edits the end date. The dialog block further down opens whenever
    // this is non-null.
    var datePickerTarget by remember { mutableStateOf<Boolean?>(null) } // true=start

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PtlsColors.secondaryBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SyncStatusBarIcons(PtlsColors.secondaryBackground)
        // Top bar: back button, title, step indicator.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 8.dp, end = 16.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled during submission for the same reason Back is blocked, so neither exit path
            // can leave mid-create.
            IconButton(onClick = onBack, enabled = !state.isSubmitting) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                )
            }
            Text(
                text = "从空白开始",
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                color = PtlsColors.bodyText,
                modifier = Modifier.weight(1f),
            )
            // A fixed step indicator: the current step "2" is bold in body color and the " / 2"
            // total stays in the tertiary color.
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = PtlsColors.bodyText, fontWeight = FontWeight.Bold)) {
                        append("2")
                    }
                    append(" / 2")
                },
                fontSize = 12.sp,
                color = PtlsColors.tertiaryText,
            )
        }

        // Step progress: two green bars.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Both progress bars are filled green, since this screen is the last of the two steps.
            // Each takes equal width through `weight(1f)`.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(4.dp)
                    .background(PtlsColors.brandGreen, CircleShape),
            )
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(4.dp)
                    .background(PtlsColors.brandGreen, CircleShape),
            )
        }

        // `weight(1f)` gives the scrolling middle section only the height left after the top bar
        // and the bottom button. The create button therefore stays pinned instead of scrolling
        // away.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Section header
            Text(
                text = "定计划框架",
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                color = PtlsColors.bodyText,
            )
            Text(
                text = "起个名字、定好天数，稍后每天再自己加点",
                fontSize = 12.5.sp,
                color = PtlsColors.tertiaryText,
            )

            // Name field card (plain + edit affordance).
            Text(
                text = "计划名称 · 选填",
                fontSize = 12.sp,
                color = PtlsColors.tertiaryText,
            )
            // The card's content lambda runs in `RowScope`, which is what lets the text field
            // below take `weight(1f)` and push the edit icon to the right edge.
            BlankFieldCard {
                // Borderless input; the surrounding card provides the chrome.
                BasicTextField(
                    value = state.planName,
                    onValueChange = viewModel::updateName,
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    textStyle = TextStyle(
                        color = PtlsColors.bodyText,
                        fontSize = 13.sp,
                    ),
                    cursorBrush = SolidColor(PtlsColors.brandGreen),
                    decorationBox = { inner ->
                        Box {
                            // The placeholder appears only for an empty string. A name of just
                            // spaces hides it. The name goes to `updateName` exactly as typed, and
                            // nothing on this screen replaces a blank name with the default the
                            // placeholder mentions.
                            if (state.planName.isEmpty()) {
                                Text(
                                    text = "未命名，默认「我的行程」",
                                    fontSize = 13.sp,
                                    color = PtlsColors.tertiaryText,
                                    maxLines = 1,
                                )
                            }
                            // The inner text field is drawn after the placeholder in the same Box,
                            // so the cursor and typed text overlay the placeholder position.
                            inner()
                        }
                    },
                )
                Icon(
                    imageVector = Icons.Filled.Edit,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = PtlsColors.text4,
                )
            }

            // Stepper card. Decrement is enabled above 1 day; increment is
            // blocked while the quota is loading or the quota limit is reached.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(PtlsElevation.soft, RoundedCornerShape(12.dp), clip = false)
                    .background(PtlsColors.raisedSurface, RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "计划天数", fontSize = 13.sp, color = PtlsColors.secondaryText)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Minus is enabled only above one day. For example, at 2 days a tap calls
                    // `decrementDays` and the count goes to 1, and at 1 day both the click and the
                    // dot's colors switch off.
                    val decEnabled = state.initialDays > 1
                    Box(
                        modifier = Modifier
                            .height(44.dp)
                            .clickable(enabled = decEnabled, onClick = viewModel::decrementDays)
                            .padding(horizontal = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) { StepperDot("−", decEnabled) }
                    Text(
                        text = "${state.initialDays}",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        color = PtlsColors.bodyText,
                    )
                    // Plus has no local upper-bound check. It relies on `atQuotaLimit` from the
                    // view model, and it is also off while the quota is still loading, because no
                    // limit is known yet.
                    val incEnabled = !state.isLoadingQuota && !state.atQuotaLimit
                    Box(
                        modifier = Modifier
                            .height(44.dp)
                            .clickable(enabled = incEnabled, onClick = viewModel::incrementDays)
                            .padding(horizontal = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) { StepperDot("+", incEnabled) }
                }
            }

            // Quota hint: current max days, or a loading note.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // A null `maxDays` means the quota has not arrived, so the loading text is shown.
                // With `maxDays` = 7, for example, the hint reads "当前额度 · 最多 7 天".
                val maxText = state.maxDays?.let { "当前额度 · 最多 $it 天" } ?: "正在读取额度…"
                Text(
                    text = maxText,
                    fontSize = 11.5.sp,
                    color = PtlsColors.tertiaryText,
                )
                Text(
                    text = "进详情后仍可逐天加",
                    fontSize = 11.5.sp,
                    color = PtlsColors.brandGreen,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Quota lock notice: gold with a membership action for
            // STANDARD, green otherwise.
            if (state.atQuotaLimit && state.maxDays != null) {
                // `state` is a delegated property, so the null check in the condition does not
                // smart-cast `maxDays`. The `!!` depends on that same check in the `if` just
                // above.
                TripPlanBlankQuotaLockNotice(
                    maxDays = state.maxDays!!,
                    quotaTier = state.quotaTier,
                    onLearnMore = onLearnMoreMembership,
                )
            }

            // Trip date range (optional)
            Text(
                text = "出发 / 结束日期 · 选填，仅标注时段",
                fontSize = 12.sp,
                color = PtlsColors.tertiaryText,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Tapping sets the picker target to true (start). The stored value is shown
                // through `DateField`, which handles the blank case.
                DateField(
                    label = "出发",
                    value = state.startDate,
                    modifier = Modifier.weight(1f),
                    onClick = { datePickerTarget = true },
                )
                // Sets the picker target to false so the same dialog writes to the end date
                // instead.
                DateField(
                    label = "结束",
                    value = state.endDate,
                    modifier = Modifier.weight(1f),
                    onClick = { datePickerTarget = false },
                )
            }
            // The date range is independent of the day count above.
            Text(
                text = "只用来标这段行程大概是哪几天，不影响上面的计划天数——两者分开填，互不联动。",
                fontSize = 11.5.sp,
                color = PtlsColors.tertiaryText,
            )

            // Any error from the view model is shown as the last item of the scrolling section,
            // below the date fields. It is not shown next to the create button.
            state.error?.let { errMsg ->
                Text(text = errMsg, fontSize = 12.sp, color = PtlsColors.error)
            }
        }

        // Date picker (minimal)
        datePickerTarget?.let { isStart ->
            val dpState = rememberDatePickerState()
            // `rememberDatePickerState` is created inside the `let`, so each opening of the dialog
            // starts a new state with no selection. Confirming with nothing selected just closes
            // the dialog. A selected date's milliseconds are read as a UTC day and stored as an
            // ISO `yyyy-MM-dd` string. Material3's picker reports the chosen day as midnight UTC,
            // so reading it at UTC keeps the same calendar day in any device time zone.
            DatePickerDialog(
                onDismissRequest = { datePickerTarget = null },
                confirmButton = {
                    TextButton(onClick = {
                        dpState.selectedDateMillis?.let { ms ->
                            val iso = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate().toString()
                            // The start and end values are sent independently. This screen does
                            // not check that the end date falls on or after the start date.
                            if (isStart) viewModel.updateStartDate(iso) else viewModel.updateEndDate(iso)
                        }
                        datePickerTarget = null
                    }) { Text("确定") }
                },
                dismissButton = { TextButton(onClick = { datePickerTarget = null }) { Text("取消") } },
            ) { DatePicker(state = dpState) }
        }

        // Bottom CTA above the navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(PtlsColors.secondaryBackground)
                .navigationBarsPadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Disable the CTA while creating or while the quota is loading.
            val isCreating = state.isSubmitting
            // The button also waits for the quota. Submitting before the capabilities load would
            // happen without a known day limit.
            val quotaLoading = state.isLoadingQuota
            // While creating, the label changes and the icon is removed. The only guard against a
            // double submit is the `enabled` flag computed from `isSubmitting`.
            PtlsBrandPillButton(
                text = if (isCreating) "正在创建" else "创建空白计划",
                onClick = viewModel::submit,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isCreating && !quotaLoading,
                icon = if (isCreating) null else PtlsFinalIcon.AddSquare,
            )
        }
    }
}

// ── Building blocks ────────────────────────────────────────────────

@Composable
private fun BlankFieldCard(content: @Composable RowScope.() -> Unit) {
    // A shared card look: 12dp rounded corners, soft shadow not clipped, raised surface. It
    // matches the stepper card styled inline above, so the two read as one group.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(PtlsElevation.soft, RoundedCornerShape(12.dp), clip = false)
            .background(PtlsColors.raisedSurface, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * A tappable date card. A blank value shows the "pick a date" prompt in the tertiary color.
 * Otherwise `TripPlanDatePolicy.displayText` formats the stored string. `clickable` comes before
 * the inner padding, so the whole padded card responds to taps, and `heightIn` keeps it at least
 * 48dp tall.
 */
@Composable
private fun DateField(label: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    Row(
        modifier = modifier
            .heightIn(min = 48.dp)
            .shadow(PtlsElevation.soft, RoundedCornerShape(12.dp), clip = false)
            .background(PtlsColors.raisedSurface, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PtlsFinalIcon(
            icon = PtlsFinalIcon.Calendar,
            modifier = Modifier.size(14.dp),
            tint = PtlsColors.brandGreen,
        )
        Text(
            text = if (value.isBlank()) "选择日期" else TripPlanDatePolicy.displayText(value),
            fontSize = 12.sp,
            color = if (value.isBlank()) PtlsColors.tertiaryText else PtlsColors.bodyText,
            maxLines = 1,
        )
    }
}

/**
 * Drawing only. Clicks are handled by the surrounding 44dp-tall Box in the stepper, which gives a
 * larger touch area than this 32dp circle.
 */
@Composable
private fun StepperDot(sign: String, enabled: Boolean) {
    Box(
        modifier = Modifier
            .size(32.dp)
            .background(
                (if (enabled) PtlsColors.brandGreen else PtlsColors.border).copy(alpha = if (enabled) 0.10f else 0.50f),
                CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = sign,
            fontSize = 18.sp,
            color = if (enabled) PtlsColors.brandGreen else PtlsColors.text4,
        )
    }
}

/** Lock-notice wording and whether to show the membership action. */
internal data class TripPlanBlankQuotaNoticeCopy(
    val description: String,
    val showMembershipAction: Boolean,
)

/**
 * Resolve the lock-notice copy/CTA decision from the loaded entitlement
 * tier.
 *
 * - `STANDARD` — the membership CTA is shown as an upsell.
 * - `LIFETIME` — a pure quota explanation, no CTA.
 * - any other / null tier — neutral wording with no CTA.
 */
internal fun tripPlanBlankQuotaNoticeCopy(tier: String?): TripPlanBlankQuotaNoticeCopy =
    when (tier) {
        "STANDARD" -> TripPlanBlankQuotaNoticeCopy(
            description = "开通永久会员可提高空白计划天数上限，具体以账号额度为准",
            showMembershipAction = true,
        )
        "LIFETIME" -> TripPlanBlankQuotaNoticeCopy(
            description = "当前账号已是永久会员，空白计划已达到可用天数上限",
            showMembershipAction = false,
        )
        else -> TripPlanBlankQuotaNoticeCopy(
            description = "空白计划已达到当前账号的天数上限",
            showMembershipAction = false,
        )
    }

/**
 * The notice shown once the day count reaches the quota. `maxDays` goes into the headline, and the
 * tier only chooses the description, the accent and whether the membership button appears.
 */
@Composable
internal fun TripPlanBlankQuotaLockNotice(
    maxDays: Int,
    quotaTier: String?,
    onLearnMore: () -> Unit,
) {
    // The tier match is exact string equality. Lowercase "standard", any unknown value or null all
    // fall to the neutral wording with no button.
    val copy = tripPlanBlankQuotaNoticeCopy(quotaTier)
    // Gold marks the upsell case, which is only `STANDARD`. `LIFETIME` and all other tiers use
    // brand green, and the same accent tints the star and the 12% background.
    val accent = if (copy.showMembershipAction) PtlsColors.brandGold else PtlsColors.brandGreen
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(accent.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.Star,
                contentDescription = null,
                tint = accent,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "已到当前额度上限（$maxDays 天）",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = PtlsColors.bodyText,
                )
                Text(
                    text = copy.description,
                    fontSize = 12.sp,
                    color = PtlsColors.secondaryText,
                )
            }
        }
        // The button is present only when the copy asks for it, so `onLearnMore` can fire only for
        // the `STANDARD` tier.
        if (copy.showMembershipAction) {
            PtlsSecondaryButton(
                text = "了解永久会员",
                onClick = onLearnMore,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/*
 * Shows the signup form for one activity and connects it to ActivitySignupViewModel.
 * LegacyActivitySignupScreen collects the view model's state, loads the activity, swallows back
 * presses during submission and reports a finished submission. ActivitySignupContent holds no
 * state of its own: it draws the fields, a quantity stepper for each fee option, the running total
 * and a single bottom action button, all from ActivitySignupState. State flows down from
 * viewModel.state and every edit flows back up through a callback. continueToCheckout is decided
 * when the user taps submit and is read only later, when state.submitted turns true.
 */
package com.talvedor.lushu.android.features.listings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.saveable.rememberSaveable

import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType
import com.talvedor.lushu.android.ui.components.PtlsBrandPillButton
import com.talvedor.lushu.android.ui.components.PtlsFieldCounter
import com.talvedor.lushu.android.ui.components.PtlsFieldLabel
import com.talvedor.lushu.android.ui.components.PtlsFormTextField
import com.talvedor.lushu.android.ui.components.PtlsLightTopBar
import com.talvedor.lushu.android.ui.components.keepEditorVisible
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation

/**
 * Stateful wrapper: the callbacks passed to ActivitySignupContent are bound to view-model methods,
 * and navigation happens only through onSubmitted.
 */
@Composable
fun LegacyActivitySignupScreen(
    activityId: Long,
    activityTitle: String,
    viewModel: ActivitySignupViewModel,
    onBack: () -> Unit,
    onSubmitted: (signupId: String, continueToCheckout: Boolean) -> Unit,
    dateRangeText: String = "",
    progressText: String = ""
) {
    // Each new value the view model emits triggers a recomposition with the new state.
    val state by viewModel.state.collectAsState()
    // Keyed by activityId, so it resets when the activity changes and survives configuration
    // changes. It must outlive the submit round trip because the effect below reads it only after
    // the submission completes.
    var continueToCheckout by rememberSaveable(activityId) { mutableStateOf(false) }

    // Runs when the screen enters composition and again whenever activityId changes, but not on
    // ordinary recompositions.
    LaunchedEffect(activityId) { viewModel.load(activityId) }
    // Swallow system back while a submission is in flight.
    BackHandler(enabled = state.isSubmitting) {}
    // Keyed on the submitted flag, so it runs when the flag changes; the body acts only when the
    // flag is true.
    LaunchedEffect(state.submitted) {
        if (state.submitted) {
            // Success toast: the first text asks the user to confirm payment and the second only
            // reports that the signup was submitted.
            OperationFeedbackCenter.show(
                if (continueToCheckout) "报名资料已提交，请确认支付" else "报名资料已提交",
                OperationFeedbackType.Success
            )
            // With no submittedApplyId the toast still shows, but onSubmitted is not called and
            // the screen stays where it is.
            state.submittedApplyId?.let { onSubmitted(it, continueToCheckout) }
        }
    }

    // Field edits go straight to the view model by method reference, while retry is bound to this
    // screen's activityId.
    ActivitySignupContent(
        state = state,
        activityTitle = activityTitle,
        dateRangeText = dateRangeText,
        progressText = progressText,
        onBack = onBack,
        onNameChange = viewModel::updateName,
        onPhoneChange = viewModel::updatePhone,
        onPeopleCountChange = viewModel::updatePeopleCount,
        onRemarkChange = viewModel::updateRemark,
        onSubmit = {
            // A new signup with a positive fee total goes on to checkout after submission.
            continueToCheckout = state.existingApplyId == null &&
                (activityFeeTotal(state.feeOptions, state.quantities)?.signum() ?: 0) > 0
            viewModel.submit(activityId, activityTitle)
        },
        onPlateChange = viewModel::updatePlate,
        onVehicleTypeChange = viewModel::updateVehicleType,
        onQuantityChange = viewModel::updateQuantity,
        onStartAnother = viewModel::startAnother,
        onRetry = { viewModel.retryLoad(activityId) }
    )
}

/**
 * Stateless form body; onPeopleCountChange is accepted for the caller's signature but this body
 * never calls it.
 */
@Composable
fun ActivitySignupContent(
    state: ActivitySignupState,
    activityTitle: String,
    dateRangeText: String,
    progressText: String,
    onBack: () -> Unit,
    onNameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    @Suppress("UNUSED_PARAMETER") onPeopleCountChange: (Int) -> Unit,
    onRemarkChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onPlateChange: (String) -> Unit = {},
    onVehicleTypeChange: (String) -> Unit = {},
    onQuantityChange: (Int, String) -> Unit = { _, _ -> },
    onStartAnother: () -> Unit = {},
    onRetry: () -> Unit = {}
) {
    // A null total renders as a prompt to pick quantities instead of an amount.
    val totalAmount = activityFeeTotal(state.feeOptions, state.quantities)
    // Same rule the wrapper applies at submit time: an existing signup is never payable, and a
    // null or zero total counts as not payable. For example, options at ¥50.00 with quantity 2
    // give 100.00, whose signum is 1, so this is true.
    val hasPayableFee = state.existingApplyId == null && (totalAmount?.signum() ?: 0) > 0

    // The top bar's back action does nothing while submitting, matching the BackHandler in the
    // wrapper.
    Scaffold(
        topBar = {
            PtlsLightTopBar(
                title = "活动报名",
                onBack = { if (!state.isSubmitting) onBack() }
            )
        },
        bottomBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(PtlsColors.secondaryBackground)
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            ) {
                // The total row appears only once fee configuration is ready and at least one fee
                // option exists.
                if (state.configurationReady && state.feeOptions.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("意向报名费合计", fontSize = 13.sp, color = PtlsColors.secondaryText)
                        // setScale(2) pads to two decimals, so a total of 12.5 shows as ¥12.50.
                        Text(
                            totalAmount?.let { "¥${it.setScale(2).toPlainString()}" } ?: "请选择数量",
                            modifier = Modifier.testTag("signup_total"),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            color = PtlsColors.brandGreen
                        )
                    }
                }
                // The polite live region lets accessibility services announce a new error without
                // interrupting other speech.
                state.error?.let {
                    Text(it, fontSize = 12.sp, color = PtlsColors.error, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
                }
                // Label precedence follows the when order: in-flight submission, then existing
                // signup, then frozen, then unready configuration, then payable fee. With both
                // existingApplyId set and frozen true, the button reads as viewing the submitted
                // signup.
                PtlsBrandPillButton(
                    text = when {
                        state.isSubmitting -> "提交中"
                        state.existingApplyId != null -> "查看已提交报名"
                        state.frozen -> "确认报名结果"
                        !state.configurationReady -> "重新加载费用"
                        hasPayableFee -> "下一步，确认费用"
                        else -> "提交报名"
                    },
                    onClick = {
                        if (!state.configurationReady && !state.frozen) onRetry() else onSubmit()
                    },
                    enabled = !state.isSubmitting,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        containerColor = PtlsColors.secondaryBackground
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            val cardShape = RoundedCornerShape(12.dp)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp)
                    .shadow(PtlsElevation.soft, cardShape, clip = false)
                    .background(PtlsColors.surfaceCard, cardShape)
                    .padding(horizontal = 13.dp, vertical = 11.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text(text = activityTitle, color = PtlsColors.bodyText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                if (dateRangeText.isNotBlank() || progressText.isNotBlank()) {
                    Text(
                        text = listOf(dateRangeText, progressText).filter { it.isNotBlank() }.joinToString(" · "),
                        color = PtlsColors.tertiaryText,
                        fontSize = 12.sp
                    )
                }
            }
            // The explanation depends on whether a signup already exists or the previous
            // submission's result is still unconfirmed.
            if (state.frozen) {
                Text(
                    if (state.existingApplyId != null) "你已经报过这个活动，可以查看已提交的报名。" else "报名提交结果待确认，请先确认后再操作。",
                    fontSize = 12.sp,
                    color = PtlsColors.secondaryText
                )
            }
            // With an existing signup, this lets the user start a fresh one through the view
            // model.
            if (state.existingApplyId != null) {
                TextButton(onClick = onStartAnother, enabled = !state.isSubmitting) { Text("重新报名") }
            }
            PtlsFieldLabel("报名人姓名", required = true)
            // Every editor, this one included, is disabled both while submitting and while frozen.
            PtlsFormTextField(
                value = state.name,
                onValueChange = onNameChange,
                placeholder = "请输入报名人姓名",
                modifier = Modifier.keepEditorVisible(),
                enabled = !state.isSubmitting && !state.frozen
            )
            PtlsFieldLabel("联系手机号", required = true, modifier = Modifier.padding(top = 8.dp, bottom = 0.dp))
            PtlsFormTextField(
                value = state.phone,
                onValueChange = onPhoneChange,
                placeholder = "请输入联系手机号",
                modifier = Modifier.keepEditorVisible(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                enabled = !state.isSubmitting && !state.frozen
            )
            PtlsFieldLabel("车牌号", modifier = Modifier.padding(top = 8.dp, bottom = 0.dp))
            PtlsFormTextField(
                value = state.plate,
                onValueChange = onPlateChange,
                placeholder = "请输入车牌号",
                modifier = Modifier.keepEditorVisible(),
                enabled = !state.isSubmitting && !state.frozen
            )
            // The plate check runs on every recomposition, so the message updates as the user
            // types rather than only on submit.
            activityPlateError(state.plate)?.let {
                Text(it, fontSize = 12.sp, color = PtlsColors.error)
            }
            PtlsFieldLabel("车型", modifier = Modifier.padding(top = 8.dp, bottom = 0.dp))
            PtlsFormTextField(
                value = state.vehicleType,
                onValueChange = onVehicleTypeChange,
                placeholder = "比如 SUV、牧马人",
                modifier = Modifier.keepEditorVisible(),
                enabled = !state.isSubmitting && !state.frozen
            )
            // Each option's quantity is looked up by option.index and kept as raw text, so partial
            // or invalid input survives until the view model handles it.
            state.feeOptions.forEach { option ->
                val current = state.quantities[option.index]
                // count is null for blank or non-integer text; the steppers below then stay
                // disabled until the text parses.
                val count = current.toIntOrNull()
                val editable = !state.isSubmitting && !state.frozen
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(option.label, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = PtlsColors.bodyText)
                        Text("¥${option.amount.setScale(2).toPlainString()}", fontSize = 13.sp, color = PtlsColors.secondaryText)
                    }
                    // Minus is disabled at zero or on unparsable text, so it never produces a
                    // negative value. For example, "3" sends "2".
                    IconButton(
                        onClick = { onQuantityChange(option.index, ((count ?: 0) - 1).toString()) },
                        enabled = editable && count != null && count > 0,
                        modifier = Modifier.testTag("signup_quantity_${option.index}_minus")
                    ) { Text("−", fontSize = 22.sp, modifier = Modifier.semantics { contentDescription = "减少${option.label}数量" }) }
                    // Raw typed text is forwarded unchanged; any validation is left to
                    // onQuantityChange.
                    OutlinedTextField(
                        value = current,
                        onValueChange = { onQuantityChange(option.index, it) },
                        modifier = Modifier.weight(1f).keepEditorVisible().testTag("signup_quantity_${option.index}"),
                        placeholder = { Text("0") },
                        singleLine = true,
                        enabled = editable,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                    // Plus is disabled at Int.MAX_VALUE so that adding 1 cannot overflow to a
                    // negative number.
                    IconButton(
                        onClick = { onQuantityChange(option.index, ((count ?: 0) + 1).toString()) },
                        enabled = editable && count != null && count < Int.MAX_VALUE,
                        modifier = Modifier.testTag("signup_quantity_${option.index}_plus")
                    ) { Icon(Icons.Default.Add, contentDescription = "增加${option.label}数量") }
                }
            }
            // When the configuration is ready but has no fee options, the user is told fees will
            // be confirmed by customer service after submission.
            if (state.configurationReady && state.feeOptions.isEmpty()) {
                Text("费用待确认，提交后由客服联系您。", fontSize = 12.sp, color = PtlsColors.secondaryText)
            }
            PtlsFieldLabel("备注（选填）", modifier = Modifier.padding(top = 8.dp, bottom = 0.dp))
            PtlsFormTextField(
                value = state.remark,
                onValueChange = onRemarkChange,
                placeholder = "特殊需求",
                modifier = Modifier.keepEditorVisible(),
                singleLine = false,
                minHeight = 76.dp,
                enabled = !state.isSubmitting && !state.frozen,
                maxLines = 4
            )
            // The counter only displays the length against 100; limiting the length is left to
            // onRemarkChange.
            PtlsFieldCounter(state.remark.length, 100)
        }
    }
}

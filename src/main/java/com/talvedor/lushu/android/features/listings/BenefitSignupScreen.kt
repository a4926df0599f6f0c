/*
 * Renders a benefit application form and connects it to BenefitSignupViewModel.
 * BenefitSignupScreen collects the view model's state, starts loading for the benefit id, and
 * routes every field edit and the submit action back to the view model. BenefitSignupContent is a
 * stateless renderer that draws only from the state and callbacks it receives. When the state
 * carries a submitted order id, the screen shows success feedback, tells the view model the
 * submission was handled, and calls onSubmitted with the order id and whether checkout should
 * follow. Editing is locked while a submission runs or the state is frozen, and back navigation is
 * ignored during submission.
 */
package com.talvedor.lushu.android.features.listings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType
import com.talvedor.lushu.android.ui.components.PtlsBrandPillButton
import com.talvedor.lushu.android.ui.components.PtlsLightTopBar
import com.talvedor.lushu.android.ui.components.keepEditorVisible
import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * Stateful entry point: it owns the view model wiring and one piece of local UI state, then
 * delegates all drawing to BenefitSignupContent.
 */
@Composable
fun BenefitSignupScreen(
    benefitId: Long,
    benefitTitle: String,
    viewModel: BenefitSignupViewModel,
    onBack: () -> Unit,
    onSubmitted: (String, Boolean) -> Unit
) {
    val state by viewModel.state.collectAsState()
    // Keyed by benefitId, so it survives configuration changes but resets to false for a different
    // benefit. It is written in onSubmit before submit starts, so it already holds the right value
    // when submittedOrderId arrives later.
    var continueToCheckout by rememberSaveable(benefitId) { mutableStateOf(false) }

    // Runs on first composition and again only when benefitId changes, not on every recomposition.
    LaunchedEffect(benefitId) {
        viewModel.load(benefitId)
    }
    // Swallow back presses while a submission is in flight.
    BackHandler(enabled = state.isSubmitting) {}
    // Restarts whenever submittedOrderId changes. A null value does nothing, so the block runs
    // once for each distinct non-null order id.
    LaunchedEffect(state.submittedOrderId) {
        state.submittedOrderId?.let { orderId ->
            OperationFeedbackCenter.show("福利申请已提交", OperationFeedbackType.Success)
            // The view model is notified before navigation. The effect fires again only if
            // submittedOrderId changes to a new value.
            viewModel.consumeSubmission()
            onSubmitted(orderId, continueToCheckout)
        }
    }

    // Field changes and startAnother are passed as method references, so the view model alone
    // decides how each edit updates the state.
    BenefitSignupContent(
        state = state,
        benefitTitle = benefitTitle,
        onBack = onBack,
        onNameChange = viewModel::updateName,
        onPhoneChange = viewModel::updatePhone,
        onAddressChange = viewModel::updateAddress,
        onRemarkChange = viewModel::updateRemark,
        onQuantityChange = viewModel::updateQuantity,
        onStartAnother = viewModel::startAnother,
        onSubmit = {
            // Only a fresh application continues on to checkout.
            continueToCheckout = state.existingApplyId == null
            viewModel.submit(benefitId, benefitTitle)
        }
    )
}

/**
 * Stateless, so it can be driven directly with any BenefitSignupState. Test tags on the error text
 * and quantity summary let UI tests find those nodes.
 */
@Composable
fun BenefitSignupContent(
    state: BenefitSignupState,
    benefitTitle: String,
    onBack: () -> Unit,
    onNameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onAddressChange: (String) -> Unit,
    onRemarkChange: (String) -> Unit,
    onQuantityChange: (String) -> Unit,
    onStartAnother: () -> Unit,
    onSubmit: () -> Unit
) {
    // The top-bar back action is dropped while submitting, which matches the BackHandler in
    // BenefitSignupScreen. Both back routes are closed during a submission.
    Scaffold(
        topBar = { PtlsLightTopBar("福利申请", { if (!state.isSubmitting) onBack() }) },
        bottomBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(PtlsColors.secondaryBackground)
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                Text(
                    "提交后确认费用，再前往微信付款。",
                    color = PtlsColors.tertiaryText,
                    style = MaterialTheme.typography.labelSmall
                )
                // The error line appears only when state.error is non-null, just above the action
                // button.
                state.error?.let { error ->
                    Text(
                        error,
                        modifier = Modifier.testTag("benefit_signup_error"),
                        color = PtlsColors.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The label is checked in order: submitting first, then an existing application,
                // then frozen. For example, existingApplyId set with frozen true shows the
                // existing-application label. Every label calls the same onSubmit. The button is
                // disabled only while submitting.
                PtlsBrandPillButton(
                    when {
                        state.isSubmitting -> "提交中"
                        state.existingApplyId != null -> "查看已提交申请"
                        state.frozen -> "恢复上次申请"
                        else -> "下一步"
                    },
                    onSubmit,
                    Modifier.fillMaxWidth(),
                    !state.isSubmitting
                )
            }
        },
        containerColor = PtlsColors.pageBackground
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The summary shows the raw quantity text as typed, so it updates on every keystroke
            // in the quantity field.
            BenefitSummaryCard(benefitTitle, state.quantityInput)
            // Shown only for frozen state. In that state every text field below is disabled, and
            // the button offers to restore the previous application.
            if (state.frozen) {
                Text("原申请资料已保存，结果未确认时恢复原申请，请勿重复新建。", color = PtlsColors.secondaryText)
            }
            // Lets the user leave an existing application and start a new one. It is disabled
            // during submission so the state cannot change mid-request.
            if (state.existingApplyId != null) {
                TextButton(onClick = onStartAnother, enabled = !state.isSubmitting) { Text("新建申请") }
            }
            // Every field in the form uses the same enabled rule: editable only when not
            // submitting and not frozen.
            BenefitFormGroup("联系信息") {
                OutlinedTextField(
                    value = state.name,
                    onValueChange = onNameChange,
                    modifier = Modifier.fillMaxWidth().keepEditorVisible(),
                    enabled = !state.isSubmitting && !state.frozen,
                    label = { Text("姓名") },
                    placeholder = { Text("请输入联系人姓名") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = state.phone,
                    onValueChange = onPhoneChange,
                    modifier = Modifier.fillMaxWidth().keepEditorVisible(),
                    enabled = !state.isSubmitting && !state.frozen,
                    label = { Text("手机号") },
                    placeholder = { Text("请输入手机号") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true
                )
            }
            BenefitFormGroup("收货或服务信息") {
                OutlinedTextField(
                    value = state.address,
                    onValueChange = onAddressChange,
                    modifier = Modifier.fillMaxWidth().keepEditorVisible(),
                    enabled = !state.isSubmitting && !state.frozen,
                    label = { Text("地址") },
                    placeholder = { Text("请输入收货或服务地址") },
                    supportingText = { Text("请填写完整地址") },
                    maxLines = 4,
                    minLines = 2
                )
                // Quantity is kept as a string, so any parsing or validation happens in the view
                // model's updateQuantity, not here.
                OutlinedTextField(
                    value = state.quantityInput,
                    onValueChange = onQuantityChange,
                    modifier = Modifier.fillMaxWidth().keepEditorVisible(),
                    enabled = !state.isSubmitting && !state.frozen,
                    label = { Text("数量") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
            }
            BenefitFormGroup("备注") {
                // The supporting text shows the current length out of 200. Every edit is passed
                // unchanged to onRemarkChange.
                OutlinedTextField(
                    value = state.remark,
                    onValueChange = onRemarkChange,
                    modifier = Modifier.fillMaxWidth().keepEditorVisible(),
                    enabled = !state.isSubmitting && !state.frozen,
                    label = { Text("备注") },
                    placeholder = { Text("选填") },
                    supportingText = { Text("${state.remark.length}/200") },
                    maxLines = 6,
                    minLines = 4
                )
            }
        }
    }
}

/**
 * Read-only header card showing which benefit is being applied for and the quantity entered so
 * far.
 */
@Composable
private fun BenefitSummaryCard(benefitTitle: String, quantityInput: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PtlsColors.secondaryBackground, RoundedCornerShape(10.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("当前福利", color = PtlsColors.brandGreen, style = MaterialTheme.typography.labelMedium)
        // A blank or whitespace-only title falls back to a default label, so the card never shows
        // an empty heading.
        Text(benefitTitle.ifBlank { "粉丝福利" }, color = PtlsColors.bodyText, style = MaterialTheme.typography.titleMedium)
        // A blank quantity shows a placeholder instead of an empty value. For example, "" shows
        // the to-be-filled text, and "3" shows 3.
        Text(
            text = "申请数量 ${quantityInput.ifBlank { "待填写" }}",
            modifier = Modifier.testTag("benefit_quantity_summary"),
            color = PtlsColors.secondaryText,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Shared section container: a bold title followed by the caller's content in a ColumnScope with
 * 10dp spacing, on the same rounded background as the summary card.
 */
@Composable
private fun BenefitFormGroup(
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PtlsColors.secondaryBackground, RoundedCornerShape(10.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(title, color = PtlsColors.bodyText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        content()
    }
}

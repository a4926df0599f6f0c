/*
 * Builds a purchase confirmation screen in Compose from a CommercePurchaseState and sends user
 * input to a CommerceController. While the state has no configuration, the screen shows only a
 * spinner. Otherwise a scaffold holds a bottom bar with the terms consent row, the price label and
 * the submit button, and its body holds the offering picker. Two local flags, showTerms and
 * confirmState, open a terms bottom sheet and an AlertDialog. The submit button's enabled check,
 * its click handler and its content all use the same physicalMissing and amountMissing values, so
 * those three must be changed together.
 */
package com.talvedor.lushu.android.features.commerce

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.features.terms.ResourceTerms
import com.talvedor.lushu.android.ui.theme.PtlsColors

// region Purchase

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommercePurchaseScreen(
    state: State<CommercePurchaseState>,
    enabled: Boolean,
    controller: CommerceController,
    onBack: () -> Unit
) {
    val configuration = state.value.configuration
    // Both remember calls come before the early return, so the screen reads the same remembered
    // slots on every recomposition, whether or not a configuration has loaded yet.
    val showTerms = remember { mutableStateOf(false) }
    val confirmState = remember { mutableStateOf(false) }
    if (configuration == null) {
        CircularProgressIndicator()
        return
    }
    AppScreenScaffold(
        title = configuration.confirmationTitle,
        subtitle = null,
        onBack = commercePurchaseBackAction(state, onBack, controller),
        modifier = Modifier.testTag("commerce_purchase_screen"),
        bottomBar = {
            Column(
                modifier = Modifier
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // amount comes from the configuration and the current draft, and stays null until
                // checkoutAmount can price them; a null amount feeds amountMissing further down.
                val amount = checkoutAmount(configuration, commercePurchaseScreenLambda0(state).draft)
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The whole row is toggleable with Role.Checkbox, so a tap anywhere on it
                    // calls controller.acceptTerms with the new value and gives a 48dp minimum
                    // touch height.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .toggleable(
                                value = commercePurchaseScreenLambda0(state).draft.termsAccepted,
                                enabled = enabled,
                                role = Role.Checkbox,
                                onValueChange = controller::acceptTerms
                            )
                            .testTag("commerce_terms_consent"),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onCheckedChange is null so the Checkbox only displays the draft value,
                        // and the row's toggleable handles the tap; a handler here would add a
                        // second tap target.
                        Checkbox(
                            checked = commercePurchaseScreenLambda0(state).draft.termsAccepted,
                            onCheckedChange = null,
                            enabled = enabled
                        )
                        Text(
                            text = "\u6211\u5df2\u9605\u8bfb\u5e76\u540c\u610f\u300a\u7528\u6237\u670d\u52a1\u534f\u8bae\u300b\u300a\u9690\u79c1\u653f\u7b56\u300b\uff08V2026.11\uff09",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    TextButton(onClick = { commercePurchaseScreenLambda14(showTerms, true) }) {
                        Text(commercePurchaseTermsLinkLabel())
                    }
                }
                // Physical goods still need a shipping address; priced goods still need a selection
                val physicalMissing = configuration.kind == CommerceKind.PHYSICAL &&
                    commercePurchaseScreenLambda0(state).draft.shipping == null
                // Offline settlement never counts as missing an amount, whatever checkoutAmount
                // returns.
                val amountMissing = configuration.charge != CommerceCharge.OFFLINE_SETTLEMENT && amount == null
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This when is used as a value and has no else branch, so it must cover every
                    // CommerceCharge; adding a charge stops the build here until a label is given.
                    val label = when (configuration.charge) {
                        CommerceCharge.FULL_PRICE -> amount?.let { "\u5546\u54c1\u91d1\u989d " + commerceAmount(it) }
                            ?: "\u8bf7\u9009\u62e9\u89c4\u683c\u548c\u6570\u91cf"
                        CommerceCharge.INTENTION_FEE -> amount?.let { "\u610f\u5411\u8d39 " + commerceAmount(it) }
                            ?: "\u8bf7\u786e\u8ba4\u6570\u91cf"
                        CommerceCharge.OFFLINE_SETTLEMENT -> "\u7ebf\u4e0b\u7ed3\u7b97"
                    }
                    Text(
                        text = label,
                        modifier = Modifier.weight(1f),
                        color = PtlsColors.brandGreen,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // && binds tighter than ||. The button is on when enabled holds, when it is
                    // not a CARD_ACTIVATION purchase in ResourceTerms.preview, and when one of
                    // three things holds: shipping is missing, a FULL_PRICE amount is missing, or
                    // the terms are accepted with an amount present. Example: a FULL_PRICE
                    // purchase with no selection is enabled even before the terms are accepted.
                    val submitEnabled = enabled &&
                        (!ResourceTerms.preview || configuration.kind != CommerceKind.CARD_ACTIVATION) &&
                        (physicalMissing || amountMissing && configuration.charge == CommerceCharge.FULL_PRICE ||
                            commercePurchaseScreenLambda0(state).draft.termsAccepted && !amountMissing)
                    Button(
                        onClick = { commercePurchaseSubmitAction(amountMissing, configuration, physicalMissing, onBack, controller, confirmState) },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .testTag("commerce_submit_purchase"),
                        enabled = submitEnabled
                    ) {
                        // The content follows the same branches as the click handler, so the label
                        // shown matches the action taken.
                        commercePurchaseSubmitContent(amountMissing, configuration, physicalMissing, state)
                    }
                }
                // The hint shows only when the terms box is the single thing left unfinished.
                if (!physicalMissing && !amountMissing && !commercePurchaseScreenLambda0(state).draft.termsAccepted) {
                    Text(
                        text = "\u8bf7\u5148\u9605\u8bfb\u5e76\u540c\u610f\u300a\u7528\u6237\u670d\u52a1\u534f\u8bae\u300b\u300a\u9690\u79c1\u653f\u7b56\u300b",
                        color = PtlsColors.secondaryText,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    ) { padding ->
        if (configuration.offerings.size != 1) {
            // Any offering count other than one, including zero, uses the grid; the title,
            // subtitle and test-tag prefix all depend on configuration.kind.
            val modifier = Modifier
                .fillMaxSize()
                .padding(padding)
            SelectChoiceGrid(
                modifier = modifier,
                choices = configuration.offerings,
                selected = commercePurchaseScreenLambda0(state).draft.selectedOffering,
                title = commercePurchaseTitle(configuration),
                subtitle = commercePurchaseSubtitle(configuration),
                testTagPrefix = commercePurchasePrefix(configuration),
                onSelect = { commercePurchaseSelectAction(it, controller) }
            )
        } else {
            // first() cannot throw here because this branch runs only when exactly one offering
            // exists.
            Text(text = configuration.offerings.first().label, modifier = Modifier
                .fillMaxSize()
                .padding(32.dp)
                .padding(padding))
        }
    }
    if (showTerms.value) {
        ModalBottomSheet(onDismissRequest = { commercePurchaseScreenLambda14(showTerms, false) }, containerColor = PtlsColors.background) {
            Text(
                text = "\u7528\u6237\u670d\u52a1\u534f\u8bae\u4e0e\u9690\u79c1\u653f\u7b56",
                modifier = Modifier.padding(24.dp),
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = "\u8d2d\u4e70\u524d\u8bf7\u5b8c\u6574\u9605\u8bfb\u610f\u5411\uff5c\u4e0d\u627f\u8bfa\uff5c\u9000\u6b3e\u3001\u8bc1\u636e\u4fdd\u5b58\u3001\u670d\u52a1\u8fb9\u754c\u3001\u9690\u79c1\u3001\u4f59\u989d\u5f52\u96c6\u3001\u5b89\u5168\u4e0e\u4e89\u8bae\u5904\u7406\uff0c\u540c\u610f\u540e\u624d\u4f1a\u63d0\u4ea4\u4ea4\u6613\u3002\u534f\u8bae\u7248\u672c 2026.11\uff08\u540c\u4ef7\u8d2d\u4e70\u4e0e\u5546\u5bb6\u6a21\u62df\u652f\u4ed8\u4f9b\u771f\u5b9e\u4ea4\u6613\u6d41\u7a0b\u9a8c\u8bc1\uff09\u3002",
                modifier = Modifier
                    .padding(24.dp)
                    .verticalScroll(rememberScrollState()),
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
    // Both the dialog's dismiss request and its dismiss button pass confirmState and false to
    // commercePurchaseScreenLambda13. The confirm button's handler is built by
    // commercePurchaseDiscardAction from confirmState and onBack.
    if (confirmState.value) {
        AlertDialog(onDismissRequest = { commercePurchaseScreenLambda13(confirmState, false) }, confirmButton = { TextButton(onClick = commercePurchaseDiscardAction(confirmState, onBack)) { Text("\u79bb\u5f00") } }, dismissButton = {
            TextButton(onClick = {
                commercePurchaseScreenLambda13(confirmState, false)
            }) { Text("\u7ee7\u7eed\u8d2d\u4e70") }
        }, title = {
            Text("\u653e\u5f03\u5f53\u524d\u8d2d\u4e70\uff1f")
        }, text = { Text("\u653e\u5f03\u540e\u4e0d\u4f1a\u521b\u5efa\u8ba2\u5355\uff0c\u4e5f\u4e0d\u4f1a\u6263\u6b3e\u3002") })
    }
}

fun commercePurchaseTermsLinkLabel(): String = "\u9605\u8bfb"

/**
 * These are prefixes for the grid's test tags. Like the title function below, this when has no
 * else branch, so a new CommerceKind has to be added here before the code compiles.
 */
private fun commercePurchasePrefix(c: CommerceConfiguration) = when (c.kind) {
    CommerceKind.PHYSICAL -> "variant"
    CommerceKind.PAID_CONNECTION -> "duration"
    CommerceKind.DISTRIBUTION_DEPOSIT -> "deposit"
    CommerceKind.CARD_ACTIVATION -> "activation"
    CommerceKind.OFFLINE_ACCOUNT_DEPOSIT -> "account-deposit"
}

private fun commercePurchaseTitle(c: CommerceConfiguration) = when (c.kind) {
    CommerceKind.PHYSICAL -> "选择规格"
    CommerceKind.PAID_CONNECTION -> "选择聊天时长"
    CommerceKind.DISTRIBUTION_DEPOSIT -> "选择保证金档位"
    CommerceKind.CARD_ACTIVATION -> "选择实名认证"
    CommerceKind.OFFLINE_ACCOUNT_DEPOSIT -> "选择保证金"
}

/**
 * DISTRIBUTION_DEPOSIT and CARD_ACTIVATION fall to else and give null, so the grid gets no
 * subtitle for them.
 */
private fun commercePurchaseSubtitle(c: CommerceConfiguration) = when (c.kind) {
    CommerceKind.PHYSICAL -> "确认商品选项后继续"
    CommerceKind.PAID_CONNECTION -> "时长越久资源消耗越多"
    CommerceKind.OFFLINE_ACCOUNT_DEPOSIT -> "选择档位并完成微信担保交易"
    else -> null
}

fun commercePurchaseSubmitAction(amountMissing: Boolean, configuration: CommerceConfiguration, physicalMissing: Boolean, onSubmit: () -> Unit, controller: CommerceController, confirmState: MutableState<Boolean>) {
    if (amountMissing) {
        if (configuration.charge != CommerceCharge.OFFLINE_SETTLEMENT) onSubmit() else if (physicalMissing) onSubmit() else controller.submit()
    } else {
        commercePurchaseScreenLambda13(confirmState, true)
    }
}

/**
 * Content mirrors commercePurchaseSubmitAction branch for branch. With an amount present, the
 * button shows a small 18dp spinner while draft.isSubmitting is true and a text label otherwise.
 */
@Composable
fun commercePurchaseSubmitContent(amountMissing: Boolean, configuration: CommerceConfiguration, physicalMissing: Boolean, state: State<CommercePurchaseState>) {
    if (amountMissing) {
        if (configuration.charge != CommerceCharge.OFFLINE_SETTLEMENT) Text("请选择规格和数量") else if (physicalMissing) Text("选择收货地址") else Text("确认线下结算")
    } else {
        if (commercePurchaseScreenLambda0(state).draft.isSubmitting) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) else Text("提交购买")
    }
}
// endregion

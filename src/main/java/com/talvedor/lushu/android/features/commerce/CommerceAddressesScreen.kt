/*
 * Shows a shipping-address screen that switches between a list mode and an editor mode, with all
 * address data held in the CommerceController's state flow. The local `editing` flag picks the
 * mode. List entries either pick a shipping address (when `selecting`) or open the editor on that
 * entry. Each editor change goes back to the controller through `updateAddress`, so the draft
 * lives in controller state, not in this composable. Saving starts only after `inputErrors()` on
 * the draft is empty. A later `savedAddressId` closes the editor and, in selecting mode, applies
 * the saved address. A shared `idle` flag disables most controls while the controller is busy,
 * loading, frozen, in conflict or waiting to refresh.
 */
package com.talvedor.lushu.android.features.commerce

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.features.benefits.BenefitButton
import com.talvedor.lushu.android.features.benefits.BenefitInputField
import com.talvedor.lushu.android.ui.theme.PtlsColors
import kotlinx.coroutines.launch

/**
 * Renders the address list or editor for `controller`. In `selecting` mode, picking or saving an
 * address calls `selectShipping` and then `onSelected`. `useBenefitStyle` swaps in the
 * benefit-styled inputs and buttons, adds the paste-and-parse entry and hides the make-default
 * checkbox.
 */
@Composable
fun CommerceAddressesScreen(
    controller: CommerceController,
    selecting: Boolean,
    onBack: () -> Unit,
    onSelected: () -> Unit,
    useBenefitStyle: Boolean = false,
    currentAddress: CommerceAddress? = null,
) {
    val state by controller.state.collectAsState()
    // Keyed on the controller instance, so addresses load once per controller and ordinary
    // recompositions do not reload them.
    LaunchedEffect(controller) { controller.loadAddresses() }
    // The mode and validation flags use rememberSaveable, so they survive configuration changes;
    // the dialog and parse flags below use remember and reset when the screen is recreated.
    var editing by rememberSaveable { mutableStateOf(false) }
    var regionPickerOpen by rememberSaveable { mutableStateOf(false) }
    var validationAttempted by rememberSaveable { mutableStateOf(false) }
    var confirmDiscard by remember { mutableStateOf(false) }
    var showParseDialog by remember { mutableStateOf(false) }
    var parseText by remember { mutableStateOf("") }
    var parseError by remember { mutableStateOf<String?>(null) }
    var parsing by remember { mutableStateOf(false) }
    var parseDone by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current.applicationContext
    // Errors stay empty until the first save attempt, so fields do not show red text while the
    // user is still typing a new address. The keys "name", "phone", "region" and "detail" are read
    // by the fields below.
    val errors = if (validationAttempted) state.addressDraft.inputErrors() else emptyMap()
    var entryToDelete by remember { mutableStateOf<CommerceAddressEntry?>(null) }
    // A frozen address forces the editor open, and back() then leaves the screen instead of
    // offering to discard.
    LaunchedEffect(state.addressFrozen) { if (state.addressFrozen) editing = true }
    // Runs each time the controller reports a different saved id. The entry is looked up in
    // `state.addresses` before `consumeSavedAddress` is called. If no entry matches, the editor
    // still closes but nothing is selected.
    LaunchedEffect(state.savedAddressId) {
        val savedId = state.savedAddressId
        if (savedId != null) {
            val saved = state.addresses.firstOrNull { it.addressId == savedId }
            controller.consumeSavedAddress()
            editing = false
            if (selecting && saved != null) {
                controller.selectShipping(saved.address)
                onSelected()
            }
        }
    }
    // Resets both local flags and clears the controller's editing target with editAddress(null),
    // the same call the add button uses to start a fresh draft.
    fun discard() {
        editing = false
        validationAttempted = false
        controller.editAddress(null)
    }
    // While editing a non-frozen draft, compares it with the original address, or with a default
    // CommerceAddress() for a new one. For example, a new draft with every field untouched and
    // makeDefault false equals CommerceAddress(), so it is discarded without a dialog. A changed
    // field or a pending make-default opens the confirmation instead. Outside the editor, or when
    // frozen, it defers to onBack.
    fun back() {
        if (editing && !state.addressFrozen) {
            val saved = state.editingAddress?.address ?: CommerceAddress()
            if (state.addressDraft != saved || state.makeDefault) confirmDiscard = true else discard()
        } else onBack()
    }
    // The confirm slot keeps the user editing, and only the dismiss button calls discard(), so
    // tapping outside the dialog never drops the draft.
    if (confirmDiscard) AlertDialog(onDismissRequest = { confirmDiscard = false }, confirmButton = { TextButton(onClick = { confirmDiscard = false }) { Text("\u7ee7\u7eed\u7f16\u8f91") } }, dismissButton = { TextButton(onClick = { confirmDiscard = false; discard() }) { Text("\u653e\u5f03\u8349\u7a3f") } }, title = { Text("\u83dc\u5355\u4e0d\u4f1a\u5f39\u51fa\uff0c\u653e\u5f03\u8fd9\u4efd\u5730\u5740\u8349\u7a3f\uff1f") }, text = { Text("\u5df2\u586b\u5199\u7684\u6536\u4ef6\u4eba\u3001\u7535\u8bdd\u3001\u5730\u533a\u3001\u8be6\u7ec6\u5730\u5740\u53ca\u9ed8\u8ba4\u8bbe\u7f6e\u4e0d\u4f1a\u81ea\u52a8\u4fdd\u5b58\u3002") })
    // Only intercepts system back while editing; in list mode back falls through to the enclosing
    // handler.
    BackHandler(enabled = editing) { back() }
    // Writes province, city and district in one updateAddress call so the three parts of the
    // region change together, then closes the picker.
    if (regionPickerOpen) CommerceRegionPicker(state.addressDraft, { regionPickerOpen = false }) { province, city, district -> controller.updateAddress { it.copy(province = province, city = city, district = district) }; regionPickerOpen = false }
    // The pending entry is cleared before deleteAddress runs, so the dialog closes at once
    // whatever the deletion outcome.
    entryToDelete?.let { entry -> AlertDialog(onDismissRequest = { entryToDelete = null }, confirmButton = { TextButton(onClick = { entryToDelete = null; controller.deleteAddress(entry) }) { Text("\u786e\u8ba4\u5220\u9664") } }, dismissButton = { TextButton(onClick = { entryToDelete = null }) { Text("\u53d6\u6d88") } }, title = { Text("\u5220\u9664\u6536\u8d27\u5730\u5740\uff1f") }, text = { Text("\u5220\u9664\u540e\u4f1a\u540c\u6b65\u66f4\u65b0\u5f53\u524d\u5730\u5740\u5217\u8868\u3002") }) }
    // Gates the list, the add button and the editor fields. The save buttons use their own
    // condition, which leaves out addressFrozen so a frozen draft can still be retried.
    val idle = !state.busy && !state.loading && !state.paymentBusy && !state.addressFrozen && !state.editingAddressConflict && !state.addressesNeedRefresh
    // Dismissal is ignored while parsing. `parsing` is set before the coroutine starts, so a
    // second tap cannot start another run. parseAddressText gets setters for visibility, the done
    // flag, the error text and `parsing`, and drives them itself. Input is capped at 2000
    // characters, and each edit clears the previous error.
    if (showParseDialog) AlertDialog(onDismissRequest = { if (!parsing) showParseDialog = false }, confirmButton = { TextButton(enabled = parseText.isNotBlank() && !parsing && idle, onClick = { parsing = true; scope.launch { parseAddressText(controller, context, parseText, { showParseDialog = it }, { parseDone = it }, { parseError = it }, { parsing = it }) } }) { Text(if (parsing) "\u6b63\u5728\u8bc6\u522b\u2026" else "\u8bc6\u522b\u5e76\u586b\u5165") } }, dismissButton = { TextButton(enabled = !parsing, onClick = { showParseDialog = false }) { Text("\u53d6\u6d88") } }, title = { Text("\u7c98\u8d34\u6536\u8d27\u5730\u5740\u6587\u672c") }, text = { Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) { Text("\u8bf7\u6309\u300c\u59d3\u540d \u7535\u8bdd \u7701\u5e02\u533a \u8be6\u7ec6\u5730\u5740\u300d\u7c98\u8d34\uff0c\u8bc6\u522b\u540e\u8bf7\u786e\u8ba4\u518d\u4fdd\u5b58\u3002"); BenefitInputField("\u6574\u6bb5\u6536\u8d27\u4fe1\u606f", parseText, { parseText = it.take(2000); parseError = null }, enabled = !parsing, singleLine = false, errorText = parseError) } })
    // The title depends on the mode: editor with no editingAddress (new), editor on an existing
    // entry, selecting, or plain list. The page's back action goes through back() so the discard
    // check also applies.
    CommercePage(if (editing) if (state.editingAddress == null) "\u65b0\u5efa\u6536\u8d27\u5730\u5740" else "\u7f16\u8f91\u6536\u8d27\u5730\u5740" else if (selecting) "\u9009\u62e9\u6536\u8d27\u5730\u5740" else "\u6536\u8d27\u5730\u5740", ::back, bottomBar = {
        Surface(color = PtlsColors.pageBackground, shadowElevation = 4.dp) {
            // Navigation-bar and IME padding keep the action button above the system bar and the
            // soft keyboard.
            Column(Modifier.navigationBarsPadding().imePadding().padding(16.dp)) {
                // In the benefit style one button both adds and saves. Adding also requires fewer
                // than 20 saved addresses. On save, `inputErrors()` is read straight from the
                // draft, because the `errors` value in this composition was built before
                // validationAttempted was set.
                if (useBenefitStyle) BenefitButton(
                    text = if (!editing) "\u65b0\u589e\u6536\u8d27\u5730\u5740" else if (state.busy) "\u6b63\u5728\u4fdd\u5b58\u2026" else "\u4fdd\u5b58\u5e76\u4f7f\u7528",
                    onClick = { if (!editing) { controller.editAddress(null); validationAttempted = false; editing = true } else { validationAttempted = true; if (state.addressDraft.inputErrors().isEmpty()) controller.saveAddress() } },
                    enabled = if (!editing) idle && state.addresses.size < 20 else !state.busy && !state.loading && !state.paymentBusy && !state.addressConflict && !state.editingAddressConflict && !state.addressesNeedRefresh,
                    modifier = Modifier.fillMaxWidth().testTag(if (!editing) "commerce_add_address" else "commerce_save_address"),
                ) else if (!editing) Button(onClick = { controller.editAddress(null); validationAttempted = false; editing = true }, enabled = idle, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("commerce_add_address")) { Text("\u65b0\u5efa\u6536\u8d27\u5730\u5740") } else Button(onClick = { validationAttempted = true; if (state.addressDraft.inputErrors().isEmpty()) controller.saveAddress() }, enabled = !state.busy && !state.loading && !state.paymentBusy && !state.addressesNeedRefresh && !state.addressConflict && !state.editingAddressConflict, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("commerce_save_address")) { Text(if (state.busy) "\u6b63\u5728\u4fdd\u5b58\u2026" else if (state.addressFrozen) "\u4f7f\u7528\u539f\u8d44\u6599\u91cd\u8bd5" else if (selecting) "\u4fdd\u5b58\u5e76\u4f7f\u7528" else "\u4fdd\u5b58\u5730\u5740") }
            }
        }
    }, useBenefitStyle = useBenefitStyle) {
        // The error row stays first in both modes, and its retry reloads the address list.
        item { CommerceError(state) { controller.loadAddresses() } }
        if (!editing) {
            val addresses = state.addresses
            // The empty-list hint appears only when loading has finished without error, so it does
            // not flash during the first load.
            if (addresses.isEmpty() && !state.loading && state.error == null) item { Text("\u6682\u65e0\u6536\u8d27\u5730\u5740\uff0c\u8bf7\u65b0\u5efa\u5730\u5740\u3002") }
            // Items are keyed by addressId so rows keep their identity when the list changes. In
            // selecting mode a row applies the address and calls onSelected. Otherwise the card
            // opens that entry in the editor, and its delete button only stages the entry for the
            // confirmation dialog.
            items(addresses, key = { it.addressId }) { entry -> if (selecting) BenefitButton(entry.address.receiverName, { controller.selectShipping(entry.address); onSelected() }, Modifier.fillMaxWidth(), idle) else Card(onClick = { controller.editAddress(entry); validationAttempted = false; editing = true }, modifier = Modifier.fillMaxWidth(), enabled = idle) { Text(entry.address.receiverName); TextButton(onClick = { entryToDelete = entry }, enabled = idle) { Text("\u5220\u9664") } } }
            if (useBenefitStyle) item { Text("\u68c0\u67e5\u5728\u5f53\u524d\u5730\u5740\u5217\u8868\u4e2d\u9009\u62e9\u6216\u65b0\u5efa\uff0c\u4e0d\u8986\u76d6\u65e7\u7535\u8bdd\u540e\u4fdd\u5b58\u4f1a\u5931\u8d25\u3002", color = PtlsColors.secondaryText, style = MaterialTheme.typography.bodySmall) }
        } else {
            item {
                val draft = state.addressDraft
                // The benefit style wraps the form in a rounded raised surface.
                val formModifier = if (useBenefitStyle) Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(PtlsColors.raisedSurface).padding(14.dp) else Modifier
                // Each field writes through controller.updateAddress with a copy of the draft, so
                // the values shown always come from controller state.
                Column(formModifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    AddressEditorField(useBenefitStyle, "\u6536\u4ef6\u4eba", draft.receiverName, { nextName -> controller.updateAddress { it.copy(receiverName = nextName) } }, enabled = idle, error = errors["name"])
                    AddressEditorField(useBenefitStyle, "\u6536\u4ef6\u7535\u8bdd", draft.receiverPhone, { nextPhone -> controller.updateAddress { it.copy(receiverPhone = nextPhone) } }, enabled = idle, keyboardType = KeyboardType.Phone, error = errors["phone"])
                    if (useBenefitStyle) {
                        // At a font scale of 1.3 or more, the label is stacked above the value
                        // instead of sharing a row with a fixed 80 dp label. For example, 1.3
                        // gives the stacked layout and 1.15 keeps the row.
                        val largeFont = LocalDensity.current.fontScale >= 1.3f
                        val regionModifier = Modifier.fillMaxWidth().clickable(enabled = idle) { regionPickerOpen = true }.testTag("commerce_region_entry")
                        Column(regionModifier) {
                            // An empty region label falls back to the placeholder text.
                            if (largeFont) { Text("\u6240\u5728\u5730\u533a", color = PtlsColors.secondaryText, fontSize = 13.sp); Text(draft.regionLabel().ifEmpty { "\u8bf7\u9009\u62e9\u7701 / \u5e02 / \u533a\u53bf" } + " \u203a", modifier = Modifier.padding(vertical = 14.dp), fontSize = 15.sp) }
                            else Row(Modifier.heightIn(min = 44.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { Text("\u6240\u5728\u5730\u533a", color = PtlsColors.secondaryText, fontSize = 13.sp, modifier = Modifier.width(80.dp)); Text(draft.regionLabel().ifEmpty { "\u8bf7\u9009\u62e9\u7701 / \u5e02 / \u533a\u53bf" } + " \u203a", modifier = Modifier.weight(1f), fontSize = 15.sp) }
                            HorizontalDivider(color = PtlsColors.secondaryText.copy(alpha = .15f))
                        }
                    } else OutlinedCard(onClick = { regionPickerOpen = true }, modifier = Modifier.fillMaxWidth().testTag("commerce_region_entry"), enabled = idle) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { Text("\u6240\u5728\u5730\u533a", color = PtlsColors.secondaryText, style = MaterialTheme.typography.labelMedium); Text(draft.regionLabel().ifEmpty { "\u8bf7\u9009\u62e9\u7701 / \u5e02 / \u533a\u53bf \u203a" }) } }
                    // The region error is drawn here because the region entry is a clickable row
                    // rather than an input field with its own error slot.
                    errors["region"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    AddressEditorField(useBenefitStyle, "\u8be6\u7ec6\u5730\u5740", draft.addressDetail, { nextAddress -> controller.updateAddress { it.copy(addressDetail = nextAddress) } }, enabled = idle, singleLine = false, error = errors["detail"])
                    Text("\u586b\u5199\u8857\u9053\u3001\u5c0f\u533a\u3001\u697c\u680b\u53ca\u95e8\u724c\u53f7", color = PtlsColors.secondaryText, style = MaterialTheme.typography.bodySmall)
                    if (useBenefitStyle) {
                        // Reopening the parse dialog clears the last error but keeps the
                        // previously pasted text.
                        TextButton(onClick = { showParseDialog = true; parseError = null }, enabled = idle) { Text("\u7c98\u8d34\u5e76\u586b\u5165\u6536\u8d27\u4fe1\u606f") }
                        // parseDone is set only through the callback handed to parseAddressText.
                        if (parseDone) Text("\u5df2\u8bc6\u522b\uff0c\u8bf7\u786e\u8ba4\u540e\u4fdd\u5b58\u3002", color = PtlsColors.brandGreen, style = MaterialTheme.typography.bodySmall)
                    }
                    // The make-default option exists only for new addresses in the standard style.
                    // The whole row is toggleable and the Checkbox has no handler of its own, so
                    // the row acts as a single touch target.
                    if (state.editingAddress == null && !useBenefitStyle) Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).toggleable(value = state.makeDefault, enabled = idle, role = Role.Checkbox, onValueChange = controller::makeDefaultOnCreate), verticalAlignment = Alignment.CenterVertically) { Checkbox(checked = state.makeDefault, onCheckedChange = null, enabled = idle); Text("\u8bbe\u4e3a\u9ed8\u8ba4\u5730\u5740") }
                    if (state.addressFrozen) Text("\u4e0a\u6b21\u65b0\u589e\u7ed3\u679c\u5f85\u786e\u8ba4\uff0c\u5c06\u4fdd\u7559\u539f\u5730\u5740\u8d44\u6599\u91cd\u8bd5\u3002")
                    if (state.editingAddressConflict) Text("\u5730\u5740\u5df2\u53d8\u5316\uff0c\u8bf7\u8fd4\u56de\u5730\u5740\u5217\u8868\u91cd\u65b0\u9009\u62e9\u7f16\u8f91\u3002")
                    // This button does not depend on `idle`, because addressConflict is not part
                    // of `idle` but a busy or paying controller still blocks it. It clears the
                    // editing target with editAddress(null).
                    if (state.addressConflict) OutlinedButton(onClick = { controller.editAddress(null) }, enabled = !state.busy && !state.paymentBusy) { Text("\u9009\u62e9\u5176\u4ed6\u5730\u5740") }
                }
            }
        }
    }
}

/**
 * Passes the same arguments, by position, to BenefitInputField or CommerceField, so both field
 * types must keep the same parameter order.
 */
@Composable
private fun AddressEditorField(benefitStyle: Boolean, label: String, value: String, onValueChange: (String) -> Unit, enabled: Boolean, keyboardType: KeyboardType = KeyboardType.Text, singleLine: Boolean = true, error: String? = null) {
    if (benefitStyle) BenefitInputField(label, value, onValueChange, enabled, keyboardType, singleLine, error) else CommerceField(label, value, onValueChange, enabled, keyboardType, singleLine, error)
}
